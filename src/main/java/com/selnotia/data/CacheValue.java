/*
 * Holds single typed cell values behind one abstract type, using type codes 0 null, 1 byte, 2
 * short, 3 int, 4 long, 5 float, 6 double, 7 boolean, 8 text, 9 date and 10 decimal, each backed
 * by a nested subclass. The createCacheValue factories build these values, sharing one null
 * instance and one empty-text instance. The resetCacheValue overloads overwrite a passed instance
 * in place when its type code matches, so callers can reuse objects. Conversions between kinds
 * rest on getInt-based defaults that wider subclasses override, and text output goes through
 * numberToString or, for dates, a locale format taken from the SharedContext. Comparison
 * dispatches per subclass: numbers are promoted to the wider of the two data types, text compares
 * by string order, and two dates compare by milliseconds.
 */
package com.selnotia.data;

import data.streams.NumericUtils;

import sheet.core.LocaleUtils;
import sheet.core.CellValue;
import sheet.core.CollatorOptions;
import sheet.core.CopyContext;
import sheet.core.ExcelDateTime;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.SharedContext;
import sheet.core.StringParser;
import sheet.core.ValueComparable;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Subclasses supply getType, getInt, getString(SharedContext) and compare(CacheValue); every other
 * accessor has a default built on those, so a subclass wider than int overrides getLong, getFloat
 * and getDouble itself.
 */
public abstract class CacheValue implements ValueComparable {

  /**
   * Shared null instance returned by the no-argument factory and for a null Date or BigDecimal; no
   * reset overload writes into it, because its type code 0 matches none of them.
   */
  private static final CacheNull nullValue = new CacheNull();
  /**
   * Shared instance for null or empty text; resetCacheValue(String) checks for it by identity, so
   * this shared buffer is never overwritten.
   */
  private static final CacheValue emptyString = new CacheCharBuffer(new MutableText(""));
  /**
   * One static buffer shared by every numberToString call, so that formatting path synchronizes on
   * it.
   */
  private static final MutableText numberBuffer = new MutableText();

  /**
   * Turns text into a number while holding the context lock. Text that parses as a date or time
   * becomes its Excel serial number, anything else goes through Double.valueOf, and text that is
   * neither yields 0, so "abc" and "0" give the same result. ic must not be null.
   */
  private static double stringToNumber(SharedContext ic, String s) {
    ic.getLock();
    StringParser stringParser = ic.getStringParser(s);

    double d;
    ExcelDateTime dateTime = new ExcelDateTime();
    // Date parsing is tried first, so text accepted by the date parser never reaches
    // Double.valueOf.
    if (dateTime.stringToDateTime(ic, stringParser, null)) {
      dateTime.dateTimeToNumber();
      d = dateTime.m_nNumber;
    } else {
      try {
        d = Double.valueOf(s).doubleValue();
      } catch (NumberFormatException ignored) {
        d = 0;
      }
    }

    // The parser goes back to the context before the lock is released, the reverse of the order in
    // which they were taken.
    if (stringParser != null) {
      ic.release(stringParser);
    }

    ic.releaseLock();

    return d;
  }

  ///////////////////////////////////////
  // CREATE CACHE VALUE
  ///////////////////////////////////////
  public static CacheValue createCacheValue() {
    // Returns the shared null instance rather than a new object.
    return nullValue;
  }

  public static CacheValue createCacheValue(byte value) {
    return new CacheByte(value);
  }

  public static CacheValue createCacheValue(short value) {
    return new CacheShort(value);
  }

  public static CacheValue createCacheValue(int value) {
    return new CacheInt(value);
  }

  public static CacheValue createCacheValue(long value) {
    return new CacheLong(value);
  }

  public static CacheValue createCacheValue(float value) {
    return new CacheFloat(value);
  }

  public static CacheValue createCacheValue(double value) {
    return new CacheDouble(value);
  }

  public static CacheValue createCacheValue(boolean value) {
    return new CacheBoolean(value);
  }

  public static CacheValue createCacheValue(String value) {
    // Null and empty text both map to the shared emptyString instance, so the two cannot be told
    // apart afterwards.
    if (value == null || value.length() == 0) {
      return emptyString;
    }
    return new CacheCharBuffer(new MutableText(value));

  }

  public static CacheValue createCacheValue(Date value) {
    // A null Date gives the shared null value (type 0), not a date.
    if (value == null) {
      return nullValue;
    }
    return new CacheDate(value);
  }

