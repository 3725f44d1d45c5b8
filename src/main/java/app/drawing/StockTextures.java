/*
 * Keeps one set of built-in pattern and texture entries per SharedContext, obtained through a
 * ContextLocal. Patterns carry stock indices 196 to 243 and textures 0 to 23. getStockTexture maps
 * such an index to the right list, while getTexture(Guid) and getPatternIndex search by guid. Each
 * entry is built by pairing the code and guid found at the same position in two parallel static
 * tables, so each pair of tables must keep the same length and order. addTexture adds further
 * entries to the texture list at run time.
 */
package app.drawing;

import sheet.core.ContextLocal;
import sheet.core.CopyContext;
import sheet.core.CopyableList;
import sheet.core.Guid;
import sheet.core.SharedContext;

public class StockTextures {

    /**
     * Two CopyableLists of TextureEntry: patternEntries holds 48 entries at positions 0 to 47, and
     * textureEntries starts with 24 and can grow through addTexture.
     */
    CopyableList patternEntries, // list of TextureEntries
        textureEntries;
    /**
     * Supplies the instance for each SharedContext. The constructor reads the static tables, which
     * are assigned after this field, so the tables must already be set by the time initialValue
     * runs.
     */
    private static ContextLocal instanceLocal =
        new ContextLocal() {
            @Override
            protected Object initialValue(SharedContext context) {
                return new StockTextures(context);
            }
    };
    SharedContext sharedContext;
    /**
     * Reused CopyContext handed out by getNullCopyInfo; it is null until first requested.
     */
    CopyContext nullCopyInfo;


    private StockTextures(SharedContext sharedCtx) {
        this.sharedContext = sharedCtx;
        initEntries();
    }

    private void initEntries() {
        int numEntries;
        patternEntries = new CopyableList(TextureEntry.class);
        numEntries = sizeCodes.length;
        // The list is grown to the table length first, so that setObject can fill each slot by
        // position.
        patternEntries.growSize(numEntries);
        // Slot i gets sizeCodes[i] and textureGuids[i] with stock index i+196, so slot 4 has stock
        // index 200.
        for (int i=0; i < numEntries; i++)
            patternEntries.setObject(i, new TextureEntry(sharedContext, sizeCodes[i], textureGuids[i], i+196));
        textureEntries = new CopyableList(TextureEntry.class);
        numEntries = growCodes.length;
        textureEntries.growSize(numEntries);
        // Texture slot i pairs growCodes[i] with altGuids[i] and uses i itself as its stock index.
        for (int i=0; i < numEntries; i++)
             textureEntries.setObject(i, new TextureEntry(sharedContext, growCodes[i], altGuids[i], i+0));
    }

    static StockTextures instanceFor(SharedContext c) {
        // The ContextLocal yields the per-context instance, built by initialValue.
        return (StockTextures)instanceLocal.get(c);
    }

    /**
     * Every caller receives the same object, so a reference kept from an earlier call is reset by
     * the next one.
     */
    public final CopyContext getNullCopyInfo() {
        // a single instance is kept and reset on each request
        if (nullCopyInfo == null) nullCopyInfo = new CopyContext();
        else nullCopyInfo.reset();
        return nullCopyInfo;
    }

    public void addTexture(TextureEntry t) {
        // getStockTexture only reaches texture slots 0 to 23, so a texture added here whose slot
        // lies past that range is found by guid or through getTexture(int).
        textureEntries.makeNew(t);
    }

    public TextureEntry getTexture(Guid guid) {
        // search the pattern list first, then the texture list
        for (int i=0; i < patternEntries.getSize(); i++) {
            TextureEntry t = (TextureEntry)patternEntries.getObject(i);
            if (t.guid.equals(guid)) return t;
        }
        // This loop is reached only when no pattern matched, so a guid present in both lists
        // resolves to the pattern; in each list the first equal entry wins, and a guid in neither
        // list yields null.
        for (int i=0; i < textureEntries.getSize(); i++) {
            TextureEntry t = (TextureEntry)textureEntries.getObject(i);
            if (t.guid.equals(guid)) return t;
        }
        return null;
    }

