package app.image;

import javax.imageio.ImageIO;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Encodes a DecodedImage as a PNG file.
 */
public class PngEncoder
{
	/**
	 * The image is written to memory, where no write fails; a runtime without a PNG writer is an
	 * error of the installation.
	 */
	public byte[] encode(DecodedImage image)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(image.toBufferedImage(), "png", out))
				throw new IllegalStateException("No png writer");
		}
		catch (IOException e) {
			// Rethrown unchecked, so encode declares no checked exception.
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
