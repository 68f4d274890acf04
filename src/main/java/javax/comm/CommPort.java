package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A communications port opened through CommPortIdentifier.open. Closing it gives up its ownership.
 */
public abstract class CommPort
{
	/**
	 * Set by subclasses; getName and toString return it as it is, null included.
	 */
	protected String name;

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	/**
	 * Ends the ownership: the port's identifier forgets its owner and tells the listeners.
	 */
	public void close()
	{
		try
		{
			// The identifier is found by this port object. A port that has none has no owner to
			// release, so the exception is dropped and close does nothing.
			CommPortIdentifier.getPortIdentifier(this).internalClosePort();
		}
		catch (NoSuchPortException e)
		{
		}
	}

	public abstract void enableReceiveThreshold(int thresh)
			throws UnsupportedCommOperationException;

	public abstract void disableReceiveThreshold();

	public abstract boolean isReceiveThresholdEnabled();

	public abstract int getReceiveThreshold();

	public abstract void enableReceiveTimeout(int rcvTimeout)
			throws UnsupportedCommOperationException;

	public abstract void disableReceiveTimeout();

	public abstract boolean isReceiveTimeoutEnabled();

	public abstract int getReceiveTimeout();
}
