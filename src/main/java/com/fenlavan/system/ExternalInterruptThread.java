package com.fenlavan.system;

import java.util.Vector;

/**
 * ExternalInterruptThread monitors the attached external interrupts
 * client's applications.  When an external interrupt occurs this class is
 * responsible for notifying the clients.
 *
 */
class ExternalInterruptThread extends Thread
{
   Vector[] listeners;
   /**
    * Indexed by pin number, from 0 to 5. Entries stay null until an ExternalInterrupt for that pin
    * adds a listener.
    */
   ExternalInterrupt[] externalInterruptObjects = new ExternalInterrupt[6];
   /**
    * One event object per pin, created on first dispatch and then reused for every later interrupt
    * on that pin.
    */
   ExternalInterruptEvent[] eventObjects = new ExternalInterruptEvent[6];
   Object lock;

   /**
    * Constructs an ExternalInterruptThread initialized with a
    * reference to the given ExternalInterrupt, the listener collections and the lock
    */
   ExternalInterruptThread(ExternalInterrupt externalInterruptObject, Vector[] listeners, Object lock)
   {
      int intNumber=externalInterruptObject.getInterruptIdentifier(); 

      this.listeners = listeners;

      // setting variables manualy bypasses synchronization issues
      // - specifically this constructor is only called inside a sync block
      this.externalInterruptObjects[intNumber] = externalInterruptObject;
      this.lock = lock;

      // Being a daemon, this thread never holds the JVM open, because run loops forever and has no
      // stop path.
      setDaemon( true ); // don't keep the JVM alive

      // start the thread running
      this.start();

   } // ExternalInterruptThread(ExternalInterrupt, Vector

   public void addExternalInterruptObject(ExternalInterrupt externalInterruptObject)
   {
      int intNumber = externalInterruptObject.getInterruptIdentifier();
      // This write is not synchronized here. Its only caller holds the shared lock while calling
      // it.
      this.externalInterruptObjects[intNumber] = externalInterruptObject;
   }

   private static native int extint_waitOnEvent();

   /**
    * Waits on the external interrupt system and dispatches events.
    */
   public void run()
   {
      int irqSource;

      for (;;) // forever
      {
         // block on the waitOnEvent call
         irqSource = extint_waitOnEvent();

         // This code simply takes an integer input from extint_waitOnEvent() and checks
         // to see which bits are set and dispatches the appropriate events.
         // It is somewhat of an atrocity, but it does what is necessary.

         for (int k = 0; k < externalInterruptObjects.length; ++k)
         {
            // Bit k of irqSource stands for pin k. For example, 0b000101 dispatches to INT0 and
            // then INT2.
            if ((irqSource & 1) != 0)
            {

               // Listeners run while the lock is held. A listener that calls addEventListener or
               // removeEventListener on this thread reenters the lock, and removing itself shifts
               // the list so the next element is skipped.
               synchronized(lock)
               {
                  // if there are any listeners for event type then send event
                  if(listeners[k] != null)
                  {
                     for (int i = 0; i < listeners[k].size(); ++i)
                     {

                        try
                        {
                           //lazilly create the event objects
                           if (eventObjects[k] == null)
                              eventObjects[k]=new ExternalInterruptEvent(externalInterruptObjects[k]);
                           // send event
                           ((ExternalInterruptEventListener)listeners[k].elementAt(i)).
                              externalInterruptEvent(eventObjects[k]);
                        }
                        catch (Exception e)
                        {
                           // The catch stops one failing listener from ending dispatch for the
                           // rest or killing the thread. Errors that are not Exceptions still
                           // escape it.
                           System.err.println("Exception during event dispatch: " + e);
                        }
                     }
                  }
               }
            }

            // Shifting right moves the next pin's bit into position 0. Bits above bit 5 are never
            // examined.
            irqSource = irqSource >> 1;
         } // for each bit in irqSource
      } // for
   }
}
