/*
 * Sheet exception that uses its own eGeneric type by default, while the second constructor accepts
 * any other EType.
 */
package sheet.core;

public class GenericType extends SheetException
{
	public static final SheetException.EType eGeneric = new SheetException.EType(SheetResources.class, 1073741857, (short)23);

	public GenericType ()
	{	this (eGeneric);
	}

	public GenericType (EType type)
	{	super(type);
	}
}
