/*
 * Receiving end of a byte pipe. A connected PipedOutputStream hands bytes to receive, which stores
 * them in a 1024-byte ring buffer, and read takes them out. Each side waits on this object's
 * monitor while the buffer is full or empty, and wakes the other with notifyAll. in is the next
 * slot to write, or -1 when the buffer is empty, and out is the next slot to read.
 */
package java.io;

public class PipedInputStream extends InputStream
{

  protected static final int PIPE_SIZE = 1024;

  protected byte buffer[];
  protected int in, out;
  PipedOutputStream outPipe;
  boolean connected;

  public PipedInputStream() {
    buffer = new byte[PIPE_SIZE];
    in = -1;
  }

  public PipedInputStream(PipedOutputStream out) throws IOException
 {

    if (out.connected) throw new IOException("Already Connected");
    buffer = new byte[PIPE_SIZE];
    in = -1;

    connected = true;
    out.connected = true;

    outPipe = out;
    out.inPipe = this;
  }

  static final String ALREADY_CONNECTED = "Already Connected";

  public synchronized int available() throws IOException
 {
    // in == out with in != -1 means the buffer is full
    if (connected) {
      if (in == -1) return 0;
      // Counts the bytes held in the ring: for example, out 1000 and in 10 give 1024 - 1000 + 10 =
      // 34, and in equal to out counts the full 1024.
      return ((out < in) ? in - out : PIPE_SIZE - out + in);
    }
    else {
      if (in == -1) return -1;
      return ((out < in) ? in - out : PIPE_SIZE - out + in);
    }
  }

  public void close() throws IOException
 { closePipe(true); }

  /**
   * The argument true marks this reader closed, and false marks the writer closed; either way,
   * waiting readers and writers wake up to recheck.
   */
  synchronized void closePipe(boolean in)
 {
    if (in) connected = false;
    else outPipe.connected = false;
    notifyAll();
  }

  public void connect(PipedOutputStream out) throws IOException
 {

    if (connected || out.connected) throw new IOException(ALREADY_CONNECTED);

    connected = true;
    out.connected = true;

    outPipe = out;
    out.inPipe = this;
  }

  synchronized void doNotifyAll()
 { notifyAll(); }

  public synchronized int read() throws IOException {
    while (in < 0) {
      if (!connected) throw new IOException("Stream Closed");
      if (!outPipe.connected)  return -1;
      try {
        wait();
      }
      catch (InterruptedException ie) { }
    }
    int output = buffer[out] & 0xFF;
    out = (out + 1) % PIPE_SIZE;

    // Taking the last stored byte empties the buffer, so in goes back to -1 rather than staying
    // equal to out, which would mean full.
    if (out == in) in = -1;

    notifyAll();

    return output;
  }

  public synchronized int read(byte[] b, int start, int len) throws IOException
 { return super.read(b, start, len); }

  protected synchronized void receive(int b) throws IOException
 {

    while (in == out) {

      if (!connected) throw new IOException("Stream Closed");

      try {
        wait();
      }
      catch (InterruptedException ie) {
      }
    }

    if (in == -1) in = out;
    buffer[in] = (byte) b;
    in = (in + 1) % PIPE_SIZE;

    notifyAll();
  }
}
