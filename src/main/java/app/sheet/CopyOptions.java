/*
 * Copy settings for sheet and workbook copies that add an undo region and local-name and
 * whole-book flags to BaseCopyInfo; getCopyInfo adapts any plain CopyContext into one of these,
 * carrying over drawing sheets and an undo copy type.
 */
package app.sheet;

import app.drawing.ShapeContainer;
import sheet.core.CopyContext;

public class CopyOptions extends BaseCopyInfo {
    private CellRange3 undoRegion;
    private boolean localName;
    private boolean copyEntireBook;
    private boolean dstBookEnabled = true;
    private boolean fromDrawingClient;

    public CopyOptions() {
        this(null);
    }

    /**
     * getCopyInfo uses this when wrapping a plain context, so wrapped instances report
     * fromDrawingClient as true.
     */
    protected CopyOptions(CopyContext context) {
        super(context);
        fromDrawingClient = true;
    }

    public CopyOptions(Workbook srcBook, Workbook dstBook) {
        super(srcBook, dstBook);
    }

    public CopyOptions(Sheet srcSheet, Sheet dstSheet) {
        super(srcSheet, dstSheet);
    }

    /**
     * True only for copies between books whose source and destination caches hold different
     * calcEngine objects, compared by reference.
     */
    public boolean isCopyBetweenCalcEngines() {
        return isCopyBetweenBooks() && getSrcBook().m_cache.calcEngine
                != getDstBook().m_cache.calcEngine;
    }

    public void setCopyEntireBook() {
        this.copyEntireBook = true;
    }

    public boolean isCopyEntireBook() {
        return copyEntireBook;
    }

    public void setUndoInfo(CellRange3 undoRegion) {
        this.undoRegion = undoRegion;
    }

    /**
     * The 0x3fff mask keeps the low 14 bits, so the 0x8000 and 0x4000 values set by getCopyInfo
     * drop out; a copy type of 0x4002 masks to 2 and counts as an undo region.
     */
    public boolean isUndoRegion() {
        return (getCopyType() & 0x3fff) == 2;
    }

    public boolean isUndoNonCell() {
        return (getCopyType() & 0x3fff) == 3;
    }

    public boolean isLocalName() {
        return localName;
    }

    public boolean setIsLocalName(boolean localName) {
        this.localName = localName;
        return this.localName;
    }

    public CellRange3 getUndoRegion() {
        return undoRegion;
    }

    public static CopyOptions getCopyInfo(CopyContext context, ShapeContainer shapes) {
        if (context instanceof CopyOptions) {
            return (CopyOptions) context;
        }
        CopyOptions copyInfo = new CopyOptions(context);
        if (shapes != null) {
            Object rootClient = shapes.getClient();
            // When the drawing's client differs from its destination copy's client, the source
            // sheet comes from the copy's client and the destination sheet from the drawing's own
            // client.
            if (rootClient != ((ShapeDrawing) shapes.getDstCopy(context)).getClient()) {
                Sheet srcSheet = Sheet.fromDrawingClient(((ShapeDrawing) shapes.getDstCopy(context)).getClient());
                Sheet dstSheet = Sheet.fromDrawingClient(shapes.getClient());
                copyInfo.setSheets(srcSheet, dstSheet);
            }
        }
        short copyType;
        if (context.isUndoSave()) {
            copyType = (short) -32768;
        } else if (context.isUndoRollback()) {
            copyType = 16384;
        } else {
            copyType = 0;
        }
        copyInfo.setCopyType(copyType);
        return copyInfo;
    }
}
