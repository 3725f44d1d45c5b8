package formula;

import app.sheet.CellRange2;
import app.sheet.CellRangeRef;
import app.sheet.CellRegion;
import app.sheet.DefinedName;
import app.sheet.FormulaException;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.TokenIterator;
import app.sheet.Workbook;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.CollationElement;
import sheet.core.CollationKey;
import sheet.core.CollationTable;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.StringParser;

class FormulaParser extends TokenParseState {
   int formulaFlags;
   boolean addFlag;
   boolean advanceFlag;
   boolean appendFlag;
   boolean areaAsFormula;
   boolean atEndFlag;
   boolean absoluteRefs;
   boolean dateLiterals;
   short prevClass;
   boolean specialArg;
   int sheetIdx1;
   int sheetIdx2;
   short tokenType;
   int nesting;
   OperatorToken operatorToken;
   FormulaFunction2 currentFunc;
   short eBadFormula;
   ExternalSheetRef externalRef;
   short formatIndex;
   boolean formatFound;
   DefinedName definedName;
   DefinedNameRef nameRef;
   NamedRef namedRefTarget;
   CellRange2 currentArea;
   StringParser scanner;
   CollationTable collation;
   MutableText textBuf;
   CellValue cellValue;
   CellRangeRef rangeRef;
   FormulaEngine engine;
   TokenList tokens;
   NumberFormatSettings localeSettings;
   FunctionLists funcLists;
   CollationElement argSeparator;
   CollationElement arrayColSep;
   CollationElement arrayRowSep;
   char[] listSepChars;
   int resultClass;
   int argState;
   boolean pendingFlag;
   boolean extendedLocale;
   TokenIterator nextTokenHandler;
   FormulaParser parentParser;

   FormulaParser(FormulaEngine engine) {
      this.engine = engine;
      this.currentArea = new CellRange2();
      this.scanner = new StringParser(this.engine.m_group);
      this.collation = this.scanner.m_wt;
      this.textBuf = new MutableText();
      this.cellValue = new CellValue();
      this.rangeRef = new CellRangeRef();
   }

   void throwError(short errorCode) throws FormulaException {
      if (this.eBadFormula == 0) {
         this.eBadFormula = errorCode;
      }

      throw new FormulaException(FormulaException.eBadFormula);
   }

   void pushToken(OperatorToken op) {
      this.tokens.addOperator(op, this.extraFlags());
   }

   FormulaRef parseFormula(StringParser source, int flags, short[] formatOut, NumberFormatSettings settings) throws FormulaException {
      if (flags == -12288) {
         flags = -flags;
         this.extendedLocale = true;
      } else {
         this.extendedLocale = false;
      }

      this.formulaFlags = flags;
      this.tokens = this.engine._getFormulaBuilder();

      try {
         this.formatIndex = -1;
         this.formatFound = false;
         this.addFlag = (flags & 16384) != 0;
         this.tokens.startTokens(this.addFlag);
         this.eBadFormula = 0;
         this.scanner.copy(source);
         this.appendFlag = (flags & 8192) != 0;
         this.areaAsFormula = (flags & 1048576) != 0;
         this.absoluteRefs = (flags & 2097152) != 0;
         this.atEndFlag = (flags & 65536) != 0;
         this.prevClass = (short)(this.appendFlag ? 64 : 32);
         this.advanceFlag = (flags & 4096) != 0;
         this.specialArg = false;
         this.dateLiterals = (flags & 262144) != 0;
         this.pendingFlag = !this.appendFlag;
         this.argState = 0;
         if (!this.appendFlag) {
            this.argState = 1;
         }

         this.localeSettings = settings;
         if (!LocaleUtils.isAnyInternalLocale(this.localeSettings.m_lcidFormat)) {
            this.argSeparator = this.localeSettings.m_ctListSeparator;
            this.listSepChars = this.localeSettings.m_listSepAsArray;
            this.arrayColSep = this.localeSettings.m_ctArrayColSeparator;
            this.arrayRowSep = this.localeSettings.m_ctArrayRowSeparator;
         } else {
            this.argSeparator = this.arrayColSep = new CollationElement(this.engine.m_group, settings.m_lcidUI, ',');
            this.arrayRowSep = new CollationElement(this.engine.m_group, settings.m_lcidUI, ';');
            this.listSepChars = new char[1];
            this.listSepChars[0] = ',';
         }

         this.funcLists = FunctionLists.getFuncLists(this.engine.m_group, settings.m_lcidUI);
         this.nesting = 0;
         if (this.scanToken((short)0)) {
            this.popOperators(9);
            if (this.tokenType == 16393) {
               if ((flags & '耀') != 0) {
                  this.tokens.applyExtraOption();
               }

               return this.finishFormula();
            }
         }
      } finally {
         if (this.tokens != null) {
            this.engine.release(this.tokens);
         }

         this.tokens = null;
         if (formatOut != null) {
            formatOut[0] = this.formatIndex;
         }

      }

      throw new FormulaException(FormulaException.eBadFormula);
   }

