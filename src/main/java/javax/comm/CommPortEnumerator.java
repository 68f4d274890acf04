/*
 * Walks the shared static port identifier list by index under the same lock used when ports are
 * added, so ports appended during iteration are still returned.
 */
package javax.comm;

import java.util.Enumeration;

class CommPortEnumerator implements Enumeration
{
	/**
	 * Index of the next identifier to return; starts at 0 and only grows.
	 */
	private int currentIdentifier;

	public boolean hasMoreElements()
	{
		synchronized (CommPortIdentifier.portIdLock)
		{
			// A null list means no port was ever added, so nothing remains.
			return CommPortIdentifier.portIdentifierList != null
					&& currentIdentifier < CommPortIdentifier.portIdentifierList.size();
		}
	}

	/**
	 * Returns the next port identifier, or null when the list is exhausted.
	 */
	public Object nextElement()
	{
		synchronized (CommPortIdentifier.portIdLock)
		{
			if (CommPortIdentifier.portIdentifierList == null
					|| currentIdentifier >= CommPortIdentifier.portIdentifierList
					.size())
				return null;
			return CommPortIdentifier.portIdentifierList
					.elementAt(currentIdentifier++);
		}
	}
}
