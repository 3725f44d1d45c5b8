/*
 * Keeps one default label, created and initialised at construction, plus four shape lists indexed
 * by label index, for a chart's label fields.
 */
package chart;

import app.drawing.ShapeImpl;
import sheet.core.ObjectArray;
import sheet.core.ObjectArray2;

// Holds a default label and a field list per label index
public class LabelFieldStore {
	private AbstractLabel label;
	private ObjectArray fieldArray;
	private Chart2 owner;

	LabelFieldStore(Chart2 model) {
		owner = model;
		label = new DefaultLabel(owner);
		label.init(true, false);
		fieldArray = new ObjectArray(ObjectArray2.class);
		// Exactly four slots are created, so valid label indices are 0 to 3.
		fieldArray.setSize(4, true);
		for (int i = 0; i < 4; ++i)
			fieldArray.setObject(i, new ObjectArray2(ShapeImpl.class));
	}

	public void clear() {
		// Replaces every list with a new empty one; the default label is kept.
		for (int i = 0; i < 4; ++i)
			fieldArray.setObject(i, new ObjectArray2(ShapeImpl.class));
	}

	public ShapeImpl getField(int labelIndex, int field) {
		return (ShapeImpl)getFieldArray(labelIndex).getObject(field);
	}

	public ObjectArray2 getFieldArray(int labelIndex) {
		return (ObjectArray2)fieldArray.getObject(labelIndex);
	}

	public int getFieldCount(int labelIndex) {
		return getFieldArray(labelIndex).getSize();
	}

	public AbstractLabel getLabel() { return label; }
}
