/*
 * Supplies localized worksheet function names: getResourceData turns a resource id into an index
 * into the strings table, and getResources finds the instance for a UI locale. It tries the shared
 * context's cache first, then a process-wide table of instances looked up by locale, and creates
 * an instance only when neither holds one. A created instance is stored in both caches, so later
 * calls for the same locale get the same object.
 */
package formula;

import sheet.core.LocaleTypeKey;
import sheet.core.LocaleUtils;
import sheet.core.ObjectTable;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;

/**
 * Localized names of the worksheet functions, by resource id from 1073741824.
 */
public class LocalizedStrings extends ResourceLoader implements ResourceLoader.UIClassGroup {
	protected static final String resourceKeys[] = {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "",
	};

	private static final String strings[] = {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "",
	};
	/**
	 * Id of this resource class, passed to the base constructor and used as the key when asking
	 * the shared context for its cached instance.
	 */
	private static int stringsInstanceId = allocateId();

	// Table for localizedResources for each language we use
	private static ObjectTable localeTable = new ObjectTable(4);

	public String getResourceData(int id) {
		// A negative index from mapToLocal yields null rather than an array lookup.
		int idx = mapToLocal(id, 1073741824);
		return idx >= 0 ? strings[idx] : null;
	}

	public LocalizedStrings() {
		super(stringsInstanceId);
	}

	public static LocalizedStrings getResources(SharedContext sct) {
		// A null context gives locale 0, which the overload below replaces by the default locale.
		return getResources(sct, sct != null ? sct.getUILocale() : 0);
	}

	public static LocalizedStrings getResources(SharedContext sct, int lcidUI) {
		if (lcidUI == 0) lcidUI = LocaleUtils.getDefault();
		// The shared context's own cache is tried first; without a context this step is skipped
		// and only the process-wide table is used.
		LocaleTypeKey ret = sct != null ? sct.getLocaleObj(stringsInstanceId, 0, lcidUI) : null;
		if (ret == null) {
			LocalizedStrings res;
			// Holding the lock on localeTable makes the check and the add one step, so two threads
			// asking for the same locale cannot both create and store an instance.
			synchronized (localeTable) {
				LocaleTypeKey cached = localeTable.get(0, lcidUI);
				if (cached == null) {
					try {
						res = (LocalizedStrings) uiGroup.createLocalizedInstance(LocalizedStrings.class, lcidUI);
					} catch (Throwable t) {
						// Any failure to create the localized subclass, errors included, falls
						// back to a base instance, so a missing localization still yields an
						// object to read names from.
						res = new LocalizedStrings();
					}
					// The locale is recorded on the instance before it is stored, so the stored
					// object carries the locale it was looked up by.
					res.m_lcidUI = lcidUI;
					localeTable.add(res);
				}
				else res = (LocalizedStrings) cached;
			}
			// Registering with the context outside the lock lets the next call with this context
			// return at the first lookup.
			if (sct != null) sct.addLocaleObj(res);
			return res;
		}
		return (LocalizedStrings) ret;
	}
}
