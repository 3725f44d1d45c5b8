package data.streams;

/** CharReader is the base of sources of text read one char at a time.
    After the end of the text getNextChar() returns (char) 0x00.
**/
public abstract class CharReader
    implements ReferenceCounted {

    /** Return the next char, or (char) 0x00 after the end. **/
    public abstract char getNextChar();

    /** Start reading again from the first char. **/
    public abstract void restart();
}
