/*
 * Holds the data-label settings shared by a series format: label type bits, a position and a
 * separator text. Each setter stores a value and marks its property key as defined. applyFrom
 * merges values read from LabelText objects so that a property stays defined only while every
 * merged label agrees, and writeTo copies back only the defined properties. Type changes are
 * checked against the chart's capabilities, and setting bit 8 unlinks the value format from its
 * data source.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.PropertyStateBase;
import sheet.core.ResettableCopyable;
import sheet.core.ShortValue;
import sheet.core.StringException;
import sheet.core.ValueComparable;

public class DataLabelProperties extends PropertyStateBase {
    /**
     * The three property keys; each one gets its position from the counter in
     * EProperty.getNextPosition.
     */
    public static final DataLabelProperties.EProperty eType = new DataLabelProperties.EProperty();
    public static final DataLabelProperties.EProperty ePosition = new DataLabelProperties.EProperty();
    public static final DataLabelProperties.EProperty eSeparator = new DataLabelProperties.EProperty();
    /**
     * Position constants wrap the short codes 0 to 11; toPosition maps a code back to the matching
     * constant.
     */
    public static final DataLabelProperties.EPosition ePositionDefault = new DataLabelProperties.EPosition((short)0);
    public static final DataLabelProperties.EPosition ePositionOutside = new DataLabelProperties.EPosition((short)1);
    public static final DataLabelProperties.EPosition ePositionInside = new DataLabelProperties.EPosition((short)2);
    public static final DataLabelProperties.EPosition ePositionCenter = new DataLabelProperties.EPosition((short)3);
    public static final DataLabelProperties.EPosition ePositionAxis = new DataLabelProperties.EPosition((short)4);
    public static final DataLabelProperties.EPosition ePositionAbove = new DataLabelProperties.EPosition((short)5);
    public static final DataLabelProperties.EPosition ePositionBelow = new DataLabelProperties.EPosition((short)6);
    public static final DataLabelProperties.EPosition ePositionLeft = new DataLabelProperties.EPosition((short)7);
    public static final DataLabelProperties.EPosition ePositionRight = new DataLabelProperties.EPosition((short)8);
    public static final DataLabelProperties.EPosition ePositionAuto = new DataLabelProperties.EPosition((short)9);
    public static final DataLabelProperties.EPosition ePositionMoved = new DataLabelProperties.EPosition((short)10);
    public static final DataLabelProperties.EPosition ePositionStacked = new DataLabelProperties.EPosition((short)11);
    private DataLabelProperties.EPosition position;
    /**
     * The constructor's second argument; setTypeNoCheck uses it to unlink the value format.
     */
    private SeriesFormat chart;
    /**
     * The constructor's first argument, also passed to the superclass; isTypeSupported asks its
     * chart for capabilities.
     */
    private SeriesFormat format;
    private int type;
    private String separator;

    public DataLabelProperties(SeriesFormat chartFormat, SeriesFormat chart) {
        super(chartFormat);
        this.chart = chart;
        this.format = chartFormat;
    }

    @Override
    public ResettableCopyable newInstance(CopyContext copyContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(ValueComparable source, CopyContext copyContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void init() {
        super.init();
        // Only the position is reset here; type and separator keep their values.
        this.position = ePositionDefault;
    }

    public DataLabelProperties.EPosition getPosition() {
        return this.position;
    }

    public String getSeparator() {
        return this.separator;
    }

    public int getType() {
        return this.type;
    }

    public void setPosition(DataLabelProperties.EPosition position) {
        this.position = position;
        this.setDefineProp(ePosition, true);
    }

    public void setSeparator(String separator) {
        this.separator = separator;
        this.setDefineProp(eSeparator, true);
    }

    /**
     * The range check (0 to 31) runs first, then the chart-support check; either failure throws
     * StringException and leaves the type unchanged.
     */
    public void setType(int type) throws StringException {
        if (!ChartValidator.checkDataLabelType(type)) {
            throw new StringException();
        } else if (!this.isTypeSupported(type)) {
            throw new StringException();
        } else {
            this.setTypeNoCheck(type);
        }
    }

    public void setPosition(short position) throws StringException {
        this.setPosition(this.toPosition(position));
    }

    public void setTypeNoCheck(int type) {
        this.type = type;
        this.setDefineProp(eType, true);
        // Bit 8 unlinks the value format from its data source, so setting type 9 (bits 1 and 8)
        // does this too.
        if ((this.type & 8) != 0) {
            this.chart.setValueFormatLinkedToDataSource(false);
        }

    }

    @Override
    public void validateProperty(PropertyFlags.EProperty property) throws StringException {
        // Only keys of this class's EProperty type are accepted.
        if (!(property instanceof DataLabelProperties.EProperty)) {
            throw new StringException();
        }
    }

    /**
     * Codes outside 0 to 11 throw StringException.
     */
    protected DataLabelProperties.EPosition toPosition(short position) throws StringException {
        switch(position) {
            case 0:
                return ePositionDefault;
            case 1:
                return ePositionOutside;
            case 2:
                return ePositionInside;
            case 3:
                return ePositionCenter;
            case 4:
                return ePositionAxis;
            case 5:
                return ePositionAbove;
            case 6:
                return ePositionBelow;
            case 7:
                return ePositionLeft;
            case 8:
                return ePositionRight;
            case 9:
                return ePositionAuto;
            case 10:
                return ePositionMoved;
            case 11:
                return ePositionStacked;
            default:
                throw new StringException();
        }
    }

    /**
     * Bit 16 needs a chart that uses size values, and bit 8 is refused on any chart that uses
     * axes. For example, type 24 on an axis chart fails because of bit 8, even when size values
     * are present.
     */
    private boolean isTypeSupported(int type) {
        if ((type & 16) != 0 && !this.format.getChart().usesSizeValues()) {
            return false;
        } else {
            return (type & 8) == 0 || !this.format.getChart().usesAxes();
        }
    }

    /**
     * Once a property is in use, a later label keeps it defined only if it was defined and holds
     * the same value. If it is not yet in use, the label's value is stored through the setter,
     * which marks it defined. Merging positions 3 and then 5 therefore leaves ePosition undefined.
     */
    void applyFrom(LabelText labelText) throws StringException {
        if (this.isUseProp(eType)) {
            this.setDefineProp(eType, this.isDefineProp(eType) && this.type == labelText.m_sType);
        } else {
            this.setTypeNoCheck(labelText.m_sType);
        }

        if (this.isUseProp(ePosition)) {
            this.setDefineProp(ePosition, this.isDefineProp(ePosition) && this.position.getValue() == labelText.m_sPosition);
        } else {
            // Throws if the label holds a position code outside 0 to 11.
            this.setPosition(this.toPosition(labelText.m_sPosition));
        }

        if (this.isUseProp(eSeparator)) {
            this.setDefineProp(eSeparator, this.isDefineProp(eSeparator) && labelText.equalsSeparator(this.separator));
        } else {
            this.setSeparator(labelText.m_separator);
        }

    }

    /**
     * Properties that are not defined leave the label's fields untouched.
     */
    void writeTo(LabelText labelText) {
        if (this.isDefineProp(eType)) {
            labelText.m_sType = (short)this.type;
        }

        if (this.isDefineProp(ePosition)) {
            labelText.m_sPosition = this.position.getValue();
            if (labelText.label.hasLabel()) {
                // A new position puts the existing label back into automatic location.
                labelText.label.getLabelImpl().m_location.setAutoLocation(true);
            }
        }

        if (this.isDefineProp(eSeparator)) {
            labelText.m_separator = this.separator;
        }

    }

    public static final class EProperty extends PropertyFlags.EProperty {
        /**
         * Static, so the counter is shared by every EProperty instance and numbers 0, 1, 2 are
         * handed out in call order.
         */
        private static int nextValue = 0;

        @Override
        public int getNextPosition() {
            return nextValue++;
        }
    }

    public static final class EPosition extends ShortValue {
        public EPosition(short value) {
            super(value);
        }
    }
}
