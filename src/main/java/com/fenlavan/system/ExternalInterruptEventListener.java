package com.fenlavan.system;

import java.util.EventListener;

/**
 * This interface is used to receive events fired when an
 * external interrupt occurs.
 *
 */
public interface ExternalInterruptEventListener extends EventListener
{
   /**
    * Called when an external interrupt event has been fired.
    *
    * @param   ex    <code>ExternalInterruptEvent</code> after it occurs.
    */
   void externalInterruptEvent(ExternalInterruptEvent ex);
} // public interface ExternalInterruptEventListener
