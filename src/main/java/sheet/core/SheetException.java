package sheet.core;

/**
 * A <code>SheetException</code> is a specific error or exceptional situation
 * following an incorrect operation; it is translatable, if it contains an
 * <code>EType</code> instance.
 */
public class SheetException extends Exception {

	/**
	 * EType representing an application generic error.
	 */
	public static final EType eGeneric = new EType(SheetResources.class, 1073741835);
	private final String[] messageArgs;

	/**
	 * Maps an error code to a resource id: code n uses messageIds[n], so codes must be 0 to 100 or
	 * the lookup throws.
	 */
	private static final int[] messageIds = new int[]{
		1073741834, 1073741835, 1073741836, 1073741837, 1073741838,
		1073741839, 1073741840, 1073741841, 1073741842, 1073741843,
		1073741844, 1073741845, 1073741846, 1073741847, 1073741848,
		1073741849, 1073741850, 1073741851, 1073741852, 1073741853,
		1073741854, 1073741855, 1073741856, 1073741857, 1073741858,
		1073741859, 1073741860, 1073741861, 1073741862, 1073741863,
		1073741864, 1073741865, 1073741866, 1073741867, 1073741868,
		1073741869, 1073741870, 1073741871, 1073741872, 1073741873,
		1073741874, 1073741875, 1073741876, 1073741877, 1073741878,
		1073741879, 1073741880, 1073741881, 1073741882, 1073741883,
		1073741884, 1073741885, 1073741886, 1073741887, 1073741888,
		1073741889, 1073741890, 1073741891, 1073741892, 1073741893,
		1073741894, 1073741895, 1073741896, 1073741897, 1073741898,
		1073741899, 1073741900, 1073741901, 1073741902, 1073741903,
		1073741904, 1073741905, 1073741906, 1073741907, 1073741908,
		1073741909, 1073741910, 1073741911, 1073741912, 1073741913,
		1073741914, 1073741915, 1073741916, 1073741917, 1073741918,
		1073741919, 1073741920, 1073741921, 1073741922, 1073741923,
		1073741924, 1073741925, 1073741926, 1073741927, 1073741928,
		1073741929, 1073741930, 1073741931, 1073741932, 1073741933,
		1073741934, 1073741935, 1073741936, 1073741937, 1073741938,
		1073741939, 1073741940
	};

	private short errorCode;

	/**
	 * Returns the error code of this <code>SheetException</code>.
	 *
	 * @return the error code
	 */
	public short getError() {
		return errorCode;
	}

	/**
	 * Returns the resource message corresponding to an error code.
	 *
	 * @param code the <code>short</code> error code whose corresponding message
	 * must be returned
	 * @param group the context whose resources are used, or <code>null</code>
	 * @param uiId the UI locale id
	 *
	 * @return the message corresponding to the input code
	 */
	public static String getMessage(final short code, final SharedContext group, final int uiId) {
		// The group may be null; uiId picks the language of the message.
		return SheetResources.getResources(group, uiId).getString(messageIds[code]);
	}

	public SheetException(final short code, final String message) {
		this(code, message, null, (Throwable) null);
	}

	public SheetException(final short code) {
		// The message comes from resources by code at construction, using the fixed UI locale id
		// 1415342.
		super(getMessage(code, null, 1415342));
		this.errorCode = code;
		type = null;
		messageArgs = null;
	}

	public SheetException(final String message) {
		// Code 1 is used as the generic code when none is given.
		this((short) 1, message);
	}

	public SheetException(final short code, final Throwable cause) {
		// cause must not be null, since its message is read at once.
		this(code, cause.getLocalizedMessage(), null, cause);
	}

	public SheetException(final short code, final String message, final Throwable cause) {
		this(code, message, null, cause);
	}

	public SheetException(final EType type) {
		this(type.getCode(), type.toString((String[]) null), null, type);
	}

	public SheetException(final Throwable cause) {
		this((short) 1, cause.getLocalizedMessage(), null, cause);
	}

	protected SheetException(final EType type, final String message, final Throwable cause) {
		this(type.getCode(), message, type, cause);
	}

	private SheetException(final short code, final String message, final EType type, final Throwable cause) {
		super(message, cause);
		this.errorCode = code;
		this.localizedMessage = message;
		this.type = type;
		this.messageArgs = null;
	}

	private SheetException(final short code, final String message, final String[] args, final EType type) {
		super(message);
		this.errorCode = code;
		this.localizedMessage = message;
		this.type = type;
		this.messageArgs = args;
	}

	private String localizedMessage = null;
	private final EType type;

	/**
	 * Returns the localized message for this <code>Exception</code>: the
	 * localized text of its <code>EType</code>, else {@link #getMessage()},
	 * else the resource message for the error code.
	 *
	 * @return the localized <code>String</code> value for this
	 * <code>Exception</code>
	 */
	public String getLocalizedMessage() {
		String message = null;
		if (type != null) {
			// Order: localized EType text, then getMessage, then resources looked up by error
			// code.
			message = type.toLocalizedString(messageArgs);
		}
		if (message == null || message.length() == 0) {
			message = getMessage();
		}
		if (message == null || message.length() == 0) {
			SharedContext group = SharedContext.findAvailable(false);
			// The context's resources are used only when it holds the lock; its UI locale is used
			// whenever a context exists.
			message = getMessage(errorCode, (group != null && group.hasLock())
				? group : null, (group != null) ? group.getUILocale() : LocaleUtils.getDefault());
		}
		return message;
	}

	/**
	 * Returns the message for this <code>Exception</code>: the text of its
	 * <code>EType</code>, else the message given at construction.
	 *
	 * @return the <code>String</code> value for this
	 * <code>Exception</code>
	 */
	public String getMessage() {
		String message = null;
		if (type != null) {
			message = type.toString(messageArgs);
		}
		if (message == null || message.length() == 0) {
			message = super.getMessage();
		}
		return message;
	}

	public EType getType() {
		return type;
	}

	/**
	 * Pairs a message resource with the short error code reported by exceptions built from it;
	 * code 1 by default.
	 */
	public static class EType extends ShortValue {

		private final short code;

		private short getCode() {
			return code;
		}

		public EType(final Class resources, final int ResourceID, final short errorCode) {
			super(resources, ResourceID);
			this.code = errorCode;
		}

		public EType(final Class resources, final int ResourceID) {
			this(resources, ResourceID, (short) 1);
		}
	}
}
