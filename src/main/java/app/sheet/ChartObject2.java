/*
 * A sheet object that hosts a chart: it owns a Chart2 built around itself, a ChartModel data
 * source that is either range data or pivot-graph series data, and an array of the chart's shapes
 * indexed by shape id. Most series and formula accessors forward to the range data through
 * getRangeDataChecked, which throws when the source is pivot data. Fonts, value formats, palette,
 * drawing group and undo support are fetched from the owning sheet's book. The two creating
 * constructors build a fresh range source through initSource, while the copy constructor leaves
 * source unset until sharedCopy clones it. Shape ids come from lastShapeId in initNewShape and are
 * registered in m_shapes by onAddShape.
 */
package app.sheet;

import chart.ChartDataSource;
import chart.ChartHost;
import chart.Chart2;
import chart.ChartWrapper;
import app.drawing.Boundable;
import app.drawing.ClientShape;
import app.drawing.ColorConverter;
import app.drawing.DrawingGroup;
import app.drawing.PropertiesEdit;
import app.drawing.ShapeImpl;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.Frame2;
import sheet.core.CopyContext;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.TypedError;
import sheet.core.ValueComparable;
import workbook.WorkbookResources;

public class ChartObject2 extends SheetObject implements ChartHost
{
	/**
	 * Starts false via initSource and changes only through setSizeWithWindow on a chart sheet;
	 * sharedCopy copies both flags.
	 */
	boolean	sizeWithWindow;
	boolean	plotVisibleValuesOnly;

  //vars
    ChartModel    source;
	/**
	 * Created on first use by getChartModel and reused afterwards.
	 */
	ChartWrapper	chartModel;
	Chart2	    chart;
	/**
	 * Highest shape id handed out or registered so far; because initNewShape pre-increments it,
	 * the first new shape gets id 1.
	 */
	int	lastShapeId;

  //shapes indexed by their id
  public ObjectArray2 m_shapes;

  /* ****************************************************************************
     *
     *  Constructors
     *
     * ****************************************************************************
     */

    public ChartObject2(Sheet a_sheet, Boundable a_rect)
    {
        // Type code 5 is the same code the form control factory uses for charts.
        super(a_sheet, a_sheet.getDrawingImpl(), a_rect, (short) 5, false);
        chart = new Chart2(this);
        lastShapeId = 0;

      //init shapes
        m_shapes = new ObjectArray2(ShapeImpl.class);

      //initialize data source and chart
        initSource();

        // Only this constructor assigns a default name; the stub constructor does not.
        initDefaultName();
    }

    public ChartObject2(Sheet a_sheet, ClientShape.Stub a_stub)
    {
        super(a_sheet, a_stub, (short) 5);
        chart = new Chart2(this);
        lastShapeId = 0;

      //init shapes
        m_shapes = new ObjectArray2(ShapeImpl.class);

      //initialize data source and chart
        initSource();
    }

  /*
     *
     *  Constructor for copying
     *
     */
    protected ChartObject2(ChartObject2 a_source, CopyContext a_copyInfo)
    {
        super(a_source, a_copyInfo);
        chart = new Chart2(this);
        // The source is not built here and stays null until sharedCopy assigns it, so calls that
        // read source fail before then.
        lastShapeId = 0;

      //init shapes
        m_shapes = new ObjectArray2(ShapeImpl.class);
    }

