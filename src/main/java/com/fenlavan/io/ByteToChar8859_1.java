package com.fenlavan.io;

import java.io.CharConversionException;

/**
 * ISO 8859-1: each byte is the char of the same unsigned value.
 */
class ByteToChar8859_1 extends ByteToCharConverter
{
    public String getName()
    {
        return "ISO8859_1";
    }

    public int convert(byte[] in, int inStart, int inEnd, char[] out, int outStart, int outEnd)
        throws CharConversionException
    {
        if (inEnd - inStart > outEnd - outStart)
            throw new CharConversionException("output buffer full");
        int o = outStart;
        for (int i = inStart; i < inEnd; i++)
            out[o++] = (char)(in[i] & 0xFF);
        return o - outStart;
    }
}
