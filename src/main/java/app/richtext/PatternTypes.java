package app.richtext;

/**
 * Ranges of the fill pattern codes beyond the cell patterns: 51 to 64 are two-colour gradients,
 * 65 to 88 the preset textures, and 89 a texture named by a picture file.
 */
public final class PatternTypes
{
	public static final short kFirstGradient = 51;
	public static final short kLastGradient = 64;
	public static final short kFirstTexture = 65;
	public static final short kLastTexture = 88;
	public static final short kNamedTexture = 89;

	private PatternTypes()
	{
	}

	public static boolean isGradient(short type)
	{
		// Inclusive, so 51 and 64 are both gradients: 14 codes in all.
		return type >= kFirstGradient && type <= kLastGradient;
	}

	public static boolean isStandardTexture(short type)
	{
		// 65 to 88 inclusive, 24 textures; 89 is tested apart by isNamedTexture.
		return type >= kFirstTexture && type <= kLastTexture;
	}

	public static boolean isNamedTexture(short type)
	{
		return type == kNamedTexture;
	}
}
