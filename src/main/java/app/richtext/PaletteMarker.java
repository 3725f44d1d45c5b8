/*
 * Declares PaletteMarker, an empty interface with no members that ExcelPalette implements.
 */
package app.richtext;

public interface PaletteMarker {}
