/*
 * Packs language, country, sort order and a category nibble into one int locale ID, and unpacks
 * those IDs back into language, country and ISO strings. Code pages, default countries, charsets,
 * families and country codes come from lookup tables of character pairs, each keyed on part of the
 * ID. Font, number, date, comparator and text-converter queries all go to the shared
 * LocaleInfoFactory, which must be installed before any of them is called. ClassGroup loads
 * locale-specific subclasses by adding a locale-derived suffix to a base class name, and remembers
 * per locale which suffix worked.
 */
package sheet.core;

import java.util.HashMap;

public abstract class LocaleUtils
{
    public static final int[] s_supportedLanguages = {};
    public static final int[] s_installedLanguages = {};
    public static final int[] s_enabledLanguages = {};

    /**
     * Every delegating method below dereferences this without a null check, so it must be set,
     * directly or through setDefaultLocaleInfoFactory, before normalizeCodePage, getDefault or any
     * font or format query runs.
     */
    public static LocaleInfoFactory s_localeInfoFactory = null;

    public static boolean isAvailableUILocale( int locale )
    {
        // 0xAE is the packing language2LocaleID gives "en" (5 << 5 | 14), so that language is
        // accepted without a class lookup; only the low 11 language bits are compared.
        if ( ( locale & 0x7FF ) == 0xAE )
            return true;
        try
        {
            // Class.forName throws rather than returning null when no class is found, so a failed
            // lookup ends in the catch below and yields false.
            if ( Class.forName(""
                             + getLanguage( locale ) ) == null )
                return false;
            else
                return true;
        }
        catch ( Throwable t )
        {
            return false;
        }
    }

    /**
     * Maps a letter in either case to 1..26 ('e' and 'E' both give 5) and anything else to 0; the
     * else binds to the inner if, so the uppercase test runs only for characters below 'a'.
     */
    protected static final int letterValue( char letter )
    {
        if( letter <= 'z' )
            if( letter >= 'a' ) return ( int )( letter - 'a' + 1 );
            else if( ( letter >= 'A') && (letter <= 'Z') )
                     return ( int )( letter - 'A' + 1 );
        return 0;
    }

    /**
     * Needs a non-null lang of at least two characters, since charAt(1) is read unconditionally.
     */
    public static int language2LocaleID( String lang )
    {
        if( lang.length() > 2 )
        {
            if( lang.equals( "" ) )
                return 0x348;
            else
                if( lang.equals( "" ) )
                    return 0x748;
                else
                    if( lang.equals( "" ) )
                        return 0x614;
                    else
                        if( lang.equals( "" ) )
                            return 0x214;
        }

        // two letters packed into 5 bits each, bit 0x400 marks a longer code
        int locale = ( letterValue( lang.charAt( 0 ) ) << 5 )
                     | letterValue( lang.charAt( 1 ) )
                     | ( lang.length() <= 2 ? 0 : 0x400 );

        // Older language codes are folded onto their current ones; for example "in" packs to 9 <<
        // 5 | 14 = 0x12E and becomes 0x124.
        switch( locale )
        {
        case 0x12E: locale = 0x124; break; // in -> id
        case 0x137: locale = 0x105; break; // iw -> he
        case 0x149: locale = 0x329; break; // ji -> yi
        }

        return locale;
    }

    /**
     * Country letters sit at bits 16-20 and 11-15, with bit 21 marking a longer code; "BR" gives 2
     * << 16 | 18 << 11 = 0x029000. A non-empty country must have at least two characters.
     */
    public static int country2LocaleID( String country )
    {

        if( country == null || country.length() == 0 )
            return 0;

        return ( letterValue( country.charAt( 0 ) ) << 16 )
                | ( letterValue( country.charAt( 1 ) ) << 11 )
                | ( country.length() <= 2 ? 0 : 0x200000 );
    }

    /**
     * Sort order occupies bit 22 upward; a value of 64 or more, or a negative short after sign
     * extension, reaches bit 28 and so changes the category nibble the is* predicates read.
     */
    public static int sortOrder2LocaleID( short sortorder )
    {
        return (int)sortorder << 22;
    }

