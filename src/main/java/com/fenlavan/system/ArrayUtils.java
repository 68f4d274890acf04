/*
 * Reads and writes big-endian shorts, ints and longs in byte arrays, building the wider types from
 * the narrower ones. It also fills and compares byte and char arrays. For copying, it offers a
 * byte-to-char conversion copy and a same-type primitive arraycopy. The arraycopy checks all
 * bounds before writing and copies backward when a range moves up within one array.
 */
package com.fenlavan.system;

/**
 * Array helpers of the runtime: big-endian reads and writes of shorts, ints
 * and longs in byte arrays, and fills, compares and copies of arrays.
 */
public class ArrayUtils
{
    private ArrayUtils() {}

    /**
     * The low byte is masked so its sign does not fill the high bits: 0x12 0xFF gives 0x12FF, not
     * -1.
     */
    public static short getShort(byte[] b, int off)
    { return (short)(((b[off] & 0xFF) << 8) | (b[off+1] & 0xFF)); }

    public static void setShort(byte[] b, int off, short v)
    {
        // The casts keep only the low 8 bits of each shift, high byte first.
        b[off]   = (byte)(v >> 8);
        b[off+1] = (byte)v;
    }

    /**
     * Each half is masked to 16 bits so a negative low short does not smear over the high half: 00
     * 00 FF FF gives 0x0000FFFF.
     */
    public static int getInt(byte[] b, int off)
    { return ((getShort(b, off) & 0xFFFF) << 16) | (getShort(b, off+2) & 0xFFFF); }

    /**
     * Written as two shorts, the high 16 bits at off and the low 16 at off+2.
     */
    public static void setInt(byte[] b, int off, int v)
    {
        setShort(b, off, (short)(v >> 16));
        setShort(b, off+2, (short)v);
    }

    /**
     * The low int is widened unsigned, while the high int's sign becomes the sign of the long.
     */
    public static long getLong(byte[] b, int off)
    { return ((long)getInt(b, off) << 32) | (getInt(b, off+4) & 0xFFFFFFFFL); }

    public static void setLong(byte[] b, int off, long v)
    {
        setInt(b, off, (int)(v >> 32));
        setInt(b, off+4, (int)v);
    }

    /**
     * Sets b[from] up to but not including b[to] to val.
     */
    public static void arrayFill(byte[] b, int from, int to, byte val)
    {
        // When from >= to, nothing is written.
        for (int i = from; i < to; i++)
            b[i] = val;
    }

    /**
     * A length of 0 or less compares nothing and returns true; an index out of range throws from
     * the array access.
     */
    public static boolean arrayComp(byte[] a, int aoff, byte[] b, int boff, int len)
    {
        for (int i = 0; i < len; i++)
            if (a[aoff+i] != b[boff+i])
                return false;
        return true;
    }

    public static boolean arrayComp(char[] a, int aoff, char[] b, int boff, int len)
    {
        for (int i = 0; i < len; i++)
            if (a[aoff+i] != b[boff+i])
                return false;
        return true;
    }

    /**
     * Copies between byte and char arrays: a byte becomes the char of the
     * same unsigned value, a char keeps its low byte.
     */
    public static void arrayCopyUnequal(Object src, int srcPos, Object dst, int dstPos, int length)
    {
        // Anything that is not a byte[] is cast to char[], so other array types throw
        // ClassCastException.
        if (src instanceof byte[])
        {
            byte[] s = (byte[])src;
            char[] d = (char[])dst;
            // A copy that would run past either end throws before any element is written; a
            // negative position throws on the first access.
            if (length > 0 && (srcPos + length > s.length || dstPos + length > d.length))
                throw new ArrayIndexOutOfBoundsException();
            for (int i = 0; i < length; i++)
                d[dstPos+i] = (char)(s[srcPos+i] & 0xFF);
        }
        else
        {
            char[] s = (char[])src;
            byte[] d = (byte[])dst;
            if (length > 0 && (srcPos + length > s.length || dstPos + length > d.length))
                throw new ArrayIndexOutOfBoundsException();
            for (int i = 0; i < length; i++)
                d[dstPos+i] = (byte)s[srcPos+i];
        }
    }

    /**
     * Copies length elements between two arrays of the same primitive type,
     * as if through a temporary array. Returns -1, with nothing copied, when
     * the arrays are not of one primitive type.
     */
    public static int arraycopy(Object src, int srcPos, Object dst, int dstPos, int length)
    {
        // Tested first because instanceof is false for null, which would otherwise return -1.
        if (src == null || dst == null)
            throw new NullPointerException();
        int slen, dlen;
        // Both arrays must be the same primitive type: byte[] into int[], or any object array,
        // returns -1.
        if (src instanceof byte[] && dst instanceof byte[])            { slen = ((byte[])src).length;    dlen = ((byte[])dst).length; }
        else if (src instanceof char[] && dst instanceof char[])       { slen = ((char[])src).length;    dlen = ((char[])dst).length; }
        else if (src instanceof short[] && dst instanceof short[])     { slen = ((short[])src).length;   dlen = ((short[])dst).length; }
        else if (src instanceof int[] && dst instanceof int[])         { slen = ((int[])src).length;     dlen = ((int[])dst).length; }
        else if (src instanceof long[] && dst instanceof long[])       { slen = ((long[])src).length;    dlen = ((long[])dst).length; }
        else if (src instanceof float[] && dst instanceof float[])     { slen = ((float[])src).length;   dlen = ((float[])dst).length; }
        else if (src instanceof double[] && dst instanceof double[])   { slen = ((double[])src).length;  dlen = ((double[])dst).length; }
        else if (src instanceof boolean[] && dst instanceof boolean[]) { slen = ((boolean[])src).length; dlen = ((boolean[])dst).length; }
        else
            return -1;
        // All bounds are checked up front, so a bad request copies nothing instead of part of the
        // range.
        if (length < 0 || srcPos < 0 || dstPos < 0 || srcPos + length > slen || dstPos + length > dlen)
            throw new ArrayIndexOutOfBoundsException();
        // Moving a range up within one array must go from the end backward: copying 0..2 to 1..3
        // of {a,b,c,d} gives {a,a,b,c}, where forward would give {a,a,a,a}.
        boolean down = src == dst && srcPos < dstPos;
        for (int n = 0; n < length; n++)
        {
            int i = down ? length - 1 - n : n;
            // The element type is tested again on each element; both arrays passed the same type
            // check above.
            if (src instanceof byte[])       ((byte[])dst)[dstPos+i] = ((byte[])src)[srcPos+i];
            else if (src instanceof char[])  ((char[])dst)[dstPos+i] = ((char[])src)[srcPos+i];
            else if (src instanceof short[]) ((short[])dst)[dstPos+i] = ((short[])src)[srcPos+i];
            else if (src instanceof int[])   ((int[])dst)[dstPos+i] = ((int[])src)[srcPos+i];
            else if (src instanceof long[])  ((long[])dst)[dstPos+i] = ((long[])src)[srcPos+i];
            else if (src instanceof float[]) ((float[])dst)[dstPos+i] = ((float[])src)[srcPos+i];
            else if (src instanceof double[]) ((double[])dst)[dstPos+i] = ((double[])src)[srcPos+i];
            else ((boolean[])dst)[dstPos+i] = ((boolean[])src)[srcPos+i];
        }
        // Returns the count copied, 0 for an empty copy, which callers can tell apart from the -1
        // for mismatched types.
        return length;
    }
}
