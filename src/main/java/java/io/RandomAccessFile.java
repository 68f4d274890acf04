package java.io;

import com.fenlavan.io.CharToByteUTF8;
import com.fenlavan.system.ArrayUtils;

/**
 * This class models random access files, which correspond to Files
 * in the standard Java API.  A random access file is created in either of
 * two modes.  If "r" is specified as the mode, then the file
 * is only opened for reading.  If "rw" is specified, then the file
 * is opened for both read and write.  File names are specified as described
 * in the documentation for the File class.
 *
 */
public class RandomAccessFile  implements DataOutput, DataInput
{

  /**
   * A temp buffer for operations
   */
  private byte[] buffer = new byte[8];

  /**
   * The logical OneWireContainer file descriptor structure that
   * describes this file
   */
  private Object fd;

  /**
   *  Useful if the when objects need to refer to the file that they are
   *  contained within.
   */
  private File associatedFile;


  /**
   * Creates a new RandomAccessFile.
   *
   * @param  associatedFile  The file for which the RandomAccessFile
   * should be created.
   * @param  mode            The mode of the file.  Either "r"
   * for reading only or "rw" for reading and writing
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public RandomAccessFile(File associatedFile, String mode)
     throws IOException
  {
     // Every operation below passes fd back through this File, which performs the actual I/O.
     this.associatedFile = associatedFile;

     // Mode strings are compared exactly. "r" opens for reading, "rw" opens for random access, and
     // any other string opens nothing.
     if(mode.equals("r"))
       fd = this.associatedFile.openReadingFD();
     else if(mode.equals("rw"))
       fd = this.associatedFile.openRandomFD();
  }


  /**
   * Create the named file for access.  If this is read only it really
   * does not make sense to have it random, but it's in the interface
   * spec so...
   *
   * @param  fileName  The file to create access to
   * @param  mode      The mode of the file.  Either "r"
   * for reading only or "rw" for reading and writing
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public RandomAccessFile(String fileName, String mode)
     throws IOException
  {
     associatedFile = new File(fileName);

     // Same mode handling as the File constructor.
     if(mode.equals("r"))
       fd = associatedFile.openReadingFD();
     else if(mode.equals("rw"))
       fd = associatedFile.openRandomFD();
  }


  /**
   * Close the random access file.
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public void close()
     throws IOException
  {
    associatedFile.close(fd);
  }


  /**
   * Get a FileDescriptor that represents this RandomAccessFile.
   *
   * @return  A FileDescriptor for this file
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public final FileDescriptor getFD()
     throws IOException
  {
    // Each call wraps fd in a new FileDescriptor, so two calls do not return the same object.
    return new FileDescriptor(fd, associatedFile);
  }


  /**
   * Returns the current byte offset into the RandomAccessFile.
   *
   * @return  The current byte offset in the file.
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public long getFilePointer()
     throws IOException
  {
    return associatedFile.getOffset(fd);
  }


  /**
   * Returns the length of the RandomAccessFile.
   *
   * @return  The length of the file.
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public long length()
     throws IOException
  {
    return associatedFile.getLength(fd);
  }


  /**
   * Reads a single byte from the input file.
   *
   * @return  The byte read, or -1 for EOF.
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public int read()
     throws IOException
  {
    // read a single byte
    synchronized(buffer)
    {
      //read a byte from the input stream
      int byteCnt = associatedFile.readBytes(fd, buffer, 0, 1);

      //return the byte if successfully read from the file
      //otherwise return -1
      if (byteCnt == 1)
        return buffer[0]&0xFF;
      else
        return -1;
    }
  }


  /**
   * Reads up to byte.length bytes from the file.  Returns the
   * actual number of bytes read, 0 for EOF or 0 if 0 length array is
   * passed in.
   *
   * @param  bytes  A byte array to place the bytes read from the file
   * @return        The number of bytes read from the file
   *
   * @exception  java.io.IOException  If an error occurs
   * @exception  NullPointerException  If bytes is null.
   */
  public int read(byte[] bytes)
     throws IOException
  {
    //if the array is length 0 then the read is defined to return 0
    if (bytes.length == 0)
      return 0;

    //read the bytes from the file and return the number read
    return associatedFile.readBytes(fd, bytes, 0, bytes.length);
  }


