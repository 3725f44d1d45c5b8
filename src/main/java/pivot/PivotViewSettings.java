/*
 * Holds the display options of one pivot range and chooses the layout object that renders it. The
 * indent level is the central setting: setIndentLevel replaces the layout with the class for that
 * level and recomputes whether the view is classic. The indent, top-subtotal and blank-line
 * queries are all answered by that layout. Copying rebuilds the layout for the new instance from
 * the source's level, while the pen and drawing group are created on demand from this object and
 * its range.
 */
package pivot;

import melrotix.IndentLayout21;
import melrotix.IndentLayout10;
import melrotix.IndentLayout3;
import melrotix.IndentLayout15;
import melrotix.IndentLayout0;
import melrotix.IndentLayout2;
import melrotix.IndentLayout7;
import melrotix.IndentLayout19;
import melrotix.IndentLayout20;
import melrotix.DrawingGroup;
import melrotix.IndentLayout17;
import melrotix.IndentLayout1;
import melrotix.IndentLayout11;
import melrotix.IndentLayout12;
import melrotix.IndentLayout13;
import melrotix.IndentLayout14;
import melrotix.IndentLayout18;
import melrotix.IndentLayout6;
import melrotix.IndentLayout9;
import melrotix.IndentLayout4;
import melrotix.Pen;
import melrotix.MelroTixBuilder;
import melrotix.IndentLayout8;
import melrotix.IndentLayout16;

