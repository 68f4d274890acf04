package com.fenlavan.comm;

import java.io.InputStream;

/**
 * A Null InputStream which returns EOF when read.
 */
public class NullInputStream extends InputStream
{
    /**
     * Always returns -1, so every read sees end of stream at once.
     */
    public int read()
    {
        return -1;
    }    
}
