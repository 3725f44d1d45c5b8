/*
 * Lays out and paints a chart model onto a device context, and answers hit tests and
 * drawing-client queries for its host. Model changes arrive through handleChangeFlags, which sets
 * layout-dirty and repaint flags. refreshInvalidated turns the repaint flags into host
 * invalidations. drawChart then scales the context, lays out again when _bRelayout is set, and
 * draws the series, title, legend, optional data-field layer and outline in that order. Helpers
 * share pooled scratch objects from the getGlobal* methods, which must be returned by the matching
 * release calls in reverse order. Device-dependent spacings such as m_iX72 are recomputed lazily
 * after invalidateMetrics, and shrinkBounds/expandBounds pairs temporarily remove that margin from
 * the view's own bounds.
 */
package chart;

import app.drawing.Boundable;
import app.drawing.DrawingClient;
import app.drawing.ScaledDeviceContext;
import app.richtext.DeviceContext;
import app.richtext.Font;
import app.richtext.Frame2;
import app.richtext.IntRect;
import app.richtext.LineFormat;
import app.richtext.LongRect;
import app.richtext.IntSize;
import app.richtext.Point3;
import app.richtext.Polygon;
import app.richtext.Region;
import app.richtext.TextFormat;
import app.sheet.TextObject;
import sheet.core.ComparableObject;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;

/**
 * The view's own inherited bounds cover the whole chart area; the title, legend, plot-series and
 * optional data-field views are laid out inside them, and the drawing-client callbacks below
 * report that area to the host.
 */
public class ChartView extends ChartElement implements app.drawing.ClientPainter {

  public ChartView (Chart2 model, ChartView2 host) {
    super (null);
    _model = model;
    _host = host;
    // A scale of 100 is what drawChart passes to the device context; layout resolutions of -1 make
    // needsScaling return false until setLayoutResolution is called.
    _scale = 100;
    _layoutResolutionY = -1;
    _layoutResolutionX = -1;
    // The legend and title views must exist before markAllDirty runs, because markLegendDirty
    // calls _legendView.invalidateLayout.
    _legendView = new LegendView (this);
    _titleView = new TitleView (this);
    _currentRect = new Frame2 ();
    _buffer = new FormatBuffer ();
    _pointArray = new ObjectArray2 (Point3.class);
    _rectArray = new ObjectArray2 (IntRect.class);
    _rectangleArray = new ObjectArray2 (Frame2.class);
    _objectArrayArray = new ObjectArray2 (ObjectArray2.class);
    _sizeArray = new ObjectArray2 (IntSize.class);
    _fontManager = new FontReducer ();
    // initComponents reads _model and _host, so both are assigned first. Marking everything dirty
    // and the metrics stale makes the first draw do a full layout and compute the device spacings.
    initComponents ();
    markAllDirty ();
    invalidateMetrics ();
  }

  // render chart to device context
  public void draw (DeviceContext dc) {
    // A null selection handler with a real context takes the paint path of drawChart, not the
    // hit-test path.
    drawChart (dc, (SelectionHandler)null);
  }

  public String formatRscString (int id, String param1) {
    // The shorter overloads pass null for the unused parameters.
    return formatRscString (id, param1, null, null);
  }

  public String formatRscString (int id, String param1, String param2) {
    return formatRscString (id, param1, param2, null);
  }

  // format resource string with parameters
  public String formatRscString (int id, String param1, String param2, String param3) {
    // Resources are looked up through the host's group, so a view without a host yields null
    // instead of text.
    if (_host != null) {
      return ChartResources.getResources (_host.getGroup ()).formatString (id, param1, param2, param3);
    }
    return null;
  }

  // get global object array
  public ObjectArray2 getGlobalArray () {
    return getGlobalArray (0);
  }

  // get global object array with specified size
  public ObjectArray2 getGlobalArray (int size) {
    // Pooled arrays are handed out by index. The pool grows by one only when every existing array
    // is in use, so repeated get/release cycles reuse the same objects. For example, with two
    // arrays outstanding and a pool of two, a third call adds a new array.
    if (_globalObjectArrayCount >= _objectArrayArray.getSize ()) {
      _objectArrayArray.add (new ObjectArray2 (ResettableCopyable.class));
    }
    ObjectArray2 array = (ObjectArray2)_objectArrayArray.getObject (_globalObjectArrayCount++);
    // The reused array is resized to the requested length before it is returned; a size of 0 gives
    // an empty array that callers fill with add.
    array.setSize (size, false);
    return array;
  }

  // get global object array copy of existing array
  public ObjectArray2 getGlobalArray (ObjectArray2 array) {
    // Only element references are copied into the pooled array, so both arrays refer to the same
    // element objects.
    int size = array.getSize ();
    ObjectArray2 results = getGlobalArray (size);
    for (int i = 0; i < size; i++) {
      results.setObject (i, array.getObject (i));
    }
    return results;
  }

  // get global point
  public Point3 getGlobalPoint () {
    // Points are pooled like the arrays and reset to (0, 0), so a caller never sees the
    // coordinates left by a previous user.
    if (_globalPointCount >= _pointArray.getSize ()) {
      _pointArray.add (new Point3 ());
    }
    Point3 point = (Point3)_pointArray.getObject (_globalPointCount++);
    point.set (0, 0);
    return point;
  }

  // get global rect
  public IntRect getGlobalRect () {
    // Same pooling as getGlobalPoint; the rect is cleared to all zeros before it is returned.
    if (_globalRectCount >= _rectArray.getSize ()) {
      _rectArray.add (new IntRect ());
    }
    IntRect rect = (IntRect)_rectArray.getObject (_globalRectCount++);
    rect.set (0, 0, 0, 0);
    return rect;
  }

  // get global rectangle
  public Frame2 getGlobalRectangle () {
    // Same pooling for Frame2 rectangles, reset to empty bounds at the origin.
    if (_globalRectangleCount >= _rectangleArray.getSize ()) {
      _rectangleArray.add (new Frame2 ());
    }
    Frame2 rectangle = (Frame2)_rectangleArray.getObject (_globalRectangleCount++);
    rectangle.setBounds (0, 0, 0, 0);
    return rectangle;
  }

  // get global rectangle copy of existing rectangle
  public Frame2 getGlobalRectangle (Frame2 rectangle) {
    // Takes a pooled rectangle and sets it to the given bounds; it still needs a matching
    // releaseGlobalRectangle.
    Frame2 results = getGlobalRectangle ();
    results.setBounds (rectangle);
    return results;
  }

  // get global size
  public IntSize getGlobalSize () {
    // Same pooling for sizes, reset to 0 by 0.
    if (_globalSizeCount >= _sizeArray.getSize ()) {
      _sizeArray.add (new IntSize ());
    }
    IntSize size = (IntSize)_sizeArray.getObject (_globalSizeCount++);
    size.set (0, 0);
    return size;
  }

