/*
 * Output sink that accepts and discards every byte written to it.
 */
package com.fenlavan.comm;

import java.io.OutputStream;

/**
 * Sink OutputStream class for unused streams.
 */
public class NullOutputStream extends OutputStream
{
    public NullOutputStream()
    {
    }
  
    public void write(int b)
    {
        return;
    }

    public void write(byte b[], int off, int len)
    {
        // Nothing is written, but a null array or a range that is negative or runs past the
        // array's end still throws.
        if (b == null)
            throw new NullPointerException();
        else if ((off < 0) || (len < 0) || ((off + len) > b.length))
            throw new ArrayIndexOutOfBoundsException();
    }
}
