package java.io;

/**
 * This class reads chars from a String.
 *
 */
public class StringReader extends Reader
{
  /**
   *  The String this object is reading from
   */
  private String buffer;

  /**
   *  The current position in the String
   */
  private int pos;

  /**
   * The count of the chars in the String
   */
  private int count;

  /**
   * The position marked for the mark function
   */
  private int markedPos;


  /**
   * Creates a StringReader to read from the specified String.
   */
  public StringReader(String str)
  {
    buffer = str;
    count = str.length();
  }


  /**
   * Closes this StringReader.
   */
  public void close()
  {
    // pos -1 marks the reader closed; read, skip and reset check for a negative pos.
    pos = -1;
  }


  /**
   * Sets the mark for this StringReader to the current position.
   * The read limit is ignored.
   */
  public void mark(int readLimit)
     throws IOException
  {
    synchronized(lock)
    {
      // readLimit is ignored because the whole String stays available.
      markedPos = pos;
    }
  }


  /**
   * This method returns true since mark is supported.
   *
   * @return                                true
   */
  public boolean markSupported()
  {
    return true;
  }


  /**
   * Reads the next char in the String.
   *
   * @return                            The char read or -1 for EOF.
   * @exception  IOException            If the StringReader is closed.
   */
  public int read()
     throws IOException
  {
    synchronized(lock)
    {
      //if stream closed throw an io exception
      if(pos < 0)
        throw new IOException("Stream Closed");

      //if EOF return -1
      if(pos>=count)
        return -1;

      //return the char
      return buffer.charAt(pos++);
    }
  }


  /**
   * Reads at most len chars into the buf starting at off.  The number of
   * chars actually read will be returned, or -1 if EOF.
   *
   * @param  mbuf                           Destination buffer
   * @param  off                            Offset at which to start storing chars
   * @param  len                            Maximum number of characters to read
   * @return                                The number of chars actually read
   * @exception  IOException                If the StringReader is closed.
   */
  public int read(char[] mbuf, int off, int len)
     throws IOException
  {
    synchronized(lock)
    {
      int tempPos = pos;
      int sLen;

      // if stream closed throw an io exception
      if(tempPos < 0)
        throw new IOException("Stream Closed");

      //determine how many chars are left to read
      sLen = count - tempPos;

      //nothing left means EOF
      if(sLen <= 0)
        return -1;

      // Copies at most the remaining chars, e.g. count 10, pos 7, len 5 copies 3 and leaves pos at
      // 10. A len of 0 with chars left returns 0, not -1.
      if(sLen > len)
        sLen = len;

      //copy the chars into the array
      buffer.getChars(tempPos, tempPos + sLen, mbuf, off);

      pos = tempPos + sLen;

      return sLen;
    }
  }


  /**
   * This method returns true if the next read will succeed.
   *
   * @return                            true
   */
  public boolean ready()
  {
    return true;
  }


  /**
   * Reset's this StringReader to the last position marked.
   *
   * @exception  IOException            If the StringReader is closed.
   */
  public void reset()
     throws IOException
  {
    synchronized(lock)
    {
      //a closed reader stays closed
      if(pos < 0)
        throw new IOException("Stream Closed");

      pos = markedPos;
    }
  }


  /**
   * Skips a specified number of chars in this StringReader
   *
   * @param  i                              The number of chars to skip
   * @return                                The number of chars actually skipped
   * @exception  IOException                If the StringReader is closed.
   */
  public long skip(long i)
     throws IOException
  {
    synchronized(lock)
    {
      int tempPos;
      long sLen;

      // Tested before the closed check, so a non-positive count returns 0 even after close.
      if(i <= 0)
        return 0;

      tempPos = pos;

      // if stream closed throw an io exception
      if(tempPos < 0)
        throw new IOException("Stream Closed");

      //determine how many chars are left to read
      sLen = count - tempPos;

      if(sLen > i)
        sLen = i;

      // sLen never exceeds count - pos, so the int cast cannot truncate; at EOF it is 0.
      pos = tempPos + (int)sLen;

      return sLen;
    }
  }
}
