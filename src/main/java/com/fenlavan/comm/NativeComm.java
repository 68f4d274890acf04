/*
 * Static wrappers over native TINI I/O routines: open returns an integer handle for a port and
 * mode, and every other call takes that handle. Reads, writes and ioctl requests all go through
 * the one native io_ioctlNative, selected by the WRITE, READ or IOCTL type code, together with a
 * timeout and a blocking flag.
 */
package com.fenlavan.comm;

public class NativeComm
{
    // TINI streams
    private static final int STREAM_COMMAND = 0;
    private static final int STREAM_STDERR = 3;
    private static final int STREAM_GENERIC = 4;
    /** TINI System.in stream */
    public static final int STREAM_STDIN = 1;
    /** TINI System.out stream */
    public static final int STREAM_STDOUT = 2;

    // TINI ioctl types
    static final int WRITE = 0;
    /** TINI read ioctl */
    static final int READ = 1;
    /**
     * Type code for control requests, passed by ioctl as the first argument of io_ioctlNative.
     */
    static final int IOCTL = 2;

    // TINI port values
    /** TINI serial0 */
    public static final int PORT_SERIAL0 = 0;
    /** TINI serial1 */
    public static final int PORT_SERIAL1 = 1;
    /** TINI LCD driver */
    public static final int PORT_LCD = 4;
    /** TINI serial2 */
    public static final int PORT_SERIAL2 = 2;
    /** TINI serial3 */
    public static final int PORT_SERIAL3 = 3;
    /** TINI serial4 */
    public static final int PORT_SERIAL4 = 4;

    public static int available(int handle)
    {
        return io_availableNative( handle);
    }

    public static int close(int handle)
    {
        return io_closeNative( handle);
    }

    static native int io_availableNative(int handle);

    static native int io_closeNative(int handle);

    static native int io_ioctlNative(int type, int handle, byte[] array, int offset,
                                     int numBytes, int timeout, boolean block);

    static native boolean io_isHandleOpen(int handle);

    static native int io_openNative(int port, int mode);

    public static int ioctl(int handle, byte[] array, int offset, int numBytes, int timeout)
    {
        // Control requests always pass true for blocking, and the native result is returned
        // unchanged.
        return io_ioctlNative(IOCTL, handle, array, offset, numBytes, timeout, true);
    }

    public static int open(int port, int streamType)
    {
        return io_openNative( port, streamType);
    }

    public static int read(int handle, byte[] array, int offset, int numBytes, int timeout, boolean enable)
    {
        // A zero-length read returns 0 without entering native code; otherwise enable is inverted
        // into the blocking argument, so enable true asks for a non-blocking read.
        if(numBytes != 0)
            return io_ioctlNative(READ,handle,array,offset,numBytes,timeout,!enable);
        else
            return 0;
    }

    public static int read(int handle, byte[] array, int timeout, boolean enable)
    {
        // Fills the whole array from offset 0; an empty array returns 0 without a native call.
        if(array.length != 0)
            return io_ioctlNative(READ, handle, array, 0, array.length, timeout, !enable);
        else
            return 0;
    }

    public static void write(int handle, byte[] array)
    {
        // Writes always block with timeout 0x3fffffff and discard the native result, so callers
        // get no count of bytes written.
        io_ioctlNative(WRITE, handle, array, 0, array.length, 0x3fffffff, true);
    }

    public static void write(int handle, byte[] array, int offset, int numBytes)
    {
        io_ioctlNative(WRITE, handle, array, offset, numBytes, 0x3fffffff, true);
    }

}
