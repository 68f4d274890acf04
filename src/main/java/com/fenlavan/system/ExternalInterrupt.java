package com.fenlavan.system;

import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * This class allows applications to register to receive
 * a notification when an external interrupt event occurs.
 */
public class ExternalInterrupt
{
   /** Identifier for interrupt zero */
   public static final int INT0 = 0;

   /** Identifier for interrupt one */
   public static final int INT1 = 1;

   /** Identifier for interrupt two */
   public static final int INT2 = 2;

   /** Identifier for interrupt three */
   public static final int INT3 = 3;

   /** Identifier for interrupt four */
   public static final int INT4 = 4;

   /** Identifier for interrupt five */
   public static final int INT5 = 5;

   /**
    * Command codes passed to extint_ManageTrigger. The same code 2 also comes back from
    * FUNC_GET_TRIGGER when the pin is edge triggered, which is why getTrigger compares against it.
    */
   private static final int FUNC_GET_TRIGGER = 0;
   private static final int FUNC_SET_LEVEL_TRIGGERED = 1;
   private static final int FUNC_SET_EDGE_TRIGGERED = 2;

   /**
    * Result codes from extint_ManageTrigger when setting a trigger.
    */
   private static final int ERR_OWNED_BYPROCESS = 1;
   private static final int ERR_OWNED_BYEXTSERPORT = 2;
   private static final int ERR_NOSUPPORT_LEVEL_TRIG = 3;

   /**
    * The maximum number of ExternalInterruptEventListener objects
    * for any one external interrupt.
    */
   private static final int MAX_LISTENERS_PER_INTERRUPT = 32;

   /**
    * External interrupt listener collection that implements
    * the ExternalInterruptEventListener interface.
    * This is a static variable since there are only 6 interrupts
    * and they affect the entire system.
    */
   private static Vector[] externalInterruptListeners;

   /**
    * Created once by the first addEventListener and never cleared. Later registrations are handed
    * to this same thread.
    */
   private static ExternalInterruptThread externalInterruptThread;

   /**
    * Trigger owners
    */
   private static ExternalInterruptEventListener[] triggerOwner;
   /**
    * One slot per pin, so INT0..INT5 index these arrays directly. The constructor rejects anything
    * outside that range before it indexes them.
    */
   static
   {
         externalInterruptListeners = new Vector[6];

         triggerOwner = new ExternalInterruptEventListener[6];
   }

   /**
    * interrupt identifier
    */
   private int intNumber;

   /**
    * Guards the listener vectors and the trigger owners. The dispatch thread holds this same lock
    * while it delivers events, so a listener is not added or removed in the middle of a delivery.
    */
   private static Object lock = new Object();

   /**
    * Creats an ExternalInterrupt for EI1.
    *
    * @see #ExternalInterrupt(int)
    */
   public ExternalInterrupt()
   {
      // The no-argument constructor binds to INT1, not INT0.
      this(ExternalInterrupt.INT1);
   }

   /**
    * Creates an ExternalInterrupt object for the specified external interrupt pin
    *
    * @param   interruptNumber   The external interrupt as shown in the dataport
    *                            To override existing name definitions from the 
    *                            ExternalInterrupt class:
    *                            simply call the constructor with the number of the
    *                            interrupt you want and if the VM supports it, and the
    *                            interrupt is available, it will work.
    *                            Legal values are ExternalInterrupt.<[INT0-INT5]>.
    * @throws  IllegalArgumentException   when the interruptNumber isn't legal
    */
   public ExternalInterrupt(int interruptNumber)
   {
      // test validity of interrupt number
      if ((interruptNumber < ExternalInterrupt.INT0) || (interruptNumber > ExternalInterrupt.INT5))
      {
         throw new IllegalArgumentException();
      }

      // set the interrupt number
      this.intNumber = interruptNumber;

      // The vector is created only if it is absent, so several ExternalInterrupt objects for one
      // pin share one listener list.
      synchronized(lock)
      {
         // create a vector to hold the listeners
         if(externalInterruptListeners[this.intNumber] == null)
            externalInterruptListeners[this.intNumber] = new Vector(3);
      }
   }

