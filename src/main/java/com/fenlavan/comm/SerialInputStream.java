package com.fenlavan.comm;

import java.io.IOException;
import java.io.InputStream;

import javax.comm.UnsupportedCommOperationException;

/**
 * Input side of a serial port. A handle of -1 means not opened. Threshold and timeout settings
 * control how each read call blocks.
 */
public class SerialInputStream extends InputStream
{
    int inputHandle;
    private int portNum;
    private byte[] readInt;
    private int threshold;
    private boolean thresholdEnabled;
    private int timeout;
    private boolean timeoutEnabled;

    private SerialInputStream()
    {
        readInt = new byte[1];
        threshold = 1;
        thresholdEnabled = false;
        // 0x3FFFFFFF acts as the "no timeout" value. The disableReceiveTimeout method restores the
        // same value.
        timeout = 0x3FFFFFFF;
        timeoutEnabled = false;
    }

    /**
     *
     * @param port one of the PORT_* port constants
     */
    SerialInputStream( int port )
    {
        this();
        inputHandle = -1;
        portNum = port;
    }

    /**
    Returns an estimate of unread bytes that may be read from
    this <code>SerialInputStream</code> without blocking.
    */
    public int available()
       throws IOException
    {
        return NativeComm.available( inputHandle );
    }

    /**
    Closes this input stream and releases any system resources associated
    with the stream.
    */
    public void close()
       throws IOException
    {
    	// only close if not already closed
        if ( NativeComm.io_isHandleOpen( inputHandle ) == true )
        {
            NativeComm.close( inputHandle );
            // Resetting to -1 makes a second close, and any later read, treat the stream as
            // closed.
            inputHandle = -1;
        }
    }

    /**
     * Disables receive threshold.
     */
    protected void disableReceiveThreshold()
    {
        threshold = 1;
        thresholdEnabled = false;
    }

    /**
     * Disables the receive timeout.
     */
    protected void disableReceiveTimeout()
    {
        timeout = 0x3FFFFFFF;
        timeoutEnabled = false;
    }

    /**
     * Enables receive threshold.
     */
    protected void enableReceiveThreshold( int threshold )
       throws UnsupportedCommOperationException
    {
        // A threshold of 0 is allowed. While enabled, it makes read return at once with no data.
        if ( threshold >= 0 )
        {
            this.threshold = threshold;
            thresholdEnabled = true;
        }
        else
            throw new UnsupportedCommOperationException("Threshold < 0");
    }
    /**
     * Enables a receive timeout in milliseconds.
     */
    protected void enableReceiveTimeout( int time )
       throws UnsupportedCommOperationException
    {
        if ( time >= 0 )
        {
            timeout = time;
            timeoutEnabled = true;
        }
        else
            throw new UnsupportedCommOperationException("Timeout < 0");
    }

    /**
     * <b>FOR INTERNAL USE ONLY</b>
     */
    int getHandle()
    {
        return inputHandle;
    }

    /**
     * Returns the present receive threshold value.
     */
    protected int getReceiveThreshold()
    {
        return threshold;
    }

    /**
     * Returns the present receive timeout value.
     * On the TINI platform, this is in milliseconds.
     */
    protected int getReceiveTimeout()
    {
        return timeout;
    }

    /**
     * Returns the receive threshold enabled flag.
     * True if receive threshold is enabled, false otherwise.
     */
    protected boolean isReceiveThresholdEnabled()
    {
        return thresholdEnabled;
    }

    /**
     * Returns the receive timeout enabled flag.
     * True if receive timeout is enabled, false otherwise.
     */
    protected boolean isReceiveTimeoutEnabled()
    {
        return timeoutEnabled;
    }

    /**
     * Opens a new input stream from the serial
     * port on the platform this class is running
     * on.
     */
    protected void open()
       throws IOException
    {
        if ( NativeComm.io_isHandleOpen( inputHandle ) == false )
        {
            // Opens only if no handle is open, so repeated open calls reuse the handle.
            inputHandle = NativeComm.open( portNum, NativeComm.READ );
        }
    }

    public synchronized int read()
       throws IOException
    {
        if( NativeComm.io_isHandleOpen( inputHandle ) == false )
            throw new IOException( "Stream is closed." );

        // An enabled zero threshold reports -1 here, while the array read reports 0 in the same
        // state.
        if ( thresholdEnabled && threshold == 0 )
            return -1;
        else 
        {
            // The read blocks unless a timeout is enabled. A return of 0 means the timeout expired
            // with no byte, which is reported as -1.
            if( NativeComm.io_ioctlNative( NativeComm.READ, inputHandle, readInt, 0, 1, timeout, !timeoutEnabled) == 0 )
                return -1;
            else
                return readInt[0] & 0xFF;
        }
    }

    public synchronized int read(byte b[], int off, int len)
       throws IOException
    {
        int ret = 0;
        int tempReturn = 0;

        // check to see if the stream is open
        if ( NativeComm.io_isHandleOpen( inputHandle ) == false )
        {
            throw new IOException( "Stream is closed." );
        }

        // check boundaries
        if (len < 0 || off < 0 || off + len > b.length)
            throw new ArrayIndexOutOfBoundsException();

        // If 0 bytes requested, don't read anything
        if (len == 0)
            return 0;

        // Check number of available bytes.
        int numBytes = NativeComm.available( inputHandle );

        // If threshold is 0 return 0 
        if ( threshold == 0 && thresholdEnabled == true )
            return 0;
        else if( thresholdEnabled )
            return tread( b, off, len );

        // With nothing buffered, this waits for one byte first, so the call blocks until data
        // starts to arrive.
        if(numBytes == 0)
        {
            tempReturn = NativeComm.io_ioctlNative( NativeComm.READ, inputHandle, b, off, 1, timeout, false);
            off++;
            len--;

            numBytes = NativeComm.available( inputHandle );

            if ( tempReturn == -1 )
                return tempReturn;               
                
            // Returns after the single byte when nothing more is waiting or the request is already
            // filled.
            if ( numBytes == 0 || len == 0 )
                return tempReturn;

        }

        // More chars are available than requested.
        if ( numBytes > len )
            numBytes = len;

        if ( tempReturn == 1 )
            numBytes--;

        // We still have some bytes to read.
        if ( b.length != 0 )
            ret = NativeComm.io_ioctlNative( NativeComm.READ, inputHandle, b, off, numBytes, timeout, true);            
               
        // Adds the first byte back into the count. If the second read fails with -1, only that one
        // byte is reported.
        if ( tempReturn == 1 )
        {
            if ( ret == -1 )
                ret = 1;            
            else
                ++ret;
        }
      
        return ret;
    }


    /**
     * Asks for min(length, threshold) bytes, raised to whatever is already buffered. For example,
     * threshold 4, length 10 and 7 available gives 7; with 12 available it gives 10.
     */
    private int tread(byte buffer[], int offset, int length)
        throws IOException
    {
        int result = 0;
        int numRequested = 0;

        if (length < threshold)
            numRequested = length;
        else
            numRequested = threshold;

        // read more than the threshold if more is already waiting, up to length
        int rx = NativeComm.available( inputHandle );
        if (rx > numRequested)
        {
            if (rx <= length)
                numRequested = rx;
            else
                numRequested = length;
        }

        result += NativeComm.io_ioctlNative( NativeComm.READ, inputHandle, buffer, offset, numRequested, timeout, !timeoutEnabled);

        return result;
    }
}
