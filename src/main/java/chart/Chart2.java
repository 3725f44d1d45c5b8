/*
 * Holds one chart's components (label, title, legend, plot, print settings and a twips frame) and
 * ties them to a ChartHost that supplies the data source, shared context, drawing group and
 * modification callbacks. Data is read lazily: edits set m_bDataSourceNeedsValidated, and
 * validateData, also reached through the API getters and validatedPlot, checks the source against
 * series and point limits and then syncs plot, legend and title once per invalidation. Changes go
 * out through the fire methods, which reuse one ChartChange notifier and reach listeners and the
 * host only while at least one chart listener is registered. Embedded shapes live in a lazily
 * created drawing whose anchors use a 0 to 4000 model scale across the twips frame less a 72-twip
 * margin, with conversions to twips, points and pixels. setModelSource must run before anything
 * that reads data, the group or the drawing.
 */
package chart;

import app.drawing.DrawingClient;
import app.drawing.Boundable;
import app.drawing.DrawingGroup;
import app.drawing.PropertiesEdit;
import app.drawing.ShapeAnchor;
import app.drawing.DrawingShapes;
import app.drawing.ShapeContainer;
import app.drawing.ShapeEventHandler;
import app.drawing.ShapeFormat;
import app.drawing.ShapeImpl;
import app.drawing.UndoableSource;

import app.printing.GroupMember;
import app.printing.PrintTarget;
import app.printing.UndoableEdit;

import app.richtext.LongRect;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.Frame2;
import app.richtext.LineStyleValidator;
import app.richtext.Point3;
import app.richtext.EmuSize;

import app.sheet.ChartDataSeries;
import app.sheet.FormulaVisitor;
import app.sheet.ShapeDrawing;
import app.sheet.TextObject;

import pivot.PivotRange;

import ooxml.opc.Relation;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.CollatorOptions;
import sheet.core.CopyContext;
import sheet.core.EncryptionException;
import sheet.core.FileRecoverable;
import sheet.core.FormatBuffer;
import sheet.core.SharedContext;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.SortedList;
import sheet.core.StringException;
import sheet.core.StringParser;
import sheet.core.TypedError;
import sheet.core.ValueComparable;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Serves as print target, shape event handler and drawing client for its own embedded drawing, and
 * passes most shape callbacks straight on to the host.
 */
public class Chart2 extends GroupMember implements PrintTarget, ShapeEventHandler, DrawingClient, Chart {
  public AbstractLabel m_label;

  public FormulaLabel m_title;

  public Legend m_legend;

  public Plot m_plot;

  public PrintSettings m_printInfo;

  public ExtendedFeatures m_xFeatures;

  public boolean m_bAntiAliasing;

  public boolean m_bOnScreenPaint;

  /**
   * Set by init, invalidateData, chartWizard, setChartType and sharedCopy; validateData clears it
   * only after the source's own validation returns.
   */
  public boolean m_bDataSourceNeedsValidated;

  /**
   * Outer frame in twips, including the 72-twip margin that measureTwips strips before any
   * model-coordinate conversion.
   */
  public Frame2 m_twipsCoordinates;

  /**
   * Stays null until getDrawingImpl runs with a host set; hasDrawing reports only this field.
   */
  public ShapeContainer m_drawing;

  /**
   * Marks that fonts need rescaling; refreshFonts acts on it and then clears it.
   */
  boolean dirty;

  /**
   * Result cached by validateData: 0 when nothing can be shown, 1 for usable data, 2 when the data
   * exceeds a limit.
   */
  private short dataState;

  /**
   * Chart type code tested by the isX predicates; 5 marks a combination.
   */
  private short chartType;

  private ChartHost host;

  private Vector chartListeners;

  private Vector viewListeners;

  /**
   * One notifier shared by every fire method, created on first use and dropped when the last chart
   * listener is removed.
   */
  private ChartChange notifier;

  /**
   * Scratch point reused by every coordinate conversion, so its contents last only until the next
   * measurement.
   */
  private Point3 twipsSize;

  /**
   * Scratch cell handed out by getNumberCell and overwritten on each call.
   */
  private CellValue numberCell;

  private FormatBuffer formattedBuffer;

  private FormatBuffer textScratch;

  /**
   * Parsed once from the group's value format and kept for the chart's lifetime; nothing in this
   * class resets it.
   */
  private NumberFormatSpec numberFormat;

  private ObjectArray2 seriesPoints;

  private ObjectArray2 seriesCache;

  private ObjectArray2 plotGroups;

  private ObjectArray2 errorBars;

  private LabelFieldStore pivotGraphStore;

  private SortSettings sortSettings;

  /**
   * Default category values, grown on demand by getDefaultValue.
   */
  private ObjectArray2 cellValues;

  /**
   * Default series names, grown on demand by getDefaultSeriesName.
   */
  private ObjectArray2 mutableTexts;

  private boolean allowSelections;

  private boolean allowFontScale;

  /**
   * Six axis grids created together by getAxisCaches and discarded together by clearAxisCaches.
   */
  private CellGrid[] cellGrids;
  
  /**
   * Holds either this text or pivotSource; each setter clears the other.
   */
  private String pivotSourceText;
  public Font dTableFont;
  private String dTableText;
  private ArrayList dTableBiffs = new ArrayList();
  private PivotRange pivotSource;
  private String pivotFmtsText;
  private Relation userShapeRel;
  private ArrayList userShapesPic = new ArrayList();
  private String alternateContent;
    
    
    /**
     * The default 13600 by 9300 twip frame matches setTwipsDimensionsDefault. The host stays
     * unset, so getGroup, getDataSource and the shape callbacks need setModelSource first.
     */
    public Chart2() {
    this.cellValues = new ObjectArray2(CellValue.class);
    this.mutableTexts = new ObjectArray2(MutableText.class);
    this.allowSelections = true;
    this.allowFontScale = true;
    this.m_label = new ChartFontStyle(this);
    this.m_title = new FormulaLabel(this);
    this.m_legend = new Legend(this);
    this.m_plot = new Plot(this);
    this.m_printInfo = new PrintSettings();
    this.m_xFeatures = new ExtendedFeatures();
    this.m_twipsCoordinates = new Frame2(0, 0, 13600, 9300);
  }
  
  public Chart2(ChartHost host) {
    this();
    this.setModelSource(host);
  }
  
  /**
   * Each listener vector is created on first add and set back to null by the remove methods once
   * it is empty, so a null vector means no listeners.
   */
  public void addChartListener(ChartListener listener) {
    if (this.chartListeners == null)
      this.chartListeners = new Vector(); 
    this.chartListeners.addElement(listener);
  }
  
  public void addViewListener(ChartViewListener viewListener) {
    if (this.viewListeners == null)
      this.viewListeners = new Vector(); 
    this.viewListeners.addElement(viewListener);
  }
  
