/*
 * Input filter that lets bytes be pushed back in front of the wrapped stream. unread stores them
 * at the end of buf, filling it from the back, and each read, skip and available counts those
 * bytes before the wrapped stream. pos is the index of the next pushed-back byte, so buf.length -
 * pos bytes are waiting, and pos equal to buf.length means none.
 */
package java.io;

public class PushbackInputStream extends FilterInputStream
{

  protected byte[] buf;
  protected int pos;

  public PushbackInputStream(InputStream in)
 {
    super(in);

    buf = new byte[1];
    pos = 1;
  }

  public PushbackInputStream(InputStream in, int size)
 {
    super(in);

    buf = new byte[size];
    pos = size;
  }

  public int available() throws IOException
 {
    synchronized (this)
   { return buf.length - pos + in.available(); }
  }

  public boolean markSupported()
 { return false; }

  public int read() throws IOException
 {
    synchronized (this)
   {
      if (pos != buf.length)
     {
        return buf[pos++] & 0xFF;
      }
      else
     { return in.read(); }
    }
  }

  public int read(byte[] b, int start, int len) throws IOException
 {
    synchronized (this)
   {
      // For example, size 4 and pos 2 leave 2 pushed bytes. A read of 5 copies them and asks the
      // wrapped stream for 3; if that stream is at its end, the call returns 2.
      int push = buf.length - pos;
      if (push > 0)
     {
        if (len < push)
       { push = len; }

        System.arraycopy(buf, pos, b, start, push);
        pos += push;
        start += push;
        len -= push;
      }

      int add = 0;
      if (len > 0)
     {
        add = in.read(b, start, len);
        if (add == -1)
       {
          if (push == 0) return -1; else return push;
        }
      }
      return add + push;
    }
  }

  public long skip(long n) throws IOException
 {
    synchronized (this)
   {
      // Pushed-back bytes are skipped first; the rest of the count goes to the underlying stream.
      long push = buf.length - pos;
      if (n < push)
     { push = (n > 0) ? n : 0; }
      pos += push;
      return push + in.skip(n - push);
    }
  }

  public void unread(int b) throws IOException
 {
    synchronized(this) {
      if (pos == 0) throw new IOException("Buffer Is Full");
      // Filling downward means the byte unread last is read first.
      buf[--pos] = (byte) b;
    }
  }

  public void unread(byte[] b) throws IOException
 {
    synchronized(this)
   {
      int len = b.length;
      if (pos < len) throw new IOException("Buffer Is Full");
      int start = pos - len;
      System.arraycopy(b, 0, buf, start, len);
      pos -= len;
    }
  }

  public  void unread(byte[] b, int off, int len) throws IOException
 {
    synchronized(this)
   {
      if (pos < len) throw new IOException("Buffer Is Full");
      int start = pos - len;
      System.arraycopy(b, off, buf, start, len);
      pos -= len;
    }
  }

}
