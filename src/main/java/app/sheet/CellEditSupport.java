package app.sheet;

import app.edit.Axis;

public interface CellEditSupport {
	/**
	 * Describes whether an in-cell edit is active and which text area it uses.
	 */
	public boolean isCellEdit();
	public void requestFocus();
	public Axis getMFTextArea();
	public boolean usesFontFormat();
}
