package com.fenlavan.system;

import com.fenlavan.shell.DefaultTINIShell;
import com.fenlavan.shell.TINIShell;
import com.fenlavan.shell.server.SystemInputStream;
import com.fenlavan.shell.server.SystemPrintStream;

import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import javax.comm.UnsupportedCommOperationException;

/**
 *  TINIOS is a class designed to provide an API to the TINI
 *  OS functionality.
 */
public class TINIOS {

    /**
     * These values are single bits, so a boot state can combine several of them.
     */
    public static final int NETWORK_CONFIGURATION_RESTORED = 1;

    public static final int MASTER_ERASE_OCCURRED = 2;

    public static final int HEAP_CLEAR_OCCURRED = 4;

    public static final int FS_MODIFICATION_OCCURRED = 8;

    /**
     *  flag to indicate a heap-only reset during  reboot
     */
    public static final int BLAST_HEAP = 0;

    /**
     *  flag to indicate a complete erase during  reboot
     */
    public static final int BLAST_ALL = 1;

    /** serial port configuration mechanism */
    public static final int SERIAL_SET_ENABLE = 1;

    /** serial port configuration mechanism */
    public static final int SERIAL_GET_ENABLE = 2;

    /** serial port configuration mechanism */
    public static final int SERIAL_SET_RTSCTS_FLOW_CONTROL = 3;

    /** serial port configuration mechanism */
    public static final int SERIAL_GET_RTSCTS_FLOW_CONTROL = 4;

    /** serial port configuration mechanism */
    public static final int SERIAL_SET_BOOT_MESSAGE_STATE = 5;

    /** serial port configuration mechanism */
    public static final int SERIAL_SET_DEBUG_MESSAGE_STATE = 6;

    /** serial port configuration mechanism */
    public static final int SERIAL_GET_DEBUG_MESSAGE_STATE = 7;

    /** serial port configuration mechanism */
    public static final int SERIAL_GET_BOOT_MESSAGE_STATE = 8;

    /**
     *  External serial configuration mechanism
     */
    public static final int SERIAL_EX_SET_SEARCH_ENABLE = 9;

    /**
     *  External serial configuration mechanism
     */
    public static final int SERIAL_EX_GET_SEARCH_ENABLE = 10;

    /**
     *  External serial configuration mechanism
     */
    public static final int SERIAL_EX_SET_PORT_ADDRESS = 11;

    /**
     *  External serial configuration mechanism
     */
    public static final int SERIAL_EX_GET_PORT_ADDRESS = 12;

    /**
     *  External serial configuration mechanism
     */
    public static final int SERIAL_EX_GET_DIVISOR = 13;

    /**
     *  External serial configuration mechanism
     */
    public static final int SERIAL_EX_SET_DIVISOR = 14;

    /** bit of the debug message state that controls boot messages */
    static final byte SERIAL_DEBUG_MESSAGE_MASK = (byte) 0x01;

    /**
     * This is bit 1 of the debug message state and controls bit-bang debug output. As with bit 0,
     * a set bit disables output.
     */
    static final byte BITBANG_DEBUG_MESSAGE_MASK = (byte) 0x02;

    /**
     *  this list the ProcessDeathListeners to notify
     */
    static Vector grimReapers = new Vector();

    /**
     *  thread who blocks on tasks and notifies grimReapers when a task dies
     */
    private static DeathThread Thread_o_Death = null;

    //
    //  OS Dispatch constants
    //
    private static final int DISPATCH_EXTERNAL_GET_SERIAL_PORT_ENABLE = 0;

    private static final int DISPATCH_EXTERNAL_SET_SERIAL_PORT_ENABLE = 1;

    private static final int DISPATCH_EXTERNAL_GET_SERIAL_PORT_SEARCH_ENABLE = 2;

    private static final int DISPATCH_EXTERNAL_SET_SERIAL_PORT_SEARCH_ENABLE = 3;

    private static final int DISPATCH_EXTERNAL_GET_SERIAL_PORT_ADDRESS = 4;

    private static final int DISPATCH_EXTERNAL_SET_SERIAL_PORT_ADDRESS = 5;

    private static final int DISPATCH_IRDA_SET_CLOCK_PIN_STATE = 6;

    private static final int DISPATCH_SYSTEM_GET_SERIAL_NUMBER = 7;

    private static final int DISPATCH_SYSTEM_GET_HW_VERSION = 8;

    private static final int DISPATCH_EXTERNAL_GET_SERIAL_DIVISOR = 9;

    private static final int DISPATCH_EXTERNAL_SET_SERIAL_DIVISOR = 10;

