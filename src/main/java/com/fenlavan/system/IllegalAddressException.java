package com.fenlavan.system;

/**
 * Illegal address exception
 *
 */
public class IllegalAddressException extends java.lang.Exception
{
   /**
   * Construct an illegal address exception
   */
   public IllegalAddressException()
   { super(); }

   /**
   * Construct an illegal address exception with a message.
   */
   public IllegalAddressException(String s)
   { super(s); }
}
