package com.fenlavan.tininet;

import com.fenlavan.system.ArrayUtils;
import com.fenlavan.system.CommitException;
import com.fenlavan.system.TINIOS;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * The <code>TININet</code> class provides a handy convenience utility class
 * for getting/setting information about the interfaces and gateways supported 
 * by TINIOS.
 * <p>
 * The methods in this class can be divided into several categories:
 * <ul><li>General Networking Options:<br>
 *        <blockquote><pre>
 *        setMulticastEnable(boolean)
 *        isMulticastEnabled()
 *        enableIPv6(boolean)
 *        enableICMPEchoReplies(boolean)
 *        enableICMPDestinationUnreachable(boolean)
 *        setDNSTimeout(int)
 *        getDNSTimeout()
 *        getTCPTimeoutFactor()
 *        setTCPTimeoutFactor(int)
 *        setIGMPReportType(int)
 *        </pre></blockquote><br>
 *     </li><li>General Networking Address Options:<br>
 *        <blockquote><pre>
 *        setHostname(String)
 *        getHostname()
 *        setDomainname(String)
 *        getDomainname()
 *        setMailhost(String)
 *        getMailhost()
 *        setPrimaryDNS(byte[])
 *        setPrimaryDNS(String)
 *        setSecondaryDNS(byte[])
 *        setSecondaryDNS(String)
 *        getPrimaryDNS()
 *        getSecondaryDNS()
 *        getDHCPServerIP()
 *        getDHCPServerIP(byte[])
 *        setDHCPServerIP(byte[])
 *        setDHCPServerIP(String)
 *        ipToString(byte[])
 *        createIPString(byte[])
 *        getEthernetAddress()
 *        getEthernetAddress(byte[])
 *        setEthernetAddress(byte[])
 *        </pre></blockquote><br>
 *     </li><li>Default (Primary) Interface Options:<br>
 *        <blockquote><pre>
 *        getIPAddress()
 *        getIPAddress(byte[])
 *        getPreferredAddressFamily()
 *        setPreferredAddressFamily(int)
 *        getSubnetMask()
 *        getSubnetMask(byte[])
 *        getGatewayIP()
 *        getGatewayIP(byte[])
 *        setIPAddress(byte[])
 *        setIPAddress(String)
 *        setSubnetMask(byte[])
 *        setSubnetMask(String)
 *        setGatewayIP(byte[])
 *        setGatewayIP(String)
 *        setOptions(byte[],byte[],byte[],byte[],
 *                   byte[],byte[],byte[],byte[])
 *        </pre></blockquote><br>
 *     </li><li>Network Interface Options:<br>
 *        <blockquote><pre>
 *        getIPAddress(String)
 *        getIPAddress(String, byte[])
 *        getSubnetMask(String)
 *        getSubnetMask(String, byte[])
 *        getGatewayIP(String)
 *        getGatewayIP(String, byte[])
 *        setIPAddress(String, byte[])
 *        setIPAddress(String, String)
 *        setSubnetMask(String, byte[])
 *        setSubnetMask(String, String)
 *        setGatewayIP(String, byte[])
 *        setGatewayIP(String, String)
 *        setDefaultInterface(byte[])
 *        addInterfaceEntry(byte[], byte[], byte[], byte[], byte, byte, int)
 *        removeInterfaceEntry(byte[])
 *        getInterfaceInfo(int, byte[])
 *        getInterfaceFlags(String)
 *        setInterfaceFlags(String, int, int)
 *        getInterfaceMSS(String)
 *        setInterfaceMSS(String, int)
 *        </pre></blockquote><br>
 *     </li><li>Commit Operations:<br>
 *        <blockquote><pre>
 *        getNetworkCommitState()
 *        commitNetworkState()
 *        disableNetworkRestore()
 *        </pre></blockquote><br>
 *     </li><li>Miscellaneous Network Operations:<br>
 *        <blockquote><pre>
 *        getARPCacheTable()
 *        ARPAnnounce()
 *        ARPRequest(byte[])
 *        sendRARP(int, byte[])
 *        retrieveDHCPIP(byte[])
 *        storeDHCPIP(byte[])
 *        getConnectionTable()
 *        </pre></blockquote><br>
 *     </li><li>Miscellaneous IP Address Conversion Operations:<br>
 *        <blockquote><pre>
 *        ipv4ToString(byte[])
 *        ipv6ToString(byte[])
 *        isIPv4CompatibleAddress(byte[])
 *        makeIP6Compatible(byte[])
 *        stringToIP(String)
 *        stringToIPv4(String)
 *        stringToIPv6(String)
 *        </pre></blockquote><br>
 *     </li>
 * </ul><br>
 */
public class TININet
{
    /**
     * The maximum string name length used.
     */   
    public static final int MAX_NAME_LEN = 46;

    /**
     * Uncommitted flag.
     */
    public static final int UNCOMMITTED = 1;

    /**
     * Committed flag.
     */
    public static final int COMMITTED = 2;

    /**
     * The restore is disabled flag.
     */
    public static final int RESTORE_DISABLED = 3;
 
    /**
     * Bit in return byte for Ethernet status: set if the Ethernet
     * link is up.
     */
    public  static final int ETH_STATUS_LINK    = 0x01;
    /** Bit in return byte for Ethernet status */
    public  static final int ETH_STATUS_TX      = 0x02;
    /** Bit in return byte for Ethernet status */
    public  static final int ETH_STATUS_RX      = 0x04;
    
    /**
     * An unspecified address family.
     */
    public static final int PREFER_UNSPEC = 0;

    /**
     * Prefer an IPv4 address.
     */
    public static final int PREFER_IPV4   = 1;

    /**
     * Prefer an IPv6 address.
     */
    public static final int PREFER_IPV6   = 2;

    /**
     * Valid TCP timeout values for addInterfaceEntry.
     */
    public static final int TCP_TIMEOUT_8   =    8;

    /**
     * Valid TCP timeout values for addInterfaceEntry.
     */
    public static final int TCP_TIMEOUT_16  =   16;

    /**
     * Valid TCP timeout values for addInterfaceEntry.
     */
    public static final int TCP_TIMEOUT_32  =   32;

    /**
     * Valid TCP timeout values for addInterfaceEntry.
     */
    public static final int TCP_TIMEOUT_64  =   64;

    /**
     * Valid TCP timeout values for addInterfaceEntry.
     */
    public static final int TCP_TIMEOUT_128 =  128;

    /**
     * Returned by the string getters both when the native read fails and when the value read is
     * all zero.
     */
    private  static final String NOT_SET = "";
    
    /**
     * Selectors for the "which" argument of getSetGeneralNetworkOptionNative. They are a separate
     * numbering from the per-interface selectors below, so ETHERNET and GATEWAY_IP both being 0
     * does not clash.
     */
    private static final int ETHERNET      = 0;
    private static final int PRI_DNS       = 1;
    private static final int SEC_DNS       = 2;
    private static final int DHCP_SERVER   = 3;
    private static final int PROXY_SERVER  = 4;
    private static final int MAIL_HOST_NAME= 5;
    private static final int DNS_TIMEOUT   = 6;
    private static final int PROXY_PORT    = 7;
    private static final int HOST_NAME     = 8;
    private static final int DOMAIN_NAME   = 9;
    private static final int ADRS_FAMILY   = 10;  	
    private static final int TCP_TIMEOUT_FACTOR = 11;
    /**
     * This option holds one byte of the NET_DISABLE_* bits.
     */
    private static final int NET_DISABLE_FLAGS = 12;
    
    /**
     * Selectors for the "which" argument of getSetNetworkOptionNative only.
     */
    private static final int GATEWAY_IP    = 0;  	
    private static final int MY_IP         = 1;  	
    private static final int SUBNET_MASK   = 2;  
    private static final int PREFIX_IP4    = 3;  
    private static final int MY_IP6        = 4;  
    private static final int PREFIX_IP6    = 5;  
    private static final int MSS_VALUE     = 6;
    private static final int INTERFACE_FLAGS = 7;

    private static final String eth0 = "eth0";

    /**
     * Prefix for the hostname generated when none is stored.
     */
    private static final String hostPrefix = "tini";

    /** 
     * The maximum number of network interfaces that can be handled. 
     */ 
    public static final int MAX_NETWORK_INTERFACES = 4; 

    /** Length of one network interface data entry. */ 
    public static final int INTERFACE_DATA_LENGTH = 86; 

    /** 
     * Offset of interface flags within one network interface data entry.
     */ 
    public static final int INTERFACE_FLAGS_OFFS = 0; 

    /** 
     * Offset of interface type within one network interface data entry.
     */ 
    public static final int INTERFACE_TYPE_OFFS  = 1; 

    /** 
     * Offset of IPv4 address within one network interface data entry.
     */ 
    public static final int INTERFACE_IP4ADDR_OFFS = 2; 