    public TextureEntry getTexture(int index) {
        // index is a list position and is not range-checked here; for the stock textures it equals
        // the stock index.
        return (TextureEntry)textureEntries.getObject(index);
    }

    public TextureEntry getPattern(int index) {
        // index is a position from 0 to 47 in the pattern list, which is the stock index minus
        // 196.
        return (TextureEntry)patternEntries.getObject(index);
    }

    /**
     * Worked example: 5 is a texture index and returns texture slot 5, 200 returns pattern slot 4,
     * and 100 lies in neither range and returns null.
     */
    public TextureEntry getStockTexture(int index) {
        if (isTextureIndex(index)) {
            return getTexture(index);
        }
        else if (isPatternIndex(index)) {
            // set the starting index to 0
            return getPattern(index - 196);
        }
        return null;
    }

    /**
     * Returns the pattern's list position, which is 0 to 47 for the stock patterns and equals the
     * stock index minus 196, or -1 if no pattern has that guid; textures are not searched.
     */
    public int getPatternIndex(Guid guid) {
        for (int i=0; i < patternEntries.getSize(); i++) {
            TextureEntry t = (TextureEntry)patternEntries.getObject(i);
            if (t.guid.equals(guid)) return i;
        }
        return -1;
    }

    private boolean isPatternIndex(int index) {
        // 196 to 243 covers exactly the 48 stock pattern slots.
        return (index >= 196 && index <= 243);
    }

    private boolean isTextureIndex(int index) {
        // 0 to 23 covers the 24 stock texture slots.
        return (index >= 0 && index <= 23) ;
    }


    /**
     * 48 codes, one per pattern slot; position i pairs with textureGuids[i], so both arrays must
     * keep the same length and order.
     */
    private static int[] sizeCodes = {
         0x40000000, 0x40000006, 0x4000000C, 0x40000012, 0x40000018, 0x4000001E, 0x40000024, 0x4000002A
        ,0x40000001, 0x40000007, 0x4000000D, 0x40000013, 0x40000019, 0x4000001F, 0x40000025, 0x4000002B
        ,0x40000002, 0x40000008, 0x4000000E, 0x40000014, 0x4000001A, 0x40000020, 0x40000026, 0x4000002C
        ,0x40000003, 0x40000009, 0x4000000F, 0x40000015, 0x4000001B, 0x40000021, 0x40000027, 0x4000002D
        ,0x40000004, 0x4000000A, 0x40000010, 0x40000016, 0x4000001C, 0x40000022, 0x40000028, 0x4000002E
        ,0x40000005, 0x4000000B, 0x40000011, 0x40000017, 0x4000001D, 0x40000023, 0x40000029, 0x4000002F
        };

