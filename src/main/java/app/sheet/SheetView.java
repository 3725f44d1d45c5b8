/*
 * Shows the active sheet of a workbook as a grid of up to four panes, each drawn by its own
 * GridPainter, with sheet tabs, scrollbars, an optional edit bar and drawing and pivot overlays.
 * Changes arrive through modified(), which acts on some flags at once and folds the rest into
 * pending fields. updateGUI() drains those fields before and after it lays out and repaints each
 * pane. All measuring and painting runs inside a depth-counted paintPane()/endPaintPane() bracket
 * that binds one device context to the painters. Row heights and column widths are fitted by
 * laying out cell text on that context, and draw() renders a range for printing with a painter of
 * its own.
 */
package app.sheet;

import app.drawing.ShapeEventHandler;
import app.drawing.ClientView;
import app.drawing.ColorCountingGraphics;
import app.drawing.DrawingView;
import app.drawing.ShapeContainer;
import app.drawing.ShapeImpl;
import app.drawing.ClientPainter;
import app.drawing.ShapeSelection;
import app.drawing.ShapeView;
import app.drawing.TextboxEditor;
import app.drawing.UndoableItem;

import app.printing.AbstractTabStrip;
import app.printing.BaseView;
import app.printing.ChartSetup;
import app.printing.ClipboardAccess;
import app.printing.MouseHandler;
import app.printing.NullViewAdapter;
import app.printing.OverlayDispatcher;
import app.printing.SplitPaneContainer;
import app.printing.ViewBase;

import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.FontRuns;
import app.richtext.Frame2;
import app.richtext.IconProvider;
import app.richtext.IntRect;
import app.richtext.Point3;
import app.richtext.Preferences;
import app.richtext.Region;
import app.richtext.TextMeasurer;

import app.hyperlink.Hyperlink;
import app.hyperlink.HyperlinkCollection;

import app.widgets.ScrollBar;
import app.scroll.ScrollModelBase;

import numerics.MathUtil;

