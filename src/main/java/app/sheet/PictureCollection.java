/*
 * Keeps the pictures made for one sheet in creation order. SetPicture builds each on the sheet's
 * drawing with a fresh anchor, sets name and image bytes, turns EMF on when the embed flag is set,
 * then appends and returns it.
 */
package app.sheet;

import app.drawing.PictureImpl;
import java.util.ArrayList;

public class PictureCollection
{
    Sheet owner;
    ArrayList pictures = new ArrayList ();
    public PictureCollection(Sheet owner)
    {
        this.owner = owner;
    }
    public int getSize()
    {
        return pictures.size();
    }
    public PictureImpl SetPicture(String name, byte[] pixels, int fillStyle, boolean fEmbed)
    {
        PictureImpl picture = new PictureImpl (owner.getDrawingImpl(), new DrawingAnchor());
        picture.setName(name);
        picture.setImageData(pixels);
        if (fEmbed)
            picture.setEmf(true);
        pictures.add(picture);
        return picture;
    }
    public PictureImpl get (int index)
    {
        // An index outside 0..getSize()-1 makes the list throw.
        return (PictureImpl)pictures.get(index);
    }
}
