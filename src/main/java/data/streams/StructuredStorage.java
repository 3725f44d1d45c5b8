package data.streams;

import java.io.IOException;

/** StructuredStorage is an interface to a hierarchy of named storages and
    streams kept in one file. Names are compared without regard to case.
    The flags follow the open mode bits: 0x10 share-exclusive, 0x2 read-write,
    0x1 write only.
**/
public interface StructuredStorage
    extends ReferenceCounted {

    /** Open an existing stream; throws when it does not exist. **/
    public RandomAccessStream openStream(String name, int flags) throws IOException;
    /** Create a stream, replacing one of the same name. **/
    public RandomAccessStream createStream(String name, int flags) throws IOException;
    /** Open an existing sub-storage; throws when it does not exist. **/
    public StructuredStorage openStorage(String name, int flags) throws IOException;
    /** Create a sub-storage, replacing an element of the same name. **/
    public StructuredStorage createStorage(String name, int flags) throws IOException;
    /** The names of the elements directly in this storage. **/
    public String[] getElementNames() throws IOException;
    /** Copy the element to another storage under a new name; flags bit 0 set keeps the
        source, otherwise it is removed from this storage. **/
    public void moveElementTo(String name, StructuredStorage dest, String newName, int flags) throws IOException;
}