  public static CacheValue createCacheValue(BigDecimal value) {
    if (value == null) {
      return nullValue;
    }
    return new CacheDecimal(value);
  }

  ///////////////////////////////////////
  // RESET CACHE VALUE
  ///////////////////////////////////////
  public static CacheValue resetCacheValue(CacheValue cacheValue, byte value) {
    // Each reset overload follows one rule: the given instance is written in place and returned
    // only when it is non-null and its type code matches the overload (here 1); otherwise a new
    // value is created, so callers must keep the returned reference. A CacheBoolean reports type
    // 7, so it is not reused here even though it is a CacheByte.
    if (cacheValue == null || (cacheValue.getType() != 1)) {
      return createCacheValue(value);
    }
    ((CacheByte) cacheValue).value = value;
    return cacheValue;
  }

  public static CacheValue resetCacheValue(CacheValue cacheValue, short value) {
    if (cacheValue == null || (cacheValue.getType() != 2)) {
      return createCacheValue(value);
    }

    ((CacheShort) cacheValue).value = value;
    return cacheValue;
  }

  public static CacheValue resetCacheValue(CacheValue cacheValue, int value) {
    if (cacheValue == null || (cacheValue.getType() != 3)) {
      return createCacheValue(value);
    }
    ((CacheInt) cacheValue).value = value;
    return cacheValue;
  }

  public static CacheValue resetCacheValue(CacheValue cacheValue, long value) {
    // Type 4 is a plain CacheLong; a CacheDate reports 9 and is therefore replaced rather than
    // overwritten.
    if (cacheValue == null || (cacheValue.getType() != 4)) {
      return createCacheValue(value);
    }
    ((CacheLong) cacheValue).millis = value;
    return cacheValue;
  }


  public static CacheValue resetCacheValue(CacheValue cacheValue, BigDecimal value) {
    if (cacheValue == null || (cacheValue.getType() != 10)) {
      return createCacheValue(value);
    }
    ((CacheDecimal) cacheValue).value = value;
    return cacheValue;
  }


  public static CacheValue resetCacheValue(CacheValue cacheValue, float value) {
    if (cacheValue == null || (cacheValue.getType() != 5)) {
      return createCacheValue(value);
    }
    ((CacheFloat) cacheValue).value = value;
    return cacheValue;
  }

  public static CacheValue resetCacheValue(CacheValue cacheValue, double value) {
    if (cacheValue == null || (cacheValue.getType() != 6)) {
      return createCacheValue(value);
    }
    ((CacheDouble) cacheValue).value = value;
    return cacheValue;
  }

  public static CacheValue resetCacheValue(CacheValue cacheValue, boolean value) {
    // Type 7 is CacheBoolean, which extends CacheByte, so the cast reaches its byte and stores
    // true as 1 and false as 0.
    if (cacheValue == null || (cacheValue.getType() != 7)) {
      return createCacheValue(value);
    }
    ((CacheByte) cacheValue).value = (byte) (value ? 1 : 0);
    return cacheValue;
  }

  public static CacheValue resetCacheValue(CacheValue cacheValue, String value) {
    // The identity check keeps the shared emptyString from being overwritten. A matching buffer is
    // re-initialised in place, so anyone holding it from getCharBuffer sees the new text.
    if (cacheValue == null || cacheValue == emptyString || (cacheValue.getType() != 8)) {
      return createCacheValue(value);
    }
    ((CacheCharBuffer) cacheValue).value.init(value);
    return cacheValue;
  }

  public static CacheValue resetCacheValue(CacheValue cacheValue, Date value) {
    // A null Date goes to the factory, which returns the shared null value, instead of changing
    // the existing date.
    if (cacheValue == null || value == null || (cacheValue.getType() != 9)) {
      return createCacheValue(value);
    }
    ((CacheDate) cacheValue).millis = value.getTime();
    return cacheValue;
  }

