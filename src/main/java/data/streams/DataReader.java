package data.streams;

/** DataReader is an interface to objects that can read Java scalar data from
    binary values - bytes, Java scalar numbers, and Strings. It is the reading
    counterpart of DataWriter.
**/
public interface DataReader {

    /**
     * Each getter consumes the next value from the source; any failure is reported by throwing.
     */
    public byte getByte() throws Exception;
    public short getShort() throws Exception;
    public int getInt() throws Exception;
    public long getLong() throws Exception;
    public float getFloat() throws Exception;
    public double getDouble() throws Exception;
    public String getString() throws Exception;
}
