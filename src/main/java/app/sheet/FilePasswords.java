/*
 * Keeps the file-level settings of a workbook: code page, encryption, file type, read-only flag
 * and the open, save, modify and automatic passwords with their encryption type. The copy
 * constructor either carries all passwords over or resets them to the state a new object has.
 * testSavePassword checks a typed password against the stored save-password hash.
 */
package app.sheet;

import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.CodePage;

public class FilePasswords
{
   Workbook workbook;
   int codePage;
   short encryption;
   short fileType;
   boolean readOnly;
   String openPassword;
   boolean openPasswordSet;
   short savePasswordHash;
   String savePasswordUser;
   String autoPassword;
   String modifyPassword;
   EncryptionType encryptPassword;
   /** The book was read with document properties given in the read options and no password. */
   boolean m_bHasProperties;
   /** 15 while the book is being written to a package, 11 once the package is finished. */
   short writeState;

   /**
    * With clearPasswords every password field is reset and encryptPassword becomes AUTO, while
    * code page, encryption, file type and read-only flag are still copied.
    */
   FilePasswords( FilePasswords base, boolean clearPasswords )
   {
      this.workbook = base.workbook;
      this.codePage = base.codePage;
      this.encryption = base.encryption;
      this.fileType = base.fileType;
      this.readOnly = base.readOnly;
      if( clearPasswords )
      {
         this.openPassword = null;
         this.openPasswordSet = false;
         this.savePasswordHash = 0;
         this.savePasswordUser = null;
         this.modifyPassword = null;
         this.autoPassword = null;
         this.encryptPassword = EncryptionType.AUTO;
      }
      else
      {
         this.openPassword = base.openPassword;
         this.openPasswordSet = base.openPasswordSet;
         this.savePasswordHash = base.savePasswordHash;
         this.savePasswordUser = base.savePasswordUser;
         this.autoPassword = base.autoPassword;
         this.modifyPassword = base.modifyPassword;
         this.encryptPassword = base.encryptPassword;
      }

   }

   /**
    * A new object starts with no passwords and encryptPassword AUTO.
    */
   FilePasswords( Workbook workbook )
   {
      this.workbook = workbook;
      this.codePage = 0;
      this.encryption = 0;
      this.fileType = 18;
      this.readOnly = false;
      this.openPasswordSet = false;
      this.savePasswordHash = 0;
      this.savePasswordUser = null;
      this.encryptPassword = EncryptionType.AUTO;
   }

   public final int getCodePage()
   {
      return this.codePage;
   }

   public final short getEncryption()
   {
      return this.encryption;
   }

   public short getFileType()
   {
      return this.fileType;
   }

   public short getWriteState()
   {
      return this.writeState;
   }

   public String getOpenPassword()
   {
      return this.openPassword;
   }

   public String getSavePasswordUser()
   {
      return this.savePasswordUser;
   }

   /**
    * A hash of 0 means no save password, so any input, even null, passes. Otherwise the password
    * is converted to bytes in the workbook's code page, in a buffer of two bytes per character,
    * hashed by PasswordCrypto with fromUnicode's result, and compared with the stored short; a
    * null password then fails at password.length().
    */
   public boolean testSavePassword( String password )
   {
      if( this.savePasswordHash == 0 )
      {
         return true;
      }
      else
      {
         CodePage converter = LocaleUtils.getTextConverter( this.workbook.getGroup() );
         MutableText tmp = new MutableText( password );
         byte[] buf = new byte[ password.length() * 2 ];
         return PasswordCrypto.encryptPassword( buf, converter.fromUnicode( buf, tmp, 0, tmp.m_nLength ), true ) == this.savePasswordHash;
      }
   }
}