  /**
   * Whole numbers are printed by the first integer type whose range holds them, so 3.0 becomes "3"
   * and -200.0 becomes "-200". Fractional, NaN, infinite or beyond-long values use Double.toString
   * when ic is null, and the context's number formatting with its locale decimal separator
   * otherwise.
   */
  static String numberToString(SharedContext ic, double value) {
    if (Math.IEEEremainder(value, 1) == 0.0d) {
      // The upper bounds are exclusive, so 127.0 fails the byte test and is printed by the short
      // branch; the text is "127" either way.
      if (value >= Byte.MIN_VALUE && value < Byte.MAX_VALUE) {
        return Byte.toString((byte) value);
      }
      if (value >= Short.MIN_VALUE && value < Short.MAX_VALUE) {
        return Short.toString((short) value);
      }
      if (value >= Integer.MIN_VALUE && value < Integer.MAX_VALUE) {
        return Integer.toString((int) value);
      }
      if (value >= Long.MIN_VALUE && value < Long.MAX_VALUE) {
        return Long.toString((long) value);
      }
    }

    if (ic == null) {
      return Double.toString(value);
    }
    // ic.append writes into the single shared numberBuffer, so the clear, append and toString
    // steps must run together under its lock, or concurrent calls would mix their digits.
    synchronized (numberBuffer) {
      numberBuffer.clear();
      ic.append(value, numberBuffer, ic.getBasicLocaleInfo().m_ctDecimalSeparator);
      return numberBuffer.toString();
    }
  }

  public abstract int getType();

  /**
   * Type code used for promotion in compareNumeric. It equals getType except where a subclass
   * reports another numeric kind, as booleans (1) and dates (4) do.
   */
  public int getDataType() {
    return getType();
  }

  public abstract int getInt();

  public abstract String getString(SharedContext ic);

  public byte getByte() {
    return (byte) getInt();
  }

  public short getShort() {
    return (short) getInt();
  }

  /**
   * getLong, getFloat and getDouble default to widening getInt. The long, float, double, decimal
   * and text subclasses override them.
   */
  public long getLong() {
    return getInt();
  }

  public float getFloat() {
    return getInt();
  }

  public double getDouble() {
    return getInt();
  }

  /**
   * Any non-zero getInt counts as true; the float, double, decimal and text subclasses override
   * this.
   */
  public boolean getBoolean() {
    return getInt() != 0;
  }

  /**
   * By default getLong is taken as the date in milliseconds; text values override this to parse
   * their string.
   */
  public long getDate(SharedContext ic) {
    return getLong();
  }

  public BigDecimal getDecimal() {
    // new BigDecimal(double) keeps the exact binary value: a CacheDouble holding 0.1 yields
    // 0.1000000000000000055511151231257827..., so it compares as greater than a CacheDecimal of
    // 0.1.
    return new BigDecimal(getDouble());
  }

  // fills the given buffer, or a new one when none is given
  public MutableText getCharBuffer(SharedContext ic, MutableText buffer) {
    if (buffer == null) {
      buffer = new MutableText();
    }
    // The text comes from getString(ic), so formatting follows the context when one is given.
    buffer.init(getString(ic));
    return buffer;
  }

  public MutableText getCharBuffer(SharedContext ic) {
    return getCharBuffer(ic, null);
  }

  public final String getString() {
    // Context-free text: fractional numbers fall back to Double.toString, and dates to
    // Date.toLocaleString.
    return getString(null);
  }

  public final boolean isNumeric() {
    int typ = getType();
    // Types 1 to 6 and 10 count as numeric. Booleans (7), text (8), dates (9) and null (0) do not,
    // even though booleans and dates are compared numerically through getDataType.
    return (typ >= 1 && typ <= 6) || (typ == 10);
  }

  public final boolean isNumber() {
    return isNumeric();
  }

  public final boolean isNull() {
    return getType() == 0;
  }

  public final boolean isBoolean() {
    return getType() == 7;
  }

  public final boolean isString() {
    return getType() == 8;
  }

  public final boolean isDate() {
    return getType() == 9;
  }

