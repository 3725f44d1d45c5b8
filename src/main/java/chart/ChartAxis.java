package chart;

import sheet.core.CellValue;
import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.DoubleList;
import sheet.core.FormatBuffer;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

/**
 * Base class for chart axes.
 * Holds the label levels and the scale settings of an axis.
 */
public abstract class ChartAxis extends CopyableBase
{
	ChartAxis(Axis chart)
	{
		this.chart = chart;
    }
    protected ChartAxis(ChartAxis other, CopyContext cc)
    {
        super(other, cc);
    }
	@Override
	public ResettableCopyable newInstance(CopyContext cc)
	{
	    // A ChartAxis cannot be created through newInstance; subclasses supply their own
	    // construction.
	    throw new UnsupportedOperationException();
	}
    @Override
	public void copy(ValueComparable rhs, CopyContext cc)
    {
        ChartAxis vc = (ChartAxis)rhs;
        m_bCrossMax = vc.m_bCrossMax;
        m_bCrossMin = vc.m_bCrossMin;
        m_bReverseOrder = vc.m_bReverseOrder;
        m_dIntersection = vc.m_dIntersection;
        m_bAutoIntersection = vc.m_bAutoIntersection;

        super.copy(rhs, cc);

        // The owning axis is mapped to its counterpart in the copy context so the copy does not
        // point back at the source chart.
        chart = (Axis)ChartValidator.getDstCopy(vc.chart, cc);
    }
	/** did this axis come from  a 3D graph ? */
	public boolean do3Dimensional()
    {return chart.do3Dimensional();}
    /**
     * Get the type of the owning axis. 
     */
    public short getAxisType()
    {return chart.getType();}
    public int getExtendedValueCount()
    {return 0;}
    public double getIntersection()
    {return m_dIntersection;}
    public abstract boolean doCrossBetween();

    public abstract boolean doOptimizeLabelFrequency();

	public ObjectArray2 getLabelLevelsArray()
	{return labelLevels;}
    public ObjectArray2 getLevel(int iLevel)
	{ return (ObjectArray2)labelLevels.getObject(iLevel); }
	/**
	 * Number of label levels used for layout; limited to 1 if the chart
	 * doesn't use multiple level axis labels.
	 */
	public int getLevelCountForLayout()
	{
		int count = getLevelSize();
	    // Multi-level labels are laid out only when the chart model allows them; otherwise just
	    // the first level counts.
	    if(count > 1 && !getChartModel().usesMultipleLevelAxisLabels())
	        count = 1; //user doesn't want multi-level labeling
	    return count;
	}
	public abstract int getLabelCountForLayout();
    public ObjectArray2 getMainLevel()
	{ return getLevel(0); }
    public CellValue getValue(int level, int idx)
	{
		ObjectArray2 pIValues = getLevel(level);
		// A missing level gives null here, while getCell assumes the level exists.
		return pIValues != null ? (CellValue)pIValues.getObject(idx) : null;
	}
    //helper
    public int getValueCount()
	{return countMainLevelValues();}
	public boolean isAutoIntersection()
	{ return m_bAutoIntersection;}
    abstract void updateData();
    public abstract void updateValues();
    public abstract boolean isScaledForLayout();
	/**
	 * Are multiple label levels used for layout?
	 */
    public boolean isMultipleLevels()
	{ return getLevelCountForLayout() > 1; }
    public abstract int getMajorDivisionsForLayout();
    public abstract FormatBuffer valueToBufferForLayout(int origin1, int iLevel, FormatBuffer pIFormatbuf);
    public abstract int getLabelIndexFromLayoutIndex(int iLayout);  
    public abstract int getTickIndexFromLayoutIndex(int iLayout, boolean forward);   
	public abstract int getTickCountForLayout(boolean forward);
	public boolean isCrossMax()
	{ return m_bCrossMax; }
    
    public abstract void validate();

	public boolean isReverseOrder()
	{ return m_bReverseOrder; }
    public void setCrossMax(boolean b)
	{
		if(m_bCrossMax != b)
	    {
			m_bCrossMax = b;
			setGridDirty(true);
		}
	}
	/**
	 *  @throws SheetException if inappropriate
	 */
    public void setIntersection(double v, boolean bAuto) throws SheetException
	{
		// The base check accepts every value; subclasses can narrow it so setIntersection throws.
		if(!isIntersectionValid(v))
            throwBadArgument();
		// The axis is marked dirty only on a real change, so repeated equal calls cause no
		// relayout.
		if(m_dIntersection != v || m_bAutoIntersection != bAuto)
	    {
			m_dIntersection = v;
			m_bAutoIntersection = bAuto;
			markAxisDirty(false);
		}
	}
    public void setReverseOrder(boolean b)
	{
		if(m_bReverseOrder != b)
		{		
			m_bReverseOrder = b;
			//everything changes.  Not just the grid.
            getPlotArea().requestLayout(false);
			setGridDirty(true);
		}
    }

