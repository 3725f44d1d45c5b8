package app.richtext;

import sheet.core.CopyableBase;

/**
 * The transformation matrix of a graphical painting device.
 */
public abstract class PanePainter extends CopyableBase
{
    /**
     * Transform the current matrix of the painting device by a directed affine
     * transformation.  Specifically, the source matrix is pre-concatenated
     * against the painting device transformation.
     *
     * @param src matrix to pre-concatenate
     */
    public abstract void preConcatenate(PanePainter src);
    
    /**
     * Transform the current matrix of the painting device by a directed affine
     * transformation.  Specifically, the source matrix is concatenated against
     * the painting device transformation.
     *
     * @param src matrix to concatenate
     */
    public abstract void concatenate(PanePainter src);
    
    /**
     * Transform the current matrix by a scaling transformation.
     *
     * @param sx x-scale
     * @param sy y-scale
     */
    public abstract void scale(double sx, double sy);
    
    /**
     * Transform the current matrix by a translation transformation.
     *
     * @param dx x displacement
     * @param dy y displacement
     */
    public abstract void translate(long dx, long dy);
    
    /**
     * Transform the current matrix by a radial counter-clockwise rotation.
     *
     * @param theta angle of rotation, in radians
     */
    public abstract void rotate(double theta);
    
    /**
     * Transform the current matrix by a radial counter-clockwise rotation
     * about the specified anchor location.
     *
     * @param theta angle of rotation, in radians
     * @param x x rotation anchor
     * @param y y rotation anchor
     */
    public abstract void rotate(double theta, long x, long y);
    
    /**
     * Set the dynamic attributes of the current matrix to appear as if the
     * instance has been newly created.
     */
    public abstract void setToIdentity();
    
    /**
     * Set the dynamic attributes of the current matrix to be that of a
     * specified scale transformation.
     *
     * @param sx x-scale
     * @param sy y-scale
     */
    public abstract void setToScale(double sx, double sy);
    
    /**
     * Set the dynamic attributes of the current matrix to be that of a
     * specified translation transformation.
     * 
     * @param dx x displacement
     * @param dy y displacement
     */
    public abstract void setToTranslation(long dx, long dy);
    
    /**
     * Set the dynamic attributes of the current matrix to be that of a
     * specified rotation transformation.
     *
     * @param theta angle of rotation, in radians
     */
    public abstract void setToRotation(double theta);
    
    
    /**
     * Set the dynamic attributes of the current matrix to be that of a
     * specified rotation transformation about an anchor.
     *
     * @param theta angle of rotation, in radians
     * @param x x rotation anchor
     * @param y y rotation anchor
     */
    public abstract void setToRotation(double theta, long x, long y);
    
    /**
     * Transform a series of points by the current matrix.  Original points
     * to transform are specified in <i>src</i> and transformed values saved to
     * <i>dst</i>.
     *
     * @param src source points
     * @param offsSrc source point offset
     * @param dst target points
     * @param offsDst target point location
     * @param nPts number of points to transform
     */
    public abstract void transform(double[] src, int offsSrc,
        double[] dst, int offsDst, int nPts);
    
    /**
     * Transform a single point using the current matrix.
     *
     * @param pt point
     */
    public abstract void transform(LongPoint pt);
    
    /**
     * Transform a single point using the current matrix.
     *
     * @param pt point
     */
    public abstract void transform(Point3 pt);
    
    /**
     * Copy the data from an existing matrix instance into this matrix.
     *
     * @param src matrix source
     */
    public abstract void copy(PanePainter src);
    
    /**
     * Create a new instance that is the inverse of the current instance.
     *
     * @return new instance
     */
    public abstract PanePainter createInverse();
}
