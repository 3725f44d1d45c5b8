package data.streams;

/** StorageMarker marks the classes that read or write structured storage
    (compound files and their streams).
**/
public interface StorageMarker {

}
