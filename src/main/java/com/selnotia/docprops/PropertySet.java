package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import sheet.core.Guid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single property section, made of a size, a count, id and offset pairs, then the property
 * values. Offsets are relative to the start of the section.
 */
public class PropertySet {

	private Guid id;
	private int sectionSize;
	private int offset;
	private ArrayList/* PropVariant */properties = new ArrayList/* PropVariant */();

	public PropertySet(Guid id, int offset) {
		this.id = id;
		this.offset = offset;
	}

	public void Parse(SeekableInput stream) throws IOException {
		byte[] buffer = new byte[4];
		stream.seek(offset);

		// The value stored in the file is read and kept, but nothing here uses it to bound later
		// reads.
		sectionSize = BinaryIo.ReadInt32(stream, buffer);

		int numProperties = BinaryIo.ReadInt32(stream, buffer);
		// each property entry takes an id and an offset of 4 bytes each
		if (numProperties < 0
				|| (long) numProperties * 8 > stream.length() - offset) {
			throw new IOException("Invalid property count");
		}

		ArrayList/* int */offsets = new ArrayList/* int */();

		for (int i = 0; i < numProperties; i++) {
			// Read property id
			int id = BinaryIo.ReadInt32(stream, buffer);
			int off = BinaryIo.ReadInt32(stream, buffer);

			properties.add(new PropVariant(id));
			offsets.add(off);
		}

		// A sentinel offset at the stream end lets the last property get a maxSize too. Note that
		// it is absolute, while the others are relative to the section.
		int off = (int) stream.length();
		offsets.add(off);
		
		HashMap/*<int,string>*/ mapEntries=new HashMap(); 
		// Parse each property
		for (int i = 0; i < numProperties; i++) {
			PropVariant prop = (PropVariant) properties.get(i);
			int offset1 = ((Integer)offsets.get(i)).intValue();
			int offset2 = ((Integer)offsets.get(i+1)).intValue();

			stream.seek(this.offset + ((Integer)offsets.get(i)).intValue());

			int maxSize = offset2 - offset1;

			// Deal with special cased entries (e.g. the NameMap)
			if (prop.getId() < 2) {
				readEntry(prop, stream, maxSize, mapEntries);
				properties.remove(i);
				offsets.remove(i);
				--numProperties;
				--i;
			} else {
				// Default property parsing
				prop.Parse(stream, maxSize);
				// Names apply only to properties that come after the dictionary entry in the
				// table.
				String propName=(String)mapEntries.get(prop.getId());
				if (mapEntries != null && propName != null)
					prop.setName(propName);
			}
		}
	}
    
	private HashMap/* <int,string> */readNameMap(SeekableInput s)
			throws IOException {
		byte[] buffer = new byte[4];
		int nameCount = BinaryIo.ReadInt32(s, buffer);
		// Each entry is at least a 4-byte id, so a count that could not fit in the stream is
		// rejected.
		if (nameCount < 0 || (long) nameCount * 4 > s.length()) {
			throw new IOException("Invalid name count");
		}
		HashMap/* <int,string> */ dic = new HashMap();
		for (int i = 0; i < nameCount; i++) {
			int id = BinaryIo.ReadInt32(s, buffer);
			// The -1 length is passed to the helper as it stands.
			String name =BinaryIo.GetAsciiString(s, -1);
			dic.put(id, name);
		}
		return dic;
	}

	/**
	 * Reads a special entry: the name dictionary for id 0, otherwise a plain property.
	 */
	private void readEntry(PropVariant dest, SeekableInput stream,
			int maxLength, HashMap nameMap)
			throws IOException {
		if (dest.getId() == 0) {
			HashMap result = readNameMap(stream);
			nameMap.putAll(result);

		} else {
			// Default property parsing
			dest.Parse(stream, maxLength);
		}
	}


	private HashMap/* <int,string> */buildDictionary(){
		// convert map back to dictionary
		HashMap dict = new HashMap();
		// walk thru the props for Name, if not null, add to active dictionary to
		// write out
		int count = properties.size();
		for (int i = 0; i < count; i++) {

			PropVariant p = (PropVariant) properties.get(i);
			if (p.getName() != null)
				dict.put(p.getId(), p.getName());
		}
		
		// The dictionary is inserted at index 0 only when some property has a name. This mutates
		// the list; Serialize takes the entry out again once the section is written.
		if (dict.size()>0){
			PropVariant p0 = new PropVariant(0);
			p0.setValue(dict);
			properties.add(0, p0);
		}
		return dict;
	}
	
	// writes out a propertySet
	public void Serialize(SeekableOutput stream) throws IOException {

		// The section start is recorded because every written offset is relative to it.
		offset=(int) stream.getPosition();
		// write sectionSize
		BinaryIo.WriteInt32(stream, 0);

		
		// build as step 0 if we need dics
	HashMap	dictionary = buildDictionary();
			
		// code page
		PropVariant vp = new PropVariant(1);
		vp.type = PropertyType.Int16;
		short codePage;
		// The code page depends on whether a name dictionary is written.
		if (dictionary.size() == 0)
			codePage = 1251;
		else
			codePage = (short) 65001;
		vp.setValue(codePage);

		int propCount = properties.size();

		int cnt = properties.size() - 1;
		for (int i = cnt; i >= 0; i--) {
			PropVariant p = (PropVariant) properties.get(i);
		}

		propCount = properties.size();
		// write count of properties
		BinaryIo.WriteInt32(stream, propCount);

		
		// write space for the ids and offsets. since we know the total count,
		// can compute the end
		long dictStart = stream.getPosition();
		// write the dummy values for the ids and offsets
		int numRecords = propCount * 4 * 2;// ids+offsets
		byte[] data = new byte[1];
		// Pads with zero bytes so that the id and offset table has room, 8 bytes per property, to
		// be filled in later.
		while (dictStart + numRecords > stream.getPosition()) {
			stream.write(data, 0, 1);
		}

		// after we write out the dummy data, seek past for next writes
		stream.seek(dictStart + numRecords);

		List/* int */offsets = new ArrayList();

		// now write out properties
		for (int i = 0; i < propCount; i++) {
			PropVariant p = (PropVariant) properties.get(i);
			offsets.add((int) stream.getPosition());
			p.Serialize(stream);

		}
		long streamEnd = stream.getPosition();
		// write the ids and offsets after the section size and property count
		stream.seek(this.offset + 4 * 2);

		// now walk thru property offsets and ids and fill in
		int ccc = offsets.size();
		for (int i = 0; i < ccc; i++) {
			int off = ((Integer) offsets.get(i)).intValue();
			// adjust offset to be from start of property set
			int adjusted = off - this.offset;
			PropVariant prop = (PropVariant) properties.get(i);
			BinaryIo.WriteInt32(stream, prop.getId());
			BinaryIo.WriteInt32(stream, adjusted);
		}

		// now set the section size
		sectionSize = (int) streamEnd - this.offset;
		// The size is written last, since it is only known after all properties are written.
		stream.seek(this.offset);

		// set the proper section size
		BinaryIo.WriteInt32(stream, sectionSize);

		// seek back to the end of the section
		stream.seek(streamEnd);

		// take the dictionary entry back out of the live list
		if (dictionary.size() > 0)
			properties.remove(0);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList getProperties() {
		return properties;
	}

	public Guid getId() {
		return id;
	}

}
