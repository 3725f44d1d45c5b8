package formula;

import app.richtext.RichText;

import app.sheet.BiffWorkbookReader;
import app.sheet.BiffWorkbookWriter;
import app.sheet.ConsolidationRange;
import app.sheet.DefinedName;
import app.sheet.ExternalBookInfo;
import app.sheet.ExternalReferenceReader;
import app.sheet.FormulaSerializer;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.Workbook;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.CopyableList;
import sheet.core.RecordException;
import sheet.core.FileException;
import sheet.core.ResettableCopyable;
import sheet.core.StringParser;
import sheet.core.MutableText;
import sheet.core.ValueComparable;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

class FormulaStreamHandler extends RecordBuffer
   implements ExternalReferenceReader, FormulaSerializer {

   FormulaEngine formulaEngine;
   Workbook workbook;
   TokenList tokens;
   FunctionLists functionLists;
   CellValue cellValue;
   CopyableList supBooks;
   CopyableList externSheets;
   CopyableList externBookInfos;
   int externSheetCount;

   Sheet currentSheet;
   ExternalSheetRef currentSheetRef;
   ExternalBookInfo currentBookInfo;
   CopyableList nameRefs;
   byte[] formulaBuffer;
   int postfixSize;
   int totalSize;
   int dataLimit;
   int sharedCount;
   int endPos;
   Token emptyToken;
   public FormulaRef[] m_formulas;
   SupBook supBook;
   SupBook ownSupBook;

   @Override
   public ResettableCopyable newInstance(CopyContext cc) {
	   throw new UnsupportedOperationException();
   }

   @Override
   public void copy(ValueComparable source, CopyContext cc) {
	   throw new UnsupportedOperationException();
   }


   static CellValue errorCell;
   public final int getAttributes() {
      return 0;
   }

   public ResolvableFormula getFormulaFromIndex(int index, int type) {
      FormulaRef formula = m_formulas[index];
      if ((type & 0x8000) != 0) {
         formula = tokens.copyFormula(formula);
      }
      return formula;
   }

   public byte[] getPostfix() {
      return buffer;
   }

   public int getPostfixSize() {
      return postfixSize;
   }

   public int getTotalSize() {
      return totalSize;
   }

   public boolean hadUnsupportedFeature() {
      return error;
   }

   public int prepareFormula(ResolvableFormula formula, int row, int col, int options, int flags) {
      int prepResult = 0;
      rowOffset = row;
      colOffset = col;
      this.options = options;
      if (buffer == null) {
         buffer = new byte[1024];
      }

      if (parent != null) {
         parent.position = 0;
      }

      FormulaRef formulaRef = (FormulaRef) formula;
      position = 0;
      if (formulaRef.isAlwaysCalc() && !biff8Tokens) {
         putInt(281);
      }

      Token firstToken = formulaRef.m_firstToken;
      Token token = firstToken;

      while (true) {
         if ((flags & token.getWriteFlags()) != 0) {
            if ((flags & token.getWriteDeleteFlags()) != 0) {
               token = emptyToken;
               position = 0;
               if (parent != null) {
                  parent.position = 0;
               }

               prepResult = 2;
            } else {
               prepResult = 1;
            }
         }

         this.ensureCapacity(256);
         token.write(this);
         this.removePatch(token.m_next);

         for (int parens = token.getParens(); parens > 0; --parens) {
            this.putByte(21);
         }

         token = token.m_next;
         if (token == null) {
            totalSize = postfixSize = position;
            if (parent != null && parent.position > 0) {
               int extra = parent.position;
               this.ensureCapacity(extra);
               this.putBytes(parent.buffer, extra);
               totalSize += extra;
            }

            return prepResult;
         }
      }
   }

   public void readExternName(String name, boolean isLocal, int sheetIndex) {
      DefinedNameRef externName = new DefinedNameRef(formulaEngine);
      externName.scoped = isLocal;
      FormulaFunction2 addin;
      if (supBook.addin) {
         addin = FormulaFunction2
            .findAddin(functionLists, name, formulaEngine.m_group);
         externName.addin = addin;
         if (addin != null && addin.resourceId >= 0) {
            name = LocalizedStrings.getResources(formulaEngine.m_group)
               .getString(addin.resourceId);
         }
      }

      externName.name = name;
      externName.sheetIndex = sheetIndex;
      if (wideStrings) {
         supBook.nameChars.add(externName);
         externName.setLegacyNewIndex(ownSupBook.nameChars.makeNewIndex(externName));
      } else {
         currentBookInfo.newExtName();
         currentBookInfo.m_extNameIndex[currentBookInfo.m_nExtNames - 1] = (short)supBook.nameChars
            .makeNewIndex(externName);
      }

   }

   public void readExternSheet(int count, int index, int supBookIndex, int firstSheet, int lastSheet) {
		if (externSheets == null) {
			externSheets = new CopyableList(ExternalSheetRef.class);
		}

		externSheets.setSize(count, true);
		SupBook book = (SupBook) supBooks.getObject(supBookIndex);
		if (book.supSheets.getSize() > 0) {
			if (firstSheet >= 0) {
				SupSheet supSheet = book.getSupSheet(firstSheet);
				firstSheet = supSheet.getLegacyNewIndex();
			}

			if (lastSheet >= 0) {
				SupSheet supSheet = book.getSupSheet(lastSheet);
				lastSheet = supSheet.getLegacyNewIndex();
			}
		}

		ExternalSheetRef sheetRef = new ExternalSheetRef(book, firstSheet, lastSheet);
		externSheets.setObject(index, sheetRef);
		SupBook ext = formulaEngine.getSupBook(book.getLegacyNewIndex());
		sheetRef.setLegacyNewIndex(formulaEngine.findSheetRef(ext, firstSheet, lastSheet).getLegacyNewIndex());
	}

   public Sheet getSheetFromOldIndex(int index) {
      ExternalBookInfo ref = getSheetRef(index);
      return workbook.findSheet(ref.m_sheetName);
  }

   public void readExternSheet(Sheet sheet, int sheetIndex, ExternalBookInfo info) {
      Workbook book;
      if (externBookInfos == null) {
         externBookInfos = new CopyableList(ExternalBookInfo.class);
      }

      if (currentSheet != sheet) {
         externBookInfos.clear();
      }

      currentSheet = sheet;
      currentBookInfo = info;
      if (sheetIndex < 0) {
         sheetIndex = -2;
      }

      if (info.m_eType != 4 &&  info.m_eType != 2 ) {
         if (info.m_eType == 58) {

            info.m_nSupBook = (this.supBook = formulaEngine.getOrAddSupBook(
                    null , true, null, workbook)).getLegacyNewIndex();
            info.m_nSupSheet = sheetIndex;
         } else {
            book = workbook;
            Object boog = null;
            if (info.m_bookName.length() == 0 || ( book = formulaEngine.workbooks.findBook(info.m_bookName)) != null) {

               book.findSheet(info.m_sheetName);
            }

            info.m_nSupBook = (this.supBook  = formulaEngine.getOrAddSupBook(book, false, info.m_bookName, workbook)).getLegacyNewIndex();
            info.m_nSupSheet = book == workbook
                    ? sheetIndex
                    : this.supBook.getSheetIndexOrAdd(info.m_sheetName);
         }
      } else {
         info.m_nSupBook = (this.supBook=formulaEngine.getOrAddSupBook(workbook,
                 false, null, workbook)).getLegacyNewIndex();
         info.m_nSupSheet = sheetIndex;
      }

      externBookInfos.add(info);
   }

   public ResolvableFormula readFormula (byte[] source,
                                         int offset,
                                         int postfixLength,
                                         int dataLength,
                                         Sheet sheet,
                                         int row, int col, int options) {
      FormulaEngine formulaEngine = this.formulaEngine;
      TokenList tokenList = this.tokens;
      buffer = source;
      position = offset;
      postfixSize = offset + postfixLength;
      dataLimit = offset + postfixLength == postfixSize ? offset + dataLength : offset + dataLength;
      rowOffset = row;
      colOffset = col;
      this.options = options;
      // array constant values are stored after the postfix tokens
      int arrayPos = postfixSize;
      boolean isArray = (options & 0x4000) != 0;
      int firstRow = 0;
      int firstCol = 0;
      int lastRow = 0;
      int lastCol = 0;
      int peek = peekUnsignedByte(0);
      if (peek == 1) {
         this.skip(1);
         isArray = true;
         this.skip(this.readArea(0, true, false));
         firstRow = this.firstRow;
         firstCol = this.firstCol;
         lastRow = this.lastRow;
         lastCol = this.lastCol;
      }

      tokenList.startTokens(isArray);
      currentBookInfo = null;
      currentSheetRef = null;

      try {
         while (this.position < this.postfixSize) {
            short tok = this.readToken();
            short kind = toReferenceType(tok);
            dispatch:
            switch (kind) {
               case 21:
                  tokenList.addParentheses();
                  continue;
               case 22:
                  tokenList.addSimpleToken((short)22, getAttributes(), 1);
                  continue;
               case 23:
                  this.readStringInto(cellValue.makeEmptyText(16), false);
                  tokenList.putTokenValue(cellValue, getAttributes());
                  continue;
               case 25:
                  {
                     int attr = this.readUnsignedByte();
                     int attrData = this.readUnsignedShort();
                     if ((attr & 16) != 0) {
                        tokenList.addSum(1, getAttributes());
                        continue;
                     }

                     if (attr != 0 && (attr & 8) == 0) {
                        if ((attr & 2) != 0) {
                           tokenList.endIfCondition();
                           continue;
                        }

                        if ((attr & 4) != 0) {
                           tokenList.endChooseIndex();
                           this.skip((attrData + 1) * 2);
                        }
                        continue;
                     }

                     tokenList.endConditionalArg();
                     continue;
                  }
               case 26:
                  {
                     int refIndex = this.peekShort(6);
                     currentBookInfo = getSheetRef(refIndex);
                     currentSheetRef = getExternSheetRange(refIndex, refIndex, refIndex);
                     this.skip(10);
                     continue;
                  }
               case 27:
                  currentBookInfo = null;
                  currentSheetRef = null;
                  skip (4);
                  continue;
               case 28:
                  cellValue.setExcelError(readUnsignedByte());
                  tokenList.putTokenValue(cellValue, getAttributes());
                  continue;
               case 29:
                  cellValue.setValue( readUnsignedByte() != 0);
                  tokenList.putTokenValue(cellValue, getAttributes());
                  continue;
               case 30:
                  cellValue.setValue( readUnsignedShort());
                  tokenList.putTokenValue(cellValue, getAttributes());
                  continue;
               case 31:
                  cellValue.setValue( readDouble());
                  tokenList.putTokenValue(cellValue, getAttributes());
                  continue;
               case 32:
                  {
                     if (biffVersion == 3) {
                        skip (14);
                     } else {
                        skip (7);
                     }

                     CellGrid grid = new CellGrid();
                     if (arrayPos == this.postfixSize && biffVersion == 3) {
                        arrayPos += 4;
                     }

                     arrayPos = this.readArrayConstant(arrayPos, grid);
                     tokenList.addArray (
                           grid, false, tok, getAttributes());
                     continue;
                  }
               case 33:
                  tokenList.addFunction (this.readShort(), tok, getAttributes());
                  continue;
               case 34:
                  {
                     int argCount = this.readUnsignedByte();
                     int funcNum = this.readUnsignedShort();
                     if (FormulaFunction2.getFunc(funcNum) == null) {
                        new FormulaFunction2("#FUNC!", -1, true, funcNum, 0, 30, (short)-1);
                     }

                     tokenList.addFunctionVar (funcNum, argCount, tok, getAttributes());
                     continue;
                  }
               case 35:
                  {
                     ExternalNameToken ext = null;
                     int nameIndex = this.peekUnsignedShort(0) - 1;
                     if (!wideStrings) {
                        this.skip(14);
                        if (currentSheetRef != null) {
                           ext = new ExternalNameToken(currentSheetRef, null,
                              currentSheetRef.workbook.getNameChar(currentBookInfo.m_extNameIndex[nameIndex]),
                              (short)57, getAttributes());
                           ext.setOperandType((short)(tok & 96));
                        }
                     } else {
                        this.skip(4);
                     }

                     tokenList.addToken (
                           ext != null
                                 ? ext
                                 : new NameToken (workbook.makeDefinedName(nameIndex), tok,
                                   getAttributes()), 1);
                     continue;
                  }
               case 36:
                  this.skip(this.readArea(0, false, kind == 44));
                  tokenList.addRef (this.firstRow, this.firstCol, this.firstRowRelative, this.firstColRelative, tok, getAttributes());
                  continue;
               case 37:
                  this.skip(this.readArea(0, true, kind == 45));
                  tokenList.addArea (
                        this.firstRow,
                        this.firstCol,
                        this.lastRow,
                        this.lastCol,
                        this.firstRowRelative,
                        this.firstColRelative,
                        this.lastRowRelative,
                        this.lastColRelative,
                        tok,
                        getAttributes());
                  continue;
               case 38:
               case 39:
               case 40:
               case 41:
                  this.skip(getTokenSize(kind));
                  continue;
               case 42:
               case 43:
                  this.skip(wideStrings ? this.getTokenSize(kind) : (kind == 42 ? 3 : (kind == 43 ? 6 : (kind == 60 ? 17 : 20))));
                  cellValue.setError((short)4);
                  tokenList.putTokenValue(cellValue, getAttributes());
                  continue;
               case 44:
                  tok = (short)(tok - 8);
                  this.skip(this.readArea(0, false, kind == 44));
                  tokenList.addRef (this.firstRow, this.firstCol, this.firstRowRelative, this.firstColRelative, tok, getAttributes());
                  continue;
               case 45:
                  tok = (short)(tok - 8);
                  this.skip(this.readArea(0, true, kind == 45));
                  tokenList.addArea (
                        this.firstRow,
                        this.firstCol,
                        this.lastRow,
                        this.lastCol,
                        this.firstRowRelative,
                        this.firstColRelative,
                        this.lastRowRelative,
                        this.lastColRelative,
                        tok,
                        getAttributes());
                  continue;
               case 46:
               case 47:
                  this.skip(this.getTokenSize(kind));
                  continue;
               case 57:
                  {
                     int refIndex = this.peekShort(0);
                     int nameIndex;
                     ExternalSheetRef ref;
                     if (!wideStrings) {
                        nameIndex = this.peekUnsignedShort(10) - 1;
                        this.skip(24);
                        if (refIndex > 0) {
                           ExternalBookInfo info = getSheetRef(refIndex);
                           SupBook book = formulaEngine.getSupBook(info.m_nSupBook);
                           nameIndex = info.m_extNameIndex[nameIndex];
                           ref = formulaEngine.findSheetRef(book, -2, -2);
                        } else {
                           ref = getExternSheetRange(-1, -2, -2);
                        }
                     } else {
                        nameIndex = this.peekUnsignedShort(2) - 1;
                        this.skip(6);
                        ExternalSheetRef sheetRef = (ExternalSheetRef)externSheets.getObject(refIndex);
                        if (sheetRef.workbook.book != workbook) {
                           nameIndex = sheetRef.workbook.getNameChar(nameIndex).getLegacyNewIndex();
                        }

                        ref = formulaEngine.getSheetRef(sheetRef.getLegacyNewIndex());
                     }

                     DefinedName definedName = null;
                     DefinedNameRef externName = null;
                     if (ref.workbook.book == workbook) {
                        definedName = workbook.makeDefinedName(nameIndex);
                     } else {
                        externName = ref.workbook.getNameChar(nameIndex);
                     }

                     tokenList.addToken (new ExternalNameToken(ref, definedName, externName, tok, getAttributes()), 1);
                     continue;
                  }
               case 58:
               case 59:
               case 60:
               case 61:
                  {
                     boolean isArea = kind == 59 || kind == 61;
                     int refIndex = this.peekShort(0);
                     int delta = 2;
                     int attrSize = 2;
                     ExternalSheetRef ref;
                     if (!wideStrings) {
                        ref =
                           this.getExternSheetRange(
                              (short)refIndex,
                              this.peekShort(10),
                              this.peekShort(12));
                        attrSize = delta = 14;
                     } else {
                        ExternalSheetRef sheetRef;
                        if (externSheets != null
                           && (sheetRef = (ExternalSheetRef)externSheets
                              .getObject(refIndex))
                              != null) {
                           ref = formulaEngine.getSheetRef(sheetRef.getLegacyNewIndex());
                        } else {
                           SupBook ownBook = formulaEngine
                              .getOrAddSupBook(
                                 workbook,
                                 false, null, workbook);
                           ref = formulaEngine.findSheetRef(ownBook, 0, 0);
                        }
                     }

                     this.skip(delta + this.readArea(
                           attrSize, isArea, (options & 0x2000) == 0));
                     if (isArea) {
                        tokenList.addArea3d (
                           ref,
                           this.firstRow,
                           this.firstCol,
                           this.lastRow,
                           this.lastCol,
                           this.firstRowRelative,
                           this.firstColRelative,
                           this.lastRowRelative,
                           this.lastColRelative,
                           tok,
                           getAttributes());
                        continue;
                     }

                     tokenList.addRef3d (
                        ref,
                        this.firstRow,
                        this.firstCol,
                        this.firstRowRelative,
                        this.firstColRelative,
                        tok,
                        getAttributes());
                     continue;
                  }
               case 2176:
                  tokenList.addIntValue(this.readInt(), getAttributes());
                  continue;
               case 2464:
                  {
                     int refIndex = this.readUnsignedShort();
                     tokenList.addNamedRefToken (
                           refIndex >= 0 && refIndex < nameRefs.getSize()
                                 ? (NamedRef)nameRefs.getObject(refIndex)
                                 : null,
                           tok,
                           getAttributes());
                     continue;
                  }
               case 2688:
                  this.readUnsignedShort();
                  continue;
               default:
                  {
                     OperatorToken oper = OperatorToken.operatorList;

                     while (true) {
                        if (oper == null) {
                           // unknown token: the formula becomes an error value
                           tokenList.startTokens(isArray);
                           cellValue.setError((short)8);
                           tokenList.putTokenValue(cellValue, 0);
                           break dispatch;
                        }

                        if (oper.m_eOpToken == tok) {
                           break;
                        }

                        oper = oper.nextOp;
                     }

                     tokenList.addOperator(oper, getAttributes());
                     continue;
                  }
            }
            break;
         }

         endPos = arrayPos;
         if ((options & 0x8000) != 0) {
            tokenList.applyExtraOption();
         }

         FormulaRef output = tokenList.finishTokens();
         if (isArray) {
            output.setArrayRange(formulaEngine, firstRow, firstCol, lastRow, lastCol);
         }

         if (output.isAlwaysCalc()) {
            formulaEngine.invalidateRecalc(workbook);
         }

         return output;
      } catch (Throwable e) {
         tokenList.startTokens(false);
         cellValue.setError((short)8);
         tokenList.putTokenValue(cellValue, 0);
         return tokenList.finishTokens();
      }
   }

   public int getEndPos() {
      return endPos;
   }

   public void readFormulas(BiffWorkbookReader reader) throws Exception {
      int formulaCount = reader.getInt();
      if (formulaCount > 0) {
         formulaBuffer = new byte[384];
         m_formulas = new FormulaRef[Math.min(formulaCount, 1024)];

         for (int i = 0; i < formulaCount; ++i) {
            if (i == m_formulas.length) {
               int grown = (int)Math.min((long)formulaCount, (long)m_formulas.length * 2);
               m_formulas = Arrays.copyOf(m_formulas, grown);
            }

            int postfixLength = reader.getWord();
            int size = reader.getWord();
            if (size > formulaBuffer.length) {
               formulaBuffer = new byte[size];
            }

            reader.get(formulaBuffer, 0, size);
            m_formulas[i] = (FormulaRef)this.readFormula(formulaBuffer, 0, postfixLength, size, null, 0, 0, 0);
         }
      }

   }

   public void readSupBook(boolean isLocal, boolean isAddin, String supBookName, String[] sheets) {
      if (supBooks == null) {
         supBooks = new CopyableList(SupBook.class);
      }

      SupBook book = new SupBook(formulaEngine);
      book.addin = isAddin;
      book.setName(supBookName);
      if (!isAddin) {
         if ( isLocal) {
            book.book = workbook;
         } else {
            // a book named as the reading one is another one: files name the reading book as the local one
            book.book = formulaEngine.workbooks.findBook(supBookName);
            if (book.book == workbook) {
               book.book = null;
            }
         }
      }



      int sheetCount = sheets == null ? 0 : sheets.length;

      int next;
      for (next = 0; next < sheetCount; ++next) {
         SupSheet supSheet = new SupSheet(formulaEngine, sheets[next]);
         book.supSheets.add(supSheet);
         supSheet.setLegacyNewIndex( next);
      }

      next = this.formulaEngine.supBooks.makeNewIndex(book);
      book.setLegacyNewIndex( next);
      this.ownSupBook = this.formulaEngine.getSupBook(next);
      this.ownSupBook.addBook(workbook);
      if (this.ownSupBook != book) {
         for (next = 0; next < sheetCount; ++next) {
            SupSheet supSheet = book.getSupSheet(next);
            supSheet.setLegacyNewIndex( this.ownSupBook.getSheetIndex(supSheet.sheetName));
         }
      }

      supBooks.add(this.supBook = book);
      formulaEngine.invalidateSupBooks();
   }

   public int[][] getExternSheetTable() {
      int count = 0;
      for (int i = formulaEngine.getSheetRefCount(); i-- > 0; ) {
         ExternalSheetRef ref = formulaEngine.getSheetRef(i);
         if (ref.isLegacyNewIndexDefined())
            count = Math.max(count, ref.getLegacyNewIndex() + 1);
      }
      int[][] table = new int[count][];
      for (int i = formulaEngine.getSheetRefCount(); i-- > 0; ) {
         ExternalSheetRef ref = formulaEngine.getSheetRef(i);
         if (ref.isLegacyNewIndexDefined())
            table[ref.getLegacyNewIndex()] = ref.workbook != null && ref.workbook.book == workbook
               ? new int[] {ref.firstSheet, ref.lastSheet} : new int[] {-1, -1};
      }
      for (int i = 0; i < count; i++)
         if (table[i] == null)
            table[i] = new int[] {-1, -1};
      return table;
   }

   public int getExternSheetIndex(Sheet sheet) {
      int sheetIndex = sheet.getSheetNumber();
      SupBook book = formulaEngine.findSupBookFor(sheet.m_book);
      return book.getSupSheet(sheetIndex).getLegacyNewIndex()+ 1;
   }

   public void setIndexesForWriting(Sheet sheet, boolean global) {
      FormulaEngine formulaEngine = this.formulaEngine;
      boolean needSelfForNames = false;
      if (!global && sheet == null) {
         for(int before = this.workbook.getDefinedNameCount(); before-- > 0; ) {
            if (this.workbook.getDefinedName(before).m_sheet != null) {
               needSelfForNames = true;
               for(int sheetIndex = 0; sheetIndex < this.workbook.getSheetCount(); ++sheetIndex) {
                  formulaEngine.getSheetRefFor(workbook, sheetIndex, sheetIndex, workbook);
               }
            }
         }
      }

      formulaEngine.checkEverything();
      formulaEngine.needsSelfRef = false;
      formulaEngine.formulaTable.markAllUnused();
      formulaEngine.supBooks.setNewIndexToUnused();
      formulaEngine.externSheetRefs.setNewIndexToUnused();
      formulaEngine.namedRefs.setNewIndexToUnused();
      formulaEngine.fieldSources.setNewIndexToUnused();
      formulaEngine.groupingSources.setNewIndexToUnused();
      formulaEngine.virtualNameSources.setNewIndexToUnused();

      try {
         this.workbook.visitAllFormulas(true, true, sheet, global, false, false, (short)1);
      } catch (InterruptedException e) {
      }

      int sheetCount;
      int sheetIndex;
      if (needSelfForNames) {
         for(sheetCount = 0; sheetCount < this.workbook.getSheetCount(); ++sheetCount) {
            formulaEngine.lookupSheetRef(formulaEngine.findSupBookFor(workbook), sheetCount, sheetCount).setUsedIndexFlag();
         }
      }

      SupBook book;
      if (global) {
         for(sheetIndex = formulaEngine.getSheetRefCount(); sheetIndex-- > 0; ) {
            ExternalSheetRef sheetRef = formulaEngine.getSheetRef(sheetIndex);
            if (sheetRef.isUsedIndexFlag()) {
               sheetRef.workbook.setUsedIndexFlag();
            }
         }

         sheetIndex = formulaEngine.getSupBookCount();

         while(sheetIndex-- > 0) {
            book = formulaEngine.getSupBook(sheetIndex);
            if (book.isUsedIndexFlag()) {
               book.nameChars.setNewUsedIndexes(0);
               book.supSheets.setNewUsedIndexes(book.supSheets.getSize());
            }
         }

         this.sharedCount = formulaEngine.formulaTable.assignLegacyIndexes();
         formulaEngine.supBooks.setNewUsedIndexes(0);
         formulaEngine.externSheetRefs.setNewUsedIndexes(0);
      } else {
         this.externSheetCount = formulaEngine.needsSelfRef ? 1 : 0;

         for(sheetCount = 0; sheetCount < formulaEngine.getSupBookCount(); ++sheetCount) {
            book = formulaEngine.getSupBook(sheetCount);
            if (book.isUsedIndexFlag()) {
               book.setLegacyNewIndex( this.externSheetCount++);
            }

            for(sheetIndex = 0; sheetIndex < book.getSupSheetCount(); ++sheetIndex) {
               SupSheet supSheet = book.getSupSheet(sheetIndex);
               if (supSheet.isUsedIndexFlag()) {
                  supSheet.setLegacyNewIndex( this.externSheetCount++);
               }
            }

            book.nameChars.setNewUsedIndexes(0);
         }
      }

      this.error |= formulaEngine.namedRefs.setNewUsedIndexes(0) > 0 && (flag || !this.biff8Tokens);
      this.error |= formulaEngine.fieldSources.setNewUsedIndexes(0) > 0 && (flag || !this.biff8Tokens);
      this.error |= formulaEngine.groupingSources.setNewUsedIndexes(0) > 0 && (flag || !this.biff8Tokens);
      this.error |= formulaEngine.virtualNameSources.setNewUsedIndexes(0) > 0 && (flag || !this.biff8Tokens);
   }

   public void prepareAllTablesForWrite() {
      this.setIndexesForWriting(null, true);
   }

   public void startSheet(Sheet sheet) {
   }

   public void writeConsolidationRange(BiffWorkbookWriter writer, ConsolidationRange range) throws Exception {


      ((ConsolidationSource)range).write(writer, range);
   }

   public void writeExternSheets(Sheet sheet, BiffWorkbookWriter writer) throws Exception {
      this.setIndexesForWriting(sheet, false);
      if (externSheetCount > 0 ) {
         MutableText cb = new MutableText();
         StringParser parser = workbook.getGroup().getStringParser();
         writer.start(22);
         writer.putShort((short)externSheetCount);
         writer.write();
         short after;
         if (formulaEngine.needsSelfRef) {
            writer.start(23);
            after = 1;
            writer.put((byte)after);
            after = 4;
            writer.put((byte)after);
            writer.write();
         }

         for(int sheetBook = 0; sheetBook < formulaEngine.getSupBookCount(); ++sheetBook) {
            cb.clear();
            SupBook book = formulaEngine.getSupBook(sheetBook);
            int boog = book.book != this.workbook ? 1 : 0;
            boolean indexDefined = book.isLegacyNewIndexDefined();
            if (indexDefined) {
               writer.start(23);
            }

            if (book.addin) {
               if (indexDefined) {
                  after = 1;
                  writer.put((byte)after);
                  after = 58;
                  writer.put((byte)after);
                  writer.write();
               }
            } else if (boog != 0) {
               // encode the book path with the control characters for drive, root and directories
               parser.init(book.getName());
               int fileStart = 0;
               char name = parser.getNextCharWithoutAdvance();
               if (((name < 'A' || name > 'Z') && (name < 'a' || name > 'z')) || parser.getCharFromOffset(1) != ':') {
                  if (this.isPathSeparator(name)) {
                     if (this.isPathSeparator(parser.getCharFromOffset(1))) {
                        cb.append('\u0001');
                        cb.append('@');
                        parser.m_nNext += 2;
                     } else {
                        cb.append('\u0002');
                        parser.advance();
                     }

                     fileStart = cb.m_nLength;
                  }
               } else {
                  cb.append('\u0001');
                  cb.append(Character.toUpperCase(name));
                  parser.m_nNext += 2;
                  if (parser.getNextCharWithoutAdvance() == '\\') {
                     parser.advance();
                  }

                  fileStart = cb.m_nLength;
               }

               while((name = parser.getNextChar()) != 0) {
                  if (this.isPathSeparator(name)) {
                     cb.append('\u0003');
                     fileStart = cb.m_nLength;
                  } else if (name == '.' && parser.getNextCharWithoutAdvance() == '.' && this.isPathSeparator(parser.getCharFromOffset(1))) {
                     cb.append('\u0004');
                     parser.m_nNext += 2;
                     fileStart = cb.m_nLength;
                  } else if (name == '.' && this.isPathSeparator(parser.getNextCharWithoutAdvance())) {
                     parser.advance();
                  } else {
                     cb.append(name);
                  }
               }

               cb.insert('[', fileStart);
               cb.append(']');

               if (indexDefined) {
                  int len = writer.prepareString(cb, 254);
                  writer.put((byte)(len + 1));
                  after = 1;
                  writer.put((byte)after);
                  writer.writeString();
                  writer.write();
               }
            } else if (indexDefined) {
               after = 1;
               writer.put((byte)after);
               after = 4;
               writer.put((byte)after);
               writer.write();
            }

            int len = cb.m_nLength;

            for(int sheetIndex = 0; sheetIndex < book.getSupSheetCount(); ++sheetIndex) {
               SupSheet supSheet = book.getSupSheet(sheetIndex);
               if (supSheet.isLegacyNewIndexDefined()) {
                  writer.start(23);
                  if ( boog == 0 && sheet != null && sheetIndex == sheet.getSheetNumber()) {
                     after = 513;
                     writer.putShort(after);
                  } else {
                     cb.append (supSheet.sheetName);
                     int len2 = writer.prepareString(cb, 254);
                     writer.put((byte)(len2 + (boog != 0 ? 1 : 0)));
                     after = (short)(boog != 0 ? 1 : 3);
                     writer.put((byte)after);
                     writer.writeString();
                     cb.m_nLength = len;
                  }

                  writer.write();
               }
            }

            for(int sheetNum = 0; sheetNum < book.getNameCount(); ++sheetNum) {
               DefinedNameRef name = book.getNameChar(sheetNum);
               if (name.isLegacyNewIndexDefined()) {
                  writer.start(35);
                  after = (short)(name.scoped ? 1 : 0);
                  writer.putShort(after);
                  after = (short)(name.sheetIndex + 1);
                  writer.putShort(after);
                  writer.putShort((short)0);
                  writer.put((byte)writer.prepareString(name.name, 255));
                  writer.writeString();
                  int dataLen = writer.prepareFormula(name.extraTokens, 0, 0, 0);
                  if (dataLen > 0) {
                     writer.putShort((short)dataLen);
                     writer.writeFormula();
                  } else {
                     after = 2;
                     writer.putShort(after);
                     after = 28;
                     writer.put((byte)after);
                     after = 23;
                     writer.put((byte)after);
                  }

                  writer.write();
               }
            }
         }

         workbook.getGroup().release(parser);
      }

   }

   public void writeFormulas(BiffWorkbookWriter writer) throws Exception {
     if (sharedCount > 0) {
         writer.start(63475);
         writer.putInt(sharedCount);
         int size = formulaEngine.formulaTable.capacity;
         FormulaRef[] formulas = formulaEngine.formulaTable.buckets;

         for(int h = 0; h < size; ++h) {
            for(FormulaRef formula = formulas[h]; formula != null; formula = formula.m_next) {
               if (formula.isLegacyNewIndexDefined()) {
                  int len = writer.prepareFormula(formula, 0, 0, 0);
                  writer.putShort((short)len);
                  writer.putShort((short)writer.m_nTotalLen);
                  writer.writeFormula();
               }
            }
         }

         writer.write();
     }

   }

   public void writeSupBooks(BiffWorkbookWriter writer) throws Exception {
      StringParser parser = workbook.getGroup().getStringParser();
      FormulaEngine formulaEngine = this.formulaEngine;

      for(int i = 0; i < formulaEngine.getSupBookCount(); ++i) {
         SupBook book = formulaEngine.getSupBook(i);
         if (book.isLegacyNewIndexDefined()) {
            postfixSize = 0;
            writer.start(430);
            if (book.book == this.workbook) {
               writer.putShort((short)this.workbook.getSheetCount());
               writer.put((byte)1);
               writer.put((byte)4);
            } else if (book.addin) {
               writer.putShort( (short)1);
               writer.put((byte)1);
               writer.put((byte)58);
            } else {
               boolean isUrl = book.isURL();
               RichText name = writer.m_cb;
               parser.init(book.getName());
               if (isUrl) {
                  name.init('\u0001');
                  name.append('\u0005');
                  name.append((char)book.getName().length());
                  name.append(book.getName());
               } else {
                  name.init('\u0001');

                  while (!parser.atEnd()) {
                     char curch = parser.getNextCharWithoutAdvance();
                     if (!isPathSeparator(curch)) {
                        if (curch != '.'
                                || parser.m_nNext != 0 && !this.isPathSeparator(parser.getCharFromOffset(-1)) && parser.getCharFromOffset(-1) != ':'
                                || parser.getCharFromOffset(1) != '.' || !this.isPathSeparator(parser.getCharFromOffset(2))) {
                           if ((curch < 'A' || curch > 'Z') && (curch < 'a' || curch > 'z') || parser.getCharFromOffset(1) != ':') {
                              name.append(curch);
                              parser.advance();
                           } else {
                              name.append('\u0001');
                              name.append(Character.toUpperCase(curch));
                              parser.m_nNext += parser.getCharFromOffset(2) != '\\' ? 2 : 3;
                           }
                        } else {
                           name.append('\u0004');
                           parser.m_nNext += 3;
                        }
                     } else if (parser.getCharFromOffset(1) == curch) {
                        name.append('\u0001');
                        name.append('@');
                        parser.advance();
                        parser.advance();
                     } else {
                        if (parser.m_nNext == 0) {
                           name.append('\u0002');
                        } else {
                           name.append('\u0003');
                        }
                        parser.advance();
                     }
                  }
               }

               writer.putShort( (short)book.supSheets.getSize());
               writer.writeString(name);

               for(int sheetIndex = 0; sheetIndex < book.supSheets.getSize(); ++sheetIndex) {
                   writer.writeString(book.getSupSheet(sheetIndex).sheetName);
               }
            }

            writer.write();

            for(int j = 0; j < book.getNameCount(); ++j) {
               DefinedNameRef externName = book.getNameChar(j);
               if (externName.isLegacyNewIndexDefined()) {
                  writer.start(35);
                  String name = externName.name;
                  writer.putShort((short) BiffWorkbookWriter.b2i(externName.scoped));
                  writer.putShort((short)(externName.sheetIndex + 1));
                  writer.putShort((short)0);
                  int after = writer.prepareString(name, 255);
                  writer.put((byte)after);
                  writer.writeString();
                  int len = writer.prepareFormula(externName.extraTokens, 0, 0, 0);
                  if (len > 0) {
                     writer.putShort((short)len);
                     writer.writeFormula();
                  } else if (book.addin) {
                     writer.putShort((short)0);
                  } else {
                     len = 2;
                     writer.putShort((short)len);
                     len = 28;
                     writer.put((byte)len);
                     len = 23;
                     writer.put((byte)len);
                  }

                  writer.write();
               }
            }
         }
      }

      int count = 0;
      int numSheets = formulaEngine.getSheetRefCount();

      for(int k = numSheets; k-- > 0; ) {
          if (formulaEngine.getSheetRef(k).isLegacyNewIndexDefined()) ++count;
      }


      if (count > 0) {
         writer.start(23);
         writer.putShort((short)count);

         for(int i = 0; i < numSheets; ++i) {
            ExternalSheetRef ref = formulaEngine.getSheetRef(i);
            if (ref.isLegacyNewIndexDefined()) {
               SupBook book = ref.workbook;
               writer.putShort((short)book.getLegacyNewIndex());
               int after = ref.firstSheet;

               for(int j = 0; j < 2; ++j) {
                  if (book.book != this.workbook && after >= 0) {
                     SupSheet supSheet = book.getSupSheet(after);
                     after = supSheet.getLegacyNewIndex();
                  }

                  writer.putShort( (short)after);
                  after = ref.lastSheet;
               }
            }
         }

         writer.write();
      }
      this.workbook.getGroup().release(parser);
   }

   FormulaStreamHandler(FormulaEngine formulaEngine, Workbook workbook, short biffVersion, boolean file) {
      this.formulaEngine = formulaEngine;
      this.tokens = formulaEngine._getFormulaBuilder();
      int language = formulaEngine.m_group.getUILocale();
      switch (biffVersion) {
         case 1:
            language = 1073745120;
            break;
         case 2:
            language = 1073748288;
            break;
         case 3:
            language = 1073749312;
      }

      functionLists =  FunctionLists.getFuncLists(formulaEngine.m_group, language);
      this.writer = this.workbook = workbook;
      this.biffVersion = biffVersion;
      this.biff8Tokens = biffVersion == 3;
      this.wideStrings = biffVersion == 2 | biffVersion == 5 | this.biff8Tokens;
      this.flag = file;
      this.cellValue = new CellValue();
      this.rowMask = 1073741823;
      this.colMask =  32767;
      this.rowFlagMask = 0;
      this.colFlagMask = 0;
      switch(biffVersion) {
         case 3:
            // columns are 14 bits, bits 14 and 15 holding the relative flags
            this.colMask = 16383;
            break;
         case 1:
         case 4:
            this.rowMask = 16383;
            this.colMask = 255;
            this.rowFlagMask = -8192;
            this.colFlagMask = -128;
            break;
         case 2:
         case 5:
            this.rowMask = '\uFFFF';
            this.colMask = 255;
            this.rowFlagMask = -32768;
            this.colFlagMask = -128;
      }

      errorCell = new CellValue();
      errorCell.setError(CellValue.ERROR_NA);
      this.emptyToken = new ConstantToken(errorCell, 0);
   }

   int readArrayConstant(int pos, CellGrid resultGrid) {
      if (biffVersion == 3) {
         return readArrayValues(pos, resultGrid);
      } else {
         int cols;
         int save = this.position;
         this.position = pos;
      cols = this.readUnsignedByte() + 1;
      int rows = this.readUnsignedShort() + 1;
      if (!this.wideStrings) {
         --cols;
         if (cols == 0) {
            cols = 256;
         }

         --rows;
      }

      if (rows > 0 && cols > 0 && this.position + rows * cols <= this.dataLimit) {

         resultGrid.setSize(rows, cols);

         for(int r = 0; r < rows; ++r) {
            CellValue[] rowValues = resultGrid.getRow(r);

            for(int c = 0; c < cols; ++c) {
               CellValue constant = rowValues[c];
               short type = (short)this.readUnsignedByte();
               switch(type) {
               case 1:
                  constant.setValue(this.readDouble());
                  break;
               case 2:
                  this.readStringInto(constant.makeEmptyText( 0), true);
                  break;
               case 4:
                  constant.setValue(this.readUnsignedByte() != 0);
                  this.position += 7;
                  break;
               case 16:
                  constant.setExcelError(this.readUnsignedByte());
                  this.position += 7;
                  break;
               case 3:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
               default:
                  throw new Error();
               }
            }
         }

         int newPos = this.position;
         if (newPos > this.dataLimit) {
            throw new Error();
         } else {
            this.position = save;
            return newPos;
         }
      } else {
         throw new Error();
      }
		}
   }

   int readArrayValues(int pos, CellGrid resultGrid) {
      int save = this.position;
      this.position = pos;
      int cols = this.readInt();
      int rows = this.readInt();
      if (cols > 0 && rows > 0 && this.position + cols * rows <= this.dataLimit) {
         resultGrid.setSize(cols, rows);

         for(int r = 0; r < cols; ++r) {
            CellValue[] rowValues = resultGrid.getRow(r);

            for(int c = 0; c < rows; ++c) {
               CellValue constant = rowValues[c];
               short type = (short)this.readUnsignedByte();
               switch(type) {
               case 0:
                  constant.setValue(this.readDouble());
                  break;
               case 1:
                  this.readStringInto(constant.makeEmptyText(0), true);
                  break;
               case 2:
                  constant.setValue(this.readUnsignedByte() != 0);
                  break;
               case 4:
                  constant.setExcelError(this.readInt());
                  break;
               case 3:
               default:
                  throw new Error();
               }
            }
         }

         int newPos = this.position;
         this.position = save;
         return newPos;
      } else {
         throw new Error();
      }
   }

   ExternalBookInfo getSheetRef(int refNum) {
      return (ExternalBookInfo)this.externBookInfos.getObject(refNum - 1);
   }

   ExternalSheetRef getExternSheetRange(int sheetrefNum, int firstBoog, int lastBoog) {
      SupBook book;
      if (sheetrefNum < 0) {
         book = formulaEngine.getOrAddSupBook(
               workbook,
            false, null, workbook);
      } else {
         ExternalBookInfo info = this.getSheetRef(sheetrefNum);
         book = formulaEngine.getSupBook(info.m_nSupBook);
         firstBoog = info.m_nSupSheet;
         lastBoog = this.getSheetRef(lastBoog).m_nSupSheet;
      }

      if (firstBoog > lastBoog) {
         int temp = firstBoog;
         firstBoog = lastBoog;
         lastBoog = temp;
      }

      return formulaEngine.findSheetRef(book, firstBoog, lastBoog);
   }

   public ConsolidationRange readConsolidationRange(BiffWorkbookReader reader, boolean add) throws FileException, IOException {
      ConsolidationSource range = null;
      boolean multiSheet = true;
      int firstRow;
      int firstCol;
      int lastRow;
      int lastCol;
      switch (reader.getRecordType()) {
         case 81:
            firstRow = reader.readRow();
            lastRow = reader.readRow();
            firstCol = multiSheet ? reader.get() & 255 : reader.getShort() & 255;
            lastCol = multiSheet ? reader.get() & 255 : reader.getShort() & 255;
            range = new ConsolidationSource(formulaEngine, firstRow, firstCol, lastRow, lastCol, add);
            break;
         case 82:
            String name = reader.readString();
            range = new ConsolidationSource(formulaEngine, (short)1, name, add);
            break;
         case 437:
            String sheetName = String.valueOf((char)(reader.get() & 255));
            reader.skip(3);
            range = new ConsolidationSource(formulaEngine, (short)2, sheetName, add);
            break;
         default:
            return null;
      }

      short nameLength = reader.getShort();
      String nameStr = "";
      if (nameLength > 0) {
         nameStr = reader.readString(nameLength);
      }

      MutableText sheetName = null;
      MutableText name = new MutableText();
      // set while inside the bracketed file name
      lastRow = 0;
      lastCol = nameStr.length();
      if (lastCol > 0) {
         firstCol = 0;
         short ch = (short)nameStr.charAt(firstCol++);
         switch (ch) {
            case 0:
            case 58:
               break;
            case 1:
               while(firstCol < lastCol) {
                  char ch1 = nameStr.charAt(firstCol++);
                  switch (ch1) {
                     case 1:
                        name.append(nameStr.charAt(firstCol++));
                        name.append(':');
                        name.append('\\');
                        continue;
                     case 2:
                     case 3:
                        break;
                     case 4:
                        name.append("..");
                        break;
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                     case 9:
                        continue;
                     case 91:
                        if (lastRow != 0 || sheetName != null) {
                           throw new RecordException();
                        }

                        lastRow = 1;
                        continue;
                     case 92:
                     case 94:
                     default:
                        name.append(ch1);
                        continue;
                     case 93:
                        if (lastRow != 0) {
                           sheetName = name;
                           name = new MutableText();
                           lastRow = 0;
                        }
                        continue;
                  }

                  char prev = name.getLastChar();
                  if (!this.isPathSeparator(prev) && prev != '[') {
                     name.append(File.separatorChar);
                  }
               }

               if (sheetName == null) {
                  sheetName = name;
                  name = null;
               }
               break;
            case 2:
            case 3:
            case 4:
               name.append(nameStr, firstCol, lastCol - firstCol);
               break;
            default:
               name.append(nameStr, firstCol - 1, lastCol - (firstCol - 1));
         }
      }

      if (name != null && name.length() == 0) {
         name = null;
      }

      range.finishRead(formulaEngine, workbook, reader.getSheet(),
            sheetName == null ? null : sheetName.toString(),
            name == null ? null : name.toString());
      return (ConsolidationSource)formulaEngine.consolidationRanges.makeNew(range);
   }

   public void finishGlobals() throws RecordException {
      for(int r = formulaEngine.consolidationRanges.getSize(); r-- > 0;) {
         ConsolidationSource ref = ((ConsolidationSource)formulaEngine.consolidationRanges.getObject(r));
            ref.bindTo(formulaEngine, workbook, null);
      }

   }

   public void finishSheet(Sheet sheet) throws RecordException {
      for(int r = formulaEngine.consolidationRanges.getSize(); r-- > 0;) {
         ((ConsolidationSource)formulaEngine.consolidationRanges.getObject(r)).
         bindTo (formulaEngine, workbook, sheet);
      }

   }


}
