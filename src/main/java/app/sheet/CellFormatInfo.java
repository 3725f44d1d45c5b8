/*
 * Read-only view of a cell's format, exposing placement, alignment, font and protection settings
 * alongside the drawing client interface.
 */
package app.sheet;

import app.drawing.ShapeClient;

//-------------------------------------------------------------------------

public interface CellFormatInfo extends ShapeClient
{
    PlacementProperties		properties();
    CellAlignmentProps		align();
    AccountingUnderlineStyles	font();
    CellProtection		protection();
}

//-------------------------------------------------------------------------
