package chart;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.ExcelDateTime;
import sheet.core.FormatBuffer;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.ValueComparable;
import numerics.MathUtil;

public class DateAxis extends CategoryAxis2
{
	//data members
	public boolean m_bAutoMin;
	public boolean m_bAutoMax;
	public boolean m_bAutoBase;
	public boolean m_bAutoMajor;
	public boolean m_bAutoMinor;
	public double m_dMinimum;
	public double m_dMaximum;
	public short m_sBaseUnit;
	public short m_sMajorUnit;
	public short m_sMinorUnit;
	public int m_iBaseUnitInterval;
	public int m_iMajorUnitInterval;
	public int m_iMinorUnitInterval;
	private boolean skipWeekends;
	
	//work data
	private NumberCursor cursor = new NumberCursor();
	private ObjectArray2 values = new ObjectArray2(CellValue.class);
	private ObjectArray2 majorValues = new ObjectArray2(CellValue.class);
	private ExcelDateTime dateTime = new ExcelDateTime();
	private NumberFormatSpec tickFormat = new NumberFormatSpec(0, false);

	//construction
	DateAxis(Axis parent)
	{
		super(parent);
	}

	protected DateAxis(DateAxis a, CopyContext context)
	{
		super(a, context);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext context)
	{
		return new DateAxis(this, context);
	}

	@Override
	public void copy(ValueComparable source, CopyContext context)
	{
		DateAxis category = (DateAxis)source;
		m_dMinimum = category.m_dMinimum;
		m_dMaximum = category.m_dMaximum;
		m_sBaseUnit = category.m_sBaseUnit;
		m_sMajorUnit = category.m_sMajorUnit;
		m_sMinorUnit = category.m_sMinorUnit;
		m_iBaseUnitInterval = category.m_iBaseUnitInterval;
		m_iMajorUnitInterval = category.m_iMajorUnitInterval;
		m_iMinorUnitInterval = category.m_iMinorUnitInterval;
		m_bAutoBase = category.m_bAutoBase;
		m_bAutoMin = category.m_bAutoMin;
		m_bAutoMax = category.m_bAutoMax;
		m_bAutoMajor = category.m_bAutoMajor;
		m_bAutoMinor = category.m_bAutoMinor;
		skipWeekends = category.skipWeekends;
		super.copy(source, context);
	}

	//properties
	@Override
	public boolean isScaledForLayout()
	{
		return m_bAutoMajor;
	}

	@Override
	public short getType()
	{
		return 2;
	}
	
	public double getMinimum() throws SheetException
	{
		return m_dMinimum;
	}

	public double getMaximum() throws SheetException
	{
		return m_dMaximum;
	}

	public boolean setMinimum(double d)
	{
		if (m_dMinimum != d)
		{
			m_dMinimum = d;
			return true;
		}
		return false;
	}

	public boolean setMaximum(double d)
	{
		if (m_dMaximum != d)
		{
			m_dMaximum = d;
			return true;
		}
		return false;
	}

	@Override
	public void setAutoMinimum(boolean b) throws SheetException
	{
		if (m_bAutoMin != b)
		{
			m_bAutoMin = b;
			if (b)
				rebuild();
		}
	}

	@Override
	public void setAutoMaximum(boolean b) throws SheetException
	{
		if (m_bAutoMax != b)
		{
			m_bAutoMax = b;
			if (b)
				rebuild();
		}
	}

	public boolean isAutoMinimum() throws SheetException
	{
		return m_bAutoMin;
	}

	public boolean isAutoMaximum() throws SheetException
	{
		return m_bAutoMax;
	}

	public void setBaseUnit(short d)
	{
		m_bAutoBase = false;
		m_sBaseUnit = d;
	}

	public void setMajorUnit(short d)
	{
		m_bAutoMajor = false;
		m_sMajorUnit = d;
	}

	@Override
	public void setMinorUnit(double d) throws SheetException
	{
		m_bAutoMinor = false;
		m_sMinorUnit = (short)(int)d;
	}

	public void setMajorUnitInterval(int i)
	{
		m_bAutoMajor = false;
		m_iMajorUnitInterval = i;
	}

