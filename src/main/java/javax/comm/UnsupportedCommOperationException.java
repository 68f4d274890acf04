package javax.comm;

/**
 * Thrown when a port does not support the requested operation.
 */
public class UnsupportedCommOperationException extends Exception
{
    public UnsupportedCommOperationException()
    { super(); }

    public UnsupportedCommOperationException(String s)
    { super(s); }
}