  /**
   * Reads up to length bytes from the file into the bytes array at
   * offset.  Returns the actual number of bytes read, -1 for EOF or
   * 0 if 0 length is asked for.
   *
   * @param  bytes     The byte array to fill from the file.
   * @param  offset    The offset into bytes to start the read.
   * @param  length    The number of bytes to read.
   * @return           The number of bytes actually read.
   *
   * @exception  java.io.IOException  If an error occurs
   * @exception  IndexOutOfBoundsException  If the read is not wholly
   * in bytes.
   * @exception  NullPointerException  If bytes is null.
   */
  public int read(byte[] bytes, int offset, int length)
     throws IOException
  {
    //check that the read is valid
    File.checkBounds(bytes, offset, length);

    // if the length is zero it is defined as returing 0
    if(length > 0)
    {
      //read the bytes from the file and return the number of bytes read
      return associatedFile.readBytes(fd,bytes, offset, length);
    }
    // Bounds are checked first; a zero length then returns 0 without touching the file.
    return 0;
  }


  /**
   * Reads a single boolean value from the file.
   *
   * @return  The boolean value read
   *
   * @exception  EOFException  If an EOF occurs
   * @exception  java.io.IOException  If an error occurs
   */
  public final boolean readBoolean()
     throws IOException
  {
    // The shared 8-byte scratch buffer holds at most one long or double. Every method that uses it
    // locks it, so concurrent primitive reads and writes on this file cannot overwrite each
    // other's bytes.
    synchronized(buffer)
    {
      //read the byte from file and check to see if the byte was read
      if (associatedFile.readBytes(fd, buffer, 0, 1) != 1)
        throw new EOFException();

      // Any non-zero byte reads as true, while writeBoolean only produces 1 or 0.
      return (buffer[0] != 0);
    }
  }


  /**
   * Reads a signed byte from the file.
   *
   * @return  The signed byte read
   *
   * @exception  EOFException  If an EOF occurs
   * @exception  java.io.IOException  If an error occurs
   */
  public final byte readByte()
     throws IOException
  {
    synchronized(buffer)
    {
      //read the byte from file and check to see if the byte was read
      if (associatedFile.readBytes(fd, buffer, 0, 1) != 1)
        throw new EOFException();

      return buffer[0];
    }
  }


  /**
   * Reads an unsigned two byte character from the file.
   *
   * @return  The character read
   *
   * @exception  EOFException  If an EOF occurs
   * @exception  java.io.IOException  If an error occurs
   */
  public final char readChar()
     throws IOException
  {
    synchronized(buffer)
    {
      //read the 2 bytes from the file; a short read throws EOFException
      readFully(buffer, 0, 2);

      //convert them to an unsigned 16 bit number and return it
      return (char)(ArrayUtils.getShort(buffer,0));
    }
  }


  /**
   * Reads a 64 bit IEEE double value from the file.
   *
   * @return  The double read
   *
   * @exception  EOFException  If an EOF occurs
   * @exception  java.io.IOException  If an error occurs
   */
  public final double readDouble()
     throws IOException
  {
    // Decoding through readLong keeps the byte layout identical to writeDouble, which encodes
    // through writeLong.
    return Double.longBitsToDouble( readLong());
  }


  /**
   * Reads a 32 bit IEEE float value from the file.
   *
   * @return  The float read
   *
   * @exception  EOFException  If an EOF occurs
   * @exception  java.io.IOException  If an error occurs
   */
  public final float readFloat()
     throws IOException
  {
    // Decoding through readInt keeps the byte layout identical to writeFloat, which encodes
    // through writeInt.
    return Float.intBitsToFloat( readInt());
  }


  /**
   * Reads bytes.length bytes from the file.
   *
   * @param  bytes  The byte array to fill from the file.
   *
   * @exception  EOFException  If an EOF is encountered
   * @exception  java.io.IOException  If an error occurs
   * @exception  NullPointerException  If bytes is null.
   */
  public final void readFully(byte[] bytes)
          throws IOException
  {

    //read the bytes from the file
    //and check to see if it read the whole array
    if (read(bytes) != bytes.length)
      throw new EOFException();
  }


