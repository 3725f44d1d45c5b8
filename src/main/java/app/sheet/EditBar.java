/*
 * Lays out and paints the edit bar of a sheet view: an optional cell-reference band at the left,
 * then one edit panel or, when splitting is on and the bar is not minimized, three panels (a top
 * edit panel, a rows panel below it and a side panel to its right). Row count, split row, split
 * ratio and position width live in WorkbookViewState, so the setters only write there and
 * clampRows keeps the values inside the window height. checkLayout turns those values into
 * rectangles and panel bounds whenever the layout is dirty or cell-reference visibility changes.
 * paint and update both call checkLayout first, so painting always uses current rectangles.
 */
package app.sheet;

import app.events.MouseEventAware;
import app.printing.BaseView;
import app.printing.ChartSetup;
import app.richtext.Brush;
import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.Frame2;
import app.richtext.IntRect;
import app.richtext.Pen;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class EditBar extends BaseView implements EditPanelListener
{
    /**
     * Reused by drawFittedText: each overflowing draw resets it to "..." and then appends the
     * visible tail of the text.
     */
    private final MutableText ellipsisBuffer = new MutableText ();

    private WorkbookViewState bookViewInfo ()
    {
        return sheetView.getBookViewInfo ();
    }

    boolean isMinimized ()
    {
        return bookViewInfo ().isEditBarMinimized ();
    }

    /**
     * The extra panels, their rectangles and all split setters depend on this; the split setters
     * assert it as a precondition.
     */
    private boolean isSplitVisible ()
    {
        return splitEnabled && !isMinimized ();
    }

    MouseEventAware getPanel ()
    {
        return editPanel;
    }

    int getPositionWidth ()
    {
        return bookViewInfo ().getEditBarPositionWidth ();
    }

    void clearLayout ()
    {
        bookViewInfo ().resetEditBarPositionWidth ();
    }

    void setPositionWidth (int positionWidth)
    {
        bookViewInfo ().setEditBarPositionWidth (positionWidth);
    }

    /**
     * Adds the rows area and its 3-pixel gap only in split mode, e.g. an edit rect 33 high plus a
     * rows rect 17 high gives 53.
     */
    int getHeightWithSplit ()
    {
        int height = editRect.getHeight ();
        if (isSplitVisible ())
            height += splitRowsRect.getHeight () + 3;
        return height;
    }

    void setRowsFromHeight (int height)
    {
        int nLineHeight = getLineHeight ();
        // Rounds to the nearest whole line and never goes below 1, e.g. line height 16 and height
        // 40 gives (40+8)/16 = 3, while height 5 gives 0 and becomes 1.
        setRows (Math.max (1, (height + nLineHeight / 2) / nLineHeight));
    }

    void setRows (int rows)
    {
        // Clamping runs only when the state setter returns true; the false argument keeps the
        // split row inside the new row count rather than shifting it.
        if (bookViewInfo ().setEditBarRows (rows))
            clampRows (false);
    }

    /**
     * Limits stored rows to 1..(window height / line height - 6), e.g. 400/16 - 6 = 19; a small
     * window makes that limit negative and rows fall to 1. State is written only when clamping
     * changed the count. With bCross true the split row moves by the same delta as rows: 10 rows,
     * split 6, limit 8 gives split 4. Otherwise it is bounded to 1..rows-1, which gives 6.
     */
    private void clampRows (boolean bCross)
    {
        WorkbookViewState bookViewInfo = bookViewInfo ();
        if (!bookViewInfo.isEditBarMinimized ())
        {
            int nLineHeight = getLineHeight ();
            int rows = bookViewInfo.getEditBarRows ();
            int maxRows = sheetView.getAdapter ().getHeight () / nLineHeight - 6;
            rows = Math.max (1, Math.min (rows, maxRows));
            if (rows != bookViewInfo.getEditBarRows ())
            {
                // A single row with splitting disabled stores the fixed sizes 4 and 1 with the
                // flag true; any other case forces at least 2 rows so a split row can lie between
                // 1 and rows-1.
                if (rows == 1 && !splitEnabled)
                    bookViewInfo.setEditBarSizes (4, 1, true);
                else
                {
                    rows = Math.max (rows, 2);
                    int splitRow;
                    if (bCross)
                        splitRow = Math.max (1,
                                bookViewInfo.getEditBarSplitRow () + rows - bookViewInfo.getEditBarRows ());
                    else
                        splitRow = Math.max (1,
                                Math.min (bookViewInfo.getEditBarSplitRow (), rows - 1));
                    bookViewInfo.setEditBarSizes (rows, splitRow, false);
                }
            }
        }
    }

    public void toggleMinimized ()
    {
        getLock ();
        WorkbookViewState bookViewInfo = bookViewInfo ();
        // An open matrix-section edit is ended before the bar is minimized; if the edit is still
        // open afterwards, the flag is left unchanged.
        if (!bookViewInfo.isEditBarMinimized () && bookView.isEditingMatrixSection ())
            bookView.endEdit (true, false);
        if (!bookView.isEditingMatrixSection ())
            bookViewInfo.setEditBarMinimized (!bookViewInfo.isEditBarMinimized ());
        releaseLock ();
    }

    int getSplitHeight ()
    {
        assert isSplitVisible ();
        // The height of the part above the split, which is the top edit panel.
        return editRect.getHeight ();
    }

    void setSplitRowsFromHeight (int height)
    {
        assert isSplitVisible ();
        int nLineHeight = getLineHeight ();
        // Uses the same nearest-line rounding as setRowsFromHeight, with a floor of 1.
        setSplitRow (Math.max (1, (height + nLineHeight / 2) / nLineHeight));
    }

    void setSplitRow (int row)
    {
        assert isSplitVisible ();
        if (bookViewInfo ().setEditBarSplitRow (row))
            clampRows (false);
    }

    int getSplitWidth ()
    {
        assert isSplitVisible ();
        return editRect.getWidth ();
    }

    void setSplitXFromWidth (int width)
    {
        assert isSplitVisible ();
        // Converts pixels into a fraction of the input area, e.g. 300 of 600 gives 0.5;
        // checkLayout multiplies it back by the current width.
        setSplitXRatio (width / (double) inputRect.getWidth ());
    }

    void setSplitXRatio (double xRatio)
    {
        assert isSplitVisible ();
        bookViewInfo ().setEditBarSplitXRatio (xRatio);
    }

    public void checkLayout ()
    {
        // Read before the base call, so the dirty state on entry decides whether positions are
        // recomputed.
        boolean updatePos = layoutDirty;
        super.checkLayout ();
        // A change in cell-reference visibility forces a relayout even when the layout was not
        // dirty.
        if (showCellRef != sheetView.getBookViewInfo ().isShowEditBarCellRef ())
        {
            showCellRef = !showCellRef;
            updatePos = true;
        }
        if (updatePos)
        {
            WorkbookViewState bookViewInfo = bookViewInfo ();
            int lineHeight = getLineHeight ();
            getClientRect (clientRect);
            // With a positive client width, the position width is limited to 0..width-64 so the
            // input area keeps at least 64 pixels, e.g. width 500 and stored 480 gives 436; rows
            // are then clamped with the split row moving along.
            if (clientRect.width > 0)
            {
                bookViewInfo.setEditBarPositionWidth (Math.max (0,
                        Math.min (bookViewInfo.getEditBarPositionWidth (), clientRect.width - 64)));
                clampRows (true);
            }

            // The band is one line tall and zero-width at x 0 unless the reference is shown; it
            // then spans the position width and cellRefRect becomes a square of the band height
            // just right of it.
            cellRefBand.set (0, clientRect.y, 0, clientRect.y + getCellRefHeight ());
            if (showCellRef)
            {
                cellRefBand.left = clientRect.x;
                cellRefBand.right = clientRect.x + bookViewInfo.getEditBarPositionWidth ();
                cellRefRect.set (cellRefBand.right, cellRefBand.top, cellRefBand.right + cellRefBand.getHeight (),
                        cellRefBand.bottom);
            }
            else
                cellRefRect.clear ();
            // The input area starts 64 pixels right of the band and stops 5 pixels above the
            // client bottom, where paint draws the bottom border lines.
            inputRect.set (cellRefBand.right + 64, clientRect.y, clientRect.x + clientRect.width,
                    clientRect.y + clientRect.height - 4 - 1);
            if (isSplitVisible ())
            {
                int split;
                // The split x is the rounded fraction of the input width, e.g. left 100, width
                // 400, ratio 0.25 gives 200. The top panel holds splitRow lines, the area below
                // holds rows - splitRow lines and the side area holds rows - 1 lines. The two
                // handle rects straddle the horizontal and vertical split lines.
                split = inputRect.left + (int) (inputRect.getWidth () * bookViewInfo.getEditBarSplitXRatio () + 0.5);
                editRect.set (inputRect.left, inputRect.top, split,
                        inputRect.top + lineHeight * bookViewInfo.getEditBarSplitRow () + 1);
                splitHandleRect.set (clientRect.x, editRect.bottom - 2, split + 2, editRect.bottom + 3);
                splitRowsRect.set (inputRect.left, editRect.bottom + 2, split, editRect.bottom + 2
                        + lineHeight * (bookViewInfo.getEditBarRows () - bookViewInfo.getEditBarSplitRow ()) + 1);
                rowHeaderRect.set (clientRect.x, clientRect.bottom () - 5, clientRect.right (), clientRect.bottom ());
                colArrowRect.set (clientRect.x, splitRowsRect.top, splitRowsRect.left, splitRowsRect.top + lineHeight
                        + 1);
                editRect.right = split;
                rowsRect.set (split + 2, inputRect.top, inputRect.right + 1, inputRect.top + lineHeight
                        * (bookViewInfo.getEditBarRows () - 1) + 1);
                splitHandleRect2.set (split - 2, clientRect.y, split + 3, clientRect.bottom () - 4);
                rowArrowRect.set (rowsRect.left, rowsRect.bottom, rowsRect.right, rowsRect.bottom + lineHeight + 1);
            }
            else
            {
                // Without a split the edit panel fills the input area and the unused rects are
                // cleared, so the other panels below get zero-sized bounds.
                editRect.set (inputRect.left, inputRect.top, inputRect.right + 1, clientRect.bottom () - 3);
                rowHeaderRect.set (clientRect.x, clientRect.bottom () - 4, clientRect.right (), clientRect.bottom ());
                splitRowsRect.clear ();
                splitHandleRect.clear ();
                rowsRect.clear ();
                splitHandleRect2.clear ();
            }
            // Each panel is one pixel smaller than its rect in both directions, floored at 0 so
            // cleared rects never give negative sizes. The rows panel takes splitRowsRect and the
            // split panel takes rowsRect.
            editPanel.setBounds (editRect.left, editRect.top, Math.max (0, editRect.getWidth () - 1), Math.max (0,
                    editRect.getHeight () - 1));
            rowsPanel.setBounds (splitRowsRect.left, splitRowsRect.top, Math.max (0, splitRowsRect.getWidth () - 1),
                    Math.max (0, splitRowsRect.getHeight () - 1));
            splitPanel.setBounds (rowsRect.left, rowsRect.top, Math.max (0, rowsRect.getWidth () - 1), Math.max (0,
                    rowsRect.getHeight () - 1));
            editPanel.setMinimized (bookViewInfo.isEditBarMinimized ());

            // Exactly one panel shows the minimize button: the edit panel without a split, the
            // split panel with one.
            editPanel.setShowMinimizeButton (!isSplitVisible ());
            splitPanel.setShowMinimizeButton (isSplitVisible ());

            bookView.invalidateEdit ();
        }
    }

    /**
     * Asks the host adapter for a text area and registers this bar as its listener; the
     * constructor calls this once per panel.
     */
    private EditableWindow createEditPanel ()
    {
        EditableWindow panel = ((ViewHost) bookView.getAdapter ()).createEditBarTextArea (this);
        panel.addListener (this);
        return panel;
    }

    /**
     * All three panels are created and handed to the controller as active edit control, matrix
     * formula field and matrix edit field before being added as children in edit, rows, split
     * order.
     */
    public EditBar (SheetController bookView)
    {
        super (bookView.m_sheetView.getModel (), bookView.getAdapter ());
        this.bookView = bookView;
        sheetView = bookView.m_sheetView;
        editPanel = createEditPanel ();
        bookView.setActiveEditControl ((MouseEventAware) editPanel);
        splitPanel = createEditPanel ();
        bookView.setMatrixFormulaField (splitPanel);
        rowsPanel = createEditPanel ();
        bookView.setMatrixEditField (rowsPanel);
        add (editPanel, false);
        add (rowsPanel, false);
        add (splitPanel, false);
    }

    protected ChartSetup adaptSetup (final ChartSetup panel)
    {
        // Builds a panel from the given setup with this bar as owner and passes that panel's
        // adapter to the base class.
        return super.adaptSetup (panel.createPanel (this, null).getAdapter ());
    }

    /**
     * Copying an edit bar is not supported; both copy hooks throw.
     */
    protected ResettableCopyable sharedNewInstance (CopyContext cx)
    {
        throw new UnsupportedOperationException ();
    }

    protected void sharedCopy (ValueComparable src, CopyContext cx)
    {
        throw new UnsupportedOperationException ();
    }

    /**
     * Minimized: one line plus 4 pixels; otherwise rows lines plus 8, e.g. 16-pixel lines and 3
     * rows gives 56, minimized gives 20.
     */
    public int getEditBarHeight ()
    {
        WorkbookViewState bookViewInfo = bookViewInfo ();
        int rows = bookViewInfo.isEditBarMinimized () ? 1 : bookViewInfo.getEditBarRows ();
        int height = getLineHeight () * rows + 4;
        if (!bookViewInfo.isEditBarMinimized ())
            height += 4;
        return height;
    }

    public int getLineHeight ()
    {
        if (lineHeightCache == 0)
        {
            // Computed on the first call as the edit panel's preferred height divided by its row
            // count; 0 means not yet computed, and this class never resets it.
            lineHeightCache = editPanel.getPreferredSize ().height / editPanel.getNumRows ();
        }
        return lineHeightCache;
    }

    public int getCellRefHeight ()
    {
        return getLineHeight ();
    }

    public ExcelPalette getPalette ()
    {
        return sheetView.getPalette ();
    }

    /**
     * Saves the current brush and pen and restores them at the end, so callers keep their drawing
     * state.
     */
    public void paint (DeviceContext dc, int x, int y, int width, int height)
    {
        checkLayout ();
        Pen penOld = null;
        Brush brushOld = null;
        brushOld = dc.getCurrentBrush ();
        penOld = dc.getCurrentPen ();
        dc.setFill (2);
        dc.fillRect (clientRect.x, clientRect.y, clientRect.width, clientRect.height);
        paintCellRef (dc);
        dc.setFill (5);
        dc.fillRect (editRect.left, editRect.top, editRect.getWidth () + 1, editRect.getHeight () + 1);
        dc.setPen (72);
        dc.drawLine (editRect.left - 1, editRect.top, editRect.left - 1, clientRect.bottom () - 4);
        // Split areas get the same fill as the edit area plus separator lines in a second pen.
        if (isSplitVisible ())
        {
            dc.fillRect (rowsRect.left - 1, rowsRect.top, rowsRect.getWidth () + 1, rowsRect.getHeight ());
            dc.fillRect (splitRowsRect.left, splitRowsRect.top - 1, splitRowsRect.getWidth () + 1,
                    splitRowsRect.getHeight () + 1);
            dc.drawLine (rowsRect.left - 1, rowsRect.bottom, rowsRect.right, rowsRect.bottom);
            dc.setPen (83);
            dc.drawLine (clientRect.x, splitRowsRect.top - 2, rowsRect.left - 3, splitRowsRect.top - 2);
            dc.drawLine (rowsRect.left - 2, inputRect.top, rowsRect.left - 2, inputRect.bottom);
        }
        // Three lines at 4, 3 and 1 pixels above the client bottom form the bar's lower border
        // inside the space inputRect leaves free.
        dc.setPen (72);
        dc.drawLine (clientRect.x, clientRect.bottom () - 4, clientRect.right (), clientRect.bottom () - 4);
        dc.setPen (71);
        dc.drawLine (clientRect.x, clientRect.bottom () - 1, clientRect.right (), clientRect.bottom () - 1);
        dc.setPen (67);
        dc.drawLine (clientRect.x, clientRect.bottom () - 3, clientRect.right (), clientRect.bottom () - 3);
        dc.drawLine (clientRect.x, clientRect.bottom () - 3, clientRect.x, clientRect.bottom () - 2);
        dc.setFill (brushOld);
        dc.setPen (penOld);
    }

    public void update ()
    {
        checkLayout ();
        if (showCellRef)
        {
            refText.clear ();
            // Formats the active cell into refText and repaints the band only when it differs from
            // the cached text, which is then updated so the next paint shows it.
            CopyUtil.formatRCNr (sheetView.getActiveRow (), sheetView.getActiveCol (), false, false, refText);
            if (!cachedRefText.equals (refText))
            {
                cachedRefText.copy (refText);
                invalidate (cellRefBand.left, cellRefBand.top, cellRefBand.getWidth (), cellRefBand.getHeight ());
            }
        }
    }

    // Draws the text, cutting it from the left behind "..." when it is wider than the rectangle
    private void drawFittedText (DeviceContext dc, MutableText mText, IntRect rc, long drawFlags)
    {
        if (dc.getTextExtentX (mText) > rc.getWidth ())
        {
            ellipsisBuffer.init ("...");
            int ellipsisWidth = dc.getTextExtentX (ellipsisBuffer);
            int i;
            // Finds the smallest start index whose tail plus the ellipsis fits; if none fits, i
            // reaches the length and only "..." is drawn.
            for (i = 0; i < mText.m_nLength; i++)
            {
                if (dc.getTextExtentX (mText, i, mText.m_nLength - i) + ellipsisWidth <= rc.getWidth ())
                    break;
            }
            ellipsisBuffer.append (mText.m_chars, i, mText.m_nLength - i);
            dc.drawText (ellipsisBuffer, rc, drawFlags);
        }
        else
        {
            dc.drawText (mText, rc, drawFlags);
        }
    }

    /**
     * Returns early when the reference is hidden, which also skips the split labels and focus
     * marks drawn here.
     */
    private void paintCellRef (DeviceContext dc)
    {
        if (!showCellRef)
            return;
        dc.setFont (new Font (getGroup(), "SansSerif", 180, false, false));
        dc.setFill (1);
        dc.fillRect (cellRefBand.left, cellRefBand.top, cellRefBand.getWidth (), cellRefBand.getHeight () + 1);
        dc.setTextColor (0);
        dc.drawText (cachedRefText, cellRefBand, 1058L);
        // A one-line-wide strip left of the edit panel marks focus or an active editor; the rows
        // and split panels get their own strips in split mode.
        if (editPanel.isFocus () || bookView.activeEditor != null)
        {
            dc.setFill (51, 2, 77);
            dc.fillRect (editRect.left - lineHeightCache, editRect.top, lineHeightCache, editRect.getHeight () + 1);
        }
        if (isSplitVisible ())
        {
            if (rowsPanel.isFocus ())
            {
                dc.setFill (51, 2, 77);
                dc.fillRect (splitRowsRect.left - lineHeightCache, splitRowsRect.top - 1, lineHeightCache, splitRowsRect.getHeight () + 1);
            }
            if (splitPanel.isFocus ())
            {
                dc.setFill (52, 77, 2);
                dc.fillRect (rowsRect.left - 1, rowsRect.bottom, rowsRect.getWidth (), lineHeightCache - 1);
            }
            // Column and row label texts are fitted into their arrow rects, minus a square at one
            // end that holds a small glyph drawn only when the label is non-empty.
            dc.setPen (3);
            bottomRect.copy (colArrowRect);
            bottomRect.right -= bottomRect.getHeight ();
            bottomRect.left++;
            drawFittedText (dc, activeColText, bottomRect, 1057L);
            bottomRect.copy (rowArrowRect);
            bottomRect.left += bottomRect.getHeight ();
            drawFittedText (dc, activeRowText, bottomRect, 1057L);
            dc.setFont (new Font (getGroup(), "SansSerif", 135, false, false));
            if (activeColText.length () > 0)
            {
                bottomRect.copy (colArrowRect);
                bottomRect.left = bottomRect.right - bottomRect.getHeight ();
                dc.drawText (new MutableText ("?"), bottomRect, 1058L);
            }
            if (activeRowText.length () > 0)
            {
                bottomRect.copy (rowArrowRect);
                bottomRect.right = bottomRect.left + bottomRect.getHeight ();
                dc.drawText (new MutableText ("\u25b2"), bottomRect, 1058L);
            }
        }
        short oldAntialiasing = dc.getAntialiasing ();
        dc.setAntialiasing ((short) 1);
        // The ovals are inset by a fifth of the square on each side, e.g. a 20-pixel square gives
        // 4; antialiasing is switched on for them and restored afterwards.
        int marginX = cellRefRect.getWidth () / 5;
        int marginY = cellRefRect.getHeight () / 5;
        int ox = cellRefRect.left + marginX;
        int oy = cellRefRect.top + marginY;
        int ox2 = cellRefRect.right - marginX;
        int oy2 = cellRefRect.bottom - marginY;
        dc.setFill (67);
        dc.fillOval (ox, oy, ox2, oy2);
        dc.setFill (72);
        dc.fillOval (ox, oy, ox2 - 1, oy2 - 1);
        dc.setFill (67);
        dc.fillOval (ox + 1, oy + 1, ox2 - 1, oy2 - 1);
        dc.setFill (2);
        dc.fillOval (ox + 1, oy + 1, ox2 - 2, oy2 - 2);
        dc.setAntialiasing (oldAntialiasing);
    }

    void refresh ()
    {
        invalidateLayout ();
        invalidate (clientRect);
    }

    /**
     * Zero until getLineHeight first runs; paintCellRef reads the field directly, so it depends on
     * that earlier call.
     */
    private int lineHeightCache;
    private final SheetController bookView;

    private final SheetView sheetView;
    private final Frame2 scratchFrame = new Frame2 ();
    /**
     * Scratch rect reused for each label and glyph position in paintCellRef.
     */
    private final IntRect bottomRect = new IntRect ();
    private final Frame2 clientRect = new Frame2 ();
    private final IntRect cellRefBand = new IntRect ();
    private final IntRect colArrowRect = new IntRect ();
    private final IntRect rowArrowRect = new IntRect ();
    private final IntRect inputRect = new IntRect ();

    private final IntRect editRect = new IntRect ();
    private final IntRect splitRowsRect = new IntRect ();
    private final IntRect rowsRect = new IntRect ();
    private EditableWindow editPanel;
    private EditableWindow rowsPanel;
    private EditableWindow splitPanel;
    final IntRect splitHandleRect = new IntRect ();
    final IntRect rowHeaderRect = new IntRect ();
    final IntRect splitHandleRect2 = new IntRect ();

    final IntRect cellRefRect = new IntRect ();

    /**
     * Last reference text painted; refText is rebuilt on each update and compared against it.
     */
    private final MutableText cachedRefText = new MutableText ();
    private final MutableText refText = new MutableText ();
    private final MutableText activeColText = new MutableText ();
    private final MutableText activeRowText = new MutableText ();

    private boolean showCellRef;


    private boolean splitEnabled = true;
}
