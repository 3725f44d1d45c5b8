package sheet.core;

public class XmlEscaper {

	// Escape a string by replacing characters that aren't valid in XML. If there
	// are no escaped characters, the passed in string is returned
	public static String escapeString(String src, boolean isUppercase) {
		if (src == null) return null;
		int ii = findFirstUnsafe(src);
		return ii < 0 ? src : escapeFrom(src, ii, isUppercase);
	}

	// Unescape the contents of a MutableText in place
	public void unescapeCharBuffer(MutableText src) {
		// Not static, unlike the other entry points.
		if (src == null) return;
		int ii = findEscapeStart(src);
		if (ii >= 0) {
			src.init(unescapeSTXChars(src, ii));
		}
	}

	// Unescape a String that has escaped characters
	public static String unescapeString(String src) {
		if (src == null) return null;
		int ii = findEscapeStart(src);
		return ii < 0 ? src : unescapeSTXChars(src, ii);
	}

	// Return the first index of a position that should be escaped
	private static int findFirstUnsafe(CharSequence val) {
		int len = val.length();

		// find the first unsafe character
		int ii = 0;
		int pos = -1;
		for (; ii < len; ++ii) {
			// Literal _xhhhh_ text gets escaped as well, so unescaping returns the original. A
			// lone CR is escaped, while a CRLF pair is kept.
			if (isEscapeAt(val, ii) || isLoneCarriageReturn(val, ii)) {
				pos = ii;
				break;
			} else {
				char ch = val.charAt(ii);
				// Check the character for validity as an XML character.
				if (!isXmlChar(ch)) {
					// A valid surrogate pair passes through, while an unpaired surrogate is
					// escaped.
					if (ii < len - 1 && Character.isHighSurrogate(ch)) {
						char low = val.charAt(ii + 1);
						if (Character.isLowSurrogate(low)) {
							// Advance index beyond the low surrogate
							++ii;
						} else {
							pos = ii;
							break;
						}
					} else {
						pos = ii;
						break;
					}
				}
			}
		}

		return pos;
	}

	// Return a String with escaped characters, given a known first index of a character that
	// needs to be escaped
	private static String escapeFrom(CharSequence val, int pos, boolean isUppercase) {
		// The extra 20 chars leave room for a few escapes before the builder grows.
		StringBuilder buf = new StringBuilder(val.length() + 20);
		int len = val.length();
		int last = pos;

		buf.append(val, 0, last);

		// loop and encode incrementally, from starting point
		for (int ii = last; ii < len; ++ii) {
			char ch = val.charAt(ii);
			if (isEscapeAt(val, ii) || isLoneCarriageReturn(val, ii)) {
				appendEscape(buf, ch, isUppercase);
			} else {
				// Check the character for validity as an XML character.
				if (isXmlChar(ch)) {
					buf.append(ch);
				} else {
					if (ii < len - 1 && Character.isHighSurrogate(ch)) {
						char low = val.charAt(ii + 1);
						if (!Character.isLowSurrogate(low)) {
							appendEscape(buf, ch, isUppercase);
						} else {
							buf.append(ch);
							++ii;
							buf.append(val.charAt(ii));
						}
					} else {
						appendEscape(buf, ch, isUppercase);
					}
				}
			}
		}

		return buf.toString();
	}

	// Unescape a String
	public static String unescapeSTXChars(CharSequence val, int ii) {
		StringBuilder buf = new StringBuilder(val.length());
		int len = val.length();
		int last = ii;

		buf.append(val, 0, last);

		// loop and decode incrementally, from starting point
		for (ii = last; ii < len; ii = ii + 1) {
			if (isEscapeAt(val, ii)) {
				// unescape char
				buf.append(decodeEscape(val, ii));
				// Skips the rest of the 7-char _xhhhh_ sequence, since the loop adds one more.
				ii += "_x0000_".length() - 1;
			} else {
				buf.append(val.charAt(ii));
			}
		}
		return buf.toString();
	}

	// Return the position of the first escaped character (_xhhhh_) in the string value
	private static int findEscapeStart(CharSequence val) {
		int len = val.length();
		for (int ii = 0; ii < len; ii++) {
			if (isEscapeAt(val, ii)) {
				return ii;
			}
		}

		return -1;
	}

	//////////////////////////////////////////////////////////////////////////////
	// helper methods
	//////////////////////////////////////////////////////////////////////////////

	private static void appendEscape(StringBuilder buf, char ch, boolean isUppercase) {
		String escaped = isUppercase ? Integer.toHexString(ch).toUpperCase() : Integer.toHexString(ch);
		// Pads to four hex digits. For example, 0x9 becomes _x0009_.
		int padLen = 4 - escaped.length(); // need to pad to 4 places!
		buf.append("_x");
		for (int ii = 0; ii < padLen; ++ii) buf.append('0');
		buf.append(escaped);
		buf.append('_');
	}

	/**
	 * These are the XML 1.0 Char ranges for a single UTF-16 unit, so surrogates fail and are
	 * handled by the callers.
	 */
	private static boolean isXmlChar(char ch) {
		return (ch >= 0x00020 && ch <= 0x0D7FF) ||
			(ch == 0x00009 || ch == 0x0000A || ch == 0x0000D) ||
			(ch >= 0x0E000 && ch <= 0x0FFFD);
	}

	private static boolean isLoneCarriageReturn(CharSequence val, int pos) {
		if (pos < 0 || pos >= val.length())
			throw new AssertionError("Program error; position out of range");
		boolean retVal;
		// We don't want to escape CARRIAGE RETURN when it's part of a pair
		if (val.charAt(pos) == '\r') {
			retVal = true;
			if (pos + 1 < val.length() && val.charAt(pos + 1) == '\n') {
				retVal = false;
			}
		} else {
			retVal = false;
		}
		return retVal;
	}

	private static boolean isEscapeAt(CharSequence val, int pos) {
		boolean retVal = false;

		// we cannot escape the escaped sequence... here's how to make sure we don't
		// do any checks again array out of bounds exceptions
		if (val.length() >= pos + "_x0000_".length() &&
			val.charAt(pos) == '_' &&
			val.charAt(pos + 1) == 'x' &&
			Character.digit(val.charAt(pos + 2), 16) != -1 &&
			Character.digit(val.charAt(pos + 3), 16) != -1 &&
			Character.digit(val.charAt(pos + 4), 16) != -1 &&
			Character.digit(val.charAt(pos + 5), 16) != -1 &&
			val.charAt(pos + 6) == '_') {
			retVal = true;
		}

		return retVal;
	}

	private static char decodeEscape(CharSequence val, int pos) {
		if (!isEscapeAt(val, pos)) {
			throw new AssertionError();
		}
		String escaped = val.subSequence(pos + "_x".length(), pos + "_x0000".length()).toString();
		return (char) Integer.parseInt(escaped, 16);
	}
}
