package stub;

/**
 * Stand-in for the board's external interrupt pins INT0..INT5: fire pulses
 * one pin, as a device wired to it would. The C stand-in (stubs/device/extint.c)
 * implements it; only tests and the example call it, never the library.
 */
public class InterruptPin
{
   /** Fires external interrupt n (ExternalInterrupt.INT0 to INT5). */
   public static native void fire(int n);
}