    public abstract short getType();
	/**
	 * get the value format spec for the passed data point
	 */
	NumberFormatSpec getValueFormat(int count)
	{
		CellValue v = getValue(0, count);
		return v == null ? null : v.getValueFormat();
	}
	public double getIntersectionForLayout()
	{return 0;}
	public DoubleList getMinorValues()
    {
		return null;
    }
	public double getPercentOfValue(double dValue, boolean bDiscrete)
	{return 0;}
    
    @Override
    public String toString()
    {
		return super.toString();
    }
	public int getLabelFrequency() throws SheetException
	{return throwInvalidObjectTypeInt();}
	public double getMajorUnit() throws SheetException
	{return throwInvalidObjectTypeInt();}
	public double getMinorUnit() throws SheetException
	{return throwInvalidObjectTypeInt();}
	public int getTickFrequency() throws SheetException
	{return throwInvalidObjectTypeInt();}
	public boolean isAutoMajorUnit() throws SheetException
	{return throwInvalidObjectTypeBool();}
	public boolean isAutoMinorUnit() throws SheetException
	{return throwInvalidObjectTypeBool();}
	public boolean isCrossBetween() throws SheetException
	{return throwInvalidObjectTypeBool();}
	public boolean isLogarithmic() throws SheetException
	{return throwInvalidObjectTypeBool();}
	public void setAutoMajorUnit(boolean autoMajorInterval)throws SheetException
	{throwInvalidObjectType();}
	public void setAutoMaximum(boolean b)throws SheetException
	{throwInvalidObjectType();}
	public void setAutoMinimum(boolean b)throws SheetException
	{throwInvalidObjectType();}
	public void setAutoMinorUnit(boolean autoMinorInterval)throws SheetException
	{throwInvalidObjectType();}
	public void setMajorUnitAndInterval(short majorType, int majorUnits)throws SheetException
    {throwInvalidObjectType();}
    public void setMinorUnitAndInterval(short minorType, int minorUnits)throws SheetException
    {throwInvalidObjectType();}
	public void setCrossBetween(boolean bCrossBetween)throws SheetException
	{throwInvalidObjectType();}
	public void setLabelFrequency(int i)throws SheetException
	{throwInvalidObjectType();}
	public void setLogarithmic(boolean bLog)throws SheetException
    {throwInvalidObjectType();}
	public void setMajorUnit(double value)throws SheetException
	{throwInvalidObjectType();}
	public void setMinAndMax(double min, double max)throws SheetException
	{throwInvalidObjectType();}
	public void setMinorUnit(double value)throws SheetException
	{throwInvalidObjectType();}
	public void setTickFrequency(int i)throws SheetException
	{throwInvalidObjectType();}

    public abstract void scaleLinear(int length);
    int getAxisIndex()
	{ return chart.getIndex();}
	/** how many label levels are there ? */
	int getLevelSize()
	{ return labelLevels.getSize(); }
    CellValue getCell(int level, int idx)
	{return (CellValue)getLevel(level).getObject(idx);}
    int countMainLevelValues()
	{
		// With no label levels the count is zero, so getMainLevel is never called on an empty
		// list.
		return getLevelSize() <= 0 ? 0 : getMainLevel().getSize();
	}
	final Chart2 getChartModel()
	{
		return chart.getChart();
	}
	short getChartTypeCode()
    {
		return getChartModel().getChartType();
    }
	final ChartDataSource getDataSource()
	{
		return chart.getDataSource2();
	}
	SharedContext getGroupContext()
	{
	    return getChartModel().getGroup();
    }
	NumberFormatSpec getCellValueFormat(int count)
	{
		CellValue v = getCell(0, count);
		return  v == null ? null : v.getValueFormat();
    }
	/**
	 * @return a value for the maximum for this axis.
	 */
	double getDefaultMax()
    {return Double.MAX_VALUE;}
	/**
	 * @return a value for the minimum for this axis.
	 */
	double getDefaultMin()
    {return Double.MAX_VALUE;}
	final AxisGroup2 getAxes()
	{return chart.axes;}
	final Plot getPlotArea()
	{return getAxes().getChartGroup();}
	CellValue findValue(int level, int index)
	{
	    return getValue(level, index);
	}
	CellValue getLastValue()
	{
	    // This indexes the main level by the number of its values minus one.
	    return findValue(0,getValueCount() - 1);
	}
	/** back to the default settings of the scale */
	void resetDefaults()
	{
		initDefaults();
	}
	/** the scale's values must be rebuilt; removeGrid also drops the grid layout */
	void refresh(boolean removeGrid)
	{
		if(removeGrid)
			setGridDirty(true);
		markAxisDirty(false);
	}
	/** the scale's layout is stale */
	void invalidate(boolean visible)
	{
		markAxisDirty(visible);
	}
	/** value shown at a layout position of a label level */
	CellValue getValueAt(int layoutIndex, int layoutSeries)
	{
		return getValue(layoutSeries, layoutIndex);
	}
/** for reset */
    void initDefaults()
    {
		m_bCrossMax = getDefaultCrossMax();
		m_bCrossMin = getDefaultCrossMin();
		m_bReverseOrder = getDefaultScaleReverseOrder();

		m_dIntersection = getDefaultIntersection();
		m_bAutoIntersection = getDefaultAutoIntersection();
    }
    public void init(ChartAxis src)
    {
	    m_bCrossMax = src.m_bCrossMax;
	    m_bCrossMin = src.m_bCrossMin;
	    m_bReverseOrder = src.m_bReverseOrder;

	    m_dIntersection = src.m_dIntersection;
	    m_bAutoIntersection = src.m_bAutoIntersection;
    }
	public int getDefaultIntersection()
    {return 0;}
	/** for resetting state */
	boolean getDefaultAutoIntersection()
    {return true;}
	boolean getDefaultCrossMax()
    {return false;}
	boolean getDefaultCrossMin()
    {return false;}
	boolean getDefaultScaleReverseOrder()
    {return chart.getDefaultScaleReverseOrder();}