    /**
     * Guids of the 48 patterns, matched to sizeCodes by position; getTexture(Guid) and
     * getPatternIndex look entries up by these.
     */
    private static Guid[] textureGuids = {
         new Guid(1575961316, 45602, 33507, 73, 60, 57, 107, 2, 187, 223, 95)
        ,new Guid(-1574573966, 58699, 7504, 41, 115, 112, 58, 34, 28, 77, 195)
        ,new Guid(1873618396, 35240, 64335, 193, 121, 173, 253, 121, 158, 64, 180)
        ,new Guid(-1643384668, 12745, 43654, 61, 60, 42, 182, 73, 216, 156, 85)
        ,new Guid(-45128924, 19793, 15994, 31, 146, 14, 240, 58, 173, 207, 140)
        ,new Guid(1860412000, 38653, 52344, 24, 214, 188, 102, 8, 151, 97, 235)
        ,new Guid(-1087253015, 4074, 9888, 83, 157, 159, 207, 240, 201, 21, 219)
        ,new Guid(-1118529412, 15895, 59552, 243, 248, 253, 204, 127, 140, 186, 230)
        ,new Guid(-59231335, 29729, 50006, 36, 206, 1, 160, 142, 100, 236, 187)
        ,new Guid(1550306983, 20435, 31216, 10, 157, 180, 173, 247, 69, 107, 145)
        ,new Guid(1598241190, 31081, 40194, 117, 235, 19, 209, 21, 85, 255, 238)
        ,new Guid(241894294, 54929, 14167, 132, 123, 212, 121, 51, 229, 84, 127)
        ,new Guid(-308653064, 63728, 30124, 137, 30, 237, 159, 163, 78, 92, 214)
        ,new Guid(329339845, 47948, 269, 177, 177, 162, 238, 25, 69, 193, 181)
        ,new Guid(213184937, 59328, 7038, 49, 62, 117, 80, 212, 193, 189, 44)
        ,new Guid(-529304895, 30437, 53698, 252, 151, 42, 150, 9, 34, 219, 154)
        ,new Guid(352806404, 13388, 49682, 179, 64, 49, 209, 242, 228, 129, 0)
        ,new Guid(-1308444949, 59951, 26473, 138, 126, 170, 104, 81, 152, 183, 89)
        ,new Guid(1568229422, 8126, 38239, 123, 96, 142, 64, 164, 237, 214, 85)
        ,new Guid(-395792884, 51999, 63806, 200, 193, 34, 186, 102, 91, 103, 210)
        ,new Guid(1707183715, 26201, 18472, 73, 33, 27, 62, 173, 161, 101, 64)
        ,new Guid(746660491, 23066, 40539, 249, 159, 3, 200, 68, 113, 48, 139)
        ,new Guid(160212546, 59264, 41100, 184, 157, 151, 75, 232, 94, 92, 221)
        ,new Guid(-296910625, 9255, 11513, 127, 44, 241, 210, 204, 71, 140, 140)
        ,new Guid(2011608209, 34322, 48407, 113, 214, 49, 14, 23, 118, 208, 38)
        ,new Guid(1182814584, 28670, 59874, 215, 226, 245, 74, 108, 47, 238, 73)
        ,new Guid(1666165301, 32239, 46510, 209, 131, 199, 37, 144, 52, 229, 1)
        ,new Guid(1841335791, 32830, 61279, 155, 236, 224, 122, 54, 59, 43, 220)
        ,new Guid(312528153, 61406, 5084, 129, 14, 78, 240, 12, 26, 24, 183)
        ,new Guid(-1597820123, 21190, 38651, 72, 77, 146, 59, 232, 227, 34, 134)
        ,new Guid(819810523, 50469, 12472, 234, 183, 162, 195, 111, 149, 39, 37)
        ,new Guid(1250642660, 21572, 9921, 43, 62, 241, 160, 76, 128, 66, 235)
        ,new Guid(-572387619, 49119, 40415, 88, 111, 241, 231, 242, 14, 185, 152)
        ,new Guid(204394039, 36713, 48850, 197, 223, 63, 251, 79, 107, 205, 185)
        ,new Guid(1640852348, 58432, 63055, 43, 6, 239, 56, 248, 197, 107, 148)
        ,new Guid(-1562560886, 40964, 54529, 240, 72, 115, 212, 160, 208, 23, 163)
        ,new Guid(-1650745, 24392, 42230, 19, 146, 197, 253, 8, 45, 238, 110)
        ,new Guid(-722205251, 43921, 24054, 6, 62, 194, 212, 209, 93, 70, 1)
        ,new Guid(266726868, 62702, 23342, 93, 45, 32, 61, 170, 39, 165, 62)
        ,new Guid(-1257713076, 25012, 23996, 48, 135, 151, 124, 165, 209, 231, 114)
        ,new Guid(311473663, 41265, 38162, 27, 235, 218, 1, 225, 164, 117, 38)
        ,new Guid(-1447824953, 59422, 41489, 186, 145, 43, 221, 7, 184, 46, 170)
        ,new Guid(843432996, 63492, 26291, 89, 95, 44, 228, 73, 150, 33, 41)
        ,new Guid(717434189, 7156, 25532, 155, 104, 231, 72, 195, 72, 159, 226)
        ,new Guid(-1116374583, 65408, 18715, 152, 211, 152, 113, 148, 16, 204, 1)
        ,new Guid(-1848109196, 1590, 56260, 74, 198, 34, 43, 122, 99, 97, 190)
        ,new Guid(1488479794, 12871, 4601, 46, 78, 229, 230, 176, 191, 169, 255)
        ,new Guid(264072509, 26450, 56543, 57, 5, 146, 253, 119, 74, 117, 179)
        };

