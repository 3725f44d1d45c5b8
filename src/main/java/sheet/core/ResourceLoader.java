/*
 * Loads resource strings by integer id and unpacks them. Each resource is a string of typed
 * entries, from which getString, getStringArray, the token getters and getBlob pick the entry type
 * they need. Ids carry a locale group in bits 16 and up and an index in the low 16 bits, and mapID
 * and mapToLocal translate ids between groups through per-pair int tables. getResources builds the
 * loader, localized through the first matching class group when asked, and the static formatString
 * helpers substitute up to three arguments into a text.
 */
package sheet.core;

public abstract class ResourceLoader extends LocaleTypeKey implements Marker {
    protected static class ClassGroup extends LocaleUtils.ClassGroup {
        private Class groupClass;

        Class getGroupClass() {
            return groupClass;
        }

        public ClassGroup(Class groupClass) {
            super(true, false, false, true);
            this.groupClass = groupClass;
        }
    }

    public interface UIClassGroup {
    }

    public interface FeatureClassGroup {
    }

    /**
     * Slot 4 * from + to holds the map for one source and target group, so the 16 slots cover
     * group numbers 0 to 3 each.
     */
    private int[][] mappingTable = new int[16][]; // indexed by 4 * source group + target group
    private static int[] groupMasks = new int[]{
            1073741824,
            1073741824,
            1073872896,
            1073872896,
    };

    /** A new class id for a resource table; each table keeps its own. */
    protected static int featureGroup() {
        // Each call draws the next value from the shared LocaleTypeKey counter.
        return allocateId();
    }

    protected ResourceLoader(int clsId) {
        // The class id becomes the key's object type, with both locale fields 0.
        super(clsId, 0, 0);
    }

    static protected ClassGroup featureGroup = new ClassGroup(FeatureClassGroup.class);
    static protected ClassGroup uiGroup = new ClassGroup(UIClassGroup.class);

    static private ClassGroup[] classGroups = {
            featureGroup,
            uiGroup
    };

    private static int highBits(int locale) {
        // Keeps bits 16 to 29 and shifts them down, so 0x00020005 gives 2.
        return (locale & 0x3fff0000) >>> 16;
    }

    private int[] lookupMapping(int from, int to) {
        return mappingTable[4 * highBits(from) + highBits(to)];
    }

    /**
     * Map a resource ID from its native locale to the given locale.
     */
    public final int mapID(int id, int toLocale) {
        // Only the target's locale bits matter; its low 16 bits are cleared.
        toLocale &= 0x7fff0000;
        // Negative ids and ids already in the target group are returned unchanged; otherwise the
        // low 16 bits index the map. For example, id 0x00020005 to locale 0x00010000 uses slot 4 *
        // 2 + 1 = 9 and returns entry 5 of that map.
        if (id >= 0 && (id & 0x7fff0000) != toLocale) {
            int[] map = lookupMapping(id & 0x7fff0000, toLocale);
            id = map[id & 0xffff];
        }
        return id;
    }

    /**
     * Map a resource ID to the given target locale, but return -1 instead of passing on a resource ID that can't be
     * mapped to that locale.
     */
    protected final int mapToLocal(int id, int toLocale) {
        if (id >= 0) {
            int newID = mapID(id, toLocale);
            // Succeeds only if the mapped id landed in the target group, and then returns just its
            // 16-bit index; otherwise, or for a negative id, the result is -1.
            if ((newID & 0x7fff0000) == toLocale)
                return newID & 0xffff;
        }
        return -1;
    }

    /**
     * Use this to get a localized resource handler.  By default it creates a {@code ResourceLoader}
     * for the UI locale.
     */
    public static ResourceLoader getResources(Class defClass, SharedContext ic, boolean bLocalize)
            throws IllegalAccessException, InstantiationException {
        ResourceLoader loader;
        if (!bLocalize) {
            loader = (ResourceLoader)defClass.newInstance();
        } else {
            // Groups are tried in order, feature then UI. The first whose marker interface is a
            // supertype of defClass builds the localized instance with the context's UI locale, or
            // with the default locale when ic is null.
            for (int i = 0; i < classGroups.length; i++) {
                ClassGroup cgroup = classGroups[i];
                Class groupClass = cgroup.getGroupClass();
                if (groupClass.isAssignableFrom(defClass)) { // is defClass's base class one of the groupClasses?
                    loader = (ResourceLoader)cgroup.createLocalizedInstance(defClass, ((ic != null) ? ic.getUILocale() : LocaleUtils.getDefault()));
                    return loader;
                }
            }
            // A class in neither group is created with its no-argument constructor, just as when
            // localization is not requested.
            loader = (ResourceLoader)defClass.newInstance();
        }
        return loader;
    }

    // must be overridden in subclasses!
    public abstract String getResourceData(int nResource);

    // entries are: type char, two length chars (low, high), then the data
    public String getResourceData(short type, String strings) {
        if (strings != null) {
            int src = 0;
            int length = strings.length();

            while (src + 2 < length) {
                short entryType = (short)(int)strings.charAt(src++);
                int ucchLen = ((int)strings.charAt(src++)) | (((int)strings.charAt(src++)) << 16);
                if (entryType == type)
                    return strings.substring(src, src + ucchLen);
                src += ucchLen;
            }
        }
        return null;
    }

