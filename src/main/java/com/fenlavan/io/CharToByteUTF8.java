package com.fenlavan.io;

import com.fenlavan.system.ArrayUtils;

import java.io.CharConversionException;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * UTF-8: each char is encoded on its own into one byte (below 0x80), two bytes (below 0x800) or
 * three bytes.
 */
public class CharToByteUTF8 extends CharToByteConverter
{
    public String getName()
    {
        return "UTF8";
    }

    public int getMaxByteCount(char[] in, int start, int end)
    {
        int n = 0;
        for (int i = start; i < end; i++)
            n += length(in[i]);
        return n;
    }

    public int convert(char[] in, int inStart, int inEnd, byte[] out, int outStart, int outEnd)
        throws CharConversionException
    {
        int o = outStart;
        for (int i = inStart; i < inEnd; i++)
        {
            char c = in[i];
            // A surrogate is encoded alone as three bytes, so a pair becomes six bytes.
            int len = length(c);
            // Room is checked per char before writing, so a char's bytes are never split. Chars
            // before the throw are already written.
            if (o + len > outEnd)
                throw new CharConversionException("output buffer full");
            o = encode(c, len, out, o);
        }
        return o - outStart;
    }

    /**
     * The number of bytes c is encoded to.
     */
    private static int length(char c)
    {
        return (c < 0x80) ? 1 : ((c < 0x800) ? 2 : 3);
    }

    /**
     * Writes c as len bytes at out[o] and returns the index after them.
     */
    private static int encode(char c, int len, byte[] out, int o)
    {
        if (len == 1)
        {
            out[o++] = (byte)c;
        }
        else if (len == 2)
        {
            // c is below 0x800 here, so c >> 6 fits the five free bits: 0xE9 gives 0xC3 0xA9.
            out[o++] = (byte)(0xC0 | (c >> 6));
            out[o++] = (byte)(0x80 | (c & 0x3F));
        }
        else
        {
            // c >> 12 is at most 0xF. The euro sign 0x20AC gives 0xE2 0x82 0xAC.
            out[o++] = (byte)(0xE0 | (c >> 12));
            out[o++] = (byte)(0x80 | ((c >> 6) & 0x3F));
            out[o++] = (byte)(0x80 | (c & 0x3F));
        }
        return o;
    }

    /**
     * Writes str to out in the format of DataOutput.writeUTF: the byte count as two bytes, high
     * byte first, then the chars in UTF-8 with char 0 written as two bytes (0xC0 0x80), so the
     * bytes hold no zero.
     *
     * @exception UTFDataFormatException if the encoded string is longer than 65535 bytes
     */
    public static void write(String str, DataOutput out)
        throws IOException
    {
        int count = str.length();
        int n = 0;
        for (int i = 0; i < count; i++)
        {
            char c = str.charAt(i);
            // char 0 counts as two bytes here but as one in length and getMaxByteCount.
            n += (c == 0) ? 2 : length(c);
        }
        // The count must fit the two-byte length prefix.
        if (n > 0xFFFF)
            throw new UTFDataFormatException();

        byte[] b = new byte[n + 2];
        // A count above 32767 becomes a negative short, but its two bytes are still right: 65535
        // gives 0xFF 0xFF.
        ArrayUtils.setShort(b, 0, (short)n);
        int o = 2;
        for (int i = 0; i < count; i++)
        {
            char c = str.charAt(i);
            // Given length 2, encode turns char 0 into 0xC0 0x80.
            o = encode(c, (c == 0) ? 2 : length(c), b, o);
        }
        // The whole string goes out in one write, length prefix included.
        out.write(b, 0, o);
    }
}
