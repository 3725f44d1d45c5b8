/*
 * Reads a pivot cache definition from a binary workbook package part into a SheetCache, covering
 * refresh settings, the source range or defined name, cache fields, shared items, groupings and
 * formulas. read walks the part's records through one RecordReader that every private reader
 * shares. It hands nested blocks to readCacheFields, readItems, readGroup, readDiscreteItems,
 * readDateGroup and readFormulas, and each of these consumes records until its closing record
 * before control returns to the caller's loop. Caches can also be registered here by id. After the
 * definition, any referenced records part is read by a BinaryRecordReader and the cache is
 * completed with finishCalc.
 */
package pivot;

import app.sheet.CellRange2;
import app.sheet.CellRange4;
import app.sheet.DataCache;
import app.sheet.DefinedName;
import app.sheet.FormulaException;
import app.sheet.StyleReader;
import app.sheet.RecordReader;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.Workbook;
import app.sheet.XlsbWorkbookReader;

import ooxml.opc.Package;
import ooxml.opc.RelationSet;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.SheetException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class XlsbPivotCacheReader
{
	private final Workbook workbook;
	private final XlsbWorkbookReader reader;
	/**
	 * Shared by every reader method below; each reads from the current position, so calls must
	 * follow the record order of the part.
	 */
	private RecordReader recordReader;
	/**
	 * Maps the decimal string of a cache id to its SheetCache; for example, id 3 is stored under
	 * "3".
	 */
	private final Map caches = new HashMap();

	public XlsbPivotCacheReader(Workbook workbook, XlsbWorkbookReader reader)
	{
		this.workbook = workbook;
		this.reader = reader;
		recordReader = new RecordReader(this.workbook, reader);
	}

	public Workbook getWorkbookRW()
	{
		return workbook;
	}

	/**
	 * Adding an id that is already present throws AssertionError instead of replacing the entry.
	 */
	public void add(int cacheID, SheetCache c)
	{
		if (caches.containsKey(String.valueOf(cacheID)))
			throw new AssertionError();

		caches.put(String.valueOf(cacheID), c);
	}

	/**
	 * Removing an id that is not present throws AssertionError.
	 */
	public void removeCache(int cacheID)
	{
		if (!caches.containsKey(String.valueOf(cacheID)))
			throw new AssertionError();

		caches.remove(String.valueOf(cacheID));
	}

	/**
	 * Returns null for an id that was never added.
	 */
	SheetCache getCache(int cacheID)
	{
		return (SheetCache)caches.get(String.valueOf(cacheID));
	}

	/**
	 * Returns the filled cache, or null when record 187 left lengthOk false. The records part
	 * named in record 179 is read only after the whole definition part has been read, and only
	 * when the source was accepted.
	 */
	public SheetCache read(SheetCache cache, RelationSet presetObj, Package packageAccessor, String partname)
			throws SheetException, IOException
	{
		boolean lengthOk = true;
		String recordsTarget = null;

		InputStream istream = packageAccessor.GetPart(partname);
		recordReader.init(istream);

		// The loop ends when readRecord yields id -1 at the end of the stream; ids with no case
		// are handed to dumpRecord, and the loop goes on.
		while (true)
		{
			recordReader.readRecord();
			int recordID = recordReader.getRecordID();

			if (recordID == -1)
				break;

			switch (recordID)
			{
				default :
					recordReader.dumpRecord(recordID);
					break;
				case 179 :
				{
					// Record 179 holds an int of packed bit fields, a skipped int, the refresh
					// date, a byte of further flags, the record count, and two length-prefixed
					// strings: the refreshing user, and a name that is looked up in presetObj to
					// find the records part.
					int refreshInfo = recordReader.getInt();

					recordReader.getInt();

					double refreshedDate = recordReader.getDouble();
					byte smallRefreshInfo = recordReader.getByte();
					int recordCount = recordReader.getInt();
					int refreshedBySize = recordReader.getInt();
					MutableText refreshedBy = recordReader.readString(null, 0, refreshedBySize);
					int recordsNameSize = recordReader.getInt();
					MutableText recordsName = recordReader.readString(null, 0, recordsNameSize);
					// The low three bytes of refreshInfo are version numbers. For example,
					// 0x00030203 gives refreshed 3, minimum refreshable 2 and created 3, while the
					// top byte holds single-bit flags.
					byte refreshedVersion = (byte)(refreshInfo & 0xFF);
					byte minRefreshableVersion = (byte)((refreshInfo & 0xFF00) >> 8);
					byte createVersion = (byte)((refreshInfo & 0xFF0000) >> 16);
					boolean saveData = (refreshInfo & 0x1000000) != 0;
					boolean optimizeMemory = (refreshInfo & 0x2000000) != 0;
					boolean enableRefresh = (refreshInfo & 0x4000000) != 0;
					boolean invalid = (refreshInfo & 0x8000000) != 0;
					boolean backgroundQuery = (refreshInfo & 0x10000000) != 0;
					boolean isOLAP = (refreshInfo & 0x20000000) != 0;
					boolean enableRefresh2 = (refreshInfo & 0x40000000) != 0;
					// 0x80000000 is the int sign bit, so this flag is set exactly when refreshInfo
					// is negative.
					boolean optimizeKeys = (refreshInfo & 0x80000000) != 0;
					boolean query = (smallRefreshInfo & 0x1) != 0;
					boolean setOnLoad = (smallRefreshInfo & 0x2) != 0;
					boolean allowForwardRollup = (smallRefreshInfo & 0x4) != 0;
					boolean olapTopItems = (smallRefreshInfo & 0x8) != 0;

					cache.setBorrowed(saveData);
					cache.setEnableRefresh(enableRefresh);
					cache.setRefreshedBy(refreshedBy != null ? refreshedBy.toString() : null);
					cache.setRefreshedDate(refreshedDate);
					cache.setCreatedVersion(createVersion);
					cache.setRefreshedVersion(refreshedVersion);
					cache.setMinRefreshableVersion(minRefreshableVersion);
					cache.setRecordCount(recordCount);

					// The name is resolved through the relation set and joined onto the
					// xl/pivotCache/ folder; the resulting path is later passed to
					// BinaryRecordReader with a leading slash.
					if (recordsName != null)
						recordsTarget = StyleReader.CombinePath("xl/pivotCache/",
								presetObj.getTarget(recordsName.toString()));

					break;
				}

				case 180 :
					break;

				case 181 :
					// readCacheFields consumes records up to and including record 182.
					readCacheFields(cache);
					break;

				case 185 :
				{
					// For source type 1, the cache gets the connection id as a string and a fixed
					// range on its workbook's first sheet; other source types are only read past.
					int sourceType = recordReader.getInt();
					int connectionID = recordReader.getInt();

					if (sourceType == 0x1)
					{
						lengthOk = true;

						cache.setConnectionID(String.valueOf(connectionID));
						cache.setSheetSource(cache.getWorkbook().getSheet(0).getName(), new CellRange2(0, 1, 0,
								1));

					}

					break;
				}

				case 186 :
					break;

				case 187 :
				{
					// Record 187 gives the worksheet source. A flag byte's low bit chooses a
					// defined name over an explicit range, then one byte is skipped, then a byte
					// says whether a sheet name and a caption follow.
					boolean named = (recordReader.getByte() & 0x1) != 0;

					recordReader.getByte();

					byte flags = recordReader.getByte();
					boolean hasCaption = (flags & 0x1) != 0;
					boolean hasSheetName = (flags & 0x2) != 0;
					CellRange2 ref = null;
					String sheetName = null;

					if (hasSheetName)
					{
						int stringSize = recordReader.getInt();
						MutableText sheetName2 = recordReader.readString(null, 0, stringSize);
						sheetName = sheetName2.toString();
					}

					// The caption is read only to move past it.
					if (hasCaption)
					{
						int stringSize = recordReader.getInt();
						MutableText caption = recordReader.readString(null, 0, stringSize);
					}

					if (!named)
					{
						// An explicit range comes as start row, start column, end row, end column.
						int startRow = recordReader.getInt();
						int startCol = recordReader.getInt();
						int endRow = recordReader.getInt();
						int endCol = recordReader.getInt();

						ref = new CellRange2(startRow, endRow, startCol, endCol);
					}

					if (named)
					{
						int nameSize = recordReader.getInt();
						MutableText name = recordReader.readString(null, 0, nameSize);
						DefinedName dn = workbook.findDefinedName(name.toString());

						// The break here leaves the switch with lengthOk true, so an unknown name
						// still yields a cache.
						if (dn == null)
						{
							// unknown name: fall back to the given or the first sheet
							if (sheetName == null)
								sheetName = workbook.getSheet(0).getName();

							cache.setSheetSource(sheetName, new CellRange2(0, 0));
							lengthOk = true;
							break;

						}
						else
						{
							String formula =
									dn.getFormula(this.workbook, 0, 0, this.workbook.getGroup()
											.getBasicLocaleInfo());
							// When the name's formula carries a sheet prefix, as in
							// Data!$A$1:$C$9, the text before '!' becomes the sheet name and the
							// evaluated range becomes the source. Whenever the formula is
							// non-null, the name itself is then set as the source.
							if (formula != null)
							{
								int ex = formula.indexOf("!");
								if (ex != -1)
								{
									sheetName = formula.substring(0, ex);
									CellRange4 cr = evaluateRange(formula);

									cache.setSheetSource(sheetName, new CellRange2(cr.getRow1(),
											cr.getCol1(), cr.getRow2(), cr.getCol2()));
								}

								cache.setSheetSource(dn);

								break;
							}

						}
					}

					// This is reached for explicit ranges and for a found name whose formula is
					// null. Without both a range and a sheet name, the whole read returns null.
					if (ref == null || sheetName == null)
					{
						lengthOk = false;
						break;

					}
					else
					{
						try
						{
							cache.setSheetSource(sheetName, ref);

						}
						catch (SheetException e)
						{
							// A SheetException from setting the source is reported as a
							// FileException.
							throw new FileException();
						}
					}

					break;
				}

				case 188 :
					break;

				case 243 :
				{
					// readFormulas consumes records until record 244.
					readFormulas(cache, null);
					break;
				}
			}
		}

		// A rejected source stops here, before the records part is read or finishCalc runs.
		if (!lengthOk)
			return null;

		if (recordsTarget != null)
		{
			// A separate reader handles the records part; it receives this object and the workbook
			// reader.
			BinaryRecordReader recordReader2 =
					new BinaryRecordReader(this, reader);
			recordReader2.readRecords(cache, packageAccessor, "/" + recordsTarget);
		}

		cache.finishCalc();
		return cache;
	}

	/**
	 * Evaluates the formula against the workbook's first sheet at row 0, column 0 and returns its
	 * range reference. A null result throws FormulaException, and a result without a range throws
	 * SheetException.
	 */
	private CellRange4 evaluateRange(String formula) throws SheetException
	{
		final Workbook wb = this.workbook;
		Sheet s = (Sheet)wb.getSheet(0);

		DataCache c =
				wb.m_cache.getCalcEngine().evaluate(formula, s, 0, 0, false, wb.getGroup().getBasicLocaleInfo(
						536870912));

		if (c == null)
			throw new FormulaException();

		CellRange4 cr = c.getRangeRef();
		if (cr == null)
			throw new SheetException((short)7);

		return cr;
	}

	/**
	 * The loop ends on record 244 or at the end of the stream. Each record 245 names a cache field
	 * by index and carries a formula whose text is set on that field.
	 */
	private void readFormulas(SheetCache cache, Element em)
			throws FileException, IOException, FormulaException
	{
		int count = recordReader.getInt();

		while (true)
		{
			int i1;
			recordReader.readRecord();
			int recordID = recordReader.getRecordID();

			if (recordID == -1)
				break;

			switch (recordID)
			{
				default :
					recordReader.dumpRecord(recordID);
					break;
				case 245 :
					i1 = recordReader.getInt();

					ResolvableFormula formula = readFormula2(0, 0);
					String formulaString = reader.getFormulaString(formula);
					cache.getItem(i1).setFormula(formulaString);

					break;
				case 244 :
					return;
			}
		}
	}

	/**
	 * Reads a length-prefixed formula straight from the record buffer at the current position,
	 * then moves the position to where the formula parser stopped, so later reads start after the
	 * formula.
	 */
	private ResolvableFormula readFormula2(int row, int col) throws FileException, IOException
	{
		Sheet s = reader.getSheet();
		int recLength = recordReader.getInt();

		ResolvableFormula formula =
				reader.getCalcReader().readFormula(recordReader.m_buf,
						recordReader.m_nPos, recLength, recordReader.bytesLeft(),
						s, row, col, 0);

		recordReader.m_nPos = reader.getCalcReader().getEndPos();
		return formula;
	}

	/**
	 * Each record 183 defines one field, and the items (189) and grouping (219) records after it
	 * attach to that most recent field; the method returns on record 182.
	 */
	private void readCacheFields(SheetCache cache) throws FileException, IOException
	{
		int count = recordReader.getInt();
		// totalFields stays -1 while every field so far has its createItems bit set.
		int totalFields = -1;
		int ix = 0;
		String calcItemName = null;
		int ix2 = -1;

		boolean saveItems = true;
		CacheField field = null;

		while (true)
		{
			recordReader.readRecord();
			int recordID = recordReader.getRecordID();

			if (recordID == -1)
				break;

			switch (recordID)
			{
				default :
					recordReader.dumpRecord(recordID);
					break;
				case 184 :
					break;

				case 183 :
				{
					byte flags = recordReader.getByte();
					boolean saveField = (flags & 0x1) != 0;
					boolean databaseField = (flags & 0x2) != 0;
					boolean createItems = (flags & 0x4) != 0;
					boolean hasCaption = (flags & 0x8) != 0;
					boolean text = (flags & 0x10) != 0;

					flags = recordReader.getByte();
					boolean hasFormula = (flags & 0x1) != 0;
					boolean hasName = (flags & 0x2) != 0;
					int numberFormat = recordReader.getInt();
					int fieldType = recordReader.getShort();
					int fieldDataType = recordReader.getInt();
					int hierachyUsage = recordReader.getInt();
					int childCount = recordReader.getInt();
					int stringSize = recordReader.getInt();
					MutableText fieldName = recordReader.readString(null, 0, stringSize);

					// Caption, formula, child ints and property name follow in this order, each
					// only when its flag is set; skipping any of them would misalign every read
					// after it.
					if (hasCaption)
					{
						stringSize = recordReader.getInt();
						MutableText caption = recordReader.readString(null, 0, stringSize);
					}

					calcItemName = null;
					if (hasFormula)
					{
						ResolvableFormula formula = readFormula2(0, 0);
						calcItemName = reader.getFormulaString(formula);
					}

					if (childCount > 0)
					{
						for(int i = 0; i < childCount; i++)
						{
							// Each child entry is an int that is read and dropped.
							recordReader.getInt();
						}
					}

					if (hasName)
					{
						stringSize = recordReader.getInt();
						MutableText propertyName = recordReader.readString(null, 0, stringSize);
					}

					String name = fieldName.toString();

					if (!createItems)
					{
						// saveItems stays false once any field lacks createItems, and readGroup
						// asserts that a group's self-based status matches it.
						saveItems = createItems;

						if (totalFields < 0)
						{
							// The count grows by one per item-creating field and freezes at the
							// first field without the bit. For example, two item-creating fields
							// followed by one without give counts 1, 2 and then a frozen 2.
							totalFields = ix;
							cache.setFieldCount(totalFields);
						}
					}

					// A negative number format index rejects the whole part.
					if (name == null || numberFormat < 0)
					{
						throw new FileException();
					}
					else
					{
						if (totalFields < 0)
						{
							cache.setFieldCount(++ix);
						}

						// calcItemName is reset for each field, so only a field with its own
						// formula is made as a formula field.
						field = cache.makeField(name, calcItemName != null);

						// Only a field made with a formula receives calcItemName, and an invalid
						// formula is reported as a FileException.
						if (field.hasFormula())
						{
							try
							{
								field.setFormula(calcItemName);
							}
							catch (FormulaException e)
							{
								throw new FileException(e);
							}
						}

						// The stored index is mapped to a workbook value format.
						field.setNumberFormat(workbook.getValueFormat(numberFormat));
					}

					break;
				}

				case 182 :
					return;

				case 189 :
					// Items and grouping records attach to field, the field made by the latest
					// record 183.
					readItems(field);
					break;

				case 219 :
					readGroup(cache, field, saveItems);
					break;
			}
		}
	}

	private void readItems(CacheField field) throws FileException, IOException
	{
		// The type flags are first set to defaults and then replaced with values from the flag
		// short that starts the record; a shared item count follows, then an optional min and max
		// pair.
		field.setContainsMixedTypes(true);
		field.setContainsNumber(true);
		field.setContainsDate(false);
		field.setContainsString(true);
		field.setContainsBlank(false);
		field.setContainsMixedTypes(false);
		field.setContainsInteger(false);
		field.setContainsNonInteger(false);

		short flags = recordReader.getShort();
		int count = recordReader.getInt();
		boolean firstFlag = (flags & 0x1) != 0;
		boolean containsNumber = (flags & 0x2) != 0;
		boolean containsDate = (flags & 0x4) != 0;
		boolean containsString = (flags & 0x8) != 0;
		boolean containsBlank = (flags & 0x10) != 0;
		boolean mixed = (flags & 0x20) != 0;
		boolean containsInteger = (flags & 0x40) != 0;
		boolean containsNonInteger = (flags & 0x80) != 0;
		// For example, flags 0x10A mean number and string items plus a min and max double pair.
		boolean hasMinMax = (flags & 0x100) != 0;
		boolean longText = (flags & 0x200) != 0;
		double minVal = 0.0;
		double maxVal = 0.0;
		int ix = 0;

		if (hasMinMax)
		{
			minVal = recordReader.getDouble();
			maxVal = recordReader.getDouble();

			field.setMinValue(minVal);
			field.setMaxValue(maxVal);
		}

		field.setSharedItemsCount(count);
		field.setContainsNumber(containsNumber);
		field.setContainsInteger(containsInteger);
		field.setContainsNonInteger(containsNonInteger);
		field.setContainsBlank(containsBlank);
		field.setContainsString(containsString);
		field.setContainsDate(containsDate);
		field.setContainsMixedTypes(mixed);

		// Each record adds one item to the field in order. Record 190 finishes and checks the
		// items and leaves through the label, because a plain break would leave only the switch.
		itemLoop:
		while (true)
		{
			recordReader.readRecord();
			int recordID = recordReader.getRecordID();

			if (recordID == -1)
				break;

			switch (recordID)
			{
				// Item records are 20 blank, 21 double, 22 boolean byte where only 1 is true, 23
				// error byte, 24 length-prefixed string, and 25 date.
				case 20 :
				{
					field.makeBlank();
					break;
				}

				case 21 :
				{
					double number = recordReader.getDouble();
					field.makeNumber(number);
					break;
				}

				case 23 :
				{
					byte error = recordReader.getByte();
					field.makeError(error);
					break;
				}

				case 22 :
				{
					boolean bool = recordReader.getByte() == 1;
					field.makeBoolean(bool);
					break;
				}

				case 24 :
				{
					int stringSize = recordReader.getInt();
					MutableText s1 = recordReader.readString(null, 0, stringSize);
					field.makeString(s1.toString());
					break;
				}

				default :
					recordReader.dumpRecord(recordID);
					break;

				case 25 :
				{
					// A date is stored as year and month shorts, then day, hour, minute and second
					// bytes.
					short year = recordReader.getShort();
					short month = recordReader.getShort();
					byte date = recordReader.getByte();
					byte hour = recordReader.getByte();
					byte minute = recordReader.getByte();
					byte second = recordReader.getByte();
					Calendar d = Calendar.getInstance();

					// Calendar months count from 0, so the stored month is reduced by one.
					d.set(year, month - 1, date, hour, minute, second);

					field.makeDate(d);

					break;
				}

				case 190 :
					field.finishItems();
					field.checkItems();
					break itemLoop;
			}

		}

		// The number of items added must equal the header count, or AssertionError is thrown; a
		// count of 3 followed by two items and record 190 fails here.
		if (field.getItemCount() != count)
			throw new AssertionError();
	}

	/**
	 * Reads the grouping of field, building its group header from the base and number ids and then
	 * its labels or items from the records that follow.
	 */
	private void readGroup(SheetCache cache, CacheField field, boolean saveItems) throws FileException,
			IOException
	{
		if (field == null)
			throw new AssertionError();

		int discreteItemCount = 0;

		int base = recordReader.getInt();
		int number = recordReader.getInt();
		// A negative number, or the field's own index, means the group is built from this field.
		// For field 4, a number of 4 or -1 is self-based, while 1 uses cache field 1.
		boolean selfBased = number < 0 || number == field.getIndex();
		if (selfBased != saveItems)
			throw new AssertionError();

		CacheField cf = selfBased ? field : cache.getItem(number);

		// The group is textual when its source field holds neither dates nor numbers. Discrete
		// item lists (225) are allowed only for text groups, and date ranges (223) only for the
		// others.
		field.setIsTextGroup(!cf.containsDate() && !cf.isNumericField());
		// A base of 0 or more marks the field as having a parent.
		field.setHasParent(base >= 0);
		field.makeGroup(base, number);

		// Value records add labels or items to field until record 220 returns.
		while (true)
		{
			int index;
			recordReader.readRecord();
			int recordID = recordReader.getRecordID();

			if (recordID == -1)
				break;

			switch (recordID)
			{
				default :
					recordReader.dumpRecord(recordID);

					break;
				case 225 :
					if (!field.isTextGroup())
						throw new AssertionError();

					readDiscreteItems(field);
					break;

				case 220 :
					return;
				case 222 :
					// Record 222 checks the value from the last record 221 against the group label
					// count for non-text groups, or against the item count for text groups.
					if (!field.isTextGroup() && field.getGroupLabelCount() != discreteItemCount)
						throw new AssertionError();

					if (field.isTextGroup() && field.getItemCount() != discreteItemCount)
						throw new AssertionError();

					break;

				case 20 :
				{
					field.makeBlank();
					break;
				}

				case 21 :
				{
					double number2 = recordReader.getDouble();
					field.makeNumber(number2);
					break;
				}

				case 23 :
				{
					byte error = recordReader.getByte();
					field.makeError(error);
					break;
				}

				case 22 :
				{
					boolean bool = recordReader.getByte() == 1;
					field.makeBoolean(bool);
					break;
				}

				case 224 :
					break;

				case 24 :
				{
					int stringSize = recordReader.getInt();
					MutableText s1 = recordReader.readString(null, 0, stringSize);
					field.makeString(s1.toString());
					break;
				}

				case 25 :
				{
					short year = recordReader.getShort();
					short month = recordReader.getShort();
					byte date = recordReader.getByte();
					byte hour = recordReader.getByte();
					byte minute = recordReader.getByte();
					byte second = recordReader.getByte();
					Calendar d = Calendar.getInstance();

					d.set(year, month - 1, date, hour, minute, second);

					field.makeDate(d);
					break;
				}

				case 221 :
					index = recordReader.getInt();
					// Only the latest record 221 value is kept for the check in record 222.
					discreteItemCount = index;
					break;

				case 223 :
					if (field.isTextGroup())
						throw new AssertionError();

					readDateGroup(field);
					break;
			}
		}
	}

	/**
	 * Collects item indexes from records 26 into an array sized by the leading count. A negative
	 * count, or more indexes than the count, throws FileException; record 226 or the end of the
	 * stream stores the array with any unfilled slots left at 0.
	 */
	private void readDiscreteItems(CacheField field) throws FileException, IOException
	{
		int itemCount = recordReader.getInt();
		if (itemCount < 0)
			throw new FileException();

		int[] items = new int[itemCount];
		int x = 0;

		while (true)
		{
			recordReader.readRecord();
			int recordID = recordReader.getRecordID();

			if (recordID == -1)
				break;

			switch (recordID)
			{
			default : 
				recordReader.dumpRecord(recordID);
				break;
			case 226 : 
				field.setDiscreteItems(items);
				return;

			case 26 : 
				int index = recordReader.getInt();
				if (x >= items.length)
					throw new FileException();

				items[x++] = index;
				break;
			}

		}

		field.setDiscreteItems(items);
	}

	private void readDateGroup(CacheField field) throws FileException, IOException
	{
		// The record holds a flag short followed by start, end and interval doubles.
		short flags = recordReader.getShort();
		double startDate = recordReader.getDouble();
		double endDate = recordReader.getDouble();
		double groupInterval = recordReader.getDouble();
		// groupBy takes only the bits below the autoStart and autoEnd bits 0x10
		// and 0x20.
		byte groupBy = (byte)(flags & 0x0F);
		boolean autoStart = (flags & 0x10) != 0;
		boolean autoEnd = (flags & 0x20) != 0;
		boolean _0x40 = (flags & 0x40) != 0;

		// Defaults are set first and then replaced by the read values. Start and end are stored
		// only when their auto bit is clear: flags 0x13 give groupBy 3 with autoStart set, so only
		// the end is stored.
		field.setWantAutoStart(true);
		field.setWantAutoEnd(true);
		field.setGroupInterval(1.0);
		field.setWantAutoStart(autoStart);
		field.setWantAutoEnd(autoEnd);
		field.setGroupBy(groupBy);

		if (!autoStart)
			field.setStartNum(startDate);

		if (!autoEnd)
			field.setEndNum(endDate);

		field.setGroupInterval(groupInterval);
	}

}
