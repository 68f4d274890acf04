package com.fenlavan.system;

/**
 * The board's millisecond clock.
 */
public class Clock
{
    /**
     * Only the static native count is used; no instances are made.
     */
    private Clock() {}

    /**
     * Returns the clock's count of milliseconds.  <code>System.currentTimeMillis</code>
     * returns this count.
     */
    public static native long getTickCount();
}