  /**
   * The low byte of wizardFlags is the chart type and the higher bits switch options. Both are
   * validated first, and StringException is thrown if either check fails.
   */
  public void chartWizard(int wizardFlags) throws SheetException {
    // For example 0x105 gives type 5, and its 0x100 bit turns on bStackedVisible below.
    short chartType = (short) (wizardFlags & 0xFF);
    if (!ChartValidator.checkChartWizard(wizardFlags) || !ChartValidator.checkChartType(chartType))
      throw new StringException(); 
    ChartDataSource source = getDataSource();
    int m = source.getSeriesCount();
    // Three exact flag values demand 3, 4 or 5 series and throw TypedError otherwise. The count
    // comes from the source before init resets the chart.
    switch (wizardFlags) {
      case 1476609:
        if (m != 3)
          throw new TypedError(); 
        break;
      case 3573761:
      case 5670913:
        if (m != 4)
          throw new TypedError(); 
        break;
      case 7768065:
        if (m != 5)
          throw new TypedError(); 
        break;
    } 
    boolean bStackedVisible = ((wizardFlags & 0x100) != 0);
    boolean bPercentVisible = ((wizardFlags & 0x200) != 0);
    boolean bNoCrossBetween = ((wizardFlags & 0x400) != 0);
    boolean bNoMarkers = ((wizardFlags & 0x800) != 0);
    boolean bLogScale = ((wizardFlags & 0x1000) != 0);
    boolean bUpdate = ((wizardFlags & 0x2000) != 0);
    boolean bExplosion = ((wizardFlags & 0x4000) != 0);
    boolean bNoLines = ((wizardFlags & 0x8000) != 0);
    boolean bXGridAuto = ((wizardFlags & 0x10000) != 0);
    boolean bYGridAuto = ((wizardFlags & 0x20000) != 0);
    boolean bDefaultFormat = ((wizardFlags & 0x40000) != 0);
    boolean bVaryByCategory = ((wizardFlags & 0x80000) != 0);
    boolean bStockLines = ((wizardFlags & 0x100000) != 0);
    boolean bStockBars = ((wizardFlags & 0x200000) != 0);
    boolean bCombination = ((wizardFlags & 0x400000) != 0);
    boolean b3D = ((wizardFlags & 0x800000) != 0);
    boolean bClustered = ((wizardFlags & 0x1000000) != 0);
    boolean bBarOfPie = ((wizardFlags & 0x2000000) != 0);
    boolean bSeriesLines = ((wizardFlags & 0x4000000) != 0);
    // init resets every component and sets the revalidation flag, so validateData after
    // applyFormatting re-reads the source for the new type before the axes and plot group are
    // edited.
    short oldChartType = getChartType();
    init(false, chartType);
    this.m_plot.applyFormatting(oldChartType, chartType, true, true);
    validateData();
    AxisGroup2 mainAxes = this.m_plot.getPrimaryAxes();
    ValueAxis xAxis = mainAxes.getXAxisImpl();
    RatioAxis yAxis = mainAxes.getYAxisImpl();
    // Options below write into this plot group for the new type, taken from the primary axes.
    BarChartGroup plotGroup = mainAxes.makePlotGroup(chartType);
    plotGroup.m_bStacked = bStackedVisible;
    plotGroup.m_bPercent = bPercentVisible;
    this.m_plot.set3Dimensional(b3D, false);
    this.m_plot.m_threed.m_bClustered = bClustered;
    this.m_legend.m_bVisible = true;
    xAxis.m_majorTick.m_sStyle = 2;
    yAxis.m_majorTick.m_sStyle = 2;
    plotGroup.m_bVaryColors = bVaryByCategory;
    plotGroup.m_seriesLines.setVisible(bSeriesLines);
    // Stacked and percent groups share one setting here: a bar gap ratio of -100.
    if (bStackedVisible || bPercentVisible)
      plotGroup.m_iBarGapRatio = -100; 
    if (bDefaultFormat)
      this.m_plot.applyDefaultFormat(); 
    if (bXGridAuto)
      xAxis.m_majorGrid.m_line.setAuto(); 
    if (bYGridAuto)
      yAxis.m_majorGrid.m_line.setAuto(); 
    if (bNoCrossBetween)
      xAxis.getCategoryScaleImpl().m_bCrossBetween = false; 
    // Log scale always goes on the primary y axis with minor ticks and grid. The x axis gets the
    // same only when isXValueScale reports a value scale.
    if (bLogScale) {
      yAxis.getValueScaleImpl().m_bLogarithmic = true;
      yAxis.m_minorTick.m_sStyle = 2;
      yAxis.m_minorGrid.m_line.setAuto();
      if (isXValueScale()) {
        xAxis.getValueScaleImpl().m_bLogarithmic = true;
        xAxis.m_minorTick.m_sStyle = 2;
        xAxis.m_minorGrid.m_line.setAuto();
      } 
    } 
    // Type 5 is the code isCombination tests for.
    if (chartType == 5)
      this.m_plot.updateSeriesStyle(bUpdate); 
    if (bNoMarkers) {
      SeriesFormat format = new SeriesFormat(this);
      format.setMarkerAuto(false);
      format.setMarkerStyle((short)0);
      format.values2Indexes();
      this.m_plot.readFormat(format);
    } 
    if (bExplosion)
      this.m_plot.setExplosion(20); 
    if (bNoLines) {
      SeriesFormat format = new SeriesFormat(this);
      format.setLineStyle(LineStyleValidator.kNoLine);
      format.values2Indexes();
      this.m_plot.writeFormat(format);
    } 
    // Without stock bars, only the last series, index m - 1, gets marker style 6 with colour index
    // 0. In both cases the same format then gets line style 1 and goes to the high-low lines,
    // carrying any marker settings made just before.
    if (bStockLines) {
      SeriesFormat format = new SeriesFormat(this);
      if (!bStockBars) {
        format.setMarkerAuto(false);
        format.setMarkerStyle((short)6);
        format.setMarkerForegroundIndex(0);
        format.setMarkerBackgroundIndex(0);
        format.values2Indexes();
        this.m_plot.getSeriesImpl(m - 1).applyMarkerFormat(format);
      } 
      format.setLineStyle((short)1);
      format.setLineColorIndex(0);
      format.values2Indexes();
      plotGroup.m_stock.m_highLowLines.setFormat(format);
    } 
    if (bStockBars) {
      plotGroup.m_iXGapRatio = 150;
      plotGroup.m_stock.m_bOpenCloseBarsVisible = true;
    } 
    // Combination sets the type to 5 after init and extends the plot to three axis groups. It
    // moves the first series to type 0 on axis group 2 and splits the height with length ratios 4
    // for the primary y axis and 3 for group 2, hiding the y axis of group 1.
    if (bCombination) {
      this.chartType = 5;
      Series series = this.m_plot.getFirstSeries();
      SeriesFormat format = new SeriesFormat(this);
      format.setLineAuto(true);
      format.setPatternAuto(true);
      format.values2Indexes();
      series.applyBackDropFormat(format);
      this.m_plot.setAxesCountExtended(3, false);
      series.changeType((short)0, true);
      series.changeAxesIndex(2, true);
      yAxis.m_bShowAdjacent = false;
      yAxis.m_iLengthRatio = 4;
      this.m_plot.getAxesImpl(1).getYAxisImpl().m_bVisible = false;
      this.m_plot.getAxesImpl(2).getYAxisImpl().m_iLengthRatio = 3;
    } 
    if (bBarOfPie)
      plotGroup.m_boppop.m_bBarOfPie = true; 
    // Revalidation is flagged only after all edits, so the next read re-syncs series with the
    // reshaped plot. The change then fires with series-point updating.
    this.m_bDataSourceNeedsValidated = true;
    invalidate(true);
  }
  
  /**
   * Goes through the shared-copy path with a fresh context from ensureContext.
   */
  public void copy(Chart2 source) {
    super.copy(source, copyContext());
  }
  
