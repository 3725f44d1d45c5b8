/*
 * Gives counted, indexed access to cell areas, either copied into a supplied range or returned
 * directly.
 */
package app.sheet;

public interface AreaSource {

  public abstract void getArea(int areaIndex, CellRange2 cCellAreaRecRead);

  public abstract int getAreaCount();

  public abstract CellArea getAreaConst(int i);
}
