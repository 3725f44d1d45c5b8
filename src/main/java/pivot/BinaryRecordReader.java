/*
 * Fills a SheetCache's fields with values decoded from a binary record stream held in a package
 * part. readRecords drives a RecordReader loop until it reports record ID -1. Each single-value
 * record takes the next field by a running index, builds an item of the matching kind on that
 * field and stores it with setItem. Records 33 and 34 instead hand off to readCellValues, which
 * reads one value for every field in order and picks the encoding from each field's own settings.
 * One RecordReader is made per instance and re-initialised on each call, so calls on one instance
 * share its state.
 */
package pivot;

import app.sheet.RecordReader;
import app.sheet.XlsbWorkbookReader;

import sheet.core.FileException;
import sheet.core.MutableText;

import ooxml.opc.Package;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class BinaryRecordReader
{

    XlsbPivotCacheReader cacheReader;
    private RecordReader reader;

    BinaryRecordReader(XlsbPivotCacheReader reader, XlsbWorkbookReader xlrd)
    {
        this.cacheReader = reader;
        // The reader is bound to the workbook and reader given here, and is reused for every
        // stream this instance reads.
        this.reader = new RecordReader(xlrd.getBook(), xlrd);
    }

    /**
     * Requires a non-null cache and fails with AssertionError otherwise; the same cache object is
     * returned once it is filled.
     */
    protected SheetCache readRecords(SheetCache cache, Package pkg, String path) throws FileException, IOException
    {
        if (cache == null)
            throw new AssertionError();
        // The named part is opened and handed to the reader before the first readRecord, so init
        // must come first.
        InputStream stream = pkg.GetPart(path);
        reader.init(stream);
        int i = 0;
        CacheField cacheField = null;
        CacheItem item = null;
        for (; ;)
        {
            reader.readRecord();
            int recordID = reader.getRecordID();
            // ID -1 marks the end of the stream and is the loop's only exit.
            if (recordID == -1)
                break;
            switch (recordID)
            {
                case 193:
                    // skips the record's int payload
                    reader.getInt();
                    break;
                case 20: // blank value
                    // The post-increment means the n-th single-value record fills field n,
                    // counting from 0.
                    cacheField = cache.getItem(i++);
                    item = cacheField.makeBlank();
                    cacheField.setItem(item);
                    break;
                case 21:
                    cacheField = cache.getItem(i++);
                    item = cacheField.makeNumber(reader.getDouble());
                    cacheField.setItem(item);
                    break;
                case 22:
                    cacheField = cache.getItem(i++);
                    // Like the other value records, this item is built and stored with setItem.
                    item = cacheField.makeBoolean(reader.getByte() == 1);
                    cacheField.setItem(item);
                    break;
                case 23:
                    cacheField = cache.getItem(i++);
                    item = cacheField.makeError(reader.getByte());
                    cacheField.setItem(item);
                    break;
                case 24:
                    cacheField = cache.getItem(i++);
                    // A string record gives its length first, and that length bounds the
                    // readString call.
                    int len = reader.getInt();
                    item = cacheField.makeString(reader.readString(null, 0, len).toString());
                    cacheField.setItem(item);
                    break;
                case 25: //Cache record date
                    cacheField = cache.getItem(i++);
                    // Month counts from 1 for January and is converted for Calendar.set, where
                    // months count from 0.
                    short year = reader.getShort();
                    short month = reader.getShort();
                    byte day = reader.getByte();
                    byte hrs = reader.getByte();
                    byte min = reader.getByte();
                    byte sec = reader.getByte();
                    Calendar cal = Calendar.getInstance();
                    // Calendar.getInstance starts from the current time, and set replaces fields
                    // only down to seconds, so milliseconds keep whatever the instance had when
                    // made.
                    cal.set(year, month - 1, day, hrs, min, sec);
                    item = cacheField.makeDate(cal);
                    cacheField.setItem(item);
                    break;
                case 33:
                case 34:
                    // Both IDs carry a whole row of values; readCellValues reads it without moving
                    // the running index i.
                    readCellValues(cache);
                    break;
                // Record 194 carries nothing read here and is passed over.
                case 194:
                    break;
                default:
                    // Unlisted IDs go to dumpRecord, and the loop then goes on to the next record.
                    reader.dumpRecord(recordID);
                    break;
            }
        }
        return cache;
    }

    /**
     * Reads one value per field, from field 0 up to getItemCount() - 1, so the stream must hold
     * them in field order. The first test that passes picks the encoding: a field with shared
     * items reads an int index, a field with the initial-value flag reads a length-prefixed
     * string, a date field reads the six date parts, and any other field reads a double.
     */
    private void readCellValues(SheetCache cache) throws FileException, IOException
    {
        int nCount = cache.getItemCount();
        CacheField cacheField = null;
        CacheItem item = null;
        for (int i = 0; i < nCount; ++i)
        {
            cacheField = cache.getItem(i);
            item = null;
            if (cacheField.getSharedItemsCount() > 0)
            {
                int index = reader.getInt();
                // The index selects an existing shared item instead of making a new one; every
                // branch ends in the same setItem call below.
                item = cacheField.getCacheItem(index);
            }
            else if (cacheField.getInitialValueFlag() == true)
            {
                int len = reader.getInt();
                MutableText mt = reader.readString(null, 0, len);
                // A null result from readString becomes an empty string item.
                item = cacheField.makeString(mt != null ? mt.toString() : "");
            }
            else if (cacheField.containsDate() == true)
            {
                short year = reader.getShort();
                short month = reader.getShort();
                byte day = reader.getByte();
                byte hrs = reader.getByte();
                byte min = reader.getByte();
                byte sec = reader.getByte();
                Calendar cal = Calendar.getInstance();
                cal.set(year, month - 1, day, hrs, min, sec);
                item = cacheField.makeDate(cal);
            }
            else
            {
                item = cacheField.makeNumber(reader.getDouble());
            }

            cacheField.setItem(item);
        }
    }
}