   private FormulaRef finishFormula() throws FormulaException {
      FormulaRef formula = this.tokens.finishTokens();
      if ((this.formulaFlags & 2047) == 0) {
         return formula;
      } else {
         asIs: {
            if (formula.m_firstToken.isNameToken() && (this.formulaFlags & 2048) == 0) {
               Token name = formula.m_firstToken.m_next;

               while(true) {
                  if (name == null) {
                     Operand operand = (Operand)this.engine.evaluate(formula, this.workbook, this.getRow(), this.getCol(), false);
                     if (operand.isCell()) {
                        if ((this.formulaFlags & 7) != 0) {
                           return formula;
                        }
                        break asIs;
                     }

                     if (!operand.isArea() && !operand.isArea3d()) {
                        if (operand.isRegion() && (this.formulaFlags & 4) != 0) {
                           return formula;
                        }
                        break asIs;
                     }

                     if ((this.formulaFlags & 6) != 0) {
                        return formula;
                     }
                     break asIs;
                  }

                  if (!name.isNameToken()) {
                     break asIs;
                  }

                  Token separator = name.m_next;
                  if (separator == null || separator.m_eToken != 16) {
                     break asIs;
                  }

                  name = separator.m_next;
               }
            }

            if (formula.m_firstToken.m_next == null && formula.m_firstToken.isReference()) {
               if (formula.m_firstToken.isRefToken()) {
                  if ((this.formulaFlags & 7) != 0) {
                     return formula;
                  }
               } else if (formula.m_firstToken.isAreaToken()) {
                  if ((this.formulaFlags & 6) != 0) {
                     return formula;
                  }
               } else if (formula.m_firstToken.getBaseToken() == 32) {
                  if ((this.formulaFlags & 16) != 0) {
                     return formula;
                  }
               } else if (formula.isConstant() && (this.formulaFlags & 8) != 0) {
                  return formula;
               }
            } else if (formula.m_firstToken.isReference() && (this.formulaFlags & 4) != 0) {
               Token ref = formula.m_firstToken.m_next;

               while(true) {
                  if (ref == null) {
                     return formula;
                  }

                  if (!ref.isReference()) {
                     break;
                  }

                  Token next = ref.m_next;
                  if (next == null || !next.isReference()) {
                     break;
                  }

                  ref = next.m_next;
               }
            }
         }

         this.engine.release(this.tokens);
         this.tokens = null;
         Operand operand = (Operand)this.engine.evaluate(formula, this.workbook, this.getRow(), this.getCol(), false);
         if (operand.isCell()) {
            if ((this.formulaFlags & 7) != 0) {
               operand.getArea(this.currentArea);
               return (FormulaRef)this.engine.areaToFormula(operand.getSheet(), this.context, this.currentArea);
            }
         } else if (!operand.isArea() && !operand.isArea3d()) {
            if (operand.isRegion() && (this.formulaFlags & 4) != 0) {
               CellRegion region = operand.getRegion();
               return (FormulaRef)this.engine.regionToFormula(operand.getSheet(), this.context, region);
            }
         } else if ((this.formulaFlags & 6) != 0) {
            operand.getArea(this.currentArea);
            return (FormulaRef)this.engine.areaToFormula(operand.getSheet(), this.context, this.currentArea);
         }

         throw new FormulaException(StringException.eGeneric);
      }
   }

   void checkNotClosing() throws FormulaException {
      this.scanToken((short)0);
      if (this.tokenType == 16386 || this.tokenType == 16387) {
         this.throwError((short)1);
      }

   }

   void popOperators(int level) throws FormulaException {
      if (this.tokenType == 16388 && level == this.operatorToken.precedence && this.operatorToken.unary) {
         OperatorToken op = this.operatorToken;
         this.checkNotClosing();
         this.popOperators(level);
         this.pushToken(op);
         this.resultClass = op.refOperator ? 32 : 64;
      } else {
         if (level > 0) {
            this.popOperators(level - 1);
         } else {
            int savedState = this.argState;
            this.argState = savedState != 0 ? 2 : 0;
            this.handleClip();
            this.argState = savedState;
         }

         while(this.tokenType == 16388 && level == this.operatorToken.precedence) {
            OperatorToken op = this.operatorToken;
            if (op.postfix) {
               this.pushToken(op);
               this.resultClass = op.refOperator ? 32 : 64;
               this.scanToken((short)1);
            } else {
               int savedState = this.argState;
               this.argState = savedState != 0 ? 2 : 0;
               this.checkNotClosing();
               if (level > 0) {
                  this.popOperators(level - 1);
               } else {
                  this.handleClip();
               }

               this.argState = savedState;
               this.pushToken(op);
               this.resultClass = op.refOperator ? 32 : 64;
            }
         }
      }

   }

   int extraFlags() {
      return 0;
   }

   void applyCellFormat(Sheet sheet) {
      if (sheet != null && !this.formatFound) {
         int row = this.rangeRef.isRow1Relative() ? this.getRow() + this.currentArea.getRow1() & 1073741823 : this.currentArea.getRow1();
         int col = this.rangeRef.isCol1Relative() ? this.getCol() + this.currentArea.getCol1() & '翿' : this.currentArea.getCol1();
         SheetCell cell = sheet.getCell(row, col);
         if (cell != null) {
            NumberFormatSpec format = cell.getValueFormat();
            this.formatIndex = (short)sheet.m_book.findValueFormat(format);
            this.formatFound = this.formatIndex >= 0;
         }
      }

   }

