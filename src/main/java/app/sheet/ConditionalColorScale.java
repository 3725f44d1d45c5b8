/*
 * Builds a colour scale's list of ColorFormatItem criteria from two fixed palettes; the
 * constructor starts with two items, and each SetConditionCount call clears and rebuilds the list.
 */
package app.sheet;

import java.awt.Color;
import java.util.ArrayList;

public class ConditionalColorScale {  
	private static Color[] lowColors = new Color[] {new Color(0xFF, 0x71, 0x28, 0xFF), new Color(0xFF, 0xEF, 0x9C, 0xFF)};
	private static Color[] threeColors = new Color[] {new Color(0xF8, 0x69, 0x6B, 0xFF), new Color(0xFF, 0xEB, 0x84, 0xFF), new Color(0x63, 0xBE, 0x7B, 0xFF)};
    private ArrayList criteria = new ArrayList(3);    
      
    public ConditionalColorScale(){
		SetConditionCount(2);
	}
	 
	public void SetConditionCount(int numberOfCriteria){		
		buildCriteria(numberOfCriteria);
	}
	
	private void buildCriteria(int numberOfCriteria){
		criteria.clear(); 
		// A count of 3 adds a middle item of type 5 at "50"; any other count gives two items, e.g.
		// 2 yields (1, "0", first low colour) and (2, "0", second low colour).
		Color[] colors = numberOfCriteria == 2 ? lowColors : threeColors;	
		int co =0;
		criteria.add(new ColorFormatItem(1, "0" , colors[co++]) );
		if (numberOfCriteria == 3)
			criteria.add(new ColorFormatItem(5, "50", colors[co++]) );
		criteria.add(new ColorFormatItem(2, "0", colors[co++]) );		
	} 
	
	/**
	 * Returns the list itself, so changes made by callers show up in this scale.
	 */
	public ArrayList getCriteria() {	
		return criteria;
	} 
 
}