    /** 
     * Offset of IPv4 subnet mask within one network interface data entry.
     */ 
    public static final int INTERFACE_IP4SUBNET_OFFS = 18; 

    /** 
     * Offset of IPv4 prefix within one network interface data entry.
     */ 
    public static final int INTERFACE_IP4PREFIX_OFFS = 22; 

    /** 
     * Offset of IPv4 gateway within one network interface data entry.
     */ 
    public static final int INTERFACE_GATEWAY_OFFS = 23; 

    /** 
     * Offset of IPv6 address within one network interface data entry.
     */ 
    public static final int INTERFACE_IP6ADDR_OFFS = 39; 

    /** 
     * Offset of IPv6 prefix within one network interface data entry.
     */ 
    public static final int INTERFACE_IP6PREFIX_OFFS = 55; 

    /** 
     * Offset of interface name's length within one network interface data 
     * entry. 
     */ 
    public static final int INTERFACE_NAME_LEN_OFFS = 56; 

    /** 
     * Offset of interface name within one network interface data entry.
     */ 
    public static final int INTERFACE_NAME_OFFS  = 57;

    /** 
     * Offset of TSR PID for interface within one network interface data entry.
     */ 
    public static final int INTERFACE_PID_OFFS  = 82; 

    /** 
     * Offset of interface TCP MSS within one network interface data entry.
     */ 
    public static final int INTERFACE_TCP_MSS  = 83; 

    /** 
     * Offset of interface TCP retransmits within one network interface data 
     * entry. 
     */ 
    public static final int INTERFACE_TCP_RETRY  = 85; 

    /** 
     * The interface handles the IPv4 protocol (INTERNET FAMILY flag). 
     */ 
    public static final int INTERFACE_IPV4 =  0x02; 

    /** 
     * The interface is the default interface. 
     */ 
    public static final int INTERFACE_DEFAULT =  0x04; 

    /** 
     * The interface handles the IPv6 protocol. 
     */ 
    public static final int INTERFACE_IPV6 =  0x80; 

    /** 
     * The interface uses the Ethernet driver. 
     */ 
    public static final int INTERFACE_ETHERNET =  0x01; 

    /** 
     * The interface uses the PPP driver. 
     */ 
    public static final int INTERFACE_PPP =  0x02; 

    /** 
     * The interface does not use a particular driver (loopback interface). 
     */ 
    public static final int INTERFACE_LOOPBACK =  0x03; 

    /**
     * The IPv6 address length in bytes.
     */
    public final static int INADDRSZ = 16;

    /**
     * The IPv4 address length in bytes.
     */
    public final static int IN4ADDRSZ = 4;

    /**
     * The all-zero IPv6 address.
     */
    public final static byte[] anyIPv6Address;

    /** IGMP report type: version 1 reports. */
    public static final int IGMPV1_REPORTS = 18;

    /** IGMP report type: version 2 reports. */
    public static final int IGMPV2_REPORTS = 22;

    /** Length of one ARP cache table entry. */
    public static final int ARP_CACHE_ENTRY_LENGTH = 12;

    /** Offset of the flags within one ARP cache table entry. */
    public static final int ARP_FLAGS_OFFS = 0;

    /** Offset of the time to live within one ARP cache table entry. */
    public static final int ARP_TTL_OFFS = 1;

    /** Offset of the Ethernet address within one ARP cache table entry. */
    public static final int ARP_ETH_ADDR_OFFS = 2;

    /** Offset of the IP address within one ARP cache table entry. */
    public static final int ARP_IP_ADDR_OFFS = 8;

    /**
     * Bits in the NET_DISABLE_FLAGS byte, where a set bit turns a feature off. Each enable* method
     * clears and sets only its own bit and leaves the others as read.
     */
    private static final int NET_DISABLE_IPV6 = 1;
    private static final int NET_DISABLE_ICMP_ECHOREPLY = 2;
    private static final int NET_DISABLE_ICMP_DESTUNREACHABLE = 4;
    private static final int NET_ENABLE_RARP_PROCESSING = 8;

    private static final String noRFC2373 = "Not an IPv6 text representation conforming to RFC 2373";

    /**
     * Makes sure a hostname exists as soon as the class is loaded. A failed read leaves b all
     * zero, so len is 0 and a hostname is generated.
     */
    static
    {
        // Must be assigned before anything below runs: getInitialHostname calls optionNotSet,
        // which compares against this array.
        anyIPv6Address = new byte[INADDRSZ];
        // give the TINI a default hostname if none is configured
        byte[] b = new byte[MAX_NAME_LEN];
        try{ getSetGeneralNetworkOptionNative(b,HOST_NAME, false); }
        catch(Exception e){ }
        // The first byte is the stored name length. 0 means no name, and a value above
        // MAX_NAME_LEN cannot be a valid length. The & 0xFF keeps lengths above 127 from reading
        // as negative.
        int len = b[0] & 0xFF;
        if(len == 0 || len > MAX_NAME_LEN)
            setHostname(getInitialHostname());
    }
    /**
     * Create a new TININet instance. This class shouldn't be instantiated.
     * It should only be used for invoking the static methods it contains.
     */
    private TININet()
    { }

    /**
     * Broadcasts the ARP info for the current default interface
     * and IP address.
     */
    public static native void ARPAnnounce();

    /**
     * Broadcasts an ARP request for the specified IPv4/IPv6 address.
     *
     * @param  ip  The 4 or 16 byte Internet Protocol address.
     */
    public static native void ARPRequest(byte[] ip);

    /**
     * Adds an interface table entry to use default TCP/IP-settings. The TCP 
     * MSS value is set to default to 256 bytes and the TCP timeout multiplier 
     * is default to 128. 
     *  
     * @param name The interface name. 
     * @param ip An IP that is assigned to this interface. 
     * @param gateway The gateway of this interface. 
     * @param mask The subnet mask for this interface. 
     * @param pre The IPv4 standard network prefix for this interface. 
     * @param prePPP The PPP type prefix for this interface. 
     * @param type The interface type. 
     */ 
    public static void addInterfaceEntry(byte[] name, byte[] ip, byte[] gateway, byte[] mask, byte pre, byte prePPP, int type) 
    { 
        // Defaults: an MSS of 256 and the largest timeout multiplier, TCP_TIMEOUT_128.
        addInterfaceEntry(name,ip,gateway,mask,pre,prePPP,type, 256, TCP_TIMEOUT_128); 
    }
    /**
     * Adds or replaces an interface table entry. 
     *  
     * @param name The interface name. 
     * @param ip An IP that is assigned to this interface. 
     * @param gateway The gateway of this interface. 
     * @param mask The subnet mask for this interface. 
     * @param pre The IPv4 standard network prefix for this interface. 
     * @param prePPP The PPP type prefix for this interface. 
     * @param type The interface type. 
     * @param mtu The maximum transmision unit for this interface. 
     * @param retrytime The TCP timeout multiplier for this interface. 
     */ 
    public static void addInterfaceEntry(byte[] name, byte[] ip, byte[] gateway, byte[] mask, byte pre, byte prePPP, int type, int mtu, int retrytime) 
    { 
        // check mtu, retrytime 
        if ((mtu < 1) || (mtu > 1460)) 
            throw new IllegalArgumentException("Invalid MTU value"); 

        // retrytime must be exactly one of the five TCP_TIMEOUT_* values; any other number, such
        // as 100, is rejected.
        if ((retrytime != TCP_TIMEOUT_8) && 
            (retrytime != TCP_TIMEOUT_16) && 
            (retrytime != TCP_TIMEOUT_32) && 
            (retrytime != TCP_TIMEOUT_64) && 
            (retrytime != TCP_TIMEOUT_128)) 
            throw new IllegalArgumentException("Invalid TCP_TIMEOUT value"); 

        // convert ipv4 addresses to ipv6 addresses 
        byte[] ipv6 = ip.length == IN4ADDRSZ ? new byte[INADDRSZ] : ip; 

        if (ip.length == IN4ADDRSZ) 
            System.arraycopy(ip, 0, ipv6, 
              INADDRSZ - IN4ADDRSZ, IN4ADDRSZ); 

        byte[] ipv6gateway = gateway.length == IN4ADDRSZ ? new byte[INADDRSZ] : gateway; 

        if (gateway.length == IN4ADDRSZ) 
            System.arraycopy(gateway, 0, ipv6gateway, 
              INADDRSZ - IN4ADDRSZ, IN4ADDRSZ); 

        addInterfaceNative(name, ipv6, ipv6gateway, mask, pre, prePPP, type, mtu, retrytime);
    }

    private static native void addInterfaceNative(byte[] name, byte[] ip, byte[] gateway, byte[] mask, byte pre, byte prePPP, int type, int mtu, int retrytime);

