package com.fenlavan.io;

import java.io.CharConversionException;

/**
 * ISO 8859-1: each char below 0x100 is one byte of the same value; any other char is written as
 * '?'.
 */
class CharToByte8859_1 extends CharToByteConverter
{
    public String getName()
    {
        return "ISO8859_1";
    }

    public int getMaxByteCount(char[] in, int start, int end)
    {
        return end - start;
    }

    public int convert(char[] in, int inStart, int inEnd, byte[] out, int outStart, int outEnd)
        throws CharConversionException
    {
        // All or nothing: if out cannot hold one byte per char, nothing is written.
        if (inEnd - inStart > outEnd - outStart)
            throw new CharConversionException("output buffer full");
        int o = outStart;
        for (int i = inStart; i < inEnd; i++)
        {
            char c = in[i];
            // The euro sign 0x20AC has no byte, so it is written as 0x3F.
            out[o++] = (c < 0x100) ? (byte)c : (byte)'?';
        }
        return o - outStart;
    }
}
