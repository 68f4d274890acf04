/*
 * Implements a javax.comm SerialPort over the TINI's serial ports. The constructor takes the port
 * number from the name's last digit and opens the port's input and output streams. Receive
 * threshold and timeout calls go to the input stream. Port parameters travel as an 8-byte ioctl
 * buffer through the input stream's handle. One event listener at a time is backed by a
 * TININativeThread. close stops that thread before closing the streams and releasing ownership.
 */
package com.fenlavan.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fenlavan.system.ArrayUtils;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * A TINI serial port, "serial0" to "serial3". Its streams are opened when the port is created,
 * which makes the port owned until it is closed.
 */
public class TINISerialPort extends SerialPort
{
    // port parameter ioctls: command byte, baud rate (4 bytes, high first), data bits, stop bits,
    // parity
    private static final int IOCTL_SET_PARAMS = 0;
    /**
     * The reply fills bytes 1 to 7 in the same layout that set uses, which the getters read by
     * index.
     */
    private static final int IOCTL_GET_PARAMS = 1;

    /**
     * Port number 0 to 3, taken from the last character of the name.
     */
    int portNum;
    /**
     * At most one listener; addEventListener refuses a second until removeEventListener clears
     * this.
     */
    SerialPortEventListener eventListener;
    boolean requestedNotifyOnDataAvailable;
    boolean requestedNotifyOnOutputEmpty;
    boolean requestedNotifyOnCTS;
    boolean requestedNotifyOnDSR;
    boolean requestedNotifyOnRingIndicator;
    boolean requestedNotifyOnCarrierDetect;
    boolean requestedNotifyOnOverrunError;
    boolean requestedNotifyOnParityError;
    boolean requestedNotifyOnFramingError;
    boolean requestedNotifyOnBreakInterrupt;
    private SerialInputStream in;
    private SerialOutputStream out;
    /**
     * Set and cleared together with eventListener in the two synchronized listener methods.
     */
    private TININativeThread eventThread;

    public TINISerialPort(String portName)
    {
        name = portName;
        // Only the final character counts: "serial2" gives '2' - '0' = 2.
        portNum = portName.charAt(portName.length() - 1) - '0';
        in = new SerialInputStream(portNum);
        out = new SerialOutputStream(portNum);
        // If in.open throws, out.open is never reached, so both streams stay unopened.
        try
        {
            in.open();
            out.open();
        }
        catch (IOException e)
        {
            // a port that does not open has closed streams
        }
    }

    static String[] getPortNames()
    {
        return new String[] { "serial0", "serial1", "serial2", "serial3" };
    }

    /**
     * An unknown port name reports not owned instead of throwing.
     */
    static boolean isOwned(String portName)
    {
        try
        {
            return CommPortIdentifier.getPortIdentifier(portName).isCurrentlyOwned();
        }
        catch (NoSuchPortException e)
        {
            return false;
        }
    }

    public InputStream getInputStream()
    {
        return in;
    }

    public OutputStream getOutputStream()
    {
        return out;
    }

    /**
     * Stops the events, closes both streams and gives up the ownership.
     */
    public void close()
    {
        // The event thread is stopped first, so it is not left running on streams that are about
        // to close.
        removeEventListener();
        try
        {
            in.close();
            out.close();
        }
        catch (IOException e)
        {
        }
        // Ownership is given up last, after both streams are closed.
        super.close();
    }

    public void enableReceiveThreshold(int thresh)
        throws UnsupportedCommOperationException
    {
        in.enableReceiveThreshold(thresh);
    }

    public void disableReceiveThreshold()
    {
        in.disableReceiveThreshold();
    }

    public boolean isReceiveThresholdEnabled()
    {
        return in.isReceiveThresholdEnabled();
    }

    public int getReceiveThreshold()
    {
        return in.getReceiveThreshold();
    }

    public void enableReceiveTimeout(int rcvTimeout)
        throws UnsupportedCommOperationException
    {
        in.enableReceiveTimeout(rcvTimeout);
    }

    public void disableReceiveTimeout()
    {
        in.disableReceiveTimeout();
    }

    public boolean isReceiveTimeoutEnabled()
    {
        return in.isReceiveTimeoutEnabled();
    }

    public int getReceiveTimeout()
    {
        return in.getReceiveTimeout();
    }

    public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
        throws UnsupportedCommOperationException
    {
        // Bytes 1 to 4 are filled by setInt just below; baud 9600 becomes 00 00 25 80.
        byte[] p = new byte[] { IOCTL_SET_PARAMS, 0, 0, 0, 0,
                                (byte) dataBits, (byte) stopBits, (byte) parity };
        ArrayUtils.setInt(p, 1, baudrate);
        // Any nonzero ioctl result is treated as the device rejecting the combination of values.
        if (NativeComm.ioctl(in.getHandle(), p, 0, p.length, 0x3FFFFFFF) != 0)
            throw new UnsupportedCommOperationException("Unsupported port parameters");
    }

    /**
     * Each getter calls this anew, so reading all four settings costs four ioctls.
     */
    private byte[] getParams()
    {
        byte[] p = new byte[8];
        p[0] = IOCTL_GET_PARAMS;
        NativeComm.ioctl(in.getHandle(), p, 0, p.length, 0x3FFFFFFF);
        return p;
    }

    public int getBaudRate()
    {
        // Bytes 1 to 4, high byte first, as setSerialPortParams wrote them.
        return ArrayUtils.getInt(getParams(), 1);
    }

    public int getDataBits()
    {
        return getParams()[5];
    }

    public int getStopBits()
    {
        return getParams()[6];
    }

    public int getParity()
    {
        return getParams()[7];
    }

    public synchronized void addEventListener(SerialPortEventListener lsnr)
        throws TooManyListenersException
    {
        // A second listener is refused even if it is the same object.
        if (eventListener != null)
            throw new TooManyListenersException();
        eventListener = lsnr;
        eventThread = new TININativeThread(this);
    }

    public synchronized void removeEventListener()
    {
        // With no listener registered this only clears the field, so close can always call it.
        if (eventThread != null)
        {
            eventThread.stopEventListener();
            eventThread = null;
        }
        eventListener = null;
    }

    public void notifyOnDataAvailable(boolean enable)
    {
        // Only the request is recorded here; nothing is sent to the port.
        requestedNotifyOnDataAvailable = enable;
    }

    public void notifyOnOutputEmpty(boolean enable)
    {
        requestedNotifyOnOutputEmpty = enable;
    }

    public void notifyOnCTS(boolean enable)
    {
        requestedNotifyOnCTS = enable;
    }

    public void notifyOnDSR(boolean enable)
    {
        requestedNotifyOnDSR = enable;
    }

    public void notifyOnRingIndicator(boolean enable)
    {
        requestedNotifyOnRingIndicator = enable;
    }

    public void notifyOnCarrierDetect(boolean enable)
    {
        requestedNotifyOnCarrierDetect = enable;
    }

    public void notifyOnOverrunError(boolean enable)
    {
        requestedNotifyOnOverrunError = enable;
    }

    public void notifyOnParityError(boolean enable)
    {
        requestedNotifyOnParityError = enable;
    }

    public void notifyOnFramingError(boolean enable)
    {
        requestedNotifyOnFramingError = enable;
    }

    public void notifyOnBreakInterrupt(boolean enable)
    {
        requestedNotifyOnBreakInterrupt = enable;
    }
}
