/*
 * Decodes UTF-8 a byte at a time. A lead byte sets how many continuation bytes follow, and each
 * continuation adds six bits. A finished value above 0xFFFF is written as a surrogate pair.
 * Because value and needed survive between calls, a sequence split across two buffers is completed
 * by the next convert.
 */
package com.fenlavan.io;

import java.io.CharConversionException;

/**
 * UTF-8: sequences of one to four bytes; a four-byte sequence gives a surrogate pair.
 */
class ByteToCharUTF8 extends ByteToCharConverter
{
    /** The bits gathered so far of an unfinished sequence. */
    private int value;

    /** The continuation bytes the unfinished sequence still needs, 0 between characters. */
    private int needed;

    public String getName()
    {
        return "UTF8";
    }

    public int convert(byte[] in, int inStart, int inEnd, char[] out, int outStart, int outEnd)
        throws CharConversionException
    {
        int o = outStart;
        for (int i = inStart; i < inEnd; i++)
        {
            int b = in[i] & 0xFF;
            if (needed > 0)
            {
                // The offending byte is dropped and the state reset, and chars already written in
                // this call are not reported.
                if ((b & 0xC0) != 0x80)
                {
                    needed = 0;
                    throw new CharConversionException("malformed UTF-8 input");
                }
                // E2 82 AC: the lead gives 0x2, then (0x2 << 6) | 0x02 = 0x82, then (0x82 << 6) |
                // 0x2C = 0x20AC.
                value = (value << 6) | (b & 0x3F);
                if (--needed > 0)
                    continue;
            }
            else if (b < 0x80)
            {
                value = b;
            }
            else if ((b & 0xE0) == 0xC0)
            {
                value = b & 0x1F;
                needed = 1;
                continue;
            }
            else if ((b & 0xF0) == 0xE0)
            {
                value = b & 0x0F;
                needed = 2;
                continue;
            }
            else if ((b & 0xF8) == 0xF0)
            {
                value = b & 0x07;
                needed = 3;
                continue;
            }
            else
            {
                // Covers a stray continuation byte (0x80 to 0xBF) and the lead bytes 0xF8 and
                // above.
                throw new CharConversionException("malformed UTF-8 input");
            }

            // value holds a whole character
            int len = (value > 0xFFFF) ? 2 : 1;
            if (o + len > outEnd)
                throw new CharConversionException("output buffer full");
            if (len == 2)
            {
                // 0x1F600 becomes 0xF600, which splits into 0xD800 | 0x3D = 0xD83D and 0xDC00 |
                // 0x200 = 0xDE00.
                value -= 0x10000;
                out[o++] = (char)(0xD800 | (value >> 10));
                out[o++] = (char)(0xDC00 | (value & 0x3FF));
            }
            else
            {
                out[o++] = (char)value;
            }
        }
        // Bytes of a sequence still unfinished at inEnd are not counted; they stay in value and
        // needed.
        return o - outStart;
    }
}
