/*
 * Holds a workbook's password and encryption settings together with its code page and shared lock
 * context. One constructor takes them from a FilePasswords source. The other copies another
 * instance's settings while holding the group lock. The nested ProtectionOptions stores the open
 * and modify passwords and the encryption type. It rejects any non-null password whose length is
 * outside 1 to 15.
 */
package app.sheet;

import sheet.core.SharedContext;
import sheet.core.StringUtils;

public class WorkbookProtection
{
    /**
     * The lock comes from the source workbook's group. The encryption type is derived from the
     * source's encryption value through EncryptionType.fromVersion.
     */
    WorkbookProtection(FilePasswords source, String password, String modifyPassword)
    {
        lock = source.workbook.getGroup();
        codePage = source.getCodePage();
        copy.init(password,modifyPassword,EncryptionType.fromVersion(source.getEncryption()));
    }

    /**
     * Takes the group lock before reading src and releases it after the copy.
     */
    WorkbookProtection(SharedContext group, WorkbookProtection src)
    {
        group.getLock();
        lock = group;
        codePage = src.codePage;
        copy.copy(src.copy);
        group.releaseLock();
    }

    int getCodePage()
    {
        return codePage;
    }

    void setCodePage(int codePage)
    {
        this.codePage = codePage;
    }

    /**
     * Returns the held options object itself, so changes made through it alter this protection.
     */
    ProtectionOptions getOptions()
    { return copy; }

    private final SharedContext lock;
    private ProtectionOptions copy = new ProtectionOptions();
    private int codePage;
    
    public static class ProtectionOptions
    {
        public String getOpenPassword()
        { return openPassword; }
    
        /**
         * null is accepted and clears the password. A length of 1 to 15 is stored. An empty string
         * or a 16-character one throws IllegalArgumentException.
         */
        public void setOpenPassword(String password)
        {
            if(password != null)
            {
                final int nLen = password.length();
                if(nLen < 1 || nLen > 15)
                    throw new IllegalArgumentException();
            }
            openPassword = password;
        }
    
        public String getModifyPassword()
        { return modifyPassword; }
    
        /**
         * Same length rule as the open password.
         */
        public void setModifyPassword(String password)
        {
            if(password != null)
            {
                final int nLen = password.length();
                if(nLen < 1 || nLen > 15)
                    throw new IllegalArgumentException();
            }
            modifyPassword = password;
        }
    
        public EncryptionType getDocumentEncryption()
        { return encryption; }
    
        public void setDocumentEncryption(EncryptionType d)
        { encryption = d; }
    
        /**
         * Copies references; the password strings are immutable, so sharing them is harmless.
         */
        public void copy(ProtectionOptions src)
        {
            openPassword = src.openPassword;
            modifyPassword = src.modifyPassword;
            encryption = src.encryption;
        }
    
        /**
         * Unlike the setters, init stores the passwords without the length check.
         */
        public void init(String open, String modify, EncryptionType type)
        {
            openPassword = open;
            modifyPassword = modify;
            encryption = type;
        }
    
        /**
         * Passwords are compared through StringUtils.equals and the encryption by reference.
         */
        public boolean equals(Object rhs)
        {
            ProtectionOptions pb = (ProtectionOptions)rhs;
            return StringUtils.equals(openPassword, pb.openPassword) &&
                StringUtils.equals(modifyPassword,pb.modifyPassword) &&
                encryption == pb.encryption;
        }
    
        private String openPassword;
        private String modifyPassword;
        /**
         * Stays AUTO until init or setDocumentEncryption changes it.
         */
        private EncryptionType encryption = EncryptionType.AUTO;
    }
}
