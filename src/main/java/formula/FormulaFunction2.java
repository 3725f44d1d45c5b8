/*
 * Keeps a process-wide table of spreadsheet function descriptors, indexed by function number and
 * also threaded into two name-ordered linked lists, one for built-ins and one for add-ins. Each
 * constructor funnels into init, which fills in defaults and registers the new object under the
 * registry lock; the static block then builds every built-in this way and adjusts each one's
 * argument and return metadata through the setters. Per-argument metadata is packed into bit
 * fields: two bits per argument in argTypes, and three one-bit groups in argFlags. Entries with a
 * nonzero addinIndex are evaluated by loading the class named in addinClassNames, which is
 * expected to register a replacement in m_funcs; evaluate then forwards to that replacement.
 * unparse turns an entry and its already-rendered argument texts back into formula text.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.CollationKey;
import sheet.core.CollationWeightTable;
import sheet.core.CopyContext;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

public class FormulaFunction2 extends FormulaTokens {
  /**
   * Index of this entry in m_funcs; 255 is shared by the "*" entry and by add-ins, and unparse
   * treats 255 specially.
   */
  public short	m_eFuncNum;
  /**
   * Also the fixed operand count that evaluate(FormulaEvaluator) uses to find where its arguments
   * start on the operand stack.
   */
  public byte	m_nMinArgs;
  /**
   * Slot n holds the entry registered last with function number n; init grows the array when a
   * number does not fit, and 368 already covers the highest number (367) used in the static block.
   */
  public static FormulaFunction2 m_funcs[] = new FormulaFunction2[368];
  /**
   * When set, getFormulaFlags returns 1 regardless of any other flag on the entry.
   */
  public boolean m_bAlwaysCalc;
  /**
   * Used by unparse when it does not use the resource string, and by init, which orders the
   * registry lists by its first character.
   */
  char	nameChars[];
  /**
   * Key passed to unparser.m_rsc.getString during unparse; a negative value makes unparse fall
   * back to nameChars.
   */
  int	resourceId;
  boolean	isLocalized;
  /**
   * Link to the following entry in whichever registry list init placed this entry in.
   */
  FormulaFunction2 next;
  /**
   * Stays true for entries built by the registering constructors and is cleared by the constructor
   * that clones an existing entry.
   */
  boolean	isOriginal = true;
  boolean	isArrayCopy;
  boolean	isLookup;
  boolean	isRefInfo;
  boolean	isVolatile;
  /**
   * Set in the static block to 1, 2 or 3 for ROW, INDIRECT/OFFSET and COLUMN/COLUMNS; every other
   * entry keeps 0.
   */
  byte	refMode = 0;
  byte	evalMode;
  // add-in classes by addinIndex; 0 means built-in
  static String[]  addinClassNames = new String[]{null, "formula.V", "formula.HC", "formula.II", "formula.FormulaFunction"};
  /**
   * Index into addinClassNames; ensureLoaded clears it to 0 when loading does not produce a
   * replacement entry, so later calls skip the load.
   */
  byte	addinIndex;
  byte	maxArgs;
  // two bits per argument
  short	argTypes;
  /**
   * init sets 64; the setters replace it with 32, 96 or 79.
   */
  byte	returnType;
  short	helpId;
  // bits 0-7: needs reference, bits 8-15: aggregate, bits 16 and up: special
  int	argFlags;
  /**
   * Set only in the static block and returned unchanged by getWriteFlags.
   */
  int	writeFlags;
  int	writeDeleteFlags;
  /**
   * Heads of the two registry lists; init mutates them and m_funcs only while holding this
   * object's monitor.
   */
  static Lists registry = new Lists();
  /**
   * Incremented once per registration; loadAddin compares a FunctionLists' refreshedVersion with
   * it to decide whether that list is stale.
   */
  static int registrationCount;
  static boolean debug = false;

  /**
   * Combines argument texts on the unparser's buffer stack: the count buffers ending at index are
   * merged into the first of them, whose slot is returned. For an ordinary function the first
   * buffer already holds argument one, so ROUND with buffers "A1" and "2" becomes "ROUND(A1", then
   * gets the list separator and "2", then ")". For number 255 the first buffer holds the name
   * itself, so "(" is appended and no separator precedes the first argument.
   */
  public int unparse(FormulaUnparser unparser, int count, int index) {
    MutableText[]	m_bufs = unparser.m_bufs;
    // Position of the first of the count buffers; for example count 3 ending at index 7 gives idx
    // 5.
    int	idx = index - (count - 1);
    int	i;
    boolean	bArg = false;
    if (m_eFuncNum == 255) {
      m_bufs[idx].append('(');
    }
    else {
      // Inserting "(" at 0 and then the name at 0 leaves the name in front of the parenthesis,
      // both ahead of the first argument's text.
      m_bufs[idx].insert('(', 0);
      // With an internal UI locale the stored name is always used, so the output does not depend
      // on the resource table.
      boolean	internalLocale = LocaleUtils.isAnyInternalLocale(unparser.m_bli.m_lcidUI);
      if (internalLocale || resourceId < 0) m_bufs[idx].insert(nameChars, 0, 0, nameChars.length);
      else {
        m_bufs[idx].insert(
          unparser.m_rsc.getString(resourceId), 0
        );
      }
      // Because the first buffer already holds argument one, the separator must go in before the
      // second buffer.
      bArg = true;
    }
    for (i = 1; i < count; i++) {
      // For number 255 this is still false on the first pass, so the first argument follows "("
      // directly.
      if (bArg) {
        m_bufs[idx].append(unparser.m_chListSep);
      }
      bArg = true;
      m_bufs[idx].append(m_bufs[idx + i]);
    }
    m_bufs[idx].append(')');
    // Only the returned slot holds the combined text; the higher buffers were copied from but are
    // not cleared here.
    return idx;
  }

  public boolean isAnyAggregateArg() {
    // True when any of bits 8 to 15 (the aggregate group) is set for any of the eight argument
    // slots.
    return (argFlags & 0xFF00) != 0;
  }

  FormulaFunction2() {}

  /**
   * Extracts argument iArg's two-bit code and scales it back by shifting left 5, so the result is
   * 32, 64 or 96 (or 0 if the code is 0); iArg is 1-based and must be at least 1. Example: after
   * setAllValueArgs, argument 3 reads (0xAAAA >> 4) & 3 = 2, giving 64.
   */
  public short getArgType(int iArg) {
    if (iArg > 8) iArg = 8;
    iArg--;
    return (short) ((argTypes >> iArg * 2 & 3) << 5);
  }

  public int getWriteFlags () {
    return  writeFlags;
  }

  public void setAllValueArgs() {
    // 43690 is 0xAAAA, which stores code 2 (type 64) in all eight two-bit slots; init calls this
    // to set the default.
    argTypes = (short) 43690;
  }

  public boolean getSpecial (int iArg) {
    if (iArg > 8) iArg = 8;
    // Argument n reads bit n+15, so argument 1 is bit 16 and the clamped eighth argument is bit
    // 23.
    return (argFlags >> iArg + 15 & 1) != 0;
  }

  /**
   * Returns this so a registration can be chained, as the N and T entries do.
   */
  public final FormulaFunction2 setRefArg(int iArg) {
    setArgType(iArg, (short) 32);
    return this;
  }

  public final void resetRefArg(int iArg) {
    // Writes type 64, which is the same code setAllValueArgs uses, so this restores the default
    // rather than clearing the slot.
    setArgType(iArg, (short) 64);
  }

  // Shell sort by number; sortOrder inverts the comparison
  static void sortByNumber(CellValue[] c, int count, boolean sortOrder) {
    // Counts of 0 or 1 leave the array untouched; otherwise gap starts at count/2 and halves each
    // round down to 1, and the last round is a plain insertion sort. For count 5 the gaps are 2
    // and then 1.
    if (count > 1) {
        int gap = count;
        for (;;) {
            gap /= 2;
            int	i = gap;
            do {
                CellValue val = c[i];
                int	j = i;
                // With sortOrder false an element moves left while its neighbour gap away is
                // larger, giving ascending order; with sortOrder true the XOR makes it move while
                // the neighbour is smaller or equal, giving descending order, and equal numbers
                // are also shifted.
                while ((c[j - gap].m_nNumber > val.m_nNumber) ^ sortOrder) {
                    c[j] = c[j - gap];
                    j -= gap;
                    // Stops once there is no element gap positions to the left; without this, the
                    // next comparison would read index j-gap below 0.
                    if (j < gap) {
                        break;
                    }
                }
                c[j] = val;
            } while (++i < count);
            if (gap <= 1) {
                break;
            }
        }
    }
}

  public void setAllNeedsReference() {
    // Sets bits 0 to 7, marking all eight argument slots in the needs-reference group.
    argFlags |= 0xFF;
  }

  public boolean getNeedsReference(int iArg) {
    if (iArg > 8) iArg = 8;
    // Argument n reads bit n-1, so argument 1 is bit 0 and the clamped eighth argument is bit 7.
    return (argFlags >> iArg - 1 & 1) != 0;
  }

  /**
   * Registers the new entry through init; all metadata starts at the defaults init sets, and
   * callers adjust it afterwards.
   */
  public FormulaFunction2(String s, int i, boolean bLocalized, int num, int nMinArgs, int nMaxArgs, short helpID) {
    this();
    init(s, i, bLocalized, num, nMinArgs, nMaxArgs, helpID);
  }

  /**
   * Clones the entry registered under iFuncNum, and init registers the clone again. For a number
   * other than 255 it therefore replaces the original in m_funcs, and it is added to a registry
   * list as well. Only the flags assigned below are carried over; every other field keeps the
   * default from init or from its declaration.
   */
  public FormulaFunction2(short iFuncNum) {
    FormulaFunction2 func = m_funcs[iFuncNum];
    init(new String(func.nameChars), func.resourceId, func.isLocalized, iFuncNum,
      func.m_nMinArgs, func.maxArgs, func.helpId);
    m_bAlwaysCalc = func.m_bAlwaysCalc;
    isVolatile = func.isVolatile;
    isOriginal = false;
    evalMode = func.evalMode;
    argTypes = func.argTypes;
    argFlags = func.argFlags;
    returnType = func.returnType;
  }

  @Override
  public final ResettableCopyable newInstance(CopyContext csc) {
    // Entries cannot be duplicated through the ResettableCopyable mechanism; any caller gets this
    // exception.
    throw new java.lang.UnsupportedOperationException();
  }

  /**
   * Replaces argument iArg's two-bit slot: it clears the bits with 65535 ^ (3 << offset) and ORs
   * in eType >> 5. Example: setRefArg(2) uses offset 2, clears bits 2 and 3, and ORs 1 << 2. For
   * arguments past the eighth the written bits lie outside the short and are dropped by the cast,
   * so the packed value does not change.
   */
  public void setArgType(int iArg, short eType) {
    iArg = (iArg - 1) * 2;
    argTypes = (short) ((int) argTypes & (65535 ^ 3 << iArg) | (int) eType >> 5 << iArg);
  }

  public void resetNeedsReference(int iArg) {
    // Clears bit iArg-1, the same bit setNeedsReference sets; unlike the getters there is no clamp
    // to 8.
    argFlags &= ~(1 << iArg - 1);
  }

  @Override
  public final void copy(ValueComparable v, CopyContext csc) {
    throw new java.lang.UnsupportedOperationException();
  }

  public FormulaFunction2(String s, int nStdIdentifier, int num, int nMinArgs, int nMaxArgs, short helpID) {
    // This overload marks the entry as localized and takes separate minimum and maximum argument
    // counts.
    this(s, nStdIdentifier, true, num, nMinArgs, nMaxArgs, helpID);
  }

  public FormulaFunction2(String s, int nStdIdentifier, int num, int nArgs, short helpID) {
    // This overload marks the entry as not localized and gives it a fixed arity, with nArgs as
    // both minimum and maximum.
    this(s, nStdIdentifier, false, num, nArgs, nArgs, helpID);
  }

  static {
    // Registers every built-in in sequence. In each constructor call the arguments are name,
    // resource id, function number, argument count or counts, and help id. Calls with one count
    // use the fixed-arity overload, and calls with two counts use the localized overload. Setter
    // calls come after construction because init has just reset the return type and argument types
    // to their defaults.
    FormulaFunction2 func;
    new FormulaFunction2("FALSE", 1073741896, 35, 0, (short) -1);
    new FormulaFunction2("NA", 1073741969, 10, 0, (short) -1);
    // NOW, RAND, TODAY, INDIRECT and CELL set m_bAlwaysCalc, which makes getFormulaFlags return 1
    // for them.
    func = new FormulaFunction2("NOW", 1073741976, 74, 0, (short) 22);
    func.m_bAlwaysCalc	= true;
    func.isVolatile	= true;
    new FormulaFunction2("PI", 1073741987, 19, 0, (short) -1);
    func = new FormulaFunction2("RAND", 1073741998, 63, 0,
      (short) -1);
    func.m_bAlwaysCalc	 = true;
    func.isVolatile	 = true;
    func = new FormulaFunction2("TODAY", 1073742050, 221, 0, (short) 14);
    func.m_bAlwaysCalc	 = true;
    func.isVolatile	 = true;
    new FormulaFunction2("TRUE", 1073742055, 34, 0, (short) -1);
    new FormulaFunction2("ABS", 1073741824, 24, 1, (short) -1);
    new FormulaFunction2("ACOS", 1073741825, 99, 1, (short) -1);
    new FormulaFunction2("ACOSH", 1073741826, 233, 1, (short) -1);
    new FormulaFunction2("ASIN", 1073741831, 98, 1, (short) -1);
    new FormulaFunction2("ASINH", 1073741832, 232, 1, (short) -1);
    new FormulaFunction2("ATAN", 1073741833, 18, 1, (short) -1);
    new FormulaFunction2("ATANH", 1073741835, 234, 1, (short) -1);
    new FormulaFunction2("CHAR", 1073741846, 111, 1, (short) -1);
    new FormulaFunction2("CLEAN", 1073741851, 162, 1, (short) -1);
    new FormulaFunction2("CODE", 1073741852, 121, 1, (short) -1);
    new FormulaFunction2("COS", 1073741859, 16, 1, (short) -1);
    new FormulaFunction2("COSH", 1073741860, 230, 1, (short) -1);
    new FormulaFunction2("DATEVALUE", 1073741869, 140, 1, (short) -1);
    new FormulaFunction2("DAY", 1073741871, 67, 1, (short) -1);
    new FormulaFunction2("EVEN", 1073741891, 279, 1, (short) -1);
    new FormulaFunction2("EXP", 1073741893, 21, 1, (short) -1);
    new FormulaFunction2("FACT", 1073741895, 184, 1, (short) -1);
    new FormulaFunction2("HOUR", 1073741917, 71, 1, (short) -1);
    new FormulaFunction2("INT", 1073741924, 25, 1, (short) -1);
    new FormulaFunction2("ISBLANK", 1073741928, 129, 1, (short) -1);
    new FormulaFunction2("ISERR", 1073741929, 126, 1, (short) -1);
    new FormulaFunction2("ISERROR", 1073741930, 3, 1, (short) -1);
    new FormulaFunction2("ISLOGICAL", 1073741931, 198, 1, (short) -1);
    new FormulaFunction2("ISNONTEXT", 1073741933, 190, 1, (short) -1);
    new FormulaFunction2("ISNUMBER", 1073741934, 128, 1, (short) -1);
    new FormulaFunction2("ISTEXT", 1073741936, 127, 1, (short) -1);
    new FormulaFunction2("LEN", 1073741941, 32, 1, (short) -1);
    new FormulaFunction2("LN", 1073741944, 22, 1, (short) -1);
    new FormulaFunction2("LOG10", 1073741946, 23, 1, (short) -1);
    new FormulaFunction2("LOWER", 1073741951, 112, 1, (short) -1);
    new FormulaFunction2("MINUTE", 1073741961, 72, 1, (short) -1);
    new FormulaFunction2("MONTH", 1073741967, 68, 1, (short) -1);
    new FormulaFunction2("NOT", 1073741975, 38, 1, (short) -1);
    new FormulaFunction2("ODD", 1073741979, 298, 1, (short) -1);
    new FormulaFunction2("PROPER", 1073741994, 114, 1, (short) -1);
    new FormulaFunction2("SECOND", 1073742017, 73, 1, (short) -1);
    new FormulaFunction2("SIGN", 1073742018, 26, 1, (short) -1);
    new FormulaFunction2("SIN", 1073742019, 15, 1, (short) -1);
    new FormulaFunction2("SINH", 1073742020, 229, 1, (short) -1);
    new FormulaFunction2("SQRT", 1073742025, 20, 1, (short) -1);
    new FormulaFunction2("TAN", 1073742043, 17, 1, (short) -1);
    new FormulaFunction2("TANH", 1073742044, 231, 1, (short) -1);
    new FormulaFunction2("TIMEVALUE", 1073742048, 141, 1, (short) -1);
    new FormulaFunction2("TRIM", 1073742053, 118, 1, (short) -1);
    func = new FormulaFunction2("TYPE", 1073742058, 86, 1, (short) -1);
    // TYPE's single argument stays a value argument but is flagged aggregate (bit 8) and special
    // (bit 16).
    func.resetRefArg(1);
    func.setAggregate(1);
    func.setSpecial(1);
    new FormulaFunction2("UPPER", 1073742059, 113, 1, (short) -1);
    new FormulaFunction2("VALUE", 1073742061, 33, 1, (short) -1);
    new FormulaFunction2("WEEKDAY", 1073742068, 70, 1, 2, (short) -1);
    new FormulaFunction2("YEAR", 1073742070, 69, 1, (short) -1);
    new FormulaFunction2("ATAN2", 1073741834, 97, 2, (short) -1);
    new FormulaFunction2("CEILING", 1073741844, 288, 2, (short) -1);
    func = new FormulaFunction2("COUNTIF", 1073741864, 346, 2,
      (short) -1);
    func.setRefArg(1);
    func.setAggregate(1);
    new FormulaFunction2("EXACT", 1073741892, 117, 2, (short) -1);
    new FormulaFunction2("FLOOR", 1073741904, 285, 2, (short) -1);
    new FormulaFunction2("MOD", 1073741965, 39, 2, (short) -1);
    new FormulaFunction2("REPT", 1073742004, 30, 2, (short) -1);
    new FormulaFunction2("ROUND", 1073742008, 27, 2, (short) -1);
    new FormulaFunction2("ROUNDDOWN", 1073742009, 213, 2, (short) -1);
    new FormulaFunction2("ROUNDUP", 1073742010, 212, 2, (short) -1);
    new FormulaFunction2("TEXT", 1073742046, 48, 2, (short) -1);
    new FormulaFunction2("DATE", 1073741867, 65, 3, (short) 14);
    new FormulaFunction2("MID", 1073741957, 31, 3, (short) -1);

    func = new FormulaFunction2("MIRR", 1073741963, 61, 3, (short) 9);
    func.setRefArg(1);
    func.setAggregate(1);
    new FormulaFunction2("SLN", 1073742022, 142, 3, (short) 7);
    new FormulaFunction2("TIME", 1073742047, 66, 3, (short) 18);
    new FormulaFunction2("REPLACE", 1073742002, 119, 4, (short) -1);
    new FormulaFunction2("SYD", 1073742041, 143, 4, (short) 7);
    func = new FormulaFunction2("COLUMNS", 1073741854, 77, 1, (short) -1);
    func.isRefInfo	= true;
    func.refMode	= 3;
    func.setRefArg(1);
    func.setAggregate(1);
    new FormulaFunction2("ERROR.TYPE", 1073741890, 261, 1, (short) -1);
    new FormulaFunction2("ISNA", 1073741932, 2, 1, (short) -1);
    func = new FormulaFunction2("ISREF", 1073741935, 105, 1, (short) -1);
    func.setRefArg(1);
    func.setAggregate(1);
    // Uses setRefArg's returned this, so the new entry needs no local variable.
    new FormulaFunction2("N", 1073741968, 131, 1, (short) -1).setRefArg(1);
    func = new FormulaFunction2("ROWS", 1073742012, 76, 1, (short) -1);
    func.isRefInfo	= true;
    func.setRefArg(1);
    func.setAggregate(1);
    new FormulaFunction2("T", 1073742042, 130, 1, (short) -1).setRefArg(1);
    // Accepts 1 to 30 arguments, although only eight slots exist; arguments past the eighth read
    // the eighth slot's settings through the clamping getters.
    func = new FormulaFunction2("SUM", 1073742034, 4, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    // Every argument of CALL is a reference and aggregate except the first, which is set back to
    // the value type and non-aggregate.
    func = new FormulaFunction2("CALL", 1073741843, 150, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.resetRefArg(1);
    func.setAllAggregate();
    func.resetAggregate(1);
    // The first writeFlags value in the table; the entries below use only the constants 4096,
    // 4128, 4144, 12288 and 12336, and the class only passes them through getWriteFlags.
    func.writeFlags = 4096;
    new FormulaFunction2("DB", 1073741873, 247, 4, 5, (short) 7);
    new FormulaFunction2("DDB", 1073741877, 144, 4, 5, (short) 7);
    new FormulaFunction2("DOLLAR", 1073741883, 13, 1, 2, (short) -1);
    new FormulaFunction2("USDOLLAR", 1073742060, 204, 1, 2,
      (short) -1);
    new FormulaFunction2("DAYS360", 1073741872, 220, 2, 3, (short) -1);
    new FormulaFunction2("FIND", 1073741898, 124, 2, 3, (short) -1);
    new FormulaFunction2("FIXED", 1073741903, 14, 1, 3, (short) -1);
    new FormulaFunction2("FV", 1073741908, 57, 3, 5, (short) 7);
    new FormulaFunction2("IPMT", 1073741926, 167, 4, 6, (short) 7);
    new FormulaFunction2("LEFT", 1073741939, 115, 1, 2, (short) -1);
    new FormulaFunction2("LOG", 1073741945, 109, 1, 2, (short) -1);
    new FormulaFunction2("NPER", 1073741977, 58, 3, 5, (short) -1);
    new FormulaFunction2("PMT", 1073741988, 59, 3, 5, (short) 7);
    new FormulaFunction2("PPMT", 1073741991, 168, 4, 6, (short) 7);
    new FormulaFunction2("PV", 1073741995, 56, 3, 5, (short) 7);
    new FormulaFunction2("RATE", 1073742000, 60, 3, 6, (short) 9);
    new FormulaFunction2("RIGHT", 1073742005, 116, 1, 2, (short) -1);
    new FormulaFunction2("SEARCH", 1073742015, 82, 2, 3, (short) -1);
    new FormulaFunction2("SUBSTITUTE", 1073742032, 120, 3, 4,
      (short) -1);
    func = new FormulaFunction2("SUMIF", 1073742035, 345, 2, 3,
      (short) -1);
    func.setRefArg(1);
    func.setAggregate(1);
    func.setRefArg(3);
    func.setAggregate(3);
    new FormulaFunction2("TRUNC", 1073742056, 197, 1, 2, (short) -1);
    new FormulaFunction2("VDB", 1073742066, 222, 5, 7, (short) 7);
    func = new FormulaFunction2("HLOOKUP", 1073741916, 101, 3, 4,
      (short) -1);
    func.isLookup = true;
    func.setRefArg(2);
    func.setAggregate(2);
    func.setRefArg(3);
    func.setAggregate(3);
    func = new FormulaFunction2("VLOOKUP", 1073742067, 102, 3, 4,
      (short) -1);
    func.isLookup = true;
    func.setRefArg(2);
    func.setAggregate(2);
    func.setRefArg(3);
    func.setAggregate(3);
    new FormulaFunction2("ADDRESS", 1073741827, 219, 2, 5, (short) -1);
    new FormulaFunction2("CONCATENATE", 1073741856, 336, 1, 30,
      (short) -1);
    // CHOOSE and IF set both isArrayCopy and setReturnsRef; because getFormulaFlags checks
    // isArrayCopy early, both report 16384.
    func = new FormulaFunction2("CHOOSE", 1073741850, 100, 2, 30,
      (short) -1);
    func.isArrayCopy = true;
    func.setAllRefArgs();
    func.resetRefArg(1);
    func.setAllAggregate();
    func.setSpecial(1);
    func.setReturnsRef();
    // Minimum 0, so COLUMN and ROW can also be written with no argument.
    func = new FormulaFunction2("COLUMN", 1073741853, 9, 0, 1,
      (short) -1);
    func.isRefInfo = true;
    func.refMode = 3;
    func.setRefArg(1);
    func.setCanReturnArray();
    func = new FormulaFunction2("IF", 1073741920, 1, 2, 3,
      (short) -1);
    func.isArrayCopy = true;
    func.setAllRefArgs();
    func.resetRefArg(1);
    func.setAllAggregate();
    func.setSpecial(1);
    func.setReturnsRef();
    func = new FormulaFunction2("INDEX", 1073741921, 29, 2, 4,
      (short) -1);
    func.isLookup = true;
    func.setRefArg(1);
    func.setAggregate(1);
    func.setCanReturnArray();
    func = new FormulaFunction2("INDIRECT", 1073741922, 148, 1, 2,
      (short) -1);
    // INDIRECT is both always-calc and array-copy; getFormulaFlags checks m_bAlwaysCalc first, so
    // it reports 1, not 16384.
    func.m_bAlwaysCalc = true;
    func.isArrayCopy = true;
    func.refMode = 2;
    func.setReturnsRef();
    func = new FormulaFunction2("LOOKUP", 1073741950, 28, 2, 3,
      (short) -1);
    func.isLookup = true;
    func.setRefArg(2);
    func.setAggregate(2);
    func.setRefArg(3);
    func.setAggregate(3);
    func = new FormulaFunction2("MATCH", 1073741952, 64, 2, 3,
      (short) -1);
    func.setRefArg(2);
    func.setAggregate(2);
    func.setRefArg(3);
    func = new FormulaFunction2("OFFSET", 1073741980, 78, 3, 5,
      (short) -1);
    func.isArrayCopy = true;
    func.refMode = 2;
    func.setRefArg(1);
    // OFFSET marks argument 1 as needing a reference (bit 0) without marking it aggregate.
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setReturnsRef();
    func = new FormulaFunction2("ROW", 1073742011, 8, 0, 1,
      (short) -1);
    func.isRefInfo = true;
    func.refMode = 1;
    func.setRefArg(1);
    func.setCanReturnArray();
    func = new FormulaFunction2("AND", 1073741828, 36, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("OR", 1073741981, 37, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("COUNT", 1073741861, 0, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("COUNTA", 1073741862, 169, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("AVERAGE", 1073741837, 5, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("IRR", 1073741927, 62, 1, 2,
      (short) 9);
    func.setRefArg(1);
    func.setAggregate(1);
    func = new FormulaFunction2("MAX", 1073741953, 7, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("MIN", 1073741959, 6, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("NPV", 1073741978, 11, 1, 30,
      (short) 7);
    func.setAllRefArgs();
    func.setAllAggregate();
    func.resetRefArg(1);
    func.resetAggregate(1);
    func = new FormulaFunction2("PRODUCT", 1073741993, 183, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("STDEV", 1073742027, 12, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("STDEVP", 1073742029, 193, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("VAR", 1073742062, 46, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("VARP", 1073742064, 194, 1, 30,
      (short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    func = new FormulaFunction2("SUMSQ", 1073742037, 321, 1, 30,(short) -1);
    func.setAllRefArgs();
    func.setAllAggregate();
    // addinIndex 1 selects addinClassNames[1]; evaluating or fetching this entry through getFunc
    // triggers ensureLoaded for that class.
    func = new FormulaFunction2("DAVERAGE", 1073741870, 42, 3,
      (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    // The database functions flag arguments 1 and 3 as needing a reference, while all eight
    // argument types are references.
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("DCOUNT", 1073741875, 40, 3, (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("DCOUNTA", 1073741876, 199, 3, (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("DGET", 1073741880, 235, 3,
      (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("DMAX", 1073741881, 44, 3,
      (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("DMIN", 1073741882, 43, 3,
      (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("DPRODUCT", 1073741884, 189, 3,
      (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("DSTDEV", 1073741885, 45, 3,
      (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("DSTDEVP", 1073741886, 195, 3, (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("DSUM", 1073741887, 41, 3, (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("DVAR", 1073741888, 47, 3,
      (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("DVARP", 1073741889, 196, 3,
      (short) -1);
    func.addinIndex = 1;
    func.setAllRefArgs();
    func.setNeedsReference(1);
    func.isVolatile = true;
    func.setNeedsReference(3);
    func.writeFlags = 4128;
    // addinIndex 2 routes the regression and statistics entries from here on to
    // addinClassNames[2].
    func = new FormulaFunction2("LINEST", 1073741943, 49, 1, 4,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAggregate(1);
    func.setAggregate(2);
    func.setReturnsArray();
    func.writeFlags = 4128;
    func = new FormulaFunction2("TREND", 1073742052, 50, 1, 4,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAggregate(1);
    func.setAggregate(2);
    func.setAggregate(3);
    func.setReturnsArray();
    func.writeFlags = 4128;
    func = new FormulaFunction2("LOGEST", 1073741947, 51, 1, 4,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAggregate(1);
    func.setAggregate(2);
    func.setReturnsArray();
    func.writeFlags = 4128;
    func = new FormulaFunction2("GROWTH", 1073741914, 52, 1, 4,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAggregate(1);
    func.setAggregate(2);
    func.setAggregate(3);
    func.setReturnsArray();
    func.writeFlags = 4128;
    func = new FormulaFunction2("INTERCEPT", 1073741925, 311, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("SLOPE", 1073742023, 315, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("FORECAST", 1073741905, 309, 3,
      (short) -1);
    func.addinIndex = 2;
    func.setArrayArg(2);
    func.setArrayArg(3);
    func.setAggregate(2);
    func.setAggregate(3);
    func.writeFlags = 4128;
    func = new FormulaFunction2("STEYX", 1073742031, 314, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("CORREL", 1073741858, 307, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("COVAR", 1073741865, 308, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("PEARSON", 1073741982, 312, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("RSQ", 1073742013, 313, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("RANK", 1073741999, 216, 2, 3,
      (short) -1);
    func.addinIndex = 2;
    func.setRefArg(2);
    func.setAggregate(2);
    func.writeFlags = 4128;
    func = new FormulaFunction2("LARGE", 1073741938, 325, 2, (short) -1);
    func.addinIndex = 2;
    func.setRefArg(1);
    func.setAggregate(1);
    func.writeFlags = 4128;
    func = new FormulaFunction2("SMALL", 1073742024, 326, 2, (short) -1);
    func.addinIndex = 2;
    func.setRefArg(1);
    func.setAggregate(1);
    func.writeFlags = 4128;
    func = new FormulaFunction2("TRIMMEAN", 1073742054, 331, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setRefArg(1);
    func.setAggregate(1);
    func.writeFlags = 4128;
    func = new FormulaFunction2("PERCENTILE", 1073741983, 328, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setRefArg(1);
    func.setAggregate(1);
    func.writeFlags = 4128;
    func = new FormulaFunction2("PERCENTRANK", 1073741984, 329, 2, 3,
      (short) -1);
    func.addinIndex = 2;
    func.setRefArg(1);
    func.setAggregate(1);
    func.writeFlags = 4128;
    func = new FormulaFunction2("QUARTILE", 1073741996, 327, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setRefArg(1);
    func.setAggregate(1);
    func.writeFlags = 4128;
    func = new FormulaFunction2("PROB", 1073741992, 317, 3, 4,
      (short) -1);
    func.addinIndex = 2;
    func.setArrayArg(1);
    func.setArrayArg(2);
    func.setAggregate(1);
    func.setAggregate(2);
    func.writeFlags = 4128;
    func = new FormulaFunction2("FREQUENCY", 1073741906, 252, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.setReturnsArray();
    func.writeFlags = 4128;
    func = new FormulaFunction2("MODE", 1073741966, 330, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("GEOMEAN", 1073741912, 319, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("HARMEAN", 1073741915, 320, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("KURT", 1073741937, 322, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("SKEW", 1073742021, 323, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("MEDIAN", 1073741956, 227, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("MAXA", 1073741954, 362, 1, 30,
      (short) -1);
    // The A-suffixed aggregates are the entries that pair writeFlags 4144 with a nonzero
    // writeDeleteFlags.
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4144;
    func.writeDeleteFlags = 16;
    func = new FormulaFunction2("MINA", 1073741960, 363, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4144;
    func.writeDeleteFlags = 16;
    func = new FormulaFunction2("AVEDEV", 1073741836, 269, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("DEVSQ", 1073741879, 318, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("AVERAGEA", 1073741838, 361, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4144;
    func.writeDeleteFlags = 16;
    func = new FormulaFunction2("STDEVPA", 1073742030, 364, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4144;
    func.writeDeleteFlags = 16;
    func = new FormulaFunction2("STDEVA", 1073742028, 366, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4144;
    func.writeDeleteFlags = 16;
    func = new FormulaFunction2("VARPA", 1073742065, 365, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4144;
    func.writeDeleteFlags = 16;
    func = new FormulaFunction2("VARA", 1073742063, 367, 1, 30,
      (short) -1);
    func.addinIndex = 2;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4144;
    func.writeDeleteFlags = 16;
    func = new FormulaFunction2("TRANSPOSE", 1073742051, 83, 1,
      (short) -1);
    func.addinIndex = 2;
    func.resetRefArg(1);
    func.setAggregate(1);
    func.setSpecial(1);
    func.setCanReturnArray();
    func.writeFlags = 4128;
    func = new FormulaFunction2("MDETERM", 1073741955, 163, 1,
      (short) -1);
    func.addinIndex = 2;
    func.setArrayArg(1);
    func.setAggregate(1);
    func.writeFlags = 4128;
    func = new FormulaFunction2("MINVERSE", 1073741962, 164, 1,
      (short) -1);
    func.addinIndex = 2;
    func.setArrayArg(1);
    func.setAggregate(1);
    func.setReturnsArray();
    func.writeFlags = 4128;
    func = new FormulaFunction2("MMULT", 1073741964, 165, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.setReturnsArray();
    func.writeFlags = 4128;
    func = new FormulaFunction2("SUMXMY2", 1073742040, 303, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("SUMX2MY2", 1073742038, 304, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("SUMX2PY2", 1073742039, 305, 2,
      (short) -1);
    func.addinIndex = 2;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    // addinIndex 3 routes these distribution entries to addinClassNames[3]; most keep the default
    // value arguments.
    func = new FormulaFunction2("BETADIST", 1073741840, 270, 3, 5,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("BETAINV", 1073741841, 272, 3, 5,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("BINOMDIST", 1073741842, 273, 4,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("CRITBINOM", 1073741866, 278, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("CHIDIST", 1073741847, 274, 2,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("CHIINV", 1073741848, 275, 2,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("EXPONDIST", 1073741894, 280, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("FDIST", 1073741897, 281, 3, (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("FINV", 1073741900, 282, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("GAMMADIST", 1073741909, 286, 4,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("GAMMAINV", 1073741910, 287, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("HYPGEOMDIST", 1073741919, 289, 4,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("LOGNORMDIST", 1073741949, 290, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("LOGINV", 1073741948, 291, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("NEGBINOMDIST", 1073741970, 292, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("NORMDIST", 1073741971, 293, 4,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("NORMSDIST", 1073741973, 294, 1,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("NORMINV", 1073741972, 295, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("NORMSINV", 1073741974, 296, 1,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("STANDARDIZE", 1073742026, 297, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("POISSON", 1073741989, 300, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("TDIST", 1073742045, 301, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("TINV", 1073742049, 332, 2,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("WEIBULL", 1073742069, 302, 4,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("FISHER", 1073741901, 283, 1,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("FISHERINV", 1073741902, 284, 1,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("CHITEST", 1073741849, 306, 2,
      (short) -1);
    func.addinIndex = 3;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("FTEST", 1073741907, 310, 2,
      (short) -1);
    func.addinIndex = 3;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("TTEST", 1073742057, 316, 4,
      (short) -1);
    func.addinIndex = 3;
    func.setArrayArg(1);
    func.setArrayArg(2);
    func.setAggregate(1);
    func.setAggregate(2);
    func.writeFlags = 4128;
    func = new FormulaFunction2("ZTEST", 1073742071, 324, 2, 4,
      (short) -1);
    func.addinIndex = 3;
    func.setRefArg(1);
    func.setAggregate(1);
    func.writeFlags = 4128;
    func = new FormulaFunction2("GAMMALN", 1073741911, 271, 1,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("COMBIN", 1073741855, 276, 2,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("PERMUT", 1073741985, 299, 2,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    func = new FormulaFunction2("CONFIDENCE", 1073741857, 277, 3,
      (short) -1);
    func.addinIndex = 3;
    func.writeFlags = 4128;
    // Number 255 with resource id -1: init registers it in m_funcs[255] and the built-in list,
    // because the name "*" is excluded from the add-in rule. unparse never inserts its name, since
    // it checks for 255 first.
    new FormulaFunction2("*", -1, 255, 0, 30, (short) -1);
    // addinIndex 4 routes the entries from here on to addinClassNames[4].
    func = new FormulaFunction2("POWER", 1073741990, 337, 2,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 4128;
    func = new FormulaFunction2("RADIANS", 1073741997, 342, 1,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 4128;
    func = new FormulaFunction2("DEGREES", 1073741878, 343, 1,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 4128;
    func = new FormulaFunction2("SUBTOTAL", 1073742033, 344, 1, 30,
      (short) -1);
    func.addinIndex = 4;
    func.setAllRefArgs();
    func.resetRefArg(1);
    // SUBTOTAL marks every slot as needing a reference except the first; getFormulaFlags also
    // special-cases its number 344.
    func.setAllNeedsReference();
    func.isVolatile = true;
    func.resetNeedsReference(1);
    func.writeFlags = 4128;
    func = new FormulaFunction2("ROMAN", 1073742007, 354, 1, 2, (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 4128;
    func = new FormulaFunction2("GETPIVOTDATA", 1073741913, 358, 2, 30,
      (short) -1);
    func.addinIndex = 4;
    func.setRefArg(1);
    func.setRefArg(2);
    func.setAggregate(1);
    func.isVolatile = true;
    func.writeFlags = 12336;
    func.writeDeleteFlags = 16;
    // HYPERLINK has number 359, which getFormulaFlags maps to 32768 unless an earlier check
    // matches.
    func = new FormulaFunction2("HYPERLINK", 1073741918, 359, 1, 2,
      (short) -1);
    func.addinIndex = 4;
    func.setAggregate(2);
    func.setSpecial(2);
    func.writeFlags = 12336;
    func.writeDeleteFlags = 16;
    func = new FormulaFunction2("AREAS", 1073741829, 75, 1,
      (short) -1);
    func.addinIndex = 4;
    func.setRefArg(1);
    func.writeFlags = 4128;
    func = new FormulaFunction2("CELL", 1073741845, 125, 1, 2,
      (short) -1);
    func.addinIndex = 4;
    func.m_bAlwaysCalc = true;
    func.isVolatile = true;
    func.setRefArg(2);
    func.setNeedsReference(2);
    func.writeFlags = 4128;
    func = new FormulaFunction2("COUNTBLANK", 1073741863, 347, 1,
      (short) -1);
    func.addinIndex = 4;
    func.setAllRefArgs();
    func.setAllAggregate();
    func.writeFlags = 4128;
    func = new FormulaFunction2("SUMPRODUCT", 1073742036, 228, 1, 30,
      (short) -1);
    func.addinIndex = 4;
    func.setAllArrayArgs();
    func.setAllAggregate();
    func.writeFlags = 4096;
    func = new FormulaFunction2("INFO", 1073741923, 244, 1,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 4128;
    func = new FormulaFunction2("REGISTER.ID", 1073742001, 267, 2, 3,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 4096;
    func = new FormulaFunction2("DATEDIF", 1073741868, 351, 3,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 4128;
    func = new FormulaFunction2("FINDB", 1073741899, 205, 2, 3,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 12288;
    func = new FormulaFunction2("SEARCHB", 1073742016, 206, 2, 3,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 12288;
    func = new FormulaFunction2("REPLACEB", 1073742003, 207, 4,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 12288;
    func = new FormulaFunction2("LEFTB", 1073741940, 208, 1, 2,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 12288;
    func = new FormulaFunction2("RIGHTB", 1073742006, 209, 1, 2,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 12288;
    func = new FormulaFunction2("MIDB", 1073741958, 210, 3,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 12288;
    func = new FormulaFunction2("LENB", 1073741942, 211, 1,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 12288;
    func = new FormulaFunction2("ASC", 1073741830, 214, 1,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 12288;
    func = new FormulaFunction2("DBCS", 1073741874, 215, 1,
      (short) -1);
    func.addinIndex = 4;
    func.writeFlags = 12288;
    // Creates one instance of each listed class while this class is initialised. Any Throwable is
    // swallowed, so a failure skips the remaining constructions in this block but does not undo
    // the built-in registrations above.
    try {
      new AxisHost();
      new ArrayBase();
      new FunctionLibrary();
      new EuroConvertFunction();
      new V();
      new HC();
      new II();
      new FormulaFunction();
    }
    catch (java.lang.Throwable t) {}
  }

  /**
   * Makes sure the add-in class backing this entry has been instantiated, and reports success only
   * when the slot in m_funcs now holds a different object. On an exception, or when the slot still
   * holds this entry, addinIndex is cleared, so a later call takes the failure path at once. The
   * first operand is then set to error 8 when avals is supplied. For an entry whose addinIndex is
   * already 0, this always returns false.
   */
  boolean ensureLoaded(Operand avals[], int iFirstOperand) {
    if (addinIndex != 0) {
      String	sClass = addinClassNames[addinIndex];
      try {
        Class cl = getMapperClass(sClass);
        cl.newInstance();
        // loading the add-in class replaces this entry in m_funcs
        if (m_funcs[m_eFuncNum] != this) return true;
      }
      catch(Throwable t) {}
    }
    // Reached on every failure; clearing the index stops getFunc and evaluate from retrying the
    // load on each call.
    addinIndex  =	0;
    if (avals != null) {
      avals[iFirstOperand].setError((short) 8);
    }
    return false;
  }

  public boolean getAggregate(int iArg) {
    if (iArg > 8) iArg = 8;
    // Argument n reads bit n+7, so argument 1 is bit 8 and the clamped eighth argument is bit 15.
    return (argFlags >> iArg + 7 & 1) != 0;
  }

  public void resetAggregate(int iArg) {
    argFlags &= ~(1 << iArg + 7);
  }

  public void setAggregate(int iArg) {
    argFlags |= 1 << iArg + 7;
  }

  public void setAllAggregate() {
    // Sets bits 8 to 15, marking all eight slots aggregate; isAnyAggregateArg then returns true.
    argFlags |= 0xFF00;
  }

  /**
   * Returns a single flag chosen by priority: always-calc, then array-copy, lookup, reference
   * info, then the SUBTOTAL and HYPERLINK numbers, else 0. An entry matching several conditions
   * reports only the first; INDIRECT, for example, gets 1.
   */
  public int getFormulaFlags() {
    if (m_bAlwaysCalc) return 1;
    return isArrayCopy ? 16384 : isLookup
      ? 8192 :
      isRefInfo ? 2 :
      m_eFuncNum == 344 ?	4 :         // SUBTOTAL
      m_eFuncNum == 359 ?               // HYPERLINK
        32768 : 0;
  }

  /**
   * Returns null for numbers at or beyond the table length or for empty slots. For an entry with
   * addinIndex set it runs ensureLoaded first, then re-reads the slot, so the caller receives the
   * replacement when loading succeeded.
   */
  public static FormulaFunction2 getFunc(int iFuncNum) {
    FormulaFunction2 func = null;
    if (iFuncNum < m_funcs.length) {
      func = m_funcs[iFuncNum];
      if (func != null && func.addinIndex != 0) {
        func.ensureLoaded(null, 0);
        func = m_funcs[iFuncNum];
      }
    }
    return func;
  }

  /**
   * Operands sit on eval.m_vals, with m_nVal indexing the top one. The nFuncArgs arguments end
   * there, so with the top at 7 and 3 arguments the first is at 5. The result is left in that
   * first slot, and making it the current value pops the arguments.
   */
  public void evaluate(FormulaEvaluator eval, int nFuncArgs) {
    int iFirstOperand = eval.m_val.m_nVal -
      (nFuncArgs - 1);
    evaluate(eval, eval.m_vals, iFirstOperand,
      nFuncArgs);
    eval.m_val = eval.m_vals[iFirstOperand];
  }

  public void setSpecial(int iArg) {
    // Sets bit iArg+15, the same bit getSpecial reads, so argument 1 uses bit 16.
    argFlags |= 1 << iArg + 15;
  }

  public void evaluate(FormulaEvaluator eval, Operand avals[],
                       int iFirstOperand, int nFuncArgs) {
    // Forwards to whatever entry ensureLoaded left registered under this number; on failure the
    // first operand already carries error 8 and nothing else runs.
    if (ensureLoaded(avals, iFirstOperand))
      m_funcs[m_eFuncNum].evaluate(eval, avals,
        iFirstOperand, nFuncArgs);
  }

  public final FormulaFunction2 setArrayArg(int iArg) {
    // Type 96 is stored as code 3 in the argument's two-bit slot.
    setArgType(iArg, (short) 96);
    return this;
  }

  public short getFuncNum() {
    return  m_eFuncNum;
  }

  /**
   * Fixed-arity form: uses m_nMinArgs as the operand count, so it fits entries whose minimum
   * equals their actual argument count.
   */
  public void evaluate(FormulaEvaluator eval) {
    int iFirstOperand = eval.m_val.m_nVal -
      ((int) m_nMinArgs - 1);
    evaluate(eval, eval.m_vals, iFirstOperand);
    eval.m_val = eval.m_vals[iFirstOperand];
  }

  public void setNeedsReference(int iArg) {
    // Argument n sets bit n-1 in the needs-reference group; no clamp is applied here.
    argFlags |= 1 << iArg - 1;
  }

  public int getWriteDeleteFlags() {
    return this.writeDeleteFlags;
  }

  public void setReturnsArray() {
    returnType = 96;
  }

  public void setReturnsRef() {
    returnType = 32;
  }

  public short getReturnType() {
    return (short) returnType;
  }

  public void setAllRefArgs() {
    // 21845 is 0x5555, which stores code 1 (type 32) in all eight two-bit slots.
    argTypes = (short) 21845;
  }

  public void setAllArrayArgs() {
    // -1 sets every bit, which stores code 3 (type 96) in all eight slots.
    argTypes = (short) -1;
  }

  public void setCanReturnArray() {
    // Unlike 32, 64 and 96, 79 is not a multiple of 32, so it is distinct from every value the
    // other setters and init assign.
    returnType = 79;
  }

  public void evaluate(FormulaEvaluator eval, Operand avals[],
                       int iFirstOperand) {
    // Same delegation as the four-argument form, but the target's own three-argument evaluate
    // decides how many operands to read.
    if (ensureLoaded(avals, iFirstOperand))
      m_funcs[m_eFuncNum].evaluate(eval, avals,
        iFirstOperand);
  }

  /**
   * Resets metadata to defaults (return type 64, all value arguments) and registers the entry
   * while holding the registry lock. The name must be non-empty, because funcChars[0] is read. The
   * lists are ordered only by first character: the walk stops at the first node whose first
   * character is not smaller, and the new entry is inserted before it. Starting from [FALSE, NA],
   * registering NOW gives [FALSE, NOW, NA]. A later entry therefore precedes earlier ones that
   * share its first letter.
   */
  private void	init(String s, int resourceID, boolean bLocalized,
              int iFuncNum,
         int nMinArgs, int nMaxArgs, short helpID) {
    char[]	funcChars = s.toCharArray();
    nameChars = funcChars;
    resourceId = resourceID;
    isLocalized = bLocalized;
    returnType = 64;
    m_eFuncNum = (short) iFuncNum;
    m_nMinArgs = (byte) nMinArgs;
    maxArgs =	(byte) nMaxArgs;
    helpId	=	helpID;
    setAllValueArgs();
    FormulaFunction2 func = null;
    // function number 255 is shared by add-ins, except for the "*" entry
    boolean	bAddin = iFuncNum == 255 &&
      !s.equals("*");
    FormulaFunction2 funcList;
    synchronized (registry) {
      funcList = bAddin ? registry.addins : registry.builtins;
      FormulaFunction2 funcNext = funcList;
      do {
        // The walk advances past nodes whose first character is smaller; func trails one node
        // behind so the new entry can be linked after it.
        if (funcNext == null || funcChars[0] <= funcNext.nameChars[0]) {
          break;
        }
        func = funcNext;
        funcNext = funcNext.next;
      }
      while (true);
      // No node was passed (or the list was empty), so the new entry becomes the head and func is
      // still null.
      if (funcNext == funcList) {
        next = funcList;
        funcList = this;
      }
      else {
        next = funcNext;
        func.next = this;
      }
      if (bAddin) {
        registry.addins	= funcList;
      }
      else {
        registry.builtins	=	funcList;
        // Grows m_funcs to exactly iFuncNum + 1. A later registration with the same number
        // overwrites the slot, while the earlier entry remains in the linked list.
        if (iFuncNum >= m_funcs.length) {
          FormulaFunction2[] fsNew = new FormulaFunction2[iFuncNum + 1];
          System.arraycopy(m_funcs, 0, fsNew, 0,
            m_funcs.length);
          m_funcs = fsNew;
        }
        m_funcs[iFuncNum] = this;
      }
      // Counted for both lists, so any registration makes every FunctionLists whose
      // refreshedVersion is lower look stale to loadAddin.
      registrationCount++;
    }
  }

  /**
   * Returns null for an empty name. Otherwise it first looks among add-ins already known to
   * funcLists and, if none matches, tries to load a class named after sFuncName.
   */
  public static FormulaFunction2 getAddin(FunctionLists funcLists, String sFuncName, SharedContext ctx) {
    if (sFuncName.length() > 0) {
      FormulaFunction2 funcsAddin = findAddin(funcLists, sFuncName, ctx);
      if (funcsAddin != null) {
        return funcsAddin;
      }
      funcsAddin = loadAddin(funcLists, sFuncName, ctx);
      if (funcsAddin != null) {
        return funcsAddin;
      }
    }
    return null;
  }

  /**
   * Makes up to two attempts: first with the whole name as a class name, then with the part after
   * the last dot removed. For "a.b.F" the attempts are "a.b.F" and "a.b", and with no dot the
   * second attempt returns null. Lookups always use the full original name. Any Throwable, such as
   * a missing class, is swallowed so the next attempt can run.
   */
  public static FormulaFunction2 loadAddin(FunctionLists funcLists,
                                            String sClassName, SharedContext ctx) {
    int	i;
    String	sName = sClassName;
    int iDot = 0;
    for (i = 0; i < 2; i++) {
      if (i != 0) {
        iDot = sName.lastIndexOf('.');
        if (iDot < 0) {
          return null;
        }
        sName = sName.substring(0, iDot);
      }
      try {
        // The one-argument Class.forName initialises the class, so its static initialiser may
        // register functions before any instance is made; hence the refresh and lookup before
        // newInstance.
        Class cl = Class.forName(sName);
        FormulaFunction2 func;
        // funcLists is rebuilt only when registrations have happened since it was last refreshed,
        // so unchanged lists are searched as they are.
        if (funcLists.refreshedVersion < registrationCount) {
          funcLists.refresh(ctx, false, true);
        }
        if ((func = findAddin(funcLists, sClassName, ctx)) != null) {
          return func;
        }
        // If the class did not register the function during initialisation, an instance is created
        // and the stale-check and lookup are repeated.
        cl.newInstance();
        if (funcLists.refreshedVersion < registrationCount) {
          funcLists.refresh(ctx, false, true);
        }
        if ((func = findAddin(funcLists, sClassName, ctx)) != null) {
          return func;
        }
      }
      catch(Throwable t) {}
    }
    return null;
  }

  /**
   * Matches sClassName against funcLists.m_addInNames by collation parse weights, character by
   * character, and returns the entry at the same index in m_addInFuncs. The scan relies on the
   * names being ordered by first weight. It skips names with a smaller first weight and checks
   * only the run that shares the query's first weight, stopping at the first name outside that
   * run. With first weights [3, 5, 5, 7] and a query weight of 5, it checks indexes 1 and 2 and
   * stops at 3. An empty name returns null.
   */
  public static FormulaFunction2 findAddin(FunctionLists funcLists,
                                            String sClassName,
                                            SharedContext ctx) {
    int	nClassNameLen = sClassName.length();
    CollationWeightTable table = CollationWeightTable.getWeightTable(ctx);
    short	iParseWeight0;
    if (nClassNameLen > 0) {
      iParseWeight0 = table.getParseWeight(sClassName.charAt(0));
      outerloop:
      for (int iNext = 0; iNext < funcLists.m_addInNames.length;
           iNext++) {
        // The first name whose first weight is not below the query's starts the candidate run; if
        // its weight is larger, the while loop's check breaks out at once.
        if (iParseWeight0 <= funcLists.m_addInNames[iNext].
            m_weights[0]) {
          while (iNext < funcLists.m_addInNames.length) {
            if (iParseWeight0 !=
              funcLists.m_addInNames[iNext].m_weights[0]) {
              break outerloop;
            }
            CollationKey funcName = funcLists.m_addInNames[iNext];
            // Only names with exactly as many weights as the query has characters can match;
            // position 0 is already known to be equal, so the comparison starts at 1.
            if (nClassNameLen == funcName.m_weights.length) {
              int i;
              for (i = 1; i < nClassNameLen; i++) {
                if (table.getParseWeight(sClassName.charAt(i)) != funcName.m_weights[i])
                {
                  break;
                }
              }
              // The inner loop ran to the end without a mismatch, so every character matched.
              if (i == nClassNameLen) {
                return funcLists.m_addInFuncs[iNext];
              }
            }
            iNext++;
          }
        }
      }
    }
    return null;
  }

  /**
   * Holds the heads of the two registry lists: built-ins, which include "*", and add-ins, which
   * are entries with number 255 and any other name.
   */
  static class Lists {
    FormulaFunction2	builtins;
    FormulaFunction2	addins;
  }
}
