package com.selnotia.docprops;

import java.io.IOException;
import java.util.Date;

/**
 * This class represents an OLE property
 */
public class PropertyValue
{
	private Object value;
	private PropertyType type;
	private BuiltInPropertyId propertyId;
	private String name;
	private String linkSource;
	private boolean hasLinkSource;

	public PropertyValue()
	{
	}

	public PropertyValue(BuiltInPropertyId propertyId, Object value)
	{
		this.propertyId = propertyId;
		this.value = value;
	}

	public PropertyValue(PropVariant variant, boolean isStandardProperty)
	{
		this.name = variant.getName();
		if (this.name == null)
		{
			if (isStandardProperty)
			{
				this.propertyId = BuiltInPropertyId.getBuiltInProperty(variant.getId());
			}
			else
			{
				this.propertyId = BuiltInPropertyId.getBuiltInProperty(((variant.getId() + 1000) - 2));
			}
		}
		this.value = variant.getValue();
		this.type = variant.getType();
	}

	public PropertyValue(String name, Object value)
	{
		this.name = name;
		this.setValue(value);
	}

	private void inferPropertyType()
	{
		if (this.value instanceof String)
		{
			this.type = PropertyType.AsciiString;
		}
		else if (this.value instanceof Double)
		{
			this.type = PropertyType.Double;
		}
		else if (this.value instanceof Integer)
		{
			this.type = PropertyType.Int;
		}
		else if (this.value instanceof Boolean)
		{
			this.type = PropertyType.Bool;
		}
		else if (this.value instanceof Date)
		{
			this.type = PropertyType.DateTime;
		}
		else if (this.value instanceof String[])
		{
			this.type = PropertyType.StringArray;
		}
		else if (this.value instanceof Object[])
		{
			this.type = PropertyType.ObjectArray;
		}
		else if (this.value instanceof byte[])
		{
			this.type = PropertyType.Blob;
		}
	}

	/**
	 * Fills in a PropVariant structure with the property value and type of this PropertyValue
	 */
	public boolean FillPropVariant(PropVariant propVariant, int customPropertyId) throws IOException
	{
		if (this.value == null)
		{
			return false;
		}
		if (this.IsBuiltIn())
		{
			boolean flag = false;
			int id = this.propertyId.propertyId;
			if (id >= 1000)
			{
				id -= 998;
			}
			else
			{
				flag = true;
			}
			propVariant.setId(id);
		}
		else
		{
			propVariant.setId(customPropertyId);
		}
		return propVariant.SetValue(this.value, this.type);
	}

	public void SetLinkSource(PropVariant variant)
	{
		this.setLinkSource(variant.getValue().toString());
	}

	/**
	 * Gets the value of a double property.
	 */
	public double getDouble()
	{
		if (this.type != PropertyType.Double)
		{
		}
		return ((Double) this.value).doubleValue();
	}

	/**
	 * Sets the value of a double property. 
	 */
	public void setDouble(double value)
	{
		this.type = PropertyType.Double;
		this.value = Double.valueOf(value);
	}

	/**
	 * Gets the value of an integer property.
	 */
	public int getInteger()
	{
		if (this.type != PropertyType.Int)
		{
		}
		return ((Integer) this.value).intValue();
	}

	/**
	 * Sets the value of an integer property. 
	 */
	public void setInteger(int value)
	{
		this.type = PropertyType.Int;
		this.value = Integer.valueOf(value);
	}

	/**
	 * Gets the value of a full datetime property.
	 */
	public Date getDateTime()
	{
		if (this.type != PropertyType.DateTime)
		{
		}
		return (Date) this.value;
	}

	/**
	 * Sets the value of a datetime property. 
	 */
	public void setDateTime(Date value)
	{
		this.type = PropertyType.DateTime;
		this.value = value;
	}

	/**
	 * Gets the value of a boolean property.
	 */
	public boolean getBoolean()
	{
		if (this.type != PropertyType.Bool)
		{
		}
		return ((Boolean) this.value).booleanValue();
	}

	/**
	 * Sets the value of a boolean property. 
	 */
	public void setBoolean(boolean value)
	{
		this.type = PropertyType.Bool;
		this.value = Boolean.valueOf(value);
	}

	/**
	 * Gets the internal name of the custom property. 
	 */
	public String getInternalName()
	{
		return this.name;
	}

	/**              
	 * Gets the value of a 32-bit integer property.
	 */
	public int getInt32()
	{
		if (this.type != PropertyType.Int32)
		{
		}
		return ((Integer) this.value).intValue();
	}

	/**
	 * Sets the value of a 32-bit integer property. 
	 */
	public void setInt32(int value)
	{
		this.type = PropertyType.Int32;
		this.value = Integer.valueOf(value);
	}

	public boolean IsBuiltIn()
	{
		return (this.name == null);
	}

	public void setLinkSource(String value)
	{
		this.linkSource = value;
		this.hasLinkSource = true;
	}

	/**
	 * Property name. 
	 * <p>Name of a built-in property.
	 * <p>Name of a custom property.
	 */
	public String getName()
	{
		if (this.name != null)
		{
			return this.name;
		}
		if (this.propertyId != null)
		{
			return this.propertyId.toString();
		}
		return null;
	}

	public BuiltInPropertyId getPropertyId()
	{
		return this.propertyId;
	}

	/**
	 * Gets the property type.
	 */
	public PropertyType getPropertyType()
	{
		return this.type;
	}

	/**
	 * Sets the property data type 
	 */
	public void setPropertyType(PropertyType propertyType)
	{
		this.type = propertyType;
	}

	/**
	 * Gets the value of a string property. 
	 */
	public String getText()
	{
		return this.value.toString();
	}

	/**
	 * Sets the value of a string property. 
	 */
	public void setText(String value)
	{
		this.type = PropertyType.String;
		this.value = value;
	}

	/**              
	 * Gets the property value. 
	 */
	public Object getValue()
	{
		return this.value;
	}

	/**
	 * Sets the property value. 
	 */
	public void setValue(Object value)
	{
		this.value = value;
		this.inferPropertyType();
	}
}
