package com.fenlavan.comm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output side of a serial port. A handle of -1 means not opened. Every write blocks until it is
 * done.
 */
public class SerialOutputStream extends OutputStream
{
    int outputHandle;
    private int portNum;
    /**
     * Only writeArray[0] is used, by write(int) and flush, so a shorter buffer would also work.
     */
    private int SERIAL_PORT_ARRAY_LENGTH = 1024;

    private byte[] writeArray;
    
    private SerialOutputStream()
    {
        // empty, can't be called
    }

    public SerialOutputStream(int streamType)
    {
        outputHandle = -1;
        portNum = streamType;
        writeArray = new byte[SERIAL_PORT_ARRAY_LENGTH];
    }
    
    /**
     * Closes this output stream and releases any system resources
     * associated with the stream.
     */
        public void close()
        throws IOException
    {
        if (NativeComm.io_isHandleOpen( outputHandle ))
        {
            NativeComm.close( outputHandle );
            outputHandle=-1;
        }
    }

    /**
     * Flushes this output stream and forces any buffered output bytes
     * to be written out.
     */
        public void flush()
        throws IOException
    {
        if (NativeComm.io_isHandleOpen(outputHandle))
        {
            // A zero-length blocking write is used as the flush request to the driver.
            NativeComm.io_ioctlNative(NativeComm.WRITE, outputHandle, writeArray, 0, 0, 0x3FFFFFFF, true);
        }
    }

    /**
     * <b>FOR INTERNAL USE ONLY</b>
     */
    int getHandle()
    {
        return outputHandle;
    }
      
    /**
     * Opens a new output stream from the serial
     * port on the platform this class is running
     * on.
     */
    protected void open()
       throws IOException
    {
        if ( NativeComm.io_isHandleOpen( outputHandle ) == false )
        {
            // The mode 2 here matches NativeComm.IOCTL in value.
            outputHandle = NativeComm.open( portNum, 2 );
        }
        else
        {
            // Unlike the input stream, opening twice throws instead of reusing the handle.
            throw new IOException( "Port Already Open" );
        }
    }

    /**
    Writes the specified byte to this output stream.
    */
    public synchronized void write(int b)
        throws IOException
    {
        if ( NativeComm.io_isHandleOpen( outputHandle ) )
        {
            writeArray[0] = (byte) b;            
            // Each single byte becomes one blocking native write, so byte-by-byte output costs one
            // native call per byte.
            NativeComm.io_ioctlNative( NativeComm.WRITE, outputHandle, writeArray, 0, 1, 0x3FFFFFFF, true );
        }
        else
        {
            throw new IOException( "Could not write to serial port" );
        }
    }

    public synchronized void write(byte b[], int off, int len)
       throws IOException
    {
        // check to see if the stream is open
        if ( NativeComm.io_isHandleOpen( outputHandle ) == false )
        {
            throw new IOException( "Could not write to serial port" );
        }

        // check boundaries
        if (len < 0 || off < 0 || off + len > b.length)
            throw new ArrayIndexOutOfBoundsException();

        // If 0 bytes are requested don't attempt to write anything.
        if (len == 0)
            return;

        NativeComm.io_ioctlNative( NativeComm.WRITE, outputHandle, b, off, len, 0x3FFFFFFF, true);
    }
}
