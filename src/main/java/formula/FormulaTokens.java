package formula;

/**
 * Helpers for token codes, whose bits masked by 0x60 encode the operand class.
 */
public class FormulaTokens extends HitResult {
	final static byte OPERAND_TYPES[] = { -1, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 10, 4, 1,
			1, 2, 8, 7, 2, 3, 4, 4, 8, 6, 6, 6, 2, 4, 8, 4, 8, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 10, 6, 10 };

	final static byte EXTRA_TYPES[] = { 4, 4, 4, 13, 13, 4, 4, 4, 4, -1, 1 };

	/**
	 * @return the operand class bits of the token
	 */

	public final static short getOperandType(short token) {

		return (short)(token & 0x60);
	}

	public final static boolean isValueOperand(short token) {

		// Class 0x40 is the value operand class.
		return (token & 0x60) == 64;
	}

	/**
	 * Replaces any operand class of the token with the reference class;
	 * tokens without an operand class are returned unchanged.
	 */

	static final short toReferenceType(short token) {

		return (token & 0x60) != 0 ? (short)((token & ~0x60) | 0x20)
				: token;
	}
}
