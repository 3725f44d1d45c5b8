/*
 * Illegal-state exception whose messages come from its EType, which in this class is always
 * eGeneric, through toString and toLocalizedString.
 */
package sheet.core;

public class StateException extends IllegalStateException {
	public static final EType eGeneric = new EType(SheetResources.class, 1073741832);

	public static class EType extends ShortValue {
		public EType() {
		}

		public EType(Class resourceClass, int eTypeNum) {
			super(resourceClass, eTypeNum);
		}
	}

	private EType type = eGeneric;

	public String getMessage() {
		return type.toString();
	}

	public String getLocalizedMessage() {
		return type.toLocalizedString();
	}
}
