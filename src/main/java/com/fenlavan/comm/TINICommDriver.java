/*
 * Registers each serial port name reported by TINISerialPort with CommPortIdentifier, and creates
 * a TINISerialPort when one is requested by name.
 */
package com.fenlavan.comm;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

public class TINICommDriver implements CommDriver
{


/**
  * Create a javax.comm.CommPort object
  *
  */

public CommPort getCommPort(String portName, int portType)
{
    switch (portType)
    {
        case CommPortIdentifier.PORT_SERIAL:
            // An owned port yields null rather than a second instance, while parallel and every
            // other port type throw IllegalArgumentException.
            if (TINISerialPort.isOwned(portName) == true)
                return null;
            else
                return new TINISerialPort(portName);
        case CommPortIdentifier.PORT_PARALLEL:
        default:
                throw new IllegalArgumentException(
                          "port type " + portType +
                          " is not supported");
    }
}



public void initialize()
{
    // Any Throwable while listing or registering ends the loop silently, so no later names are
    // added.
    try
    {
        String portNames[] = TINISerialPort.getPortNames();

        for (int i = 0; i < portNames.length; i++)
        {
            CommPortIdentifier.addPortName( portNames[i],
                                            CommPortIdentifier.PORT_SERIAL,
                                            this);
        }
    }
    catch( Throwable e )
    {
        // ignored; no ports get registered
    }
}

}