  /**
   * Shared comparison for the numeric subclasses. The same object gives 0, a null value ranks
   * below this (1), and a non-numeric argument ranks above this (-1). Otherwise both sides are
   * read at the wider of their two data types, so CacheInt 5 against CacheDouble 5.5 uses max(3,
   * 6) = 6, compares 5.0 with 5.5 and gives -1.
   */
  protected final int compareNumeric(CacheValue obj) {
    if (obj == this) {
      return 0;
    }

    if (obj.isNull()) {
      return 1;
    }

    if (!obj.isNumeric()) {
      return -1;
    }

    // Because dates report data type 4, a date against a double uses case 6 and compares the
    // date's Excel serial number from getDouble, while a date against an int compares raw
    // milliseconds through case 4.
    switch (Math.max(getDataType(), obj.getDataType())) {
      case 1: {
        byte i = getByte();
        byte j = obj.getByte();
        if (i == j) {
          return 0;
        }
        return i >= j ? 1 : -1;
      }

      case 2: {
        short i = getShort();
        short j = obj.getShort();
        if (i == j) {
          return 0;
        }
        return i >= j ? 1 : -1;
      }

      case 3: {
        int i = getInt();
        int j = obj.getInt();
        if (i == j) {
          return 0;
        }
        return i >= j ? 1 : -1;
      }

      case 4: {
        long i = getLong();
        long j = obj.getLong();
        if (i == j) {
          return 0;
        }
        return i >= j ? 1 : -1;
      }

      case 5: {
        float i = getFloat();
        float j = obj.getFloat();
        // With NaN on either side neither test holds, so the result is 1.
        if (i < j) {
          return -1;
        }
        return i <= j ? 0 : 1;
      }

      case 6: {
        double i = getDouble();
        double j = obj.getDouble();
        // As in the float case, NaN on either side gives 1.
        if (i < j) {
          return -1;
        }
        return i <= j ? 0 : 1;
      }

      case 10: {
        // Type 10 is the highest code, so any pairing with a decimal lands here, and the other
        // side is converted by its own getDecimal.
        BigDecimal i = getDecimal();
        BigDecimal j = obj.getDecimal();

        int k = i.compareTo(j);
        if (k < 0) {
          return -1;
        }
        return k > 0 ? 1 : 0;
      }
    }
    return 1;
  }

  public abstract int compare(CacheValue obj);

  public final int compareX(CacheValue obj) {
    if (obj == this) {
      return 0;
    }

    // A CacheValue argument is handed to the subclass compare once the identity check has failed.
    if (obj instanceof CacheValue) {
      return compare(obj);
    }

    if (obj.isNumber()) {
      double i = getDouble();
      double j = obj.getDouble();
      if (i < j) {
        return -1;
      }
      return i <= j ? 0 : 1;

    } else if (obj.isString()) {
      return getString().compareTo(obj.getString());

    } else if (obj.isBoolean()) {
      boolean i = this.getBoolean();
      boolean j = obj.getBoolean();
      // false ranks below true.
      return (i == j) ? 0 : i ? 1 : -1;

    } else if (obj.isDate()) {
      long i = getDate(null);
      long j = obj.getDate(null);
      if (i < j) {
        return -1;
      }
      return i <= j ? 0 : 1;

    } else {
      return 1;
    }
  }

  // 0 = true
  protected boolean isEqualTo(CacheValue obj) {
    // Equality defaults to compare returning 0, so CacheInt 5 equals CacheDouble 5.0, because
    // compareNumeric promotes both to double; text values override this.
    return compare(obj) == 0;
  }

  private boolean matchesValue(CacheValue value) {
    // CacheValue arguments use isEqualTo; any other argument goes through compareX.
    return (value instanceof CacheValue) ? isEqualTo(value) : (compareX(value) == 0);
  }

  @Override
  public boolean equals(Object value) {
    // Only CacheValue arguments can be equal; anything else, including null, gives false.
    return (value instanceof CacheValue) && isEqualTo((CacheValue) value);
  }

  public int compare(ValueComparable valueComparable) {
    // The argument must be a CacheValue; any other ValueComparable fails the cast with
    // ClassCastException.
    return compare((CacheValue) valueComparable);
  }

	public int compare(ValueComparable valueComparable, CollatorOptions options) {
    // The collator options are not used, so the ordering is the same as compare(CacheValue).
    return compare((CacheValue) valueComparable);
  }

  public boolean equals(ValueComparable valueComparable) {
    return matchesValue((CacheValue) valueComparable);
  }

	public boolean equals(ValueComparable valueComparable, CopyContext context) {
    // The copy context is not used.
    return matchesValue((CacheValue) valueComparable);
  }

  public boolean isEmpty() {
    // No value reports itself empty, not even the null or empty-text instances, since no subclass
    // overrides this.
    return false;
  }

  public void dispose() {
  }

  /**
   * Type 0 value: getInt is 0, its text is the literal "null", and compare gives 0 only against
   * another null value and -1 against anything else, so it sorts before them.
   */
  protected static class CacheNull extends CacheValue {
    public ValueComparable clone(CopyContext context) {
      return new CacheNull();
    }

