/*
 * Declares eTooManyObjects, an error type for the drawing tools that is tied to DrawingResources
 * with a code and a short value.
 */
package app.drawing;

import sheet.core.GenericDateType;
import sheet.core.SheetException;

public class ToolErrors extends GenericDateType
{
  public static final SheetException.EType eTooManyObjects = new SheetException.EType(DrawingResources.class,
                                                        0x4000000A,
                                                        (short) 36);
}
