package com.selnotia.docprops;

import sheet.core.Guid;

import com.selnotia.DocumentCustomProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The user-defined document properties, kept by name in the order they were added.
 */
public class CustomDocProperties
        implements DocumentCustomProperties
{
    public Guid GuidCustom;
    private Hashtable props = new Hashtable();
    private ArrayList propertyList = new ArrayList();

    public CustomDocProperties() {
        try {
            // Parse reads only the sections whose id equals this one.
            this.GuidCustom = new Guid("D5CDD505-2E9C-101B-9397-08002B2CF9AE");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the property of the given name, adding an empty one when there is none yet.
     */
    public PropertyValue Add(String name) {
        // Hashtable keys are case-sensitive, and a null name throws NullPointerException. A new
        // property goes into both props and propertyList, so the two always hold the same objects.
        PropertyValue pv = (PropertyValue)this.props.get(name);
        if (pv == null) {
            pv = new PropertyValue(name, null);
            this.props.put(name, pv);
            this.propertyList.add(pv);
        }
        return pv;
    }

    /**
     * Names come out in the order the properties were added, as a snapshot.
     */
    public Enumeration getPropsKeys() {
        Vector keys = new Vector();
        for (int i = 0; i < this.propertyList.size(); i++)
            keys.add(((PropertyValue)this.propertyList.get(i)).getName());
        return keys.elements();
    }

    /**
     * Unlike setPropertyValue, this never adds a property.
     */
    public Object getPropertyValue(String key) {
        PropertyValue pv = (PropertyValue)this.props.get(key);
        return pv == null ? null : pv.getValue();
    }

    public void setPropertyValue(String key, Object value) {
        Add(key).setValue(value);
    }

    /**
     * Reads the properties of the custom section of the storage, by their names.
     */
    public void Parse(StorageHeader storageHeader) throws IOException {
        List sections = storageHeader.getSections();
        for (int i = 0; i < sections.size(); i++) {
            PropertySet section = (PropertySet)sections.get(i);
            // Every section with the custom id is read, not just the first one.
            if (section.getId().equals(this.GuidCustom))
                BuiltInDocProperties.ReadProperties(section, this.props, this.propertyList, false, false);
        }
    }

    /**
     * Writes each property that has a value into the section, numbering them from 2; the names
     * go to the section's dictionary.
     */
    public void Serialize(PropertySet section) throws IOException {
        // In OLE property sets, ids 0 and 1 are reserved for the dictionary and the code page.
        int propId = 2;
        for (int i = 0; i < this.propertyList.size(); i++) {
            PropertyValue value = (PropertyValue)this.propertyList.get(i);
            PropVariant pvar = new PropVariant();
            // A skipped property uses up no id, so ids stay consecutive. With three properties
            // where the middle one is skipped, the ids are 2 and 3.
            if (!value.FillPropVariant(pvar, propId))
                continue;
            pvar.setName(value.getInternalName());
            section.getProperties().add(pvar);
            propId++;
        }
    }
}
