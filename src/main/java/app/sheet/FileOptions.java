package app.sheet;

import java.util.Properties;

import sheet.core.CookieHolder;

/**
 * <p>Options used to open or create a file.</p>
 **/

public class FileOptions implements TypedReference {

    private int codePageValue;
    private Properties properties;
    private boolean recoverable;
    private String password;
    private CookieHolder errorHandler;
    private String encoding;
    /**
     * <p>Create an option object that needs to be configured before
     * used to open or create a file.</p>
     */
    public FileOptions() {
        this(0);
    }

    /**
     * <p>Create an option object, given an int representation of a
     * code page.</p>
     *
     * @param codePage The code page.
     */
    public FileOptions(int codePage) {
        this.codePageValue = codePage;
    }

    /**
     * <p>Create an option object for reading a file where it is known
     * what the character encoding of the extracted text will be.</p>
     *
     * @param aCodepage IANA character encoding, like <code>"ISO-8859-1"
     *        </code> or <code>"UTF-8"</code>.
     */
    public FileOptions(String aCodepage) {
        this();
        this.encoding = aCodepage;
    }

    /** Creates the read options for these file options.
     **/
    ReadOptions createFormat() {
        // The password and properties are read from this object when asked, not copied at
        // creation. The encoding string is passed to setOpenPassword.
        return new ReadOptions() {
            @Override
            String getPassword() {
                return FileOptions.this.password;
            }
            @Override
            protected Properties getProperties() {
                return FileOptions.this.properties;
            }
        }.setCodePage(codePageValue)
         .setOpenPassword(encoding)
         .setRecoverableFileException(errorHandler);
    }
}