    /**
     * The result is the OR of the three packed parts, with the language replaced for a few
     * language and region pairs and a missing region filled from the language's default country.
     */
    public static int makeLocaleID( String lang,
                                    String country,
                                    short  sortorder )
    {
        int language  = language2LocaleID( lang );
        int region    = (    country != null && country.length() > 0
                          ? country2LocaleID( country )
                          : 0  );
        int revision  = sortOrder2LocaleID( sortorder );

        // fix sub-languages mapping
        switch( language )
        {
        // pt
        case 0x214:
            if( region == 0x029000 ) // pt-BR
                language = 0x614;
            break;

        // zh
        case 0x348:
            switch( region )
            {
            case 0x085800: // zh-HK
            case 0x0D7800: // zh-MO
            case 0x14B800: // zh-TW
                language = 0x748;
                    break;
            }
            break;
        }

        // Passing the language alone means its region bits are zero, so getDefaultCountry goes
        // straight to its table lookup.
        if( region == 0 )
            region = getDefaultCountry( language );

        int compound_locale = (       language
                                    | region
                                    | revision );

        return compound_locale;
    }

    /**
     * Returns the given code page, or the code page of the default locale
     * if the given one is 0.
     *
     * @param codePageId code page id
     * @return normalized page id
     */
    public static final short normalizeCodePage( short codePageId )
    {
        if ( codePageId == 0 )
            return getCodePage( getDefault() );
        return codePageId;
    }

    /**
     * Returns the code page locale ID corresponding to the given code page.
     *
     * @param codePageId code page id
     * @return locale id
     */
    public static final int codePage2LocaleID( short codePageId )
    {
        // The low 16 bits carry the code page and the top nibble 1 marks the ID as a code page
        // locale; 1252 becomes 0x100004E4.
        return 0x10000000 | ( normalizeCodePage( codePageId ) & 0x0000ffff );
    }

    /**
     * The top nibble of an ID gives its category: 0 for a plain regional locale and 1 for a code
     * page locale, with 2, 4 and 6 the internal kinds tested below.
     */
    public static final boolean isKnownRegionalLocale( int locale )
    {
        return ( locale & 0xF0000000 ) == 0;
    }

    public static final boolean isKindOfFileLocale( int locale )
    {
        return ( locale & 0xF0000000 ) == 0x40000000;
    }

    public static final boolean isFullyEncodedFileLocale( int locale )
    {
        // Matches file locales whose bit 16 is also clear.
        return ( locale & 0xF0010000 ) == 0x40000000;
    }

    public static final boolean isKindOfInitLocale( int locale )
    {
        return ( locale & 0xF0000000 ) == 0x60000000;
    }

    public static boolean isAnyInternalLocale( int locale )
    {
        int msb = locale & 0xF0000000;
        return ( msb == 0x20000000 || msb == 0x40000000
                    || msb == 0x60000000 );
    }

    public static boolean isKindOfRegionalLocale( int locale )
    {
        // True for top nibble 0 and for every nibble from 8 to F, since any ID with the sign bit
        // set passes.
        return (  (  ( locale & 0x80000000 ) != 0 )
                  || (  ( locale & 0xF0000000 ) == 0 )  );
    }

    public static boolean isCodePageLocale( int locale )
    {
        return ( locale & 0xF0000000 ) == 0x10000000;
    }

    /**
     * Returns null when the language bits are zero and an unpacked two-letter lowercase code
     * otherwise, with four packed values answered by fixed strings instead.
     */
    public static String getLanguage( int locale )
    {
        String res = "";
        switch( locale & 0x7FF )
        {
        case 0x0000: return null;
        case 0x0214: return "";
        case 0x0348: return "";
        case 0x0614: return "";
        case 0x0748: return "";
        // Unpacks the two 5-bit letters; 0xAE gives 5 and 14, that is "en".
        default:
            // unpack the two-letter language code
            StringBuffer result = new StringBuffer();

            // char1
            result.append( (char)( ( (locale & 0x00003E0 ) >> 5 ) + 'a' - 1 ) );

            // char2
            result.append( (char)( (locale & 0x000001F) + 'a' - 1 ) );

            // longer code
            if ( ( locale &0x00000400 ) != 0 )
                result = result.append("");

            res = result.toString();
            break;
        }
        return res;
    }

    public static String getCountry( int locale )
    {
        // An empty string, not null, is returned when all region bits are clear.
        if ( ( locale & 0x003FF800 ) == 0 )
            return "";

        StringBuffer result = new StringBuffer();

        result.append( (char)( ( (locale & 0x001F0000) >> 16 ) + 'A' - 1 ) );
        result.append( (char)( ( (locale & 0x0000F800) >> 11 ) + 'A' - 1 ) );

        if ( (locale & 0x00200000) != 0)
            result.append( "" );

        return result.toString();
    }

