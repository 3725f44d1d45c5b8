package app.sheet;

import app.drawing.PictureImpl;
import app.drawing.ShapeImpl;
import app.image.ImageConverter;

import ooxml.opc.Relation;

import java.io.StringWriter;

/**
 * Writes a picture of a drawing part: a two-cell anchor holding the picture element, whose
 * image is related to the drawing and written as an image part.
 */
public class PictureShapeWriter extends DrawingXmlWriter
{
    static final String IMAGE_RELATION = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

    @Override
    public void Serialize(StringWriter sw, ShapeImpl shape, SheetPartWriter partWriter)
    {
        // The image is related before any XML is written, so its relation id is ready for the
        // blip's r:embed.
        String relationId = addImage((PictureImpl) shape, partWriter);
        // With editAs oneCell the picture moves with its top left cell but keeps its size.
        sw.write("<xdr:twoCellAnchor editAs=\"oneCell\">");
        writeAnchor(shape, sw, partWriter);
        sw.write("<xdr:pic>");
        sw.write("<xdr:nvPicPr>");
        writeNonVisualDrawingProperties(sw, shape, partWriter);
        // noChangeAspect keeps the aspect ratio when the picture is resized.
        sw.write("<xdr:cNvPicPr><a:picLocks noChangeAspect=\"1\"/></xdr:cNvPicPr>");
        sw.write("</xdr:nvPicPr>");
        sw.write("<xdr:blipFill>");
        sw.write("<a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:embed=\""
            + relationId + "\"/>");
        // The image is stretched to fill the whole frame.
        sw.write("<a:stretch><a:fillRect/></a:stretch>");
        sw.write("</xdr:blipFill>");
        sw.write("<xdr:spPr><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></xdr:spPr>");
        sw.write("</xdr:pic>");
        sw.write("<xdr:clientData/>");
        sw.write("</xdr:twoCellAnchor>");
    }

    /**
     * Relates a new image part to the drawing being written and keeps the picture for it; the
     * part is written with the drawing's other parts.
     *
     * @return the relation id
     */
    static String addImage(PictureImpl picture, SheetPartWriter partWriter)
    {
        // The part name follows the image type the converter reports, and the leading slash makes
        // it absolute in the package.
        String target = "/" + partWriter.GeneratePicturesName(new ImageConverter(picture).getImageType());
        String relationId = partWriter.drawingRelations.Add(new Relation(target, IMAGE_RELATION));
        // The picture is kept by its relation id so that its bytes can be written later as the
        // image part.
        partWriter.shapeImages.put(relationId, picture);
        return relationId;
    }
}