  @Override
  protected ResettableCopyable sharedNewInstance(CopyContext context) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected void sharedCopy(ValueComparable source, CopyContext context) {
    // Every component is copied with the same child context and then the superclass part. After
    // that the data and fonts are flagged so that the next validateData re-reads this chart's own
    // source and the next refreshFonts rescales, and a change fires.
    CopyContext childContext = ensureContext(context);
    Chart2 other = (Chart2)source;
    this.m_plot.copy(other.m_plot, childContext);
    this.m_legend.copy(other.m_legend, childContext);
    this.m_label.copy(other.m_label, childContext);
    this.m_title.copy(other.m_title, childContext);
    this.m_printInfo.copy(other.m_printInfo, childContext);
    this.m_twipsCoordinates.copy(other.m_twipsCoordinates, childContext);
    this.m_xFeatures.copy(other.m_xFeatures);
    this.m_bAntiAliasing = other.m_bAntiAliasing;
    this.m_bOnScreenPaint = other.m_bOnScreenPaint;
    this.chartType = other.chartType;
    super.sharedCopy(source, childContext);
    this.m_bDataSourceNeedsValidated = true;
    this.dirty = true;
    invalidate(true);
  }
  
  /**
   * Marks every part used, unlike getFormat, which leaves the number and alignment parts unused.
   */
  public SeriesFormat createFormat() {
    SeriesFormat format = new SeriesFormat(this);
    format.setAllUsed(true);
    return format;
  }
  
  public UndoableEdit createUndoableEdit(String title) {
    return new ChartUndoableEdit(this, title);
  }
  
  public boolean do3Dimensional() {
    return this.m_plot.do3Dimensional();
  }
  
  /**
   * Group 0 is the x axis and group 2 the z axis, each reachable only at index 0. Group 1 accepts
   * any index below the plot's y axis count. Anything else throws StringException.
   */
  public Axis getAxisAPI(short axisGroup, int index) throws SheetException {
    Plot plot = getPlotAPI();
    switch (axisGroup) {
      case 0:
        if (index == 0)
          return plot.getXAxis(index); 
        break;
      case 1:
        if (index >= 0 && index < plot.getYAxisCount())
          return plot.getYAxis(index); 
        break;
      case 2:
        if (index == 0)
          return plot.getZAxis(index); 
        break;
    } 
    throw new StringException();
  }
  
  /**
   * Adds the first x axis scale's extended values to the longest series, so three extra values on
   * a 10-point series give 13.
   */
  public int getCategoryDisplayValueCount() {
    return getMaxDataPointCount() + this.m_plot.getXAxisImpl(0).m_scale.getExtendedValueCount();
  }
  
  /**
   * The index must be below getChartListenerCount; with no listeners the vector is null.
   */
  public ChartListener getChartListener(int iListener) {
    return (ChartListener)this.chartListeners.elementAt(iListener);
  }
  
  public int getChartListenerCount() {
    return (this.chartListeners != null) ? this.chartListeners.size() : 0;
  }
  
  public ChartViewListener getViewListener(int iListener) {
    return (ChartViewListener)this.viewListeners.elementAt(iListener);
  }
  
  public int getViewListenerCount() {
    return (this.viewListeners != null) ? this.viewListeners.size() : 0;
  }
  
  public short getChartType() {
    return this.chartType;
  }
  
  public SeriesPoint getDataPointAPI(int seriesIndex, int pointIndex) throws SheetException {
    Series series = getSeriesAPI(seriesIndex);
    if (pointIndex >= 0 && pointIndex < series.getDataPointCount())
      return series.getDataPoint(pointIndex); 
    throw new StringException();
  }
  
  /**
   * Needs the host; every data read in this class goes through here.
   */
  public ChartDataSource getDataSource() {
    return this.host.getDataSource();
  }
  
  /**
   * Grows the cache to index + 1 and fills each new slot from a resource format given the 1-based
   * number as text. A first call with index 2 creates names from "1", "2" and "3", and later calls
   * return the cached objects.
   */
  public MutableText getDefaultSeriesName(int index) {
    int nBound = this.mutableTexts.getSize();
    if (index >= nBound) {
      this.mutableTexts.setSize(index + 1, true);
      for (int i = nBound; i <= index; i++) {
        String string = ChartResources.getResources(getGroup()).formatString(1073741824, String.valueOf(i + 1));
        MutableText mutableText = new MutableText(string);
        this.mutableTexts.setObject(i, mutableText);
      } 
    } 
    return (MutableText)this.mutableTexts.getObject(index);
  }
  
  /**
   * Fills new slots with 1-based numbers, so index 4 on an empty cache creates values 1 through 5.
   */
  public CellValue getDefaultValue(int index) {
    int nBound = this.cellValues.getSize();
    if (index >= nBound) {
      this.cellValues.setSize(index + 1, true);
      for (int i = nBound; i <= index; i++) {
        CellValue value = new CellValue();
        value.setValue((i + 1));
        this.cellValues.setObject(i, value);
      } 
    } 
    return (CellValue)this.cellValues.getObject(index);
  }
  
  public DrawingShapes getDrawing() {
    return getDrawingImpl().getAPI();
  }
  
  public UndoableSource getUndoableObject() {
    return null;
  }
  
  public DrawingGroup getDrawingGroup() {
    // A chart without a host has no drawing group.
    return this.host != null ? this.host.getDrawingGroupImpl() : null;
  }
  
  /**
   * Creates the drawing only once and only with a host present, registers it with the host's
   * group, then calls the onDrawingCreated hook. Without a host it returns the current field,
   * which may be null.
   */
  public ShapeContainer getDrawingImpl() {
    if (this.host != null && this.m_drawing == null) {
      DrawingGroup group = this.host.getDrawingGroupImpl();
      this.m_drawing = createDrawing(group);
      group.addDrawing(this.m_drawing);
      onDrawingCreated();
    } 
    return this.m_drawing;
  }
  
  public ExtendedFeatures getExtendedFeatures() {
    return this.m_xFeatures;
  }
  
  /**
   * Collects fonts from label, title, legend and plot into a sorted list compared by index, with
   * duplicates refused, so a font used twice appears once.
   */
  public ObjectArray2 getFonts() {
    SortedList fonts = new SortedList(Font.class);
    CollatorOptions comparer = new CollatorOptions(getGroup());
    comparer.setCompareIndex();
    fonts.setSorted(true, false, comparer);
    fonts.setAllowDuplicates(false);
    this.m_label.collectFonts(fonts);
    this.m_title.collectFonts(fonts);
    this.m_legend.collectFonts(fonts);
    this.m_plot.renderAll(fonts);
    return fonts;
  }
  
  /**
   * The label writes its settings first and then the validated plot adds its own, so the plot's
   * values win where both set a field.
   */
  public SeriesFormat getFormat() {
    SeriesFormat format = new SeriesFormat(this);
    this.m_label.applyFormat(format);
    validatedPlot().saveFormat(format);
    format.numberFormat.setAllUsed(false);
    format.alignFormat.setAllUsed(false);
    return format;
  }
  
  @Override
  public SharedContext getGroup() {
    return this.host.getGroup();
  }
  
  public AbstractLabel getLabel() {
    return this.m_label;
  }
  
  public Legend getLegend() {
    return this.m_legend;
  }
  
  /**
   * The API getters run validateData first so callers see the legend synced with the source;
   * getLegend returns it as it is.
   */
  public Legend getLegendAPI() {
    validateData();
    return this.m_legend;
  }
  