    //
    //  WOS Dispatch constants
    //
    private static final int WOS_DISPATCH_KILLTASK = 0;

    private static final int WOS_DISPATCH_CHANGETASKPRIORITY = 1;

    //
    //  Environment values
    //
    private static TINIShell shell;

    //
    //  buffers for reuse
    //
    private static int[] ids;

    private static byte[] name;

    //
    //  shared argument buffer for setSerial
    //
    private static byte[] setSerArgs = new byte[4];

    /**
     * The CPU ids are the hex forms of the part numbers: 0x186 is 390 and 0x19a is 410.
     */
    public static final int DS80C390 = 0x186;  // 390 decimal

    public static final int DS80C400 = 0x190;  // 400 decimal

    public static final int DS80C410 = 0x19a;  // 410 decimal

    public static final int DS80C411 = 0x19b;  // 411 decimal

    /**
     *  Disallow instantiations.
     */
    private TINIOS()
    {
    }

    //
    //  API
    //
    public static void addProcessDeathListener(ProcessDeathListener pdl)
    {
        // A death thread is created on first registration and again once the last one was told to
        // stop reaping.
        if (Thread_o_Death == null || !Thread_o_Death.reaper)
        {
            Thread_o_Death = new DeathThread();
        }
        grimReapers.addElement(pdl);
    }

    //  uptime
    public static final native long uptimeMillis();

    /**
     *  set the power-fail reboot behavior
     *  @param rebootType: desired reboot behavior on an exception
     */
    public static final void blastHeapOnReboot(int rebootType)
    {
        wos_blastHeapOnRebootNative(rebootType);
    }

    public static void changeTaskPriority(int taskID, int priority)
    {
        wos_dispatchNative(WOS_DISPATCH_CHANGETASKPRIORITY, taskID,
                           priority);
    }

    public static final void disablePowerFailRecovery()
    {
        // Power-fail recovery is switched to heap-only erase before the power-on reset check is
        // disabled.
        blastHeapOnReboot(BLAST_HEAP);
        sys_disablePORNative();
    }

    /**
     *  Enables and disables SERIAL1 to be used for network communications.
     *
     *  @param   on  flag to see whether to enable or disable
     */
    private static native void enableSer1(boolean on);

    /**
     *  Enables and disables SERIAL1 to be used for network communications.
     *
     *  @param   on  flag to see whether to enable or disable
     */
    public static final void enableSerialPort1(boolean on)
    {
        enableSer1(on);
    }

    /**
     * The file name is converted with the platform default encoding before it is passed to the
     * native call.
     */
    public static int execTINIImage(String fileName, int env)
    {
        return execTINIImage(fileName.getBytes(), env);
    }

    private static native int execTINIImage(byte[] file, int env);

    public static void execute(Object[] command, SystemInputStream in,
                               SystemPrintStream out, SystemPrintStream error,
                               Hashtable environment)
        throws Exception
    {

        verifyShell();
        shell.execute(command, in, out, error, environment);
    }

    /**
     *  TINIOS keepalive function.
     */
    public static void feedWatchdog()
    {
        watchdog_feedDogNative();
    }

    /**
     *  Returns the current boot state.
     */
    public static native int getBootState();

    public static native int getCPU();

    public static native int getClockMultiplier();

    public static native int getCrystalSpeed();

    public static Hashtable getCurrentEnvironment()
    {
        verifyShell();
        return shell.getCurrentEnvironment();
    }

    public static native int getCurrentStackUsage();

    public static byte getCurrentUID()
    {
        verifyShell();
        return shell.getCurrentUID();
    }

    public static String getCurrentUserName()
    {
        verifyShell();
        return shell.getCurrentUserName();
    }

    public static int getExternalSerialPortAddress(int portNumber)
    {
        // Only ports 2 and 3 are accepted; any other value throws before the native call.
        if((portNumber < 2) || (portNumber > 3))
            throw new IllegalArgumentException("Invalid port number");

        byte[] args = new byte[4];
        args[0] = (byte)(portNumber & 0xFF);

        return tinios_DispatchNative(DISPATCH_EXTERNAL_GET_SERIAL_PORT_ADDRESS,
                                     args);
    }

    public static boolean getExternalSerialPortEnable(int portNumber)
    {
        byte[] args = new byte[4];


        args[0] = (byte)(portNumber & 0xFF);

        // This getter does no port check, unlike the setter, so any port number reaches the native
        // call masked to one byte.
        return tinios_DispatchNative(DISPATCH_EXTERNAL_GET_SERIAL_PORT_ENABLE, args) !=
            0;
    }