    private static native int  commitNetState(int arg);
    /**
     * Commits the current TINI network configuration into flash.
     *
     * @exception CommitException  The configuration could not be committed
     *                             into flash for some reason.
     */
    public static void commitNetworkState() throws CommitException
    {
        // 0x55 is the argument that requests a commit. Each return code 0x01..0x04 gets its own
        // CommitException, and only 0x00 returns normally.
        switch (commitNetState(0x55))
        {
            case 0x00:
                // Success
                return;

            case 0x01:
                // Restore is disabled
                throw new CommitException("Restore disabled");
            case 0x02:
                // Already committed
                throw new CommitException("Network configuration has already been committed");
            case 0x03:
                // Bad flag
                throw new CommitException("Bad commit flag");
            case 0x04:
                // Write failure
                throw new CommitException("Write failed");
            default:
                // should not trigger
                throw new CommitException();
        }
    }

    /**
     * Converts an IP-address from byte array-representation
     * (i.e. { 0xC0, 0xA8, 0x01, 0x02 }) to string-representation
     * (i.e. "192.168.1.2").
     *
     * @param  ip  The IP-address to be converted.
     *
     * @return  The converted IP-address.
     */
    public static String createIPString(byte[] ip)
    {
        return ipToString(ip);
    }

    /**
     * Converts an IP-address from string-representation
     * (i.e. "192.168.1.2") to byte array-representation.
     *
     * @param  str  The IP-address to be converted.
     *
     * @return  The converted IP-address.
     */
    public static byte[] createIPFromString(String str)
    {
        return stringToIP(str);
    }

    /**
     * Disables the restore in flash capability.
     */
    public static void disableNetworkRestore()
    {
        // The result code is ignored here, so disabling restore reports nothing back to the
        // caller.
        commitNetState(0x00);
    }

    /**
     * Enables/disables the sending of ICMP destination unreachable messages.
     *
     * @param  b  Whether to enable the sending of destination unreachable
     *            messages. A <code>true</code> value enables the sending
     *            of destination unreachable messages.
     * @return  It returns <code>true</code> when the action on the TINI was
     *          successful.
     */
    public static boolean enableICMPDestinationUnreachable(boolean b)
    {
        // Retrieve current disable flags
        byte flags = (byte)(getNetworkOptionByte(NET_DISABLE_FLAGS) &
                                (~NET_DISABLE_ICMP_DESTUNREACHABLE));

        // determine which flag to set
        if (!b)
            flags |= NET_DISABLE_ICMP_DESTUNREACHABLE;

        // Set disable flags
        return setNetworkOptionByte(NET_DISABLE_FLAGS, flags);
    }

    /**
     * Enable/disable the sending of ICMP echo replies.
     *
     * @param  b  Whether to enable the sending of echo replies. A
     *            <code>true</code> value enables the sending of echo replies.
     * @return  It returns <code>true</code> when the action on the TINI is
     *          successful.
     */
    public static boolean enableICMPEchoReplies(boolean b)
    {
        // Retrieve current disable flags
        byte flags = (byte)(getNetworkOptionByte(NET_DISABLE_FLAGS) &
                                (~NET_DISABLE_ICMP_ECHOREPLY));

        // determine which flag to set
        if (!b)
            flags |= NET_DISABLE_ICMP_ECHOREPLY;

        // Set disable flags
        return setNetworkOptionByte(NET_DISABLE_FLAGS, flags);
    }

    /**
     * Enable/disable the IPv6 layer.
     *
     * @param  b  Whether to enable IPv6. A <code>true</code> value enables
     *            the IPv6 layer.
     * @return  It returns <code>true</code> when the action on the TINI is
     *          successful.
     */
    public static boolean enableIPv6(boolean b)
    {
        // Retrieve current disable flags
        byte flags = (byte)(getNetworkOptionByte(NET_DISABLE_FLAGS) &
                                (~NET_DISABLE_IPV6));

        // determine which flag to set
        if (!b)
            flags |= NET_DISABLE_IPV6;

        // Set disable flags
        return setNetworkOptionByte(NET_DISABLE_FLAGS, flags);
    }

    private static native int getARPCacheSizeNative();
    /**
     * Returns the ARP cache table. Each entry is ARP_CACHE_ENTRY_LENGTH
     * bytes long; see the ARP_*_OFFS constants for its layout.
     *
     * @return  The ARP cache table in byte-array-form.
     */
    public static byte[] getARPCacheTable()
    {
        // The array is sized from the native count. Per the layout above, each entry takes
        // ARP_CACHE_ENTRY_LENGTH bytes, so three entries give 36 bytes and an empty cache gives an
        // empty array.
        byte[] arr = new byte[getARPCacheSizeNative()];
        getARPCacheTableNative(arr);
        return arr;
    }
    private static native void getARPCacheTableNative(byte[] arr);
    /**
     * Returns the TINI connection table.
     *
     * @return  The connection table in byte-array-form.
     */
    public static native byte[] getConnectionTable();
    /**
     * Returns the currently configured IPv4 address for the DHCP server.
     *
     * @return  The DHCP server's IPv4 address in string form or empty string
     *          if no address can be determined.
     */
    public static String getDHCPServerIP()
    {
        return getGeneralNetworkOptionString(DHCP_SERVER);
    }
    /**
     * Gets the currently configured IPv4/IPv6 address for the DHCP
     * server.
     *
     * @param  b  The IPv4 or IPv6 address for the DHCP server. If not
     *         <code>null</code> this may be shorter then requested, with
     *         remaining bytes of <code>b</code> undefined.
     */
    public static void getDHCPServerIP(byte[] b)
    {
        // Any failure is swallowed, so the caller cannot tell a failed read from a successful one
        // by the contents of b alone.
        try{ getSetGeneralNetworkOptionNative(b, DHCP_SERVER, false); }
        catch(Exception e){ }
    }
    private static native int  getDHCPmyIP();
    /**
     * Returns the requested DNS timeout value in milli-seconds.
     *
     * @return the DNS timeout.
     */
    public static int getDNSTimeout()
    {
        return getNetworkOptionInt(DNS_TIMEOUT);
    }
    /**
     * Returns the domainname portion of the default interface.
     *
     * @return  The domainname portion of the default interface.
     */
    public static String getDomainname()
    {
        return getNativeString(DOMAIN_NAME);
    }
    /**
     * Retrieves the Ethernet address from the TINI.
     *
     * @return  The Ethernet address in string form, or empty string if no
     *          Ethernet address can be determined.
     */
    public static String getEthernetAddress()
    {
        // Six bytes are read. The text form is six two-digit lowercase hex octets joined by ':',
        // e.g. "0a:1b:2c:3d:4e:5f".
        byte[] b = new byte[6];
        try{ getSetGeneralNetworkOptionNative(b,ETHERNET, false); }
        catch(Exception e){ return NOT_SET; }

        // An all-zero Ethernet address is reported as NOT_SET, the same as a failed read.
        if(optionNotSet(b))
            return NOT_SET;

        StringBuffer sb = new StringBuffer(15);
        for(int i = 0; i  < 6; i++)
        {
            if ((b[i] & 0xFF) < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(b[i] & 0xFF));
            if (i != 5)
                sb.append(':');
        }
        return sb.toString();
    }
    /**
     * Retrieves the Ethernet address from the TINI.
     *
     * @param  b  The Ethernet address.
     */
    public static void getEthernetAddress(byte[] b)
    {
        try{ getSetGeneralNetworkOptionNative(b,ETHERNET, false); }
        catch(Exception e){ }
    }
    /**
     * Returns the current status of the Ethernet interface on the TINI.
     *
     * @return  It returns a <code>byte</code> with <code>bit</code> 0 set if
     *          the Ethernet link is up and 0 if the link is down.
     *          <code>bit</code> 1 is set if the interface
     *          is currently transmitting and 0 otherwise.
     *          <code>bit</code> 2 is set if the interface has just
     *          received something and 0 otherwise.
     */
    public static native int getEthernetStatus();

