/*
 * Reads one chart part of an OOXML package into an existing chart object and its RangeChartData by
 * walking the DOM from the top. Parse loads the part. readChartDocument then takes the style,
 * pivot source, alternate content, chart body, print settings and chart-wide text and frame
 * format, and readUserShapes follows the userShapes relation to collect embedded pictures. The
 * plot area is read in one pass in document order: each chart-group element registers its c:axId
 * values in axisById, and the axis elements that follow look those ids up, so groups must come
 * before the axes they use. Series data is not stored on the series itself; it goes to chartBook
 * as formulas, texts or literal grids keyed by series index and data kind. The instance fields are
 * filled during one Parse call and are never reset, so reusing an instance carries its state into
 * the next chart.
 */
package app.sheet;

import chart.AbstractLabel;
import chart.AxisGroup2;
import chart.Axis;
import chart.BarChartGroup;
import chart.CategoryAxis;
import chart.CategoryAxis2;
import chart.ChartAxis;
import chart.ChartFormat;
import chart.Series;
import chart.ChartWrapper;
import chart.DataLabel;
import chart.Legend;
import chart.DateAxis;
import chart.ErrorBar;
import chart.FormulaLabel;
import chart.Location;
import chart.LegendEntry;
import chart.Marker;
import chart.NumericAxis;
import chart.Plot;
import chart.PrintSettings;
import chart.SeriesPoint;
import chart.ShapeFormat;
import chart.StockBar;
import chart.TrendLine;
import chart.View3DOptions;

import ooxml.opc.DomUtil;
import ooxml.opc.Package;
import ooxml.opc.Relation;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.StringParser;

import app.drawing.ShapeProperties;
import app.richtext.FillFormat;
import app.richtext.LineFormat;

import color.ColorReader;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Callers construct the reader with the no-arg constructor and then call Parse, which sets every
 * collaborator field before any reading starts.
 */
public class ChartXmlReader {

	/**
	 * The chart's data source, taken from pivot.getDataSource() in readChartDocument; it receives
	 * the title, series formulas and texts, literal value grids and axis titles, and it commits
	 * them in updateData at the end of readPlotArea.
	 */
	RangeChartData chartBook;
	ChartWrapper chartWrapper;
	
	/**
	 * Series slots indexed by their c:order value. A series without a usable order is appended
	 * instead. After setSize, slots that no series claims stay null. Example: series A with order
	 * 1, then series B without c:order, gives [null, A, B], so A gets display order 1 and B gets
	 * 2.
	 */
	private final Vector/*<Series>*/ seriesOrder = new Vector();

	/**
	 * Total number of c:ser elements across the plot-area children, counted before any series is
	 * read; a c:order value is only honoured when it lies in 0..plotSeriesCount-1.
	 */
	private int plotSeriesCount = 0;

	/**
	 * Chart type of the whole chart: -1 until the first plot group, then that group's type, 5 once
	 * groups of different types are mixed, and 4 when a bar-direction group arrives while it is 0.
	 * readPlotArea writes it to the chart at the end.
	 */
	private short chartType = -1;

	/**
	 * Axis groups bound by chart groups through their first c:axId, in first-seen order and
	 * without duplicates; they are installed on the plot only when there is no pie-like group.
	 */
	private ArrayList/*<AxisGroup2>*/ axisGroups = new ArrayList/*<AxisGroup2>*/();
	/**
	 * Maps each c:axId value, as a decimal string, to the axis it was bound to by readChartGroup
	 * (first id x, second y, any further id z); readAxis resolves c:axId and c:crossAx through it.
	 */
	private final HashMap/*<String, Axis>*/ axisById = new HashMap/*<String, Axis>*/();
	
	/**
	 * The chart object passed to Parse; its palette turns every read colour into a palette index,
	 * and its chart collects the user-shape pictures.
	 */
	private ChartObject2 chartSpace;

	/**
	 * Workbook that owns the sheet of the drawing client; it is handed to every TextBodyParser.
	 */
	private Workbook book;

	/**
	 * Supplies relationship reading, the director that resolves names and colours, and the source
	 * for ThemeColorReader.
	 */
	private SheetPartWriter partWriter;
	
	/**
	 * Axis element kinds, passed to readAxis as its type; they also become the axis scale type and
	 * select the scale reader in its switch (0 category, 1 value, 2 date, 3 series).
	 */
	static int CATEGORY_AXIS = 0;
	static int VALUE_AXIS = 1;
	static int DATE_AXIS = 2;
	static int SERIES_AXIS = 3;

	/**
	 * Codes compared against parser results or axis types. Several names share a value
	 * (AXIS_TYPE_VALUE and CLEAR_FORMAT_MODE are both 1), so only the name used in a given
	 * comparison carries meaning there.
	 */
	static int APPEND_MODE = 0;
	static int AXIS_TYPE_VALUE = 1;
	static int OVERLAY_MODE = 2;
	static int BAR_DIR_BAR = 0;
	static int CLEAR_FORMAT_MODE = 1;
	static int OF_PIE_BAR = 0;
	static int OF_PIE_PIE = 1;
	static int SPLIT_AUTO = -1;
	
	static int DATA_LABEL_MODE = 1;
	static int DATA_POINT_MODE = 2;
	static int LOCATION_MODE = 3;
	static int MARKER_MODE = 4;
	
	/**
	 * Data kinds passed with a series index to chartBook.setValueFormula, setValueText and
	 * setValueArray to say which part of the series a formula or grid belongs to.
	 */
	static int SERIES_NAME_KIND = 0;
	static int VALUE_KIND = 1;
	static int X_VALUE_KIND = 2;
	static int BUBBLE_SIZE_KIND = 3;
	
	/**
	 * modeKind for readLiteralValues: 0 stores each point as a number, 1 stores it as text.
	 */
	static int NUMERIC_KIND = 0;
	static int TEXT_KIND = 1;
	
	/**
	 * Error value types as returned by parseErrorValueType; ERR_VAL_CUSTOM (0) and ERR_VAL_STD_ERR
	 * (4) make readErrorBars return before any bar is set up.
	 */
	static int ERR_VAL_CUSTOM = 0;
	static int ERR_MODE_ONE = 1;
	static int ERR_MODE_TWO = 2;
	static int ERR_MODE_THREE = 3;
	static int ERR_VAL_STD_ERR = 4;
	
	/**
	 * Error bar directions. readErrorBars starts from ERR_DIR_Y when c:errDir is absent, while
	 * parseErrorDirection returns ERR_DIR_X for a value it does not recognise.
	 */
	static int ERR_DIR_X = 0;
	static int ERR_DIR_Y = 1;
	
	static int ERR_BAR_BOTH = 0;
	static int ERR_BAR_MINUS = 1;
	static int ERR_BAR_PLUS = 2;

	/**
	 * AXIS_TYPE_CATEGORY is compared with the crossing axis's scale type in readAxis to decide
	 * whether a value axis has a category scale to store crossBetween on.
	 */
	static int AXIS_TYPE_CATEGORY = 0;
	static int BUFFER_MODE = 1;
	static int CATEGORY_SCALE_MODE = 2;
	static int CHART_MODE = 3;
	
	/**
	 * DEFAULT_TICK_STYLE (3) is the major tick style readAxis applies before c:majorTickMark can
	 * replace it; 3 is also what parseTickMark returns for "out".
	 */
	static short CHART_MODEL_MODE = 0;
	static short CHILD_NODE_MODE = 1;
	static short CHILD_NODES_MODE = 2;
	static short DEFAULT_TICK_STYLE = 3;
	
	/**
	 * Results of parseCrossBetween: "between" gives CROSS_BETWEEN and "midCat" gives
	 * CROSS_MID_CAT.
	 */
	static int CROSS_BETWEEN = 0;
	static int LABEL_POS_MODE = 1;
	
	/**
	 * ORIENT_MAX_MIN is what parseOrientation returns for "maxMin"; readScaling reverses the axis
	 * order when it sees this value.
	 */
	static int ORIENT_MAX_MIN = 0;
	static int CROSS_MID_CAT = 1;
	
	static int ERROR_BAR_MODE = 0;
	
	/**
	 * Layout mode returned for "factor". Every manual-layout mode starts with this value until a
	 * mode element changes it; "edge" gives 0.
	 */
	static int LAYOUT_FACTOR = 1;
	
	public ChartXmlReader() {
        }
	
