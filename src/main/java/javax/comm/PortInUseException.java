package javax.comm;

/**
 * Thrown when a port to open is owned by someone else.
 */
public class PortInUseException extends Exception
{
	/** the owner of the port */
	public String currentOwner;

	/**
	 * Package-private, so only javax.comm code throws it. The owner is both the message and
	 * currentOwner.
	 */
	PortInUseException(String owner)
	{
		super(owner);
		currentOwner = owner;
	}
}
