package javax.comm;

import java.util.EventListener;

/**
 * Told of the events a SerialPort was asked to notify on.
 */
public interface SerialPortEventListener extends EventListener
{
	/**
	 * ev.getSource() is the SerialPort the event came from.
	 */
	void serialEvent(SerialPortEvent ev);
}
