/*
 * Lays out and paints a tab strip driven by a TabModel, together with four arrow buttons, up to
 * two horizontal and two vertical scrollbars, and optional splitter bars around a content area.
 * layoutView carves the view's client rectangle into content, scrollbar strips, splitters, an
 * arrow bar and the tab area, and snapshots the model's display flags so that checkLayout can
 * detect changes. Tab positions come from the cumulative tabOffsets table, which paint measures
 * from the tab text. paint then resolves tabScrollOffset, and getTabPos, the hit tests and the
 * drag helpers all read these values. Two dirty flags order that work: tabPosDirty forces
 * remeasuring, and tabLineDirty forces the scroll offset to be recomputed. The polyX/polyY buffers
 * are shared scratch space for every polygon drawn.
 */
package app.printing;

import app.richtext.DeviceContext;
import app.richtext.Font;
import app.richtext.Frame2;
import app.richtext.IconProvider;
import app.richtext.IntRect;
import app.richtext.Point3;
import app.widgets.ScrollBar;
import app.widgets.Widget;
import sheet.core.SheetException;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ObjectCopier;
import sheet.core.ValueComparable;

import java.awt.Dimension;

/**
 * Subclasses supply the concrete view; this base holds the tab geometry, hit testing and painting.
 */
public abstract class AbstractTabStrip extends BaseView {

  /**
   * Scratch label reused for each tab while measuring and painting.
   */
  private final MutableText tabText = new MutableText();
  /**
   * Reused clip rectangle; paint overwrites it several times per call, so it holds no state
   * between calls.
   */
  private final IntRect clipRect = new IntRect();
  /**
   * Seven-point scratch polygon filled by the setPolygon helpers and drawTabPolygon callers; its
   * contents are valid only until the next helper call.
   */
  private final int[] polyX = new int[7];
  private final int[] polyY = new int[7];

  Frame2 clientBounds = new Frame2();
  /**
   * Slot index requested by ensureVisibleTab, or -1 for none; updateTabScroll consumes it during
   * the next paint.
   */
  private int pendingVisibleTab = -1;

  /**
   * Set when tab widths must be remeasured; only computeTabOffsets clears it.
   */
  private boolean tabPosDirty = true;
  /**
   * Set when tabScrollOffset must be recomputed; only updateTabScroll clears it, and it must run
   * after offsets are current.
   */
  private boolean tabLineDirty = true;
  /**
   * paint shrinks the height of this font to fit the tab strip and makes it bold only for the
   * selected tab.
   */
  private final Font tabFont;
  /**
   * Placeholder model with one tab labelled "Error", tabs in mode 1 and both scrollbars requested,
   * so layout and paint can run before setTabModel is called.
   */
  private TabModel tabModel = new TabModel() {
    public int getCurrentTab() {
      return 0;
    }

    public int getTabCount() {
      return 1;
    }

    public boolean isTabHidden(int i) {
      return false;
    }

    public boolean getTabText(int tabNumber, MutableText text) {
      text.init("Error");
      return true;
    }

    public IconProvider getTabIcon(int i) {
      return null;
    }

    public boolean isTabSelected(int i) {
      return true;
    }

    public void setFirstShownTab(int i) {
    }

    public int getFirstShownTab() {
      return 0;
    }

    public void setTabSelected(int i, boolean b) {
    }

    public boolean isShowVScrollbar() {
      return true;
    }

    public boolean isShowHScrollbar() {
      return true;
    }

    public boolean isShowSplitters() {
      return false;
    }

    public boolean isActiveSplitters() {
      return true;
    }

    public boolean isShowNewTab() {
      return false;
    }

    public boolean isDraggableTabs() {
      return false;
    }

    public Point3 getClientSplit() {
      return new Point3(0, 0);
    }

    public void setClientSplit(int x, int y) {
    }

    public void setCurrentTab(int i) {
    }

    public double getTabRatio() {
      return 0.6;
    }

    public void setTabRatio(double tabRatio) {
    }

    public short getShowTabs() {
      return 1;
    }
  };
  /**
   * Index 0 is the main scrollbar; index 1 is shown only when the view is split along that axis.
   */
  protected final ScrollBar[] scrollbarsH = new ScrollBar[2];
  protected final ScrollBar[] scrollbarsV = new ScrollBar[2];
  /**
   * Tab mode as read in the last layoutView: 0 means no tab strip, 1 puts tabs in the bottom strip
   * beside the horizontal scrollbar, and 2 puts them in a strip across the top.
   */
  private short showTabs;
  private boolean newTabHighlight;
  /**
   * These snapshots of model flags are compared by checkLayout to decide whether to lay out again.
   */
  private boolean vScrollVisible;
  private boolean hScrollVisible;
  boolean splittersVisible;
  /**
   * Split position in view coordinates; x > 0 places a vertical splitter and y > 0 places a
   * horizontal one. It is (0, 0) when splitters are off.
   */
  Point3 clientSplit = new Point3(0, 0);
  final IntRect insets = new IntRect();
  /**
   * Every rectangle below is recomputed by layoutView and copied by sharedCopy.
   */
  final Frame2 topStrip = new Frame2();
  final Frame2 bottomStrip = new Frame2();
  final Frame2 rightStrip = new Frame2();
  final Frame2 cornerRect = new Frame2();
  final Frame2 contentRect = new Frame2();
  final Frame2 hSplitterRect = new Frame2();
  final Frame2 vSplitterRect = new Frame2();
  /**
   * topTabRect is the full tab area; tabRect is what remains for tabs after the tab ratio and the
   * arrow bar are applied.
   */
  final Frame2 topTabRect = new Frame2();
  final Frame2 newTabButtonRect = new Frame2();
  final Frame2 tabRect = new Frame2();
  final Frame2 arrowBarRect = new Frame2();
  final Frame2[] hScrollRects = {new Frame2(), new Frame2()};
  final Frame2[] vScrollRects = {new Frame2(), new Frame2()};
  /**
   * The four arrow buttons, left to right; hoverFlags and pressedFlags use the same indexes.
   */
  final Frame2[] arrowRects = {new Frame2(), new Frame2(), new Frame2(), new Frame2()};
  private final boolean[] hoverFlags = new boolean[4];
  private final boolean[] pressedFlags = new boolean[4];
  /**
   * Created lazily the first time the new-tab slot is painted.
   */
  private IconProvider closeIcon;
  /**
   * Cumulative offsets: entry i is the left edge of slot i relative to slot 0, and entry i + 1 is
   * its right edge. computeTabOffsets grows the array.
   */
  private int[] tabOffsets = new int[3];