  /**
   * Reads length bytes from the file and fills bytes array starting
   * at offset.
   *
   * @param  bytes     A byte array to store the bytes from the file.
   * @param  offset    The offset into bytes for placing the read.
   * @param  length    The number of bytes to read.
   *
   * @exception  EOFException  If an EOF is encountered
   * @exception  java.io.IOException  If an error occurs
   * @exception  IndexOutOfBoundsException  If the read is not wholly
   * in bytes.
   * @exception  NullPointerException  If bytes is null.
   */
  public final void readFully(byte[] bytes, int offset, int length)
         throws IOException
  {

    //read the bytes from the file
    //and check to see if all the bytes were read
    if (read(bytes,offset, length) != length)
      throw new EOFException();

  }


  /**
   * Reads a signed 32 bit integer from the file.
   *
   * @return  The int read
   *
   * @exception  EOFException  If an EOF occurs
   * @exception  java.io.IOException  If an error occurs
   */
  public final int readInt()
     throws IOException
  {
    synchronized(buffer)
    {
      //read the 4 bytes from the file; a short read throws EOFException
      readFully(buffer, 0, 4);

      //convert them to a signed 32 bit integer and return them
      return ArrayUtils.getInt(buffer,0);
    }
  }


  /**
   * Reads a line of text from the file.  A line is represented by zero or
   * more characters followed by a CR, a LF, else EOF.  A null is returned
   * only on EOF, else the returned string excludes the CR.LF.
   *
   * @return                String read from the file or null on EOF
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public final String readLine()
     throws IOException
  {
    //make a buffer for storing the line
    StringBuffer lineBuff = new StringBuffer();
    // Counts the bytes appended, so EOF after an unterminated last line still returns that text
    // rather than null.
    int len = 0;

    //read a char
    int readResult = read();

    //loop untill an 10 (\n) or a 13 (\r) or EOF is read
    while((readResult != '\n')&&(readResult != '\r')&&(readResult != -1))
    {
      //add the char to the buffer
      lineBuff.append((char)readResult);
      //get the next char
      readResult = read();
      len++;
    }//end of while

    // A CR may be followed by an LF. One byte is read ahead and the offset is restored if it is
    // not LF, so a lone CR leaves the next byte for the following call.
    if( readResult == '\r')
    {
       // try to read ahead for \n
       long startPtr = associatedFile.getOffset(fd);

       // if we did not find a \n start reading from where we started

       if( read() != '\n')
          associatedFile.seek(fd, startPtr);
    }
    else
    {
       // Null is returned only when EOF comes before any byte. An empty line ending in CR or LF
       // yields "" instead.
       if(readResult == -1 && len == 0)
          return null;
    }

    return lineBuff.toString();
  }


  /**
   * Reads a signed 64 bit integer from the file.
   *
   * @return  The long read
   *
   * @exception  EOFException  If an EOF occurs
   * @exception  java.io.IOException  If an error occurs
   */
  public final long readLong()
     throws IOException
  {
    // Uses all 8 bytes of the scratch buffer, the largest primitive it has to hold.
    synchronized(buffer)
    {
      //read the 8 bytes from the file; a short read throws EOFException
      readFully(buffer, 0, 8);

      //convert them to a signed 64 bit integer and return them
      return ArrayUtils.getLong(buffer,0);
    }
  }


  /**
   * Reads a signed 16 bit integer from the file.
   *
   * @return  The signed short read.
   *
   * @exception  EOFException  If an EOF is encountered
   * @exception  java.io.IOException  If an error occurs
   */
  public final short readShort()
     throws IOException
  {
    synchronized(buffer)
    {
      //read the 2 bytes from the file; a short read throws EOFException
      readFully(buffer, 0, 2);

      //convert them to a signed 16 bit integer and return them
      return ArrayUtils.getShort(buffer,0);
    }
  }


  /**
   * Reads a UTF-8 encoded Unicode character string from the file.
   *
   * @return                The Unicode String read
   *
   * @exception  UTFDataFormatException  If the data is not UTF-8 encoded
   * @exception  EOFException  If an EOF occurs
   * @exception  java.io.IOException  If an error occurs
   */
  public final String readUTF()
     throws IOException
  {
    //read the UTF using the code from DataInputStream.
    return DataInputStream.readUTF(this);
  }


