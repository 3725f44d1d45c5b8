package app.sheet;

import app.drawing.PropertySet;

import app.richtext.Font;
import app.richtext.RichText2;
import app.richtext.FontRuns;

import sheet.core.DstCopyable;
import sheet.core.CopyContext;
import sheet.core.DeepCopyable;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * <p>This class implements text storage for Drawing objects.</p>
 */
public class TextObject extends DstCopyable implements DeepCopyable {
    RichText2 text = new RichText2();
    boolean autoFit;
    /** The text is locked when the sheet is protected. */
    boolean lockText;
    /**
     * The copy constructor and sharedCopy never set counter.
     */
    int counter;
    /** Offset of the shape's client text box in the drawing buffer being written, -1 for none. */
    int clientTextboxOffset = -1;

    TextObject() {
        autoFit = true;
        lockText = true;
        text.setText("");
        text.setWordWrap(true);
        text.setCharacterWrap(true);
        text.setTopLineAdjustment(true);
        // New text defaults to empty, with word and character wrap on.
        text.getStyle().setInterLineSpacing(20);
    }

    protected TextObject(TextObject src, CopyContext ctxt) {
        super(src, ctxt);
    }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext mapping) {
        return new TextObject(this, mapping);
    }

    @Override
    protected void sharedCopy(ValueComparable src, CopyContext ctxt) {
        TextObject that = (TextObject)src;
        autoFit = that.autoFit;
        lockText = that.lockText;
        text.copy(that.text, ctxt);
        super.sharedCopy(src, ctxt);
    }

    /**
     * <p>Returns the rich text of this object.</p>
     * @return The rich text.
     */
    public RichText2 getMFText() {
        return text;
    }

    /**
     * <p>Returns the String representation of the text.</p>
     *
     * @return The string representation.
     */
    public String getText() {
        return text.getText();
    }

    /**
     * <p>Sets the character contents of the text.</p>
     *
     * @param aText The character contents.
     */
    public void setText(String aText) {
        text.setText(aText);
    }

    /**
     * <p>Stores the text reading order in the property set.</p>
     * @param prop The property set that receives the direction.
     */
    public void getReadingOrder(PropertySet prop) {
        // Rich text order 1 is written as 0, 2 as 1 and anything else as 2 under property 139;
        // setReadingOrder reverses this mapping.
        int ro;
        switch(text.getReadingOrder()) {
            case 1:
                ro = 0;
                break;
            case 2:
                ro = 1;
                break;
            default:
                ro = 2;
        }
        prop.putInt((short) 139, ro);
    }

    /**
     * <p>Sets the text reading order from the direction in the property set.</p>
     * @param prop The property set that holds the direction.
     */
    public void setReadingOrder(PropertySet prop) {
        int ro;
        switch(prop.getInt((short) 139))
        {
            // Any stored value other than 0 or 1 becomes 0 here, so a written 2 does not survive a
            // round trip unchanged.
            default:
                ro = 0;
                break;

            case 0:
                ro = 1;
                break;

            case 1:
                ro = 2;
                break;
        }

        text.setReadingOrder(ro);
    }


    /**
     * <p>Marks used fonts in the RichText as used.</p>
     */
    public void setFontsAsUsed() {
        FontRuns runs = text.getRuns();
        for (int i = 0, imax = runs.getNumFonts(); i < imax; i++)
            runs.getFont(i).setUsedIndexFlag();
    }

    /**
     * <p>Normalizes fonts in the RichText.</p>
     */
    void remapFonts(Workbook wb) {
        FontRuns runs = text.getRuns();
        // The font count is read on each pass, and every run font is replaced with the workbook's
        // registered instance.
        for (int i = 0; i < runs.getNumFonts(); i++)
            runs.setFont(i, registerFont(wb, runs.getFont(i)));
    }
    /**
     * <p>Applies the workbook's registered default font to the text.</p>
     */
    void applyDefaultFont(Workbook wb) {
        text.setFont(registerFont(wb, wb.getDefaultFont()));
    }
    // hide font registration in one place.
    private Font registerFont(Workbook wb, Font font) {
        return wb.newFont(font);
    }
}