  /**
   * Counts every series, visible or not, and returns 0 when the source has none.
   */
  public int getMaxDataPointCount() {
    ChartDataSource source = getDataSource();
    int maxPoints = 0;
    int n = source.getSeriesCount();
    while (n-- > 0) {
      int points = source.getDataPointCount(n);
      maxPoints = Math.max(maxPoints, points);
    } 
    return maxPoints;
  }
  
  /**
   * validateData uses this per-series limit: 4000 points in 3D, 32000 otherwise.
   */
  public int getMaxDataPointCountAllowed() {
    return do3Dimensional() ? 4000 : 32000;
  }
  
  public ChartHost getModelSource() {
    return this.host;
  }
  
  public ExcelPalette getPalette() {
    return getModelSource().getPalette();
  }
  
  public Plot getPlot() {
    return this.m_plot;
  }
  
  public Plot getPlotAPI() {
    return validatedPlot();
  }
  
  public PrintSettings getPrintInfo() {
    return this.m_printInfo;
  }
  
  public LabelFieldStore getPivotGraph() {
    return getPivotGraphImpl();
  }
  
  public LabelFieldStore getPivotGraphImpl() {
    return this.pivotGraphStore;
  }
  
  public ChartDataSeries getPivotGraphSource() {
    return this.host.getPivotGraphSource();
  }
  
  public String getRscString(int id) {
    return ChartResources.getResources(getGroup()).getString(id);
  }
  
  /**
   * Valid indexes run from 0 to the validated plot's series count minus one, and the index is
   * looked up with getSeriesFromID.
   */
  public Series getSeriesAPI(int seriesIndex) throws SheetException {
    Plot plot = validatedPlot();
    if (seriesIndex >= 0 && seriesIndex < plot.getSeriesCount())
      return plot.getSeriesFromID(seriesIndex); 
    throw new StringException();
  }
  
  public FormulaLabel getTitle() {
    return this.m_title;
  }
  
  public FormulaLabel getTitleAPI() {
    validateData();
    return this.m_title;
  }
  
  public Frame2 getTwipsCoordinates() {
    return this.m_twipsCoordinates;
  }
  
  public boolean hasDrawing() {
    return (this.m_drawing != null);
  }
  
  public void init(boolean bPrintInfo) {
    init(bPrintInfo, (short)0);
  }
  
  /**
   * Resets to defaults for the given type and flags both data and fonts for refresh, without
   * touching host, listeners, drawing or frame. Print settings are reset only when requested,
   * because that reads locale info from the group.
   */
  public void init(boolean bPrintInfo, short chartType) {
    this.m_bDataSourceNeedsValidated = true;
    this.dirty = true;
    this.m_bAntiAliasing = false;
    this.m_bOnScreenPaint = false;
    this.chartType = chartType;
    this.m_xFeatures.init();
    this.m_label.init(true, false);
    this.m_plot.resetToDefaults();
    this.m_legend.applyDefaults();
    this.m_title.init(true, true);
    if (bPrintInfo)
      this.m_printInfo.init(getGroup().getBasicLocaleInfo()); 
    setDefaultBackDrop();
    // Cached axis grids depend on the old data and type, so they are discarded.
    clearAxisCaches();
  }
  
  public void invalidate(boolean bUpdateSeriesPoints) {
    // 1536 is 0x600; with bUpdateSeriesPoints it becomes 0xE00, which is 3584, the same kind
    // invalidateData passes to fireDataChanged.
    int kind = 1536;
    if (bUpdateSeriesPoints)
      kind |= 0x800; 
    fireChartChanged(kind);
  }
  
  public void invalidateData() {
    this.m_bDataSourceNeedsValidated = true;
    fireDataChanged(3584);
  }
  
  /**
   * Setting dirty lets the next refreshFonts rescale even though the frame size is unchanged.
   */
  public void invalidateFontScale() {
    this.dirty = true;
    fireChartChanged(1536);
  }
  
  public boolean isAllowSelections() {
    return this.allowSelections;
  }
  
  public boolean isAntialiasing() {
    return this.m_bAntiAliasing;
  }
  
  /**
   * A pivot graph always counts as auto layout. Otherwise legend and title must both be
   * auto-placed and the plot must report a valid layout.
   */
  public boolean isAutoLayout() {
    return (isPivotGraph() || (this.m_legend.m_location
      .isAuto() && this.m_title.m_location
      .isAuto() && this.m_plot
      .hasValidLayout()));
  }
  
  public boolean isOnScreenPainting() {
    return this.m_bOnScreenPaint;
  }
  
  public boolean isPivotGraph() {
    return this.host.isPivotGraph();
  }
  
  public boolean isPivotFieldsDisplayed() {
    // Field buttons show only on a pivot graph whose source does not hide them.
    return (isPivotGraph() && !getPivotGraphSource().isHideFieldButtons());
  }
  
  /**
   * The type predicates compare chartType with fixed codes set by init, chartWizard and the
   * setChartType methods.
   */
  public final boolean isArea() {
    return (this.chartType == 2);
  }
  
  public final boolean isAreaOrStep() {
    return (isArea() || this.chartType == 3);
  }
  
  public final boolean isBar() {
    return (this.chartType == 4);
  }
  
  public final boolean isBopPop() {
    return (this.chartType == 10);
  }
  
  public final boolean isBubble() {
    return (this.chartType == 9);
  }
  
  public final boolean isColumnOrBar() {
    return (this.chartType == 0 || this.chartType == 4);
  }
  
  public final boolean isCombination() {
    return (this.chartType == 5);
  }
  
  public final boolean isDoughnut() {
    return (this.chartType == 7);
  }
  
  public final boolean isLine() {
    return (this.chartType == 1);
  }
  
  public final boolean isPie() {
    return (this.chartType == 6);
  }
  
  public final boolean isRadar() {
    return (this.chartType == 11);
  }
  
  public final boolean isRadarArea() {
    return (this.chartType == 12);
  }
  
  public final boolean isSurface() {
    return (this.chartType == 13);
  }
  
  /**
   * Decided by the first x axis only.
   */
  public final boolean isXValueScale() {
    return this.m_plot.getXAxisImpl(0).isValueScale();
  }
  
  public DrawingClient makeDrawingClipboardInstance(ShapeContainer drawing, CopyContext context) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * There are 15 twips to a pixel, and the integer division truncates, so 1500 twips become 100
   * pixels and 1514 also become 100.
   */
  public void modelCoordinatesToPixels(Frame2 modelCoordinates, Frame2 pixelCoordinates) {
    modelCoordinatesToTwips(modelCoordinates, pixelCoordinates);
    pixelCoordinates.x /= 15;
    pixelCoordinates.y /= 15;
    pixelCoordinates.width /= 15;
    pixelCoordinates.height /= 15;
  }
  
  /**
   * Adding 2000 rounds to the nearest unit of the 4000 scale. With x = 1000 and a measured width
   * of 8000, (8000000 + 2000) / 4000 = 2000, plus the 72 margin gives 2072. Width and height are
   * not offset by the margin.
   */
  public void modelCoordinatesToTwips(Frame2 modelCoordinates, Frame2 twipsCoordinates) {
    Point3 twipsSize = getTwipsSize();
    measureTwips(twipsSize);
    int w = twipsSize.x;
    int h = twipsSize.y;
    twipsCoordinates.x = 72 + (modelCoordinates.x * w + 2000) / 4000;
    twipsCoordinates.y = 72 + (modelCoordinates.y * h + 2000) / 4000;
    twipsCoordinates.width = (modelCoordinates.width * w + 2000) / 4000;
    twipsCoordinates.height = (modelCoordinates.height * h + 2000) / 4000;
  }
  
