/*
 * Holds pie-split settings for a bar chart group and marks each visible point of the group's first
 * visible series as primary or secondary. applySplitType picks the rule from m_sSplitType: 0 by
 * position, 1 by value, 2 by percent, 3 custom. It then fixes up the last point and refreshes the
 * series calculator. While m_bAutoSplit is set, the position and value getters recompute from the
 * data. Setting a point's membership by hand clears auto mode.
 */
package chart;

import numerics.MathUtil;
import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Settings that split the points of a pie chart into a secondary pie or bar.
 */
public class SeriesSplitFormat extends CopyableBase {
    /**
     * The codes 0 to 3 select the rules in applySplitType; any other value leaves every point's
     * flag as it is.
     */
    public short m_sSplitType;
    public double m_dSplitValue;
    /**
     * The number of trailing visible points put in the secondary chart; in auto mode it is
     * recomputed on each read.
     */
    public int m_iSplitPosition;
    public int m_iSplitPercent;
    public int m_iSizePercent;
    public int m_iGapRatio;
    public boolean m_bBarOfPie;
    public boolean m_bAutoSplit;

    private BarChartGroup owner;

    /**
     * Initializes a new instance of this class.
     */
    SeriesSplitFormat (BarChartGroup series)
    {
    	this.owner = series;
    }


    /**
     * Shallow copy constructor used by {@link #newInstance(CopyContext)}.
     * @param src source of information
     * @param ctxSrc
     */
    protected SeriesSplitFormat (SeriesSplitFormat src, CopyContext ctxSrc)
    {
    	super (src, ctxSrc);
    }


    /** 
     * @return shallow copy
     */
    @Override
    public ResettableCopyable newInstance (CopyContext ctxSrc)
    {
        return new SeriesSplitFormat (this, ctxSrc);
    }


    // ======================================================================
    //  ValueComparable
    // ======================================================================

    /*
     * @param src source of information
     * @param ctxSrc 
     */
    @Override
    public void copy (ValueComparable src, CopyContext ctxSrc)
    {
        SeriesSplitFormat data = (SeriesSplitFormat)src;
        m_bBarOfPie = data.m_bBarOfPie;
        m_bAutoSplit = data.m_bAutoSplit;
        m_sSplitType = data.m_sSplitType;
        m_iSplitPosition = data.m_iSplitPosition;
        m_dSplitValue = data.m_dSplitValue;
        m_iSplitPercent = data.m_iSplitPercent;
        m_iSizePercent = data.m_iSizePercent;
        m_iGapRatio = data.m_iGapRatio;
        // The owner is remapped after super.copy, so the copy refers to the destination's chart
        // group.
        super.copy (src, ctxSrc);
        owner = (BarChartGroup)ChartValidator.getDstCopy (data.owner, ctxSrc);
    }


    // ======================================================================
    //  Interpretation of read-only properties
    // ======================================================================

    /**
     * @return the gapRatio
     */
    public int getGapRatio()
    {
        return this.m_iGapRatio;
    }


    /**
     * @return the sizePercent
     */
    public int getSizePercent()
    {
        return this.m_iSizePercent;
    }


    /**
     * @return the splitPercent
     */
    public int getSplitPercent()
    {
        return this.m_iSplitPercent;
    }


    /**
     * @return the splitPosition
     */
    public int getSplitPosition()
    {
        // This getter has a side effect: in auto mode it overwrites the stored position first.
        initSplitPosition();
        return this.m_iSplitPosition;
    }


    /**
     * @return the splitType
     */
    public short getSplitType()
    {
        return this.m_sSplitType;
    }


    /**
     * @return the splitValue
     */
    public double getSplitValue()
    {
        initSplitValue();
        return this.m_dSplitValue;
    }


    /**
     * @return the autoSplit
     */
    public boolean isAutoSplit()
    {
        return this.m_bAutoSplit;
    }


    /**
     * @return the barOfPie
     */
    public boolean isBarOfPie()
    {
        return this.m_bBarOfPie;
    }


    /**
     * @return whether a point is in the secondary pie
     */
    public boolean isSplitCustom(int index)
    {
        // The index must be valid for the first visible series.
        Series df = getSeries();
		SeriesPoint qi = df.getDataPointImpl(index);
		return qi.secondary;
    }


    // ======================================================================
    //  Interpretation of writeable properties
    // ======================================================================

    /**
     * @param iGap
     */
    public void setGapRatio(int iGap)
    {
        if (this.m_iGapRatio != iGap)
        	{
            this.m_iGapRatio = iGap;
            // Only the owner is refreshed, because no split rule reads the gap ratio.
            refreshSplit (true, false);
            
        	}
    }

    /**
     * Moves a point in/out of the secondary pie chart
     * @param i index
     * @param b move into
     */
    public void setSplitCustom(int i, boolean b)
    {
        Series df = getSeries();
		SeriesPoint qi = df.getDataPointImpl(i);
        if (qi.secondary != b)
        {
        	qi.secondary = b;
            // Points are reapplied only for type 3, which keeps hand-set flags. Under other types
            // the new flag stands until the next applySplitType recomputes it.
            if (m_sSplitType == 3)
                refreshSplit (true, true);
            this.m_bAutoSplit = false;
        }
    }