    /**
     *  Returns whether or not the external serial port search is enabled.
     *  If enabled the TINIOS will use a low level algorithm to determine
     *  which external serial port should be used as the default external
     *  serial port.
     *
     *  @return  true if the high speed serial port will be enabled by the
     *           algorithm, false otherwise.
     */
    protected static boolean getExternalSerialPortSearchEnable()
    {
        byte[] args = new byte[4];

        // The search is reported enabled unless the native call returns exactly 0xFF, so any other
        // value, including 0, counts as true.
        return (tinios_DispatchNative(DISPATCH_EXTERNAL_GET_SERIAL_PORT_SEARCH_ENABLE,
                                args) != 0xFF);
    }

    public static final int getFreeRAM()
    {
        return getFreeRAMNative();
    }

    private static final native int getFreeRAMNative();

    public static String getFromCurrentEnvironment(String name)
    {
        verifyShell();
        return shell.getFromCurrentEnvironment(name);
    }

    public static int getOwnerIDByTaskID(int taskID)
    {
        return wos_getTaskOwnerNative(taskID);
    }

    public static final native int getProcessLimit();

    public static native boolean getRTSCTSFlowControlEnable(int port);

    public static native boolean getRecoveryHash(byte[] buf);

    public static final boolean getSerialBootMessagesState()
    {
        try
        {
            // The null argument picks the byte[] overload; this operation does not read it. An
            // unsupported operation is reported as false.
            return setSerial(SERIAL_GET_BOOT_MESSAGE_STATE, 0, null)
                ==1;
        }
        catch(UnsupportedCommOperationException expt)
        {
            return false;
        }
    }

    private static final native void getSetTimeZoneNative(boolean set, byte[] tz);

    public static TINIShell getShell()
    {
        verifyShell();
        return shell;
    }

    public static String getShellName()
    {
        verifyShell();
        return shell.getName();
    }

    public static String getShellVersion()
    {
        verifyShell();
        return shell.getVersion();
    }

    private static native boolean getSlushConsoleOutputNative();

    public static native int getStackSize();

    public static Hashtable getSystemEnvironment()
    {
        verifyShell();
        return shell.getSystemEnvironment();
    }

    public static String getTINIHWVersion()
    {
        // The buffer holds up to 255 bytes. A length of zero or less returns null rather than an
        // empty string.
        byte[] version = new byte[255];
        int len = tinios_DispatchNative(DISPATCH_SYSTEM_GET_HW_VERSION,
                                        version);

        if (len > 0)
            return new String(version,0,len);

        else
            return null;
    }

    public static String getTINIOSFirmwareVersion()
    {
        return new String( wos_getTINIOSFirmwareVersionNative());
    }

    public static final String getTINISerialNumber()
    {
        byte[] snum = new byte[8];

        tinios_DispatchNative(DISPATCH_SYSTEM_GET_SERIAL_NUMBER, snum);

        byte[] ascii = new byte[16];

        int j = 0;

        // hex-encode the serial number, most significant byte first
        for (int i = 7; i >= 0; --i)
        {
            // Each byte gives two hex digits, high nibble first. Adding 0x30 maps 0 to 9 onto '0'
            // to '9', and adding 0x37 maps 10 to 15 onto 'A' to 'F'. For example, byte 0x3C gives
            // 3+0x30='3' and 12+0x37='C'. Eight bytes give a 16-character string.
            int k = (snum[i] >> 4) & 0x0F;

            ascii[j++] = (byte)(k + ((k > 9) ? 0x37 : 0x30));

            k = snum[i] & 0x0F;
            ascii[j++] = (byte)(k + ((k > 9) ? 0x37 : 0x30));
        }

        return new String(ascii);
    }

    public static int getTaskID()
    {
        return wos_getCurrentTaskIDNative();
    }

    public static String[] getTaskTable()
    {
        verifyStatics();

        // The locks are taken in the order name, then ids. Any other code that holds both must use
        // the same order to avoid deadlock with this method.
        synchronized(name)
        {
            synchronized(ids)
            {
                // The native call fills the shared 16-entry ids buffer and returns the count. Each
                // name is read into the shared 256-byte buffer and copied into a String before the
                // next task overwrites it.
                int numTasks = wos_getTaskIDsNative(ids);

                String[] returnResults = new String[numTasks];

                for (int i = 0; i < numTasks; i++)
                {
                    int length = wos_getTaskNameNative(ids[i], name);

                    returnResults[i] = (Integer.toString(ids[i]) + ": " +
                                        new String(name, 0, length));
                }

                return returnResults;
            }
        }
    }