  /**
   * Pixels subtracted from every offset so that the first shown tab lands just right of tabRect.x.
   */
  private int tabScrollOffset;

  /**
   * Creates the four scrollbars and adds them as children; positions and visibility are set later
   * by layoutView.
   */
  public AbstractTabStrip(ViewParent parent, ChartSetup adapter) {
    super(parent, adapter);

    // The height of 200 is only a start; paint recomputes the height before measuring.
    tabFont = Font.getLocalSansSerif(getAdapter(), 200, true, false);

    scrollbarsH[0] = UiHelper.createScrollbar(false);
    scrollbarsH[1] = UiHelper.createScrollbar(false);
    scrollbarsV[0] = UiHelper.createScrollbar(true);
    scrollbarsV[1] = UiHelper.createScrollbar(true);
    add(scrollbarsH[0], true);
    add(scrollbarsH[1], true);
    add(scrollbarsV[0], true);
    add(scrollbarsV[1], true);
  }

  /**
   * Copy constructor: clones the font and builds fresh scrollbars, which are added as children
   * only when the copy is not for undo. Layout state is copied in sharedCopy.
   */
  protected AbstractTabStrip(AbstractTabStrip src, CopyContext ctx) {
    super(src, ctx);

    tabFont = (Font)src.tabFont.clone(ctx);

    scrollbarsH[0] = UiHelper.createScrollbar(false);
    scrollbarsH[1] = UiHelper.createScrollbar(false);
    scrollbarsV[0] = UiHelper.createScrollbar(true);
    scrollbarsV[1] = UiHelper.createScrollbar(true);

    if (!ctx.isUndo()) {
      add(scrollbarsH[0], true);
      add(scrollbarsH[1], true);
      add(scrollbarsV[0], true);
      add(scrollbarsV[1], true);
    }
  }

  /**
   * Neither layout nor repaint is triggered here; checkLayout notices a new model only through the
   * four flags it compares.
   */
  public void setTabModel(TabModel tabModel) {
    this.tabModel = tabModel;
  }

  public TabModel getTabModel() {
    return tabModel;
  }

  /**
   * Copies the layout snapshot, rectangles, button states, offsets and scroll position from the
   * source view, then runs the base copy.
   */
  @Override
  protected void sharedCopy(ValueComparable src, CopyContext ctx) {
    AbstractTabStrip original = (AbstractTabStrip)src;

    showTabs = original.showTabs;
    newTabHighlight = original.newTabHighlight;
    vScrollVisible = original.vScrollVisible;
    hScrollVisible = original.hScrollVisible;
    splittersVisible = original.splittersVisible;
    clientSplit.copy(original.clientSplit, ctx);
    insets.copy(original.insets, ctx);
    topStrip.copy(original.topStrip, ctx);
    bottomStrip.copy(original.bottomStrip, ctx);
    rightStrip.copy(original.rightStrip, ctx);
    cornerRect.copy(original.cornerRect, ctx);
    contentRect.copy(original.contentRect, ctx);
    hSplitterRect.copy(original.hSplitterRect, ctx);
    vSplitterRect.copy(original.vSplitterRect, ctx);
    ObjectCopier.copy(original.hScrollRects, hScrollRects, ctx);
    ObjectCopier.copy(original.vScrollRects, vScrollRects, ctx);
    topTabRect.copy(original.topTabRect, ctx);
    newTabButtonRect.copy(original.newTabButtonRect, ctx);
    tabRect.copy(original.tabRect, ctx);
    arrowBarRect.copy(original.arrowBarRect, ctx);
    ObjectCopier.copy(original.arrowRects, arrowRects, ctx);
    System.arraycopy(original.hoverFlags, 0, hoverFlags, 0, hoverFlags.length);
    System.arraycopy(original.pressedFlags, 0, pressedFlags, 0, pressedFlags.length);
    tabOffsets = ObjectCopier.clone(original.tabOffsets);
    tabScrollOffset = original.tabScrollOffset;

    super.sharedCopy(src, ctx);

    // Both caches depend on font metrics that are measured only in paint, so the copy forces a
    // remeasure and scroll recompute on its next paint.
    tabLineDirty = true;
    tabPosDirty = true;
  }

  @Override
  public void checkLayout() {
    // Only these four model values trigger a relayout; changes to the tab ratio or split position
    // are picked up only when something else invalidates the layout.
    if (vScrollVisible != tabModel.isShowVScrollbar() ||
        hScrollVisible != tabModel.isShowHScrollbar() ||
        splittersVisible != tabModel.isShowSplitters() ||
        showTabs != tabModel.getShowTabs())
    {
      invalidateLayout();
    }

    super.checkLayout();
  }

  @Override
  public void getClientRect(Frame2 rect) {
    rect.copy(contentRect);
  }

  public void getOuterRect(Frame2 rect) {
    super.getClientRect(rect);
  }

  /**
   * Returns the mode from the last layout, which can lag the model's current value.
   */
  short getShowTabs2() {
    return showTabs;
  }

  boolean isOverArrowButton(int x, int y, int index) {
    // When tabs are off the arrow rectangles are stale, so the mode check comes first.
    return (showTabs != 0) && arrowRects[index].contains(x, y);
  }

