/*
 * Lays out, paints and hit-tests one chart axis: its main line, major and minor ticks, grids,
 * extra axis lines, label levels and an optional title. preInit binds the host to an Axis model,
 * and init then fills the boolean flags from the abstract *ForInit hooks. The update* methods size
 * the segment collections and label levels from the scale. layout then fills their coordinates
 * through the abstract coordinate methods, and the draw methods paint them or hit-test them
 * against a SelectionHandler. All these steps share the four SegmentSelection fields, the levels
 * and lines arrays and labelLevels, so the counts must be updated before layout reads them.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.IntRect;
import app.richtext.LineShape;
import app.richtext.Point3;
import app.richtext.Region;
import sheet.core.ObjectArray;
import sheet.core.SheetException;

/**
 * Subclasses supply the geometry (segment, tick, grid, label and title coordinates) and the
 * initial flag values, while this class drives the sizing, layout and drawing around them.
 */
public abstract class AxisHost implements Selectable {
  
  // standard set of properites for an axis.
  public Axis m_axis;
  /**
   * Taken from the axis in preInit, it gives the tick, level and label counts and maps layout
   * indexes to tick indexes.
   */
  public ChartAxis m_scale;
  public ChartView m_painter;
  /**
   * Holds one level index per label and exists only while there is more than one label level,
   * otherwise it is null; updateLabelLevels sizes it to the label count.
   */
  int labelLevels[];

  public AxisDelegate m_delegate; // delegate for important methods
  public LineShape m_segment; // main axis line
  public AxisTitleInfo m_titleInfo;
  /**
   * The flags from here down are set only by init, from the matching *ForInit hooks; m_bVisible
   * gates ticks, labels and the axis line, and m_bPaintable gates drawing.
   */
  public boolean m_bVisible;
  public boolean m_bPaintable;
  public boolean m_bReversed;
  public boolean m_bTickSwitched;
  public boolean m_bLabelsSwitched;
  public boolean m_bLabelsVisible;
  public boolean m_bLabelsPaintable;
  public boolean m_bVertical;
  /**
   * Chooses which coordinate tick lengths, label insets and getLength2D work along: x offsets for
   * ticks when true, y offsets when false.
   */
  public boolean m_bVerticalForTickLabels;
  public boolean m_bCrossBetween;

  // manages ticks
  private SegmentSelection majorTicks, minorTicks;

  // manages grids
  private SegmentSelection majorGrid, minorGrid;

  // manages bands of labels
  private ObjectArray levels; // manages levels of axis labels

  /**
   * The three create hooks run during this constructor, before the subclass's own field
   * initializers, so overrides can only use state that is already set here, such as m_painter.
   */
  public AxisHost(ChartView paintFor) {
    m_painter = paintFor;
    // Starts empty; adjustLabelLevelCount fills it with one ClientPainter per label level.
    levels = new ObjectArray(ClientPainter.class);

    m_segment = createSegment(); // initialized by a method in the derived class

    m_delegate = createDelegate(); // initialized by a method in the derived class
    m_titleInfo = createTitleInfo(); // initialized by a method in the derived class

    // initialize standard series marks, like ticks and gridlines

    majorTicks = new SegmentSelection(m_painter);
    // Ticks register with false and grids with true as the second delegate argument; they hold no
    // segments until updateGridSegmentCounts sets the counts.
    majorTicks.setDelegate(this, false);
    minorTicks = new SegmentSelection(m_painter);
    minorTicks.setDelegate(this, false);
    majorGrid = new SegmentSelection(m_painter, 0x40000012, (short) 7, false,
        true);
    majorGrid.setDelegate(this, true);
    minorGrid = new SegmentSelection(m_painter, 0x40000013, (short) 8, false,
        true);
    minorGrid.setDelegate(this, true);
  }

  /**
   * Adds label rectangles to set used to compute extents for the plot area.
   */
  public void add2PlotPaintRect(Frame2 paintRects) {
    // Labels count only while both the axis and its labels are visible, but the title counts
    // whenever a title object exists.
    if (m_bVisible && m_bLabelsVisible) {
      int levelCount = getAxisLabelLevelCount();
      // The post-decrement visits indexes count-1 down to 0, and an empty level list adds nothing.
      while (levelCount-- > 0) {
        ClientPainter levelInfo = getAxisLabelLevelInfo(levelCount);
        levelInfo.add2PlotPaintRect(paintRects);
      }
    }
    if (hasTitleInfo())
      m_titleInfo.add2PlotPaintRect(paintRects);
  }

