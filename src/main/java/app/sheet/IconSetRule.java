/*
 * Holds display options for an icon-set rule and derives evenly spaced threshold criteria from the
 * icon set number; the criteria are built on first request and rebuilt only when the set changes.
 */
package app.sheet;

public class IconSetRule {
	private CfValue[]	criteria;
	private boolean		percentileValues;
	private boolean		reverseOrder;
	private boolean		showIconOnly;
	private int			iconSet;
	
	private void buildCriteria() {
		int iconCount = 0;
		
		// Set icon count
		// icon sets are grouped by their number of icons
		if (iconSet >= 0 && iconSet <= 7) {
			// Set numbers outside 0 to 16 leave the count at 0, which yields an empty criteria
			// array.
			iconCount = 3;
		} else if (iconSet >= 8 && iconSet <= 12) {
			iconCount = 4;
		} else if (iconSet >= 13 && iconSet <= 16) {
			iconCount = 5;
		}

		criteria = new CfValue[iconCount];

		for (int i=0; i<iconCount; i++) {
			// Thresholds are i*100/count rounded: three icons give 0, 33, 67 and four icons give
			// 0, 25, 50, 75.
			int value = (int) Math.round(((double) (i * 100)) / iconCount);
			criteria[i] = new CfValue(3, String.valueOf(value));
		}
	}
	
	public CfValue[] getIconCriteria() {
		if (this.criteria == null) {
			// With no criteria yet, set 3 is the default, which lies in 0 to 7 and so has three
			// icons.
			setIconSet(3);
		}
		
		return criteria;
	}

	public void setIconSet(int iconSet) {
		// The null check forces a first build even when iconSet already equals the requested
		// value, such as the default 0.
		if (this.iconSet != iconSet || this.criteria == null) {
			this.iconSet = iconSet;
		
			buildCriteria();
		}
	}

	public int getIconSet() {
		return iconSet;
	}
	
	public void setPercentileValues(boolean percentileValues) {
		this.percentileValues = percentileValues;
	}

	public boolean getPercentileValues() {
		return percentileValues;
	}

	public void setReverseOrder(boolean reverseOrderOfIcons) {
		this.reverseOrder = reverseOrderOfIcons;
	}

	public boolean getReverseOrder() {
		return reverseOrder;
	}

	public void setShowIconOnly(boolean showIconOnly) {
		this.showIconOnly = showIconOnly;
	}

	public boolean getShowIconOnly() {
		return showIconOnly;
	}

}
