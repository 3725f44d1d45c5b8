/*
 * Reads VML shape elements into ComboShape objects on a sheet. ParseShapeType only stores the
 * sheet, and ParseShape reads that sheet field to reach the drawing. ParseShape creates the combo,
 * adds it to the sheet drawing, keeps the element's serialised XML, reads the style attribute and
 * finally returns the result of parseClientData on the x:ClientData child. Style lengths pass
 * through getPixelValue, getUnitIndex and convertToPixels, which scale them at 96 pixels per inch.
 */
package app.sheet;

import app.drawing.ShapeImpl;
import ooxml.opc.DomUtil;
import ooxml.opc.RelationSet;
import sheet.core.EncryptionException;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class ShapeXmlParser extends VmlShapeParser {

    // Parser of element found in ClientData
    @Override
    protected boolean parseClientData(Element element,
            ShapeImpl sp) {
        // A missing ClientData element returns false; otherwise the shape is cast to ComboShape
        // and each recognised child element is optional.
        if (element == null) {
            return false;
        }
        ComboShape combo = (ComboShape) sp;
        ComboShape.Model vml_model = (ComboShape.Model) combo.getModel();
        Element child_element;
        String valString;

        // Parse FmlaLink element
        child_element = DomUtil.getChildNodeByTagName(element, "x:FmlaLink");

        if (child_element != null) {
            valString = DomUtil.getValue(child_element);
            combo.setCellLink(valString);
        }

        // Parse FmlaRange element
        child_element = DomUtil.getChildNodeByTagName(element, "x:FmlaRange");
        if (child_element != null) {
            valString = DomUtil.getValue(child_element);
            combo.setRange(valString);
        }

        // Parse Anchor element
        child_element = DomUtil.getChildNodeByTagName(element, "x:Anchor");
        if (child_element != null) {
            parseAnchor(combo, child_element);
        }

        // Parse Sel element
        child_element = DomUtil.getChildNodeByTagName(element, "x:Sel");

        if (child_element != null) {
            // Selection and drop-line counts are read as doubles and truncated, so "2.9" becomes
            // 2.
            double selected_option = DomUtil.getValueAsDouble(child_element);
            vml_model.setSelection((int) selected_option, false);
        }

        //Parse DropLines element
        child_element = DomUtil.getChildNodeByTagName(element, "x:DropLines");

        if (child_element != null) {
            double drop_lines = DomUtil.getValueAsDouble(child_element);
            vml_model.setMaxLines((int) drop_lines);
        }
        return true;
    }

    // Parser of a shape node
    public boolean ParseShape(Element shape_element,
            ShapeImpl parent_shape, RelationSet part_rels, String parthName) throws EncryptionException {

        // An id of -1 picks the anchor-based constructor instead of the id-based one; in both
        // cases the shape is then given the new DrawingAnchor.
        int shp_id = getSID(shape_element);

        ShapeDrawing shape_group_imp = sheet.getDrawingImpl();

        DrawingAnchor anchor = new DrawingAnchor();
        shape_group_imp.getClient().checkAllowNewShapes();

        ComboShape comboShape = null;

        try {
            if (shp_id != -1) {
                comboShape =  new ComboShape(sheet, shp_id);
            } else {
                comboShape = new ComboShape(sheet,anchor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        comboShape.setClientAnchor(anchor);

        // Control type 20 matches the combo case in ShapeDrawing.addFormControl, and
        // initProperties runs after it is set.
        comboShape.m_eControl = 20;
        comboShape.initProperties();

        shape_group_imp.addShape(comboShape);
        shape_group_imp.invalidateObjLayout();

        StringWriter writer = new StringWriter();
        try {
            Transformer transformer =
                    TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(shape_element),
                    new StreamResult(writer));
            String str = writer.toString();
            // The default transformer output starts with an XML declaration; the text after its
            // closing "?>" is kept as the shape's XML, and serialisation errors are only printed.
            comboShape.setOpenXMLStringBuffer(str.substring(str.indexOf("?>") + 2));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read position data
        if (DomUtil.hasAttribute(shape_element, "style")) {
            String pos = DomUtil.getAttribute(shape_element, "style");
            this.parseStyle(pos, comboShape);
        }

        Element child_element = DomUtil.getChildNodeByTagName(
                shape_element, "x:ClientData");
        boolean shape_parsed = parseClientData(child_element, comboShape);

        return shape_parsed;
    }

    public ShapeImpl ParseShapeType(Element shapetype_element,
            Sheet sheet) {
        this.sheet = sheet;
        return null;
    }

    /**
     * Looks up the four position lengths in the style string and converts each to pixels; a key
     * missing from the style gives 0.
     */
    private void parseStyle(String pos,
            ShapeImpl shape) {
        HashMap<String, String> table;

        DrawingAnchor anchor = (DrawingAnchor) shape.getClientAnchor();

        table = parseStyleAttributes(pos);

        int pixelLeft = (int) getPixelValue(table, "margin-left");
        int pixelTop = (int) getPixelValue(table, "margin-top");

        int pixelWidth = (int) getPixelValue(table, "width");
        int pixelHeight = (int) getPixelValue(table, "height");
    }

    /**
     * The last two characters are taken as a unit and stripped when the final one does not parse
     * as a number: "12pt" becomes 12 points, 12 * 96 / 72 = 16 pixels, while "10px" and any
     * unknown suffix count as pixels. A value such as "50" keeps its digits and, as "50" is no
     * known unit, is read as pixels, as is any value shorter than two characters.
     */
    private double getPixelValue(HashMap<String, String> table, String key) {
        double value = 0;
        String val = table.get(key);

        if (val != null) {
            String untValueString = null;
            String unitName = null;
            // Extract unit
            if (val.length() >= 2) {
                untValueString = val.substring(val.length() - 2);
                String value1 = untValueString.substring(1, 2);
                boolean isnumber = true;
                try {
                    Double.parseDouble(value1);
                } catch (Exception e) {
                    isnumber = false;
                }
                if (!isnumber) {
                    val = val.substring(0, val.length() - 2);
                }

                if (untValueString !=  null) {
                    switch (untValueString) {
                        case "mm":
                            unitName = "Millimeter";
                            break;
                        case "cm":
                            unitName = "Centimeter";
                            break;
                        case "in":
                            unitName = "Inch";
                            break;
                        case "pt":
                            unitName = "Point";
                            break;
                        default:
                            unitName = "Pixel";
                            break;
                    }
                } else {
                    unitName = "Pixel";
                }
            } else {
                unitName = "Pixel";
            }
            // Text left after stripping must be a number; otherwise Double.parseDouble throws
            // NumberFormatException, which is not caught here.
            value = Double.parseDouble(val);
            // Convert to pixel
            value = convertToPixels(value, unitName);
        }
        return value;
    }

    /**
     * Matches case-insensitively; any unrecognised name falls back to index 0, the same as
     * "Display".
     */
    static int getUnitIndex(String str) {
        int unit_index = 0;
        if (str.equalsIgnoreCase("Display")) {
            unit_index = 0;
        } else if (str.equalsIgnoreCase("Document")) {
            unit_index = 1;
        } else if (str.equalsIgnoreCase("Inch")) {
            unit_index = 2;
        } else if (str.equalsIgnoreCase("Millimeter")) {
            unit_index = 3;
        } else if (str.equalsIgnoreCase("Centimeter")) {
            unit_index = 4;
        } else if (str.equalsIgnoreCase("Pixel")) {
            unit_index = 5;
        } else if (str.equalsIgnoreCase("Point")) {
            unit_index = 6;
        } else if (str.equalsIgnoreCase("EMU")) {
            unit_index = 7;
        }
        return unit_index;
    }

    /**
     * Multiplies by pixels per unit at 96 pixels per inch: 25.4 mm, 72 pt or 914400 EMU (72 *
     * 12700) all give 96 pixels, and so does a Display value of 75.
     */
    static double convertToPixels(double value, String unit) {
        double ratio = 96;
        double[] RATIO
                = {
                    /* Display    0 */ ratio / 75
                    , /* Document   1 */ ratio / 300
                    , /* Inch       2 */ ratio
                    , /* Millimeter 3 */ ratio / 25.4
                    , /* Centimeter 4 */ ratio / 2.54
                    , /* Pixel      5 */ 1
                    , /* Point      6 */ ratio / 72
                    , /* EMU        7 */ ((ratio / 72) / 12700)
                };
        return value * RATIO[getUnitIndex(unit)];
    }
}
