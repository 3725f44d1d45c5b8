/*
 * Four gradient variants numbered 1 to 4; selectBase compares these numbers and boundsOf uses the
 * number minus one as an array index.
 */
package com.selnotia.enums;

public enum ShadingVariant {
    ShadingVariants_1(0x1),
    ShadingVariants_2(0x2),
    ShadingVariants_3(0x3),
    ShadingVariants_4(0x4);
	
    int value;
	
    ShadingVariant(int value) {                
		this.value = value;
	}
    public int getValue() {return value;}
}
