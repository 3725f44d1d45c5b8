/*
 * Registers one function object per entry of NAMES and runs each through a switch on its stored
 * index. Arguments sit in the evaluator's operand array from the current value's position onward,
 * and the result is written into that first operand. The complex functions go through a three-cell
 * scratch array: loadArray and complex parse text or numbers into it, the arithmetic changes its
 * cells, and formatComplex turns it back into text. When an argument cannot be converted, its
 * error is copied into the result and evaluation stops.
 */
package formula;

import sheet.core.CellGrid;
import sheet.core.CellValue;

/**
 * The engineering add-in functions: complex numbers written as text ("3+4i", "-2j"), number
 * bases, DELTA and GESTEP. Formulas name them like add-ins; making an instance registers them.
 * A complex number is handled as a one by three array: real part, imaginary part and the suffix
 * used (0 none, 1 i, 2 j).
 */
class ArrayBase
	extends FormulaFunction2
{
	/**
	 * NAMES and ARGS are indexed together: ARGS[k] holds the minimum and maximum argument counts
	 * of NAMES[k], so an entry added to one needs a partner at the same place in the other.
	 */
	private static final String[] NAMES = {
		"COMPLEX", "IMREAL", "IMAGINARY", "IMABS", "IMARGUMENT", "IMCONJUGATE", "IMSUM", "IMPRODUCT",
		"IMSUB", "IMDIV", "BIN2DEC", "OCT2DEC", "HEX2DEC", "DEC2BIN", "DEC2OCT", "DEC2HEX", "DELTA",
		"GESTEP"
	};
	private static final int[][] ARGS = {
		{ 2, 3 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 29 }, { 1, 29 },
		{ 2, 2 }, { 2, 2 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 2 }, { 1, 2 }, { 1, 2 }, { 1, 2 },
		{ 1, 2 }
	};

	private byte kind;

	ArrayBase()
	{
		// Each private constructor call registers its function through the superclass constructor;
		// the instance made by this constructor only triggers that.
		for (int k = 0; k < NAMES.length; k++)
			new ArrayBase((byte) k);
	}

	private ArrayBase(byte kind)
	{
		super(NAMES[kind], -1, true, 255, ARGS[kind][0], ARGS[kind][1], (short) -1);
		this.kind = kind;
	}

	/** The arguments start at the current value; the result replaces the first one. */
	@Override
	public void evaluate(FormulaEvaluator ev, int n)
	{
		Operand r = ev.getCurVal();
		Operand[] a = ev.m_vals;
		// i is the index of the first argument in a; further arguments follow at i + 1 and i + 2.
		int i = r.m_nVal;
		Operand scratch = new Operand(ev, ev.m_calcEngine.m_group);
		switch (kind)
		{
		case 0: // COMPLEX
		{
			if (!FunctionLibrary.num(ev, a, i, i) || !FunctionLibrary.num(ev, a, i, i + 1))
				return;
			// Without a third argument the suffix is i; the text may be "i", "j" or empty, and
			// anything else gives the value error.
			int suffix = 1;
			if (n > 2)
			{
				if (!a[i + 2].checkText(ev))
				{
					r.copy(a[i + 2]);
					return;
				}
				String s = a[i + 2].m_text.toString();
				if (s.equals("j"))
					suffix = 2;
				else if (!s.equals("i") && s.length() > 0)
				{
					r.setError(CellValue.ERROR_VALUE);
					return;
				}
			}
			// COMPLEX(3, 4, "j") fills 3, 4 and 2 here, which formatComplex writes as "3+4j".
			CellValue[] c = scratch.makeRWArray(1, 3).getRow(0);
			c[0].setValue(r.m_nNumber);
			c[1].setValue(a[i + 1].m_nNumber);
			c[2].setValue(suffix);
			formatComplex(r, scratch, ev);
			return;
		}
		case 1: case 2: case 3: case 4: case 5: // IMREAL .. IMCONJUGATE
		{
			if (!complex(ev, r, scratch))
				return;
			CellValue[] c = scratch.m_rwArray.getRow(0);
			double re = c[0].m_nNumber, im = c[1].m_nNumber;
			switch (kind)
			{
			case 1: r.setValue(re); return;
			case 2: r.setValue(im); return;
			case 3: r.setValue(Math.hypot(re, im)); return;
			case 4:
				// A zero number has no angle, so it gets error code 2 instead of an atan2 result.
				if (re == 0 && im == 0)
					r.setError((short) 2);
				else
					r.setValue(Math.atan2(im, re));
				return;
			default:
				// Only the imaginary cell is negated and the suffix cell is kept, so "3+4j"
				// becomes "3-4j".
				c[1].setValue(-im);
				formatComplex(r, scratch, ev);
				return;
			}
		}
		case 6: // IMSUM
			new SumAggregate().attach(ev, n, i);
			return;
		case 7: // IMPRODUCT
			new ProductAggregate().attach(ev, n, i);
			return;
		case 8: // IMSUB
		case 9: // IMDIV
		{
			Operand second = new Operand(ev, ev.m_calcEngine.m_group);
			if (!complex(ev, r, scratch))
				return;
			if (!complex(ev, a[i + 1], second))
			{
				r.copy(a[i + 1]);
				return;
			}
			CellValue[] x = scratch.m_rwArray.getRow(0), y = second.m_rwArray.getRow(0);
			double a1 = x[0].m_nNumber, b1 = x[1].m_nNumber, a2 = y[0].m_nNumber, b2 = y[1].m_nNumber;
			// Suffix codes are combined bitwise: none with i gives 1, while i with j gives 3,
			// which formatComplex turns into the value error.
			int flags = (int) x[2].m_nNumber | (int) y[2].m_nNumber;
			if (kind == 8)
			{
				x[0].setValue(a1 - a2);
				x[1].setValue(b1 - b2);
			}
			else
			{
				// Division multiplies by the conjugate of the divisor: (1+2i)/(3+4i) has d = 25,
				// real (3+8)/25 = 0.44 and imaginary (6-4)/25 = 0.08.
				double d = a2 * a2 + b2 * b2;
				if (d == 0)
				{
					r.setError((short) 6);
					return;
				}
				x[0].setValue((a1 * a2 + b1 * b2) / d);
				x[1].setValue((b1 * a2 - a1 * b2) / d);
			}
			x[2].setValue(flags);
			formatComplex(r, scratch, ev);
			return;
		}
		case 10: case 11: case 12: // BIN2DEC, OCT2DEC, HEX2DEC
		{
			if (!r.checkText(ev))
				return;
			int radix = kind == 10 ? 2 : kind == 11 ? 8 : 16;
			String s = r.m_text.toString().trim();
			long v;
			try
			{
				// Empty text reads as 0; a sign or a digit outside the radix makes parseLong
				// throw, giving error code 6.
				v = s.length() == 0 ? 0 : Long.parseLong(s, radix);
			}
			catch (NumberFormatException e)
			{
				r.setError((short) 6);
				return;
			}
			// More than ten digits is refused even when they parse, and v < 0 rejects text written
			// with a leading minus.
			if (s.length() > 10 || v < 0)
			{
				r.setError((short) 6);
				return;
			}
			// ten digits hold a signed number in two's complement
			int width = kind == 10 ? 10 : kind == 11 ? 30 : 40;
			// A ten-digit value with its top bit set is negative in two's complement:
			// BIN2DEC("1111111111") parses to 1023, bit 9 is set, and 1023 - 1024 gives -1.
			if (s.length() == 10 && (v >> (width - 1)) != 0)
				v -= 1L << width;
			r.setValue((double) v);
			return;
		}
		case 13: case 14: case 15: // DEC2BIN, DEC2OCT, DEC2HEX
		{
			if (!FunctionLibrary.num(ev, a, i, i))
				return;
			int places = 0;
			if (n > 1)
			{
				if (!FunctionLibrary.num(ev, a, i, i + 1))
					return;
				places = (int) a[i + 1].m_nNumber;
				if (places < 1 || places > 10)
				{
					r.setError((short) 6);
					return;
				}
			}
			int radix = kind == 13 ? 2 : kind == 14 ? 8 : 16;
			int width = kind == 13 ? 10 : kind == 14 ? 30 : 40;
			long v = (long) Math.floor(r.m_nNumber);
			// The accepted range is one width of two's complement: -512 to 511 for DEC2BIN.
			if (v < -(1L << (width - 1)) || v >= (1L << (width - 1)))
			{
				r.setError((short) 6);
				return;
			}
			// Negative numbers are shown in two's complement over the full width and ignore
			// places: DEC2BIN(-1) is 1024 - 1 = 1023, written "1111111111".
			String s = Long.toString(v < 0 ? v + (1L << width) : v, radix).toUpperCase();
			if (v >= 0 && places > 0)
			{
				if (s.length() > places)
				{
					r.setError((short) 6);
					return;
				}
				while (s.length() < places)
					s = "0" + s;
			}
			r.setText(s);
			return;
		}
		default: // DELTA, GESTEP
		{
			if (!FunctionLibrary.num(ev, a, i, i))
				return;
			double step = 0;
			if (n > 1)
			{
				if (!FunctionLibrary.num(ev, a, i, i + 1))
					return;
				step = a[i + 1].m_nNumber;
			}
			// Without a second argument step is 0, so DELTA tests x == 0 and GESTEP tests x >= 0.
			r.setValue(kind == 16 ? (r.m_nNumber == step ? 1.0 : 0.0) : (r.m_nNumber >= step ? 1.0 : 0.0));
			return;
		}
		}
	}


	// v as a complex number in out; on failure v gets the error
	private static boolean complex(FormulaEvaluator ev, Operand v, Operand out)
	{
		if (!v.checkValue(ev))
			return false;
		// A number or an empty operand becomes a real with zero imaginary part and suffix code 0.
		if (v.isNumber() || v.isEmpty())
		{
			CellValue[] c = out.makeRWArray(1, 3).getRow(0);
			c[0].setValue(v.m_nNumber);
			c[1].setValue(0.0);
			c[2].setValue(0.0);
			return true;
		}
		if (!v.isText() || !loadArray(ev, v, out))
		{
			v.setError((short) 6);
			return false;
		}
		return true;
	}

	/**
	 * Reads the complex number that text writes into out as a one by three array; false when the
	 * text is not one.
	 */
	static boolean loadArray(FormulaEvaluator ev, CellValue text, Operand out)
	{
		if (!text.isText())
			return false;
		String s = text.m_text.toString().trim();
		if (s.length() == 0)
			return false;
		double re = 0, im = 0;
		int suffix = 0;
		char last = s.charAt(s.length() - 1);
		if (last == 'i' || last == 'j')
		{
			suffix = last == 'i' ? 1 : 2;
			String body = s.substring(0, s.length() - 1);
			// the imaginary part starts at the last sign that is not part of an exponent
			int split = -1;
			// The scan stops before index 0, so a leading sign is never a split: "-2j" gives real
			// "" and imaginary "-2". In "3.5e-2-4i" the sign after 'e' is passed over and the
			// split falls before "-4".
			for (int k = body.length() - 1; k > 0; k--)
			{
				char c = body.charAt(k);
				if ((c == '+' || c == '-') && Character.toLowerCase(body.charAt(k - 1)) != 'e')
				{
					split = k;
					break;
				}
			}
			String rePart = split < 0 ? "" : body.substring(0, split);
			String imPart = split < 0 ? body : body.substring(split);
			try
			{
				if (rePart.length() > 0)
					re = Double.parseDouble(rePart);
				// A bare suffix means one: "i" gives 1, "-i" gives -1 and "3+i" leaves imPart "+",
				// giving 1.
				im = imPart.equals("") || imPart.equals("+") ? 1
					: imPart.equals("-") ? -1 : Double.parseDouble(imPart);
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		else
		{
			try
			{
				// Text without a suffix is a real number with suffix code 0.
				re = Double.parseDouble(s);
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		CellValue[] c = out.makeRWArray(1, 3).getRow(0);
		c[0].setValue(re);
		c[1].setValue(im);
		c[2].setValue(suffix);
		return true;
	}

	/** Writes the complex number held by src (see loadArray) as text into dest. */
	static void formatComplex(Operand dest, Operand src, FormulaEvaluator ev)
	{
		CellGrid g = src.m_rwArray;
		double re = g.getValue(0, 0).m_nNumber, im = g.getValue(0, 1).m_nNumber;
		int flags = (int) g.getValue(0, 2).m_nNumber;
		// Code 3 is the mix of i and j suffixes made by the bitwise combination in IMSUB and
		// IMDIV.
		if (flags == 3)
		{
			dest.setError(CellValue.ERROR_VALUE);
			return;
		}
		String suffix = flags == 2 ? "j" : "i";
		StringBuilder sb = new StringBuilder();
		// The real part is written when it is not zero, or when the imaginary part is zero too, so
		// zero prints as "0".
		if (re != 0 || im == 0)
			sb.append(number(re));
		if (im != 0)
		{
			if (im > 0 && sb.length() > 0)
				sb.append('+');
			// Unit imaginary parts drop the 1: -1 gives "-i", and 1 gives "i", or "+i" after a
			// real part.
			if (im == -1)
				sb.append('-');
			else if (im != 1)
				sb.append(number(im));
			sb.append(suffix);
		}
		dest.setText(sb.toString());
	}

	private static String number(double x)
	{
		// Integers below 1e15 are printed without a decimal point; other values are rounded to 15
		// significant digits, so the binary 0.1 prints as "0.1".
		if (x == Math.rint(x) && Math.abs(x) < 1e15)
			return Long.toString((long) x);
		return new java.math.BigDecimal(x).round(new java.math.MathContext(15)).stripTrailingZeros().toPlainString();
	}
}
