package data.streams;

import java.io.IOException;
import java.io.InputStream;

/** An object that maintains an extendable byte array, and provides convenience
    methods.
**/
public class ChunkedByteStream
  implements RandomAccessStream {

    // Fields

    protected int refCount = 1;

    private byte[][] blocks;
    private int blockSize;

    private int size;       // Number of bytes in the blocks
    private int blockPos;   // Position in current block
    private byte[] currentBlock;
    private int blockIndex; // Number of current block
    private int blockStart; // blockIndex * blockSize
    private int blockCount; // Number of blocks

    private SeekableOutput sink; // Receives the data on the last release, or null

    // Creation

    /** Create an empty ChunkedByteStream whose size grows as needed. **/
    public ChunkedByteStream() {
        this((byte[])null);
    }

    /** Create a ChunkedByteStream that uses the byte array as its initial
        storage.
    **/
    public ChunkedByteStream(byte[] data) {
        try {
            // A given array becomes the single block, and its length the block size, so later
            // blocks are that length too; an empty array is treated like null.
            if (data != null && data.length > 0) {
                blocks = new byte[][]{data};
                blockSize = size = data.length;
            } else {
                blocks = new byte[1][];
                blocks[0] = new byte[blockSize = 8192];
            }
            currentBlock = blocks[0];
            blockCount = 1;
        } catch (Throwable e) {
            refCount = 0;
        }
    }

    /** Create a ChunkedByteStream that writes to a sink. The data written into
        this stream is only flushed to the sink when the last reference to the
        stream is released.
    **/
    public ChunkedByteStream(SeekableOutput sink) {
        this();
        this.sink = sink;
    }

    /** Create a random-access ChunkedByteStream that is initialized with
        `prefixSize' bytes of `prefix', followed by `data'.
    **/
    public ChunkedByteStream(byte[] prefix, int prefixSize, SeekableInput data)
        throws IOException {
        this();
        byte[] block = currentBlock;
        // The first `prefixSize' bytes must fit in one block of 8192 bytes.
        size = prefixSize;
        blockPos = prefixSize;
        System.arraycopy(prefix, 0, block, 0, prefixSize);
        read(data);
    }

    /** Create a random-access ChunkedByteStream that is initialized with a
        byte stream.
    **/
    public ChunkedByteStream(SeekableInput data)
        throws IOException {
        this();
        read(data);
    }

    /** Create a random-access ChunkedByteStream that is initialized with a
        byte stream.
    **/
    public ChunkedByteStream(InputStream data)
        throws IOException {
        this();
        read(data);
    }


    // Reference counting

    public int addRef() {
        return ++refCount;
    }
    
    public int release() throws IOException {
        // The sink gets the data only when the count drops to exactly 0; further releases go
        // negative and don't flush again.
        if (--refCount == 0) {
            flushOnRelease();
        }
        return refCount;
    }

    public void flush() throws IOException { }

    public void flushOnRelease() throws IOException {
        if (sink != null) {
            for (int ii = 0; ii < blockCount; ++ii) {
                // Every block but the last is full; the last holds what is left, e.g. size 10000
                // with 8192-byte blocks puts 1808 bytes in block 1.
                int len = (ii + 1 < blockCount) ? blockSize : size - ii * blockSize;
                sink.write(blocks[ii], 0, len);
            }
            sink.flush();
        }
    }

    // Inquiry

    /** Access position in the stream. **/
    public long getPosition() throws IOException {
        return blockStart + blockPos;
    }

    /** Return true if the object supports random access (seek). **/
    public boolean isSeekable() {
        return true;
    }

    /** Return number of bytes in the stream. **/
    public long length() throws IOException {
        return size;
    }

    // Read operations

    /** Return the next byte, or -1 if the end of the stream is reached.
    **/
    public int read() throws IOException {
        if (blockStart + blockPos >= size) {
            return -1;
        } else {
            // The position is allowed to sit at the end of a full block, so the move to the next
            // block is done lazily here.
            if (blockPos == blockSize) {
                currentBlock = blocks[++ blockIndex];
                blockStart += blockSize;
                blockPos = 0;
            }
            return ((int) currentBlock[blockPos ++]) & 0xff;
        }
    }
    
    /** Read a sequence of bytes into `data'. Return the number of bytes read,
        or -1 if end-of-stream already encountered before the call to read()
        with no bytes read.
    **/
    public int read(byte[] data, int offset, int length) throws IOException {
        // Quick common case: the request fits in the current block
        int numAvailable = blockIndex + 1 != blockCount ? blockSize : size - blockStart;
        if (blockPos + length <= numAvailable) {
            System.arraycopy(currentBlock, blockPos, data, offset, length);
            blockPos += length;
            return length;
        }
        int numRead = 0;
        while (numRead < length) {
            int copySize = length - numRead;
            if (copySize > numAvailable - blockPos) {
                copySize = numAvailable - blockPos;
            }
            System.arraycopy(currentBlock, blockPos, data, offset, copySize);
            blockPos += copySize;
            offset += copySize;
            if ((numRead += copySize) == length) {
                break;
            }
            // At the end of the last block, a short count is returned, or -1 when nothing was
            // read.
            if (blockIndex + 1 == blockCount) {
                return numRead > 0 ? numRead : -1;
            }
            currentBlock = blocks[++ blockIndex];
            blockStart += blockSize;
            blockPos = 0;
            numAvailable = blockIndex + 1 != blockCount ? blockSize : size - blockStart;
        }
        return numRead;
    }


    // Write operations

    public void seek(long position) throws IOException {
        // Seeking to `size' is allowed, so that writing can append.
        if (position < 0 || position > size) {
            throw new IOException();
        }
        int pos = (int) position;
        int wantedBlock = pos / blockSize;
        if (wantedBlock != blockIndex) {
            // A position exactly at the end of a full last block needs a new block to hold the
            // next write.
            if (wantedBlock == blockCount) {
                addBlock();
            }
            byte[][] blocks_ = blocks;
            blockIndex = wantedBlock;
            currentBlock = blocks_[wantedBlock];
            blockStart = wantedBlock * blockSize;
        }
        blockPos = pos - blockStart;
    }

    public void write(byte[] data, int offset, int length) {
        // Write to current block
        if (blockPos + length > blockSize) {
            for (;;) {
                int copySize = length;
                if (copySize > blockSize - blockPos) {
                    copySize = blockSize - blockPos;
                }
                System.arraycopy(data, offset, currentBlock, blockPos, copySize);
                blockPos += copySize;
                if ((length -= copySize) == 0) {
                    break;
                }
                offset += copySize;
                nextBlock();
            }
        } else {
            System.arraycopy(data, offset, currentBlock, blockPos, length);
            blockPos += length;
        }
        // Writing inside the existing data leaves `size' alone; only writing past it grows the
        // stream.
        int sizeIncrease = blockStart + blockPos - size;
        if (sizeIncrease > 0) {
            size += sizeIncrease;
        }
    }

    /** Append the contents of a SeekableInput to the ChunkedByteStream, then
        seek to the start.
    **/
    public void read(SeekableInput data) throws IOException {
        // Appends at the end of the data, and a full block is only swapped for a new one before
        // the next read into it.
        seek(size);
        for (;;) {
            if (blockPos == blockSize) {
                nextBlock();
            }
            int amount = data.read(currentBlock, blockPos, blockSize - blockPos);
            // Any negative count is taken as the end of input; the stream is then left at position
            // 0.
            if (amount < 0) {
                seek(0);
                return;
            }
            blockPos += amount;
            size += amount;
        }
    }

    /** Append the contents of an InputStream to the ChunkedByteStream, then
        seek to the start.
    **/
    public void read(InputStream data) throws IOException {
        seek(size);
        for (;;) {
            if (blockPos == blockSize) {
                nextBlock();
            }
            int amount = data.read(currentBlock, blockPos, blockSize - blockPos);
            if (amount < 0) {
                seek(0);
                return;
            }
            blockPos += amount;
            size += amount;
        }
    }


    /** Return a copy of the buffer as a byte array. **/
    public byte[] toByteArray() {
        byte[] copy = new byte[size];
        for (int ii = 0; ii < blockCount; ++ii) {
            int copySize = ii + 1 < blockCount ? blockSize : size - ii * blockSize;
            System.arraycopy(blocks[ii], 0, copy, ii * blockSize, copySize);
        }
        return copy;
    }
    

    // private

    /** Add a new block to `blocks'. This involves expanding `blocks' if needed. **/
    private void addBlock() {
        // The block table doubles when full, so growth is amortized.
        if (blockCount == blocks.length) {
            byte[][] expanded = new byte[blockCount * 2][];
            System.arraycopy(blocks, 0, expanded, 0, blockCount);
            blocks = expanded;
        }
        // Blocks past blockCount may already exist from earlier growth and are reused.
        if (blocks[blockCount] == null) {
            blocks[blockCount] = new byte[blockSize];
        }
        ++ blockCount;
    }
    
    /** Force a move to the next block in `blocks'. **/
    private void nextBlock() {
        int wantedBlock = blockIndex + 1;
        if (wantedBlock == blockCount) {
            addBlock();
        }
        byte[][] blocks_ = blocks;
        blockIndex = wantedBlock;
        currentBlock = blocks_[wantedBlock];
        blockStart += blockSize;
        blockPos = 0;
    }
}
