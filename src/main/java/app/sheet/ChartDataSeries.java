/*
 * Holds the data behind a chart: a title, two fixed axis titles plus a growable list of indexed
 * axis titles, and category values, series names and series values kept as arrays of arrays. The
 * scripting getters and setters wrap their work in initState and finishState. They resolve the
 * addressed title through findAxisTitle and call invalidate after any text change. Copying runs in
 * two steps: sharedNewInstance builds a copy with empty containers, then sharedCopy fills those
 * containers from the source through the same CopyContext. Axis titles past the current array size
 * are created on demand by axisTitleAt.
 */
package app.sheet;

import chart.Axis;

import app.richtext.TextFormat;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

/**
 * Chart series data: a title, axis titles, category values and
 * per-series names and values.
 */
public class ChartDataSeries extends ChartModel {

  /** When true, field buttons are hidden. */
  public boolean m_bHideFieldButtons;

  /**
   * Title returned by findAxisTitle for axis type 0 at index 0, and by getAxisTitleValue for type
   * 0 at any index.
   */
  private CellValue firstAxisTitle;
  /**
   * Indexed axis titles with CellValue elements, grown on demand; findAxisTitle uses them for type
   * 1 and for types 0 and 2 with a non-zero index.
   */
  private ObjectArray2 axisTitles;
  /**
   * One inner ObjectArray2 per category, which getAxisScaleCategoryValues copies out element by
   * element.
   */
  private ObjectArray2 categoryValues;
  /**
   * Inner arrays of names; getSeriesNameValue reads only the first inner array, indexed by series.
   */
  private ObjectArray2 seriesNames;
  /**
   * One inner array of values per series, so its size is the series count.
   */
  private ObjectArray2 seriesValues;
  /**
   * Title returned by findAxisTitle for axis type 2 at index 0; getAxisTitleValue returns null for
   * type 2 instead.
   */
  private CellValue secondAxisTitle;
  private CellValue title;
  /**
   * Null at construction; sharedCopy shares the source's reference.
   */
  String caption;

  /**
   * The category and series arrays hold ObjectArray2 elements, while axisTitles holds CellValue
   * elements.
   */
  ChartDataSeries(ChartObject2 ss0) {
    super(ss0);
    axisTitles = new ObjectArray2(CellValue.class);
    categoryValues = new ObjectArray2(ObjectArray2.class);
    seriesNames = new ObjectArray2(ObjectArray2.class);
    seriesValues = new ObjectArray2(ObjectArray2.class);
    firstAxisTitle = new CellValue();
    secondAxisTitle = new CellValue();
    title = new CellValue();
    caption = null;
  }

  /**
   * Copies start with empty arrays and titles; sharedCopy fills them from the source.
   */
  protected ChartDataSeries(ChartDataSeries fromSeries, CopyContext context) {
    // caption isn't assigned here, so it stays null until sharedCopy runs.
    super(fromSeries, context);
    axisTitles = new ObjectArray2(CellValue.class);
    categoryValues = new ObjectArray2(ObjectArray2.class);
    seriesNames = new ObjectArray2(ObjectArray2.class);
    seriesValues = new ObjectArray2(ObjectArray2.class);
    firstAxisTitle = new CellValue();
    secondAxisTitle = new CellValue();
    title = new CellValue();
  }

  // ResettableCopyable:
  @Override
  public ResettableCopyable sharedNewInstance(CopyContext context) {
    return new ChartDataSeries(this, context);
  }

  @Override
  public void sharedCopy(ValueComparable source, CopyContext context) {
    // The source must be a ChartDataSeries; any other type throws ClassCastException.
    ChartDataSeries srcSeries = (ChartDataSeries)source;

    // Base state is copied first, then each container copies into the instance the copy
    // constructor already allocated.
    super.sharedCopy(source, context);
    m_bHideFieldButtons = srcSeries.m_bHideFieldButtons;
    firstAxisTitle.copy(srcSeries.firstAxisTitle, context);
    axisTitles.copy(srcSeries.axisTitles, context);
    categoryValues.copy(srcSeries.categoryValues, context);
    seriesNames.copy(srcSeries.seriesNames, context);
    seriesValues.copy(srcSeries.seriesValues, context);
    secondAxisTitle.copy(srcSeries.secondAxisTitle, context);
    title.copy(srcSeries.title, context);
    caption = srcSeries.caption;
  }


  // Scripting:

  @Override
  public String getAxisTitle(short type, int nIndex) throws FormulaException {
    initState();
    MutableText cb = new MutableText();
    findAxisTitle(type, nIndex).getText(cb, getGroup());
    String sz = cb.toString();
    finishState();
    return sz;
  }

  @Override
  public String getAxisTitleLocal(short type, int nIndex) throws FormulaException {
    initState();
    // Returns the same text as getAxisTitle, nesting that method's initState/finishState pair
    // inside its own.
    String sz = getAxisTitle(type, nIndex);
    finishState();
    return sz;
  }

  @Override
  public String getTitle() {
    initState();
    MutableText cb = new MutableText();
    title.getText(cb, getGroup());
    String sz = cb.toString();
    finishState();
    return sz;
  }

  @Override
  public String getTitleLocal() {
    initState();
    String sz = getTitle();
    finishState();
    return sz;
  }

  @Override
  public short getType() { return 1; }
  
  @Override
  public void setAxisTitle(short type, int nIndex,
      String sz) throws FormulaException {

    initState();
    CellValue cv = findAxisTitle(type, nIndex);
    // The orientation is adjusted before the text is set, and invalidate is called only after the
    // text has changed.
    prepareAxisTitleOrientation(type, nIndex);
    cv.setText(sz);
    invalidate();

    finishState();
  }

