/*
 * Supplies localized text for the sheet engine: each SheetResources instance answers lookups by
 * resource index from a fixed string table, and the static getResources methods hand out one
 * shared instance per locale id. A lookup tries the caller's SharedContext first, then a
 * class-wide cache guarded by its own lock, and only on a miss builds a new localized instance,
 * falling back to a plain one if that build throws. An instance reached through the cache path is
 * then registered with the context. The trailing comments in localeStrings pair each string with
 * the key at the same position in resourceKeys, so the two arrays are edited in step.
 */
package sheet.core;

public class	SheetResources extends ResourceLoader implements ResourceLoader.UIClassGroup
{
	/**
	 * Keys in a fixed order, where position matters: the empty strings hold a place without naming
	 * a key, so every later key keeps its index. Appending a key at the end leaves all existing
	 * positions unchanged, while inserting or removing one in the middle shifts every later key
	 * and breaks its pairing with localeStrings unless that array is changed the same way.
	 */
	protected static	final	String	[]	resourceKeys =
	{
		"rscIllegalArgumentException",
		"rscIllegalArgumentStringTooLong",
		"rscInvalidNumberFormatException",
		"rscAccessDeniedException",
		"rscSelectionException",
		"rscInvalidFileException",
		"rscInvalidOperationException",
		"rscIllegalStateException",
		"rscDeletedObjectException",
		"rscInvalidDefinedNameException",
		"rscErrorNone",
		"rscErrorGeneral",
		"rscErrorBadArgument",
		"rscErrorNoMemory",
		"rscErrorBadFormula",
		"rscErrorBufTooShort",
		"rscErrorNotFound",
		"",
		"",
		"rscErrorTooManyHSS",
		"rscErrorNoWorkbook",
		"rscErrorUnableToOpenFile",
		"rscErrorInvalidFile",
		"rscErrorInsertShiftOffWorkbook",
		"rscErrorOnlyOneRange",
		"rscErrorNothingToPaste",
		"rscErrorBadNumberFormat",
		"rscErrorTooManyFonts",
		"rscErrorTooManySelectedRanges",
		"rscErrorUnableToWriteFile",
		"rscErrorNoTransaction",
		"rscErrorNothingToPrint",
		"rscErrorPrintMarginsDontFit",
		"rscErrorCancel",
		"rscErrorUnableToInitializePrinter",
		"rscErrorStringTooLong",
		"rscErrorFormulaTooLong",
		"rscErrorUnableToOpenClipboard",
		"rscErrorPastWouldOverflowSheet",
		"rscErrorLockedCellsCannotBeModified",
		"rscErrorLockedDocumentCannotBeModified",
		"rscErrorInvalidName",
		"rscErrorCantDeleteNameInUse",
		"rscErrorUnableToFindName",
		"rscErrorNoWindow",
		"rscErrorSelection",
		"rscErrorTooManyObjects",
		"rscErrorInvalidObjectType",
		"rscErrorObjectNotFound",
		"rscErrorInvalidRequest",
		"rscErrorBadValidationRule",
		"rscErrorBadInputMask",
		"rscErrorValidationFailed",
		"rscErrorNoOdbcConnection",
		"rscErrorUnableToLoadOdbc",
		"rscErrorUnsupportedFeature",
		"rscErrorArrayOverflow",
		"rscErrorMustHaveLock",
		"rscErrorUnsupportedSqlType",
		"rscErrorPartialArrayFormulaCannotBeModified",
		"rscErrorDuplicateSheetName",
		"rscErrorCannotUndo",
		"rscErrorCannotRedo",
		"rscErrorPartialMergedCellCannotBeModified",
		"rscErrorCannotUpdateRegistry",
		"rscErrorCannotDeleteLastVisibleSheet",
		"rscErrorCannotHideLastVisibleSheet",
		"rscErrorDuplicateName",
		"rscErrorDP_XSLTProcessorNotFound",
		"rscErrorDP_DataTypeNotSupport",
		"rscErrorDP_BadCellFormattingMode",
		"rscErrorDP_XSLTDocumentInvalid",
		"rscErrorCannotPerformOperationOnMergedCells",
		"rscErrorCannotPerformOperationOnArrayEnteredCells",
		"rscErrorInvalidPassword",
		"rscErrorFileFormatNotSecure",
		"rscErrorEncryptionSchemeUnavailable",
		"rscErrorTooManyColorsForGIF",
		"rscErrorNotAvailableInSafeMode",
		"rscErrorPossibleDataLoss",
		"rscErrorUnsupportedEncryptionAlgorithm",
		"rscErrorCannotPerformOnProtectedSheet",
		"rscErrorInvalidParameterType",
		"rscErrorInvalidValueForParameterType",
		"rscErrorCannotSetDataInChartDatasource",
		"rscErrorXMLParserNotFound",
		"rscErrorNotAllQueriesExecuted",
		"rscErrorCannotModifyParameter",
		"rscErrorIndexOutOfBounds",
		"rscErrorTooManyItems",
		"rscErrorInvalidFieldName",
		"rscErrorInvalidItemName",
		"rscErrorEndingLessThanStart",
		"rscErrorIncrementLEZero",
		"rscErrorFreezePanesConflict",
		"rscErrorPaneNotVisible",
		"rscErrorObjectNotVisible",
		"rscErrorInvalidOperationForObject",
		"rscErrorMustUngroup",
		"rscErrorNotImplemented",
		"rscAdvancedFilterBadExtractRange",
		"rscAdvancedFilterOnlyCopyToActiveSheet",
		"rscErrorQueryCancelled",
		"rscErrorCreatingVTF",
		"rscErrorDataPlugInGeneral",
		"rscErrorDataPlugInDuplicateName",
		"rscErrorDataPlugInFileNotFound",
		"rscErrorDataPlugInNetworkConnection",
		"rscErrorDataPlugInQueryCreation",
		"rscErrorUnableToLoadCallback",
		"rscErrorAmbiguousSQLColRef",
		"rscErrorReportRangeBoundary",
		"rscErrorReportRangeOverlap",
		"rscErrorCannotPerformInReportPreview",
		"rscErrorQueryReturnsNothing",
		"rscCannotGenerateRSML",
		"rscErrorCannotModifyParameterProperty",
		"rscMsgStartReport",
		"rscMsgLogFile",
		"rscMsgXMLParseError",
		"rscMsgXMLParseFatal",
		"rscMsgXMLParseWarning",
		"rscMsgXSLParseError",
		"rscMsgXSLParseFatal",
		"rscMsgXSLParseWarning",
		"rscMsgXMLNoValidation",
		"",
		"rscCodePageEastEurope",
		"rscCodePageCyrillic",
		"rscCodePageLatin",
		"rscCodePageGreek",
		"rscCodePageTurkish",
		"rscCodePageHebrew",
		"rscCodePageArabic",
		"rscCodePageBaltic",
		"rscCodePageVietnamese",
		"rscCodePageJohab",
		"rscCodePageThai",
		"rscCodePageJapanese",
		"rscCodePageChineseSimplified",
		"rscCodePageKorean",
		"rscCodePageChineseTraditional",
		"rscCodePageUTF8",
		"",
		"",
		"rscLanguageArabic",
		"rscLanguageArabicEnabled",
		"rscLanguageBasque",
		"rscLanguageBasqueEnabled",
		"rscLanguageBrazPort",
		"rscLanguageBrazPortEnabled",
		"rscLanguageBulgarian",
		"rscLanguageBulgarianEnabled",
		"rscLanguageCroatian",
		"rscLanguageCroatianEnabled",
		"rscLanguageCzech",
		"rscLanguageCzechEnabled",
		"rscLanguageDanish",
		"rscLanguageDanishEnabled",
		"rscLanguageDutch",
		"rscLanguageDutchEnabled",
		"rscLanguageEnglish",
		"rscLanguageEnglishEnabled",
		"rscLanguageEstonian",
		"rscLanguageEstonianEnabled",
		"rscLanguageFinnish",
		"rscLanguageFinnishEnabled",
		"rscLanguageFrench",
		"rscLanguageFrenchEnabled",
		"rscLanguageGerman",
		"rscLanguageGermanEnabled",
		"rscLanguageGreek",
		"rscLanguageGreekEnabled",
		"rscLanguageHebrew",
		"rscLanguageHebrewEnabled",
		"rscLanguageHungarian",
		"rscLanguageHungarianEnabled",
		"rscLanguageIberPort",
		"rscLanguageIberPortEnabled",
		"rscLanguageIndic",
		"rscLanguageIndicEnabled",
		"rscLanguageItalian",
		"rscLanguageItalianEnabled",
		"rscLanguageJapanese",
		"rscLanguageJapaneseEnabled",
		"rscLanguageKorean",
		"rscLanguageKoreanEnabled",
		"rscLanguageLatvian",
		"rscLanguageLatvianEnabled",
		"rscLanguageLithuanian",
		"rscLanguageLithuanianEnabled",
		"rscLanguageNorwegian",
		"rscLanguageNorwegianEnabled",
		"rscLanguagePolish",
		"rscLanguagePolishEnabled",
		"rscLanguageRomanian",
		"rscLanguageRomanianEnabled",
		"rscLanguageRussian",
		"rscLanguageRussianEnabled",
		"rscLanguageSerbian",
		"rscLanguageSerbianEnabled",
		"rscLanguageSimpChin",
		"rscLanguageSimpChinEnabled",
		"rscLanguageSlovak",
		"rscLanguageSlovakEnabled",
		"rscLanguageSlovenian",
		"rscLanguageSlovenianEnabled",
		"rscLanguageSpanish",
		"rscLanguageSpanishEnabled",
		"rscLanguageSwedish",
		"rscLanguageSwedishEnabled",
		"rscLanguageThai",
		"rscLanguageThaiEnabled",
		"rscLanguageTradChin",
		"rscLanguageTradChinEnabled",
		"rscLanguageTurkish",
		"rscLanguageTurkishEnabled",
		"rscLanguageVietnamese",
		"rscLanguageVietnameseEnabled",
		"rscValueErrorFormula",
		"rscValueError",
		"rscMainTitle",
		"rscMainTitleChart",
	};
	/**
	 * Declared empty, so it contributes no keys.
	 */
	protected static	final	String	[]	extraKeys =
	{
	};
	
