/*
 * Provides the drawing string resources as one shared instance per UI locale. getResources looks
 * first in the SharedContext, then in a static cache under a lock; on a miss it creates a
 * localized instance, falling back to the plain constructor on any Throwable. It then caches the
 * instance and registers it with the context, so later lookups take the fast path.
 */
package app.drawing;

import sheet.core.LocaleTypeKey;
import sheet.core.LocaleUtils;
import sheet.core.ObjectTable;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;

public class DrawingResources extends ResourceLoader implements ResourceLoader.UIClassGroup {
	protected final static String[] resourceKeys = {
		"rscInsertAutoShape",
		"rscInsertControl",
		"",
		"rscPaste",
		"rscClear",
		"rscMoveObject",
		"rscResizeObject",
		"rscRotateObject",
		"rscFormatObject",
		"rscObjectNotVisible",
		"rscTooManyObjects",
		"rscNotSupportedByObject",
		"rscNotSupportedByShapeRange",
		"rscNotSupportedByGroupedShape",
		"rscRegroupUnavailable",
		"rscObject",
		"rscPicture",
		"rscAutoShape",
		"rscTextBox"
	};
	protected final static String[] empty = new String[0];

	private final static String[] localeData = {"", "",
		"", "", "", "",
		"", "", "",
		"",
		"", "",
		"",
		"",
		"", "", "",
		"", ""};
	private static int resourceType = featureGroup();
	private static ObjectTable cache = new ObjectTable(4);

	@Override
	public String getResourceData(int key) {
		// The key is mapped through mapToLocal with base 1<<30; a negative index means the key is
		// not local, and null is returned.
		int index = mapToLocal(key, 1<<30);
		return index >= 0 ? localeData[index] : null;
	}
	public DrawingResources() {
		super(DrawingResources.resourceType);
	}

	public static DrawingResources getResources(SharedContext sc) {
		// With a null context the locale passed on is 0, which the overload below replaces with
		// the default locale.
		return getResources(sc, (sc != null) ? sc.getUILocale() : 0);
	}
	public static DrawingResources getResources(SharedContext sc, int lcidUI) {
		if (lcidUI == 0)
			lcidUI = LocaleUtils.getDefault();
		DrawingResources res = null;
		LocaleTypeKey o = (sc != null) ? sc.getLocaleObj(DrawingResources.resourceType, 0, lcidUI) : null;
		if (o == null) {
			// Locking on the cache keeps two threads from both creating and adding an instance for
			// the same locale.
			synchronized (cache) {
				o = cache.get(0, lcidUI);
				if (o == null) {
					try {
						res = (DrawingResources)uiGroup.createLocalizedInstance(DrawingResources.class, lcidUI);
					} catch (Throwable ignore) {
						res = new DrawingResources();
					}
					res.m_lcidUI = lcidUI;
					cache.add(res);
				}
				else {
					res = (DrawingResources)o;
				}
			}
			// Registering the instance, whether new or cached, lets the next lookup with this
			// context succeed at the context check.
			if (sc != null)
				sc.addLocaleObj(res);
		}
		else
			res = (DrawingResources)o;
		return res;
	}
}
