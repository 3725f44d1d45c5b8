/*
 * Wraps a ShapeImpl and exposes its text plus comment row, column and author. Every accessor
 * except getText and seText casts the shape to CommentShape, so these throw ClassCastException for
 * other shapes.
 */
package com.selnotia;

import app.drawing.CommentShape;
import app.drawing.ShapeImpl;

public class TextboxShape {
	private ShapeImpl textbox;

	TextboxShape(ShapeImpl textbox) {
		this.textbox = textbox;
	}

	public short getRow() {
		return ((CommentShape) textbox).getRow();
	}
	
	public void setRow(short row) {
		((CommentShape) textbox).setRow(row);
	}

	public short getCol() {
		return ((CommentShape) textbox).getCol();
	}

	public void setCol(short col) {
		((CommentShape) textbox).setCol(col);
	}

	public String getAuthor() {
		return ((CommentShape) textbox).getAuthor();
	}
	
	public void setAuthor(String author) {
		((CommentShape) textbox).setAuthor(author);
	}
	public String getText() {
		return textbox.getText();
	}
	public void seText(String text) {
		textbox.setText(text);
	}
	
}
