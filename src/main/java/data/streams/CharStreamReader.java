/*
 * Decodes a whole SeekableInput into a String up front and then serves it one char at a time. set
 * drains the input, chooses a charset from a byte order mark or else from the code page, and
 * resets the position. The reader holds a reference on the input it decoded and gives it back when
 * its own count drops to zero.
 */
package data.streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/** CharReader that decodes the bytes of a SeekableInput. The code page names
    the encoding (1200 UTF-16LE, 1201 UTF-16BE, 65001 UTF-8, others the Windows
    code page of that number); a byte order mark overrides it.
**/
public class CharStreamReader extends CharReader {

    private String text = "";
    private int position;
    private SeekableInput input;
    protected int refCount = 1;

    public CharStreamReader() {
    }

    /** Read and decode all of `in'; the reader keeps a reference to it until released. **/
    public void set(SeekableInput in, short codePage) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; )
            bytes.write(buf, 0, n);
        byte[] data = bytes.toByteArray();
        int start = 0;
        Charset cs;
        // Bytes are masked with 0xff because Java bytes are signed; the UTF-8 mark is tested first
        // and the mark bytes are skipped via start.
        if (data.length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF) {
            cs = Charset.forName("UTF-8");
            start = 3;
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) {
            cs = Charset.forName("UTF-16LE");
            start = 2;
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) {
            cs = Charset.forName("UTF-16BE");
            start = 2;
        } else {
            // Masking undoes sign extension of the short: the code page 65001 arrives as -535 and
            // comes back as 65001.
            cs = charsetFor(codePage & 0xffff);
        }
        text = new String(data, start, data.length - start, cs);
        position = 0;
        // The new input is referenced before the old one is released, so passing the same input
        // twice never drops it to zero.
        in.addRef();
        if (input != null)
            input.release();
        input = in;
    }

    private static Charset charsetFor(int codePage) {
        String name;
        switch (codePage) {
        case 0:
            // Code page 0 uses the platform default charset.
            return Charset.defaultCharset();
        case 1200:
            name = "UTF-16LE";
            break;
        case 1201:
            name = "UTF-16BE";
            break;
        case 65001:
            name = "UTF-8";
            break;
        case 28591:
            name = "ISO-8859-1";
            break;
        default:
            // Other numbers become a Cp name, such as 1252 giving "Cp1252"; a name the runtime
            // rejects throws an unchecked exception, caught below, which falls back to
            // windows-1252.
            name = "Cp" + codePage;
            break;
        }
        try {
            return Charset.forName(name);
        } catch (RuntimeException e) {
            return Charset.forName("windows-1252");
        }
    }

    public char getNextChar() {
        // A U+0000 char inside the text reads the same as the end; chars outside the basic plane
        // come back as two surrogate chars.
        return (position >= text.length()) ? (char) 0x00 : text.charAt(position++);
    }

    public void restart() {
        position = 0;
    }

    public int addRef() {
        return ++refCount;
    }

    public int release() throws IOException {
        // refCount starts at 1 for the creator; the input is released only when the last holder
        // lets go.
        if (--refCount == 0 && input != null) {
            input.release();
            input = null;
        }
        return refCount;
    }
}
