package java.io;

/**
 * A file input stream is an input stream for reading data from a
 * <code>File</code> object. The actual source of the data is platform and
 * operating system dependent.
 * <p>
 * 
 * @see com.fenlavan.fs.DSFile
 */
public class FileInputStream extends InputStream {

    /**
     * FileDescriptor to the special FileDescriptor Object
     */
    private FileDescriptor specialFD;

    /**
     * FileDescriptor to the associated File Object
     */
    private File associatedFile;

    /**
     * reference to the File's internal file descriptor
     */
    private Object fd;

    /**
     * used to provide buffer in read() method
     */
    private byte buffer[] = new byte[1];

    /**
     * Creates a FileInputStream by opening a connection to an actual file, the
     * file named by the File object file in the file system.
     * 
     * @param file the file to be opened for reading.
     * @exception FileNotFoundException if the file does not exist.
     */
    public FileInputStream(File file) throws java.io.FileNotFoundException {

        // The File is kept because every later read, skip, available and close call dispatches
        // through it to the driver that opened the handle.
        associatedFile = file;
        fd = associatedFile.openReadingFD();
    }

    /**
     * Creates a FileInputStream by using the file descriptor fdObj, which
     * represents an existing connection to an actual file in the file system.
     * <p>
     * A file descriptor without an internal handle is treated as a special
     * descriptor; only the standard input descriptor can be read from, other
     * special descriptors cause a <code>SecurityException</code> on use.
     * 
     * @param fdObj the file descriptor to be opened for reading.
     */
    public FileInputStream(FileDescriptor fdObj) {

        // check fd
        if (fdObj == null) {
            throw new NullPointerException();
        }

        // possible special FD
        if (fdObj.fd == null) {
            // A descriptor with no handle is special. Every read method routes specialType 0 to
            // System.in, any other type throws SecurityException on each use, and close() leaves
            // the descriptor alone.
            specialFD = fdObj;
        } else {
            fd = fdObj.fd;
            associatedFile = fdObj.file;
        }
    }

    /**
     * Creates a FileInputStream by opening a connection to an actual file, the
     * file named by the path name name in the file system.
     * 
     * @param fileName the system-dependent file name.
     * @exception FileNotFoundException if the file does not exist.
     */
    public FileInputStream(String fileName) throws java.io.FileNotFoundException {

        associatedFile = new File(fileName);
        fd = associatedFile.openReadingFD();
    }

    /**
     * Returns the number of bytes that can be read from this file input stream
     * without blocking.
     * <p>
     * <code>File@available</code> will do a native call if configured to do
     * so.
     * 
     * @return the number of bytes that can be read from this file input stream
     *         without blocking.
     * @exception IOException if an I/O error occurs.
     */
    public int available() throws java.io.IOException {

        // special FD?
        if (specialFD != null) {
            if (specialFD.specialType == 0) {
                return System.in.available();
            }

            throw new SecurityException();
        }
        return associatedFile.available(fd);
    }

    /**
     * Closes this file input stream.
     * 
     * @exception IOException if an I/O error occurs.
     */
    public void close() throws IOException {

        // closeable?
        if (specialFD == null) {
            // Special descriptors are never closed here. fd is cleared afterwards so that
            // finalize() does not close the handle a second time.
            associatedFile.close(fd);
            fd = null;
        }
    }

    /**
     * Ensures that the close method of this file input stream is called when
     * there are no more references to it.
     * 
     * @exception IOException if an I/O error occurs.
     */
    protected void finalize() throws IOException {

        // close open fds
        if (specialFD == null) {
            if (fd != null) {
                close();
            }
        }
    }

    /**
     * Returns the FileDescriptor object that represents the connection to the
     * actual file in the file system being used by this FileInputStream.
     * 
     * @exception IOException if an I/O error occurs.
     */
    public final FileDescriptor getFD() throws IOException {

        // special?
        if (specialFD != null) {
            // A special descriptor is returned as is. Otherwise each call wraps the same handle in
            // a new FileDescriptor.
            return specialFD;
        }

        // create an object
        return new FileDescriptor(fd, associatedFile);
    }

