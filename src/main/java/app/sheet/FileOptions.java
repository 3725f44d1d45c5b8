package app.sheet;

import java.nio.charset.Charset;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // creation. The encoding string is passed to setOpenPassword, the password of an
        // encrypted file, and names the code page of a text file.
        return new ReadOptions() {
            @Override
            String getPassword() {
                return FileOptions.this.password;
            }
            @Override
            protected Properties getProperties() {
                return FileOptions.this.properties;
            }
        }.setCodePage(codePageValue != 0 ? codePageValue : codePageOf(encoding))
         .setOpenPassword(encoding)
         .setRecoverableFileException(errorHandler);
    }

    /**
     * The code page of an encoding name: 65001 UTF-8, 1200 and 1201 UTF-16, 28591 ISO-8859-1,
     * else the number of its windows-, cp or ibm name; 0 when there is none.
     */
    private static int codePageOf(String encoding) {
        Charset charset;
        try {
            charset = Charset.forName(encoding);
        } catch (RuntimeException e) {
            return 0;
        }
        switch (charset.name()) {
        case "UTF-8":
            return 65001;
        case "UTF-16":
        case "UTF-16LE":
            return 1200;
        case "UTF-16BE":
            return 1201;
        case "ISO-8859-1":
            return 28591;
        default:
            break;
        }
        Pattern number = Pattern.compile("(?:windows-|cp|ibm)(\\d+)", Pattern.CASE_INSENSITIVE);
        Matcher m = number.matcher(charset.name());
        if (m.matches())
            return Integer.parseInt(m.group(1));
        for (String alias : charset.aliases()) {
            m = number.matcher(alias);
            if (m.matches())
                return Integer.parseInt(m.group(1));
        }
        return 0;
    }
}