  /**
   * Makes sure data and legend are current before saving.
   */
  public void prepareForFile() {
    validateData();
    this.m_legend.validate();
  }
  
  /**
   * Dropping the notifier with the last listener means a new one is built when a listener is added
   * again.
   */
  public void removeChartListener(ChartListener listener) {
    if (this.chartListeners != null) {
      this.chartListeners.removeElement(listener);
      if (this.chartListeners.size() < 1) {
        this.chartListeners = null;
        this.notifier = null;
      } 
    } 
  }
  
  public void removeViewListener(ChartViewListener viewListener) {
    if (this.viewListeners != null) {
      this.viewListeners.removeElement(viewListener);
      if (this.viewListeners.size() < 1)
        this.viewListeners = null; 
    } 
  }
  
  public void setAllowFontScale(boolean allow) {
    this.allowFontScale = allow;
  }
  
  public void setAllowSelections(boolean allow) {
    this.allowSelections = allow;
  }
  
  /**
   * Acts only on an actual change. On a pivot graph isAutoLayout is always true, so only a request
   * to turn auto layout off goes through.
   */
  public void setAutoLayout(boolean bAutoLayout) {
    if (isAutoLayout() != bAutoLayout) {
      this.m_plot.setLocationAndAxes(bAutoLayout);
      this.m_legend.setLocationLock(bAutoLayout);
      this.m_title.m_location.setAuto(bAutoLayout);
      invalidate(false);
    } 
  }
  
  /**
   * Does nothing when the type is unchanged. With bUpdateData it validates first and records
   * whether the plot used the default format before the type changes, so that format is reapplied
   * for the new type. It also flags the data, turns on varied colours for types without axes and
   * fires. Without bUpdateData only the type and formatting change, and no event fires.
   */
  public void setChartType(short chartType, boolean bUpdateData, boolean bKeepFormat3D) {
    if (this.chartType != chartType) {
      short oldChartType = this.chartType;
      if (bUpdateData) {
        validateData();
        boolean bDefaultFormat = this.m_plot.isDefaultFormat();
        this.chartType = chartType;
        if (bDefaultFormat)
          this.m_plot.applyDefaultFormat(); 
        this.m_plot.applyFormatting(oldChartType, chartType, bUpdateData, bKeepFormat3D);
        this.m_bDataSourceNeedsValidated = true;
        this.m_plot.setVaryColors(!usesAxes());
        invalidate(true);
      } else {
        this.chartType = chartType;
        this.m_plot.applyFormatting(oldChartType, chartType, bUpdateData, bKeepFormat3D);
      } 
    } 
  }
  
  /**
   * Sets the raw code only: no formatting, validation or event.
   */
  public void setChartType(short chartType) {
    this.chartType = chartType;
  }
  
  /**
   * Re-inits the label and gives its outline a line weight of 15.
   */
  public void setDefaultBackDrop() {
    this.m_label.init(false, false);
    this.m_label.m_line.setWeight(15);
  }
  
  /**
   * Creates the drawing if it is missing. Each shape's client anchor must be a ResizableRect.
   */
  public void fixupDrawingScale(double scaleX, double scaleY) {
    ShapeContainer drawing = getDrawingImpl();
    int n = drawing.getShapeCount();
    while (n-- > 0) {
      ResizableRect rect = (ResizableRect)drawing.getShapeImpl(n).getClientAnchor();
      rect.fixup(scaleX, scaleY);
    } 
  }
  
  /**
   * Marks the data table font as used as well, when one is set.
   */
  public void setFontsAsUsed() {
    this.m_label.markFontUsed();
    this.m_title.markFontUsed();
    this.m_legend.markFontUsed();
    this.m_plot.finishUpdate();
    if (this.dTableFont != null)
      this.dTableFont.setUsed(); 
  }
  
  /**
   * Values are turned into indexes once, then read by the label and then the plot, and a change
   * fires without series-point updating.
   */
  public void setFormat(SeriesFormat format) throws SheetException {
    SeriesFormat sharedFormat = format;
    sharedFormat.values2Indexes();
    this.m_label.readFormat(sharedFormat);
    this.m_plot.restoreFormat(sharedFormat);
    invalidate(false);
  }
  
  public void setModelSource(ChartHost source) {
    this.host = source;
  }
  
  /**
   * The size changes only if the host allows resizing, but refreshFonts runs either way and
   * rescales if fonts were already dirty.
   */
  public void setTwipsDimensions(int width, int height) {
    resizeTwips(width, height, this.host.isResizable());
  }
  
  public void setTwipsDimensionsDefault() {
    resizeTwips(13600, 9300, true);
  }
  
  /**
   * 3D applies to column, bar, area, step, line, pie and surface types.
   */
  public boolean uses3Dimensional() {
    return (isColumnOrBar() || isAreaOrStep() || isLine() || isPie() || isSurface());
  }
  
  public boolean uses3DAutoScaling() {
    return usesAxes();
  }
  
  /**
   * Clustering needs a column or bar chart on a category x axis with no stacking on the primary
   * axes.
   */
  public boolean uses3DClustering() {
    return (isColumnOrBar() && !isXValueScale() && !this.m_plot.getPrimaryAxes().doStack());
  }
  
  public boolean uses3DPerspective() {
    return (usesAxes() && !isBar());
  }
  
  /**
   * Only doughnut, pie and the type-10 bar-of-pie chart have no axes; radar types count as having
   * axes, but polar ones.
   */
  public final boolean usesAxes() {
    return (!isDoughnut() && !isPie() && !isBopPop());
  }
  
  public final boolean usesAxesCartesian() {
    return (usesAxes() && !usesAxesPolar());
  }
  
  public final boolean usesAxesPolar() {
    return (isRadar() || isRadarArea());
  }
  
  /**
   * Applies only to a single-level category x axis. A combination qualifies when every group is
   * area or line; other charts only when area, line or surface.
   */
  public boolean usesCrossBetween() {
    if (!isXValueScale() && !this.m_plot.getXAxisImpl(0).m_scale.isMultipleLevels()) {
      if (isCombination())
        return this.m_plot.allAreaOrLine(); 
      return (isArea() || isLine() || isSurface());
    } 
    return false;
  }
  
  public boolean usesDataLabelLines() {
    return !usesAxes();
  }
  
  public boolean usesMultipleAxes() {
    return (usesAxes() && !do3Dimensional());
  }
  
  /**
   * Applies to the axis chart types listed unless the chart is 3D with perspective.
   */
  public boolean usesMultipleLevelAxisLabels() {
    return ((isColumnOrBar() || isAreaOrStep() || isLine() || isCombination()) && (!do3Dimensional() || !this.m_plot.m_threed.doUsePerspective()));
  }
  
  public boolean usesScaleType() {
    return (isColumnOrBar() || isAreaOrStep() || isLine() || isCombination());
  }
  
  public final boolean usesSizeValues() {
    return isBubble();
  }
  