   void resolveFormatIndex() {
      if (this.currentFunc != null && this.formatIndex < 0) {
         this.formatIndex = this.currentFunc.helpId;
         switch(this.formatIndex) {
         case 18:
            this.formatIndex = this.context.getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(false);
            break;
         case 19:
            this.formatIndex = this.context.getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(true);
            break;
         default:
            break;
         }
      }

   }

   void handleClip() throws FormulaException {
      boolean scanNext = true;
      tokenSwitch:
      switch(this.tokenType >= 16385 ? this.tokenType : toReferenceType(this.tokenType)) {
      case 23:
      case 28:
      case 29:
      case 31:
         this.tokens.putTokenValue(this.cellValue, this.extraFlags());
         this.resultClass = 64;
         break;
      case 33:
      case 34:
         this.resolveFormatIndex();
         this.parseFunctionArgs();
         break;
      case 35:
         this.pushNameToken(false);
         this.resultClass = 32;
         break;
      case 36:
         this.tokens.addRef(this.currentArea.getRow1(), this.currentArea.getCol1(), !this.absoluteRefs && this.rangeRef.isRow1Relative(), !this.absoluteRefs && this.rangeRef.isCol1Relative(), this.tokenType, this.extraFlags());
         this.resultClass = 32;
         this.applyCellFormat(this.workbook);
         break;
      case 37:
         this.tokens.addArea(this.currentArea.getRow1(), this.currentArea.getCol1(), this.currentArea.getRow2(), this.currentArea.getCol2(), !this.absoluteRefs && this.rangeRef.isRow1Relative(), !this.absoluteRefs && this.rangeRef.isCol1Relative(), !this.absoluteRefs && this.rangeRef.isRow2Relative(), !this.absoluteRefs && this.rangeRef.isCol2Relative(), this.tokenType, this.extraFlags());
         this.resultClass = 32;
         this.applyCellFormat(this.workbook);
         break;
      case 57:
         this.pushNameToken(true);
         this.resultClass = 32;
         break;
      case 58:
      case 60:
         this.tokens.addRef3d(this.externalRef, this.currentArea.getRow1(), this.currentArea.getCol1(), !this.absoluteRefs && this.rangeRef.isRow1Relative(), !this.absoluteRefs && this.rangeRef.isCol1Relative(), this.tokenType, this.extraFlags());
         this.resultClass = 32;
         if (this.externalRef.workbook.book != null && this.sheetIdx1 >= 0 && this.sheetIdx1 < this.externalRef.workbook.book.getSheetCount()) {
            this.applyCellFormat(this.externalRef.workbook.book.getSheetImpl(this.sheetIdx1));
         }
         break;
      case 59:
         this.tokens.addArea3d(this.externalRef, this.currentArea.getRow1(), this.currentArea.getCol1(), this.currentArea.getRow2(), this.currentArea.getCol2(), !this.absoluteRefs && this.rangeRef.isRow1Relative(), !this.absoluteRefs && this.rangeRef.isCol1Relative(), !this.absoluteRefs && this.rangeRef.isRow2Relative(), !this.absoluteRefs && this.rangeRef.isCol2Relative(), this.tokenType, this.extraFlags());
         this.resultClass = 32;
         this.resultClass = 32;
         if (this.externalRef.workbook.book != null && this.sheetIdx1 >= 0 && this.sheetIdx1 < this.externalRef.workbook.book.getSheetCount()) {
            this.applyCellFormat(this.externalRef.workbook.book.getSheetImpl(this.sheetIdx1));
         }
         break;
      case 2176:
         this.tokens.addIndexedToken(this.tokenType, this.nextTokenHandler.getCurrentIndex(), this.extraFlags());
         this.resultClass = 64;
         break;
      case 2464:
         this.tokens.addNamedRefToken(this.namedRefTarget, this.tokenType, this.extraFlags());
         this.resultClass = 32;
         break;
      case 2688:
         this.resultClass = 64;
         break;
      case 16385: {
         int savedNesting = this.nesting;
         this.nesting = 0;
         this.scanToken((short)0);
         if (this.tokenType == 16386) {
            this.throwError((short)1);
         }

         this.popOperators(9);
         if (this.tokenType != 16386) {
            this.throwError((short)2);
         }

         this.tokens.addParentheses();
         this.nesting = savedNesting;
         break;
      }
      case 16386:
      case 16387:
         scanNext = false;
         break;
      case 16392: {
         if (this.nextTokenHandler != null) {
            this.throwError((short)18);
         }

         int row = 0;
         int rowLength = 0;
         int col = 0;
         CellGrid grid = new CellGrid();

         // array constant: literals separated by column and row separators up to the closing brace
         while(true) {
            this.scanToken((short)0);
            // a minus before a number gives the negative number
            if (this.tokenType == 16388 && this.operatorToken.m_eOpToken == 19) {
               this.scanToken((short)0);
               if (this.tokenType != 31) {
                  this.throwError((short)1);
               }

               this.cellValue.setValue(-this.scanner.m_nDouble);
            }

            switch(this.tokenType) {
            case 23:
            case 28:
            case 29:
            case 31:
               if (row >= grid.getRowCount() || col >= grid.getColCount()) {
                  grid.setSize(row + 1, col + 1);
               }

               grid.getValue(row, col).copy(this.cellValue);
               ++col;
               this.scanner.clipWhiteSpace();
               short separator = this.scanner.getNextWeight();
               if (separator != this.arrayColSep.m_nWeight) {
                  if (separator != this.arrayRowSep.m_nWeight && separator != 125) {
                     this.throwError((short)1);
                     continue;
                  }

                  if (row++ == 0) {
                     rowLength = col;
                  } else if (col != rowLength) {
                     this.throwError((short)1);
                  }

                  if (separator == 125) {
                     this.tokens.addArray(grid, true, this.adjustTokenClass(this.currentFunc, (short)64), this.extraFlags());
                     this.resultClass = 96;
                     break tokenSwitch;
                  }

                  col = 0;
               }
               continue;
            default:
               this.throwError((short)1);
               return;
            }
         }
      }
      default:
         this.throwError((short)1);
      }

      if (scanNext) {
         this.scanToken((short)1);
      }

   }

