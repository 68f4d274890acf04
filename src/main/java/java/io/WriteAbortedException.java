package java.io;

/**
 * This class is thrown when an exception happens during write and the
 * stream is being read.
 *
 */
public class WriteAbortedException extends ObjectStreamException
{

  /**
   * The detail field referencing the nested exception.
   */
  public Exception detail;


  /**
   * Creates a new WriteAbortedException.
   *
   * @param  s        The message text
   * @param  ex       The nested exception
   */
  public WriteAbortedException(String s, Exception ex)
  {
    super(s);
    this.detail = ex;
  }


  public Throwable getCause()
  {
     return detail;
  }

  
  /**
   * Returns the detail message including the nested exception message.
   *
   * @return                The detail message
   */
  public String getMessage()
  {
    if (detail == null)
      return super.getMessage();
    else
    {
      // valueOf turns a null message into "null". For example, "write failed" with detail
      // IOException("x") gives "write failed; java.io.IOException: x".
      StringBuffer sb = new StringBuffer(String.valueOf(super.getMessage()));
      
      sb.append("; ");
      sb.append(detail.toString());
     
      return sb.toString();
    }
  }


  /**
   * Fixed so serialized instances stay compatible across builds.
   */
  private final static long serialVersionUID = -3326426625597282442L;

}
