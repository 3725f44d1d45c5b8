/*
 * Holds one property's id, optional name, type tag and value, and converts it to and from a binary
 * layout of a 4-byte type tag followed by the value. Parse reads the tag and then either one value
 * or, when the vector bit is set, a counted array. Serialize writes the tag and then an array, a
 * dictionary when the id is 0, or one value, followed by padding, and returns a byte count.
 * readValue and writeValue do the per-type decoding and encoding for both paths. SetValue assigns
 * value and type together for accepted types.
 */
package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PropVariant
{
    /**
     * Parse stores an Integer, Boolean, Double, String, Date, byte[] or Object[] here; Serialize
     * casts it to a HashMap of Integer keys to String values when the id is 0.
     */
    public Object value;
    /**
     * Bit in the id that marks an entry linking to another property; getParentId removes it.
     */
    private int linkFlag = 0x1000000;
    private int id;
    private String name;
    private int reserved = 0;
    public PropertyType type;

    public PropVariant() { this.type = PropertyType.Empty; }

    public PropVariant(int propId) {
        this.id = propId;
        this.type = PropertyType.Empty;
    }

    /**
     * Integer and String element types get typed arrays that can be cast to Integer[] or String[];
     * every other type gets Object[].
     */
    private Object[] newArray(PropertyType type, int length) {
        Object[] results = null;
        switch (type) {
            case Int32:
            case Int:
                results = new Integer[length];
                break;
            case String:
            case AsciiString:
                results = new String[length];
                break;

            default:
                results = new Object[length];
        
        }

        return results;
    }

    /**
     * A value of type Object carries its own 4-byte type tag, which is read first and then used to
     * decode the value after it.
     */
    private Object readPaddedValue(SeekableInput section, int i) throws IOException {
        byte[] bts = new byte[4];
        PropertyType type = PropertyType.getPropertyType(BinaryIo.ReadInt32(section, bts));
        return readValue(type, section, i - 4);
    }

    /**
     * With the vector bit set in the tag, a counted array of the base type follows; otherwise one
     * value of the tag's type follows.
     */
    public void Parse(SeekableInput section, int i) throws IOException {
        byte[] bts = new byte[4];
        this.type = PropertyType.getPropertyType(BinaryIo.ReadInt32(section, bts));
        if ((this.type.value & PropertyType.Vector.value) != PropertyType.Empty.value) {
            this.value = readArray(section, i);
        } else
            this.value = readValue(this.type, section, i);
    }

    private Object[] readArray(SeekableInput section, int i) throws IOException {
        byte[] bts = new byte[4];
        int count = BinaryIo.ReadInt32(section, bts);
        // A negative count would make the allocation throw NegativeArraySizeException, so it is
        // reported as an IOException instead.
        if (count < 0) {
            throw new IOException();
        }
        // Clearing the vector bit gives the element type; a count of 3 leads to three readValue
        // calls of that type.
        PropertyType type = PropertyType.getPropertyType(this.type.value & ~PropertyType.Vector.value);
        Object[] arr = newArray(type, count);
        for (int k = 0; k < arr.length; k++) {
            Object value = readValue(type, section, i - 4);
            arr[k] = value;
        }
        return arr;
    }

    private Object readValue(PropertyType type, SeekableInput section, int i) throws IOException {
        int count;
        byte[] bts = new byte[8];
        switch (type) {
            case Empty:
            case Null:
                return null;
            case Int16:
                Integer value = BinaryIo.ReadInt16(section, bts);
                // Only two bytes carry the value; skipping the next two keeps the position on the
                // 4-byte step the other types use.
                section.seek(section.getPosition() + 2);
                return value;
            case Int32:
            case Int:
                return BinaryIo.ReadInt32(section, bts);
            case UInt32:
                // Read as a signed int, so values above 2147483647 come back negative.
                return BinaryIo.ReadInt32(section, bts);
            case Bool:
                return (BinaryIo.ReadInt32(section, bts) != 0);
            case Double:
                return BinaryIo.ReadDouble(section, bts);
            case DateTime:
                section.read(bts, 0, 8);

                // 100 ns ticks since 1601 to milliseconds since 1970
                long nanoseconds = ByteConverter.ToInt64(bts, 0);
                // A tick count equal to this offset gives 0 ms, the Java epoch; each further
                // 10,000 ticks add one millisecond, and the division truncates toward zero.
                long from1970 = nanoseconds - 116444736000000000L;
                from1970 /= 10000;

                Date result = new Date(from1970);
                if (getId() == 10);

                return result;
            case AsciiString:
                return BinaryIo.GetAsciiString(section, i - 4);
            case String:
                return BinaryIo.GetUnicodeString(section, i - 4);
            case Blob:
                // Blob layout: a 4-byte length, then that many raw bytes; a negative length is
                // rejected.
                count = BinaryIo.ReadInt32(section, bts);
                if (count < 0) {
                    throw new IOException();
                }

                byte[] blob = new byte[count];
                section.read(blob, 0, count);
                return blob;
            case Object:
                return readPaddedValue(section, i - 4);
        }
        // Types with no case above give null without reading anything.
        return null;
    }

    public int Serialize(SeekableOutput section) throws IOException {
        int count = 0;
        count += BinaryIo.WriteInt32(section, this.type.value);
        // An id of 0 is written as a dictionary: the position moves back over the tag just
        // written, so the map's entry count takes its place.
        if ((this.type.value & PropertyType.Vector.value) == PropertyType.Vector.value) {
            count += writeArray(section, (Object[])this.value);
        } else if (getId() == 0) {
            section.seek(section.getPosition() - 4);
            count += writeMap(section, (HashMap)this.value);
        } else {
            count += writeValue(section, this.value, this.type);
        }
        // AddPadding is given the bytes written so far, and its result is added, so the returned
        // size covers the padding.
        count += BinaryIo.AddPadding(section, count);
        return count;
    }

    /**
     * Dictionary layout: the entry count, then an int key and an ASCII string per entry, in
     * HashMap iteration order, which is unspecified.
     */
    private int writeMap(SeekableOutput section, HashMap map) throws IOException {
        int count = 0;
        count += BinaryIo.WriteInt32(section, map.size());
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry pairs = (Map.Entry)it.next();
            count += BinaryIo.WriteInt32(section, ((Integer)pairs.getKey()).intValue());
            count += BinaryIo.WriteAsciiString(section, (String)pairs.getValue());
        }

        return count;
    }

    /**
     * Two Int32 elements give 4 + 4 + 4 = 12, the count included; elements go back to back with no
     * padding between them.
     */
    private int writeArray(SeekableOutput section, Object[] arr) throws IOException {
        int count = arr.length;
        BinaryIo.WriteInt32(section, count);
        int lengthTaken = 4;

        PropertyType elType = PropertyType.getPropertyType(this.type.value & ~PropertyType.Vector.value);

        for (int i = 0; i < count; i++) {
            Object val = arr[i];
            lengthTaken += writeValue(section, val, elType);
        }

        return lengthTaken;
    }

    /**
     * val is cast to the class its type implies, so a mismatched object throws ClassCastException;
     * Empty and Null write nothing, and types with no case, vector tags included, throw
     * IOException.
     */
    private int writeValue(SeekableOutput section, Object val, PropertyType type) throws IOException {
        int count = 0;
        switch (type) {
            case Empty:
            case Null:
                break;
            case Int16:
                count += BinaryIo.WriteInt16(section, ((Integer)val).intValue());
                break;
            case Int32:
            case Int:
                count += BinaryIo.WriteInt32(section, ((Integer)val).intValue());
                break;
            case UInt32:
                count += BinaryIo.WriteInt32(section, ((Integer)val).intValue());
                break;
            case Bool:
                count += BinaryIo.WriteInt32(section, (((Boolean)val).booleanValue()) ? 1 : 0);
                break;
            case Double:
                count += BinaryIo.WriteDouble(section, ((Double)val).doubleValue());
                break;
            case DateTime:
                Date date = (Date)val;
                if (getId() == 10);
                long dotNetTS = date.getTime();
                // milliseconds since 1970 to 100 ns ticks since 1601
                byte[] bytes = ByteConverter.GetBytes(10000L * dotNetTS + 116444736000000000L);

                section.write(bytes, 0, bytes.length);
                count += bytes.length;
                break;
            case Blob:
                count += writeBlob(section, (byte[])val);
                break;
            case AsciiString:
                count += BinaryIo.WriteAsciiString(section, (String)val);
                break;
            case String:
                count += BinaryIo.WriteUnicodeString(section, (String)val);
                break;
            case Object:
                count += writeTyped(section, val);
                break;
            default:
                throw new IOException();
        }
        return count;
    }

    private int writeBlob(SeekableOutput section, byte[] blob) throws IOException
    {
        int length = blob.length;
        int count = 0;
        count += BinaryIo.WriteInt32(section, length);
        section.write(blob, 0, length);
        count += length;
        return count;
    }

    /**
     * The tag comes from val's Java class: Integer as Int32, Double, Boolean as Bool, and String
     * as String; any other class throws. The returned size includes the 4-byte tag.
     */
    private int writeTyped(SeekableOutput section, Object val) throws IOException {
        PropertyType type;
        if (val instanceof Integer) {
            type = PropertyType.Int32;
        }
        else if (val instanceof Double) {
            type = PropertyType.Double;
        }
        else if (val instanceof Boolean) {
            type = PropertyType.Bool;
        }
        else if (val instanceof String) {
            type = PropertyType.String;
        }
        else {
            throw new IOException();
        }
        int count = 4;
        BinaryIo.WriteInt32(section, type.value);
        count += writeValue(section, val, type);
        return count;
    }

    /**
     * Returns true and sets both fields for each type named in the switches; any other type leaves
     * both unchanged and returns false. val is not checked against type, so a mismatch only
     * surfaces when Serialize casts it.
     */
    public boolean SetValue(Object val, PropertyType type)
            throws IOException {
        boolean canSetType = false;
        if (type.value > PropertyType.String.value) {
            if (type.value > PropertyType.Vector.value) {
                switch (type) {
                    case AsciiStringArray:
                    case StringArray:
                    case ObjectArray:
                        this.value = val;
                        setType(type);

                        return true;
                }
            } else {
                switch (type) {
                    case DateTime:
                    case Blob:
                    case Vector:
                        this.value = val;
                        setType(type);

                        return true;
                }
            }
        }
        else if (type.value > PropertyType.UInt32.value) {
            switch (type) {
                case AsciiString:
                case String:
                case Int:
                    this.value = val;
                    setType(type);

                    return true;
            }
        } else {
            switch (type) {
                case Int32:
                case Empty:
                case Null:
                case Int16:
                case Double:
                case Bool:
                case Object:
                case UInt32:
                    this.value = val;
                    setType(type);

                    return true;
            }
        }

        return canSetType;
    }

    public boolean IsLinkToSource()
    {
        return ((getId() & this.linkFlag) != 0);
    }

    /**
     * For a link id the flag bit is subtracted, so 0x1000005 gives 5; any other id is returned
     * unchanged.
     */
    public int getParentId() {
        if (!IsLinkToSource()) return getId();
        return getId() - this.linkFlag;
    }

    public PropertyType getType() {
        return this.type; } 
    public void setType(PropertyType value) { this.type = value; } 
    public int getId() {
        return this.id; } 
    public void setId(int value) { this.id = value; } 
    public String getName() {
        return this.name; } 
    public void setName(String value) { this.name = value; }

    public Object getValue()
    {
        return this.value;
    }
    public void setValue(Object value) { this.value = value; }

}
