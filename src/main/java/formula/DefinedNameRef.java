/*
 * Holds a reference to a defined name, or to an add-in function, by name together with an optional
 * sheet index and a scoped flag. bind stores these fields and then calls resolve against a
 * SupBook. For an add-in book, resolve fills addin. Otherwise it looks up the best-matching
 * DefinedName in the book for the mapped sheet.
 */
package formula;

import app.sheet.CopyOptions;
import app.sheet.DefinedName;
import app.sheet.Sheet;
import app.sheet.Workbook;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/* DefinedNameRef
 *
 * Reference to a defined name or an add-in function, optionally bound to a sheet.
 *
 */
class DefinedNameRef extends HitResult {

   FormulaEngine calcEngine;
   boolean       scoped;
   String        name;
   DefinedName   definedName;     // Resolved defined name.
   FormulaRef    extraTokens;
   FormulaFunction2 addin;
   int           sheetIndex;

   DefinedNameRef( FormulaEngine calcEngine )
   {
      this.calcEngine = calcEngine;
      // A sheetIndex of -1 means the reference is not tied to any sheet.
      sheetIndex      = -1;
   }

   @Override
   public ResettableCopyable newInstance( CopyContext c )
   {
    FormulaEngine fe;
    // When copying into another book, the new reference is tied to the destination book's calc
    // engine rather than this one.
    CopyOptions co = c instanceof CopyOptions ? (CopyOptions)c : null;

    if( co != null )
      fe = (FormulaEngine)co.getDstBook().getCalcEngine();
    else
      fe = calcEngine;

    return new DefinedNameRef( fe );
   }

   @Override
   public int compare( ValueComparable vc )
   {
      DefinedNameRef dnr = (DefinedNameRef)vc;

      // Names are compared case-insensitively by the engine's group. The result is 0 for a match
      // and 1 otherwise, so it gives no ordering.
      return this.calcEngine.m_group.equalsIgnoreCase( name, dnr.name ) && scoped == dnr.scoped && sheetIndex == dnr.sheetIndex
	          ? 0
	          : 1;
   }

   @Override
   public void copy( ValueComparable vc, CopyContext c )
   {
      DefinedNameRef dnr = (DefinedNameRef)vc;

      scoped     = dnr.scoped;
      // The resolved name is dropped, so a copy must be resolved again before definedName can be
      // used.
      definedName = null;
      name       = dnr.name;
      sheetIndex = dnr.sheetIndex;

      if( c instanceof CopyOptions ) {
        CopyOptions co = (CopyOptions)c;

        // Under CopyOptions the extra tokens are cloned; in any other context the same FormulaRef
        // object is shared.
        extraTokens = dnr.extraTokens == null
              ? null
              : (FormulaRef)(dnr.extraTokens.clone( co ));
       }
       else
        extraTokens = dnr.extraTokens;
   }

   @Override
   public int hashCode()
   {
      int hash = 0;

      if( name != null ) {
        int nNameChars = name.length();

        for( int i = 0; i < nNameChars; i++ )
          hash = 31 * hash + Character.toUpperCase( name.charAt( i ) );
      }

      return hash;
   }

   void bind( SharedContext sh, String name, int sheetIndex, boolean scoped, SupBook supbook ) {
      this.name   = name;
      this.scoped = scoped;
      this.sheetIndex  = sheetIndex;

      // will figure out addin too...
      resolve( sh, supbook, false );
   }

   void resolve( SharedContext         ctx,
	                  SupBook supbook,
	                  boolean                   fBind ) {

      if( supbook.addin ) {
         int iTry = 1;
         FormulaFunction2 fn = null;

         // At most two lookups happen. If the first lookup fails and the book is not yet linked,
         // the class with this name is loaded and instantiated and the lookup is tried once more.
         // If loading throws, the loop stops with a null add-in.
         while( iTry <= 2 ) {
            fn = FormulaFunction2.getAddin( FunctionLists.getFuncLists( ctx ), name, ctx );

            // addin could be found
            if( fn != null )
               break;

            // linking was already tried, give up
            if( supbook.linked ) {
               break;
            }

            try {
               // The book is marked linked before loading, so a failed load is never repeated on
               // later resolves of the same book.
               supbook.linked = true;
               Class.forName( name ).newInstance();

               // successfully linked new addin!
               iTry++;
            } catch( Throwable t ) {
               // class could not be loaded or instantiated
               break;
            }
         }

         this.addin = fn;
      } else {
         definedName = null;

         Workbook book = supbook.book;

         if( book != null ) {
            Sheet currentSheet = null;

            if( sheetIndex >= 0 ) {
               // Only while binding is the stored index mapped through the SupSheet to its new
               // index. Anything missing or negative becomes -1, and a lookup with -1 passes a
               // null sheet.
               if( fBind ) {
                  SupSheet ss = supbook.getSupSheet( sheetIndex );

                  // missing or unmapped sheets become -1
                  if( ss == null || (sheetIndex = ss.getLegacyNewIndex()) < 0 )
                     sheetIndex = -1;
               }

               if( sheetIndex >= 0 )
                  currentSheet = book.getSheetImpl( sheetIndex );
            }

            definedName = supbook.book.findBestDefinedName( name, currentSheet );
         }
      }
   }
}
