package formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import sheet.core.CellGrid;

/** The rate of return of cash flows on irregular dates (XIRR). */
class XirrSolverTest {
    /**
     * The grid is one row with one column per value, the form xirr takes for both flows and dates.
     */
    static CellGrid row(double... values) {
        CellGrid g = new CellGrid();
        g.setSize(1, values.length);
        for (int i = 0; i < values.length; i++)
            g.getValue(0, i).setValue(values[i]);
        return g;
    }

    @Test
    void findsTheRateThatDiscountsTheFlowsToZero() {
        XirrSolver solver = new XirrSolver();
        // 2008-01-01, 2008-03-01, 2008-10-30, 2009-02-15, 2009-04-01
        assertTrue(solver.xirr(row(-10000, 2750, 4250, 3250, 2750),
                row(39448, 39508, 39751, 39859, 39904), 0.1));
        // The rate comes back in m_xirr and is checked to 1e-6.
        assertEquals(0.373362535, solver.m_xirr, 1e-6);

        // flows that never change sign have no rate: error 6 (#NUM!)
        assertFalse(solver.xirr(row(100, 200), row(39448, 39508), 0.1));
        // On failure xirr returns false and leaves the error code in m_error.
        assertEquals(6, solver.m_error);
    }
}