	/**
	 * Stores the writer and chart object, finds the workbook through the sheet that owns the
	 * drawing client, parses the named part and reads it. Exceptions are printed and swallowed,
	 * and whatever was already applied to the chart object stays applied. Errors such as the
	 * AssertionError from readAxis are not Exceptions, so they leave this method.
	 */
	public void Parse(SheetPartWriter partWriter, ChartObject2 pivot, Package pkg, String partName)
    {		
        try
        {
            this.partWriter = partWriter;
            chartSpace = pivot;
            book = (Workbook)Sheet.fromDrawingClient(chartSpace.m_dg.getClient()).getBook();
            
            // A null document ends reading without touching the chart.
            Document chartDoc = DomUtil.parseXML(pkg.GetPart(partName));
            if (chartDoc == null)
                return;
            this.readChartDocument(chartDoc.getDocumentElement(), pivot, pkg, partName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The order matters. The pivot source and alternate content are stored first, and
     * readChartElements builds the plot, its series data and axes. Only then are chart-wide print
     * settings, text properties and frame format applied to the chart's label, and last the
     * user-shape pictures are resolved.
     */
    private void readChartDocument(Element chartNode, ChartObject2 pivot, final Package pkg, final String partName) throws SheetException
    {
        // chartBook must be set before readChartElements, because the title, series and axis
        // readers write into it.
        chartBook = (RangeChartData) pivot.getDataSource();
        chartWrapper = pivot.getChartModel();

        // The chart style is only changed when c:style carries a val attribute.
        Element style = DomUtil.getChildNodeByTagName(chartNode, "c:style"); //$NON-NLS-1$
        if(style != null && DomUtil.hasAttribute(style, "val")) //$NON-NLS-1$
        {
            pivot.setStyle(DomUtil.getAttributeAsInt(style, "val")); //$NON-NLS-1$
        }

        Element pivotSource = DomUtil.getChildNodeByTagName(chartNode, "c:pivotSource"); //$NON-NLS-1$

        this.readPivotSource(pivot, pivotSource);


        Element mcAlternateContent = DomUtil.getChildNodeByTagName(chartNode, "mc:AlternateContent"); //$NON-NLS-1$
        this.readAlternateContent(pivot, mcAlternateContent);


        Element chart = DomUtil.getChildNodeByTagName(chartNode, "c:chart"); //$NON-NLS-1$

        this.readChartElements(pivot, chart);

        this.readPrintSettings(pivot.getChart().getPrintInfo(), chartNode);

        this.readTextProperties(pivot.getChart().m_label, chartNode);

        this.readLabelFormat(pivot.getChart().m_label, chartNode);

        this.readUserShapes(pivot, chartNode, pkg, partName);
    }

    /**
     * Keeps the mc:AlternateContent subtree as text on the chart. The subtree is serialized, the
     * XML declaration is cut off, and every spreadsheetml default namespace declaration is removed
     * from the string.
     */
    private void readAlternateContent(ChartObject2 pivot, Element alternateContent)
    {
        if (alternateContent != null)
        {
            StringWriter sw = new StringWriter();
            try
            {
                Transformer transformer;
                transformer = TransformerFactory.newInstance()
                        .newTransformer();
                transformer.setParameter("xmlns", "\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""); //$NON-NLS-1$ //$NON-NLS-2$
                transformer.transform(new DOMSource(alternateContent),
                        new StreamResult(sw));
                String s = sw.toString();
                // Relies on the serialized text starting with an XML declaration; only what
                // follows its "?>" is kept.
                s = s.substring(s.indexOf("?>") + 2); //$NON-NLS-1$
                {
                    // drop every spreadsheetml default namespace declaration
                    String s2 = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""; //$NON-NLS-1$
                    int i = s.indexOf(s2);
                    // Each pass cuts out the first remaining occurrence and searches again, so
                    // declarations repeated on nested elements are removed as well.
                    while (i != -1)
                    {
                        String t1 = s.substring(0, i);
                        String t2 = s.substring(i + s2.length());
                        s = t1 + t2;
                        i = s.indexOf(s2);
                    }
                }
                pivot.getChart().setAlternateContent(s);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Resolves the c:userShapes r:id through the chart part's relationships and records that
     * relation on the chart. It then parses the target drawing part and collects the pictures of
     * its relative-size and absolute-size anchors.
     */
    private void readUserShapes(ChartObject2 pivot, Element chartNode, final Package pkg, final String partName)
            throws StringException
    {

        Element userShapes = DomUtil.getChildNodeByTagName(chartNode, "c:userShapes"); //$NON-NLS-1$
        if (userShapes == null) return;
        String rId = DomUtil.getAttribute(userShapes, "r:id"); //$NON-NLS-1$		
        // The chart part's relationships file path is derived from its part name; relations are
        // keyed by id.
        String relPath = WorkbookReader.GetCorrespondingRelations(partName);
        Hashtable relations = partWriter.ReadVMLRels(pkg, relPath);
        Relation rel = (Relation) relations.get(rId);
        pivot.getChart().setUserShapeRel(rel);

        // The target is made absolute with StyleReader.getAbsolutePath before it is opened; the
        // drawing's own relationships path is derived from that absolute name.
        String name = rel.getTarget();
        name = StyleReader.getAbsolutePath(name);
        String relPath2 = WorkbookReader.GetCorrespondingRelations(name);
        if (name != null)
        {
            try
            {
                Document docDrawing = DomUtil.parseXML(pkg.GetPart(name));
                if (docDrawing == null) return;
                // relations is replaced by the drawing part's own relationships, because the
                // r:embed ids inside the drawing refer to that part and not to the chart.
                relations = partWriter.ReadVMLRels(pkg, relPath2);
                Element drawingRoot = docDrawing.getDocumentElement();
                NodeList relSizeAnchorList = DomUtil.getChildNodesByTagName(drawingRoot, "cdr:relSizeAnchor"); //$NON-NLS-1$
                this.readSizeAnchors(relSizeAnchorList, relations);
                // Both anchor kinds go through the same routine; the pictures of relSizeAnchor
                // elements are added before those of absSizeAnchor elements.
                relSizeAnchorList = DomUtil.getChildNodesByTagName(drawingRoot, "cdr:absSizeAnchor"); //$NON-NLS-1$
                this.readSizeAnchors(relSizeAnchorList, relations);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Follows each anchor down cdr:pic, cdr:blipFill and a:blip, and appends the relation named by
     * r:embed to the chart's user-shape picture list. A missing step or a missing r:embed skips
     * only that anchor, and non-element nodes are skipped.
     */
    private void readSizeAnchors(NodeList relSizeAnchorList, final Hashtable relations)
    {

        for (int i = 0; i < relSizeAnchorList.getLength(); i++)
        {
            Node relSizeAnchor = relSizeAnchorList.item(i);
            if (!(relSizeAnchor instanceof Element)) continue;
            Element pic = DomUtil.getChildNodeByTagName((Element) relSizeAnchor, "cdr:pic"); //$NON-NLS-1$
            if (pic == null) continue;
            Element blipFill = DomUtil.getChildNodeByTagName(pic, "cdr:blipFill"); //$NON-NLS-1$
            if (blipFill == null) continue;
            Element blip = DomUtil.getChildNodeByTagName(blipFill, "a:blip"); //$NON-NLS-1$
            if (blip == null) continue;
            if (!DomUtil.hasAttribute(blip, "r:embed")) continue; //$NON-NLS-1$
            Relation rel = (Relation) relations.get(DomUtil.getAttribute(blip, "r:embed")); //$NON-NLS-1$
            rel.getTarget();
            chartSpace.getChart().getUserShapesPic().add(rel);
        }
    }

    /**
     * Keeps the c:dTable subtree verbatim as serialized text on the chart model, after cutting off
     * the XML declaration the same way as readAlternateContent.
     */
    private void readDataTable(chart.Chart2 model, Element dTable)
            throws SheetException
    {
        if (dTable == null) return;
        StringWriter sw = new StringWriter();
        try
        {
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            transformer.transform(new DOMSource(dTable), new StreamResult(sw));
            String s = sw.toString();
            s = s.substring(s.indexOf("?>") + 2); //$NON-NLS-1$
            model.setDTableTextText(s);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Keeps c:pivotSource verbatim as serialized text on the chart; a missing element leaves the
     * chart as it was.
     */
    private void readPivotSource(ChartObject2 pivot, Element pivotSource)
            throws SheetException
    {
        if (pivotSource == null) return;

        StringWriter sw = new StringWriter();
        try
        {
            Transformer transformer;
            transformer = TransformerFactory.newInstance().newTransformer();

            transformer.transform(new DOMSource(pivotSource), new StreamResult(sw));

            String s = sw.toString();
            s = s.substring(s.indexOf("?>") + 2); //$NON-NLS-1$
            pivot.getChart().setPivotSourceText(s);
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Keeps c:pivotFmts verbatim as serialized text on the chart, without its XML declaration.
     */
    private void readPivotFmts(ChartObject2 pivot, Element pivotFmts)
            throws SheetException
    {
        if (pivotFmts == null) return;

        StringWriter sw = new StringWriter();
        try
        {
            Transformer transformer;
            transformer = TransformerFactory.newInstance().newTransformer();

            transformer.transform(new DOMSource(pivotFmts), new StreamResult(sw));

            String s = sw.toString();
            s = s.substring(s.indexOf("?>") + 2); //$NON-NLS-1$
            pivot.getChart().setPivotFmtsText(s);
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the c:chart body in a fixed order: pivot formats, title, plot area, legend, visibility
     * and blank handling, then walls and floor. The plot area comes before the legend, so legend
     * entries can be matched to series that already exist.
     */
    private void readChartElements(ChartObject2 pivot, Element chart)
            throws SheetException
    {
        Element pivotFmts = DomUtil.getChildNodeByTagName(chart, "c:pivotFmts"); //$NON-NLS-1$
        if(pivotFmts != null)
        {
            this.readPivotFmts(pivot, pivotFmts);
        }
        Element autoTitleDeleted = DomUtil.getChildNodeByTagName(chart, "c:autoTitleDeleted"); //$NON-NLS-1$
        // A nonzero c:autoTitleDeleted deletes the title before c:title is read, so a c:title in
        // the same chart is still applied afterwards through setTitle.
        if(autoTitleDeleted != null  && DomUtil.getAttributeAsInt(autoTitleDeleted, "val") != 0)
            chartBook.deleteTitle();

        Element title = DomUtil.getChildNodeByTagName(chart, "c:title"); //$NON-NLS-1$
        if(title != null)
        {
            FormulaLabel tit = pivot.getChart().getTitle();
            // The default text from the chart's getRscString is only appended when the title has
            // no c:tx child.
            readTitle(tit, chartBook.m_fcChart.getChart().getRscString(1073741835), title);
            chartBook.setTitle(tit.getBuffer().toString());
        }
        Element plotArea = DomUtil.getChildNodeByTagName(chart, "c:plotArea"); //$NON-NLS-1$
        this.readPlotArea(pivot.getChart().getPlot(), plotArea);

        Element legend = DomUtil.getChildNodeByTagName(chart, "c:legend"); //$NON-NLS-1$
        // Showing the legend depends only on the presence of c:legend; it is made visible before
        // its entries and position are read.
        if(legend != null)
        {
            Legend lgnd = pivot.getChart().getLegend();
            lgnd.setVisible(true);
            this.readLegend(lgnd, legend);
        }
        Element plotVisOnly = DomUtil.getChildNodeByTagName(chart, "c:plotVisOnly"); //$NON-NLS-1$
        if(plotVisOnly != null)
            pivot.getChartModel().setPlotVisibleValuesOnly(DomUtil.getAttributeAsBoolean(plotVisOnly, "val")); //$NON-NLS-1$
        Element dispBlanks = DomUtil.getChildNodeByTagName(chart, "c:dispBlanksAs"); //$NON-NLS-1$
        if(dispBlanks != null)
            pivot.getChartModel().setPlotEmptyValuesType(this.parseDispBlanksAs(DomUtil.getAttribute(dispBlanks, "val"))); //$NON-NLS-1$

        Element view3d = DomUtil.getChildNodeByTagName(chart, "c:view3D"); //$NON-NLS-1$
        if(view3d != null)
            this.readView3D(pivot.getChart().getPlot().getThreed(), view3d);

        Element backwall = DomUtil.getChildNodeByTagName(chart, "c:backWall"); //$NON-NLS-1$
        // The element passed is c:backWall itself; readShapeProperties picks its c:spPr child, so
        // a wall without c:spPr keeps its format.
        if(backwall != null)
            readShapeFormat(pivot.getChart().getPlot().getWalls(), backwall);

        Element floor = DomUtil.getChildNodeByTagName(chart, "c:floor"); //$NON-NLS-1$
        if(floor != null)
            readShapeFormat(pivot.getChart().getPlot().getFloor(), floor);
    }


    /**
     * Applies manual layout, overlay, text and frame format to a chart or axis title. The default
     * text is appended only when c:tx is absent, so axis titles, which pass null, get no default.
     */
    private void readTitle(FormulaLabel title,
                            String sDefaultTitle,
                            Element titleNode)
    { // default title in case c:tx is missing in titleNode
        this.readLayout(title, titleNode);

        Element overlay = DomUtil.getChildNodeByTagName(titleNode, "c:overlay"); //$NON-NLS-1$
        if(overlay != null && DomUtil.hasAttribute(overlay, "val")) //$NON-NLS-1$
            title.bOverLay = DomUtil.getAttributeAsBoolean(overlay, "val"); //$NON-NLS-1$

        this.readTitleText(title, titleNode);

        this.readLabelFormat(title, titleNode);

        Element tx = DomUtil.getChildNodeByTagName(titleNode, "c:tx"); //$NON-NLS-1$
        if(tx == null && sDefaultTitle != null)
            title.appendText(sDefaultTitle);
    }

    /**
     * Maps "gap" to 0, "zero" to 1 and "span" to 2, ignoring case; null or any other value also
     * gives 0, the same as "gap".
     */
    private short parseDispBlanksAs(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("gap")) //$NON-NLS-1$
                ret = 0;
            else if(val.equalsIgnoreCase("zero")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("span")) //$NON-NLS-1$
                ret = 2;
        }
        return(short)ret;
    }


    /**
     * Applies c:printSettings to the chart's print info; without that element the settings stay as
     * they are.
     */
    private void readPrintSettings(PrintSettings settings, Element chartNode) throws SheetException
    {
        Element printSettings = DomUtil.getChildNodeByTagName(chartNode, "c:printSettings"); //$NON-NLS-1$
        if(printSettings == null)
            return;

        Element pageMargins = DomUtil.getChildNodeByTagName(printSettings, "c:pageMargins"); //$NON-NLS-1$
        this.readPageMargins(settings, pageMargins);
        Element pageSetup = DomUtil.getChildNodeByTagName(printSettings, "c:pageSetup"); //$NON-NLS-1$
        this.readPageSetup(settings, pageSetup);
    }


    /**
     * Each margin is set only when its attribute exists, so margins absent from the file keep
     * their earlier values; the values are taken as doubles without conversion.
     */
    private void readPageMargins(PrintSettings settings, Element pageMargins)
    {
        if(pageMargins == null)
            return;

        if(DomUtil.hasAttribute(pageMargins, "b")) //$NON-NLS-1$
            settings.setBottomMargin(DomUtil.getAttributeAsDouble(pageMargins, "b")); //$NON-NLS-1$
        if(DomUtil.hasAttribute(pageMargins, "l")) //$NON-NLS-1$
            settings.setLeftMargin(DomUtil.getAttributeAsDouble(pageMargins, "l")); //$NON-NLS-1$
        if(DomUtil.hasAttribute(pageMargins, "r")) //$NON-NLS-1$
            settings.setRightMargin(DomUtil.getAttributeAsDouble(pageMargins, "r")); //$NON-NLS-1$
        if(DomUtil.hasAttribute(pageMargins, "t")) //$NON-NLS-1$
            settings.setTopMargin(DomUtil.getAttributeAsDouble(pageMargins, "t")); //$NON-NLS-1$
        if(DomUtil.hasAttribute(pageMargins, "header")) //$NON-NLS-1$
            settings.setHeaderMargin(DomUtil.getAttributeAsDouble(pageMargins, "header")); //$NON-NLS-1$
        if(DomUtil.hasAttribute(pageMargins, "footer")) //$NON-NLS-1$
            settings.setFooterMargin(DomUtil.getAttributeAsDouble(pageMargins, "footer")); //$NON-NLS-1$
    }


    /**
     * Copies page setup attributes one by one, each only when present.
     */
    private void readPageSetup(PrintSettings settings, Element pageSetup) throws SheetException
    {
        if(pageSetup == null)
            return;

        if(DomUtil.hasAttribute(pageSetup, "paperSize")) //$NON-NLS-1$
            settings.setPaperSize((short)DomUtil.getAttributeAsInt(pageSetup, "paperSize")); //$NON-NLS-1$
        if(DomUtil.hasAttribute(pageSetup, "firstPageNumber")) //$NON-NLS-1$
            settings.setStartPageNumber(DomUtil.getAttributeAsInt(pageSetup, "firstPageNumber")); //$NON-NLS-1$
        if(DomUtil.hasAttribute(pageSetup, "orientation")) //$NON-NLS-1$
            settings.setLandscape(!DomUtil.getAttribute(pageSetup, "orientation").equalsIgnoreCase("portrait")); //$NON-NLS-1$ //$NON-NLS-2$

        if(DomUtil.hasAttribute(pageSetup, "blackAndWhite")) //$NON-NLS-1$
            settings.setNoColor(DomUtil.getAttributeAsBoolean(pageSetup, "blackAndWhite")); //$NON-NLS-1$
        if(DomUtil.hasAttribute(pageSetup, "useFirstPageNumber")) //$NON-NLS-1$
            settings.setAutoPageNumbering(DomUtil.getAttributeAsBoolean(pageSetup, "useFirstPageNumber")); //$NON-NLS-1$
        if(DomUtil.hasAttribute(pageSetup, "horizontalDpi")) //$NON-NLS-1$
            settings.m_sRes = (short)DomUtil.getAttributeAsInt(pageSetup, "horizontalDpi"); //$NON-NLS-1$
        if(DomUtil.hasAttribute(pageSetup, "verticalDpi")) //$NON-NLS-1$
            settings.m_sVRes = (short)DomUtil.getAttributeAsInt(pageSetup, "verticalDpi"); //$NON-NLS-1$
        if(DomUtil.hasAttribute(pageSetup, "copies")) //$NON-NLS-1$
            settings.setNumCopies(DomUtil.getAttributeAsInt(pageSetup, "copies")); //$NON-NLS-1$
    }


    /**
     * Reads the legend's layout, its entries, position, overlay flag, text properties and frame
     * format in that order.
     */
    private void readLegend(Legend lgnd, Element legend)
    {
        this.readLayout(lgnd, legend);
        NodeList legendEntryList = DomUtil.getChildNodesByTagName(legend, "c:legendEntry"); //$NON-NLS-1$
        if(legendEntryList != null)
        {
            lgnd.validate(); // lists the entries of the series read so far
            for(int i = 0; i < legendEntryList.getLength(); ++i)
            {
                Element legendEntry = (Element)legendEntryList.item(i);
                Element idx = DomUtil.getChildNodeByTagName(legendEntry, "c:idx"); //$NON-NLS-1$
                // The entry index is the c:idx value when present, otherwise the element's
                // position among the c:legendEntry elements; for example, the second entry without
                // c:idx addresses entry 1. readLegendEntry ignores indexes for which getEntryImpl
                // returns null.
                this.readLegendEntry(lgnd.getEntryImpl(idx != null ? DomUtil.getAttributeAsInt(idx, "val") : i), legendEntry); //$NON-NLS-1$
            }
            lgnd.invalidate(); // listed again without the hidden entries, once the data is in
        }

        Element legendPos = DomUtil.getChildNodeByTagName(legend, "c:legendPos"); //$NON-NLS-1$
        if(legendPos != null && DomUtil.hasAttribute(legendPos, "val")) //$NON-NLS-1$
            lgnd.setPlacement(parseLegendPosition(DomUtil.getAttribute(legendPos, "val"))); //$NON-NLS-1$

        Element overlay = DomUtil.getChildNodeByTagName(legend, "c:overlay"); //$NON-NLS-1$
        if(overlay != null && DomUtil.hasAttribute(overlay, "val")) //$NON-NLS-1$
            lgnd.bOverLay = DomUtil.getAttributeAsBoolean(overlay, "val"); //$NON-NLS-1$

        this.readTextProperties(lgnd, legend);
        
        this.readLabelFormat(lgnd, legend);
    }


    /**
     * Maps "b" to 0, "tr" to 1, "t" to 2, "r" to 3 and "l" to 4, ignoring case; null or unknown
     * values give 0, the same as bottom.
     */
    private short parseLegendPosition(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("b")) //$NON-NLS-1$
                ret = 0;
            else if(val.equalsIgnoreCase("l")) //$NON-NLS-1$
                ret = 4;
            else if(val.equalsIgnoreCase("r")) //$NON-NLS-1$
                ret = 3;
            else if(val.equalsIgnoreCase("t")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("tr")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("r")) //$NON-NLS-1$
                ret = 3;
        }
        return(short)ret;
    }

    /**
     * Walks the plot-area children in document order. Each chart-group element creates a plot
     * group with a new axis group and reads its series, and each axis element fills the axis that
     * a group bound to its c:axId. After the loop it applies c:order, commits the series data
     * through chartBook.updateData, installs the axis groups on the plot and records the final
     * chart type.
     */
    private void readPlotArea(Plot plot, Element plotArea) throws SheetException
    {
        // The plot area's own layout and frame format are read into the plot label before any
        // group.
        this.readLayout(plot.m_label, plotArea);
        this.readLabelFormat(plot.m_label, plotArea);

        // Axis groups of pie-like groups (doughnut, bar/pie of pie, 3D pie and pie) in document
        // order. If any exist, only the first two are installed on the plot and the axis groups
        // collected in axisGroups are not.
        ArrayList/* <AxisGroup2> */pieAxis = new ArrayList/* <AxisGroup2> */(2);
        // Once a 3D group is seen the flag stays true for the rest of the loop, so a 2D group that
        // follows a 3D one is also created as 3D.
        boolean mb_bIs3D = false;
        // Set once an axis of value type has been read; readAxis moves each later value axis to a
        // secondary axis group.
        boolean bSeenValueAxis = false;

        NodeList plotGroups = plotArea.getChildNodes();
        // Counted before any series is read, so that readSeries can check c:order values against
        // the total.
        plotSeriesCount = this.countPlotSeries(plotGroups);
        for (int i = 0; i < plotGroups.getLength(); i++)
        {

            Node plotGroup = plotGroups.item(i);
            if (!(plotGroup instanceof Element)) continue;
            BarChartGroup mg = null;
            boolean isStock = false;

            Element a = (Element)plotGroup;

            String tag = plotGroup.getNodeName();
            // Group types by element: bar 0; line, radar and stock 1; area and surface 2; pie and
            // 3D pie 6; doughnut 7; scatter 8; bubble 9; bar/pie of pie 10. createPlotGroup may
            // still replace a type with 0 in a mixed chart.
            if ("c:bar3DChart".equals(tag)) //$NON-NLS-1$
            {
                mb_bIs3D = true;
                mg = this.createPlotGroup(plot.createAxesImpl(0), (short)0);
            } else if ("c:barChart".equals(tag)) //$NON-NLS-1$
            {
                mg = this.createPlotGroup( plot.createAxesImpl(0), (short)0);
            } else if ("c:area3DChart".equals(tag)) //$NON-NLS-1$
            {
                mb_bIs3D = true;
                mg = this.createPlotGroup( plot.createAxesImpl(0), (short)2);
            } else if ("c:areaChart".equals(tag)) //$NON-NLS-1$
            {
                mg = this.createPlotGroup( plot.createAxesImpl(0), (short)2);
            } else if ("c:surface3DChart".equals(tag)) //$NON-NLS-1$
            {
                mb_bIs3D = true;
                mg = this.createPlotGroup( plot.createAxesImpl(0), (short)2);
            } else if ("c:surfaceChart".equals(tag)) //$NON-NLS-1$
            {
                mg = this.createPlotGroup( plot.createAxesImpl(0), (short)2);
            } else if ("c:bubbleChart".equals(tag)) //$NON-NLS-1$
            {
                mg = this.createPlotGroup( plot.createAxesImpl(0), (short)9);
            } else if ("c:doughnutChart".equals(tag)) //$NON-NLS-1$
            {
                AxisGroup2 pieAxisGroup = plot.createAxesImpl(0);
                mg = this.createPlotGroup(pieAxisGroup, (short)7);
                pieAxis.add(pieAxisGroup);
            } else if ("c:line3DChart".equals(tag)) //$NON-NLS-1$
            {
                mb_bIs3D = true;
                mg = this.createPlotGroup( plot.createAxesImpl(0), (short)1);
            } else if ("c:lineChart".equals(tag)) //$NON-NLS-1$
            {
                mg = this.createPlotGroup( plot.createAxesImpl(0), (short)1);
            } else if ("c:radarChart".equals(tag)) //$NON-NLS-1$
            {
                mg = this.createPlotGroup( plot.createAxesImpl(0), (short)1);
            } else if ("c:ofPieChart".equals(tag)) //$NON-NLS-1$
            {
                AxisGroup2 pieAxisGroup = plot.createAxesImpl(0);
                mg = this.createPlotGroup( pieAxisGroup, (short)10);
                pieAxis.add(pieAxisGroup);
            } else if ("c:pie3DChart".equals(tag)) //$NON-NLS-1$
            {

                mb_bIs3D = true;
                AxisGroup2 pieAxisGroup = plot.createAxesImpl(0);
                mg = this.createPlotGroup( pieAxisGroup, (short)6);
                pieAxis.add(pieAxisGroup);
            } else if ("c:pieChart".equals(tag)) //$NON-NLS-1$
            {
                AxisGroup2 pieAxisGroup = plot.createAxesImpl(0);
                mg = this.createPlotGroup( pieAxisGroup, (short)6);
                pieAxis.add(pieAxisGroup);
            } else if ("c:scatterChart".equals(tag)) //$NON-NLS-1$
            {
                mg = this.createPlotGroup( plot.createAxesImpl(0), (short)8);
            } else if ("c:stockChart".equals(tag)) //$NON-NLS-1$
            {
                // stock charts are read as line groups
                mg = this.createPlotGroup( plot.createAxesImpl(0), (short)1);
                isStock = true;
            } else if ("c:catAx".equals(tag)) //$NON-NLS-1$
            {
                // readAxis returns the axis that an earlier group bound to this element's c:axId;
                // its type decides whether later value axes become secondary.
                Axis ax = this.readAxis(CATEGORY_AXIS, bSeenValueAxis, a);
                if(ax.getType() == AXIS_TYPE_VALUE)
                    bSeenValueAxis = true;
            } else if ("c:valAx".equals(tag)) //$NON-NLS-1$
            {
                Axis ax = this.readAxis(VALUE_AXIS, bSeenValueAxis, a);
                if(ax.getType() == AXIS_TYPE_VALUE)
                    bSeenValueAxis = true;
            } else if ("c:dateAx".equals(tag)) //$NON-NLS-1$
            {
                Axis ax = this.readAxis(DATE_AXIS, bSeenValueAxis, a);
                if(ax.getType() == AXIS_TYPE_VALUE)
                    bSeenValueAxis = true;
            } else if ("c:serAx".equals(tag)) //$NON-NLS-1$
            {
                Axis ax = this.readAxis(SERIES_AXIS, bSeenValueAxis,  a);
                if(ax.getType() == AXIS_TYPE_VALUE)
                    bSeenValueAxis = true;
            } else if ("c:dTable".equals(tag)) //$NON-NLS-1$
            {
                this.readDataTable(plot.m_chart, a);
            }

            if (mg != null)
            {
                // The 3D flag is set on the group and the plot before its content is read, and
                // setStock is applied only after readChartGroup.
                mg.set3D(mb_bIs3D);
                plot.check3Dimensional(mb_bIs3D);
                this.readChartGroup(plot, mg, a);
                if (isStock) mg.setStock();
            }
        }

        // apply the series order read from c:order
        for (int x = 0; x < seriesOrder.size(); x++)
        {
            try
            {
                Series series = (Series) seriesOrder.get(x);
                if (series != null)
                {
                    series.setDisplayOrder(x);
                }
            }
            catch (SheetException se)
            {

            }
        }
        // Indexes are reordered only after every display order is set, and updateData runs after
        // all series formulas, texts and literal grids have been passed to chartBook.
        plot.reorderSeriesIndexes();

        chartBook.updateData();

        // Pie-like groups take precedence: the first goes to slot 0 and a second to slot 1, and
        // any further pie group is not installed.
        if (pieAxis.size() > 0)
        {
            plot.setAxes((AxisGroup2)pieAxis.get(0), 0);
            if(pieAxis.size() > 1)
            {
                plot.setAxes((AxisGroup2)pieAxis.get(1), 1);
            }
        } else
        {
            for(int j = 0; j < axisGroups.size(); j++)
            {
                AxisGroup2 ag = (AxisGroup2)axisGroups.get(j);
                // Each collected group goes to slot 0 if it is still primary, otherwise to slot 1;
                // readAxis clears the primary flag for groups of later value axes.
                plot.setAxes(ag, ag.isPrimary() ? 0 : 1);
            }
        }

        chartSpace.getChart().setChartType(chartType);
    }


    /**
     * Adds up the number of c:ser elements found under each element child of the plot area; text
     * nodes and other non-elements are skipped.
     */
    private int countPlotSeries(NodeList plotGroups)
    {
        int count = 0;
        for (int i = 0; i < plotGroups.getLength(); i++)
        {
            Node plotGroup = plotGroups.item(i);
            if (!(plotGroup instanceof Element)) continue;
            NodeList serList = DomUtil.getChildNodesByTagName((Element) plotGroup, "c:ser"); //$NON-NLS-1$
            if (serList != null)
                count += serList.getLength();
        }
        return count;
    }

    /**
     * Records the chart type of a new plot group; combining groups of different
     * types switches the chart type to 5, and a group that cannot be combined
     * is created with type 0 instead.
     */
    private BarChartGroup createPlotGroup(AxisGroup2 axes, short charttype)
    {
        // Worked cases. A line group (1) then an area group (2): the type becomes 5, and 2 is
        // valid, so the area group keeps type 2. A bar group (0) then a pie (6): the type becomes
        // 5, but 6 is invalid, so the pie is created as 0, which equals the previous type, and the
        // chart type returns to 0. A third, invalid group in an existing mix is created as 0 and
        // the type stays 5.
        short previousChartType = chartType;
        if (charttype != chartType)
        {
            if (chartType == -1)
                chartType = charttype;
            else
                chartType = 5;
        }
        if (chartType == 5)
        {
            boolean valid = this.checkValidCombinationType(charttype);
            if (!valid)
            {
                charttype = 0;
                if (charttype == previousChartType)
                    chartType = charttype;

            }
        }
        return axes.makePlotGroup(charttype);
    }


    /**
     * Returns whether a plot group of the given type can be part of a combined chart.
     *
     * @param type the plot group type
     * @return true for types 0 to 3
     */
    public static boolean checkValidCombinationType(short type)
    {
        return((type == 0) || (type == 1)
                || (type == 2) || (type == 3));
    }

    /**
     * Reads one chart-group element into mg. It binds the group's axes first, then reads series,
     * shape, colours, lines, grouping, bar direction, gaps, pie and split settings. Last it
     * attaches the group to its axis group.
     */
    private void readChartGroup(Plot plot, BarChartGroup mg, Element a) throws SheetException
    {
        // Types 0 and 4 (bar groups) take the branch that also handles clustered and standard
        // grouping; other types only react to stacked and percentStacked.
        final short scaleType = mg.getType();
        int id = 0;
        AxisGroup2 ag = null;
        ArrayList/*<SeriesReadInfo>*/ seriesSet = new ArrayList/*<SeriesReadInfo>*/();

        // 150 is the gap width whenever the group has no c:gapWidth.
        mg.setGapWidth(150);

        // Example: c:axId 100 then 200. For 100, the axis group of an axis already mapped to 100
        // is reused, otherwise a new group is made; the group is added to axisGroups once and 100
        // maps to its x axis. 200 then maps to its y axis, and any third id maps to its z axis.
        // Each id is mapped again even if it was known.
        NodeList axIds = DomUtil.getChildNodesByTagName(a, "c:axId"); //$NON-NLS-1$
        if(axIds != null)
        {
            for(int i = 0; i < axIds.getLength(); i++)
            {
                int newId = DomUtil.getAttributeAsInt((Element)axIds.item(i), "val"); //$NON-NLS-1$
                Axis ax = null;
                if(id == 0) // first axis id: x axis of the group
                {
                    ag = axisById.get(String.valueOf(newId)) != null ? ((Axis)axisById.get(String.valueOf(newId))).getAxes()
                            : plot.createAxesImpl(0);
                    if(!axisGroups.contains(ag))
                        axisGroups.add(ag);
                    ax = ag.getXAxisImpl();
                } else // second id: y axis, further ids: z axis
                {
                    ax = id == 1 ? ag.getYAxisImpl(): ag.getZAxisImpl();
                }
                axisById.put(String.valueOf(newId), ax);
                id++;
            }
        }

        // Series are read in document order and added to the group one by one; each SeriesReadInfo
        // keeps whether that series set its own shape.
        NodeList serList = DomUtil.getChildNodesByTagName(a, "c:ser"); //$NON-NLS-1$
        if(serList != null)
        {
            for(int i = 0; i < serList.getLength(); i++)
            {
                SeriesReadInfo sri = this.readSeries(plot, (Element)serList.item(i));
                seriesSet.add(sri);
                mg.addSeries(sri.getSeries());
            }
        }

        // A group-level c:shape is read after the series, so it only reaches series without their
        // own c:shape. With several such elements each is applied in turn, and the last one wins
        // for each field it sets.
        NodeList shape = DomUtil.getChildNodesByTagName(a, "c:shape"); //$NON-NLS-1$
        if(shape != null)
        {
            for(int i = 0; i < shape.getLength(); i++)
            {
                int mode	= this.parseShape(DomUtil.getAttribute((Element)shape.item(i), "val")); //$NON-NLS-1$
                //This sets the shape for all the series with no shape set in isolation
                for (Iterator j = seriesSet.iterator (); j.hasNext();) {
                    SeriesReadInfo sri = (SeriesReadInfo) j.next();
                    if (!sri.isShapeSet())
                        this.applyShape(sri.getSeries(), mode);
                }
            }
        }

        Element varyColors = DomUtil.getChildNodeByTagName(a, "c:varyColors"); //$NON-NLS-1$
        if(varyColors != null) mg.setVaryColors(DomUtil.getAttributeAsBoolean(varyColors, "val")); //$NON-NLS-1$
        Element dropLines = DomUtil.getChildNodeByTagName(a, "c:dropLines"); //$NON-NLS-1$
        if(dropLines != null) this.readLines(mg.getStockDropLines().getRWLine(), dropLines);
        Element gapDepth = DomUtil.getChildNodeByTagName(a, "c:gapDepth"); //$NON-NLS-1$
        if(gapDepth != null) mg.setGapDepth(DomUtil.getAttributeAsInt(gapDepth, "val")); //$NON-NLS-1$
        Element grouping = DomUtil.getChildNodeByTagName(a, "c:grouping"); //$NON-NLS-1$
        if(grouping != null)
        {
            if(scaleType != 4 && scaleType != 0)
            {
                switch(this.parseGrouping(DomUtil.getAttribute(grouping, "val"))) //$NON-NLS-1$
                {
                    case 1:
                        mg.setPercent(true);
                        mg.setStacked(true);
                        break;
                    case 2:
                        mg.setStacked(true);
                        break;
                }
            } else
            {
                switch(this.parseGrouping(DomUtil.getAttribute(grouping, "val"))) //$NON-NLS-1$
                {
                    case 1:
                        mg.setPercent(true);
                        mg.setStacked(true);
                        break;
                    case 2:
                        mg.setStacked(true);
                        break;
                    case 0:
                        mg.setClustered(true);
                        break;
                    case 3:
                        mg.setClustered(false);
                        break;
                }
            }
        }
        Element barDir = DomUtil.getChildNodeByTagName(a, "c:barDir"); //$NON-NLS-1$
        if(barDir != null)
        {
            // parseBarDirection returns 0 (BAR_DIR_BAR) for null and any value other than "col",
            // so only "col" keeps the group's type; "bar" or an unknown value makes it type 4.
            if(this.parseBarDirection(DomUtil.getAttribute(barDir, "val")) == BAR_DIR_BAR) //$NON-NLS-1$
            {
                mg.setType((short)4);
                if (chartType == 0)
                {
                    chartType = 4;
                    // the axes, read next, lie by the chart's type (an axis title's upright turn)
                    plot.m_chart.setChartType(chartType);
                }
            }
        }

        Element gapWidth = DomUtil.getChildNodeByTagName(a, "c:gapWidth"); //$NON-NLS-1$
        if(gapWidth != null)
            mg.setGapWidth(DomUtil.getAttributeAsInt(gapWidth, "val")); //$NON-NLS-1$
        Element overlap = DomUtil.getChildNodeByTagName(a, "c:overlap"); //$NON-NLS-1$
        if(overlap != null)
            mg.setOverlap(-DomUtil.getAttributeAsInt(overlap, "val")); //$NON-NLS-1$

        Element serLines = DomUtil.getChildNodeByTagName(a, "c:serLines"); //$NON-NLS-1$
        // Series lines are switched off explicitly when the element is absent, and switched on and
        // formatted when it is present.
        mg.getSeriesLines().setVisible(serLines != null);
        if(serLines != null)
            this.readLines(mg.getSeriesLines().getRWLine(), serLines);
        Element bubbleScale = DomUtil.getChildNodeByTagName(a, "c:bubbleScale"); //$NON-NLS-1$
        if(bubbleScale != null)
            mg.setBubbleScale(DomUtil.getAttributeAsInt(bubbleScale, "val")); //$NON-NLS-1$
        Element firstSliceAng = DomUtil.getChildNodeByTagName(a, "c:firstSliceAng"); //$NON-NLS-1$
        if(firstSliceAng != null)
            mg.setFirstSliceAngle(DomUtil.getAttributeAsInt(firstSliceAng, "val")); //$NON-NLS-1$
        Element holeSize = DomUtil.getChildNodeByTagName(a, "c:holeSize"); //$NON-NLS-1$
        if(holeSize != null)
            mg.setHoleSize(DomUtil.getAttributeAsInt(holeSize, "val")); //$NON-NLS-1$

        Element hiLowLines = DomUtil.getChildNodeByTagName(a, "c:hiLowLines"); //$NON-NLS-1$
        if(hiLowLines != null)
            this.readLines(mg.getStockHighLowLines().getRWLine(), hiLowLines);

        Element upDownBars = DomUtil.getChildNodeByTagName(a, "c:upDownBars"); //$NON-NLS-1$
        // Up/down bars become visible as soon as c:upDownBars exists, whether or not it has
        // c:upBars or c:downBars children.
        if(upDownBars != null)
            this.readUpDownBars(mg, upDownBars);
        Element custSplit = DomUtil.getChildNodeByTagName(a, "c:custSplit"); //$NON-NLS-1$
        if(custSplit != null)
            this.readCustomSplit(mg, custSplit);
        Element ofPieType = DomUtil.getChildNodeByTagName(a, "c:ofPieType"); //$NON-NLS-1$
        // parseOfPieType returns OF_PIE_BAR for anything but "pie", so only "pie" makes a
        // pie-of-pie.
        if(ofPieType != null)
            mg.setBarOfPie(this.parseOfPieType(DomUtil.getAttribute(ofPieType, "val")) == OF_PIE_BAR); //$NON-NLS-1$
        Element secondPieSize = DomUtil.getChildNodeByTagName(a, "c:secondPieSize"); //$NON-NLS-1$
        if(secondPieSize != null)
            mg.setSecondPieSize(DomUtil.getAttributeAsInt(secondPieSize, "val")); //$NON-NLS-1$
        // -1 stands for automatic splitting and stays the value when c:splitType is absent. The
        // switch below has no case for -1 or 3 (custom), so c:splitPos is ignored then. Example:
        // splitType "val" with splitPos 12.5 calls setSplitValue(12.5); "percent" with 30 calls
        // setSplitPercent(30), read as an int.
        short splitType = -1;
        Element splitType2 = DomUtil.getChildNodeByTagName(a, "c:splitType"); //$NON-NLS-1$
        if(splitType2 != null)
        {
            splitType = this.parseSplitType(DomUtil.getAttribute(splitType2, "val"));//$NON-NLS-1$
            if(splitType == SPLIT_AUTO)
                mg.setAutoSplit(true);
            else
            {
                mg.setSplitType(splitType);
                mg.setAutoSplit(false);
            }
        }
        Element splitPos = DomUtil.getChildNodeByTagName(a, "c:splitPos"); //$NON-NLS-1$
        if(splitPos != null)
        {
            switch(splitType)
            {
                case 0/*POS*/:
                    mg.setSplitPosition(DomUtil.getAttributeAsInt(splitPos, "val")); //$NON-NLS-1$
                    break;
                case 1/*VAL*/:
                    mg.setSplitValue(DomUtil.getAttributeAsDouble(splitPos, "val")); //$NON-NLS-1$
                    break;
                case 2/*PERCENT*/:
                    mg.setSplitPercent(DomUtil.getAttributeAsInt(splitPos, "val")); //$NON-NLS-1$
                    break;
            }
        }

        // setAxes registers the group with its axes group
        if (ag != null) {
            mg.setAxes(ag);
        }
    }


    /**
     * Maps "auto" to SPLIT_AUTO, "pos" to 0, "val" to 1, "percent" to 2 and "cust" to 3; null or
     * unknown values are treated as automatic.
     */
    private short parseSplitType(String val)
    {
        int ret = SPLIT_AUTO;
        if(val != null)
        {
            if(val.equalsIgnoreCase("auto")) //$NON-NLS-1$
                ret = SPLIT_AUTO;
            else if(val.equalsIgnoreCase("cust")) //$NON-NLS-1$
                ret = 3;
            else if(val.equalsIgnoreCase("percent")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("pos")) //$NON-NLS-1$
                ret = 0;
            else if(val.equalsIgnoreCase("val")) //$NON-NLS-1$
                ret = 1;
        }
        return(short)ret;
    }


    /**
     * Returns OF_PIE_PIE only for "pie"; everything else, null included, gives OF_PIE_BAR.
     */
    private int parseOfPieType(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("bar")) //$NON-NLS-1$
                ret = OF_PIE_BAR;
            else if(val.equalsIgnoreCase("pie")) //$NON-NLS-1$
                ret = OF_PIE_PIE;
        }
        return ret;
    }

    /**
     * Maps box to 1, cone to 2, coneToMax to 3, cylinder to 4, pyramid to 5 and pyramidToMax to 6;
     * anything else gives 0, which applyShape ignores.
     */
    private int parseShape(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("box")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("cone")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("coneToMax")) //$NON-NLS-1$
                ret = 3;
            else if(val.equalsIgnoreCase("cylinder")) //$NON-NLS-1$
                ret = 4;
            else if(val.equalsIgnoreCase("pyramid")) //$NON-NLS-1$
                ret = 5;
            else if(val.equalsIgnoreCase("pyramidToMax")) //$NON-NLS-1$
                ret = 6;
        }
        return ret;
    }


    /**
     * Translates a shape code into top ratio and side count: box gives 100 and 4; both cone codes
     * give 1 and 48; cylinder sets 48 sides and keeps the top ratio; both pyramid codes give 1 and
     * 4. So each "ToMax" variant is set up the same way as its base shape.
     */
    private void applyShape(Series series, int backdrop)
    {
        switch(backdrop)
        {
            case 1:
            {
                series.setTopRatio(100);
                series.setNumSides(4);
            }
            break;
            case 2:
            case 3:
            {
                series.setTopRatio(1);
                series.setNumSides(48);
            }
            break;
            case 4:
                series.setNumSides(48);
                break;
            case 5:
            case 6:
            {
                series.setTopRatio(1);
                series.setNumSides(4);
            }
            break;
            default:
                break;
        }
    }


    private int parseBarDirection(String val)
    {
        int ret = 0;
        if(val != null)
        {

            if(val.equalsIgnoreCase("bar")) //$NON-NLS-1$
                ret = BAR_DIR_BAR;
            else if(val.equalsIgnoreCase("col")) //$NON-NLS-1$
                ret = 1;
        }
        return ret;
    }


    /**
     * Maps clustered to 0, percentStacked to 1, stacked to 2 and standard to 3; null or unknown
     * values give 0, the same as clustered.
     */
    private int parseGrouping(String val)
    {
        int ret = 0;
        if(val != null)
        {

            if(val.equalsIgnoreCase("clustered")) //$NON-NLS-1$
                ret = 0;
            else if(val.equalsIgnoreCase("percentStacked")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("stacked")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("standard")) //$NON-NLS-1$
                ret = 3;
        }
        return ret;
    }


    /**
     * Each c:secondPiePt value is passed to setCustomSplit on its own, in document order.
     */
    private void readCustomSplit(BarChartGroup mg, Element custSplit)
    {
        NodeList secondPiePts = DomUtil.getChildNodesByTagName(custSplit, "c:secondPiePt"); //$NON-NLS-1$
        for(int i = 0; secondPiePts != null && i < secondPiePts.getLength(); i++)
            mg.setCustomSplit(DomUtil.getAttributeAsInt((Element)secondPiePts.item(i), "val")); //$NON-NLS-1$
    }


    private void readUpDownBars(BarChartGroup stockBars, Element upDownBars)
    {
        stockBars.setUpDownBarsVisible(true);
        Element upBars = DomUtil.getChildNodeByTagName(upDownBars, "c:upBars"); //$NON-NLS-1$
        this.readShapeFormat(stockBars.getStockUpBars(), upBars);
        Element downBars = DomUtil.getChildNodeByTagName(upDownBars, "c:downBars"); //$NON-NLS-1$
        this.readShapeFormat(stockBars.getStockDownBars(), downBars);
    }


    /**
     * Listed lines become visible before their c:spPr, if any, is applied.
     */
    private void readLines(chart.LineFormat.RWLineImpl lf, Element lines)
    {
        lf.setVisible(true);
        this.readShapeProperties(lf, lines);
    }

    /**
     * Per-series flags gathered while a c:ser is read. readChartGroup checks the shape flag so
     * that a group-level c:shape does not override a series that set its own shape.
     */
    private class SeriesReadInfo
    {
        private final Series series;
        private boolean dataLabelsSet = false;
        private boolean shapeSet = false;

        void markDataLabels() { dataLabelsSet = true; }
        void markShape() { shapeSet = true; }
        boolean isShapeSet() { return shapeSet; }
        Series getSeries() { return series; }
        SeriesReadInfo(Series series)
        {
            this.series = series;
        }
    }

    /**
     * Creates a series on the plot and handles its children in document order. Data readers key
     * chartBook entries by series.getIndex(), so c:idx must come before c:tx, c:cat, c:val and the
     * other data children for them to land on the right index.
     */
    private SeriesReadInfo readSeries(Plot plot, Element ser) throws SheetException
    {

        Series series = plot.createSeries();
        SeriesReadInfo sri = new SeriesReadInfo(series);
        boolean addOrder = true;
        NodeList childNodes = ser.getChildNodes();
        for (int j = 0; j < childNodes.getLength(); j++)
        {

            Node currChildNode = childNodes.item(j);
            if (!(currChildNode instanceof Element)) continue;
            String tag = currChildNode.getNodeName();
            Element child = (Element) currChildNode;
            if (tag.equalsIgnoreCase("c:idx")) //$NON-NLS-1$
            {
                series.setIndex(DomUtil.getAttributeAsInt(child, "val")); //$NON-NLS-1$
            } else if (tag.equalsIgnoreCase("c:cat")) //$NON-NLS-1$
            {
                this.readCategories(series, child);
            } else if (tag.equalsIgnoreCase("c:xVal")) //$NON-NLS-1$
            {
                this.readCategories(series, child);
            } else if (tag.equalsIgnoreCase("c:order")) //$NON-NLS-1$
            {
                // An order outside 0..plotSeriesCount-1 is ignored, and the series is then
                // appended to seriesOrder like a series without c:order. With duplicate orders the
                // later series takes the slot, and the earlier one gets no display order from it.
                int order = DomUtil.getAttributeAsInt(child, "val"); //$NON-NLS-1$
                if (order >= 0 && order < plotSeriesCount)
                {
                    if (order >= seriesOrder.size())
                    {
                        seriesOrder.setSize(order + 1);
                    }
                    seriesOrder.set(order, series);
                    addOrder = false;
                }
            } else if (tag.equalsIgnoreCase("c:val")) //$NON-NLS-1$
            {
                this.readValues(series, child);
            } else if (tag.equalsIgnoreCase("c:yVal")) //$NON-NLS-1$
            {
                this.readValues(series, child);
            } else if(tag.equalsIgnoreCase("c:tx")) //$NON-NLS-1$
            {
                this.readSeriesName(series, child);
            } else if(tag.equalsIgnoreCase("c:dLbls")) //$NON-NLS-1$
            {
                this.readDataLabels(series, child);
                sri.markDataLabels();
            } else if(tag.equalsIgnoreCase("c:errBars")) //$NON-NLS-1$
            {
                this.readErrorBars(series, child);
            } else if(tag.equalsIgnoreCase("c:trendline")) //$NON-NLS-1$
            {
                this.readTrendline(series.addTrendline(), child);
            } else if(tag.equalsIgnoreCase("c:invertIfNegative")) //$NON-NLS-1$
            {
                series.setInvertNegative(DomUtil.getAttributeAsBoolean(child, "val")); //$NON-NLS-1$
            } else if(tag.equalsIgnoreCase("c:bubbleSize")) //$NON-NLS-1$
            {
                this.readBubbleSize(series, child);
            } else if(tag.equalsIgnoreCase("c:marker")) //$NON-NLS-1$
            {
                // The marker is keyed by the series index known at this point in the child order.
                this.readMarker(series.m_marker, child, series.getIndex());
            } else if(tag.equalsIgnoreCase("c:explosion")) //$NON-NLS-1$
            {
                series.setExplosion(DomUtil.getAttributeAsInt(child, "val")); //$NON-NLS-1$
            } else if(tag.equalsIgnoreCase("c:dPt")) //$NON-NLS-1$
            {
                this.readDataPoint(series, child);
            } else if(tag.equalsIgnoreCase("c:shape")) //$NON-NLS-1$
            {
                this.applyShape(series, this.parseShape(DomUtil.getAttribute(child, "val"))); //$NON-NLS-1$
                sri.markShape();
            } else if(tag.equalsIgnoreCase("c:spPr")) //$NON-NLS-1$
            {
                // The whole c:ser element is passed, because readShapeProperties looks up its
                // c:spPr child itself.
                this.readShapeFormat(series.getBackDrop(), ser);
            } else if(tag.equalsIgnoreCase("c:smooth")) //$NON-NLS-1$
            {
                series.setSmoothedLine(DomUtil.getAttributeAsBoolean(child, "val")); //$NON-NLS-1$
            }
        }
        if (addOrder)
        {
            seriesOrder.add(series);
        }
        return sri;
    }


    /**
     * Creates the point given by c:idx with its own backdrop, then applies explosion, invert flag
     * and marker. Its format is read from c:spPr when that child exists; otherwise clearFormat
     * resets the point's format.
     */
    private void readDataPoint(Series series, Element dPt)
    {
        SeriesPoint dataPoint = null;
        Element idx = DomUtil.getChildNodeByTagName(dPt, "c:idx"); //$NON-NLS-1$
        if(idx != null) //mandatory field
        {
            dataPoint = series.createDataPoint(DomUtil.getAttributeAsInt(idx, "val")); //$NON-NLS-1$
            dataPoint.createBackDrop();
        }

        Element explosion = DomUtil.getChildNodeByTagName(dPt, "c:explosion"); //$NON-NLS-1$
        if(explosion != null)
            dataPoint.setExplosion(DomUtil.getAttributeAsInt(explosion, "val")); //$NON-NLS-1$

        Element invertNegative = DomUtil.getChildNodeByTagName(dPt, "c:invertIfNegative"); //$NON-NLS-1$
        if (invertNegative != null)
            dataPoint.setInvertNegative(DomUtil.getAttributeAsBoolean(invertNegative, "val")); //$NON-NLS-1$

        Element marker = DomUtil.getChildNodeByTagName(dPt, "c:marker"); //$NON-NLS-1$
        if(marker != null)
            this.readMarker(dataPoint.createMarker(), marker, series.getIndex());

        if(DomUtil.getChildNodeByTagName(dPt, "c:spPr") != null) //$NON-NLS-1$
        {
            this.readShapeFormat(dataPoint.getBackDropImpl(), dPt);
        } else
        {
            dataPoint.clearFormat();
        }
    }

    /**
     * Works on the marker data for the given series index: size and symbol when present, then fill
     * and line from the marker's c:spPr.
     */
    private void readMarker(Marker dataMarker, Element marker, int index)
    {

        Marker.RWMarkerImpl rwMarker = dataMarker.getRWMarker(index);

        Element size = DomUtil.getChildNodeByTagName(marker, "c:size"); //$NON-NLS-1$
        if(size != null)
            rwMarker.setSize(DomUtil.getAttributeAsInt(size, "val")); //$NON-NLS-1$

        Element symbol = DomUtil.getChildNodeByTagName(marker, "c:symbol"); //$NON-NLS-1$
        if(symbol != null)
        {
            rwMarker.setStyle(this.parseMarkerSymbol(DomUtil.getAttribute(symbol, "val"))); //$NON-NLS-1$
        }

        this.readShapeProperties(rwMarker, marker);
    }

    /**
     * Maps square 1, diamond 2, triangle 3, x 4, star 5, dot 6, dash 7, circle 8, plus 9; "none",
     * "picture", null and unknown names all give 0.
     */
    private short parseMarkerSymbol(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("circle")) //$NON-NLS-1$
                ret = 8;
            else if(val.equalsIgnoreCase("dash")) //$NON-NLS-1$
                ret = 7;
            else if(val.equalsIgnoreCase("diamond")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("dot")) //$NON-NLS-1$
                ret = 6;
            else if (val.equalsIgnoreCase("none") || val.equalsIgnoreCase("picture"))
                ret = 0;
            else if(val.equalsIgnoreCase("plus")) //$NON-NLS-1$
                ret = 9;
            else if(val.equalsIgnoreCase("square")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("star")) //$NON-NLS-1$
                ret = 5;
            else if (val.equalsIgnoreCase("triangle"))
                ret = 3;
            else if(val.equalsIgnoreCase("x")) //$NON-NLS-1$
                ret = 4;
        }
        return(short)ret;
    }


    private void readBubbleSize(Series series, Element bubbleSize) throws SheetException
    {
        this.readNumberData(bubbleSize, series, ChartXmlReader.BUBBLE_SIZE_KIND);
    }


    private void readValues(Series series, Element val) throws SheetException
    {
        this.readNumberData(val, series, ChartXmlReader.VALUE_KIND);
    }


    /**
     * Delivers category data under X_VALUE_KIND in a fixed order: multi-level reference, string
     * reference, string literal, then numeric literal and numeric reference. Reference text passes
     * through the director's resolveString before it is stored.
     */
    private void readCategories(Series series, Element cat) throws SheetException
    {
        Element multiLvlStrRef = DomUtil.getChildNodeByTagName(cat, "c:multiLvlStrRef"); //$NON-NLS-1$
        String formula = null;
        if(multiLvlStrRef != null)
        {
            String name = this.readFormula(multiLvlStrRef);
            name = partWriter.getXlsxDirector().resolveString(name);

            chartBook.setValueFormula(series.getIndex(), ChartXmlReader.X_VALUE_KIND,
                    name);
        }

        Element strRef = DomUtil.getChildNodeByTagName(cat, "c:strRef"); //$NON-NLS-1$
        if(strRef != null)
        {
            String name = this.readFormula(strRef);
            formula = partWriter.getXlsxDirector().resolveString(name);

            chartBook.setValueFormula(series.getIndex(), ChartXmlReader.X_VALUE_KIND, formula);
        }

        Element strLit = DomUtil.getChildNodeByTagName(cat, "c:strLit"); //$NON-NLS-1$
        if(strLit != null)
        {
            this.readLiteralValues(chartBook, series.getIndex(), ChartXmlReader.X_VALUE_KIND, ChartXmlReader.TEXT_KIND, strLit);
        }

        Element numLit = DomUtil.getChildNodeByTagName(cat, "c:numLit"); //$NON-NLS-1$
        if(numLit != null)
        {
            // readNumberData gets the whole category element and looks up c:numRef and c:numLit
            // under it itself, so when both exist each is delivered once for each of these two
            // branches.
            this.readNumberData(cat, series, ChartXmlReader.X_VALUE_KIND);
        }

        Element numRef = DomUtil.getChildNodeByTagName(cat, "c:numRef"); //$NON-NLS-1$
        if(numRef != null)
        {
            this.readNumberData(cat, series, ChartXmlReader.X_VALUE_KIND);
        }
    }

    /**
     * Uses the text of the c:f child when present, otherwise the text of the reference element
     * itself.
     */
    private String readFormula(Element ref)
    {
        String name;
        Element f = DomUtil.getChildNodeByTagName(ref, "c:f"); //$NON-NLS-1$
        if(f != null) name = DomUtil.getValue(f);
        else
            name = DomUtil.getValue(ref);

        return name;
    }

    /**
     * A c:numRef is delivered as a resolved formula, then a c:numLit as a literal numeric grid,
     * both under the given kind and the series' current index.
     */
    private void readNumberData(Element val, Series series, int kind) throws SheetException
    {
        String formula;
        Element numRef = DomUtil.getChildNodeByTagName(val, "c:numRef"); //$NON-NLS-1$
        if(numRef != null)
        {
            String name = this.readFormula(numRef);
            formula = partWriter.getXlsxDirector().resolveString(name);

            chartBook.setValueFormula(series.getIndex(), kind, formula);
        }
        Element numLit = DomUtil.getChildNodeByTagName(val, "c:numLit"); //$NON-NLS-1$
        if(numLit != null)
        {
            this.readLiteralValues(chartBook, series.getIndex(), kind, ChartXmlReader.NUMERIC_KIND, numLit);
        }
    }

    /**
     * Copies each trendline setting that is present, then the line format from the trendline's
     * c:spPr. Every value is optional, and absent elements leave the trendline's defaults.
     */
    private void readTrendline(TrendLine trendLine, Element trend) throws SheetException
    {

        Element backward = DomUtil.getChildNodeByTagName(trend, "c:backward"); //$NON-NLS-1$
        if(backward != null)
            trendLine.setForecastBackward(DomUtil.getAttributeAsDouble(backward, "val")); //$NON-NLS-1$

        Element dispEq = DomUtil.getChildNodeByTagName(trend, "c:dispEq"); //$NON-NLS-1$
        if(dispEq != null)
            trendLine.setDisplayEquation(DomUtil.getAttributeAsBoolean(dispEq, "val")); //$NON-NLS-1$

        Element dispRSqr = DomUtil.getChildNodeByTagName(trend, "c:dispRSqr"); //$NON-NLS-1$
        if(dispRSqr != null)
            trendLine.setDisplayRSquared(DomUtil.getAttributeAsBoolean(dispRSqr, "val")); //$NON-NLS-1$

        Element forward = DomUtil.getChildNodeByTagName(trend, "c:forward"); //$NON-NLS-1$
        if(forward != null)
            trendLine.setForecastForward(DomUtil.getAttributeAsDouble(forward, "val")); //$NON-NLS-1$

        Element intercept = DomUtil.getChildNodeByTagName(trend, "c:intercept"); //$NON-NLS-1$
        if(intercept != null)
            trendLine.setIntercept(DomUtil.getAttributeAsDouble(intercept, "val"), false, false); //$NON-NLS-1$

        Element name = DomUtil.getChildNodeByTagName(trend, "c:name"); //$NON-NLS-1$
        if(name != null)
            trendLine.setName(DomUtil.getValue(name), false, false);

        Element order = DomUtil.getChildNodeByTagName(trend, "c:order"); //$NON-NLS-1$
        if(order != null)
            trendLine.setOrder(DomUtil.getAttributeAsInt(order, "val")); //$NON-NLS-1$

        Element period = DomUtil.getChildNodeByTagName(trend, "c:period"); //$NON-NLS-1$
        if(period != null)
            trendLine.m_iPeriod = DomUtil.getAttributeAsInt(period, "val"); // the points are not read yet //$NON-NLS-1$

        Element trendlineType = DomUtil.getChildNodeByTagName(trend, "c:trendlineType"); //$NON-NLS-1$
        if(trendlineType != null)
            trendLine.setType(this.parseTrendlineType(DomUtil.getAttribute(trendlineType, "val"))); //$NON-NLS-1$

        this.readShapeProperties(trendLine.getRWLine(), trend);
    }

    /**
     * Maps linear to -1, poly to 0, exp to 1, log to 2, power to 3 and movingAvg to 4; null and
     * unknown values give 0, the same as poly.
     */
    private short parseTrendlineType(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("exp")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("linear")) //$NON-NLS-1$
                ret = -1;
            else if(val.equalsIgnoreCase("log")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("movingAvg")) //$NON-NLS-1$
                ret = 4;
            else if(val.equalsIgnoreCase("poly")) //$NON-NLS-1$
                ret = 0;
            else if(val.equalsIgnoreCase("power")) //$NON-NLS-1$
                ret = 3;
        }
        return(short)ret;
    }


    /**
     * Picks error bar slots by direction and type: x uses 1 (plus) and 2 (minus), y uses 3 and 4.
     * "both" takes both slots, "plus" only the first and "minus" only the second. Example: y,
     * both, percentage, val 5 makes bars 3 and 4 visible with type 2 and value 5.0. Without
     * c:errValType no slot is picked, so end cap, value and line format have nowhere to go.
     */
    private void readErrorBars(Series series, Element errBars) throws SheetException
    {
        int directionType = ChartXmlReader.ERR_BAR_BOTH;
        int directioners = ChartXmlReader.ERR_DIR_Y;
        int valueType = ChartXmlReader.ERR_MODE_ONE;
        double value;
        ErrorBar info1 = null;
        ErrorBar info2 = null;
        Element errDir = DomUtil.getChildNodeByTagName(errBars, "c:errDir");
        if(errDir != null) //$NON-NLS-1$
            directioners = this.parseErrorDirection(DomUtil.getAttribute(errDir, "val")); //$NON-NLS-1$
        Element errBarType = DomUtil.getChildNodeByTagName(errBars, "c:errBarType"); //$NON-NLS-1$
        if(errBarType != null)
            directionType = this.parseErrorBarType(DomUtil.getAttribute(errBarType, "val")); //$NON-NLS-1$
        Element errValType = DomUtil.getChildNodeByTagName(errBars, "c:errValType"); //$NON-NLS-1$
        if(errValType != null)
        {
            valueType = this.parseErrorValueType(DomUtil.getAttribute(errValType, "val")); //$NON-NLS-1$
            // custom and standard error values are not read
            if (valueType == ChartXmlReader.ERR_VAL_CUSTOM || valueType == ChartXmlReader.ERR_VAL_STD_ERR)
            {
                return;
            }
            if (directionType == ChartXmlReader.ERR_BAR_BOTH)
            {
                info1 = series.getErrorBar(directioners != ChartXmlReader.ERR_DIR_Y ? 1 : 3);
                info2 = series.getErrorBar(directioners != ChartXmlReader.ERR_DIR_Y ? 2 : 4);
            } else if (directionType == ChartXmlReader.ERR_BAR_PLUS)
                info1 = series.getErrorBar(directioners != ChartXmlReader.ERR_DIR_Y ? 1 : 3);
            else if (directionType == ChartXmlReader.ERR_BAR_MINUS)
                info2 = series.getErrorBar(directioners != ChartXmlReader.ERR_DIR_Y ? 2 : 4);

            if (info1 != null)
            {
                info1.setVisible (true);
                info1.setValueType (valueType);
            }

            if (info2 != null)
            {
                info2.setVisible (true);
                info2.setValueType (valueType);
            }
        }
            Element noEndCap = DomUtil.getChildNodeByTagName(errBars, "c:noEndCap"); //$NON-NLS-1$
            if(noEndCap != null) {
                boolean noEnd = DomUtil.getAttributeAsBoolean(noEndCap, "val"); //$NON-NLS-1$
                if (info1 != null)
                    info1.setShowEndCap(!noEnd);
                if (info2 != null)
                    info2.setShowEndCap(!noEnd);
            }
        Element val = DomUtil.getChildNodeByTagName(errBars, "c:val"); //$NON-NLS-1$
        if(val != null)
        {
            value = DomUtil.getAttributeAsDouble(val, "val"); //$NON-NLS-1$
            if ( info1 != null)
                info1.setValue(value);
            if (info2 != null)
                info2.setValue(value);
        }
        if (info1 != null)
            this.readShapeProperties(info1.getRWLine(), errBars);
        else if (info2 != null)
            this.readShapeProperties(info2.getRWLine(), errBars);
    }


    /**
     * Maps cust to 0, fixedVal to 1, percentage to 2, stdDev to 3 and stdErr to 4; null or unknown
     * values give 0, which readErrorBars treats like custom and stops.
     */
    private int parseErrorValueType(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("cust")) //$NON-NLS-1$
                ret = ERR_VAL_CUSTOM;
            else if(val.equalsIgnoreCase("fixedVal")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("percentage")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("stdDev")) //$NON-NLS-1$
                ret = 3;
            else if(val.equalsIgnoreCase("stdErr")) //$NON-NLS-1$
                ret = ERR_VAL_STD_ERR;
        }
        return ret;
    }

    private int parseErrorDirection(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("x")) //$NON-NLS-1$
                ret = ERR_DIR_X;
            else if(val.equalsIgnoreCase("y")) //$NON-NLS-1$
                ret = ERR_DIR_Y;
        }
        return ret;
    }


