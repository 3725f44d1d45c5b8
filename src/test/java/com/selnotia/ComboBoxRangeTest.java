package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.sheet.ComboShape;
import sheet.core.LicenseState;

/** A combo box lists the cells of its source range and writes its selection to its link cell. */
class ComboBoxRangeTest
{
  /**
   * Sets the licence expiry thirty days after now (30 * 24 * 3600 * 1000 ms) before each test.
   */
  @BeforeEach
  void licence()
  {
    LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
  }

  @Test
  void comboListsEveryCellOfItsRange() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "red");
    book.setText(1, 0, "green");
    book.setText(2, 0, "blue");
    FormControlShape combo = book.addFormControl(2, 0, 4, 1, FormControlShape.CombBox);
    combo.setCellRange("A1:A3");
    combo.setCellLink("C1");

    ComboShape.Model model = (ComboShape.Model) ((ComboShape) combo.grObject.getShapeImpl()).getModel();
    assertEquals(3, model.getNumItems());
    // Items are numbered from 1, so item 2 is the second cell of A1:A3.
    assertEquals("green", model.getItemText(2, true).toString());
    assertEquals("blue", model.getItemText(3, true).toString());

    combo.setCombSelIndex(3);
    assertEquals(3, combo.getCombSelIndex());
    // C1 is row 0, column 2, and receives the selected index.
    assertEquals(3, book.getNumber(0, 2), 1e-9);
  }
}
