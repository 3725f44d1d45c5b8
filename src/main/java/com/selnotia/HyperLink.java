/*
 * A public handle around a HyperlinkInfo. Reads go to the HyperlinkInfo directly, and every setter
 * goes through Hyperlink.fromAPI(link). The constants kRange to kNet are int values.
 */
package com.selnotia;

import app.hyperlink.Hyperlink;

import app.sheet.CellRange2;
import app.sheet.HyperlinkInfo;

/**
 * Public wrapper around a hyperlink.
 */

public class HyperLink {
    public static final int kRange = 0;
    public static final int kURLAbs = 1;
    public static final int kURLRel = 2;
    public static final int kFileAbs = 3;
    public static final int kFileRel = 4;
    public static final int kNet = 5;

    private HyperlinkInfo link;

    HyperLink(HyperlinkInfo link) {
        this.link = link;
    }

    /**
     * Package-level access gives the wrapped HyperlinkInfo to other classes in this package.
     */
    HyperlinkInfo getLink() {
        return this.link;
    }

    public int getType() {
        return this.link.getType();
    }

    public void setType(int type) {
        Hyperlink.fromAPI(link).setType(type);
    }

    public String getLinkURLString() {
        return this.link.getLinkString();
    }

    public void setLinkURLString(String linkURLString) {
        Hyperlink.fromAPI(link).setLinkString(linkURLString);
    }

    public String getLinkShowString() {
        return Hyperlink.fromAPI(link).getLinkShowString();
    }

    public void setLinkShowString(String linkShowString) {
        Hyperlink.fromAPI(link).setLinkShowString(linkShowString);
    }

    public String getToolTipString() {
        return this.link.getToolTipString();
    }

    public void setToolTip(String toolTip) {
        Hyperlink.fromAPI(link).setToolTip(toolTip);
    }

    public String getRange() {
        return this.link.getRange();
    }

    /**
     * Builds a CellRange2 from the start and end row and column, and hands it to addRange.
     */
    public void setRange(int startRow, int startCol, int endRow, int endCol) {
        Hyperlink.fromAPI(link).addRange(new CellRange2(startRow, startCol, endRow, endCol));
    }

}
