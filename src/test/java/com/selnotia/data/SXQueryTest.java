/*
 * Builds two small tables in an in-memory H2 database, joins them, and hands the statement and its
 * open result set to SXQuery. A row listener records each row's typed values and counts
 * end-of-data calls while iterate runs. After iterate returns, the test checks the collected rows,
 * the single end call, that the statement was closed, and the field names in the row metadata,
 * where the duplicated ID column is told apart by its table prefix.
 */
package com.selnotia.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rows of a JDBC result set reach the row listeners as typed values, with unique column names,
 * and the end of data is told once.
 */
class SXQueryTest {

    @Test
    void resultSetRowsReachListenersWithTypedValues() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:sxquery")) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE T1 (ID INTEGER, NAME VARCHAR(20), PRICE DOUBLE)");
                s.execute("CREATE TABLE T2 (ID INTEGER, QTY INTEGER)");
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO T1 VALUES (?, ?, ?)")) {
                p.setInt(1, 1); p.setString(2, "apple"); p.setDouble(3, 2.5); p.executeUpdate();
                // The second row leaves NAME null so the listener's isNull branch is taken, giving
                // "2|null|4.0|9".
                p.setInt(1, 2); p.setString(2, null); p.setDouble(3, 4.0); p.executeUpdate();
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO T2 VALUES (?, ?)")) {
                p.setInt(1, 1); p.setInt(2, 7); p.executeUpdate();
                p.setInt(1, 2); p.setInt(2, 9); p.executeUpdate();
            }
            // The statement stays outside try-with-resources because SXQuery is expected to close
            // it at end of data, which the isClosed assertion checks.
            Statement stmt = c.createStatement();
            // ORDER BY T1.ID fixes the row order that the list comparison depends on.
            SXQuery query = new SXQuery(stmt,
                stmt.executeQuery("SELECT T1.ID, T1.NAME, T1.PRICE, T2.ID, T2.QTY FROM T1 JOIN T2 ON T1.ID = T2.ID ORDER BY T1.ID"));

            List<String> rows = new ArrayList<>();
            int[] ends = new int[1];
            query.addRowListener(new RowListener() {
                public void onRow(DataRow row) throws sheet.core.SheetException {
                    // Field indexes follow the select list: 0 T1.ID, 1 NAME, 2 PRICE, 3 T2.ID, 4
                    // QTY; index 3 is not read because the join makes it equal index 0.
                    CacheValue name = row.getFieldValue(1);
                    rows.add(row.getFieldValue(0).getInt() + "|" + (name.isNull() ? "null" : name.getString())
                        + "|" + row.getFieldValue(2).getDouble() + "|" + row.getFieldValue(4).getInt());
                }

                public void onEnd() {
                    // A one-element array lets the anonymous class count calls, since a captured
                    // local int must be effectively final.
                    ends[0]++;
                }
            });
            query.iterate();

            // The doubles appear as 2.5 and 4.0 because string concatenation formats them with
            // Double.toString.
            assertEquals(List.of("1|apple|2.5|7", "2|null|4.0|9"), rows);
            assertEquals(1, ends[0]);
            assertTrue(stmt.isClosed(), "the statement is closed at the end of data");

            RowMetaData meta = query.getMetaData();
            assertEquals(5, meta.getFieldCount());
            // the ID column stands twice, so each takes its table name in front
            assertEquals("T1.ID", meta.getFieldName(0));
            assertEquals("T2.ID", meta.getFieldName(3));
            // NAME occurs once in the select list, so it keeps its bare column name.
            assertEquals("NAME", meta.getFieldName(1));
        }
    }
}