    public static int[] getTaskTableIDs()
    {
        verifyStatics();

        synchronized(ids)
        {
            int numTasks = wos_getTaskIDsNative(ids);

            int[] returnResults = new int[numTasks];

            // Only the first numTasks entries are copied, so callers never see the shared buffer
            // or stale ids past the count.
            System.arraycopy(ids, 0, returnResults, 0, numTasks);

            return returnResults;
        }
    }

    public static final native int getThreadLimit();

    public static String getTimeZone()
    {
        final byte[] tzid = new byte[3];  // id buffer

        String result;

        getSetTimeZoneNative(false, tzid);

        // An all-zero id means no zone is stored natively, so the JVM default zone's id is
        // reported instead.
        if ((tzid[0] == 0) && (tzid[1] == 0) && (tzid[2] == 0))
        {
            result = TimeZone.getDefault().getID();
        }
        else
        {
            result = new String(tzid).trim();
        }

        // Update java property
        System.getProperties().put("user.timezone", result);

        return result;
    }

    public static int getUIDByUserName(String name)
    {
        verifyShell();
        return shell.getUIDByUserName(name);
    }

    public static String getUserNameByUID(byte UID)
    {
        verifyShell();
        return shell.getUserNameByUID(UID);
    }

    public static boolean isAdmin(byte UID)
    {
        verifyShell();
        return shell.isAdmin(UID);
    }

    public static boolean isConsoleOutputEnabled()
    {
        return getSlushConsoleOutputNative();
    }

    public static boolean isCurrentTaskInit()
    {
        return wos_isCurrentTaskInitNative();
    }

    public static boolean isCurrentUserAdmin()
    {
        verifyShell();
        return shell.isCurrentUserAdmin();
    }

    public static boolean isTaskRunning(int taskID)
    {
        return wos_isTaskRunningNative(taskID);
    }

    public static void killTask(int taskID)
    {
        killTask(taskID, false);
    }

    public static void killTask(int taskID, boolean priorityKill)
    {
        // A priority kill is passed to the native dispatcher as 1, and a normal kill as 0.
        wos_dispatchNative(WOS_DISPATCH_KILLTASK, taskID,
                           priorityKill ? 1 : 0);
    }

    /**
     *  Puts the init0 and init1 tasks under the ownership of the current
     *  user, if that user is an admin.
     */
    public static void lockInitProcesses()
    {
        verifyShell();

        if (shell.isCurrentUserAdmin())
        {
            // Task ids 1 and 2 are the init0 and init1 tasks named in the doc comment above.
            // Nothing is done unless the current user is an admin.
            wos_setTaskOwnerNative(1, shell.getCurrentUID());
            wos_setTaskOwnerNative(2, shell.getCurrentUID());
        }
    }

    public static int login(String userName, String password)
    {
        verifyShell();
        return shell.login(userName, password);
    }

    public static void logout(Object tag)
    {
        verifyShell();
        shell.logout(tag);
    }

    public static final void reboot()
    {
        rebootNative();
    }

    private static final native int rebootNative();

    public static void removeProcessDeathListener(ProcessDeathListener pdl)
    {
        // The index is stepped back after a removal, so the element that shifts down is still
        // checked. This removes every registration of the same listener, not just the first.
        for (int i = 0; i < grimReapers.size(); i++)
            if (grimReapers.elementAt(i) == pdl)
                grimReapers.removeElementAt(i--);

        // When the last listener is removed, the death thread is told to stop reaping and is
        // resumed. This assumes addProcessDeathListener has already created Thread_o_Death;
        // calling it first throws NullPointerException.
        if (grimReapers.size() == 0)
        {
            Thread_o_Death.setReaper(false);
            Thread_o_Death.resume();
        }
    }

    /**
     *  Controls the display of console output messages.
     *  Similar to a debugging on/off switch.
     *
     *  @param   enabled  flag to see if output messages should be flushed.
     */
    public static void setConsoleOutputEnabled(boolean enabled)
    {
        verifyShell();

        if (shell.isCurrentUserAdmin())
        {
            setSlushConsoleOutputNative(enabled);
        }
    }

    /**
     *  Sets the debug message state.
     *
     *  @param state  true enables debug message output.
     */
    public static final void setDebugMessagesState(boolean state)
    {
        try
        {
            setSerial(SERIAL_SET_DEBUG_MESSAGE_STATE, 0, state);
        }
        catch(UnsupportedCommOperationException expt)
        {
        }
    }

