/*
 * Extends print page information with access to a ClientPainter for drawing.
 */
package app.drawing;

import app.printing.PrintPageInfo;

public interface ClientPainterHost extends PrintPageInfo {
  ClientPainter getClientPainter();
}
