/*
 * Builds the client shape for a form control drawn on a sheet view, picking the class by the form
 * type fixed at construction. A chart gets defaults and then reads the view's current selection; a
 * combo box is built directly; other types yield null.
 */
package app.sheet;

import app.drawing.Boundable;
import app.drawing.ClientShape;
import app.drawing.ShapeFactory;
import sheet.core.CopyableBase;

public class FormControlFactory extends CopyableBase implements ShapeFactory {
	SheetView host;
	short formType;

	FormControlFactory(SheetView owner, short fType) {
		host = owner;
		formType = fType;
	}

	public ClientShape createFormControl(Boundable r) {
		// shape type 5 is a chart object, 20 a combo box
		switch (formType) {
			case 5 :
				ChartObject2 co = new ChartObject2(getSheet(), r);
				co.setDefaults();
				co.parseSelection(host.getSelection());
				return co;
			case 20 :
				return new ComboShape(getSheet(), r);
		}

		return null;
	}

	private Sheet getSheet() {
		return host.getSheet();
	}
}