  /**
   * The base version returns the extent unchanged; getInsets passes it the label extent that runs
   * across the axis (width for vertical labels, height otherwise) so subclasses can trim it.
   */
  public int adjustInsetsForIntersection(int intersect) {
    return intersect;
  }

  public SelectionDraggable createSelectionDraggable(SelectionTool forTool) {
	return null;
}

public void delete() {
    m_axis.delete();
  }

  public abstract boolean checkType(short type);

  /**
   * A null dc means a hit-test pass. In API mode the selection is matched without geometry;
   * otherwise a hit on the main line wins and ticks are tested only when it misses. With a dc the
   * line is painted with the axis pen and the ticks follow.
   */
  public void drawAxis(DeviceContext dc, SelectionHandler hitCapture) {
    if (dc == null) {
      if (hitCapture.isAPIMode()) {
        hitCapture.checkAPISelection(this);
      } else {
        if (m_bVisible && m_bPaintable) {
          if (m_segment.contains(hitCapture.m_x, hitCapture.m_y))
            hitCapture.setNewSelectable(this);
          else {
            minorTicks.hitTest(dc, hitCapture);
            majorTicks.hitTest(dc, hitCapture);
          }
        }
      }
    } else {
      if (m_bVisible && m_bPaintable) {
        dc.setPen(m_axis.getLineStyle());
        dc.drawSegment(m_segment);
        minorTicks.hitTest(dc, hitCapture);
        majorTicks.hitTest(dc, hitCapture);
      }
    }
  }

  /**
   * Render the axis lines whose behind-points setting equals the given flag.
   * 
   * @param dc where the line shape is rendered to
   * @param hitCapture instance responsible for drawing frame and indicating
   *          hits.
   * @param overPoints compared with each line's behind-points setting
   */
  public void drawAxisLines(DeviceContext dc, SelectionHandler hitCapture,
      boolean overPoints) {
    int count = getAxisLineCount();
    for (int i = 0; i < count; ++i) {
      LineElement line = getAxisLine(i);
      // Each line is drawn only when its behind-points flag equals overPoints, so calling once
      // with true and once with false draws every line exactly once.
      if (overPoints == line.lineFormat.isBehindPoints()) {
        line.hitTest(dc, hitCapture);
      }
    }
  }

  public void drawGrid(DeviceContext dc, SelectionHandler hitCapture) {
    // Only m_bPaintable is checked here; grid visibility is already applied through the segment
    // counts, since a hidden grid gets zero segments.
    if (m_bPaintable) {
      minorGrid.hitTest(dc, hitCapture);
      majorGrid.hitTest(dc, hitCapture);
    }
  }

  public void drawLabels(DeviceContext dc, SelectionHandler hitCapture) {
    // All three label flags must be set, while the title is drawn whenever it exists.
    if (m_bVisible && m_bLabelsVisible && m_bLabelsPaintable) {
      int levelCount = getAxisLabelLevelCount();
      for (int level = 0; level < levelCount; ++level) {
        ClientPainter levelInfo = getAxisLabelLevelInfo(level);
        levelInfo.draw(dc, hitCapture);
      }
    }
    if (hasTitleInfo())
      m_titleInfo.draw(dc, hitCapture);
  }

  public abstract AxisDelegate createDelegate();

  public abstract LineShape createSegment();

  public abstract AxisTitleInfo createTitleInfo();

  public ClientPainter getAxisLabelLevelInfo(int index) {
    // There is no bounds check here, so index must be below getAxisLabelLevelCount.
    return (ClientPainter) levels.getObject(index);
  }

  public int getAxisLabelLevelCount() {
    return levels.getSize();
  }

  /**
   * Methods access to supporting axis information used in layout.
   */
  private ObjectArray lines;

  LineElement getAxisLine(int index) {
    return (LineElement) lines.getObject(index);
  }

  int getAxisLineCount() {
    return (lines == null) ? 0 : lines.getSize();
  }

  public abstract void getAxisLineCoordinates(Point3 ptUpper, Point3 ptLower,
      double value, boolean upper);

  public int getFontHeight() {
    // The height is treated as twips, because getLabelOffset and getTickLength convert values
    // derived from it with twips2DeviceY.
    return getLabels().getFont().m_nHeight;
  }

