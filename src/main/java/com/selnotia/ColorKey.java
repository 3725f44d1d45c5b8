/*
 * A Color whose hash and equality use separate channel fields set only by makeKey, not the values
 * passed to the constructor.
 */
package com.selnotia;

import java.awt.Color;

/**
 * Color with a hash key computed from red, green, blue and alpha.
 */
public class ColorKey extends Color {
    protected int hashKey;
    public int m_r;
    public int m_g;
    public int m_b;
    public int m_a;

    protected ColorKey() {
        this(0, 0, 0, 0);
    }

    public ColorKey(int r, int g, int b, int a) {
        super(r, g, b, a);
    }

    public void makeKey(int r, int g, int b, int a) {
        m_r = r; m_g = g; m_b = b; m_a = a;
        // Addition binds tighter than shift, and shift tighter than XOR. So r=1, g=2, b=3, a=4
        // gives 10 ^ 4 ^ 4 ^ 3 = 9.
        hashKey = r + g + b + a ^ r << 2 ^ g << 1 ^ b;
    }

    public void makeKey(ColorKey c) {
        makeKey(c.m_r, c.m_g, c.m_b, c.m_a);
    }

    public int hashCode() {
        return hashKey != -1 ? hashKey : super.hashCode();
    }

    /**
     * Any Color can compare equal, through its getters, against the channels stored by makeKey.
     */
    public boolean equals(Object o) {
        if (o instanceof Color) {
            Color c = (Color) o;
            return m_r == c.getRed() &&
                    m_g == c.getGreen() &&
                    m_b == c.getBlue() &&
                    m_a == c.getAlpha();
        }
        return false;
    }
}
