package java.io;

import java.util.Enumeration;
import com.fenlavan.comm.NullInputStream;

/**
 * This class a is smart stream that wraps two or more other InputStreams into
 * one continuous stream.
 *
 */
public class SequenceInputStream extends InputStream
{
  /**
   * The Enumeration object that points to the current InputStream for reading
   */
  Enumeration streamEnumeration;
  InputStream currentStream;
  /**
   * Kept in a field so the anonymous Enumeration below can return it. It is typed Object because
   * nextElement returns Object.
   */
  Object secondStream;


  /**
   * Creates a new SequenceInputStream from two distinct InputStreams.
   *
   * @param  s1  The first stream
   * @param  s2  The second stream
   */
  public SequenceInputStream(InputStream s1, InputStream s2)
  {
    currentStream = s1;
    secondStream = s2;
    // Wraps s2 in a one-shot Enumeration, so both constructors share the same advance-on-EOF logic
    // in read and close.
    streamEnumeration = new Enumeration()
    {
      boolean hasNext = true;


      public boolean hasMoreElements()
      {
        return hasNext;
      }


      public Object nextElement()
      {
        //this method can only be called once
        hasNext = false;
        return secondStream;
      }
    };
  }


  /**
   * Creates a new SequenceInputStream from a list of InputStreams.
   *
   * @param  e  An enumeration of all InputStreams to read from.
   */
  public SequenceInputStream(Enumeration e)
  {
    streamEnumeration = e;

    if(e.hasMoreElements())
      currentStream = (InputStream)e.nextElement();
    else
      currentStream = new NullInputStream();

  }


  /**
   * Returns the number of bytes available on the current stream.
   *
   * @return                   The number of bytes available without blocked I/O.
   *
   * @exception  java.io.IOException  If an I/O error occurs
   */
  public int available()
     throws java.io.IOException
  {
    return currentStream.available();
  }


  /**
   * Calling close on a sequence steam will close every stream within the
   * sequence.
   *
   * @exception  java.io.IOException  If a stream cannot be closed.
   */
  public void close()
     throws java.io.IOException
  {
    //make a local copy for optimization
    Enumeration e = streamEnumeration;
    InputStream i = currentStream;

    // Closes the current stream first, then every stream the enumeration has not yet yielded.
    // Afterwards the enumeration is used up.
    i.close();

    while(e.hasMoreElements())
    {
      i = (InputStream)e.nextElement();
      i.close();
    }

    //save changes
    streamEnumeration = e;
    currentStream = i;
  }


  /**
   * Read a single byte from the stream.
   *
   * @return                   The byte read
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public int read()
     throws java.io.IOException
  {
    int c;

    //make local copy for optimization
    Enumeration e = streamEnumeration;
    InputStream i = currentStream;


    c = i.read();

    // Only a -1 result moves on, and each exhausted stream is closed before the next is read. The
    // last stream stays current after its EOF, so later reads go to it again.
    while(c == -1 && e.hasMoreElements())
    {
      i.close();
      i = (InputStream)e.nextElement();
      c = i.read();
    }

    //save changes
    streamEnumeration = e;
    currentStream = i;

    return c;
  }


  /**
   * Attempts to read len bytes from the current stream.
   *
   * @param  bytes          The array to store bytes in.
   * @param  offset         The offset into b to start storing bytes.
   * @param  len            The number of bytes to read.
   * @return                The number of bytes read.
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public int read(byte[] bytes, int offset, int len)
     throws java.io.IOException
  {
    int c;

    //make local copies for optimization
    Enumeration e = streamEnumeration;
    InputStream i = currentStream;

    c = i.read(bytes,offset,len);

    // As in read(), a short or zero count stays with the current stream; only -1 advances.
    while(c == -1 && e.hasMoreElements())
    {
      i.close();
      i = (InputStream)e.nextElement();
      c = i.read(bytes,offset,len);
    }

    //save changes
    streamEnumeration = e;
    currentStream = i;

    return c;
  }
}
