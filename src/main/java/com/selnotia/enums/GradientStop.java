/*
 * One colour stop: a colour, a position in 0..100000, a scale and optional tint and shade, with
 * Clone used when GradientStops mirrors stops.
 */
package com.selnotia.enums;

import java.awt.Color;

public class GradientStop {
	private Color color;
	private int position;
	/**
	 * -1 marks no shade or tint, both as the field default and from the three-argument
	 * constructor.
	 */
	private int shadeAmount = -1;
	private int tintAmount = -1;
	private int scale;
	public int Size = 12;
	
	public GradientStop() {
		
	}
	public	GradientStop(Color col, int pos, int s) {
		this(col, pos, s, -1,-1);
	}

	public	GradientStop(Color col, int pos, int s, int tint, int shade) {
		this.color = col;
		this.position = pos;
		this.scale = s;
		this.tintAmount = tint;
		this.shadeAmount = shade;
	}
	public Color getColor(){ return color;} 
	public int getPosition(){ return position;}
	public void setPosition(int pos) {
		position = pos;
	}

	/**
	 * Copies all five values; the clone shares the same Color reference.
	 */
	public GradientStop Clone() {
		GradientStop gs = new GradientStop();
		gs.tintAmount = tintAmount;
		gs.shadeAmount = shadeAmount;
		gs.color = this.color;
		gs.position = this.position;
		gs.scale = this.scale;
		return gs;
	}  
	        
}
