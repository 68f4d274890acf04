/*
 * Daemon thread that blocks in native code waiting for serial events on one port, then passes each
 * event to the port's listener if that event type was requested. The constructor starts the thread
 * at once, so the port and its eventListener must be set before construction. The low 8 bits of
 * the native word pick the event type, and bits 8-15 and 16-23 become the event's old and new
 * values. stopEventListener clears the running flag, then calls the native stop, so the loop ends
 * when the wait returns.
 */
package com.fenlavan.comm;

import javax.comm.SerialPortEvent;

/**
This thread blocks on native monitoring of the serial port driver, and then
dispatches an event when returned to.
*/

class TININativeThread extends Thread
{
    /**
     * Supplies the portNum that is watched, the eventListener that is called, and the
     * requestedNotifyOn flags that filter events.
     */
    private TINISerialPort tiniSerialPort;
    private SerialPortEvent serialPortEvent;
    /**
     * Volatile so that a write from stopEventListener on another thread is seen by the run loop.
     */
    private volatile boolean eventListenerEnabled;


    /**
     * Sets no port and starts no thread.
     */
    TININativeThread()
    {
    }

    /**
    Constructor which initializes the thread's copy of tiniSerialPort and
    initializes eventListenerEnabled to true which allows the thread to
    continuously search for events
    */
    public TININativeThread(TINISerialPort tiniSerialPort)
    {
        this.tiniSerialPort = tiniSerialPort;
        eventListenerEnabled = true;
        // As a daemon, this thread does not keep the JVM running.
        setDaemon(true);
        start();
    }
    

    public void fireEvent(int eventType, int eventValue)
    {
        // For eventValue 0x00010000, bits 8-15 are zero and bits 16-23 are not, so the event's old
        // value is false and its new value true.
        serialPortEvent = new SerialPortEvent(tiniSerialPort, 
                                              eventType,  
           ((eventValue & 0x0000FF00) != 0),
           ((eventValue & 0x00FF0000) != 0));
        // The listener runs on this thread, so a slow listener delays the next wait; a null
        // listener throws NullPointerException, which run catches.
        tiniSerialPort.eventListener.serialEvent(serialPortEvent);
    }

    public void run()
    {
        int eventValue = 0;

        while(eventListenerEnabled)
        {
            // Any Exception from the wait or from a listener is swallowed, and the loop goes on
            // while the flag is true.
            try
            {
                // Blocks in native code until a word is returned for this port.
                int eventWatch = waitOnSerialNative(tiniSerialPort.portNum);

                // A word returned after shutdown has begun is dropped here instead of dispatched.
                if (eventListenerEnabled == false)
                {
                    break;
                }

                // Mask off all but the bottom 8 bits to get the event
                switch (eventWatch & 0x000000FF)
                {
                    // DATA_AVAILABLE passes eventValue, which is always 0, so its states read
                    // false. The other events pass the native word.
                    case SerialPortEvent.DATA_AVAILABLE:
                        if (tiniSerialPort.requestedNotifyOnDataAvailable)
                        {
                            fireEvent(SerialPortEvent.DATA_AVAILABLE,
                                      eventValue);
                        }
                        break;

                    // This and every later case pass the full native word, so old and new values
                    // come from bits 8-23; event codes with no case are dropped.
                    case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                        if (tiniSerialPort.requestedNotifyOnOutputEmpty)
                        {
                            fireEvent(SerialPortEvent.OUTPUT_BUFFER_EMPTY,
                                      eventWatch);
                        }
                        break;

                    case SerialPortEvent.CTS:
                        if (tiniSerialPort.requestedNotifyOnCTS){
                            fireEvent(SerialPortEvent.CTS, eventWatch);
                        }
                        break;

                    case SerialPortEvent.DSR:
                        if (tiniSerialPort.requestedNotifyOnDSR){
                            fireEvent(SerialPortEvent.DSR,eventWatch);
                        }
                        break;

                    case SerialPortEvent.RI:
                        if (tiniSerialPort.requestedNotifyOnRingIndicator){
                            fireEvent(SerialPortEvent.RI,eventWatch);
                        }
                        break;

                    case SerialPortEvent.CD:
                        if (tiniSerialPort.requestedNotifyOnCarrierDetect){
                            fireEvent(SerialPortEvent.CD,eventWatch);
                        }
                        break;

                    case SerialPortEvent.OE:
                        if (tiniSerialPort.requestedNotifyOnOverrunError){
                            fireEvent(SerialPortEvent.OE,eventWatch);
                        }
                        break;

                    case SerialPortEvent.PE:
                        if (tiniSerialPort.requestedNotifyOnParityError){
                            fireEvent(SerialPortEvent.PE, eventWatch);
                        }
                        break;

                    case SerialPortEvent.FE:
                        if (tiniSerialPort.requestedNotifyOnFramingError){
                            fireEvent(SerialPortEvent.FE,eventWatch);
                        }
                        break;

                    case SerialPortEvent.BI:
                        if (tiniSerialPort.requestedNotifyOnBreakInterrupt){
                            fireEvent(SerialPortEvent.BI,eventWatch);
                        }
                        break;
                }
            }
            catch(Exception e)
            {
                // do nothing
            }
        }
    }

    /**
     * The flag is cleared before the native stop call, so when the wait returns the loop breaks
     * instead of firing an event.
     */
    void stopEventListener(){
        this.eventListenerEnabled = false;
        stopEventThread(tiniSerialPort.portNum);
    }

    private static native void stopEventThread(int portNum);
    private static native int  waitOnSerialNative(int portNum);
}