    public final int compare(ValueComparable obj, CopyContext context) {
      if (obj == this) {
        return 0;
      }

      if (obj instanceof CacheValue) {
        return ((CacheValue) obj).isNull() ? 0 : -1;
      }
      // A non-CacheValue argument gives 1.
      return 1;
    }

    public final int getType() {
      return 0;
    }

    public final int getInt() {
      return 0;
    }

    public final String getString(SharedContext ic) {
      return "null";
    }

    public final int compare(CacheValue obj) {
      return ((this == obj) || obj.isNull()) ? 0 : -1;
    }

    public int hashCode() {
      return 0;
    }

  }

  /**
   * Byte value (type 1) and the base of CacheBoolean, which stores its flag in this byte as 0 or
   * 1; resetCacheValue writes the field directly.
   */
  protected static class CacheByte extends CacheValue {
    private byte value;

    protected CacheByte(byte i) {
      value = i;
    }

    public ValueComparable clone(CopyContext context) {
      return new CacheByte(value);
    }

    private int compareBytes(CacheValue obj) {
      byte i = getByte();
      byte j = obj.getByte();
      if (i == j) {
        return 0;
      }
      return i >= j ? 1 : -1;
    }

    public int compare(ValueComparable obj, CopyContext context) {
      if (obj == this) {
        return 0;
      }

      // A non-CacheValue argument gives 1; a CacheValue goes to compare(CacheValue).
      if (obj instanceof CacheValue) {
        return compare((CacheValue) obj);
      }
      return 1;
    }

    public int getType() {
      return 1;
    }

    public final byte getByte() {
      return value;
    }

    public final int getInt() {
      return value;
    }

    public final int compare(CacheValue cacheValue) {
      // Two booleans compare their raw 0/1 bytes, so true ranks above false. Every other pairing,
      // including a boolean against a number, goes through compareNumeric, where true equals
      // CacheInt 1.
      if (isBoolean() && cacheValue.isBoolean()) {
        return compareBytes(cacheValue);
      } else {
        return compareNumeric(cacheValue);
      }
    }

    public String getString(SharedContext ic) {
      return CacheValue.numberToString(ic, value);
    }

    public int hashCode() {
      return value;
    }
  }

  /**
   * Short value (type 2). getByte uses the default cast of getInt, so 300 gives 44.
   */
  protected static class CacheShort extends CacheValue {

    private short value;

    protected CacheShort(short i) {
      value = i;
    }

    public ValueComparable clone(CopyContext context) {
      return new CacheShort(value);
    }

    public final int compare(ValueComparable obj, CopyContext context) {
      if (obj == this) {
        return 0;
      }

      if (obj instanceof CacheValue) {
        return compare((CacheValue) obj);
      }
      return 1;
    }

    public int getType() {
      return 2;
    }

    public final short getShort() {
      return value;
    }

    public final int getInt() {
      return value;
    }

    public final String getString(SharedContext ic) {
      return CacheValue.numberToString(ic, value);
    }

    public final int compare(CacheValue cacheValue) {
      return compareNumeric(cacheValue);
    }

    public int hashCode() {
      return value;
    }

  }

  /**
   * Int value (type 3). getLong, getFloat and getDouble use the default widening of getInt; the
   * float form loses precision above 2^24.
   */
  protected static class CacheInt extends CacheValue {
    private int value;

    protected CacheInt(int i) {
      value = i;
    }

    public ValueComparable clone(CopyContext context) {
      return new CacheInt(value);
    }
    
    public final int compare(ValueComparable obj, CopyContext context) {
      if (obj == this) {
        return 0;
      }

      if (obj instanceof CacheValue) {
        return compare((CacheValue) obj);
      }
      return 1;
    }

    public int getType() {
      return 3;
    }

    public final int getInt() {
      return value;
    }

    public final String getString(SharedContext ic) {
      return CacheValue.numberToString(ic, value);
    }

    public final int compare(CacheValue cacheValue) {
      return compareNumeric(cacheValue);
    }

    public int hashCode() {
      return value;
    }

  }

  /**
   * Long value (type 4) whose field also holds the milliseconds for CacheDate. getInt keeps only
   * the low 32 bits, so 4294967297 gives 1.
   */
  protected static class CacheLong extends CacheValue {
    protected long millis;

    protected CacheLong(long i) {
      millis = i;
    }

    public ValueComparable clone(CopyContext context) {
      return new CacheLong(millis);
    }