   /**
    * Registers this interrupt and an object that implements
    * <code>ExternalInterruptEventListener</code> so that it will receive
    * invocations of ExternalInterruptEventListener methods when events of this particular type
    * are fired.
    *
    * @param rxl   The ExternalInterruptEventListener to add.
    * @throws  IllegalArgumentException   if parameter rxl is null.
    * @throws  TooManyListenersException  If more than the maximum number of
    *                                     listeners allowed for an interrupt type are already registered.
    * @exception ExternalInterruptException If the ExternalInterrupt fails for some other reason.
    */
   public void addEventListener(ExternalInterruptEventListener rxl)
      throws TooManyListenersException, ExternalInterruptException
   {
      // A null check first, so a null can never reach the shared vector. The dispatcher casts and
      // calls every element.
      if (rxl == null)
         throw new IllegalArgumentException();

      // The size check, native registration and add happen under one lock, so two first listeners
      // cannot both register the pin.
      synchronized(lock)
      {
         // check if adding this would be too many listeners
         if (externalInterruptListeners[intNumber].size() >= MAX_LISTENERS_PER_INTERRUPT)
            throw new TooManyListenersException();

         // if nobody else owns this, then request it
         if ((externalInterruptListeners[intNumber].size() == 0) && (extint_Register(intNumber) != 0))
            throw new ExternalInterruptException("Interrupt is owned by another process");

         // add the listener to the collection
         externalInterruptListeners[intNumber].addElement(rxl);

         // request the listening thread be started
         if (externalInterruptThread == null)
         {
            // The thread's constructor only records this object's pin. Other pins are recorded
            // through addExternalInterruptObject.
            externalInterruptThread = new ExternalInterruptThread(this,  externalInterruptListeners, lock);
         }
         else
            externalInterruptThread.addExternalInterruptObject(this);
      }
   }

   private static native int extint_ManageTrigger(int command, int interrupt);

   private static native int extint_Register(int interrupt);

   private static native int extint_Unregister(int interrupt);

   /**
    * get the external interrupt system level identifier
    *
    * @return int external interrupt number
    */
   public int getInterruptIdentifier()
   {
      return intNumber;
   }

   /**
    * Get the trigger status
    *
    * @return boolean true for EDGE trigger, false for LEVEL trigger
    */
   public boolean getTrigger()
   {
      // Only the value 2 means edge. Any other return, including an error code, is reported as
      // level.
      int ret = extint_ManageTrigger(FUNC_GET_TRIGGER, intNumber);

      return (ret == FUNC_SET_EDGE_TRIGGERED);
   }

   /**
    * Removes the specified <code>ExternalInterruptEventListener</code>.
    *
    * @param   rxl The <code>ExternalInterruptEventListener</code>
    *              to be removed.
    */
   public void removeEventListener(ExternalInterruptEventListener rxl)
   {
      synchronized(lock)
      {
         // Removing a listener that was never added leaves the vector unchanged. If the list is
         // then empty, the pin is still unregistered.
         externalInterruptListeners[intNumber].removeElement(rxl);

         // The trigger owner is released along with its listener, so a removed listener cannot
         // keep other listeners from changing the trigger.
         if (triggerOwner[intNumber] == rxl)
            triggerOwner[intNumber] = null;

         // if the collection is empty then release the interrupt
         if (externalInterruptListeners[intNumber].size() == 0)
         {
            extint_Unregister(intNumber);
         }
      }
   }

   /**
    * Set the trigger status
    *
    * @param edge True to set EDGE trigger, false to set LEVEL triggering
    * @param owner Trigger Owner you must be a listener for this interrupt to own the trigger
    * @exception ExternalInterruptException passes a variety of exceptions back which
    * describe why the trigger could not be set to what was requested.
    */
   public void setTrigger(boolean edge, ExternalInterruptEventListener owner)
      throws ExternalInterruptException
   {
      // A null owner may set the trigger only while no one owns it. Success then stores null,
      // which leaves the trigger unowned.
      synchronized(lock)
      {
         // check if owned
         if (triggerOwner[intNumber] != null && triggerOwner[intNumber] != owner)
            throw new ExternalInterruptException("Trigger is owned by another listener");

         int ret = extint_ManageTrigger((edge?FUNC_SET_EDGE_TRIGGERED:FUNC_SET_LEVEL_TRIGGERED),intNumber);

         switch(ret)
         {
            case 0: // success
               // Ownership is recorded only after the native call succeeds. No check is made that
               // the owner is a registered listener.
               triggerOwner[intNumber] = owner;
               return;
            case ERR_OWNED_BYPROCESS:
               throw new ExternalInterruptException("Trigger is owned by another process");
            case ERR_OWNED_BYEXTSERPORT:
               throw new ExternalInterruptException("Trigger is owned by an external serial port");
            case ERR_NOSUPPORT_LEVEL_TRIG: //this would happen if not supported on some platform.
               throw new ExternalInterruptException("Level triggered not supported");
            default:
               throw new ExternalInterruptException("Trigger is owned");
         }
      }
   }
}
