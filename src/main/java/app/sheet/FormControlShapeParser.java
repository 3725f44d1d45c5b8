package app.sheet;

import ooxml.opc.DomUtil;

import sheet.core.SheetException;

import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Reads the shapes of a legacy drawing drawn with the form control shape type (spt 201): the
 * drop-down lists and the check boxes. Other control kinds are not read.
 */
public class FormControlShapeParser
{
    public void ParseShapeType(Element shapeType, Sheet sheet, SheetPartWriter partWriter)
    {
        String id = DomUtil.getAttribute(shapeType, "id");
        // Shape types are keyed by id and mapped to spt 201. A type without an id is not recorded.
        if (id != null)
            partWriter.shapeTypeMap.put(id, "201");
    }

    public void ParseShape(Element shape, Sheet sheet, Hashtable relations) throws SheetException
    {
        Element clientData = DomUtil.getChildNodeByTagName(shape, "x:ClientData");
        String objectType = clientData != null ? DomUtil.getAttribute(clientData, "ObjectType") : null;
        // Shapes without client data or an ObjectType are skipped. So are object types other than
        // Drop and Checkbox, which are matched ignoring case.
        if (objectType == null)
            return;
        if (objectType.equalsIgnoreCase("Drop"))
        {
            ShapeXmlParser parser = new ShapeXmlParser();
            // Each shape is read as its own shape type before it is parsed as a shape.
            parser.ParseShapeType(shape, sheet);
            parser.ParseShape(shape, null, null, null);
        }
        else if (objectType.equalsIgnoreCase("Checkbox"))
        {
            ControlShapeParser parser = new ControlShapeParser();
            parser.ParseShapeType(shape, sheet);
            parser.ParseShape(shape, null, null, null);
        }
    }
}
