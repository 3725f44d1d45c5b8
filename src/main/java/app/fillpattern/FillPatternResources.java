package app.fillpattern;

import sheet.core.ObjectTable;
import sheet.core.LocaleUtils;
import sheet.core.SharedContext;
import sheet.core.LocaleTypeKey;
import sheet.core.ResourceLoader;

public class FillPatternResources extends ResourceLoader
    implements ResourceLoader.FeatureClassGroup {    protected static final String patternNames[] = {
        "rsc5Percent",
        "rsc10Percent",
        "rsc20Percent",
        "rsc25Percent",
        "rsc30Percent",
        "rsc40Percent",
        "rsc50Percent",
        "rsc60Percent",
        "rsc70Percent",
        "rsc75Percent",
        "rsc80Percent",
        "rsc90Percent",
        "rscLightDownwardDiagonal",
        "rscLightUpwardDiagonal",
        "rscDarkDownwardDiagonal",
        "rscDarkUpwardDiagonal",
        "rscWideDownwardDiagonal",
        "rscWideUpwardDiagonal",
        "rscLightVertical",
        "rscLightHorizontal",
        "rscNarrowVertical",
        "rscNarrowHorizontal",
        "rscDarkVertical",
        "rscDarkHorizontal",
        "rscDashedDownwardDiagonal",
        "rscDashedUpwardDiagonal",
        "rscDashedHorizontal",
        "rscDashedVertical",
        "rscSmallConfetti",
        "rscLargeConfetti",
        "",
        "",
        "rscDiagonalBrick",
        "rscHorizontalBrick",
        "rscWeave",
        "rscPlaid",
        "rscDivot",
        "rscDottedGrid",
        "rscDottedDiamond",
        "rscShingle",
        "rscTrellis",
        "rscSphere",
        "rscSmallGrid",
        "rscLargeGrid",
        "rscSmallCheckerBoard",
        "rscLargeCheckerBoard",
        "rscOutlinedDiamond",
        "rscSolidDiamond",
        "rscAutoShapeName",
        "rscRectangleName",
        "rscOvalName",
        "rscLineName",
        "rscTextBoxName",
        "rscGroupName",
        "rscPictureName",
        "rscNewsprint",
        "rscRecycledPaper",
        "rscParchment",
        "rscStationery",
        "rscGreenMarble",
        "rscWhiteMarble",
        "rscBrownMarble",
        "rscGranite",
        "rscBlueTissuePaper",
        "rscPinkTissuePaper",
        "rscPurpleMesh",
        "rscBouquet",
        "rscPapyrus",
        "rscCanvas",
        "rscDenim",
        "",
        "rscWaterDroplets",
        "",
        "rscFishFossil",
        "",
        "",
        "rscWalnut",
        "",
        "rscMediumWood"
    };
    
    /**
     * Additional resources.
     */
    protected static final String add[] = {
    };

    private static final String addLocaleObj[] = {
    	""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    	,""
    };

    private static int createLocalizedInstance = ResourceLoader.featureGroup();

    private static ObjectTable get = new ObjectTable(4);

    @Override
	public String getResourceData(int resourceID)
    {
        int i = mapToLocal(resourceID, 1073741824);
        return (i >= 0 ? addLocaleObj[i] : null);
    }

    public FillPatternResources() {
    	super(createLocalizedInstance);
    }

    

    /**
     * Get the <code>FillPatternResources</code> object (or subclass) for a
     * given context.
     * <P>
     * Warning: this routine may be slow for the first locale. Subsequent
     * calls with the same locale will be faster but still slower than calls that
     * use a SharedContext which already had access to the object.
     */
    public static FillPatternResources getResources(SharedContext context)
    {
        int lcidUI = (context != null ? context.getUILocale() : 0);
        return getResources(context, lcidUI);
    }

    /**
     * Get the <code>FillPatternResources</code> object (or subclass) for a
     * given context and locale.
     * <P>
     * Warning: this routine may be slow for the first locale. Subsequent
     * calls with the same locale will be faster but still slower than calls that
     * use a SharedContext which already had access to the object.
     */
    public static FillPatternResources getResources(SharedContext context, int m_lcidUI)
    {
        if (m_lcidUI == 0)
            m_lcidUI = LocaleUtils.getDefault();

        LocaleTypeKey contextObj = (context != null
            ? context.getLocaleObj(createLocalizedInstance, 0, m_lcidUI) : null);

        FillPatternResources localeObj;
        if (contextObj == null)
        {
            synchronized (get)
            {
                LocaleTypeKey cached = get.get(0, m_lcidUI);

                if (cached == null)
                {
                    try {
                        localeObj = (FillPatternResources)
                            featureGroup.createLocalizedInstance(FillPatternResources.class, m_lcidUI);
                    } catch (Throwable t) {
                        // If we can't get an instance in another locale, get the
                        // non-localized versions...
                        localeObj = new FillPatternResources();
                    }
                    localeObj.m_lcidUI = m_lcidUI;
                    get.add(localeObj);
                }
                else
                    localeObj = (FillPatternResources) cached;
            }

            if (context != null)
                context.addLocaleObj(localeObj);
        }
        else
            localeObj = (FillPatternResources) contextObj;

        return localeObj;
    }

    /**
     * This locks the SharedContext resource lock, gets the resources
     * and releases the lock again.
     */
    public static FillPatternResources lockAndGetResources(SharedContext context) 
    {
    	context.getLock();
    	FillPatternResources resources = FillPatternResources.getResources(context, context.getUILocale());
    	context.releaseLock();
    	return resources;
    }
}