    public int compare(ValueComparable obj, CopyContext context) {
      if (obj == this) {
        return 0;
      }

      if (obj instanceof CacheValue) {
        return compare((CacheValue) obj);
      }
      return 1;
    }

    public int getType() {
      return 4;
    }

    public final int getInt() {
      return (int) millis;
    }

    public final long getLong() {
      return millis;
    }

    public final float getFloat() {
      return millis;
    }

    public double getDouble() {
      return millis;
    }

    public String getString(SharedContext ic) {
      return CacheValue.numberToString(ic, millis);
    }

    public final int compare(CacheValue cacheValue) {
      // Only two dates compare by raw milliseconds here; anything else, including a date against a
      // number, takes compareNumeric.
      return (isDate() && cacheValue.isDate()) ? compareLongs(cacheValue) : compareNumeric(cacheValue);
    }

    private int compareLongs(CacheValue obj) {
      long i = getLong();
      long j = obj.getLong();
      if (i == j) {
        return 0;
      }
      return i >= j ? 1 : -1;
    }

    public int hashCode() {
      // Folds the high and low 32 bits together, the same mix Long.hashCode uses.
      return (int) (millis ^ (millis >>> 32));
    }


  }

  /**
   * BigDecimal value (type 10). Narrowing uses BigDecimal's own intValue and longValue, which drop
   * the fraction.
   */
  protected static class CacheDecimal extends CacheValue {
    private BigDecimal value;

    protected CacheDecimal(BigDecimal i) {
      value = i;
    }

    public ValueComparable clone(CopyContext context) {
      return new CacheDecimal(value);
    }

    public int getType() {
      return 10;
    }

    public int getInt() {
      return value.intValue();
    }

    public long getLong() {
      return value.longValue();
    }

    public boolean getBoolean() {
      // compareTo ignores scale, so 0.00 counts as false just like 0.
      return value.compareTo(new BigDecimal("0")) != 0;
    }

    public float getFloat() {
      return value.floatValue();
    }

    public double getDouble() {
      return value.doubleValue();
    }

    public BigDecimal getDecimal() {
      return value;
    }

    public String getString(SharedContext ic) {
      // BigDecimal.toString may use exponent notation, for example 1E+3 for a value with scale -3;
      // the context is not used.
      return value.toString();
    }

    public int compare(CacheValue cacheValue) {
      return compareNumeric(cacheValue);
    }

    public final int compare(ValueComparable valueComparable, CopyContext context) {
      if (valueComparable == this) {
        return 0;
      }

      if (valueComparable instanceof CacheValue) {
        return compare((CacheValue) valueComparable);
      }
      return 1;
    }

    public int hashCode() {
      return value.hashCode();
    }
  }


  /**
   * Float value (type 5). getInt and getLong convert through NumericUtils.roundInt and roundLong
   * instead of a plain cast.
   */
  protected static class CacheFloat extends CacheValue {

    private float value;

    protected CacheFloat(float i) {
      value = i;
    }

    public ValueComparable clone(CopyContext context) {
      return new CacheFloat(value);
    }

    public int getType() {
      return 5;
    }

    public final int getInt() {
      return NumericUtils.roundInt(value);
    }


    public final long getLong() {
      return NumericUtils.roundLong(value);
    }

    public final float getFloat() {
      return value;
    }

    public final double getDouble() {
      return value;
    }

    public final boolean getBoolean() {
      return value != 0;
    }

    public final String getString(SharedContext ic) {
      // The float is widened to double first, so with no context 0.1f prints as
      // 0.10000000149011612.
      return CacheValue.numberToString(ic, value);
    }

    public final int compare(CacheValue cacheValue) {
      return compareNumeric(cacheValue);
    }

    public final int compare(ValueComparable obj, CopyContext context) {
      if (obj == this) {
        return 0;
      }

      if (obj instanceof CacheValue) {
        return compare((CacheValue) obj);
      }
      return 1;
    }

    public int hashCode() {
      return Float.floatToIntBits(value);
    }
  }

  /**
   * Double value (type 6). The integer getters go through NumericUtils, while getFloat narrows
   * with a cast.
   */
  protected static class CacheDouble extends CacheValue {

    private double value;

    protected CacheDouble(double i) {
      value = i;
    }

    public ValueComparable clone(CopyContext context) {
      return new CacheDouble(value);
    }

    public int getType() {
      return 6;
    }

