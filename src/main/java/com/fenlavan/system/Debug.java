package com.fenlavan.system;

/**
 * Writes to the board's debug output.
 */
public class Debug
{
    /**
     * Only static natives are used; no instances are made.
     */
    private Debug() {}

    public static native void dump(String s);

    public static native void dump(int i);
}
