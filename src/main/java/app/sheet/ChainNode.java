/*
 * Linked-list node pairing a CellValue with a count and successor.
 */
package app.sheet;

import sheet.core.CellValue;

class ChainNode {

    CellValue list = new CellValue();
    int count;
    ChainNode next;
}
