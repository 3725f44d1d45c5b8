/*
 * Wraps a stream so its first bytes can be checked for a Unicode byte order mark. init reads up to
 * four bytes, picks an encoding from them, and pushes back every byte that is not part of the
 * mark, so later reads start at the content. getEncoding must run before the first read or close,
 * because both mark the stream as initialised and skip detection, leaving the encoding null.
 */
package ooxml.opc;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class EncodingDetectingStream extends InputStream {

	PushbackInputStream in;
	boolean init = false;
	String defEncoding;
	String encoding;

	EncodingDetectingStream(InputStream in, String defEncoding) {
		this.in = new PushbackInputStream(in, 4 /* max push back needed */);
		this.defEncoding = defEncoding;
	}

	public String getEncoding() {
		if (!init) {
			try {
				init();
			} catch (IOException ex) {
				IllegalStateException ex2 = new IllegalStateException(
						"Init method failed.");
				ex2.initCause(ex);
				throw ex2;
			}
		}
		return encoding;
	}

	protected void init() throws IOException {
		if (init) {
			return;
		}

		// The tests run from longest mark to shortest, so FF FE 00 00 is taken as UTF-32LE before
		// the two-byte FF FE test can match.
		byte[] bom = new byte[4]; // byte order mark, at most 4 bytes
		int n, unread;
		n = in.read(bom, 0, bom.length);

		if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00)
				&& (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
			encoding = "UTF-32BE";
			unread = n - 4;
		} else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)
				&& (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
			encoding = "UTF-32LE";
			unread = n - 4;
		} else if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB)
				&& (bom[2] == (byte) 0xBF)) {
			encoding = "UTF-8";
			unread = n - 3;
		} else if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
			encoding = "UTF-16BE";
			unread = n - 2;
		} else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
			encoding = "UTF-16LE";
			unread = n - 2;
		} else {
			// Unicode BOM mark not found, unread all bytes
			encoding = defEncoding;
			unread = n;
		}
		if (unread > 0) {
			in.unread(bom, (n - unread), unread);
		}
		init = true;
	}

	public void close() throws IOException {
		init = true;
		in.close();
	}

	public int read() throws IOException {
		init = true;
		return in.read();
	}
}
