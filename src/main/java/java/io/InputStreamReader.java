package java.io;

/**
 * An InputStreamReader is a bridge from byte streams to character streams: It
 * reads bytes and translates them into characters according to a specified
 * character encoding. The encoding that it uses may be specified by name, or
 * the platform's default encoding may be accepted.
 * 
 * <p>
 * Each invocation of one of an InputStreamReader's read() methods may cause one
 * or more bytes to be read from the underlying byte-input stream. To enable the
 * efficient conversion of bytes to characters, more bytes may be read ahead
 * from the underlying stream than are necessary to satisfy the current read
 * operation.
 * </p>
 * 
 * <p>
 * For top efficiency, consider wrapping an InputStreamReader within a
 * BufferedReader. For example:
 * <p>
 * 
 * <pre>
 * BufferedReader in
 *    = new BufferedReader(new InputStreamReader(System.in));
 * </pre>
 * 
 * </p>
 * 
 * @see BufferedReader
 * @see InputStream
 */
public class InputStreamReader extends Reader {

    /**
     * Default byte buffer size for conversion of bytes to chars.
     */
    private final static int defaultByteBufferSize = 256;

    /**
     * InputStream on which this reader depends.
     */
    private InputStream in;

    /**
     * The byte to char converter
     */
    private com.fenlavan.io.ByteToCharConverter converter = null;

    /**
     * buffer used to force synchronization of read(int)
     */
    private char[] cbuf = new char[1];

    /**
     * byte buffer used for conversion from byte stream to char stream
     */
    private byte[] convbuf;

    /**
     * Create an InputStreamReader that uses the default character encoding.
     * 
     * @param inputStream an InputStream
     */
    public InputStreamReader(java.io.InputStream inputStream) {
        converter = com.fenlavan.io.ByteToCharConverter.getDefaultConverter();
        in = inputStream;
        // The 256-byte buffer caps how many bytes one pass of the read loop pulls from the stream.
        convbuf = new byte[defaultByteBufferSize];
    }

    /**
     * Create an InputStreamReader that uses the named character encoding.
     * 
     * @param inputStream an InputStream
     * @param charsetName
     *            The name of a supported character encoding
     * @throws java.io.UnsupportedEncodingException if the given character
     *                encoding is not supported.
     */
    public InputStreamReader(InputStream inputStream, String charsetName)
            throws java.io.UnsupportedEncodingException {

        converter = com.fenlavan.io.ByteToCharConverter.getConverter(charsetName);

        // getConverter returns null for an unknown name, which is turned into
        // UnsupportedEncodingException.
        if (converter == null) {
            throw new UnsupportedEncodingException();
        }

        in = inputStream;
        convbuf = new byte[defaultByteBufferSize];
    }

    /**
     * Close the stream.
     * 
     * @exception java.io.IOException If an I/O error occurs
     */
    public void close() throws java.io.IOException {

        synchronized (lock) {
            // A null stream marks the reader as closed. A second close() does nothing, and later
            // reads throw IOException.
            if (in != null) {
                in.close();
                in = null; // for gc
                convbuf = null;
            }
        }
    }

    /**
     * Get the name of the character converter being used.
     */
    public String getEncoding() {

        return converter.getName();
    }

    /**
     * Read a single character.
     * 
     * @return The character read, or -1 if the end of the stream has been
     *         reached.
     * @exception java.io.IOException If the stream is closed, or an I/O error
     *                occurs.
     */
    public int read() throws java.io.IOException {

        synchronized (cbuf) {
            // The lock on the single-character buffer keeps concurrent read() calls from sharing a
            // result. Any value other than -1 is a char in 0-65535.
            return ((read(cbuf, 0, 1) != -1) ? ((int) cbuf[0]) : -1);
        }
    }

    /**
     * Read a sequence of characters into a portion of an array.
     * 
     * @param cbuf Destination buffer
     * @param off Offset at which to start storing characters
     * @param len Maximum number of characters to read
     * @return The number of characters read, or -1 if the end of the stream has
     *         been reached
     * @exception java.io.IOException If the stream is closed, or other I/O
     *                errors occur
     */
    public int read(char cbuf[], int off, int len) throws java.io.IOException {

        if (in == null) { // indicates closed
            throw new IOException();
        }

        int nchars;
        int cumChars;
        int nbConverted;
        int currentByteReadLen;

        int endOffset = off + len;

        synchronized (lock) {

            cumChars = 0;

            // try to read leftover bytes from the byte converter
            // this is necessary for bytes that represent a single
            // character that spans more than one byte.
            try {
                // Characters completed by bytes left over from the previous call come first. A
                // CharConversionException here is ignored, and the count stays 0.
                cumChars = converter.flush(cbuf, off, endOffset);
            } catch (CharConversionException e) {

                // do nothing
            }

            // loop through the stream until we've read enough chars
            while (cumChars < len) {

                // how many bytes can we get?
                currentByteReadLen = len - cumChars;

                // The loop never asks for more bytes than characters still wanted, nor more than
                // convbuf holds. For example, len 1000 with nothing flushed reads 256 bytes.
                if (currentByteReadLen > convbuf.length) {
                    currentByteReadLen = convbuf.length;
                }

                // read from wrapped byte stream
                nbConverted = in.read(convbuf, 0, currentByteReadLen);

                // reached end of stream?
                if (nbConverted < 0) {
                    break;
                }

                // convert bytes to char
                nchars = converter.convert(convbuf, 0, nbConverted, cbuf, off
                        + cumChars, endOffset);

                cumChars += nchars;

                // was this a short read?
                if (nbConverted < currentByteReadLen && (cumChars > 0 || nbConverted == 0)) {
                    // A short read ends the call with what has been converted instead of blocking
                    // for more bytes. Bytes that completed no character yet (part of a multi-byte
                    // character) are followed by another read for the rest.
                    break;
                }
            }

            if (cumChars <= 0 && len > 0) {
                // Zero converted characters for a non-empty request is reported as -1: the stream
                // ended, or a read returned no bytes at all. A request for zero characters gives 0.
                return -1;
            }

            return cumChars;
        }
    }

    /**
     * Tell whether this stream is ready to be read. An InputStreamReader is
     * ready if bytes are available to be read from the underlying byte stream.
     * 
     * @exception java.io.IOException If an I/O error occurs
     */
    public boolean ready() throws java.io.IOException {

        synchronized (lock) {
            return (in.available() > 0);
        }
    }
}
