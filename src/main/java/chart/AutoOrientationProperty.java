/*
 * Adds an automatic text orientation, stored as orientation code 92, to an alignment style. It
 * maps that code to and from a TextFormat's auto-orientation flag after the base style has copied
 * its own properties, and resolves the raw code 92 back to the shared constant.
 */
package chart;

import app.richtext.AbstractStyle;
import app.richtext.AlignmentStyle;
import app.richtext.ObjectBase;
import app.richtext.TextFormat;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class AutoOrientationProperty extends AbstractStyle implements AlignmentStyle {
     public AutoOrientationProperty(ObjectBase owner) {
         super(owner);
     }

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		// The copy is built around the copy-destination counterpart of the owner, which must be a
		// SeriesFormat or this cast fails.
		return new AutoOrientationProperty((SeriesFormat)ChartValidator.getDstCopy(base, context));
	}
    
	public void copy(ValueComparable src, CopyContext context) {
		super.copy(src, context);
	}
	
    public void get(TextFormat format) {
    	super.get(format);
    	// The flag is only written when orientation is defined here, so an undefined orientation
    	// leaves the format's flag as it was.
    	if(isDefineProp(eOrientation))
    		format.setOrientationAuto(getOrientation() == eOrientationAuto);
    }
    
    public void set(TextFormat format) throws SheetException {
    	super.set(format);
    	// This runs after super.set, so the auto value overrides whatever orientation the base
    	// class stored from the format.
    	if(format.isOrientationAuto())
    		setOrientation(eOrientationAuto);
    }
	                 
	public final static AlignmentStyle.EOrientation eOrientationAuto = new AlignmentStyle.EOrientation((short) 92);

	public EOrientation getEOrientation(short orientation) {
		switch(orientation) {
			// This code matches the one given to eOrientationAuto, so reading it back yields that
			// same shared instance.
			case 92:
				return eOrientationAuto;
			default:
				return super.getEOrientation(orientation);
		}
	}
}
