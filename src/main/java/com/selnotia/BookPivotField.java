package com.selnotia;

import pivot.DataFieldSettings;
import pivot.FieldItemList;
import pivot.ArrayBase;
import pivot.PivotField3;
import pivot.PivotFieldApi;
import pivot.FieldReference;
import pivot.PivotFieldOptions;

import sheet.core.SheetException;

import com.selnotia.enums.ShowDataAs;

/**
 * The pivot button or field in pivot table run time
 */
public class BookPivotField {
	private PivotFieldApi pivotField;

	BookPivotField(PivotFieldApi pivotField) {

		this.pivotField = pivotField;
	}

	PivotFieldApi getPivotField() {

		return pivotField;
	}

	/**
	 * Get pivot button caption
	 * 
	 * @return String
	 */
	public String getName() {

		return pivotField.getName();
	}

	/**
	 * Check if this field can be added to the pivotArea
	 * 
	 * @param pivotArea
	 *            pivot field area
	 * @return boolean, true if it can be.
	 */
	public boolean canAddToArea(BookPivotArea pivotArea) {

		return pivotField.canAddToArea(pivotArea.getPivotArea());
	}

	/**
	 * Check if this pivot field is a summary field
	 */
	public boolean isSummarizeField() {

		return pivotField.isSummary();
	}

	/**
	 * Summary field calculation function: sum.
	 */
	public static final short SummarizeCalcSum = 0;

	/**
	 * Summary field calculation function: count.
	 */
	public static final short SummarizeCalcCount = 1;

	/**
	 * Summary field calculation function: average.
	 */
	public static final short SummarizeCalcAverage = 2;

	/**
	 * Summary field calculation function: max.
	 */
	public static final short SummarizeCalcMax = 3;

	/**
	 * Summary field calculation function: min.
	 */
	public static final short SummarizeCalcMin = 4;

	/**
	 * Summary field calculation function: product.
	 */
	public static final short SummarizeCalcProduct = 5;

	/**
	 * Summary field calculation function: count numbers.
	 */
	public static final short SummarizeCalcCountNums = 6;

	/**
	 * Summary field calculation function: standard deviation.
	 */
	public static final short SummarizeCalcStdDev = 7;

	/**
	 * Summary field calculation function: population standard deviation.
	 */
	public static final short SummarizeCalcStdDevp = 8;

	/**
	 * Summary field calculation function: variance.
	 */
	public static final short SummarizeCalcVar = 9;

	/**
	 * Summary field calculation function: population variance.
	 */
	public static final short SummarizeCalcVarp = 10;

	/**
	 * Get summarize field calculation type, value ranges from
	 * SummarizeCalcSum to SummarizeCalcVarp.
	 * @return int, -1 if this is not a summary field
	 */
	public int getSummarizeFieldCalcType() {

		// Non-summary fields report -1 rather than throwing.
		if (pivotField.isSummary()) {
			return pivotField.getSummaryFieldSettings().getFunction().getValue();
		} else {
			return -1;
		}
	}

	/**
	 * Set summarize field calculation type, value ranges from
	 * SummarizeCalcSum to SummarizeCalcVarp. Only available for summary
	 * fields
	 * @param calcType calculation type
	 * @param ageCount name of the summary field
	 */
	public void setSummarizeFieldCalcType(int calcType, String ageCount) {

		try {
			if (pivotField.isSummary()) {
				DataFieldSettings settings = pivotField.getSummaryFieldSettings();
				// calcType indexes the array unchecked. A value outside its bounds throws
				// ArrayIndexOutOfBoundsException, which the catch below does not handle.
				settings.setFunction(ArrayBase.s_functions[calcType]);
				// The second argument becomes the summary field name.
				settings.setName(ageCount);
				pivotField.setSummaryFieldSettings(settings);
			}
		} catch (SheetException ex) {
			// A SheetException is printed, not rethrown. A non-summary field is left unchanged
			// without notice.
			ex.printStackTrace();
		}
	}

