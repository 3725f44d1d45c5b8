/*
 * Implements PanePainter over a java.awt.geom.AffineTransform, passing each operation to it.
 * Methods that take another PanePainter cast it to TransformMatrix and use its transform. The
 * point transforms share a two-element scratch array, so one instance should not transform points
 * from two threads at once.
 */
package com.selnotia;

import app.richtext.LongPoint;
import app.richtext.PanePainter;
import app.richtext.Point3;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

import java.awt.geom.AffineTransform;

public class TransformMatrix extends PanePainter implements Cloneable {

  AffineTransform transform;
  /**
   * A scratch x,y pair reused by the LongPoint and Point3 transforms so that no array is allocated
   * per call.
   */
  double[] coords = new double[2];

  public TransformMatrix()
  {
    transform=new AffineTransform();
    transform.setToIdentity();
  }

  /**
   * This keeps the given object itself, so later changes through either reference are seen by
   * both.
   */
  TransformMatrix(AffineTransform transform)
  {
     this.transform=transform;
  }

  /**
   * Returns an identity matrix, and copy then fills in the source's values.
   */
  public ResettableCopyable newInstance(CopyContext cc) {
    return new TransformMatrix();
  }

  public void copy(ValueComparable src, CopyContext cc) {
    copy((TransformMatrix) src);
  }

  public void concatenate(PanePainter Tx1)  {
    transform.concatenate(((TransformMatrix)Tx1).transform);
  }



  public void copy(PanePainter Tx) {
    transform.setTransform(((TransformMatrix)Tx).transform);
  }


  /**
   * Returns null when the matrix cannot be inverted, for example after scale(0, 1).
   */
  public PanePainter createInverse() {
    AffineTransform inverse= null;
    try
    {
      inverse = transform.createInverse();
    } catch (Exception e)
    {
        return null;
    }
    return new TransformMatrix(inverse);
  }



  public boolean equals(ValueComparable arg0) {
    return transform.equals(((TransformMatrix)arg0).transform);
  }

  public void rotate(double theta) {
    transform.rotate(theta);
  }



  public void preConcatenate(PanePainter Tx1) {
    transform.preConcatenate(((TransformMatrix)Tx1).transform);
  }

  public void rotate(double theta,long x,long y) {
    transform.rotate(theta,x,y);
  }

  public void scale(double sx,double sy)  {
    transform.scale(sx,sy);
  }

  public void setToIdentity() {
    transform.setToIdentity();
  }

  public void setToRotation(double theta) {
    transform.setToRotation(theta);
  }

  public void setToRotation(double theta,long x,long y)  {
    transform.setToRotation(theta,x,y);
  }

  public void setToScale(double sx,double sy) {
    transform.setToScale(sx,sy);
  }

  public void setToTranslation(long Tx,long y) {
    transform.setToTranslation(Tx,y);
  }

  public void transform(double[] srcPts,int srcOff,double[] dstPts,int dstOff,int numPts) {
    transform.transform(srcPts,srcOff,dstPts,dstOff,numPts);
  }

  public void transform(LongPoint point) {
    coords[0]=point.x;
    coords[1]=point.y;
    transform.transform(coords,0,coords,0,1);
    // The long cast truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
    point.x= (long) coords[0];
    point.y= (long) coords[1];
  }


  public void transform(Point3 Pi)
  {
         coords[0]=Pi.x;
         coords[1]=Pi.y;
         transform.transform(coords,0,coords,0,1);
         // The int cast truncates toward zero the same way, and clamps results outside the int
         // range.
         Pi.x=(int)coords[0];
         Pi.y=(int)coords[1];
  }

  public void translate(long x,long y) {
    transform.translate(x,y);
  }

}