   void pushNameToken(boolean external) {
      if (!external) {
         this.tokens.addToken(new NameToken(this.definedName, this.tokenType, this.extraFlags()), 1);
      } else {
         this.tokens.addToken(new ExternalNameToken(this.externalRef.workbook, this.definedName, this.nameRef, this.tokenType, this.extraFlags()), 1);
      }

   }

   boolean isSpecialFunc(DefinedName name) {
      String text = name.getName();
      return text.equalsIgnoreCase("AverageIF") || text.equalsIgnoreCase("AVERAGEIFS") || text.equalsIgnoreCase("IFERROR") || text.equalsIgnoreCase("COUNTIFS") || text.equalsIgnoreCase("sumifs");
   }

   void parseFunctionArgs() throws FormulaException {
      FormulaFunction2 func = this.currentFunc;
      boolean isAddin = func.m_eFuncNum == 255;
      boolean refArgs = func.m_eFuncNum == 255 && this.definedName != null && this.definedName.getName() != null && this.isSpecialFunc(this.definedName);
      short funcNum = func.m_eFuncNum;
      short savedType = this.tokenType;
      int argCount = 0;
      ++this.nesting;
      short savedPrevClass = this.prevClass;
      if (this.nextTokenHandler != null && func.isVolatile) {
         this.throwError((short)18);
      }

      if (!this.scanToken((short)0) || this.tokenType != 16385) {
         this.throwError((short)3);
      }

      while(true) {
         if (refArgs) {
            this.prevClass = 32;
         } else {
            this.prevClass = func.getArgType(argCount + 1);
         }

         this.specialArg = func.getSpecial(argCount + 1);
         int savedState = this.argState;
         if (func.getAggregate(argCount + 1)) {
            this.argState = 1;
         } else if (this.argState == 1) {
            this.argState = 2;
         }

         boolean savedPending = this.pendingFlag;
         this.pendingFlag = !this.appendFlag || this.addFlag && (this.pendingFlag || func.getAggregate(argCount + 1));
         if (func.refMode == 2) {
            this.argState = 0;
            this.pendingFlag = false;
         }

         if (!this.scanToken((short)0)) {
            break;
         }

         if (this.tokenType == 16386) {
            if (argCount != 0) {
               ++argCount;
               this.tokens.addSimpleToken((short)22, this.extraFlags(), 1);
            }

            if (!isAddin && argCount < func.m_nMinArgs) {
               break;
            }
         } else {
            if (!isAddin && argCount == func.maxArgs) {
               this.throwError((short)2);
            }

            if (this.tokenType == 16387 && (isAddin || argCount + 1 < func.maxArgs)) {
               this.tokens.addSimpleToken((short)22, this.extraFlags(), 1);
            } else {
               this.popOperators(9);
            }

            ++argCount;
            if (func.getNeedsReference(argCount) && this.resultClass != 32) {
               this.throwError((short)1);
            }
         }

         this.pendingFlag = savedPending;
         this.argState = savedState;
         if (funcNum == 1 || funcNum == 100) {
            if (argCount != 1) {
               this.tokens.endConditionalArg();
            } else if (funcNum == 1) {
               this.tokens.endIfCondition();
            } else {
               this.tokens.endChooseIndex();
            }
         }

         if (this.tokenType != 16387) {
            break;
         }

         if (!isAddin && argCount == func.maxArgs) {
            this.throwError((short)2);
         }
      }

      if (!isAddin) {
         if (argCount < func.m_nMinArgs) {
            this.throwError((short)7);
         } else if (argCount > func.maxArgs) {
            this.throwError((short)2);
         }
      }

      if (this.tokenType != 16386) {
         this.throwError((short)2);
      }

      if (!isAddin && func.m_nMinArgs == func.maxArgs) {
         this.tokens.addFunction(funcNum, savedType, this.extraFlags());
         this.resultClass = func.getReturnType();
      } else {
         if (isAddin) {
            ++argCount;
         }

         this.tokens.addFunctionVar(funcNum, argCount, savedType, this.extraFlags());
         this.resultClass = func.getReturnType();
      }

      this.prevClass = savedPrevClass;
      this.specialArg = false;
      --this.nesting;
      this.currentFunc = func;
   }

