/*
 * Wraps a ShapeObject. Its edges are read from the shape's ShapeAnchor, and setPosition writes all
 * four through that anchor. Its format and position come back as new ShapeFormat and HandleHolder
 * wrappers.
 */
package com.selnotia;

import app.sheet.ShapeAnchor;
import app.sheet.ShapeObject;

public class ShapeObj{
    protected ShapeObject grObject;
    int freeFloating = 3;
    ShapeObj(ShapeObject grObject, short freeFloating) {
        this.grObject = grObject;
        this.freeFloating = freeFloating;
        }
    public ShapeFormat getFormat() throws Exception{
        // Each call makes a new wrapper and passes freeFloating along.
        return new ShapeFormat(this.grObject.getFormat(), (short)this.freeFloating);
    }
    public void setFormat(){
        this.grObject.setFormat();
    }
    public double getLeft(){
        ShapeAnchor sa = (ShapeAnchor)grObject.getShape().getShapeAnchor();
        return sa.getLeft();
    }
    public double getRight(){
        ShapeAnchor sa = (ShapeAnchor)grObject.getShape().getShapeAnchor();
        return sa.getRight();
    }
    public double getTop(){
        ShapeAnchor sa = (ShapeAnchor)grObject.getShape().getShapeAnchor();
        return sa.getTop();
    }
    public double getBottom(){
        ShapeAnchor sa = (ShapeAnchor)grObject.getShape().getShapeAnchor();
        return sa.getBottom();
    }
    public void setPosition(double left,double top,double right,double bottom) throws Exception{
        ShapeAnchor sa = (ShapeAnchor)grObject.getShape().getShapeAnchor();
        // The changed anchor is stored back with setShapeAnchor so that the shape picks up the new
        // position.
        sa.setPosition(left, top, right, bottom);
        grObject.getShape().setShapeAnchor(sa);
    }
    public HandleHolder getPos() {
        return  new HandleHolder( this.grObject.getPos());
    }
}
