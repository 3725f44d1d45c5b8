/*
 * Wraps a RandomAccessFile as a reference-counted random access stream. The object starts holding
 * one reference; addRef and release move the count, and the release that brings it to zero closes
 * the file and clears the field. A mode containing 'w' first cuts an existing file to zero length,
 * and only then opens it in the requested mode.
 */
package data.streams;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A RandomAccessStream over a file. The file is closed on the last release.
**/
public class RefCountedFile
    implements RandomAccessStream {

    private RandomAccessFile file;
    private int refCount = 1;

    protected RefCountedFile(File f, String mode) throws IOException {
        // A file opened for writing starts empty, as a new document is written into it.
        if (mode.indexOf('w') >= 0 && f.exists()) {
            // The truncating handle is always opened "rw" whatever the mode, and the finally block
            // closes it even when setLength throws.
            RandomAccessFile tmp = new RandomAccessFile(f, "rw");
            try {
                tmp.setLength(0);
            } finally {
                tmp.close();
            }
        }
        file = new RandomAccessFile(f, mode);
    }

    /** Open the file; mode is "r" or "rw" as for RandomAccessFile. **/
    public static RefCountedFile create(File f, String mode) throws IOException {
        return new RefCountedFile(f, mode);
    }

    public static RefCountedFile create(String name, String mode) throws IOException {
        return new RefCountedFile(new File(name), mode);
    }

    public int addRef() {
        return ++refCount;
    }

    public int release() throws IOException {
        // A release past zero drives the count negative; the null check keeps the already closed
        // file from being closed twice.
        if (--refCount == 0 && file != null) {
            file.close();
            file = null;
        }
        return refCount;
    }

    public int read() throws IOException {
        return file.read();
    }

    public int read(byte[] data, int offset, int length) throws IOException {
        int total = 0;
        // One RandomAccessFile.read may return fewer bytes than asked, so this loops until length
        // bytes arrive or end of file is hit.
        while (total < length) {
            int n = file.read(data, offset + total, length - total);
            if (n < 0)
                break;
            total += n;
        }
        // -1 only when nothing was read and bytes were asked for; a length of 0 gives 0. With 10
        // bytes left, a call for 16 gives 10 and the next call gives -1.
        return total == 0 && length > 0 ? -1 : total;
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        file.write(data, offset, length);
    }

    public void seek(long position) throws IOException {
        file.seek(position);
    }

    public long getPosition() throws IOException {
        return file.getFilePointer();
    }

    public long length() throws IOException {
        return file.length();
    }

    public void flush() throws IOException {
        // Syncs through the file descriptor so that written bytes reach the device.
        file.getFD().sync();
    }

    public boolean isSeekable() {
        return true;
    }
}
