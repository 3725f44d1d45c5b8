package com.selnotia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Config the customized fonts directory and encoding settings etc.
 */
public final class FontConfig {
    /**
     * default font resolution
     */
    private int defaultResolution = 1;

    /**
     * indicates whether fonts are embedded
     */
    private boolean embedFonts = true;

    /**
     * the user customized extra font directories
     */
    private List fontDirectories = null;

    /**
     * the user customized font encodings
     */
    private Map fontEncodings = null;

    /**
     * get the default font directories
     *
     * @return the list of default font directories
     */
    public List getDefaultFontDirectories() {
        // Comes from the platform and ignores the customized directories.
        return PlatformUtil.getFontDirectories();
    }

    /**
     * indicates whether fonts are embedded
     *
     * @return true if fonts are embedded
     */
    public boolean getEmbedFonts() {
        return embedFonts;
    }

    /**
     * get a copy of the customized font directories
     *
     * @return the list of font directories, or null if none are set
     */
    public List getFontDirectories() {
        // A fresh copy, so callers cannot change the stored list. Null means nothing was set, not
        // an empty list.
        return fontDirectories == null ? null : new ArrayList(fontDirectories);
    }

    /**
     * get a copy of the map of font encodings
     *
     * @return the map of font encodings, or null if none are set
     */
    public Map getFontEncodings() {
        // Copied for the same reason. Null means no encodings were set.
        return fontEncodings == null ? null : new HashMap(fontEncodings);
    }
}
