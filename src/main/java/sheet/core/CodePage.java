/*
 * Converts text between MutableText and byte arrays for one numeric code page. forCodePage gets a
 * subclass instance from a LocaleUtils.ClassGroup keyed by the code page number. The concrete
 * overloads here only supply fill values ('?' for bytes, U+FFFD for chars) and forward to the
 * abstract continue methods that subclasses implement.
 */
package sheet.core;

public abstract class CodePage {

	private static LocaleUtils.ClassGroup classGroup = new LocaleUtils.ClassGroup(false, true, true, false);

	static CodePage forCodePage(short cp) {
		try {
			// If the lookup, the cast or setCodePage throws (including on a null instance), the
			// catch below returns a DefaultCodePage set to 1252, so this method never returns
			// null.
			CodePage cpi = (CodePage) classGroup.createLocalizedInstance(CodePage.class, cp);
			cpi.setCodePage(cp);
			return cpi;
		} catch (Exception e) {
			// Use default if codePage is not supported
			CodePage cpi = new DefaultCodePage();
			cpi.setCodePage((short) 1252);
			return cpi;
		}
	}

	/**
	 * Leaves the protected state fields untouched, so it behaves exactly like continueFromUnicode.
	 */
	public int fromUnicode(byte[] dst, MutableText src, int dstOffset, int maxDstLen, byte fillChar) {
		return continueFromUnicode(dst, src, dstOffset, maxDstLen, fillChar);
	}

	public abstract boolean isSupportedCodePage(short cp);

	protected int continueFromUnicode = 0;
	protected byte[] continueToUnicode = new byte[3];

	public abstract void setCodePage(short cp);

	public abstract int continueFromUnicode(byte[] dst, MutableText src, int dstOffset, int maxDstLen, byte fillChar);

	public int fromUnicode(byte[] dst, MutableText src, int dstOffset, int maxDstLen) {
		return fromUnicode(dst, src, dstOffset, maxDstLen, (byte) '?');
	}

	public int continueFromUnicode(byte[] dst, MutableText src, int dstOffset, int maxDstLen) {
		return continueFromUnicode(dst, src, dstOffset, maxDstLen, (byte) '?');
	}

	public abstract MutableText continueToUnicode(MutableText dst, byte[] src, int srcOffset, int maxSrcLen, char fillChar);

	public MutableText toUnicode(MutableText dst, byte[] src, int srcOffset, int maxSrcLen) {
		// Only this entry point zeroes the continueFromUnicode field; the continueToUnicode
		// overloads leave it as it is.
		continueFromUnicode = 0;
		return continueToUnicode(dst, src, srcOffset, maxSrcLen, (char) 0xFFFD);
	}

	public MutableText continueToUnicode(MutableText dst, byte[] src, int srcOffset, int maxSrcLen) {
		return continueToUnicode(dst, src, srcOffset, maxSrcLen, (char) 0xFFFD);
	}
}
