package java.io;

import com.fenlavan.io.CharToByteConverter;

public class OutputStreamWriter extends Writer {
  private OutputStream out;
  /**
   * Chunks below are sized at 512 chars and the output buffer at 512 bytes, matching this value.
   */
  private static final int defaultByteBufferSize = 512;
  private byte[] convbuf;
  private byte[] flushBuffer;
  private char[] charbuf = new char[1];
  private int flushIndex = 0;
  private CharToByteConverter converter = null;

  public OutputStreamWriter (OutputStream out) {
    super(out);
    converter = CharToByteConverter.getDefaultConverter();
    this.out = out;
    this.flushBuffer = new byte[defaultByteBufferSize];
    // Holds 3 bytes for each of up to 512 chars converted in one pass.
    convbuf = new byte[1536];
  }

  public OutputStreamWriter (OutputStream out, String enc) throws UnsupportedEncodingException {
    super(out);
    converter = CharToByteConverter.getConverter(enc);
    if (converter == null) throw new UnsupportedEncodingException();
    this.out = out;
    this.flushBuffer = new byte[defaultByteBufferSize];
    convbuf = new byte[1536];
  }

  /**
   * This method closes the stream.  It will be impossible to write
   * to this stream once it has been closed.
   *
   * @exception IOException If an error occurs
   */
  public void close() throws IOException
 {
    synchronized (lock)
   {
     // A second close does nothing because out is cleared after the first one.
     if (out != null)
    {
      flush();
      out.close();
      out = null;
      convbuf = null;
      this.flushBuffer = null;
    }
   }
  }

  /**
   * This method flushes the internal buffer to the underlying byte
   * sink and then flushes the underlying byte sink.
   *
   * @exception IOException If an error for flush stream.
   */
  public void flush() throws IOException
 {
    synchronized (lock)
   {
     // Pending bytes must be written before out.flush, or they would stay in flushBuffer.
     out.write (this.flushBuffer, 0, this.flushIndex);
     this.flushIndex = 0;
     out.flush();
   }
  }

  /**
   * Returns the name of the encoding used by the converter.
   */
  public String getEncoding()
  {
    return converter.getName();
  }

  /**
   * This method writes an individual char (padded to 16-bits) to the
   * stream.
   *
   * @param c The char to be written to the stream (16-bits)
   *
   * @exception IOException If an error occurs.
   */
  public void write (int c) throws IOException {
     synchronized (lock) {
       charbuf[0] = (char) c;
       write (charbuf, 0, 1);
     }
  }

  /**
   * This metod write a portion of a String to the stream
   *
   * @param str The String to read chars from
   * @param offset The offset into the string to start writing from
   * @param length The number of chars to write
   *
   * @exception IOException If an error occurs.
   */
  public void write (String str, int offset, int length) throws IOException {
    char[] chars = new char[length];
    str.getChars (offset, offset + length, chars, 0);
    write (chars, 0, length);
  }

  public void write (char [] cbuf, int offset, int length) throws IOException
 {
     int remainingChars = length;
      synchronized (lock)
     {
         // convert at most 512 chars at a time (up to 3 bytes each)
         while(remainingChars>0) {
           // Converting at most 512 chars keeps the result within the 1536-byte convbuf.
           int howmuch = ( remainingChars> 512 ) ?  512 : remainingChars;
           int bc = converter.convert(cbuf, offset, offset+howmuch,convbuf,0, 3 * howmuch);
           int convbufOffset=0;
           while(bc>0) {
             // Converted bytes are moved into flushBuffer in pieces; each time it fills to 512 it
             // is written out and reused.
             int offroom = defaultByteBufferSize - this.flushIndex;
             int fill = ( bc> offroom ) ? offroom : bc;
             System.arraycopy(convbuf,convbufOffset,this.flushBuffer 
                                                     ,this.flushIndex, fill);
             this.flushIndex += fill;
             bc-=fill;
             convbufOffset+=fill;
             if(this.flushIndex==defaultByteBufferSize) {
               out.write(this.flushBuffer,0, flushIndex);
               this.flushIndex = 0;
             }
           }
           remainingChars -= howmuch;
           offset += howmuch;
         }
    }
 }
}