	public void setMinorUnitInterval(int i)
	{
		m_bAutoMinor = false;
		m_iMinorUnitInterval = i;
	}

	@Override
	public void setAutoMajorUnit(boolean b) throws SheetException
	{
		if (m_bAutoMajor != b)
		{
			m_bAutoMajor = b;
			if (b)
				rebuild();
		}
	}

	@Override
	public boolean isAutoMinorUnit() throws SheetException
	{
		return m_bAutoMinor;
	}

	@Override
	public boolean isAutoMajorUnit() throws SheetException
	{
		return m_bAutoMajor;
	}

	@Override
	public void setAutoMinorUnit(boolean b) throws SheetException
	{
		if (m_bAutoMinor != b)
		{
			m_bAutoMinor = b;
			if (b)
				rebuild();
		}
	}

	public int getMajorUnitInterval() throws SheetException
	{
		return m_iMajorUnitInterval;
	}

	public short getMajorUnitType() throws SheetException
	{
		return m_sMajorUnit;
	}

	@Override
	public void setMajorUnitAndInterval(short unit, int interval) throws SheetException
	{
		if (!ChartValidator.checkTimeUnitAndInterval(unit, interval))
			throwBadArgument();
		if (!m_bAutoMajor)
		{
			if (!m_bAutoBase && (unit < m_sBaseUnit || interval < m_iBaseUnitInterval))
				throwBadArgument();
			if (m_sMajorUnit != unit || m_iMajorUnitInterval != interval)
			{
				m_sMajorUnit = unit;
				m_iMajorUnitInterval = interval;
				rebuild();
			}
		}
	}

	@Override
	public void setMajorUnit(double d)
	{
		m_bAutoMajor = false;
		m_sMajorUnit = (short)(int)d;
	}

	@Override
	public void setMinorUnitAndInterval(short unit, int interval) throws SheetException
	{
		if (!ChartValidator.checkTimeUnitAndInterval(unit, interval))
			throwBadArgument();
		if (!m_bAutoMinor)
			if (m_sMinorUnit != unit || m_iMinorUnitInterval != interval)
			{
				m_sMinorUnit = unit;
				m_iMinorUnitInterval = interval;
				rebuild();
			}
	}

	@Override
	public void setMinAndMax(double min, double max) throws SheetException
	{
		if (!m_bAutoMin && !m_bAutoMax && min > max)
			throwBadArgument();
		if (!m_bAutoMin && !ExcelDateTime.isValidDate(min))
			throwBadArgument();
		if (!m_bAutoMax && !ExcelDateTime.isValidDate(max))
			throwBadArgument();
		boolean changed = false;
		if (!m_bAutoMin)
			if (setMinimum(min))
				changed = true;
		if (!m_bAutoMax)
			if (setMaximum(max))
				changed = true;
		if (changed)
			rebuild();
	}

	@Override
	public int getValueCount()
	{
		return values.getSize();
	}

	@Override
	public int getExtendedValueCount()
	{
		return 0;
	}

	@Override
	public CellValue getValue(int type, int index)
	{
		return (CellValue)values.getObject(index);
	}

	//implementation
	@Override
	void updateData()
	{
		super.updateData();
		buildValues();
	}

	@Override
	public void validate()
	{
	}

	private double clampDate(double n)
	{
		return MathUtil.bound(0, n, 2958465.0);
	}

	// length of one base unit step, measured from date number 0
	private double baseUnitLength()
	{
		return addUnits(0, m_sBaseUnit, m_iBaseUnitInterval);
	}

	private double numberAt(int result)
	{
		return getValue(0, result).getNumber();
	}

	private NumberCursor firstValue()
	{
		cursor.setValid(true);
		cursor.value = m_dMinimum;
		return cursor;
	}

	private double getDataLimit(boolean asc)
	{
		double result = Double.NaN;
		for (int n = getValueCount(), i = 0; i < n; i++)
			if (loadNumber(i))
			{
				if (Double.isNaN(result))
					result = cursor.value;
				else if (asc)
					result = Math.min(cursor.value, result);
				else
					result = Math.max(cursor.value, result);
			}
		return clampDate(Double.isNaN(result) ? 0 : result);
	}