  /**
   * Works only when flagged, and otherwise returns the cached state. The flag is cleared after the
   * source validates, so an exception there leaves it set for the next try. Only state 1 syncs the
   * plot, legend and title and sets up or removes the pivot store.
   */
  public short validateData() {
    if (this.m_bDataSourceNeedsValidated) {
      ChartDataSource source = getDataSource();
      source.validateData();
      this.m_bDataSourceNeedsValidated = false;
      int totalSeries = source.getSeriesCount();
      int visibleSeries = 0;
      int nTotalPoints = 0;
      int nMaxPoints = 0;
      int s = totalSeries;
      while (s-- > 0) {
        if (source.isDataSeriesVisible(s))
          visibleSeries++; 
      } 
      // Hidden series still count toward the 255-series limit and the point totals below;
      // visibility only decides whether anything shows.
      if (visibleSeries < 1) {
        this.dataState = 0;
      } else if (totalSeries > 255) {
        this.dataState = 2;
      } else {
        nMaxPoints = 0;
        nTotalPoints = 0;
        for (int i = totalSeries; i-- > 0; ) {
          int points = source.getDataPointCount(i);
          nMaxPoints = Math.max(nMaxPoints, points);
          nTotalPoints += points;
        } 
        if (nMaxPoints < 1) {
          this.dataState = 0;
        } else if (nMaxPoints > getMaxDataPointCountAllowed() || nTotalPoints > 256000) {
          this.dataState = 2;
        } else {
          this.dataState = 1;
          this.m_plot.syncSeriesWithDataSource();
          this.m_legend.validate();
          this.m_title.updateFormula();
          // The label-field store exists only for pivot graphs; it is cleared and dropped when the
          // host stops being one.
          if (this.host.isPivotGraph()) {
            if (this.pivotGraphStore == null)
              this.pivotGraphStore = new LabelFieldStore(this); 
          } else if (this.pivotGraphStore != null) {
            this.pivotGraphStore.clear();
            this.pivotGraphStore = null;
          } 
        } 
      } 
    } 
    return this.dataState;
  }
  
  private CopyContext copyContext() {
    return ensureContext(null);
  }
  
  /**
   * Accepts null and returns a new context in that case, so callers can pass through whatever they
   * received.
   */
  private CopyContext ensureContext(CopyContext c) {
    if (c == null)
      c = new CopyContext(); 
    return c;
  }
  
  /**
   * Created on first use and then kept.
   */
  SortSettings getPerspective() {
    if (this.sortSettings == null)
      this.sortSettings = new SortSettings(); 
    return this.sortSettings;
  }
  
  /**
   * Runs only when scaling is allowed and the fonts are dirty. Each component rescales its font
   * basis, the plot resets its objects, and only then is dirty cleared.
   */
  void refreshFonts() {
    if (this.allowFontScale && this.dirty) {
      this.m_label.scaleFontBasis();
      this.m_title.scaleFontBasis();
      this.m_legend.scaleFontBasis();
      this.m_plot.resetChartObjects();
      this.dirty = false;
    } 
  }
  
  /**
   * All fire methods follow this shape: with no listeners prepareNotifier returns false, so
   * neither listeners nor the host hear about the change. The shared notifier's kind is
   * overwritten on every fire.
   */
  void fireChartChanged(int kind) {
    if (prepareNotifier(kind)) {
      int n = getChartListenerCount();
      for (int i = 0; i < n; i++)
        getChartListener(i).chartChanged(this.notifier); 
      notifyModified();
    } 
  }
  
  void fireAxisChanged(int kind) {
    if (prepareNotifier(kind)) {
      int n = getChartListenerCount();
      for (int i = 0; i < n; i++)
        getChartListener(i).axisChanged(this.notifier); 
      notifyModified();
    } 
  }
  
  /**
   * Unlike the other fire methods, this one does not call notifyModified.
   */
  void fireDataChanged(int kind) {
    if (prepareNotifier(kind)) {
      int n = getChartListenerCount();
      for (int i = 0; i < n; i++)
        getChartListener(i).dataChanged(this.notifier); 
    } 
  }
  
  /**
   * Hook called once after getDrawingImpl creates and registers the drawing; empty here.
   */
  void onDrawingCreated() {}
  
  void fireLegendChanged(int kind) {
    if (prepareNotifier(kind)) {
      int n = getChartListenerCount();
      for (int i = 0; i < n; i++)
        getChartListener(i).legendChanged(this.notifier); 
      notifyModified();
    } 
  }
  
  /**
   * Listeners hear modified before the host does, and the host must be set.
   */
  void notifyModified() {
    int n = getChartListenerCount();
    for (int i = 0; i < n; i++)
      getChartListener(i).modified(); 
    this.host.modified();
  }
  
  void firePlotChanged(int kind) {
    if (prepareNotifier(kind)) {
      int n = getChartListenerCount();
      for (int i = 0; i < n; i++)
        getChartListener(i).plotChanged(this.notifier); 
      notifyModified();
    } 
  }
  
  /**
   * The point indexes are written into the shared notifier before dispatch, so they stay valid
   * only until the next fire.
   */
  void firePointChanged(int kind, int seriesIndex, int pointIndex) {
    if (prepareNotifier(kind)) {
      this.notifier.setPoint(seriesIndex, pointIndex);
      int n = getChartListenerCount();
      for (int i = 0; i < n; i++)
        getChartListener(i).dataPointChanged(this.notifier); 
      notifyModified();
    } 
  }
  
  /**
   * The series index is written into the shared notifier before dispatch.
   */
  void fireSeriesChanged(int kind, int seriesIndex) {
    if (prepareNotifier(kind)) {
      this.notifier.setSeries(seriesIndex);
      int n = getChartListenerCount();
      for (int i = 0; i < n; i++)
        getChartListener(i).seriesChanged(this.notifier); 
      notifyModified();
    } 
  }
  
  void fireTitleChanged(int kind) {
    if (prepareNotifier(kind)) {
      int n = getChartListenerCount();
      for (int i = 0; i < n; i++)
        getChartListener(i).titleChanged(this.notifier); 
      notifyModified();
    } 
  }
  
  /**
   * Looks up the format string by resource id, then fills it with v.
   */
  String formatResource(int errorType, int resourceId, String v) {
    ChartResources resources = ChartResources.getResources(getGroup());
    String format = resources.getString(resourceId);
    return resources.formatString(errorType, format, v);
  }
  
    String formatText(int errorType, String format, String v) {
    return (ChartResources.getResources(getGroup())).formatString(errorType, format, v);
  }
  
  /**
   * Returns the same buffer each time, emptied, so a caller must finish with it before the next
   * take; takeTextScratch gives a second, independent buffer.
   */
  FormatBuffer takeFormattedText() {
    if (this.formattedBuffer == null)
      this.formattedBuffer = new FormatBuffer(); 
    this.formattedBuffer.clear();
    return this.formattedBuffer;
  }
  
  FormatBuffer takeTextScratch() {
    if (this.textScratch == null)
      this.textScratch = new FormatBuffer(); 
    this.textScratch.clear();
    return this.textScratch;
  }
  
  ObjectArray2 getSeriesCache() {
    if (this.seriesCache == null)
      this.seriesCache = new ObjectArray2(Series.class); 
    return this.seriesCache;
  }
  
  ObjectArray2 getSeriesFormats() {
    if (this.seriesPoints == null)
      this.seriesPoints = new ObjectArray2(SeriesPoint.class); 
    return this.seriesPoints;
  }
  
  ObjectArray2 getErrorBars() {
    if (this.errorBars == null)
      this.errorBars = new ObjectArray2(ErrorBar.class); 
    return this.errorBars;
  }
  
