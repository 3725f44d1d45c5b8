package ui;

import app.printing.ChartSetup;

import controls.UiComponent;

/**
 * The panel a view is shown in, tied to the adapter that connects it to the view.
 */
public interface ViewContainer extends UiComponent
{
	/**
	 * The adapter this panel was tied to, which connects it to its view.
	 */
	public ChartSetup getAdapter();
}
