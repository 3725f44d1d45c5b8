/*
 * Formats either the up bars or the down bars of a stock chart group; which one is decided by
 * whether it is the group's down-bars instance. Deleting it hides the open-close bars, its extras
 * refresh the plot area, and applying it also sets the fill's bar index pair.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class StockBar extends ChartFormat {
	private BarChartGroup stock;

	StockBar(BarChartGroup stock) {
		super(stock.getFormatParent());
		this.stock = stock;
	}

	protected StockBar(StockBar cpy, CopyContext context) {
		super(cpy, context);
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context) {
		return new StockBar(this, context);
	}

	@Override
	public void sharedCopy(ValueComparable o, CopyContext context) {
		StockBar src = (StockBar) o;
		super.sharedCopy(o, context);
		// The group reference is remapped to the group's destination copy in the context, so a
		// copied bar points at the copied group.
		stock = (BarChartGroup) ChartValidator.getDstCopy(src.stock, context);
	}

	@Override
	public void delete() {
		super.delete();
		stock.setStockOpenCloseBarsVisible(false);
	}

	@Override
	void resetExtras() {
		stock.getPlotArea().requestRefresh(false);
	}

	@Override
	void applyTo(SeriesFormat format) {
		super.applyTo(format);
		// The bar index pair: down bars 0 with 1 as the other; up bars 1 with 0.
		format.fillFormat.setBarIndex(getBarIndex(), getOtherBarIndex());
	}

	int getBarIndex() {
		return isDownBars() ? 0 : 1;
	}

	int getOtherBarIndex() {
		return isDownBars() ? 1 : 0;
	}

	private boolean isDownBars() {
		return this == stock.m_stock.m_downBars;
	}
}
