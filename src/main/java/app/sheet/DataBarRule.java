/*
 * Holds the settings of a data bar conditional format: bar colour, whether the cell value is
 * shown, a percent range from 10 to 90, and minimum and maximum points, each starting at the
 * default set here. Setters store what they are given and getters return it unchanged.
 */
package app.sheet;

import java.awt.Color;

/**
 * This class represents a DataBar conditional format, so it takes a range of cells
 * and displays them with fill areas, similar to a bar graph.
 */
public class DataBarRule {

	/**
	 * One shared default colour object is given to every new rule until setBarColor replaces it.
	 */
	private static Color defaultBarColor = new Color(255, 99, 142, 198);
    private Color barColor = defaultBarColor;
    private boolean showValue = true;
    private int percentMax = 90;
    private int percentMin = 10;
    private CfValue maxPoint = new CfValue(2, "0");
    private CfValue minPoint = new CfValue(1, "0");
    
	public DataBarRule()
    {

    }

    public void setBarColor(Color barColor) {
    	this.barColor = barColor;
    }

    public Color getBarColor() {
    	return barColor;
    }
    
    public void setMaxPoint(CfValue maxPoint) {
    	this.maxPoint = maxPoint;
    }
    
    public CfValue getMaxPoint() {
    	return maxPoint;
    }

    public void setMinPoint(CfValue minPoint) {
    	this.minPoint = minPoint;
    }
    
    public CfValue getMinPoint() {
    	return minPoint;
    }

    public void setPercentMax(int percentMax) {
    	this.percentMax = percentMax;
    }
    
    public int getPercentMax() {
    	return percentMax;
    }

    public void setPercentMin(int percentMin) {
    	this.percentMin = percentMin;
    }
    
    public int getPercentMin() {
    	return percentMin;
    }
    
    public void setShowValue(boolean showValue) {
    	this.showValue = showValue;
    }
    
    public boolean getShowValue() {
    	return showValue;
    }

}
