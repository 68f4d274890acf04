package javax.comm;

import java.util.EventListener;

/**
 * Told when a port becomes owned, unowned or is asked for by another owner.
 */
public interface CommPortOwnershipListener extends EventListener
{
	public static final int PORT_OWNED = 1;
	public static final int PORT_UNOWNED = 2;
	public static final int PORT_OWNERSHIP_REQUESTED = 3;

	/**
	 * type is PORT_OWNED, PORT_UNOWNED or PORT_OWNERSHIP_REQUESTED.
	 */
	void ownershipChange(int type);
}
