/*
 * Builds a combo shape from a form-control drawing element and fills it from the element's
 * attributes and children. ParseShapeType only records the sheet, and ParseShape then works on
 * that sheet: it creates the shape on a fresh drawing anchor, adds it to the drawing, stores the
 * element's serialized XML, and passes style, fill, textbox and client data to the inherited
 * parsers. parseText and parseCheckBox override the inherited handling of text and check-box data.
 */
package app.sheet;

import ooxml.opc.DomUtil;
import ooxml.opc.RelationSet;
import sheet.core.EncryptionException;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import app.drawing.ShapeImpl;

/**
 * Parses a form control shape.
 */

public class ControlShapeParser extends ObjectParserBase
{

    /**
     * constructor
     *
     */
    public ControlShapeParser()
    {
    }

    /**
     *  Parse shape type
     *
     * @param elem
     * @param oDrawing
     * @return always null
     */
    public ShapeImpl ParseShapeType(
        Element elem,
        Sheet oDrawing)
    {
        // Records the sheet that ParseShape reads later; no shape is made here.
        sheet  = oDrawing;
        return null;
    }

    /**
     *
     * @param elem
     * @param proto
     * @param relSet
     * @return always true
     */
    public boolean ParseShape(
        Element elem,
        ShapeImpl proto,
        RelationSet relSet,
        String zipFileName) throws EncryptionException
    {
        ComboShape sh = null;

        // When getSID gives -1 the shape is built on the new anchor; otherwise it is built from
        // that ID.
        int sID = getSID(elem);

        ShapeDrawing oDrawing = sheet.getDrawingImpl();

        DrawingAnchor anchor = new DrawingAnchor();


        // Checked before any shape is created or added to the drawing.
        oDrawing.getClient().checkAllowNewShapes();

        try
        {
            // create a combo shape for all form controls
            if (sID != -1)
                sh = new ComboShape(sheet, sID);
            else
                sh = new ComboShape(sheet, anchor);
        }
        catch (Exception oError)
        {
            oError.printStackTrace();
        }

        sh.setClientAnchor(anchor);
        sh.m_eControl= 11;

        sh.initProperties();

        oDrawing.addShape(sh);

        oDrawing.invalidateObjLayout();


        // Text after the first '?>' is kept, dropping the XML declaration the transformer writes
        // by default. A serialization failure is printed and parsing goes on without the stored
        // XML.
        StringWriter s = new StringWriter();

        try
        {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(new DOMSource(elem), new StreamResult(s));

            // keep the element's XML without the declaration
            sh.setOpenXMLStringBuffer(s.toString().substring(s.toString().indexOf("?>") + 2));
        }
        catch (Exception oError)
        {
            oError.printStackTrace();
        }

        // Optional attributes and children are parsed only when present, and the method returns
        // true in every case.
        if (DomUtil.hasAttribute(elem, "style"))
            parseStyle(elem, sh);

        if (DomUtil.hasAttribute(elem, "fillColor"))
            parseFillColor(elem, sh);

        Element oTextChild = DomUtil.getChildNodeByTagName(elem, "v:textbox");
        if (oTextChild != null)
            parseTextBox(oTextChild, sh);

        Element oClientData= DomUtil.getChildNodeByTagName(elem, "x:ClientData");
        if (oClientData != null)
        {
            parseClientData(oClientData, sh);
        }
        return true;
    }

    /**
     * parse text
     *
     * @param elem
     * @param proto
     */
    @Override
    protected void parseText(Element elem, ShapeImpl proto)
    {
        // Surrounding whitespace is trimmed before the text is stored.
        proto.setText(elem.getTextContent().trim());
        proto.m_ct.getMFText().setVerticalAlignment(1);

    }

    /**
     * parse check box
     *
     * @param elem
     * @param proto
     */
    @Override
    protected void parseCheckBox(Element elem, ShapeImpl proto)
    {
        ComboShape sh = (ComboShape) proto;
        CheckBoxModel oModel = (CheckBoxModel)sh.getModel();
        // 3D shading starts on and is turned off only by the presence of x:NoThreeD, whatever its
        // content.
        oModel.setUse3dShading(true);
        Element oLinkedCell = DomUtil.getChildNodeByTagName(elem, "x:FmlaLink");
        // The text of x:FmlaLink becomes the cell link.
        if (oLinkedCell != null)
            sh.setCellLink(DomUtil.getValue(oLinkedCell), false);
        Element oCheckedState = DomUtil.getChildNodeByTagName(elem, "x:Checked");
        if (oCheckedState != null)
            oModel.setCheckState((byte)DomUtil.getValueAsDouble(oCheckedState));
        Element oThreeD = DomUtil.getChildNodeByTagName(elem, "x:NoThreeD");
        if (oThreeD != null)
            oModel.setUse3dShading(false);
   }


}
