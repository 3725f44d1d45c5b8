/*
 * Sheet exception with no constructor arguments whose every instance carries the fixed eGeneric
 * type.
 */
package sheet.core;

public class DefaultGenericType extends SheetException
{
	public static final EType eGeneric = new EType(SheetResources.class, 1073741826, (short)16);

	public DefaultGenericType ()
	{	super(eGeneric);
	}
};
