package app.sheet;

import app.drawing.PictureImpl;
import app.drawing.ShapeImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.imageio.ImageIO;

/**
 * Writes a picture of the header or footer as a VML picture shape whose image is related to the
 * VML part. The shape's id is the picture's name, the header or footer section it stands in.
 */
public class VmlPictureWriter extends ShapeAnchorSerializer
{
    @Override
    public void SerializeShapeType(StringWriter sw)
    {
        // The shape type is written once per buffer; every picture refers to it by this id, so a
        // second definition is skipped.
        if (sw.getBuffer().indexOf("id=\"_x0000_t75\"") >= 0)
            return;
        sw.write("<v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\""
            + " path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\">");
        sw.write("<v:stroke joinstyle=\"miter\"/>");
        sw.write("<v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>");
        sw.write("<o:lock v:ext=\"edit\" aspectratio=\"t\"/>");
        sw.write("</v:shapetype>");
    }

    @Override
    public void Serialize(StringWriter sw, ShapeImpl shape, SheetPartWriter partWriter)
    {
        PictureImpl picture = (PictureImpl) shape;
        // The image is added to the part's relations first because imagedata below refers to the
        // relation id it returns.
        String relationId = PictureShapeWriter.addImage(picture, partWriter);
        String name = picture.getName();
        // Width and height stay 0 when there is no image data or it cannot be decoded.
        double width = 0, height = 0;
        byte[] data = picture.getImage();
        if (data != null)
        {
            try
            {
                // e.g. an image of 200 by 100 pixels gives 150pt by 75pt.
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                if (image != null)
                {
                    // pixels at 96 dpi to points
                    width = image.getWidth() * 0.75;
                    height = image.getHeight() * 0.75;
                }
            }
            catch (IOException e)
            {
                // a picture that cannot be decoded keeps no size
            }
        }
        // The name is escaped because it goes into attribute values; o:spid is built from the
        // picture id.
        sw.write("<v:shape id=\"" + XmlUtil.encodeXML(name) + "\" o:spid=\"_x0000_s" + picture.getID()
            + "\" type=\"#_x0000_t75\" style=\"position:absolute;margin-left:0;margin-top:0;width:" + width
            + "pt;height:" + height + "pt;z-index:1\">");
        sw.write("<v:imagedata o:relid=\"" + relationId + "\" o:title=\"" + XmlUtil.encodeXML(name) + "\"/>");
        sw.write("<o:lock v:ext=\"edit\" rotation=\"t\"/>");
        sw.write("</v:shape>");
    }
}