    public static void setExternalSerialPortAddress(int portNumber,
                                                    int portAddress)
    {

        if((portNumber < 2) || (portNumber > 3))
            throw new IllegalArgumentException("Invalid port number");

        byte[] args = new byte[4];
        args[0] = (byte)(portNumber & 0xFF);
        // The address is sent as three little-endian bytes, so 0x123456 becomes {port, 0x56, 0x34,
        // 0x12}. Bits above 23 are dropped.
        args[1] = (byte)(portAddress & 0xFF);
        args[2] = (byte)((portAddress >>> 8) & 0xFF);
        args[3] = (byte)((portAddress >>> 16) & 0xFF);

        tinios_DispatchNative(DISPATCH_EXTERNAL_SET_SERIAL_PORT_ADDRESS, args);
    }

    public static void setExternalSerialPortEnable(int portNumber, boolean enable)
    {
        if((portNumber < 2) || (portNumber > 3))
            throw new IllegalArgumentException("Invalid port number");

        byte[] args = new byte[4];
        args[0] = (byte)(portNumber & 0xFF);
        args[1] = (byte)(enable?1:0);

        tinios_DispatchNative(DISPATCH_EXTERNAL_SET_SERIAL_PORT_ENABLE, args);
    }

    /**
     *  Enables or disables the external serial port search.  If enabled the
     *  TINIOS will use a low level algorithm to determine which external serial
     *  port should be used as the default external serial port.
     *
     *  @param   enable  if true the high speed serial port will be enabled by
     *           the algorithm, if false no high speed external serial port
     *           will be enabled.
     */
    public static void setExternalSerialPortSearchEnable(boolean enable)
    {
        byte[] args = new byte[4];
        args[0] = (byte)(enable?1:0);

        tinios_DispatchNative(DISPATCH_EXTERNAL_SET_SERIAL_PORT_SEARCH_ENABLE,
                        args);
    }

    /**
     *  Sets the state of the clock pin when the IrDA is enabled.
     *  @param setHigh  if true, sets the pin to the high state.
     */
    public static void setIrDAClockPinState(boolean setHigh)
    {
        byte[] args = new byte[4];
        args[0] = (byte)(setHigh ? 1 : 0);
        args[1] = 0;
        args[2] = 0;
        args[3] = 0;

        tinios_DispatchNative(DISPATCH_IRDA_SET_CLOCK_PIN_STATE, args);
    }

    public static native boolean setRTSCTSFlowControlEnable(int port,
                                                            boolean on)
    throws UnsupportedCommOperationException;

    public static native void setRecoveryHash(byte[] buf);

    /**
     *  Provides a mechanism to configure the serial ports on TINI.
     *  The int argument is passed as four little-endian bytes.
     *
     *  See setSerial(int,int,byte[]) for more information.
     *
     *  @param  operation  type of configuration mechanism to execute
     *  @param  port       port to apply configuration on
     *  @param  arg        argument to the configuration operation.
     */
    public static synchronized int setSerial(int operation, int port, int arg)
    throws UnsupportedCommOperationException
    {
        // The int is packed little-endian into the shared buffer, so 0x00012345 becomes {0x45,
        // 0x23, 0x01, 0x00}. This method and the boolean overload are synchronized because both
        // write setSerArgs before handing it on.
        setSerArgs[0] = (byte)(arg & 0xFF);
        setSerArgs[1] = (byte)((arg >> 8) & 0xFF);
        setSerArgs[2] = (byte)((arg >> 16) & 0xFF);
        setSerArgs[3] = (byte)((arg >> 24) & 0xFF);

        return setSerial(operation, port, setSerArgs);
    }

    /**
     *  Sets serial port configurations.
     *
     *  See setSerial(int,int,byte[]) for more information.
     *
     *  @param  operation  type of configuration mechanism to execute
     *  @param  port       port to apply configuration on
     *  @param  arg        argument to the configuration operation.
     */
    public static synchronized int setSerial(int operation, int port, boolean arg)
    throws UnsupportedCommOperationException
    {
        // Only byte 0 is rewritten; bytes 1 to 3 keep whatever an earlier int call left in the
        // shared buffer.
        setSerArgs[0] = (byte)(arg ? 1 : 0);

        return setSerial(operation, port, setSerArgs);
    }

