package com.fenlavan.system;

/**
 * ExternalInterruptException.
 * This is the basic exception used to describe
 * failures when using the external interrupt system.
 *
  */
public class ExternalInterruptException extends java.lang.Exception
{
   /**
    * Default Constructor
    */
   public ExternalInterruptException()
   {
      super();
   }

   /**
    * Constructor that takes a detailed message
    */
   public ExternalInterruptException(String message)
   {
      // The message carries the specific reason, such as which kind of owner holds the trigger.
      super(message);
   }
}