  /**
   * Each inset only grows through Math.max, so several axes can feed one IntRect and each side
   * ends up with the largest need. The label gap is added once per level: with vertical labels,
   * widths 40 and 30 and an offset of 8 give 40+8+30+8 = 86 for the left side, or the right side
   * when labels are switched.
   */
  public void getInsets(DeviceContext dc, IntRect insets) {
    if (m_bVisible && m_bLabelsVisible) {
      int nLabdis = getLabelOffset(dc);
      if (m_bVerticalForTickLabels) {
        int totalWidth = 0, totalHeight = 0;
        int levelCount = getAxisLabelLevelCount();
        while (levelCount-- > 0) {
          ClientPainter levelInfo = getAxisLabelLevelInfo(levelCount);
          Point3 pt = levelInfo.labelSize;
          totalWidth += pt.x + nLabdis;
          totalHeight += pt.y;
        }

        totalWidth = adjustInsetsForIntersection(totalWidth);
        totalHeight = m_delegate.adjustInsetsForVertical(totalHeight);

        // set insets
        if (m_bLabelsSwitched) {
          insets.right = Math.max(insets.right, totalWidth);
        } else {
          insets.left = Math.max(insets.left, totalWidth);
        }

        insets.top = Math.max(insets.top, totalHeight);
        insets.bottom = Math.max(insets.bottom, totalHeight);
      } else {
        int totalWidth = 0, totalHeight = 0;
        int levelCount = getAxisLabelLevelCount();
        while (levelCount-- > 0) {
          ClientPainter levelInfo = getAxisLabelLevelInfo(levelCount);
          Point3 pt = levelInfo.labelSize;
          totalWidth += pt.x;
          totalHeight += pt.y + nLabdis;
        }
        // Horizontal labels stack their heights into the top or bottom inset, while the delegate
        // turns the summed width into the spill applied to both the left and right sides.
        totalWidth = m_delegate.computeAxisExtent(totalWidth);
        totalHeight = adjustInsetsForIntersection(totalHeight);

        // set insets
        if (m_bLabelsSwitched) {
          insets.top = Math.max(insets.top, totalHeight);
        } else {
          insets.bottom = Math.max(insets.bottom, totalHeight);
        }

        insets.left = Math.max(insets.left, totalWidth);
        insets.right = Math.max(insets.right, totalWidth);
      }
    }
  }

  public int getLabelOffset(DeviceContext dc) {
    int labelOffset = getFontHeight();
    // For example a font height of 200 twips gives 130 (vertical labels) or 160 before the
    // conversion to device units.
    labelOffset = m_bVerticalForTickLabels ? ((labelOffset * 65) / 100)
        : ((labelOffset * 80) / 100); /* 80% of font height */
    labelOffset = dc.twips2DeviceY(labelOffset);
    return labelOffset;
  }

  public short getLabelPositionType() {
    // A value of 0 makes isLabelsVisibleForInit report hidden labels; values 1 to 3 pick the
    // positioning branch in getTickCoordinatesCartesian.
    return m_axis.getMajorTick().getLabelPosition();
  }

  public void getLabelPositionOuter(Point3 pt) {
    // does nothing here; subclasses may move the point outward
  }

  public AbstractLabel getLabels() {
    return m_axis.getLabels();
  }

  public abstract void getLabelCoordinates(Point3 pt, int numLevelC,
      int levelIndex);

  public int getLength2D() {
    // The result is the signed end-minus-start difference along the axis direction: y for vertical
    // labels, x otherwise.
    return m_bVerticalForTickLabels ? m_segment.y2 - m_segment.y1
        : m_segment.x2 - m_segment.x1;
  }

  public ClientPainter getMainAxisLabelLevelInfo() {
    // Level 0 is the main level, so at least one level must exist.
    return getAxisLabelLevelInfo(0);
  }

  public int getMajorGridCount() {
    return majorGrid.getSegmentCount();
  }

  public LineShape getMajorGridSegment(int at) {
    return majorGrid.getSegment(at);
  }

  public abstract void getGridCoordinates(Point3 a, Point3 b, int tickIndex,
      boolean first, boolean majorTickLines);

  public int getMajorTickCount() {
    return this.majorTicks.getSegmentCount();
  }

  public LineShape getMajorTickSegment(int at) {
    return majorTicks.getSegment(at);
  }

  public int getMinorGridCount() {
    return minorGrid.getSegmentCount();
  }

