package data.streams;

/** An object that makes a RandomAccess stream of bytes available for both input
    and output.
**/
public interface RandomAccessStream
    extends SeekableInput, SeekableOutput {

}