    /**
     *  Provides a mechanism to configure the serial ports on TINI.
     *
     *  The mechanism is similar to the approach taken by the IOCTL interface
     *  for block devices.  The operation indicates the general type of
     *  configuration and the port and arg further specify.
     *
     *  On CPUs other than the DS80C390, ports above 1 (except port 4) are
     *  passed to the installable serial handler first.  An
     *  UnsupportedCommOperationException is thrown if that handler is not
     *  found, or if SERIAL_SET_ENABLE is applied to a port that doesn't exist.
     *
     *  Using the set/get operations, the user may configure the ports.  The
     *  following operations can be performed:
     *
     *  <table border=1><caption><b>Serial Configuration Mechanisms</b></caption>
     *   <tr><td><b>Operation</b></td><td><b>Description</b></td></tr>
     *   <tr><td> SERIAL_SET_ENABLE                </td>
     *       <td> enable the specified port to interrupt drivers </td></tr>
     *   <tr><td> SERIAL_GET_ENABLE                </td>
     *       <td> return whether the port is enabled              </td></tr>
     *   <tr><td> SERIAL_SET_RTSCTS_FLOW_CONTROL   </td>
     *       <td> enable the specified port to do h/w flowcontrol </td></tr>
     *   <tr><td> SERIAL_GET_RTSCTS_FLOW_CONTROL   </td>
     *       <td> return whether rtscts flow control is enabled                      </td></tr>
     *   <tr><td> SERIAL_SET_BOOT_MESSAGE_STATE    </td>
     *       <td> set whether or not boot messages are displayed on serial port      </td></tr>
     *   <tr><td> SERIAL_SET_DEBUG_MESSAGE_STATE   </td>
     *       <td> set whether or not debug message are displayed on serial port     </td></tr>
     *   <tr><td> SERIAL_GET_BOOT_MESSAGE_STATE    </td>
     *       <td> get whether or not boot messages are displayed on serial port     </td></tr>
     *   <tr><td> SERIAL_GET_DEBUG_MESSAGE_STATE   </td>
     *       <td> get whether or not debug message are displayed on serial port     </td></tr>
     *   <tr><td> SERIAL_EX_GET_SEARCH_ENABLE      </td>
     *       <td> get whether or not the low level atomic search will be performed </td></tr>
     *   <tr><td> SERIAL_EX_SET_SEARCH_ENABLE      </td>
     *       <td> set whether or not the low level atomic search will be performed </td></tr>
     *   <tr><td> SERIAL_EX_SET_PORT_ADDRESS       </td>
     *       <td> set the port address of the high level external serial port      </td></tr>
     *   <tr><td> SERIAL_EX_GET_PORT_ADDRESS       </td>
     *       <td> get the port address of the high level external serial port      </td></tr>
     *   <tr><td> SERIAL_EX_GET_DIVISOR            </td>
     *       <td> get the baudrate register of the serial port                     </td></tr>
     *   <tr><td> SERIAL_EX_SET_DIVISOR            </td>
     *       <td> set the baudrate register of the serial port                     </td></tr>
     *  </table>
     *
     *  The SERIAL_EX_SET_DIVISOR operation is a mechanism that allows
     *    low level configuration of the serial port by setting the
     *    baud rate divisor register.  The first two bytes of arg are
     *    passed as the register value.
     *
     *   @see #getSerialBootMessagesState
     *   @see #setSerialBootMessagesState(boolean)
     *
     *  @param  operation  one of the above
     *  @param  port       the hardware port
     *  @param  arg        input data bytes
     *
     *  @return  output data
     *           returns -1 if the operation is not known
     *
     *  @exception UnsupportedCommOperationException   if port doesnt exist
     *                                                  or operation is not supported on a port
     */
    public static synchronized int setSerial(int operation, int port,
                                      byte[] arg)
    throws UnsupportedCommOperationException
    {
        // On CPUs other than the DS80C390, ports above 1 except port 4 go to the installable
        // handler first. Only a NoSuchMethodException becomes UnsupportedCommOperationException;
        // any other Throwable from the handler is dropped and the operation falls through to the
        // built-in switch below.
        if((getCPU() != DS80C390) && (port > 1) && (port != 4))
        {
            try
            {
                return setSerialInstallableHandler(operation, port, arg);
            }
            catch(Throwable e)
            {
                if(e instanceof NoSuchMethodException)
                {
                    throw new UnsupportedCommOperationException(
                        "setSerial Installable Handler not found");
                }
            }
        }

        switch(operation)
        {
            case SERIAL_SET_ENABLE:
                switch(port)
                {
                    // Port 1 maps to the SERIAL1 network enable, and ports 2 and 3 map to the
                    // external enables. Any other port, including 0, throws.
                    case 1:  // ser0 always enabled
                        enableSerialPort1(arg[0] == 1);
                        break;

                    case 2:
                    case 3:
                        setExternalSerialPortEnable(port, arg[0] == 1);
                        break;

                    default:       // port doesn't exist
                        throw new UnsupportedCommOperationException(
                            "Operation not supported");
                }

                return 0;


            case SERIAL_GET_ENABLE:
                return (getExternalSerialPortEnable(port)?1:0);

            case SERIAL_SET_RTSCTS_FLOW_CONTROL:
                setRTSCTSFlowControlEnable(port, arg[0] == 1);

                return 0;

            case SERIAL_GET_RTSCTS_FLOW_CONTROL:
                return (getRTSCTSFlowControlEnable(port) ? 1 : 0);

            /* debugSerial */

            case SERIAL_SET_BOOT_MESSAGE_STATE:
                // create copy of debugSerial in system memory

                final byte
                    debugSerial = sys_getDebugMessageStateNative();

                // mask user selection into copy (a set bit disables output)

                final byte newDebugSerial = (arg[0] == 1)
                                            ? (byte) (debugSerial &
                                                      ~SERIAL_DEBUG_MESSAGE_MASK)
                                            : (byte) (debugSerial |
                                                      SERIAL_DEBUG_MESSAGE_MASK);

                // commit copy

                sys_setDebugMessageStateNative(newDebugSerial);
                return 0;

            // This case does the same read-modify-write as the boot message case, but on the
            // bit-bang bit 0x02.
            case SERIAL_SET_DEBUG_MESSAGE_STATE:
                // create copy of debugSerial in system memory

                final byte
                    dgbSerial = sys_getDebugMessageStateNative();

                // mask user selection into copy (a set bit disables output)
                final byte newDgbSerial = (arg[0] == 1)
                                          ? (byte) (dgbSerial &
                                                    ~BITBANG_DEBUG_MESSAGE_MASK)
                                          : (byte) (dgbSerial |
                                                    BITBANG_DEBUG_MESSAGE_MASK);

                // commit copy
                sys_setDebugMessageStateNative(newDgbSerial);

                return 0;

            case SERIAL_GET_DEBUG_MESSAGE_STATE:
                // The state bit is inverted here: a clear bit reports 1, meaning enabled.
                return (sys_getDebugMessageStateNative() &BITBANG_DEBUG_MESSAGE_MASK) ==
                       0 ? 1 : 0;

            case SERIAL_GET_BOOT_MESSAGE_STATE:
                return (sys_getDebugMessageStateNative() & SERIAL_DEBUG_MESSAGE_MASK) ==
                       0 ? 1 : 0;

            case SERIAL_EX_SET_SEARCH_ENABLE:
                setExternalSerialPortSearchEnable(arg[0] == 1);
                return 0;

            case SERIAL_EX_GET_SEARCH_ENABLE:
                return (getExternalSerialPortSearchEnable()?1:0);

            case SERIAL_EX_SET_PORT_ADDRESS:
                // The four bytes of arg are joined little-endian, which is the reverse of the
                // packing done by setSerial(int,int,int). Only the low three bytes reach the
                // native call.
                setExternalSerialPortAddress(port, (arg[0] & 0xFF) |
                                                   ((arg[1] & 0xFF) << 8) | ((arg[2] & 0xFF) << 16) |
                                                   ((arg[3] & 0xFF) << 24));
                return 0;

            case SERIAL_EX_GET_PORT_ADDRESS:
                // port is validated in getExternalSerialPortAddress
                return getExternalSerialPortAddress(port);

            case SERIAL_EX_GET_DIVISOR:
                byte[] args = new byte[4];
                args[0] = (byte)(port & 0xFF);

                return tinios_DispatchNative(
                    DISPATCH_EXTERNAL_GET_SERIAL_DIVISOR, args);

            case SERIAL_EX_SET_DIVISOR:
                args = new byte[4];

                args[0] = (byte)(port & 0xFF);
                // Only arg[0] and arg[1] are passed on, as the low and high bytes of the divisor
                // register. args[3] stays zero.
                args[1] = arg[0];
                args[2] = arg[1];

                        return tinios_DispatchNative(DISPATCH_EXTERNAL_SET_SERIAL_DIVISOR,
                                                     args);

            default:  // operation not supported
                return -1;
        }

    }

