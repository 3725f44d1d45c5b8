/*
 * Wraps a formula copy for an engine and hands out a resolved instance of it.
 * getResolvableInstance copies the formula, fixes up its tree through the target engine, links the
 * result to the shared names it uses, and caches it until the cache is null or carries a flag in
 * 0x80020000.
 */
package formula;

import app.sheet.CopyOptions;

import sheet.core.ObjectArray2;

public class ResolvableFormula extends FormulaRef {

  final FormulaEngine calcEngine;
  FormulaRef          cachedInstance;

  public ResolvableFormula(FormulaEngine engine, FormulaRef formula) {
    this(engine, formula, new CopyOptions());
  }

  public ResolvableFormula(FormulaEngine engine, FormulaRef formula, CopyOptions options) {
    copy(formula, options);
    calcEngine = engine;
  }

  protected int setFlagsMasked(int iFlags) {
    // Bit 0x20000000 stays set on this formula whatever flags are applied.
    return m_iFlags = super.setFlagsMasked(iFlags) | 0x20000000;
  }

  /**
   * Copies stay resolvable wrappers tied to the same engine.
   */
  FormulaRef copyForBook(CopyOptions options) {
    return new ResolvableFormula(calcEngine, this, options);
  }

  public app.sheet.ResolvableFormula getResolvableInstance(CopyOptions options) {
    if (cachedInstance == null ||
        (cachedInstance.m_iFlags & 0x80020000) != 0) {
      // With options, the destination book's engine does the fixup; otherwise this formula's own
      // engine does.
      FormulaEngine engine = options != null ? (FormulaEngine) options.getDstBook().getCalcEngine() : calcEngine;
      FormulaRef instance = super.copyForBook(options != null ? options : new CopyOptions());
      instance.m_iFlags |= 0x40000000;
      FormulaRef fixed = engine.fixupFormulaTree(instance);
      // When fixup builds a new tree, the intermediate copy's tokens and hash are cleared.
      if (fixed != instance) {
        instance.m_firstToken = null;
        instance.m_iHash      = 0;
      }
      // register the instance with every shared name it references
      for (Token token = fixed.m_firstToken; token != null; token = token.m_next) {
        if (FormulaTokens.toReferenceType(token.m_eToken) == 2464) {
          NamedRef name_ref = ((SharedNameRefToken)token).m_vref;
          if (name_ref.pendingRefs == null)
            name_ref.pendingRefs = new ObjectArray2(FormulaRef.class);
          if (!name_ref.pendingRefs.contains(fixed))
            name_ref.pendingRefs.add(fixed);
        }
      }
      cachedInstance = fixed;
    }
    return cachedInstance;
  }
}
