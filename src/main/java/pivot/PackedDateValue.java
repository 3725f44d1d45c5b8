/*
 * Cache item holding a date and time packed into one long, with larger units in higher bits:
 * second in bits 0-7, minute 8-15, hour 16-23, day 24-31, month from bit 32 and year from bit 48.
 * Comparing the longs therefore orders the moments. It converts to a serial day number for numeric
 * use and to a Calendar, and packDateTime builds the same layout from a serial number through
 * ExcelDateTime.
 */
package pivot;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.ExcelDateTime;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

import java.util.Calendar;

public class PackedDateValue extends CacheItem {
   private transient long packedValue;
   private static final short[] MONTH_DAY_OFFSETS = new short[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};

   PackedDateValue(int year, int month, int day, int hour, int minute, int second) {
      // Example: 2024-03-05 14:30:15 gives 15 + (30 << 8) + (14 << 16) + (5 << 24) = 84811279 in
      // the low 32 bits, and 3 + (2024 << 16) above them.
      this.packedValue = second + (minute << 8) + (hour << 16) + (day << 24) + ((long)(month + (year << 16)) << 32);
   }

   @Override
   public ResettableCopyable sharedNewInstance(CopyContext context) {
      return new PackedDateValue((int)(this.packedValue >> 48 & 65535L), (int)(this.packedValue >> 32 & 65535L), (int)this.packedValue >> 24 & 255, (int)this.packedValue >> 16 & 255, (int)this.packedValue >> 8 & 255, (int)this.packedValue & 255);
   }

   protected static Object pack(int year, int month, int day, int hour, int minute, int second) {
      // Same layout as the constructor, so pack with the same fields equals getKey of an instance
      // built from them.
      return new Long(second + (minute << 8) + (hour << 16) + (day << 24) + ((long)(month + (year << 16)) << 32));
   }

   @Override
   protected Object getKey() {
      return new Long(this.packedValue);
   }

   @Override
   public int compare(ValueComparable other) {
      if (other instanceof PackedDateValue) {
         PackedDateValue value = (PackedDateValue)other;
         long difference = this.packedValue - value.packedValue;
         return difference != 0L ? (difference <= 0L ? -1 : 1) : 0;
      } else {
         // Any other kind of value sorts before a packed date, since this branch always reports
         // greater.
         return 1;
      }
   }

   protected boolean isDateTime() {
      return true;
   }

   @Override
   protected double asDouble() {
      return toSerialDate(this.packedValue);
   }

   @Override
   protected double getNumericValue() {
      return asDouble();
   }

   protected static long packDateTime(SharedContext context, double number) {
      ExcelDateTime dateTime = new ExcelDateTime(number);
      dateTime.numberToDateTime(context.getBasicLocaleInfo(), number, 3);
      return dateTime.m_nSecond + (dateTime.m_nMinute << 8) + (dateTime.m_nHour << 16) + (dateTime.m_nDay << 24) + ((long)(dateTime.m_nMonth + (dateTime.m_nYear << 16)) << 32);
   }

   // Converts the packed date and time into a serial day number with the time as fraction of a day.
   protected static double toSerialDate(long packed) {
      // A zero packed value maps to serial 0 instead of going through the month table, where month
      // 0 would index out of range.
      if (packed == 0L) {
         return 0.0D;
      } else {
         int year = (int)(packed >> 48 & 65535L);
         int month = (int)(packed >> 32 & 65535L);
         // Adds days since 1900 and leap days, subtracts century days after 2001, then adds the
         // month offset, the leap day, the day of month and the time as a fraction. Example:
         // 1901-01-01 12:00:00 gives 365 + 4 / 4 + 0 + 1 + 43200 / 86400 = 367.5. Month must be 1
         // to 13 to index the table.
         return (year - 1900) * 365 + (year - 1897) / 4 - (year <= 2001 ? 0 : (year - 2001) / 100 - (year - 2001) / 400) + MONTH_DAY_OFFSETS[month - 1] + (ExcelDateTime.isLeapYear(year) && month > 2 ? 1 : 0) + ((int)packed >> 24 & 255) + ((((int)packed >> 16 & 255) * 60.0D + ((int)packed >> 8 & 255)) * 60.0D + ((int)packed & 255)) / 86400.0D;
      }
   }

   @Override
   protected MutableText getValueAsCharBuffer(SharedContext context) {
      return null;
   }

   protected long getPacked() {
      return this.packedValue;
   }

   @Override
   protected void getValueInValue(CellValue value) {
      value.setValue(this.asDouble());
   }

   @Override
   protected int getSortingPriority() {
      return 5;
   }

   @Override
   protected int compare(SharedContext context, CacheItem item, boolean flag1, boolean flag2) {
      // The cast requires item to be a PackedDateValue; the context and both flags are not used.
      PackedDateValue value = (PackedDateValue)item;
      return this.packedValue != value.packedValue ? (this.packedValue <= value.packedValue ? -1 : 1) : 0;
   }

   Calendar toCalendar() {
      return calendarOf(this.packedValue);
   }

   static Calendar calendarOf(long packed) {
      Calendar calendar = Calendar.getInstance();
      // Calendar months count from 0, hence the - 1.
      calendar.set(getYear(packed), getMonth(packed) - 1, getDay(packed), getHour(packed), getMinute(packed), getSecond(packed));
      return calendar;
   }

   static short getYear(long packed) {
      // Each getter masks one field's bits and shifts them down to the bottom.
      return (short)((int)((packed & 0x7fff000000000000L) >> 48));
   }

   static short getMonth(long packed) {
      return (short)((int)((packed & 1095216660480L) >> 32));
   }

   static short getDay(long packed) {
      return (short)((int)((packed & 4278190080L) >> 24));
   }

   static short getHour(long packed) {
      return (short)((int)((packed & 16711680L) >> 16));
   }

   static short getMinute(long packed) {
      return (short)((int)((packed & 65280L) >> 8));
   }

   static short getSecond(long packed) {
      return (short)((int)(packed & 255L));
   }
}
