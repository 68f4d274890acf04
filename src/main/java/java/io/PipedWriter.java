/*
 * Sending end of a char pipe. Each written char goes straight into the connected PipedReader's
 * receive, which may block while the reader's buffer is full, so this writer keeps no buffer of
 * its own.
 */
package java.io;

public class PipedWriter extends Writer
{
  PipedReader inPipe;
  boolean connected;

  public PipedWriter()
 { }

  public PipedWriter(PipedReader in) throws IOException
 {
    if (in.connected) throw new IOException("Already Connected");

    connected = true;
    in.connected = true;
    inPipe = in;
    in.outPipe = this;
  }

  /**
   * Waking the reader lets a reader blocked on an empty buffer see the disconnect and return -1.
   */
  public void close() throws IOException
 { synchronized (lock){ connected = false; if (inPipe != null) inPipe.doNotifyAll(); } }

  public void connect(PipedReader in) throws IOException
 {
    synchronized (lock)
   {
      if (connected || in.connected) throw new IOException("Already Connected");
      connected = true;
      in.connected = true;
      this.inPipe = in;
      in.outPipe = this;
    }
  }

  public void flush() throws IOException
 { synchronized(lock) { inPipe.doNotifyAll(); } }

  public void write(char[] b, int off, int len) throws IOException
 {
    synchronized(lock)
   {
      for (int i = 0; i < len; i++) {
        writeChar(b[off + i]);
      }
    }
  }

  private void writeChar(int b) throws IOException {
    if (connected) {
      inPipe.receive(b);
    } else throw new IOException("Stream Closed");
  }

}