    /**
     *  Sets the state of sending boot messages over serial port.
     *
     *  @param  state  true enables boot message output.
     */
    public static final void setSerialBootMessagesState(boolean state)
    {
        try
        {
            setSerial(SERIAL_SET_BOOT_MESSAGE_STATE, 0, state);
        }
        catch(UnsupportedCommOperationException expt)
        {
        }
    }

    /**
     *  Passes a serial configuration operation to the installable
     *  serial handler for the port.
     *
     *  @param operation  type of configuration mechanism to execute
     *  @param port       port to apply configuration on
     *  @param arg        argument to the configuration operation
     *
     *  @return  output data of the operation
     */
    private static native int setSerialInstallableHandler(int operation,
                                                          int port,
                                                          byte[] arg);

    public static void setShell(TINIShell shell) throws SecurityException
    {
        // The admin check itself calls verifyShell, so a default shell is created here if none is
        // set yet.
        if (!isCurrentUserAdmin())
        {
            throw new SecurityException("Permission denied.");
        }
        else
        {
            // A null shell is ignored silently after the admin check, so the current shell stays
            // in place.
            if (shell != null) TINIOS.shell = shell;
        }
    }

    private static native void setSlushConsoleOutputNative(boolean enabled);

    public static void setStackSize(int bytes)
    {

        // The new size must be at least the current usage and at least 500 bytes.
        if (bytes < getCurrentStackUsage() || bytes < 500)
            throw new IllegalArgumentException("Stack size too small");

        setStackSizeNative(bytes);
    }

