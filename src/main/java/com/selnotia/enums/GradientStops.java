/*
 * Ordered list of gradient stops plus the angle, fill rectangle and path type that
 * GradientFillWriter needs; GradientFill fills it and may invert or mirror the stops.
 */
package com.selnotia.enums;

import app.richtext.IntRect;

import java.util.ArrayList;
import java.util.Collections;

public class GradientStops {
	/**
	 * Positions run from 0 to 100000; inversion and doubling reflect about this bound.
	 */
	private int maxPosition = 100000;
	private GradientPathType gradientType;
	private IntRect fillToRect;
	private int angle;
	/**
	 * Raw list of GradientStop, read directly by GradientFillWriter.
	 */
	ArrayList stops = new ArrayList();

	public GradientStops() {
	}

	public GradientStops(byte[] bs) {
		parse(bs);
	}
	public void Add(GradientStop gradientStop) {
		stops.add(gradientStop);
	}
	
	private void parse(byte[] ba) {
	}
	
	/**
	 * Reverses the order and reflects each position, so A at 0 and B at 100000 become B at 0 and A
	 * at 100000.
	 */
	public void InvertGradientStops() {
		int i, stopCount = stops.size();

		if (stopCount == 0) return;

		//reverse and reposition
		Collections.reverse(stops);
		for (i = 0; i < stopCount; i++) {
			GradientStop o = (GradientStop)stops.get(i);
			o.setPosition(maxPosition - o.getPosition());
		}
	}
	/**
	 * Halves every position and appends a mirrored clone of each stop, making the gradient
	 * symmetric. With A at 0 and B at 100000, B moves to 50000 and, since it was at the maximum,
	 * gets no mirror; A stays at 0 and its clone goes to 100000.
	 */
	public void DoubleGradientStops() {
		int stopCount = stops.size();
		if (stopCount == 0) return;

		GradientStop last = (GradientStop)stops.get(stopCount - 1);

		int position = last.getPosition();
		int v = position >> 1;
		//make the last stop.
		last.setPosition(v);
		if (position != maxPosition) {
			//mirror the last stop and add to stops.
			GradientStop last2 = last.Clone();
			last2.setPosition(maxPosition - v);
			Add(last2);
		}

		// Walks back from the original second-to-last stop, so appended clones are never revisited
		// and end up in ascending position order.
		for (int i = stopCount - 2; i >= 0; i--) {
			GradientStop o = (GradientStop)stops.get(i);                
			v = o.getPosition() >> 1;
			o.setPosition(v);
			GradientStop o2 = o.Clone();
			o2.setPosition(maxPosition - v);                
			Add(o2);                
		}
	}  
	
	public int getAngle() { return angle;}
	public void setAngle(int angle) {
		this.angle = angle;
	}
	public IntRect getFillToRect() {
		return fillToRect;
	}
	public void setFillToRect(IntRect element) {
		fillToRect = element;
	}
	
	public GradientPathType getGradientType() {
		return gradientType;
	}
	public void setGradientType(GradientPathType element) {
		gradientType = element;
	}
}