	private CellValue majorValueAt(int n)
	{
		return (CellValue)majorValues.getObject(n);
	}

	private int getMajorValueCount()
	{
		return majorValues.getSize();
	}

	// smallest distance between two consecutive numeric data values
	private double getSmallestGap()
	{
		double result = Double.NaN;
		double previous = Double.NaN;
		for (int n = getValueCount(), i = 0; i < n; i++)
			if (loadNumber(i))
			{
				if (!Double.isNaN(previous))
				{
					double d = Math.abs(cursor.value - previous);
					result = Double.isNaN(result) ? d : Math.min(result, d);
					if (result == 0)
						break;
				}
				previous = cursor.value;
			}
		return Double.isNaN(result) ? 0 : result;
	}

	private double addUnits(double d, short type, int n)
	{
		if (isTimeUnit(type))
		{
			dateTime.numberToDateTime(d, 0);
			switch (type)
			{
				case 0:
					dateTime.m_nSecond += n;
					break;
				case 1:
					dateTime.m_nMinute += n;
					break;
				case 2:
					dateTime.m_nHour += n;
					break;
			}
			dateTime.dateTimeToNumber();
		}
		else
		{
			dateTime.numberToDate(d, 0);
			switch (type)
			{
				case 3:
					dateTime.m_nDay = (short)(dateTime.m_nDay + n);
					normalizeWeekend(dateTime, true);
					break;
				case 4:
					dateTime.m_nDay = (short)(dateTime.m_nDay + n * 7);
					break;
				case 5:
					dateTime.m_nMonth = (short)(dateTime.m_nMonth + n);
					break;
				case 6:
					dateTime.m_nMonth = (short)(dateTime.m_nMonth + n * 3);
					break;
				case 7:
					dateTime.m_nYear = (short)(dateTime.m_nYear + n);
					break;
			}
			dateTime.dateToNumber();
		}
		return dateTime.m_nNumber;
	}

	private NumberCursor nextValue(short type, int n)
	{
		cursor.value = addUnits(cursor.value, type, n);
		return cursor.value > m_dMaximum ? null : cursor;
	}

	private void rebuild()
	{
		buildValues();
		getOwner().invalidate();
		super.markDirty(true);
	}

	//drawing
	@Override
	boolean isValidLevel(int n)
	{
		if (!loadNumber(n))
			return false;
		double d = truncateToBaseUnit(cursor.value);
		if (skipWeekend(d, true) != d)
			return false;
		return d >= numberAt(0) &&
		d <= numberAt(getValueCount() - 1);
	}

	@Override
	public int getLabelCountForLayout()
	{
		return hasMajorValues() ? getMajorValueCount() : getValueCount();
	}

	@Override
	int mapValueIndex(int n)
	{
		loadNumber(n);
		return indexOfNumber(cursor.value);
	}

	@Override
	double indexToValue(int n)
	{
		return numberAt(mapValueIndex(n));
	}

	@Override
	public int getLabelIndexFromLayoutIndex(int n)
	{
		if (hasMajorValues())
		{
			CellValue value = majorValueAt(n);
			return value == null ? getValueCount() : indexOfNumber(value.getNumber());
		}
		return n;
	}

	@Override
	public int getTickCountForLayout(boolean inside)
	{
		if (inside)
		{
			int count = getLabelCountForLayout();
			return doCrossBetween() ? count + 1 : count;
		}
		return 0;
	}

	@Override
	public int getTickIndexFromLayoutIndex(int n, boolean inside)
	{
		return inside ? getLabelIndexFromLayoutIndex(n) : 0;
	}

	@Override
	CellValue findValue(int level, int n)
	{
		return hasMajorValues() ? majorValueAt(n) : getValue(level, n);
	}

	@Override
	public int getLevelCountForLayout()
	{
		return 1;
	}

	@Override
	NumberFormatSpec getValueFormat(int n)
	{
		return tickFormat;
	}

	@Override
	public FormatBuffer valueToBufferForLayout(int level, int n, FormatBuffer buffer)
	{
		return formatValueAt(level, n, buffer);
	}

