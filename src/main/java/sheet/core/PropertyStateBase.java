/*
 * Keeps three 64-bit masks telling which properties are defined, used and changed, one bit per
 * EProperty. The setters link them: defining a property also marks it used, and unusing a property
 * also undefines it, so they keep every defined bit matched by a used bit. Queries that take a
 * property first run validateProperty and answer false when it throws, while the Prop-suffixed
 * methods skip validation. The group comes from the grouped element given at construction.
 */
package sheet.core;

public abstract class PropertyStateBase extends CopyableBase
implements PropertyFlags
{
	private long definedMask, usedMask, changedMask;
	/**
	 * In a copy this is the destination's counterpart of the source element, as found by
	 * ObjectCopier.
	 */
	protected final GroupedElement groupSource;

	protected PropertyStateBase (PropertyStateBase src, CopyContext copyContext)
	{	super(src, copyContext);
		groupSource = (GroupedElement)ObjectCopier.getDstCopy(src.groupSource, copyContext);
	}

	public PropertyStateBase (GroupedElement groupData)
	{	groupSource = groupData;
	}

	public void init ()
	{	changedMask = definedMask = usedMask = 0;
	}

	public boolean isUndefined ()
	{	return definedMask == 0;
	}

	public boolean isUndefined (EProperty property)
	{	return !isDefined(property);
	}

	/**
	 * A property that validateProperty rejects counts as unused instead of throwing.
	 */
	public boolean isUsed (EProperty property)
	{	try
		{	validateProperty (property);
			return(isUseProp (property));
		}
		catch (StringException exception)
		{
		}
		return false;
	}

	public void setUndefined (EProperty property)
	throws StringException
	{	setDefined (property, false);
	}

	public void undefineAll ()
	{	setDefined (false);
	}

	public void setUsed (EProperty property, boolean b)
	{	setUseProp (property, b);
	}

	/**
	 * Marks every property used and changed but leaves the defined mask as it is.
	 */
	public void useAll ()
	{	setAllUsed(true);
		setAllChanged(true);
	}

	public boolean isChanged ()
	{	return(changedMask != 0);
	}

	public boolean isChanged (EProperty property)
	{	try
		{	validateProperty (property);
			return(isChangeProp (property));
		}
		catch (StringException exception)
		{
		}
		return false;
	}

	public boolean isChangeProp (EProperty property)
	{	return((changedMask & property.getMask()) != 0);
	}

	public boolean isChangedAndDefined (EProperty property)
	{	return(isChanged(property) && isDefined(property));
	}

	public void setChangeProp (EProperty property, boolean b)
	{	long mask = property.getMask();

		if (b)
			changedMask |= mask;
		else
			changedMask &= ~mask;
	}

	public void setAllChanged (boolean b)
	{	if (b)
			changedMask = 0x7FFFFFFFFFFFFFFFL;
		else
			changedMask = 0;
	}

	public boolean isDefined ()
	{	return definedMask != 0;
	}

	public boolean isDefined (EProperty property)
	{	try
		{	validateProperty (property);
			return(isDefineProp (property));
		}
		catch (StringException exception)
		{
		}
		return false;
	}

	public boolean isDefineProp (EProperty property)
	{	return (definedMask & property.getMask()) != 0;
	}

	public boolean isUsed ()
	{	return usedMask != 0;
	}

	public boolean isUseProp (EProperty property)
	{	return (usedMask & property.getMask()) != 0;
	}

	/**
	 * Defining all also marks all used; undefining all leaves the used mask.
	 */
	public void setAllDefined (boolean b)
	{	if (b)
			usedMask = definedMask = 0x7FFFFFFFFFFFFFFFL;
		else
			definedMask = 0;
	}

	/**
	 * Clearing the used mask also clears the defined mask, while marking all used leaves
	 * definitions alone.
	 */
	public void setAllUsed (boolean b)
	{	if (b)
			usedMask = 0x7FFFFFFFFFFFFFFFL;
		else
			usedMask = definedMask = 0;
	}

	public void setDefined (boolean b)
	{	setAllDefined (b);
	}

	/**
	 * Throws StringException for a property that validateProperty rejects, leaving the masks
	 * untouched.
	 */
	public void setDefined (EProperty property, boolean b)
	throws StringException
	{	validateProperty (property);
		setDefineProp (property, b);
	}

	// Defining a property also marks it used.
	public void setDefineProp (EProperty property, boolean b)
	{	long mask = property.getMask();

		if (b)
		{	usedMask |= mask;
			definedMask |= mask;
		}
		else
			definedMask &= ~mask;
	}

	public abstract void validateProperty(EProperty property)
		throws StringException;

	// Unusing a property also undefines it.
	public void setUseProp (EProperty property, boolean bFlag)
	{	long mask = property.getMask();

		if (bFlag)
			usedMask |= mask;
		else
		{	usedMask &= ~mask;
			definedMask &= ~mask;
		}
	}

	public final SharedContext getGroup()
	{	return groupSource.getGroup();
	}

	/**
	 * Takes the masks before the base-class copy runs.
	 */
	public void copy (ValueComparable comparable, CopyContext copyContext)
	{	PropertyStateBase other = (PropertyStateBase)comparable;

		usedMask = other.usedMask;
		definedMask = other.definedMask;
		changedMask = other.changedMask;
		super.copy(comparable, copyContext);
	}

	/**
	 * Equal only when all three masks match; gives 0 or 1, and the group source is not compared.
	 */
	public int compare (ValueComparable comparable, CopyContext copyContext)
	{	PropertyStateBase other = (PropertyStateBase)comparable;

		return(usedMask == other.usedMask && definedMask == other.definedMask &&
			changedMask == other.changedMask ? 0 : 1);
	}

	/**
	 * Identity or an equal compare counts as equal; a PropertyFlags that is not a ValueComparable
	 * never does.
	 */
	public boolean equalsFormat (PropertyFlags other, CopyContext copyContext)
	{	return(this == other || other instanceof ValueComparable &&
			compare((ValueComparable)other, copyContext) == 0);
	}
}