  /**
   * Only the arrow bar is repainted, since hover state affects nothing else.
   */
  void setHoverFlag(int index, boolean hover) {
    hoverFlags[index] = hover;
    invalidateArrowBar();
  }

  void setPressedFlag(int index, boolean pressed) {
    pressedFlags[index] = pressed;
    invalidateArrowBar();
  }

  /**
   * Left edge of a slot on screen; e.g. with tabRect.x = 100, tabOffsets[2] = 150 and
   * tabScrollOffset = 40, slot 2 starts at 210.
   */
  public int getTabPos(int tab) {
    return tabRect.x + tabOffsets[tab] - tabScrollOffset;
  }

  /**
   * Scans from the partly shown tab just left of the first shown one up to the last tab that paint
   * draws, excluding the new-tab slot. It returns the first non-hidden tab whose right edge lies
   * beyond x, or -1. Hidden tabs have zero width, so they are skipped.
   */
  public int getTab(int x, int y) {
    int offset = -1;
    if (tabRect.contains(x, y)) {
      int last = lastFullyVisibleTab() - (tabModel.isShowNewTab() ? 1 : 0);
      for (int tab = Math.max(0, tabModel.getFirstShownTab() - 1); tab <= last; tab++) {
        if ((x < getTabPos(tab + 1)) && !tabModel.isTabHidden(tab)) {
          offset = tab;
          break;
        }
      }
    }
    return offset;
  }

  public boolean isInNewTab(int x, int y) {
    // The new-tab slot sits at index getTabCount, spanning that slot's left edge to its right
    // edge, exclusive at both ends.
    int tab = tabModel.getTabCount();
    return (showTabs != 0)
      && tabModel.isShowNewTab()
      && tabRect.contains(x, y)
      && (x > getTabPos(tab))
      && (x < getTabPos(tab + 1));
  }

  public void setNewTabHighlight(boolean doHighlight) {
    // Repaints only on an actual change.
    if (doHighlight != this.newTabHighlight) {
      this.newTabHighlight = doHighlight;
      invalidateTabView();
    }
  }

  /**
   * Lays out first so that tabRect is current. The highest index considered is the last fitting
   * slot, capped at the last real tab; e.g. an x between the right edges of tabs 0 and 1 gives 1,
   * and an x past every checked edge gives one past the cap.
   */
  public int getTabInsertionIndex(int x, int y) {
    checkLayout();
    int inserted = Math.min(findFirstOverflowTab(), tabModel.getTabCount() - 1);
    for (int tab = tabModel.getFirstShownTab(); tab <= inserted; tab++) {
      if (x < getTabPos(tab + 1)) return tab;
    }
    return inserted + 1;
  }

  public boolean isDraggingInTabArea(int x) {
    // x must lie within tabRect horizontally, except that the left bound is dropped when scrolled
    // fully left and the right bound when the first shown tab is the last visible one.
    return ((x >= tabRect.x) || (tabModel.getFirstShownTab() == 0)) &&
           ((x < tabRect.right()) || (tabModel.getFirstShownTab() == lastNonHiddenTab()));
  }

  /**
   * Returns the first slot, from the first shown one, whose left edge reaches tabRect's right
   * edge, capped at the last slot; paint starts drawing there.
   */
  private int lastFullyVisibleTab() {
    int tab = tabModel.getFirstShownTab();
    int count = tabSlotCount();
    for (; tab < (count - 1); tab++) {
      if (getTabPos(tab) >= tabRect.right()) break;
    }
    return tab;
  }

  /**
   * Returns the last slot whose right edge plus the slant of two thirds of the tab height still
   * fits inside tabRect (e.g. 12 px for an 18 px strip). It returns the first shown tab if even
   * its successor overflows, and is capped at the last slot.
   */
  private int findFirstOverflowTab() {
    int tab = tabModel.getFirstShownTab();
    int count = tabSlotCount();
    for (; tab < (count - 1); tab++) {
      if (getTabPos(tab + 2) + (tabRect.height * 2 / 3) > tabRect.right()) break;
    }

    return tab;
  }

  /**
   * Walks down from the last tab; the loop has no lower bound, so at least one tab must be
   * visible.
   */
  private int lastNonHiddenTab() {
    int tab = tabModel.getTabCount();
    while (tabModel.isTabHidden(--tab)) {
    }

    return tab;
  }

  /**
   * Scrolls by one tab toward a pointer that has left the tab area on either side.
   */
  public void checkTabScrolling(int mouseX) {
    if (mouseX < tabRect.x) {
      scrollTabs(1);
    }
    else if (mouseX >= tabRect.right()){
      scrollTabs(2);
    }
  }

  /**
   * When the new-tab button is shown it takes an extra slot at index getTabCount.
   */
  int tabSlotCount() {
    return tabModel.isShowNewTab() ?
           tabModel.getTabCount() + 1 :
           tabModel.getTabCount();
  }

  /**
   * Deferred: the scroll happens in updateTabScroll on the next paint, and out-of-range slots are
   * ignored.
   */
  public void ensureVisibleTab(int visibleTab) {
    if ((visibleTab >= 0) && (visibleTab < tabSlotCount())) {
      pendingVisibleTab = visibleTab;
      invalidateTabView();
    }
  }

  /**
   * Forces a full remeasure of tab widths; invalidateTabView only recomputes the scroll position.
   */
  public void invalidateTabs() {
    tabLineDirty = true;
    tabPosDirty = true;
    invalidate(tabRect);
  }

  public void invalidateTabView() {
    tabLineDirty = true;
    invalidate(tabRect);
  }

  void invalidateArrowBar() {
    invalidate(arrowBarRect);
  }

  public void invalidateScrollbars() {
  }

  protected void zeroRect(IntRect rect) {
    rect.bottom = rect.right = rect.top = rect.left = 0;
  }

