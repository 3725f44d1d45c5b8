/*
 * Base for writers that serialize a shape's anchor. Subclasses implement Serialize, and
 * SerializeShapeType writes nothing by default. GetAnchorValue builds a comma-separated anchor
 * string from the shape's client anchor and its drawing's row and column sizes.
 */
package app.sheet;

import app.drawing.ShapeImpl;
import app.richtext.LongRect;
import java.io.StringWriter;

public abstract class ShapeAnchorSerializer
{
        abstract public void Serialize(StringWriter os, ShapeImpl shape, SheetPartWriter partWriter);
        public void SerializeShapeType(StringWriter os)
        {
        }

        static public String GetAnchorValue(ShapeImpl shape)
        {
                // Slots 0-3 hold col1, row1, col2 and row2; slots 4-7 hold the pixel offsets
                // computed below.
                int nAnchor[] = new int[8];
                DrawingAnchor pAnchor = (DrawingAnchor) shape.getClientAnchor();
                nAnchor[1] = pAnchor.getRow1();
                nAnchor[3] = pAnchor.getRow2();
                nAnchor[0] = pAnchor.getCol1();
                nAnchor[2] = pAnchor.getCol2();
                LongRect pairlParentSize = new LongRect();
                ShapeDrawing pDG = (ShapeDrawing)shape.m_dg;
                pDG.getRCSize(pAnchor, pairlParentSize);

                // offsets within the cells, cell sizes converted from twips to 96-dpi pixels
                nAnchor[4] = (int)(pAnchor.m_nC1 / 1024.0 * (int)(pairlParentSize.left / 1440.0 * 96.0));
                // Column offsets are 1024ths of the cell width and row offsets are 256ths of the
                // cell height. The pixel size is truncated before scaling: with m_nC1 = 512 and
                // left = 1440 twips, the cell is 96 px and the offset is 48.
                nAnchor[5] = (int)(pAnchor.m_nC2 / 1024.0 * (int)(pairlParentSize.right / 1440.0 * 96.0));
                nAnchor[6] = (int)(pAnchor.m_nR1 / 256.0 * (int)(pairlParentSize.top / 1440.0 * 96.0));
                nAnchor[7] = (int)(pAnchor.m_nR2 / 256.0 * (int)(pairlParentSize.bottom / 1440.0 * 96.0));

                // Output order is col1, x offset 1, row1, y offset 1, col2, x offset 2, row2, y
                // offset 2.
                return String.valueOf(nAnchor[0]) + ", " + nAnchor[4] + ", " + nAnchor[1] +  ", " + nAnchor[6] + ", " + nAnchor[2] +  ", " + nAnchor[5] + ", " + nAnchor[3] +  ", " + nAnchor[7];
        }
}