  /**
     *  Create a new instance.
     */
    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext copyInfo)
    {
        return new ChartObject2(this, copyInfo);
    }

  /**
     *  Copies the shared state of another chart object.
     *
     *@param  src_  the object to copy
     *@param  ctx   the copy context
     */
    @Override
    protected void sharedCopy(ValueComparable src_, CopyContext ctx)
    {
      //super
        super.sharedCopy(src_, ctx);

        ChartObject2 src = (ChartObject2)src_;
        // Copy options are derived from the context and the source object's drawing group, and are
        // used for both the data source and the chart.
        CopyOptions copyInfo = CopyOptions.getCopyInfo(ctx, src.m_dg);

      //source
        this.source = (ChartModel)CopyUtil.clone(src.source, copyInfo);

      //chart stuff
        this.chart.copy(src.chart, copyInfo);
        this.plotVisibleValuesOnly = src.plotVisibleValuesOnly;
        this.sizeWithWindow = src.sizeWithWindow;
    }

  /**
    Copies the object <code>obj</code>.

   The source object is locked while copying.

    @param  obj  Object to copy data from.
   */
    public void copy(ChartObject2 obj) throws SheetException
    {
      //lock source
        obj.getLock();
        // The try starts after getLock, so releaseLock runs even when copying throws.
        try {

		Sheet sheet = obj.getSheet();
        ChartObject2 dst = this;

      //prepare copy context
        CopyOptions copyInfo = new CopyOptions(m_sheet, sheet);
        // The color converter sets up the options with the source drawing group first and the
        // destination one second.
        ColorConverter.initCopyInfo(copyInfo, obj.m_dg, dst.m_dg);

      //copy
        dst.copy(obj, copyInfo);


        } finally {
      //release source
        obj.releaseLock();
        }
    }

    public void addSeries() throws TypedError {
		getRangeDataChecked().addSeries();
	}

    public String getAxisTitle(short nAxisGroup, int nIndex) throws FormulaException {
		return source.getAxisTitle(nAxisGroup, nIndex);
	}

    public String getCategoryFormula() throws TypedError {
		return getRangeDataChecked().getCategoryFormula();
	}

    public Chart2 getChart() {
		return chart;
	}

    public ChartWrapper getChartModel() {
		// The wrapper is built over the chart with a null second argument and cached, so
		// getChartType and setChartType share one instance.
		if (chartModel == null)
			chartModel = new ChartWrapper(chart, null);

		return chartModel;
	}

    public short getChartType() {
		return getChartModel().getChartType();
	}

    public String getLinkRange() {
		RangeChartData dataSource = getRangeData();

		// Returns null for pivot data instead of throwing, and isSeriesInRows likewise gives
		// false.
		return (dataSource != null) ? dataSource.getLinkRange(false) : null;
	}

    public String getSeriesName(int nSeriesId) throws ObjectException,
																FormulaException {
			return getRangeDataChecked().getSeriesName(nSeriesId);
		}

    public String getTitle() {
		return source.getTitle();
	}

    public String getSeriesXValueFormula(int nSeriesId)
			throws FormulaException, TypedError {
		return getRangeDataChecked().getSeriesXValueFormula(nSeriesId);
	}

    public String getSeriesYValueFormula(int nSeriesId) throws ObjectException,
																  FormulaException {
			return getRangeDataChecked().getSeriesYValueFormula(nSeriesId);
		}

    public String getSeriesSizeValueFormula(int nSeriesId)
			throws FormulaException, TypedError {
		return getRangeDataChecked().getSeriesSizeValueFormula(nSeriesId);
	}

    public boolean isSeriesInRows() {
		RangeChartData dataSource = getRangeData();

		return dataSource != null && dataSource.isSeriesInRows();
	}

	public void removeSeries(int nSeriesId) throws FormulaException, TypedError
    {
		getRangeDataChecked().removeSeries(nSeriesId);
	}

	public void setAxisTitle(short nAxisGroup, int nIndex, String strTitle)
			throws FormulaException, TypedError {
		// Axis titles and the chart title go straight to the source, so unlike the series methods
		// they work for either source type.
		source.setAxisTitle(nAxisGroup, nIndex, strTitle);
	}

	public void setCategoryFormula(String strFormula)
			throws FormulaException, TypedError {
		getRangeDataChecked().setCategoryFormula(strFormula);
	}

	public void setChartType(short nChartType) throws SheetException {
		getChartModel().setChartType(nChartType);
	}

	public void setLinkRange(String strRange, boolean bSeriesInRows)
			throws ObjectException, FormulaException {
		getRangeDataChecked().setLinkRange(strRange, bSeriesInRows);
	}

	public void setSeriesName(int nSeriesId, String strName)
										throws ObjectException, FormulaException {
			getRangeDataChecked().setSeriesName(nSeriesId, strName);
		}

	public void setTitle(String strTitle) throws FormulaException {
		source.setTitle(strTitle);
	}

	public void setSeriesXValueFormula(int nSeriesId, String strFormula)
										        throws FormulaException, TypedError {
			getRangeDataChecked().setSeriesXValueFormula(nSeriesId, strFormula);
		}

	public void setSeriesYValueFormula(int nSeriesId, String strFormula)
													  throws ObjectException, FormulaException {
			getRangeDataChecked().setSeriesYValueFormula(nSeriesId, strFormula);
		}

	public void setSeriesSizeValueFormula(int nSeriesId, String strFormula)
						throws FormulaException, TypedError {
		getRangeDataChecked().setSeriesSizeValueFormula(nSeriesId, strFormula);
	}

	@Override
	public ResolvableFormula getFormula(int i) {
		return source.getSeriesData(i);
	}

	@Override
	public FormulaHolder getFormulaContainer(int i) {
		return source.getPointFormat(i);
	}

	@Override
	public int getFormulaCount() {
		// The formula count is the source's default index, which bounds the indices passed to
		// getFormula and getFormulaContainer.
		return source.getDefaultIndex();
	}

	@Override
	public app.printing.Font getModel() {
		return chart;
	}

	public ChartDataSeries getPivotData() {
		if (isPivotGraph()) {
			// Pivot is simply the negation of isRangeData, so exactly one of getPivotData and
			// getRangeData returns non-null.
			return (ChartDataSeries)source;
		}
		return null;
	}

	public RangeChartData getRangeData() {
		if (isRangeData())	{
			return (RangeChartData)source;
		}
		return null;
	}

	public RangeChartData getRangeDataChecked() throws ObjectException {
		if (!isRangeData()) {
			// Every series, category and link-range accessor above goes through here, so each
			// fails with eInvalidObject on a pivot chart.
			throw new ObjectException(ObjectException.eInvalidObject);
		}

		return getRangeData();
	}

	public Frame2 getTwipsCoordinates() {
		return chart.getTwipsCoordinates();
	}

	public boolean isRangeData() {
		// Type 0 is range data, matching the case in createSource.
		return source.getType() == 0;
	}

	public boolean isSizeWith() {
		return sizeWithWindow;
	}

	public boolean isXValueScale() {
		return chart.isXValueScale();
	}

	public boolean usesSizeValues() {
		return chart.usesSizeValues();
	}

  public void parseSelection(SelectionModel list) {
		source.handleEvent(list);
	}

	@Override
	public void recalc() {
		source.invalidate();
	}

	@Override
	void initState() {
		source.invalidate();
	}

	public void setDefaults() {
		try {
			// A SheetException from the source is swallowed, so the chart keeps whatever defaults
			// were applied before the failure.
			source.setDefaults();
		} catch (SheetException sheetexception) {
		}
	}

	@Override
	public String getDefaultName(int count) {
		// The count is turned into text and inserted into a format string looked up in the
		// resources of the book's shared context.
		return WorkbookResources.getResources(getGroup())
									.formatString(1073741827, Integer.toString(count));
	}

	public ChartDataSource getDataSource() {
		return source.asUi();
	}

	public Font getDefaultFont() {
		return m_sheet.m_book.getDefaultFont();
	}

	public NumberFormatSpec getDefaultValueFormat() {
		return m_sheet.m_book.getDefaultValueFormat();
	}

	public DrawingGroup getDrawingGroupImpl() {
		return m_sheet.m_book.getDrawingGroupImpl();
	}

	@Override
	public SharedContext getGroup() {
		return m_sheet.m_book.getGroup();
	}

	public ExcelPalette getPalette() {
		return m_sheet.m_book.getPalette();
	}

	public ChartDataSeries getPivotGraphSource() {
		return getPivotData();
	}

	public FormulaVisitor getUndoClient(PropertiesEdit propertiesEdit) {
		return m_sheet.m_book.getUndoClient(propertiesEdit);
	}

	public int getValueFormatCount() {
		return m_sheet.m_book.getValueFormatCount();
	}

	public String[] getValueFormats(int nSystem, NumberFormatSettings nfc) {
		return m_sheet.m_book.getValueFormats(nSystem, nfc);
	}

	public void initNewShape(ShapeImpl shape) {
		ShapeClientData anch = new ShapeClientData(shape);
		// Pre-increment: with lastShapeId at 3 the new shape gets id 4; the shape enters m_shapes
		// only later, when onAddShape runs.
		anch.shapeId = ++lastShapeId;
		shape.m_cd = anch;
	}

  /**
     *  Gets whether this object is in a chart sheet.
     *
     *@return    Returns true if this object is in a chart sheet.
     */
	public boolean isChartSheet()
	{
		return m_sheet.isChartSheet();
	}

	public boolean isDrawingClient() {
		return true;
	}

	public boolean isPlotVisibleValuesOnly() {
		return plotVisibleValuesOnly;
	}

	public boolean isPivotGraph() {
		return !isRangeData();
	}

	public boolean isResizable() {
		// Outside a chart sheet this is always true; on a chart sheet only while the chart sizes
		// with the window.
		return !isChartSheet() || isSizeWithWindow();
	}

	public boolean isSizeWithWindow() {
		return sizeWithWindow;
	}

  /*
   * Formatting ******************************************************************************
   */
	public Font makeFont(Font font) {
		return m_sheet.m_book.newFont(font);
	}

	public NumberFormatSpec makeValueFormat(NumberFormatSpec valueFormatSpec) {
		return m_sheet.m_book.newValueFormat(valueFormatSpec);
	}

	public void modified() {
		m_dg.setModified();
	}

	public void onAddShape(ShapeImpl shape) {
		ShapeClientData anch =shape.m_cd;
		// The array grows to id + 1 so index id exists, e.g. id 7 needs size 8.
		m_shapes.growSize(anch.shapeId + 1);
		m_shapes.setObject(anch.shapeId, shape);
		// Raising lastShapeId for a shape added with a higher id keeps later initNewShape ids from
		// colliding with it.
		if (anch.shapeId > lastShapeId) {
			lastShapeId = anch.shapeId;
		}
	}

	public void onDeleteShape(ShapeImpl shape) {
		ShapeClientData anch =shape.m_cd;
		// Only the slot is cleared; lastShapeId is not lowered, so the deleted id is not handed
		// out again.
		m_shapes.setObject(anch.shapeId, null);
	}

	/**
	 * Grouping, ungrouping and placing need no bookkeeping here and are left empty.
	 */
	public void onGroupShape(ShapeImpl shapeimpl) {
	}

	public void onPlacedShape(ShapeImpl shapeimpl) {
	}

	public void onPlacingShape(ShapeImpl shapeimpl) {
	}

	public void onUngroupShape(ShapeImpl shapeimpl) {
	}

	public void setDataSource(ChartDataSource chartdatasource) {
		// Only a different source object invalidates the chart data; the argument must be a
		// ChartModel or the cast throws ClassCastException.
		if (source != chartdatasource) {
			source = (ChartModel)chartdatasource;
			chart.invalidateData();
		}
	}

	public void setPlotVisibleValuesOnly(boolean flag) {
		// The source is invalidated only on an actual change.
		if (plotVisibleValuesOnly != flag) {
			plotVisibleValuesOnly = flag;
			source.invalidate();
		}
	}

	public void setSizeWithWindow(boolean flag) {
		// Ignored outside a chart sheet or when the flag is unchanged.
		if (isChartSheet() && sizeWithWindow != flag) {
			sizeWithWindow = flag;
			if (!flag) {
				// Turning sizing off resets the chart's twips dimensions to their defaults before
				// the chart sheet is reinitialised.
				chart.setTwipsDimensionsDefault();
			}

			m_sheet.initChartSheet();
			// The book is notified with this sheet's number so that listeners pick up the new
			// chart-sheet layout.
			m_sheet.m_book.notifyModified(8, 128,
                                    m_sheet.getSheetNumber(), 0x40000000, 32768, m_sheet.getSheetNumber(), -2, -2);
		}
	}

	@Override
	public void setFontsAsUsed() {
		chart.setFontsAsUsed();
	}

	/*
   * Implementation ***********************************************************************************
   */
	// type 1 is pivot graph data, anything else range data
	private ChartModel createSource(short type) {
		switch (type) {
		case 0:
			return new RangeChartData(this);

		case 1:
			return new ChartDataSeries(this);
		}
		return new RangeChartData(this);
	}

	private void initSource() {
		// New charts always start with range data; the source is assigned before chart.init runs.
		source = createSource((short) 0);
		chart.init(true);
		plotVisibleValuesOnly = true;
		sizeWithWindow = false;
	}

	/**
	 * Stored and returned as is; nothing else in this class reads it.
	 */
	private int style = 0;
	public void setStyle(int style) {
		this.style = style;
	}
	public int getStyle() {
		return style;
	}
};