    public final int getInt() {
      return NumericUtils.roundInt(value);
    }

    public final long getLong() {
      return NumericUtils.roundLong(value);
    }

    public final float getFloat() {
      return (float) value;
    }

    public final double getDouble() {
      return value;
    }

    public final boolean getBoolean() {
      return value != 0;
    }

    public final String getString(SharedContext ic) {
      return CacheValue.numberToString(ic, value);
    }

    public final int compare(CacheValue cacheValue) {
      return compareNumeric(cacheValue);
    }

    public final int compare(ValueComparable obj, CopyContext context) {
      if (obj == this) {
        return 0;
      }

      if (obj instanceof CacheValue) {
        return compare((CacheValue) obj);
      }
      return 1;
    }
    
    public int hashCode() {
      // Folds the high and low halves of the raw bit pattern, the same mix Double.hashCode uses.
      long ll = Double.doubleToLongBits(value);
      return (int) (ll ^ (ll >>> 32));
    }
  }

  /**
   * Boolean stored as a CacheByte of 0 or 1. It has type 7 but data type 1, so compareNumeric
   * reads it as that byte.
   */
  protected static class CacheBoolean extends CacheByte {
    protected CacheBoolean(boolean val) {
      super((byte) (val ? 1 : 0));
    }

    public ValueComparable clone(CopyContext context) {
      return new CacheBoolean(getBoolean());
    }

    public final int getType() {
      return 7;
    }

    public final int getDataType() {
      return 1;
    }

    public final String getString(SharedContext ic) {
      // Prints "true" or "false" whatever the context.
      return Boolean.toString((getBoolean()));
    }

    public final int compare(ValueComparable obj, CopyContext context) {
      if (obj == this) {
        return 0;
      }

      // Null, numbers and text rank below a boolean, booleans compare by value, and any other
      // kind, such as a date, ranks above it.
      if (obj instanceof CacheValue) {
        CacheValue val = (CacheValue) obj;
        if (val.isNull()) {
          return 1;
        }

        if (val.isBoolean()) {
          return compare(val);
        }
        return (val.isNumeric() || val.isString()) ? 1 : -1;
      }
      return 1;
    }
  }

  /**
   * Text value (type 8) backed by a MutableText. The numeric getters parse the text, and getDate
   * needs a non-null context because its parsing goes through stringToNumber.
   */
  protected static class CacheCharBuffer extends CacheValue {
    private MutableText value;

    protected CacheCharBuffer(MutableText i) {
      value = i;
    }

    public ValueComparable clone(CopyContext context) {
      return new CacheCharBuffer(new MutableText(value));
    }

    public final int getType() {
      return 8;
    }

    public final long getDate(SharedContext ic) {
      // The text is parsed to an Excel serial number (a date, a plain number, or 0 if neither) and
      // turned into milliseconds with the context's locale info.
      return ExcelDateTime.numberToMillis(getExcelDate(ic), ic.getBasicLocaleInfo());
    }

    public double getExcelDate(SharedContext ic) {
      return CacheValue.stringToNumber(ic, getString(ic));
    }

    public final int getInt() {
      // Integer.parseInt and Long.parseLong throw NumberFormatException for text such as "1.5" or
      // "abc", unlike getDouble, which returns NaN.
      return Integer.parseInt(getString(null));
    }

    public final long getLong() {
      return Long.parseLong(getString(null));
    }

    public final float getFloat() {
      return (float) getDouble();
    }

    public final double getDouble() {
      try {
        return Double.parseDouble(getString(null));
      } catch (NumberFormatException e) {
        return Double.NaN;
      }
    }

    public final boolean getBoolean() {
      // Only "true", in any letter case, gives true; everything else, including "1", gives false.
      return Boolean.valueOf(getString(null)).booleanValue();
    }

    public final String getString(SharedContext ic) {
      return value.toString();
    }

    public final MutableText getCharBuffer(SharedContext ic) {
      // Returns the held buffer itself, not a copy, so writing to it changes this value.
      return value;
    }

    public final MutableText getCharBuffer(SharedContext ic, MutableText buffer) {
      // With no buffer supplied the held buffer is returned directly; otherwise its text is copied
      // into the caller's buffer.
      if (buffer == null) {
        return value;
      }

      buffer.init(value);
      return buffer;
    }

