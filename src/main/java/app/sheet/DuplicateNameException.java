/*
 * Defines three name-conflict error types as SheetException.EType constants, and an exception that
 * passes one of them to its GenericFunction base.
 */
package app.sheet;

import sheet.core.SheetResources;
import sheet.core.GenericFunction;
import sheet.core.SheetException;

public
class	DuplicateNameException
extends GenericFunction
{

/**
 * Only the sheet-name type is built with the extra short argument.
 */
public	static final
SheetException.EType	eDuplicateSheetName	=	new	SheetException.EType	(	SheetResources.class,	1073741833,	(short) 50	);
public	static final
SheetException.EType	eDuplicateCodeName		=	new	SheetException.EType	(	SheetResources.class,	1073741834	);
public	static final
SheetException.EType	eDuplicateObjectName	=	new	SheetException.EType	(	SheetResources.class,	1073741854	);

public
	DuplicateNameException
		(SheetException.EType	type	)
		{
		super(type);
		}
}
