package javax.comm;

/**
 * Thrown when no port of the given name or object is known.
 */
public class NoSuchPortException extends Exception
{
	public NoSuchPortException()
	{ super(); }

	public NoSuchPortException(String s)
	{ super(s); }
}
