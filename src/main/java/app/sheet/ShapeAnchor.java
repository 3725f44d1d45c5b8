package app.sheet;

import sheet.core.ShortValue;
import sheet.core.StringException;

/**
 * <p>Title: ShapeAnchor</p> 
 * <p>Description: used to get shape size and position info</p> 
 */
public interface ShapeAnchor
	extends app.drawing.ShapeAnchor {
	/**
	 * The three placement values accepted by setPlacementStyle and returned by getPlacementStyle.
	 */
	EPlacement eFreeFloating = new EPlacement();
	EPlacement eMove = new EPlacement();
	EPlacement eMoveAndSize = new EPlacement();

	/**
	 * double getBottom()
	 */
	double getBottom();
	EPlacement getPlacementStyle();
	/**
	 * double getLeft()
	 */
	double getLeft();

	/**
	 * double getRight()
	 */
	double getRight();

	/**
	 * double getTop()
	 */
	double getTop();

	/**
	 * void setPlacementStyle(app.sheet.ShapeAnchor.EPlacement newValue)
	 */
	void setPlacementStyle(EPlacement newValue);

	/**
	 * Coordinates are given as left, top, right, bottom, matching the getters.
	 */
	void setPosition(double left, double top, double right, double bottom)
		throws StringException;

	final class EPlacement
		extends ShortValue {
		// typed placement constant
	}
}
