/*
 * Keeps built-in document properties in two tables, one for summary properties and one for
 * document properties, each keyed by property id, plus a list of values in the order they were
 * first added. Typed getters check Contains and return a fallback when an entry is absent. Setters
 * go through getWithExcelBuiltInProperty, which creates the entry on first use. Parse loads the
 * tables from the storage sections whose GUID matches GuidSummary or GuidDocument. Serialize
 * writes each table to its own PropertySet with freshly numbered ids.
 */
package com.selnotia.docprops;

import sheet.core.Guid;

import com.selnotia.DocumentBuiltInProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class BuiltInDocProperties
        implements DocumentBuiltInProperties
{
    /**
     * Section identifiers compared with each PropertySet id in Parse; either stays null if
     * building its Guid throws, since the constructor only prints the exception.
     */
    public Guid GuidDocument;
    public Guid GuidSummary;
    /**
     * Both tables use the same property-id keys; tableFor decides which one a given name belongs
     * to.
     */
    private Hashtable documentProps;
    private Hashtable summaryProps;
    /**
     * Values in the order they were first added, by getWithExcelBuiltInProperty or by
     * ReadProperties during Parse; Serialize reads the tables, not this list.
     */
    private ArrayList propertyList = new ArrayList();

    public BuiltInDocProperties() {
        this.documentProps = new Hashtable();
        this.summaryProps = new Hashtable();
        try {
            this.GuidDocument = new Guid("D5CDD502-2E9C-101B-9397-08002B2CF9AE");

            this.GuidSummary = new Guid("F29F85E0-4FF9-1068-AB91-08002B27B3D9");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True as soon as either table holds an entry, including one created by a setter call that
     * stored a null value.
     */
    public boolean hasProppeties() {
        return (this.documentProps.size() > 0) || (this.summaryProps.size() > 0);
    }

    /**
     * Looks the entry up without creating it, which is why each getter calls this before
     * getWithExcelBuiltInProperty.
     */
    public boolean Contains(BuiltInPropertyName propName) {
        BuiltInPropertyId pid = BuiltInPropertyId.getBuiltInProperty(propName.propertyId);
        Hashtable table = tableFor(propName);
        return table.containsKey(pid);
    }

    /**
     * Ids of 1000 and above select documentProps and lower ids select summaryProps; for example,
     * 1003 picks the document table and 5 picks the summary table.
     */
    private Hashtable tableFor(BuiltInPropertyName propName)
    {
        int id = BuiltInPropertyId.getBuiltInProperty(propName.propertyId).propertyId;
        boolean isSummary = true;
        if (id >= 1000) {
            id -= 998;
            isSummary = false;
        }
        return isSummary ? this.summaryProps : this.documentProps;
    }

    /**
     * Each getter returns a fallback for an absent property, so reading never adds an entry; each
     * setter creates the entry on first use and then stores into it.
     */
    public String getApplicationName()
    {
        if (!Contains(BuiltInPropertyName.ApplicationName)) return null;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.ApplicationName).getText();
    }
    public void setApplicationName(String value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.ApplicationName).setText(value);
    }
    public String getAuthor() {
        if (!Contains(BuiltInPropertyName.Author)) return null;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.Author).getText();
    }
    public void setAuthor(String value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.Author).setText(value);
    }
    /**
     * -2147483648 is Integer.MIN_VALUE and marks an absent count; a stored MIN_VALUE reads back
     * the same way, so the two cannot be told apart here.
     */
    public int getByteCount() {
        if (!Contains(BuiltInPropertyName.ByteCount)) return -2147483648;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.ByteCount).getInt32();
    }
    public void setByteCount(int value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.ByteCount).setInt32(value);
    }
    public String getCategory() {
        if (!Contains(BuiltInPropertyName.Category)) return null;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.Category).getText();
    }
    public void setCategory(String value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.Category).setText(value);
    }
    public int getCharCount() {
        if (!Contains(BuiltInPropertyName.CharCount)) return -2147483648;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.CharCount).getInt32();
    }
    public void setCharCount(int value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.CharCount).setInt32(value);
    }
    public String getComments() {
        if (!Contains(BuiltInPropertyName.Comments)) return null;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.Comments).getText();
    }
    public void setComments(String value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.Comments).setText(value);
    }
    public String getCompany() {
        if (!Contains(BuiltInPropertyName.Company)) return null;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.Company).getText();
    }
    public void setCompany(String value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.Company).setText(value);
    }
    public Date getCreationDate() {
        // An absent date yields the current time rather than null, so callers must use Contains to
        // detect absence.
        if (!Contains(BuiltInPropertyName.CreationDate)) return new Date();
        return getWithExcelBuiltInProperty(BuiltInPropertyName.CreationDate).getDateTime();
    }
    public void setCreationDate(Date value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.CreationDate).setDateTime(value);
    }
    public int getHiddenCount() {
        if (!Contains(BuiltInPropertyName.HiddenCount)) return -2147483648;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.HiddenCount).getInt32();
    }
    public void setHiddenCount(int value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.HiddenCount).setInt32(value);
    }

    /**
     * Lookup-or-create: an existing entry is returned as it is; otherwise an empty PropertyValue
     * for the id is put in the proper table and appended to propertyList. Repeated calls therefore
     * return the same instance, and setters modify it in place.
     */
    public PropertyValue getWithExcelBuiltInProperty(BuiltInPropertyName propName)
    {
        BuiltInPropertyId pid = BuiltInPropertyId.getBuiltInProperty(propName.propertyId);
        Hashtable table = tableFor(propName);
        if (table.containsKey(pid))
            return (PropertyValue)table.get(pid);
        PropertyValue result = new PropertyValue(BuiltInPropertyId.getBuiltInProperty(propName.propertyId), null);
        table.put(pid, result);
        this.propertyList.add(result);
        return result;
    }

    public String getKeywords() {
        if (!Contains(BuiltInPropertyName.Keywords)) return null;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.Keywords).getText();
    }
    public void setKeywords(String value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.Keywords).setText(value);
    }
    public String getLastAuthor() {
        if (!Contains(BuiltInPropertyName.LastAuthor)) return null;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.LastAuthor).getText();
    }
    public void setLastAuthor(String value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.LastAuthor).setText(value);
    }
    public Date getLastPrinted() {
        if (!Contains(BuiltInPropertyName.LastPrinted)) return new Date();
        return getWithExcelBuiltInProperty(BuiltInPropertyName.LastPrinted).getDateTime();
    }
    public void setLastPrinted(Date value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.LastPrinted).setDateTime(value);
    }
    public Date getLastSaveDate() {
        if (!Contains(BuiltInPropertyName.LastSaveDate)) return new Date();
        return getWithExcelBuiltInProperty(BuiltInPropertyName.LastSaveDate).getDateTime();
    }
    public void setLastSaveDate(Date value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.LastSaveDate).setDateTime(value);
    }
    public int getLineCount() {
        if (!Contains(BuiltInPropertyName.LineCount)) return -2147483648;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.LineCount).getInt32();
    }
    public void setLineCount(int value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.LineCount).setInt32(value);
    }
    public String getManager() {
        if (!Contains(BuiltInPropertyName.Manager)) return null;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.Manager).getText();
    }
    public void setManager(String value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.Manager).setText(value);
    }
    public String getSubject() {
        if (!Contains(BuiltInPropertyName.Subject)) return null;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.Subject).getText();
    }
    public void setSubject(String value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.Subject).setText(value);
    }
    public String getTemplate() {
        if (!Contains(BuiltInPropertyName.Template)) return null;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.Template).getText();
    }
    public void setTemplate(String value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.Template).setText(value);
    }
    public String getTitle() {
        if (!Contains(BuiltInPropertyName.Title)) return null;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.Title).getText();
    }
    public void setTitle(String value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.Title).setText(value);
    }
    public int getWordCount() {
        if (!Contains(BuiltInPropertyName.WordCount)) return -2147483648;
        return getWithExcelBuiltInProperty(BuiltInPropertyName.WordCount).getInt32();
    }
    public void setWordCount(int value) {
        getWithExcelBuiltInProperty(BuiltInPropertyName.WordCount).setInt32(value);
    }

    /**
     * Reads each property of one section into table and appends each newly keyed one to sink;
     * storeById picks the key, either the property id or the name.
     */
    public static void ReadProperties(PropertySet section, Hashtable table, List sink, boolean isSummary, boolean storeById)
    {
        HashMap idDic = null;
        if (!storeById) {
            idDic = new HashMap();
        }

        List list = section.getProperties();

        int count = list.size();
        for (int i = 0; i < count; i++) {
            PropVariant pvar = (PropVariant)list.get(i);
            // A link entry attaches itself to the value whose raw id equals its parent id, looked
            // up in idDic. idDic is built only when storeById is false and only from entries
            // earlier in the same section, so a parent must come before its link.
            if (pvar.IsLinkToSource()) {
                ((PropertyValue)idDic.get(Integer.valueOf(pvar.getParentId()))).SetLinkSource(pvar);
                continue;
            }
            PropertyValue pv = new PropertyValue(pvar, isSummary);
            boolean nameIsNull = pv.getPropertyId() == null;
            // Entries with neither a property id nor a name cannot be keyed and are dropped.
            if ((nameIsNull) && (pv.getName() == null)) continue;
            Object key = (storeById) ? pv.getPropertyId() : pv.getName();
            if (!storeById)
                idDic.put(pvar.getId(), pv);
            // On a duplicate key the later value replaces the table entry, but sink keeps only the
            // first, so sink can hold a value the table no longer maps.
            boolean exists = table.containsKey(key);
            table.put(key, pv);
            if (exists) continue;
            sink.add(pv);
        }
    }

    /**
     * Sections are recognised only by GUID, and others are skipped. Entries are added to the
     * current tables, which are not cleared first, and both calls key by property id.
     */
    public void Parse(StorageHeader storageHeader)
            throws IOException
    {
        List sections = storageHeader.getSections();
        int sectionsCount = sections.size();

        for (int i = 0; i < sectionsCount; i++) {
            PropertySet section = (PropertySet)sections.get(i);
            if (section.getId().equals(this.GuidSummary)) {
                ReadProperties(section, this.summaryProps, this.propertyList, true, true);
            }
            else if (section.getId().equals(this.GuidDocument)) {
                ReadProperties(section, this.documentProps, this.propertyList, false, true);
            }
        }
    }

    /**
     * Appends the summary table to the first set and the document table to the second.
     */
    public void Serialize(PropertySet summaryStream, PropertySet documentStream)
            throws IOException
    {
        WriteProperties(summaryStream, this.summaryProps);
        WriteProperties(documentStream, this.documentProps);
    }

    public static void WriteProperties(PropertySet stream, Hashtable props)
            throws IOException
    {
        Collection values = props.values();

        // Ids are renumbered from 2 in the Hashtable's iteration order, which is unspecified; with
        // three values the written ids are 2, 3 and 4, whatever ids they were read with.
        int propId = 2;
        for (Iterator it = values.iterator(); it.hasNext(); ) {
            PropertyValue value = (PropertyValue)it.next();
            PropVariant pvar = toVariant(value, propId);
            stream.getProperties().add(pvar);
            propId++;
        }
    }

    /**
     * FillPropVariant sets the value and the given id; a non-null internal name is then copied
     * onto the variant as its name.
     */
    private static PropVariant toVariant(PropertyValue value, int propId) throws IOException
    {
        PropVariant pvar = new PropVariant();
        value.FillPropVariant(pvar, propId);
        if (value.getInternalName() != null) {
            pvar.setName(value.getInternalName());
        }
        return pvar;
    }
}