   boolean scanToken(short mode) throws FormulaException {
      FormulaFunction2 savedFunc = this.currentFunc;
      int start = this.scanner.m_nNext;
      boolean spaceBefore = mode == 1 && this.scanner.clipChar((short)32);
      this.scanner.clipWhiteSpace();
      boolean found = true;
      short nextWeight = this.scanner.getNextWeightWithoutAdvance();
      scan: {
         // a whole-row reference such as 1:1 is read before the number it starts with
         if (mode == 0 && this.collation.isDigit(nextWeight) && this.nextTokenHandler == null && this.parseRefArea(false)) {
            break scan;
         }

         if (mode == 0 && this.scanner.clipDouble(this.localeSettings.m_ctDecimalSeparator)) {
            this.cellValue.setValue(this.scanner.m_nDouble);
            this.tokenType = 31;
         } else if (nextWeight == this.argSeparator.m_nWeight && this.nesting != 0) {
            this.tokenType = 16387;
            this.scanner.advance();
         } else if (nextWeight == 123) {
            this.tokenType = 16392;
            this.scanner.advance();
         } else if (nextWeight == 40) {
            if (spaceBefore) {
               this.tokenType = 16388;
               this.operatorToken = OperatorToken.getOp((short)15);
               this.scanner.m_nNext = start + 1;
            } else {
               this.tokenType = 16385;
               this.scanner.advance();
            }
         } else if (nextWeight == 41) {
            this.tokenType = 16386;
            this.scanner.advance();
         } else if (nextWeight == 34) {
            this.scanner.advance();
            MutableText text = this.cellValue.makeEmptyText(0);

            while(true) {
               nextWeight = this.scanner.getNextWeight();
               if (nextWeight == 0) {
                  if (!this.extendedLocale) {
                     this.scanner.m_nNext = start;
                     this.throwError((short)5);
                  }
               } else if (nextWeight == 34) {
                  if (this.scanner.getNextWeightWithoutAdvance() != 34) {
                     this.tokenType = 23;
                     break;
                  }

                  this.scanner.advance();
               } else if (text.m_nLength > 255) {
                  this.scanner.m_nNext = start;
                  this.throwError((short)6);
               }

               text.append(this.scanner.getCharFromOffset(-1));
            }
         } else {
            if (this.dateLiterals && nextWeight == 35) {
               int hashPos = this.scanner.m_nNext++;
               if (this.scanner.clipChar((short)35) && this.scanner.clipBase32EncodedDouble()) {
                  this.cellValue.setValue(this.scanner.m_nDouble);
                  this.tokenType = 31;
                  break scan;
               }

               this.scanner.m_nNext = hashPos;
            }

            if (nextWeight == 0) {
               this.tokenType = 16393;
               found = false;
            } else if (this.collation.isLetter(nextWeight) || !this.matchOperator(mode)) {
               if (mode == 0) {
                  if (this.matchBuiltInName() || this.nextTokenHandler == null && this.parseSheetPrefix() || this.nextTokenHandler == null && this.parseRefArea(false) || this.nextTokenHandler == null && this.parseNameRef(this.context, null)) {
                     break scan;
                  }

                  if (this.nextTokenHandler != null && this.nextTokenHandler.getNextIndexToken(this.scanner)) {
                     this.tokenType = this.nextTokenHandler.getCurrentTokenID();
                     break scan;
                  }

                  if (this.cellValue.getErrorToken(this.scanner)) {
                     this.tokenType = 28;
                     break scan;
                  }
               } else if (spaceBefore) {
                  this.tokenType = 16388;
                  this.operatorToken = OperatorToken.getOp((short)15);
                  this.scanner.m_nNext = start + 1;
                  break scan;
               }

               this.scanner.m_nNext = start;
               this.throwError((short)1);
               this.tokenType = 16393;
               found = false;
            }
         }
      }

      this.tokenType = this.adjustTokenClass(savedFunc, this.tokenType);
      return found;
   }

   short adjustTokenClass(FormulaFunction2 func, short type) {
      if ((type & 96) == 64) {
         boolean isFunc = type == 65 || type == 66;
         if (this.appendFlag && !this.addFlag) {
            if (this.prevClass == 96 && (!isFunc || this.currentFunc.returnType == 96)) {
               type += 32;
            } else if (this.prevClass == 32 && (!isFunc || this.currentFunc.returnType == 32)) {
               type -= 32;
               if (type == 32) {
                  type = (short)(this.argState == 0 ? 64 : 96);
               }
            } else if (this.prevClass == 64 && !isFunc && this.argState == 2) {
               type += 32;
            } else if (type == 64 && !isFunc && this.argState != 0) {
               type = 96;
            }
         } else if (isFunc && this.currentFunc.refMode != 2 && (this.pendingFlag || this.prevClass == 96 && (this.currentFunc.returnType == 96 || this.currentFunc.returnType == 79)) || !isFunc && (this.argState == 2 || this.prevClass == 96 || type == 64 && this.argState == 1 || this.specialArg)) {
            type += 32;
         } else if (this.prevClass == 32 && (!isFunc || isFunc && this.currentFunc.refMode == 2) && (this.argState == 0 && type != 64 || this.argState == 1)) {
            type -= 32;
         }
      }

      return type;
   }

