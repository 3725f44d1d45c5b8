/*
 * Turns a picture's stored bytes into a standalone image file and back. getImageType classifies
 * the bytes with ImageDecoder and refines the result from the blip format. getImageData prepends a
 * 14-byte file header to DIB data, and for WMF blips strips a 34-byte record header, inflates the
 * body if needed and prepends a 22-byte header with an XOR checksum. compressWmfData reverses that
 * WMF step, and a set of little-endian helpers does the byte work.
 */
package app.image;

import app.drawing.ImageBlip;
import app.drawing.PictureImpl;
import app.imaging.ImageFormat;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class ImageConverter
{
	/**
	 * Each constructor sets only one of these two fields, so every method checks source first and
	 * falls back to imageObject.
	 */
	private PictureImpl     source;
	private ImageBlip		imageObject;

	public ImageConverter(PictureImpl source) {
		this.source = source;
	}
	
	public ImageConverter(ImageBlip source) {
		this.imageObject = source;
	}
	
	public int getImageType()
	{
		int imageType = ImageDecoder.getFormat(source != null ? source.getImage() : imageObject.getImageArray(), 0);
		
		// Only a result of 1 is refined: WMF blips map to 3 and EMF blips map to 6, and every
		// other result is returned as ImageDecoder gave it.
		if (imageType == 1)
		{
			ImageFormat format = (source != null ? source.getImageObj() : imageObject).getFormat();
			
			if (format == ImageBlip.eFormatWMF)
				imageType = 3;
			else if (format == ImageBlip.eFormatEMF)
				imageType = 6;
		}
		
		return imageType;
	}
	

	
	public byte[] getImageData()
	{
		byte[] imageData = source != null ? source.getImage() : imageObject.getImageArray();
		
		// If the picture has no raw image array, its getImageData bytes are used instead.
		if (imageData == null && source != null)
			imageData = source.getImageData();
		
		ImageBlip imageObj = source != null ? source.getImageObj() : imageObject;
		// A null blip leaves the format as PNG, so the bytes are returned unchanged.
		ImageFormat format = ImageBlip.eFormatPNG;
		
		if (imageObj != null)
			format = imageObj.getFormat();
		
		// for a DIB add the BITMAPFILEHEADER to the data
		if (format == ImageBlip.eFormatDIB) {
			int biSize;
			int bfOffBits;
			int bfSize;
			int biClrUsed;
			byte[] dibData = imageData;
			
			// bfSize counts the 14 header bytes. Only the low 16 bits of the 32-bit biSize and
			// biClrUsed fields are read.
			bfSize = dibData.length + 14;
			biSize = readShort(dibData, 0);
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// biClrUsed is extracted from BITMAPINFOHEADER
			biClrUsed = readShort(dibData, 32);
			// we have to bake our own bfOffBits...
			// BITMAPFILEHEADER + BITMAPINFOHEADER 
			// + 4 bytes for each RGBQUAD of biClrUsed
			bfOffBits = 14 + biSize + (biClrUsed * 4);
			
			byte[] bytes = intToBytes(bfSize);
			
			stream.write(bitmapSignature, 0, bitmapSignature.length);
			stream.write(bytes, 0, bytes.length);
			stream.write(reserved, 0, reserved.length);
			bytes = intToBytes(bfOffBits);
			stream.write(bytes, 0, bytes.length);
			// then tack the original data on...
			stream.write(dibData, 0, dibData.length);
			return stream.toByteArray();
		}
		else if (format == ImageBlip.eFormatWMF)
		{
			byte[] resultData = imageData;
			byte[] blipData = imageData;
			int pos = 0;
			
			// The blip record is eight little-endian ints followed by two single bytes, so the
			// metafile body starts at offset 34.
			int flag = readInt(blipData, pos);
			pos += 4;
			int left = readInt(blipData, pos);
			pos += 4;
			int top = readInt(blipData, pos);
			pos += 4;
			int right = readInt(blipData, pos);
			pos += 4;
			int bottom = readInt(blipData, pos);
			pos += 4;
			
			Rectangle crop = new Rectangle(left, top, right, bottom);
			
			int xSize = readInt(blipData, pos);
			pos += 4;
			int ySize = readInt(blipData, pos);
			pos += 4;
			
			Point size = new Point(xSize, ySize);
			
			int cb = readInt(blipData, pos);
			pos += 4;
			
			int algo = readByte(blipData, pos);
			pos++;
			
			int cbHeaderSize = readByte(blipData, pos);
			pos++;
			
			byte[] wmfSource = new byte[imageData.length - pos];
			
			System.arraycopy(blipData, pos, wmfSource, 		0, wmfSource.length);
			
			try {												
				// An algo byte of 0 means the body is zlib-compressed; any other value passes the
				// body through as is.
				if (algo == 0) {
					resultData = inflate(wmfSource);
				}
				else {					
					resultData = wmfSource;
				}
				
				// The 22-byte header is written as 16-bit words, and headerCRC XORs every nonzero
				// word. The zero words leave the XOR unchanged.
				if (resultData[0] == 1 || resultData[1] == 9) {
					
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					int headerCRC = 0;
					byte[] headerParam = new byte[8];
					
					headerParam[0] = (byte) 0xd7;
				    headerParam[1] = (byte) 0xcd;
				    
					stream.write(headerParam, 0, 2);
					headerCRC ^= 0xcdd7;
					
					headerParam[0] = (byte) 0xc6;
					headerParam[1] = (byte) 0x9a;
					stream.write(headerParam,0, 2);
					headerCRC ^= 0x9AC6;
					
					headerParam[0] = 0;
				    headerParam[1] = 0;
				    stream.write(headerParam, 0, 6);

					// width, computed at 96 dpi
					int width = (int) (((int) (imageObj.m_nWidth * 96 / 914400 + 0.5) + 1.0) * 1270.0 / 96.0);
					stream.write(shortToBytes(width),0,2);
					headerCRC ^= width;
					
					int height = (int) (((int) (imageObj.m_nHeight * 96 / 914400 + 0.5) + 1.0) * 1270.0 / 96.0);
					stream.write(shortToBytes(height),0,2);
					headerCRC ^= height;
					
					headerParam[0] = (byte) 0xf6;
					headerParam[1] = (byte) 0x04;
					
					stream.write(headerParam, 0, 2);
					headerCRC ^= 0x4F6;
					
					headerParam[0] = 0;
					headerParam[1] = 0;
					stream.write(headerParam,0, 4);
					stream.write(shortToBytes(headerCRC),0,2);

						
					stream.write(resultData);
					return stream.toByteArray();
				}
				else
				{
					throw new Exception("unknown wmf");				
				}
			}
			catch(Exception ex)
			{
				// fall back to the data without the placeable header
			}
			return resultData;
		}	
		return imageData;
	}

	

	public byte[] compressWmfData(byte[] source)
	{		
		// These offsets read the header that getImageData writes: width at 10, height at 12, and
		// the word at 14, which is 0x04F6 (1270) there.
		int biWidth = readShort(source, 10);
        
        int biHeight = readShort(source, 12);

        int biPlanes = readShort(source, 14);
        
        
        //strip wmf header
        byte[] wmfSource = new byte[source.length - 22];
        
        System.arraycopy(source, 22, wmfSource, 0, source.length - 22);
		
        byte[] resultData = deflate(wmfSource);
        
        // The first 22 bytes are the header that getImageData prepends.
        inflate(resultData);
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		try
		{
			// The output header is eight ints and then the bytes 0x00 and 0xFE. getImageData reads
			// byte 32 as algo, so a value of 0 makes it inflate the body.
			byte[] bytes = intToBytes(wmfSource.length);
			
			stream.write(bytes);
			
			bytes = intToBytes(0);
			
			stream.write(bytes);
			
			bytes = intToBytes(0);
			stream.write(bytes);
		
			int width = (int) (((int) (biWidth * 96 / 914400 + 0.5) + 1.0) * 1270.0 / 96.0);
			bytes = intToBytes(biWidth);
			stream.write(bytes);
			
			
			int biHeightT = 2500;
			bytes = intToBytes(biHeightT);
			
			bytes = intToBytes(biHeight);
			stream.write(bytes);
            
			// For example, width 1283 and a divisor of 1270 give 96, then 914400, and rounding
			// down to whole 100000s gives 900000.
			bytes = intToBytes((int) ((int) (biWidth * 96.0 / biPlanes + 0.5 - 1.0) * 914400 / 96.0 / 100000.0 + 0.5) * 100000);
			stream.write(bytes);
            
			bytes = intToBytes((int) ((int) (biHeight * 96.0 / biPlanes + 0.5 - 1.0) * 914400 / 96.0 / 100000.0 + 0.5) * 100000);
			stream.write(bytes);
            	
			bytes = intToBytes(resultData.length);
			stream.write(bytes);
			            
            int val = 0xfe00;
            bytes = shortToBytes(val);
            stream.write(bytes);
            
            stream.write(resultData);
            
            return stream.toByteArray();
		}
		catch(IOException ex)
		{
			// fall back to the compressed data without a header
		}
		
		return resultData;
	}

	
	/**
	 * Writes the value little-endian, low byte first.
	 */
	private static byte[] intToBytes(int value)
	{
		byte[] result = new byte[4];
		
		result[0] = (byte)(value & 0xff);		
		result[1] = (byte)((value >> 8) & 0xff);		
		result[2] = (byte)((value >> 16) & 0xff);		
		result[3] = (byte)((value >> 24) & 0xff);
		
		return result;		
	}
	
	/**
	 * Only the low 16 bits are kept, so 0xfe00 becomes 0x00, 0xFE.
	 */
	private static byte[] shortToBytes(int value)
	{
		byte[] result = new byte[2];
		
		result[0] = (byte)(value & 0xff);		
		result[1] = (byte)((value >> 8) & 0xff);		
		
		return result;		
	}

	private static int readShort(byte[] data, int position) {
		int b1 = data[position] & 0xff, b2 = data[position + 1] & 0xff;
		return b1 | (b2 << 8);
	}
	
	private static int readInt(byte[] data, int position) {
		// b4 is not masked, because shifting it by 24 drops its sign-extension bits anyway.
		int b1 = data[position] & 0xff, b2 = data[position + 1] & 0xff, b3 = data[position + 2] & 0xff, b4 = data[position + 3];
		return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
	}
	
	private static int readByte(byte[] data, int position) {
		// The byte is sign-extended, so values above 0x7F come back negative.
		return data[position];
	}

	/**
	 * If the stream throws IOException, the input is returned unchanged. Callers cannot tell
	 * whether inflation happened.
	 */
	private static byte[] inflate(byte[] value)
	{
		try
		{
			InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(value));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int bytesRead;
			byte[] buf = new byte[4*1024];
			while ((bytesRead = in.read(buf)) > 0) {
				baos.write(buf, 0, bytesRead);
			}
			
			return baos.toByteArray();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return value;
	}
	
	private static byte[] deflate(byte[] data)
	{
		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DeflaterOutputStream out = new DeflaterOutputStream(baos);
			
			int bytesRead;
			byte[] buffer = new byte[4*1024];
			
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
			
			// finish() writes the final compressed block. Without it, baos would hold a truncated
			// stream.
			out.finish();
			
			return baos.toByteArray();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return data;
	}

	/**
	 * The two bytes every file produced by the DIB branch starts with.
	 */
	static private byte[]    bitmapSignature = {0x42, 0x4D};  // "BM"
	static private byte[]    reserved = new byte[4];
}
