/*
 * Implements the RC4 stream cipher over a 256-byte state array. init runs the key schedule, and
 * encrypt XORs keystream bytes into the data in place. The index pair carries over between calls,
 * so successive calls continue one stream. XOR undoes itself, so decrypt is the same operation,
 * and reset reruns init with the stored key to return to the start of the stream.
 */
package com.selnotia.docprops;

import app.crypto.StreamCipher;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class RC4Cipher extends CopyableBase implements StreamCipher, Cloneable {
	private int index;
	private int jIndex;
	private byte[] sbox;
	private int keyLength;
	private byte[] key;

	public RC4Cipher() { 
		sbox = new byte[256];    
	}
	@Override
	public void copy(ValueComparable x, CopyContext ctx) {
		RC4Cipher c = (RC4Cipher) x;
		this.index = c.index;
		this.jIndex = c.jIndex;
		System.arraycopy(c.sbox, 0, this.sbox, 0, this.sbox.length);
		// The key gets a new array sized from the source, while sbox is copied into this
		// instance's existing 256-byte array.
		this.key = new byte[c.key.length];
		System.arraycopy(c.key, 0, this.key, 0, this.key.length);
		this.keyLength = c.keyLength;
	}

	public void init(byte[] key, int length) {
		this.key = key;
		this.keyLength = length;

		for (index = 0; index < 256; index++)
			sbox[index] = (byte) index;

		jIndex = 0;
		for (index = 0; index < 256; index++) {
			// Bytes are signed, but masking with 0xFF keeps jIndex in 0..255 and gives the same
			// value mod 256 as unsigned arithmetic; a length of 0 makes index % length throw
			// ArithmeticException.
			jIndex = ((jIndex + sbox[index] + key[index % length])) & 0xFF;

			byte t = sbox[index];
			sbox[index] = sbox[jIndex];
			sbox[jIndex] = t;
		}

		// Both indices go back to zero so keystream generation starts from the freshly scheduled
		// state.
		index = 0;
		jIndex = 0;
	}

	/**
	 * Advances the state by count steps without touching any data, exactly as encrypt would, so
	 * count keystream bytes are skipped.
	 */
	public void cycle(int count) {
		for (int a = 0; a < count; a++) {
			index = ((index + 1)) & 0xFF;
			jIndex = ((jIndex + sbox[index])) & 0xFF;

			byte t = sbox[index];
			sbox[index] = sbox[jIndex];
			sbox[jIndex] = t;
		}
	}

	public void encrypt(byte[] data, int startIndex, int length) {
		for (int a = startIndex; a < length; a++) {
			index = ((index + 1)) & 0xFF;
			jIndex = ((jIndex + sbox[index])) & 0xFF;

			byte t = sbox[index];
			sbox[index] = sbox[jIndex];
			sbox[jIndex] = t;

			// The keystream byte is taken from the state after the swap, at index (sbox[index] +
			// sbox[jIndex]) mod 256.
			data[a] = (byte) (data[a] ^ sbox[((sbox[index] + sbox[jIndex])) & 0xFF]);

		}
	}

	public void decrypt(byte[] data, int startIndex, int length) {
		encrypt(data, startIndex, length);
	}

	public void seek(int position) {

	}

	public void reset() {
		init(key, keyLength);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext ctx) {
		return new RC4Cipher();
	}
}