    /**
     * Returns the IPv4/IPv6 address of the default gateway.
     *
     * @return  The IPv4/IPv6 address of the default gateway in string-form or
     *          empty string if no address can be determined.
     */
    public static String getGatewayIP()
    {
        // A null interface name selects the default interface.
        return getNetworkOptionString(null, GATEWAY_IP);
    }
    /**
     * Returns the IPv4/IPv6 address of the gateway associated with the
     * named interface. If there is no IPv4/IPv6 address that can be
     * found on this named interface domain, empty string is returned.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     *
     * @return  The IPv4/IPv6 address of the gateway associated with the
     *          named interface in string-form or empty string if no
     *          address can be determined.
     */
    public static String getGatewayIP(String iface)
    {
        // iface must not be null in this and the other overloads that call iface.getBytes()
        // directly. getInterfaceFlags, getInterfaceMSS, getSubnetMask(String) and
        // setSubnetMask(String, byte[]) go through stringToByteOrNull and accept null as the
        // default interface.
        return getNetworkOptionString(iface.getBytes(), GATEWAY_IP);
    }
    /**
     * Get the IPv4/IPv6 address of the gateway associated with the
     * named interface.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param  b      The IPv4 or IPv6 address of the gateway. If not
     *         <code>null</code> this may be shorter then requested, with
     *         remaining bytes of <code>b</code> undefined.
     */
    public static void getGatewayIP(String iface, byte[] b)
    {
        try{ getSetNetworkOptionNative(iface.getBytes(), b, GATEWAY_IP, false); }
        catch(Exception e){ }
    }
    /**
     * Get the IPv4/IPv6 address of the gateway associated with the default
     * interface.
     *
     * @param  b  The IPv4 or IPv6 address of the gateway. If not
     *         <code>null</code> this may be shorter then requested, with
     *         remaining bytes of <code>b</code> undefined.
     */
    public static void getGatewayIP(byte[] b)
    {
        try{ getSetNetworkOptionNative(null, b, GATEWAY_IP, false); }
        catch(Exception e){ }
    }
    private static String getGeneralNetworkOptionString(int option)
    {
        // The buffer is 16 bytes so that an IPv6 value fits. An IPv4 value stored in compatible
        // form (12 leading zeros) is printed as a dotted quad by ipToString.
        byte[] b = new byte[INADDRSZ];
        try{ getSetGeneralNetworkOptionNative(b, option, false); }
        catch(Exception e){ return NOT_SET; }

        if(optionNotSet(b))
            return NOT_SET;

        return ipToString(b);
    }
    /**
     * Returns the hostname portion of the default interface.
     *
     * @return  The hostname portion of the default interface.
     */
    public static String getHostname()
    {
        return getNativeString(HOST_NAME);
    }
    /**
     * Returns the IPv4/IPv6 address of the default interface.
     *
     * @return  The IPv4/IPv6 address of the default interface in string-form
     *          or empty string if no address can be determined.
     */
    public static String getIPAddress()
    {
        return getNetworkOptionString(null, MY_IP);
    }
    /**
     * Returns the IPv4/IPv6 address of the named interface. If there is
     * no IPv4/IPv6 address that can be found on this named interface
     * domain, empty string is returned.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     *
     * @return  The IPv4/IPv6 address of the named interface in string-form or
     *          empty string if no address can be determined.
     */
    public static String getIPAddress(String iface)
    {
        return getNetworkOptionString(iface.getBytes(), MY_IP);
    }
    /**
     * Get the IPv4/IPv6 address of the named interface.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param  b      The IPv4 or IPv6 address of the interface. If not
     *                <code>null</code> this may be shorter then requested,
     *                with remaining bytes of <code>b</code> undefined.
     */
    public static void getIPAddress(String iface, byte[] b)
    {
        try{ getSetNetworkOptionNative(iface.getBytes(), b, MY_IP, false); }
        catch(Exception e){ }
    }
    /**
     * Get the IPv4/IPv6 address of the default interface.
     *
     * @param  b  The IPv4 or IPv6 address of the interface. If not
     *                <code>null</code> this may be shorter then requested,
     *                with remaining bytes of <code>b</code> undefined.
     */
    public static void getIPAddress(byte[] b)
    {
        try{ getSetNetworkOptionNative(null, b, MY_IP, false); }
        catch(Exception e){ }
    }
    /**
     * Get the IPv4 prefix associated with the named interface.
     *
     * @param iface A named interface dot name domain such as
     *                  &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param b  The IPv4 prefix.
     *                  If not <code>null</code> this may be shorter then requested,
     *                  with remaining bytes of <code>b</code> undefined.
     */
    public static void getIPv4Prefix(String iface, byte b[])
    {
        try{ getSetNetworkOptionNative(iface.getBytes(), b, PREFIX_IP4, false); }
        catch(Exception e){ }
    }
    /**
     * Returns the IPv6 address of the default interface.
     *
     * @return  The IPv6 address of the default interface in string-form or
     *          empty string if no address can be determined.
     */
    public static String getIPv6Address()
    {
        return getNetworkOptionString(null, MY_IP6);
    }
    /**
     * Returns the IPv6 address of the named interface. If there is
     * no IPv6 address that can be found on this named interface
     * domain, empty string is returned.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     *
     * @return  The IPv6 address of the named interface in string-form or
     *          empty string if no address can be determined.
     */
    public static String getIPv6Address(String iface)
    {
        return getNetworkOptionString(iface.getBytes(), MY_IP6);
    }
    /**
     * Get the IPv6 address of the named interface.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param  b      The IPv6 address of the interface. If not
     *                <code>null</code> this may be shorter then requested,
     *                with remaining bytes of <code>b</code> undefined.
     */
    public static void getIPv6Address(String iface, byte[] b)
    {
        try{ getSetNetworkOptionNative(iface.getBytes(), b, MY_IP6, false); }
        catch(Exception e){ }
    }

    /**
     * Get the IPv6 address of the default interface.
     *
     * @param  b  The IPv6 address of the interface. If not
     *                <code>null</code> this may be shorter then requested,
     *                with remaining bytes of <code>b</code> undefined.
     */
    public static void getIPv6Address(byte[] b)
    {
        try{ getSetNetworkOptionNative(null, b, MY_IP6, false); }
        catch(Exception e){ }
    }


    /**
     * Get the IPv6 prefix associated with the named interface.
     *
     * @param iface A named interface dot name domain such as
     *                  &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param b  The IPv6 prefix.
     *                  If not <code>null</code> this may be shorter then requested,
     *                  with remaining bytes of <code>b</code> undefined.
     */
    public static void getIPv6Prefix(String iface, byte b[])
    {
        try{ getSetNetworkOptionNative(iface.getBytes(), b, PREFIX_IP6, false); }
        catch(Exception e){ }
    }
    /**
     * Builds "tini" plus the last three Ethernet octets in hex, e.g. 0a:1b:2c:3d:4e:5f gives
     * "tini3d4e5f" (10 characters). A failed read or an all-zero address gives plain "tini".
     */
    private static String getInitialHostname()
    {
        // Create hostname from Ethernet address
        byte[] b = new byte[6];
        try{ getSetGeneralNetworkOptionNative(b,ETHERNET, false); }
        catch(Exception e){ return hostPrefix; }
        if(optionNotSet(b))
            return hostPrefix;

        StringBuffer sb = new StringBuffer(10);
        sb.append(hostPrefix); 

        // Use only the last 3 octets of the ethernet address
        for(int i = 3; i < b.length; i++){
            // Pads single-digit octets so each one always takes two characters, e.g. 0x0a gives
            // "0a" and not "a".
            if ((b[i] & 0xFF) < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(b[i] & 0xFF));
        }
        return sb.toString();
    }
    
    /**
     * Returns the interface flags of the interface. 
     *
     * @param name The name of the network interface, or <code>null</code>
     * for the default interface. 
     * @return The interface flags for the interface, or <code>-1</code> if
     * they could not be retrieved. 
     */ 

    public static int getInterfaceFlags(String name) 
    { 
            // The flags are one byte masked to 0..255, so -1 can only mean the read failed. The
            // bits are the INTERFACE_IPV4, INTERFACE_DEFAULT and INTERFACE_IPV6 values.
            byte[] data = new byte[1]; 

            byte[] iname = stringToByteOrNull(name); 
            try{ getSetNetworkOptionNative(iname, data, INTERFACE_FLAGS, false); }
            catch(Exception e){ return -1; }

            return data[0] & 0xFF; 
    }

    /**
     * Retrieves information about the specified interface. 
     *
     * @param type The interface to query. 
     * @param buffer The buffer into which to load the interface information. 
     * See the INTERFACE_*_OFFS constants for the layout of an entry. 
     * @return <code>true</code> if the interface was found and 
     * <code>false</code> otherwise. 
     */ 
    public static native boolean getInterfaceInfo(int type, byte[] buffer);

    /**
     * Returns the MSS of the interface.
     *
     * @param name The name of the interface.
     * @return The MSS of the interface or <code>-1</code> if the MSS value 
     * could not be retrieved. 
     */ 
    public static int getInterfaceMSS(String name) 
    { 
        byte[] data = new byte[2]; 
        byte[] iname = stringToByteOrNull(name); 

        try{ getSetNetworkOptionNative(iname, data, MSS_VALUE, false); }
        catch(Exception e){ return -1; }

        // The two bytes are in the order that setInterfaceMSS writes with ArrayUtils.setShort.
        // Because that setter caps the MSS at 1460, the short value is never negative.
        return ArrayUtils.getShort(data,0); 
    }

