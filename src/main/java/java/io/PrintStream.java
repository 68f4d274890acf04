/*
 * Byte output stream that prints values as text and does not let IOException escape its print,
 * println and public write methods. Each print or println converts its argument with
 * String.valueOf or toString and writes it through the private write(String) chunker; println then
 * adds the bytes CR LF. Any IOException only sets the error flag that checkError reports. Each
 * call holds this object's lock, so another thread cannot split a value from its line ending. With
 * the flush flag on, print(String), every println, write(byte[],...) and writing a newline byte
 * also flush the wrapped stream.
 */
package java.io;

public class PrintStream extends FilterOutputStream
{
  private boolean flush;
  /**
   * Set by any caught IOException or by setError and cleared by no method here, so once it is
   * true, checkError keeps returning true.
   */
  private boolean error;

  private static final byte[] nullBytes = {'n','u','l','l'};
  private static final byte[] newLine = {'\r','\n'};

  private static final int BUFFERSIZE = 256;
  private byte[] buffer = new byte[BUFFERSIZE];

  public PrintStream(OutputStream out)
 { this(out, false); }

  public PrintStream(OutputStream out, boolean flush)
 {
    super(out);
    this.flush = flush;
  }

  /**
   * Flushes first so that a pending write failure is caught and recorded before the flag is
   * returned.
   */
  public boolean checkError()
 {
    try
   { out.flush(); }
    catch (IOException ioe)
   { error = true; }

    return error;
  }

  public void close()
 {
    try
   {
      out.flush();
      out.close();
    }
    catch (IOException ioe) {
      error = true;
    }
  }

  public void flush()
 {
    try
   { out.flush(); }
    catch (IOException ioe)
   { error = true; }
  }

  /**
   * Unlike print(String), this method and the print overloads for the other primitives, Object and
   * char[] do not flush, even when the flush flag is set.
   */
  public void print(char c)
 {
    try
   {
      synchronized (this)
     { write(String.valueOf(c)); }
    }
    catch (IOException ioe)
   { error = true; }
  }

  public void print(double d)
 {
    try
   {
      synchronized(this)
     { write(String.valueOf(d)); }
    }
    catch (IOException ioe)
   { error = true; }
  }

  public void print(float f)
 {
    try
   {
      synchronized(this)
     { write(String.valueOf(f)); }
    }
    catch (IOException ioe)
   { error = true; }
  }

  public void print(int i)
 {
    try
   {
      synchronized(this)
     { write(String.valueOf(i)); }
    }
    catch (IOException ioe)
   { error = true; }
  }

  public void print(long l)
 {
    try
   {
      synchronized(this)
     { write(String.valueOf(l)); }
    }
    catch (IOException ioe)
   { error = true; }
  }

  public void print(Object obj)
 {
    try
   {
      synchronized(this)
     {
        // A null reference prints as the four bytes null instead of calling toString.
        if (obj == null)
       { out.write(nullBytes, 0, 4); }
        else
       { write(obj.toString()); }
      }
    }
    catch (IOException ioe) {error = true;}
  }

  public void print(String str)
 {
    try
   {
      synchronized (this)
     {
        if (str == null)
       { out.write(nullBytes, 0, 4); }
        else
       { write(str); }

        if (flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe)
   { error = true; }
  }

  public void print(boolean b)
 {
    try
   {
      synchronized(this)
     { write(String.valueOf(b)); }
     }
    catch (IOException ioe)
   { error = true; }
  }

  public void print(char[] s)
 {
    try
   {
      synchronized(this)
     { write(String.valueOf(s)); }
     }
    catch (IOException ioe)
   { error = true; }
  }

  public void println()
 {
    try
   {
      synchronized (this)
     {
        // The line ending is always the two bytes CR LF.
        out.write(newLine, 0, 2);
        if (flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe)
   { error = true; }
  }

  public void println(char c)
 {
    try
   {
      synchronized(this)
     {
        write(String.valueOf(c));
        out.write(newLine, 0, 2);
        if (flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe) { error = true; }
  }

  public void println(double d)
 {
    try
   {
      synchronized(this)
     {
        write(String.valueOf(d));
        out.write(newLine, 0, 2);
        if (flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe) { error = true; }
  }

  public void println(float f)
 {
    try
   {
      synchronized(this)
     {
        write(String.valueOf(f));
        out.write(newLine, 0, 2);
        if (flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe) { error = true; }
  }

  public void println(int i)
 {
    try
   {
      synchronized(this)
     {
        write(String.valueOf(i));
        out.write(newLine, 0, 2);
        if (flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe) { error = true; }
  }

  public void println(long l)
 {
    try
   {
      synchronized(this)
     {
        write(String.valueOf(l));
        out.write(newLine, 0, 2); if (flush) out.flush();
      }
    }
    catch (IOException ioe) { error = true; }
  }

  public void println(Object obj)
 {
    try
   {
      synchronized(this)
     {
        if (obj == null)
       { out.write(nullBytes, 0, 4); }
        else
       { write(obj.toString()); }

        out.write(newLine, 0, 2);
        if (flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe) { error = true; }
  }

  public void println(String str)
 {
    try
   {
      synchronized (this)
     {
        if (str == null)
       { out.write(nullBytes, 0, 4); }
        else
       { write(str); }

        out.write(newLine, 0, 2);
        if (flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe) { error = true; }
  }

  public void println(boolean b)
 {
    try
   {
      synchronized(this)
     {
        write(String.valueOf(b));
        out.write(newLine, 0, 2);
        if (flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe) { error = true; }
  }

  public void println(char[] s)
 {
    try
   {
      synchronized(this)
     {
        write(String.valueOf(s));
        out.write(newLine, 0, 2);
        if (flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe) { error = true; }
  }

  /**
   * Lets subclasses mark a failure that checkError will then report.
   */
  protected void setError()
 { error = true; }

  public void write(int b)
 {
    try
   {
      synchronized(this) {
        out.write(b);

        // On this single-byte path, autoflush happens only for a newline byte, not for every byte.
        if ((b == '\n') && flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe) { error = true; }
  }

  /**
   * Writes one byte per char in chunks of at most 256 through the reused buffer; for example, a
   * 600-char string goes out as 256, 256 and 88 bytes. Callers catch the IOException and set the
   * error flag.
   */
  private void write(String s) throws IOException
 {
    // copy the string in buffer-sized chunks
    synchronized (buffer) {
      int len = s.length();
      int llen;
      int loffset = 0;

      // An empty string makes no write call.
      while (len>0) {
        llen = (len>buffer.length)?buffer.length:len;

        s.getBytes (loffset, loffset+llen, buffer, 0);
        out.write (buffer, 0, llen);
        len-=llen;
        loffset += llen;
      }
    }
  }

  /**
   * Writes the raw bytes unchanged and, unlike write(int), flushes after any array when the flush
   * flag is on.
   */
  public void write(byte[] buffer, int offset, int len)
 {
    try
   {
      synchronized (this)
     {
        out.write(buffer, offset, len);
        if (flush)
       { out.flush(); }
      }
    }
    catch (IOException ioe) { error = true; }
  }

}