  // release global array
  public void releaseGlobalArray () {
    releaseGlobalArrays (1);
  }

  // release number of global arrays
  public void releaseGlobalArrays (int count) {
    // Releasing only lowers the counter. The object stays in the pool and is handed to the next
    // caller, so it must not be used after release, and get and release counts must match or later
    // calls get objects still held by someone else.
    _globalObjectArrayCount -= count;
  }

  // release global point
  public void releaseGlobalPoint () {
    releaseGlobalPoints (1);
  }

  // release number of global points
  public void releaseGlobalPoints (int count) {
    // Same counter rule as releaseGlobalArrays, applied to the point pool.
    _globalPointCount -= count;
  }

  // release global rect
  public void releaseGlobalRect () {
    releaseGlobalRects (1);
  }

  // release number of global rect
  public void releaseGlobalRects (int count) {
    // Same counter rule, applied to the IntRect pool.
    _globalRectCount -= count;
  }

  // release global rectangle
  public void releaseGlobalRectangle () {
    releaseGlobalRectangles (1);
  }

  // release number of global rectangles
  public void releaseGlobalRectangles (int count) {
    // Same counter rule, applied to the Frame2 pool.
    _globalRectangleCount -= count;
  }

  // release global size
  public void releaseGlobalSize () {
    releaseGlobalSizes (1);
  }

  // release number of global sizes
  public void releaseGlobalSizes (int count) {
    // Same counter rule, applied to the size pool.
    _globalSizeCount -= count;
  }

  // get font reducer
  public FontReducer getGlobalFontManager () {
    return _fontManager;
  }

  // get marker renderer
  public MarkerRenderer getGlobalMarkerPainter () {
    // Created on first request and then shared by every caller through this view.
    if (_markerPainter == null) {
      _markerPainter = new MarkerRenderer ();
    }
    return _markerPainter;
  }

  // get format buffer
  public FormatBuffer getGlobalBuffer () {
    // The single buffer is cleared on each request, so any text a previous caller left in it is
    // lost.
    _buffer.clear ();
    return _buffer;
  }

  public FormatRuleReader getGlobalSelection () {
    // Created lazily and reset on each request; beginSelection loads it with the current selection
    // state.
    if (_globalSelection == null) {
      _globalSelection = new FormatRuleReader ();
    }
    _globalSelection.reset ();
    return _globalSelection;
  }

  public void getInnerSize (Point3 results) {
    // Reports the width and height with the m_iX72/m_iY72 margin removed, then restores the
    // bounds. The shrink/expand pair must stay balanced, or the view's bounds drift by the margin.
    shrinkBounds ();
    results.x = width;
    results.y = height;
    expandBounds ();
  }

  public void getInnerSizeFromPercent (IntSize size) {
    Point3 temp = getGlobalPoint ();
    getInnerSize (temp);
    // Values in size are percentages of the inner area; the multiplication comes before the
    // division. For example, cx 50 with an inner width of 400 gives 200.
    size.cx = size.cx * temp.x / 100;
    size.cy = size.cy * temp.y / 100;
    releaseGlobalPoint ();
  }

  public String getRscString (int id) {
    if (_host != null) {
      return ChartResources.getResources (_host.getGroup ()).getString (id);
    }
    return null;
  }

  public int getScale () {
    return _scale;
  }

  public boolean isAdjustTextIntersect () {
    // Overlapping text is adjusted only in auto layout, and only when the model's extended
    // features forbid text intersection.
    return m_bAutoLayout && !_model.getExtendedFeatures ().isAllowTextIntersect ();
  }

  public void selectFontForLayout (DeviceContext dc, Font font) {
    dc.setFont (font);
  }

  public void selectFontForLayout (DeviceContext dc, Font font, int height) {
    // The font's height is overridden only for the setFont call and restored right after, so the
    // label's font keeps its stored height.
    int oldHeight = font.m_nHeight;
    font.m_nHeight = height;
    dc.setFont (font);
    font.m_nHeight = oldHeight;
  }

  public void selectFontForLayout (DeviceContext dc, AbstractLabel label, int height) {
    selectFontForLayout (dc, label.getFont (), height);
  }

  public void selectFontForLayout (DeviceContext dc, AbstractLabel label) {
    selectFontForLayout (dc, label.getFont ());
  }

  public void setLayoutResolution (int x, int y) {
    // Setting either value to -1 turns off scaling in needsScaling.
    _layoutResolutionX = x;
    _layoutResolutionY = y;
  }

  public void setScale (int scale) {
    // The new scale changes device spacings, so metrics are flagged for recomputation on the next
    // updateDeviceMetrics.
    _scale = scale;
    invalidateMetrics ();
  }

  void loadAutoLayout () {
    m_bAutoLayout = _model.isAutoLayout ();
  }

  public boolean checkBestFitBounds (Frame2 rectScroll) {
    // Only the vertical extent is checked: the result is false when rectScroll starts above or
    // ends below the inner area, whatever its horizontal position.
    shrinkBounds ();
    boolean results = true;
    if (rectScroll.y < y || rectScroll.bottom () > bottom ()) {
      results = false;
    }
    expandBounds ();
    return results;
  }

  // push scroll bounding rectangle inside overall canvas size
  void keepInside (Frame2 rectScroll, boolean horizontal, boolean vertical) {
    // Horizontally, a rectangle wider than the inner area is pinned to its left edge with the
    // inner width (when horizontal is set). Otherwise it is first shifted left to end at the right
    // edge, then clamped to the left edge.
    shrinkBounds ();
    if (horizontal && rectScroll.width > width) {
      rectScroll.x = x;
      rectScroll.width = width;
    } else {
      if (rectScroll.right () > right ()) {
        rectScroll.x -= rectScroll.right () - right ();
      }
      if (rectScroll.x < x) {
        rectScroll.x = x;
      }
    }
    // Without vertical, the top limit sits one m_iY72 gap below the title view. For example, inner
    // y 10, height 300, title bottom 40 and m_iY72 5 give top 45 and maxHeight 265.
    int top = vertical ? y : getTitleView ().bottom () + m_iY72;
    int maxHeight = height - (top - y);
    if (rectScroll.height > maxHeight) {
      rectScroll.y = top;
      rectScroll.height = maxHeight;
    } else {
      if (rectScroll.bottom () > bottom ()) {
        rectScroll.y -= rectScroll.bottom () - bottom ();
      }
      if (rectScroll.y < top) {
        rectScroll.y = top;
      }
    }
    expandBounds ();
  }

