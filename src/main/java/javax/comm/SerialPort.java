/*
 * Declares the settings and event switches that each serial port implementation provides. Callers
 * open a port, set its line with setSerialPortParams, register a listener, then pick the events it
 * receives with the notifyOn methods.
 */
package javax.comm;

import java.util.TooManyListenersException;

/**
 * An RS-232 port: line parameters and the events a listener can ask for.
 */
public abstract class SerialPort extends CommPort
{
	/**
	 * Each data-bit constant equals the number of bits it selects.
	 */
	public static final int DATABITS_5 = 5;
	public static final int DATABITS_6 = 6;
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	/**
	 * One and a half stop bits cannot be an int, so it is coded as 3 rather than as a count.
	 */
	public static final int STOPBITS_1_5 = 3;
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;

	/**
	 * A combination the port cannot use is refused with UnsupportedCommOperationException, for
	 * example 9 data bits.
	 */
	public abstract void setSerialPortParams(int baudrate, int dataBits,
			int stopBits, int parity) throws UnsupportedCommOperationException;

	public abstract int getBaudRate();

	public abstract int getDataBits();

	public abstract int getStopBits();

	public abstract int getParity();

	public abstract void addEventListener(SerialPortEventListener lsnr)
			throws TooManyListenersException;

	public abstract void removeEventListener();

	public abstract void notifyOnDataAvailable(boolean enable);

	public abstract void notifyOnOutputEmpty(boolean enable);

	public abstract void notifyOnCTS(boolean enable);

	public abstract void notifyOnDSR(boolean enable);

	public abstract void notifyOnRingIndicator(boolean enable);

	public abstract void notifyOnCarrierDetect(boolean enable);

	public abstract void notifyOnOverrunError(boolean enable);

	public abstract void notifyOnParityError(boolean enable);

	public abstract void notifyOnFramingError(boolean enable);

	public abstract void notifyOnBreakInterrupt(boolean enable);
}
