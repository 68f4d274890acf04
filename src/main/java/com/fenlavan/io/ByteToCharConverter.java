package com.fenlavan.io;

import java.io.CharConversionException;

/**
 * Decodes the bytes of one character encoding into chars. String and InputStreamReader take one
 * from getConverter or getDefaultConverter; an unknown encoding gives null, which the callers
 * turn into UnsupportedEncodingException. A converter keeps the bytes of a character that one
 * convert call ends in the middle of, and the next call completes it.
 */
public abstract class ByteToCharConverter
{
    /**
     * Returns a new converter for the named encoding ("UTF8"/"UTF-8", "ISO8859_1"/"8859_1"/
     * "ISO-8859-1", any case), or null if the encoding is not supported.
     */
    public static ByteToCharConverter getConverter(String encoding)
    {
        // A null name gives null, as an unknown one does.
        if (encoding == null)
            return null;
        // Names are matched in any case, so "utf-8" and "Utf8" both select UTF-8.
        if (encoding.equalsIgnoreCase("UTF8") || encoding.equalsIgnoreCase("UTF-8"))
            return new ByteToCharUTF8();
        if (encoding.equalsIgnoreCase("ISO8859_1") || encoding.equalsIgnoreCase("8859_1")
            || encoding.equalsIgnoreCase("ISO-8859-1"))
            return new ByteToChar8859_1();
        return null;
    }

    /**
     * Returns a new converter for the platform's default encoding, ISO8859_1 (the file.encoding
     * System sets).
     */
    public static ByteToCharConverter getDefaultConverter()
    {
        // Each call returns a new converter, because a converter can hold bytes between calls.
        return new ByteToChar8859_1();
    }

    /**
     * The name of the encoding.
     */
    public abstract String getName();

    /**
     * The most chars that in[start] up to in[end] can decode to.
     */
    public int getMaxCharCount(byte[] in, int start, int end)
    {
        // For ISO 8859-1 the count is exact: 5 bytes give 5 chars.
        return end - start;
    }

    /**
     * Decodes in[inStart] up to in[inEnd] into out from outStart, writing below outEnd.
     *
     * @return the number of chars written
     * @exception CharConversionException if the bytes are not valid in the encoding or out has
     *            no room for the chars
     */
    public abstract int convert(byte[] in, int inStart, int inEnd, char[] out, int outStart, int outEnd)
        throws CharConversionException;

    /**
     * Writes chars held back from earlier calls. These decoders write every char they complete,
     * so nothing is written; the bytes of an unfinished character stay for the next convert.
     *
     * @return the number of chars written
     */
    public int flush(char[] out, int outStart, int outEnd)
        throws CharConversionException
    {
        // Returning 0 leaves out untouched. An unfinished UTF-8 sequence stays pending.
        return 0;
    }
}
