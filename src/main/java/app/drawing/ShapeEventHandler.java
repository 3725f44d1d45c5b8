/*
 * Declares the callbacks a drawing host supplies to shapes. Permission checks throw
 * EncryptionException to refuse new shapes, selection or changes. Factories build drawings, shape
 * formats and client text boxes, and conversions move a boundable's rectangle and size between
 * pixels and EMUs. Notifications fire as shapes are added, deleted, grouped, ungrouped or placed,
 * and implementations must also be deep-copyable.
 */
package app.drawing;

import app.richtext.LongRect;
import app.richtext.EmuSize;

import app.sheet.TextObject;

import sheet.core.DeepCopyable;
import sheet.core.EncryptionException;
import sheet.core.FileRecoverable;

public abstract interface ShapeEventHandler extends DeepCopyable
{
    public abstract void checkAllowNewShapes()
        throws EncryptionException;

    public abstract void checkAllowSelection(ShapeImpl shape, short mode)
        throws EncryptionException;

    public abstract void checkAllowChanges(ShapeImpl shape)
        throws EncryptionException;

    public abstract TextObject createClientTextbox();

    public abstract ShapeContainer createDrawing(DrawingGroup drawingGroup);

    public abstract ShapeContainer createDrawing(DrawingGroup drawingGroup, int objId, FileRecoverable fileRecoverable);

    public abstract ShapeFormat createShapeFormat(DrawingGroup drawingGroup);

    /**
     * Two ways to get an anchor: from four edge coordinates, or from an existing boundable plus a
     * ShapeAnchor of the kind getShapeAnchor returns.
     */
    public abstract Boundable getClientAnchor(long left, long top, long right, long bottom);

    public abstract Boundable getClientAnchor(Boundable boundable, ShapeAnchor shapeAnchor);

    /**
     * The get methods fill the caller's LongRect or EmuSize rather than returning a new object.
     */
    public abstract void getRectPixels(Boundable boundable, LongRect rect);

    public abstract void getRectEMUs(Boundable boundable, LongRect rect);

    public abstract ShapeAnchor getShapeAnchor(Boundable boundable);

    public abstract void getSizePixels(Boundable boundable, EmuSize size);

    public abstract void getSizeEMUs(Boundable boundable, EmuSize size);

    public abstract void initNewShape(ShapeImpl shape);

    public abstract void onAddShape(ShapeImpl shape);

    public abstract void onDeleteShape(ShapeImpl shape);

    public abstract void onGroupShape(ShapeImpl shape);

    public abstract void onPlacingShape(ShapeImpl shape);

    public abstract void onPlacedShape(ShapeImpl shape);

    public abstract void onUngroupShape(ShapeImpl shape);

    public abstract void setModified();

    public abstract void setRectPixels(Boundable boundable, LongRect rect);

    public abstract void setRectEMUs(Boundable boundable, LongRect rect);

    public abstract void setSizePixels(Boundable boundable, long w, long h);

    public abstract void setSizeEMUs(Boundable boundable, long w, long h);
}