    /**
     * Joins the language and country with '_' only when a region is set and its long-form bit is
     * clear; 0x159800 | 0xAE gives "en_US".
     */
    public static String getISOLanguage( int locale )
    {
        if ( ( locale & 0x000007FF ) == 0 )
            return null;

        StringBuffer result = new StringBuffer();

        result.append( (char)( ( (locale & 0x00003E0 ) >> 5 ) + 'a' - 1 ) );
        result.append( (char)( (locale & 0x000001F) + 'a' - 1 ) );

        if ( (  (locale & 0x003FF800) != 0 ) &&
             (  (locale & 0x00200000) == 0  )  )
        {
            result.append( '_' );
            result.append( (char)( ( (locale & 0x001F0000) >> 16 ) + 'A' - 1 ) );
            result.append( (char)( ( (locale & 0x0000F800) >> 11 ) + 'A' - 1 ) );
        }
        else
        {
            // Without a usable region, four languages still receive a fixed suffix and all others
            // are returned bare.
            switch ( locale & 0x000007FF )
            {
                case 0x0214:
                    result.append( "" );
                    break;
                case 0x0348:
                    result.append( "" );
                    break;
                case 0x0614:
                    result.append( "" );
                    break;
                case 0x0748:
                    result.append( "" );
                    break;
            }
        }

        return result.toString();
    }

    /**
     * Code page locales carry their page in the low 16 bits; regional locales look up their
     * language bits in a table of character pairs, key first and code page second.
     */
    public static short getCodePage( int locale )
    {
        if ( isCodePageLocale( locale ) )
        {
            return (short) (locale & 0x0000FFFF);
        }
        else
        {
            // These asserts run only when assertions are enabled; otherwise an ID of another
            // category or with no language falls through to the table scan.
            assert( isKnownRegionalLocale( locale ) );

            assert( ( locale & 0x000007FF ) != 0 );

            char search = (char) ( locale & 0x000007FF );

            for ( int i=0; i<"".length(); i+=2 )
            {
                if (search == "".charAt(i))
                    return (short) "".charAt(i+1);
            }
        }
        // Used whenever no table pair matches the language.
        return (short)1200;
    }

    /**
     * Returns the ID's own region bits when present, else a default region for its language.
     */
    public static int getDefaultCountry( int locale )
    {
        if ( ( locale & 0x003FF800 ) != 0 )
            return ( locale & 0x003FF800 );

        assert( isKnownRegionalLocale( locale ) );

        assert( ( locale & 0x000007FF ) != 0 );

        char search = (char) ( locale & 0x000007FF );

        for ( int i=0; i<"".length(); i+=2 )
        {
            if (search == "".charAt(i))
                return ((short) "".charAt(i+1)) << 11;
        }

        // fall back on US
        return 0x159800;
    }

    /**
     * Locales that are neither code page nor plain regional are treated as code page 1252.
     */
    public static int getCodePageOptimizationRange( int locale )
    {
        short nCodePage = (   ( isCodePageLocale( locale )
                                || isKnownRegionalLocale( locale ) )
                            ? getCodePage( locale )
                            : 1252);  // default code page

        // The upper and lower 16 bits of each constant are the two ends of the range, so 1251
        // gives 0x0400 and 0x04FF; unlisted pages give 0.
        switch( nCodePage )
        {
            case 874:
                return 0x0E000E7F;
            case 1361:
            case 936:
            case 949:
            case 950:
            case 932:
                return 0xFF00FFEF;
            case 1250:
            case 1252:
            case 1254:
            case 1257:
                return 0x0100024F;
            case 1251:
                return 0x040004FF;
            case 1253:
                return 0x037003FF;
            case 1255:
                return 0x059005FF;
            case 1256:
                return 0x060006FF;
            case 1258:
                return 0x0100036F;
            default:
                return 0;
        }
    }


    /**
     * Here the table is read the other way round: the odd index holds the code page and the even
     * index before it the charset.
     */
    public static short getCharSet( short codePage )
    {
        codePage = normalizeCodePage( codePage );

        for ( int i=1; i<"".length(); i+=2 )
        {
            if (codePage == (short) "".charAt(i ) )
                return (short) "".charAt(i-1);
        }

        return 0x0000;
    }

    /**
     * The family table is keyed on the code page at even indexes with the family after it; 0 means
     * no match.
     */
    public static short getFamily( short codePage )
    {
        codePage = normalizeCodePage( codePage );

        for ( int i=0; i<"".length(); i+=2 )
        {
            if (codePage == (short) "".charAt(i ) )
                return (short) "".charAt(i+1);
        }

        return 0x0000;
    }