  // handle model change
  void handleChangeFlags (ChartChange changeFlags) {
    // Layout flags mark state dirty for the next relayout, and repaint flags accumulate until
    // refreshInvalidated consumes them. A chart-wide flag replaces the finer-grained ones in each
    // group.
    if (changeFlags.isInitPlotLayout ()) {
      _plotView.setCheckAPISelection ();
    }
    if (changeFlags.isLayoutChart ()) {
      if (hasPivotFieldsOnView ()) {
        // Host overlays are invalidated only while pivot fields are shown on the view.
        getHost ().invalidateOverlays ();
      }
      markAllDirty ();
    } else {
      if (changeFlags.isLayoutPlot () || changeFlags.isLayoutSeries () || changeFlags.isLayoutDataPoint ()) {
        markAxesDirty ();
      }
      if (changeFlags.isLayoutLegend ()) {
        markLegendDirty ();
      }
    }
    if (changeFlags.isRepaintChart ()) {
      _bInvalidateAll = true;
    } else {
      if (changeFlags.isRepaintLegend ()) {
        _bLegend = true;
      }
      if (changeFlags.isRepaintPlot () || changeFlags.isRepaintSeries () || changeFlags.isRepaintDataPoint ()) {
        _bPlot = true;
      }
      if (changeFlags.isRepaintTitle ()) {
        _bTitle = true;
      }
    }

    // Every change, whatever its flags, ends with an update request to the host.
    _host.requestUpdate (4);
  }

  // refresh chart view
  void refreshInvalidated () {
    // The finally block clears every repaint flag even if an invalidate call throws, so the same
    // regions are not invalidated again on the next refresh.
    try {
      if (_bInvalidateAll) {
        _host.invalidate ();
      } else {
        // One pooled rectangle is passed in turn to each visible part's getUpdateRect and released
        // once at the end.
        Frame2 updateRect = getGlobalRectangle ();
        if (_bLegend) {
          _host.invalidate (_legendView.getUpdateRect (updateRect));
        }
        if (_bPlot) {
          _host.invalidate (_plotView.getUpdateRect (updateRect));
        }
        if (_bTitle) {
          _host.invalidate (_titleView.getUpdateRect (updateRect));
        }
        releaseGlobalRectangle ();
      }
    } finally {
      _bTitle = false;
      _bPlot = false;
      _bLegend = false;
      _bInvalidateAll = false;
    }
  }

  void relayout (DeviceContext dc) {
    // The layout runs once per dirty cycle; the flag is cleared only after layoutChart returns.
    if (_bRelayout) {
      layoutChart (dc);
      _bRelayout = false;
    }
  }

  void applyHostChanges (ChartView2 host) {
    // With a data-field layer and any dirty flag, the host's device context is borrowed to
    // relayout, lay out plot labels, run a legend pass and measure data fields. Each
    // ensureDeviceContext call is paired with releaseDeviceContext.
    if (hasPivotLayer () && isDirty () && host.ensureDeviceContext ()) {
      relayout (host.deviceContext);
      _plotView.layoutAndDrawLabels (host.deviceContext);
      _legendView.layoutPass (host.deviceContext);
      _dataFieldManager.measure (host.deviceContext);
      host.releaseDeviceContext ();
    }
    // Stale device metrics are refreshed on their own when a context is available, even when
    // nothing else is dirty.
    if (_bCheckAPISelection && host.ensureDeviceContext ()) {
      updateDeviceMetrics (host.deviceContext);
      host.releaseDeviceContext ();
    }
  }

  /**
   * Works in three passes. First, each axis title is pushed away from the legend and title views.
   * Then titles that overlap other titles are collected once each and repositioned. Finally, the
   * first previousSize entries of obav are moved until they clear every title and both views. The
   * offset grows to the largest overlap found, and is reset after each move.
   */
  public void checkAxisTitleIntersection (DeviceContext dc, ObjectArray2 obav, ObjectArray2 titleViews) {
    int previousSize = obav.getSize ();
    int titleViewsSize = titleViews.getSize ();
    for (int i = 0; i < titleViewsSize; i++) {
      // move axis title away from the legend and title views
      AxisTitleInfo titleView = (AxisTitleInfo)titleViews.getObject (i);
      Point3 offset = getGlobalPoint ();
      while (overlapsViews (titleView, offset)) {
        titleView.moveBy (dc, offset);
        offset.set (0, 0);
      }
      releaseGlobalPoint ();
    }
    // The pooled array collects each overlapping title only once, checked with find, and is
    // released after all of them are repositioned.
    ObjectArray2 intersectionArray = getGlobalArray ();
    for (int i = 0; i < titleViewsSize; i++) {
      AxisTitleInfo axisTitleViewInfo1 = (AxisTitleInfo)titleViews.getObject (i);
      for (int j = 0; j < titleViewsSize; j++) {
        AxisTitleInfo axisTitleViewInfo2 = (AxisTitleInfo)titleViews.getObject (j);
        if (i != j && overlaps (axisTitleViewInfo1, axisTitleViewInfo2, null)) {
          if (intersectionArray.find (axisTitleViewInfo1) == -1) {
            intersectionArray.add (axisTitleViewInfo1);
          }
          if (intersectionArray.find (axisTitleViewInfo2) == -1) {
            intersectionArray.add (axisTitleViewInfo2);
          }
        }
      }
    }
    int intersectionSize = intersectionArray.getSize ();
    for (int i = 0; i < intersectionSize; i++) {
      ((AxisTitleInfo)intersectionArray.getObject (i)).reposition (dc);
    }
    releaseGlobalArray ();
    // move each label clear of the axis titles and the other views
    for (int i = 0; i < previousSize; i++) {
      AxisTitleInfo title = (AxisTitleInfo)obav.getObject (i);
      // The offset is zero before each scan, so every move uses only the overlaps found in that
      // scan.
      Point3 offset = getGlobalPoint ();
      boolean shifted;
      do {
        shifted = false;
        for (int j = 0; j < titleViewsSize; j++) {
          AxisTitleInfo title2 = (AxisTitleInfo)titleViews.getObject (j);
          // move axis title overlapping with another overlay text
          shifted |= overlaps (title, title2, offset);
        }
        shifted |= overlapsViews (title, offset);
        if (shifted) {
          title.moveBy (dc, offset);
          offset.set (0, 0);
        }
      } while (shifted);
      releaseGlobalPoint ();
    }
  }

  /**
   * The title's bounds are copied into a pooled frame, so intersection does not change the title.
   * When offset is given, the overlap's height (for vertical tick labels) or width raises the
   * matching offset component, and Math.max keeps the largest overlap across several views. A null
   * offset makes this a pure overlap test.
   */
  private boolean overlaps (AxisTitleInfo axisTitleInfo, Frame2 bounds, Point3 offset) {
    boolean results = false;
    Frame2 temp = getGlobalRectangle ();
    temp.copy (axisTitleInfo);
    if (temp.intersection (bounds)) {
      results = true;
      if (offset != null) {
        if (axisTitleInfo.m_axisInfo.m_bVerticalForTickLabels) {
          offset.y = Math.max (offset.y, temp.height);
        } else {
          offset.x = Math.max (offset.x, temp.width);
        }
      }
    }
    releaseGlobalRectangle ();
    return results;
  }