    /**
     * Returns the mailhost portion of the default interface.
     *
     * @return  The mailhost portion of the default interface.
     */
    public static String getMailhost()
    {
        return getNativeString(MAIL_HOST_NAME);
    }
    private static String getNativeString(int option)
    {
        byte[] b = new byte[MAX_NAME_LEN];
        try{ getSetGeneralNetworkOptionNative(b, option, false); }
        catch(Exception e){ return NOT_SET; }

        // Reads the same length-prefixed layout that setNativeString writes; a zero length gives
        // an empty string.
        return new String(b, 1, b[0] & 0xFF);
    }
    private static native int  getNetCommitState();
    /**
     * Returns the current commit state of the network options.
     * A possible return value is:
     * <ul><pre>
     *     UNCOMMITTED
     *     COMMITTED
     *     RESTORE_DISABLED
     * </pre></ul>
     *
     * @return  The current commit state of the network options.
     */
    public static int getNetworkCommitState()
    {
        // Only 0x55 counts as committed and only 0xFF as uncommitted. Every other state value is
        // reported as RESTORE_DISABLED.
        switch(getNetCommitState())
        {
            case(0x55):
                return COMMITTED;
            case(0xFF):
                return UNCOMMITTED;
            default:
                return RESTORE_DISABLED;
        }
    }
    /**
     * A failed read returns 0. The enable* methods then start from a byte with every feature
     * enabled.
     */
    private static final byte getNetworkOptionByte(int option)
    {
        byte[] b = new byte[1];
        try{ getSetGeneralNetworkOptionNative(b, option, false); }
        catch(Exception e){ return 0; }
        return b[0];
    }
    /**
     * A failed read returns 0, so getDNSTimeout reports 0 and getPreferredAddressFamily reports
     * PREFER_UNSPEC.
     */
    private static final int getNetworkOptionInt(int option)
    {
        byte[] b = new byte[4];
        try{ getSetGeneralNetworkOptionNative(b, option, false); }
        catch(Exception e){ return 0; }
        return ArrayUtils.getInt(b,0);
    }
    private static String getNetworkOptionString(byte[] iface, int option)
    {
        byte[] b = new byte[INADDRSZ];
        try{ getSetNetworkOptionNative(iface, b, option, false); }
        catch(Exception e){ return NOT_SET; }

        if(optionNotSet(b))
            return NOT_SET;

        return ipToString(b);
    }
    /** Returns the currently selected address family. */
    public static int getPreferredAddressFamily()
    {
        return getNetworkOptionInt(ADRS_FAMILY);
    }
    /** Returns a String representation of the primary DNS server address. */
    public static String getPrimaryDNS()
    {
        return getGeneralNetworkOptionString(PRI_DNS);
    }
    /** Returns a String representation of the secondary DNS server address. */
    public static String getSecondaryDNS()
    {
        return getGeneralNetworkOptionString(SEC_DNS);
    }
    /**
     * write false fills the array from the stored option; write true stores the array's contents.
     * Callers size the array to the option: 1 byte for flags, 4 for ints, 6 for the Ethernet
     * address, 16 for addresses, MAX_NAME_LEN for names.
     */
    private static native void
      getSetGeneralNetworkOptionNative(byte[] ip, int which, boolean write)
        throws IOException;
    /**
     * Same read/write convention per interface, with a null iface selecting the default interface.
     * Here the buffers are 1 byte for flags, 2 for the MSS, 4 for the subnet mask and 16 for
     * addresses.
     */
    private static native void
      getSetNetworkOptionNative(byte[] iface, byte[] ip,
      int which, boolean write) throws IOException;
    /** Returns a String representation of the default interface's subnet mask. */
    public static String getSubnetMask()
    {
        // The cast picks the String overload, because a bare null would be ambiguous between
        // String and byte[]. A null name goes through stringToByteOrNull and selects the default
        // interface.
        return getSubnetMask((String) null);
    }
    /**
     * Returns the IPv4 address of the subnet mask.
     *
     * @return  The IPv4 address of the subnet mask in string-form or empty
     *          string if no address can be determined.
     */
    public static String getSubnetMask(String iface)
    {
        // The subnet mask is always read as 4 bytes and printed as a dotted quad, unlike the
        // 16-byte address getters.
        byte[] b = new byte[IN4ADDRSZ];
        try{ getSetNetworkOptionNative(stringToByteOrNull(iface), b, SUBNET_MASK, false); }
        catch(Exception e){ return NOT_SET; }

        if(optionNotSet(b))
            return NOT_SET;

        return ipv4ToString(b);
    }
    /**
     * Get the IPv4 address of the named interfaces subnet mask.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param  b      The IPv4 address of the subnet mask. If not
     *                <code>null</code> this may be shorter then requested,
     *                with remaining bytes of <code>b</code> undefined.
     */
    public static void getSubnetMask(String iface, byte[] b)
    {
        try{ getSetNetworkOptionNative(iface.getBytes(), b, SUBNET_MASK, false); }
        catch(Exception e){ }
    }
    /**
     * Get the IPv4 address of the default interfaces subnet mask.
     *
     * @param  b  The IPv4/IPv6 address of the subnet mask. If not
     *            <code>null</code> this may be shorter then requested,
     *            with remaining bytes of <code>b</code> undefined.
     */
    public static void getSubnetMask(byte[] b)
    {
        try{ getSetNetworkOptionNative(null, b, SUBNET_MASK, false); }
        catch(Exception e){ }
    }
    /**
     * Returns the current multiplier used when the TINI computes the re-send
     * interval for outgoing TCP packets.
     *
     * @return  The current multiplier used when the TINI computes the re-send
     *          interval for outgoing TCP packets.
     */
    public static int getTCPTimeoutFactor()
    {
        // The & 0xFF makes a stored factor of 200 read back as 200 instead of -56.
        return getNetworkOptionByte(TCP_TIMEOUT_FACTOR) & 0xFF;
    }
    /**
     * Converts an IP-address from byte array-representation
     * (i.e. { 0xC0, 0xA8, 0x01, 0x02 }) to string-representation
     * (i.e. "192.168.1.2" for IPv4) or
     * (i.e. "1f:32:0:dd08:3fe1:0:0:5a32" for IPv6).
     *
     * @param  b  The IP-address to be converted
     * @return The converted IP-address.
     *
     */
    public static String ipToString(byte[] b)
    {
        String ipString;
        if (b.length == IN4ADDRSZ)
            ipString = ipv4ToString(b, 0);
        else if (isIPv4CompatibleAddress(b))
            ipString = ipv4ToString(b, INADDRSZ - IN4ADDRSZ);
        else
            ipString = ipv6ToString(b);
        return ipString;
    }
    /**
     * Converts an IPv4 address in a byte array to a String.
     *
     * @param  b  The IPv4 address.
     * @return an human readable IPv4 address.
     */
    public static String ipv4ToString(byte[] b)
    {
        return ipv4ToString(b, 0);
    }
    /**
     * Converts an IPv4 address in a byte array to a String.
     *
     * @param  b      The IPv4 address.
     * @param  start  The start possion of the IPv4 address in the byte array.
     * @return A human readable IPv4 address.
     */
    public static String ipv4ToString(byte[] b, int start)
    {
        String dot = ".";
        // The & 0xFF turns signed bytes into 0..255, so 0xC0 prints as 192 and not -64. Bytes
        // start..start+3 must exist.
        StringBuffer buff = new StringBuffer(String.valueOf(b[start] & 0xFF));
        buff.append(dot);
        buff.append(b[start+1] & 0xFF);
        buff.append(dot);
        buff.append(b[start+2] & 0xFF);
        buff.append(dot);
        buff.append(b[start+3] & 0xFF);
        return buff.toString();
    }
    /**
     * Converts an IPv6 address in a byte array to a String.
     *
     * @param  b  The IPv6 address.
     * @return A human readable IPv6 address.
     */
    public static String ipv6ToString(byte[] b)
    {
        String colon = ":";
        int word;
        StringBuffer buff = new StringBuffer(40);
        // Prints eight 16-bit words without leading zeros and without "::" compression, e.g.
        // "fe80:0:0:0:0:0:0:1". Seven words are followed by ':', and the eighth, at byte 14, is
        // appended without one.
        for (int i = 0; i < 7; i++) {
            word = ArrayUtils.getShort(b,i<<1) & 0xffff;
            buff.append(Integer.toHexString(word));
            buff.append(colon);
        }
        buff.append(Integer.toHexString(ArrayUtils.getShort(b,14) & 0xffff));
        return buff.toString();
    }
    /**
     * Tests if an IP address is IPv4 compatible or not.
     *
     * @param  ip  An IPv4 or IPv6 address to be tested.
     * @return <code>true</code> if the addess is IPv4 compatible
     *         <code>false</code> otherwise.
     */
    public static boolean isIPv4CompatibleAddress(byte[] ip)
    {
        // A 4-byte address always counts as compatible. A 16-byte one counts only when its first
        // 12 bytes are all zero.
        if (ip.length == IN4ADDRSZ)
            return true;
        else
            return ArrayUtils.arrayComp(ip,0,
              anyIPv6Address,0,INADDRSZ - IN4ADDRSZ);
    }
    /**
     * Find out if multicasting is enabled or not.
     *
     * @return <code>true</code> if multicasting is enabled, <code>false</code>
     * otherwise.
     */
    public static native boolean isMulticastEnabled();
    /**
     * Returns a 16 byte address. A 16 byte input is returned as is; otherwise
     * the 4 byte IPv4 address is placed in the last four bytes of a new
     * IPv4 compatible IPv6 address.
     *
     * @param  ip  An IPv4 or IPv6 address.
     * @return The IPv6 form of the address.
     */
    public static byte[] makeIP6Compatible(byte[] ip)
    {
        // A 16-byte input is returned as the same array, so changes to the result also change the
        // argument. For other lengths the first four bytes are copied into bytes 12..15 of a new
        // array.
        if (ip.length == INADDRSZ)
            return ip;
        byte[] ipv6 = new byte[INADDRSZ];
        System.arraycopy(ip, 0, ipv6, INADDRSZ - IN4ADDRSZ, IN4ADDRSZ);
        return ipv6;
    }
    /**
     * Runs the network boot sequence.
     */
    public static native void netBoot() throws IllegalStateException;
    private static boolean optionNotSet(byte[] b)
    {
        // True when every byte of b is zero. Only b.length bytes are compared against the 16-byte
        // zero array, so b must not be longer than 16; callers use 4, 6 and 16.
        return ArrayUtils.arrayComp(anyIPv6Address,0,b,0,b.length);
    }

