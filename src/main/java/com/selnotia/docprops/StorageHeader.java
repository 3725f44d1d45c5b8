/*
 * Parses and writes the header of a property-set stream and owns its PropertySet sections. Reading
 * starts at offset 0: Parse checks the 65534 marker, skips fixed fields, and builds one
 * PropertySet per (GUID, offset) pair, after which readSections lets each set parse its own body.
 * Writing emits the header with placeholder offsets and backfills each with the position where
 * that set's body starts.
 */
package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;
import sheet.core.Guid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a storage header.
 */
public class StorageHeader
{
	/**
	 * Written as the first int; Parse rejects any stream whose first four bytes do not read as
	 * this value.
	 */
	private int byteOrderMark = 65534;
	private int formatVersion = -1;
	private List sections = new ArrayList();

	public StorageHeader()
	{
	}

	public StorageHeader(SeekableInput stream) throws IOException
	{
		if (stream == null)
		{
			throw new IOException("stream");
		}
		stream.seek(0L);
		this.Parse(stream);
		this.readSections(stream);
	}

	private void readSections(SeekableInput stream) throws IOException
	{
		int num;
		int count = this.sections.size();
		for (num = 0; num < count; num++)
		{
			((PropertySet) (this.sections.get(num))).Parse(stream);
		}
	}

	private void Parse(SeekableInput stream) throws IOException
	{
		int i;
		byte[] buffer = new byte[16];
		stream.read(buffer, 0, 4);
		int num = ByteConverter.ToInt32(buffer, 0);
		if (num != 65534)
		{
			throw new IOException();
		}
		// The two 2-byte fields and the 16-byte field are read and discarded; only the section
		// count that follows is kept.
		stream.read(buffer, 0, 2);
		stream.read(buffer, 0, 2);
		stream.read(buffer, 0, 16);
		stream.read(buffer, 0, 4);
		num = ByteConverter.ToInt32(buffer, 0);
		for (i = 0; i < num; i++)
		{
			stream.read(buffer, 0, 16);
			Guid guid = new Guid(buffer);
			int offset = BinaryIo.ReadInt32(stream, buffer);
			PropertySet set = new PropertySet(guid, offset);
			this.sections.add(set);
		}
	}

	/**
	 * Serializes the object to the stream
	 */
	public void Serialize(SeekableOutput stream) throws IOException
	{
		this.writeSections(stream);
	}

	/**
	 * Writes sections to the stream
	 */
	private void writeSections(SeekableOutput stream) throws IOException
	{
		int i;
		BinaryIo.WriteInt32(stream, this.byteOrderMark);
		BinaryIo.WriteInt16(stream, 261);
		BinaryIo.WriteInt16(stream, 2);

		byte[] buffer = new byte[1];
		// Sixteen zero bytes fill the slot Parse skips after the two 2-byte fields.
		for (i = 0; i < 16; i++)
		{
			stream.write(buffer, 0, 1);
		}
		int num3 = this.sections.size();
		BinaryIo.WriteInt32(stream, num3);
		List list = new ArrayList();
		for (i = 0; i < num3; i++)
		{
			PropertySet set = (PropertySet) (this.sections.get(i));
			Guid guid = set.getId();
			byte[] bytes = guid.getBytes();
			stream.write(bytes, 0, bytes.length);
			// Records where each offset placeholder sits so the second loop can seek back and fill
			// it in.
			list.add(Long.valueOf(stream.getPosition()));
			BinaryIo.WriteInt32(stream, 0);
		}
		for (i = 0; i < num3; i++)
		{
			PropertySet set2 = (PropertySet) (this.sections.get(i));
			long num6 = stream.getPosition();
			stream.seek(((Long) (list.get(i))).longValue());
			// The offset is the absolute stream position cast to int, measured from the stream's
			// start.
			BinaryIo.WriteInt32(stream, (int) num6);
			stream.seek(num6);
			set2.Serialize(stream);
		}
	}

	/**
	 * Returns property sets
	 */
	public List getSections()
	{
		return this.sections;
	}
}
