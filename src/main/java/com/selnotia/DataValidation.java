/*
 * Exposes a validation rule of the sheet engine through a public wrapper: every getter and setter
 * forwards straight to the wrapped app.sheet.DataValidation, and the static int groups name codes
 * for the type, error style and operator values.
 */
package com.selnotia;


import sheet.core.SheetException;

public class DataValidation {

	/**
	 * Type codes, numbered from zero; setType and getType pass ints through unchecked, so any
	 * value not listed here still reaches the wrapped rule.
	 */
	public static int eAny = 0, eInteger = 1, eDecimal = 2, eUser = 3,
			eDate = 4, eTime = 5, eTextLength = 6, eFormula = 7;

	public static int eStop = 0, eWarning = 1, eInfo = 2;

	/**
	 * Operator codes 0 through 7; they are passed to setOperator and returned by getOperator
	 * unchanged.
	 */
	public static int eBetween = 0, eNotBetween = 1, eEqual = 2, eNotEqual = 3,
			eGreater = 4, eLess = 5, eGreaterOrEqual = 6, eLessOrEqual = 7;

	/**
	 * The single backing object; this class keeps no state of its own.
	 */
	private app.sheet.DataValidation formatInfo;

	/**
	 * Package-private, so the wrapper is created only from within com.selnotia around an existing
	 * engine rule.
	 */
	DataValidation(app.sheet.DataValidation formatinfo) {
		formatInfo = formatinfo;
	}

	app.sheet.DataValidation getFormatInfo() {
		return formatInfo;
	}

	public int getType() {
		return formatInfo.getType();
	}

	public void setType(int newValue) {
		formatInfo.setType(newValue);
	}

	public int getOperator() {
		return formatInfo.getOperator();
	}

	public void setOperator(int newValue) {
		formatInfo.setOperator(newValue);
	}

	public int getErrorStyle() {
		return formatInfo.getErrorStyle();
	}

	public void setErrorStyle(int newValue) {
		formatInfo.setErrorStyle(newValue);
	}

	/**
	 * Both formula accessors always pass 0 and 0 as the extra arguments, so callers of this
	 * wrapper cannot vary them.
	 */
	public String getFormula1() {
		return formatInfo.getFormula1(0, 0);
	}

	/**
	 * Errors raised by the engine while setting the formula reach the caller as SheetException.
	 */
	public void setFormula1(String newValue) throws SheetException {
		formatInfo.setFormula1(newValue, 0, 0);
	}

	public String getFormula2() {
		return formatInfo.getFormula2(0, 0);
	}

	public void setFormula2(String newValue) throws SheetException {
		formatInfo.setFormula2(newValue, 0, 0);
	}

	public String getErrorBoxText() {
		return formatInfo.getErrorBoxText();
	}

	public void setErrorBoxText(String newValue) {
		formatInfo.setErrorBoxText(newValue);
	}

	public String getErrorBoxTitle() {
		return formatInfo.getErrorBoxTitle();
	}

	public void setErrorBoxTitle(String newValue) {
		formatInfo.setErrorBoxTitle(newValue);
	}

	public String getPromtBoxText() {
		return formatInfo.getPromtBoxText();
	}

	public void setPromtBoxText(String newValue) {
		formatInfo.setPromtBoxText(newValue);
	}

	public String getPromtBoxTitle() {
		return formatInfo.getPromtBoxTitle();
	}

	public void setPromtBoxTitle(String newValue) {
		formatInfo.setPromtBoxTitle(newValue);
	}

}