    /**
     * Reads the Management Information Base Phy registers specified
     * by argument  <code>reg</code>.
     *
     * @param phy  An integer to specify the physical layer index.
     * @param reg  An integer to specify the register address.
     * @return  The content of the specified Phy register.
     * @exception IllegalArgumentException If <code>phy</code> or
     *            <code>reg</code> is out of range.
     * @exception IllegalStateException If a transfer is already in progress.
     */
    public static native int readMII(int phy, int reg)
        throws IllegalArgumentException, IllegalStateException;
    /**
     * Removes an interface entry.
     *
     * @param iface The interface domain name.
     */
    public static native void removeInterfaceEntry(byte[] iface);
    /**
     * Retrieves the DHCP assigned IP address from the TINI.
     *
     * @param  b  The IP address.
     */
    public static void retrieveDHCPIP(byte[] b)
    {
        // b must hold at least 16 bytes. The DHCP address is written in IPv4-compatible form: 12
        // zero bytes, then the 4-byte address.
        ArrayUtils.arrayFill(b,0,12,(byte)0);
        ArrayUtils.setInt(b,12,getDHCPmyIP());
    }
    /**
     * Sends a RARP request.
     *
     * @param type The type of the message.
     * @param ethernetaddr The ethernet address of the sender.
     * @exception IOException If there is an error in sending the request of 
     * receiving the answer.
     * @exception InterruptedIOException The request timed out or an 
     * interrupt occurred while waiting for the response.
     * @exception IllegalStateException The network is not running.
     */
    public static native void sendRARP(int type, byte[] ethernetaddr) 
      throws IOException, InterruptedIOException, IllegalStateException;
    /**
     * Sets the currently configured IPv4 address for the DHCP server.
     *
     * @param  str  The DHCP server's IPv4 address in string-form.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setDHCPServerIP(String str)
    {
        // The text is parsed with stringToIP and stored as 16 bytes.
        return setNetworkOptionString(DHCP_SERVER, str);
    }
    /**
     * Sets the currently configured IPv4/IPv6 address for the DHCP server.
     *
     * @param  b  The IP address of the DHCP server.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setDHCPServerIP(byte[] b)
    {
        return setNetworkOptionBArr(DHCP_SERVER, b);
    }
    private static native void setDHCPmyIP(int ip);
    /**
     * Sets the DNS time out value in milli-seconds.
     *
     * @param  timeout  The DNS time out value in milli-seconds.
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setDNSTimeout(int timeout)
    {
        return setNetworkOptionInt(DNS_TIMEOUT, timeout);
    }
    /**
     * Select the default interface. 
     * 
     * @param iface The domain name of the interface. 
     * @return <code>true</code> if the operation succeeded.
     */
    public static native boolean setDefaultInterface(byte[] iface);
    /**
     * Sets the domainname portion of the default interface.
     *
     * @param  str  The domainname to set.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setDomainname(String str)
    {
        return setNativeString(DOMAIN_NAME, str);
    }
    /**
     * Sets the Ethernet address of the TINI.
     *
     * @param  b  The Ethernet address to set.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setEthernetAddress(byte[] b)
    {
        return setNativeByteArray(ETHERNET, b);
    }
    /**
     * Sets the default gateway IP address.
     *
     * @param  str  The IP address of the default gateway in string-form. May 
     *              be an IPv4 or IPv6 address.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setGatewayIP(String str)
    {
        // Like the other String setters, unparsable text is written as the all-zero address
        // instead of making the call return false.
        return setNetworkOption(null, stringToIP(str), GATEWAY_IP);
    }
    /**
     * Sets the named interfaces default gateway IP address.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param  str    The IP address of the default gateway in string-form. May
     *                be an IPv4 or IPv6 address.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setGatewayIP(String iface, String str)
    {
        return setNetworkOption(iface.getBytes(), stringToIP(str), GATEWAY_IP);
    }
    /**
     * Set the default gateway IP address for the named interface.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param  ip     The IP address of the default gateway. May be an IPv4
     *                or IPv6 address.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setGatewayIP(String iface, byte[] ip)
    {
        return setNetworkOption(iface.getBytes(), ip, GATEWAY_IP);
    }
    /**
     * Set the default gateway IP address.
     *
     * @param  ip     The IP address of the default gateway. May be an IPv4
     *                or IPv6 address.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setGatewayIP(byte[] ip)
    {
        return setNetworkOption(null, ip, GATEWAY_IP);
    }
    /**
     * Sets the hostname portion of the default interface.
     *
     * @param  str  The hostname to set.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setHostname(String str)
    {
        return setNativeString(HOST_NAME, str);
    }
    /**
     * Sets the IGMP protocol version to use for reporting to multicast
     * routers.
     *
     * @param  type  The type to use.
     */
    public static native void setIGMPReportType(int type)
        throws IllegalArgumentException;
    /**
     * Sets the currently configured IPv4/IPv6 address of the default interface.
     *
     * @param  str  The IP address to set. May be an IPv4 or IPv6 address.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setIPAddress(String str)
    {
	    return setNetworkOption(null, stringToIP(str), MY_IP);
    }
    /**
     * Sets the named interfaces currently configured IPv4/IPv6 address.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param  str    The IP address to set. May be an IPv4 or IPv6 address.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setIPAddress(String iface, String str)
    {
	    return setNetworkOption(iface.getBytes(), stringToIP(str), MY_IP);
    }
    /**
     * Set the named interface IPv4/IPv6 address.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param  ip     The IP address of the interface. May be an IPv4
     *                or IPv6 address.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setIPAddress(String iface, byte[] ip)
    {
        return setNetworkOption(iface.getBytes(), ip, MY_IP);
    }
    /**
     * Set the IPv4/IPv6 address of the default interface.
     *
     * @param  ip     The IP address of the default interface. May be an IPv4
     *                or IPv6 address.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setIPAddress(byte[] ip)
    {
        return setNetworkOption(null, ip, MY_IP);
    }
    /**
     * Changes the interfaces flags. Only the 0x02 bit may be changed.
     * @param name The name of the network interface. 
     * @param clear The bit mask of the interface bits to change from set to 
     * clear. 
     * @param set The bit mask of the interface bits to change from clear to 
     * set. 
     * @return <code>true</code> if the operation succeeded. 
     */ 
    public static boolean setInterfaceFlags(String name, int clear, int set) 
    { 
        if (!TINIOS.isCurrentUserAdmin()) return false;
        // Only bit 0x02 (INTERFACE_IPV4) may appear in either mask. A request touching any other
        // flag, such as INTERFACE_DEFAULT (0x04), is refused before anything is read.
        if ((clear & ~2) != 0) // reject any bit other than 0x02
            return false; 
        if ((set & ~2) != 0) // reject any bit other than 0x02
            return false; 

        byte[] data = new byte[1]; 

        byte[] iname = stringToByteOrNull(name); 
        // Read-modify-write, so flag bits outside 0x02 keep their current values. Clear is applied
        // before set, so if both masks contain 0x02 the bit ends up set. Example: flags 0x06 with
        // clear 0x02 become 0x04.
        try{ 
            getSetNetworkOptionNative(iname, data, INTERFACE_FLAGS, false); 
            data[0] &= ~clear; 
            data[0] |= set; 
            getSetNetworkOptionNative(iname, data, INTERFACE_FLAGS, true); 
        } 
        catch(Exception e){ return false; }

        return true; 
    }