   boolean matchOperator(short mode) {
      this.operatorToken = OperatorToken.operatorList;
      while(this.operatorToken != null) {
         char[] symbol = this.operatorToken.m_eOpToken != 16 ? this.operatorToken.symbol : this.listSepChars;
         int matched = 0;

         while(true) {
            if (matched == symbol.length) {
               if (mode != 0 ? !this.operatorToken.unary : this.operatorToken.unary) {
                  this.scanner.skip(matched);
                  this.tokenType = 16388;
                  return true;
               }
            } else if (this.collation.getParseWeight(symbol[matched]) == this.scanner.getWeightFromOffset(matched)) {
               ++matched;
               continue;
            }

            this.operatorToken = this.operatorToken.nextOp;
            break;
         }
      }

      return false;
   }

   boolean matchFunctionName(FormulaFunction2 func, CollationKey key) {
      int offset = 1;

      boolean followedByWordChar;
      while(true) {
         short weight = this.scanner.getWeightFromOffset(offset);
         if (offset == key.m_weights.length) {
            followedByWordChar = this.collation.isLetterOrDigit(weight);

            while(this.scanner.isWhiteSpaceAtOffset(offset)) {
               ++offset;
            }

            if (this.scanner.getWeightFromOffset(offset) == 40) {
               this.currentFunc = func;
               this.tokenType = (short)(func.isLocalized ? 66 : 65);
               this.scanner.skip(offset);
               return true;
            }

            if (!followedByWordChar) {
               if (func.m_eFuncNum == 34) {
                  this.cellValue.setValue(true);
                  this.tokenType = 29;
                  this.scanner.skip(offset);
                  return true;
               }

               if (func.m_eFuncNum == 35) {
                  this.cellValue.setValue(false);
                  this.tokenType = 29;
                  this.scanner.skip(offset);
                  return true;
               }
            }

            return false;
         }

         if (key.m_weights[offset] != weight) {
            return false;
         }

         ++offset;
      }
   }

   boolean matchBuiltInName() {
      short nextWeight = this.scanner.getNextWeightWithoutAdvance();
      CollationKey[] names = this.funcLists.m_builtInNames;
      FormulaFunction2[] funcs = this.funcLists.m_builtInFuncs;

      for(int i = 0; i < names.length; ++i) {
         if (nextWeight <= names[i].m_weights[0]) {
            for(; i < names.length; ++i) {
               if (nextWeight != names[i].m_weights[0]) {
                  return false;
               }

               if (this.matchFunctionName(funcs[i], names[i])) {
                  return true;
               }
            }

            return false;
         }
      }

      return false;
   }

   private SupSheet findSupSheet(SupBook book, StringParser parser) {
      for(int i = 0; i < book.getSupSheetCount(); ++i) {
         SupSheet supSheet = book.getSupSheet(i);
         int start = parser.m_nNext;
         if (supSheet != null) {
            if (parser.clipToken(supSheet.sheetName)) {
               switch(parser.getNextCharWithoutAdvance()) {
               case '\u0000':
               case ':':
                  return supSheet;
               default:
                  parser.m_nNext = start;
               }
            }
         }
      }

      return null;
   }

   private SupBook findSupBookByName(String name) {
      SupBook book = this.engine.findSupBook(name);
      if (book != null) {
         return book;
      } else {
         StringParser parser = this.engine.m_group.getStringParser(name);
         if (!parser.clipInt()) {
            this.engine.m_group.release(parser);
            return null;
         } else if (parser.m_nInt == 0) {
            SupBook selfBook = this.engine.getOrAddSupBook(this.context, false, null, this.context);
            this.engine.m_group.release(parser);
            return selfBook;
         } else {
            SupBook indexedBook = this.engine.findSupBook(parser.m_nInt);
            if (indexedBook != null) {
               this.engine.m_group.release(parser);
               return indexedBook;
            } else {
               this.engine.m_group.release(parser);
               return this.engine.getOrAddSupBook(null, false, name, this.context);
            }
         }
      }
   }

   private SupBook supBookFor(Workbook workbook) {
      SupBook book = this.engine.findSupBookFor(workbook);
      if (book == null) {
         book = this.engine.getOrAddSupBook(workbook, false, null, this.context);

         for(int i = 0; i < workbook.getSheetCount(); ++i) {
            book.getSheetIndexOrAdd(workbook.getSheet(i).getName());
         }

         this.engine.checkSupBooks();
      }

      // the book a formula is entered in is recorded with the book it refers to, so that the two recalculate together
      if (book.addBook(this.context)) {
         this.engine.invalidateSupBooks();
      }

      return book;
   }

