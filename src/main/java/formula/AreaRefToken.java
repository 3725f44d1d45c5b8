/*
 * A formula token for a rectangular cell range, stored as two corners (m_iRow1/m_iCol1 and
 * m_iRow2/m_iCol2). evaluate and look both move the evaluator on to m_next and give it only the
 * first corner as its relative row and column offsets. fixup hands the token to the engine's
 * adjustTokenArea, which can change the corners through the setters.
 */
package formula;

import app.sheet.CopyOptions;

public class AreaRefToken extends Token
{
   public short m_iCol1, m_iCol2;
   public int   m_iRow1, m_iRow2;

   public AreaRefToken()
   {
      // Every instance is created with token id 1 and attributes 0, so clone yields token id 1 and
      // attributes 0 whatever this token's own attributes are.
      super( (short)1, 0 );
   }

   @Override
   public Token clone( CopyOptions c )
   {
    AreaRefToken art = new AreaRefToken();

    art.m_iRow1 = m_iRow1;
    art.m_iCol1 = m_iCol1;
    art.m_iRow2 = m_iRow2;
    art.m_iCol2 = m_iCol2;

    return art;
   }

   @Override
   public boolean equals( Token other )
   {
      // While FormulaEngine.isTrue() holds, only the very same object counts as equal.
      if( FormulaEngine.isTrue() )
         return this == other;

      if( !super.equals( other ) )
         return false;

      // The cast cannot fail here, because super.equals has already required the same class.
      AreaRefToken area = (AreaRefToken)other;

      if( area.m_iRow1 != m_iRow1 )
         return false;
      if( area.m_iCol1 != m_iCol1 )
         return false;
      if( area.m_iRow2 != m_iRow2 )
         return false;
      if( area.m_iCol2 != m_iCol2 )
         return false;

      return true;
   }

   @Override
   public void evaluate( FormulaEvaluator eval )
   {
    eval.m_calcToken         = m_next;
    eval.m_iRelativeRowOffset = m_iRow1;
    eval.m_iRelativeColOffset = m_iCol1;
   }

   @Override
   public void fixup( FormulaEngine fe )
   {
      fe.adjustTokenArea( this );
   }

   @Override
   public int getFormulaFlags()
   {
    return 8;
   }

   @Override
   public void look( FormulaEvaluator unlock )
   {
      unlock.m_lookToken = m_next;
      unlock.m_iRelativeRowOffset = m_iRow1;
      unlock.m_iRelativeColOffset = m_iCol1;
   }

   @Override
   public boolean needsCopyWithinGroup( CopyOptions c )
   {
      return true;
   }

   @Override
   public void unparse( FormulaUnparser eval )
   {
            eval.row = m_iRow1;
            eval.col = m_iCol1;
   }

   @Override
   public void write( RecordBuffer workBuf )
   {
      if( workBuf.m_bWriteArea ) {
         workBuf.putIndexToken( (short)1 );

         // Written only when the buffer's m_bWriteArea is set; otherwise write emits nothing for
         // this token.
         workBuf.setArea(
            m_iRow1, m_iCol1, m_iRow2, m_iCol2, true, true, true, true, 0,
            (short)0
         );
      }
   }

   @Override
   public int getCol1()
   {
      return m_iCol1;
   }

   @Override
   public int getCol2()
   {
      return m_iCol2;
   }

   @Override
   public int getRow1()
   {
      return m_iRow1;
   }

   @Override
   public int getRow2()
   {
      return m_iRow2;
   }


   /**
    * The column is narrowed to a short, so callers must pass columns that fit in the short range.
    */
   @Override
   void setCol1( int col )
   {
      m_iCol1 = (short)col;
   }


   @Override
   void setCol2( int col )
   {
      m_iCol2 = (short)col;
   }


   @Override
   void setRow1( int row )
   {
      m_iRow1 = row;
   }


   @Override
   void setRow2( int row )
   {
      m_iRow2 = row;
   }
}
