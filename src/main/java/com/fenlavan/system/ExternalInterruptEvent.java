package com.fenlavan.system;

import java.util.EventObject;

/**
 * ExternalInterruptEvent.
 * A ExternalInterruptEvent instance is passed via the
 * ExternalInterruptEventListener.externalInterruptEvent(ExternalInterruptEvent) interface
 * method, on the object which previously called
 * ExternalInterrupt.addEventListener(ExternalInterruptEventListener),
 * when such event occurs.
 *
 * @see #ExternalInterrupt
 * @see #ExternalInterruptEventListener
  */
public class ExternalInterruptEvent extends EventObject
{
   /**
    * Creates a ExternalInterruptEvent object holding a reference to the
    * ExternalInterrupt that created it.
    *
    * @param   src   Source of the event.
    */
   public ExternalInterruptEvent(ExternalInterrupt src)
   {
      // The source is the ExternalInterrupt, so a listener can call getInterruptIdentifier on it
      // to tell which pin fired.
      super(src);
   }

}