  public LineShape getMinorGridSegment(int nIndex) {
    return minorGrid.getSegment(nIndex);
  }

  public int getMinorTickCount() {
    return minorTicks.getSegmentCount();
  }

  public LineShape getMinorTickSegment(int at) {
    return minorTicks.getSegment(at);
  }

  /**
   * With the default of 1 each grid line and axis line gets one segment; a subclass returning 2
   * makes layout write a second segment for each line after the first block.
   */
  public int getNumSegmentsPerGridLine() {
    return 1;
  }

  public abstract void getTickCoordinates(Point3 ptUpper, Point3 ptLower,
      int tickIndex, int length, short style, boolean majorTick);

  /**
   * @param length should be in display units
   */
  public void getTickCoordinatesCartesian(Point3 ptUpper, Point3 ptLower,
      int tickIndex, int length, short style) {
    // Both ends start from ptUpper's incoming position, so the value passed in ptLower is ignored;
    // x and y keep that origin for style 3 label placement.
    int x = ptUpper.x, ux = x, lx = x;
    int y = ptUpper.y, uy = y, ly = y;

    // Styles 1 and 2 extend the tick to opposite sides, and m_bTickSwitched swaps those sides;
    // style 3 extends both ways, and any other style leaves a zero-length tick. With x=100, length
    // 6 and style 3 the tick runs from 94 to 106.
    if (m_bVerticalForTickLabels) {
      switch (style) {
      default:
        break;
      case 1:
        if (m_bTickSwitched)
          ux -= length;
        else
          lx += length;
        break;
      case 2:
        if (m_bTickSwitched)
          lx += length;
        else
          ux -= length;
        break;
      case 3:
        ux -= length;
        lx += length;
        break;
      }
    } else {
      // Here the same styles offset y: unswitched style 1 moves the upper end to a smaller y, and
      // style 2 moves the lower end to a larger y.
      switch (style) {
      default:
        break;
      case 1:
        if (m_bTickSwitched)
          ly += length;
        else
          uy -= length;
        break;
      case 2:
        if (m_bTickSwitched)
          uy -= length;
        else
          ly += length;
        break;
      case 3:
        uy -= length;
        ly += length;
        break;
      }
    }
    ptUpper.set(ux, uy);
    ptLower.set(lx, ly);

    // Labels are positioned only with more than one level. Tick 0, or any index beyond
    // labelLevels, uses the last level; every other tick uses its stored level.
    if (m_bVisible && m_bLabelsVisible && isMultipleLevels()) {
      int level;
      if (tickIndex == 0 || tickIndex >= labelLevels.length)
        level = getAxisLabelLevelCount() - 1;
      else
        level = labelLevels[tickIndex];

      ClientPainter levelInfo = getAxisLabelLevelInfo(level);

      // Types 1 and 2 push both points outward, then anchor at the moved upper point and use the
      // labels-switched flag. Type 3 anchors at the tick's origin and uses the tick-switched flag,
      // and other types place nothing.
      switch (getLabelPositionType()) {
      case 1:
      case 2:
        getLabelPositionOuter(ptUpper);
        getLabelPositionOuter(ptLower);
        levelInfo.positionLabel(ptUpper, ptLower, ptUpper.x, ptUpper.y,
            m_bLabelsSwitched);
        break;
      case 3:
        levelInfo.positionLabel(ptUpper, ptLower, x, y, m_bTickSwitched);
        break;
      }
    }

  }

  public int getTickLength(DeviceContext dc, boolean major) {
    int desired = getFontHeight();
    // A 200-twip font gives 60 for major and 40 for minor ticks before the device conversion.
    desired = major ? ((desired * 30) / 100) : ((desired * 20) / 100); /*
                                                                         * 30/20% of
                                                                         * font
                                                                         * height
                                                                         */
    return dc.twips2DeviceY(desired);
  }

  public abstract void getTitleCoordinates(DeviceContext dc, Point3 dest);

  public abstract boolean isTitleViewable();

  public abstract boolean isVerticalForTickLabelsForInit();

  /**
   * preInit must run first, because isLabelsVisibleForInit reads the axis's major tick through
   * m_axis.
   */
  public void init() {
    m_bVisible = isVisibleForInit();
    m_bPaintable = isPaintableForInit();
    m_bLabelsVisible = isLabelsVisibleForInit();
    m_bReversed = isReverseOrderForInit();
    m_bVertical = isVerticalForInit();
    m_bVerticalForTickLabels = isVerticalForTickLabelsForInit();
    m_bTickSwitched = isTickSwitchedForInit();
    m_bLabelsSwitched = isLabelsSwitchedForInit();
    m_bLabelsPaintable = isLabelsPaintableForInit();
    m_bCrossBetween = isCrossBetweenForInit();
  }

