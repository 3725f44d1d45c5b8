/*
 * Decodes a PNG byte stream into a DecodedImage. decode checks the signature and requires IHDR
 * first, then reads chunks one at a time through readChunk, which loads each chunk's data into
 * chunkBuffer and checks its CRC; dispatchChunk then routes each chunk by type. Image data is
 * inflated in one pass across consecutive IDAT chunks, then each scanline is unfiltered in a
 * two-row buffer and written into the image by storePixels, either row by row or over the seven
 * Adam7 passes. All decoding state lives in instance fields that decode resets, so an instance
 * handles one image at a time. Failures surface as exceptions, which decode turns into a null
 * result.
 */
package app.image;

import sheet.core.ByteStream;

import java.util.zip.Inflater;

public class PngDecoder extends ImageDecoder {

	DecodedImage     decodedImage;

	int             chunkLength;
	int             chunkType;
	ByteStream      input;
	/**
	 * Holds the data of the current chunk; readImageData replaces it with a stream over the
	 * inflated scanlines.
	 */
	ByteStream      chunkBuffer = new ByteStream(256,256);

	static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

	boolean inData;

	int height;
	int width;
	int bitDepth;
	int colorType;
	int compression;
	int filterMethod;
	int interlace;

	/**
	 * Two scanline buffers used alternately: currentRow selects the row being unfiltered, and the
	 * other holds the previous scanline that the Up, Average and Paeth filters refer to.
	 */
	byte[][] rows = new byte[2][];
	int                     currentRow;
	int                     rowBytes;

	int                     passIndex;

	boolean                 imageDataRead;
	boolean                 paletteRead;
	boolean                 headerRead;
	boolean                 endReached;

	// Adam7 passes: row step, column step, row offset, column offset
	static final int[]      adam7Table = { 8, 8, 0, 0,
		 8, 8, 0, 4,
		 8, 4, 4, 0,
		 4, 4, 0, 2,
		 4, 2, 2, 0,
		 2, 2, 0, 1,
		 2, 1, 1, 0 };

	int                     paletteSize;
	/**
	 * Sized for 256 entries, the most that the 768-byte limit in readPalette allows.
	 */
	byte[]                  paletteRed   = new byte[256];
	byte[]                  paletteGreen = new byte[256];
	byte[]                  paletteBlue  = new byte[256];

	// Public methods

	@Override
	public DecodedImage decode(byte[] buffer, int offset) {
		
		ByteStream      savedInput = null;
		DecodedImage    result = null;
		
		// Setup decoder
		input = new ByteStream(buffer, 0);
		input.setBigEndian();
		// Reading starts at offset within buffer, and every multi-byte chunk field is read
		// big-endian.
		input.seek(offset);

		// Decode image
		try {
			// Flags are reset so the same instance can decode another image.
			inData = false;
			imageDataRead = false;
			headerRead = false;
			endReached = false;
			paletteRead = false;
			paletteSize = 0;

			readSignature();
			readChunk();
			if (chunkType != 1229472850) throw new Exception();  // IHDR must come first
			decodedImage = result = readHeader();

			// readChunk returns false on a chunk of length zero, so the loop also stops there.
			while (readChunk() && !endReached) {
				dispatchChunk();
			}

		} catch (Exception e) {
			// Malformed input of any kind yields null instead of an exception, including index
			// errors raised while unpacking.
			result = null;
		} finally {
			decodedImage = null;
			clearRows();
			input = savedInput;
		}

		// A valid header with no IDAT chunk still yields null.
		if (!imageDataRead) result = null;
		return result;
	}

	void clearRows() {
		rows[0] = rows[1] = null;
	}

	void readSignature() throws Exception {
		for (int i = 0; i < pngSignature.length; i++) {
			// Each value read is cast to byte so that it can be compared with the signed signature
			// bytes.
			if (pngSignature[i] != (byte)input.read(1)) throw new Exception();
		}
	}

