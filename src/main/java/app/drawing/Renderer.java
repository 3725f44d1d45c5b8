/*
 * An abstract device context for drawing and filling shape geometry and drawing images, which
 * keeps its own reusable pen and fill instances. The Pen and Brush overrides route ShapePen and
 * MsoFillBrush arguments to overloads that copy them into those instances and make them current,
 * and pass other kinds to the superclass.
 */
package app.drawing;

import app.richtext.Brush;
import app.richtext.DeviceContext;
import app.richtext.IntRect;
import app.richtext.Pen;

public abstract class Renderer extends DeviceContext
{

    public Renderer()
    {
        m_penFormat = new ShapePen();
        m_fillFormat = new MsoFillBrush();
    }

    public abstract void drawShape(ShapeGeometry shapegeometry, IntRect intrect);

    public abstract void fillShape(ShapeGeometry shapegeometry, IntRect intrect);

    public abstract void drawImage(com.selnotia.ImageHolder imageholder, IntRect intrect);

    @Override
    public void setPen(Pen pen)
    {
        if(pen instanceof ShapePen)
            setPen((ShapePen)pen);
        else
            super.setPen(pen);
    }

    /**
     * After this call currentPen points at the renderer-owned instance, not at the argument.
     */
    public void setPen(ShapePen pen)
    {
        m_penFormat.copy(pen);
        currentPen = m_penFormat;
    }

    @Override
    public void setFill(Brush brush)
    {
        if(brush instanceof MsoFillBrush)
            setFill((MsoFillBrush)brush);
        else
            super.setFill(brush);
    }

    /**
     * After this call currentBrush points at the renderer-owned instance, not at the argument.
     */
    public void setFill(MsoFillBrush brush)
    {
        m_fillFormat.copy(brush);
        currentBrush = m_fillFormat;
    }

    private ShapePen m_penFormat;
    private MsoFillBrush m_fillFormat;
}
