/*
 * Tests ExternalInterrupt listeners, trigger ownership and pin number checks, firing pins through
 * the stub InterruptPin. Listeners are removed in finally, so a failing test leaves none on a pin
 * that another test fires.
 */
package com.fenlavan.system;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import stub.InterruptPin;

class ExternalInterruptTest
{
   /**
    * Collects events and releases one semaphore permit per event, so await can wait for each
    * delivery for up to 5 seconds.
    */
   static class Listener implements ExternalInterruptEventListener
   {
      final Vector events = new Vector();
      final Semaphore got = new Semaphore(0);

      public void externalInterruptEvent(ExternalInterruptEvent ev)
      {
         events.addElement(ev);
         got.release();
      }

      void await() throws InterruptedException
      {
         assertTrue(got.tryAcquire(5, TimeUnit.SECONDS), "no event");
      }
   }

   @Test
   void listenersGetEventsOfTheirOwnPinUntilRemoved() throws Exception
   {
      ExternalInterrupt int0 = new ExternalInterrupt(ExternalInterrupt.INT0);
      ExternalInterrupt int1 = new ExternalInterrupt(ExternalInterrupt.INT1);
      Listener a = new Listener(), b = new Listener();
      int0.addEventListener(a);
      int1.addEventListener(b);
      try
      {
         InterruptPin.fire(ExternalInterrupt.INT0);
         a.await();
         assertSame(int0, ((ExternalInterruptEvent)a.events.elementAt(0)).getSource());
         // Firing INT0 reaches only int0's listener.
         assertEquals(0, b.events.size());

         int0.removeEventListener(a);
         InterruptPin.fire(ExternalInterrupt.INT0);
         InterruptPin.fire(ExternalInterrupt.INT1);
         // a was removed before the second INT0 firing, so it must still hold only its first
         // event.
         b.await();
         assertEquals(1, a.events.size());
         assertEquals(1, b.events.size());
      }
      finally
      {
         // a is already removed here, so this second removal must not throw.
         int0.removeEventListener(a);
         int1.removeEventListener(b);
      }
   }

   @Test
   void triggerIsKeptAndOwned() throws Exception
   {
      ExternalInterrupt ei = new ExternalInterrupt(ExternalInterrupt.INT2);
      Listener owner = new Listener();
      try
      {
         ei.setTrigger(true, owner);
         assertTrue(ei.getTrigger());
         // A listener other than the one that set the trigger cannot change it.
         assertThrows(ExternalInterruptException.class, () -> ei.setTrigger(false, new Listener()));
         ei.setTrigger(false, owner);
         assertFalse(ei.getTrigger());
      }
      finally
      {
         ei.removeEventListener(owner);
      }
   }

   @Test
   void interruptNumberOutOfRangeIsRefused()
   {
      // Numbers just outside 0 to 5 are refused.
      assertThrows(IllegalArgumentException.class, () -> new ExternalInterrupt(-1));
      assertThrows(IllegalArgumentException.class, () -> new ExternalInterrupt(6));
   }
}