  @Override
  public void setAxisTitleLocal(short type, int nIndex,
      String sz) throws FormulaException {

    initState();
    setAxisTitle(type, nIndex, sz);
    finishState();
  }

  @Override
  public void setDefaults() throws SheetException {
    // Hands default setup to the chart data's chartWizard with a fixed flag value.
    getChartData().chartWizard(393472);
  }

  @Override
  public void setTitle(String str) {
    initState();
    title.setText(str);
    invalidate();
    finishState();
  }

  @Override
  public void setTitleLocal(String str) {
    initState();
    setTitle(str);
    finishState();
  }

  public void deleteAxisTitle(short axisType, int nIndex) {
  }

  public void deleteSeries(int nSeriesIndex) {
  }

  public void deleteTitle() {
  }

  // For transfer to XValues array.
  @Override
  public void getAxisScaleCategoryValues(ObjectArray2 dst) {
    int nCategories = categoryValues.getSize();
    // The loop relies on setArrayOfArrays leaving dst with nCategories inner arrays, which it
    // casts and fills. For example, two categories holding 3 and 1 values give dst two inner
    // arrays sized 3 and 1.
    setArrayOfArrays(dst, CellValue.class, nCategories);
    for (int i = 0; i < nCategories; i++) {
      ObjectArray2 dstInner = (ObjectArray2)dst.getObject(i);
      ObjectArray2 src = (ObjectArray2)categoryValues.getObject(i);
      int n = src.getSize();
      dstInner.setSize(n, true);
      for (int j = 0; j < n; j++) {
        dstInner.setObject(j, src.getObject(j));
      }
    }
  }
  
  public CellValue getAxisTitleValue(short axisType, int nIndex) {
    // Unlike findAxisTitle, this never throws. Type 0 returns the first title whatever nIndex is,
    // type 2 returns null, and other types use the indexed list without a Y axis bound check.
    switch (axisType) {
      case 0:
        return firstAxisTitle;
      case 2:
        return null;
      default:
        return axisTitleAt(nIndex);
    }
  }
  
  public CellValue getDataPointValue(int seriesIndex, int valueIndex, int nDimension) {
    return (CellValue)seriesValuesAt(seriesIndex).getObject(valueIndex);
  }
  
  public int getDataPointCount(int seriesIndex) {
    return seriesValuesAt(seriesIndex).getSize();
  }

  public int getSeriesCount() {
    return seriesValues.getSize();
  }

  public CellValue getSeriesNameValue(int seriesIndex) {
    // Names come from the first inner names array, indexed by series. A null entry yields a fresh
    // CellValue holding the chart's default name; it isn't stored back, so each such call builds a
    // new one.
    CellValue value = (CellValue)seriesNamesAt(0).getObject(seriesIndex);
    if (value == null) {
      value = new CellValue();
      value.setCharBuffer(getChartData().getDefaultSeriesName(seriesIndex));
    }
    return value;
  }
  
  public CellValue getTitleValue() {
    return title;
  }
  
  public void validateData() { }

  public boolean isHideFieldButtons() {
    return m_bHideFieldButtons;
  }

  @Override
  void reset() {
  }
  
  // Private and protected methods:

  /**
   * Returns the CellValue for the specified axis title.
   * Types 0 and 2 fall through to the indexed titles when nIndex is not 0.
   */
  CellValue findAxisTitle(short type, int nIndex) throws FormulaException {
    // With getYAxisCount() of 2: type 0 index 0 gives firstAxisTitle and type 2 index 0 gives
    // secondAxisTitle. Types 0, 1 or 2 with index 1 fall through to axisTitleAt(1), while index 2,
    // a negative index or any other type throws.
    switch (type) {
      case 0:
        if (nIndex == 0)
          return firstAxisTitle;
      case 2:
        if (nIndex == 0)
          return secondAxisTitle;
      case 1:
        if (nIndex >= 0 && nIndex < getPlot().getYAxisCount())
          return axisTitleAt(nIndex);
        break;
      default:
        break;
    }
    throw new FormulaException(FormulaException.eGeneric);
  }

  /**
   * Rotates the title text of a vertical axis whose title isn't visible.
   */
  void prepareAxisTitleOrientation(short type, int nIndex) {
    Axis axis = getPlot().getAxisImpl(type, nIndex);
    // Only a vertical axis with a hidden title is changed; its text style gets auto orientation
    // off and orientation type 2.
    if (axis.isVertical() && !axis.m_title.isVisible()) {
      TextFormat ts = axis.m_title.m_textStyle;
      ts.setOrientationAuto(false);
      ts.setOrientationType(2);
    }
  }

  // Private methods:

  ObjectArray2 seriesValuesAt(int nIndex) {
    return (ObjectArray2)seriesValues.getObject(nIndex);
  }

  ObjectArray2 seriesNamesAt(int nIndex) {
    return (ObjectArray2)seriesNames.getObject(nIndex);
  }

  CellValue axisTitleAt(int nIndex) {
    // For example, with size 1 and nIndex 3, ensureAxisTitleCount(4) fills slots 1 to 3 with new
    // CellValue objects before slot 3 is returned.
    if (nIndex >= axisTitles.getSize())
      ensureAxisTitleCount(nIndex + 1);
    return (CellValue)axisTitles.getObject(nIndex);
  }

  /** Resizes the axis title array to nCategories entries, filling added slots.
   */
  void ensureAxisTitleCount(int nCategories) {
    int i = axisTitles.getSize();
    // Growing from 2 to 5 puts new CellValues in slots 2, 3 and 4; a smaller count shrinks the
    // array and the fill loop doesn't run.
    if (i != nCategories) {
      axisTitles.setSize(nCategories, true);
      for (; i < nCategories; i++)
        axisTitles.setObject(i, new CellValue());
    }
  }

}
