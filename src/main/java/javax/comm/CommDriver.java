package javax.comm;

/**
 * A driver that registers its ports with CommPortIdentifier.addPortName and creates them on open.
 */
public interface CommDriver
{
	/**
	 * portType is one of CommPortIdentifier's PORT_ constants, such as PORT_SERIAL.
	 */
	CommPort getCommPort(String portName, int portType);

	void initialize();
}
