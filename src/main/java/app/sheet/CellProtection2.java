/*
 * Keeps three protection flags (hidden, locked, lockText) for a drawing object, each with a
 * "defined" bit set through setDefineProp, and moves them to and from ShapeImpl objects. get
 * writes the defined flags into a shape, put reads them from one shape, and add merges further
 * shapes into what put gathered. All three do nothing while the owning sheet is protected.
 * hasClientTextbox decides which setter is allowed: hidden only without a client textbox, lockText
 * only with one.
 */
package app.sheet;

import app.drawing.ShapeImpl;
import app.richtext.ObjectBase;
import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.PropertyStateBase;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

public class CellProtection2 extends PropertyStateBase implements CellProtection
{
   private boolean hidden;
   private boolean locked;
   private boolean lockText;
   private boolean hasClientTextbox;

   /**
    * Only the base state is passed on here; the flag fields keep their defaults until copy fills
    * them from a source.
    */
   protected CellProtection2( CellProtection2 source, CopyContext copyCtx )
   {
      super( source, copyCtx );
   }

   public CellProtection2( ObjectBase owner, boolean hasClientTextbox )
   {
      super( owner );
      this.hasClientTextbox = hasClientTextbox;
   }

   @Override
   public void init()
   {
      super.init();
   }

   @Override
   public ResettableCopyable newInstance( CopyContext copyCtx )
   {
      return new CellProtection2( this, copyCtx );
   }

   public boolean isHidden()
   {
      return this.hidden;
   }

   public boolean isLocked()
   {
      return this.locked;
   }

   public boolean isLockText()
   {
      return this.lockText;
   }

   /**
    * Allowed only for objects without a client textbox; otherwise a StringException is thrown and
    * neither the value nor its defined bit changes.
    */
   public void setHidden( boolean hidden ) throws StringException
   {
      if( !this.hasClientTextbox )
      {
         this.hidden = hidden;
         this.setDefineProp( eHidden, true );
      }
      else
      {
         throw new StringException();
      }
   }

   public void setLocked( boolean locked )
   {
      this.locked = locked;
      this.setDefineProp( eLocked, true );
   }

   /**
    * The mirror of setHidden: allowed only when a client textbox is present, else StringException
    * with no change.
    */
   public void setLockText( boolean lockText ) throws StringException
   {
      if( this.hasClientTextbox )
      {
         this.lockText = lockText;
         this.setDefineProp( eLockText, true );
      }
      else
      {
         throw new StringException();
      }
   }

   @Override
   public String toString()
   {
      return super.toString();
   }

   /**
    * Any property kind outside CellProtection.EProperty is refused with a StringException.
    */
   @Override
   public void validateProperty( PropertyFlags.EProperty property ) throws StringException
   {
      if( !(property instanceof CellProtection.EProperty) )
      {
         throw new StringException();
      }
   }

   Sheet getSheetObject()
   {
      return this.getTextFontRecord().sheet;
   }

   /**
    * groupSource must be a TextFontRecord; any other object makes this cast throw
    * ClassCastException, and getSheetObject and isSheetProtected depend on it.
    */
   TextFontRecord getTextFontRecord()
   {
      return (TextFontRecord) this.groupSource;
   }

   boolean isSheetProtected()
   {
      return this.getSheetObject().isProtected();
   }

   /**
    * The locked flag is written to the shape's m_cd.visible field, and lockText only reaches
    * shapes that have a client textbox.
    */
   public void get( ShapeImpl object )
   {
      if( !this.isSheetProtected() )
      {
         if( this.isDefineProp( eLocked ) )
         {
            object.m_cd.visible = this.locked;
         }

         if( this.isDefineProp( eLockText ) && object.hasClientTextbox() )
         {
            object.m_ct.lockText = this.lockText;
         }

      }
   }

   /**
    * Overwrites the current values from the shape and marks them defined, so it starts a fresh
    * gathering that add can then merge into.
    */
   public void put( ShapeImpl object )
   {
      if( !this.isSheetProtected() )
      {
         this.setDefineProp( eLocked, true );
         this.locked = object.m_cd.visible;
         if( object.hasClientTextbox() )
         {
            this.setDefineProp( eLockText, true );
            this.lockText = object.m_ct.lockText;
         }

      }
   }

   /**
    * A flag stays defined only while every added shape agrees with it; once it goes undefined no
    * later shape defines it again. Example: locked true, shape visible false, so eLocked becomes
    * undefined.
    */
   public void add( ShapeImpl object )
   {
      if( !this.isSheetProtected() )
      {
         if( this.isDefineProp( eLocked ) )
         {
            this.setDefineProp( eLocked, this.locked == object.m_cd.visible );
         }

         if( object.hasClientTextbox() && this.isDefineProp( eLockText ) )
         {
            this.setDefineProp( eLockText, this.lockText == object.m_ct.lockText );
         }

      }
   }

   @Override
   public void copy( ValueComparable other, CopyContext copyCtx )
   {
      CellProtection2 src = (CellProtection2) other;
      this.hidden = src.hidden;
      this.locked = src.locked;
      this.lockText = src.lockText;
      // hasClientTextbox is copied too, so after copy the setters allow the same flags as on the
      // source.
      this.hasClientTextbox = src.hasClientTextbox;
      super.copy( other, copyCtx );
   }

   @Override
   public int compare( ValueComparable other, CopyContext copyCtx )
   {
      int cmp = super.compare( other, copyCtx );
      if( cmp != 0 )
      {
         return cmp;
      }
      else
      {
         CellProtection2 otherProtection = (CellProtection2) other;
         // Any difference gives 1, so the result says equal or not and gives no ordering.
         return this.locked == otherProtection.locked && this.hidden == otherProtection.hidden && this.lockText == otherProtection.lockText && this.hasClientTextbox == otherProtection.hasClientTextbox ? 0 : 1;
      }
   }
}
