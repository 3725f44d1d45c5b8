package app.sheet;

import ooxml.opc.DomUtil;
import ooxml.opc.RelationSet;
import sheet.core.SheetException;
import xml.binding.XmlException;
import xml.binding.XmlReader;
import pivot.PivotCacheDefinitionReader;
import pivot.PivotRangeImpl;
import pivot.PivotTableReader2;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class StyleSheetReader extends StyleReader
   {
   /**
    * The constants are spelled like the stylesheet element names, including single letters such as
    * b, i and u.
    */
   public static enum Element4Style { styleSheet ,
                                      numFmts ,
                                      numFmt ,
                                      borders ,
                                      border ,
                                      bottom, diagonal, left, right, top, color, fills ,
                                      fill ,
                                      patternFill ,
                                      bgColor, fgColor, fonts ,
                                      font ,
                                      b, charset, condense, extend, family, name, i, outline, scheme, shadow, strike, sz, u ,
                                      vertAlign ,
                                      cellStyleXfs ,
                                      xf ,
                                      alignment ,
                                      protection ,
                                      cellStyles ,
                                      cellStyle ,
                                      cellXfs ,
                                      colors ,
                                      indexedColors ,
                                      rgbColor ,
                                      dxfs ,
                                      dxf ,
                                      extLst ,
                                      rFont ,
                                      gradientFill ,
                                      stop
                                      }

   /**
    * The constants are spelled like the attribute names they are matched against.
    */
   public static enum Attribute4Style { numFmtId, formatCode, count,
                                        diagonalDown, diagonalUp, outline, style, patternType, val, applyAlignment,
                                        applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId, pivotButton, quotePrefix, xfId, name, builtinId, iLevel, hidden, customBuiltin, horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText, locked, rgb, type, top, bottom, left, right, degree
                                      }
   private ArrayList sheetAttributeNames;
   private ArrayList dxfList;
   private ArrayList docPropertyParts;
   private ArrayList sheetNames;
   private int activeSheet;
   private PivotCacheDefinitionReader pivotCacheReader;

   private void readDxfs(XmlReader reader) throws SheetException, XmlException
      {
      // One sheet instance is shared by every CellStyle built in this loop.
      Sheet sheet = LocaleFactory.sheetImpl();
      DomUtil.getAttribute(reader, Attribute4Style.count );
      // Each dxf gets its own CellStyle and is appended in document order, so a dxf's position in
      // dxfList equals its zero-based index in the file. The list length follows the dxf children
      // actually present.
      for (Element4Style child : reader.childElements(Element4Style.dxf))
         {
         CellStyle cellStyle = new CellStyle(sheet);
         readDxf(reader, cellStyle);
         dxfList.add(cellStyle);
         }
      }

   // Reads one dxf element (alignment, font, fill, border, number format) into the style.
   private void readDxf(XmlReader reader, CellStyle cellStyle) throws SheetException, XmlException
      {
      LocaleFactory.bookImpl();
      for (Element4Style child : reader.childElements())
         {
         switch (child)
            {
            // Attributes are collected first and applied afterwards, so their order within the
            // element does not matter.
            case alignment:
               cellStyle.setIsAlignDefined(true);
               String valign = null;
               String halign = null;
               String indent = null;
               String wrap = null;
               String shrinkToFit = null;
               String rotate = null;
               String readingOrder = null;
               for (Attribute4Style attr : reader.attributes())
                  {
                  switch (attr)
                     {
                     case vertical: valign = reader.getText(); break;
                     case horizontal: halign = reader.getText(); break;
                     case indent: indent = reader.getText(); break;
                     case wrapText: wrap = reader.getText(); break;
                     case shrinkToFit:shrinkToFit = reader.getText(); break;
                     case textRotation:rotate = reader.getText(); break;
                     case readingOrder:readingOrder = reader.getText(); break;
                     } // switch
                  } // for
               if (valign != null)
                  {
                  // An unrecognized vertical value still marks the vertical alignment as defined
                  // and keeps the previous value.
                  cellStyle.setIsVAlignDefined(true);
                  if (valign.equalsIgnoreCase("Top"))
                     {
                     cellStyle.setVAlignment(0);
                     }
                  else if (valign.equalsIgnoreCase("Center"))
                     {
                     cellStyle.setVAlignment(1);
                     }
                  else if (valign.equalsIgnoreCase("Bottom"))
                     {
                     cellStyle.setVAlignment(2);
                     }
                  else if (valign.equalsIgnoreCase("justify"))
                     {
                     cellStyle.setVAlignment(3);
                     }
                  else if (valign.equalsIgnoreCase("distributed"))
                     {
                     cellStyle.setVAlignment(4);
                     }
                  } // if (valign != null)
               if (halign != null)
                  {
                  // The alignment counts as defined as soon as the attribute is present. An
                  // unrecognized value leaves the alignment number unchanged and does not fall
                  // back to 0.
                  cellStyle.setIsHAlignDefined(true);
                  if (halign.equalsIgnoreCase("General"))
                     {
                     cellStyle.setHAlignment(0);
                     }
                  else if (halign.equalsIgnoreCase("Left"))
                     {
                     cellStyle.setHAlignment(1);
                     }
                  else if (halign.equalsIgnoreCase("Center"))
                     {
                     cellStyle.setHAlignment(2);
                     }
                  else if (halign.equalsIgnoreCase("Right"))
                     {
                     cellStyle.setHAlignment(3);
                     }
                  else if (halign.equalsIgnoreCase("Fill"))
                     {
                     cellStyle.setHAlignment(4);
                     }
                  else if (halign.equalsIgnoreCase("Justify"))
                     {
                     cellStyle.setHAlignment(5);
                     }
                  else if (halign.equalsIgnoreCase("Across") ||
                           halign.equalsIgnoreCase("centerContinuous"))
                     {
                     cellStyle.setHAlignment(6);
                     }
                  else if (halign.equalsIgnoreCase("distributed"))
                     {
                     cellStyle.setHAlignment(7);
                     }
                  } // if (halign != null)
               // The wrap flag is set as soon as the wrapText attribute is present.
               if (wrap != null)
                  {
                  cellStyle.setIsWrapDefined(true);
                  cellStyle.setIsWrap(true);
                  } // if (wrap != null)
               if (rotate != null)
                  {
                  cellStyle.setIsRotateDefined(true);
                  // Integer.parseInt is not guarded, so a non-numeric textRotation ends the whole
                  // dxfs read with NumberFormatException. The same holds for indent and
                  // readingOrder below.
                  cellStyle.setRotation((short) convertRotation(Integer.parseInt(rotate)));
                  } // if (rotate != null)
               if (indent != null)
                  {
                  cellStyle.setIsIndentDefined(true);
                  cellStyle.setIndent(Integer.parseInt(indent));
                  } // if (indent != null)
               if (readingOrder != null)
                  {
                  cellStyle.setIsReadingOrderDefined(true);
                  cellStyle.setReadingOrder((short) Integer.parseInt(readingOrder));
                  } // if (readingOrder != null)
               break;

            case border:
               {
               cellStyle.setIsBorderDefined(true);
               int lineStyle = 0;
               String style = null;// edge line style
               for (Element4Style e4 : reader.childElements())
                  {
                  // The style is reset for each edge so that an edge without a style attribute
                  // does not take the line style of the edge read before it.
                  style = null;
                  for (Attribute4Style attr : reader.attributes())
                     {
                     switch (attr)
                        {
                        case style: style = reader.getText(); break;
                        }
                     }
                  switch (e4)
                     {
                     case left:
                        {
                        cellStyle.setIsLeftBorderDefined(true);
                        lineStyle = parseBorderStyle(style);
                        // Each edge writes only its own style and color fields. An edge that is
                        // absent keeps whatever the shared border object already held.
                        cellStyle.getBorder().m_nLeftStyle = (byte) lineStyle;
                        XmlReader r2 = null;
                        for (Element4Style e5 : reader.childElements())
                           {
                           switch (e5)
                              {
                              // A color element is read through a sub-reader with the sheet
                              // element and attribute enums, not the style enums.
                              case color:
                                 r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                                 cellStyle.getBorder().m_nLeftColor = readColor(r2);
                                 break;
                              }
                           }
                        break;
                        }
                     case right:
                        {
                        cellStyle.setIsRightBorderDefined(true);
                        lineStyle = parseBorderStyle(style);
                        cellStyle.getBorder().m_nRightStyle = (byte) lineStyle;
                        XmlReader r2 = null;
                        for (Element4Style e5 : reader.childElements())
                           {
                           switch (e5)
                              {
                              case color:
                                 r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                                 cellStyle.getBorder().m_nRightColor = readColor(r2);
                                 break;
                              }
                           }
                        break;
                        }
                     case top:
                        {
                        cellStyle.setIsTopBorderDefined(true);
                        lineStyle = parseBorderStyle(style);
                        cellStyle.getBorder().m_nTopStyle = (byte) lineStyle;
                        XmlReader r2 = null;
                        for (Element4Style e5 : reader.childElements())
                           {
                           switch (e5)
                              {
                              case color:
                                 r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                                 cellStyle.getBorder().m_nTopColor = readColor(r2);
                                 break;
                              }
                           }
                        break;
                        }
                     case bottom:
                        {
                        cellStyle.setIsBottomBorderDefined(true);
                        lineStyle = parseBorderStyle(style);
                        cellStyle.getBorder().m_nBottomStyle = (byte) lineStyle;
                        XmlReader r2 = null;
                        for (Element4Style e5 : reader.childElements())
                           {
                           switch (e5)
                              {
                              case color:
                                 r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                                 cellStyle.getBorder().m_nBottomColor = readColor(r2);
                                 break;
                              }
                           }
                        break;
                        }
                     } // switch
                  } // for

               break;
               } // border

            case fill:
            {
            cellStyle.setIsPatternDefined(true);
            for (Element4Style e4 : reader.childElements())
               {
               switch (e4)
                  {
                  case patternFill:
                     {
                     cellStyle.setIsFillPatternDefined(true);
                     // The pattern must be set before the color children are read, because the
                     // bgColor branch below tests getFillPattern() to pick the foreground or
                     // background slot.
                     String patternTypeName = DomUtil.getAttribute(reader, Attribute4Style.patternType);
                     if (patternTypeName != null)
                        {
                        cellStyle.setFillPattern((byte) StringToFillPattern(patternTypeName));
                        }
                     else
                        {
                        // A patternFill without patternType is stored as pattern 1. Its bgColor
                        // then lands in the foreground color.
                        cellStyle.setFillPattern((byte) 1);
                        }
                     XmlReader r2 = null;
                     for (Element4Style e5 : reader.childElements())
                        {
                        switch (e5)
                           {
                           case fgColor:
                              cellStyle.setIsPatternFGDefined(true);
                              r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                              cellStyle.setFGColor(readColor(r2));
                              break;
                           // A sub-reader is created on every bgColor, and its color is read in
                           // either branch.
                           case bgColor:
                              r2 = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
                              // with a solid pattern the background color is the visible fill color
                              if (cellStyle.getFillPattern() == 1)
                                 {
                                 cellStyle.setIsPatternFGDefined(true);
                                 cellStyle.setFGColor(readColor(r2));
                                 }
                              else
                                 {
                                 cellStyle.setIsPatternBGDefined(true);
                                 cellStyle.setBGColor(readColor(r2));
                                 }
                              break;
                           }
                        } // for
                     break;
                     } // patternFill
                  } // switch
               } // for
            break;
            } // fill


            // Each flag is set only when its child element appears, so an absent child leaves the
            // defined flag false.
            case font:
               cellStyle.setIsFontDefined(true);
               for (Element4Style e4 : reader.childElements())
                  {
                  switch (e4)
                     {
                     case b:
                        cellStyle.setIsFontStyleDefined(true);
                        cellStyle.setIsFontBoldDefined(true);
                        cellStyle.setIsFontBold(true);
                        break;
                     case i:
                        cellStyle.setIsFontStyleDefined(true);
                        cellStyle.setIsFontItalicDefined(true);
                        cellStyle.setIsFontItalic(true);
                        break;
                     case u:
                        cellStyle.setIsFontUnderlineDefined(true);
                        cellStyle.setFontUnderline((short) 1);
                        break;
                     case strike:
                        cellStyle.setIsFontStrikeoutDefined(true);
                        cellStyle.setIsFontStrikeout(true);
                        break;
                     case color:
                        cellStyle.setIsFontColorDefined(true);
                        cellStyle.setFontColor(readColor(reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class)));
                        break;
                     } // switch
                  } // for
               break;

            case numFmt:
               {
               // The value format counts as defined even if neither numFmtId nor formatCode was
               // found.
               cellStyle.setIsValueFormatDefined(true);
               String numFmtId = null; // number format ID
               String formatCode = null;
               for (Attribute4Style attr : reader.attributes())
                  {
                  switch (attr)
                     {
                     case numFmtId: numFmtId = reader.getText();break;
                     case formatCode: formatCode = reader.getText();break;
                     }
                  }
               // A missing or non-numeric numFmtId leaves -1. Integer.parseInt(null) throws
               // NumberFormatException, which is swallowed here, so getDxfValueFormat must accept
               // -1 together with whatever formatCode was found.
               int format = -1;// number format ID
               try
                  {
                  format = Integer.parseInt(numFmtId);
                  }
               catch (Exception exc)
                  {
                  }
               cellStyle.setValueFormat(getDxfValueFormat(format, formatCode));
               break;
               }
            }
         }
      }


   private void readSheets() throws SheetException, IOException, XmlException, SAXException, ParserConfigurationException
      {
      Hashtable map = getSheetMap();
      String[] sheetPaths = sheetPaths(map);
      for (int sheetId = 0; sheetId < sheetPaths.length; ++sheetId)
         {
         // The current sheet is switched before each part is read, so the sheet index is the
         // zero-based position in sheetPaths, not any id from the workbook.
         LocaleFactory.setSheet(sheetId);
         readSheet(sheetPaths[sheetId]);
         }
      // The active sheet is restored after the loop, before the view info is saved. Otherwise the
      // last sheet read would stay current.
      LocaleFactory.setSheet(activeSheet);
      LocaleFactory.saveViewInfo();
      }

   private void lockSheet(Sheet sheet)
      {
      Sheet.RWSheetImpl rwSheet = sheet.getRWSheet();
      rwSheet.setObjectsLocked(true);
      rwSheet.setScenariosLocked(true);
      rwSheet.setAutoFilterLocked(true);
      rwSheet.setDeleteColumnsLocked(true);
      rwSheet.setDeleteRowsLocked(true);
      rwSheet.setFormatCellsLocked(true);
      rwSheet.setFormatColumnsLocked(true);
      rwSheet.setFormatRowsLocked(true);
      rwSheet.setInsertColumnsLocked(true);
      rwSheet.setInsertHyperlinksLocked(true);
      rwSheet.setInsertRowsLocked(true);
      rwSheet.setPivotTablesLocked(true);
      // Every listed operation is locked except selecting locked and unlocked cells. The
      // sheet-level lock flag itself is left false.
      rwSheet.setSelectLockedCellsLocked(false);
      rwSheet.setSelectUnlockedCellsLocked(false);
      rwSheet.setSheetLocked(false);
      rwSheet.setSortLocked(true);
      }

   private void readPivotTables(Sheet sheet, RelationSet relations) throws SheetException, IOException, SAXException, ParserConfigurationException
      {
      // Without relations there is nothing to resolve, and no pivot table is read.
      if (relations == null)
         return;
      ArrayList p = relations.FindRelationByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");
      for (Object pivotTablePart : p)
         {
         // Every pivot table part gets a fresh range and reader. The cache reader is shared among
         // all of them.
         PivotRangeImpl pivotRange = sheet.makePivotRange();
         PivotTableReader2 pivotReader = new PivotTableReader2(this, sheet, pivotCacheReader);
         String uName = "";

         // Each relation target is taken relative to "xl/pivotCache/". Both the relations part and
         // the part itself are fetched with a leading "/" added.
         String uNewPart = CombinePath("xl/pivotCache/", (String) pivotTablePart);
         String relsuNewPart = GetCorrespondingRelations(uNewPart);
         // The part's relations are loaded before its document is parsed and handed to the pivot
         // reader.
         loadRelations("/" + relsuNewPart);
         Document pivotDoc = DomUtil.parseXML(LocalizedInstances.GetPart("/" + uNewPart));
         pivotReader.read(pivotRange, pivotDoc.getDocumentElement());
         }
      }

   /**
    * The anchor must not be null. Unknown names return 0, the same as bottomRight.
    */
   int parseAnchorPosition(String anchor)
      {
      if (anchor.equalsIgnoreCase("bottomRight"))
         return 0;
      if (anchor.equalsIgnoreCase("topRight"))
         return 1;
      if (anchor.equalsIgnoreCase("bottomLeft"))
         return 2;
      if (anchor.equalsIgnoreCase("topLeft"))
         return 3;
      return 0;
      }


   /**
    * Null and unknown operators both return 0, which cannot be told apart from lessThan.
    */
   private int parseOperator(String op)
      {
      if (op != null)
         {
         if (op.equalsIgnoreCase("lessThan"))
            {
            return 0;
            }
         else if (op.equalsIgnoreCase("equal"))
            {
            return 1;
            }
         else if (op.equalsIgnoreCase("lessThanOrEqual"))
            {
            return 2;
            }
         else if (op.equalsIgnoreCase("greaterThan"))
            {
            return 3;
            }
         else if (op.equalsIgnoreCase("notEqual"))
            {
            return 4;
            }
         else if (op.equalsIgnoreCase("greaterThanOrEqual"))
            {
            return 5;
            }
         }
      return 0;
      }

   /**
    * A null operator means between, while an unrecognized one returns -1. Callers can therefore
    * tell a missing operator from an unknown one.
    */
   private int parseConditionOperator(String operator)
      {
      if (operator == null)
         {
         return DataValidation.eBetween;
         }

      if (operator.equalsIgnoreCase("between"))
         {
         return DataValidation.eBetween;
         }
      if (operator.equalsIgnoreCase("notBetween"))
         {
         return DataValidation.eNotBetween;
         }
      if (operator.equalsIgnoreCase("equal"))
         {
         return DataValidation.eEqual;
         }
      if (operator.equalsIgnoreCase("notEqual"))
         {
         return DataValidation.eNotEqual;
         }
      if (operator.equalsIgnoreCase("greaterThan"))
         {
         return DataValidation.eGreater;
         }
      if (operator.equalsIgnoreCase("lessThan"))
         {
         return DataValidation.eLess;
         }
      if (operator.equalsIgnoreCase("greaterThanOrEqual"))
         {
         return DataValidation.eGreaterOrEqual;
         }
      if (operator.equalsIgnoreCase("lessThanOrEqual"))
         {
         return DataValidation.eLessOrEqual;
         }
      return -1;
      }

   /**
    * A null error style means stop, and an unrecognized one returns -1.
    */
   private int parseErrorStyle(String error)
      {
      if (error == null)
         {
         return DataValidation.eStop;
         }

      if (error.equalsIgnoreCase("stop"))
         {
         return DataValidation.eStop;
         }
      if (error.equalsIgnoreCase("warning"))
         {
         return DataValidation.eWarning;
         }
      if (error.equalsIgnoreCase("information"))
         {
         return DataValidation.eInfo;
         }
      return -1;
      }

   /**
    * Both null and unrecognized types fall back to eAny. "list" maps to eUser and "custom" maps to
    * eFormula.
    */
   private int parseValidationType(String type)
      {
      if (type == null)
         {
         return DataValidation.eAny;
         }

      if (type.equalsIgnoreCase("none"))
         {
         return DataValidation.eAny;
         }
      if (type.equalsIgnoreCase("whole"))
         {
         return DataValidation.eInteger;
         }
      if (type.equalsIgnoreCase("decimal"))
         {
         return DataValidation.eDecimal;
         }
      if (type.equalsIgnoreCase("list"))
         {
         return DataValidation.eUser;
         }
      if (type.equalsIgnoreCase("date"))
         {
         return DataValidation.eDate;
         }
      if (type.equalsIgnoreCase("time"))
         {
         return DataValidation.eTime;
         }
      if (type.equalsIgnoreCase("textLength"))
         {
         return DataValidation.eTextLength;
         }
      if (type.equalsIgnoreCase("custom"))
         {
         return DataValidation.eFormula;
         }
      return DataValidation.eAny;
      }

   /**
    * The argument must not be null. Names match case-insensitively, and unknown sets return 0, the
    * same as 3Arrows.
    */
   private int parseIconSet(String iconSet)
      {
      if (iconSet.equalsIgnoreCase("3Arrows"))
         {
         return 0;
         }
      else if (iconSet.equalsIgnoreCase("3ArrowsGray"))
         {
         return 1;
         }
      else if (iconSet.equalsIgnoreCase("3Flags"))
         {
         return 2;
         }
      else if (iconSet.equalsIgnoreCase("3TrafficLights1"))
         {
         return 3;
         }
      else if (iconSet.equalsIgnoreCase("3TrafficLights2"))
         {
         return 4;
         }
      else if (iconSet.equalsIgnoreCase("3Signs"))
         {
         return 5;
         }
      else if (iconSet.equalsIgnoreCase("3Symbols"))
         {
         return 6;
         }
      else if (iconSet.equalsIgnoreCase("3Symbols2"))
         {
         return 7;
         }
      else if (iconSet.equalsIgnoreCase("4Arrows"))
         {
         return 8;
         }
      else if (iconSet.equalsIgnoreCase("4ArrowsGray"))
         {
         return 9;
         }
      else if (iconSet.equalsIgnoreCase("4RedToBlack"))
         {
         return 10;
         }
      else if (iconSet.equalsIgnoreCase("4Rating"))
         {
         return 11;
         }
      else if (iconSet.equalsIgnoreCase("4TrafficLights"))
         {
         return 12;
         }
      else if (iconSet.equalsIgnoreCase("5Arrows"))
         {
         return 13;
         }
      else if (iconSet.equalsIgnoreCase("5ArrowsGray"))
         {
         return 14;
         }
      else if (iconSet.equalsIgnoreCase("5Rating"))
         {
         return 15;
         }
      else if (iconSet.equalsIgnoreCase("5Quarters"))
         {
         return 16;
         }
      else
         {
         return 0;
         }
      }

   /**
    * The argument must not be null. Unknown types return 0, the same as num.
    */
   private int parseCfvoType(String type)
      {
      if (type.equalsIgnoreCase("num"))
         {
         return 0;
         }
      else if (type.equalsIgnoreCase("min"))
         {
         return 1;
         }
      else if (type.equalsIgnoreCase("max"))
         {
         return 2;
         }
      else if (type.equalsIgnoreCase("percent"))
         {
         return 3;
         }
      else if (type.equalsIgnoreCase("formula"))
         {
         return 4;
         }
      else if (type.equalsIgnoreCase("percentile"))
         {
         return 5;
         }
      else
         {
         return 0;
         }
      }


   /**
    * The copy keeps the runtime component type of the input, so the result can be cast back to the
    * original array type. For example, a 3-element String[] grown to 5 keeps elements 0..2, leaves
    * 3..4 null, and still casts to String[]. A smaller size truncates, and a negative size throws
    * NegativeArraySizeException.
    */
   public static Object[] makeNewArray(Object[] array, int newSize)
      {
      Object destArray [] = (Object []) Array.newInstance(array.getClass().getComponentType(), newSize);
      System.arraycopy(array, 0, destArray, 0, Math.min(array.length, newSize));
      return destArray;
      }

   private SheetCell createFormulaCell(Sheet sheet, int nRow, int nCol, LocaleFactory.FormulaRef formulaRef)
      {
      SheetCell sheetCellB = sheet.newCalcCell(nRow, nCol, false, true, false);
      sheetCellB.setFormula(formulaRef);
      return sheetCellB;
      }

   /**
    * The argument must not be null. Unknown types return 0, the same as array.
    */
   int parseFormulaType(String t)
      {
      if (t.equalsIgnoreCase("array"))
         {
         return 0;
         }
      else if (t.equalsIgnoreCase("dataTable"))
         {
         return 1;
         }
      else if (t.equalsIgnoreCase("normal"))
         {
         return 2;
         }
      else if (t.equalsIgnoreCase("shared"))
         {
         return 3;
         }
      else
         {
         return 0;
         }
      }

   /**
    * The argument is compared against bare names such as "DIV0", and unknown names return 6, the
    * same as NA. It must not be null.
    */
   int parseErrorValue(String error)
      {
      if (error.equalsIgnoreCase("NULL"))
         {
         return 0;
         }
      else if (error.equalsIgnoreCase("DIV0"))
         {
         return 1;
         }
      else if (error.equalsIgnoreCase("VALUE"))
         {
         return 2;
         }
      else if (error.equalsIgnoreCase("REF"))
         {
         return 3;
         }
      else if (error.equalsIgnoreCase("NAME"))
         {
         return 4;
         }
      else if (error.equalsIgnoreCase("NUM"))
         {
         return 5;
         }
      else if (error.equalsIgnoreCase("NA"))
         {
         return 6;
         }
      else
         {
         return 6;
         }
      }

   /**
    * The argument must not be null. Unknown types return 3, the same as "n", so such cells are
    * treated as numeric.
    */
   int parseCellType(String ct)
      {
      if (ct.equalsIgnoreCase("b"))
         {
         return 0;
         }
      else if (ct.equalsIgnoreCase("e"))
         {
         return 1;
         }
      else if (ct.equalsIgnoreCase("inlineStr"))
         {
         return 2;
         }
      else if (ct.equalsIgnoreCase("n"))
         {
         return 3;
         }
      else if (ct.equalsIgnoreCase("s"))
         {
         return 4;
         }
      else if (ct.equalsIgnoreCase("str"))
         {
         return 5;
         }
      else
         {
         return 3;
         }
      }

   // 91..180 stand for angles below the horizontal, 255 for vertical text
   private int convertRotation(int rotation)
      {
      if (rotation > 90)
         {
         if (rotation > 180)
            {
            if (rotation == 255)
               {
               // 255 is passed on as 91, one past the largest upward angle, so it cannot collide
               // with a real angle. Any other value above 180 falls back to 0.
               return 91;
               }
            else
               {
               return 0;
               }
            }
         else
            {
            // Values 91..180 become negative angles. For example, 135 gives 90 - 135 = -45 and 180
            // gives -90. The result therefore fits the short cast made by the caller.
            return 90 - rotation;
            }
         }
      else
         {
         return rotation;
         }
      }

   }