  ObjectArray2 getPlotGroups() {
    if (this.plotGroups == null)
      this.plotGroups = new ObjectArray2(BarChartGroup.class); 
    return this.plotGroups;
  }
  
  /**
   * Every call returns the same cell holding the latest value.
   */
  CellValue getNumberCell(double value) {
    if (this.numberCell == null)
      this.numberCell = new CellValue(); 
    this.numberCell.setValue(value);
    return this.numberCell;
  }
  
  /**
   * Parsed from getValueFormat on first use with the group's parser.
   */
  NumberFormatSpec getNumberFormat() {
    if (this.numberFormat == null) {
      String format = getValueFormat();
      this.numberFormat = parseNumberFormat(format, getGroup());
    } 
    return this.numberFormat;
  }
  
  String getValueFormat() {
    return getGroup().getExtendedLocaleInfo().m_valueFormats[9];
  }
  
  // measures the chart size without its 72-twip margin
  void measureTwips(Point3 dimensions) {
    // The shrink and grow must stay paired so that m_twipsCoordinates is left as it was; the
    // result goes into the caller's point, usually the shared twipsSize.
    shrinkByMargin();
    dimensions.x = this.m_twipsCoordinates.width;
    dimensions.y = this.m_twipsCoordinates.height;
    growByMargin();
  }
  
  /**
   * Shared scratch point; its values are replaced by the next measureTwips.
   */
  Point3 getTwipsSize() {
    if (this.twipsSize == null)
      this.twipsSize = new Point3(); 
    return this.twipsSize;
  }
  
  /**
   * Validating first ensures callers get a plot synced with the source.
   */
  Plot validatedPlot() {
    validateData();
    return this.m_plot;
  }
  
  /**
   * A null value gives an empty result. A null format uses the cell's own formatting. A failed
   * format also clears the result, and the length is capped at 255 characters.
   */
  FormatBuffer formatValue(CellValue value, NumberFormatSpec format, FormatBuffer result) {
    boolean bFormatted;
    if (value == null) {
      bFormatted = false;
    } else {
      SharedContext group = getGroup();
      if (format == null) {
        bFormatted = value.getFormattedText(result, group);
      } else {
        bFormatted = format.format(group, value, result);
      } 
    } 
    if (!bFormatted)
      result.clear(); 
    result.m_nLength = Math.min(result.m_nLength, 255);
    return result;
  }
  
  /**
   * Axes run reversed and the legend sits left by default when the locale writes right to left.
   */
  boolean isRightToLeft() {
    // Reads the JVM default locale, not the group's UI locale.
    return !java.awt.ComponentOrientation.getOrientation(java.util.Locale.getDefault()).isLeftToRight();
  }
  
  /**
   * True when the UI locale's family is 4 according to LocaleUtils.
   */
  boolean isSymbolFamily() {
    SharedContext group = getGroup();
    int uilocaleid = group.getUILocale();
    return (LocaleUtils.getFamily(uilocaleid) == 4);
  }
  
  static NumberFormatSpec parseNumberFormat(String code, SharedContext group) {
    NumberFormatSpec format = new NumberFormatSpec(0, false);
    parseFormatInto(format, group, code);
    return format;
  }
  
  /**
   * The parser is borrowed from the group and handed back with release after parsing.
   */
  static void parseFormatInto(NumberFormatSpec target, SharedContext group, String code) {
    StringParser parser = group.getStringParser(code);
    if (target.parse(group, parser, null, 
        LocaleUtils.getBasicLocaleInfo(group, 1610612736)));
    group.release(parser);
  }
  
  /**
   * Truncates toward zero and rounds up only above one half: 2.6 gives 3, 2.5 gives 2, and -2.7
   * gives -2.
   */
  static int roundToInt(double value) {
    int result = (int)value;
    if (value - result > 0.5D)
      result++; 
    return result;
  }
  
  /**
   * Marks fonts dirty only for an allowed, real change of size, then lets refreshFonts decide
   * whether to rescale.
   */
  private void resizeTwips(int width, int height, boolean bResize) {
    if (bResize && (
      width != this.m_twipsCoordinates.width || height != this.m_twipsCoordinates.height)) {
      this.m_twipsCoordinates.setSize(width, height);
      this.dirty = true;
    } 
    refreshFonts();
  }
  
  /**
   * Creates the notifier lazily and sets its kind; returns false with no listeners, so callers
   * skip dispatch.
   */
  private boolean prepareNotifier(int kind) {
    if (getChartListenerCount() > 0) {
      if (this.notifier == null)
        this.notifier = new ChartChange(this); 
      this.notifier.setKind(kind);
      return true;
    } 
    return false;
  }
  
  /**
   * Negative growth shrinks the frame by the 72-twip margin; growByMargin undoes it exactly.
   */
  private void shrinkByMargin() {
    this.m_twipsCoordinates.grow(-72, -72);
  }
  
  private void growByMargin() {
    this.m_twipsCoordinates.grow(72, 72);
  }
  
  /**
   * Caches are kept while the plot has any trend line and cleared otherwise.
   */
  void refreshAxisCaches() {
    if (this.m_plot.getTrendLineCountTotal() == 0)
      clearAxisCaches(); 
  }
  
  /**
   * Assumes all six slots are filled, which getAxisCaches guarantees when it creates the array.
   */
  void clearAxisCaches() {
    if (this.cellGrids != null) {
      for (int i = 0; i < 6; i++) {
        this.cellGrids[i].clear();
        this.cellGrids[i] = null;
      } 
      this.cellGrids = null;
    } 
  }
  
  CellGrid[] getAxisCaches() {
    if (this.cellGrids == null) {
      this.cellGrids = new CellGrid[6];
      for (int i = 0; i < 6; i++)
        this.cellGrids[i] = new CellGrid(); 
    } 
    return this.cellGrids;
  }
  
  /**
   * These checks never throw here, so new shapes, selections and changes are all allowed.
   */
  public void checkAllowNewShapes() throws EncryptionException {}
  
  public void checkAllowSelection(ShapeImpl shape, short dragOperation) throws EncryptionException {}
  
  public void checkAllowChanges(ShapeImpl shape) throws EncryptionException {}
  
  /**
   * Charts supply no client text box.
   */
  public TextObject createClientTextbox() {
    return null;
  }
  
  /**
   * The plain form makes a ShapeDrawing; the form with a shape count and sink makes a
   * ShapeContainer for recovery input.
   */
  public ShapeContainer createDrawing(DrawingGroup group) {
    return new ShapeDrawing(this, group);
  }
  
  public ShapeContainer createDrawing(DrawingGroup group, int shapeCount, FileRecoverable sink) {
    return new ShapeContainer(this, group, shapeCount, sink);
  }
  
  public ShapeFormat createShapeFormat(DrawingGroup root) {
    return new ShapeFormat(root);
  }
  
