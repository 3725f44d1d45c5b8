/*
 * Static helpers that read and write little-endian integers, doubles and several string layouts on
 * seekable streams, used by the property and data-space classes to parse and emit binary records.
 * Strings come in three shapes: a 4-byte byte-count prefix padded to a 4-byte boundary, a run of
 * two-byte code units ended by a zero unit, and a 4-byte count prefix with a forced trailing NUL.
 * ReadUnicodeStringP4 skips exactly the padding WriteUnicodeStringP4 adds, so the stream lands on
 * the next field.
 */
package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;
import numerics.MathUtil;
import sheet.core.MutableText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BinaryIo
{
	/**
	 * Writes zero bytes until length1 reaches a multiple of four and returns how many were
	 * written; for length1 = 10, 10 % 4 = 2, so two bytes are written and 2 is returned, while a
	 * multiple of four writes nothing.
	 */
	public static int AddPadding(SeekableOutput stream, int length1) throws IOException
	{
		int length1Rem = length1 % 4;
		int i = 0;
		if (length1Rem != 0){
			int length2 = 4 - length1Rem;
			byte[] buffer = new byte[1];
			buffer[0] = 0;
			for (; i < length2; i++)
			{
				stream.write(buffer, 0, 1);
			}
			return length2;
		}
		return 0;
	}

	/**
	 * Assembles two bytes low byte first into a value from 0 to 65535; bytes 0x34, 0x12 give
	 * 0x1234.
	 */
	public static int ReadInt16(SeekableInput stream, byte[] buffer) throws IOException
	{
		byte[] buffer2 = new byte[8];
		stream.read(buffer2, 0, 2);
		return (buffer2[0] & 0xff) | ((buffer2[1] & 0xff) << 8);
	}

	public static int WriteInt16(SeekableOutput stream, int value) throws IOException
	{
		stream.write(ByteConverter.GetBytes(value), 0, 2);
		return 2;
	}

	/**
	 * The top byte is shifted without a mask, so its sign becomes the int's sign bit; bytes FE FF
	 * 00 00 give 65534.
	 */
	public static int ReadInt32(SeekableInput stream, byte[] buffer) throws IOException
	{
		byte[] buffer2 = new byte[8];
		stream.read(buffer2, 0, 4);
		return (buffer2[0] & 0xff) | ((buffer2[1] & 0xff) << 8) | ((buffer2[2] & 0xff) << 16) | (buffer2[3] << 24);
	}

	public static int WriteInt32(SeekableOutput stream, int value) throws IOException
	{
		stream.write(ByteConverter.GetBytes(value), 0, 4);
		return 4;
	}

	/**
	 * Byte order is left to MathUtil.bytesToDouble, which pairs with the MathUtil.doubleToBytes
	 * call in WriteDouble.
	 */
	public static double ReadDouble(SeekableInput stream, byte[] buffer) throws IOException
	{
		byte[] buffer2 = new byte[8];
		stream.read(buffer2, 0, 8);
		return MathUtil.bytesToDouble(buffer2, 0);
	}

	public static int WriteDouble(SeekableOutput stream, double value) throws IOException
	{
		byte[] buffer = new byte[8];
		MathUtil.doubleToBytes(value, buffer, 0);
		stream.write(buffer, 0, 8);
		return 8;
	}

	/**
	 * Reads a 4-byte byte count and that many bytes; an even count is decoded as low/high
	 * code-unit pairs, an odd count through the platform default charset. It then seeks past
	 * padding to the next 4-byte boundary, so a 6-byte string moves 2 bytes further.
	 */
	public static String ReadUnicodeStringP4(SeekableInput stream) throws IOException
	{
		int length2;
		int length1 = ReadInt32(stream, new byte[4]);
		byte[] buffer = readBytes(stream, length1);
		StringBuilder builder = new StringBuilder();
		if ((length1 % 2) != 0)
		{
			builder.append(new String(buffer));
		}
		else
		{
			for (length2 = 0; length2 < length1; length2 += 2)
			{
				builder.append((char)((buffer[length2] & 0xff) | (buffer[length2 + 1] << 8)));
			}
		}
		length2 = length1 % 4;
		if (length2 != 0)
		{
			stream.seek(stream.getPosition() + (4 - length2));
		}
		return builder.toString();
	}

	/**
	 * Writes the byte length (twice the char count), each char low byte first, then zero bytes up
	 * to a multiple of four: "ab" gives 4 data bytes and no padding, "abc" gives 6 and two padding
	 * bytes.
	 */
	public static void WriteUnicodeStringP4(SeekableOutput stream, String value) throws IOException
	{
		char[] buffer2 = value.toCharArray();
		byte[] buffer = new byte[buffer2.length * 2];
		for (int i = 0; i < buffer2.length; i++)
		{
			buffer[i * 2] = (byte)(buffer2[i] & 0xff);
			buffer[(i * 2) + 1] = (byte)((buffer2[i] >> 8) & 0xff);
		}
		int length1 = buffer.length;
		WriteInt32(stream, length1);
		stream.write(buffer, 0, length1);
		int length1Rem = length1 % 4;
		if (length1Rem != 0)
		{
			int length2 = 4 - length1Rem;
			for (int i = 0; i < length2; i++)
			{
				stream.write(new byte[] {0}, 0, 1);
			}
		}
	}

	/**
	 * Stops at a zero code unit or when read returns nothing; the terminator is consumed but not
	 * appended.
	 */
	public static String ReadUnicodeStringZero(SeekableInput stream) throws IOException
	{
		StringBuilder builder = new StringBuilder();
		byte[] buffer = new byte[2];
		while (stream.read(buffer, 0, 2) > 0)
		{
			char ch = (char)((buffer[0] & 0xff) | (buffer[1] << 8));
			if (ch == '\0')
			{
				break;
			}
			builder.append(ch);
		}
		return builder.toString();
	}

	/**
	 * A two-byte zero terminator is added unless the string already ends in NUL, so an empty
	 * string becomes just two zero bytes.
	 */
	public static void WriteUnicodeStringZero(SeekableOutput stream, String value) throws IOException
	{
		char[] buffer2 = value.toCharArray();
		byte[] buffer = new byte[buffer2.length * 2];
		for (int i = 0; i < buffer2.length; i++)
		{
			buffer[i * 2] = (byte)(buffer2[i] & 0xff);
			buffer[(i * 2) + 1] = (byte)((buffer2[i] >> 8) & 0xff);
		}
		int length = value.length();
		stream.write(buffer, 0, buffer.length);
		if ((length == 0) || (value.charAt(length - 1) != '\0'))
		{
			stream.write(new byte[] {0, 0}, 0, 2);
		}
	}

	/**
	 * Decodes with the platform default charset and cuts the text at the first zero byte; the
	 * offset argument is the cut point only when no zero byte is found.
	 */
	public static String GetAsciiString(SeekableInput stream, int offset) throws IOException
	{
		int length = ReadInt32(stream, new byte[4]);
		byte[] buffer = readBytes(stream, length);
		for (int i = 0; i < length; i++)
		{
			if (buffer[i] == 0)
			{
				offset = i;
				break;
			}
		}
		return GetBytes(new String (buffer,0,offset));
	}

	/**
	 * Reads in chunks of at most 8192 bytes because read may return fewer than asked; a negative
	 * length or a read yielding nothing before the length is reached throws IOException instead of
	 * returning a short array.
	 */
	private static byte[] readBytes(SeekableInput stream, int length) throws IOException
	{
		if (length < 0)
		{
			throw new IOException();
		}
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0)
		{
			int num = stream.read(chunk, 0, Math.min(remaining, chunk.length));
			if (num <= 0)
			{
				throw new IOException();
			}
			out.write(chunk, 0, num);
			remaining -= num;
		}
		return out.toByteArray();
	}

	/**
	 * Drops one trailing NUL; null stays null and an empty string is returned unchanged.
	 */
	private static String GetBytes(String str)
	{
		int length = (str != null) ? str.length() : 0;

		if ((length > 0) && (str.charAt(length - 1) == '\0'))
		{
			str = str.substring(0, length-1);
		}
		return str;
	}

	/**
	 * The prefix counts characters, so it is doubled into a byte count; no alignment padding is
	 * skipped here.
	 */
	public static String GetUnicodeString(SeekableInput stream, int offset) throws IOException
	{
		int length = (ReadInt32(stream, new byte[4]) * 2);
		byte[] buffer = readBytes(stream, length);

		return GetBytes(new String (buffer,0,length,java.nio.charset.StandardCharsets.UTF_16LE));
	}

	/**
	 * Forces a trailing NUL, writes the character count, each char as two bytes, then pads to four
	 * bytes, returning the total. For "ab": 3 chars, 6 + 4 = 10 bytes, 2 padding, returns 12.
	 */
	public static int WriteUnicodeString(SeekableOutput stream, String value) throws IOException
	{
		boolean flag = true;
		if ((value == null) || (value.length() == 0))
		{
			value = "\0";
		}
		else if (value.charAt(value.length() - 1) != '\0')
		{
			value = value + "\0";
		}
		MutableText textr = new MutableText(value);
		if (textr.usesHiByte())
		{
		}
		char[] buffer2 = textr.toCharArray();
		int num2 = buffer2.length * 2;
		byte[] buffer3 = ByteConverter.GetBytes(buffer2.length);
		stream.write(buffer3, 0, buffer3.length);
		for (int i = 0; i < buffer2.length; i++)
		{
			WriteInt16(stream, buffer2[i]);
		}
		num2 += 4;
		if (!flag)
		{
			return num2;
		}
		int num4 = num2 % 4;
		if (num4 != 0)
		{
			int num5 = 4 - num4;
			byte[] buffer = new byte[1];
			for (int j = 0; j < num5; j++)
			{
				stream.write(buffer, 0, 1);
			}
			num2 += 4 - num4;
		}
		return num2;
	}

	/**
	 * Unlike WriteUnicodeString it counts encoded bytes, not chars, and adds no padding; it
	 * returns 4 plus the byte count.
	 */
	public static int WriteAsciiString(SeekableOutput stream, String value) throws IOException
	{
		if ((value == null) || (value.length() == 0))
		{
			value = "\0";
		}
		else if (value.charAt(value.length() - 1) != '\0')
		{
			value = value + "\0";
		}
		byte[] bytes = value.getBytes();
		int length = bytes.length;
		byte[] buffer = ByteConverter.GetBytes(length);
		stream.write(buffer, 0, buffer.length);
		stream.write(bytes, 0, length);
		return (4 + length);
	}
}
