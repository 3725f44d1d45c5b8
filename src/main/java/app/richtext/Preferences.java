package app.richtext;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.Map;
import java.util.WeakHashMap;

import sheet.core.SharedContext;

/**
 * View preferences of a group: the screen resolution that text is measured and laid out at. It
 * is the resolution of the screen when there is one, else 96 dots per inch.
 */
public class Preferences
{
	public static final int kDefaultResolution = 96;

	/**
	 * Weak keys: a group's preferences are dropped once the group is no longer reachable
	 * elsewhere.
	 */
	private static final Map<SharedContext, Preferences> byGroup = new WeakHashMap<SharedContext, Preferences>();
	private static Preferences shared;

	private int screenResolutionX;
	private int screenResolutionY;

	Preferences()
	{
		int dpi = kDefaultResolution;
		// The toolkit is asked only when a display exists; a headless environment keeps 96 dots
		// per inch.
		if (!GraphicsEnvironment.isHeadless())
		{
			try
			{
				// A HeadlessException thrown here leaves dpi at 96, so the constructor never fails
				// for want of a screen.
				dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			}
			catch (java.awt.HeadlessException e)
			{
			}
		}
		// The toolkit gives one resolution, so both axes always hold the same value.
		screenResolutionX = screenResolutionY = dpi;
	}

	/**
	 * The preferences of a group, made on first use; a null group shares one set.
	 */
	public static synchronized Preferences getPreferences(SharedContext group)
	{
		// A null group always gets the one shared instance; map access is guarded by the class
		// lock.
		if (group == null)
		{
			if (shared == null)
				shared = new Preferences();
			return shared;
		}
		Preferences p = byGroup.get(group);
		if (p == null)
			byGroup.put(group, p = new Preferences());
		return p;
	}

	public int getScreenResolutionX()
	{
		return screenResolutionX;
	}

	public int getScreenResolutionY()
	{
		return screenResolutionY;
	}

}