	/**
	 * String table that getResourceData indexes with the value mapToLocal returns. The comment
	 * after each entry names the resourceKeys entry at the same position, placeholders included,
	 * so both arrays must keep the same length and order; adding a key means adding a string at
	 * the matching index here.
	 */
	private	static	final	String	[]	localeStrings =
	{
		"",																							//	"rscIllegalArgumentException"
		"",																							//	"rscIllegalArgumentStringTooLong"
		"",																							//	"rscInvalidNumberFormatException"
		"",																							//	"rscAccessDeniedException"
		"",																							//	"rscSelectionException"
		"",																							//	"rscInvalidFileException"
		"",																							//	"rscInvalidOperationException"
		"",																							//	"rscIllegalStateException"
		"",																							//	"rscDeletedObjectException"
		"",																							//	"rscInvalidDefinedNameException"
		"",																							//	"rscErrorNone"
		"",																							//	"rscErrorGeneral"
		"",																							//	"rscErrorBadArgument"
		"",																							//	"rscErrorNoMemory"
		"",																							//	"rscErrorBadFormula"
		"",																							//	"rscErrorBufTooShort"
		"",																							//	"rscErrorNotFound"
		"",																							//	""
		"",																							//	""
		"",																							//	"rscErrorTooManyHSS"
		"",																							//	"rscErrorNoWorkbook"
		"",																							//	"rscErrorUnableToOpenFile"
		"",																							//	"rscErrorInvalidFile"
		"",																							//	"rscErrorInsertShiftOffWorkbook"
		"",																							//	"rscErrorOnlyOneRange"
		"",																							//	"rscErrorNothingToPaste"
		"",																							//	"rscErrorBadNumberFormat"
		"",																							//	"rscErrorTooManyFonts"
		"",																							//	"rscErrorTooManySelectedRanges"
		"",																							//	"rscErrorUnableToWriteFile"
		"",																							//	"rscErrorNoTransaction"
		"",																							//	"rscErrorNothingToPrint"
		"",																							//	"rscErrorPrintMarginsDontFit"
		"",																							//	"rscErrorCancel"
		"",																							//	"rscErrorUnableToInitializePrinter"
		"",																							//	"rscErrorStringTooLong"
		"",																							//	"rscErrorFormulaTooLong"
		"",																							//	"rscErrorUnableToOpenClipboard"
		"",																							//	"rscErrorPastWouldOverflowSheet"
		"",																							//	"rscErrorLockedCellsCannotBeModified"
		"",																							//	"rscErrorLockedDocumentCannotBeModified"
		"",																							//	"rscErrorInvalidName"
		"",																							//	"rscErrorCantDeleteNameInUse"
		"",																							//	"rscErrorUnableToFindName"
		"",																							//	"rscErrorNoWindow"
		"",																							//	"rscErrorSelection"
		"",																							//	"rscErrorTooManyObjects"
		"",																							//	"rscErrorInvalidObjectType"
		"",																							//	"rscErrorObjectNotFound"
		"",																							//	"rscErrorInvalidRequest"
		"",																							//	"rscErrorBadValidationRule"
		"",																							//	"rscErrorBadInputMask"
		"",																							//	"rscErrorValidationFailed"
		"",																							//	"rscErrorNoOdbcConnection"
		"",																							//	"rscErrorUnableToLoadOdbc"
		"",																							//	"rscErrorUnsupportedFeature"
		"",																							//	"rscErrorArrayOverflow"
		"",																							//	"rscErrorMustHaveLock"
		"",																							//	"rscErrorUnsupportedSqlType"
		"",																							//	"rscErrorPartialArrayFormulaCannotBeModified"
		"",																							//	"rscErrorDuplicateSheetName"
		"",																							//	"rscErrorCannotUndo"
		"",																							//	"rscErrorCannotRedo"
		"",																							//	"rscErrorPartialMergedCellCannotBeModified"
		"",																							//	"rscErrorCannotUpdateRegistry"
		"",																							//	"rscErrorCannotDeleteLastVisibleSheet"
		"",																							//	"rscErrorCannotHideLastVisibleSheet"
		"",																							//	"rscErrorDuplicateName"
		"",																							//	"rscErrorDP_XSLTProcessorNotFound"
		"",																							//	"rscErrorDP_DataTypeNotSupport"
		"",																							//	"rscErrorDP_BadCellFormattingMode"
		"",																							//	"rscErrorDP_XSLTDocumentInvalid"
		"",																							//	"rscErrorCannotPerformOperationOnMergedCells"
		"",																							//	"rscErrorCannotPerformOperationOnArrayEnteredCells"
		"",																							//	"rscErrorInvalidPassword"
		"",																							//	"rscErrorFileFormatNotSecure"
		"",																							//	"rscErrorEncryptionSchemeUnavailable"
		"",																							//	"rscErrorTooManyColorsForGIF"
		"",																							//	"rscErrorNotAvailableInSafeMode"
		"",																							//	"rscErrorPossibleDataLoss"
		"",																							//	"rscErrorUnsupportedEncryptionAlgorithm"
		"",																							//	"rscErrorCannotPerformOnProtectedSheet"
		"",																							//	"rscErrorInvalidParameterType"
		"",																							//	"rscErrorInvalidValueForParameterType"
		"",																							//	"rscErrorCannotSetDataInChartDatasource"
		"",																							//	"rscErrorXMLParserNotFound"
		"",																							//	"rscErrorNotAllQueriesExecuted"
		"",																							//	"rscErrorCannotModifyParameter"
		"",																							//	"rscErrorIndexOutOfBounds"
		"",																							//	"rscErrorTooManyItems"
		"",																							//	"rscErrorInvalidFieldName"
		"",																							//	"rscErrorInvalidItemName"
		"",																							//	"rscErrorEndingLessThanStart"
		"",																							//	"rscErrorIncrementLEZero"
		"",																							//	"rscErrorFreezePanesConflict"
		"",																							//	"rscErrorPaneNotVisible"
		"",																							//	"rscErrorObjectNotVisible"
		"",																							//	"rscErrorInvalidOperationForObject"
		"",																							//	"rscErrorMustUngroup"
		"",																							//	"rscErrorNotImplemented"
		"",																							//	"rscAdvancedFilterBadExtractRange"
		"",																							//	"rscAdvancedFilterOnlyCopyToActiveSheet"
		"",																							//	"rscErrorQueryCancelled"
		"",																							//	"rscErrorCreatingVTF"
		"",																							//	"rscErrorDataPlugInGeneral"
		"",																							//	"rscErrorDataPlugInDuplicateName"
		"",																							//	"rscErrorDataPlugInFileNotFound"
		"",																							//	"rscErrorDataPlugInNetworkConnection"
		"",																							//	"rscErrorDataPlugInQueryCreation"
		"",																							//	"rscErrorUnableToLoadCallback"
		"",																							//	"rscErrorAmbiguousSQLColRef"
		"",																							//	"rscErrorReportRangeBoundary"
		"",																							//	"rscErrorReportRangeOverlap"
		"",																							//	"rscErrorCannotPerformInReportPreview"
		"",																							//	"rscErrorQueryReturnsNothing"
		"",																							//	"rscCannotGenerateRSML"
		"",																							//	"rscErrorCannotModifyParameterProperty"
		"",																							//	"rscMsgStartReport"
		"",																							//	"rscMsgLogFile"
		"",																							//	"rscMsgXMLParseError"
		"",																							//	"rscMsgXMLParseFatal"
		"",																							//	"rscMsgXMLParseWarning"
		"",																							//	"rscMsgXSLParseError"
		"",																							//	"rscMsgXSLParseFatal"
		"",																							//	"rscMsgXSLParseWarning"
		"",																							//	"rscMsgXMLNoValidation"
		"",																							//	""
		"",																							//	"rscCodePageEastEurope"
		"",																							//	"rscCodePageCyrillic"
		"",																							//	"rscCodePageLatin"
		"",																							//	"rscCodePageGreek"
		"",																							//	"rscCodePageTurkish"
		"",																							//	"rscCodePageHebrew"
		"",																							//	"rscCodePageArabic"
		"",																							//	"rscCodePageBaltic"
		"",																							//	"rscCodePageVietnamese"
		"",																							//	"rscCodePageJohab"
		"",																							//	"rscCodePageThai"
		"",																							//	"rscCodePageJapanese"
		"",																							//	"rscCodePageChineseSimplified"
		"",																							//	"rscCodePageKorean"
		"",																							//	"rscCodePageChineseTraditional"
		"",																							//	"rscCodePageUTF8"
		"",																							//	""
		"",																							//	""
		"",																							//	"rscLanguageArabic"
		"",																							//	"rscLanguageArabicEnabled"
		"",																							//	"rscLanguageBasque"
		"",																							//	"rscLanguageBasqueEnabled"
		"",																							//	"rscLanguageBrazPort"
		"",																							//	"rscLanguageBrazPortEnabled"
		"",																							//	"rscLanguageBulgarian"
		"",																							//	"rscLanguageBulgarianEnabled"
		"",																							//	"rscLanguageCroatian"
		"",																							//	"rscLanguageCroatianEnabled"
		"",																							//	"rscLanguageCzech"
		"",																							//	"rscLanguageCzechEnabled"
		"",																							//	"rscLanguageDanish"
		"",																							//	"rscLanguageDanishEnabled"
		"",																							//	"rscLanguageDutch"
		"",																							//	"rscLanguageDutchEnabled"
		"",																							//	"rscLanguageEnglish"
		"",																							//	"rscLanguageEnglishEnabled"
		"",																							//	"rscLanguageEstonian"
		"",																							//	"rscLanguageEstonianEnabled"
		"",																							//	"rscLanguageFinnish"
		"",																							//	"rscLanguageFinnishEnabled"
		"",																							//	"rscLanguageFrench"
		"",																							//	"rscLanguageFrenchEnabled"
		"",																							//	"rscLanguageGerman"
		"",																							//	"rscLanguageGermanEnabled"
		"",																							//	"rscLanguageGreek"
		"",																							//	"rscLanguageGreekEnabled"
		"",																							//	"rscLanguageHebrew"
		"",																							//	"rscLanguageHebrewEnabled"
		"",																							//	"rscLanguageHungarian"
		"",																							//	"rscLanguageHungarianEnabled"
		"",																							//	"rscLanguageIberPort"
		"",																							//	"rscLanguageIberPortEnabled"
		"",																							//	"rscLanguageIndic"
		"",																							//	"rscLanguageIndicEnabled"
		"",																							//	"rscLanguageItalian"
		"",																							//	"rscLanguageItalianEnabled"
		"",																							//	"rscLanguageJapanese"
		"",																							//	"rscLanguageJapaneseEnabled"
		"",																							//	"rscLanguageKorean"
		"",																							//	"rscLanguageKoreanEnabled"
		"",																							//	"rscLanguageLatvian"
		"",																							//	"rscLanguageLatvianEnabled"
		"",																							//	"rscLanguageLithuanian"
		"",																							//	"rscLanguageLithuanianEnabled"
		"",																							//	"rscLanguageNorwegian"
		"",																							//	"rscLanguageNorwegianEnabled"
		"",																							//	"rscLanguagePolish"
		"",																							//	"rscLanguagePolishEnabled"
		"",																							//	"rscLanguageRomanian"
		"",																							//	"rscLanguageRomanianEnabled"
		"",																							//	"rscLanguageRussian"
		"",																							//	"rscLanguageRussianEnabled"
		"",																							//	"rscLanguageSerbian"
		"",																							//	"rscLanguageSerbianEnabled"
		"",																							//	"rscLanguageSimpChin"
		"",																							//	"rscLanguageSimpChinEnabled"
		"",																							//	"rscLanguageSlovak"
		"",																							//	"rscLanguageSlovakEnabled"
		"",																							//	"rscLanguageSlovenian"
		"",																							//	"rscLanguageSlovenianEnabled"
		"",																							//	"rscLanguageSpanish"
		"",																							//	"rscLanguageSpanishEnabled"
		"",																							//	"rscLanguageSwedish"
		"",																							//	"rscLanguageSwedishEnabled"
		"",																							//	"rscLanguageThai"
		"",																							//	"rscLanguageThaiEnabled"
		"",																							//	"rscLanguageTradChin"
		"",																							//	"rscLanguageTradChinEnabled"
		"",																							//	"rscLanguageTurkish"
		"",																							//	"rscLanguageTurkishEnabled"
		"",																							//	"rscLanguageVietnamese"
		"",																							//	"rscLanguageVietnameseEnabled"
		"",																							//	"rscValueErrorFormula"
		"",																							//	"rscValueError"
		"",																							//	"rscMainTitle"
		"",																							//	"rscMainTitleChart"
	};
	
