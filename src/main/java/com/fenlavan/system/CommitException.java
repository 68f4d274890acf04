package com.fenlavan.system;

/**
 * Thrown when the network configuration can not be committed.
 */
public class CommitException extends java.lang.Exception
{
   public CommitException()
   { super(); }

   /**
    * s becomes the detail message and may be null.
    */
   public CommitException(String s)
   { super(s); }
}