  public void initScale(DeviceContext dc) {
    // The label font is selected before the delegate initializes, so the delegate's setup can
    // measure with it.
    m_painter.selectFontForLayout(dc, getLabels());
    m_delegate.initDelegate(dc);
  }

  public abstract boolean isCrossBetweenForInit();

  public boolean isCalculateAutoOrientation() {
    return false;
  }

  public boolean isLabelsPaintableForInit() {
    return true;
  }

  public abstract boolean isLabelsSwitchedForInit();

  public boolean isLabelsVisibleForInit() {
    return getLabelPositionType() != 0;
  }

  public boolean isMultipleLevels() {
    return (getAxisLabelLevelCount() > 1);
  }

  public abstract boolean isReverseOrderForInit();

  public boolean isPaintableForInit() {
    return true;
  }

  public void getSelectionRgn(Region region) {
    SelectionHandler.addLine(region, m_segment, true, true); // add the axis
    // segment
  }

  // implement test for minor and major ticks

  public boolean isTicksVisible(boolean major) {
    // A tick set counts as visible only if the axis itself is visible too; this result also
    // decides the tick segment counts in updateGridSegmentCounts.
    AxisTick axisTick = null;
    if (major)
      axisTick = m_axis.getMajorTick();
    else
      axisTick = m_axis.getMinorTick();
    return m_bVisible && axisTick.isVisible();
  }

  public abstract boolean isTickSwitchedForInit();

  /**
   * Layout reads the segment counts, levels and labelLevels as they stand, so
   * updateGridSegmentCounts and updateLabelLevels must run first when the scale changes.
   */
  public void layout(DeviceContext dc) {
    layoutAxisLines(dc);
    layoutMajorTicks(dc);
    layoutMinorTicks(dc);
    // Passing false asks the levels to lay out without computing the orientation.
    layoutLabels(dc, false);
    if (hasTitleInfo())
      m_titleInfo.layout(dc);
  }

  public void layoutLabels(DeviceContext dc, boolean calcOrientation) {
    if (m_bVisible && m_bLabelsVisible) {
      m_painter.selectFontForLayout(dc, getLabels());
      int levelCount = getAxisLabelLevelCount();
      for (int level = 0; level < levelCount; ++level) {
        ClientPainter levelInfo = getAxisLabelLevelInfo(level);
        levelInfo.layoutWithOrientation(dc, calcOrientation);
      }
    }
  }

  public abstract boolean isVerticalForInit();

  public abstract boolean isVisibleForInit();

  // implement the object life cycle methods

  /**
   * Binds this host to the axis, its scale, grids, ticks and axis lines.
   * 
   * @param axis the axis to render
   */
  public void preInit(Axis axis) {
    // Rebinding the line formats every time keeps the selections in step with the current axis;
    // this must precede init.
    this.m_axis = axis;
    m_scale = this.m_axis.getScale();
    this.majorGrid.setLineFormat(this.m_axis.getMajorGrid());
    this.majorTicks.setLineFormat(this.m_axis.getMajorTick());
    this.minorGrid.setLineFormat(this.m_axis.getMinorGrid());
    this.minorTicks.setLineFormat(this.m_axis.getMinorTick());
    updateAxisLines();
  }

  /**
   * Existing LineElements are reused, new ones are created only for added indexes, and the format
   * of every line is rebound on each call. A count of 0 drops the array so getAxisLineCount
   * returns 0.
   */
  void updateAxisLines() {
    int pointCount = m_axis.getAxisLineCount();
    if (pointCount > 0) {
      if (lines == null) {
        lines = new ObjectArray(LineElement.class);
      }
      int oldPointCount = getAxisLineCount();
      // adjust size of lines array to the number of axis lines.
      if (oldPointCount != pointCount) {
        lines.setSize(pointCount, true);
        // add new line elements
        for (int i = oldPointCount; i < pointCount; ++i) {
          lines.setObject(i, new LineElement(this));
        }
      }
      // copy axis lines from the model
      for (int i = 0; i < pointCount; ++i) {
        LineElement line = getAxisLine(i);
        line.setLineFormat(m_axis.getAxisLine(i));
      }
    } else if (lines != null) {
      lines.clear();
      lines = null;
    }
  }

