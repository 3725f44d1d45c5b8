/*
 * Carries the file format code, code page, passwords and encryption version for a save, and
 * transfers them into the document's WorkbookProtection through applySaveOptions. The shorter
 * constructors chain down to the full one with code page 0, no passwords and encryption version 0.
 */
package app.sheet;

import sheet.core.SheetException;

public
class	WriteOptions	implements TypedReference
{
    short fileFormat;
    int codePage;
    String openPassword;
    String modifyPassword;
    short encryptionVersion;
    private  boolean modifyPasswordSet = false;

public
    WriteOptions() {
        // 18 is the format code used when none is given.
        this((short) 18);
    }

public
    WriteOptions(short fileFormat) {
        this(fileFormat, 0);
    }

public
    WriteOptions(short fileFormat, int codePage) {
        this(fileFormat, codePage, null, null, (short) 0);
    }

public
    WriteOptions(short fileFormat, int codePage, String openPassword, String modifyPassword, short encryptionVersion) {
        this.fileFormat = fileFormat;
        this.codePage = codePage;
        this.openPassword = openPassword;
        this.modifyPassword = modifyPassword;
        this.encryptionVersion = encryptionVersion;
    }

/**
 * Returns this so that calls can be chained.
 */
public
    final WriteOptions setCodePage(int codePage)
    {
        this.codePage = codePage;
        return this;
    }
private static String checkPassword(String pwd) throws SheetException {
        // Passwords longer than 15 characters throw SheetException(64), so a 16-character password
        // fails. null and "" both become null, so an empty password means none.
        if ( pwd != null && pwd.length() > 15 ) {
            throw new SheetException((short) 64);
        }
        return pwd == null || pwd.length() == 0 ? null : pwd;
    }

    WorkbookProtection applySaveOptions(SaveContext document) throws SheetException {
        WorkbookProtection saveOptions = document.getDocumentSaveOptions();
        // Code page and encryption are set before the passwords are checked, so a rejected
        // password leaves them already changed; the modify password is checked first.
        saveOptions.setCodePage(codePage);
        EncryptionType encryption = EncryptionType.fromVersion (encryptionVersion);
        saveOptions.getOptions().setDocumentEncryption(encryption);
        saveOptions.getOptions().setModifyPassword(checkPassword(modifyPassword));
        saveOptions.getOptions().setOpenPassword(checkPassword(openPassword));
        return saveOptions;
    }

    FileFormat getEncryption() throws SheetException {
        // An unknown format code throws SheetException(45) instead of returning null.
        FileFormat sf = FileFormat.findByBiffCode(this.fileFormat);
        if (sf == null) {
            throw new SheetException((short) 45);
        }
        return sf;
    }
}
