/*
 * Carries the placement style and print flag of drawing shapes between their client anchors and a
 * property set whose defined flags mark which values apply. put reads one shape's anchor flags
 * into the fields and marks both properties defined. add then narrows that to a multi-shape
 * selection by clearing a defined flag whenever another shape differs. get writes back only the
 * properties still defined, and only top-level shapes take a placement.
 */
package app.sheet;

import app.drawing.DrawingGroupHolder;
import app.drawing.ShapeImpl;

import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.PropertyStateBase;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

public class DrawingObjectPlacement extends PropertyStateBase implements PlacementProperties {

	public DrawingObjectPlacement(DrawingGroupHolder group) {
		super(group);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext cc) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(ValueComparable src, CopyContext cc) {
		throw new UnsupportedOperationException();
	}

	public ShapeAnchor.EPlacement getPlacementStyle() { return placementStyle; }
	public boolean isPrintObject() { return printObject; }

	/**
	 * Each setter also marks its property defined, so a later get applies the value to shapes.
	 */
	public void setPlacementStyle(ShapeAnchor.EPlacement val) {
		placementStyle = val;
		setDefineProp(PlacementProperties.ePlacement, true);
	}

	public void setPrintObject(boolean val) {
		printObject = val;
		setDefineProp(PlacementProperties.ePrintObject, true);
	}

	@Override
	public void validateProperty(PropertyFlags.EProperty prop) throws StringException {
		if (!(prop instanceof PlacementProperties.EProperty)) {
			throw new StringException();
		}
	}

	public void get(ShapeImpl shape) {
		if (shape.isTopLevel() && isDefineProp(PlacementProperties.ePlacement)) {
			DrawingAnchor anchor = (DrawingAnchor)shape.getClientAnchor();

			// Move-and-size clears both anchor flags, move sets only the don't-size flag, and free
			// floating sets both; any other style leaves the flags as they are, though the anchor
			// is still released.
			if (placementStyle == ShapeAnchor.eMoveAndSize) {
				anchor.m_bDontSize = anchor.m_bDontMove = false;

			} else if (placementStyle == ShapeAnchor.eMove) {
				anchor.m_bDontSize = true;
				anchor.m_bDontMove = false;

			} else if (placementStyle == ShapeAnchor.eFreeFloating) {
				anchor.m_bDontSize = anchor.m_bDontMove = true;
			}

			// Pairs with the getClientAnchor call above, once the flags have been changed.
			shape.releaseClientAnchor();

			if (isDefineProp(PlacementProperties.ePrintObject)) {
				shape.m_cd.setPrint(printObject);
			}

		} else if (isDefineProp(PlacementProperties.ePrintObject)) {
			shape.m_cd.setPrint(printObject);
		}
	}

	public void put(ShapeImpl shape) {
		if (shape.isTopLevel()) {
			setDefineProp(PlacementProperties.ePlacement, true);
		}

		setDefineProp(PlacementProperties.ePrintObject, true);

		DrawingAnchor anchor = (DrawingAnchor) shape.getClientAnchorReadOnly();

		// A shape that is not top level, or whose anchor allows sizing, reads as move-and-size
		// whatever its don't-move flag says.
		if (!shape.isTopLevel() || !anchor.m_bDontSize) {
			placementStyle = ShapeAnchor.eMoveAndSize;

		} else if (anchor.m_bDontMove) {
			placementStyle = ShapeAnchor.eFreeFloating;

		} else {
			placementStyle = ShapeAnchor.eMove;
		}

		printObject = shape.m_cd.isPrint();
	}

	public void add(ShapeImpl shape) {
		if (isDefineProp(PlacementProperties.ePlacement)) {
			DrawingAnchor anchor = (DrawingAnchor) shape.getClientAnchorReadOnly();
			ShapeAnchor.EPlacement place;

			if (!shape.isTopLevel() || !anchor.m_bDontSize) {
				place = ShapeAnchor.eMoveAndSize;

			} else if (anchor.m_bDontMove) {
				place = ShapeAnchor.eFreeFloating;

			} else {
				place = ShapeAnchor.eMove;
			}

			// The property stays defined only while this shape agrees with the held value; one
			// differing shape clears it, and after that it is no longer compared.
			setDefineProp(PlacementProperties.ePlacement, placementStyle == place);
		}

		if (isDefineProp(PlacementProperties.ePrintObject)) {
			setDefineProp(PlacementProperties.ePrintObject, this.printObject == shape.m_cd.isPrint());
		}
	}

	protected ShapeAnchor.EPlacement placementStyle;
	protected boolean printObject;
}