    /**
     * Reads a byte of data from this file input stream.
     * <p>
     * <code>File@read(Object,byte[],int,int)</code> will call as delegation
     * if configured.
     * 
     * @return the next byte of data, or <code>-1</code> if the end of the file
     *         is reached.
     * @exception IOException if an I/O error occurs.
     */
    public int read() throws java.io.IOException {

        // special?
        if (specialFD != null) {
            if (specialFD.specialType == 0) {
                return System.in.read();
            }

            throw new SecurityException();
        }

        // need synchronization on the buffer
        synchronized (buffer) {

            // read return
            if (associatedFile.readBytes(fd, buffer, 0, 1) != 1) {
                // All read() calls share the one-byte buffer, hence the lock around filling and
                // reading it. Any count other than 1, including 0, is reported as end of file. The
                // byte is masked so that 0xFF returns 255, not -1.
                return -1;
            }

            // buffer has been filled
            return buffer[0] & 0xFF;
        }
    }

    /**
     * Reads up to b.length bytes of data from this file input stream into an
     * array of bytes.
     * <p>
     * <code>File@read(Object,byte[],int,int)</code> will call as delegation
     * if configured.
     * 
     * @param b the array of bytes to fill from the stream.
     * @return the number of bytes read, or <code>-1</code> if the end of the
     *         file is reached.
     * @exception IOException if an I/O error occurs.
     */
    public int read(byte b[]) throws java.io.IOException {

        // special FD?
        if (specialFD != null) {
            if (specialFD.specialType == 0) {
                return System.in.read(b);
            }

            throw new SecurityException();
        }

        // length is zero?
        if (b.length == 0) {
            // A zero-length array returns 0 without touching the file. A null array throws
            // NullPointerException from b.length.
            return 0;
        }

        // call full read
        return associatedFile.readBytes(fd, b, 0, b.length);
    }

    /**
     * Reads up to len bytes of data from this file input stream into an array
     * of bytes.
     * <p>
     * <code>File@read(Object,byte[],int,int)</code> will call as delegation
     * if configured.
     * 
     * @param b the array of bytes to fill from the stream.
     * @param off the offset into the buffer to start filling.
     * @param len the number of bytes to read.
     * @return the number of bytes read, or <code>-1</code> if the end of the
     *         file is reached.
     * @exception IOException if an I/O error occurs.
     */
    public int read(byte b[], int off, int len) throws java.io.IOException {

        // special FD?
        if (specialFD != null) {
            if (specialFD.specialType == 0) {
                // Bounds are checked only for file reads; the standard-input path passes the
                // arguments on unchecked.
                return System.in.read(b, off, len);
            }

            throw new SecurityException();
        }

        // check bounds
        File.checkBounds(b, off, len);

        // length is zero?
        if (len > 0) {
            // len 0 returns 0 without a driver call, even at end of file. A negative len has
            // already been rejected by checkBounds.
            return associatedFile.readBytes(fd, b, off, len);
        }
        return 0;
    }

    /**
     * Skips over and discards n bytes of data from this input stream. The skip
     * method may, for a variety of reasons, end up skipping over some smaller
     * number of bytes, possibly 0. This may result from any of a number of
     * conditions; reaching end of file before n bytes have been skipped is only
     * one possibility. The actual number of bytes skipped is returned.
     * <p>
     * <code>File@skipBytes(Object,long)</code> will call as delegation if
     * configured.
     * 
     * @param n bytes to skip.
     * @return the actual number of bytes skipped.
     * @exception IOException if an I/O error occurs.
     */
    public long skip(long n) throws IOException {

        // special FD?
        if (specialFD != null) {
            if (specialFD.specialType == 0) {
                return System.in.skip(n);
            }

            throw new SecurityException();
        }
        // n is passed unchanged to File.skipBytes, including zero or negative values.
        return associatedFile.skipBytes(fd, n);
    }
}
