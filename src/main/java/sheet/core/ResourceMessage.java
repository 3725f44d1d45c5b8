/*
 * Resolves a message id against the resources of a class through ResourceLoader, optionally
 * filling up to three arguments and choosing the localized or plain resource set. Every path goes
 * through formatMessage, and overloads without a SharedContext use
 * SharedContext.findAvailable(true). When no class is set, or the lookup throws or returns null,
 * the result falls back to Object's class-name-and-hash text.
 */
package sheet.core;

public class ResourceMessage {
	Class resourceClass;
	int messageId;

	protected ResourceMessage() {
	}

	public ResourceMessage(Class resourceClass, int messageId) {
		this.resourceClass = resourceClass;
		this.messageId = messageId;
	}

	public String toString() {
		return toString(SharedContext.findAvailable(true));
	}

	public String toString(String[] arguments) {
		return formatMessage(SharedContext.findAvailable(true), arguments, false);
	}

	public String toString(SharedContext appInfo) {
		return formatMessage(appInfo, null, false);
	}

	private String formatMessage(SharedContext appInfo, String[] arguments, boolean isLocalized) {
		// With assertions disabled, more than three arguments reach the default case, which uses
		// only the first three.
		assert arguments == null || arguments.length < 4 : "Formatting resource strings with more than three arguments isn't supported.";
		String formattedString = null;
		if (resourceClass != null) {
			try {
				// An empty array is treated like null, and the plain string is fetched.
				if (arguments == null || arguments.length <= 0) {
					formattedString = ResourceLoader.getResources(resourceClass, appInfo, isLocalized).getString(messageId);
				} else {
					switch (arguments.length) {
						case 1:
							formattedString = ResourceLoader.getResources(resourceClass, appInfo, isLocalized).formatString(messageId, arguments[0]);
							break;
						case 2:
							formattedString = ResourceLoader.getResources(resourceClass, appInfo, isLocalized).formatString(messageId, arguments[0], arguments[1]);
							break;
						default:
							formattedString = ResourceLoader.getResources(resourceClass, appInfo, isLocalized).formatString(messageId, arguments[0], arguments[1], arguments[2]);
							break;
					}
				}
			} catch (Throwable t) {
				// With assertions disabled, the failure is swallowed and the null check below
				// supplies the fallback.
				assert false : "Unexpected exception in error message handling";
			}
		}
		if (formattedString == null) {
			formattedString = super.toString();
		}
		return formattedString;
	}

	public final String toLocalizedString() {
		return toLocalizedString(SharedContext.findAvailable(true));
	}

	public final String toLocalizedString(String[] arguments) {
		return toLocalizedString(SharedContext.findAvailable(true), arguments);
	}

	public final String toLocalizedString(SharedContext appInfo, String[] arguments) {
		return formatMessage(appInfo, arguments, true);
	}

	public String toLocalizedString(SharedContext appInfo) {
		return formatMessage(appInfo, null, true);
	}
}
