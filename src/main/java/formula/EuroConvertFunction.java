/*
 * Converts an amount between the currencies in three parallel tables, using entry 0 as the pivot.
 * The amount is divided by the source rate, rounded to the clamped triangulation precision,
 * multiplied by the destination rate, and then rounded to the destination's decimal places unless
 * full precision is asked for. Codes are found by a case-insensitive scan up to the null sentinel.
 * An unknown code, or one whose rate is 0.0, yields a value error.
 */
package formula;

import numerics.MathUtil;
import sheet.core.CellValue;
import sheet.core.MutableText;

/**
 * Tool for Excel EuroConvert formulas
 */
public class EuroConvertFunction extends FormulaFunction2
	{
	byte kind;

	// some constant tables
	private static final MutableText[] currencyCodes = {	new MutableText("EUR"), new MutableText("BEF"),
		new MutableText("LUF"), new MutableText("DEM"), new MutableText("ESP"), new MutableText("FRF"),
		new MutableText("IEP"), new MutableText("ITL"), new MutableText("NLG"), new MutableText("ATS"),
		new MutableText("PTE"), new MutableText("FIM"), new MutableText("DKK"), new MutableText("GRD"),
		new MutableText("SEK"), new MutableText("GBP"), null
		};
	/**
	 * Indexed in parallel with currencyCodes. Entries 12 to 15 are 0.0, so those four codes are
	 * rejected.
	 */
	private static final double[] conversionRates =
		{ 1.0, 40.3399, 40.3399, 1.95583, 166.386, 6.55957, 0.787564, 1936.27, 2.20371, 13.7603, 200.482,
			5.94573, 0.0, 0.0, 0.0, 0.0
		};
	/**
	 * Rounding places for each destination, indexed like currencyCodes.
	 */
	private static final int[] decimalPlaces =
		{ 2, 0, 0, 2, 0, 2, 2, 0, 2, 2, 1, 2, 0, 0, 0, 0
		};

	EuroConvertFunction()
		{
		EuroConvertFunction op = new EuroConvertFunction((byte) 0, "Euroconvert", 1073742166, 3, 5);
        op.setAllRefArgs();
        op.writeFlags = 12320;
		}

	public EuroConvertFunction(byte kind, String funcName, int nr, int nMin, int nMax)
		{
		super(funcName, nr, true, 255, nMin, nMax, (short) -1);
		this.kind = kind;
		}

	@Override
	public void evaluate(FormulaEvaluator evaluator, int numArgs)
		{
		Operand curVal = evaluator.getCurVal();
		Operand sourceCurrency = curVal.getNext();
		Operand destCurrency = sourceCurrency.getNext();
		// Optional arguments are taken only when numArgs reaches 4 or 5; otherwise they stay null.
		Operand fullPrecision = numArgs < 4 ? null : destCurrency.getNext();
		Operand triangualtion = numArgs != 5 ? null : fullPrecision.getNext();

		if (!curVal.checkNumber(evaluator) || !sourceCurrency.checkText(evaluator)
			|| !destCurrency.checkText(evaluator) || numArgs >= 4 && !fullPrecision.checkLogical(evaluator)
			|| numArgs == 5 && !triangualtion.checkInt(evaluator))
			{
			curVal.setError(CellValue.ERROR_VALUE);
			return;
			}
		double amount = curVal.getNumber();
		MutableText sourceTxt = sourceCurrency.m_text;
		MutableText destTxt = destCurrency.m_text;
		boolean isFullPrecision = fullPrecision != null ? fullPrecision.getLogical() : false;
		// Defaults to 15 and is clamped to 3..15. For example, 2.4 rounds to 2 and becomes 3. A
		// value of 15 skips the intermediate rounding below.
		int maxDecimalPlaces = triangualtion != null ? (int) Math.rint(triangualtion.getNumber()) : 15;
		if (maxDecimalPlaces < 3)
			maxDecimalPlaces = 3;
		else if (maxDecimalPlaces > 15)
			maxDecimalPlaces = 15;

		int sourceCurr = 0;
		// The scan ends on the null sentinel, so an unmatched code leaves the index at 16.
		while (currencyCodes[sourceCurr] != null && !currencyCodes[sourceCurr].equalsIgnoreCase(sourceTxt))
			sourceCurr++;
		int destCurr = 0;
		while (currencyCodes[destCurr] != null && !currencyCodes[destCurr].equalsIgnoreCase(destTxt))
			destCurr++;
		if (currencyCodes[sourceCurr] == null || currencyCodes[destCurr] == null
			|| conversionRates[sourceCurr] == 0.0 || conversionRates[destCurr] == 0.0)
			curVal.setError(CellValue.ERROR_VALUE);
		else
			{
			// Equal currencies return the amount untouched, with no rounding even without full
			// precision.
			if (sourceCurr == destCurr)
				{ // nothing to do
				}
			else
				{
				// Example: 100 DEM to EUR gives 100 / 1.95583 ≈ 51.129188. The EUR rate of 1.0
				// leaves that unchanged, and rounding to 2 places yields 51.13.
				if (sourceCurr != 0)
					amount /= conversionRates[sourceCurr]; // sourceCurr to EUR
				if (maxDecimalPlaces < 15)
					amount = MathUtil.round(amount, maxDecimalPlaces);
				amount *= conversionRates[destCurr];
				if (!isFullPrecision)
					amount = MathUtil.round(amount, decimalPlaces[destCurr]);
				}
			curVal.setValue(amount);
			}
		}
	}
