/*
 * Pairs a conditional-formatting value type, held as an int, with its value, held as a string; the
 * setters store whatever they are given, with no checks.
 */
package app.sheet;

/**
 * Stores a conditional formatting value type and value.
 */
public class CfValue {
	// value types
	public static String[] ValueTypes = {"num", "min", "max", "percent", "formula", "percentile"};
	// icon set types
	public static String[] IconSetTypeNames = {
		"3Arrows", "3ArrowsGray", "3Flags", 
		"3TrafficLights1", "3TrafficLights2",
		"3Signs", "3Symbols", "3Symbols2", 
		"4Arrows", "4ArrowsGray", "4RedToBlack", "4Rating", "4TrafficLights", 
		"5Arrows", "5ArrowsGray", "5Rating", "5Quarters"};

	private int type;
	private String value;
	
	/**
	 * Leaves the type at 0 and the value null until the setters are called.
	 */
	public CfValue() {
		
	}
	
	public CfValue(int type, String value) {
		this.type = type;
		this.value = value;
	}
	
	public void setType(int v) {
		type = v;
	}
	
	public int getType() {
		return type;
	}
	
	public void setValue(String s) {
		value = s;
	}
	
	public String getValue() {
		return value;
	}
}