    // ======================================================================
    //  Model processing methods
    // ======================================================================

    /**
     * Sets the default values.
     */
    void setDefaults()
    {
        this.m_bBarOfPie = false;
        this.m_bAutoSplit = true;
        this.m_sSplitType = 0;
        // By default the split is by position, with 2 trailing points, 33 percent, a 75 percent
        // secondary size and a gap ratio of 100.
        this.m_iSplitPosition = 2;
        this.m_iSplitPercent = 33;
        this.m_dSplitValue = 0.0;
        this.m_iSizePercent = 75;
        this.m_iGapRatio = 100;
    }


    void refreshSplit (boolean bNotify, boolean tellOwner)
    {
    	owner.refresh (bNotify);
        if (tellOwner)
        	applySplitType();
    }


    /**
     * Marks the points of the secondary chart according to the split type.
     */
    void applySplitType()
    {
        switch (this.m_sSplitType)
        {
            case 0:
                this.splitByPosition();
                break;
            case 1:
                this.splitByValue();
                break;
            case 2:
                this.splitByPercent();
                break;
            case 3:
                this.splitCustom();
                break;
        }
        // This runs after the rule, so the last point is always plottable. Its secondary flag is
        // set only when no visible point was marked secondary.
        SeriesPoint qi = getSeries().getLastDataPoint();
        qi.plottable = true;
        qi.secondary = !this.hasSecondaryPoint();
        getSeries().updateCalculator (false);
    }


    //Initialize splitPosition with a default value
    private void initSplitPosition()
    {
        // The position is one third of the visible points, rounded up. For example, 7 points give
        // ceil(2.33) = 3, and 0 points give 0.
        if (this.m_bAutoSplit)
            this.m_iSplitPosition = (int)MathUtil.ceil ((double)getSeries().getVisibleDataPointCount() * 1.0 / 3.0);
    }


    //Initialize splitValue with a default value
    private void initSplitValue()
    {
        if (this.m_bAutoSplit)
        {
            Series df = getSeries();
            int qiMax = df.getVisibleDataPointCount();
            double dTotal = 0;
            int qi;
            for (qi = 0; qi < qiMax; qi++)
                dTotal += df.getDataPointImpl (qi).getYValueAbsolute();
            // After the loop, qi equals the visible count, so this is the mean absolute Y. For
            // example, 10, 20 and 30 give 20. With no visible points the double division is 0/0,
            // giving NaN.
            this.m_dSplitValue = dTotal / qi;
        }
    }


    private boolean hasSecondaryPoint()
    {
        Series df = getSeries();
        int qiMax = df.getVisibleDataPointCount();
        for (int qi = 0; qi < qiMax; qi++)
            if (df.getDataPointImpl (qi).secondary)
                return true;
        return false;
    }


    private void splitCustom()
    {
        // accept current assignments
    }


    private void splitByPercent()
    {
        Series df = getSeries();
        int qiMax = df.getVisibleDataPointCount();
        // The threshold is a percentage of the absolute total. For example, a total of 200 at 33
        // percent gives 66, so points with Y below 66 become secondary.
        double dValueMax = df.getAbsoluteYValueTotal (true) * this.m_iSplitPercent / 100.0;
        for (int qi = 0; qi < qiMax; qi++)
        {
            SeriesPoint point = df.getDataPointImpl (qi);
            point.secondary = (point.getYValue() < dValueMax);
        }
    }


    private void splitByPosition()
    {
        Series df = getSeries();
        int qiMax = df.getVisibleDataPointCount();
        initSplitPosition();
        // For example, 7 points with position 3 give 4, so indexes 4 to 6 are secondary. A
        // position above the count makes every point secondary.
        int firstSecondary = qiMax - this.m_iSplitPosition;
        for (int qi = 0; qi < qiMax; qi++)
            df.getDataPointImpl (qi).secondary = (qi >= firstSecondary);
    }


    private void splitByValue()
    {
        Series df = getSeries();
        int qiMax = df.getVisibleDataPointCount();
        initSplitValue();
        for (int qi = 0; qi < qiMax; qi++)
        {
            SeriesPoint point = df.getDataPointImpl (qi);
            // The comparison is strict, so a point equal to the split value stays in the primary
            // pie.
            point.secondary = (point.getYValue() < this.m_dSplitValue);
        }
    }


    /**
     * @return the first visible series, or else the first series
     */
    private Series getSeries()
    {
        for (int i = 0; i < owner.getSeriesCount(); i++)
        {
        	Series df = owner.getSeriesImpl (i);
            if (df.m_bVisible)
                return df;
        }
        // Series 0 is the fallback when none is visible, so the group must hold at least one
        // series.
        return owner.getSeriesImpl (0);
    }
}
