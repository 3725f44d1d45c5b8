/*
 * Lets the user drag the edit bar's two split handles. hit must run first, because it records
 * which handle rectangle contains the pointer, and down, move and dblClk act only on those
 * recorded flags.
 */
package app.sheet;

import app.printing.MouseHandler;

/**
 * Drags the split dividers of the edit bar.
 */
class ResizeDragTool
  extends MouseHandler
  implements TypedReference {

  private boolean hitStart;
  private boolean hitEnd;
  private int startMouseX;
  private int startWidth;
  private int startMouseY;
  private int startTop;

  @Override
  public boolean down() {

    if (hitStart) {

      startMouseX = getX();
      startWidth  = ((EditBar)getView()).getSplitWidth();
    }

    if (hitEnd) {

      startMouseY = getY();
      startTop    = ((EditBar)getView()).getSplitHeight();
    }

    return true;
  }

  @Override
  public boolean hit() {

    ObjectHitTester hitTester = (ObjectHitTester)m_document;
    EditBar view      = (EditBar)getView();

    hitStart = view.splitHandleRect2.contains(getX(), getY());
    hitEnd   = view.splitHandleRect.contains(getX(), getY());

    return hitStart || hitEnd;
  }

  @Override
  public boolean move() {

    EditBar view = (EditBar)getView();

    if (hitStart) {

      // The new width is the width at press time plus the pointer's horizontal travel: starting at
      // 200 with the press at x=50, a move to x=80 gives 230.
      view.setSplitXFromWidth(startWidth + getX() - startMouseX);
    }

    if (hitEnd) {

      // Applies the same rule vertically, using the split height captured in down.
      view.setSplitRowsFromHeight(startTop + getY() - startMouseY);
    }

    return true;
  }

  @Override
  public boolean dblClk() {

    EditBar view = (EditBar)getView();

    if (hitStart) {

      view.setSplitXRatio(0.5); // Halfway
    }

    return true;
  }

  @Override
  public short getCursor() {

    return hitStart ? (hitEnd ? (short) 14 : (short) 3)
                    : (short) 5;
  }

  ResizeDragTool(ObjectHitTester tab) {

    super(tab, (short) 14, true);
  }

}// end of ResizeDragTool.