  /**
   * Hidden legend or title views are ignored. Both visible views are tested, and none are skipped
   * once a hit is found, so the offset collects the largest overlap.
   */
  private boolean overlapsViews (AxisTitleInfo axisTitleViewInfo, Point3 offset) {
    boolean results = false;
    if (_legendView.isVisible ()) {
      results |= overlaps (axisTitleViewInfo, _legendView, offset);
    }
    if (_titleView.isVisible ()) {
      results |= overlaps (axisTitleViewInfo, _titleView, offset);
    }
    return results;
  }

  // move rectangle inside bounds of container
  public boolean checkWedgeBounds (double bestAngle, Frame2 rect, Frame2 bounds) {
    int x = rect.x;
    int y = rect.y;
    int newX = x;
    int newY = y;
    shrinkBounds ();
    if (newX < this.x) {
      newY = (int)(newY - bestAngle * (newX - this.x) + 0.5);
      newX = this.x;
    } else if (newX + rect.width > this.x + width) {
      newY = (int)(newY - bestAngle * (newX - (this.x + width - rect.width)) + 0.5);
      newX = this.x + width - rect.width;
    }
    if (newY < this.y) {
      newX = (int)(newX - (newY - this.y) / bestAngle + 0.5);
      newY = this.y;
    } else if (newY + rect.height > this.y + height) {
      newX = (int)(newX - (newY - (this.y + height - rect.height)) / bestAngle + 0.5);
      newY = this.y + height - rect.height;
    }
    boolean results = newX != x || newY != y;
    if (results) {
      bounds.translate (newX - rect.x, newY - rect.y);
    }
    expandBounds ();
    return results;
  }

  Object getSelectionItemOfType (short type) {
    // The selected item is returned only when the current selection is of the requested type;
    // otherwise, and without a host, the result is null.
    SelectionHandler selectInfo = getSelection ();
    if (selectInfo != null && selectInfo.getCurSelectedType () == type) {
      return selectInfo.getSelectedItem ();
    }
    return null;
  }

  // make rect square, centered within its original bounds
  static void makeSquare (Frame2 rect) {
    // The longer side shrinks to the shorter and the square is centred along it. For example, 100
    // by 60 moves x by 20 and becomes 60 by 60, while 60 by 100 moves y by 20.
    int min = rect.height;
    if (rect.width > min) {
      rect.x += (rect.width - min) / 2;
      rect.width = rect.height = min;
    } else {
      rect.y += (rect.height - rect.width) / 2;
      rect.width = rect.height = rect.width;
    }
  }

  // test whether rect is within clip region
  boolean clipIntersects (Frame2 rect) {
    // _currentRect holds the clip bounds set by drawChart, so elements can skip drawing or hit
    // testing outside it.
    return _currentRect.intersects (rect);
  }

  // primary drawing routine
  void drawChart (DeviceContext dc, SelectionHandler selectInfo) {
    // The -1 sentinels mean the context's scale and antialiasing were not changed, so the restore
    // steps at the end are skipped.
    int previousScale = -1;
    short previousAntialias = -1;
    DeviceContext pdc = scaleContext (dc);
    FormatRuleReader selectionState = beginSelection ();
    // A state of 1 means the data is valid. On an invalid paint, state 0 together with the
    // show-no-data feature picks the other message.
    short state = _model.validateData ();
    boolean isValid = state == 1;
    if (pdc == null) {
      // API - no dc needed to check for hit test
      if (selectInfo.isAPIMode ()) {
        // API selection uses a huge clip rectangle, so every element passes clipIntersects while
        // checkAPISelection looks for the selected object.
        _currentRect.setBounds (-100000, -100000, 200000, 200000);
        if (selectInfo.checkAPISelection (this)) {
          return;
        }
      } else {
        try {
          // validate data
          if (!isValid) {
            return;
          }
        } catch (Throwable ex) {
          if (pdc != null) {
            drawMessage (pdc, ex.toString ());
          }
        }
        // For an interactive hit test the clip shrinks to the one-pixel point under test, so only
        // elements covering that point take part.
        _currentRect.setBounds (selectInfo.m_x, selectInfo.m_y, 1, 1);
        hitTest (selectInfo);
      }
    } else {
      previousScale = pdc.getScale ();
      previousAntialias = pdc.getAntialiasing ();
      // Scale and antialiasing are switched for this paint only; both are restored before return
      // on the invalid-data path and at the end.
      pdc.setScale (_scale);
      pdc.setAntialiasing (_model.isAntialiasing () ? (short)1 : (short)0);
      if (isValid) {
        _currentRect.copy (pdc.getClipBounds ());
        relayout (pdc);
        drawShadowAndFill (pdc, this);
      } else {
        // Invalid data draws a message instead of the chart and returns early, after restoring the
        // selection, scale, antialiasing and scaled context.
        drawMessage (pdc, getRscString (state == 0 && _model.getExtendedFeatures ().isShowNoDataLabel () ? 1073741854 : 1073741853));
        endSelection (selectionState);
        pdc.setScale (previousScale);
        pdc.setAntialiasing (previousAntialias);
        releaseClipRect ();
        return;
      }
    }
    // The parts drawn later paint over earlier ones: series first, then title, legend and the
    // data-field layer. In hit-test mode the same calls run with a null context.
    _plotView.drawSeries (pdc, selectInfo);
    _titleView.draw (pdc, selectInfo);
    _legendView.draw (pdc, selectInfo);
    if (hasPivotLayer ()) {
      _dataFieldManager.layoutAll (pdc, selectInfo);
    }
    if (pdc != null) {
      drawOutline (pdc, this);
    }
    endSelection (selectionState);
    if (previousScale != -1) {
      pdc.setScale (previousScale);
    }
    if (previousAntialias != -1) {
      pdc.setAntialiasing (previousAntialias);
    }
    // Disposes the scaled wrapper context, if one was ever created, after each draw or hit test.
    releaseClipRect ();
  }

  // get clipRect
  Frame2 getClipRect () {
    return _currentRect;
  }

  @Override
  protected Location getModelLocation () {
    // Position, backdrop and label all come from the model's chart-level label.
    return _model.getLabel ().getLocation ();
  }

  @Override
  protected ChartFormat getBackDrop () {
    return getLabel ();
  }

  @Override
  protected AbstractLabel getLabel () {
    return _model.getLabel ();
  }

  LegendView getLegendView () {
    return _legendView;
  }