	@Override
	double getDefaultMin()
	{
		double offset = doCrossBetween() ? 0.5 : 0;
		if (m_bAutoMin)
			return truncateToBaseUnit(getDataLimit(true)) / baseUnitLength() + offset;
		else
		{
			double d = ChartValidator.marginUnits(getOwner().getMargin(false)) * baseUnitLength();
			double baseDate = truncateToBaseUnit(getDataLimit(true));
			d -= (m_dMinimum - (baseDate - d));
			return Math.max(offset, d + offset);
		}
	}

	@Override
	double getDefaultMax()
	{
		if (m_bAutoMax)
			return Double.MAX_VALUE;
		else
		{
			double d = ChartValidator.marginUnits(getOwner().getMargin(true)) * baseUnitLength();
			double baseDate = truncateToBaseUnit(getDataLimit(false));
			d -= (baseDate + d - m_dMaximum);
			double offset = doCrossBetween() ? 0.5 : 0;
			return Math.max(offset, d + offset);
		}
	}

	private void buildValues()
	{
		computeScale();
		updateTickFormat();
		setValueArraySize(values, 0);
		NumberCursor cursor = firstValue();
		while (cursor != null)
		{
			addValue(values, cursor.value);
			cursor = nextValue(m_sBaseUnit, m_iBaseUnitInterval);
		}
		updateValues();
	}

	@Override
	void resetDefaults()
	{
		super.resetDefaults();
		m_dMaximum = 1;
		m_dMinimum = 1;
		m_iMinorUnitInterval =
		m_iMajorUnitInterval =
		m_iBaseUnitInterval = 1;
		m_sMinorUnit =
		m_sMajorUnit =
		m_sBaseUnit = 3;
		m_bAutoMinor =
		m_bAutoMajor =
		m_bAutoMax =
		m_bAutoMin =
		m_bAutoBase = true;
		skipWeekends = false;
		updateTickFormat();
	}

	@Override
	public void updateValues()
	{
		setValueArraySize(majorValues, 0);
		boolean majorChanged = m_sMajorUnit != m_sBaseUnit;
		boolean intervalChanged = m_iMajorUnitInterval != m_iBaseUnitInterval;
		if (majorChanged)
		{
			NumberCursor cursor = firstValue();
			while (cursor != null)
			{
				addValue(majorValues, cursor.value);
				cursor = nextValue(m_sMajorUnit, m_iMajorUnitInterval);
			}
		}
		else if (intervalChanged)
		{
			int count = getValueCount();
			for (int n = 0; n < count; n += m_iMajorUnitInterval)
				addValue(majorValues, numberAt(n));
		}
	}

	private boolean loadNumber(int n)
	{
		CellValue value = super.getValue(0, n);
		if (value == null || !value.isNumber())
			return false;
		cursor.value = value.getNumber();
		return true;
	}