   private SupBook parseExternalRef(StringParser parser) {
      SupBook book = null;
      int start = parser.m_nNext;
      boolean unresolvedBook = false;
      String bookName = null;
      int openPos = parser.findChar((short)91);
      if (openPos >= 0) {
         parser.getString(0, openPos);
         int closePos = parser.findChar((short)93);
         if (closePos < 0) {
            return null;
         }

         int nameStart = openPos + 1;
         bookName = parser.getString(nameStart, closePos - nameStart);
         Workbook workbook = this.engine.workbooks.findBook(bookName);
         if (workbook != null) {
            book = this.supBookFor(workbook);
         }

         if (book == null) {
            book = this.findSupBookByName(bookName);
            if (book == null) {
               return null;
            }

            unresolvedBook = true;
         }

         parser.m_nNext = closePos + 1;
      } else {
         book = this.supBookFor(this.context);
      }

      // A book known only by this book's name, as a file's link to one copied from another unnamed
      // book, goes before this book; an open book of that name without the sheet leaves the name to it too.
      boolean self = bookName != null && book.book == this.context;
      SupSheet firstSheet = self ? null : this.findSupSheet(book, parser);
      for (int i = 0; firstSheet == null && bookName != null && i < this.engine.getSupBookCount(); ++i) {
         SupBook linked = this.engine.getSupBook(i);
         if (linked.book == null && !linked.addin && bookName.equalsIgnoreCase(linked.getName()) &&
               (firstSheet = this.findSupSheet(linked, parser)) != null) {
            book = linked;
         }
      }
      if (firstSheet == null && self) {
         firstSheet = this.findSupSheet(book, parser);
      }
      if (firstSheet == null) {
         if (unresolvedBook) {
            this.sheetIdx2 = -1;
            this.sheetIdx1 = -1;
            return book;
         }

         Workbook namedBook;
         if (parser.m_nNext == start && (namedBook = this.engine.workbooks.findBook(parser)) != null) {
            this.sheetIdx2 = -2;
            this.sheetIdx1 = -2;
            return this.supBookFor(namedBook);
         }

         return null;
      }

      SupSheet lastSheet = firstSheet;
      if (!parser.atEnd()) {
         if (parser.getNextWeightWithoutAdvance() != 58) {
            throw new AssertionError();
         }

         parser.advance();
         lastSheet = this.findSupSheet(book, parser);
         if (lastSheet == null) {
            return null;
         }
      }

      book.supSheets.setNewIndexToIdentity();
      this.sheetIdx1 = firstSheet.getLegacyNewIndex();
      this.sheetIdx2 = lastSheet.getLegacyNewIndex();
      if (this.sheetIdx1 > this.sheetIdx2) {
         int swap = this.sheetIdx1;
         this.sheetIdx1 = this.sheetIdx2;
         this.sheetIdx2 = swap;
      }

      return book;
   }

   boolean parseRefArea(boolean external) {
      boolean found = false;
      if (this.rangeRef.cvtArea(this.scanner, this.currentArea, true)) {
         found = true;
         if (!external && this.areaAsFormula && this.workbook != null) {
            int sheetNumber = this.workbook.getSheetNumber();
            this.externalRef = this.engine.getSheetRefFor(this.context, sheetNumber, sheetNumber, this.context);
            external = true;
         }

         this.tokenType = (short)(external ? 90 : 68);
         if (!this.absoluteRefs) {
            if (this.rangeRef.isRow1Relative()) {
               this.currentArea.setRow1(this.currentArea.getRow1() - this.getRow() & 1073741823);
            }

            if (this.rangeRef.isCol1Relative()) {
               this.currentArea.setCol1(this.currentArea.getCol1() - this.getCol() & '翿');
            }
         }

         if (this.rangeRef.isArea()) {
            this.tokenType = (short)(external ? 91 : 69);
            if (!this.absoluteRefs) {
               if (this.rangeRef.isRow2Relative()) {
                  this.currentArea.setRow2(this.currentArea.getRow2() - this.getRow() & 1073741823);
               }

               if (this.rangeRef.isCol2Relative()) {
                  this.currentArea.setCol2(this.currentArea.getCol2() - this.getCol() & '翿');
               }
            }
         }
      }

      return found;
   }

   boolean parseSheetPrefix() {
      boolean found = false;
      int start = this.scanner.m_nNext;
      boolean quoted = this.scanner.clipChar((short)39);
      this.textBuf.clear();

      while(true) {
         short nextWeight = this.scanner.getNextWeight();
         if (quoted && nextWeight == 39) {
            nextWeight = this.scanner.getNextWeight();
            if (nextWeight == 39) {
               this.textBuf.append('\'');
               continue;
            }

            if (nextWeight != 33) {
               break;
            }

            quoted = false;
         }

         if (!quoted && nextWeight == 33) {
            StringParser parser = this.engine.m_group.getStringParser(this.textBuf);
            SupBook book = this.parseExternalRef(parser);
            this.engine.m_group.release(parser);
            if (book != null) {
               this.externalRef = this.engine.findSheetRef(book, this.sheetIdx1, this.sheetIdx2);
               found = this.parseRefArea(true) || this.parseNameRef(book.book, this.externalRef.workbook);
               if (!found) {
                  found = this.cellValue.getErrorToken(this.scanner);
                  if (found) {
                     this.tokenType = 60;
                  }
               }
            }
            break;
         }

         if (nextWeight == 0) {
            break;
         }

         this.textBuf.append(this.scanner.getCharFromOffset(-1));
      }

      if (!found) {
         this.scanner.m_nNext = start;
      }

      return found;
   }

