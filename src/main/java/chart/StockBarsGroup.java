/*
 * Holds the stock-chart extras of one bar chart group: drop lines and high-low lines bound to the
 * group's plot area, the up and down bar formats, and the open-close bars flag. Copying clones
 * each member and the flag, then remaps the group reference to its copy in the context. Changes
 * are reported to the group through markChanged.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class StockBarsGroup extends CopyableBase {
	public PlotHolder m_dropLines;
	public PlotHolder m_highLowLines;
	public StockBar m_upBars;
	public StockBar m_downBars;
	public boolean m_bOpenCloseBarsVisible;

	private BarChartGroup stock;

	StockBarsGroup(BarChartGroup stock) {
		this.stock = stock;
		Plot plot = getStockTheme();
		m_dropLines = new PlotHolder(plot);
		m_highLowLines = new PlotHolder(plot);
		m_upBars = new StockBar(stock);
		m_downBars = new StockBar(stock);
	}

	protected StockBarsGroup(StockBarsGroup cpy, CopyContext context) {
		super(cpy, context);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		return new StockBarsGroup(this, context);
	}

	@Override
	public void copy(ValueComparable o, CopyContext context) {
		StockBarsGroup src = (StockBarsGroup) o;
		m_dropLines = (PlotHolder) ChartValidator.clone(src.m_dropLines, context);
		m_highLowLines = (PlotHolder) ChartValidator.clone(src.m_highLowLines, context);
		m_upBars = (StockBar) ChartValidator.clone(src.m_upBars, context);
		m_downBars = (StockBar) ChartValidator.clone(src.m_downBars, context);
		m_bOpenCloseBarsVisible = src.m_bOpenCloseBarsVisible;
		super.copy(o, context);
		stock = (BarChartGroup) ChartValidator.getDstCopy(src.stock, context);
	}

	public boolean isOpenCloseBarsVisible() {
		return m_bOpenCloseBarsVisible;
	}

	public void setOpenCloseBarsVisible(boolean bShow) {
		if (m_bOpenCloseBarsVisible != bShow) {
			m_bOpenCloseBarsVisible = bShow;
			// Showing the bars resets both bar formats to automatic, while hiding leaves them
			// unchanged; a change is reported only when the flag actually flips.
			if (bShow) {
				m_upBars.setAutomatic();
				m_downBars.setAutomatic();
			}
			markChanged(true);
		}
	}

	final Plot getStockTheme() {
		return stock.getPlotArea();
	}

	/**
	 * Restores the lines and bar formats and hides the open-close bars without calling
	 * markChanged.
	 */
	void reset() {
		m_dropLines.reset();
		m_highLowLines.reset();
		m_upBars.init(false);
		m_downBars.init(false);
		m_bOpenCloseBarsVisible = false;
	}

	void markChanged(boolean remove) {
		stock.markChanged(remove);
	}

	/**
	 * True if the open-close bars, the high-low lines or the drop lines are shown.
	 */
	boolean hasVisibleLines() {
		return m_bOpenCloseBarsVisible || m_highLowLines.isVisible()
		    || m_dropLines.isVisible();
	}
}
