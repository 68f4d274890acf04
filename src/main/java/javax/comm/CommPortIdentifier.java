package javax.comm;

import com.fenlavan.comm.TINICommDriver;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class CommPortIdentifier
{
	public static final int PORT_SERIAL = 1;
	public static final int PORT_PARALLEL = 2;
	// general implementation
	static Object portIdLock;
	static Object ownershipLock;
	static Vector portIdentifierList;
	Vector portOwnershipList;
	//
	String name;
	OwnershipEventThread ownershipEventThread;
	boolean owned;
	String owner;
	private int portType;
	private boolean maskOwnershipEvents; // prevent behind-the-scenes events
	private CommPort port; // port object
	private CommDriver driver; // driver object for port
	private CommPortOwnershipListener[] ownershipSnapshot;

	static
	{
		// The lock is created before driver initialization, since the driver may register ports
		// through addPortName, which synchronizes on it.
		portIdLock = new Object();
		CommDriver d = null;
		try
		{
			File f = new File("/etc/javax.comm.properties");
			if (f.exists())
			{
				Properties p = new Properties();
				p.load(new FileInputStream(f));
				d = (CommDriver) Class.forName(p.getProperty("Driver"))
						.newInstance();
			}
		}
		catch (Throwable t)
		{
		}
		// A driver named in the properties file takes precedence; any failure loading it falls
		// back to the built-in driver.
		if (d == null)
		{
			try
			{
				d = new com.fenlavan.comm.TINICommDriver();
			}
			catch (Throwable t)
			{
			}
		}
		try
		{
			// Initialization failures are swallowed, so a class load can succeed with an empty or
			// null port list.
			d.initialize();
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Internal port constructor.
	 */
	CommPortIdentifier(String name, CommPort port, int portType,
			CommDriver driver)
	{
		this.name = name;
		this.port = port;
		this.portType = portType;
		this.driver = driver;
	}

	/**
	 * Internal routine for adding CommPort
	 */
	private static void addPort(CommPort port, int portType)
	{
		CommPortIdentifier id = new CommPortIdentifier(port.getName(), port,
				portType, null);
		synchronized (portIdLock)
		{
			if (portIdentifierList == null)
				portIdentifierList = new Vector(6);
			if (!portIdentifierList.contains(id)) portIdentifierList
					.addElement(id);
		}
	}

	/**
	 * Add port to an internal list of port identifier names. Only serial
	 * ports named "serial" followed by a single digit are accepted.
	 * 
	 * @param name
	 *            name of port (e.g. "serial0")
	 * @param type
	 *            port type
	 * @param driver
	 *            driver for port
	 */
	public static void addPortName(String name, int type, CommDriver driver)
	{
		switch (type)
		{
		case PORT_SERIAL:
		{
			// Serial names must be exactly "serial" plus one more character, matching what
			// getPortNumber parses.
			if (name.length() != 7)
				throw new IllegalArgumentException("Invalid port name");
			if (!name.substring(0, 6).equals("serial"))
				throw new IllegalArgumentException("Invalid port name");
			CommPortIdentifier id = new CommPortIdentifier(name, null, type,
					driver);
			synchronized (portIdLock)
			{
				if (portIdentifierList == null)
					portIdentifierList = new Vector(6);
				if (!portIdentifierList.contains(id))
					portIdentifierList.addElement(id);
			}
		}
			break;
		default:
			throw new IllegalArgumentException("Invalid port type");
		}
	}

	public void addPortOwnershipListener(CommPortOwnershipListener l)
	{
		if (ownershipLock == null) ownershipLock = new Object();
		if (portOwnershipList == null)
		{
			portOwnershipList = new Vector(10);
		}
		// A listener already registered is ignored, so each listener receives an event once.
		if (portOwnershipList.contains(l)) return;
		synchronized (ownershipLock)
		{
			portOwnershipList.addElement(l);
		}
		// One daemon thread per identifier waits for OS ownership events; it registers with the OS
		// as it is made, so no event fired after this call is missed.
		if (ownershipEventThread == null)
		{
			ownershipEventThread = new OwnershipEventThread(this);
			ownershipEventThread.setDaemon(true);
			ownershipEventThread.start();
			Thread.yield();
		}
	}

	/**
	 * Return who has ownership of this port. What exactly is returned is
	 * implementation dependent.
	 * 
	 * @return current owner of port
	 */
	public String getCurrentOwner()
	{
		if (!isCurrentlyOwned()) return "Port currently not owned";
		if (owner != null) return owner;
		else
			return getOwnerFromSystem();
	}

	/**
	 * Return name of port
	 * 
	 * @return name of port
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get a snapshot of whether this port is owned; non-zero means owned.
	 */
	static native int getOwned(int portNumber);

	private String getOwnerFromSystem()
	{
		byte[] owner = new byte[256];
		// The native call fills the buffer and returns the byte count, so only the first len bytes
		// form the owner name.
		int len = OwnershipEventThread.CommPortIdentifier_DeviceIOControl(OwnershipEventThread.CPI_DIOC_GET_OWNER_NAME,
				new byte[] { (byte) getPortNumber() }, owner);
		return new String(owner, 0, len);
	}

	/**
	 * Get CommPortIdentifier by port name.
	 * 
	 * @param portName
	 *            name of port
	 * @exception NoSuchPortException
	 *                port doesn't exist
	 */
	public static CommPortIdentifier getPortIdentifier(String portName)
			throws NoSuchPortException
	{
		// A null list means no port was ever added, which is reported the same as an unknown name.
		if (portIdentifierList != null)
		{
			synchronized (portIdLock)
			{
				CommPortIdentifier id = null;
				int i, n;
				for (i = 0, n = portIdentifierList.size(); i < n; i ++)
				{
					id = (CommPortIdentifier) portIdentifierList.elementAt(i);
					if (id.name.equals(portName))
					{
						return id;
					}
				}
			}
		}
		throw new NoSuchPortException();
	}

	/**
	 * Get CommPortIdentifier for a port.
	 * 
	 * @param commport
	 *            port object
	 * @exception NoSuchPortException
	 *                port doesn't exist
	 */
	public static CommPortIdentifier getPortIdentifier(CommPort commport)
			throws NoSuchPortException
	{
		if (portIdentifierList != null)
		{
			synchronized (portIdLock)
			{
				CommPortIdentifier id = null;
				int i, n;
				for (i = 0, n = portIdentifierList.size(); i < n; i ++)
				{
					id = (CommPortIdentifier) portIdentifierList.elementAt(i);
					if (id.port == commport)
					{
						return id;
					}
				}
			}
		}
		throw new NoSuchPortException(commport.toString());
	}

	/**
	 * Get CommPortIdentifier objects of available ports.
	 * 
	 * @return list of port identifiers
	 */
	public static Enumeration getPortIdentifiers()
	{
		return new CommPortEnumerator();
	}

	/**
	 * Get port number
	 * 
	 * @return The current port number
	 */
	int getPortNumber()
	{
		// The port number is the final character of the name as a digit, for example "serial3"
		// gives 3; addPortName accepts only seven-character names, so one digit is expected.
		return name.charAt(name.length() - 1) - '0';
	}

	/**
	 * Get port type
	 * 
	 * @return type of port
	 */
	public int getPortType()
	{
		return portType;
	}

	/**
	 * Clean up some port closure issues. Should only be called from
	 * non-synchronized methods that are terminating the port state!
	 */
	synchronized void internalClosePort()
	{
		owned = false;
		owner = null;
		port = null;
		// no more events please
		if (maskOwnershipEvents) return;
		// notify device driver that port is closing
		if (ownershipEventThread != null)
		{
			ownershipEventThread.triggerEvent(javax.comm.CommPortOwnershipListener.PORT_UNOWNED);
		}
		else
		{
			OwnershipEventThread.propagateEvent(
					javax.comm.CommPortOwnershipListener.PORT_UNOWNED,
					getPortNumber());
		}
	}

	/**
	 * Return whether port is currently owned or not.
	 * 
	 * @return true if the port is currently owned
	 */
	public boolean isCurrentlyOwned()
	{
		return getOwned(getPortNumber()) != 0;
	}

	void notifyOwnershipListeners(int event)
	{
		int i, len;
		// Negative events, such as the -1 sent on listener removal, only wake the event thread and
		// reach no listener.
		if (event < 0) return;
		synchronized (ownershipLock)
		{
			if (portOwnershipList == null) return;
			len = portOwnershipList.size();
			// The snapshot array grows but never shrinks, so only the first len entries are
			// current; listeners are called outside the lock so they may add or remove listeners
			// without deadlock.
			if (ownershipSnapshot == null || ownershipSnapshot.length < len)
				ownershipSnapshot = new CommPortOwnershipListener[len];
			portOwnershipList.copyInto(ownershipSnapshot);
		}
		maskOwnershipEvents = true;
		for (i = 0; i < len; i ++)
			ownershipSnapshot[i].ownershipChange(event);
		maskOwnershipEvents = false;
	}

	/**
	 * Opening a port by file descriptor is not supported.
	 * 
	 * @exception UnsupportedCommOperationException
	 *                always
	 */
	public CommPort open(FileDescriptor f)
			throws UnsupportedCommOperationException
	{
		throw new UnsupportedCommOperationException();
	}

	/**
	 * Open method to open the port.
	 * 
	 * @param whoami
	 *            name of application what wants to open the port
	 * @param timeoutMSecs
	 *            how long (in ms) to wait while waiting for port ownership
	 * @exception PortInUseException
	 *                port is already owned
	 */
	public synchronized CommPort open(String whoami, int timeoutMSecs)
			throws PortInUseException
	{
		// If another owner holds the port, it is asked to give it up and given timeoutMSecs to do
		// so before the ownership check is repeated.
		owned = isCurrentlyOwned();
		if (owned)
		{
			if (ownershipEventThread != null)
			{
				ownershipEventThread.triggerEvent(javax.comm.CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
			}
			else
			{
				OwnershipEventThread.propagateEvent(
						javax.comm.CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED,
						getPortNumber());
			}
			try
			{
				Thread.sleep(timeoutMSecs);
			}
			catch (InterruptedException e)
			{
			}
			owned = isCurrentlyOwned();
			if (owned) throw new PortInUseException(getCurrentOwner());
		}
		// call driver to open
		port = driver.getCommPort(name, portType);
		if (port == null)
			throw new PortInUseException(getCurrentOwner());
		owned = true;
		owner = whoami;
		// The owner name is stored with the OS so getOwnerFromSystem can report it to other
		// processes.
		OwnershipEventThread
				.CommPortIdentifier_DeviceIOControl(
						OwnershipEventThread.CPI_DIOC_SET_OWNER_NAME,
						new byte[] { (byte) getPortNumber() },
						owner.getBytes());
		if (ownershipEventThread != null)
		{
			ownershipEventThread.triggerEvent(javax.comm.CommPortOwnershipListener.PORT_OWNED);
		}
		else
		{
			OwnershipEventThread.propagateEvent(
					javax.comm.CommPortOwnershipListener.PORT_OWNED,
					getPortNumber());
		}
		return port;
	}

	public void removePortOwnershipListener(CommPortOwnershipListener l)
	{
		if (portOwnershipList != null)
		{
			synchronized (ownershipLock)
			{
				portOwnershipList.removeElement(l);
			}
		}
		if (ownershipEventThread != null)
		{
			// The dummy event wakes the event thread so it can see an empty listener list and
			// exit.
			ownershipEventThread.triggerEvent(-1);
		}
	}

	private static native int wos_getTaskNameFromPhysicalTaskId(int physicalDpi,
			byte[] dpiTaskName);
}
