package sheet.core;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converter for a Windows code page through the Java charset of the same number (1200 and 1201
 * are UTF-16, 65001 is UTF-8).
 */
public class DefaultCodePage extends CodePage {

	private short codePage = 1252;
	private Charset charset = Charset.forName("windows-1252");

	public boolean isSupportedCodePage(short cp) {
		return charsetFor(cp) != null;
	}

	public void setCodePage(short cp) {
		Charset cs = charsetFor(cp);
		if (cs == null) {
			// An unknown code page switches to windows-1252 rather than keeping the previous
			// charset.
			cp = 1252;
			cs = Charset.forName("windows-1252");
		}
		codePage = cp;
		charset = cs;
		continueFromUnicode = 0;
	}

	public short getCodePage() {
		return codePage;
	}

	/**
	 * Maps a Windows code page number to a Java charset, reading the short as unsigned so 65001
	 * matches. If that name is unknown it tries the "Cp" alias, and returns null when neither
	 * exists.
	 */
	static Charset charsetFor(short cp) {
		String name;
		switch (cp & 0xffff) {
		case 1200:
			name = "UTF-16LE";
			break;
		case 1201:
			name = "UTF-16BE";
			break;
		case 65001:
			name = "UTF-8";
			break;
		case 10000:
			name = "x-MacRoman";
			break;
		default:
			name = "windows-" + (cp & 0xffff);
			break;
		}
		try {
			return Charset.forName(name);
		} catch (RuntimeException e) {
			try {
				return Charset.forName("Cp" + (cp & 0xffff));
			} catch (RuntimeException e2) {
				return null;
			}
		}
	}

	/**
	 * A UTF-16 code page asked to encode no chars gives its byte order mark: the bytes a text file
	 * starts with before any text.
	 */
	public int fromUnicode(byte[] dst, MutableText src, int start, int end, byte fillChar) {
		// Code page 1200 (little-endian) gives FF FE and 1201 (big-endian) gives FE FF. A null dst
		// asks only for the length.
		if (start == end && (codePage == 1200 || codePage == 1201)) {
			if (dst == null)
				return 2;
			if (dst.length < 2)
				return -1;
			dst[0] = (byte) (codePage == 1200 ? 0xFF : 0xFE);
			dst[1] = (byte) (codePage == 1200 ? 0xFE : 0xFF);
			return 2;
		}
		return continueFromUnicode(dst, src, start, end, fillChar);
	}

	/**
	 * Encodes the chars start..end-1 of src into dst from index 0 and returns the number of bytes
	 * written. A null dst returns the number of bytes needed; a dst too small returns -1.
	 */
	public int continueFromUnicode(byte[] dst, MutableText src, int start, int end, byte fillChar) {
		CharsetEncoder enc = charset.newEncoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
		try {
			// replaceWith throws IllegalArgumentException when the single fill byte is not a legal
			// replacement for this charset.
			enc.replaceWith(new byte[] { fillChar });
		} catch (IllegalArgumentException e) {
			// a multi-byte code page keeps its own replacement
		}
		ByteBuffer out;
		try {
			out = enc.encode(CharBuffer.wrap(src.m_chars, start, end - start));
		} catch (java.nio.charset.CharacterCodingException e) {
			// String.getBytes substitutes the charset's own replacement for chars it cannot map.
			out = ByteBuffer.wrap(new String(src.m_chars, start, end - start).getBytes(charset));
		}
		int n = out.remaining();
		if (dst == null)
			return n;
		// dst is left untouched when it is too small.
		if (dst.length < n)
			return -1;
		out.get(dst, 0, n);
		return n;
	}

	public MutableText continueToUnicode(MutableText dst, byte[] src, int srcOffset, int maxSrcLen, char fillChar) {
		CharsetDecoder dec = charset.newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE)
			.replaceWith(String.valueOf(fillChar));
		CharBuffer out;
		try {
			// maxSrcLen counts bytes from srcOffset. The decoded chars are appended to dst, not
			// written over it.
			out = dec.decode(ByteBuffer.wrap(src, srcOffset, maxSrcLen));
		} catch (java.nio.charset.CharacterCodingException e) {
			out = CharBuffer.wrap(new String(src, srcOffset, maxSrcLen, charset));
		}
		char[] chars = new char[out.remaining()];
		out.get(chars);
		dst.append(chars, 0, chars.length);
		return dst;
	}
}
