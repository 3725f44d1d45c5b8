package formula;

import app.sheet.CopyOptions;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/* Token
 *
 * Base class for formula tokens.
 *
 */
public class Token extends FormulaTokens
{
   /**
    * m_eToken carries the token id plus operand-type bits 0x60. m_iAttributes keeps the paren
    * count in bits 0-4 and the token type in bits 5-6.
    */
   public short m_eToken;
   public byte  m_iAttributes;
   public Token m_next;

   public Token( short n, int iAttrs )
   {
      this.m_eToken = n;
      m_iAttributes = (byte)iAttrs;
   }

   public Token clone( CopyOptions c )
   {
    return new Token( m_eToken, getAttributes() );
   }

   @Override
   public final ResettableCopyable newInstance( CopyContext ctx )
   {
    // Tokens are copied only through clone(CopyOptions); the generic copy protocol is refused.
    throw new UnsupportedOperationException();
   }

   @Override
   public final void copy( ValueComparable vc, CopyContext ctx )
   {
    throw new UnsupportedOperationException();
   }

   /* equals()
    *
    * Compares against other Token. Returns TRUE if other
    * has the same class, token and attributes as 'this'.
    *
    */
   public boolean equals( Token other )
   {
      // A true result guarantees the same runtime class, so overrides may cast other after calling
      // this. A null other throws.
      return getClass() == other.getClass() &&
         this.m_eToken == other.m_eToken &&
         this.m_iAttributes == other.m_iAttributes;
   }

   /* getFormulaFlags()
    *
    * Returns the formula flags describing this token.
    * The range operator reports 16384, all other tokens 0.
    * Subclasses override to report their own flags.
    */
   public int getFormulaFlags()
   {
      int attrs = 0;

      switch( m_eToken ) {
        case 17: // range
          attrs = 16384;
          break;
        default:
          break;
      }

      return attrs;
   }

   /**
    * Returns the write flags for this token; none by default.
    */
   public int getWriteFlags()
   {
    return 0;
   }

   /**
    * Returns the delete flags for this token; none by default.
    */
   public int getWriteDeleteFlags()
   {
    return 0;
   }

   public void hashCode( FormulaRef iterator )
   {
    iterator.addHash( m_eToken );
   }

   /* replaceToken()
    *
    * If oldToken is the next token in the chain, newToken
    * replaces it.
    *
    */
   public void replaceToken( Token oldToken, Token newToken )
   {
      if( m_next == oldToken )
         m_next = newToken;
   }

   /* setOperandType()
    *
    * Replaces the operand type bits of this token.
    *
    */
   public void setOperandType( short type )
   {
      // type must already sit in bits 5-6. Example: 0x44 with type 0x20 gives 0x24, since & binds
      // tighter than |.
      m_eToken = (short)(m_eToken & ~0x60 | type);
   }

   /* setTokenType()
    *
    * Stores the token type in the attribute bits.
    */
   public void setTokenType( short tokenType )
   {
      // tokenType is shifted into bits 5-6. Example: attributes 0x03 with type 2 gives 0x43. Types
      // above 3 reach bit 7.
      m_iAttributes = (byte)(m_iAttributes & ~0x60 | tokenType << 5);
   }

   /**
    * If you need to mark a token as in-use, but do not want to specialize it,
    * then use this routine
    */
   @Override
   public void setUsed() {}

   /**
    * Writes the token id to the record buffer.
    */
   public void write( RecordBuffer workBuf )
   {
    workBuf.putIndexToken( getToken() );
   }

   int getOperandCount()
   {
    return OperatorToken.getOp( m_eToken ).getOperandCount();
   }

   public int getCol1() {
      return -1;
   }

   // default support
   public int getCol2() {
    return getCol1();
   }

   // default
   ExternalSheetRef getAuxiliary()
   {
    return null;
   }

   public int getRow1()
   {
    return -1;
   }

   // default support
   public int getRow2()
   {
    return getRow1();
   }

   // default support
   boolean isRelative()
   {
    return false;
   }

   public boolean isCol1Relative()
   {
      return false;
   }

   // default support
   public boolean isCol2Relative()
   {
    return isCol1Relative();
   }

   public boolean isRow1Relative()
   {
      return false;
   }

   // default support
   public boolean isRow2Relative()
   {
    return isRow1Relative();
   }

   @Override
   public boolean isHit()
   {
    return false;
   }

   public boolean isReference()
   {
      return false;
   }

   // default support
   public boolean isRefToken()
   {
    return false;
   }

   public boolean isAreaToken()
   {
      return false;
   }

   public boolean isNameToken()
   {
      return false;
   }

   /* getExternSheet()
    *
    * Returns the external sheet reference the token carries, or
    * null when it carries none.
    */
   ExternalSheetRef getExternSheet()
   {
      return null;
   }

   /* setExternSheet()
    *
    * Points the token at another external sheet reference; only
    * tokens that carry one (see getExternSheet) keep it.
    */
   void setExternSheet( ExternalSheetRef ref )
   {
   }