  PlotSeries getPlotView () {
    return _plotView;
  }

  DataLabelSet getPivotLayer () {
    return _dataFieldManager;
  }

  TitleView getTitleView () {
    return _titleView;
  }

  Chart2 getModel () {
    return _model;
  }

  Plot getPlot () {
    return _plot;
  }

  LabelFieldStore getPivotGraph () {
    return _model.getPivotGraph ();
  }

  FormulaLabel getTitle () {
    return _title;
  }

  Legend getLegend () {
    return _legend;
  }

  SelectionHandler getSelection () {
    // Without a host there is no selection.
    return _host == null ? null : _host.getSelectionInfo ();
  }

  ChartView2 getHost () {
    return _host;
  }

  void initComponents () {
    // Plot, title and legend are read from the model again on each call. The plot view is replaced
    // only when there is none or it does not match the chart type. Replacing an existing one sets
    // _bDrag, so endSelection writes the saved selection state back.
    _plot = _model.getPlot ();
    _title = _model.getTitle ();
    _legend = _model.getLegend ();
    short chartType = _model.getChartType ();
    if (_plotView == null || !_plotView.checkType (chartType)) {
      if (_plotView != null) {
        _bDrag = true;
      }
      if (_model.usesAxes ()) {
        if (_plot.do3Dimensional ()) {
          // 3-D plot classes are loaded by name through reflection. Axis charts use the 3-D plot,
          // the radar view for polar axes, or the multi-axis group; charts without axes use the
          // 3-D pie or the composite plot.
          try {
            // If the class cannot be loaded, _plotView keeps its previous value or stays null.
            _plotView = createInstance (Class.forName ("chart3d.Plot3D"), new Object[] { this});
          } catch (ClassNotFoundException ex) {
          }
        } else if (_model.usesAxesPolar ()) {
          _plotView = new RadarAxisSpec (this);
        } else {
          _plotView = new MultiAxisSeriesGroup (this);
        }
      } else {
        if (_plot.do3Dimensional ()) {
          try {
            _plotView = createInstance (Class.forName ("chart3d.Pie3D"), new Object[] { this});
          } catch (ClassNotFoundException ex) {
          }
        } else {
          _plotView = new CompositePlot (this);
        }
      }
    }
    // The data-field layer is created once while pivot fields are displayed and dropped as soon as
    // they are not.
    if (hasPivotFieldsOnView ()) {
      if (_dataFieldManager == null) {
        _dataFieldManager = new DataLabelSet (this);
      }
    } else {
      _dataFieldManager = null;
    }
  }

  FormatRuleReader beginSelection () {
    // _bDrag is cleared here, so only a plot-view swap during this draw (through layoutChart and
    // initComponents) makes endSelection write back the snapshot.
    _bDrag = false;
    SelectionHandler selectInfo = getSelection ();
    if (selectInfo != null) {
      FormatRuleReader selectionState = getGlobalSelection ();
      selectionState.load (selectInfo);
      return selectionState;
    }
    return null;
  }

  void endSelection (FormatRuleReader selectionState) {
    // Any error while restoring the selection is swallowed, and the flag is still cleared
    // afterwards.
    if (_bDrag) {
      try {
        if (selectionState != null) {
          selectionState.setEnabled (true);
          selectionState.store (getSelection ());
        }
      } catch (Throwable th) {
      }
      _bDrag = false;
    }
  }

  // recompute device dependent spacing when the metrics are stale
  void updateDeviceMetrics (DeviceContext dc) {
    // Fixed twip distances are converted to device units. Math.max keeps each at least 1, so
    // spacings never collapse to zero on a low-resolution device. The flag is cleared at the end,
    // so this reruns only after invalidateMetrics.
    if (_bCheckAPISelection) {
      m_iX18 = Math.max (dc.twips2DeviceX (18), 1);
      m_iY18 = Math.max (dc.twips2DeviceY (18), 1);
      m_iX36 = Math.max (dc.twips2DeviceX (36), 1);
      m_iY36 = Math.max (dc.twips2DeviceY (36), 1);
      m_iX72 = Math.max (dc.twips2DeviceX (72), 1);
      m_iY72 = Math.max (dc.twips2DeviceY (72), 1);
      m_iX144 = Math.max (dc.twips2DeviceX (144), 1);
      m_iY144 = Math.max (dc.twips2DeviceY (144), 1);
      m_iX360 = Math.max (dc.twips2DeviceX (360), 1);
      m_iY360 = Math.max (dc.twips2DeviceY (360), 1);
      _onePixelDeviceX = dc.draw2DeviceX (1);
      _onePixelDeviceY = dc.draw2DeviceY (1);
      _logPixelsX = dc.getLogPixelsX ();
      _logPixelsY = dc.getLogPixelsY ();
      _bCheckAPISelection = false;
    }
  }

  /**
   * The device size of one drawing unit, as measured at the last updateDeviceMetrics.
   */
  public final int getOnePixelX () {
    return _onePixelDeviceX;
  }

  public final int getOnePixelY () {
    return _onePixelDeviceY;
  }

  /**
   * When the length changes, new slots are filled with fresh frames; shrinking only shortens the
   * array.
   */
  static void resizeFrames (ObjectArray2 frames, int newSize) {
    int oldSize = frames.getSize ();
    if (oldSize != newSize) {
      frames.setSize (newSize, true);
      for (int i = oldSize; i < newSize; i++) {
        frames.setObject (i, new Frame2 ());
      }
    }
  }

  void markAllDirty () {
    // Requests a relayout and repaint, and marks the axis and legend layouts dirty.
    _bRelayout = true;
    _bRepaint = true;
    markAxesDirty ();
    markLegendDirty ();
  }

  public void invalidateAll () {
    // Unlike markAllDirty, this also resets the plot view's check and forces device metrics to be
    // recomputed.
    getPlotView ().setCheckAPISelection ();
    invalidateMetrics ();
    markAllDirty ();
  }

  void markLegendDirty () {
    _bLegendDirty = true;
    // Besides the flag, the legend view's own cached layout is thrown away.
    _legendView.invalidateLayout ();
  }

  void markAxesDirty () {
    _bTableDirty = true;
  }

  void invalidateMetrics () {
    _bCheckAPISelection = true;
  }

  // the data field layer exists only while pivot fields are displayed
  boolean hasPivotLayer () {
    return _dataFieldManager != null;
  }

