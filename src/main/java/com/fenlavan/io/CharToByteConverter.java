package com.fenlavan.io;

import java.io.CharConversionException;

/**
 * Encodes chars into the bytes of one character encoding. String.getBytes, OutputStreamWriter and
 * Properties take one from getConverter or getDefaultConverter; an unknown encoding gives null,
 * which the callers turn into UnsupportedEncodingException.
 */
public abstract class CharToByteConverter
{
    /**
     * Returns a new converter for the named encoding ("UTF8"/"UTF-8", "ISO8859_1"/"8859_1"/
     * "ISO-8859-1", any case), or null if the encoding is not supported.
     */
    public static CharToByteConverter getConverter(String encoding)
    {
        // A null name gives null, as an unknown one does.
        if (encoding == null)
            return null;
        // Names are matched in any case, so "utf-8" and "UTF8" both select UTF-8.
        if (encoding.equalsIgnoreCase("UTF8") || encoding.equalsIgnoreCase("UTF-8"))
            return new CharToByteUTF8();
        if (encoding.equalsIgnoreCase("ISO8859_1") || encoding.equalsIgnoreCase("8859_1")
            || encoding.equalsIgnoreCase("ISO-8859-1"))
            return new CharToByte8859_1();
        return null;
    }

    /**
     * Returns a new converter for the platform's default encoding, ISO8859_1 (the file.encoding
     * System sets).
     */
    public static CharToByteConverter getDefaultConverter()
    {
        // Each call returns a new converter, matching getConverter.
        return new CharToByte8859_1();
    }

    /**
     * The name of the encoding.
     */
    public abstract String getName();

    /**
     * The number of bytes that in[start] up to in[end] encode to.
     */
    public abstract int getMaxByteCount(char[] in, int start, int end);

    /**
     * Encodes in[inStart] up to in[inEnd] into out from outStart, writing below outEnd.
     *
     * @return the number of bytes written
     * @exception CharConversionException if out has no room for the bytes
     */
    public abstract int convert(char[] in, int inStart, int inEnd, byte[] out, int outStart, int outEnd)
        throws CharConversionException;

    /**
     * Writes bytes held back from earlier calls. These encoders hold none back, so nothing is
     * written.
     *
     * @return the number of bytes written
     */
    public int flush(byte[] out, int outStart, int outEnd)
        throws CharConversionException
    {
        // Returning 0 leaves out untouched. Both encoders here write each char's bytes as it is
        // converted.
        return 0;
    }
}
