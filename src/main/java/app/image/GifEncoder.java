/*
 * Converts the image to a java.awt image and writes it as GIF bytes into memory through ImageIO.
 */
package app.image;

import javax.imageio.ImageIO;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Encodes a DecodedImage as a GIF file.
 */
public class GifEncoder
{
	public byte[] encode(DecodedImage image) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write answers false when the runtime has no GIF writer.
		if (!ImageIO.write(image.toBufferedImage(), "gif", out))
			throw new IOException("No gif writer");
		return out.toByteArray();
	}
}