import pivot.PivotOverlay;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.DeepCopyable;
import sheet.core.DstCopyable2;
import sheet.core.EncryptionException;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.NestingCounter;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public final class SheetView extends AbstractTabStrip implements BookListener, UndoableItem {
    private transient Frame2 columnsRect;
    private transient IntRect dirtyRect;
    transient Region rowsRegion;
    transient Region scrollRange;
    transient IntRect addRect;
    transient IntRect addBookRect;
    transient IntRect[] overlayRects;
    // set for undo copies: such views do not react to invalidation or GUI updates
    private final boolean suppressUpdates;
    /**
     * Filled by the constructor in this order: 0 and 1 vertical (primary, secondary), 2 and 3
     * horizontal (primary, secondary). Each adapts one scrollbar to the stored view state.
     */
    private ScrollbarModel[] scrollbarModels = new ScrollbarModel[4];
    /**
     * One painter per pane index. updatePaneRects places pane 3 top left, 1 top right, 2 bottom
     * left and 0 bottom right. Panes with equal (p & 1) share rows and panes with equal (p & 2)
     * share columns, which setTopRow, setLeftCol, showCell and applyScroll rely on.
     */
    private GridPainter[] painters = new GridPainter[] {
        new GridPainter(0),
        new GridPainter(1),
        new GridPainter(2),
        new GridPainter(3)
    };
    /**
     * Set by the outermost paintPane call and cleared when the matching endPaintPane brings
     * paintDepth back to zero. The auto-fit methods test it for null to see whether a bracket is
     * already open before opening their own.
     */
    private DeviceContext deviceContext;
    /**
     * True only when the bound context came from getDC(), so endPaintPane releases it. A context
     * passed in by the caller, or the ColorCountingGraphics fallback, is not released.
     */
    private boolean ownsDeviceContext;
    /**
     * While set, the painters are stale. The next getPainter call re-initialises all four, and
     * getters such as getLeftCol and getTopRow read the stored view state instead. It starts true,
     * so the first getPainter call builds the painters.
     */
    boolean sheetRefreshPending = true;
    /**
     * Count of open paintPane brackets. Each true return from paintPane must be matched by exactly
     * one endPaintPane.
     */
    private int paintDepth;
    /**
     * Flags and view flags OR-ed in by modified(), then consumed and zeroed by
     * applyPendingChanges.
     */
    private int pendingFlags;
    private int pendingPaneFlags;
    /**
     * applyPendingChanges reads pendingChanged and pendingRecalc as bounds on the sheet number,
     * and pendingCheckInvoke and pendingClear as bounds on the rows it repaints. Each modified()
     * call widens these bounds with the min or max named beside the field.
     */
    private int pendingChanged; // combined with min
    private int pendingCheckInvoke; // combined with min
    private int pendingLayout; // combined with min
    private int pendingRecalc; // combined with max
    private int pendingClear; // combined with max
    private int pendingClearAreas; // combined with max
    private final ClientViewImpl clientView = new ClientViewImpl(this);
    /**
     * When set, refreshScrollFlags recomputes the auto-scroll permissions from the freeze state.
     * invalidateCheckScroll sets it.
     */
    private boolean scrollStateStale = true;
    public boolean m_bInModified;
    public boolean m_bInEatSelectionChanged;
    /**
     * Guards updateGUI against re-entry. While it is true, nested calls only run the superclass
     * update.
     */
    boolean splitPending;
    NestingCounter nesting = new NestingCounter();
    transient boolean repaintNeeded;
    transient boolean selectionDirty;
    transient boolean needsPaneRefresh;
    transient boolean frozenDirty;
    /**
     * Holds the result of the last isHyperlink hit test, so followHyperlink() without arguments
     * can act on it. A type of -1 means the last test found nothing.
     */
    private String hyperlinkAddress = null;
    private String hyperlinkToolTip = null;
    private int hyperlinkType = -1;
    transient int[] paneScratch = new int[2];
    private int hyperlinkRow;
    private int hyperlinkCol;
    private int viewListenerCount;
    /**
     * Packed array holding viewListenerCount entries. It starts with room for two and doubles its
     * length when full.
     */
    private ViewListener[] viewListeners = new ViewListener[2];
    private int destroyState = 0;
    /**
     * Accumulated scroll amount. applyScroll actions 8 and 9 turn each full 10 of it into one step
     * and keep the remainder.
     */
    private int scrollStep = 0;
    public boolean m_bInScrollMode = false;
    /**
     * Pixel position around which invalidateScrollAnchor repaints a square while m_bInScrollMode
     * is set.
     */
    private int[] scrollAnchor = new int[2];
    /**
     * The pane resolveScrollPane uses for auto-scrolling when panes are not frozen. A value of -1
     * means the active pane is used.
     */
    public int m_nAutoScrollPane = -1;
    transient EditBar editBar;
    private CellEditSupport editInfo;
    /**
     * The book's modified count at the last report. flushModifiedEvents notifies listeners only
     * when the book's count has moved past it.
     */
    transient long lastModifiedCount;
    private Object bookModel = null;
    private TabModelImpl tabModel = new TabModelImpl();
    protected Workbook book;
    private Frame2 viewRect;
    private Frame2[] paneRects = new Frame2[4];
    /**
     * The active state seen by the last updateGUI. A change in it triggers the editor hand-over in
     * updateGUI.
     */
    private boolean controllerActive;
    /**
     * Say whether auto-scroll may move vertically and horizontally. refreshScrollFlags computes
     * them lazily, and checkScroll can reopen a blocked axis during a drag.
     */
    private boolean scrollYFlag;
    private boolean scrollXFlag;
    private DrawingView drawingView;
    private PivotOverlay pivotOverlay;
    transient boolean showingSelections;
    public SheetView m_parentInfoView;
    private WorkbookViewState bookViewInfo;

    public SheetView(Workbook book, ChartSetup adapter) {
        // A null book is replaced by a new Workbook before the superclass sees it. That workbook
        // is read back through getModel() below.
        super(book != null ? book : new Workbook(), adapter);
        bindScrollbar(scrollbarsV[0], scrollbarModels[0] = new ScrollbarModel(true, false));
        bindScrollbar(scrollbarsV[1], scrollbarModels[1] = new ScrollbarModel(true, true));
        bindScrollbar(scrollbarsH[0], scrollbarModels[2] = new ScrollbarModel(false, false));
        bindScrollbar(scrollbarsH[1], scrollbarModels[3] = new ScrollbarModel(false, true));
        setTabModel(tabModel);
        suppressUpdates = false;

        // The lock is taken only for a workbook created here, and it is released at the end of the
        // constructor.
        boolean lockTaken = false;
        if (book == null) {
            book = (Workbook) getModel();
            book.getLock();
            lockTaken = true;
        }

        this.book = book;

        initRects();

        initRepaint();

        // A book without sheets gets no view state yet. getBookViewInfo creates that state lazily
        // on first use.
        if (book.getSheetCount() > 0) {
            getBookViewInfo();
        }
        book.addBookListener(this);
        // Starting from the book's current count keeps the first flushModifiedEvents from
        // reporting changes made before this view existed.
        lastModifiedCount = book.getModifiedCount();

        if (lockTaken) {
            releaseLock();
        }
    }

    /**
     * Copy constructor used by sharedNewInstance. It allocates no rectangles, and sharedCopy fills
     * in the copied state afterwards. Copies made for an undo save get suppressUpdates, so they
     * ignore invalidation and GUI updates.
     */
    protected SheetView(SheetView source, CopyContext context) {
        super(source, context);
        setTabModel(tabModel);
        suppressUpdates = context != null && context.isUndoSave();
    }

    private void bindScrollbar(ScrollBar element, ScrollbarModel model) {
        if (element != null) {
            element.setModel(model);
        }
    }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context) {
        return new SheetView(this, context);
    }

    @Override
    protected void sharedCopy(ValueComparable source, CopyContext copyInfo) {
        // The book, view rectangle, pane rectangles and drawing view are cloned through the copy
        // context. Plain flags are assigned. The superclass then copies its own part before the
        // parent view and book view state are resolved.
        SheetView srcView = (SheetView) source;

        book = (Workbook) CopyUtil.clone(srcView.book, copyInfo);

        viewRect = (Frame2) CopyUtil.clone(srcView.viewRect, copyInfo);
        paneRects = (Frame2[]) CopyUtil.clone(srcView.paneRects, copyInfo);

        controllerActive = srcView.controllerActive;
        scrollYFlag = srcView.scrollYFlag;
        scrollXFlag = srcView.scrollXFlag;

        drawingView = (DrawingView) CopyUtil.clone(srcView.drawingView, copyInfo);

        // The pivot overlay is assigned rather than cloned, so the source and the copy refer to
        // the same object.
        pivotOverlay = srcView.pivotOverlay;

        showingSelections = srcView.showingSelections;

        super.sharedCopy(source, copyInfo);

        // The parent view is looked up with CopyUtil.getDstCopy rather than cloned.
        m_parentInfoView = (SheetView) CopyUtil.getDstCopy(srcView.m_parentInfoView, copyInfo);
        bookViewInfo = (WorkbookViewState) CopyUtil.clone(srcView.bookViewInfo, copyInfo);

        // For undo-save copies suppressUpdates is set, so this call has no effect.
        invalidateAll();
    }

    public ClientView getClientView() {
        return clientView;
    }

    public static SheetView fromClientView(SplitPaneContainer view) {
        // The argument must be the ClientViewImpl of a SheetView; any other SplitPaneContainer
        // fails the cast.
        return ((ClientViewImpl) view).getSheetView();
    }

    @Override
    public void createOverlaysForPrinter() {
        initDrawing();
    }

    /**
     * The drawing view is created only when the book has a drawing group, so books without one get
     * no drawing overlay from here.
     */
    private void initDrawing() {
        if (!hasDrawingView() && book.hasDrawingGroup()) {
            getDrawingView();
        }
    }

    private boolean hasDrawingView() {
        return null != drawingView;
    }

    /**
     * Builds the drawing view lazily, refreshing the sheet state first if no sheet is active yet.
     * The view goes into overlay slot 1. It gets a drawing controller only when the current
     * controller is a SheetController.
     */
    public DrawingView getDrawingView() {
        if (null == drawingView) {
            if (null == getSheet()) {
                refreshSheet();
                getBookViewInfo();
            }

            // The drawing view reaches the sheet through this view's ClientViewImpl, which
            // forwards its calls here.
            drawingView = new DrawingView(book.getDrawingGroupImpl(), getClientView());
            if (controller != null && controller instanceof SheetController) {
                drawingView.setController(((SheetController) controller).createDrawingController());
            }
            addOverlay(1, drawingView);
        }

        return drawingView;
    }

    /**
     * Creates the pivot overlay on demand, once the book is initialised and the active sheet has
     * at least one pivot range.
     */
    private void ensurePivotOverlay() {
        if (book.isInited()) {
            Sheet sheet = getSheet();

            if (null == pivotOverlay && null != sheet && sheet.getPivotRangeCount() > 0) {
                getPivotRangeView();
            }
        }
    }

    /**
     * Calling this may create the pivot overlay, if the active sheet has gained pivot ranges.
     */
    public boolean hasPivotRangeView() {
        ensurePivotOverlay();
        return null != pivotOverlay;
    }

    public PivotOverlay getPivotRangeView() {
        if (null == pivotOverlay) {
            pivotOverlay = new PivotOverlay(this);
            if (controller != null && controller instanceof SheetController) {
                pivotOverlay.setController(((SheetController) controller).createPivotRangeController());
            }
            addOverlay(2, pivotOverlay);
        }

        return pivotOverlay;
    }

    @Override
    public void getLock() {
        getGroup().getLock();
    }

    @Override
    public void releaseLock() {
        getGroup().releaseLock();
    }

    public ExcelPalette createPalette() {
        return new ExcelPalette();
    }

    public TextMeasurer createTextLayout() {
        return getAdapter().createTextLayout();
    }

    public void startRecalc() {
        refreshPanes(false);
    }

    public void endClipboard() {
        ClipboardAccess clipboardAdapter = getAdapter().getClipboardAdapter();
        if (clipboardAdapter != null) {
            clipboardAdapter.clearContents();
        }
    }

    /**
     * startRecalc refreshes the panes with clear false, and endRecalc refreshes them with clear
     * true.
     */
    public void endRecalc(boolean clear) {
        refreshPanes(true);
    }

    /**
     * Every validation result is accepted unchanged by returning the flags that were passed in.
     */
    public short validationFailed(WorkSheet sheet, int row, int col, short flags, MutableText text, MutableText info) {
        return flags;
    }

    @Override
    public void destroy() {
        // Stops listening to the book first, so no further modified() callbacks arrive. It then
        // clears the controller from the book view state, ends any cell edit and format painting,
        // and destroys the edit bar.
        if (book != null) {
            book.removeBookListener(this);

            if (bookViewInfo != null) {
                bookViewInfo.clearController();
            }
            SheetController controller = (SheetController) getController();
            if (controller != null) {
                controller.endEdit(false, false);
                controller.cancelFormatPaint();

                if (editBar != null) {
                    editBar.destroy();
                }
            }
            // With book null, the scrollbar models report 0 for their value, minimum and maximum.
            book = null;
        }
        super.destroy();
    }

    public void bookInited() {
        // Drops the drawing selection and the overlay in slot 1. getDrawingView rebuilds the
        // drawing view the next time it is needed.
        getSelection().destroyDrawingSelection();
        removeOverlay(1);
        drawingView = null;
    }

    public void bookUpdate(boolean start) throws InterruptedException {
    }

    /**
     * Acts on the accumulated flags in priority order. Any of bits 0xf forces a sheet refresh.
     * Otherwise view flags 4 or 8 relay out header lists. Otherwise bits 0xe0 repaint a row range,
     * but only when the active sheet lies within the pending sheet bounds.
     */
    private void applyPendingChanges() {
        SheetController controller = (SheetController) getController();

        if (pendingFlags != 0) {
            if ((pendingFlags & 0x800) != 0) {
                invalidateSelection();
            }

            // Any flag other than bit 8 cancels a pending format paint.
            if (controller != null && (pendingFlags & ~8) != 0) {
                controller.cancelFormatPaint();
            }

            if ((pendingFlags & 0x40000) != 0) {
                invalidateTabView();
            }

            // A sheet refresh rebuilds everything, so it makes the narrower header and row-range
            // branches below unnecessary.
            if ((pendingFlags & 0xf) != 0) {
                markSheetRefresh();
            } else if ((pendingPaneFlags & 0xc) != 0) {
                // View flag 8 invalidates the column layout and view flag 4 the row layout in all
                // four painters.
                for (int i = 0; i < 4; i++) {
                    if ((pendingPaneFlags & 8) != 0) {
                        painters[i].m_colList.invalidateLayout();
                    }
                    if ((pendingPaneFlags & 4) != 0) {
                        painters[i].m_rowList.invalidateLayout();
                    }
                }

                invalidate();
            } else if ((pendingFlags & 0xe0) != 0 && getSheet() != null) {
                int sheetNum = getSheet().getSheetNumber();

                // Example: calls that reported sheets 2 and 5 leave the bounds at 2..5. An active
                // sheet 3 then repaints rows pendingCheckInvoke..pendingClear, starting from the
                // left edge when view flag 0x10 is set.
                if (sheetNum >= pendingChanged && sheetNum <= pendingRecalc) {
                    invalidateRowRange(pendingCheckInvoke, pendingClear, (pendingPaneFlags & 0x10) != 0);
                }
            }

            // Resets the bounds so the next modified() call sets them afresh. Min-combined fields
            // go back to large values and max-combined ones to -2, which any real bound replaces.
            pendingFlags = 0;
            pendingPaneFlags = 0;
            pendingChanged = 32768;
            pendingRecalc = -2;
            pendingCheckInvoke = 1073741824;
            pendingClear = -2;
            pendingLayout = 32768;
            pendingClearAreas = -2;
        }
    }

    @Override
    public void updateGUI() {
        // Undo copies and nested calls only run the superclass update. Nested calls can happen
        // because the work below may call back into updateGUI.
        if (suppressUpdates || splitPending) {
            super.updateGUI();
            return;
        }

        // The guard is cleared near the end of this method, before the calc engine check and the
        // final superclass update.
        splitPending = true;
        super.updateGUI();

        SheetController controller = (SheetController) getController();

        // Pending changes are applied before painting so the painters start from the latest flags.
        // They are applied again near the end, for changes raised while painting.
        applyPendingChanges();
        boolean active = isActive();
        // On activation, if another view's cell editor is still selecting, that editor becomes
        // this controller's active editor. Otherwise the in-cell text area or the main text field
        // is made current. On deactivation, an active editor that is not this controller's own is
        // dropped.
        if (controllerActive != active) {
            controllerActive = active;
            if (active) {
                CellEditor activeEdit;
                if (controller != null && (activeEdit = controller.cellEditor) != null) {
                    SheetView editView = activeEdit.getSheetView();
                    if (editView != null && editView != this && editView.getController() != null
                            && ((SheetController) editView.getController()).activeEditor.selecting) {
                        controller.activeEditor = ((SheetController) editView.getController()).cellEditor;
                    } else if (controller.activeEditor != null) {
                        // The in-cell text area is chosen only when both the active edit and this
                        // controller's own editor have one.
                        controller.setCurCellEdit(activeEdit.getInCellTextArea() != null && controller.cellEditor.getInCellTextArea() != null
                                ? activeEdit.getInCellTextArea() : activeEdit.mainTextField);
                    }
                }
            } else if (controller != null && controller.activeEditor != controller.cellEditor) {
                // Only a borrowed editor is cleared; the controller's own cell editor stays
                // active.
                controller.activeEditor = null;
            }

            if (controller != null) {
                controller.focusEditControl();
            }
        }

        // Listeners hear of a selection change at most once per update, however many modified()
        // calls set the flag.
        if (selectionDirty) {
            fireSelectionChanged();
            selectionDirty = false;
        }

        updateScrollingState();

        if (editBar != null) {
            editBar.update();
        }

        if (controller != null) {
            controller.flushPendingRefresh();
        }

        int activePane = getSheetViewInfo().getActivePane();

        // Opens a bracket on each pane with flags 127 so layout and auto row heights are current.
        // The first visible pane painted after a refresh request fires viewChanged, and relays out
        // the text editor if it is the active pane. needsPaneRefresh is then cleared, so the event
        // fires once.
        for (int pane = 0; pane < 4; ++pane) {
            boolean painting = paintPane(pane, null, 127);
            if (painting && isVisiblePane(pane) && needsPaneRefresh) {
                fireViewChanged();

                if (controller != null && pane == activePane) {
                    controller.layoutTextEditor();
                }
                needsPaneRefresh = false;
            }

            // endPaintPane runs only when paintPane returned true, because its false returns have
            // already restored the depth.
            if (painting) {
                endPaintPane(pane);
            }
        }

        // Chart scrollbars and selection repaints run after every pane has closed its bracket.
        updateChartBars();
        for (int pane = 0; pane < 4; ++pane) {
            if (isVisiblePane(pane)) {
                refreshPane(pane);
            }
        }

        clearRepaintNeeded();
        // This second pass picks up modified() calls made while painting.
        applyPendingChanges();
        flushModifiedEvents();
        fireViewUpdate();
        splitPending = false;
        Workbook book = getBook();
        // Runs after the view is consistent. The local book variable shadows the field here.
        book.getCalcEngine().checkInvokeLater(book);
        super.updateGUI();
    }

    private boolean hasBookViewInfo() {
        return null != bookViewInfo;
    }

    public void modified(int flags, int vflags) {
        modified(flags, vflags, 32768, 1073741824, 32768, -2, -2, -2);
    }

    public void modified(int flags, int vflags, int changed, int chkInvoke, int chkLayout, int chkRecalc, int clear,
            int clrAreas) {
        // Without view state nothing is acted on, but the flags and bounds are still accumulated
        // below for applyPendingChanges.
        if (hasBookViewInfo()) {
            // A view that shares its sheet with its parent view copies state upward when the view
            // flags are 0. Flag 8 alone copies the sheet view state, and flags 0x40002 on the same
            // book copy the book view state. The parent then runs modified itself with no view
            // flags.
            if (m_parentInfoView != null && getSheet() == m_parentInfoView.getSheet() && vflags == 0) {
                if (flags == 8 && getSheet() == m_parentInfoView.getSheet()) {
                    m_parentInfoView.getSheetViewInfo().copyViewState(getSheetViewInfo(), new CopyOptions());
                    m_parentInfoView.modified(flags, 0);
                } else if ((flags & 0x40002) != 0 && getBook() == m_parentInfoView.getBook()) {
                    m_parentInfoView.getBookViewInfo().copy(getBookViewInfo());
                    m_parentInfoView.modified(flags, 0);
                }
            }

            if ((flags & 0x20000) != 0) {
                invalidateTabs();
            }

            if ((flags & 0x4000) != 0) {
                invalidateLayout();
            }

            if ((flags & 0x1000) != 0) {
                notifyViewScaleChanged();
            }

            if ((flags & 0x100) != 0) {
                // m_bInEatSelectionChanged keeps calls made inside this block from re-entering it.
                if (!m_bInEatSelectionChanged) {
                    m_bInEatSelectionChanged = true;

                    for (int p = 0; p < 4; ++p) {
                        if (getSheetViewInfo() != null) {
                            getSheetViewInfo().getSelection(p).refreshControllingHook();
                        }
                    }
                    invalidateSelection();

                    SheetController controller = (SheetController) getController();
                    // While the clipboard marking repaints its range, the selection-changed event
                    // is suppressed.
                    if (controller != null && book.sheetInsertDepth == 0) {
                        selectionDirty = true;
                    }

                    m_bInEatSelectionChanged = false;
                }

                // Bit 0x100 is handled here and never reaches pendingFlags.
                flags &= ~0x100;
            }

            // m_bInModified keeps nested modified() calls from repeating this block, but they
            // still accumulate their pending flags below.
            if (!m_bInModified) {
                m_bInModified = true;

                if ((flags & 0x40000) != 0) {
                    invalidateTabView();
                }

                if ((flags & 0x1000f) != 0) {
                    if ((vflags & 0x80) != 0) {
                        sheetViewInfoChanged();
                    }
                    if (book != null && book.getSheetCount() > 0) {
                        // Flag 1 re-attaches the book at its stored active sheet. Flag 4 with view
                        // flags 0x300 calls ensureVisibleTab for the active sheet index. Bits 1
                        // and 4 are cleared afterwards, but only when the book has sheets.
                        if ((flags & 1) != 0) {
                            attachBook(book, true, book.getHeadlessBookViewInfo().getActiveSheet(), true);
                        }

                        // ensureVisibleTab receives the index read from the book view state, not
                        // the sheet number.
                        if ((flags & 4) != 0 && (vflags & 0x300) != 0) {
                            ensureVisibleTab(getBookViewInfo().getActiveSheetIndex());
                        }

                        flags &= ~5;
                    }

                    if ((vflags & 0x40) != 0) {
                        refreshSheet();
                    }

                    if ((flags & 2) != 0) {
                        updateEditBarLayout();
                    }

                    // Flags 2 or 8 call changed() on all four scrollbar models.
                    if ((flags & 0xa) != 0) {
                        for (int p = 0; p < 4; ++p) {
                            scrollbarModels[p].changed();
                        }
                    }

                    // Flag 0x10000 clears the controlling hook of each pane's selection.
                    if ((flags & 0x10000) != 0) {
                        for (int p = 0; p < 4; ++p) {
                            getSelection(p).clearControllingHook();
                        }
                    }

                    // Any of bits 0x1000f also forces the painters to be rebuilt.
                    markSheetRefresh();
                }

                updateGUILater();
                m_bInModified = false;
            }
        }

        // Example: pending sheet bounds of 5..5 followed by a call with changed 3 and chkRecalc 4
        // become 3..5, the min of the lower bounds and the max of the upper ones.
        pendingFlags |= flags;
        pendingPaneFlags |= vflags;

        if (changed < pendingChanged) {
            pendingChanged = changed;
        }
        if (chkInvoke < pendingCheckInvoke) {
            pendingCheckInvoke = chkInvoke;
        }
        if (chkLayout < pendingLayout) {
            pendingLayout = chkLayout;
        }
        if (chkRecalc > pendingRecalc) {
            pendingRecalc = chkRecalc;
        }
        if (clear > pendingClear) {
            pendingClear = clear;
        }
        if (clrAreas > pendingClearAreas) {
            pendingClearAreas = clrAreas;
        }
    }

    /**
     * Duplicates are allowed, and each registration gets its own callback.
     */
    public void addViewListener(ViewListener l) {
        if (viewListenerCount == viewListeners.length) {
            ViewListener[] temp = new ViewListener[viewListeners.length * 2];
            System.arraycopy(viewListeners, 0, temp, 0, viewListenerCount);
            viewListeners = temp;
        }

        viewListeners[viewListenerCount++] = l;
    }

    /**
     * Removes every occurrence of l by compacting the array in place, then nulls the freed tail so
     * removed listeners are no longer referenced. Example: [a, b, a] with a removed leaves [b] and
     * a count of 1.
     */
    public void removeViewListener(ViewListener l) {
        int count = 0;
        for (int i = 0; i < viewListenerCount; ++i) {
            if (viewListeners[i] != l) {
                viewListeners[count++] = viewListeners[i];
            }
        }

        for (int i = count; i < viewListenerCount; ++i) {
            viewListeners[i] = null;
        }

        viewListenerCount = count;
    }

    void fireViewUpdate() {
        for (int i = 0; i < viewListenerCount; ++i) {
            viewListeners[i].viewUpdate();
        }
    }

    void fireSelectionChanged() {
        for (int i = 0; i < viewListenerCount; ++i) {
            viewListeners[i].selectionChanged();
        }
    }

    void fireViewChanged() {
        for (int i = 0; i < viewListenerCount; ++i) {
            viewListeners[i].viewChanged();
        }
    }

    void fireModified() {
        for (int i = 0; i < viewListenerCount; ++i) {
            viewListeners[i].modified();
        }
    }

    public int getLeftCol() {
        return getLeftCol(getSheetViewInfo().getActivePane());
    }

    /**
     * While a sheet refresh is pending the painters are stale, so the stored view state answers
     * instead.
     */
    public int getLeftCol(int pane) {
        return sheetRefreshPending ? getSheetViewInfo().getLeftColInPane(pane) : painters[pane].getLeftCol();
    }

    public void setLeftCol(int col) {
        setLeftCol(getSheetViewInfo().getActivePane(), col);
    }

    /**
     * Stores the column in the view state. A true result means the state changed the split or the
     * column, so the stored column is read back. Painters whose (p & 2) matches the pane share its
     * columns; they are moved when their left column differs or a column layout is pending, and
     * bottomDirty is cleared before setFirstIndex.
     */
    public void setLeftCol(int pane, int col) {
        boolean invalidate = getSheetViewInfo().setSplitColumnsAndUpdate(pane, col);

        if (invalidate) {
            col = getSheetViewInfo().getLeftColInPane(pane);
        }

        if (!sheetRefreshPending) {
            for (int p = 0; p < 4; ++p) {
                // The parity test selects the two panes that share this pane's columns, for
                // example panes 3 and 2.
                if ((p & 2) == (pane & 2) && (painters[p].getLeftCol() != col || hasPendingColLayout())) {
                    painters[p].m_colList.bottomDirty = false;
                    painters[p].m_colList.setFirstIndex(col);
                    invalidate = true;
                }
            }
        }

        if (invalidate) {
            invalidateAll();
        }
        getSheetViewInfo().requestUpdate();
    }

    public int getTopRow() {
        return getTopRow(getSheetViewInfo().getActivePane());
    }

    public int getTopRow(int pane) {
        return sheetRefreshPending ? getSheetViewInfo().getTopRowInPane(pane) : painters[pane].getTopRow();
    }

    public void setTopRow(int row) {
        setTopRow(getSheetViewInfo().getActivePane(), row);
    }

    /**
     * Same scheme as setLeftCol, for rows. Painters whose (p & 1) matches the pane share its rows,
     * for example panes 3 and 1.
     */
    public void setTopRow(int pane, int row) {
        boolean invalidate = getSheetViewInfo().setSplitRowsAndUpdate(pane, row);

        if (invalidate) {
            row = getSheetViewInfo().getTopRowInPane(pane);
        }

        if (!sheetRefreshPending) {
            for (int p = 0; p < 4; ++p) {
                if ((p & 1) == (pane & 1) && (painters[p].getTopRow() != row || hasPendingRowLayout())) {
                    painters[p].m_rowList.bottomDirty = false;
                    painters[p].m_rowList.setFirstIndex(row);
                    invalidate = true;
                }
            }
        }
        if (invalidate) {
            invalidateAll();
        }
        getSheetViewInfo().requestUpdate();
    }

    // Nested calls share one device context; only the outermost call acquires it.
    boolean paintPane(int pane, DeviceContext dc, int flags) {
        // The depth is raised before any check, so every false return below must lower it again.
        // The setDeviceContext failure and the not-repainting path lower it directly; a prepare
        // failure lowers it through endPaintPane.
        ++paintDepth;

        GridPainter p;

        // Returns false when the host is not repainting or no painter is available. getPainter
        // with flags 0 never opens a nested bracket itself.
        if (isRepaint() && (p = getPainter(pane, 0)) != null) {
            if (paintDepth == 1) {
                // Without a context from the caller, the host's context is used and owned. If the
                // host has none, a ColorCountingGraphics on the group is used so that measuring
                // still works.
                if (dc == null) {
                    dc = getDC();
                    if (dc != null) {
                        ownsDeviceContext = true;
                    } else {
                        dc = new ColorCountingGraphics(getGroup());
                    }
                }

                try {
                    p.setDeviceContext(dc);
                } catch (Throwable t) {
                    if (ownsDeviceContext) {
                        release(dc);
                        ownsDeviceContext = false;
                    }
                    --paintDepth;
                    return false;
                }

                deviceContext = dc;

                try {
                    if ((flags & 0x10) != 0) {
                        checkLayout();
                    }

                    // Flag 8 first fits the heights of rows from changeId to dirtyRowMax, over
                    // columns 0..32767, then clears those marks. Any failure in this step is
                    // ignored so the bracket can still open.
                    if ((flags & 8) != 0) {
                        Sheet sheet = getSheet();
                        if (sheet.changeId <= sheet.dirtyRowMax) {
                            try {
                                setRowHeightAuto(sheet.changeId, 0, sheet.dirtyRowMax, 32767, true, true);
                                sheet.resetDirtyRows();
                            } catch (Throwable t) {
                            }
                        }
                    }

                    GridPainter painter = getPainter(pane, 0);
                    painter.setDeviceContext(dc);
                    painter.prepare(flags);
                } catch (Throwable t) {
                    endPaintPane(pane);
                    return false;
                }
            }

            // Nested calls return true at once and keep the outer call's context; a context passed
            // to them is ignored.
            return true;
        }

        --paintDepth;
        return false;
    }

    void endPaintPane(int pane) {
        // Only the call that closes the outermost bracket ends painting and releases an owned
        // context.
        if (--paintDepth == 0) {
            getPainter(pane, 0).endPaint();

            if (ownsDeviceContext) {
                release(deviceContext);
                ownsDeviceContext = false;
            }

            deviceContext = null;
        }
    }

    public boolean setColumnWidthAuto(WorkSheet sheet, int firstRow, int firstCol, int lastRow, int lastCol,
            boolean resetWidths) throws SheetException {
        setColWidthAuto((Sheet) sheet, firstRow, firstCol, lastRow, lastCol, resetWidths, false);
        return true;
    }

    public void setColWidthAuto(int firstRow, int firstCol, int lastRow, int lastCol, boolean resetWidths)
            throws SheetException {
        setColWidthAuto(getSheet(), firstRow, firstCol, lastRow, lastCol, resetWidths, false);
    }

    /**
     * Marks the range's cells for attention and fits the columns for those cells only, then clears
     * the marks. The last row and column are clipped to the sheet's used area. Widths are reset to
     * the default first only when the range runs from row 0 through 1073741823.
     */
    public void setColumnWidthAuto(WorkSheet sheet, CellRange3 ca) throws SheetException {
        Sheet sh = (Sheet) sheet;
        sh.setAttentionFlag(ca, true);

        int row2 = MathUtil.min(sh.getLastRow(), ca.getRow2());
        int col2 = MathUtil.min(sh.getLastCol(), ca.getCol2());

        setColWidthAuto(sh, ca.getRow1(), ca.getCol1(), row2, col2,
                ca.getRow1() == 0 && ca.getRow2() == 1073741823, true);

        sh.setAttentionFlag(ca, false);
    }

    /**
     * For each column, lays out the text of each filled cell in the row span and sets the column
     * to the widest result plus padding. Columns without measured text keep their width. When no
     * bracket is open, one is opened with flag 8, so dirty row heights are fitted first and the
     * active pane's painter does the measuring.
     */
    public void setColWidthAuto(Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol,
            boolean resetWidths, boolean attentionOnly) throws SheetException {
        getBookViewInfo();
        SheetViewState sheetViewInfo = getSheetViewInfo(sheet);
        boolean locked = false;

        // A bracket that is already open is reused, and only a bracket opened here is closed in
        // the finally.
        if (deviceContext == null) {
            if (!paintPane(sheetViewInfo.getActivePane(), null, 8)) {
                return;
            }
            locked = true;
        }

        try {
            Workbook book = sheet.m_book;

            SharedContext context = book.group;
            book.checkRecalc(true);

            // A reset changes widths even when nothing is measured, so it counts as a
            // modification.
            boolean modified = resetWidths;

            RowColSizer colSizer = painters[sheetViewInfo.getActivePane()].colSizer;
            RowColSizer rowSizer = painters[sheetViewInfo.getActivePane()].rowSizer;
            int scale = sheetViewInfo.getScale();
            int logpixY = deviceContext.getLogPixelsY();
            int startCol = firstCol;
            sheet.beginFixup(false, true, 0, startCol);

            try {
                // The current widths are captured before any reset, so each cell's layout box uses
                // the width its column had on entry.
                int[] widths = new int[lastCol - firstCol + 1];
                for (int i = 0; i < widths.length; i++) {
                    widths[i] = colSizer.sizeOf(firstCol + i);
                }

                // The reset writes the sheet's default size to the whole column span before any
                // measured width replaces it.
                if (resetWidths) {
                    sheet.m_colInfo.setRangeFlags(firstCol, lastCol, sheet.m_colInfo.getDefaultSize(), true, false);
                }
                int defaultUnit = colSizer.charWidth;

                IntRect bnd = null;
                CellFormat fmt = null;
                NumberFormatSpec vf = null;
                FontRuns rts = null;
                FormatBuffer fb = new FormatBuffer();
                // Padding added to each measured width, in the 1/256 character units used below.
                // When the book stores widths in twips it is converted to twips at the current
                // zoom.
                double minpix = 182.0;
                if (book.colWidthInTwips) {
                    minpix = deviceContext.device2TwipsY(182.0 * defaultUnit * 100.0 / (256.0 * scale));
                }

                for (int col = firstCol; col <= lastCol; col++) {
                    FilledCellIterator it = new FilledCellIterator(sheet, firstRow, col, lastRow, col);
                    // a whole column also measures its header text
                    boolean column = firstRow == 0 && lastRow == 1073741823;
                    // For a whole column, the header text is measured first without touching the
                    // iterator. Afterwards column is set to false and getFirst() starts the walk
                    // over the cells.
                    if (column || it.getFirst()) {
                        int maxw = -1;
                        while (true) {
                            // In attention-only mode, cells without the attention mark are skipped
                            // without measuring.
                            if (attentionOnly && !it.m_cell.needsAttention()) {
                                if (it.getNext()) {
                                    continue;
                                }
                            } else {
                                CellFormat xf = column ? sheet.getColHeaderFormat() : it.m_cell.getFormat();

                                int h = rowSizer.sizeOf(it.m_nRow);
                                int rWidth = widths[col - startCol];
                                CellRange2 cr;
                                // Cells merged across more than one column, and rows of zero
                                // height, are not measured.
                                boolean mergeFlag = xf.m_bMergeCells
                                        && (cr = sheet.getMergedCell(it.m_nRow, col)) != null && cr.getNrCols() > 1;
                                if (h > 0 && !mergeFlag) {
                                    // The font is set only when the format object changes, which
                                    // saves a setFont call for each run of cells sharing one
                                    // format.
                                    if (xf != fmt) {
                                        fmt = xf;
                                        vf = xf.m_valueFormat;
                                        rts = column ? null : it.m_cell.getTextRuns();

                                        Font font = xf.m_font;
                                        deviceContext.setFont(font, scale, logpixY);
                                    }

                                    boolean hasText = false;
                                    short vOrient = fmt.m_eOrientation;
                                    if (column) {
                                        vOrient = 0;
                                        fb.resetFormat();
                                        String text = sheet.getColText(col);
                                        if (hasText = text != null) {
                                            fb.init(text);
                                        }
                                    } else if (!it.m_cell.isEmpty()) {
                                        hasText = vf.format(context, it.m_cell, fb);
                                    }

                                    if (hasText) {
                                        int rW = 0;
                                        if (!column) {
                                            // A zero that the view's show-zero setting hides is
                                            // measured as empty text.
                                            if (it.m_cell.isNumber() && !sheetViewInfo.isShowZeroValues()
                                                    && it.m_cell.isZero()) {
                                                fb.resetFormat();
                                            }

                                            // For horizontal text without rich runs, each
                                            // character in the buffer's m_spaceChars list is
                                            // measured and its width added separately.
                                            if (vOrient == 0 && rts == null) {
                                                for (int i = 0; i < fb.m_nSpaceChars; i++) {
                                                    rW += deviceContext.getTextWidth(fb.m_spaceChars[i].m_cChar);
                                                }
                                            }
                                        }

                                        if (bnd == null) {
                                            bnd = new IntRect();
                                        }
                                        // The layout box is the column's current width less three
                                        // points in pixels, and one pixel less than the row
                                        // height. After drawText the code reads the text extent
                                        // back from bnd.right.
                                        bnd.set(0, 0, rWidth - 3 * deviceContext.getPixelsPerPointX(), h - 1);
                                        // Rotated text passes 0x1000 with its rotation value, and
                                        // horizontal text passes 32768. 0x100 is added for text
                                        // that wraps, contains a line break or has horizontal
                                        // alignment 5; the header text of a whole column counts as
                                        // text here.
                                        long rotationFlag = vOrient != 0
                                                ? 0x1000L | DeviceContext.getRotationValue(vOrient) : 32768L;
                                        if ((column || it.m_cell.isText()) && (fmt.m_bWrap || fb.findCRLF(0) >= 0
                                                || fmt.getHorizontalAlignment() == 5)) {
                                            rotationFlag |= 0x100L;
                                        }
                                        deviceContext.drawText(fb, bnd, rotationFlag, rts);

                                        int textWidth = rW + (bnd.right + deviceContext.getTextDescent());

                                        // A cell decoration adds its width, converted from twips
                                        // at the context's vertical resolution and rounded.
                                        Bounded reg = sheet.getCellDecoration(it.m_nRow, it.m_nCol);
                                        if (reg != null) {
                                            textWidth += (int) ((double) reg.getWidth()
                                                    * deviceContext.getLogPixelsY() / 1440.0 + 0.5);
                                        }

                                        int width;
                                        // Example: 80 pixels at 96 dpi is 80 × 1440 / 96 = 1200
                                        // twips, or 600 at a zoom of 200. In character units, with
                                        // a 7-pixel character width, it is 80 × 256 / 7 + 0.5,
                                        // truncated to 2926.
                                        if (book.colWidthInTwips) {
                                            width = textWidth * 1440 / deviceContext.getLogPixelsX();
                                            if (scale != 100) {
                                                width = (int) (width * 100.0 / scale + 0.5);
                                            }
                                        } else {
                                            width = (int) (textWidth * 256.0 / defaultUnit + 0.5);
                                        }

                                        // Widths are capped at 65280, which is 255 × 256.
                                        if (width > 65280) {
                                            width = 65280;
                                        }
                                        if (maxw == -1 || width > maxw) {
                                            maxw = width;
                                        }
                                    }
                                }
                                if (!column) {
                                    if (it.getNext()) {
                                        continue;
                                    }
                                } else {
                                    column = false;
                                    if (it.getFirst()) {
                                        continue;
                                    }
                                }
                            }

                            // maxw stays -1 when no cell in the column produced text, and the
                            // column is then left untouched.
                            if (maxw != -1) {
                                modified = true;
                                sheet.m_colInfo.setRangeFlags(col, col, (int) (maxw + minpix + 0.5), false, false);
                            }
                            break;
                        }
                    }
                }
            } finally {
                // The fix-up bracket closes even when measuring throws. The modification is
                // reported inside a sheet-insert bracket that always closes.
                sheet.endFixup(false, true, 0, startCol);
                if (modified) {
                    book.beginSheetInsert();
                    try {
                        book.notifyModified(64, 8, sheet.getSheetNumber(), 0, 0, sheet.getSheetNumber(),
                                1073741823, 32767);
                        // Every row of the sheet is marked dirty once the widths have changed.
                        sheet.markDirtyRows(0, 1073741823);
                    } finally {
                        book.endSheetInsert();
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, a SheetException included, is wrapped in a new SheetException.
            throw new SheetException(e);
        } finally {
            if (locked) {
                endPaintPane(sheetViewInfo.getActivePane());
            }
        }
    }

    int screenResolutionX() {
        return Preferences.getPreferences(getGroup()).getScreenResolutionX();
    }

    int screenResolutionY() {
        return Preferences.getPreferences(getGroup()).getScreenResolutionY();
    }

    public void setRowHeightAuto(int firstRow, int firstCol, int lastRow, int lastCol, boolean atLeastDefault,
            boolean autoFitOnly) throws SheetException {
        setRowHeightAuto(getSheet(), firstRow, firstCol, lastRow, lastCol, atLeastDefault, autoFitOnly);
    }

    public boolean setRowHeightAuto(WorkSheet sheet, int firstRow, int firstCol, int lastRow, int lastCol,
            boolean atLeastDefault) throws SheetException {
        setRowHeightAuto((Sheet) sheet, firstRow, firstCol, lastRow, lastCol, atLeastDefault, false);
        return true;
    }

    /**
     * Fits each row to the tallest text in columns firstCol..lastCol, and writes each run of rows
     * with the same new height in one setRangeFlags call. Hidden rows are never written. A row
     * whose auto-size flag differs from autoFitOnly keeps its stored size.
     */
    public void setRowHeightAuto(Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol,
            boolean atLeastDefault, boolean autoFitOnly) throws SheetException {
        SheetViewState sheetViewInfo = sheet.getHeadlessSheetViewInfo();

        boolean locked = false;
        // Measuring needs a bound context. If no bracket is open, one is opened on the active pane
        // with flags 0, and it is closed in the finally at the end.
        if (this.deviceContext == null) {
            if (!paintPane(sheetViewInfo.getActivePane(), null, 0)) {
                return;
            }
            locked = true;
        }

        RowColSizer colSizer = painters[sheetViewInfo.getActivePane()].colSizer;

        int startRow = firstRow;
        sheet.beginFixup(true, false, startRow, 0);
        try {
        Workbook book = sheet.m_book;

        IntRect bnd = null;
        int scale = getSheetViewInfo().getScale();
        boolean modified = false;
        int defaultHeight = sheet.m_rowInfo.getDefaultSize();
        int cellNeededSize = 0;
        int logpixY = this.deviceContext.getLogPixelsY();

        // tallest font among the column formats gives the minimal row height
        ColumnInfo inf;
        // Column infos cover runs of columns, so the loop jumps to the end of each run. inf is
        // assigned in the body before the step expression reads it.
        for (int col = firstCol; col <= lastCol; col = inf.getLastRC() + 1) {
            inf = sheet.m_colInfo.getInfo(col);
            Font font = inf.getFormat().getFont();
            this.deviceContext.setFont(font, scale, logpixY);
            int cellH = this.deviceContext.getTextHeight();
            if (cellH > cellNeededSize) {
                cellNeededSize = cellH;
            }
        }
        // Converts the tallest font height plus one pixel to twips, rounded, then removes the
        // zoom. Example: 15 pixels at 96 dpi and scale 100 gives (16 × 1440 + 48) / 96 = 240, then
        // (240 × 100 + 50) / 100 = 240 twips.
        int minHeight = (((cellNeededSize + 1) * 1440 + logpixY / 2) / logpixY * 100 + scale / 2) / scale;

        Font curFont = null;
        CellFormat curFmt = null;
        NumberFormatSpec vf = null;
        FormatBuffer fb = new FormatBuffer();
        int myFrom = startRow;
        int thisRowHeight = -1;
        // Rows past the sheet's last row are treated as empty. This lets the empty-row skip below
        // jump straight to the end of their info run.
        int maxMyRow = sheet.getRow2();
        if (maxMyRow > lastRow) {
            maxMyRow = lastRow;
        }

        while (firstRow <= lastRow) {
            int h = 0;
            ColumnInfo rowInf = sheet.m_rowInfo.getInfo(firstRow);
            Row row = null;
            // Leaves h as the row's new height. A matching row gets its measured text height, a
            // visible row with the other auto-size flag keeps its stored size, and a hidden row
            // gets 0.
            measure: {
                if (!rowInf.hidden) {
                    if (autoFitOnly == rowInf.autoSize) {
                        row = sheet.getRow(firstRow);
                        // Cells are visited from the row's last cell leftwards. With no row
                        // object, col is -1, so only the row format's font height counts.
                        int col = row != null ? row.getCell2() : -1;
                        if (col > lastCol) {
                            col = lastCol;
                        }

                        CellFormat xf = rowInf.getFormat();
                        int cellW = colSizer.getDefaultSize();
                        SheetCell cell = null;
                        while (true) {
                            if (xf != curFmt) {
                                curFmt = xf;
                                vf = curFmt.m_valueFormat;
                                Font font = curFmt.m_font;
                                if (font != curFont) {
                                    curFont = font;
                                    this.deviceContext.setFont(font, scale, logpixY);
                                }
                            }

                            CellRange2 range = null;
                            // A cell counts only when its column has width and it is either
                            // unmerged or heads a single-row merge starting at its own column.
                            if (cellW > 0 && (!curFmt.m_bMergeCells
                                    || (range = sheet.getMergedCell(firstRow, col + 1)).getNrRows() == 1
                                            && range.getCol1() == col + 1)) {
                                // Each counted cell needs at least one line of the current font
                                // plus one pixel. Only wrapped, rotated or rich text is laid out
                                // to find a taller height.
                                int cellH = this.deviceContext.getTextHeight() + 1;
                                if (cell != null) {
                                    FontRuns rts = cell.getTextRuns();
                                    short vOrient = curFmt.m_eOrientation;
                                    boolean wrap = cell.isText() && (curFmt.m_bWrap
                                            || cell.m_text.findCRLF(0) >= 0
                                            || curFmt.getHorizontalAlignment() == 5);
                                    if ((wrap || vOrient != 0 || rts != null)
                                            && vf.format(book.group, (CellValue) cell, fb)) {
                                        if (bnd == null) {
                                            bnd = new IntRect();
                                        }
                                        // The layout box has zero height and the cell's width less
                                        // 4 pixels, widened by each further column of a merge.
                                        // After drawText the laid-out height is read from
                                        // bnd.bottom.
                                        bnd.set(0, 0, cellW - 4, 0);
                                        if (curFmt.m_bMergeCells) {
                                            for (int k = range.getCol1() + 1; k <= range.getCol2(); k++) {
                                                bnd.right += colSizer.sizeOf(k);
                                            }
                                        }
                                        if (bnd.right > 0) {
                                            long rnFlags = 16384L;
                                            if (wrap) {
                                                rnFlags |= 0x100L;
                                            }
                                            if (vOrient != 0) {
                                                rnFlags |= DeviceContext.getRotationValue(vOrient);
                                            }
                                            this.deviceContext.drawText(fb, bnd, rnFlags, rts);
                                            if (bnd.bottom + 1 > cellH) {
                                                cellH = bnd.bottom + 1;
                                            }
                                        }
                                    }
                                }
                                if (cellH > h) {
                                    h = cellH;
                                }
                            }

                            // walk the row's cells from right to left
                            SheetCell[] cells;
                            int index;
                            do {
                                // Past firstCol the row is done. A decoration may raise the
                                // height, the pixel height is capped at 28800, converted to twips
                                // at the screen resolution and unzoomed. It is then raised to the
                                // font minimum and, when atLeastDefault is set, to the default
                                // height.
                                if (col < firstCol) {
                                    Bounded decoration = sheet.getCellDecoration(firstRow, col);
                                    if (decoration != null) {
                                        int iHeight = (int) ((double) decoration.getHeight()
                                                * this.deviceContext.getLogPixelsY() / 1440.0 + 0.5);
                                        if (iHeight > h) {
                                            h = iHeight;
                                        }
                                    }
                                    if (h > 28800) {
                                        h = 28800;
                                    }
                                    // Example: 20 pixels at 96 dpi gives (20 × 1440 + 48) / 96 =
                                    // 300 twips.
                                    h = (h * 1440 + screenResolutionY() / 2) / screenResolutionY();
                                    if (scale != 100) {
                                        h = (int) (h * 100.0 / scale + 0.5);
                                    }
                                    if (h < minHeight) {
                                        h = minHeight;
                                    }
                                    if (atLeastDefault && h < defaultHeight) {
                                        h = defaultHeight;
                                    }
                                    break measure;
                                }
                                cells = row.m_cells;
                                index = col;
                                // Empty slots are skipped. On exit, cell is the next filled cell
                                // to the left and col is one less than its index, which is why
                                // widths and merges use col + 1.
                                col = index - 1;
                            } while ((cell = cells[index]) == null);
                            xf = cell.getFormat();
                            cellW = colSizer.sizeOf(col + 1);
                        }
                    }
                    h = rowInf.getSize();
                }
            }

            boolean advanced = false;
            // Consecutive rows with the same new height share one run starting at myFrom. A
            // different height first writes the open run up to the previous row.
            if (thisRowHeight != h) {
                if (thisRowHeight != -1) {
                    sheet.m_rowInfo.setRangeFlags(myFrom, firstRow - 1, thisRowHeight,
                            sheet.m_rowInfo.collapsed && autoFitOnly, autoFitOnly);
                    thisRowHeight = -1;
                }

                // A run starts only for a visible row whose height actually changes; an unchanged
                // row leaves no run open.
                if (!rowInf.hidden && h != sheet.getRowHeight(firstRow)) {
                    modified = true;
                    thisRowHeight = h;
                    myFrom = firstRow;
                }

                // A row without cells shares its height with the empty rows after it in the same
                // info run. The loop therefore moves forward to the next existing row, or to the
                // run's end once past the sheet's last row. Rows with the other auto-size flag
                // skip the whole info run.
                if (row == null) {
                    int end = rowInf.getLastRC();
                    if (autoFitOnly != rowInf.autoSize) {
                        firstRow = end;
                    }
                    while (firstRow < end) {
                        if (firstRow > maxMyRow) {
                            firstRow = end;
                        } else if (sheet.getRow(firstRow + 1) != null) {
                            break;
                        }
                        firstRow++;
                        advanced = true;
                    }
                }
            } else if (firstRow > maxMyRow) {
                // With an unchanged height, a row past the sheet's last row jumps to the end of
                // its info run.
                firstRow = rowInf.getLastRC();
            }

            if (!advanced) {
                firstRow++;
            }
        }

        // The final run ends at the last row visited, clipped to lastRow. In autoFitOnly mode it
        // stops before an info run that is not auto-sized.
        if (thisRowHeight != -1) {
            if (--firstRow > lastRow) {
                firstRow = lastRow;
            }

            if (autoFitOnly) {
                ColumnInfo newInfo = sheet.m_rowInfo.getInfo(firstRow);
                if (!newInfo.autoSize) {
                    firstRow = newInfo.getFirstRC() - 1;
                }
            }
            sheet.m_rowInfo.setRangeFlags(myFrom, firstRow, thisRowHeight, sheet.m_rowInfo.collapsed && autoFitOnly,
                    autoFitOnly);
        }

        // The change is reported inside a sheet-insert bracket, as in setColWidthAuto.
        if (modified) {
            book.beginSheetInsert();
            book.notifyModified(32, 4, sheet.getSheetNumber(), 0, 0, sheet.getSheetNumber(), 1073741823, 32767);
            book.endSheetInsert();
        }
        } finally {
            sheet.endFixup(true, false, startRow, 0);

            if (locked) {
                endPaintPane(sheetViewInfo.getActivePane());
            }
        }
    }

    /**
     * Both overlays get a new controller from a SheetController, or null for any other controller.
     * hasPivotRangeView may create the pivot overlay at this point.
     */
    @Override
    public void setController(OverlayDispatcher controller) {
        super.setController(controller);
        if (controller instanceof SheetController) {
            SheetController sc = (SheetController) controller;

            if (hasDrawingView()) {
                drawingView.setController(sc.createDrawingController());
            }

            if (hasPivotRangeView()) {
                pivotOverlay.setController(sc.createPivotRangeController());
            }
        } else {
            if (hasDrawingView()) {
                drawingView.setController(null);
            }

            if (hasPivotRangeView()) {
                pivotOverlay.setController(null);
            }
        }
    }

    private void initRects() {
        columnsRect = new Frame2();
        dirtyRect = new IntRect();
        addRect = new IntRect();
        addBookRect = new IntRect();
        viewRect = new Frame2();

        for (int i = 0; i < 4; ++i) {
            paneRects[i] = new Frame2();
        }
        overlayRects = new IntRect[4];
        for (int i = 0; i < 4; ++i) {
            overlayRects[i] = new IntRect();
        }
        rowsRegion = new Region();
        scrollRange = new Region();
    }

    private void initRepaint() {
        repaintNeeded = true;
        needsPaneRefresh = true;
        setRepaint(true);
    }

    /**
     * Rebuilds the range's sheet list inside a sheet-refresh bracket, from every selected sheet
     * plus the active sheet.
     */
    CellRange3 fillSelectedSheets(CellRange3 range) {
        range.beginSheetRefresh();
        range.clearSheets();

        WorkbookViewState bvi = getBookViewInfo();

        for (int i = 0; i < book.getSheetCount(); ++i) {
            if (bvi.isSheetSelected(i)) {
                range.add((Sheet) book.getSheet(i));
            }
        }

        range.add(getSheet());

        range.endSheetRefresh();

        return range;
    }

    CellRange3 fillSelection(CellRange3 range) {
        range.copy(getSelection(), book.getNullCopyInfo());
        return range;
    }

    CellRange3 fillActiveCell(CellRange3 range) {
        range.clearAreas();
        range.add(getSelection().getActiveCellRange().getAreaConst(0));
        return range;
    }

    /**
     * Undo information is attached only when undo is requested and a controller exists. A
     * selection request takes precedence over activeCell.
     */
    CellRange3 fillRange(CellRange3 range, boolean undo, boolean selSheets, boolean selection, boolean activeCell) {
        range.setInfo(getController() != null && undo ? getController().getUndoAdapter() : null, this);

        if (selection) {
            fillSelection(range);
        } else if (activeCell) {
            fillActiveCell(range);
        }

        if (selSheets) {
            fillSelectedSheets(range);
        }

        return range;
    }

    public FilterableSheet getActiveCellRange() {
        return fillRange(getSheetViewInfo().getSelection().getActiveCellRange(), true, true, false, false)
                .getRangeAPI();
    }

    public SelectionModel getSelection() {
        return getSheetViewInfo().getSelection();
    }

    public SelectionModel getSelection(int pane) {
        return getSheetViewInfo().getSelection(pane);
    }

    /**
     * Works like fillSelection followed by fillSelectedSheets, but attaches no undo information. A
     * null range is replaced by a new one on the group.
     */
    public CellRange3 getSelectedRange(CellRange3 range) {
        if (range == null) {
            range = new CellRange3(getGroup());
        }

        range.copy(getSelection(), book.getNullCopyInfo());

        range.beginSheetRefresh();

        WorkbookViewState bvi = getBookViewInfo();

        for (int i = 0; i < book.getSheetCount(); ++i) {
            if (bvi.isSheetSelected(i)) {
                range.add((Sheet) book.getSheet(i));
            }
        }

        range.add(getSheet());

        range.endSheetRefresh();

        return range;
    }

    MouseHandler getMouser() {
        OverlayDispatcher controller = getController();
        return controller == null ? null : controller.getMouser();
    }

    void setAutoScrollPane(int pane) {
        m_nAutoScrollPane = pane;
    }

    void clearAutoScrollPane() {
        m_nAutoScrollPane = -1;
    }

    /**
     * With frozen panes the split fixes the scrolling pane: pane 0 when both axes are split, pane
     * 1 for a column split only, otherwise pane 2. Without freezing, m_nAutoScrollPane is used
     * when set, else the active pane.
     */
    int resolveScrollPane() {
        SheetViewState svi = getSheetViewInfo();

        if (svi.isFrozenPanes()) {
            return svi.isSplitX() ? (int) (byte) (svi.isSplitY() ? 0 : 1) : 2;
        }
        return m_nAutoScrollPane < 0 ? getActivePane() : m_nAutoScrollPane;
    }

    private boolean isRightPane(int pane) {
        return pane == 1 || pane == 3;
    }

    private boolean isLeftPane(int pane) {
        return pane == 0 || pane == 2;
    }

    private boolean isBottomPane(int pane) {
        return pane == 2 || pane == 3;
    }

    private boolean isTopPane(int pane) {
        return pane == 0 || pane == 1;
    }

    /**
     * Frozen panes block auto-scroll along each axis that is split; an unfrozen view may scroll
     * both ways.
     */
    private void refreshScrollFlags() {
        if (scrollStateStale) {
            SheetViewState sheetView = getSheetViewInfo();
            if (sheetView.isFrozenPanes()) {
                scrollYFlag = !sheetView.isSplitY();
                scrollXFlag = !sheetView.isSplitX();
            } else {
                scrollXFlag = true;
                scrollYFlag = true;
            }

            scrollStateStale = false;
        }
    }

    @Override
    public void invalidateCheckScroll() {
        scrollStateStale = true;
    }

    /** Auto scrolls when the mouse is outside of the current pane. */
    @Override
    public void checkScroll(MouseHandler aMouser, int x, int y) {
        int scrollPanePos = resolveScrollPane();

        refreshScrollFlags();

        // A blocked axis is reopened from the active pane and the pane under the mouse. Once
        // reopened it stays open until invalidateCheckScroll makes refreshScrollFlags recompute.
        if (!scrollYFlag || !scrollXFlag) {
            int activePaneID = getActivePane();
            int curTrackingPane = getPane(x, y);
            if (!scrollYFlag) {
                scrollYFlag = isLeftPane(activePaneID) || isRightPane(activePaneID) && isLeftPane(curTrackingPane);
            }
            if (!scrollXFlag) {
                scrollXFlag = isTopPane(activePaneID) || isBottomPane(activePaneID) && isTopPane(curTrackingPane);
            }
        }

        GridPainter painter = getPainter(scrollPanePos, 0);

        if (painter != null) {
            // A mouse at or before the header edge (lastPos) scrolls back one step, and at or past
            // the pane's right or bottom bound scrolls forward one. The pane's bit decides which
            // pair of painters moves.
            if (scrollXFlag && aMouser.isScrollX()) {
                if (x <= painter.m_colList.lastPos) {
                    scrollBy(false, (scrollPanePos & 2) == 0, 1, 0, true);
                } else if (x >= painter.bounds.right) {
                    scrollBy(false, (scrollPanePos & 2) == 0, 0, 0, true);
                }
            }

            if (scrollYFlag && aMouser.isScrollY()) {
                if (y <= painter.m_rowList.lastPos) {
                    scrollBy(true, (scrollPanePos & 1) == 0, 1, 0, true);
                } else if (y >= painter.bounds.bottom) {
                    scrollBy(true, (scrollPanePos & 1) == 0, 0, 0, true);
                }
            }
        }
    }

    @Override
    protected void zeroRect(IntRect rect) {
        rect.bottom = 0;
        rect.right = 0;
        rect.left = 0;
        // The top edge reserves the edit bar's height when the bar exists and is shown.
        rect.top = editBar != null && getBookViewInfo().isShowEditBar() ? editBar.getEditBarHeight() : 0;
    }

    /**
     * Scrolls with a step of 1, passing the arguments through to applyScroll.
     */
    void scrollBy(boolean vertical, boolean main, int action, int newim, boolean bSub) {
        applyScroll(vertical, main, action, newim, bSub, 1);
    }

    // actions: 0/8 forward, 1/9 backward (8/9 use the accumulated scroll step), 2 page forward,
    // 3 page backward, 4/5 scroll to position
    void applyScroll(boolean vertical, boolean main, int action, int newim, boolean bSub, int step) {
        Orientation rcType = vertical ? Orientation.ROWS : Orientation.COLUMNS;

        // A chart sheet scrolls its chart painter, limited by the first scrollbar's maximum less
        // its visible amount.
        if (isChartSheet()) {
            GridPainter painter = getPainter(3, 0);
            if (painter.isReady()) {
                ScrollBar axis = vertical ? scrollbarsV[0] : scrollbarsH[0];
                painter.chartPainter.scroll(vertical, action, newim, step, axis.getMinimum(),
                        axis.getMaximum() - axis.getVisibleAmount());
            }
        } else {
            getSheetViewInfo();

            // Two painters share the scrolled axis and are moved in turn. Vertical primary moves
            // panes 2 then 0, horizontal primary 1 then 0, vertical secondary 3 then 1, and
            // horizontal secondary 3 then 2.
            byte pane = main ? (byte) (vertical ? 2 : 1) : (byte) 3;

            for (int i = 0; i < 2; ++i) {
                GridPainter painter = getPainter(pane, 0);
                if (painter.isReady()) {
                    HeaderList axis = vertical ? painter.m_rowList : painter.m_colList;
                    // Painting what is pending first keeps the axis positions read below current.
                    if (getAdapter().isRepaint()) {
                        updateView();
                    }
                    int oldIndex = axis.getModelPos();
                    int newIndex = oldIndex;
                    int minIndex = axis.getMinIndex();
                    int maxIndex = axis.maxIndex;
                    int lastIndex = axis.getLastIndex();

                    boolean end = false;
                    switch (action) {
                        // In scroll mode, each full 10 of scrollStep becomes one step and the rest
                        // is kept; the case then falls through. Example: a scrollStep of 27 gives
                        // step 2 and leaves 7.
                        case 8:
                            if (m_bInScrollMode) {
                                step = 0;
                                while (scrollStep >= 10) {
                                    scrollStep -= 10;
                                    step++;
                                }
                            }
                        case 0:
                            if (step == 0) {
                                step = 1;
                            }

                            // If the last visible index has reached maxIndex, the first index
                            // moves forward. Otherwise the last index moves and end is set.
                            // Example: with first 10, last 30, max 1000 and step 1, the target is
                            // 31 as the new last index.
                            if (lastIndex >= maxIndex) {
                                newIndex += step;
                            } else {
                                newIndex = lastIndex + step;
                                end = true;
                            }
                            break;
                        case 9:
                            if (m_bInScrollMode) {
                                step = 0;
                                while (scrollStep >= 10) {
                                    scrollStep -= 10;
                                    step++;
                                }
                            }
                        case 1:
                            if (step == 0) {
                                step = 1;
                            }

                            newIndex -= step;
                            break;
                        case 2:
                            // Page forward: the index after the last visible one becomes the
                            // first.
                            newIndex = lastIndex + 1;
                            break;
                        case 3:
                            // Page backward: the index before the first visible one becomes the
                            // last.
                            newIndex--;
                            end = true;
                            break;
                        case 4:
                        case 5: {
                            Sheet sh = getSheet();

                            ScrollBar bar = vertical ? main ? scrollbarsV[1] : scrollbarsV[0]
                                    : main ? scrollbarsH[1] : scrollbarsH[0];

                            // While the thumb is dragged, a forward jump is refused when the index
                            // before the target is hidden and the one after the current first is
                            // visible. A backward jump only lands on a visible index.
                            if (bar.getValueIsAdjusting()) {
                                if (newim > newIndex) {
                                    // skip hidden rows or columns when scrolling forward
                                    if (sh.isRCHidden(rcType, newim - 1) && !sh.isRCHidden(rcType, newIndex + 1)) {
                                        break;
                                    }
                                    newIndex = newim;
                                    break;
                                }
                                if (!sh.isRCHidden(rcType, newim)) {
                                    newIndex = newim;
                                }
                                break;
                            }
                            newIndex = newim;
                            break;
                        }
                        default:
                            break;
                    }

                    // In scroll mode, a move away from a non-zero first index repaints the anchor
                    // mark.
                    if (m_bInScrollMode && newIndex != oldIndex && oldIndex != 0) {
                        invalidateScrollAnchor();
                    }

                    // Clamping also fixes the anchor: the minimum is taken as a first index and
                    // the maximum as a last index.
                    if (newIndex < minIndex) {
                        newIndex = minIndex;
                        end = false;
                    } else if (newIndex > maxIndex) {
                        newIndex = maxIndex;
                        end = true;
                    }

                    // Nothing happens when the target equals the current first index, or the
                    // current last index in end mode. Otherwise the target and the side it anchors
                    // are stored for the next layout.
                    if (newIndex != (end ? lastIndex : oldIndex)) {
                        axis.targetIndex = newIndex;
                        if (end) {
                            axis.bottomDirty = true;
                        } else {
                            axis.topDirty = true;
                        }

                        if (bSub) {
                            invalidatePane(pane);
                        }
                    }
                }
                pane = main ? (byte) 0 : (byte) (vertical ? 1 : 2);
            }
        }
    }

    @Override
    public void onResize() {
        super.onResize();
        updateViewRect();
    }

    @Override
    public void onMove() {
        super.onMove();
        updateViewRect();
    }

    /**
     * Stores the view rectangle in the book view state in twips, as pixels × 1440 / screen
     * resolution; for example, x = 96 at 96 dpi gives 1440. bookViewInfo must already exist when
     * this runs.
     */
    private void updateViewRect() {
        getLock();

        int x = viewRect.x * 1440 / screenResolutionX();
        int y = viewRect.y * 1440 / screenResolutionY();
        bookViewInfo.setWindowRect(x, y, x + viewRect.width * 1440 / screenResolutionX(),
                y + viewRect.height * 1440 / screenResolutionY());
        if (editBar != null) {
            editBar.invalidateLayout();
        }
        releaseLock();
    }

    /**
     * Copies each sheet's view state, and then the book view state, into the book's headless
     * slots.
     */
    public void saveViewInfo() {
        if (bookViewInfo != null) {
            for (int i = 0; i < book.getSheetCount(); ++i) {
                Sheet sheetImpl = book.getSheetImpl(i);
                sheetImpl.setHeadlessSheetViewInfo(sheetImpl.getViewInfo(bookViewInfo));
            }
            book.setHeadlessBookViewInfo(bookViewInfo);
        }
    }

    public Sheet getSheet() {
        return getBookViewInfo().getActiveSheet();
    }

    public boolean isChartSheet() {
        return getSheet().isChartSheet();
    }

    /**
     * The switch is refused only when a controller exists, its editor is not selecting, and
     * endEdit returns false. A selecting editor lets the switch go ahead without ending the edit.
     */
    public void setSheet(WorkSheet sheet) {
        getBookViewInfo();

        if (getSheet() != sheet) {
            boolean cancelEdit = false;
            SheetController controller = (SheetController) getController();

            if (controller != null) {
                CellEditor editor = controller.cellEditor;
                cancelEdit = editor != null && editor.selecting;
            }

            // Setting needsPaneRefresh makes the next updateGUI fire viewChanged for the new
            // sheet.
            if (cancelEdit || controller == null || controller.endEdit(true, false)) {
                bookViewInfo.setActiveSheet(sheet.getSheetNumber());
                needsPaneRefresh = true;
                sheetViewInfoChanged();
            }
        }
    }

    public void sheetViewInfoChanged() {
        selectionDirty = true;
        markSheetRefresh();
        invalidateLayout();
    }

    private void refreshSheet() {
        markSheetRefresh();
        sheetViewInfoChanged();
    }

    /**
     * Invalidates everything only on the first call since the painters were last rebuilt.
     */
    void markSheetRefresh() {
        if (!sheetRefreshPending) {
            sheetRefreshPending = true;
            invalidateAll();
        }
    }

    /**
     * Created lazily from the book. Creating it also schedules a sheet refresh, so the painters
     * pick up the new state.
     */
    public WorkbookViewState getBookViewInfo() {
        if (bookViewInfo == null) {
            bookViewInfo = getBook().createBookViewInfo(this);
            refreshSheet();
        }
        return bookViewInfo;
    }

    public SheetViewState getSheetViewInfo(Sheet sh) {
        return sh.getViewInfo(getBookViewInfo());
    }

    public SheetViewState getSheetViewInfo() {
        return getBookViewInfo().getActiveSheetViewInfo();
    }

    /**
     * Saves the current view state.
     */
    public Object saveViewState(CopyOptions info) {
        return new DrawingViewState(getBookViewInfo(), getSheetViewInfo(), info);
    }

    /**
     * Restores a view state saved by {@link #saveViewState(CopyOptions)}.
     */
    public void restoreViewState(Object c, CopyOptions info) {
        // Copies the saved state into the live book and sheet view states, then invalidates the
        // painters, layout, selection and tabs so the restored state is drawn.
        DrawingViewState state = (DrawingViewState) c;

        getBookViewInfo().copyViewState(state.m_bvi, info);
        getSheetViewInfo().copyViewState(state.m_svi, info);

        markSheetRefresh();
        invalidateLayout();
        invalidateSelection();
        invalidateTabView();
    }

    /**
     * Holds copies of the book view state and the active sheet's view state, made through
     * copyViewState into new objects.
     */
    private static class DrawingViewState {
        public WorkbookViewState m_bvi;
        public SheetViewState m_svi;

        public DrawingViewState(WorkbookViewState bvi, SheetViewState svi, CopyOptions info) {
            m_bvi = new WorkbookViewState(bvi.getBook());
            m_bvi.copyViewState(bvi, info);

            m_svi = new SheetViewState(m_bvi.getActiveSheet(), m_bvi);
            m_svi.copyViewState(svi, info);
        }
    }

    public GridPainter getPainter(int pane) {
        return getPainter(pane, 123);
    }

    /**
     * After a sheet refresh, all four painters are re-initialised on the active sheet. Flag 0x40
     * updates the frozen pane bounds. Flag 0x20 lays out the painter in a short bracket when
     * needed, also when flag 8 is set and dirty rows remain. Returns null without an active sheet,
     * or when the bracket cannot open.
     */
    public GridPainter getPainter(int pane, int flags) {
        if (sheetRefreshPending) {
            Sheet sh = getSheet();

            if (sh == null) {
                return null;
            }

            SheetViewState sheetViewInfo = getSheetViewInfo();

            for (int p = 0; p < 4; ++p) {
                GridPainter painter = painters[p];

                // A zoom change marks every row dirty before the painters re-initialise.
                if (painter.scale != 0 && painter.scale != sheetViewInfo.getScale()) {
                    sh.markDirtyRows(0, 1073741823);
                }

                painter.init(sh, getBookViewInfo(), this, getAdapter(), false, false);
            }

            sheetRefreshPending = false;
        }

        // updatePaneFrozen may call getPainter again; that inner call finds the painters already
        // rebuilt.
        if ((flags & 0x40) != 0) {
            updatePaneFrozen();
        }

        GridPainter painter = painters[pane];
        // The short bracket is opened and closed only for its layout side effects.
        if ((flags & 0x20) != 0) {
            boolean autoFitPending = false;
            if ((flags & 8) != 0) {
                Sheet sh = getSheet();
                if (sh.changeId <= sh.dirtyRowMax) {
                    autoFitPending = true;
                }
            }

            if (autoFitPending || painter.layoutCount == 0 || painter.needsLayout(flags)) {
                if (!paintPane(pane, null, flags)) {
                    return null;
                }
                endPaintPane(pane);
            }
        }

        return painter;
    }

    @Override
    public boolean isBorder() {
        return bookViewInfo == null || bookViewInfo.isBorder();
    }

    @Override
    public void paint(DeviceContext dc, int left, int top, int width, int height) {
        // Each pane paints in its own bracket on the caller's context, clipped to the part of the
        // dirty area inside its bounds. The superclass then paints what it owns.
        for (int i = 0; i < 4; ++i) {
            boolean painting = paintPane(i, dc, 127);
            if (painting && isVisiblePane(i)) {
                GridPainter p = getPainter(i, 0);

                dirtyRect.set(left, top, left + width, top + height);
                if (dirtyRect.intersect(p.bounds)) {
                    dc.saveClip(dirtyRect);
                    p.paint(left, top, width, height);
                    dc.restoreClip();
                }
            }

            if (painting) {
                endPaintPane(i);
            }
        }

        super.paint(dc, left, top, width, height);
    }

    /**
     * Paints the overlays (the shapes of the sheet) over a range that a painter of its own drew,
     * placed by that painter's cells, within rect.
     */
    void paintOverlays(DeviceContext dc, GridPainter painter, IntRect rect) {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            BaseView overlay = getOverlay(i);
            if (overlay instanceof ViewBase) {
                ((ViewBase) overlay).draw(dc, painter, rect);
            }
        }
    }

    public void setActivePane(int activePane) {
        setPaneAndShow(activePane, false);
    }

    void setPaneAndShow(int pane, boolean show) {
        getSheetViewInfo().setPane(pane);

        if (show) {
            showActiveCell();
        }
    }

    void setPaneActiveCell(int pane, CellPosition at) {
        SheetViewState svi = getSheetViewInfo();
        svi.setPane(pane);
        at.set(svi.getSelection().getActiveRow(), svi.getSelection().getActiveCol());
    }

    public void showCell(int row, int col) {
        showCell(getActivePane(), row, col);
    }

    /**
     * Moves each visible pane except the one diagonally opposite the active pane, so the cell
     * comes into view. Panes sharing rows with the active pane extend their rows, and panes
     * sharing columns extend their columns.
     */
    public void showCell(int activePane, int row, int col) {
        updateView();

        for (int p = 0; p < 4; ++p) {
            boolean painting = paintPane(p, null, 127);
            // activePane ^ 3 is the diagonal pane; for example, pane 0 is skipped when pane 3 is
            // active.
            if (painting && p != (activePane ^ 3) && isVisiblePane(p)) {
                GridPainter painter = getPainter(p, 0);
                boolean invalidate = false;

                if ((p & 1) == (activePane & 1)) {
                    invalidate |= painter.m_rowList.extendToInclude(row);
                }

                if ((p & 2) == (activePane & 2)) {
                    invalidate |= painter.m_colList.extendToInclude(col);
                }

                if (invalidate) {
                    invalidatePane(p);
                }
            }

            if (painting) {
                endPaintPane(p);
            }
        }
    }

    /**
     * With all set, every painter's header lists are marked as having a stale scroll position,
     * unless the painters are waiting to be rebuilt anyway.
     */
    public void invalidateScrollPos(boolean all) {
        invalidateOverlays();

        if (all && !sheetRefreshPending) {
            for (int p = 0; p < 4; ++p) {
                HeaderList row = painters[p].m_rowList;
                painters[p].m_colList.scrollPosDirty = true;
                row.scrollPosDirty = true;
            }
        }

        updateGUILater();
    }

    public void invalidateScrollAnchor() {
        if (m_bInScrollMode) {
            // Repaints the 26 × 26 pixel square centred on the anchor.
            invalidate(scrollAnchor[0] - 13, scrollAnchor[1] - 13, scrollAnchor[0] + 13, scrollAnchor[1] + 13);
        }

        updateGUILater();
    }

    /**
     * True only when the chart sheet has a chart object and that object's isSizeWith() is false.
     */
    private boolean chartSheetSizeWithWindow() {
        ChartObject2 obj = getSheet().getChartSheetFcChartImpl();
        return obj != null && !obj.isSizeWith();
    }

    protected Point3 getSheetSplit() {
        return getSheetViewInfo().getSplit();
    }

    protected Point3 getActiveSplit() {
        Point3 split = getSheetSplit();
        scaleToPixels(split);
        return split;
    }

    @Override
    public Frame2 getSplittableRect() {
        // Leaves 7 pixels at the right and bottom, matching the splitter width used elsewhere.
        return new Frame2(viewRect.x, viewRect.y, viewRect.width - 7, viewRect.height - 7);
    }

    @Override
    public void snapToGrid(Point3 p) {
        // Inside the view, the point snaps to the nearest cell boundary on each axis. It is then
        // clamped to lie past the headers and at least 7 pixels short of the right and bottom
        // edges.
        if (viewRect.contains(p.x, p.y)) {
            p.x = snapCoordinate(p.x, true);
            p.y = snapCoordinate(p.y, false);
        }

        GridPainter painter = getPainter(3, 123);
        p.x = MathUtil.min(MathUtil.max(p.x, painter.m_colList.lastPos + 1), viewRect.right() - 7);
        p.y = MathUtil.min(MathUtil.max(p.y, painter.m_rowList.lastPos + 1), viewRect.bottom() - 7);
    }

    /**
     * Example: a cell spanning pixels 100..140 has its threshold at 100 + 40.5 / 2 = 120.25. A
     * point at 121 snaps to the next cell's start, and one at 120 snaps to 100.
     */
    protected int snapCoordinate(int point, boolean isXAxis) {
        HeaderList frame = isXAxis ? getPainter(3, 0).m_colList : getPainter(3, 0).m_rowList;

        frame.calcRCFromLPos(point);

        int cell = frame.getRCFromLPosRC();
        frame.locate(cell, cell, true);

        // Only a point past the threshold moves on to the next cell.
        if (point > frame.getLocatedStart() + (frame.getLocatedEnd() - frame.getLocatedStart() + 0.5) / 2.0) {
            ++cell;
        }

        // A cell outside 0..maxIndex leaves the point unchanged. The non-short-circuit | evaluates
        // both tests.
        if (cell < 0 | cell > frame.maxIndex) {
            return point;
        }

        frame.locate(cell, cell, true);
        return (int) frame.getLocatedStart();
    }

    void updateChartBars() {
        if (isShowing() && isChartSheet()) {
            getPainter(0, 0).chartPainter.updateScrollbars(scrollbarsH[0], scrollbarsV[0]);
        }
    }

    int getRowCountInPane(int pane) {
        GridPainter p = getPainter(pane, 0);
        return p == null ? 0 : p.m_rowList.getMinIndex();
    }

    void refreshPane(int pane) {
        if (repaintNeeded) {
            invalidatePaneSelection(pane);
        }
    }

    /**
     * The active cell is scrolled into view only when the selection changed and full is false.
     */
    boolean setSelectionRange(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow, int activeCol,
            int mask, int selecting, boolean full) {
        boolean result = getSheetViewInfo().getSelection().setSelection(firstRow, firstCol, lastRow, lastCol,
                activeRow, activeCol, mask, selecting);
        if (result && !full) {
            showActiveCellNow();
        }
        return result;
    }

    /**
     * Freezing toggles. Frozen panes are unfrozen; a plain split is frozen at the rows and columns
     * under it. With neither, the panes freeze at the active cell, or at the middle of the visible
     * area when that cell is off screen or at the top-left corner.
     */
    public void autoFreezePanes() {
        SheetViewState svi = getSheetViewInfo();
        if (svi.isFrozenPanes()) {
            unfreeze();
        } else if (svi.isSplit()) {
            // The client split is in pixels, and each positive coordinate is turned into the row
            // or column at that position.
            Point3 clientSplit = tabModel.getClientSplit();

            GridPainter p = getPainter(3, -1);

            if (clientSplit.x > 0) {
                p.m_colList.calcRCFromLPos(clientSplit.x);
                clientSplit.x = p.m_colList.getRCFromLPosRC();
            }

            if (clientSplit.y > 0) {
                p.m_rowList.calcRCFromLPos(clientSplit.y);
                clientSplit.y = p.m_rowList.getRCFromLPosRC();
            }

            setFrozen(svi.getTopRowInUpperPane(), svi.getLeftColInLeftPane(), clientSplit.y, clientSplit.x, true);
        } else {
            // Example: visible rows 10 to 29 give a middle row of 10 + 20 / 2 = 20.
            int row = svi.getSelection().getActiveRow();
            int col = svi.getSelection().getActiveCol();
            GridPainter p = getPainter(3, -1);
            if (row < p.m_rowList.getModelPos() || row > p.m_rowList.getLastIndex()
                    || col < p.m_colList.getModelPos() || col > p.m_colList.getLastIndex()
                    || row == svi.getTopRowInUpperPane() && col == svi.getLeftColInLeftPane()) {
                // freeze at the middle of the visible area
                row = p.m_rowList.getModelPos() + (p.m_rowList.getLastIndex() - p.m_rowList.getModelPos() + 1) / 2;
                col = p.m_colList.getModelPos() + (p.m_colList.getLastIndex() - p.m_colList.getModelPos() + 1) / 2;
            }

            // Nothing is frozen when the chosen cell is the pane's own top-left corner.
            if (row != svi.getTopRowInUpperPane() || col != svi.getLeftColInLeftPane()) {
                setFrozen(svi.getTopRowInUpperPane(), svi.getLeftColInLeftPane(), row, col, false);
            }
        }
    }

    /**
     * A freeze without a split is simply cleared. Otherwise the frozen row and column are located
     * on pane 3's painter, and their pixel starts become the client split.
     */
    public void unfreeze() {
        SheetViewState sheetViewInfo = getSheetViewInfo();

        if (sheetViewInfo.isFrozenPanes()) {
            if (sheetViewInfo.isFrozenWithoutSplit()) {
                sheetViewInfo.clearSplit();
            } else {
                int xx = sheetViewInfo.getSplitX();
                int yy = sheetViewInfo.getSplitY();
                GridPainter p = getPainter(3, -1);

                if (xx > 0) {
                    p.m_colList.locate(xx, xx, true);
                    xx = (int) p.m_colList.getLocatedStart();
                }

                if (yy > 0) {
                    p.m_rowList.locate(yy, yy, true);
                    yy = (int) p.m_rowList.getLocatedStart();
                }

                tabModel.setClientSplit(xx, yy);
            }
        }
    }

    /**
     * Runs inside beginNoNotify/endNoNotify, so the view state reports one change at the end
     * rather than one for each step. The top-left corner is set first, and the freeze point is
     * then raised to at least that corner.
     */
    public void setFrozen(int topRow, int leftCol, int row, int col, boolean free) {
        SheetViewState sheetViewInfo = getSheetViewInfo();

        sheetViewInfo.beginNoNotify();

        setTopRow(topRow);
        setLeftCol(leftCol);

        // A freeze point at or before the top row would leave the upper pane empty, so it is moved
        // to the top row.
        if (row <= topRow) {
            row = topRow;
        }

        if (col <= leftCol) {
            col = leftCol;
        }

        getSheetViewInfo().setFrozen(row, col, free);
        invalidateAll();

        sheetViewInfo.endNoNotify(true);
    }

    /**
     * On frozen panes only a request for both axes is accepted. A freeze without a split becomes a
     * split, and any other freeze is cleared while the pane state is kept. In the other cases the
     * split is placed or removed axis by axis.
     */
    @Override
    public void autoSplit(boolean changeRow, boolean changeCol) throws ProtectionException {
        boolean curH = false;
        boolean curW = false;

        SheetViewState sheetViewInfo = getSheetViewInfo();

        if (sheetViewInfo.isFrozenPanes()) {
            if (changeRow && changeCol) {
                if (sheetViewInfo.isFrozenWithoutSplit()) {
                    sheetViewInfo.allowConvertFrozenToSplit();
                    autoFreezePanes();
                } else {
                    int paneState = capturePaneState();
                    sheetViewInfo.clearSplit();
                    restorePaneState(paneState);
                    invalidateAll();
                }
                return;
            }
            // Any other request made while panes are frozen throws.
            throw new ProtectionException(ProtectionException.eFreezePanesConflict);
        }

        SelectionModel selection = sheetViewInfo.getSelection();
        Point3 clientSplit = tabModel.getClientSplit();
        // Requesting both axes while a split exists removes the split.
        if (changeRow && changeCol && (clientSplit.x > 0 || clientSplit.y > 0)) {
            clientSplit.y = 0;
            clientSplit.x = 0;
        } else {
            if (changeCol) {
                if (sheetViewInfo.isFrozenPanes()) {
                    clientSplit.x = sheetViewInfo.isFrozenWithoutSplit() && clientSplit.x > 0
                            ? getPainter(1, 123).bounds.left : 0;
                } else if (clientSplit.x > 0) {
                    clientSplit.x = 0;
                } else if (viewRect.width >= 21) {
                    HeaderList axis = getPainter(3, 123).m_colList;
                    int beginCol = axis.getModelPos();
                    int endCol = axis.getLastFullIndex();
                    int currCol = selection.getActiveCol();
                    axis.locate(currCol, currCol, true);
                    clientSplit.x = (int) axis.getLocatedStart();
                    if (clientSplit.x < axis.lastPos + 7 || clientSplit.x > axis.maxEnd - 14) {
                        curH = changeRow;
                        int middle = beginCol + (endCol - beginCol + 1) / 2;
                        axis.locate(middle, middle, true);
                        clientSplit.x = (int) axis.getLocatedStart();
                        if (clientSplit.x < axis.lastPos + 7 || clientSplit.x > axis.maxEnd - 14) {
                            clientSplit.x = viewRect.x + (viewRect.width - 7) / 2;
                        }
                    }
                }
            }

            if (changeRow) {
                if (sheetViewInfo.isFrozenPanes()) {
                    clientSplit.y = sheetViewInfo.isFrozenWithoutSplit() && clientSplit.y > 0
                            ? getPainter(2, 123).bounds.top : 0;
                } else if (clientSplit.y > 0) {
                    clientSplit.y = 0;
                } else if (viewRect.height >= 21) {
                    HeaderList axis = getPainter(3, 123).m_rowList;
                    int beginRow = axis.getModelPos();
                    int endRow = axis.getLastFullIndex();
                    int currRow = selection.getActiveRow();
                    axis.locate(currRow, currRow, true);
                    clientSplit.y = (int) axis.getLocatedStart();
                    if (clientSplit.y < axis.lastPos + 7 || clientSplit.y > axis.maxEnd - 14) {
                        curW = changeCol;
                        int middle = beginRow + (endRow - beginRow + 1) / 2;
                        axis.locate(middle, middle, true);
                        clientSplit.y = (int) axis.getLocatedStart();
                        if (clientSplit.y < axis.lastPos + 7 || clientSplit.y > axis.maxEnd - 14) {
                            clientSplit.y = viewRect.y + (viewRect.height - 7) / 2;
                        }
                    }
                }
            }

            // If exactly one axis fell back from the active cell while both were requested, the
            // split on that axis is dropped.
            if (curH != curW) {
                if (curH) {
                    clientSplit.x = 0;
                }
                if (curW) {
                    clientSplit.y = 0;
                }
            }
        }

        tabModel.setClientSplit(clientSplit.x, clientSplit.y);
    }

    /**
     * x and y are relative to the view rectangle, and a position over the headers means no split
     * on that axis. The split is stored in twips; for example, 96 pixels at 96 dpi becomes 1440.
     */
    void setSplitPosition(int x, int y) {
        SheetViewState sheetViewInfo = getSheetViewInfo();

        GridPainter p = getPainter(3, 123);
        if (x <= p.m_colList.lastPos - viewRect.x + 1) {
            x = 0;
        }
        if (y <= p.m_rowList.lastPos - viewRect.y + 1) {
            y = 0;
        }

        Point3 newSplit = new Point3(x, y);
        scaleToTwips(newSplit);

        if (newSplit.x != sheetViewInfo.getSplitX() || newSplit.y != sheetViewInfo.getSplitY()) {
            int paneState = capturePaneState();

            Point3 prevSplit = sheetViewInfo.getSplit();
            CellPosition at = new CellPosition();
            // A split that newly opens on an axis records the column or row under it as the
            // split's first index, or the pane's current one when nothing is found there.
            if (prevSplit.x == 0 && x != 0) {
                if (!getPainter(3, 123).m_colList.findPageAt(x + viewRect.x, at, true)) {
                    at.col = sheetViewInfo.getLeftColInPane(3);
                }
                sheetViewInfo.setSplitLeftCol(at.col);
            }

            if (prevSplit.y == 0 && y != 0) {
                if (!getPainter(3, 123).m_rowList.findPageAt(y + viewRect.y, at, true)) {
                    at.row = sheetViewInfo.getTopRowInPane(3);
                }
                sheetViewInfo.setSplitTopRow(at.row);
            }
            sheetViewInfo.setSplit(newSplit.x, newSplit.y);

            // Restoring the captured state moves the selection to a pane that still shows the
            // active cell when the visible panes change.
            restorePaneState(paneState);
            invalidateAll();
        }
    }

    void setTextSelection(int anchorRow, int anchorCol) throws SheetException {
        getSheetViewInfo().getSelection().setTextSelection(getSheet(), anchorRow, anchorCol);
    }

    public void setSelection(String str, NumberFormatSettings settings) throws SheetException {
        CellRegion rg = getRegion(str, settings);

        setSheet(rg.m_sheet);

        getSheetViewInfo().getSelection().setSelection(rg);
    }

    public void showActiveCell() {
        showCell(getActiveRow(), getActiveCol());
    }

    void showActiveCellNow() {
        showCell(getActiveRow(), getActiveCol());
    }

    /**
     * Any layout invalidation also sets frozenDirty, so the next updatePaneFrozen recomputes the
     * pane bounds.
     */
    @Override
    public void invalidateLayout() {
        super.invalidateLayout();
        frozenDirty = true;
    }

    /**
     * If the client rect's top no longer sits the bar's height below the outer client rect, the
     * bar's height has changed, and everything is invalidated.
     */
    void updateEditBarLayout() {
        if (editBar != null) {
            editBar.checkLayout();
            super.getClientRect(columnsRect);
            if (viewRect.y != columnsRect.y + editBar.getEditBarHeight()) {
                invalidateAll();
            }
        }
    }

    @Override
    public void layoutView() {
        getClientRect(viewRect);
        initDrawing();

        SheetController controller = (SheetController) getController();
        WorkbookViewState bvi = getBookViewInfo();

        // The edit bar is created only when a controller exists, the view has a non-empty area and
        // the book view state asks for the bar. It is positioned across the top of the outer
        // rectangle.
        boolean showEditbar = controller != null && viewRect.width > 0 && viewRect.height > 0
                && bvi.isShowEditBar();
        int editBarHeight = 0;

        if (showEditbar) {
            if (editBar == null) {
                add(editBar = new EditBar(controller), false);
                OverlayDispatcher editController = controller.createEditBarController();
                editBar.setController(editController);
                editBar.getAdapter().init(editBar, editController);
            }
            editBarHeight = editBar.getEditBarHeight();
            getOuterRect(columnsRect);
            editBar.getAdapter().setBounds(columnsRect.x, columnsRect.y, columnsRect.width, editBarHeight);
        }
        // The client rectangle is read again after the superclass layout, and the bar is
        // positioned once more against the final outer rectangle.
        super.layoutView();
        getClientRect(viewRect);

        if (editBar != null) {
            getOuterRect(columnsRect);
            editBar.getAdapter().setBounds(columnsRect.x, columnsRect.y, columnsRect.width, editBarHeight);
        }

        updatePaneFrozen();
    }

    /**
     * Frozen bounds depend on laid-out header lists. If any list was dirty before the panes were
     * placed, frozenDirty stays set so the next call places them again.
     */
    private void updatePaneFrozen() {
        if (frozenDirty) {
            boolean needsRecalc = hasPendingPaneLayout();
            updatePaneRects();
            frozenDirty = needsRecalc;
        }
    }

    /**
     * Checks pane 3 and, depending on which axes are split, panes 1, 2 and 0. The result is always
     * false for unfrozen panes.
     */
    private boolean hasPendingPaneLayout() {
        boolean needsRecalc = false;
        SheetViewState svi = getSheetViewInfo();

        if (svi.isFrozenPanes()) {
            GridPainter p = getPainter(3, 0);
            needsRecalc = p.m_rowList.isDirty() || p.m_colList.isDirty();

            if (!needsRecalc && svi.isSplitX()) {
                GridPainter p1 = getPainter(1, 0);
                needsRecalc = p1.m_colList.isDirty() || p1.m_rowList.isDirty();
            }

            if (!needsRecalc && svi.isSplitY()) {
                GridPainter p1 = getPainter(2, 0);
                needsRecalc = p1.m_colList.isDirty() || p1.m_rowList.isDirty();
            }

            if (!needsRecalc && svi.isSplitX() && svi.isSplitY()) {
                GridPainter p1 = getPainter(0, 0);
                needsRecalc = p1.m_colList.isDirty() || p1.m_rowList.isDirty();
            }
        }
        return needsRecalc;
    }

    /**
     * Frozen splits are stored as counts of rows and columns, and are turned into pixels on pane
     * 3's painter laid over the whole view with its scroll reset. A plain split already comes in
     * pixels from the tab model.
     */
    private void updatePaneRects() {
        SheetViewState svi = getSheetViewInfo();
        Point3 sp;
        if (svi.isFrozenPanes()) {
            sp = svi.getSplit();
            if (sp.x > 0) {
                sp.x += svi.getLeftColInLeftPane();
            }
            if (sp.y > 0) {
                sp.y += svi.getTopRowInUpperPane();
            }
        } else {
            sp = tabModel.getClientSplit();
        }

        // width of the splitter bar; frozen panes have none
        int deltaX = 7;
        if (svi.isFrozenPanes()) {
            // Pane 3's painter temporarily covers the whole view, so locate() measures from the
            // frozen top-left corner.
            GridPainter p = getPainter(3, 59);
            p.setBounds(viewRect);
            p.m_colList.invalidateLayout();
            p.m_rowList.invalidateLayout();
            if (sp.x > 0) {
                p.m_colList.resetScroll();
                p.m_colList.locate(sp.x, sp.x, true);
                sp.x = (int) p.m_colList.getLocatedStart();
            }
            if (sp.y > 0) {
                p.m_rowList.resetScroll();
                p.m_rowList.locate(sp.y, sp.y, true);
                sp.y = (int) p.m_rowList.getLocatedStart();
            }
            deltaX = 0;
        }

        // Example, unfrozen: with view x 0, width 800 and split x 300, panes 2 and 3 get x 0 and
        // width 300, and panes 0 and 1 get x 307 and width 493.
        if (sp.x > 0) {
            if (sp.y > 0) {
                paneRects[2].x = paneRects[3].x = viewRect.x;
                paneRects[2].width = paneRects[3].width = sp.x - viewRect.x;

                paneRects[0].x = paneRects[1].x = sp.x + deltaX;
                paneRects[0].width = paneRects[1].width = viewRect.right() - sp.x - deltaX;

                paneRects[1].y = paneRects[3].y = viewRect.y;
                paneRects[1].height = paneRects[3].height = sp.y - viewRect.y;

                paneRects[0].y = paneRects[2].y = sp.y + deltaX;
                paneRects[0].height = paneRects[2].height = viewRect.bottom() - sp.y - deltaX;
            } else {
                paneRects[3].x = viewRect.x;
                paneRects[3].width = sp.x - viewRect.x;

                paneRects[1].x = sp.x + deltaX;
                paneRects[1].width = viewRect.right() - sp.x - deltaX;

                paneRects[1].y = paneRects[3].y = viewRect.y;
                paneRects[1].height = paneRects[3].height = viewRect.height;
                paneRects[0].clear();
                paneRects[2].clear();
            }
        } else if (sp.y > 0) {
            paneRects[2].x = paneRects[3].x = viewRect.x;
            paneRects[2].width = paneRects[3].width = viewRect.width;

            paneRects[3].y = viewRect.y;
            paneRects[3].height = sp.y - viewRect.y;

            paneRects[2].y = sp.y + deltaX;
            paneRects[2].height = viewRect.bottom() - sp.y - deltaX;
            paneRects[0].clear();
            paneRects[1].clear();
        } else {
            paneRects[3].setBounds(viewRect);
            for (int p = 0; p < 3; ++p) {
                paneRects[p].clear();
            }
        }

        for (int p = 0; p < 4; ++p) {
            GridPainter pl = getPainter(p, 0);
            if (pl != null) {
                pl.setBounds(paneRects[p]);
            }
        }
    }

    public void invalidateEdit() {
        if (controller != null) {
            ((SheetController) controller).invalidateEdit();
        }
    }

    /**
     * Undo copies skip all invalidation. Otherwise the selection, scroll positions, anchor,
     * layout, tabs, painters and overlays are all marked and the whole view rectangle is
     * repainted.
     */
    public void invalidateAll() {
        if (!suppressUpdates) {
            invalidateSelection();
            invalidateScrollPos(true);
            invalidateScrollAnchor();
            invalidateLayout();
            invalidateTabs();
            for (int p = 0; p < 4; ++p) {
                painters[p].invalidate();
            }

            invalidateOverlays();
            invalidate(viewRect);
        }
    }

    /**
     * Returns null while painters or edits are pending, and invalidates the whole view so the next
     * paint rebuilds them. Returns null without invalidating when the view is hidden or not
     * repainting.
     */
    GridPainter getVisiblePainter(int pane) {
        if (isShowing() && isRepaint()) {
            if (!sheetRefreshPending && !hasPendingEdits()) {
                return getPainter(pane, 0);
            }
            invalidate();
        }

        return null;
    }

    /**
     * For each pane, repaints the pixel band of the rows it shows, widened by 5 pixels on each
     * side. Painters with repeated rows are checked twice, the second pass covering the repeated
     * rows.
     */
    void invalidateRowRange(int row1, int row2, boolean fromLeftEdge) {
        if (isShowing()) {
            for (int p = 0; p < 4; ++p) {
                boolean first = true;
                GridPainter painter = getVisiblePainter(p);
                while (painter != null && painter.isReady()) {
                    if (painter.m_rowList.hitRange(row1, row2, first)) {
                        int y = painter.m_rowList.hitStart;
                        int bottom = painter.m_rowList.hitEnd;

                        // Example: rows drawn at y 100..120 repaint y 95..125, clamped to start
                        // below the header and to end at maxPos.
                        y -= 5;
                        if (y < painter.m_rowList.lastPos + 1) {
                            y = painter.m_rowList.lastPos + 1;
                        }
                        bottom += 5;
                        if (bottom > painter.m_rowList.maxPos) {
                            bottom = painter.m_rowList.maxPos;
                        }

                        int x = fromLeftEdge ? 0 : painter.m_colList.lastPos + 1;
                        invalidate(x, y, painter.m_colList.maxEnd + 2 - x, bottom - y);
                    }

                    // a second pass covers the frozen rows
                    if (!first || painter.m_rowList.repeatCount == 0) {
                        break;
                    }
                    first = false;
                }
            }

            // An active row inside the range also repaints the in-cell editor.
            int row = getActiveRow();

            if (row >= row1 && row <= row2) {
                invalidateEdit();
            }
        }
    }

    final void invalidateRange(CellRange2 range) {
        invalidateCells(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), true, true);
    }

    /**
     * Each visible pane repaints the cells' pixel rectangle, widened by 5 pixels and clamped so
     * the left and top stay clear of the headers.
     */
    void invalidateCells(int row1, int col1, int row2, int col2, boolean borders, boolean letter) {
        for (int p = 0; p < 4; ++p) {
            GridPainter painter = getVisiblePainter(p);

            if (painter != null && painter.isReady()
                    && painter.getRangeRect(row1, col1, row2, col2, dirtyRect, borders, letter)) {
                if ((dirtyRect.left -= 5) < painter.m_colList.lastPos + 1) {
                    dirtyRect.left = painter.m_colList.lastPos + 1;
                }
                if ((dirtyRect.top -= 5) < painter.m_rowList.lastPos + 1) {
                    dirtyRect.top = painter.m_rowList.lastPos + 1;
                }
                dirtyRect.right += 5;
                dirtyRect.bottom += 5;

                invalidate(dirtyRect);
            }
        }
    }

    void invalidateRows(int row1, int row2) {
        for (int p = 0; p < 4; ++p) {
            GridPainter painter = getVisiblePainter(p);
            if (painter != null && painter.isReady()
                    && painter.getRangeRect(painter.m_rowList.getModelPos(), row1,
                            painter.m_rowList.getModelPos(), row2, dirtyRect, true, true)) {
                dirtyRect.top = painter.m_rowList.startPos;
                dirtyRect.bottom = painter.m_rowList.lastPos + 1;
                dirtyRect.left -= 2;
                dirtyRect.right += 2;
                invalidate(dirtyRect);
            }
        }
    }

    void invalidateColumns(int col1, int col2) {
        for (int p = 0; p < 4; ++p) {
            GridPainter painter = getVisiblePainter(p);

            if (painter != null && painter.isReady()
                    && painter.getRangeRect(col1, painter.m_colList.getModelPos(), col2,
                            painter.m_colList.getModelPos(), dirtyRect, true, true)) {
                dirtyRect.top -= 2;
                dirtyRect.bottom += 2;
                dirtyRect.left = painter.m_colList.startPos;
                dirtyRect.right = painter.m_colList.lastPos + 1;
                invalidate(dirtyRect);
            }
        }
    }

    void invalidateSelectionRect() {
        for (int p = 0; p < 4; ++p) {
            GridPainter painter = getVisiblePainter(p);
            if (painter != null && painter.isReady()) {
                dirtyRect.set(painter.m_colList.startPos, painter.m_rowList.startPos,
                        painter.m_colList.lastPos + 1, painter.m_rowList.lastPos + 1);
                invalidate(dirtyRect);
            }
        }
    }

    /**
     * Each painter refreshes its main area. A painter with repeated rows or columns also refreshes
     * those areas, and their shared corner when both repeat.
     */
    void refreshPanes(boolean clear) {
        if (isRepaint()) {
            for (int p = 0; p < 4; ++p) {
                GridPainter painter = getVisiblePainter(p);

                if (painter != null && painter.isReady()) {
                    painter.refresh(this, clear, true, true);

                    if (painter.m_rowList.repeatCount != 0) {
                        painter.refresh(this, clear, false, true);
                    }
                    if (painter.m_colList.repeatCount != 0) {
                        painter.refresh(this, clear, true, false);
                    }
                    if (painter.m_rowList.repeatCount != 0 && painter.m_colList.repeatCount != 0) {
                        painter.refresh(this, clear, false, false);
                    }
                }
            }
        }
    }

    /**
     * The moved area invalidates the scroll anchor first, then the copy is clipped to rect.
     */
    void copyPaneRect(DeviceContext dc, int dx, int dy, IntRect rect) {
        invalidateScrollAnchor();
        dc.saveClip(rect);
        dc.copyArea(rect.left, rect.top, rect.getWidth(), rect.getHeight(), dx, dy);
        dc.restoreClip();
    }

    // Scrolls the pane content by blitting and invalidates only the uncovered strips.
    @Override
    protected void paintTabRect(int pane, int dx, int dy, IntRect rect) {
        // Only moves of at least one pixel are blitted, and only when a bracket opens. Otherwise
        // only the superclass handles the call.
        super.paintTabRect(pane, dx, dy, rect);

        if ((dx | dy) != 0 && paintPane(pane, null, 0)) {
            GridPainter painter = painters[pane];

            // The rectangle grows by one pixel to the right and bottom, then is clipped to the
            // pane's extent and kept below the top header.
            rect.right++;
            rect.bottom++;

            if (rect.right > painter.m_colList.maxPos) {
                rect.right = painter.m_colList.maxPos;
            }
            if (rect.top < painter.m_rowList.initialPos) {
                rect.top = painter.m_rowList.initialPos;
            }
            if (rect.bottom > painter.m_rowList.maxPos) {
                rect.bottom = painter.m_rowList.maxPos;
            }

            copyPaneRect(deviceContext, dx, dy, rect);

            MouseHandler mouser = getMouser();
            if (mouser != null) {
                mouser.offsetInvert(dx, dy);
            }

            int k = 0;
            // A diagonal move also repaints the row header strip and the column header strip.
            if (dx != 0 && dy != 0) {
                overlayRects[0].set(0, rect.top, painter.m_colList.lastPos + 1, rect.bottom);
                overlayRects[1].set(rect.left, 0, rect.right, painter.m_rowList.lastPos + 1);
                k = 2;
            }

            addRect.copy(rect);
            addBookRect.copy(rect);

            // Each strip left uncovered by the move is measured from the page start before the
            // moved edge, padded by 4 pixels. When both axes move, the horizontal strip is trimmed
            // so it does not overlap the vertical one.
            if (dx != 0) {
                if (dx > 0) {
                    addBookRect.right = rect.left = painter.m_colList.findPageStartBefore(rect.left, 5) + dx + 4;
                } else {
                    addBookRect.left = rect.right = painter.m_colList.findPageStartBefore(rect.right, -2) + dx - 4;
                }
            }

            if (dy != 0) {
                if (dy > 0) {
                    addRect.bottom = rect.top = painter.m_rowList.findPageStartBefore(rect.top, 2) + dy + 4;
                } else {
                    addRect.top = rect.bottom = painter.m_rowList.findPageStartBefore(rect.bottom, -2) + dy - 4;
                }
            }

            if (dx != 0) {
                if (dy != 0) {
                    if (dy > 0) {
                        addBookRect.top = addRect.bottom;
                    } else {
                        addBookRect.bottom = addRect.top;
                    }

                    overlayRects[k++].copy(addRect);
                    overlayRects[k++].copy(addBookRect);
                } else {
                    overlayRects[k++].copy(addBookRect);
                }
            } else if (dy != 0) {
                overlayRects[k++].copy(addRect);
            }

            // repaintNeeded is cleared only when the view has no split.
            if (!getSheetViewInfo().isSplit()) {
                clearRepaintNeeded();
            }

            for (int i = 0; i < k; ++i) {
                invalidate(overlayRects[i]);
            }
            endPaintPane(pane);
            return;
        }
    }

    /**
     * Does nothing unless the host repaints. While a sheet refresh is pending, the whole view is
     * repainted instead. Otherwise the pane's header lists are re-laid out, and the move is
     * blitted where the offsets allow it and repainted where they do not.
     */
    void invalidatePane(int p) {
        if (!isRepaint()) {
            return;
        }

        GridPainter painter = painters[p];

        // Stale painters cannot compute offsets, so the whole view and its overlays are repainted.
        if (sheetRefreshPending) {
            invalidateOverlays();
            invalidate(viewRect);
            return;
        }

        dirtyRect.set(painter.m_colList.initialPos, painter.m_rowList.initialPos, painter.m_colList.maxEnd + 4,
                painter.m_rowList.maxEnd + 4);

        if (dirtyRect.right > painter.m_colList.maxPos) {
            dirtyRect.right = painter.m_colList.maxPos;
        }
        if (dirtyRect.bottom > painter.m_rowList.maxPos) {
            dirtyRect.bottom = painter.m_rowList.maxPos;
        }

        int colShift = 0;
        int rowShift = 0;
        boolean fixed = false;
        boolean rebuild = painter.m_rowList.isDirty();
        int[] pt = new int[1];
        int[] range = new int[2];

        // A true result from computeScrollOffset lets the move be done by paintTabRect's copy.
        // Otherwise the returned range is repainted.
        if (rebuild) {
            fixed = painter.m_rowList.computeScrollOffset(pt, range);
            rowShift = pt[0];
            dirtyRect.top = range[0];
            dirtyRect.bottom = range[1];
        }

        boolean fixedX = false;
        boolean rebuildX = painter.m_colList.isDirty();

        if (rebuildX) {
            fixedX = painter.m_colList.computeScrollOffset(pt, range);
            colShift = pt[0];
            dirtyRect.left = range[0];
            dirtyRect.right = range[1];
        }

        // update() lays out the painter again; a list that is still dirty afterwards falls back to
        // repainting the whole view.
        painter.update();

        boolean scrolled = false;
        // A move on both axes is blitted only when both offsets allow it; otherwise the whole view
        // is repainted.
        if (!sheetRefreshPending && !painter.m_rowList.isDirty() && !painter.m_colList.isDirty()) {
            if (rebuildX || rebuild) {
                painter.commitScroll();
            }

            if (rebuild) {
                if (rebuildX) {
                    if (scrolled |= fixed && fixedX) {
                        paintTabRect(p, colShift, rowShift, dirtyRect);
                    } else {
                        invalidate(viewRect);
                    }
                } else if (scrolled |= fixed) {
                    paintTabRect(p, colShift, rowShift, dirtyRect);
                } else {
                    invalidate(dirtyRect);
                }
            } else if (rebuildX) {
                if (scrolled |= fixedX) {
                    paintTabRect(p, colShift, rowShift, dirtyRect);
                } else {
                    invalidate(dirtyRect);
                }
            }

            if (rebuildX || rebuild) {
                SheetController control = (SheetController) getController();

                if (control != null && p == getSheetViewInfo().getActivePane()) {
                    control.layoutTextEditor();
                }
            }
        } else {
            invalidate(viewRect);
        }

        // A blit moves the overlays' pixels with the grid, so they are invalidated only when no
        // blit happened.
        if (!scrolled) {
            invalidateOverlays();
        }
    }

    /**
     * Swaps the book's listener and model, updating the edit bar's model under its own lock. When
     * the sheet changes, the painters are repointed at the new book, palette and sheet. A new book
     * also drops bookViewInfo, which getBookViewInfo then creates again.
     */
    void attachBook(Workbook aBook, boolean rebuildPaneFrozen, Sheet aSheet, boolean doBuild) {
        Workbook oldBook = book;
        Sheet currentSheet = getSheet();

        boolean rebuildBook = aBook != oldBook;

        if (rebuildBook) {
            oldBook.removeBookListener(this);

            setModel(aBook);
            if (editBar != null) {
                editBar.getLock();
                editBar.setModel(aBook);
                editBar.releaseLock();
            }
        }

        // Nothing more happens when the sheet stays the same.
        if (aSheet != currentSheet) {
            if (rebuildBook) {
                aBook.addBookListener(this);
                book = aBook;
            }

            for (int p = 0; p < 4; ++p) {
                painters[p].book = aBook;
                painters[p].palette = aBook.getPalette();
                painters[p].sheet = aSheet;
            }

            sheetViewInfoChanged();

            // The non-short-circuit | evaluates both flags; either one schedules a sheet refresh.
            if (rebuildBook | doBuild) {
                if (rebuildBook) {
                    bookViewInfo = null;
                }
                refreshSheet();
            }
        }
    }

    /**
     * A show-selections setting of 2 shows selections only while the view is active; other
     * non-zero values always show them, and 0 never does. A change repaints the visible panes'
     * selections.
     */
    void updateScrollingState() {
        boolean selectionsVisible = showingSelections;

        showingSelections = false;

        SheetViewState svi = getSheetViewInfo();
        if (svi.getShowSelections() == 2) {
            showingSelections = isActive();
        } else {
            showingSelections = svi.getShowSelections() != 0;
        }

        if (selectionsVisible != showingSelections) {
            repaintNeeded = true;
            for (int p = 0; p < 4; ++p) {
                if (isVisiblePane(p)) {
                    getPainter(p, 123).update();
                }
            }

            updateGUILater();
        }
    }

    /**
     * Repaints the edit control and the drawing selection, then schedules a GUI update that
     * redraws pane selections through refreshPane.
     */
    public void invalidateSelection() {
        invalidateEdit();

        repaintNeeded = true;

        if (hasDrawingView()) {
            getDrawingView().invalidateSelection();
        }

        updateGUILater();
    }

    /**
     * Whether the host shows the view and repaints it; a view made while the host is hidden or
     * painting is switched off lays out nothing.
     */
    public boolean isShowing() {
        return getAdapter().isShowing();
    }

    public boolean isRepaint() {
        return getAdapter().isRepaint();
    }

    public void setRepaint(boolean repaint) {
        getAdapter().setRepaint(repaint);
    }

    /**
     * Paints what was invalidated now, before the caller goes on.
     */
    public void updateView() {
        getAdapter().updateView();
    }

    void clearRepaintNeeded() {
        repaintNeeded = false;
    }

    /**
     * True while a sheet refresh or any painter's edit is pending.
     */
    boolean hasPendingEdits() {
        return sheetRefreshPending || painters[0].hasPendingEdits() || painters[1].hasPendingEdits()
                || painters[2].hasPendingEdits() || painters[3].hasPendingEdits();
    }

    boolean hasPendingRowLayout() {
        return sheetRefreshPending || painters[0].m_rowList.isDirty()
                || painters[1].m_rowList.isDirty() || painters[2].m_rowList.isDirty()
                || painters[3].m_rowList.isDirty();
    }

    boolean hasPendingColLayout() {
        return sheetRefreshPending || painters[0].m_colList.isDirty()
                || painters[1].m_colList.isDirty() || painters[2].m_colList.isDirty()
                || painters[3].m_colList.isDirty();
    }

    public int getActivePane() {
        return getSheetViewInfo().getActivePane();
    }

    public int getActiveRow() {
        return getSheetViewInfo().getSelection().getActiveCellConst().getRow();
    }

    public int getActiveCol() {
        return getSheetViewInfo().getSelection().getActiveCellConst().getCol();
    }

    /**
     * Always false.
     */
    static boolean isPrinting() {
        return false;
    }

    int getSelectedSheetCount() {
        return getBookViewInfo().getSelectedSheetCount();
    }

    public CellRegion getRegion(String str, NumberFormatSettings settings) throws SheetException {
        return book.getRegion(str, getSheet().getSheetNumber(), getActiveRow(), getActiveCol(), settings);
    }

    /**
     * A URL matching no open book raises error 6 through throwSXException.
     */
    public void attach(String documentURL) throws SheetException {
        Workbook book = (Workbook) getBook().findBook(documentURL);
        if (book == null) {
            throwSXException((short) 6);
        } else {
            attach(book);
        }
    }

    public void attach(Workbook book) {
        attachBook(book, true, book.getHeadlessBookViewInfo().getActiveSheet(), false);
    }

    public final int rangeToPixels(int rowA, int colA, int rowB, int colB, IntRect rect) {
        return rangeToPixels(getSheetViewInfo().getActivePane(), rowA, colA, rowB, colB, rect);
    }

    /**
     * Throws InternalError when no bracket can be opened; otherwise it closes the bracket it
     * opened.
     */
    public int rangeToPixels(int pane, int rowA, int colA, int rowB, int colB, IntRect rect) {
        if (!paintPane(pane, null, 123)) {
            throw new InternalError();
        }

        int rb = painters[pane].rangeToPixels(rowA, colA, rowB, colB, rect, true, true);
        endPaintPane(pane);
        return rb;
    }

    /**
     * Example: 1440 twips at 96 dpi gives 96 pixels. Without a painter, p is left unchanged.
     */
    void scaleToPixels(Point3 p) {
        GridPainter painter = getPainter(getSheetViewInfo().getActivePane(), 0);

        if (painter != null) {
            p.x = (int) ((double) p.x * painter.logPixelsX / 1440.0 + 0.5);
            p.y = (int) ((double) p.y * painter.logPixelsY / 1440.0 + 0.5);
        }
    }

    void scaleToTwips(Point3 p) {
        GridPainter painter = getPainter(getSheetViewInfo().getActivePane(), 59);

        if (painter != null) {
            p.x = (int) (p.x * 1440.0 / painter.logPixelsX + 0.5);
            p.y = (int) (p.y * 1440.0 / painter.logPixelsY + 0.5);
        }
    }

    public int objectPosToPixels(double left, double top, double right, double bottom, IntRect rect)
            throws SheetException {
        int pane = getSheetViewInfo().getActivePane();

        if (!paintPane(pane, null, 123)) {
            throwSXException((short) 1);
        }

        ObjectBounds logicalPosition = new ObjectBounds();
        logicalPosition.set(left, top, right, bottom);

        int rb = painters[pane].rangeToPos(logicalPosition, rect);
        endPaintPane(pane);
        return rb;
    }

    /**
     * A count of 0 runs to maxIndex and always fits. Otherwise the range fits when the list's last
     * break index reaches the end. Example: start 5 with count 10 has end 14.
     */
    boolean prepareRange(HeaderList rc, int start, int count) {
        int end = count == 0 ? rc.maxIndex : start + count - 1;

        rc.setEndIndex(end);
        rc.setFirstIndex(start);
        rc.rebuildIfDirty();

        return count == 0 || rc.lastBreakIdx >= end;
    }

    /**
     * nRows and nCols are in-out: on entry, the number of rows and columns wanted (0 means through
     * the last); on exit, how many were drawn. The scale shrinks until the range fits. The
     * printing flag on dc is restored on the normal path.
     */
    public void draw(DeviceContext dc, int left, int top, int width, int height, int row, int col, int[] nRows,
            int[] nCols, int rowFirst, int rowLast, int colFirst, int colLast, boolean printing,
            boolean printMode, boolean noCache, int scale, boolean centerX, boolean centerY, boolean drawFrame)
            throws SheetException {
        boolean prevPrinting = dc.isPrinting();

        dc.setPrinting(printing);

        int rowCount = nRows[0];
        int colCount = nCols[0];

        // A separate painter is used, so printing leaves the panes' painters untouched; it borrows
        // pane 3's palette when there is one.
        GridPainter b = new GridPainter();
        b.init(getSheet(), getBookViewInfo(), this, getAdapter(), printing, printMode);
        if (painters[3].palette != null) {
            b.palette = painters[3].palette;
        }

        b.noCache = noCache;
        b.scale = scale;
        b.reset();
        b.setDeviceContext(dc);

        IntRect bounds = b.bounds;
        b.m_colList.maxPos = width;
        bounds.right = width;
        IntRect bounds1 = b.bounds;
        b.m_rowList.maxPos = height;
        bounds1.bottom = height;
        b.m_rowList.setPageRange(rowFirst, rowLast);
        b.m_colList.setPageRange(colFirst, colLast);

        // A count of 0 runs the range through the last row or column.
        CellRange2 cr = new CellRange2(row, col, row + rowCount - 1, col + colCount - 1);

        if (rowCount == 0) {
            cr.setRow2(1073741823);
        }
        if (colCount == 0) {
            cr.setCol2(32767);
        }

        // shrink the scale until the requested rows and columns fit
        while (true) {
            boolean ok = true;
            if (!prepareRange(b.m_rowList, row, rowCount)) {
                ok = false;
            }
            if (!prepareRange(b.m_colList, col, colCount)) {
                ok = false;
            }
            // Example: a range that fits only at scale 87 is tried at 100, 99 and so on down to
            // 87. Scale 10 is the lowest tried, whether or not the range fits.
            if (b.scale <= 10 || ok) {
                break;
            }

            // rescale takes a printing painter's scale from zoomScale
            b.zoomScale = --b.scale;
            b.rescale();
        }

        b.prepare(71);

        // Reports back how many rows and columns were drawn.
        nRows[0] = b.m_rowList.lastBreakIdx - b.m_rowList.getModelPos() + 1;
        nCols[0] = b.m_colList.lastBreakIdx - b.m_colList.getModelPos() + 1;

        IntRect printArea = new IntRect(0, 0, b.m_colList.maxEnd + 1, b.m_rowList.maxEnd + 1);
        int x = left;
        int y = top;
        // Centring shifts the origin by half the space left between the painter bounds and the
        // drawn area.
        if (centerX) {
            x += (b.bounds.right - printArea.right) / 2;
        }
        if (centerY) {
            y += (b.bounds.bottom - printArea.bottom) / 2;
        }
        dc.setViewportOrg(x, y);

        b.paint(b.bounds.left, b.bounds.top, b.bounds.getWidth(), b.bounds.getHeight());
        paintOverlays(dc, b, b.bounds);

        // The frame is four black bars centred on the edges of the drawn area, each one line width
        // or height thick.
        if (drawFrame) {
            int lineW = b.lineWidth;
            int lineH = b.lineHeight;

            dc.blackness(printArea.left - lineW / 2, printArea.top - lineH / 2,
                    printArea.right - printArea.left + lineW, lineH);
            dc.blackness(printArea.left - lineW / 2, printArea.bottom - lineH / 2,
                    printArea.right - printArea.left + lineW, lineH);
            dc.blackness(printArea.left - lineW / 2, printArea.top - lineH / 2,
                    lineW, printArea.bottom - printArea.top + lineH);
            dc.blackness(printArea.right - lineW / 2, printArea.top - lineH / 2,
                    lineW, printArea.bottom - printArea.top + lineH);
        }

        b.endPaint();

        // The caller's printing flag is put back on the context.
        dc.setPrinting(prevPrinting);
    }

    /**
     * Notifies listeners only when the book's modified count has changed since the last report.
     */
    public void flushModifiedEvents() {
        long count = book.getModifiedCount();

        if (lastModifiedCount != count) {
            fireModified();
            lastModifiedCount = count;
        }
    }

    void invalidatePaneSelection(int pane) {
        getPainter(pane, 123).update();

        if (hasDrawingView()) {
            getDrawingView().invalidateSelection();
        }
    }

    /** Returns the active pane in bits 4 and up and the visible panes as a mask in bits 0..3. */
    int capturePaneState() {
        // Example: active pane 3 with panes 1 and 3 visible gives 3 << 4 | 0b1010 = 58.
        int state = getSheetViewInfo().getActivePane() << 4;

        for (int p = 0; p < 4; ++p) {
            if (isVisiblePane(p)) {
                state |= 1 << p;
            }
        }

        return state;
    }

    /**
     * If the set of visible panes has changed, the layout is checked and the saved selection is
     * moved. It goes to the first visible pane, from 0 to 3, whose fully visible cells include the
     * saved active cell, else to the anchor pane if visible, else to pane 3; that pane becomes
     * active.
     */
    void restorePaneState(int state) {
        int anchorPane = state >>> 4;

        SheetViewState sheetViewInfo = getSheetViewInfo();
        // The selection is cloned before the layout check, which may alter the live selections.
        SelectionModel savedSelection = sheetViewInfo.getSelection(anchorPane).clone(sheetViewInfo);

        // Only the visible-pane bits are compared; a change of active pane alone leaves everything
        // as it is.
        if ((capturePaneState() & 0xf) != (state & 0xf)) {
            checkLayout();
            int pane = 0;
            int aR = savedSelection.getActiveRow();
            int aC = savedSelection.getActiveCol();

            for (; pane < 4; ++pane) {
                if (isVisiblePane(pane)) {
                    GridPainter painter = getPainter(pane, 123);
                    if (aR >= painter.m_rowList.getModelPos() && aR <= painter.m_rowList.getLastFullIndex()
                            && aC >= painter.m_colList.getModelPos() && aC <= painter.m_colList.getLastFullIndex()) {
                        break;
                    }
                }
            }

            // When no visible pane shows the cell fully, the anchor pane is kept if still visible,
            // else pane 3.
            if (pane >= 4) {
                pane = isVisiblePane(anchorPane) ? anchorPane : 3;
            }

            for (int p = 0; p < 4; ++p) {
                if (isVisiblePane(p)) {
                    if (p == pane) {
                        sheetViewInfo.getSelection(p).copy(savedSelection, getBook().getNullCopyInfo());
                    } else if ((state & p) == 0) {
                        sheetViewInfo.getSelection(p).setSelection(sheetViewInfo.getTopRowInPane(p),
                                sheetViewInfo.getLeftColInPane(p));
                    }
                }
            }

            setActivePane(pane);
        }
    }

    // Panes 0..2 exist only while the view is split; pane 3 is always visible.
    public boolean isVisiblePane(int pane) {
        // Pane 0 needs both splits, pane 1 needs isSplitX, pane 2 needs isSplitY, and pane 3 needs
        // neither.
        return ((pane & 1) != 0 || getSheetViewInfo().isSplitY())
                && ((pane & 2) != 0 || getSheetViewInfo().isSplitX());
    }

    public int getPane(int x, int y) {
        return getPane(x, y, false);
    }

    /**
     * Checks panes 3, 2, 1 and 0 in that order and returns the first visible pane containing the
     * point, or -1 when none does. With nearest set, the result, -1 included, is mapped to a
     * scrolling pane.
     */
    public int getPane(int x, int y, boolean nearest) {
        int pane = 4;
        int prev;

        do {
            prev = pane;
            pane = prev - 1;
        } while (prev > 0 && (!isVisiblePane(pane) || !getPainter(pane, 0).bounds.contains(x, y)));

        if (nearest) {
            pane = findNearestScrollingPane(pane, x, y);
        }
        return pane;
    }

    /**
     * Returns the active pane unless panes are frozen. A point inside no pane is assigned a pane
     * by comparing it with the edges of the pane rectangles for the splits present.
     */
    public int findNearestPane(int x, int y) {
        SheetViewState sheetViewInfo = getSheetViewInfo();
        if (!sheetViewInfo.isFrozenPanes()) {
            return getActivePane();
        }
        int pane = getPane(x, y);
        if (pane < 0) {
            if (sheetViewInfo.isSplitX()) {
                if (sheetViewInfo.isSplitY()) {
                    if (x >= paneRects[0].right() && y >= paneRects[0].y
                            || x >= paneRects[0].x && y >= paneRects[0].bottom()) {
                        pane = 0;
                    } else if (x >= paneRects[1].right() && y >= paneRects[1].y
                            || x >= paneRects[1].x && y <= paneRects[1].y) {
                        pane = 1;
                    } else if (x <= paneRects[2].x && y >= paneRects[2].y
                            || x <= paneRects[2].right() && y >= paneRects[2].bottom()) {
                        pane = 2;
                    } else {
                        pane = 3;
                    }
                } else if (x < paneRects[1].right() && (x < paneRects[1].x || y > paneRects[1].y)
                        && (x < paneRects[1].x || y < paneRects[1].bottom())) {
                    pane = 3;
                } else {
                    pane = 1;
                }
            } else if (sheetViewInfo.isSplitY()) {
                if (y < paneRects[2].bottom() && (x > paneRects[2].x || y < paneRects[2].y)
                        && (x < paneRects[2].right() || y < paneRects[2].y)) {
                    pane = 3;
                } else {
                    pane = 2;
                }
            }
        }

        return pane;
    }

    /**
     * A pane of -1 is built from bits: bit 2 is clear when the column split exists and x is at or
     * past pane 1's left edge, and bit 1 is clear when the row split exists and y is at or below
     * pane 2's top.
     */
    public int findNearestScrollingPane(int pane, int x, int y) {
        SheetViewState sheetViewInfo = getSheetViewInfo();

        if (pane < 0) {
            pane = (sheetViewInfo.isSplitX() && x >= paneRects[1].x ? 0 : 2)
                    | (sheetViewInfo.isSplitY() && y >= paneRects[2].y ? 0 : 1);
        }

        // With frozen panes, a pane with bit 1 set flips that bit when the row split exists and
        // pane 2's top row lies beyond getSplitY(). Bit 2 flips likewise when pane 1's left column
        // lies beyond getSplitX().
        if (sheetViewInfo.isFrozenPanes()) {
            if ((pane & 1) != 0 && sheetViewInfo.isSplitY() && painters[2].getTopRow() > sheetViewInfo.getSplitY()) {
                pane ^= 1;
            }

            if ((pane & 2) != 0 && sheetViewInfo.isSplitX() && painters[1].getLeftCol() > sheetViewInfo.getSplitX()) {
                pane ^= 2;
            }
        }

        return pane;
    }

    public Workbook getBook() {
        return book;
    }

    @Override
    public ExcelPalette getPalette() {
        return book.getPalette();
    }

    public void setTabText(int page, String text) throws SheetException {
        book.getSheet(page).setName(text);
    }

    public Object getBookModel() {
        return bookModel;
    }

    void setBookModel(Object model) {
        this.bookModel = model;
    }

    /**
     * A null info gets a new SelectionBorderPainter, which is then updated for this view and
     * returned.
     */
    public SelectionBorderPainter getPaintInfo(SelectionBorderPainter info, int[] rows, int[] cols, boolean borderTop,
            boolean borderBottom, boolean rowClip) {
        if (info == null) {
            info = new SelectionBorderPainter();
        }

        info.updateSelection(rows, cols, borderTop, borderBottom, rowClip, this);
        return info;
    }

    /**
     * Returns the drawing of the active sheet, or null if it cannot be obtained.
     */
    public ShapeContainer getActiveDrawing() {
        try {
            return getSheet().getDrawingImpl();
        } catch (Exception e) {
            return null;
        }
    }

    void notifyViewScaleChanged() {
        if (hasDrawingView()) {
            getDrawingView().viewScaleChanged();
        }
    }

    public int getViewScale() {
        return getSheetViewInfo().getScale();
    }

    public boolean hasActiveDrawing() {
        return getSheet().hasDrawing();
    }

    /**
     * Follows the hyperlink found by the last {@link #isHyperlink(int, int)} call.
     */
    public void followHyperlink() {
        followHyperlink(hyperlinkRow, hyperlinkCol, hyperlinkAddress, hyperlinkType);
    }

    /**
     * Cells holding an error are not followed. Otherwise the controller fires the click, the link
     * is marked followed and its row is repainted.
     */
    public void followHyperlink(int row, int col, String address, int type) {
        Sheet ws = getSheet();

        if (!ws.getCell(row, col).isError()) {
            ((SheetController) getController()).fireHyperlinkClicked(address, type);
            ws.markHyperlinkAsFollowed(row, col);
            invalidateRowRange(row, row, false);
        }
    }

    public String getHyperlinkToolTipText() {
        return hyperlinkToolTip;
    }

    /**
     * Clears the cached link, then hit-tests the point. A merged cell is looked up by its top-left
     * cell. A cell with exactly one hyperlink object, or a formula hyperlink, fills the cache and
     * returns true; a failure while reading a formula link returns false.
     */
    public boolean isHyperlink(int x, int y) {
        hyperlinkAddress = null;
        hyperlinkToolTip = null;
        hyperlinkType = -1;
        int pane = getPane(x, y);
        if (pane < 0) {
            return false;
        }
        GridPainter painter = getPainter(pane, 127);

        if (painter.bounds.contains(x, y)) {
            CellPosition p = new CellPosition();
            if (painter.m_colList.findPageAt(x, p, false) && painter.m_rowList.findPageAt(y, p, false)) {
                Sheet ws = getSheet();
                int row = p.getRow();
                int col = p.getCol();

                // Hyperlinks are stored on the merge's first cell, so the hit position is moved
                // there.
                CellRange2 range = ws.getMergedCell(row, col);
                if (range != null) {
                    row = range.getRow1();
                    col = range.getCol1();
                }

                HyperlinkCollection hyperlinks = ws.getHyperlinks(row, col, row, col);
                // More than one hyperlink on the cell is not treated as a single object hit; only
                // the formula test below can then succeed.
                if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1) {
                    Hyperlink link = hyperlinks.getHyperlink(0);
                    hyperlinkAddress = link.getQualifiedLink();
                    hyperlinkToolTip = link.getToolTipText();
                    hyperlinkType = link.getQualifiedType();
                    hyperlinkRow = row;
                    hyperlinkCol = col;

                    return true;
                }
                // formula-based hyperlink
                if (ws.isFormulaHyperlink(row, col)) {
                    try {
                        hyperlinkAddress = ws.getHyperlinkText(row, col);
                        hyperlinkToolTip = ws.getHyperlinkToolTipText(row, col);
                        hyperlinkType = ws.getHyperlinkType(row, col);
                        hyperlinkRow = row;
                        hyperlinkCol = col;

                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The sheet's data filter is asked first, then the pivot ranges from last to first. Only when
     * none of them supplies a listener is a new ComboBoxPopup made.
     */
    public PopupListener getComboBoxListener(ComboShape.View view) {
        PopupListener listener = null;
        Sheet ws = getSheet();

        if (ws.hasDataFilter()) {
            listener = ws.getDataFilter().getComboBoxListener(view);
        }

        if (listener == null) {
            int i = ws.getPivotRangeCount();
            while (--i >= 0) {
                PopupListener filterListener = ws.getPivotRangeImpl(i).getFilterControlListener(view);
                if (filterListener != null) {
                    return filterListener;
                }
            }
            listener = new ComboBoxPopup(view);
        }
        return listener;
    }

    /**
     * Reported as flag 0x100, which modified() handles at once and never queues.
     */
    protected void onBookModified() {
        modified(256, 0);
    }

    public CellEditSupport getEditInfo() {
        return editInfo;
    }

    /**
     * The edit of a text box over the sheet takes the place of the cell edit while it runs.
     */
    void setCellEditor(CellEditSupport editor) {
        setEditInfo(editor);
    }

    void setEditInfo(CellEditSupport editInfo) {
        this.editInfo = editInfo;
    }

    @Override
    protected NullViewAdapter createViewListener() {
        return new DefaultViewFactory();
    }

    void changeAllCells() {
        for (int i = 0; i < 4; i++) {
            scrollbarModels[i].changed();
        }
    }

    /**
     * Each bar reads and writes the first row or column of the panes it drives, through the view
     * state of the active sheet. Every accessor takes the view lock and releases it on each return
     * path.
     */
    public class ScrollbarModel extends ScrollModelBase {
        private final boolean vertical;
        private final boolean secondary;
        private int cachedMaximum = -1;

        /**
         * Falls back to the sheet at the book view state's active index when getSheet() yields
         * null.
         */
        private Sheet resolveSheet() {
            Sheet sheet = SheetView.this.getSheet();
            return sheet != null ? sheet
                    : SheetView.this.getBook().getSheetImpl(SheetView.this.getBookViewInfo().getActiveSheetIndex());
        }

        private SheetViewState resolveViewInfo() {
            return resolveSheet().getViewInfo(SheetView.this.getBookViewInfo());
        }

        @Override
        public void changed() {
        }

        @Override
        protected boolean isInverted() {
            return false;
        }

        /**
         * Primary bars read the upper or left pane unless that axis is frozen and split. Secondary
         * bars, and primary bars on a frozen split axis, read the lower or right pane. Without a
         * book the value is 0.
         */
        @Override
        public int getValue() {
            SheetView.this.getLock();
            if (SheetView.this.getBook() != null) {
                SheetViewState viewInfo = resolveViewInfo();
                int value = vertical
                        ? !secondary && (!viewInfo.isFrozenPanes() || !viewInfo.isSplitY()) ? viewInfo.getTopRowInUpperPane()
                                : viewInfo.getTopRowInLowerPane()
                        : !secondary && (!viewInfo.isFrozenPanes() || !viewInfo.isSplitX()) ? viewInfo.getLeftColInLeftPane()
                                : viewInfo.getLeftColInRightPane();
                SheetView.this.releaseLock();
                return value;
            }
            SheetView.this.releaseLock();
            return 0;
        }

        @Override
        public int getExtent() {
            // Fixed at 1 regardless of how many rows or columns are shown.
            return 1;
        }

        @Override
        public int getMinimum() {
            SheetView.this.getLock();
            if (SheetView.this.getBook() != null) {
                SheetViewState viewInfo = resolveViewInfo();
                int min = vertical ? viewInfo.isFrozenPanes() && viewInfo.isSplitY() ? viewInfo.getFrozenRow() : viewInfo.getMinRow()
                        : viewInfo.isFrozenPanes() && viewInfo.isSplitX() ? viewInfo.getFrozenCol() : viewInfo.getMinCol();
                SheetView.this.releaseLock();
                return min;
            }
            SheetView.this.releaseLock();
            return 0;
        }

        /**
         * The maximum is the larger of the value plus 10 and the sheet's last used row or column,
         * capped at the view's limit, then plus 1. Example: value 50 with last row 20 gives 60,
         * returned as 61.
         */
        @Override
        public int getMaximum() {
            SheetView.this.getLock();
            if (SheetView.this.getBook() != null) {
                // While the thumb is dragged the cached maximum is kept, so the range stays fixed
                // under the mouse.
                if (cachedMaximum < 0 || !getValueIsAdjusting()) {
                    cachedMaximum = MathUtil.max(getValue() + 10,
                            vertical ? resolveSheet().getLastRow() : resolveSheet().getLastCol());
                    cachedMaximum = MathUtil.min(cachedMaximum,
                            vertical ? resolveViewInfo().getMaxRow() : resolveViewInfo().getMaxCol());
                }
                int max = cachedMaximum + 1;
                SheetView.this.releaseLock();
                return max;
            }
            SheetView.this.releaseLock();
            return 0;
        }

        @Override
        protected void _setValue(int value) {
            SheetView.this.getLock();
            if (SheetView.this.getBook() != null) {
                // Primary vertical bars move panes 1 and 3, and secondary ones move 0 and 2.
                // Primary horizontal bars move panes 2 and 3, and secondary ones move 0 and 1,
                // through the pane sharing in setTopRow and setLeftCol.
                SheetViewState viewInfo = resolveViewInfo();
                // the view's own setters move the painters as well as the stored corner
                if (vertical) {
                    if (!secondary && (!viewInfo.isFrozenPanes() || !viewInfo.isSplitY())) {
                        SheetView.this.setTopRow(1, value);
                    } else {
                        SheetView.this.setTopRow(0, value);
                    }
                } else if (!secondary && (!viewInfo.isFrozenPanes() || !viewInfo.isSplitX())) {
                    SheetView.this.setLeftCol(2, value);
                } else {
                    SheetView.this.setLeftCol(0, value);
                }
            }
            SheetView.this.releaseLock();
        }

        /**
         * Extent, minimum and maximum are derived from the sheet and view state, so the setters
         * ignore their arguments.
         */
        @Override
        protected void _setExtent(int newExtent) {
        }

        @Override
        protected void _setMinimum(int newMinimum) {
        }

        @Override
        protected void _setMaximum(int newMaximum) {
        }

        public ScrollbarModel(boolean vertical, boolean secondary) {
            super(SheetView.this.getAdapter());
            this.vertical = vertical;
            this.secondary = secondary;
        }
    }

    /**
     * Serves the tab strip from the workbook and the book view state. getFirstShownTab and
     * setFirstShownTab do nothing while no view state exists yet.
     */
    class TabModelImpl implements AbstractTabStrip.TabModel {
        public int getCurrentTab() {
            return SheetView.this.getSheet() == null ? 0 : SheetView.this.getSheet().getSheetNumber();
        }

        public int getTabCount() {
            return SheetView.this.book != null ? SheetView.this.book.getSheetCount() : 0;
        }

        public boolean isTabHidden(int index) {
            return SheetView.this.book.getSheet(index).getHiddenState() != 0;
        }

        /**
         * A hidden sheet yields empty text and false.
         */
        public boolean getTabText(int index, MutableText text) {
            WorkSheet sheet = SheetView.this.book.getSheet(index);
            boolean result = sheet.getHiddenState() == 0;
            text.init(result ? sheet.getName() : "");
            return result;
        }

        public IconProvider getTabIcon(int index) {
            return null;
        }

        public boolean isTabSelected(int index) {
            return SheetView.this.getBookViewInfo().isSheetSelected(index);
        }

        public void setFirstShownTab(int index) {
            if (SheetView.this.bookViewInfo != null) {
                SheetView.this.bookViewInfo.setFirstShownSheetTab(index);
            }
        }

        public int getFirstShownTab() {
            return SheetView.this.bookViewInfo != null ? SheetView.this.bookViewInfo.getFirstShownSheetTab() : 0;
        }

        public void setTabSelected(int index, boolean selected) {
            SheetView.this.getBookViewInfo().setSheetSelected(index, selected);
        }

        /**
         * On chart sheets, scrollbars show according to chartSheetSizeWithWindow. Otherwise
         * setting 1 always shows them, 2 only while the view is active, and any other value hides
         * them.
         */
        public boolean isShowVScrollbar() {
            if (SheetView.this.isChartSheet()) {
                return SheetView.this.chartSheetSizeWithWindow();
            }

            switch (SheetView.this.getSheetViewInfo().getShowVScrollbar()) {
                case 1:
                    return true;
                case 2:
                    return SheetView.this.isActive();
                default:
                    return false;
            }
        }

        public boolean isShowHScrollbar() {
            if (SheetView.this.isChartSheet()) {
                return SheetView.this.chartSheetSizeWithWindow();
            }

            switch (SheetView.this.getSheetViewInfo().getShowHScrollbar()) {
                case 1:
                    return true;
                case 2:
                    return SheetView.this.isActive();
                default:
                    return false;
            }
        }

        public boolean isShowSplitters() {
            return !SheetView.this.getSheetViewInfo().isFrozenPanes();
        }

        public boolean isActiveSplitters() {
            return true;
        }

        public boolean isShowNewTab() {
            return !SheetView.this.book.isProhibited(Integer.MIN_VALUE);
        }

        public boolean isDraggableTabs() {
            return !SheetView.this.book.isProhibited(Integer.MIN_VALUE);
        }

        /**
         * Converts the stored split from twips to pixels, then to client coordinates; a zero
         * coordinate stays zero and means no split.
         */
        public Point3 getClientSplit() {
            Point3 result = SheetView.this.getActiveSplit();
            if (result.x > 0) {
                result.x += SheetView.this.viewRect.x;
            }
            if (result.y > 0) {
                result.y += SheetView.this.viewRect.y;
            }
            return result;
        }

        /**
         * Converts client coordinates back to view coordinates. A split within 7 pixels of the far
         * edge is dropped. Example: with view x 10 and width 500, x 300 becomes 290, and any x of
         * 493 or more becomes 0.
         */
        public void setClientSplit(int x, int y) {
            if (x > 0) {
                x -= SheetView.this.viewRect.x;
                if (x >= SheetView.this.viewRect.width - 7) {
                    x = 0;
                }
            }

            if (y > 0) {
                y -= SheetView.this.viewRect.y;
                if (y >= SheetView.this.viewRect.height - 7) {
                    y = 0;
                }
            }
            SheetView.this.setSplitPosition(x, y);
        }

        public void setCurrentTab(int index) {
            SheetView.this.setSheet(SheetView.this.book.getSheet(index));
            SheetView.this.invalidateTabView();
        }

        public double getTabRatio() {
            return SheetView.this.getBookViewInfo().getSheetTabRatio();
        }

        public void setTabRatio(double value) {
            SheetView.this.getBookViewInfo().setSheetTabRatio(value);
        }

        public short getShowTabs() {
            return SheetView.this.getBookViewInfo().getShowTabs();
        }
    }

    /**
     * Exposes this sheet view to the drawing layer as a ClientView, and takes part in copying so
     * each view copy gets a matching client view.
     */
    private static class ClientViewImpl extends CopyableBase implements DeepCopyable, ClientView {
        SheetView sheetView;
        long copyHandle;
        DeepCopyable undoSource;
        int copyHint;

        SheetView getSheetView() {
            return sheetView;
        }

        /**
         * Always true.
         */
        public boolean hasDstCopy(CopyContext copyInfo) {
            return true;
        }

        public void setDstCopy(DstCopyable2 handle, CopyContext copyInfo) {
            copyHandle = copyInfo.addDstCopy(this, handle);
        }

        /**
         * A handle already registered in this copy pass is reused. Next, the client view of the
         * sheet view's own copy is used when one exists. Only otherwise is a clone made and
         * registered, and under an undo save the clone remembers this object as its source.
         */
        public DstCopyable2 getDstCopy(CopyContext copyInfo) {
            if (copyInfo.isValidCopyHandle(copyHandle)) {
                return copyInfo.getDstCopy(copyHandle, this);
            }
            if (sheetView.hasDstCopy(copyInfo)) {
                return ((SheetView) sheetView.getDstCopy(copyInfo)).getClientView();
            }
            DstCopyable2 result = (DstCopyable2) clone(copyInfo);
            copyHandle = copyInfo.addDstCopy(this, result);
            if (copyInfo.isUndoSave()) {
                ((ClientViewImpl) result).undoSource = this;
            }
            return result;
        }

        /**
         * On an undo rollback the recorded source is returned instead of a new view. Otherwise the
         * drawing view's copy hint is set for the duration of the sheet view copy and then
         * restored.
         */
        @Override
        public ResettableCopyable newInstance(CopyContext copyInfo) {
            sheetView.book.setCopyHint(copyInfo.getHint());

            if (copyInfo.isUndoRollback()) {
                return undoSource;
            }

            int oldHint = CopyUtil.setCopyHint(sheetView.drawingView, copyInfo.getHint());
            ClientView result = ((SheetView) sheetView.newInstance(copyInfo)).getClientView();
            CopyUtil.setCopyHint(sheetView.drawingView, oldHint);
            return result;
        }

        /**
         * Copies the owning sheet views with the context's hint applied to the drawing view, then
         * records the hint so clientCopy can skip a repeat within the same pass.
         */
        @Override
        public void copy(ValueComparable source, CopyContext copyInfo) {
            ClientViewImpl sourceView = (ClientViewImpl) source;
            sourceView.sheetView.book.setCopyHint(copyInfo.getHint());
            int oldHint = CopyUtil.setCopyHint(sourceView.sheetView.drawingView, copyInfo.getHint());
            sheetView.copy(sourceView.sheetView, copyInfo);
            copyHint = copyInfo.getHint();
            CopyUtil.setCopyHint(sourceView.sheetView.drawingView, oldHint);
        }

        /**
         * Copies only when this pass's hint differs from the one recorded by the last copy.
         */
        public void clientCopy(ValueComparable source, CopyContext copyInfo) {
            if (copyHint != copyInfo.getHint()) {
                copy(source, copyInfo);
            }
        }

        ClientViewImpl(SheetView sheetView) {
            this.sheetView = sheetView;
        }

        public ChartSetup getAdapter() {
            return sheetView.getAdapter();
        }

        public ExcelPalette getPalette() {
            return sheetView.getPalette();
        }

        public void updateGUILater() {
            sheetView.updateGUILater();
        }

        public void releaseLock() {
            sheetView.releaseLock();
        }

        public void getLock() {
            sheetView.getLock();
        }

        public boolean canEditPasteShapes() {
            return sheetView.getSelection().getAreaCount() == 1;
        }

        /**
         * Throws when more than one sheet is selected. The sheet's drawing client checks the shape
         * next, and a view that disallows object selections throws as well.
         */
        public void checkAllowSelection(ShapeImpl shape, short flags) throws EncryptionException {
            if (sheetView.getBookViewInfo().getSelectedSheetCount() > 1) {
                throw new ProtectionErrorTypes(EncryptionException.eGeneric);
            }

            sheetView.getSheet().getDrawingClient().checkAllowSelection(shape, flags);
            if (!sheetView.getSheetViewInfo().isAllowObjectSelections()) {
                throw new ProtectionErrorTypes(ProtectionErrorTypes.eSheetIsProtected);
            }
        }

        /**
         * getDrawing() is called first so that a sheet whose drawing cannot be obtained yields
         * null instead of a selection.
         */
        public ShapeSelection getDrawingSelection() {
            try {
                sheetView.getSheet().getDrawing();
                return sheetView.getSheetViewInfo().getSelection().getDrawingSelection();
            } catch (Exception e) {
                return null;
            }
        }

        public ClientPainter getClientPainter(int pane) {
            return sheetView.getPainter(pane, 123);
        }

        public Object saveViewState() {
            return sheetView.saveViewState(sheetView.book.getNullCopyInfo());
        }

        public ShapeEventHandler getActiveDrawingClient() {
            try {
                return sheetView.getSheet().getDrawingClient();
            } catch (Exception e) {
                return null;
            }
        }

        public int getPane(int x, int y, boolean nearest) {
            return sheetView.getPane(x, y, nearest);
        }

        public DrawingView getDrawingView() {
            return sheetView.getDrawingView();
        }

        public UndoableItem getUndoableObject() {
            return sheetView;
        }

        public int getViewScale() {
            return sheetView.getViewScale();
        }

        public boolean isScrollable() {
            return true;
        }

        public void restoreViewState(Object state) {
            sheetView.restoreViewState(state, sheetView.book.getNullCopyInfo());
        }

        public int getActivePane() {
            return sheetView.getActivePane();
        }

        public void release(ShapeView view) {
        }

        public TextboxEditor getClientController() {
            return (SheetController) sheetView.getController();
        }

        public int getPane(int x, int y) {
            return sheetView.getPane(x, y);
        }

        public void getPaneBounds(int pane, IntRect bounds) {
            bounds.set(sheetView.paneRects[pane]);
        }

        public boolean isVisiblePane(int pane) {
            return sheetView.isVisiblePane(pane);
        }

        public boolean isHSplit() {
            return sheetView.getSheetViewInfo().isSplitY();
        }

        public boolean isVSplit() {
            return sheetView.getSheetViewInfo().isSplitX();
        }

        public void setActivePane(int pane) {
            sheetView.setActivePane(pane);
        }

        /**
         * Control type 5 gets a chart view; every other type gets a RangeFilter.
         */
        public ShapeView newShapeView(ShapeImpl shape, ChartSetup adapter) {
            switch (((SheetObject) shape).m_eControl) {
                case 5:
                    return new ChartShapeView(sheetView, adapter);
                case 20:
                    return new RangeFilter(sheetView, adapter);
                default:
                    return new RangeFilter(sheetView, adapter);
            }
        }

        public boolean hasActiveDrawing() {
            return sheetView.hasActiveDrawing();
        }

        public ShapeContainer getActiveDrawing() {
            return sheetView.getActiveDrawing();
        }
    }
}