  /**
   * Points become twips times 20, lose the 72 margin and scale to 4000 with rounding. Left 100
   * points is 2000 twips, minus 72 gives 1928, and with width 8000, (7712000 + 4000) / 8000 = 964.
   */
  public Boundable getClientAnchor(long left, long top, long right, long bottom) {
    ResizableRect bounds = new ResizableRect();
    Point3 twipsSize = getTwipsSize();
    measureTwips(twipsSize);
    int modelWidth = twipsSize.x;
    int modelHeight = twipsSize.y;
    left *= 20L;
    top *= 20L;
    right *= 20L;
    bottom *= 20L;
    bounds.left = (((int)left - 72) * 4000 + modelWidth / 2) / modelWidth;
    bounds.top = (((int)top - 72) * 4000 + modelHeight / 2) / modelHeight;
    bounds.right = (((int)right - 72) * 4000 + modelWidth / 2) / modelWidth;
    bounds.bottom = (((int)bottom - 72) * 4000 + modelHeight / 2) / modelHeight;
    return bounds;
  }
  
  /**
   * A null anchor gets a new rectangle built from the shape anchor; otherwise the given rectangle
   * is overwritten in place and returned. The anchors must be ResizableRect and SizeLockedItem.
   */
  public Boundable getClientAnchor(Boundable clientAnchor, ShapeAnchor shapeAnchor) {
    if (clientAnchor == null)
      return new ResizableRect((SizeLockedItem)shapeAnchor); 
    ((ResizableRect)clientAnchor).copy((SizeLockedItem)shapeAnchor);
    return clientAnchor;
  }
  
  // 914400 EMUs per inch, 96 pixels per inch
  private long emuToPixels(long value) {
    // Adding 0.5 before the cast rounds non-negative values half up, so 9525 EMUs gives 1 pixel.
    return (long)(value * 96.0D / 914400.0D + 0.5D);
  }
  
  /**
   * Uses the same 96-per-inch scale as the horizontal conversion.
   */
  private long emuToPixelsVertical(long value) {
    return emuToPixels(value);
  }
  
  /**
   * Each edge passes from points to EMUs to pixels, so 72 points give 914400 EMUs and then 96
   * pixels.
   */
  public void getRectPixels(Boundable source, LongRect r) {
    getRectEMUs(source, r);
    // getRectEMUs yields points; 914400 / 72 EMUs per point
    r.top = emuToPixelsVertical(r.top * 914400L / 72L);
    r.bottom = emuToPixelsVertical(r.bottom * 914400L / 72L);
    r.left = emuToPixels(r.left * 914400L / 72L);
    r.right = emuToPixels(r.right * 914400L / 72L);
  }
  
  /**
   * The inverse of getClientAnchor: the margin is added back and twips are divided by 20,
   * truncating. Left 1000 on width 8000 gives 2072 twips, then 103 points.
   */
  public void getRectEMUs(Boundable source, LongRect r) {
    Point3 twipsSize = getTwipsSize();
    measureTwips(twipsSize);
    int modelWidth = twipsSize.x;
    int modelHeight = twipsSize.y;
    ResizableRect bounds = (ResizableRect)source;
    r.left = (72 + (bounds.left * modelWidth + 2000) / 4000) / 20;
    r.top = (72 + (bounds.top * modelHeight + 2000) / 4000) / 20;
    r.right = (72 + (bounds.right * modelWidth + 2000) / 4000) / 20;
    r.bottom = (72 + (bounds.bottom * modelHeight + 2000) / 4000) / 20;
  }
  
  /**
   * Wraps the rectangle in a new SizeLockedItem; the argument must be a ResizableRect.
   */
  public ShapeAnchor getShapeAnchor(Boundable anchor) {
    return new SizeLockedItem((ResizableRect)anchor);
  }
  
  /**
   * The size and rectangle setters and the size getters are empty, so extents and anchors are left
   * unchanged.
   */
  public void getSizePixels(Boundable anchor, EmuSize extent) {}
  
  public void getSizeEMUs(Boundable anchor, EmuSize extent) {}
  
  public FormulaVisitor getUndoClient(PropertiesEdit operation) {
    return this.host.getUndoClient(operation);
  }
  
  /**
   * Shape lifecycle callbacks go to the host unchanged, so a host is required once the drawing
   * exists.
   */
  public void initNewShape(ShapeImpl shape) {
    this.host.initNewShape(shape);
  }
  
  public void onAddShape(ShapeImpl shape) {
    this.host.onAddShape(shape);
  }
  
  public void onDeleteShape(ShapeImpl shape) {
    this.host.onDeleteShape(shape);
  }
  
  public void onGroupShape(ShapeImpl shape) {
    this.host.onGroupShape(shape);
  }
  
  public void onPlacingShape(ShapeImpl shape) {
    this.host.onPlacingShape(shape);
  }
  
  public void onPlacedShape(ShapeImpl shape) {
    this.host.onPlacedShape(shape);
  }
  
  public void onUngroupShape(ShapeImpl shape) {
    this.host.onUngroupShape(shape);
  }
  
  /**
   * Goes through notifyModified, so listeners are told as well as the host.
   */
  public void setModified() {
    notifyModified();
  }
  
  public void setRectPixels(Boundable source, LongRect r) {}
  
  public void setRectEMUs(Boundable source, LongRect r) {}
  
  public void setSizePixels(Boundable anchor, long cx, long cy) {}
  
  public void setSizeEMUs(Boundable anchor, long cx, long cy) {}
  
  /**
   * Undoes modelCoordinatesToTwips with rounding: x 2072 on width 8000 gives (2000 * 4000 + 4000)
   * / 8000 = 1000. Only x and y lose the margin.
   */
  public void twipsToModelCoordinates(Frame2 twipsCoordinates, Frame2 modelCoordinates) {
    Point3 twipsSize = getTwipsSize();
    measureTwips(twipsSize);
    int w = twipsSize.x;
    int h = twipsSize.y;
    modelCoordinates.x = ((twipsCoordinates.x - 72) * 4000 + w / 2) / w;
    modelCoordinates.y = ((twipsCoordinates.y - 72) * 4000 + h / 2) / h;
    modelCoordinates.width = (twipsCoordinates.width * 4000 + w / 2) / w;
    modelCoordinates.height = (twipsCoordinates.height * 4000 + h / 2) / h;
  }

public String  getPivotSourceText() {
  return this.pivotSourceText;
}

/**
 * Setting the text clears any stored pivot range, so only one form is held.
 */
public void  setPivotSourceText(String  pivotSourceText) {
  this.pivotSourceText = pivotSourceText;
  pivotSource = null;
}

public String  getDTableTextText() {
  return this.dTableText;
}

public void  setDTableTextText(String  dTableText) {
  this.dTableText = dTableText;
}

/**
 * Returns the live list, so callers add to or read it directly.
 */
public ArrayList  getDTableBiffs() {
  return this.dTableBiffs;
}

public PivotRange  getPivotSource() {
  return this.pivotSource;
}

/**
 * Setting the range clears the stored text.
 */
public void  setPivotSource(PivotRange  pivotSource) {
  this.pivotSource = pivotSource;
  pivotSourceText = null;
}

public String  getPivotFmtsText() {
  return this.pivotFmtsText;
}

public void  setPivotFmtsText(String  pivotFmtsText) {
  this.pivotFmtsText = pivotFmtsText;
}

public Relation  getUserShapeRel() {
  return this.userShapeRel;
}

public void  setUserShapeRel(Relation  userShapeRel) {
  this.userShapeRel = userShapeRel;
}

/**
 * Returns the live list of user shape pictures.
 */
public ArrayList  getUserShapesPic() {
  return this.userShapesPic;
}

/**
 * Stores the alternate content string as given, without parsing it.
 */
public void  setAlternateContent(String  blob) {
  alternateContent = blob;
}
public String  getAlternateContent() { return alternateContent; }
  
}