   /* canExpand()
    *
    * Whether the token's range grows when cells are inserted just
    * past its end. No token does by default.
    */
   public boolean canExpand()
   {
      return false;
   }

   @Override
   public String toString()
   {
      return super.toString();
   }

   public boolean needsCopyWithinGroup( CopyOptions c )
   {
      return false;
   }

   // default sets nothing
   void setCol1( int col ) {}

   // default sets nothing
   void setCol2( int col ) {}

   // default sets nothing
   void setRow1( int row ) {}

   // default sets nothing
   void setRow2( int row ) {}

   // default sets nothing
   void setAuxiliary( ExternalSheetRef ref ) {}

   public void look( FormulaEvaluator eval ) throws InterruptedException
   {
      eval.m_lookToken = m_next;
   }

   public final short getBaseToken()
   {
    return toReferenceType( m_eToken );
   }

   public final short getOperandType()
   {
    return Token.getOperandType( m_eToken );
   }

   public final boolean isValueOperand()
   {
    return isValueOperand( m_eToken );
   }

   public final int getParens()
   {
      return m_iAttributes & 0x1f;
   }

   public int getUnparseParens()
   {
      return m_iAttributes & 0x1f;
   }

   // parens count is stored in the low 5 bits of the attributes
   public void setParens( int parens )
   {
      // 31 is the most the five low attribute bits can hold.
      if( parens > 31 )
         throw new IllegalArgumentException();

      m_iAttributes = (byte)(m_iAttributes & ~0x1f | parens);
   }

   public final short getToken()
   {
    return m_eToken;
   }

   public void fixup( FormulaEngine pEng )
   {
      // do nothing.
   }

   public short getTokenType()
   {
      // An explicit type 3 in the attributes wins. Otherwise the operand bits decide: 0x20 gives
      // 2, 0x40 gives 0, 0x60 gives 1. With none set, the stored attribute type is returned.
      short type = (short)((m_iAttributes >> 5) & 3);

      if( type == 3 )
         return 3;

      switch( m_eToken & 0x60 ) {
        case 0x20:
          type = 2;
          break;
        case 0x40:
          type = 0;
          break;
        case 0x60:
          type = 1;
          break;
        default:
          break;
      }

      return type;
   }

   public final int getAttributes()
   {
    return m_iAttributes;
   }

   public void unparse( FormulaUnparser eval )
   {
      switch( m_eToken ) {
       case 3:
       case 4:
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
       case 16:
       case 17:
       case 18:
       case 19:
       case 20:
         OperatorToken.unparse( m_eToken, eval );
         break;
       case 22:
         // The missing-argument token writes no text here; it only advances m_iBuf.
         eval.m_iBuf++;
         break;
       default:
        break;
      }
   }

   public void evaluate( FormulaEvaluator eval ) throws InterruptedException
   {
      switch( m_eToken ) {
       case 3:
         eval.add();
         break;
       case 4:
         eval.sub();
         break;
       case 5:
         eval.mul();
         break;
       case 6:
         eval.div();
         break;
       case 7:
         eval.power();
         break;
       case 8:
         eval.concat();
         break;
       case 9:
         eval.lt();
         break;
       case 10:
         eval.le();
         break;
       case 11:
         eval.eq();
         break;
       case 12:
         eval.ge();
         break;
       case 13:
         eval.gt();
         break;
       case 14:
         eval.ne();
         break;
       case 15:
         eval.iSect();
         break;
       case 16:
         eval.union();
         break;
       case 17:
         eval.range();
         break;
       case 19:
         eval.uMinus();
         break;
       case 20:
         eval.percent();
         break;
       case 22:
         eval.missArg();
         break;
       default:
        break;
      }

      // Every token, including unknown ids, hands control to m_next after its action.
      eval.m_calcToken = m_next;
   }

   /* findNearestOperator
    *
    * Returns the first operator at parenLevel 1 in the
    * following token chain.
    *
    * If no operator found, returns zero.
    */
   public final short findNearestOperator()
   {
      // Counts pending operands in evaluation order. An operand raises the level, a binary
      // operator lowers it by one, and a function token lowers it by its operand count minus one.
      // Starting at A in "A B +", B gives 2 and + gives 1, so + is returned. In "A B C * +", *
      // only drops the level to 2, so + is returned.
      int parenLevel = 1;

      for( Token token = m_next; token != null; token = token.m_next ) {
        switch( token.getBaseToken() ) {
          case 3:
          case 4:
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
          case 16:
          case 17:
            if( --parenLevel <= 1 )
               return token.m_eToken;
            break;
          case 22: case 23:
          case 28: case 29: case 30: case 31: case 32:
          case 35: case 36: case 37: case 38: case 39:
          case 42: case 43: case 44: case 45:
          case 57: case 58: case 59: case 60: case 61:
            // operands
            parenLevel++;
            break;
          case 33:
          case 34:
            // A function consumes getOperandCount operands and leaves one result.
            if( (parenLevel -= token.getOperandCount() - 1) <= 1 )
               return token.m_eToken;
            break;
          default:
            break;
        }
      }

      return 0;
   }
}