	void dispatchChunk() throws Exception {
		switch (chunkType) {
			// A second IHDR is rejected.
			case 1229472850: throw new Exception();                  // IHDR
			case 1347179589: readPalette(); break;                   // PLTE
			case 1229209940: readImageData(); break;                 // IDAT
			case 1229278788: endReached = true; break;               // IEND
			case 1665684045: readChromaticity(); break;              // cHRM
			case 1732332865: readGamma(); break;                     // gAMA
			case 1933723988: readSignificantBits(); break;           // sBIT
			case 1950701684: readText(); break;                      // tEXt
			case 1649100612: readBackground(); break;                // bKGD
			case 1749635924: readHistogram(); break;                 // hIST
			case 1951551059: readTransparency(); break;              // tRNS
			case 1883789683: readPhysicalDimensions(); break;        // pHYs
			case 2051364980: readCompressedText(); break;            // zEXt
			case 1950960965: readTime(); break;                      // tIME
			default:
				// unknown chunks may only be skipped when they are ancillary
				if ((chunkType & 0x20000000) == 0) throw new Exception();
		}
	}

	DecodedImage readHeader() throws Exception {
		if (headerRead) throw new Exception();
		headerRead = true;
		if (chunkBuffer.bytesLeft() != 13) throw new Exception();
		width = chunkBuffer.read(4);
		height = chunkBuffer.read(4);
		bitDepth = chunkBuffer.read(1);
		colorType = chunkBuffer.read(1);
		compression = chunkBuffer.read(1);
		filterMethod = chunkBuffer.read(1);
		interlace = chunkBuffer.read(1);
		// The pixel count must fit in an int because storePixels indexes pixels as y * width + x.
		if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE)
			throw new Exception();
		if (compression != 0 ||
			filterMethod != 0 ||
			(interlace != 0 && interlace != 1) ||
			(bitDepth != 1 &&
			 bitDepth != 2 &&
			 bitDepth != 4 &&
			 bitDepth != 8 &&
			 bitDepth != 16))
			throw new Exception();
		// Only the colour type and bit depth pairs listed here are accepted.
		switch (colorType) {
			case 0: break;  // Grayscale (1, 2, 4, 8, 16)
			case 3:         // Indexed-color (1, 2, 4, 8)
				if (bitDepth == 16) throw new Exception();
				break;
			case 2:         // Truecolor (8, 16)
			case 4:         // Grayscale + alpha (8, 16)
			case 6:         // Truecolor + alpha (8, 16)
				if (bitDepth != 8 && bitDepth != 16) throw new Exception();
				break;
			default:
				throw new Exception();
		}
		DecodedImage result=null;
		switch (colorType) {
			case 2: result = new DecodedImage(width, height, colorType == 6); break;
			case 6: result = new DecodedImage(width, height, colorType == 6); break;
			case 0:
			case 4:
				result = new DecodedImage(width, height, bitDepth <= 8 ? bitDepth : 8, colorType == 4);
				break;
			case 3: result = new DecodedImage(width, height, bitDepth, paletteRed, paletteGreen, paletteBlue, null); break;
		}
		return result;
	}

	void readPalette() throws Exception {
		if (paletteRead) throw new Exception();
		paletteRead = true;

		// A palette is rejected for grayscale types and must be whole RGB triples, 256 at most;
		// for example, 48 bytes give paletteSize 16.
		if (colorType == 0 ||
			colorType == 4 ||
			chunkLength % 3 != 0 ||
			chunkLength > 768)
			throw new Exception();

		paletteSize = chunkLength / 3;

		// Truecolor images may carry a palette, which is checked and counted but whose entries are
		// not stored.
		if (colorType != 2 &&   // Truecolor
				colorType != 6) {   // Truecolor + alpha
			for (int i = 0; i < paletteSize; i++) {
				decodedImage.m_red[i] = (byte)chunkBuffer.read(1);
				decodedImage.m_green[i] = (byte)chunkBuffer.read(1);
				decodedImage.m_blue[i] = (byte)chunkBuffer.read(1);
			}

			decodedImage.setPaletteSize(paletteSize);
		}
	}

	void readImageData() throws Exception {
		if (imageDataRead) throw new Exception();
		imageDataRead = true;

		// Indexed data needs a palette chunk before it.
		if (colorType == 3 && !paletteRead) throw new Exception();
		// Sizes are computed as long so that oversized dimensions are rejected instead of
		// wrapping.
		long rowLength = rowBytesFor(width);
		if (rowLength >= Integer.MAX_VALUE) throw new Exception();
		rowBytes = (int) rowLength;
		long length = imageDataLength();
		if (length > Integer.MAX_VALUE) throw new Exception();
		rows[0] = new byte[rowBytes];
		rows[1] = new byte[rowBytes];

		Inflater inflater = new Inflater();
		inflater.setInput(chunkBuffer.getBytes(), chunkBuffer.getPos(), chunkBuffer.bytesLeft());
		int written = 0;
		// imageData has room for exactly the expected scanlines with their filter bytes, and
		// inflate fills it over as many calls as needed.
		byte[] imageData = new byte[(int) length];
		byte[] surplus = null;
		while (true) {
			if (written < imageData.length) {
				written += inflater.inflate(imageData, written, imageData.length - written);
			} else {
				// data beyond the scanlines of the image is not used
				if (surplus == null) surplus = new byte[4*1024];
				inflater.inflate(surplus);
			}
			if (inflater.finished()) {
				break;
			}
			if (inflater.needsDictionary()) throw new Exception();
			if (inflater.needsInput()) {
				// the compressed stream continues in the next IDAT chunk
				if (!readChunk() || chunkType != 1229209940 || endReached) throw new Exception();
				inflater.setInput(chunkBuffer.getBytes(), chunkBuffer.getPos(), chunkBuffer.bytesLeft());
			}
		}
		chunkBuffer = new ByteStream(imageData, 16);

		if (interlace == 0) {
			unfilterRows();
		} else {
			for (passIndex = 0; passIndex < 7; passIndex++) {
				unfilterPass();
			}
		}

		inData = false;
	}

	private long rowBytesFor(long pixels) throws Exception {
		// Sub-byte depths round up to whole bytes: 10 pixels at 1 bit give (10 + 7) / 8 = 2. The
		// other types use whole bytes per pixel, so their division is exact: 10 RGB pixels at 16
		// bits give 10 * 3 * 16 / 8 = 60.
		switch (colorType) {
			case 0:
			case 3: return (pixels * bitDepth + 8 - 1) / 8;
			case 2: return pixels * 3 * bitDepth / 8;
			case 4: return 2 * pixels * bitDepth / 8;
			case 6: return 4 * pixels * bitDepth / 8;
			default: throw new Exception();
		}
	}

	private long imageDataLength() throws Exception {
		// Without interlace each row adds one filter-type byte: rowBytes 2 and height 5 give 15.
		if (interlace == 0) return (rowBytes + 1L) * height;
		long total = 0;
		for (int pass = 0; pass < 7; pass++) {
			int i = pass * 4;
			int rs = adam7Table[i], cs = adam7Table[i + 1], rso = adam7Table[i + 2], cso = adam7Table[i + 3];
			// A pass whose start lies past the image edge has no pixels and adds nothing.
			if (rso >= height || cso >= width) continue;
			// Ceiling division counts the pass columns: width 5 in pass 1 (step 8, offset 4) gives
			// (5 - 4 + 7) / 8 = 1.
			long passWidth = ((long) width - cso + cs - 1) / cs;
			long passRows = ((long) height - rso + rs - 1) / rs;
			total += passRows * (rowBytesFor(passWidth) + 1);
		}
		return total;
	}

	void unfilterRow(int filterType) throws Exception {
		byte[] rowData = rows[currentRow];
		byte[] previousRowData = rows[currentRow ^ 1];
		int bytesPerPixel;
		// Sub-byte depths use 1, so the filters look back one whole byte.
		switch (colorType) {
			case 0: bytesPerPixel = bitDepth == 16 ? 2 : 1; break;
			case 3: bytesPerPixel = 1; break;
			case 2: bytesPerPixel = 3 * bitDepth / 8; break;
			case 4: bytesPerPixel = 2 * bitDepth / 8; break;
			case 6: bytesPerPixel = 4 * bitDepth / 8; break;
			default: throw new Exception();
		}
		switch (filterType) {
			case 0:             // None
				break;
			case 1:             // Sub
				for (int i = bytesPerPixel; i < rowBytes; i++) {
					// Byte addition wraps modulo 256, as reversing the filter requires.
					rowData[i] += rowData[i - bytesPerPixel];
				}
				break;
			case 2:             // Up
				for (int i = 0; i < rowBytes; i++) {
					rowData[i] += previousRowData[i];
				}
				break;
			case 3:             // Average
				for (int i = 0; i < rowBytes; i++) {
					// Bytes before the first pixel count as zero, and the average of the unsigned
					// values rounds down.
					int previousByte = i >= bytesPerPixel ? rowData[i - bytesPerPixel] & 0xFF : 0;
					int previousScanline = previousRowData[i] & 0xFF;
					rowData[i] += (previousByte + previousScanline) / 2;
				}
				break;
			case 4:             // Paeth
				for (int i = 0; i < rowBytes; i++) {
					byte previousByte = 0;
					int currentByte = rowData[i] & 0xFF;
					byte upperLeft = 0;
					if (i >= bytesPerPixel) {
						upperLeft = previousRowData[i - bytesPerPixel];
						previousByte = rowData[i - bytesPerPixel];
					}
					byte upperRow = previousRowData[i];
					// The Paeth prediction plus the stored byte, truncated to a byte.
					rowData[i] = (byte) (paeth(previousByte, upperRow, upperLeft) + currentByte);
				}
				break;
			default:
				throw new Exception();
	   }
	}

	void resetRows() {
		// Both buffers are zeroed so that the first scanline of an image or pass sees a previous
		// row of zeros.
		currentRow = 0;

		for (int i = 0; i < rowBytes; i++) {
			rows[0][i] = rows[1][i] = 0;
		}
	}

	void unfilterRows() throws Exception {
		resetRows();
		for (int y = 0; y < height; y++) {
			// Each row needs its filter byte plus rowBytes of data.
			if (chunkBuffer.bytesLeft() < (rowBytes + 1)) throw new Exception();
			int filterType = chunkBuffer.read(1);
			chunkBuffer.read(rows[currentRow], rowBytes);
			unfilterRow(filterType);
			storePixels(y, rowBytes, 0, 1);
			// The row just decoded becomes the previous row for the next one.
			currentRow ^= 1;
		}
	}

	void unfilterPass() throws Exception {
		int i = passIndex * 4;
		int rs = adam7Table[i++];
		int cs = adam7Table[i++];
		int rso = adam7Table[i++];
		int cso = adam7Table[i];
		if (rso >= height || cso >= width) return;
		resetRows();
		int passWidth = (int) (((long) width - cso + cs - 1) / cs);
		// Each pass has its own row width, so n bytes are read for each of its rows.
		int n = (int) rowBytesFor(passWidth);
		for (int y = rso; y < height; y += rs) {
			int filterType = chunkBuffer.read(1);
			chunkBuffer.read(rows[currentRow], n);
			unfilterRow(filterType);
			// Pixels of this pass start at column cso and are cs columns apart.
			storePixels(y, n, cso, cs);
			currentRow ^= 1;
		}
	}

	void storePixels(int y, int byteCount, int xo, int xs) throws Exception {
		// x is the first target index in the image; xe marks the row end, so that padding bits in
		// the last byte of a sub-byte row are not stored.
		int x = y * width + xo;
		int xe = y * width + width;
		int i;
		switch (colorType) {
			case 0:
			case 3:
				switch (bitDepth) {
					case 16:
						// only the high byte of each sample is kept
						for (i = 0; i < byteCount; i++) {
							decodedImage.m_bImage[x] = rows[currentRow][i++];
							x += xs;
						}
						break;
					case 8:
						if (xs == 1) {
							System.arraycopy(rows[currentRow], 0, decodedImage.m_bImage, x, byteCount);
							break;
						}
						for (i = 0; i < byteCount; i++) {
							decodedImage.m_bImage[x] = rows[currentRow][i];
							x += xs;
						}
						break;
					case 4:
					case 2:
					case 1:
						// v masks one sample. At bitDepth 2, v is 3 and the shifts run 6, 4, 2 and
						// 0, giving four pixels per byte.
						int v = (1 << bitDepth) - 1;
						for (i = 0; i < byteCount; i++) {
							for (int j = 8; (j -= bitDepth) >= 0 && x < xe; x += xs) {
								decodedImage.m_bImage[x] = (byte)((rows[currentRow][i] >>> j) & v);
							}
						}
						break;
					default: throw new Exception();
				}
				break;

			case 2:     // RGB
				if (bitDepth == 8) {
					for (i = 0; i < byteCount; ) {
						decodedImage.m_iImage[x] = ((rows[currentRow][i++] & 0xFF) << 16) |
										  ((rows[currentRow][i++] & 0xFF) << 8) |
										  ((rows[currentRow][i++] & 0xFF));
						x += xs;
					}
				} else {
					for (i = 0; i < byteCount; ) {
						int rgb = 0;
						// Only the high byte of each 16-bit sample is kept: the shifts run 16, 8
						// and 0, and the extra i++ skips each low byte.
						for (int j = 24; (j -= 8) >= 0; ) {
							rgb |= (rows[currentRow][i++] & 0xFF) << j;
							i++;
						}
						decodedImage.m_iImage[x] = rgb;
						x += xs;
					}
				}
				break;

			case 4:     // Grayscale + alpha
				if (bitDepth == 8) {
					for (i = 0; i < byteCount; ) {
						// Gray goes in the low byte and alpha in bits 16 to 23.
						decodedImage.m_iImage[x] =
								(rows[currentRow][i++] & 0xFF) |
								((rows[currentRow][i++] & 0xFF) << 16);
						x += xs;
					}
				} else {
					for (i = 0; i < byteCount; ) {
						decodedImage.m_iImage[x] = (rows[currentRow][i++] & 0xFF);
						i++;
						// The high bytes of the 16-bit gray and alpha samples are taken, and their
						// low bytes are skipped.
						decodedImage.m_iImage[x] |= ((rows[currentRow][i] & 0xFF) << 16);
						i += 2;
						x += xs;
					}
				}
				break;

			case 6:     // RGBA
				if (bitDepth == 8) {
					for (i = 0; i < byteCount; ) {
						// Packed with alpha in the top byte, then red, green and blue.
						decodedImage.m_iImage[x] =
								((rows[currentRow][i++] & 0xFF) << 16) |
								((rows[currentRow][i++] & 0xFF) << 8) |
								((rows[currentRow][i++] & 0xFF)) |
								((rows[currentRow][i++] & 0xFF) << 24);
						x += xs;
					}
				} else {
					for (i = 0; i < byteCount; ) {
						int rgb = 0;
						for (int j = 24; (j -= 8) >= 0; ) {
							rgb |= (rows[currentRow][i++] & 0xFF) << j;
							i++;
						}
						// The high byte of the 16-bit alpha goes in bits 24 to 31.
						rgb |= (rows[currentRow][i++] & 0xFF) << 24;
						i++;
						decodedImage.m_iImage[x] = rgb;
						x += xs;
					}
				}
				break;

			default:
				throw new Exception();
		}
	}

	// Ancillary chunks are skipped
	void readBackground() throws Exception {}
	void readGamma() throws Exception {}
	void readChromaticity() throws Exception {}
	void readHistogram() throws Exception {}
	void readPhysicalDimensions() throws Exception {}
	void readSignificantBits() throws Exception {}
	void readText() throws Exception {}
	void readTime() throws Exception {}
	void readTransparency() throws Exception {}
	void readCompressedText() throws Exception {}

	boolean readChunk() throws Exception {
		// Reads the length, the type, the data as a sub-stream into chunkBuffer, and the stored
		// four-byte CRC, which must match the one computed.
		if (input.bytesLeft() < 4) throw new Exception();
		chunkLength = input.read(4);
		if (chunkLength <= 0) return false;
		// The data must leave 8 more bytes for the type and the CRC.
		if (input.bytesLeft() < chunkLength + 8) throw new Exception();
		chunkType = input.read(4);
		input.makeSubStream(chunkBuffer, chunkLength);
		if ((int)input.getCRC(-chunkLength - 4) != input.read(4)) {
			throw new Exception();
		}
		return true;
	}

	/**
	 * Predicts from the left (a), above (b) and upper-left (c) bytes: p = a + b - c, and the
	 * neighbour closest to p wins, with ties going to a, then b. For a=10, b=20 and c=15, p is 15
	 * and the distances are 5, 5 and 0, so c is returned.
	 */
	final int paeth(byte lastPixel, byte lastRow, byte lastRowLastPixel) {
		int a = lastPixel & 0xFF,
			b = lastRow & 0xFF,
			c = lastRowLastPixel & 0xFF,
			p = a + b - c,
			pc = p <= a ? a - p : p - a,
			pb = p <= b ? b - p : p - b,
			pa = p <= c ? c - p : p - c;
		return pc <= pb && pc <= pa ? a : pb <= pa ? b : c;
	}
}