	/**
	 * Computed once during class initialization and passed by the constructor to ResourceLoader;
	 * getResources also uses it as the feature-group part of the per-context lookup. Static fields
	 * initialize in textual order, so this runs while cache is still null, and featureGroup() must
	 * not lead back into getResources.
	 */
	private	static int			featureGroupId	= featureGroup();
	/**
	 * Class-wide store of instances, shared by all contexts and callers without a context; every
	 * read and write of it in this class happens inside synchronized (cache).
	 */
	private	static ObjectTable	cache = new ObjectTable(4);
	
	/**
	 * Returns the localized string for a resource index, or null when mapToLocal finds no local
	 * entry for it.
	 */
	@Override
	public	String	getResourceData(int ndxRsc)
	{
		// mapToLocal turns the caller's index into a position in localeStrings; the constant is
		// passed through as given, and any negative result is treated as no entry.
		int	ndxLocale = mapToLocal(ndxRsc, 1073741824);
        
		// Only the negative case is checked: a result of -1 yields null and a result of 3 yields
		// localeStrings[3], while a result at or past localeStrings.length would throw
		// ArrayIndexOutOfBoundsException.
		return (ndxLocale >= 0) ? localeStrings[ndxLocale] : null;
	}
	
	public SheetResources()
	{
		// The same static id goes to every instance, whether it is built by
		// createLocalizedInstance or by the fallback in getResources.
		super(featureGroupId);
	}
	
