package app.sheet;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The color scheme of a workbook theme. Theme color indices follow the cell formats: 0 light 1,
 * 1 dark 1, 2 light 2, 3 dark 2, 4 to 9 accent 1 to 6, 10 hyperlink, 11 followed hyperlink; the
 * scheme itself lists dark before light.
 */
public class ThemeModel {

	/** The scheme's element names in theme color index order. */
	private static final String[] slotNames = {
		"lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3", "accent4", "accent5", "accent6",
		"hlink", "folHlink"
	};

	/** The colors of the default office theme, used until a theme is loaded. */
	private static final int[] defaultColors = {
		0xFFFFFF, 0x000000, 0xEEECE1, 0x1F497D, 0x4F81BD, 0xC0504D, 0x9BBB59, 0x8064A2, 0x4BACC6,
		0xF79646, 0x0000FF, 0x800080
	};

	/**
	 * Cloned so that loading a theme never changes the shared defaults seen by other instances.
	 */
	private final int[] colors = defaultColors.clone();

	/**
	 * Reads the color scheme from the root element of a theme part; a slot the part does not give
	 * keeps its default.
	 */
	public void load(Element theme) {
		Element scheme = findElement(theme, "clrScheme");
		if (scheme == null)
			return;
		for (int i = 0; i < slotNames.length; i++) {
			Element slot = findElement(scheme, slotNames[i]);
			if (slot == null)
				continue;
			for (Node n = slot.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				Element c = (Element) n;
				String name = localName(c);
				String rgb = null;
				if ("srgbClr".equals(name))
					rgb = c.getAttribute("val");
				else if ("sysClr".equals(name))
					rgb = c.getAttribute("lastClr");
				// Only a six-digit hex value replaces the slot, e.g. "1F497D" gives 0x1F497D; any
				// other length keeps the default.
				if (rgb != null && rgb.length() == 6) {
					try {
						colors[i] = Integer.parseInt(rgb, 16);
					} catch (NumberFormatException e) {
						// a malformed value keeps the default
					}
				}
				// Only the first child element of a slot is read, even when it is neither srgbClr
				// nor sysClr.
				break;
			}
		}
	}

	/**
	 * The color of a theme color index; black for an index outside the scheme.
	 */
	public Color getThemeColor(int index) {
		if (index < 0 || index >= colors.length)
			return Color.BLACK;
		return new Color(colors[index]);
	}

	/**
	 * The byte widens with its sign, so a negative index stays out of range and gives black.
	 */
	public Color getThemeColor(byte index) {
		return getThemeColor((int) index);
	}

	/** The first element below root, at any depth, with the given local name. */
	private static Element findElement(Element root, String name) {
		// Depth-first in document order, so a match nested in an earlier sibling wins over a later
		// direct child.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				if (name.equals(localName(e)))
					return e;
				Element found = findElement(e, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static String localName(Element e) {
		// Falls back to the node name when there is no local name, then drops any prefix, e.g.
		// "a:srgbClr" gives "srgbClr".
		String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}
}
