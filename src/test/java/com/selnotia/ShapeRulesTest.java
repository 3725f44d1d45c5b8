/*
 * Builds books holding an autoshape, a picture and a chart anchored to fractional cell positions,
 * then reads each anchor back through place and compares it within per-axis tolerances in
 * assertPlace. One check reaches the drawing layer by reflecting into WorkBook's private engine
 * field so it can group and ungroup two shapes. Another clones a ShapeIdentity with default copy
 * options.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.drawing.ShapeCollection;
import app.drawing.ShapeIdentity;
import app.drawing.ShapeImpl;
import app.sheet.BookEngine;
import app.sheet.CopyOptions;
import app.sheet.DrawingHost;
import app.sheet.ShapeAnchor;
import sheet.core.LicenseState;

/**
 * A shape anchored to cells moves with them when rows or columns are inserted before it, and
 * grouping then ungrouping shapes leaves each where it was. A copy of a shape's identity keeps its
 * id and its name.
 */
class ShapeRulesTest {

    @BeforeEach
    void setUp() {
        // Same licence push, thirty days ahead, before each book is made.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    /**
     * Encodes a blank 4 by 3 RGB image as PNG bytes to serve as picture data.
     */
    static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** left, top, right, bottom in cells and fractions of a cell */
    static double[] place(ShapeImpl shape) {
        // The cast expects every shape here to carry a ShapeAnchor; the array order matches the
        // left, top, right, bottom order that addAutoShape takes.
        ShapeAnchor a = (ShapeAnchor) shape.getShapeAnchor();
        return new double[] { a.getLeft(), a.getTop(), a.getRight(), a.getBottom() };
    }

    /** edges go through pane pixels: within half a pixel of a 64-pixel column, one of a 17-pixel row */
    static void assertPlace(double[] want, ShapeImpl shape, String what) {
        double[] got = place(shape);
        // Even indexes are the left and right column edges and odd ones the top and bottom row
        // edges, so each axis gets its own tolerance; the message lists all four edges as read.
        for (int i = 0; i < 4; i++)
            assertEquals(want[i], got[i], i % 2 == 0 ? 1 / 128d : 1 / 16d, what + " edge " + i + ": " + java.util.Arrays.toString(got));
    }

    @Test
    void shapesMoveWithInsertedRowsAndColumns() throws Exception {
        WorkBook book = new WorkBook();
        ShapeImpl shape = book.addAutoShape(1.5, 2.25, 4, 6, AutoShape.Rectangle).grObject.getShapeImpl();
        ShapeImpl picture = book.addPicture(3, 7, 5.5, 9, png()).grObject.getShapeImpl();
        ShapeImpl chart = book.addChart(6, 1, 9, 4).grObject.getShapeImpl();

        // Inserts rows 0 and 1, shifting down, so every top and bottom grows by 2: for example,
        // the shape's 2.25 becomes 4.25 and its 6 becomes 8, while columns stay put.
        book.insertRange(0, 0, 1, 0, WorkBook.ShiftRows);
        assertPlace(new double[] { 1.5, 4.25, 4, 8 }, shape, "shape after rows");
        assertPlace(new double[] { 3, 9, 5.5, 11 }, picture, "picture after rows");
        assertPlace(new double[] { 6, 3, 9, 6 }, chart, "chart after rows");

        // Then one column at 0, shifting right, so every left and right grows by 1: the picture's
        // 3 becomes 4 and its 5.5 becomes 6.5.
        book.insertRange(0, 0, 0, 0, WorkBook.ShiftColumns);
        assertPlace(new double[] { 2.5, 4.25, 5, 8 }, shape, "shape after columns");
        assertPlace(new double[] { 4, 9, 6.5, 11 }, picture, "picture after columns");
        assertPlace(new double[] { 7, 3, 10, 6 }, chart, "chart after columns");
    }

    @Test
    void groupingAndUngroupingKeepEachShapesPlace() throws Exception {
        WorkBook book = new WorkBook();
        ShapeImpl a = book.addAutoShape(1.5, 2.25, 4, 6, AutoShape.Rectangle).grObject.getShapeImpl();
        ShapeImpl b = book.addAutoShape(5.25, 3.5, 8, 9.75, AutoShape.Rectangle).grObject.getShapeImpl();
        double[] placeA = place(a), placeB = place(b);

        // Reflection opens WorkBook's private engine field to reach the DrawingHost, whose
        // groupShapes and ungroupShapes take ShapeCollections.
        Field field = WorkBook.class.getDeclaredField("engine");
        field.setAccessible(true);
        DrawingHost drawing = ((BookEngine) field.get(book)).getDrawing();
        // The collection is built on the shapes' own m_dg.
        ShapeCollection both = new ShapeCollection(a.m_dg);
        both.add(a);
        both.add(b);
        ShapeImpl group = drawing.groupShapes(both);
        assertTrue(group.isGroup());
        // The group replaces both shapes in the count. Its anchor is their union: left min(1.5,
        // 5.25), top min(2.25, 3.5), right max(4, 8), bottom max(6, 9.75).
        assertEquals(1, drawing.getShapeCount());
        assertPlace(new double[] { 1.5, 2.25, 8, 9.75 }, group, "group");

        ShapeCollection grouped = new ShapeCollection(group.m_dg);
        grouped.add(group);
        // Ungrouping brings the count back to two, with each shape at the anchor read before
        // grouping.
        drawing.ungroupShapes(grouped);
        assertEquals(2, drawing.getShapeCount());
        assertPlace(placeA, a, "first shape ungrouped");
        assertPlace(placeB, b, "second shape ungrouped");
    }

    @Test
    void copiedIdentityKeepsItsIdAndName() {
        ShapeIdentity identity = new ShapeIdentity(5);
        identity.setName("My box");
        ShapeIdentity copy = (ShapeIdentity) identity.clone(new CopyOptions());
        assertEquals(5, copy.getID());
        assertEquals("My box", copy.getName());
    }
}