  // measure and position elements of the chart
  void layoutChart (DeviceContext dc) {
    // Components and metrics are refreshed first because later steps read _plotView and the m_i
    // spacings. The chart's inner-less width and height are stored in the model in twips.
    initComponents ();
    updateDeviceMetrics (dc);
    loadAutoLayout ();
    _model.setTwipsDimensions (dc.device2TwipsX (width), dc.device2TwipsY (height));
    // In auto layout the plot is prepared first. A visible title is measured, and the plot is
    // moved down by its height plus twice its default offset, less m_iY144. The legend is laid out
    // before the plot's final pass, and view2Model is called at the end. Otherwise model2View runs
    // before each visible part is measured.
    if (m_bAutoLayout) {
      _plotView.preLayoutAutoFirst (dc);
      if (_titleView.isVisible ()) {
        _titleView.measure (dc);
        _plotView.moveY (_titleView.height + _titleView.m_iDefaultY * 2 - m_iY144);
        _titleView.view2Model ();
      }
      if (_legendView.isVisible ()) {
        _legendView.layout (dc);
      }
      _plotView.preLayoutAutoLast (dc);
      _plotView.view2Model ();
    } else {
      _plotView.model2View ();
      if (_titleView.isVisible ()) {
        _titleView.measure (dc);
        _titleView.model2View ();
      }
      if (_legendView.isVisible ()) {
        _legendView.model2View ();
        _legendView.layout (dc);
      }
    }
  }

  public void selectFontForPaint (DeviceContext dc, AbstractLabel label, int height) {
    // Like selectFontForLayout with a height override, but it also sets the label's text colour;
    // the font's own height is restored afterwards.
    Font font = label.getFont ();
    int oldHeight = font.m_nHeight;
    font.m_nHeight = height;
    dc.setFont (font);
    dc.setTextColor (label.getFontColorIndex ());
    font.m_nHeight = oldHeight;
  }

  void selectFontAndColor (DeviceContext dc, AbstractLabel label) {
    dc.setFont (label.getFont ());
    dc.setTextColor (label.getFontColorIndex ());
  }

  void applyPen (DeviceContext dc, LineStyle prl, int pattern, int color) {
    // An automatic line style builds the pen from the passed values, with a first argument of 1;
    // otherwise the line style itself is applied.
    if (prl.isAuto ()) {
      dc.setPen (1, color, pattern);
    } else {
      dc.setPen (prl);
    }
  }

  // repaints the area of one element; a size-locked element keeps its frame, so only the frame is
  // repainted, otherwise the plot is laid out again first. withTitle also repaints the title.
  void repaintComponent (ChartElement element, boolean sizeLocked, boolean withTitle) {
    // A pooled rectangle carries each update rect to the host and is released afterwards; without
    // a host only the dirty flag is set.
    if (!sizeLocked) {
      markAxesDirty ();
    }
    if (_host != null) {
      Frame2 updateRect = getGlobalRectangle ();
      _host.invalidate (element.getUpdateRect (updateRect));
      if (withTitle && _titleView.isVisible ()) {
        _host.invalidate (_titleView.getUpdateRect (updateRect));
      }
      releaseGlobalRectangle ();
    }
  }

  // automatic lines take the palette index and width of their series (applyPen takes the colour, then the width)
  void selectAutoPen (DeviceContext dc, LineStyle line, int paletteIndex, int autoWidth) {
    applyPen (dc, line, paletteIndex, autoWidth);
  }

  void drawLabelText (DeviceContext dc, AbstractLabel label, Frame2 rect, MutableText text, int width, int height, int layoutSize, boolean scaleShape, boolean shrinkFormatting) {
    // Empty or null text draws nothing and leaves rect with zero size.
    if (text != null && text.getLength () > 0) {
      TextFormat textStyle = label.getTextStyle ();
      ExtendedFeatures obptl = _model.getExtendedFeatures ();
      // With the missing-text indicator enabled, ellipses are turned off for the first draw and
      // turned back on only when the text overflows.
      if (obptl.isShowMissingTextIndicator ()) {
        textStyle.setEllipses (false);
      }
      if (textStyle.isOrientationAuto ()) {
        textStyle.setOrientationValue (0);
      }
      // With scaleShape, width and height are percentages of the inner area. For example, 50 by 25
      // on a 400 by 200 area gives 200 by 50.
      if (scaleShape) {
        IntSize temp = getGlobalSize ();
        temp.cx = width;
        temp.cy = height;
        getInnerSizeFromPercent (temp);
        width = temp.cx;
        height = temp.cy;
        releaseGlobalSize ();
      }
      long flags;
      // Orientation type 0 uses one set of draw flags and types 1 to 3 use another. Any other type
      // uses the second set and also turns off the shrink-to-fit pass.
      switch (textStyle.getOrientationType ()) {
        case 0 :
          flags = 32768L;
          break;
        case 1 :
        case 2 :
        case 3 :
          flags = 8192L;
          break;
        default :
          flags = 8192L;
          shrinkFormatting = false;
          break;
      }
      // Word wrap applies only to right-angle orientation; it is forced off otherwise, and turned
      // on only for labels with auto word wrap. Character wrap needs both the label's permission
      // and word wrap.
      boolean wordWrap = textStyle.isOrientationRightAngle ();
      if (!wordWrap || label.isAutoWordWrap ()) {
        textStyle.setWordWrap (wordWrap);
      }
      textStyle.setCharacterWrap (label.isAllowCharacterWrap () && textStyle.isWordWrap ());
      textStyle.setTopLineAdjustment (wordWrap);
      // A layoutSize of -1 means the label font's own height.
      if (layoutSize == -1) {
        selectFontForLayout (dc, label);
      } else {
        selectFontForLayout (dc, label, layoutSize);
      }
      rect.width = width;
      rect.height = height;
      // drawText is given the target size in rect; the comparison after it treats rect as holding
      // the text's measured extent.
      dc.drawText (text, rect, textStyle, flags);
      // When the text came out larger than the box, rect is clamped to the box. Wrapped text is
      // drawn once more with different flags.
      if (shrinkFormatting && (rect.width > width || rect.height > height)) {
        rect.width = Math.min (rect.width, width);
        rect.height = Math.min (rect.height, height);
        if (wordWrap) {
          dc.drawText (text, rect, textStyle, 67108864L);
        }
        if (obptl.isShowMissingTextIndicator ()) {
          textStyle.setEllipses (true);
        }
      }
    } else {
      rect.height = 0;
      rect.width = 0;
    }
  }

  /**
   * With inclusive, one device pixel is added to width and height, so the right and bottom edges
   * fall inside the drawn rectangle.
   */
  static void drawRectangle (DeviceContext dc, Frame2 rect, boolean inclusive) {
    drawRectangleAt (dc, rect.x, rect.y, rect.width, rect.height, inclusive);
  }

  static void drawRectangleAt (DeviceContext dc, int x, int y, int width, int height, boolean inclusive) {
    // The context is moved to the corner and moved back afterwards, so the rectangle is drawn from
    // the local origin.
    dc.translate (x, y);
    if (inclusive) {
      width += dc.draw2DeviceX (1);
      height += dc.draw2DeviceY (1);
    }
    dc.rectangle (0, 0, width, height);
    dc.translate (-x, -y);
  }