  /**
   * Reads an unsigned 8 bit integer from the file.
   *
   * @return  The int read
   *
   * @exception  EOFException  If an EOF is encountered
   * @exception  java.io.IOException  If an error occurs
   */
  public final int readUnsignedByte()
     throws IOException
  {
    synchronized(buffer)
    {
      //read the byte from file and check to see if the byte was read
      if (associatedFile.readBytes(fd, buffer, 0, 1) != 1)
        throw new EOFException();

      // Masking gives 0..255, e.g. byte 0xF0 (-16) returns 240.
      return (buffer[0] & 0xFF);
    }
  }


  /**
   * Reads an unsigned 16 bit integer from the file.
   *
   * @return  The unsigned short read
   *
   * @exception  EOFException  If an EOF is encountered
   * @exception  java.io.IOException  If an error occurs
   */
  public final int readUnsignedShort()
     throws IOException
  {
    // The 0xFFFF mask maps the signed short into 0..65535, e.g. bytes FF FF give -1 from getShort
    // and 65535 here. The byte order is ArrayUtils', the same one writeShort and writeChar use.
    synchronized(buffer)
    {
      //read the 2 bytes from the file; a short read throws EOFException
      readFully(buffer, 0, 2);

      //convert them to an unsigned 16 bit integer and return them
      return (ArrayUtils.getShort(buffer,0)&0xFFFF);
    }
  }


  /**
   * Changes the offset in the file to pos.  The starting point is 0.
   *
   * @param  pos  The position to seek to
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public void seek(long pos)
     throws IOException
  {
    associatedFile.seek(fd, pos);
  }


  /**
   * Attempts to skip o bytes in the file.
   *
   * @param  o  The number of bytes to skip
   * @return    The number of bytes skipped
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public int skipBytes(int o)
     throws IOException
  {
    return (int)associatedFile.skipBytes(fd, o);
  }


  /**
   * Write a single byte to the file.
   *
   * @param  value  The byte to be written.
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public void write(int value)
     throws IOException
  {
    // Only the low 8 bits are written, e.g. 0x1FF writes 0xFF.
    synchronized(buffer)
    {
      //write the byte into the buffer
      buffer[0] = (byte)value;

      //write the buffer to the file
      associatedFile.writeBytes(fd, buffer, 0, 1);
    }
  }


  /**
   * Writes all the bytes in b to the file.
   *
   * @param  b  The array of bytes to be written to the file.
   *
   * @exception  java.io.IOException  If an error occurs
   * @exception  NullPointerException  If b is null.
   */
  public void write(byte[] b)
     throws IOException
  {
    //do nothing if the length of the array is 0
    if (b.length == 0)
      return;

    //write the bytes to the file
    associatedFile.writeBytes(fd, b, 0, b.length);
  }


  /**
   * Writes len bytes to the file starting at offset.
   *
   * @param  b       The bytes to be written
   * @param  offset  The offset into b for starting the write
   * @param  len     The number of bytes to write
   *
   * @exception  IndexOutOfBoundsException  If b does not store len
   * bytes starting at offset.
   * @exception  java.io.IOException  If an error occurs
   * @exception  NullPointerException  If b is null.
   */
  public void write(byte[] b, int offset, int len)
     throws IOException
  {
    //check that the bounds are valid
    File.checkBounds(b,offset,len);

    //do nothing if the length of the array is 0
    if(len > 0)
    {
      //write the bytes to the file
      associatedFile.writeBytes(fd, b, offset, len);
    }
  }


  /**
   * Writes a byte to the file.  This value will be 1 (true) or
   * 0 (false).
   *
   * @param  b  The boolean to be written to this file.
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public final void writeBoolean(boolean b)
     throws IOException
  {
    synchronized(buffer)
    {
      //write the byte into the buffer
      buffer[0] = b ? (byte)1:(byte)0;

      //write the buffer to the file
      associatedFile.writeBytes(fd, buffer, 0, 1);
    }
  }


  /**
   * Writes the signed byte value of v to the file.
   *
   * @param  v  The int to be written to this file
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public final void writeByte(int v)
     throws IOException
  {
    // Same truncation as write(int), so -1 and 255 both write 0xFF.
    synchronized(buffer)
    {
      //write the byte into the buffer
      buffer[0] = (byte)v;

      //write the buffer to the file
      associatedFile.writeBytes(fd, buffer, 0, 1);
    }
  }


  /**
   * Writes the low order byte of each character in the string to
   * the file.
   *
   * @param  s  The String to write.
   *
   * @exception  java.io.IOException  If an error occurs
   * @exception  NullPointerException  If s is null.
   */
  public final void writeBytes(String s)
     throws IOException
  {
    //turn the string into an array of bytes
    byte[] bytes = s.getBytes();

    //write the bytes to the file
    associatedFile.writeBytes(fd, bytes, 0, bytes.length);
  }


