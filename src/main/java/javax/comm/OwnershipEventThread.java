package javax.comm;

/**
 * OS-dependent class for handling port ownership events on JavaComm objects.
 */
class OwnershipEventThread extends Thread
{
	CommPortIdentifier portId;
	int eventType;
	Thread ownershipThread;
	int portNumber;
	// device I/O control codes for ownership events
	static final int CPI_DIOC_REGISTER_LISTENER = 0;
	static final int CPI_DIOC_UNREGISTER_LISTENER = 1;
	static final int CPI_DIOC_FIRE_EVENT = 2;
	static final int CPI_DIOC_GET_EVENT = 3;
	static final int CPI_DIOC_WAIT_FOR_EVENT = 4;
	static final int CPI_DIOC_SET_OWNER_NAME = 5;
	static final int CPI_DIOC_GET_OWNER_NAME = 6;

	OwnershipEventThread(CommPortIdentifier portId)
	{
		this.portId = portId;
		portNumber = this.portId.getPortNumber();
		CommPortIdentifier_DeviceIOControl(CPI_DIOC_REGISTER_LISTENER,
				new byte[] { (byte) portNumber }, null);
	}

	static native int CommPortIdentifier_DeviceIOControl(int cmd, byte[] params,
			byte[] extra);

	/**
	 * Fires a port event to the OS.
	 */
	static void propagateEvent(int event, int portNumber)
	{
		CommPortIdentifier_DeviceIOControl(CPI_DIOC_FIRE_EVENT,
				new byte[] { (byte) portNumber, (byte) event }, null);
	}

	public void run()
	{
		ownershipThread = this.currentThread();
		do
		{
			eventType = CommPortIdentifier_DeviceIOControl(CPI_DIOC_WAIT_FOR_EVENT,
					new byte[] { (byte) portNumber }, null);
			// Negative results carry no event; every result still wakes a thread waiting in
			// triggerEvent.
			if (eventType > -1) portId.notifyOwnershipListeners(eventType);
			synchronized (this)
			{
				this.notifyAll();
			}
		} while (!portId.portOwnershipList.isEmpty());
		CommPortIdentifier_DeviceIOControl(CPI_DIOC_UNREGISTER_LISTENER,
				new byte[] { (byte) portNumber }, null);
		portId.ownershipEventThread = null;
	}

	/** Fires the event and waits briefly for the listeners to be notified. **/
	void triggerEvent(int event)
	{
		synchronized (this)
		{
			// the wait is bounded so a listener that does not return cannot
			// block the CommPortIdentifier
			propagateEvent(event, portNumber);
			try
			{
				// The wait ends early when run calls notifyAll after dispatching an event.
				wait(500);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
