package formula;

import app.sheet.CopyOptions;

import sheet.core.ObjectArray2;

public class ResolvableFormula extends FormulaRef {

  final FormulaEngine calcEngine;
  FormulaRef          cachedInstance;

  public ResolvableFormula(FormulaEngine k, FormulaRef hi) {
    this(k, hi, new CopyOptions());
  }

  public ResolvableFormula(FormulaEngine k, FormulaRef hi, CopyOptions gd) {
    copy(hi, gd);
    calcEngine = k;
  }

  protected int setFlagsMasked(int iFlags) {
    // Bit 0x20000000 is always forced on in the stored flags, whatever the mask returns.
    return m_iFlags = super.setFlagsMasked(iFlags) | 0x20000000;
  }

  FormulaRef copyForBook(CopyOptions gd) {
    return new ResolvableFormula(calcEngine, this, gd);
  }

  public app.sheet.ResolvableFormula getResolvableInstance(CopyOptions gd) {
    // The instance is rebuilt when none is cached or the cached one has any bit of 0x80020000 set.
    if (cachedInstance == null ||
        (cachedInstance.m_iFlags & 0x80020000) != 0) {
      // With copy options the destination book's engine does the fixup; otherwise this formula's
      // own engine does.
      FormulaEngine calcEngine_ = gd != null ? (FormulaEngine) gd.getDstBook().getCalcEngine() : calcEngine;
      FormulaRef hi             = super.copyForBook(gd != null ? gd : new CopyOptions());
      hi.m_iFlags |= 0x40000000;
      FormulaRef w = calcEngine_.fixupFormulaTree(hi);
      // When fixup returns a different tree, the copy's tokens and hash are dropped.
      if (w != hi) {
        hi.m_firstToken = null;
        hi.m_iHash      = 0;
      }
      // register the instance with every shared name it references
      for (Token cd = w.m_firstToken; cd != null; cd = cd.m_next) {
        // Token code 2464 is a shared name reference.
        if (FormulaTokens.toReferenceType(cd.m_eToken) == 2464) {
          NamedRef name_ref = ((SharedNameRefToken)cd).m_vref;
          if (name_ref.pendingRefs == null)
            name_ref.pendingRefs = new ObjectArray2(FormulaRef.class);
          // Each instance is added to a name's pending list at most once.
          if (!name_ref.pendingRefs.contains(w))
            name_ref.pendingRefs.add(w);
        }
      }
      cachedInstance = w;
    }
    return cachedInstance;
  }
}
