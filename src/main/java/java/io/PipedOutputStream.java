package java.io;

/**
 * The writing end of a pipe: each byte written goes to the connected PipedInputStream's buffer,
 * blocking while that buffer is full.
 */
public class PipedOutputStream extends OutputStream
{
  PipedInputStream inPipe;
  boolean connected;

  public PipedOutputStream()
 { }

  public PipedOutputStream(PipedInputStream in) throws IOException
 { in.connect(this); }

  public void connect(PipedInputStream in) throws IOException
 { in.connect(this); }

  public void write(int b) throws IOException
 {
    // A stream made with the no-argument constructor and never connected fails here on every
    // write.
    if (!connected) throw new IOException("Stream Closed");
    inPipe.receive(b);
  }

  /**
   * Wakes a reader waiting for data; bytes are already handed over on each write.
   */
  public void flush() throws IOException
 { if (inPipe != null) inPipe.doNotifyAll(); }

  /**
   * Marks this end closed and wakes the reader, which then reads what is left and then -1.
   */
  public void close() throws IOException
 { if (inPipe != null) inPipe.closePipe(false); }
}