  void updateGridSegmentCounts() {
    // A hidden grid or tick set gets zero segments, which makes layoutMajorTicks and
    // layoutMinorTicks skip it. For example 5 major ticks with 2 segments per grid line give 10
    // major grid segments but 5 major tick segments.
    int majorCount = m_scale.getTickCountForLayout(true);
    int minorCount = m_scale.getTickCountForLayout(false);
    int multi = getNumSegmentsPerGridLine();
    majorGrid.setSegmentCount(m_axis.getMajorGrid().isVisible() ? (majorCount * multi)
        : 0);
    majorTicks.setSegmentCount(isTicksVisible(true) ? majorCount : 0);
    minorGrid.setSegmentCount(m_axis.getMinorGrid().isVisible() ? (minorCount * multi)
        : 0);
    minorTicks.setSegmentCount(isTicksVisible(false) ? minorCount : 0);
  }

  void updateLabelLevels() {
    // Hidden labels give a label count of 0. Every level is prepared before levels 1 and up update
    // their label positions, so that step sees all levels prepared; level 0 never gets that call.
    int levelCount = m_scale.getLevelCountForLayout();
    int labelCount = (m_bVisible && m_bLabelsVisible) ? m_scale.getLabelCountForLayout()
        : 0;
    adjustLabelLevelCount(levelCount);
    boolean multipleLevels = isMultipleLevels();
    if (multipleLevels) {
      // The array is reused when the label count is unchanged and replaced otherwise.
      if (labelLevels == null || labelLevels.length != labelCount)
        labelLevels = new int[labelCount];
    } else
      labelLevels = null;
    for (int level = 0; level < levelCount; ++level) {
      ClientPainter levelInfo = getAxisLabelLevelInfo(level);
      levelInfo.prepareLayout(level, labelCount);
    }
    if (multipleLevels) {
      for (int level = 1; level < levelCount; ++level) {
        ClientPainter levelInfo = getAxisLabelLevelInfo(level);
        levelInfo.updateLabelPositions();
      }
    }
  }

  void adjustLabelLevelCount(int levelCount) {
    int oldLevelCount = getAxisLabelLevelCount();
    // Existing ClientPainters stay in place, and only indexes from the old count up to the new one
    // get fresh instances.
    if (oldLevelCount != levelCount) {
      levels.setSize(levelCount, true);
      // add new label levels
      for (int i = oldLevelCount; i < levelCount; ++i) {
        levels.setObject(i, new ClientPainter(this));
      }
    }
  }

  boolean canLayout() {
    return true;
  }
  
  private boolean hasTitleInfo() {
    return (m_titleInfo != null);
  }
  
  /**
   * Compute layout information for major tick marks and major gridlines.
   */
  private void layoutMajorTicks(DeviceContext dc) {
    int segmentsPerGridLine = getNumSegmentsPerGridLine();
    int majorGridCount = getMajorGridCount() / segmentsPerGridLine;
    int majorTickCount = getMajorTickCount();
    boolean hasGridMarks = majorGridCount > 0;
    boolean hasTickMarks = majorTickCount > 0;
    boolean isDoubleGrid = segmentsPerGridLine == 2;

    // Runs only when there is at least one grid line or tick to place.
    if (!(!hasGridMarks && !hasTickMarks)) {
      AxisTick tick = m_axis.getMajorTick();
      // Two shared points are borrowed from the painter and handed back by releaseGlobalPoints(2)
      // at the end, so the borrow and the release must stay balanced.
      Point3 pt1 = m_painter.getGlobalPoint();
      Point3 pt2 = m_painter.getGlobalPoint();
      int nLength = getTickLength(dc, true);
      short style = tick.getStyle();

      // One loop covers both grid and ticks up to the larger count; the scale maps each layout
      // index to the tick index used for coordinates.
      int range = Math.max(majorGridCount, majorTickCount);
      for (int i = 0; i < range; ++i) {
        int tickIndex = m_scale.getTickIndexFromLayoutIndex(i, true);
        if (hasGridMarks) {
          getGridCoordinates(pt1, pt2, tickIndex, true, true);
          getMajorGridSegment(i).set(pt1, pt2);
          if (isDoubleGrid) {
            getGridCoordinates(pt1, pt2, tickIndex, false, true);
            getMajorGridSegment(majorGridCount + i).set(pt1, pt2);
          }
        }
        if (hasTickMarks) {
          getTickCoordinates(pt1, pt2, tickIndex, nLength, style, true);
          getMajorTickSegment(i).set(pt1, pt2);
        }
      }
      m_painter.releaseGlobalPoints(2);
    }
  }

