package pivot;

import app.sheet.BiffWorkbookWriter;
import app.sheet.RecordWriter;

import sheet.core.CopyableBase;

/**
 * Writes pivot rule records and their filters in BIFF8 format.
 */
public class PivotViewRecord extends CopyableBase
{

    /**
     * Record sink set at construction or through setOutput; writeView expects it to be set.
     */
    private RecordWriter output;

    //**************************************************************************************
    //**** Public Constructor
    //**************************************************************************************

    /** default constructor */
    public PivotViewRecord()
    {
    }

    public PivotViewRecord(BiffWorkbookWriter ro)
    {
        output = ro;
    }

    //**************************************************************************************
    //**** Package Access
    //**************************************************************************************

    protected RecordWriter getOutput()
    {
        return output;
    }

    protected final void setOutput(RecordWriter output)
    {
        this.output = output;
    }

    /**
     * The record sink under the name the cache record writer uses.
     */
    protected RecordWriter getStream()
    {
        return output;
    }

    /**
     *  This method takes care of writing all the records in BIFF8 format.
     * 
     * @param rule PivotRule
     * @exception Exception
     */
    protected void writeView(PivotRule rule) throws Exception
    {
        // Each record follows the same pattern: start is called with a record number, fields are
        // put, and write emits it. Filter records are written after the main record is closed.
        getOutput().start(240);

        int ix = 0;
        // Only rules of type 5 refer to a field; any other type writes a zero item index and a
        // field index of 0xff.
        boolean isPageLine = rule.getType() == 5;

        short iVisItmMin = 0;

        if (isPageLine)
        {
            // field of the rule
            FieldReference field = (FieldReference) rule.getField();

            // item index
            PivotFieldBase area = field.getArea2();

            if (area != null)
            {
                // Kept for the flag word below. Only the low byte of the area index is written, so
                // an index above 255 would wrap.
                iVisItmMin = area.getFieldType();
                ix = area.indexOf(field);
                getOutput().put((byte) ix);
            }
            else
            {
                getOutput().put((byte) 0);
            }

            if (field.isDataField2())
            {
                // data field
                ix = 0xfe;
            }
            else
            {
                ix = rule.getFieldContainer().findFieldIndex(field);
            }

            // field index
            getOutput().put((byte) ix);
        }
        else
        {
            // item index
            getOutput().put((byte) 0);

            // field index
            getOutput().put((byte) 0xff);
        }

        // set the view rule flags
        ix = 0;
        // rule type
        ix |= (rule.getType() << 4);
        if (rule.isPartial())
        {
            // partial view
            ix |= 0x100;
        }

        if (rule.isNoHeader())
        {
            // no headers
            ix |= 0x200;
        }

        if (rule.isNoData())
        {
            // no data
            ix |= 0x400;
        }

        if (rule.isRowGrandTotal())
        {
            // row grand total
            ix |= 0x800;
        }

        if (rule.isColumnGrandTotal())
        {
            // column grand total
            ix |= 0x1000;
        }

        if (rule.isCacheBased())
        {
            // cache based
            ix |= 0x4000;
        }

        if (isPageLine)
        {
            // Sets one bit, chosen by the area's field type: field type 1 gives bit 0. A field
            // with no area leaves the type at 0, which makes the shift count -1; Java masks this
            // to 31, and the cast to short then drops that bit.
            ix |= 1 << (iVisItmMin - 1);
        }

        getOutput().putShort((short) (ix));
        ix = 0;

        if (rule.isIndentedHeading())
        {
            // Indent headings
            ix |= 0x02;
        }

        getOutput().putShort((short) ix);

        int nFiltr = rule.getFilterCount();
        //filter count
        getOutput().putShort((short) nFiltr);

        // partial view
        if (rule.isPartial())
        {
            //get the partial view range
            getOutput().put((byte) rule.getPartialRow1());
            getOutput().put((byte) rule.getPartialRow2()); 
            getOutput().put((byte) rule.getPartialCol1());
            getOutput().put((byte) rule.getPartialCol2());
        }

        // The main record has to be complete before its filter records follow it.
        getOutput().write();

        for (int i = 0; i < nFiltr; i++)
        {
            writeFilter(rule, (ItemFilter) rule.getFilter(i));
        }

        // Cache-based rules end with one extra fixed record.
        if (rule.isCacheBased())
        {

            getOutput().start(259);
            getOutput().putShort((short) 0);
            getOutput().putShort((short) -1);
            getOutput().write();
        }
    }

    /**
     * Writes the record for an item filter of a rule.
     * @param rule PivotRule
     * @param filt   The item filter to write out
     * @exception Exception
     */
    private void writeFilter(PivotRule rule, ItemFilter filt) throws Exception
    {

        getOutput().start(242);

        int ix = 0;
        PivotItem fieldItem = filt.getAbstractField();

        // cache based rules have no field
        FieldReference field = rule.isCacheBased() ? null : (FieldReference) fieldItem;

        // subtotal type for field
        short sType = 0;

        if (field != null)
        {
            // item index
            PivotFieldBase area = field.getArea2();
            if (area != null)
            {
                // The area position goes in bits 6 and up; the low bits hold one subtotal bit per
                // field type 1 to 4.
                ix = area.indexOf(field) << 6;

                switch (area.getFieldType())
                {
                case 1:
                    sType = 0x01;
                    break;
                case 2:
                    sType = 0x02;
                    break;
                case 3:
                    sType = 0x04;
                    break;
                case 4:
                    sType = 0x08;
                    break;
                }
            }

            ix |= sType;
        }

        getOutput().putShort((short) ix);

        if (field == null || !field.isDataField2())
        {
            ix = rule.getFieldContainer().findFieldIndex(fieldItem);
        }
        else
        {
            // -2 marks a data field. Through the short cast its low byte matches the 0xfe marker
            // used in the view record.
            ix = -2;
        }

        if (filt.isAppend())
        {
            // This flag bit is ORed into the index, so indexes have to stay below 0x400 or they
            // would overlap it.
            ix |= 0x400;
        }
        getOutput().putShort((short) ix);

        // filter hit
        getOutput().putShort((short) filt.getHitFlags());
        // count
        int nItems = filt.getItemCount();
        getOutput().putShort((short) nItems);

        getOutput().write();

        // write the index of each item
        if (nItems > 0)
        {
            getOutput().start(245);

            for (int i = 0; i < nItems; i++)
            {
                // write index
                getOutput().writeExcelShortOrSXIntWithMinMaxValues(
                        filt.getItem(i).getLegacyNewIndex());
            }

            getOutput().write();
        }
    }
}