	void markAxisDirty(boolean b)
	{
		chart.markDirty(b);
	}    
    boolean isValidLevel(int level)
    {
        return true;
    }
	void resizeLevels(int level)
	{
		setArrayOfArrays(labelLevels, CellValue.class, level);
	}
	void setGridDirty(boolean b)
	{
		chart.setGridVisible(b);
	}
	
	/** appends a new cell value holding the passed value */
	void addValue(ObjectArray2 aArray2, double value)
	{
		int size = aArray2.getSize();
		// The array grows by one and the new last slot gets the value.
		setValueArraySize(aArray2, size + 1);
		((CellValue)aArray2.getObject(size)).setValue(value);
	}
	/** resizes the array, filling new empty slots with cell values */
	void setValueArraySize(ObjectArray2 aArray2, int newSize)
	{
		// Only new slots are filled, and only when empty, so existing cell values are kept when
		// the array grows.
		int size = aArray2.getSize();
		if(size != newSize)
		{
			aArray2.setSize(newSize, false);
			for(int i = size; i < newSize; i++)
			{
				if(aArray2.getObject(i) == null)
					aArray2.setObject(i, new CellValue());
			}
		}
	}
	FormatBuffer formatCellAt(int level, int idx, FormatBuffer buf)
	{
		return getChartModel().formatValue(getCell(level, idx), null, buf);
	}
	boolean isIntersectionValid(double v)
	{
		//conservative
		return true;
	}
	double indexToValue(int index)
	{
		return index + 1;
	}
	int mapValueIndex(int index)
	{
		return index;
	}
    boolean usesPolarAxes()
    {
        return getChartModel().usesAxesPolar();
    }

    /** Formats the value at the passed position into the buffer,
     * using the labels' value format unless it is linked to the source.
     */
    FormatBuffer formatValueAt(int level, int idx, FormatBuffer buf)
    {
	    CellValue pVal = findValue(level, idx);
	    NumberFormatSpec pformat = null;
	    if(pVal != null)
        {
			AbstractLabel labels = chart.m_labels;
			// A linked format takes the value format of the cell at index idx; otherwise
			// the labels' own format is used.
			pformat = labels.m_bValueFormatLinked ? getValueFormat(idx) : labels.m_valueFormat;	    
        }
	    return getChartModel().formatValue(pVal, pformat, buf);
    }
    /** category of the data point at index */
    public int getCategoryIndex(int index)
    {
        return mapValueIndex(index);
    }
    /** whether a category stands at index */
    public boolean hasCategory(int index)
    {
        return index >= 0 && index < getValueCount();
    }
    /** position on the scale where the data point at index is plotted */
    public double getPlotPosition(int index)
    {
        return indexToValue(mapValueIndex(index));
    }
    /** scale value of the category at index */
    public double getScaleValue(int index)
    {
        return indexToValue(index);
    }
    /** how far a forecast may reach before the first value; unlimited here */
    public double getBackwardLimit()
    {
        return Double.MAX_VALUE;
    }
    /** how far a forecast may reach after the last value; unlimited here */
    public double getForwardLimit()
    {
        return Double.MAX_VALUE;
    }
    /**
     * Setting an explicit crossing point turns off automatic intersection without marking the axis
     * dirty.
     */
    public void setCrossesAt(double inter)
    {
	    m_bAutoIntersection = false;
	    m_dIntersection = inter;
    }
///////////////////////////////////////////////////
    public   boolean m_bAutoIntersection;
    
    public double m_dIntersection;

    public boolean m_bCrossMax;
    public boolean m_bCrossMin;
    public boolean m_bReverseOrder;
    /** a list of array of cell values.  */
    private 	ObjectArray2	labelLevels = new ObjectArray2(ObjectArray2.class);

    Axis 		chart;
}
