package data.streams;

import java.io.IOException;

/** CharReader that reads a supplied String. **/
public class StringCharSource extends CharReader {

    // Fields

    private String source;

    private int position;
    private int length;

    protected int refCount = 1;

    // Methods

    /** Return the next char in the string. After the end of the string this
        method returns (char) 0x00.
    **/
    @Override
    public char getNextChar() {
	// Past the end each call returns 0x00 without advancing, so a 0x00 inside the string cannot be
	// told apart from the end.
	return (position >= length) ? (char) 0x00 : source.charAt(position++);
    }
    @Override
    public void restart() {
	position = 0;
    }


    /** Create a CharReader that reads from `string'. **/
    public StringCharSource(String string) {
	source = string;
	position = 0;
	length = source.length();
    }

    /**
     * The count starts at 1 for the creator; release() only lowers it and frees nothing.
     */
    public int addRef() {
	return ++ refCount;
    }

    public int release() throws IOException {
	return -- refCount;
    }

}