	/**
	 * Automatic: Compute subtotals automatically. None: No subtotals. Custom:
	 * Show the subtotals you specify.
	 */
	public static final int SubTotalTypeNone = 0;

	/**
	 * Automatic: Compute subtotals automatically. None: No subtotals. Custom:
	 * Show the subtotals you specify.
	 */
	public static final int SubTotalTypeAutomatic = 1;

	/**
	 * Automatic: Compute subtotals automatically. None: No subtotals. Custom:
	 * Show the subtotals you specify.
	 */
	public static final int SubTotalTypeCustom = 2;

	/**
	 * Get the subtotal option for this field.
	 */
	public int getSubTotalType() {

		PivotFieldOptions.ESubtotalType subtotalType = pivotField
				.getFieldSettings().getSubtotalType();
		// Any option other than none or automatic reads as SubTotalTypeCustom.
		return (subtotalType == PivotFieldOptions.ESubtotalType.eNone) ? SubTotalTypeNone
				: (subtotalType == PivotFieldOptions.ESubtotalType.eAutomatic) ? SubTotalTypeAutomatic
						: SubTotalTypeCustom;
	}

	/**
	 * Set the subtotal option of this field.
	 */
	public void setSubTotalType(int type) throws Exception {

		// Any value other than 0 or 1 becomes custom. For example, 7 selects eCustom.
		PivotFieldOptions.ESubtotalType subtotalType = (type == SubTotalTypeNone) ? PivotFieldOptions.ESubtotalType.eNone
				: (type == SubTotalTypeAutomatic) ? PivotFieldOptions.ESubtotalType.eAutomatic
						: PivotFieldOptions.ESubtotalType.eCustom;
		PivotFieldOptions settings = pivotField.getFieldSettings();
		settings.setSubtotalType(subtotalType);
		// The changed options are written back through setFieldSettings. Every setter here follows
		// the same read, change, write order.
		pivotField.setFieldSettings(settings);
	}

	/**
	 * Sort order: data source order.
	 */
	public static final int SortAuto = 0;

	/**
	 * Sort order: ascending.
	 */
	public static final int SortAscend = 1;

	/**
	 * Sort order: descending.
	 */
	public static final int SortDescend = 2;

	/**
	 * Sort order: manual.
	 */
	public static final int SortManual = 3;

	/**
	 * Gets the sort order setting for this field
	 */
	public int getSortType() {

		PivotFieldOptions.EAutoSortOption autoSortOption = pivotField
				.getFieldSettings().getAutoSortOption();
		// An unrecognised option reads as SortManual.
		return (autoSortOption == PivotFieldOptions.EAutoSortOption.eDataSourceOrder) ? SortAuto
				: (autoSortOption == PivotFieldOptions.EAutoSortOption.eAscending) ? SortAscend
						: (autoSortOption == PivotFieldOptions.EAutoSortOption.eDescending) ? SortDescend
								: SortManual;
	}

	/**
	 * Sets the sort order setting for this field
	 */
	public void setSortType(int sortType) throws Exception {

		// Values outside 0 to 2 all select manual sorting. For example, -1 gives eManual.
		PivotFieldOptions.EAutoSortOption option = (sortType == SortAuto) ? PivotFieldOptions.EAutoSortOption.eDataSourceOrder
				: (sortType == SortAscend) ? PivotFieldOptions.EAutoSortOption.eAscending
						: (sortType == SortDescend) ? PivotFieldOptions.EAutoSortOption.eDescending
								: PivotFieldOptions.EAutoSortOption.eManual;
		PivotFieldOptions settings = pivotField.getFieldSettings();
		settings.setAutoSortOption(option);
		pivotField.setFieldSettings(settings);
	}

	/**
	 * Get caption's number formating.
	 * 
	 * @return String
	 */
	public String getNumberFormatting() {

		boolean summary = pivotField.isSummary();
		boolean data = pivotField.isDataField();
		String format;
		// Summary is checked first, so a field that is both summary and data uses the summary
		// settings.
		if (summary) {
			format = pivotField.getSummaryFieldSettings().getNumberFormat()
					.getCustomFormat();
		} else if (data) {
			format = pivotField.getDataFieldSettings().getNumberFormat()
					.getCustomFormat();
		} else {
			format = pivotField.getFieldSettings().getNumberFormat()
					.getCustomFormat();
		}
		return format;
	}