import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class PivotViewSettings extends CopyableBase {
	/**
	 * Never null after construction, since the constructor resets the level to 0 and every level
	 * selects some layout.
	 */
	private MelroTixFactory layout;

	private boolean copy;
    
	/** 
	 * Remember whether the blank lines were to be inserted.	 
	 */
	private boolean blankLinesFlag;
    
	/**
	 * Defaults to true and changes only through its setter or copy.
	 */
	private boolean dstCopyFlag;

	/** 
	 * Layout style level; 0 is the classic view.
	 */
	private short indentLevel;

	/**
	 * Set by setIndentLevel to true only for level 0, and reported by isClassic.
	 */
	private boolean topSubtotalsFlag;
	private String label;

	private final PivotRangeImpl pivotRange;

	PivotViewSettings(PivotRangeImpl pivotRange) {
		this.pivotRange = pivotRange; 
		this.copy = false;
		this.blankLinesFlag = false;
		this.dstCopyFlag = true;
		this.label = null;
		// Resetting the level here ensures that a layout exists before any query delegates to it.
		resetIndent();
	}

	public ResettableCopyable newInstance(CopyContext copy) {
		PivotViewSettings r 
				= new PivotViewSettings((PivotRangeImpl) pivotRange.getDstCopy(copy));
		return r;
	}
	public void copy(ValueComparable _src, CopyContext copy) {
		PivotViewSettings src = (PivotViewSettings) _src;
		this.copy = src.copy;
		this.blankLinesFlag = src.blankLinesFlag;
		this.dstCopyFlag = src.dstCopyFlag;
		// Rebuilds a layout bound to this instance rather than sharing the source's; it must run
		// before topSubtotalsFlag is assigned, because setIndentLevel overwrites that flag.
		setIndentLevel(src.indentLevel);
		this.topSubtotalsFlag = src.topSubtotalsFlag;
		this.label = src.label;
		super.copy(_src, copy);
	}

	public PivotRangeImpl getPivotRange() {
		return pivotRange;
	}

	public int getFieldCount() {
		return pivotRange.getFieldCount2();
	}

	public PivotField3 getField(int index) {
		return pivotRange.getFieldAt(index);
	}

	public boolean wantAutoShowForField(int index) {
		// Auto show is wanted exactly when the field at that index is custom.
		return pivotRange.getFieldAt(index).isCustom();
	}

	protected boolean hasIndent() {
		return layout.isIndented();
	}

	protected boolean hasTopSubtotals() {
		return layout.wantTopSubtotals();  
	}
	
	protected MelroTixFactory.EBlankLines blankLinesMode() {
		return layout.getBlankLines(); 
	}

	/**
	 * Stores a flag only; the blank-lines behaviour itself comes from the layout through
	 * blankLinesMode.
	 */
	protected void setBlankLinesFlag(boolean value) { 
		this.blankLinesFlag = value;
	}

	protected void setDstCopyFlag(boolean value) { 
		this.dstCopyFlag = value;
	}

	protected boolean isBlankLinesFlag() { 
		return blankLinesFlag; 
	}

	protected boolean isDstCopyFlag() { 
		return dstCopyFlag; 
	}

	/**
	 * Auto-format levels and indent levels share one setting, so this replaces the current layout.
	 */
	protected void setAutoFormat(short level) {
		setIndentLevel(level);
	}

	protected void setIndentLevel(short indentLevel) {
		this.indentLevel = indentLevel;
		// Only level 0 counts as classic, even though other unmatched levels also fall through to
		// the default layout.
		this.topSubtotalsFlag = this.indentLevel == 0;
	switch (this.indentLevel) {
	        case 1: { 
	            layout= createIndentLayout1();
	            break;
	        }
	        case 2: {
	            layout= createIndentLayout2();
	            break;
	        }
	        case 3: {
	            layout= createIndentLayout3();
	            break;
	        }
	        case 4: {
	            layout= createIndentLayout4();
	            break;
	        }
	        case 5: {
	            // Level 5 is the only level built with MelroTixBuilder instead of an IndentLayout
	            // class.
	            layout= createMelroTixBuilder();
	            break;
	        }
	        case 6: {
	            layout= createIndentLayout6();
	            break;
	        }
	        case 7: {
	            layout= createIndentLayout7();
	            break;
	        }
	        case 8: {
	            layout= createIndentLayout8();
	            break;
	        }
	        case 9: {
	            layout= createIndentLayout9();
	            break;
	        }
	        case 10: {
	            layout= createIndentLayout10();
	            break;
	        }
	        case 11: {
	            layout= createIndentLayout11();
	            break;
	        }
	        case 12: {
	            layout= createIndentLayout12();
	            break;
	        }
	        case 13: {
	            layout= createIndentLayout13();
	            break;
	        }
	        case 14: {
	            layout= createIndentLayout14();
	            break;
	        }
	        case 15: {
	            layout= createIndentLayout15();
	            break;
	        }
	        case 16: {
	            layout= createIndentLayout16();
	            break;
	        }
	        case 17: {
	            layout= createIndentLayout17();
	            break;
	        }
	        case 18: {
	            layout= createIndentLayout18();
	            break;
	        }
	        case 19: {
	            layout= createIndentLayout19();
	            break;
	        }
	        case 20: {
	            layout= createIndentLayout20();
	            break;
	        }
	        case 21: {
	        	layout= createIndentLayout21();
	            break;
	        }
	        default: {
	            // Level 0 and any value outside 1 to 21, such as -1 or 22, use IndentLayout0.
	            layout= createDefaultLayout();
	            break;
	        }
		}
	}

	protected short getIndentLevel() {
		return indentLevel;
	}

	protected void resetIndent() {
		setIndentLevel((short) 0);
	}

	/**
	 * @return true if the classic style is used, false otherwise 
	 */
	public boolean isClassic() {
		return this.topSubtotalsFlag;
	}

	protected boolean isLayoutCopy() {
		// The three range checks split the levels into 1-10 low, 11-20 mid and 21 layout copy; 0
		// and out-of-range values match none of them.
		return this.indentLevel == 21;
	} 

	protected boolean isMidLayout() {
		return this.indentLevel >= 11  && this.indentLevel <= 20;
	}

	protected boolean isLowLayout() {
		return this.indentLevel >= 1 && this.indentLevel <= 10;
	}

	protected void setLabel(String label) {
		this.label = label;
	}

	protected String getLabel() {
		return this.label;
	}

	protected SupersedeList getLayout() {
		return layout;		
	}


	protected SupersedeList createPen() {
		// A new pen is created on each call from the range's current layout origin and extent.
		return new Pen(this, pivotRange.getLayoutOrigin(), pivotRange.getLayoutExtent() );
	}

	protected SupersedeList createDrawingGroup() {
		return new DrawingGroup(this);	
	}


	private MelroTixFactory createDefaultLayout() {
		return new IndentLayout0(this);
	}

	private MelroTixFactory createIndentLayout21() {
		return new IndentLayout21(this);
	}
	private MelroTixFactory createIndentLayout1() {
		return new  IndentLayout1(this);
	}

	private MelroTixFactory createIndentLayout2() {
		return new  IndentLayout2(this);
	}

	private MelroTixFactory createIndentLayout3() {
		return new  IndentLayout3(this);
	}

	private MelroTixFactory createIndentLayout4() {
		return new  IndentLayout4(this);
	}

	private MelroTixFactory createMelroTixBuilder() {
		return new  MelroTixBuilder(this);
	}

	private MelroTixFactory createIndentLayout6() {
		return new  IndentLayout6(this);
	}

	private MelroTixFactory createIndentLayout7() {
		return new  IndentLayout7(this);
	}

	private MelroTixFactory createIndentLayout8() {
		return new  IndentLayout8(this);
	}

	private MelroTixFactory createIndentLayout9() {
		return new  IndentLayout9(this);
	}

	private MelroTixFactory createIndentLayout10() {
		return new  IndentLayout10(this);
	}

	private MelroTixFactory createIndentLayout11() {
		return new  IndentLayout11(this);
	}

	private MelroTixFactory createIndentLayout12() {
		return new  IndentLayout12(this);
	}

	private MelroTixFactory createIndentLayout13() {
		return new  IndentLayout13(this);
	}

	private MelroTixFactory createIndentLayout14() {
		return new  IndentLayout14(this);
	}

	private MelroTixFactory createIndentLayout15() {
		return new  IndentLayout15(this);
	}

	private MelroTixFactory createIndentLayout16() {
		return new  IndentLayout16(this);
	}

	private MelroTixFactory createIndentLayout17() {
		return new  IndentLayout17(this);
	}

	private MelroTixFactory createIndentLayout18() {
		return new  IndentLayout18(this);
	}

	private MelroTixFactory createIndentLayout19() {
		return new  IndentLayout19(this);
	}

	private MelroTixFactory createIndentLayout20() {
		return new  IndentLayout20(this);
	}
}
