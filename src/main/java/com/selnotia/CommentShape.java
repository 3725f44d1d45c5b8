package com.selnotia;

import app.drawing.ShapeImpl;

/**
 * Represents a comment on a worksheet.
 */
public class CommentShape{
	/**
	 * Holds the generic shape; every comment-specific accessor casts it to drawing.CommentShape,
	 * so a delegate of any other shape type throws ClassCastException on first use.
	 */
	private ShapeImpl delegate=null;
	/**
	 * Only code inside this package can create the wrapper, so callers obtain instances from the
	 * library and cannot supply an arbitrary shape.
	 */
	CommentShape(ShapeImpl delegate){this.delegate=delegate;}
	ShapeImpl getDelegate(){return this.delegate;}
	/**
	 * Returns the 0-based index of the row containing the annotation.
	 * @return rowIndex the 0-based index of the row containing the annotation.
	 */
	public short getRow(){return ((app.drawing.CommentShape)this.delegate).getRow();}
	/**
	 * Sets the 0-based index of the row containing the annotation.
	 * @param rowIndex the 0-based index of the row containing the annotation.
	 */
	public void setRow(short rowIndex){((app.drawing.CommentShape)this.delegate).setRow(rowIndex);}
	/**
	 * Returns the 0-based index of the column containing the annotation.
	 * @return colIndex the 0-based index of the column containing the annotation
	 */
	public short getCol(){return ((app.drawing.CommentShape)this.delegate).getCol();}
	/**
	 * Sets the 0-based index of the column containing the annotation.
	 * @param colIndex the 0-based index of the column containing the annotation.
	 */
	public void setCol(short colIndex){((app.drawing.CommentShape)this.delegate).setCol(colIndex);}
	/**
	 * Gets the name of the person who created the annotation.
	 * @return the name of the person who created the annotation.
	 */
	public String getAuthor(){return ((app.drawing.CommentShape)this.delegate).getAuthor();}
	/**
	 * Sets the name of the person who created the annotation.
	 * @param authorName the name of the person who created the annotation.
	 */
	public void setAuthor(String authorName){((app.drawing.CommentShape)this.delegate).setAuthor(authorName);}
    /**
     * Returns text string of the comment.
     */
	public String getText(){return this.delegate.getText();}
    /**
     * Sets text string of the comment.
     * @param Text the text string of the comment
     */
	public void seText(String Text){this.delegate.setText(Text);}
    /**
     * Applies the font of the given style to a part of the comment text,
     * if the comment has a text box.
     * @param style the style whose font is applied
     * @param start the start of the text selection
     * @param length the length of the text selection
     * @throws Exception
     */
	public void setTextSelection(RangeStyle style,int start,int length)throws Exception{
		// Without a client text box there is no rich text to format, so the call does nothing
		// silently instead of failing; start and length are passed through with no range check
		// here.
		if(this.delegate.hasClientTextbox()){
			// The style's font is created freshly for each call, so later changes to the style do
			// not affect text that has already been formatted.
			this.delegate.m_ct.getMFText().setFont(style.createFont(), start, length);
		}
	}
}