	/**
	 * Sets the number format string for this field.
	 * 
	 * @param format
	 *            Number formating format string.
	 */
	public void setNumberFormatting(String format) {

		boolean summary = pivotField.isSummary();
		boolean data = pivotField.isDataField();
		// Same precedence as getNumberFormatting. A SheetException is swallowed, so a failed
		// update is silent.
		try {
			if (summary) {
				DataFieldSettings settings = pivotField
						.getSummaryFieldSettings();
				settings.getNumberFormat().setCustomFormat(format);
				pivotField.setSummaryFieldSettings(settings);
			} else if (data) {
				FieldItemList settings = pivotField.getDataFieldSettings();
				settings.getNumberFormat().setCustomFormat(format);
				pivotField.setDataFieldSettings(settings);
			} else {
				PivotFieldOptions settings = pivotField.getFieldSettings();
				settings.getNumberFormat().setCustomFormat(format);
				pivotField.setFieldSettings(settings);
			}
		} catch (SheetException ex) {
		}
	}

	/**
	 * Sets ShowDataAs property of a field.
	 * 
	 * @param showType
	 *            showAs enum
	 */
	public void setShowDataAs(ShowDataAs showType) {

		boolean summary = pivotField.isSummary();
		try {
			// Only summary fields are changed. Others are ignored.
			if (summary) {
				DataFieldSettings settings = pivotField
						.getSummaryFieldSettings();
				// The enum ordinal indexes s_calculations, so ShowDataAs constants must stay in
				// the same order as that array.
				settings.setCalculation(DataFieldSettings.s_calculations[showType
						.ordinal()]);
				pivotField.setSummaryFieldSettings(settings);
			}
		} catch (SheetException ex) {
		}
	}

	/**
	 * Sets pivot field layout settings.
	 * 
	 * @param wantCompact
	 *            boolean
	 * @param wantOutline
	 *            boolean
	 * @param wantTopSubtotals
	 *            boolean
	 */
	public void setLayout(boolean wantCompact, boolean wantOutline,
			boolean wantTopSubtotals) {

		FieldReference field = pivotField.getField();
		// Layout flags apply only when the field is a PivotField3. Otherwise nothing changes.
		if (field instanceof PivotField3) {
			PivotField3 pivotField3 = (PivotField3) field;
			pivotField3.setWantCompact(wantCompact);
			pivotField3.setWantOutline(wantOutline);
			pivotField3.setWantTopSubtotals(wantTopSubtotals);
		}
	}

	/**
	 * Sets PivotField detail items visible.
	 * 
	 * @param show
	 *            visible or not.
	 */
	public void setShowDetail(boolean show) {

		try {
			FieldReference field = pivotField.getField();
			int count = field.getItemCount();
			// An exception part way stops the loop silently, and items before it keep the new
			// setting.
			for (int i = 0; i < count; i++) {
				field.getAbstractItem(i).setShowDetail(show);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Show or hide field item.
	 * 
	 * @param itemIndex
	 *            item index
	 * @param visible
	 *            item visible or not
	 */
	public void setFieldItemHidden(int itemIndex, boolean visible)
			throws Exception {

		PivotFieldOptions field = pivotField.getFieldSettings();
		// The flag is passed to setVisibility unchanged.
		field.setVisibility(itemIndex, visible);
		pivotField.setFieldSettings(field);
	}

	/**
	 * Get the visibility setting of a field item.
	 * 
	 * @param itemIndex
	 *            item index
	 * @return boolean
	 */
	public boolean isFieldItemHidden(int itemIndex) throws Exception {

		PivotFieldOptions field = pivotField.getFieldSettings();
		// Returns the same per-item flag that setFieldItemHidden stores.
		return field.isVisible(itemIndex);
	}

}
