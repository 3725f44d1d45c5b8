package data.streams;

import java.io.IOException;

/** ReferenceCounted is an interface to objects that have reference counting,
    i.e. whose lifetime lasts until the last holder releases them. Objects
    that are used by more than one class will probably want to participate in
    reference counting.
**/
public interface ReferenceCounted {

    public int addRef();
    public int release() throws IOException;
}