    public static short getFamily( int locale )
    {
        return getFamily( getCodePage( locale ) );
    }

    public static int getCountryCode( int locale )
    {

        // IDs outside the regional kinds get 1, regional IDs with the sign bit set get 0, and only
        // top-nibble-0 IDs reach the table.
        if ( !isKindOfRegionalLocale(locale) )
            return 0x01;

        if (  ! isKnownRegionalLocale( locale )  )
        {// not a fully specified regional locale
            return 0x0;
        }

        else
        {// handle locales with country code
            // Shifts the region bits down to the same 11-bit layout as the table keys, so "US" is
            // searched as 21 << 5 | 19.
            short search = (short) ( (locale & 0x003FF800) >> 11 );

            for ( int i=0; i<"".length(); i+=2 )
            {
                if (search == (short) "".charAt(i) )
                    return "".charAt(i+1);
            }
        }
        return 0x0000;
    }

    /**
     * Synchronized so concurrent callers create at most one default factory; an already installed
     * factory is kept.
     */
    public static synchronized void setDefaultLocaleInfoFactory()
    {
        if ( s_localeInfoFactory == null )
            s_localeInfoFactory = new DefaultLocaleInfoFactory();
    }

    public static double getFontScale( int locale )
    {
        return s_localeInfoFactory.getFontScale( locale );
    }

    public static String getUIFont( int locale )
    {
        return s_localeInfoFactory.getUIFont( locale );
    }

    public static String getDocFontSansSerif( int locale )
    {
        return s_localeInfoFactory.getDocFontSansSerif( locale );
    }

    public static String[] getDocFontListSerif( int locale )
    {
        return s_localeInfoFactory.getDocFontListSerif( locale );
    }

    public static String[] getDocFontListSansSerif( int locale )
    {
        return s_localeInfoFactory.getDocFontListSansSerif( locale );
    }

    public static NumberFormatSettings getBasicLocaleInfo(
        SharedContext parent, int formatLocale, int uiLocale )
    {
        return s_localeInfoFactory.getBasicLocaleInfo(
            parent, formatLocale, uiLocale );
    }

    public static NumberFormatSettings getBasicLocaleInfo(
        SharedContext parent, int locale )
    {
        return getBasicLocaleInfo( parent, locale, locale );
    }

    /**
     * Takes both locales from the context; the ctx must be non-null.
     */
    public static NumberFormatSettings getBasicLocaleInfo( SharedContext ctx )
    {
        return getBasicLocaleInfo(
            ctx, ctx.getFormatLocale(), ctx.getUILocale() );
    }

    public static DateFormatInfo getExtendedLocaleInfo(
        SharedContext parent, int formatLocale, int uiLocale )
    {
        return s_localeInfoFactory.getExtendedLocaleInfo(
            parent, formatLocale, uiLocale );
    }

    public static StringComparator getStringComparator(
        SharedContext parent, int formatLocale, int uiLocale )
    {
        return s_localeInfoFactory.getStringComparator(
            parent, formatLocale, uiLocale );
    }

    public static StringComparator getStringComparator( SharedContext ctx )
    {
        return getStringComparator(
            ctx, ctx.getFormatLocale(), ctx.getUILocale() );
    }

    public static CodePage getTextConverter( short codePage )
    {
        return s_localeInfoFactory.getTextConverter(
            normalizeCodePage( codePage ) );
    }

    public static CodePage getTextConverter( SharedContext ctx )
    {
        // Uses the code page of the UI locale, not the format locale.
        return s_localeInfoFactory.getTextConverter(
            getCodePage( ctx.getUILocale() ) );
    }

    public static short[] getSupportedCodePages()
    {
        // A fresh empty array on each call.
        return new short[]{};
    }

    public static int getDefault()
    {
        return s_localeInfoFactory.getDefault();
    }

    /**
     * The pluggable back end behind the static locale queries; getDefault also feeds
     * normalizeCodePage, so code page 0 depends on it too.
     */
    public static interface LocaleInfoFactory
    {
        CodePage getTextConverter( short codePage );
        short[] getInstalledCodePages();

        StringComparator getStringComparator(
            SharedContext parent, int formatLocale, int uiLocale );

        NumberFormatSettings getBasicLocaleInfo(
            SharedContext parent, int formatLocale, int uiLocale );

        DateFormatInfo getExtendedLocaleInfo(
            SharedContext parent, int formatLocale, int uiLocale );