	@Override
	public void scaleLinear(int direction)
	{
		if (direction == 1)
			applyAutoMajorUnit();
		else
			switch (m_sMajorUnit)
			{
				case 0:
				case 1:
					if (m_iMajorUnitInterval < 5)
						m_iMajorUnitInterval++;
					else if (m_iMajorUnitInterval < 10)
						m_iMajorUnitInterval = 10;
					else if (m_iMajorUnitInterval < 15)
						m_iMajorUnitInterval = 15;
					else if (m_iMajorUnitInterval < 30)
						m_iMajorUnitInterval = 30;
					else
					{
						m_sMajorUnit++;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 2:
					if (m_iMajorUnitInterval < 2)
						m_iMajorUnitInterval++;
					else if (m_iMajorUnitInterval < 6)
						m_iMajorUnitInterval = 6;
					else if (m_iMajorUnitInterval < 12)
						m_iMajorUnitInterval = 12;
					else
					{
						m_sMajorUnit = 3;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 3:
					if (m_iMajorUnitInterval < 2)
						m_iMajorUnitInterval++;
					else if (m_iMajorUnitInterval < 7)
						m_iMajorUnitInterval = 7;
					else if (m_iMajorUnitInterval < 14)
						m_iMajorUnitInterval = 14;
					else
					{
						m_sMajorUnit = 5;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 4:
					if (m_iMajorUnitInterval < 2)
						m_iMajorUnitInterval++;
					else
					{
						m_sMajorUnit = 5;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 5:
					if (m_iMajorUnitInterval < 4)
						m_iMajorUnitInterval++;
					else if (m_iMajorUnitInterval < 6)
						m_iMajorUnitInterval = 6;
					else
					{
						m_sMajorUnit = 7;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 6:
					if (m_iMajorUnitInterval < 2)
						m_iMajorUnitInterval++;
					else
					{
						m_sMajorUnit = 7;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 7:
					m_iMajorUnitInterval++;
					break;
			}
	}

	private void computeScale()
	{
		double minimum = m_dMinimum;
		double maximum = m_dMaximum;
		if (m_bAutoMax)
		{
			maximum = getDataLimit(false);
			if (!m_bAutoMin)
				if (minimum > maximum)
					maximum = minimum;
		}
		if (m_bAutoMin)
		{
			minimum = getDataLimit(true);
			if (!m_bAutoMax)
				if (maximum < minimum)
					minimum = maximum;
		}
		double total = maximum - minimum;
		int baseUnit = -1;
		if (total == 0)
			baseUnit = 3;
		else
		{
			double range = getSmallestGap();
			if (range == 0)
				baseUnit = 3;
			else if (total < 1)
			{
				dateTime.numberToDateTime(range, 0);
				if (dateTime.getTotalMinutes() < 1)
					baseUnit = 0;
				else if (dateTime.getTotalHours() < 1)
					baseUnit = 1;
				else
					baseUnit = 2;
			}
			else if (range < 28)
				baseUnit = 3;
			else if (range < 365)
				baseUnit = 5;
			else
				baseUnit = 7;
		}
		if (m_bAutoBase)
		{
			m_sBaseUnit = (short)baseUnit;
			m_iBaseUnitInterval = 1;
			if (!m_bAutoMajor)
			{
				if (m_sMajorUnit < m_sBaseUnit)
					m_sBaseUnit = m_sMajorUnit;
				if (m_iMajorUnitInterval < m_iBaseUnitInterval)
					m_iBaseUnitInterval = m_iMajorUnitInterval;
			}
			if (!m_bAutoMinor)
			{
				if (m_sMinorUnit < m_sBaseUnit)
					m_sBaseUnit = m_sMinorUnit;
				if (m_iMinorUnitInterval < m_iBaseUnitInterval)
					m_iBaseUnitInterval = m_iMinorUnitInterval;
			}
		}
		if (m_bAutoMajor)
			applyAutoMajorUnit();
		if (m_bAutoMinor)
		{
			m_sMinorUnit = m_sMajorUnit;
			m_iMinorUnitInterval = m_iMajorUnitInterval;
		}
		m_dMinimum = truncateToBaseUnit(minimum);
		m_dMaximum = truncateToBaseUnit(maximum);
		m_dMinimum = skipWeekend(m_dMinimum, true);
		m_dMaximum = skipWeekend(m_dMaximum, false);
		if (m_dMaximum < m_dMinimum)
			m_dMaximum = m_dMinimum;
		if (m_bAutoMin)
		{
			double d = getOwner().getMargin(false);
			if (d != 0)
			{
				m_dMinimum -= ChartValidator.marginUnits(d) * baseUnitLength();
				m_dMinimum = clampDate(m_dMinimum);
			}
		}
		if (m_bAutoMax)
		{
			double d = getOwner().getMargin(true);
			if (d != 0)
			{
				m_dMaximum += ChartValidator.marginUnits(d) * baseUnitLength();
				m_dMaximum = clampDate(m_dMaximum);
			}
		}
	}

	private boolean hasMajorValues()
	{
		return getMajorValueCount() > 0;
	}

	// seconds, minutes and hours
	private boolean isTimeUnit(short type)
	{
		return type == 0 || type == 1 || type == 2;
	}

	private void applyAutoMajorUnit()
	{
		m_sMajorUnit = m_sBaseUnit;
		m_iMajorUnitInterval = m_iBaseUnitInterval;
		if (!m_bAutoMinor)
		{
			if (m_sMinorUnit > m_sMajorUnit)
				m_sMajorUnit = m_sMinorUnit;
			if (m_iMinorUnitInterval > m_iMajorUnitInterval)
				m_iMajorUnitInterval = m_iMinorUnitInterval;
		}
	}

	private double truncateToBaseUnit(double date)
	{
		if (isTimeUnit(m_sBaseUnit))
		{
			dateTime.numberToDateTime(date, 0);
			switch (m_sBaseUnit)
			{
				case 2:
					dateTime.m_nMinute = 0;
				case 1:
					dateTime.m_nSecond = 0;
				case 0:
					dateTime.m_nMilliSecond = 0;
			}
			dateTime.dateTimeToNumber();
		}
		else
		{
			dateTime.numberToDate(date, 0);
			switch (m_sBaseUnit)
			{
				case 4:
					dateTime.m_nDay = (short)(dateTime.m_nDay - (dateTime.m_nWeekday - 1));
					break;
				case 7:
					dateTime.m_nMonth = 1;
				case 5:
					dateTime.m_nDay = 1;
					break;
				case 6:
					dateTime.m_nMonth = dateTime.getFirstMonthOfQuarter();
					dateTime.m_nDay = 1;
					break;
			}
			dateTime.dateToNumber();
		}
		return dateTime.m_nNumber;
	}

	private void updateTickFormat()
	{
		int type = -1;
		switch (m_sBaseUnit)
		{
			case 0:
				type = 5;
				break;
			case 1:
				type = 4;
				break;
			case 2:
				type = 3;
				break;
			case 3:
			case 4:
				type = 2;
				break;
			case 5:
			case 6:
				type = 1;
				break;
			case 7:
				type = 0;
				break;
		}
		SharedContext context = getGroupContext();
		ChartValidator.applyFormat(tickFormat, context, context.getExtendedLocaleInfo().getAutomaticFormat((short)type));
	}

	private int indexOfNumber(double imported)
	{
		if (imported < m_dMinimum)
			return 0;
		int count = getValueCount();
		if (count > 1)
		{
			int start = (int)Math.max((imported - m_dMinimum) / (m_dMaximum - m_dMinimum) * count - 1, 0);
			for (int i = start, n = count - 1; i < n; i++)
				if (imported >= numberAt(i) && imported < numberAt(i + 1))
					return i;
			return count - 1;
		}
		return 0;
	}

	private double skipWeekend(double date, boolean asc)
	{
		if (isSkippingWeekends())
		{
			dateTime.numberToDate(date, 0);
			if (dateTime.isWeekend())
			{
				moveOffWeekend(dateTime, asc);
				dateTime.dateToNumber();
				date = dateTime.m_nNumber;
			}
		}
		return date;
	}

	private void normalizeWeekend(ExcelDateTime date, boolean asc)
	{
		if (isSkippingWeekends())
		{
			date.dateToNumber();
			date.numberToDate(0);
			moveOffWeekend(date, asc);
		}
	}

	private boolean isSkippingWeekends()
	{
		return skipWeekends && m_sBaseUnit == 3;
	}

	private void moveOffWeekend(ExcelDateTime date, boolean asc)
	{
		switch (date.m_nWeekday)
		{
			case 1:
				date.m_nDay += (short)(asc ? 1 : -2);
				break;
			case 7:
				date.m_nDay += (short)(asc ? 2 : -1);
				break;
		}
	}

	@Override
	public double getIntersectionForLayout()
	{
		if (m_bCrossMax)
			return getMajorDivisionsForLayout();
		if (m_bAutoIntersection)
			return 0;
		return indexOfNumber(m_dIntersection);
	}

	@Override
	public double getIntersection()
	{
		if (m_bCrossMax)
			return m_dMaximum;
		if (m_bAutoIntersection)
			return m_dMinimum;
		return m_dIntersection;
	}

	@Override
	boolean isIntersectionValid(double d)
	{
		return ExcelDateTime.isValidDate(d);
	}

	@Override
	public boolean doOptimizeLabelFrequency()
	{
		return false;
	}
}