   private void addNameRef(String name, SupBook book, Sheet sheet) {
      this.nameRef = new DefinedNameRef(this.engine);
      this.nameRef.name = name;
      this.nameRef.sheetIndex = sheet != null ? sheet.getSheetNumber() : -1;
      book.nameChars.add(this.nameRef);
      this.tokenType = 89;
   }

   boolean parseNameRef(Workbook book, SupBook supBook) {
      boolean found = false;
      int length = 0;
      short first = this.scanner.getNextWeightWithoutAdvance();
      if (first == 95 || first == 92 || this.collation.isLetter(first)) {
         short weight;
         do {
            weight = this.scanner.getWeightFromOffset(++length);
         } while((this.collation.isLetterOrDigit(weight) || weight == 95 || weight == 46 || weight == 92 || weight == 63 || this.collation.isCombiningChar(weight)) && length < 255);
      }

      if (length != 0) {
         String name = new String(this.scanner.m_chars, this.scanner.m_nNext, length);
         Sheet sheet = this.workbook;
         if (supBook == null && this.atEndFlag) {
            this.sheetIdx2 = this.sheetIdx1 = this.workbook.getSheetNumber();
            this.externalRef = this.engine.getSheetRefFor(book, this.sheetIdx1, this.sheetIdx2, this.context);
            supBook = this.externalRef.workbook;
         }

         if (supBook != null) {
            if (supBook.book != null && this.sheetIdx1 >= 0 && this.sheetIdx1 == this.sheetIdx2) {
               sheet = supBook.book.getSheetImpl(this.sheetIdx1);
            } else {
               sheet = null;
            }
         }

         if (book == null) {
            if (!this.advanceFlag) {
               throw new AssertionError();
            }

            this.addNameRef(name, supBook, sheet);
            if (supBook.book == null && this.sheetIdx1 >= 0 && this.sheetIdx1 == this.sheetIdx2) {
               this.nameRef.sheetIndex = this.sheetIdx1;
            }
            this.scanner.skip(length);
            this.scanner.clipWhiteSpace();
            found = true;
         } else {
            this.definedName = book.findBestDefinedName(name, sheet);
            if (this.definedName == null && this.advanceFlag) {
               try {
                  book.setDefinedName(null, null, 0, 0, name, null, book.getGroup().getBasicLocaleInfo(536870912));
                  this.definedName = book.findBestDefinedName(name, sheet);
               } catch (SheetException ignored) {
               }
            }

            if (this.definedName != null) {
               this.scanner.skip(length);
               if (supBook == null) {
                  this.tokenType = 67;
               } else {
                  DefinedName foundName = this.definedName;
                  if (supBook.book == this.context) {
                     this.nameRef = null;
                  } else {
                     this.nameRef = supBook.getSupNameOrAdd(book.getGroup(), name, sheet != null ? sheet.getSheetNumber() : -1);
                     this.definedName = null;
                  }

                  if (foundName.m_sheet == null && (this.externalRef.firstSheet != -2 || this.externalRef.lastSheet != -2)) {
                     this.externalRef = this.engine.getSheetRefFor(supBook.book, -2, -2, this.context);
                  }

                  this.tokenType = 89;
               }

               found = true;
               if (this.scanner.getNextWeightWithoutAdvance() == 40) {
                  if (supBook != null) {
                     this.currentFunc = FormulaFunction2.m_funcs[255];
                     this.pushNameToken(true);
                  } else {
                     this.currentFunc = FormulaFunction2.getAddin(this.funcLists, name, this.engine.m_group);
                     if (this.currentFunc == null) {
                        this.currentFunc = FormulaFunction2.m_funcs[255];
                        this.pushNameToken(false);
                     } else {
                        this.tokenType = 57;
                        this.externalRef = this.engine.findSheetRef(this.engine.getOrAddSupBook(null, true, "", this.context), -2, -2);
                        this.nameRef = this.externalRef.workbook.getSupNameOrAdd(book.getGroup(), name, -1);
                        this.definedName = null;
                        this.pushNameToken(true);
                     }
                  }

                  this.tokenType = 34;
               }
            } else if (supBook == null) {
               this.scanner.skip(length);
               this.scanner.clipWhiteSpace();
               if (this.scanner.getNextWeightWithoutAdvance() == 40) {
                  this.currentFunc = FormulaFunction2.getAddin(this.funcLists, name, this.engine.m_group);
                  if (this.currentFunc != null) {
                     this.tokenType = 57;
                     this.externalRef = this.engine.findSheetRef(this.engine.getOrAddSupBook(null, true, "", this.context), -2, -2);
                     this.nameRef = this.externalRef.workbook.getSupNameOrAdd(book.getGroup(), name, -1);
                     this.definedName = null;
                     this.pushNameToken(true);
                     found = true;
                     this.tokenType = 34;
                  }
               }
            }
         }
      }

      return found;
   }
}
