/*
 * Turns the color child of a DrawingML element into a 24-bit RGB integer. readColor walks the
 * parent's children and takes the first one it recognises as a color. It builds a MutableColor
 * from that child's base value, then applies a TransformModel built from the child's own modifier
 * children. Scheme names resolve through the alias table and the StyleReader's theme, while preset
 * and system names resolve through static tables. Numbers that fail to parse fall back to fixed
 * defaults.
 */
package color;

import app.sheet.StyleReader;
import app.sheet.ThemeModel;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the DrawingML color given by the first color child of an element (srgbClr, scrgbClr,
 * hslClr, sysClr, schemeClr or prstClr) with its modifiers (tint, shade, lumMod, lumOff, satMod,
 * ...), as a 0xRRGGBB value. Scheme colors come from the theme of the reader's workbook.
 */
public class DrawingColorReader
{
	/**
	 * A name's position in this array is the index passed to getThemeColor; positions 1 (dk1) and
	 * 3 (dk2) also decide the black fallback in schemeColor.
	 */
	private static final String[] schemeNames = {
		"lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3", "accent4", "accent5", "accent6",
		"hlink", "folHlink"
	};
	private static final String[][] schemeAliases = {
		{ "bg1", "lt1" }, { "tx1", "dk1" }, { "bg2", "lt2" }, { "tx2", "dk2" }, { "phClr", "accent1" }
	};
	private static final String[][] presetColors = {
		{ "black", "000000" }, { "white", "FFFFFF" }, { "red", "FF0000" }, { "green", "008000" },
		{ "lime", "00FF00" }, { "blue", "0000FF" }, { "yellow", "FFFF00" }, { "cyan", "00FFFF" },
		{ "magenta", "FF00FF" }, { "gray", "808080" }, { "grey", "808080" }, { "silver", "C0C0C0" },
		{ "maroon", "800000" }, { "navy", "000080" }, { "olive", "808000" }, { "purple", "800080" },
		{ "teal", "008080" }, { "orange", "FFA500" }
	};
	// Windows system colors by name, used when sysClr has no lastClr
	private static final String[][] systemColors = {
		{ "windowText", "000000" }, { "window", "FFFFFF" }, { "btnFace", "F0F0F0" },
		{ "btnText", "000000" }, { "highlight", "3399FF" }, { "highlightText", "FFFFFF" }
	};

	private final StyleReader director;

	public DrawingColorReader(StyleReader director)
	{
		this.director = director;
	}

	/**
	 * Strips any prefix from the node name when the node has no namespace-aware local name, so
	 * "a:srgbClr" matches "srgbClr".
	 */
	private static String localName(Node n)
	{
		String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	/**
	 * The key is matched ignoring case, and the first matching row wins. It returns null when no
	 * row matches, and hex then turns that null into its default.
	 */
	private static String lookup(String[][] table, String key)
	{
		for (String[] row : table)
			if (row[0].equalsIgnoreCase(key))
				return row[1];
		return null;
	}

	private static int hex(String s, int def)
	{
		try
		{
			// The parsed value is masked to 24 bits, so any alpha or higher digits are dropped.
			return s == null ? def : Integer.parseInt(s.trim(), 16) & 0xFFFFFF;
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/** Thousandths of a percent, as DrawingML writes fractions: 50000 is one half. */
	private static double fraction(Element e)
	{
		try
		{
			// For example, a val of 75000 gives 0.75; a val that fails to parse gives 1.
			return Integer.parseInt(e.getAttribute("val").trim()) / 100000.0;
		}
		catch (NumberFormatException ex)
		{
			return 1;
		}
	}

	private int schemeColor(String name)
	{
		// Alias names such as tx2 are first mapped to their real name, here dk2.
		String real = lookup(schemeAliases, name);
		if (real != null)
			name = real;
		int index = -1;
		for (int i = 0; i < schemeNames.length; i++)
			if (schemeNames[i].equals(name))
				index = i;
		ThemeModel theme = director != null ? director.getTheme() : null;
		// With no theme, dark names give black and every other name gives white, including unknown
		// names (index -1). For example, "tx2" becomes dk2 at index 3, so the result is black.
		if (theme == null || index < 0)
			return index == 1 || index == 3 ? 0x000000 : 0xFFFFFF;
		return theme.getThemeColor(index).getRGB() & 0xFFFFFF;
	}

	/** The color of the first color child of parent; black when there is none. */
	public int readColor(Element parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Text and other non-element nodes are skipped. Unrecognised elements hit the final
			// continue, so a later color child can still be found.
			if (!(n instanceof Element))
				continue;
			Element c = (Element) n;
			String name = localName(c);
			MutableColor color = new MutableColor();
			if ("srgbClr".equals(name))
				color.setRGB(hex(c.getAttribute("val"), 0));
			else if ("sysClr".equals(name))
				color.setRGB(hex(c.hasAttribute("lastClr") ? c.getAttribute("lastClr")
					: lookup(systemColors, c.getAttribute("val")), 0));
			else if ("schemeClr".equals(name))
				color.setRGB(schemeColor(c.getAttribute("val")));
			else if ("prstClr".equals(name))
				color.setRGB(hex(lookup(presetColors, c.getAttribute("val")), 0));
			else if ("scrgbClr".equals(name))
				color.setRGB(percent(c, "r"), percent(c, "g"), percent(c, "b"));
			else if ("hslClr".equals(name))
				color.setHSL(number(c, "hue") / 60000.0, percent(c, "sat"), percent(c, "lum"));
			else
				continue;
			// Modifiers are read from the chosen color child itself, not from the parent.
			color.transform(modifiers(c));
			return color.getRGBA() & 0xFFFFFF;
		}
		return 0;
	}

	private static double percent(Element e, String attr)
	{
		// Clamped to 0..1: 50000 gives 0.5, and 120000 gives 1.
		return Math.max(0, Math.min(1, number(e, attr) / 100000.0));
	}

	private static double number(Element e, String attr)
	{
		try
		{
			// Used for the hue, which readColor divides by 60000; 7200000 gives 120.
			return Double.parseDouble(e.getAttribute(attr).trim());
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}

	private static TransformModel modifiers(Element color)
	{
		TransformModel model = new TransformModel();
		// Modifiers are added in document order, and unknown elements are ignored. comp, inv and
		// gray carry no value, so the fraction read for them goes unused.
		for (Node n = color.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
				continue;
			Element m = (Element) n;
			String name = localName(m);
			double v = fraction(m);
			if ("tint".equals(name))
				model.add(ColorOperation.TINT, v);
			else if ("shade".equals(name))
				model.add(ColorOperation.SHADE, v);
			else if ("lumMod".equals(name))
				model.add(ColorOperation.LUMINANCE_MODULATION, v);
			else if ("lumOff".equals(name))
				model.add(ColorOperation.LUMINANCE_OFFSET, v);
			else if ("satMod".equals(name))
				model.add(ColorOperation.SATURATION_MODULATION, v);
			else if ("satOff".equals(name))
				model.add(ColorOperation.SATURATION_OFFSET, v);
			else if ("comp".equals(name))
				model.add(ColorOperation.COMPLEMENT);
			else if ("inv".equals(name))
				model.add(ColorOperation.INVERSE);
			else if ("gray".equals(name))
				model.add(ColorOperation.GRAYSCALE);
		}
		return model;
	}
}
