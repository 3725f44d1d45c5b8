/*
 * Registers itself with the workbook reached through the drawing group client as a formula source
 * when built, and removes itself in die. When its DRAW flag is set, visitAllFormulas marks the
 * client data of every top-level shape in every drawing as used with the given step; the CELL and
 * DEFN flags are not read.
 */
package app.sheet;

import app.drawing.PropertiesEdit;
import app.drawing.ShapeContainer;
import app.drawing.ShapeImpl;

public class FormulaVisitor implements StepRecovery
{
    PropertiesEdit workbook;
    public FormulaVisitor(PropertiesEdit book)
    {
        workbook = book;
        Workbook.fromDrawingGroupClient (workbook.getDrawingGroup ().m_client).addFormulaSource (this);
    }

    /**
     * Walks drawings and shapes from the last index down to 0, skipping null shapes and shapes
     * without client data.
     */
    public void visitAllFormulas (boolean DRAW, boolean CELL, boolean DEFN, short STEP) throws InterruptedException
    {
        if (DRAW)
        {
            int nDrawings = workbook.getDrawingCount ();
            while (nDrawings-- > 0)
            {
                ShapeContainer drawing = workbook.getDrawing (nDrawings);
                int cShapes = drawing.getPatriarchGroupShape ().m_shapes.getSize ();
                while (cShapes-- > 0)
                {
                    Object pShape = drawing.getPatriarchGroupShape ().m_shapes.getObject (cShapes);
                    if (pShape != null)
                    {
                        ShapeClientData sa = ((ShapeImpl) pShape).m_cd;
                        if (sa != null)
                        {
                            sa.markUsed (STEP);
                        }
                    }
                }
            }
        }
    }

    public void die()
    {
        Workbook.fromDrawingGroupClient (workbook.getDrawingGroup ().m_client).removeFormulaSource (this);
    }
}
