package data.streams;

/** DataWriter is an interface to objects that can write Java scalar data as
    binary values - bytes, Java scalar numbers, and Strings.
**/
public interface DataWriter {

    public void putByte(byte data) throws Exception;
    public void putShort(short data) throws Exception;
    public void putInt(int data) throws Exception;
    public void putLong(long data) throws Exception;
    public void putFloat(float data) throws Exception;
    public void putDouble(double data) throws Exception;
    public void putString(String data) throws Exception;
}
