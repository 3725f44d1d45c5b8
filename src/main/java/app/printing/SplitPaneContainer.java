/*
 * Describes a view split into panes, horizontally, vertically or both, with one active pane,
 * lookup of the pane at a point, per-pane bounds and visibility.
 */
package app.printing;

import app.richtext.ExcelPalette;
import app.richtext.IntRect;

import sheet.core.DstCopyable2;

 public interface SplitPaneContainer extends DstCopyable2 {
	public boolean isHSplit();
	public boolean isVSplit();
	
	ChartSetup getAdapter();
	ExcelPalette getPalette();
	int getActivePane();
	void setActivePane(int pane);
	boolean isVisiblePane(int pane);
	void getPaneBounds(int pane,IntRect r);
	int getPane(int x,int y);
	int getPane(int x,int y,boolean allowCursorless);
	void updateGUILater();
}