  private void layoutMinorTicks(DeviceContext dc) {
    int segmentsPerGridLine = getNumSegmentsPerGridLine();
    int minorGridCount = getMinorGridCount() / segmentsPerGridLine;
    int minorTickCount = getMinorTickCount();
    boolean hasGridLines = minorGridCount > 0;
    boolean hasTickMarks = minorTickCount > 0;
    boolean isDoubleGrid = segmentsPerGridLine == 2;

    if (!(!hasTickMarks && !hasGridLines)) {
      AxisTick tick = m_axis.getMinorTick();
      Point3 ptTickUpper = m_painter.getGlobalPoint();
      Point3 ptTickLower = m_painter.getGlobalPoint();
      int nLength = getTickLength(dc, false);
      short nTickStyle = tick.getStyle();

      // As with major ticks, grid lines and ticks share one loop over the larger count; the
      // double-grid second segments go at minorGridCount + i.
      int range = Math.max(minorGridCount, minorTickCount);
      for (int i = 0; i < range; ++i) {
        int nTickIndex = m_scale.getTickIndexFromLayoutIndex(i, false);
        if (hasGridLines) {
          getGridCoordinates(ptTickUpper, ptTickLower, nTickIndex, true, false);
          getMinorGridSegment(i).set(ptTickUpper, ptTickLower);
          if (isDoubleGrid) {
            getGridCoordinates(ptTickUpper, ptTickLower, nTickIndex, false,
                false);
            getMinorGridSegment(minorGridCount + i).set(ptTickUpper, ptTickLower);
          }
        }
        if (hasTickMarks) {
          getTickCoordinates(ptTickUpper, ptTickLower, nTickIndex, nLength,
              nTickStyle, false);
          getMinorTickSegment(i).set(ptTickUpper, ptTickLower);
        }
      }
      m_painter.releaseGlobalPoints(2);
    }
  }

  private void layoutAxisLines(DeviceContext dc) {
    int lineCount = getAxisLineCount();
    if (lineCount > 0) {
      // there can be two segments for each internal line
      int segmentsPerAxisLine = getNumSegmentsPerGridLine();
      boolean isDoubleAxisLine = segmentsPerAxisLine == 2;
      Point3 ptScaleUpper = m_painter.getGlobalPoint();
      Point3 ptScaleLower = m_painter.getGlobalPoint();
      for (int i = 0; i < lineCount; ++i) {
        LineElement line = getAxisLine(i);
        // Each line gets one or two segments to match getNumSegmentsPerGridLine, placed at the
        // plot value where the line's format says it crosses.
        line.setSegmentCount(segmentsPerAxisLine);
        double crossAt = line.lineFormat.getPlotValue();
        getAxisLineCoordinates(ptScaleUpper, ptScaleLower, crossAt, true);
        line.getSegment(0).set(ptScaleUpper, ptScaleLower);
        if (isDoubleAxisLine) {
          getAxisLineCoordinates(ptScaleUpper, ptScaleLower, crossAt, false);
          line.getSegment(1).set(ptScaleUpper, ptScaleLower);
        }
      }
      m_painter.releaseGlobalPoints(2); // return two points.
    }
  }

  /**
   * Implementation of selectable methods common to all axis hosts.
   */
  public void getAPISelectionParams(int[] parms) {
    // parms needs room for at least two entries: the axis type followed by its index.
    parms[0] = m_axis.getType();
    parms[1] = m_axis.getIndex();
  }

  public SeriesFormat getSelectedFormat() {
    return m_axis.getFormat();
  }

  public String getSelectedTip() {
    return m_delegate.getSelectedTip();
  }

  public short getSelectedType() {
    // Every axis host reports the same fixed selection type.
    return 5;
  }

  public boolean isSelectionDraggable() {
    return false;
  }

  public boolean isSelectionPaintable() {
    // The selection is paintable exactly when the axis is visible.
    return m_bVisible;
  }

  public Object getSelectedItem() {
    return m_axis;
  }

  public void setSelectedFormat(SeriesFormat format)
      throws SheetException {
    m_axis.setFormat(format);
  }

}