    /**
     * Sets the MSS of the interface.
     *
     * @param iface The name of the interface.
     * @param mss The MSS of the interface.
     * @return <code>true</code> if operation succeeded. 
     */ 
    public static boolean setInterfaceMSS(String iface, int mss) 
    { 
        if (!TINIOS.isCurrentUserAdmin()) return false;
        // check mss 
        if ((mss < 1) || (mss > 1460)) 
            return false; 

        byte[] data = new byte[2]; 

        ArrayUtils.setShort(data, 0, (short)mss); 
        byte[] iname = stringToByteOrNull(iface); 
        try{ getSetNetworkOptionNative(iname, data, MSS_VALUE, true); }
        catch(Exception e){ return false; }

        return true; 
    }

    /**
     * Sets the mailhost portion of the default interface.
     *
     * @param  str  The mailhost to set.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setMailhost(String str)
    {
        return setNativeString(MAIL_HOST_NAME, str);
    }
    /**
     * Enables/disables multicast support.
     *
     * @param  b  Whether to enable multicast support. A <code>true</code>
     *            value enables the multicast support.
     */
    public static native void setMulticastEnable(boolean b);
    private static boolean setNativeByteArray(int option, byte[] b)
    {
        // Every write path checks for an admin user first. A non-admin caller gets false and
        // nothing is written.
        if (!TINIOS.isCurrentUserAdmin()) return false;
        try{ getSetGeneralNetworkOptionNative(b,option, true); }
        catch(Exception e){ return false; }
        return true;
    }
    private static boolean setNativeString(int option, String str)
    {
        // A null or empty string leaves b all zero, so the stored name is cleared (length byte 0).
        int len = (str == null ? 0 : str.length());
        // One byte holds the length and MAX_NAME_LEN - 1 = 45 bytes hold the characters, so at
        // most 45 characters fit.
        if(len >= MAX_NAME_LEN)
        {
            // An overlong name is reported on System.err and by returning false, never by
            // throwing.
            System.err.println("Length must be less than " + MAX_NAME_LEN);
            return false;
        }

        byte[] b = new byte[MAX_NAME_LEN];
        if(len > 0)
        {
            // Layout: b[0] is the length and b[1..len] are the characters. For example,
            // "tini3d4e5f" gives b[0] = 10 followed by ten characters, and the rest of b stays
            // zero.
            b[0] = (byte) (0xFF & len);
            System.arraycopy(str.getBytes(), 0, b, 1, len);
        }

        return setNativeByteArray(option,b);
    }
    private static boolean setNetworkOption(byte[] iface, byte[] b, int option)
    {
        if (!TINIOS.isCurrentUserAdmin()) return false;
        try{ getSetNetworkOptionNative(iface,b, option, true); }
        catch(Exception e){ return false; }

        return true;
    }
    private static final boolean setNetworkOptionBArr(int option, byte[] b)
    {
        if (!TINIOS.isCurrentUserAdmin()) return false;
        try{ getSetGeneralNetworkOptionNative(b, option, true); }
        catch(Exception e){ return false; }
        return true;
    }
    private static final boolean setNetworkOptionByte(int option, byte val)
    {
        if (!TINIOS.isCurrentUserAdmin()) return false;
        byte[] b = new byte[1];
        b[0] = val;
        try{ getSetGeneralNetworkOptionNative(b, option, true); }
        catch(Exception e){ return false; }
        return true;
    }
    private static final boolean setNetworkOptionInt(int option, int val)
    {
        if (!TINIOS.isCurrentUserAdmin()) return false;
        byte[] b = new byte[4];
        ArrayUtils.setInt(b,0,val);
        try{ getSetGeneralNetworkOptionNative(b, option, true); }
        catch(Exception e){ return false; }
        return true;
    }
    private static final boolean setNetworkOptionString(int option, String str)
    {
        if (!TINIOS.isCurrentUserAdmin()) return false;
        // stringToIP never throws and always returns 16 bytes, so an unparsable string is stored
        // as the all-zero address and still returns true.
        try{ getSetGeneralNetworkOptionNative(stringToIP(str), option, true); }
        catch(Exception e){ return false; }
        return true;
    }
    /**
     * Sets the IPv4/IPv6 options for DHCP.
     *
     * @param  dhcpServer   The IP address of the DHCP server. May be an IPv4 or 
     *                      IPv6 address.
     * @param  ip           The IP address of the default interface. May be an
     *                      IPv4 or IPv6 address.
     * @param  gateway      The IP address of the default gateway. May be an
     *                      IPv4 or IPv6 address.
     * @param  subnetMask   The IPv4/IPv6 address of the subnet mask.
     * @param  primaryDNS   The IPv4/IPv6 address of the primary DNS server.
     * @param  secondaryDNS The IPv4/IPv6 address of the secondary DNS server.
     * @param  domainName   The domainname portion of the default interface.
     * @param  mailhost     The IP address of the mailhost server.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setOptions(byte[] dhcpServer, byte[] ip,
        byte[] gateway, byte[] subnetMask, byte[] primaryDNS,
        byte[] secondaryDNS, byte[] domainName, byte[] mailhost)
    {
        // The && chain stops at the first setter that returns false. Settings earlier in the chain
        // have already been written and are not undone, so the order here decides which values
        // stick on a partial failure.
        return
            setDHCPServerIP(dhcpServer)                    &&
            setIPAddress(ip)                               &&
            setGatewayIP(gateway)                          &&
            setSubnetMask(subnetMask)                      &&
            setPrimaryDNS(primaryDNS)                      &&
            setSecondaryDNS(secondaryDNS)                  &&
            setMailhost(ipToString(mailhost))              &&
            (domainName==null ? true :
                setDomainname(new String(domainName, 0, domainName.length)));
    }
    /** Sets the address family to use. */
    public static boolean setPreferredAddressFamily(int af)
    {
        return setNetworkOptionInt(ADRS_FAMILY, af);
    }
    /** Sets the primary DNS server IPv4/IPv6 address. */
    public static boolean setPrimaryDNS(String str)
    {
        return setNetworkOptionString(PRI_DNS, str);
    }
    /** Sets the primary DNS server IPv4/IPv6 address. */
    public static boolean setPrimaryDNS(byte[] b)
    {
        return setNetworkOptionBArr(PRI_DNS, b);
    }
    /** Sets the secondary DNS server IPv4/IPv6 address. */
    public static boolean setSecondaryDNS(String str)
    {
        return setNetworkOptionString(SEC_DNS, str);
    }
    /** Sets the secondary DNS server IPv4/IPv6 address. */
    public static boolean setSecondaryDNS(byte[] b)
    {
        return setNetworkOptionBArr(SEC_DNS, b);
    }
    /**
     * Sets the currently configured IPv4/IPv6 address of the subnet mask.
     *
     * @param  mask  The IPv4/IPv6 address of the subnet mask.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setSubnetMask(String mask)
    {
        return setSubnetMask(null, mask);
    }
    /**
     * Sets the currently configured IPv4 address of the named interfaces
     * subnet mask.
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param  mask   The address of the subnet mask.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setSubnetMask(String iface, String mask)
    {
        try
        {
            byte[] b = stringToIP(mask);
            byte[] b2 = new byte[IN4ADDRSZ];
            System.arraycopy(b, INADDRSZ - IN4ADDRSZ, b2, 0, IN4ADDRSZ);
            return setSubnetMask(iface, b2);
        }
        catch(NullPointerException e)
        {
	        return false;
	    }
    }
    /**
     * Sets the IPv4/IPv6 address of the named interfaces subnet mask,
     *
     * @param  iface  A named interface dot name domain such as
     *                &quot;eth0&quot; or &quot;tap0.sub1&quot;.
     * @param  mask   The IPv4/IPv6 address of the subnet mask.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setSubnetMask(String iface, byte[] mask)
    {
        return setNetworkOption(stringToByteOrNull(iface), mask, SUBNET_MASK);
    }
    /**
     * Sets the IPv4/IPv6 address of the default interfaces subnet mask,
     *
     * @param  mask  The IPv4/IPv6 address of the subnet mask.
     *
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setSubnetMask(byte[] mask)
    {
        return setNetworkOption(null, mask, SUBNET_MASK);
    }
    /**
     * Sets the TCP time out factor, the multiplier used by the TINI
     * when computing re-send intervals for outgoing TCP packets.
     * Values from 1 to 255 are accepted.
     *
     * @param  factor  The multiplier used when the TINI computes the re-send
     *                 interval for outgoing TCP packets.
     * @return  <code>true</code> if the operation succeeded.
     */
    public static boolean setTCPTimeoutFactor(int factor)
    {
        // 1..255 is exactly what one unsigned byte holds, so the value survives the round trip
        // through getTCPTimeoutFactor.
        if (factor < 1 || factor > 255)
            return false;
        return setNetworkOptionByte(TCP_TIMEOUT_FACTOR, (byte)(factor & 0xFF));
    }
    /**
     * Stores the DHCP assigned IP address in the TINI.
     *
     * @param  b  The IP address.
     */
    public static void storeDHCPIP(byte[] b)
    {
        // Reads bytes 12..15, the same positions retrieveDHCPIP writes, so the two calls
        // round-trip.
        setDHCPmyIP(ArrayUtils.getInt(b,12));
    }

