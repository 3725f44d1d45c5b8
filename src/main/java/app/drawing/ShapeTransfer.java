package app.drawing;

import app.printing.DataFlavor;
import app.printing.DataFlavorSource;
import app.richtext.IntRect;
import app.sheet.CopyOptions;
import sheet.core.CopyContext;
import sheet.core.EncryptionException;
import sheet.core.SheetException;
import sheet.core.StringException;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shapes on the clipboard: copies of the selected shapes, taken when they are cut or copied and
 * copied again into the active drawing each time they are pasted.
 */
public class ShapeTransfer implements DataFlavorSource
{
	public static final DataFlavor eShapeFlavor = new DataFlavor(ShapeTransfer.class, "Shapes");

	private final ArrayList<ShapeImpl> shapes = new ArrayList<ShapeImpl>();
	private ShapeContainer source;

	public ShapeTransfer(DrawingView view)
	{
		// Starts as the active drawing; copy replaces it with the selection's drawing.
		source = view.host.getActiveDrawing();
	}

	public DataFlavor getDataFlavor()
	{
		return eShapeFlavor;
	}

	/**
	 * Takes copies of the selected top-level shapes, bottom first.
	 */
	public void copy(DrawingView view)
	{
		shapes.clear();
		ShapeSelection selection = view.getSelection();
		// The selection's own drawing is preferred over the active one; with neither, the list
		// stays empty.
		source = selection.drawing != null ? selection.drawing : view.host.getActiveDrawing();
		if (source == null)
			return;
		GroupShape patriarch = source.getPatriarchGroupShape();
		// Only the direct children of the patriarch are checked, in its order, so the copies keep
		// their stacking. A selected shape inside a group is taken only together with its group.
		for (int i = 0; i < patriarch.getShapeCount(); i++) {
			ShapeImpl shape = patriarch.getShape(i);
			// The stored copies are copied again on each paste, so the clipboard can be pasted
			// many times.
			if (selection.isSelected(shape))
				shapes.add(copyShape(shape, source, source));
		}
	}

	/**
	 * Copies the selected shapes and deletes them.
	 */
	public void cut(DrawingView view) throws SheetException
	{
		copy(view);
		// Copies first, because copy reads the selection that delete then removes.
		view.getSelection().delete();
	}

	/**
	 * Adds copies of the shapes to the active drawing, on top, and selects them.
	 */
	public void paste(DrawingView view) throws EncryptionException
	{
		ShapeContainer target = view.host.getActiveDrawing();
		if (target == null || source == null)
			return;
		ShapeSelection selection = view.getSelection();
		// The old selection is cleared so that only the pasted shapes end up selected.
		selection.clearSelection();
		for (ShapeImpl shape : shapes) {
			ShapeImpl copy = copyShape(shape, source, target);
			target.addShape(copy);
			selection.addSelection(copy, selection.getSelectionType());
		}
		// Layout is invalidated once, after all shapes are added.
		target.invalidateObjLayout();
	}

	/**
	 * Adds a picture of the image bytes at the top left of the shown part of the active pane, at
	 * the image's own size, and selects it.
	 */
	public static void pasteImage(DrawingView view, byte[] imageBytes) throws EncryptionException, StringException
	{
		ShapeContainer target = view.host.getActiveDrawing();
		if (target == null)
			return;
		int pane = view.host.getActivePane();
		ClientPainter painter = view.getClientPainter(pane);
		IntRect bounds = new IntRect();
		painter.getDocBounds(bounds);
		// 100 by 100 is used when ImageIO cannot read the bytes, or returns null because no reader
		// knows the format.
		int width = 100, height = 100;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageBytes));
			if (img != null) {
				width = img.getWidth();
				height = img.getHeight();
			}
		} catch (IOException e) {
			// an unreadable image is refused by addPicture below
		}
		Boundable anchor = painter.getClientAnchor(null, bounds.left, bounds.top, bounds.left + width, bounds.top + height);
		ShapeImpl picture = target.addPicture(imageBytes, anchor);
		view.getSelection().setSelection(picture, (short) 0);
	}

	/**
	 * A copy of a shape that belongs to the target drawing and has shape ids of its own.
	 */
	private static ShapeImpl copyShape(ShapeImpl shape, ShapeContainer from, ShapeContainer to)
	{
		// A fresh context on each call, so the mappings set below apply only to this one clone.
		CopyContext cc = new CopyOptions();
		// The drawing and its patriarch are mapped to the target's before cloning, so the clone
		// belongs to the target.
		from.setDstCopy(to, cc);
		from.getPatriarchGroupShape().setDstCopy(to.getPatriarchGroupShape(), cc);
		newIdentities(shape, to, cc);
		return (ShapeImpl) shape.clone(cc);
	}

	private static void newIdentities(ShapeImpl shape, ShapeContainer to, CopyContext cc)
	{
		// Each shape, and every shape nested in a group, gets a new id from the target's
		// allocator, mapped in the context before the clone runs.
		shape.getIdentity().setDstCopy(new ShapeIdentity(to.getIdAllocator().nextId()), cc);
		if (shape instanceof GroupShape) {
			GroupShape group = (GroupShape) shape;
			for (int i = 0; i < group.getShapeCount(); i++)
				newIdentities(group.getShape(i), to, cc);
		}
	}
}
