package app.image;

import javax.imageio.ImageIO;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Encodes a DecodedImage as a PNG file.
 */
public class PngEncoder
{
	public byte[] encode(DecodedImage image) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image.toBufferedImage(), "png", out))
			throw new IOException("No png writer");
		return out.toByteArray();
	}
}