  private void setScrollbarBounds(Widget scrollbar, Frame2 rect) {
    scrollbar.setBounds(rect.x, rect.y, rect.width, rect.height);
  }

  /**
   * Each step shrinks contentRect or cuts up strips made by earlier steps, so reordering the steps
   * changes the geometry: top tabs, splitters, scrollbar strips, the corner, split scrollbars,
   * bottom tabs, then the arrow bar.
   */
  @Override
  public void layoutView() {
    super.getClientRect(contentRect);
    // Insets are zeroed before being applied, so contentRect starts as the full client area.
    zeroRect(insets);
    contentRect.inset(insets);

    topStrip.clear();
    bottomStrip.clear();
    rightStrip.clear();
    newTabButtonRect.clear();
    topTabRect.clear();
    tabRect.clear();

    // The preferred sizes of the index-0 scrollbars set the thickness of every strip, including
    // the tab strips.
    Dimension hScrollSize = scrollbarsH[0].getPreferredSize();
    Dimension vScrollSize = scrollbarsV[0].getPreferredSize();
    showTabs = tabModel.getShowTabs();

    // Mode 2: a top strip one horizontal scrollbar tall holds the tabs, and content starts below
    // it.
    if (showTabs == 2) {
      topStrip.setBounds(contentRect.x, contentRect.y, contentRect.width, hScrollSize.height);
      newTabButtonRect.clear();
      topTabRect.copy(topStrip);
      tabRect.copy(topTabRect);
      contentRect.setTop(tabRect.bottom());
    }

    vSplitterRect.clear();
    hSplitterRect.clear();

    // Splitters, and below that scrollbars, appear only when UiHelper.S is set as well as
    // requested by the model.
    splittersVisible = UiHelper.S && tabModel.isShowSplitters();
    if (splittersVisible) {
      // Splitters are 7 px thick and placed at the model's split coordinates.
      clientSplit = tabModel.getClientSplit();
      if (clientSplit.x > 0) {
        vSplitterRect.setBounds(clientSplit.x, contentRect.y, 7, contentRect.height);
      }
      if (clientSplit.y > 0) {
        hSplitterRect.setBounds(contentRect.x, clientSplit.y, contentRect.width, 7);
      }
    }
    else {
      clientSplit = new Point3(0, 0);
    }

    // An empty content area gets no scrollbars.
    if ((contentRect.width > 0) && (contentRect.height > 0)) {
      vScrollVisible = UiHelper.S && tabModel.isShowVScrollbar();
      hScrollVisible = UiHelper.S && tabModel.isShowHScrollbar();
    }
    else {
      hScrollVisible = false;
      vScrollVisible = false;
    }

    boolean verticalScroll = vScrollVisible;
    // Mode 1 reserves the bottom strip even without a horizontal scrollbar, because the tabs live
    // there.
    boolean horizontalScroll = hScrollVisible || (showTabs == 1);

    if (verticalScroll) contentRect.width -= vScrollSize.width;
    if (horizontalScroll) contentRect.height -= hScrollSize.height;

    if (verticalScroll) {
      rightStrip.setBounds(contentRect.right(), contentRect.y, vScrollSize.width, contentRect.height);
    }

    if (horizontalScroll) {
      // When the strip holds only tabs and a vertical bar exists, the strip extends under the
      // right strip, so the corner computed next has zero width.
      bottomStrip.setBounds(
        contentRect.x, contentRect.bottom(),
        hScrollVisible || !verticalScroll ? contentRect.width : contentRect.width + rightStrip.width,
        hScrollSize.height);
    }

    if (verticalScroll && horizontalScroll) {
      // Corner width is rightStrip's right edge minus bottomStrip's right edge; e.g. 500 - 480 =
      // 20 normally, and 0 in the tabs-only case.
      cornerRect.setBounds(
        bottomStrip.right(), rightStrip.bottom(),
        rightStrip.width - bottomStrip.right() + rightStrip.x, bottomStrip.height);
    }
    else {
      cornerRect.clear();
    }

    if (vScrollVisible) {
      vScrollRects[0].copy(rightStrip);
      // Split horizontally: the vertical strip is divided around the splitter into two scrollbar
      // rectangles.
      if (clientSplit.y > 0) {
        vScrollRects[1].copy(vScrollRects[0]);
        vScrollRects[0].setBottom(hSplitterRect.y);
        vScrollRects[1].setTop(hSplitterRect.bottom());
      }
      else if (splittersVisible) {
        hSplitterRect.copy(vScrollRects[0]);
        hSplitterRect.height = 7;
        vScrollRects[0].setTop(hSplitterRect.bottom());
      }
    }

    if (hScrollVisible) {
      hScrollRects[0].copy(bottomStrip);
      if (clientSplit.x > 0) {
        hScrollRects[1].copy(hScrollRects[0]);
        hScrollRects[0].setRight(vSplitterRect.x);
        hScrollRects[1].setLeft(vSplitterRect.right());
      }
      else if (splittersVisible) {
        vSplitterRect.copy(hScrollRects[0]);
        vSplitterRect.setLeft(vSplitterRect.right() - 7);
        hScrollRects[0].setRight(vSplitterRect.x);
      }
    }

    // Mode 1 with a scrollbar: the strip minus 7 px is shared; tabs get getTabRatio of it (e.g.
    // 407 - 7 = 400, and 400 * 0.6 = 240 after truncation). A 7 px button follows, then the
    // scrollbar.
    if (showTabs == 1) {
      if (hScrollVisible) {
        topTabRect.copy(hScrollRects[0]);
        topTabRect.width -= 7;
        tabRect.copy(topTabRect);
        tabRect.width *= tabModel.getTabRatio();
        newTabButtonRect.setBounds(tabRect.right(), tabRect.y, 7, tabRect.height);
        hScrollRects[0].setLeft(newTabButtonRect.right());
      }
      else {
        newTabButtonRect.clear();
        topTabRect.copy(bottomStrip);
        tabRect.copy(topTabRect);
      }
    }

    // Bounds are set even on hidden scrollbars; index 1 may keep stale rectangles, and only its
    // visibility reflects the split.
    setScrollbarBounds(scrollbarsV[0], vScrollRects[0]);
    setScrollbarBounds(scrollbarsV[1], vScrollRects[1]);
    setScrollbarBounds(scrollbarsH[0], hScrollRects[0]);
    setScrollbarBounds(scrollbarsH[1], hScrollRects[1]);

    scrollbarsV[0].setVisible(vScrollVisible);
    scrollbarsV[1].setVisible(vScrollVisible && (clientSplit.y > 0));
    scrollbarsH[0].setVisible(hScrollVisible);
    scrollbarsH[1].setVisible(hScrollVisible && (clientSplit.x > 0));

    if (showTabs != 0) {
      // Arrow buttons are square, 4 px shorter than the strip, and 2 px apart; e.g. height 20
      // gives 16 px buttons, a 74 px bar and buttons at x + 1, 19, 37 and 55.
      int tabBtnSize = tabRect.height - 4;
      arrowBarRect.copy(tabRect);
      arrowBarRect.width = (tabBtnSize + 2) * arrowRects.length + 2;
      arrowRects[0].setBounds(arrowBarRect.x + 1, arrowBarRect.y + 2, arrowBarRect.height - 4, arrowBarRect.height - 4);

      for (int index = 1; index < arrowRects.length; index++) {
        arrowRects[index].copy(arrowRects[index - 1]);
        arrowRects[index].x += arrowRects[index - 1].width + 2;
      }

      // Tabs start after the arrow bar; the strip height may have changed, so widths are
      // remeasured.
      tabRect.setLeft(arrowBarRect.right());
      invalidateTabs();
    }
  }

