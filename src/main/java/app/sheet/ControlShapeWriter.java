package app.sheet;

import app.drawing.ShapeImpl;

import java.io.StringWriter;

/**
 * Writes a form control read from a legacy drawing as the VML it was read from, after the form
 * control shape type it refers to.
 */
public class ControlShapeWriter extends ShapeAnchorSerializer
{
    @Override
    public void SerializeShapeType(StringWriter sw)
    {
        // The shape type is written once per buffer: a later control finds the type's id already
        // there and adds nothing.
        if (sw.getBuffer().indexOf("id=\"_x0000_t201\"") >= 0)
            return;
        new ComboBoxShapeWriter().SerializeShapeType(sw);
    }

    @Override
    public void Serialize(StringWriter sw, ShapeImpl shape, SheetPartWriter partWriter)
    {
        String xml = ((ComboShape) shape).getOpenXMLStringBuffer();
        // A shape with no stored VML writes nothing at all, not even the shape type.
        if (xml == null)
            return;
        SerializeShapeType(sw);
        sw.write(xml);
    }
}
