/*
 * Writes one pivotArea XML element for a PivotFieldSettings: first its attributes, then an
 * optional references child that lists each field reference and its cache item indexes.
 * writePivotArea opens and closes the element around the two helpers. The attributes must be
 * written while pivotArea is still the open element, so writeFieldAttributes has to run before
 * writeReferences starts a child element.
 */
package pivot;

import sheet.core.XmlWriter;

public class PivotAreaWriter {

    protected void writePivotArea(PivotFieldSettings container, XmlWriter writer) {
        writer.startElement("pivotArea");
        writeFieldAttributes(container, writer);
        writeReferences(container, writer);
        writer.finishElement();
    }

    private void writeFieldAttributes(PivotFieldSettings cacheField, XmlWriter cb) {
        int index = cacheField.getField();
        int type;

        // The field attribute is written only for indexes of zero or above. A negative value is left out.
        if(index >= 0) {
            cb.writeAttribute("field", index,-1);
        }

        // The type is written only when the mapped code is not 1. A getType of 3 maps to 4 and
        // writes "origin", while 6 or any unknown code maps to 1 and writes nothing.
        type = this.mapType(cacheField.getType());
        if(type != 1) {
            cb.writeAttribute("type", this.getTypeName(type));
        }

        cb.writeAttribute("dataOnly", cacheField.isDataOnly());
        cb.writeAttribute("outline", cacheField.isOutline(), true);
        cb.writeAttribute("collapsedLevelsAreSubtotals", cacheField.collapsedLevelsAreSubtotals(), false);
        cb.writeAttribute("fieldPosition", cacheField.getFieldPosition());
    }


    /**
     * Maps setting type codes 1 to 5 onto area codes 2 to 6; every other code becomes 1.
     */
    int mapType(int type) {
        switch(type) {
            case 1: return 2;
            case 2: return 3;
            case 3: return 4;
            case 4: return 5;
            case 5: return 6;
            case 6: return 1;
            default: return 1;
        }
    }

    /**
     * Return the XML name of a pivot area type code
     * @param code type code as returned by mapType
     * @return String corresponding String
     */
    private String getTypeName(int code) {
        switch(code) {
            case 0: return "none";
            case 1: return "normal";
            case 2: return "data";
            case 3: return "all";
            case 4: return "origin";
            case 5: return "button";
            case 6: return "topRight";
            default: return "normal";
        }
    }

    private void writeReferences(PivotFieldSettings cacheField, XmlWriter cb) {
        int count = cacheField.getReferenceCount();
        // With no references, the whole references element is left out.
        if(count > 0) {
            cb.startElement("references");
            cb.writeAttribute("count", String.valueOf(count));

            for(int i = 0; i < count; ++i) {
                cb.startElement("reference");
                PivotFieldReference reference = cacheField.getReference(i);
                int field = reference.getField();

                // A negative field index is written as a fixed constant instead of its own value.
                if(field < 0) {
                    cb.writeAttribute("field", "4294967294");
                } else {
                    cb.writeAttribute("field", String.valueOf(field));
                }

                int size = reference.getItemIndexCount();

                // Each reference carries its item count and then one x child per entry, with the
                // cache index in v; cache indexes 0 and 4 give two x elements with v 0 and v 4.
                cb.writeAttribute("count", String.valueOf(size));
                cb.writeAttribute("selected", reference.isSelected(), true);

                for(int j = 0; j < size; ++j) {
                    cb.startElement("x");
                    int s = reference.getCacheIndex(j);
                    cb.writeAttribute("v", String.valueOf(s));
                    cb.finishElement();
                }

                cb.finishElement();
            }

            cb.finishElement();
        }
    }

}
