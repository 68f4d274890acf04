package com.fenlavan.system;

/**
 * A small collection of useful security functions.
 *
 */
public class Security
{
    /**
     * You can not create a Security instance
     */
    private Security() {}

    /**
     * Gets a random number from silicon security
     */
    public static int getRandom()
    { return getSystemRandomNative(); }

    /**
     * The value comes from the native layer on every call. Any value in the full int range can
     * come back.
     */
    private static native int getSystemRandomNative();


    /**
     * Performs the SHA1 cryptographic hash of
     * the message and returns the value.
     *
     * @param message  message for which to generate a hash.
     *
     * @return
     *     20-byte SHA1 hash of the data
     */
    public static byte[] hashMessage(byte[] message)
    {
        // A SHA1 digest is 20 bytes long. This call fills the whole array from offset 0.
        byte[] hash = new byte[20];
        // This is scratch space that the native hash overwrites, and its contents afterward are
        // undefined. A fresh array on each call means concurrent callers never share it.
        byte[] workspace = new byte[320];
        // A null message throws NullPointerException here, before the native code is reached.
        hashMessage(message, 0, message.length, hash, 0, workspace);
        return hash;
    }

    /**
     * Performs the SHA1 cryptographic hash of
     * the message and returns the value.
     *
     * @param message  message for which to generate a hash.
     * @param offset   offset into the message of data to hash.
     * @param length   length of data to hash.
     * @param hash     byte array where SHA1 hash result is to be placed.
     * @param workspace     the contents of this array is undefined upon completion
     *                      of calculation.
     *
     * @param hashOffset    offset in the 'hash' byte array to place the hash
     *                      value.  This '20' element array will have it's
     *                      elements filled by this call.
     */
    public static native void hashMessage(byte[] message, int offset,
       int length, byte[] hash, int hashOffset, byte[] workspace);
}
