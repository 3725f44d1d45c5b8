package app.sheet;

import org.w3c.dom.Element;

/**
 * Reads a form control of a legacy drawing whose settings stand in its ClientData element.
 */
public abstract class VmlShapeParser extends ObjectParserBase
{
    /** Reads the x:Anchor value of a ClientData element into the control's anchor. */
    protected void parseAnchor(ComboShape shape, Element anchorElem)
    {
        // The base class does all anchor parsing; this override adds nothing to it.
        super.parseAnchor(shape, anchorElem);
    }
}