        double getFontScale( int locale );
        String getUIFont( int locale );
        String getDocFontSerif( int locale );
        String getDocFontSansSerif( int locale );
        String[] getUIFontList( int locale );
        String[] getDocFontListSerif( int locale );
        String[] getDocFontListSansSerif( int locale );

        int getDefault();
    }

    public static StringComparator getDefaultStringComparator()
    {
        // The factory receives a null context and locale 0 for both locales; how it resolves them
        // is left to the factory.
        return getStringComparator( null, 0, 0 );
    }

    public static NumberFormatSettings getDefaultBasicLocaleInfo()
    {
        return getBasicLocaleInfo( null, 0, 0 );
    }

    /**
     * Families 1 to 7 map to fixed names; any other value yields null.
     */
    static String familyName( short codePage )
    {
        switch ( codePage )
        {
        case 7:     return "utf";
        case 1:     return "";
        case 2:     return "";
        case 3:     return "";
        case 4:     return "";
        case 5:     return "";
        case 6:     return "";
        }
        return null;
    }

    /**
     * Builds the class-name suffix that ClassGroup tries: tag 1 the family name, 2 the decimal
     * code page, 3 the language.
     */
    static String localeSuffix( int locale, int tag )
    {
        switch ( tag )
        {
        case 1: // code page family
            return "" + familyName( getFamily( locale ) );
        case 2: // code page
            return "" + Integer.toString( getCodePage( locale ) ).trim();
        case 3: // language
            return "" + LocaleUtils.getLanguage( locale );
        // Tag 0, cached for locales with no localized class, gives an empty suffix, so the base
        // class name is used as is.
        default:
            return "";
        }
    }

    /**
     * Creates instances of a locale-specific subclass when one exists, caching per locale which
     * suffix tag loaded so later calls skip the failed attempts.
     */
    public static class ClassGroup
    {
        private boolean[] flags = new boolean[]{
            false, false, false, false
        };

        /**
         * Maps a locale ID to the tag that last worked, with 0 meaning the base class; guarded by
         * the synchronized createLocalizedInstance.
         */
        private HashMap cache = new HashMap();

        public ClassGroup(
            boolean byLanguage, boolean byFamily,
            boolean byLocale, boolean byCountry )
        {
            flags[0] = byLanguage;
            flags[1] = byFamily;
            flags[2] = byLocale;
            flags[3] = byCountry;
        }

        /**
         * Turns the code page into a code page locale, so the cache is shared with direct calls
         * using that ID.
         */
        public Object createLocalizedInstance( Class clazz, short codePage )
        throws InstantiationException, IllegalAccessException
        {
            return createLocalizedInstance(
                clazz, codePage2LocaleID( codePage ) );
        }

        /**
         * The base class is instantiated whenever no suffixed class can be loaded; its
         * InstantiationException or IllegalAccessException reaches the caller.
         */
        public synchronized Object createLocalizedInstance(
            Class clazz, int locale )
        throws InstantiationException, IllegalAccessException
        {
            Integer localeKey = new Integer( locale );
            Integer cachedTag = (Integer)cache.get( localeKey );
            Integer firstTag = new Integer( 0 );

            // A cached tag is tried first; if that load now fails, control falls through and the
            // entry is reset to 0.
            if ( cachedTag != null )
            {
                int firstTagValue = cachedTag.intValue();
                try
                {
                    return Class.forName( clazz.getName()
                        + localeSuffix( locale, firstTagValue ) ).newInstance();
                }
                catch ( Throwable t )
                {
                }
            }
            else
            if (  LocaleUtils.isKnownRegionalLocale( locale )
                  || LocaleUtils.isCodePageLocale( locale )  )
            {
                // try the suffixes from most to least specific
                int tagValue = 3;
                // Tries the language suffix, then the code page, then the family, keeping the
                // first class that loads and instantiates.
                while ( tagValue > 0 )
                {
                    try
                    {
                        Object obj = Class.forName( clazz.getName()
                            + localeSuffix( locale, tagValue ) ).newInstance();

                        // Only a successful tag is cached; failed tags are not stored one by one.
                        cache.put( localeKey, new Integer( tagValue ) );
                        return obj;
                    }
                    catch ( Throwable t )
                    {
                        tagValue--;
                    }
                }
            }
            // an empty entry for a none/default class to avoid next tries
            cache.put( localeKey, firstTag );
            // Reached for cached failures, exhausted tags and locales outside the regional and
            // code page kinds, all of which cache 0 first.
            return clazz.newInstance();
        }
    }
}
