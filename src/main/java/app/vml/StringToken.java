/*
 * Text constant token: evaluation copies m_chars into an empty text value from getPreIncVal,
 * equality and hashing walk every character, unparsing writes a quoted literal, and writing stores
 * the token followed by the characters.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.FormulaRef;
import formula.Token;
import formula.RecordBuffer;
import formula.FormulaUnparser;

import sheet.core.MutableText;

/**
 * Represents a string constant token on the calculation stack. The token
 * encapsulates a string value.
 */
public class StringToken extends Token
{
   public char[] m_chars;

   /**
    * Leaves m_chars null; it must be set before evaluate, equals, hashCode, unparse or write, each
    * of which reads its length.
    */
   public StringToken( int iGflgs )
   {
      super((short) 23, iGflgs);
   }
   
   public StringToken( char[] chars, int offset, int length, int iGflgs )
   {
      super((short) 23, iGflgs);
      m_chars = new char[length];
      // Copies only the requested slice, so the caller's array can change afterwards without
      // affecting the token.
      System.arraycopy(chars, offset, m_chars, 0, length);
   }

   public Token clone( CopyOptions copyOpts )
   {
      StringToken a = new StringToken(getAttributes());
      // The clone shares the same array rather than copying it, so its characters must not be
      // changed in place.
      a.m_chars = this.m_chars;
      return a;
   }   

   public boolean equals( Token a )
   {
      if (!(super.equals(a)))
         return false;
      StringToken b = (StringToken) a;         
      // Lengths are compared first so the loop below never indexes past the shorter array.
      if (m_chars.length != b.m_chars.length)
         return false;
       int i = m_chars.length;
       while (--i >= 0) {
          if (m_chars[i]!=b.m_chars[i])
             return false;          
       }
       return true;
   } 

   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.getPreIncVal().makeEmptyText(m_chars.length).append(m_chars);
   }

   public void hashCode(FormulaRef a)
   {
      super.hashCode(a);
      int i = m_chars.length;
      while (--i >= 0)
         a.addHash(m_chars[i]);
   }

   public void unparse(FormulaUnparser a)
   {
      MutableText s = a.m_bufs[++a.m_iBuf];
      s.append('"');
      for (int i = 0; i < m_chars.length; i++) {
         char c = m_chars[i];
         // Embedded quotes are doubled: the text a"b is written as "a""b".
         if (c == '"')
            s.append('"');
         s.append(c);
      }
      s.append('"');
   }

   public void write(RecordBuffer buf)
   {
      buf.putToken(getToken());
      buf.putString(m_chars, false);
   }

}
