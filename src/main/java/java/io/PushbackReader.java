/*
 * Char filter with a pushback buffer in front of the wrapped reader. unread fills buf from the
 * back, and read, skip and ready use those chars before consulting the wrapped reader. pos is the
 * index of the next pushed char, so buf.length - pos chars are waiting. After close, unread fails
 * with Stream Closed.
 */
package java.io;

public class PushbackReader extends FilterReader
{

  private char buf[];
  private int pos;
  private boolean closed;

  public PushbackReader(Reader in)
 {
    super(in);

    buf = new char[1];
    pos = 1;
  }

  public PushbackReader(Reader in, int size)
 {
    super(in);

    buf = new char[size];
    pos = size;
  }

  public void close() throws IOException
 {
    synchronized(lock)
   {
      closed = true;
      // Resetting pos drops any pushed chars; the wrapped reader is closed after the lock is
      // released.
      pos = buf.length;
    }
    in.close();
  }

  public boolean markSupported()
 { return false; }

  public int read() throws IOException
 {
    synchronized(lock)
   {
      if (pos != buf.length)
     {
        return buf[pos++] & 0xFFFF;
      }
      else
     { return in.read(); }
    }
  }

  public int read(char[] b, int start, int len) throws IOException
 {

    synchronized(lock)
   {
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
    synchronized (lock)
   {
      // Pushed-back chars are skipped first; the rest of the count goes to the wrapped reader.
      long push = buf.length - pos;
      if (n < push)
     { push = (n > 0) ? n : 0; }
      pos += push;
      return push + in.skip(n - push);
    }
  }

  public boolean ready() throws IOException
 {
    synchronized (lock)
   {
      // Pushed chars can always be read without blocking, so ready only asks the wrapped reader
      // when none remain.
      if (pos == buf.length)
     { return in.ready(); }
      else
     { return true; }
    }
  }

  public void unread(int b) throws IOException
 {
    synchronized(lock)
   {
      if (closed) throw new IOException("Stream Closed");
      if (pos == 0) throw new IOException("Buffer Is Full");
      buf[--pos] = (char) b;
    }
  }

  public void unread(char[] b) throws IOException
 {
    synchronized(lock)
   {
      if (closed) throw new IOException("Stream Closed");
      int len = b.length;
      if ((pos < len) || closed) throw new IOException("Buffer Is Full");
      // The array goes just below pos in its own order and is read back in that order: for
      // example, size 4, pos 4 and unread of {a, b} set pos to 2, and the next reads return a then
      // b.
      int start = pos - len;
      System.arraycopy(b, 0, buf, start, len);
      pos -= len;
    }
  }

  public void unread(char[] b, int off, int len) throws IOException
 {
    synchronized(lock)
   {
      if (closed) throw new IOException("Stream Closed");
      if ((pos < len) || closed) throw new IOException("Buffer Is Full");
      int start = pos - len;
      System.arraycopy(b, off, buf, start, len);
      pos -= len;
    }
  }

}
