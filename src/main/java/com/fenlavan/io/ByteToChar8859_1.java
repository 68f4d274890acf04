/*
 * Decodes ISO 8859-1 by widening each byte to the char of the same unsigned value. It keeps no
 * state between calls.
 */
package com.fenlavan.io;

import com.fenlavan.system.ArrayUtils;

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
        // The whole input is checked before anything is written: 10 bytes into room for 8 chars
        // throws and writes nothing.
        if (inEnd - inStart > outEnd - outStart)
            throw new CharConversionException("output buffer full");
        ArrayUtils.arrayCopyUnequal(in, inStart, out, outStart, inEnd - inStart);
        return inEnd - inStart;
    }
}