    private int parseErrorBarType(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("both")) //$NON-NLS-1$
                ret = ERR_BAR_BOTH;
            else if(val.equalsIgnoreCase("minus")) //$NON-NLS-1$
                ret = ERR_BAR_MINUS;
            else if(val.equalsIgnoreCase("plus")) //$NON-NLS-1$
                ret = ERR_BAR_PLUS;
        }
        return ret;
    }


    /**
     * Reads the per-point c:dLbl elements first, then the leader line settings and finally the
     * options shared by the whole series label.
     */
    private void readDataLabels(Series series, Element dLbls)
    {
        final DataLabel dataLabel = series.getDataLabel();
        NodeList dLblList = DomUtil.getChildNodesByTagName(dLbls, "c:dLbl"); //$NON-NLS-1$
        if(dLblList != null)
        {
            for(int i = 0; i < dLblList.getLength(); i++)
                this.readDataLabel(series, (Element)dLblList.item(i));
        }
        Element showLeaderLines = DomUtil.getChildNodeByTagName(dLbls, "c:showLeaderLines"); //$NON-NLS-1$
        if(showLeaderLines != null)
            dataLabel.getLeaderLines().setVisible(DomUtil.getAttributeAsBoolean(showLeaderLines, "val")); //$NON-NLS-1$
        Element leaderLines = DomUtil.getChildNodeByTagName(dLbls, "c:leaderLines"); //$NON-NLS-1$
        if(leaderLines != null)
            this.readShapeProperties(dataLabel.getLeaderLines().getRWLine(), leaderLines);

        this.readDataLabelOptions(dLbls, dataLabel);
    }

    /**
     * Used for series labels and per-point labels alike. Each true show flag adds its own code
     * (series name 1, category 2, value 4, percent 8, bubble size 16); false or missing flags add
     * nothing and do not remove codes already set.
     */
    private void readDataLabelOptions(Element it, DataLabel dataLabel)
    {
        Element delete = DomUtil.getChildNodeByTagName(it, "c:delete"); //$NON-NLS-1$
        if(delete != null && DomUtil.getAttributeAsBoolean(delete, "val") == true) //$NON-NLS-1$
            dataLabel.delete();
        Element dLblPos = DomUtil.getChildNodeByTagName(it, "c:dLblPos"); //$NON-NLS-1$
        if(dLblPos != null)
            dataLabel.setPosition(this.parseLabelPosition(DomUtil.getAttribute(dLblPos, "val"))); //$NON-NLS-1$
        Element separator = DomUtil.getChildNodeByTagName(it, "c:separator"); //$NON-NLS-1$
        if(separator != null)
            dataLabel.setSeparator(DomUtil.getValue(separator));
        Element showBubbleSize = DomUtil.getChildNodeByTagName(it, "c:showBubbleSize"); //$NON-NLS-1$
        if(showBubbleSize != null && DomUtil.getAttributeAsBoolean(showBubbleSize, "val")) //$NON-NLS-1$
            dataLabel.addShowType((short)16);
        Element showCatName = DomUtil.getChildNodeByTagName(it, "c:showCatName"); //$NON-NLS-1$
        if(showCatName != null && DomUtil.getAttributeAsBoolean(showCatName, "val")) //$NON-NLS-1$
            dataLabel.addShowType((short)2);
        Element showPercent = DomUtil.getChildNodeByTagName(it, "c:showPercent"); //$NON-NLS-1$
        if(showPercent != null && DomUtil.getAttributeAsBoolean(showPercent, "val")) //$NON-NLS-1$
            dataLabel.addShowType((short)8);
        Element showSerName = DomUtil.getChildNodeByTagName(it, "c:showSerName"); //$NON-NLS-1$
        if(showSerName != null && DomUtil.getAttributeAsBoolean(showSerName, "val")) //$NON-NLS-1$
            dataLabel.addShowType((short)1);
        Element showVal = DomUtil.getChildNodeByTagName(it, "c:showVal"); //$NON-NLS-1$
        if(showVal != null && DomUtil.getAttributeAsBoolean(showVal, "val")) //$NON-NLS-1$
            dataLabel.addShowType((short)4);
        Element numFmt = DomUtil.getChildNodeByTagName(it, "c:numFmt"); //$NON-NLS-1$
        if(numFmt != null)
            this.readNumberFormat(dataLabel.getLabelImpl(), numFmt);
        this.readTextProperties(dataLabel.getLabelImpl(), it);
        this.readLabelFormat(dataLabel.getLabelImpl(), it);
    }

    /**
     * Parses formatCode with the locale info of chartBook's group. If parsing fails, the parser is
     * restarted and its text is kept as the spec's bad-format text, and a value format is still
     * made from the spec. sourceLinked is applied on its own, whether or not a format code exists.
     */
    private void readNumberFormat(AbstractLabel label, Element numFmt)
    {
        if (DomUtil.hasAttribute(numFmt, "formatCode"))
        {
            String formatCode = DomUtil.getAttribute(numFmt, "formatCode");
            if (formatCode != null)
            {
                StringParser parser = new StringParser(chartBook.getGroup(), new MutableText(formatCode));
                NumberFormatSpec spec = new NumberFormatSpec();
                if (!spec.parse(chartBook.getGroup(), parser, null, chartBook.getGroup().getBasicLocaleInfo(1073741828)))
                {
                    parser.restart();
                    spec.m_cbBadFormat = new MutableText(parser.toString() );
                }
                label.setValueFormat(chartBook.m_fcChart.makeValueFormat(spec));
            }
        }

        if (DomUtil.hasAttribute(numFmt, "sourceLinked"))
        {
            label.setValueFormatLinked(DomUtil.getAttributeAsBoolean(numFmt, "sourceLinked"));
        }
    }

    /**
     * Maps outEnd 1, inEnd 2, ctr 3, inBase 4, t 5, b 6, l 7, r 8, bestFit 9; null or unknown
     * values give 0.
     */
    private short parseLabelPosition(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("b")) //$NON-NLS-1$
                ret = 6;
            else if(val.equalsIgnoreCase("bestFit")) //$NON-NLS-1$
                ret = 9;
            else if(val.equalsIgnoreCase("ctr")) //$NON-NLS-1$
                ret = 3;
            else if(val.equalsIgnoreCase("inBase")) //$NON-NLS-1$
                ret = 4;
            else if(val.equalsIgnoreCase("inEnd")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("l")) //$NON-NLS-1$
                ret = 7;
            else if(val.equalsIgnoreCase("outEnd")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("r")) //$NON-NLS-1$
                ret = 8;
            else if(val.equalsIgnoreCase("t")) //$NON-NLS-1$
                ret = 5;
        }
        return(short)ret;
    }


    /**
     * Creates the label for the point given by c:idx, then reads its layout, its text and the same
     * options as a series label.
     */
    private void readDataLabel(Series series, Element dLbl)
    {
        DataLabel dataLabel = null;
        Element idx = DomUtil.getChildNodeByTagName(dLbl, "c:idx"); //$NON-NLS-1$
        if(idx != null)
        {
            dataLabel = series.createDataLabel(DomUtil.getAttributeAsInt(idx, "val")); //$NON-NLS-1$
        }
        this.readLayout(dataLabel.getLabelImpl(), dLbl);
        this.readTitleText(dataLabel.getLabelImpl(), dLbl);
        this.readDataLabelOptions(dLbl, dataLabel);
    }


    /**
     * A c:strRef is stored as the series-name formula after name resolution, and a literal c:v as
     * the series-name text; both use the series' current index.
     */
    private void readSeriesName(Series series, Element tx) throws FormulaException
    {
        Element strRef = DomUtil.getChildNodeByTagName(tx, "c:strRef"); //$NON-NLS-1$
        String formula;
        if(strRef != null)
        {
            String name = this.readFormula(strRef);
            formula = partWriter.getXlsxDirector().resolveString(name);

            chartBook.setValueFormula(series.getIndex(), ChartXmlReader.SERIES_NAME_KIND, formula);
        }
        Element v = DomUtil.getChildNodeByTagName(tx, "c:v"); //$NON-NLS-1$
        if(v != null)
        {
            chartBook.setValueText(series.getIndex(), ChartXmlReader.SERIES_NAME_KIND, DomUtil.getValue(v));
        }
    }

    /**
     * Fills the axis that a chart group bound to this element's c:axId. It sets scale type and
     * default tick style, then scaling, crossing, grid lines, ticks, title, label text and format,
     * visibility and finally the kind-specific scale. The axis found by c:crossAx receives
     * c:crossesAt and may lend its category scale for crossBetween.
     */
    private Axis readAxis(int type, boolean bSeenValueAxis, Element a) throws SheetException
    {

        Axis ax = null;
        short axisType = 0;
        Axis crossingAx = null;
        Element axId = DomUtil.getChildNodeByTagName(a, "c:axId"); //$NON-NLS-1$
        if(axId != null)
        {
            int axisId = DomUtil.getAttributeAsInt(axId, "val"); //$NON-NLS-1$
            ax = (Axis)axisById.get(String.valueOf(axisId));
            // An id that no chart group registered throws AssertionError; Parse catches only
            // Exceptions, so this Error leaves Parse.
            if (ax == null) throw new AssertionError();
            axisType = ax.getType();
            // Example: with two c:valAx elements, the first one sets bSeenValueAxis in
            // readPlotArea, so the second clears the primary flag of its axis group, and
            // readPlotArea later places that group at index 1.
            if(axisType == ChartXmlReader.AXIS_TYPE_VALUE && bSeenValueAxis)
                ax.getAxes().setPrimary(false); // a further value axis goes to the secondary group
            ax.setScaleType((short)type);
            ax.setMajorTickStyle (ChartXmlReader.DEFAULT_TICK_STYLE);
        }
        Element crossAx = DomUtil.getChildNodeByTagName(a, "c:crossAx"); //$NON-NLS-1$
        if(crossAx != null)
        {
            int crossedAxis = DomUtil.getAttributeAsInt(crossAx, "val"); //$NON-NLS-1$
            crossingAx = (Axis)axisById.get(String.valueOf(crossedAxis));
            if (crossingAx == null) throw new AssertionError();
        }
        Element scaling = DomUtil.getChildNodeByTagName(a, "c:scaling"); //$NON-NLS-1$
        // readScaling reads the scale type after setScaleType above, so the new type already
        // chooses between value and date scaling.
        if(scaling != null)
            this.readScaling(ax, scaling);

        Element crosses = DomUtil.getChildNodeByTagName(a, "c:crosses"); //$NON-NLS-1$
        if(crosses != null)
        {
            String crossesName = DomUtil.getAttribute(crosses, "val"); //$NON-NLS-1$

            ChartAxis scale = ax.getScale();
            // Only the matching flag is set to true; "max" and "min" are compared ignoring case,
            // and any other value turns on automatic intersection. Flags already set are not
            // cleared.
            if(crossesName.equalsIgnoreCase("max")) //$NON-NLS-1$
                scale.m_bCrossMax = true;
            else if(crossesName.equalsIgnoreCase("min")) //$NON-NLS-1$
                scale.m_bCrossMin = true;
            else
                scale.m_bAutoIntersection = true;
        }

        Element auto = DomUtil.getChildNodeByTagName(a, "c:auto"); //$NON-NLS-1$
        if(auto != null)
            ax.setAxisAuto(DomUtil.getAttributeAsBoolean(auto, "val")); //$NON-NLS-1$

        Element noMultiLvlLbl = DomUtil.getChildNodeByTagName(a, "c:noMultiLvlLbl"); //$NON-NLS-1$
        if(noMultiLvlLbl != null)
            ax.setNoMultiLvlLbl(DomUtil.getAttribute(noMultiLvlLbl, "val")); //$NON-NLS-1$

        Element crossesAt = DomUtil.getChildNodeByTagName(a, "c:crossesAt"); //$NON-NLS-1$
        if (crossesAt != null)
        {
            // The value goes to the scale of the axis named by c:crossAx, so that element must be
            // present whenever c:crossesAt is.
            crossingAx.getScale().setCrossesAt(DomUtil.getAttributeAsDouble(crossesAt, "val")); //$NON-NLS-1$
        }

        Element majorGridlines = DomUtil.getChildNodeByTagName(a, "c:majorGridlines"); //$NON-NLS-1$
        if(majorGridlines != null)
            this.readLines(ax.getMajorGrid().getRWLine(), majorGridlines);
        Element minorGridlines = DomUtil.getChildNodeByTagName(a, "c:minorGridlines"); //$NON-NLS-1$
        if(minorGridlines != null)
            this.readLines(ax.getMinorGrid().getRWLine(), minorGridlines);
        Element majorTickMark = DomUtil.getChildNodeByTagName(a, "c:majorTickMark"); //$NON-NLS-1$
        if(majorTickMark != null)
            ax.setMajorTickStyle (this.parseTickMark(DomUtil.getAttribute(majorTickMark, "val"))); //$NON-NLS-1$

        Element minorTickMark = DomUtil.getChildNodeByTagName(a, "c:minorTickMark"); //$NON-NLS-1$
        if(minorTickMark != null)
            ax.setMinorTickStyle (this.parseTickMark(DomUtil.getAttribute(minorTickMark, "val"))); //$NON-NLS-1$

        Element tickLblPos = DomUtil.getChildNodeByTagName(a, "c:tickLblPos"); //$NON-NLS-1$
        if(tickLblPos != null)
            ax.setTickLabelPosition (this.parseTickLabelPosition(DomUtil.getAttribute(tickLblPos, "val"))); //$NON-NLS-1$


        Element title = DomUtil.getChildNodeByTagName(a, "c:title"); //$NON-NLS-1$
        if(title != null)
        {
            FormulaLabel axisTitle = ax.getTitle();
            this.readTitle(axisTitle, null, title);
            // Axis titles are stored in chartBook's axis title model by axis type and slot, where
            // slot 1 is a further value axis. The value is stored as a formula when readTitleText
            // found a c:strRef, otherwise as plain text.
            int axType = 0;
            if(axisType == ChartXmlReader.AXIS_TYPE_VALUE && bSeenValueAxis)
                axType = 1;
            if (axisTitle.isFormula())
                chartBook.getAxisTitleModel().setAxisTitleAsFormula (axisType, axType, axisTitle.getBuffer().toString());
            else
                chartBook.getAxisTitleModel().setAxisTitle (axisType, axType, axisTitle.getBuffer().toString());
            axisTitle.setVisible(true);
            if (ax.isVertical())
                axisTitle.getTextStyle().setOrientationType (2);
        }

        this.readTextProperties(ax.getLabels(), a);
        this.readLabelFormat(ax.getLabels(), a);

        Element numFmt = DomUtil.getChildNodeByTagName(a, "c:numFmt"); //$NON-NLS-1$
        if(numFmt != null)
            this.readNumberFormat(ax.getLabels(), numFmt);

        Element delete = DomUtil.getChildNodeByTagName(a, "c:delete"); //$NON-NLS-1$
        if(delete != null && DomUtil.getAttributeAsBoolean(delete, "val") == true) //$NON-NLS-1$
            ax.setVisible(false);

        switch(type)
        {
            case 0:
                this.readCategoryScale(a, ax.getCategoryScale());
                break;
            case 1:
            {
                Axis associateAxis = null;
                // A value axis only gets a category scale to store crossBetween on when its
                // crossing axis has a category scale; otherwise c:crossBetween is skipped.
                if (crossingAx != null && crossingAx.getScale().getType() == AXIS_TYPE_CATEGORY)
                {
                    associateAxis = crossingAx;
                }
                CategoryAxis2 category = associateAxis == null ? null : associateAxis.getCategoryScale();
                this.readValueScale(a, ax.getValueScale(), category);
            }
            break;
            case 2:
                this.readDateScale(a, ax.getTimeScale());
                break;
            case 3:
                this.readCategoryScale(a, ax.getSeriesScale());
                break;
        }
        return ax;
    }

    /**
     * Maps none to 0, low to 1, high to 2 and nextTo to 3; null or unknown values give 0, the same
     * as none.
     */
    private short parseTickLabelPosition(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("high")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("low")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("nextTo")) //$NON-NLS-1$
                ret = 3;
            else if(val.equalsIgnoreCase("none")) //$NON-NLS-1$
                ret = 0;
        }
        return(short)ret;
    }


    /**
     * Maps cross to 0, in to 1, none to 2 and out to 3; null or unknown values give 0, the same as
     * cross.
     */
    private short parseTickMark(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("cross")) //$NON-NLS-1$
                ret = 0;
            else if(val.equalsIgnoreCase("in")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("none")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("out")) //$NON-NLS-1$
                ret = 3;
        }
        return(short)ret;
    }


    /**
     * Shared by category and series axes: label offset, tick label skip and tick mark skip, each
     * only when present.
     */
    private void readCategoryScale(Element a, CategoryAxis cs) throws SheetException
    {
        Element lblOffset = DomUtil.getChildNodeByTagName(a, "c:lblOffset"); //$NON-NLS-1$
        if(lblOffset != null) cs.setOffset(DomUtil.getAttributeAsInt(lblOffset, "val")); //$NON-NLS-1$

        Element tickLblSkip = DomUtil.getChildNodeByTagName(a, "c:tickLblSkip"); //$NON-NLS-1$
        if(tickLblSkip != null) cs.setTickLabelFrequency(DomUtil.getAttributeAsInt(tickLblSkip, "val")); //$NON-NLS-1$

        Element tickMarkSkip = DomUtil.getChildNodeByTagName(a, "c:tickMarkSkip"); //$NON-NLS-1$
        if(tickMarkSkip != null) cs.setTickFrequency(DomUtil.getAttributeAsInt(tickMarkSkip, "val")); //$NON-NLS-1$
    }

    /**
     * Returns CROSS_MID_CAT only for "midCat"; everything else counts as CROSS_BETWEEN.
     */
    private int parseCrossBetween(String val)
    {
        int ret = 0;
        if(val != null)
        {

            if(val.equalsIgnoreCase("between")) //$NON-NLS-1$
                ret = CROSS_BETWEEN;
            else if(val.equalsIgnoreCase("midCat")) //$NON-NLS-1$
                ret = CROSS_MID_CAT;
        }
        return ret;
    }

    /**
     * An explicit major or minor unit first turns off the automatic unit, so the value read is the
     * one used.
     */
    private void readValueScale(Element a, NumericAxis ns, CategoryAxis2 ca) throws SheetException
    {
        Element crossBetween = DomUtil.getChildNodeByTagName(a, "c:crossBetween"); //$NON-NLS-1$
        if(crossBetween != null && ca!= null)
        {
            //true cross between, false cross in the middle of the categories
            ca.setCrossBetween(this.parseCrossBetween(DomUtil.getAttribute(crossBetween, "val")) == ChartXmlReader.CROSS_BETWEEN); //$NON-NLS-1$
        }
        Element majorUnit = DomUtil.getChildNodeByTagName(a, "c:majorUnit"); //$NON-NLS-1$
        if(majorUnit != null)
        {
            ns.setAutoMajorUnit(false);
            ns.setMajorUnit(DomUtil.getAttributeAsDouble(majorUnit, "val")); //$NON-NLS-1$
        }
        Element minorUnit = DomUtil.getChildNodeByTagName(a, "c:minorUnit"); //$NON-NLS-1$
        if(minorUnit != null)
        {
            ns.setAutoMinorUnit(false);
            ns.setMinorUnit(DomUtil.getAttributeAsDouble(minorUnit, "val")); //$NON-NLS-1$
        }
        Element dispUnits = DomUtil.getChildNodeByTagName(a, "c:dispUnits"); //$NON-NLS-1$
        if(dispUnits != null)
        {
            Element builtInUnit = DomUtil.getChildNodeByTagName(dispUnits, "c:builtInUnit"); //$NON-NLS-1$
            // A built-in unit is stored with a custom value of 0; a c:custUnit is stored as unit
            // -1 with its value narrowed to short. When both exist the custom unit is applied
            // last.
            if(builtInUnit != null)
                ns.setValueScaleDisplayUnit(this.parseDisplayUnit(DomUtil.getAttribute(builtInUnit, "val")), (short)0); //$NON-NLS-1$
            Element custUnit = DomUtil.getChildNodeByTagName(dispUnits, "c:custUnit"); //$NON-NLS-1$
            if(custUnit != null)
                ns.setValueScaleDisplayUnit((short)-1,
                        (short)DomUtil.getAttributeAsInt(custUnit, "val")); //$NON-NLS-1$
        }

    }

    /**
     * Maps the built-in unit names to 1 (hundreds) through 9 (trillions) in increasing size; null
     * or unknown names give 0.
     */
    private short parseDisplayUnit(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("hundreds")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("thousands")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("tenThousands")) //$NON-NLS-1$
                ret = 3;
            else if(val.equalsIgnoreCase("hundredThousands")) //$NON-NLS-1$
                ret = 4;
            else if(val.equalsIgnoreCase("millions")) //$NON-NLS-1$
                ret = 5;
            else if(val.equalsIgnoreCase("tenMillions")) //$NON-NLS-1$
                ret = 6;
            else if(val.equalsIgnoreCase("hundredMillions")) //$NON-NLS-1$
                ret = 7;
            else if(val.equalsIgnoreCase("billions")) //$NON-NLS-1$
                ret = 8;
            else if(val.equalsIgnoreCase("trillions")) //$NON-NLS-1$
                ret = 9;
        }
        return(short)ret;
    }


    /**
     * Major and minor units are read as doubles and truncated toward zero, so 2.9 becomes an
     * interval of 2.
     */
    private void readDateScale(Element a, DateAxis ds) throws SheetException
    {
        Element majorUnit = DomUtil.getChildNodeByTagName(a, "c:majorUnit"); //$NON-NLS-1$
        if(majorUnit != null)
            ds.setMajorUnitInterval((int)DomUtil.getAttributeAsDouble(majorUnit, "val")); //$NON-NLS-1$
        Element minorUnit = DomUtil.getChildNodeByTagName(a, "c:minorUnit"); //$NON-NLS-1$
        if(minorUnit != null)
            ds.setMinorUnitInterval((int)DomUtil.getAttributeAsDouble(minorUnit, "val")); //$NON-NLS-1$
        Element baseTimeUnit = DomUtil.getChildNodeByTagName(a, "c:baseTimeUnit"); //$NON-NLS-1$
        if(baseTimeUnit != null)
            ds.setBaseUnit (this.parseTimeUnit(DomUtil.getAttribute(baseTimeUnit, "val"))); //$NON-NLS-1$
        Element majorTimeUnit = DomUtil.getChildNodeByTagName(a, "c:majorTimeUnit"); //$NON-NLS-1$
        if(majorTimeUnit != null)
            ds.setMajorUnit(this.parseTimeUnit(DomUtil.getAttribute(majorTimeUnit, "val"))); //$NON-NLS-1$
        Element minorTimeUnit = DomUtil.getChildNodeByTagName(a, "c:minorTimeUnit"); //$NON-NLS-1$
        if(minorTimeUnit != null)
            ds.setMinorUnit(this.parseTimeUnit(DomUtil.getAttribute(minorTimeUnit, "val"))); //$NON-NLS-1$

    }


    /**
     * Maps days to 3, months to 5 and years to 7; null or unknown values give 0.
     */
    private short parseTimeUnit(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("days")) //$NON-NLS-1$
                ret = 3;
            else if(val.equalsIgnoreCase("months")) //$NON-NLS-1$
                ret = 5;
            else if(val.equalsIgnoreCase("years")) //$NON-NLS-1$
                ret = 7;
        }
        return(short)ret;
    }


    /**
     * Applies orientation to every axis; max and min are read only for value (1) and date (2)
     * scale types, so category and series axes take nothing else from c:scaling.
     */
    private void readScaling(Axis ax, Element scaling) throws SheetException
    {
        short axisType = ax.getScale().getType();
        Element orientation = DomUtil.getChildNodeByTagName(scaling, "c:orientation"); //$NON-NLS-1$
        if(orientation != null)
        {
            int orientationInt = this.parseOrientation(DomUtil.getAttribute(orientation, "val")); //$NON-NLS-1$
            // parseOrientation returns 0, the same as ORIENT_MAX_MIN, for null or unknown values,
            // so only "minMax" keeps the normal order.
            ax.getScale().setReverseOrder (orientationInt == ORIENT_MAX_MIN);
        }
        switch(axisType)
        {
            case 1:
                this.readValueScaling(scaling, ax.getValueScale());
                break;
            case 2:
                this.readDateScaling(scaling, ax.getTimeScale());
                break;
        }
    }


    private void readValueScaling(Element scaling, NumericAxis ns) throws SheetException
    {
        // Only the presence of c:logBase matters; its base value is not read.
        if(DomUtil.getChildNodeByTagName(scaling, "c:logBase") != null) //$NON-NLS-1$
            ns.setLogarithmic(true);
        Element max = DomUtil.getChildNodeByTagName(scaling, "c:max"); //$NON-NLS-1$
        if(max != null)
        {
            ns.setAutoMaximum(false);
            ns.setMaximum(DomUtil.getAttributeAsDouble(max, "val")); //$NON-NLS-1$
        }
        Element min = DomUtil.getChildNodeByTagName(scaling, "c:min"); //$NON-NLS-1$
        if (min != null)
        {
            ns.setAutoMinimum(false);
            ns.setMinimum(DomUtil.getAttributeAsDouble(min, "val")); //$NON-NLS-1$
        }
    }


    private int parseOrientation(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("maxMin")) //$NON-NLS-1$
                ret = ORIENT_MAX_MIN;
            else if(val.equalsIgnoreCase("minMax")) //$NON-NLS-1$
                ret = 1;
        }
        return ret;
    }


    private void readDateScaling(Element scaling, DateAxis ds) throws SheetException
    {
        // An explicit maximum or minimum turns off the automatic bound before the value is stored.
        Element max = DomUtil.getChildNodeByTagName(scaling, "c:max"); //$NON-NLS-1$
        if(max != null)
        {
            ds.setAutoMaximum(false);
            ds.setMaximum(DomUtil.getAttributeAsDouble(max, "val")); //$NON-NLS-1$
        }
        Element min = DomUtil.getChildNodeByTagName(scaling, "c:min"); //$NON-NLS-1$
        if(min != null)
        {
            ds.setAutoMinimum(false);
            ds.setMinimum(DomUtil.getAttributeAsDouble(min, "val")); //$NON-NLS-1$
        }
    }


    private void readView3D(View3DOptions tm, Element view3d)
    {
        // 3D view settings are not read
	}


    /**
     * Only a c:manualLayout inside c:layout changes the label; an automatic layout element leaves
     * it as it is.
     */
    private void readLayout(AbstractLabel label, Element tx)
    {
        Element layout = DomUtil.getChildNodeByTagName(tx, "c:layout"); //$NON-NLS-1$
        if (layout != null)
        {
            Element manualLayout = DomUtil.getChildNodeByTagName(layout, "c:manualLayout"); //$NON-NLS-1$
            if (manualLayout != null)
            {
                this.readManualLayout(label, manualLayout);
            }
        }
    }


    /**
     * Reads the manual layout children in document order, with every mode starting as factor. A
     * mode element therefore only affects value elements that come after it. Example: c:xMode
     * "edge" followed by c:x 0.1 calls setX(0.1); with c:x first, setXOffset(0.1) is used. For h
     * and w, edge mode sets the bottom and right edges instead of height and width.
     */
    private void readManualLayout(AbstractLabel label, Element manualLayout)
    {
        int hMode = LAYOUT_FACTOR;
        int wMode = LAYOUT_FACTOR;
        int xMode = LAYOUT_FACTOR;
        int yMode = LAYOUT_FACTOR;

        Location.RWLocation bounds = label.createLocation();

        NodeList manualLayoutChildren = manualLayout.getChildNodes();
        for (int i = 0; i < manualLayoutChildren.getLength(); i++)
        {
            Node thisChild = manualLayoutChildren.item(i);
            if (!(thisChild instanceof Element)) continue;
            Element child = (Element)thisChild;

            if ("c:hMode".equals(thisChild.getNodeName())) //$NON-NLS-1$
            {
                hMode = this.readLayoutMode(child);
            }
            else if ("c:h".equals(thisChild.getNodeName())) //$NON-NLS-1$
            {
                double h = DomUtil.getAttributeAsDouble(child, "val");
                if (hMode == LAYOUT_FACTOR)
                {
                    bounds.setHeight(h);
                }
                else
                {
                    bounds.setBottom(h);
                }
            }
            else if ("c:wMode".equals(thisChild.getNodeName())) //$NON-NLS-1$
            {
                wMode = this.readLayoutMode(child);
            }
            else if ("c:w".equals(thisChild.getNodeName())) //$NON-NLS-1$
            {
                double w = DomUtil.getAttributeAsDouble(child, "val");
                if (wMode == LAYOUT_FACTOR)
                {
                    bounds.setWidth(w);
                }
                else
                {
                    bounds.setRight(w);
                }
            }
            else if ("c:xMode".equals(thisChild.getNodeName())) //$NON-NLS-1$
            {
                xMode = this.readLayoutMode(child);
            }
            else if ("c:x".equals(thisChild.getNodeName())) //$NON-NLS-1$
            {
                if (xMode == LAYOUT_FACTOR)
                {
                    bounds.setXOffset(DomUtil.getAttributeAsDouble(child, "val")); //$NON-NLS-1$
                }
                else
                {
                    bounds.setX(DomUtil.getAttributeAsDouble(child, "val"));
                }
            }
            else if ("c:yMode".equals(thisChild.getNodeName()) ) //$NON-NLS-1$
            {
                yMode = this.readLayoutMode(child);
            }
            else if ("c:y".equals(thisChild.getNodeName())) //$NON-NLS-1$
            {
                if (yMode == LAYOUT_FACTOR)
                {
                    bounds.setYOffset(DomUtil.getAttributeAsDouble(child, "val")); //$NON-NLS-1$
                }
                else
                {
                    bounds.setY(DomUtil.getAttributeAsDouble(child, "val"));
                }
            }
            else if ("c:layoutTarget".equals(thisChild.getNodeName()))
            {
                // The layout target is inner only for "inner", ignoring case; any other value
                // marks it outer.
                bounds.setInner("inner".equalsIgnoreCase(DomUtil.getAttribute(child, "val")));
            }
        }
    }

    private int readLayoutMode(Element child)
    {
        String attr = DomUtil.getAttribute(child, "val"); //$NON-NLS-1$
        return this.parseLayoutMode(attr);
    }

    /**
     * Returns LAYOUT_FACTOR only for "factor"; "edge", null and unknown values give 0, the edge
     * mode.
     */
    private int parseLayoutMode(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("edge")) //$NON-NLS-1$
                ret = 0;
            else if(val.equalsIgnoreCase("factor")) //$NON-NLS-1$
                ret = ChartXmlReader.LAYOUT_FACTOR;
        }
        return ret;
    }

    /**
     * Hides the entry when c:delete is true and shows it when c:delete is false; then reads its
     * text properties. A null entry is skipped.
     */
    private void readLegendEntry(LegendEntry entry, Element legendEntry)
    {
        if (entry == null)
        {
            return;
        }
        int idx = -1;
        Element child = DomUtil.getChildNodeByTagName(legendEntry, "c:delete"); //$NON-NLS-1$
        if (child != null)
        {
            entry.setVisible(!DomUtil.getAttributeAsBoolean(child, "val")); //$NON-NLS-1$
        }
        child = DomUtil.getChildNodeByTagName(legendEntry, "c:idx"); //$NON-NLS-1$
        if (child != null)
        {
            idx = DomUtil.getAttributeAsInt(child, "val"); //$NON-NLS-1$
        }

        this.readTextProperties(entry.getLabelImpl(), legendEntry);
    }

    /**
     * Reads rich text properties from c:tx/c:rich. A c:tx/c:strRef appends the reference text to
     * the label and marks a FormulaLabel as a formula, which readAxis checks when it stores axis
     * titles.
     */
    private void readTitleText(AbstractLabel label, Element tx)
    {
        Element child = DomUtil.getChildNodeByTagName(tx, "c:tx"); //$NON-NLS-1$
        if (child != null)
        {
            Element rich = DomUtil.getChildNodeByTagName(child, "c:rich"); //$NON-NLS-1$
            if (rich != null)
            {
                this.readTextProperties(label, rich);
            }
            Element strRef = DomUtil.getChildNodeByTagName(child, "c:strRef"); //$NON-NLS-1$
            if (strRef != null)
            {
                label.appendText(this.readFormula(strRef));
                if (label instanceof FormulaLabel)
                    ((FormulaLabel)label).setFormula(true);
            }
        }
    }
    /**
     * Reads from the c:txPr child when there is one, otherwise from the element itself; a new
     * TextBodyParser with a theme colour reader is built for each call.
     */
    private void readTextProperties(AbstractLabel label, Element tx)
    {
        // prefer the c:txPr child when present
        Element txPr = DomUtil.getChildNodeByTagName(tx, "c:txPr"); //$NON-NLS-1$
        if (txPr != null) {
            tx = txPr;
        }

        TextBodyParser tbp	= new TextBodyParser(book, new ThemeColorReader(partWriter));
        tbp.ParseRichText(label, tx);
    }

    /**
     * Wraps the chart format's fill and line in a ShapeFormat, so the c:spPr child of the given
     * element writes straight into them.
     */
    private void readShapeFormat(ChartFormat format, Element spPr)
    {
        this.readShapeProperties(new ShapeFormat(null, format.getFill(), format.getLineStyle()), spPr);
    }


    /**
     * The label's fill and line are marked automatic first, and then only what its c:spPr states
     * overrides that.
     */
    private void readLabelFormat(AbstractLabel label, Element elem)
    {
        ShapeFormat pw = new ShapeFormat(null, label.getFill(), label.getLineStyle());
        pw.setAuto();
        this.readShapeProperties(pw, elem);
    }

    /**
     * Applies gradient, outline, no-fill, pattern, solid fill and shadow in that order, so when
     * several fill kinds are present the solid fill is set last. The outline and no-fill are only
     * applied when the target reports a line or a fill in use.
     */
    private void readShapeProperties(ShapeProperties pw, Element elem)
    {
        Element spPr = DomUtil.getChildNodeByTagName(elem, "c:spPr"); //$NON-NLS-1$
        if (spPr == null) {
            return;
        }

        Element gradFill = DomUtil.getChildNodeByTagName(spPr, "a:gradFill"); //$NON-NLS-1$
        if(gradFill != null)
            this.readGradientFill(pw, gradFill);

        Element ln = DomUtil.getChildNodeByTagName(spPr, "a:ln"); //$NON-NLS-1$
        if(ln != null && pw.isLineUsed())
            this.readOutline(pw.getPen(), ln);

        Element noFill = DomUtil.getChildNodeByTagName(spPr, "a:noFill"); //$NON-NLS-1$
        if(noFill != null && pw.isFillUsed()) pw.getFill().setTransparent();

        Element pattFill = DomUtil.getChildNodeByTagName(spPr, "a:pattFill"); //$NON-NLS-1$
        if(pattFill != null)
            this.readPatternFill(pw, pattFill);

        Element solidFill = DomUtil.getChildNodeByTagName(spPr, "a:solidFill"); //$NON-NLS-1$
        if(solidFill != null)
            this.readSolidFill(pw, solidFill);

        Element effectLst = DomUtil.getChildNodeByTagName(spPr, "a:effectLst"); //$NON-NLS-1$
        if (effectLst != null)
        {
            Element outerShdw = DomUtil.getChildNodeByTagName(effectLst, "a:outerShdw"); //$NON-NLS-1$
            if (outerShdw != null)
                pw.setShadow(true);
        }
    }

    /**
     * The colour is mapped to the nearest palette index of the chart object, and nothing is set
     * when the target has no fill in use.
     */
    private void readSolidFill(ShapeProperties pw, Element solidFill)
    {
        if(pw.isFillUsed())
        {
            ColorReader colorReader = new ColorReader(partWriter.getXlsxDirector());
            int color = colorReader.readColor(solidFill);
            pw.getFill().setSolid(chartSpace.getPalette().getNearestPaletteIndex(color, 0));
        }
    }

    /**
     * Builds an int from the hex digits of the text, ignoring any other character; for example,
     * "1F7" gives 1, then 1*16+15 = 31, then 31*16+7 = 503. More than eight digits wrap the int.
     */
    public final int getHexInt(String colorValue) {

        MutableText mt = new  MutableText(colorValue);
        int rgb = 0;
        char l;
        for (int n = 0; n < mt.m_nLength; n++) {
            l = mt.m_chars[n];
            if (l <= '9' && l >= '0')
                rgb = rgb * 16 + l - '0';
            else if(l <= 'F' && l >= 'A')
                rgb = rgb * 16 + l - 'A' + 10;
            else if(l <= 'f' && l >= 'a')
                rgb = rgb * 16 + l - 'a' + 10;
        }
        return rgb;
    }

    /**
     * Sets the width in EMUs when w is present and makes the line transparent for a:noFill. An
     * a:solidFill sets style 1, turns off auto for a LineStyle and stores the palette colour. An
     * a:prstDash is read last, so its style replaces the 1; for example, solidFill with "dash"
     * ends as style 4.
     */
    private void readOutline(LineFormat lineFormat, Element pPr)
    {
        Element noFill = DomUtil.getChildNodeByTagName(pPr, "a:noFill"); //$NON-NLS-1$

        if(DomUtil.hasAttribute(pPr, "w")) //$NON-NLS-1$
            lineFormat.setWidthEMUs(DomUtil.getAttributeAsInt(pPr, "w")); //$NON-NLS-1$
        if(noFill != null) lineFormat.setTransparent();
        Element elem = DomUtil.getChildNodeByTagName(pPr, "a:solidFill"); //$NON-NLS-1$
        if(elem != null)
        {
        	lineFormat.setStyle(1);
        	if (lineFormat instanceof chart.LineStyle)
        		((chart.LineStyle) lineFormat).setAuto(false);
            ThemeColorReader colorReader = new ThemeColorReader (partWriter);
            int c = colorReader.readSolidFill(elem);
            lineFormat.setColor(chartSpace.getPalette().getNearestPaletteIndex(c, 0));
        }
        Element prstDash = DomUtil.getChildNodeByTagName(pPr, "a:prstDash"); //$NON-NLS-1$
        if(prstDash != null)
        {
            lineFormat.setStyle(this.parseDashStyle(DomUtil.getAttribute(prstDash, "val"))); //$NON-NLS-1$
        }
    }

    /**
     * Maps dash names to styles 1 to 9; "sysDot" and "dot" share 2, and "dashDot" and "sysDashDot"
     * share 5. Null and unknown names give 0.
     */
    private int parseDashStyle(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("solid")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("sysDot") || val.equalsIgnoreCase("dot")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("sysDash")) //$NON-NLS-1$
                ret = 3;
            else if(val.equalsIgnoreCase("dash")) //$NON-NLS-1$
                ret = 4;
            else if(val.equalsIgnoreCase("dashDot") || val.equalsIgnoreCase("sysDashDot")) //$NON-NLS-1$
                ret = 5;
            else if(val.equalsIgnoreCase("lgDash")) //$NON-NLS-1$
                ret = 6;
            else if(val.equalsIgnoreCase("lgDashDot")) //$NON-NLS-1$
                ret = 7;
            else if(val.equalsIgnoreCase("lgDashDotDot")) //$NON-NLS-1$
                ret = 8;
            else if(val.equalsIgnoreCase("sysDashDotDot")) //$NON-NLS-1$
                ret = 9;
        }
        return ret;
    }

    /**
     * Colours stay 0 when a:fgClr or a:bgClr is missing, and become -1 when present without an
     * a:srgbClr; the pattern code comes from the prst attribute.
     */
    private void readPatternFill(ShapeProperties pw, Element pattFill)
    {

        int	pattern = parsePattern(DomUtil.getAttribute(pattFill, "prst")); //$NON-NLS-1$
        int	fgClr = 0, bgClr = 0;
        Element elem = DomUtil.getChildNodeByTagName(pattFill, "a:fgClr"); //$NON-NLS-1$
        if (elem != null)
            fgClr = readPatternColor(elem);
        elem = DomUtil.getChildNodeByTagName(pattFill, "a:bgClr"); //$NON-NLS-1$
        if(elem != null)
            bgClr = readPatternColor(elem);

        pw.getFill().setPattern(pattern, fgClr, bgClr);
    }

    /**
     * Several preset names share a code (for instance "vert" and "ltVert" are both 3). Null or
     * unknown names give 0, the same as "pct5".
     */
    private int parsePattern(String val)
    {
        int ret = 0;
        if(val != null)
        {
            if(val.equalsIgnoreCase("pct5")) //$NON-NLS-1$
                ret = 0;
            else if(val.equalsIgnoreCase("pct50")) //$NON-NLS-1$
                ret = 1;
            else if(val.equalsIgnoreCase("ltDnDiag")) //$NON-NLS-1$
                ret = 2;
            else if(val.equalsIgnoreCase("vert") || val.equalsIgnoreCase("ltVert")) //$NON-NLS-1$
                ret = 3;
            else if(val.equalsIgnoreCase("dashDnDiag")) //$NON-NLS-1$
                ret = 4;
            else if(val.equalsIgnoreCase("zigZag")) //$NON-NLS-1$
                ret = 5;
            else if(val.equalsIgnoreCase("divot")) //$NON-NLS-1$
                ret = 6;
            else if(val.equalsIgnoreCase("smGrid")) //$NON-NLS-1$
                ret = 7;
            else if(val.equalsIgnoreCase("pct10")) //$NON-NLS-1$
                ret = 8;
            else if(val.equalsIgnoreCase("pct60")) //$NON-NLS-1$
                ret = 9;
            else if(val.equalsIgnoreCase("ltUpDiag")) //$NON-NLS-1$
                ret = 10;
            else if(val.equalsIgnoreCase("horz")) //$NON-NLS-1$
                ret = 11;
            else if(val.equalsIgnoreCase("dashUpDiag")) //$NON-NLS-1$
                ret = 12;
            else if(val.equalsIgnoreCase("wave")) //$NON-NLS-1$
                ret = 13;
            else if(val.equalsIgnoreCase("dotGrid")) //$NON-NLS-1$
                ret = 14;
            else if(val.equalsIgnoreCase("lgGrid") || val.equalsIgnoreCase("cross")) //$NON-NLS-1$
                ret = 15;
            else if(val.equalsIgnoreCase("pct20")) //$NON-NLS-1$
                ret = 16;
            else if(val.equalsIgnoreCase("pct70")) //$NON-NLS-1$
                ret = 17;
            else if(val.equalsIgnoreCase("dkDnDiag")) //$NON-NLS-1$
                ret = 18;
            else if(val.equalsIgnoreCase("narVert")) //$NON-NLS-1$
                ret = 19;
            else if(val.equalsIgnoreCase("dashHorz")) //$NON-NLS-1$
                ret = 20;
            else if(val.equalsIgnoreCase("diagBrick")) //$NON-NLS-1$
                ret = 21;
            else if(val.equalsIgnoreCase("dotDmnd")) //$NON-NLS-1$
                ret = 22;
            else if(val.equalsIgnoreCase("smCheck")) //$NON-NLS-1$
                ret = 23;
            else if(val.equalsIgnoreCase("pct25")) //$NON-NLS-1$
                ret = 24;
            else if(val.equalsIgnoreCase("pct75")) //$NON-NLS-1$
                ret = 25;
            else if(val.equalsIgnoreCase("dkUpDiag")) //$NON-NLS-1$
                ret = 26;
            else if(val.equalsIgnoreCase("narHorz")) //$NON-NLS-1$
                ret = 27;
            else if(val.equalsIgnoreCase("dashVert")) //$NON-NLS-1$
                ret = 28;
            else if(val.equalsIgnoreCase("horzBrick")) //$NON-NLS-1$
                ret = 29;
            else if(val.equalsIgnoreCase("shingle")) //$NON-NLS-1$
                ret = 30;
            else if(val.equalsIgnoreCase("lgCheck")) //$NON-NLS-1$
                ret = 31;
            else if(val.equalsIgnoreCase("pct30")) //$NON-NLS-1$
                ret = 32;
            else if(val.equalsIgnoreCase("pct80")) //$NON-NLS-1$
                ret = 33;
            else if(val.equalsIgnoreCase("wdDnDiag") || val.equalsIgnoreCase("dnDiag")) //$NON-NLS-1$
                ret = 34;
            else if(val.equalsIgnoreCase("dkVert")) //$NON-NLS-1$
                ret = 35;
            else if(val.equalsIgnoreCase("smConfetti")) //$NON-NLS-1$
                ret = 36;
            else if(val.equalsIgnoreCase("weave")) //$NON-NLS-1$
                ret = 37;
            else if(val.equalsIgnoreCase("trellis")) //$NON-NLS-1$
                ret = 38;
            else if(val.equalsIgnoreCase("openDmnd") || val.equalsIgnoreCase("diagCross")) //$NON-NLS-1$
                ret = 39;
            else if(val.equalsIgnoreCase("pct40")) //$NON-NLS-1$
                ret = 40;
            else if(val.equalsIgnoreCase("pct90")) //$NON-NLS-1$
                ret = 41;
            else if(val.equalsIgnoreCase("wdUpDiag") || val.equalsIgnoreCase("upDiag")) //$NON-NLS-1$
                ret = 42;
            else if(val.equalsIgnoreCase("dkHorz")) //$NON-NLS-1$
                ret = 43;
            else if(val.equalsIgnoreCase("lgConfetti")) //$NON-NLS-1$
                ret = 44;
            else if(val.equalsIgnoreCase("plaid")) //$NON-NLS-1$
                ret = 45;
            else if(val.equalsIgnoreCase("sphere")) //$NON-NLS-1$
                ret = 46;
            else if(val.equalsIgnoreCase("solidDmnd")) //$NON-NLS-1$
                ret = 47;
        }
        return ret;
    }

    /**
     * Only an a:srgbClr child is honoured: its hex value goes through getHexInt and the palette.
     * Any other colour form gives -1.
     */
    private int readPatternColor(Element fgClr)
    {
        Element srgbClr = DomUtil.getChildNodeByTagName(fgClr, "a:srgbClr"); //$NON-NLS-1$
        if(srgbClr != null){
        String val = DomUtil.getAttribute(srgbClr, "val"); //$NON-NLS-1$
        return chartSpace.getPalette().getNearestPaletteIndex(this.getHexInt(val), 0);
        }
        return -1;
    }
    /**
     * The colour of the first a:gs becomes the solid fill, as a palette index. The whole
     * a:gradFill markup is then kept as text on the fill, without its XML declaration.
     */
    private void readGradientFill(ShapeProperties pw, Element gradFill) {
        Element gsLst = DomUtil.getChildNodeByTagName(gradFill, "a:gsLst"); //$NON-NLS-1$
        if (gsLst == null) return;

        Element gs = DomUtil.getChildNodeByTagName(gsLst, "a:gs"); //$NON-NLS-1$
        if (gs == null) return;

        // first gradient stop as solid color
        ThemeColorReader colorReader = new ThemeColorReader(partWriter);
        int color = colorReader.readSolidFill(gs);
        int modifiedColor = chartSpace.getPalette().getNearestPaletteIndex(color, 0);
        FillFormat fill = pw.getFill();
        fill.setSolid(modifiedColor);

        // keep the gradient markup as a string
        try {
            StringWriter sw = new StringWriter();
            Transformer transformer;
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(gradFill), new StreamResult(sw));

            String s = sw.toString();
            s = s.substring(s.indexOf("?>") + 2); //$NON-NLS-1$
            fill.setGradientString(s);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds a one-row grid with c:ptCount columns and hands it to chartBook for the series and
     * kind. The c:pt elements fill columns 0, 1, 2 in document order regardless of their idx, so
     * there must be no more c:pt elements than c:ptCount. Example: ptCount 3 with two points 1.5
     * and 2 fills columns 0 and 1 and leaves column 2 untouched.
     */
    private void readLiteralValues(RangeChartData chartBook, int seriesIndex, int valueKind, int modeKind, Element ref) throws SheetException
    {
        CellGrid cgGrid = new CellGrid();
        Element ptCount = DomUtil.getChildNodeByTagName(ref, "c:ptCount"); //$NON-NLS-1$
        if(ptCount != null)
            cgGrid.setSize(1, DomUtil.getAttributeAsInt(ptCount, "val")); //$NON-NLS-1$
        NodeList pts = DomUtil.getChildNodesByTagName(ref, "c:pt"); //$NON-NLS-1$
        if(pts != null)
        {
            int i = 0;
            for(; i < pts.getLength(); ++i)
            {
                Element pt = (Element)pts.item(i);
                CellValue cv = new CellValue();
                Element v = DomUtil.getChildNodeByTagName(pt, "c:v"); //$NON-NLS-1$
                // A point without c:v leaves its column unset, but still takes its place in the
                // column order.
                if(v != null)
                {
                    switch(modeKind)
                    {
                        case 0: // numeric
                            cv.setValue(DomUtil.getValueAsDouble(v));
                            break;
                        case 1: // text
                            cv.setText(DomUtil.getValue(v));
                            break;
                    }
                    cgGrid.m_rows[0][i] = cv;
                }
            }
        }
        chartBook.setValueArray(seriesIndex, valueKind, cgGrid);
    }
}