  /**
   * The 6-, 8- and 12-coordinate forms pad the unused points with zeros; those zeros are also
   * shifted when centred.
   */
  private void setPolygon6(Frame2 r, int x1, int y1, int x2, int y2, int x3, int y3) {
    setPolygon14(r, x1, y1, x2, y2, x3, y3, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  private void setPolygon8(Frame2 r, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
    setPolygon14(r, x1, y1, x2, y2, x3, y3, x4, y4, 0, 0, 0, 0, 0, 0);
  }

  private void setPolygon12(Frame2 r,
                            int x1, int y1,
                            int x2, int y2,
                            int x3, int y3,
                            int x4, int y4,
                            int x5, int y5,
                            int x6, int y6)
  {
    setPolygon14(r, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, x6, y6, 0, 0);
  }

  /**
   * With r null the coordinates are used as given; otherwise the shape is centred in r.
   */
  private void setPolygon14(Frame2 r,
                            int x1, int y1,
                            int x2, int y2,
                            int x3, int y3,
                            int x4, int y4,
                            int x5, int y5,
                            int x6, int y6,
                            int x7, int y7)
  {
    polyX[0] = x1; polyY[0] = y1;
    polyX[1] = x2; polyY[1] = y2;
    polyX[2] = x3; polyY[2] = y3;
    polyX[3] = x4; polyY[3] = y4;
    polyX[4] = x5; polyY[4] = y5;
    polyX[5] = x6; polyY[5] = y6;
    polyX[6] = x7; polyY[6] = y7;

    if (r != null) centerPolygon(r);
  }

  /**
   * The bounding box is taken from the origin to the largest coordinate of all seven points, and
   * integer halves centre it; e.g. an arrow reaching (6, 8) in a 16 px button shifts by (5, 4).
   */
  private void centerPolygon(Frame2 bounds) {
    assert polyX.length == polyY.length;

    int maxX = 0;
    int maxY = 0;
    for (int i = 0; i < polyX.length; i++) {
      maxX = Math.max(maxX, polyX[i]);
      maxY = Math.max(maxY, polyY[i]);
    }

    int xAdj = (bounds.width - maxX) / 2;
    int yAdj = (bounds.height - maxY) / 2;
    shiftPolygon(bounds.x + xAdj, bounds.y + yAdj);
  }

  private void shiftPolygon(int dx, int dy) {
    for (int i = 0; i < polyX.length; i++) {
      polyX[i] += dx;
      polyY[i] += dy;
    }
  }

  /**
   * Reflects each point across the band from y1 to y2; e.g. with y1 = 10 and y2 = 29, 10 maps to
   * 29 and 12 maps to 27.
   */
  private void mirrorY(int y1, int y2) {
    for (int i = 0; i < polyY.length; i++) {
      polyY[i] = y1 + y2 - polyY[i];
    }
  }

  /**
   * Fills the polygon buffer with one tab's outline and returns its corner count. The right edge
   * slants out to two thirds of the height beyond the next tab's left edge; e.g. height 18 puts
   * the top right 12 px past it and the bottom right 5 px short of it. Mode 2 flips the shape to
   * hang from the top.
   */
  private int setTabPolygon(int tab) {
    int y = tabRect.y;
    int by = tabRect.y + tabRect.height - 1;

    int right = getTabPos(tab + 1) + (tabRect.height * 2 / 3);

    if (tab >= tabModel.getFirstShownTab()) {
      int left = getTabPos(tab);
      // Six corners: the extra points cut a one-pixel notch at the bottom-left corner.
      setPolygon12(null,
                   left, y,
                   left, by - 1,
                   left + 1, by - 1,
                   left + 1, by,
                   right - tabRect.height + 1, by,
                   right, y
      );

      if (getTabModel().getShowTabs() == 2) mirrorY(y, by);
      return 6;
    }
    else {
      // The partly shown tab before the first shown one is drawn with its left edge just outside
      // tabRect, so only its slanted right part shows.
      assert tab == tabModel.getFirstShownTab() - 1;
      int left = tabRect.x - 1;

      setPolygon8(null,
                  left, y,
                  left, by,
                  right - tabRect.height + 1, by,
                  right, y
      );

      if (getTabModel().getShowTabs() == 2) mirrorY(y, by);
      return 4;
    }
  }

  @Override
  public void paint(DeviceContext dc, int clipX, int clipY, int clipWidth, int clipHeight) {
    super.paint(dc, clipX, clipY, clipWidth, clipHeight);

    tabFont.m_bBold = true;
    // The font is fitted only when offsets are stale: the height drops by 20 from the adjusted 200
    // until the text height plus one fits the strip or the adjusted 140 floor is reached.
    if (tabPosDirty) {
      tabFont.m_nHeight = Font.adjustHeight(200, this.getGroup());
      int minFontHeight = Font.adjustHeight(140, this.getGroup());

      while (true) {
        dc.setFont(tabFont);
        if ((tabRect.height <= 0) || (tabFont.m_nHeight <= minFontHeight) || (dc.getTextHeight() + 1 <= tabRect.height)) {
          break;
        }

        tabFont.m_nHeight -= 20;
      }

      if (tabPosDirty) {
        computeTabOffsets(dc);
      }
    }
    else {
      dc.setFont(tabFont);
    }

    // Must follow offset computation, because the scroll offset is read from tabOffsets.
    if (tabLineDirty) updateTabScroll();

    dc.setFill(2);

    if (splittersVisible) {
      if ((hSplitterRect.width > 0) && (hSplitterRect.height > 0)) {
        dc.setPen(2);
        dc.drawLine(hSplitterRect.x, hSplitterRect.y, hSplitterRect.x + hSplitterRect.width - 1, hSplitterRect.y);
        dc.paint3dRect(hSplitterRect.x, hSplitterRect.y + 1, hSplitterRect.width, hSplitterRect.height - 1, true);
      }
      if ((vSplitterRect.width > 0) && (vSplitterRect.height > 0)) {
        dc.setPen(2);
        dc.drawLine(vSplitterRect.x, vSplitterRect.y, vSplitterRect.x, vSplitterRect.y + vSplitterRect.height - 1);
        dc.paint3dRect(vSplitterRect.x + 1, vSplitterRect.y, vSplitterRect.width - 1, vSplitterRect.height, true);
      }

      // When split both ways, two small filled bars mark the crossing of the splitters.
      if ((clientSplit.x > 0) && (clientSplit.y > 0)) {
        dc.setFill(2);
        dc.fillRect(vSplitterRect.x, hSplitterRect.y + 2, 9, 4);
        dc.fillRect(vSplitterRect.x + 2, hSplitterRect.y, 4, 9);
      }
    }

    if (tabRect.height > 0) {
      int right = tabRect.right();
      int bottom = tabRect.bottom();
      boolean transparentTabs = showTabs == 1;

      // paint background
      super.getClientRect(clientBounds);
      // Fills the lower-right area of the client rectangle beyond contentRect.
      if ((clientBounds.right() > contentRect.right()) && (clientBounds.bottom() > contentRect.bottom())) {
        dc.setNullPen();
        dc.setFill(2);
        dc.rectangle(
           contentRect.right() + 1, contentRect.bottom(),
           clientBounds.right() - contentRect.right() - 1,
           clientBounds.bottom() - contentRect.bottom());
      }

      // paint arrow bar
      dc.setPen(72);
      dc.frameRect(arrowBarRect);
      dc.setFill(2);
      dc.fillRect(arrowBarRect.x, arrowBarRect.y + 1, arrowBarRect.width - 1, arrowBarRect.height - 2);

      // A pressed button is framed, a hovered one is filled; pressed takes precedence.
      for (int index = 0; index < 4; index++) {
        if (pressedFlags[index]) {
          dc.frameRect(arrowRects[index]);
        }
        else if (hoverFlags[index]) {
          dc.setFill(67);
          dc.rectangle(arrowRects[index]);
        }
      }

      dc.setFill(0);

      // first arrow
      setPolygon14(arrowRects[0], 6, 0, 6, 8, 2, 4, 0, 1, 1, 1, 1, 8, 0, 8);
      dc.fillPolygon(polyX, polyY, 0, 3);
      dc.fillPolygon(polyX, polyY, 3, 4);

      // second arrow
      setPolygon6(arrowRects[1], 4, 0, 4, 8, 0, 4);
      dc.fillPolygon(polyX, polyY, 0, 3);

      // third arrow
      setPolygon6(arrowRects[2], 0, 0, 0, 8, 4, 4);
      dc.fillPolygon(polyX, polyY, 0, 3);

      // fourth arrow
      setPolygon14(arrowRects[3], 0, 0, 0, 8, 4, 4, 6, 1, 5, 1, 5, 8, 6, 8);
      dc.fillPolygon(polyX, polyY, 0, 3);
      dc.fillPolygon(polyX, polyY, 3, 4);

      // The whole tab area is cleared, then clipRect is cut to the requested paint region; without
      // overlap no tabs are drawn.
      clipRect.set(tabRect);
      dc.setFill(2);
      dc.fillRect(clipRect.left, clipRect.top, clipRect.getWidth(), clipRect.getHeight());

      if (clipRect.intersect(clipX, clipY, clipX + clipWidth, clipY + clipHeight)) {
        final int tabWidth = right - tabRect.x;
        if (tabWidth > 0) {
          // paint background of panel with tabs
          int x = tabRect.x;
          int y = tabRect.y;
          int width = tabWidth;
          int height = tabRect.height;

          int topY = y;
          int tab = lastFullyVisibleTab();

          // Mode 1 draws a one-pixel line across the tabs up to the button and shifts the
          // background down by a row.
          if (transparentTabs) {
            int tabsWidth = newTabButtonRect.x - x;
            dc.fillWithColor(x, y++, tabsWidth, 1, 67);
            height -= 1;
            dc.setFill(2);
          }

          dc.patCopy(x, y, width, height);

          y = topY;

          clipRect.right = right;
          if (right > clipRect.left) {
            // paint tabs
            topY = tabRect.y;
            int bottomY = tabRect.bottom() - 1;

            if (transparentTabs) {
              bottomY--;
              topY++;
            }

            boolean drawnSelectedTab = false;
            boolean firstTabRevisited = false;

            dc.saveClip(clipRect);

            // tabs are drawn right to left; the selected tab is drawn last, in a second pass
            int currentTab = tabModel.getCurrentTab();
            while (true) {
              boolean selectedTab = tab == currentTab;
              boolean newTab = tab >= tabModel.getTabCount();

              if (selectedTab) {
                drawnSelectedTab = true;
              }

              // Hidden tabs are skipped; the new-tab slot has no hidden state.
              if ((!selectedTab || firstTabRevisited) && (newTab || !tabModel.isTabHidden(tab))) {
                boolean tabSelected = newTab ? newTabHighlight : tabModel.isTabSelected(tab);

                if (tabSelected) {
                  dc.setFill(1);
                }
                else {
                  dc.setFill(2);
                }

                dc.setPen(72);

                int nPolyCorners = setTabPolygon(tab);
                dc.fillPolygon(polyX, polyY, nPolyCorners);
                dc.polygon(polyX, polyY, nPolyCorners);

                int tabLeft = getTabPos(tab);
                int tabRight = getTabPos(tab + 1);

                dc.setTextColor(tabSelected ? 0 : 3);

                // The partly shown tab before the first one and the new-tab slot get no label.
                if (newTab || (tab < tabModel.getFirstShownTab())) {
                  tabText.clear();
                }
                else {
                  tabModel.getTabText(tab, tabText);
                }

                // The font is switched only when boldness changes, to avoid a setFont per tab.
                if (tabFont.m_bBold != selectedTab) {
                  tabFont.m_bBold = selectedTab;
                  dc.setFont(tabFont);
                }

                // Text is clipped to the tab's own span, excluding the slant.
                clipRect.set(getTabPos(tab), tabRect.y, getTabPos(tab + 1), tabRect.y + tabRect.height);

                IconProvider icon = newTab ? null : tabModel.getTabIcon(tab);
                if (icon == null) {
                  dc.drawText(tabText, clipRect, 162L);
                }
                else {
                  // Text, a 2 px gap and the icon are centred as one block; e.g. a 100 px tab with
                  // 40 px text and a 16 px icon has 42 px spare, so 21 px is trimmed from each
                  // side, with the icon at the block's right end.
                  int textWidth = dc.getTextExtentX(tabText) + 2 + icon.getWidth();
                  int spareWidth = clipRect.getWidth() - textWidth;
                  int textLeft = spareWidth / 2;
                  clipRect.left += textLeft;
                  clipRect.right -= spareWidth - textLeft;
                  dc.drawText(tabText, clipRect, 161L);
                  dc.drawIcon(icon, clipRect.right - icon.getWidth(), clipRect.top + ((clipRect.getHeight() - icon.getHeight()) / 2));
                }

                if (newTab) {
                  if (closeIcon == null) {
                    closeIcon = UiHelper.createImageIcon(PrintResources.getResources(this.getGroup()), 0x40000009, this.getPalette().getRGB(2));
                  }

                  // The close icon is centred in the slot after trimming a third of the tab height
                  // from its left.
                  clipRect.left += tabRect.height / 3;
                  dc.drawIcon(closeIcon, clipRect.left + ((clipRect.getWidth() - closeIcon.getWidth()) / 2), clipRect.top + ((clipRect.getHeight() - closeIcon.getHeight()) / 2));
                }

                if (selectedTab) break;
              }

              // The post-decrement compares the old index with the leftmost drawn tab; the loop
              // continues until that tab is done.
              if (tab-- != Math.max(0, tabModel.getFirstShownTab() - 1)) continue;

              dc.setPen(72);
              // The baseline is drawn before the selected tab, so the selected tab paints over it;
              // it runs along the top in mode 1 and the bottom in mode 2.
              int lineY = showTabs == 2 ? bottomY : y;
              dc.drawLine(tabRect.x, lineY, tabRect.right(), lineY);
              // Stops after the second pass, or when the current tab was not among those drawn.
              if (firstTabRevisited || !drawnSelectedTab) break;

              tab = currentTab;
              firstTabRevisited = true;
            }

            dc.restoreClip();
          }
        }
      }

      if (newTabButtonRect.width > 0) {
        dc.paint3dRect(newTabButtonRect.x, newTabButtonRect.y, newTabButtonRect.width, newTabButtonRect.height, true);

        dc.setPen(72);
        dc.drawLine(newTabButtonRect.x, tabRect.y, newTabButtonRect.right(), tabRect.y);
      }
    }
  }

  /**
   * XOR mode makes a second call at the same spot erase the marker. It is a down-pointing triangle
   * 8 px wide and 4 px tall, with its tip 2 px above the tab area at the tab's left edge.
   */
  void drawDragIndicator(DeviceContext dc, int tab) {
    checkLayout();

    dc.setXORMode();
    polyX[0] = getTabPos(tab);
    polyX[1] = polyX[0]+4;
    polyX[2] = polyX[0]-4;
    polyY[0] = tabRect.y - 2;
    polyY[1] = polyY[2] = polyY[0] - 4;
    dc.fillPolygon(polyX, polyY, 3);
    dc.setPaintMode();
  }

  /**
   * Direction 0 scrolls fully left; 1 moves back to the previous visible tab; 2 moves forward to
   * the next visible tab only while some slot overflows; 3 scrolls left, then asks the next paint
   * to bring the last slot into view.
   */
  public void scrollTabs(int direction) {
    switch (direction) {
      case 0:
        tabModel.setFirstShownTab(0);
        break;

      case 1:
        if (tabModel.getFirstShownTab() > 0) {
          int first = tabModel.getFirstShownTab() - 1;

          while ((first >= 0) && tabModel.isTabHidden(first)) {
            first--;
          }

          if (first >= 0) tabModel.setFirstShownTab(first);
        }
        break;

      case 2:
        if (findFirstOverflowTab() < (tabSlotCount() - 1)) {
          int firstTab = tabModel.getFirstShownTab() + 1;

          int tabCount = tabModel.getTabCount();
          while ((firstTab < tabCount) && tabModel.isTabHidden(firstTab)) {
            firstTab++;
          }

          if (firstTab < tabCount) tabModel.setFirstShownTab(firstTab);
        }
        break;

      case 3:
        tabModel.setFirstShownTab(0);
        ensureVisibleTab(tabSlotCount() - 1);
        break;
    }
  }

  /**
   * The current tab always stays selected; any other tab has its selection toggled.
   */
  void toggleTabSelection(int tabNumber) {
    boolean updated = (tabNumber == tabModel.getCurrentTab()) ||
                      !tabModel.isTabSelected(tabNumber);
    tabModel.setTabSelected(tabNumber, updated);
    invalidate(tabRect);
  }

  public void autoSplit(boolean vertical, boolean horizontal) throws SheetException {
  }

  /**
   * Reserves 7 px, the splitter thickness, on each axis.
   */
  public Frame2 getSplittableRect() {
    return new Frame2(contentRect.x, contentRect.y, contentRect.width - 7, contentRect.height - 7);
  }

  public void snapToGrid(Point3 position) {
  }

  /**
   * The array is regrown with half again as many slots of headroom (e.g. 10 slots gives 16
   * entries). The new-tab slot is 36 px wide and hidden tabs are 0 px. Other tabs get text width
   * plus the strip height for the slant and padding, plus 2 px and the icon width when present;
   * e.g. 50 px text in an 18 px strip gives 68.
   */
  private void computeTabOffsets(DeviceContext dc) {
    int tabCount = tabModel.getTabCount();
    int tabSlots = tabSlotCount();

    if (tabOffsets.length < (tabSlots + 1)) {
      tabOffsets = new int[tabSlots + 1 + (tabSlots / 2)];
    }

    tabOffsets[0] = 0;
    for (int tab = 0; tab < tabSlots; tab++) {
      if (tab == tabCount) {
        tabOffsets[tab + 1] = tabOffsets[tab] + 36;
      } else if (tabModel.isTabHidden(tab)) {
        tabOffsets[tab + 1] = tabOffsets[tab];
      } else {
        tabModel.getTabText(tab, tabText);

        tabOffsets[tab + 1] = dc.getTextExtentX(tabText) + tabOffsets[tab] + tabRect.height;

        IconProvider tabIcon = tabModel.getTabIcon(tab);
        if (tabIcon != null) {
          tabOffsets[tab + 1] += 2 + tabIcon.getWidth();
        }
      }
    }

    tabPosDirty = false;
  }

  private void updateTabScroll() {
    assert !tabPosDirty;

    int tabSlots = tabSlotCount();
    int tabCount = tabModel.getTabCount();

    // Invalid requests are dropped, and a slot left of the view becomes the first shown tab
    // directly.
    if ((pendingVisibleTab < 0) || (pendingVisibleTab >= tabSlots)) {
      pendingVisibleTab = -1;
    } else if (pendingVisibleTab < tabModel.getFirstShownTab()) {
      tabModel.setFirstShownTab(pendingVisibleTab);
      pendingVisibleTab = -1;
    }

    while (true) {
      int firstShownTab = tabModel.getFirstShownTab();

      // Shifts the view so that the first shown tab starts half a strip height right of tabRect.x,
      // leaving room for the previous tab's sliver; e.g. height 18 gives 9 px.
      tabScrollOffset = (firstShownTab == 0) ?
                        0 :
                        tabOffsets[firstShownTab] - ((tabRect.height + 1) / 2);

      if (pendingVisibleTab < 0) break;
      assert pendingVisibleTab >= firstShownTab;
      int lastFullyVisible = findFirstOverflowTab();

      // While the target lies past the last fitting slot, the first shown tab advances to the next
      // visible tab and the offset is recomputed.
      if (pendingVisibleTab > lastFullyVisible) {
        boolean onNewTab = pendingVisibleTab == tabCount;
        boolean beforeNewTab = lastFullyVisible == (pendingVisibleTab - 1);
        int firstTab = firstShownTab + 1;
        while ((firstTab < tabCount) && tabModel.isTabHidden(firstTab)) {
          firstTab++;
        }

        if ((firstTab < tabCount) && (firstTab != firstShownTab)) {
          tabModel.setFirstShownTab(firstTab);
        }

        // When the new-tab slot sits just past the last fitting tab, the target becomes the last
        // real tab, which ends the loop.
        if (onNewTab && beforeNewTab) pendingVisibleTab--;
      } else {
        pendingVisibleTab = -1;
        break;
      }
    }

    tabLineDirty = false;
  }

  /**
   * Supplies tab data and display options; tab indexes run from 0 to getTabCount() - 1, and
   * getShowTabs returns the mode that layoutView reads.
   */
  public interface TabModel {
    int getCurrentTab();

    int getTabCount();

    boolean isTabHidden(int tab);

    boolean getTabText(int tab, MutableText text);

    IconProvider getTabIcon(int tab);

    boolean isTabSelected(int tab);

    void setFirstShownTab(int tab);

    int getFirstShownTab();

    void setTabSelected(int tab, boolean selected);

    boolean isShowVScrollbar();

    boolean isShowHScrollbar();

    boolean isShowSplitters();

    boolean isActiveSplitters();

    boolean isShowNewTab();

    boolean isDraggableTabs();

    Point3 getClientSplit();

    void setClientSplit(int x, int y);

    void setCurrentTab(int tab);

    double getTabRatio();

    void setTabRatio(double ratio);

    short getShowTabs();
  }
}
