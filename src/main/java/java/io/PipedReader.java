/*
 * Char version of the pipe. A connected PipedWriter pushes chars through receive into a 1024-char
 * ring buffer, and read takes them out. Both sides hold lock and wait until the other calls
 * notifyAll. As in the byte pipe, in is the next write slot or -1 when empty, and out is the next
 * read slot.
 */
package java.io;

public class PipedReader extends Reader
{

  protected static final int PIPE_SIZE = 1024;

  protected char buffer[];
  protected int in, out;

  PipedWriter outPipe;
  boolean connected;

  public PipedReader()
 {
    buffer = new char[PIPE_SIZE];
    in = -1;
  }

  public PipedReader(PipedWriter out) throws IOException
 {
    if (out.connected) throw new IOException("Already Connected");

    buffer = new char[PIPE_SIZE];
    in = -1;

    connected = true;
    out.connected = true;

    outPipe = out;
    out.inPipe = this;
  }

  public void close() throws IOException
 {
    // Closing drops any buffered chars by marking the buffer empty, and wakes waiting writers so
    // they fail.
    synchronized(lock)
   {
      in = -1;
      connected = false;
      notifyAll();
    }
  }

  public void connect(PipedWriter out) throws IOException
 {
    synchronized (lock)
   {
      if (connected || out.connected) throw new IOException("Already Connected");

      connected = true;
      out.connected = true;

      outPipe = out;
      out.inPipe = this;
    }
  }

  void doNotifyAll()
 { synchronized(lock) { notifyAll(); } }

  public int read(char[] b, int start, int len) throws IOException {
    synchronized (lock) {
      if (len > 0) {
        int i = start;
        int end = start + len;

        // Keeps waiting for each char until len of them arrive. It stops early only when readChar
        // returns -1 because the writer disconnected, and then returns the count so far, or -1 if
        // none were read.
        while(i < end) {
          int next = readChar();

          if (next != -1) {
            b[i] = (char) next;
            i++;
          }
          else {
            if (i == start) {
              return -1;
            }
            else break;
          }
        }
        return (i - start);
      }
      else return 0;
    }
  }

  private int readChar() throws IOException
 {
    synchronized (lock)
   {
      while (in < 0)
     {
        if (!connected) throw new IOException("Stream Closed");
        // An empty buffer with the writer closed is end of stream, while a closed reader is an
        // error.
        if (!outPipe.connected)  return -1;
        try
       { wait(); }
        catch (InterruptedException ie) {}
      }
      int output = buffer[out] & 0xFFFF;
      out = (out + 1) % PIPE_SIZE;

      if (out == in) in = -1;

      notifyAll();

      return output;
    }
  }

  void receive(int b) throws IOException
 {
    synchronized (lock)
   {
      // in == out only when the buffer is full; blocks until the reader frees a slot. A closed
      // reader fails the write, also when its close woke this wait.
      while (in == out || !connected)
     {
        if (!connected) throw new IOException("Stream Closed");
        try
       { wait(); }
        catch (InterruptedException ie)
       { }
      }
      if (in == -1) in = out;
      buffer[in] = (char) b;
      in = (in + 1) % PIPE_SIZE;
      notifyAll();
    }
  }
}