    /**
     * Keeps null as null, so the native call selects the default interface.
     */
    private static byte[] stringToByteOrNull(String str)
    {
        return (str == null ? null : str.getBytes());
    }

    /**
     * Converts the given String to a byte array. The string may be
     * in the form of an IPv4 or IPv6 text representation. The bytes
     * are in network order.
     *
     * @param  str   String in an IPv4 or IPv6 text representation to convert.
     * @return a byte array representing the given String.
     */
    public static byte[] stringToIP(String str)
    {
        // IPv4 is tried first, so dotted text never reaches the IPv6 parser. Text such as "::1"
        // makes the IPv4 parse fail and falls through to IPv6. The result is always 16 bytes and
        // never null.
        byte[] ip = null;
        try
        {
            ip = stringToIPv4(str);
        } catch(UnknownHostException e)
        {
            try
            {
                ip = stringToIPv6(str);
            }
            catch(UnknownHostException e2)
            {
                // conversion failed; an all-zero address is returned below
            }
        }
        // return an all-zero array when conversion fails.
        if(ip == null)
            ip =  new byte[INADDRSZ];

        return ip;
    }
    /**
     * Converts the given String to an IPv4 address byte array. The
     * bytes are returned in network order in the last four bytes of
     * a 16 byte array.
     *
     * @param  str   String in an IPv4 text representation to convert.
     * @return a byte array representing the given String.
     * @exception UnknownHostException If the text representation is not IPv4.
     */
    public static byte[] stringToIPv4(String str) throws UnknownHostException
    {
        // The result is 16 bytes with the address in bytes 12..15 and 12 leading zeros, so it is
        // IPv4-compatible and matches the width of the IPv6 parser's output.
        byte[] b = new byte[INADDRSZ];
        try
        {
            StringTokenizer st = new StringTokenizer(str, ".");
            for (int j = 12; j < 16; j++)
            {
                String s = st.nextToken();
                b[j] = (byte)(0xFF & Integer.decode(s).byteValue());
            }
        } catch(Exception e)
        {
            throw new UnknownHostException(
                "Only accepting IPs of the form \"192.168.1.2\""
            );
        }
        return b;
    }

    /**
     * Converts the given String to an IPv6 address byte array.
     * The address will be given per RFC 2373, whether the address
     * was in the compressed or long form.
     *
     * @param  str  String in conforming to RFC 2373
     * @return a byte array representing the given String.
     * @exception UnknownHostException If the text representation is not IPv6.
     */
    public static byte[] stringToIPv6(String str) throws UnknownHostException
    {
        // A null input is reported as a parse failure. stringToIP(null) therefore yields the
        // all-zero address instead of throwing.
        if (str == null)
        {
            throw new UnknownHostException(
                "Not an IPv6 text representation conforming to RFC 2373"
            );
        }

        // remove brackets if present
        int l = str.length();
        // An empty string would make charAt(0) throw, so it is rejected here as a parse failure.
        if (l == 0)
        {
            throw new UnknownHostException(
                "Not an IPv6 text representation conforming to RFC 2373"
            );
        }
        // A bracketed form such as "[::1]" is stripped to "::1" and l is reduced by 2. An opening
        // '[' without the closing ']' is rejected with the whole input as the message.
        if (str.charAt(0) == '[')
        {
            if (str.charAt(l - 1) != ']')
            {
                throw new UnknownHostException(str);
            }
            str = str.substring(1,l-1);
            l -= 2;
        }

        int index;
        int ipIndex;
        byte[] ip = new byte[INADDRSZ];
        int compressedIndex = str.indexOf("::");
        if (compressedIndex < 0)
        {
            // With -2 the right-to-left loop runs while index >= 0, so a string without "::" is
            // parsed entirely by that loop and the left-to-right loop never runs.
            compressedIndex = -2; // to initiate the handling of all strings
                                  // in the same manner
        }

        // take care of mixed notation
        if (str.indexOf('.') > 0)
        {
            index = str.lastIndexOf(':');
            if (index < 0)
            {
                throw new UnknownHostException(
                    "Not an IPv6 text representation conforming to RFC 2373"
                );
            }
            byte[] ipv4 = stringToIPv4(str.substring(index + 1));
            System.arraycopy(ipv4,12, ip,12, 4);
            // Steps index past the colon in front of the dotted part so that the next group ends
            // just before it.
            index--;
            ipIndex = 10;
        } else
        {
            index = l - 1;
            ipIndex = 14;
        }

        // find each ASCII hex string specified in the input and
        // populate the return array
        String ipSubString;
        int k;
        int ipSubInt;

        // Parses the groups after "::" (or the whole string when there is none) from right to
        // left, filling 16-bit words from byte 14 downward. For "1::2:3" this loop puts 3 in bytes
        // 14..15 and 2 in bytes 12..13, then stops once index drops below compressedIndex + 2 = 3.
        while (index >= compressedIndex + 2)
        {
            // ipIndex goes negative only after eight words have been written from the right. A
            // ninth group therefore ends the parse with an error instead of indexing outside the
            // array.
            if (ipIndex < 0)
            {
                throw new UnknownHostException(
                  "Not an IPv6 text representation conforming to RFC 2373"
                );
            }

            k = str.lastIndexOf(':',index);
            // lastIndexOf already returns -1 when no colon precedes. With k = -1 the substring
            // starts at 0, so the first group of the string is taken whole.
            if(k < 0)
                k=-1;
            ipSubString=str.substring(k + 1, index + 1);
            try
            {
                // The "0x" prefix makes decode read the group as hex. An empty group (from a
                // trailing ':' or ":::") becomes "0x", which decode rejects with
                // NumberFormatException, and that is turned into UnknownHostException.
                ipSubInt = Integer.decode("0x"+ipSubString).intValue();
                // A group wider than four hex digits, such as "12345", is over 0xffff and does not
                // fit a 16-bit word.
                if (ipSubInt > 0xffff)
                {
                    throw new UnknownHostException(
                        "Not an IPv6 text representation conforming to RFC 2373"
                    );
                }
                ArrayUtils.setShort(ip,ipIndex,(short)(ipSubInt & 0xFFFF));
                index = k - 1;
                ipIndex = ipIndex - 2;
            } catch (NumberFormatException e)
            {
                throw new UnknownHostException(
                    "Not an IPv6 text representation conforming to RFC 2373"
                );
            }
        }

        // the words before "::" must not reach the words already filled in
        int tailIndex = ipIndex;
        index = 0;
        ipIndex = 0;
        // Parses the groups before "::" from left to right, starting at byte 0. For "1::2:3" this
        // puts 1 in bytes 0..1, and the words in between stay zero.
        while (index < compressedIndex)
        {
            // The head must stop before the first word the tail loop filled. Otherwise a string
            // such as "1:2:3:4::5:6:7:8" would overwrite earlier groups instead of being rejected.
            if (ipIndex >= tailIndex)
            {
                throw new UnknownHostException(
                    "Not an IPv6 text representation conforming to RFC 2373"
                );
            }

            k = str.indexOf(':',index);
            ipSubString=str.substring(index,k);
            try
            {
                ipSubInt=Integer.decode("0x"+ipSubString).intValue();
                if (ipSubInt > 0xffff)
                {
                    throw new UnknownHostException(
                        "Not an IPv6 text representation conforming to RFC 2373"
                    );
                }
                ArrayUtils.setShort(ip,ipIndex,(short)(ipSubInt & 0xFFFF));
                index = k + 1;
                ipIndex = ipIndex + 2;
            } catch (NumberFormatException e)
            {
                throw new UnknownHostException(
                    "Not an IPv6 text representation conforming to RFC 2373"
                );
            }
        }

        return ip;
    }
    /**
     * Writes to the Management Information Base Phy registers
     * specified by the argument <code>reg</code>.
     *
     * @param phy  An integer to specify the physical layer index.
     * @param reg  An integer to specify the register address.
     * @param data An integer as data to be written to the Phy.
     * @exception  IllegalArgumentException If <code>phy</code> or
     *                                      <code>reg</code> is out of range.
     * @exception  IllegalStateException    If a transfer is already in
     *                                      progress.
     */
    public static native void writeMII(int phy, int reg, int data)
        throws IllegalArgumentException, IllegalStateException;
}