	public static SheetResources	getResources(SharedContext context)
	{
		// Takes the locale from the context's UI locale; a null context passes 0, which the
		// two-argument form replaces with LocaleUtils.getDefault(), so getResources(null) yields
		// the instance for the default locale.
		return getResources(context, context != null ? context.getUILocale() : 0);
	}

	/**
	 * Finds or builds the instance for lcid and never returns null: the context hit, the cache hit
	 * and the newly built or fallback instance are all non-null. Passing the same context and lcid
	 * again returns an instance for that lcid without building a new one.
	 */
	public static SheetResources	getResources(SharedContext context, int lcid)
	{
		// A locale id of 0 is resolved to LocaleUtils.getDefault() before any lookup, so the
		// context, the cache and the new instance all see the resolved id; for example
		// getResources(null) arrives here with 0.
		if (lcid == 0)
		{
			lcid = LocaleUtils.getDefault();
		}
        
		SheetResources	res = null;
		// The per-context table is tried first, keyed by this class's feature group, 0 and the
		// locale; with no context this step is skipped and obj starts as null.
		LocaleTypeKey		obj = (context != null) ? context.getLocaleObj(featureGroupId, 0, lcid) : null;
		
		// A context miss, or having no context at all, falls through to the shared cache.
		if (obj == null)
		{
			// Holding the lock across check, build and add means concurrent callers asking for the
			// same lcid through this path get one shared instance instead of each building its
			// own.
			synchronized (cache)
			{
				// The cache is queried with 0, not featureGroupId, as its first argument; it is
				// private and only this method adds to it, so anything it returns is a
				// SheetResources and the cast at the hit is sound.
				obj = cache.get(0, lcid);
				if (obj == null)
				{
					try
					{
						// Asks featureGroup to build the instance of this class for lcid; it runs
						// while the cache lock is held, so other callers of this path wait until
						// it finishes.
						res = (SheetResources)featureGroup.createLocalizedInstance(SheetResources.class, lcid);
					}
					catch (Throwable t)
					{
						// Any Throwable, Errors included, ends here with a plain SheetResources
						// and t is discarded; the fallback is then tagged and cached for lcid
						// exactly like a localized instance, so later calls for that lcid reuse it
						// instead of trying the localized build again.
						res = new SheetResources();
					}
					// Set on both the localized and the fallback instance before it is added to
					// the cache, so any caller that later gets it from the cache sees the locale
					// id already in place.
					res.m_lcidUI = lcid;
					// From here on, callers without a context, or whose context lacks an entry,
					// get this same instance from the cache.
					cache.add(res);
				}
				else
				{
					// Cache hit: reuse the instance built by an earlier call for this lcid.
					res = (SheetResources)obj;
				}
			}
			
			// Runs after the lock is released, for cache hits as well as newly built instances, so
			// the result reaches the context in both cases.
			if (context != null)
			{
				// Hands the result to the context, the same object getLocaleObj is asked first on
				// later calls.
				context.addLocaleObj(res);
			}
		}
		else
		{
			// Context hit: neither the lock nor the cache is touched.
			res = (SheetResources)obj;
		}
		
		// Non-null on every path that reaches here.
		return res;
	}
}
