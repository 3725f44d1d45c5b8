package app.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The alignment part of a cell format: the indent is kept within 0..250, a non-zero indent pulls
 * a defined alignment to the left, and an alignment other than left or right drops the indent.
 */
class CellAlignmentTest {

    @Test
    void indentAndHorizontalAlignmentFollowEachOther() {
        CellAlignment align = new CellAlignment((app.richtext.ObjectBase) null);
        align.init();

        // The indent is clamped: 300 becomes 250 and -3 becomes 0.
        align.setIndent(300);
        assertEquals(250, align.getIndent());
        align.setIndent(-3);
        assertEquals(0, align.getIndent());

        align.setHorizontalAlignment(CellAlignmentProps.eHorizontalCenter);
        align.setIndent(4);
        // Setting an indent moves a centred cell to the left.
        assertEquals(CellAlignmentProps.eHorizontalLeft, align.getHorizontalAlignment());
        assertEquals(4, align.getIndent());

        align.setHorizontalAlignment(CellAlignmentProps.eHorizontalRight);
        // Right alignment keeps the indent.
        assertEquals(4, align.getIndent());

        align.setHorizontalAlignment(CellAlignmentProps.eHorizontalCenter);
        // Centring drops the indent to 0, yet the indent stays a defined property.
        assertEquals(0, align.getIndent());
        assertTrue(align.isDefineProp(CellAlignmentProps.eIndent));
    }
}
