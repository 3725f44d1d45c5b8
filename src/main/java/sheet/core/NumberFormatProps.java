/*
 * Declares the operations for choosing and reading how a number is shown, from preset categories
 * such as currency, date, time, fraction or scientific to custom format strings, plus the
 * constants those operations take. Locales are passed as int ids, and each method taking an int
 * locale id has an overload without it. Each kind of option has its own nested type, so a negative
 * style cannot be passed where a fraction style or a format category is expected.
 */
package sheet.core;

import java.util.Locale;

public interface NumberFormatProps extends PropertyFlags {
	/**
	 * Built without a short argument, so any code these carry comes from ShortValue's no-argument
	 * constructor.
	 */
	final class ENegative extends ShortValue {
	}

	final class EFraction extends ShortValue {
	}

	final class EFormat extends ShortValue {
		public EFormat(short shortValue) {
			super(shortValue);
		}
	}

	/**
	 * Overrides how positions are handed out, using a counter private to this class.
	 */
	static final class EProperty extends PropertyFlags.EProperty {
		private static int counter;

                @Override
		public int getNextPosition() {
			return counter++;
		}
	}
	static final EProperty eFormat = new EProperty(),
			eType = new EProperty();
	/**
	 * Codes 0 to 11 in declaration order. EFormat is the only option type here built with an
	 * explicit code.
	 */
	static final EFormat eGeneral = new EFormat((short) 0),
			eNumber = new EFormat((short) 1),
			eCurrency = new EFormat((short) 2),
			eDate = new EFormat((short) 3),
			eTime = new EFormat((short) 4),
			ePercentage = new EFormat((short) 5),
			eFraction = new EFormat((short) 6),
			eScientific = new EFormat((short) 7),
			eText = new EFormat((short) 8),
			eAccounting = new EFormat((short) 9),
			eSpecial = new EFormat((short) 10),
			eCustom = new EFormat((short) 11);
	static final ENegative eNegativeMinus = new ENegative(),
			eNegativeRed = new ENegative(),
			eNegativeParentheses = new ENegative(),
			eNegativeRedParentheses = new ENegative();
	static final EFraction eFractionOneDigit = new EFraction(),
			eFractionTwoDigits = new EFraction(),
			eFractionThreeDigits = new EFraction(),
			eFractionHalves = new EFraction(),
			eFractionQuarters = new EFraction(),
			eFractionEighths = new EFraction(),
			eFractionSixteenths = new EFraction(),
			eFractionTenths = new EFraction(),
			eFractionHundredths = new EFraction();

	void setAccountingFormat(int decimals);

	void setAccountingFormat(int decimals, int locale);

	void setCurrencyFormat(int decimals, ENegative style);

	void setCurrencyFormat(int decimals, ENegative style, int locale);

	/**
	 * Both custom-format setters declare DefaultGenericType as well as SheetException.
	 */
	void setCustomFormat(String format) throws DefaultGenericType, SheetException;

	String getCustomFormat();

	void setCustomFormatLocal(String format) throws DefaultGenericType, SheetException;

	String getCustomFormatLocal();

	void setFixedFormat(int decimals, ENegative style, boolean usethousands);

	void setFractionFormat(EFraction fraction);

	EFraction getFractionFormat();

	void setGeneralFormat();

	void setPercentFormat(int decimals);

	void setPresetDateFormat(int format, int locale);

	void setPresetDateFormat(int format);

	void setPresetSpecialFormat(int format, int locale);

	void setPresetSpecialFormat(int format);

	void setPresetTimeFormat(int format);

	void setPresetTimeFormat(int format, int locale);

	void setScientificFormat(int decimals);

	void setTextFormat();

	String[] getPresetCurrencyLocales();

	int getPresetDateFormat();

	String[] getPresetDateFormatSamples();

	String[] getPresetDateFormatSamples(int locale);

	int getPresetLocale();

	int getPresetLocaleIndex(Locale locale);

	String[] getPresetLocales();

	int getPresetSpecialFormat();

	String[] getPresetSpecialFormatSamples();

	String[] getPresetSpecialFormatSamples(int locale);

	int getPresetTimeFormat();

	String[] getPresetTimeFormatSamples();

	String[] getPresetTimeFormatSamples(int locale);

	ENegative getNegativeStyle();

	int getDecimalPlaces();

	/**
	 * The only getter here that declares SheetException.
	 */
	EFormat getFormatType() throws SheetException;

	CellValue getValueFormatSampleValue();

	void setValueFormatSampleValue(CellValue sampleValue);
}