  /**
   * Writes the single character to the file.
   *
   * @param  v  The character to be written.
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public final void writeChar(int v)
     throws IOException
  {
    // Only the low 16 bits of v are kept, e.g. 0x12345 writes 0x2345.
    synchronized(buffer)
    {
      //write the 2 byte character into the buffer
      ArrayUtils.setShort(buffer,0,(short)v);

      //write the buffer to the file
      associatedFile.writeBytes(fd, buffer, 0, 2);
    }
  }


  /**
   * Writes s as a sequence of chars to the file.  Each char is written
   * as if writeChar were called on it.
   *
   * @param  s  The character sequence to be written
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public final void writeChars(String s)
     throws IOException
  {
    //get the length of the string in bytes
    int len = s.length()*2;

    //make an array to hold the string
    byte[] bytes = new byte[len];

    //get the string as an array of chars and store it in the byte array
    s.getBytes(0,s.length(),bytes,0);

    //convert the bytes into 2 byte chars loop
    for(int i= len/2 -1;i>=0;i--)
    {
      // The loop runs from the highest index down because each byte moves to a position at or
      // above its own (2i+1 >= i), so no byte is overwritten before it has been moved. For "AB",
      // [A,B,0,0] becomes [0,A,0,B].
      bytes[i*2 +1] = bytes[i];
      // getBytes kept only the low byte of each char, so the high byte is taken from the char
      // itself, giving the same two bytes as writeChar.
      bytes[i*2] = (byte)(s.charAt(i) >> 8);
    }
    //write the bytes to the file
    associatedFile.writeBytes(fd, bytes, 0, len);

  }


  /**
   * Writes the IEEE double value to the file.
   *
   * @param  v  The double to be written
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public final void writeDouble(double v)
     throws IOException
  {
    // Encoded through writeLong so that readDouble, which decodes through readLong, sees the same
    // bytes.
    writeLong(Double.doubleToLongBits(v));
  }


  /**
   * Writes the IEEE float value to the file.
   *
   * @param  v  The float to be written
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public final void writeFloat(float v)
     throws IOException
  {
    // Encoded through writeInt so that readFloat, which decodes through readInt, sees the same
    // bytes.
    writeInt(Float.floatToIntBits(v));
  }


  /**
   * Writes the integer to the file.
   *
   * @param  v  The integer to be written
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public final void writeInt(int v)
     throws IOException
  {
    synchronized(buffer)
    {
      //write the 4 byte integer into the buffer
      ArrayUtils.setInt(buffer,0,v);

      //write the buffer to the file
      associatedFile.writeBytes(fd, buffer, 0, 4);
    }
  }


  /**
   * Writes the long to the file.
   *
   * @param  v  The long to be written
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public final void writeLong(long v)
     throws IOException
  {
    synchronized(buffer)
    {
      //write the 8 byte long into the buffer
      ArrayUtils.setLong(buffer,0,v);

      //write the buffer to the file
      associatedFile.writeBytes(fd, buffer, 0, 8);
    }
  }


  /**
   * Writes the signed 16 bit integer to the file.
   *
   * @param  v  The short to be written
   *
   * @exception  java.io.IOException  If an error occurs
   */
  public final void writeShort(int v)
     throws IOException
  {
    synchronized(buffer)
    {
      //write the 2 byte short into the buffer
      ArrayUtils.setShort(buffer,0,(short)v);

      //write the buffer to the file
      associatedFile.writeBytes(fd, buffer, 0, 2);
    }
  }



  /**
   * Writes the string to the file using the UTF-8 encoding.
   *
   * @param  str                          The String to be written to the file
   * @exception  java.io.IOException      If an error occurs
   * @exception  NullPointerException     If str is null.
   */
  public final void writeUTF(String str)
     throws IOException
  {

    //use the method in CharToByteUTF8 to write the file.
    CharToByteUTF8.write(str, this);
  }
}
