package java.io;

/**
 * This class is used to write data to a String.
 *
 */
public class StringWriter extends Writer
{
  /**
   * The StringBuffer being written to.
   */
  private StringBuffer buffer;


  /**
   * Create a new StringWriter
   */
  public StringWriter()
  {
    buffer = new StringBuffer();
  }


  /**
   * Create a new StringWriter with the specified intial size of the
   * internal buffer
   *
   * @param  bufferSize  The suggested minimum size of the internal buffer
   */
  protected StringWriter(int bufferSize)
  {
    buffer = new StringBuffer(bufferSize);
  }


  /**
   * This method does nothing.
   */
  public void close()
  {
  }


  /**
   * This method does nothing.
   */
  public void flush()
  {
  }


  /**
   * Returns a reference to the internal StringBuffer used by
   * this object.  This is unusual the String data available from
   * this writer should be retrieved by toString().
   *
   * @return   The internal StringBuffer
   */
  public StringBuffer getBuffer()
  {
    // The live buffer is returned, not a copy, so changes made through it show up in later
    // toString calls.
    return buffer;
  }


  /**
   * Returns String that has been written.
   *
   * @return   The String that has been written
   */
  public String toString()
  {
    return buffer.toString();
  }


  /**
   * Write a single char.
   *
   * @param  oneChar        The char to write.
   */
  public void write(int oneChar)
  {
    // Only the low 16 bits of oneChar are kept, e.g. 0x10041 appends 'A'.
    buffer.append((char)oneChar);
  }


  /**
   * Writes  the characters in String to this Writer
   *
   * @param  str        The String to write
   */
  public void write(String str)
  {
    buffer.append(str);
  }


  /**
   * Write len characters from offset off in String str.
   *
   * @param  str        The String to write
   * @param  off        The offset to start writing
   * @param  len        The number of characters to write
   * @exception  NullPointerException     If str is null.
   */
  public void write(String str, int off, int len)
  {
    char[] temp = new char[len];
    // getChars rejects a range outside str before anything is appended, so a bad range leaves the
    // buffer unchanged.
    str.getChars(off, off+len, temp, 0);
    buffer.append(temp, 0, len);
  }


  /**
   * Write len chars from offset off in array buf.
   *
   * @param  buf      The characters to write.
   * @param  off      The offset to start writing
   * @param  len      The number of characters to write
   */
  public void write(char[] buf, int off, int len)
  {
    buffer.append(buf, off, len);
  }
}