    /**
     * 24 codes for the texture slots, paired by position with altGuids.
     */
    private static int[] growCodes = {
         0x40000043, 0x40000044, 0x40000045, 0x40000046, 0x40000047, 0x40000048, 0x40000049, 0x4000004A
        ,0x4000003B, 0x4000003C, 0x4000003F, 0x40000040, 0x40000041, 0x40000042, 0x4000004B, 0x4000004C
        ,0x4000004D, 0x4000004E, 0x4000003D, 0x4000003E, 0x40000037, 0x40000038, 0x40000039, 0x4000003A
        };

    /**
     * Guids of the 24 textures, matched to growCodes by position.
     */
    private static Guid[] altGuids = {
         new Guid(-986833859, 48585, 43000, 240, 94, 65, 192, 54, 78, 39, 217)
        ,new Guid(-777016090, 61497, 7988, 21, 33, 174, 192, 1, 248, 217, 102)
        ,new Guid(-34250930, 49292, 60042, 96, 156, 222, 60, 241, 42, 224, 56)
        ,new Guid(-1745929755, 26191, 30753, 249, 127, 139, 130, 34, 233, 187, 1)
        ,new Guid(1321392410, 17786, 4411, 217, 129, 58, 104, 151, 169, 235, 204)
        ,new Guid(387203280, 22157, 50973, 116, 61, 32, 204, 134, 208, 132, 176)
        ,new Guid(1877744063, 47207, 26136, 176, 77, 81, 223, 29, 214, 26, 60)
        ,new Guid(1348379443, 48127, 24113, 245, 21, 175, 59, 127, 151, 75, 95)
        ,new Guid(-349365159, 40978, 28245, 109, 153, 43, 200, 12, 217, 114, 147)
        ,new Guid(-220506563, 27225, 19692, 230, 206, 35, 61, 47, 156, 125, 62)
        ,new Guid(-551170859, 53464, 6930, 21, 94, 139, 113, 252, 97, 121, 220)
        ,new Guid(1616179486, 53208, 57532, 94, 73, 190, 41, 127, 81, 3, 75)
        ,new Guid(-926732011, 18485, 16290, 140, 213, 72, 84, 245, 226, 61, 149)
        ,new Guid(402242934, 43297, 52662, 13, 41, 78, 176, 192, 250, 243, 246)
        ,new Guid(308381430, 34238, 18811, 151, 37, 7, 110, 245, 137, 16, 131)
        ,new Guid(2106785153, 3656, 56375, 57, 226, 36, 150, 167, 7, 134, 19)
        ,new Guid(159666045, 41418, 25411, 242, 34, 117, 60, 138, 110, 209, 8)
        ,new Guid(2013937533, 12709, 11096, 155, 38, 92, 37, 42, 144, 205, 146)
        ,new Guid(1779180445, 64258, 5965, 122, 102, 13, 88, 139, 25, 250, 239)
        ,new Guid(1251508164, 4428, 62137, 199, 171, 120, 63, 158, 159, 204, 127)
        ,new Guid(-1545834085, 57377, 44522, 26, 104, 61, 59, 22, 154, 244, 173)
        ,new Guid(1584293674, 62157, 39165, 32, 108, 65, 84, 76, 25, 39, 2)
        ,new Guid(-1337550403, 17798, 44845, 81, 218, 155, 98, 245, 62, 135, 34)
        ,new Guid(-78713192, 42767, 56754, 97, 82, 173, 65, 128, 32, 199, 71)
        };

}