    public final int compare(ValueComparable obj, CopyContext context) {
      if (obj == this) {
        return 0;
      }

      // Null and numbers rank below text, other text compares by string order, and any other kind,
      // such as a boolean or a date, ranks above it.
      if (obj instanceof CacheValue) {
        CacheValue val = (CacheValue) obj;

        if (val.isNull()) {
          return 1;
        }

        if (val.isString()) {
          return compare((CacheValue) obj);
        }
        return val.isNumeric() ? 1 : -1;

      }
      return 1;
    }

    public final int compare(CacheValue cacheValue) {
      if (cacheValue == this) {
        return 0;
      }
      // Compares the text forms with String.compareTo whatever the other type is, so the result
      // can be any int, and "10" sorts before "9" because '1' precedes '9'.
      return getString(null).compareTo(cacheValue.getString(null));
    }

    protected final boolean isEqualTo(CacheValue cacheValue) {
      if (cacheValue == this) {
        return true;
      }
      // Compares characters against the other value's text form over both full lengths, so text
      // "5" equals CacheInt 5, whose text is "5".
      MutableText b = cacheValue.getCharBuffer(null);
      return value.fastCompare(0, value.length(), b, 0, b.length()) == 0;
    }

    public int hashCode() {
      return value.hashCode();
    }

  }

  /**
   * Date value (type 9) held as milliseconds in CacheLong. It reports data type 4, so numeric
   * comparisons read the milliseconds, but getDouble gives the Excel serial number instead.
   */
  protected static class CacheDate extends CacheLong {
    /**
     * These three formatting helpers are static and shared by every date, so getString touches
     * them only inside the block synchronized on numberHolder.
     */
    private static CellValue numberHolder = new CellValue();
    private static NumberFormatSpec dateFormatter = new NumberFormatSpec();
    private static FormatBuffer formatBuffer = new FormatBuffer();

    protected CacheDate(Date value) {
      super(value.getTime());
    }

    public ValueComparable clone(CopyContext context) {
      // Clones through the long constructor, copying the milliseconds.
      return new CacheDate(getLong());
    }

    protected CacheDate(long l) {
      super(l);
    }

    public final int getType() {
      return 9;
    }

    public final int getDataType() {
      return 4;
    }

    public final double getNumber() {
      return ExcelDateTime.getExcelTime(millis);
    }

    public final double getDouble() {
      return getNumber();
    }

    public final String getString(SharedContext ic) {
      // With no context the Date's locale text is returned; the context path below formats the
      // Excel serial number with the locale's value formats.
      if (ic == null) {
        return (new Date(getLong())).toLocaleString();
      }
      // The context lock is taken before the shared helpers are locked and is released on both
      // return paths.
      ic.getLock();
      StringParser stringParser = null;
      double num = ExcelDateTime.getExcelTime(getLong());
      String s;

      synchronized (numberHolder) {
        numberHolder.clear();
        dateFormatter.clear();
        formatBuffer.clear();

        // The serial number is stored before the format is chosen; for example 45000.0 has no
        // fraction and picks entry 14, while 45000.25 picks entry 22.
        numberHolder.setValue(num);
        // date-only values use format 14, values with a time part use format 22
        stringParser = ic.getStringParser(ic.getExtendedLocaleInfo().m_valueFormats[((num - (int) num) <= 0) ? 14 : 22]);
        // On a failed format parse this releases the parser and the context lock and returns null.
        if (!dateFormatter.parse(ic, stringParser, null, LocaleUtils.getBasicLocaleInfo(ic, 1610612736))) {
          if (stringParser != null) {
            ic.release(stringParser);
          }
          ic.releaseLock();
          return null;
        }

        // Formatting writes into the shared formatBuffer, so its text is read out before the
        // synchronized block ends.
        dateFormatter.format(ic, numberHolder, formatBuffer);
        s = formatBuffer.toString();
      }

      if (stringParser != null) {
        ic.release(stringParser);
      }
      ic.releaseLock();
      return s;
    }

    public final int compare(ValueComparable obj, CopyContext context) {
      if (obj == this) {
        return 0;
      }

      // Null ranks below a date, other dates compare by milliseconds through CacheLong.compare,
      // and every other kind also gives 1.
      if (obj instanceof CacheValue) {
        CacheValue val = (CacheValue) obj;
        if (val.isNull()) {
          return 1;
        }

        if (val.isDate()) {
          return compare(val);
        }

        return 1;
      }
      return 1;
    }

  }

}