  static void drawRoundedRectangle (DeviceContext dc, int left, int top, int right, int bottom, int roundWidth, int roundHeight, boolean addPixelFromRight) {
    // align rectangle based on top corner on screen
    int xOrigin = Math.min (left, right);
    int yOrigin = Math.min (top, bottom);
    dc.translate (xOrigin, yOrigin);
    // extend the far edges by one pixel
    if (addPixelFromRight) {
      // The extra pixel goes to whichever coordinate is larger, so a reversed rectangle also grows
      // outward. For example, left 10 and right 5 make left 11.
      if (right >= left) {
        right++;
      } else {
        left++;
      }
      if (bottom >= top) {
        bottom++;
      } else {
        top++;
      }
    }
    dc.rectangle (left - xOrigin, top - yOrigin, right - xOrigin, bottom - yOrigin, roundWidth, roundHeight);
    dc.translate (-xOrigin, -yOrigin);
  }

  static void drawPolygon (DeviceContext dc, Polygon polygon) {
    // align polygon based on top corner of its bounds
    Frame2 rect = polygon.getBounds ();
    int xOrigin = rect.x;
    int yOrigin = rect.y;
    dc.translate (xOrigin, yOrigin);
    // The polygon is shifted to local coordinates for drawing and shifted back afterwards, so the
    // caller's polygon ends with its original points.
    polygon.translate (-xOrigin, -yOrigin);
    dc.polygon (polygon);
    polygon.translate (xOrigin, yOrigin);
    dc.translate (-xOrigin, -yOrigin);
  }

  static void drawPieSlice (DeviceContext dc, PositionedBounds sliceBounds) {
    Frame2 rect = sliceBounds.rect;
    // The start angle passed is the negated end of the slice. For example, start 30 and sweep 60
    // pass -90 and 60.
    dc.pieSlice (rect.x, rect.y, rect.width, rect.height, -(sliceBounds.startAngle + sliceBounds.sweepAngle), sliceBounds.sweepAngle);
  }

  int toDeviceX (int xTwips) {
    // 1440 twips make an inch, so this scales by dots per inch; 720 twips at 96 gives 48. It uses
    // the resolution saved by updateDeviceMetrics.
    return xTwips * _logPixelsX / 1440;
  }

  int toDeviceY (int yTwips) {
    return yTwips * _logPixelsY / 1440;
  }

  // convert device coordinates into the anchor's 0..4000 model coordinates
  void calcClientAnchor (ResizableRect aaChartAnchor, long chartLeftTOPS, long chartTopTOPS, long chartRightTOPS, long chartBottomTOPS) {
    Point3 size = getGlobalPoint ();
    getInnerSize (size);
    int cx = size.x;
    int cy = size.y;
    releaseGlobalPoint ();
    // Each edge is measured from the inner area's origin and scaled to 4000 units of the inner
    // size. Adding half of cx before dividing rounds to the nearest unit: with cx 400, an offset
    // of 100 gives (400000 + 200) / 400 = 1000.
    aaChartAnchor.left = (int)(chartLeftTOPS - m_iX72) * 4000 + cx / 2;
    aaChartAnchor.left /= cx;
    aaChartAnchor.top = (int)(chartTopTOPS - m_iY72) * 4000 + cy / 2;
    aaChartAnchor.top /= cy;
    aaChartAnchor.right = (int)(chartRightTOPS - m_iX72) * 4000 + cx / 2;
    aaChartAnchor.right /= cx;
    aaChartAnchor.bottom = (int)(chartBottomTOPS - m_iY72) * 4000 + cy / 2;
    aaChartAnchor.bottom /= cy;
  }

  @Override
  public void delete () {
    // Deleting the chart view removes the chart through the host's view source.
    getHost ().getViewSource ().deleteChart ();
  }

  @Override
  public void getSelectionRgn (Region rgn) {
    // The selection outline is the chart bounds added to the region through
    // SelectionHandler.addRectInset.
    SelectionHandler.addRectInset (rgn, this);
  }

  public SeriesFormat getSelectedFormat() {
    return _model.getFormat ();
  }

  public Object getSelectedItem () {
    return _model;
  }

  public String getSelectedTip () {
    return getRscString (1073741833);
  }

  public short getSelectedType () {
    return 1;
  }

  public boolean isSelectionDraggable () {
    return false;
  }

  public void setSelectedFormat(SeriesFormat format) throws SheetException {
    _model.setFormat (format);
  }

  public Boundable getClientAnchor (Boundable anchor2, long chartLeftTOPS, long chartTopTOPS, long chartRightTOPS, long chartBottomTOPS) {
    // A given anchor is cloned, so it is not changed; otherwise a new anchor is made. Either way
    // the result must be a ResizableRect for the cast in calcClientAnchor.
    Boundable results = anchor2 != null ? (Boundable)anchor2.clone (null) : new ResizableRect ();
    calcClientAnchor ((ResizableRect)results, chartLeftTOPS, chartTopTOPS, chartRightTOPS, chartBottomTOPS);
    return results;
  }

  public Boundable getClientAnchorForEditPaste (Boundable anchor2) {
    return anchor2;
  }

  public void getCurrentRect (LongRect rectResults) {
    // The current rect is reported as empty, with all four edges set to zero.
    rectResults.set (0L, 0L, 0L, 0L);
  }

  public void getClientRect (IntRect rect) {
    // The client rect is the inner area, while getDrawingClipRect returns the full bounds with the
    // margin.
    shrinkBounds ();
    rect.set (this);
    expandBounds ();
  }

  public void getDrawingClipRect (IntRect rect) {
    rect.set (this);
  }

  public void getDocBounds (LongRect rectResults) {
    shrinkBounds ();
    // The IntRect is built while the bounds are shrunk, so the document bounds are the inner area.
    rectResults.set (new IntRect (this));
    expandBounds ();
  }

  public void getDocBounds (IntRect rect) {
    getClientRect (rect);
  }

  public boolean isInDrawingClient (int x, int y) {
    // Hit tests for the drawing client count only points inside the inner area.
    shrinkBounds ();
    boolean results = contains (x, y);
    expandBounds ();
    return results;
  }

  public boolean isInView (Boundable anchor, int textIndex, double direction) {
    // Every anchor is treated as visible, and grid snapping and textbox painting do nothing here.
    return true;
  }

  public void paintTextbox (DeviceContext dc, TextObject textBox, IntRect rect) {
  }

  public void snapToGrid (Point3 size) {
  }

  public void snapToGrid (IntRect rect) {
  }

