/*
 * Registers each legacy drawing shape type under "75" in the part writer's shape type map, and
 * turns a shape with a v:imagedata element into a picture object on the sheet. ParseShape follows
 * the image's relation id (o:relid, else r:id) to a part under xl/drawings/, reads its bytes, adds
 * a graphic object holding them, names it from a non-empty o:title and places it through the
 * x:ClientData anchor. When the image data, the relations, the relation, the part or its reading
 * is missing or fails, it returns without adding an object.
 */
package app.sheet;

import app.drawing.ShapeImpl;

import ooxml.opc.DomUtil;
import ooxml.opc.Package;
import ooxml.opc.Relation;

import sheet.core.SheetException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Reads the pictures of a legacy drawing (shape type spt 75): the image the v:imagedata element
 * refers to, placed at the anchor of the shape's ClientData.
 */
public class PictureShapeParser extends ObjectParserBase
{
    public void ParseShapeType(Element shapeType, Sheet sheet, SheetPartWriter partWriter)
    {
        this.sheet = sheet;
        String id = DomUtil.getAttribute(shapeType, "id");
        if (id != null)
            partWriter.shapeTypeMap.put(id, "75");
    }

    public void ParseShape(Package pack, Element shape, Sheet sheet, Hashtable relations) throws SheetException
    {
        this.sheet = sheet;
        Element imageData = DomUtil.getChildNodeByTagName(shape, "v:imagedata");
        if (imageData == null || relations == null)
            return;
        String relId = DomUtil.getAttribute(imageData, "o:relid");
        if (relId == null)
            relId = DomUtil.getAttribute(imageData, "r:id");
        Relation relation = relId != null ? (Relation) relations.get(relId) : null;
        if (relation == null)
            return;
        byte[] image;
        try
        {
            // The relation target is resolved against the drawings folder, and the leading slash
            // makes it an absolute part name for the package.
            image = readPart(pack, "/" + StyleReader.CombinePath("xl/drawings/", relation.getTarget()));
        }
        catch (IOException e)
        {
            return;
        }
        if (image == null)
            return;
        // Created at 0,0 to 1,1; parseClientData then sets its anchor when the ClientData holds an
        // x:Anchor with eight readable numbers.
        ShapeObject object = sheet.addGRObject((short) 7, 0d, 0d, 1d, 1d);
        object.setImage(image);
        ShapeImpl picture = object.getShapeImpl();
        String title = DomUtil.getAttribute(imageData, "o:title");
        if (title != null && title.length() > 0)
            picture.setName(title);
        parseClientData(DomUtil.getChildNodeByTagName(shape, "x:ClientData"), picture);
    }

    private static byte[] readPart(Package pack, String partName) throws IOException
    {
        InputStream is = pack.GetPart(partName);
        if (is == null)
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Copies in chunks of up to 8192 bytes until read returns 0 or -1.
        while ((n = is.read(buffer)) > 0)
            bytes.write(buffer, 0, n);
        is.close();
        return bytes.toByteArray();
    }
}