    public String getResourceData(short type, int nResource) {
        return getResourceData(type, getResourceData(nResource));
    }

    public String getString(String strings) {
        String text = getResourceData((short)1, strings);
        // a blank entry of the table gives an empty text
        return text != null ? text : "";
    }

    public String getString(int nResource) {
        return getString(getResourceData(nResource));
    }

    public String[] getStringArray(String strings) {
        String strArray = getString(strings);

        // Splits on every ';', so n separators give n + 1 parts and empty parts are kept. "a;;b"
        // gives "a", "" and "b", and an empty or missing text gives one empty string.
        int nStrings = 1;
        int nLength = strArray.length();
        for (int n = 0; n < nLength; n++)
            if (strArray.charAt(n) == ';')
                ++nStrings;

        String[] stringTable = new String[nStrings];
        int nBegin = 0;
        for (int n = 0; n < nStrings; n++) {
            int nEnd = strArray.indexOf(";", nBegin);
            stringTable[n] = (nEnd >= 0) ?
                    strArray.substring(nBegin, nEnd) :
                    strArray.substring(nBegin);
            // After the last separator nEnd is -1, so nBegin becomes 0, but by then the loop has
            // already filled all nStrings parts.
            nBegin = nEnd + 1;
        }
        return stringTable;
    }

    public String[] getStringArray(int nResource) {
        return getStringArray(getResourceData(nResource));
    }

    public CollationKey getStringToken(CollationWeightTable table, String strings) {
        return new CollationKey(table, getString(strings));
    }

    public CollationKey getStringToken(CollationWeightTable table, int nResource) {
        return getStringToken(table, getResourceData(nResource));
    }

    public CollationKey getStringToken(SharedContext ic, int nResource) {
        return getStringToken(CollationWeightTable.getWeightTable(ic), getResourceData(nResource));
    }

    public CollationElement getCharToken(CollationWeightTable table, String strings) {
        String charArray = getResourceData((short)2, strings);
        // Only the first character of the type-2 entry is used; a missing or empty entry gives
        // null.
        return (charArray != null && charArray.length() >= 1 ?
                new CollationElement(table, charArray.charAt(0)) : null);
    }

    public CollationElement getCharToken(CollationWeightTable table, int nResource) {
        return getCharToken(table, getResourceData(nResource));
    }

    public CollationElement getCharToken(SharedContext ic, int nResource) {
        return getCharToken(CollationWeightTable.getWeightTable(ic), getResourceData(nResource));
    }

    /**
     * Get a binary blob coded as Unicode characters.
     */
    public static byte[] getBlob(String strings) {
        return getBlob(strings, 0);
    }

    public static byte[] getBlob(String strings, int nOffset) {
        // Each char becomes two bytes, low byte first, so char 0x1234 gives 0x34 then 0x12. An
        // offset beyond the string length makes the array size negative and throws
        // NegativeArraySizeException.
        byte[] byteArray = new byte[2 * (strings.length() - nOffset)];

        for (int n = 0; n < byteArray.length; n += 2) {
            int codeValue = (int)strings.charAt(nOffset + n / 2);
            byteArray[n] = (byte)(codeValue & 0xff);
            byteArray[n + 1] = (byte)((codeValue & 0xff00) >> 8);
        }
        return byteArray;
    }

    public byte[] getBlob(int nResource) {
        String strings = getResourceData((short)10, nResource);
        // Reads the type-10 entry; an absent or empty entry gives null instead of an empty array.
        return (strings != null && strings.length() >= 1 ? getBlob(strings) : null);
    }

    public static String formatString(String format, String arg1, String arg2, String arg3) {
        MutableText s = new MutableText();
        int i, len = format.length();

        for (i = 0; i < len; i++) {
            char c = format.charAt(i);
            // A '%' followed by another char is an escape: %% gives '%', %1 to %3 give the
            // arguments, and any other pair is dropped. A '%' at the very end is copied literally,
            // so "Cell %1 of %2%%" with "A1" and "B" gives "Cell A1 of B%".
            if (c == '%' && i < len - 1) {
                c = format.charAt(++i);
                switch (c) {
                    case '%':
                        s.append('%');
                        break;
                    case '1':
                        s.append(arg1);
                        break;
                    case '2':
                        s.append(arg2);
                        break;
                    case '3':
                        s.append(arg3);
                        break;
                    default:
                        break;
                }
            } else {
                s.append(c);
            }
        } // for

        return s.toString();
    }

    public static String formatString(String format, String arg1, String arg2) {
        // The missing third argument is passed as null.
        return formatString(format, arg1, arg2, null);
    }

    public static String formatString(String format, String arg1) {
        return formatString(format, arg1, null, null);
    }

    public String formatString(int nStrResource, String arg1, String arg2, String arg3) {
        return formatString(getString(nStrResource), arg1, arg2, arg3);
    }

    public String formatString(int nStrResource, String arg1, String arg2) {
        return formatString(nStrResource, arg1, arg2, null);
    }

    public String formatString(int nStrResource, String arg1) {
        return formatString(nStrResource, arg1, null, null);
    }
}