  /**
   * Reverses calcClientAnchor for anchors in model coordinates: with cx 400, left 1000 gives
   * m_iX72 + (400000 + 2000) / 4000 = m_iX72 + 100. Other anchors are copied as they are.
   */
  public void getRect (Boundable anchor2, LongRect rectResults) {
    ResizableRect anchor = (ResizableRect)anchor2;
    if (anchor.isModelCoordinates ()) {
      Point3 size = getGlobalPoint ();
      getInnerSize (size);
      int cx = size.x;
      int cy = size.y;
      releaseGlobalPoint ();
      rectResults.left = m_iX72 + (anchor.left * cx + 2000) / 4000;
      rectResults.top = m_iY72 + (anchor.top * cy + 2000) / 4000;
      rectResults.right = m_iX72 + (anchor.right * cx + 2000) / 4000;
      rectResults.bottom = m_iY72 + (anchor.bottom * cy + 2000) / 4000;
    } else {
      rectResults.left = anchor.left;
      rectResults.top = anchor.top;
      rectResults.right = anchor.right;
      rectResults.bottom = anchor.bottom;
    }
  }

  private PlotSeries createInstance (Class cl, Object[] obav) {
    try {
      // If the instance cannot be created, null is returned and becomes the plot view.
      return (PlotSeries)ComparableObject.getInstance (cl, obav);
    } catch (ClassNotFoundException e) {
    }
    return null;
  }

  private DeviceContext scaleContext (DeviceContext dc) {
    // Returns dc unchanged unless there is a host, scaling is needed and dc is not a default-info
    // context. Otherwise one ScaledDeviceContext is reused to wrap dc at the layout resolution.
    if (dc == null || _host == null || !needsScaling (dc) || dc.isDefaultInfo ()) {
      return dc;
    }
    if (_scaledDC == null) {
      _scaledDC = new ScaledDeviceContext ();
    }
    _scaledDC.setDC (dc);
    _scaledDC.setPixelRes (_layoutResolutionX, _layoutResolutionY);
    return _scaledDC;
  }

  private boolean needsScaling (DeviceContext dc) {
    // Both layout resolutions must be set. On each axis, scaling is skipped only when the layout
    // and actual resolution are both 96. For example, layout 96 on a 120-dpi device scales, and so
    // does layout 120 on that same device.
    return _layoutResolutionX != -1 && _layoutResolutionY != -1 &&
        (_layoutResolutionX != dc.getActualPixelsX () || dc.getActualPixelsX () != 96) &&
        (_layoutResolutionY != dc.getActualPixelsY () || dc.getActualPixelsY () != 96);
  }

  private void releaseClipRect () {
    if (_scaledDC != null) {
      _scaledDC.dispose ();
    }
  }

  // draw error message in chart object
  private void drawMessage (DeviceContext dc, String str) {
    // The message fills the whole chart bounds, then draws the text in the chart label's font and
    // colour.
    dc.setFill (1);
    dc.rectangle (this);
    // write invalid data clue
    FormatBuffer buffer = getGlobalBuffer ();
    buffer.init (str);
    AbstractLabel label = getLabel ();
    selectFontAndColor (dc, label);
    dc.drawText (buffer, this, label.getTextStyle ());
  }

  private boolean isDirty () {
    // Any one dirty flag is enough for applyHostChanges to relayout and measure.
    return _bRelayout || _bTableDirty || _bLegendDirty || _bTitleDirty || _bRepaint;
  }

  private boolean hasPivotFieldsOnView () {
    // Pivot fields count as shown only with a host whose view source is a drawing client, and when
    // the model displays them.
    return _host != null && _host.getViewSource () != null && _host.getViewSource ().isDrawingClient () && _model.isPivotFieldsDisplayed ();
  }

  private void shrinkBounds () {
    // Removes the m_iX72/m_iY72 margin; each call must be followed by expandBounds before
    // returning.
    grow (-m_iX72, -m_iY72);
  }

  private void expandBounds () {
    grow (m_iX72, m_iY72);
  }

  // instance data

  public boolean m_bAutoLayout;
  /**
   * Device-unit sizes of fixed twip distances, named by their twip count, set in
   * updateDeviceMetrics and at least 1 each.
   */
  public int m_iX18;
  public int m_iY18;
  public int m_iX36;
  public int m_iY36;
  public int m_iX72;
  public int m_iY72;
  public int m_iX144;
  public int m_iY144;
  public int m_iX360;
  public int m_iY360;
  /**
   * Set by markAllDirty and cleared in relayout after layoutChart.
   */
  boolean _bRelayout;
  boolean _bTableDirty;
  boolean _bLegendDirty;
  boolean _bTitleDirty;
  boolean _bRepaint;
  /**
   * Despite its name, this is the stale-metrics flag read by updateDeviceMetrics and
   * applyHostChanges.
   */
  boolean _bCheckAPISelection;
  private ChartView2 _host;
  private Chart2 _model;
  private FormulaLabel _title;
  private Legend _legend;
  private Plot _plot;
  private PlotSeries _plotView;
  private TitleView _titleView;
  /**
   * Non-null only while pivot fields are displayed; hasPivotLayer tests it.
   */
  private DataLabelSet _dataFieldManager;
  private LegendView _legendView;
  /**
   * Clip bounds of the current draw or hit test, used by clipIntersects.
   */
  private Frame2 _currentRect;
  // reused objects
  private FontReducer _fontManager;
  /**
   * Created on first use by getGlobalMarkerPainter.
   */
  private MarkerRenderer _markerPainter;
  private FormatRuleReader _globalSelection;
  private FormatBuffer _buffer;
  /**
   * Pools behind the getGlobal* methods; each pool is paired with a count field below that marks
   * how many entries are handed out.
   */
  private ObjectArray2 _pointArray;
  private ObjectArray2 _rectArray;
  private ObjectArray2 _rectangleArray;
  private ObjectArray2 _objectArrayArray;
  private ObjectArray2 _sizeArray;
  private int _scale;
  private int _logPixelsX;
  private int _logPixelsY;
  /**
   * Set when the plot view is replaced, cleared by beginSelection and endSelection.
   */
  private boolean _bDrag;
  private int _layoutResolutionX;
  private int _layoutResolutionY;
  /**
   * Wrapper reused by scaleContext and disposed after each draw.
   */
  private ScaledDeviceContext _scaledDC = null;
  private int _onePixelDeviceX;
  private int _onePixelDeviceY;
  private int _globalObjectArrayCount;
  private int _globalPointCount;
  private int _globalRectCount;
  private int _globalRectangleCount;
  private int _globalSizeCount;
  /**
   * Repaint requests gathered by handleChangeFlags and cleared by refreshInvalidated.
   */
  private boolean _bInvalidateAll;
  private boolean _bLegend;
  private boolean _bPlot;
  private boolean _bTitle;
}
