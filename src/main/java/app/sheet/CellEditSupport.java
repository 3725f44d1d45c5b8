/*
 * Declares what a cell editor exposes: edit state, focus, its text area and font-format use.
 */
package app.sheet;

import ui.TextArea;

public interface CellEditSupport {
	public boolean isCellEdit();
	public void requestFocus();
	public TextArea getMFTextArea();
	public boolean usesFontFormat();
}