    private static native void setStackSizeNative(int bytes);

    public static void setTimeZone(String timeZoneID)
    throws IllegalArgumentException
    {
        TimeZone timeZone;

        // A leading sign means a whole-hour offset such as "-5" or "+2". A leading "+" is stripped
        // first because the Integer constructor is given the remaining text, and the stripped text
        // is also used as the zone id, the property value and the stored bytes. For example, "-5"
        // gives -5*3600*1000 = -18000000 ms. Text that is not an integer throws
        // NumberFormatException.
        if (timeZoneID.startsWith("+") || timeZoneID.startsWith("-"))
        {
            // Use a SimpleTimeZone - no DST implementation

            if (timeZoneID.startsWith("+"))
                timeZoneID = timeZoneID.substring(1);

            timeZone = new SimpleTimeZone(
                new Integer(timeZoneID).intValue()
                *3600*1000, timeZoneID);
        }
        else
            timeZone = TimeZone.getTimeZone(timeZoneID);

        if (timeZone == null)
            throw new IllegalArgumentException("Invalid Timezone.");

        TimeZone.setDefault(timeZone);

        // Update java property
        System.getProperties().put("user.timezone", timeZoneID);

        // The id is written to native storage last, so the default zone and the property are
        // already changed if that write fails. getTimeZone reads back only three bytes, so longer
        // ids do not round-trip.
        getSetTimeZoneNative(true, timeZoneID.getBytes());
    }

    /**
     *  Sets the watchdog timer period.
     *
     *  @param timeout   length of timeout.
     */
    public static void setWatchdogTimeout(int timeout)
    {
        watchdog_setTimeoutNative(timeout);
    }

    /**
     *  Disables the occurrence of an onboard released power-on watchdog check.
     **/
    private static final native void sys_disablePORNative();

    /**
     *  gets the debug message state
     *
     *  @return  current state of the debug message flag bits.
     **/
    private static final native byte sys_getDebugMessageStateNative();

    /**
     *  sets the debug message state
     *
     *  @param dbgOutState  new value for debug flag bits
     **/
    private static final native void sys_setDebugMessageStateNative(
        byte dbgOutState);

    private static native int tinios_DispatchNative(int operation, byte[] arg);

    /**
     *  Verifies that the shell has been instantiated.
     */
    private static synchronized void verifyShell()
    {
        // The shell is created lazily and is synchronized so concurrent first callers share one
        // DefaultTINIShell.
        if (shell == null) shell = new DefaultTINIShell();
    }

    private static void verifyStatics()
    {
        // The buffers are allocated lazily on first use. This method is not synchronized, so two
        // first callers can each allocate and lock different arrays.
        if (ids == null) ids = new int[16];

        if (name == null) name = new byte[256];
    }

    /**
     *  Feeds the watchdog timer.
     */
    private static final native void watchdog_feedDogNative();

    private static final native void watchdog_setTimeoutNative(
        int watchdogSetting);

    /**
     *  set the default heap data erase type
     *  @param rebootType 0 = erase only heap data on reset
     *         1 = erase all data
     */
    private static final native void wos_blastHeapOnRebootNative(
        int rebootType);

    private static native int wos_dispatchNative(int operation, int taskID,
                                           int arg);

    private static native int wos_getCurrentTaskIDNative();

    private static final native byte[] wos_getTINIOSFirmwareVersionNative();

    private static native int wos_getTaskIDsNative(int[] taskIDs);

    private static native int wos_getTaskNameNative(int taskID, byte[] name);

    private static native int wos_getTaskOwnerNative(int taskID);

    private static native int wos_getTaskStateNative(int taskID);

    private static final native boolean wos_isCurrentTaskInitNative();

    private static native boolean wos_isTaskRunningNative(int taskID);

    private static native void wos_setTaskOwnerNative(int taskID, int owner);

}  // /class TINIOS
