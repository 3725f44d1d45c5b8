/*
 * Fill kinds, each tagged with a hex code kept in a package-private field.
 */
package com.selnotia.enums;

public enum FillType {  
    Gradient(0x7),
    Pattern(0x1),
    Picture(0x3),
    SolidColor(0x0),  
    Texture(0x2); 

    int value;

    FillType(int value) {
        this.value = value;
    }
}
