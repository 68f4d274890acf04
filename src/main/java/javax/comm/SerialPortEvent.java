/*
 * Carries one serial line event from a port to its SerialPortEventListener: the source port, a
 * type code, and the line's value before and after.
 */
package javax.comm;

import java.util.EventObject;

/**
 * An event on a serial port, with the old and new state of the line it concerns.
 */
public class SerialPortEvent extends EventObject
{
	/**
	 * Type codes run from 1 to 10, one for each notifyOn switch of SerialPort.
	 */
	public static final int DATA_AVAILABLE = 1;
	public static final int OUTPUT_BUFFER_EMPTY = 2;
	public static final int CTS = 3;
	public static final int DSR = 4;
	public static final int RI = 5;
	public static final int CD = 6;
	public static final int OE = 7;
	public static final int PE = 8;
	public static final int FE = 9;
	public static final int BI = 10;

	private int eventType;
	private boolean oldValue;
	private boolean newValue;

	public SerialPortEvent(SerialPort srcport, int eventtype, boolean oldvalue,
			boolean newvalue)
	{
		// The port becomes the EventObject source, which getSource returns.
		super(srcport);
		eventType = eventtype;
		oldValue = oldvalue;
		newValue = newvalue;
	}

	public int getEventType()
	{
		return eventType;
	}

	public boolean getNewValue()
	{
		return newValue;
	}

	public boolean getOldValue()
	{
		return oldValue;
	}
}
