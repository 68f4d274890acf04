package com.fenlavan.tininet.dhcp;

import com.fenlavan.system.ArrayUtils;
import com.fenlavan.system.Security;
import com.fenlavan.system.TINIOS;
import com.fenlavan.tininet.TININet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Vector;

/**
 * A DHCP client class.  This class handles the retrieval of a DHCP IP
 * address to local host.  It can also be used to free an IP address
 * assigned previously.
 */
public class DHCPClient extends Thread
{
  //--------------------------------------------------------------------------
  // Variables
  //

  private static final boolean DEBUG = false;
  private static PrintStream logout = null;

  public static final int LEASE_INFINITE = -1;

  int state;
  private int retries = 0;
  private int count   = 0;

  private long dhcpT1;
  private long dhcpT2;
  private long dhcpLease;

  private byte dhcpIP[] = new byte[LENGTH_OF_IP];
  private byte dhcpServer[] = new byte[LENGTH_OF_IP];
  private byte dhcpDomainname[] = null;
  private byte dhcpGateway[] = new byte[LENGTH_OF_IP];
  private byte dhcpNetmask[] = new byte[4];
  private byte dhcpDNS1[] = new byte[LENGTH_OF_IP];
  private byte dhcpDNS2[] = new byte[LENGTH_OF_IP];
  private byte dhcpMailhost[] = new byte[LENGTH_OF_IP];
  private byte data[] = new byte[548];
  private byte recvdata[] = new byte[548];
  private byte xid[] = new byte[4];

  private short index = 0;

  private boolean dhcprun = true;
  private boolean resend = false;

  private static Object lock = new Object();
  private DatagramSocket sock = null;
  private Vector dhcpListeners = new Vector(3);

  private static final int BOOT_REQUEST = 1;
  private static final int BOOT_REPLY = 2;

  private static final int BOOTP_XID = 4;
  private static final int BOOTP_CIADDR = 12;
  private static final int BOOTP_YIADDR = 16;
  private static final int BOOTP_SNAME = 44;
  private static final int BOOTP_FILE = 108;
  private static final int BOOTP_OPTIONS = 236;

  private static final int DHCP_TAG0 = 99;
  private static final int DHCP_TAG1 = 130;
  private static final int DHCP_TAG2 = 83;
  private static final int DHCP_TAG3 = 99;

  private static final int MSG_DHCPDISCOVER = 1;
  private static final int MSG_DHCPOFFER = 2;
  private static final int MSG_DHCPREQUEST = 3;
  private static final int MSG_DHCPACK = 5;
  private static final int MSG_DHCPNAK = 6;
  private static final int MSG_DHCPRELEASE = 7;

  private static final int OPTION_SUBNETMASK = 1;
  private static final int OPTION_ROUTER = 3;
  private static final int OPTION_DNSSERVER = 6;
  private static final int OPTION_HOSTNAME = 12;
  private static final int OPTION_DOMAINNAME = 15;
  private static final int OPTION_REQUESTEDIP = 50;
  private static final int OPTION_LEASETIME = 51;
  private static final int OPTION_OVERLOAD = 52;
  private static final int OPTION_MESSAGETYPE = 53;
  private static final int OPTION_SERVERIDENT = 54;
  private static final int OPTION_PARAMETERREQ = 55;
  private static final int OPTION_T1RENEWAL = 58;
  private static final int OPTION_T2REBINDING = 59;
  private static final int OPTION_CLIENTIDENT = 61;
  private static final int OPTION_SMTPSERVER = 69;

  private static final int STATE_INIT = 1;
  private static final int STATE_SELECTING = 2;
  private static final int STATE_REQUESTING = 3;
  private static final int STATE_BOUND = 4;
  private static final int STATE_RENEWING = 5;
  private static final int STATE_REBINDING = 6;
  private static final int STATE_INITREBOOT = 7;
  private static final int STATE_REBOOTING = 8;

  private static final String ERROR_FATAL     = "Fatal Error";
  private static final String ERROR_NOREPLY   = "No reply";
  private static final String ERROR_UNKNOWN   = "Unknown Host Exception";
  private static final String ERROR_IOEX      = "I/O Exception";

  private static final byte ipv4Broadcast[] = { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };

  private static final int START_OF_IPV4IP = 12;
  private static final int LENGTH_OF_IP = 16;

  private static final int SOCKET_TIMEOUT = 8000;

  //--------------------------------------------------------------------------
  // Constructor and Methods
  //

  /**
   * Constructs a DHCPClient which will contact the DHCP server
   * to receive a LEASE.
   *
   * @param listener the DHCPListener which wishes to be informed of DHCP
   * events.
   * @throws IllegalStateException if there is already a DHCPClient
   * running, or if port 68 cannot be bound.
   */
  public DHCPClient(DHCPListener listener) throws IllegalStateException
  {
    this(listener, null, null);
  }

  /**
   * Constructs a DHCPClient which will contact the DHCP server
   * to renew a LEASE.
   *
   * @param listener the DHCPListener which wishes to be informed of DHCP
   * events.
   * @param dhcpServer the IP address of the DHCP Server (in 16 byte format)
   * @param dhcpIP the IP address of the TINI (in 16 byte format)
   * @throws IllegalStateException if there is already a DHCPClient
   * running, or if port 68 cannot be bound.
   */
  public DHCPClient(DHCPListener listener, byte[] dhcpServer, byte[] dhcpIP) throws IllegalStateException
  {
    // Only one client may run at a time. The flag is kept by TINIOS through isDHCPRunning() and
    // setDHCPRunning().
    if(isDHCPRunning())
      throw new IllegalStateException("DHCP is already running.");

    // The interface address is cleared before negotiation starts, so no old address stays in use
    // during it.
    TININet.setIPAddress(TININet.anyIPv6Address);

    try
    {
      // When both the server and the previous IP are given, the client tries to reclaim that
      // address (INIT-REBOOT) before a full discovery. Only the last 4 bytes (offset 12) are used
      // as the IPv4 address.
      if((dhcpServer != null) && (dhcpIP != null))
      {

        System.arraycopy(dhcpServer, 0, this.dhcpServer, 0, LENGTH_OF_IP);
        System.arraycopy(dhcpIP, 0, this.dhcpIP, 0, LENGTH_OF_IP);
        state = STATE_INITREBOOT;
      }
      else
      {
        state = STATE_INIT;
        // Getting only one of the two values counts as losing the old address, and listeners are
        // told so.
        if((dhcpServer != null) || (dhcpIP != null))
        {
          notifyListenersIPLost();
        }
      }

      if(sock == null)
      {
        sock = new DatagramSocket(68);
      }

      dhcpListeners.addElement(listener);
      setDHCPRunning(true);
    }
    catch(SocketException e)
    { throw new IllegalStateException("Port 68 cannot be bound: " + e.getMessage()); }
  }


  /**
   * Adds another DHCPListener to the list of DHCPListeners.  Users are
   * notified of DHCP events through the DHCPListener.
   *
   * @param listener DHCPListener to add to list of listeners.
   */
  public void addDHCPListener(DHCPListener listener)
  {
    dhcpListeners.addElement(listener);
  }


  /**
   * The sleep grows with attempts, masked to 0-7. For 1-3 it is x % (attempts*7) seconds, with x
   * in 0..63: attempt 1 waits 0-6 s. For 4-7 it is 40-79 s. For attempts 0 or 8, the modulo by
   * zero throws, giving a fixed 60 s.
   */
  private void backOff(int attempts)
  {
    // No delay once the client is stopping, so shutdown is not held up by a backoff.
    if(!dhcprun) return;

    try
    {
        int time = 0, x;
        try
        {
          Random rand = new Random();
          x = rand.nextInt() & 0x3F;

          attempts &= 0x07;
          if (attempts<4)
          {
            time =  (x % (attempts*7));
          }
          else
          {
            x = x % 60;
            time = (x < 40)? (x + 40):x;
          }
        }
        catch (java.lang.ArithmeticException ae)
        { time = 60; }

        Thread.sleep(time*1000);
    }
    catch(InterruptedException ie)
    { /* ignored */ }
  }


  /**
   * The socket is closed for the whole T1 sleep, so port 68 is not held while bound. It is
   * closed and reopened under lock so that this cannot overlap stopDHCPThread(), which also
   * opens port 68.
   */
  private int bound()
  {
    try
    {
      try
      {
        synchronized(lock)
        {
          if(sock != null)
          {
            sock.close();
            sock = null;
          }
        }
      }
      catch(Exception e)
      { /* ignored */ }

      retries = 0;
      count = 0;

      if(dhcpLease != LEASE_INFINITE)
      {
        Thread.sleep(dhcpT1 * 1000);

        // When stopDHCPThread() ends the sleep early, dhcprun is false and no renewal is sent.
        if(dhcprun == false) return STATE_BOUND;

        dhcpT1 = 0;

        synchronized(lock)
        {
          sock = new DatagramSocket(68);

          // message type (only changed value in packet)
          data[242] = MSG_DHCPREQUEST;

          // client ip address
          System.arraycopy(dhcpIP, START_OF_IPV4IP,
                           data, BOOTP_CIADDR,
                           LENGTH_OF_IP - START_OF_IPV4IP);

          // This reuses the REQUEST left in data by selecting(). index was moved back there so
          // that zeroing from here cuts off the options that selecting() appended.
          ArrayUtils.arrayFill(data, index, index + 14, (byte)0);
          data[ index ] = (byte)0xFF;

          // A renewal goes unicast to the server that granted the lease, not by broadcast.
          DatagramPacket dout = new DatagramPacket(data, data.length,
                                              InetAddress.getByName(TININet.ipToString(dhcpServer)),
                                                   67);

          sock.send(dout);
        }
        return STATE_RENEWING;
      }
      else
      {
        // An infinite lease just parks the thread. Only an interrupt from stopDHCPThread() wakes
        // it.
        Thread.sleep(Integer.MAX_VALUE);
        return STATE_BOUND;
      }
    }
    catch(InterruptedException ie)
    {
      // this is probably a killdhcp signal...
      dhcpT1 = 0;
      // An interrupt returns STATE_BOUND. run() then exits because dhcprun has been cleared.
      return STATE_BOUND;
    }
    catch(IOException ioe)
    {
      notifyListenersIPError(ERROR_IOEX);
      return -1;
    }
  }


  private void buildBasicMsg(int MsgType)
  {
    byte data[] = this.data;
    index = 0;

    int len;

    // byte array to store mac address of the TINI
    byte mac[] = new byte[6];
    TININet.getEthernetAddress(mac);

    // hostname
    String hostname = TININet.getHostname();
    len = hostname.length();

    data[index++] = BOOT_REQUEST;
    data[index++] = 1; //Hardware address Type - Ethernet 10Mb
    data[index++] = 6; // hw address len
    data[index++] = 0; // hops
    System.arraycopy(xid, 0, data, index, 4);
    index += 4;
    ArrayUtils.arrayFill(data, index, index + 20, (byte)0);
    // The flags field starts at offset 10 (index is 8 here, plus 2). Setting its top bit asks
    // servers to broadcast their replies, because the client has no address yet.
    data[index+2] = (byte)0x80; // broadcast flag
    index += 20;
    System.arraycopy(mac, 0, data, index, 6);
    index+= 6;
    ArrayUtils.arrayFill(data, index, index + 202, (byte)0);

    index = BOOTP_OPTIONS;

    // Magic Cookie for options
    data[index++] = DHCP_TAG0;
    data[index++] = (byte)DHCP_TAG1;
    data[index++] = DHCP_TAG2;
    data[index++] = DHCP_TAG3;

    // With the cookie at 236-239, the message type value always lands at offset 242. selecting()
    // and bound() rely on this when they rewrite data[242] to turn a built message into a REQUEST
    // without rebuilding it.
    data[index++] = OPTION_MESSAGETYPE;
    data[index++] = 1;        // length of data
    data[index++] = (byte)MsgType;

    // Macaddress identifier
    data[index++] = OPTION_CLIENTIDENT;
    data[index++] = 7;        // data length
    data[index++] = 1;        // content is ethernet address

    System.arraycopy(mac, 0, data, index, 6); //TINI MAC address
    index += 6;

    if(MsgType == MSG_DHCPRELEASE)
    {
      // client ip address
      System.arraycopy(dhcpIP, START_OF_IPV4IP,
                       data, BOOTP_CIADDR,
                       LENGTH_OF_IP - START_OF_IPV4IP);

      data[index++] = OPTION_SERVERIDENT;
      data[index++] = 4;    // length of next field

      System.arraycopy(dhcpServer, START_OF_IPV4IP, data, index, 4);
      index += 4; // length of ip address of DHCP server
    }
    else
    {
      // Hostname identifier
      data[index++] = OPTION_HOSTNAME;
      data[index++] = (byte)len;      // data length

      System.arraycopy(hostname.getBytes(), 0, data, index, len);
      index += len;

      // Parameter request list
      data[index++] = OPTION_PARAMETERREQ;
      data[index++] = 5;        // length of next field

      data[index++] = OPTION_SUBNETMASK;
      data[index++] = OPTION_ROUTER;
      data[index++] = OPTION_SMTPSERVER;
      data[index++] = OPTION_DNSSERVER;
      data[index++] = OPTION_DOMAINNAME;
    }

    data[index++] = (byte)0xff;

    // fill rest of packet up with zeros
    ArrayUtils.arrayFill(data, index, data.length-1, (byte)0);
    return;
  }


  /**
   * Returns the time, in seconds since the epoch, at which our
   * DHCP lease expires.
   *
   * @return expiry time of our lease in seconds since the epoch
   */
  public long getLeaseTimeout()
  {
    // dhcpLease holds the expiry in uptime seconds, which is converted here to wall-clock seconds.
    // For example, expiry at uptime 5000, current uptime 1000 and current time T give T + 4000.
    return (dhcpLease-(TINIOS.uptimeMillis()/1000L))+(System.currentTimeMillis()/1000L);
  }


  private int init()
  {
    // Set xid to a random integer
    ArrayUtils.setInt(xid, 0, Security.getRandom());
    // The stored address is cleared so that parsePacket() is the only source of the next one.
    // selecting() rejects offers where it is still zero.
    ArrayUtils.arrayFill(dhcpIP, 0, LENGTH_OF_IP, (byte)0);

    count = 0;
    dhcpT2 = dhcpT1 = 0;

    backOff(1);

    // After 5 failed discovery rounds (counted by selecting() timeouts), errors are reported. The
    // -1 return then makes run() reset retries and start again.
    if (retries >= 5)
    {
      notifyListenersIPError(ERROR_NOREPLY);
      return -1;
    }

    try
    {
      buildBasicMsg(MSG_DHCPDISCOVER);

      DatagramPacket DHCPRequest =
                  new DatagramPacket(data, data.length,
                                     InetAddress.getByAddress(ipv4Broadcast),
                                     67);
      sock.send(DHCPRequest);

      return STATE_SELECTING;
    }
    catch(UnknownHostException uhe)
    {
      notifyListenersIPError(ERROR_UNKNOWN);
    }
    catch(InterruptedIOException ie)
    {
      // A timeout while sending just retries the discovery.
      return STATE_INIT;
    }
    catch(IOException ioe)
    {
      notifyListenersIPError(ERROR_IOEX);
    }
    return -1;
  }


  private int initReboot()
  {
    // Set xid to a random integer
    ArrayUtils.setInt(xid, 0, Security.getRandom());

    byte requestedIP[] = new byte[4];
    // The old address is copied out before dhcpIP is cleared, so it can still be requested below.
    System.arraycopy(dhcpIP, START_OF_IPV4IP, requestedIP, 0, 4);

    ArrayUtils.arrayFill(dhcpIP, 0, LENGTH_OF_IP, (byte)0);

    dhcpT2 = dhcpT1 = 0;

    backOff(1);

    try
    {
      // Send DHCP Broadcast REQUEST
      buildBasicMsg(MSG_DHCPREQUEST);

      // Add message-specific options
      // Overwrite the '0xFF' to add more options
      index--;

      // Request IP address
      data[index++] = OPTION_REQUESTEDIP;
      data[index++] = 4;
      System.arraycopy(requestedIP, 0, data, index, 4);
      index += 4;

      data[index++] = (byte)0xFF;

      DatagramPacket dout =
                  new DatagramPacket(data, data.length,
                                     InetAddress.getByAddress(ipv4Broadcast),
                                     67);
      sock.send(dout);

      return STATE_REBOOTING;
    }
    catch(UnknownHostException uhe)
    {
      notifyListenersIPError(ERROR_UNKNOWN);
    }
    catch(IOException ioe)
    {
      notifyListenersIPError(ERROR_IOEX);
    }

    return -1;
  }


  // for TINIOS only
  private static native boolean isDHCPRunning();

  private int messageType(byte packet[])
  {
    if(packet[0] != BOOT_REPLY)
    {
      return -1;
    }

    // Check Magic Cookie
    if(packet[ BOOTP_OPTIONS ] != DHCP_TAG0 || packet[ BOOTP_OPTIONS+1 ] != (byte)DHCP_TAG1
      || packet[ BOOTP_OPTIONS+2 ] != DHCP_TAG2 || packet[ BOOTP_OPTIONS+3 ] != DHCP_TAG3)
    {
      return -1;
    }

    int i = BOOTP_OPTIONS + 4;

    // The value -1 is the 0xFF end option. The loop stops there, or when no length byte remains.
    // The walk skips each option as tag, length, then data.
    while(i + 1 < packet.length && packet[ i ] != -1)
    {
      if(packet[ i ] == OPTION_MESSAGETYPE)
      {
        if(i + 2 < packet.length)
        {
          return packet[ i + 2 ];
        }
        return -1;
      }

      i += (packet[ i + 1 ]&0xFF) + 2;
    }

    return -1;
  }


  /**
   * Each listener runs in its own try block, so a throwing listener does not stop the others from
   * being notified.
   */
  private void notifyListenersIPError(String message)
  {
    for(int i = 0; i < dhcpListeners.size(); i++)
    {
      try
      {
        ((DHCPListener)dhcpListeners.elementAt(i)).ipError(message);
      }
      catch(Exception e)
      {
        System.err.println("Exception during event dispatch");
        e.printStackTrace();
      }
    }
  }


  private void notifyListenersIPLeased()
  {
    for(int i = 0; i < dhcpListeners.size(); i++)
    {
      try
      {
        ((DHCPListener)dhcpListeners.elementAt(i)).ipLeased();
      }
      catch(Exception e)
      {
        System.err.println("Exception during event dispatch");
        e.printStackTrace();
      }
    }
  }


  /**
   * Losing the lease also clears the interface address and resets the attempt counter before
   * listeners are called.
   */
  private void notifyListenersIPLost()
  {
    TININet.setIPAddress(TININet.anyIPv6Address);
    count = 0;

    for(int i = 0; i < dhcpListeners.size(); i++)
    {
      try
      {
        ((DHCPListener)dhcpListeners.elementAt(i)).ipLost();
      }
      catch(Exception e)
      {
        System.err.println("Exception during event dispatch");
        e.printStackTrace();
      }
    }
  }


  private void notifyListenersIPRenewed()
  {
    for(int i = 0; i < dhcpListeners.size(); i++)
    {
      try
      {
        ((DHCPListener)dhcpListeners.elementAt(i)).ipRenewed();
      }
      catch(Exception e)
      {
        System.err.println("Exception during event dispatch");
        e.printStackTrace();
      }
    }
  }


  /** Parsing of other options hook.
   *
   *<p>
   *
   * Based on your application needs, this routine may
   * be filled out in anonymous inner classes.
   * </p>
   */
  public void parseOption(byte[] packet, int i)
  {}


  private void parsePacket(byte packet[])
  {
    int i = BOOTP_OPTIONS + 4;
    int len;
    int overload = 0;
    int end = packet.length;

    while(true)
    {
      // If the end of the options are reached then check if any bootp headers
      // would be used
      if(i >= end || packet[ i ] == -1)
      {
        // The overload handling here matches resetTimes(). The two parsers must walk the packet
        // the same way, or the timers and the address would come from different fields.
        if ((overload == 1) || (overload == 3))
        {
          overload--;
          i = BOOTP_FILE;
          end = BOOTP_OPTIONS;
        }
        else if (overload == 2)
        {
          overload = 0;
          i = BOOTP_SNAME;
          end = BOOTP_FILE;
        }
        else
        {
          overload = 0;
        }

        // The timers and yiaddr are read only after every option area is consumed. That way a
        // lease option found in an overloaded field still counts.
        if (overload == 0)
        {
          // recompute the lease timers from the packet
          resetTimes(packet);

          // the offered address
          System.arraycopy(packet, BOOTP_YIADDR, dhcpIP, START_OF_IPV4IP, 4);
          // Found END option, so break from loop
          return;
        }
        continue;
      }

      // The length of this option is needed to determine where the next one
      // starts and also to read the values of options
      if(i + 1 >= end)
      {
        i = end;
        continue;
      }
      len = (packet[ i + 1 ]&0xFF);
      if(i + 2 + len > end)
      {
        i = end;
        continue;
      }

      switch(packet[ i ])
      {
        case OPTION_SUBNETMASK:
          if(len >= 4)
          {
            System.arraycopy(packet, i + 2, this.dhcpNetmask, 0, 4);
          }
          break;

        case OPTION_DOMAINNAME:
          // A domain name ending in a NUL byte has that byte dropped. A zero-length option yields
          // an empty array.
          if(len > 0 && packet[ i + len + 1 ] == 0)
          {
            dhcpDomainname = new byte[len - 1];
            System.arraycopy(packet, i + 2, dhcpDomainname, 0, len -1);
          }
          else
          {
            dhcpDomainname = new byte[len];
            System.arraycopy(packet, i + 2, dhcpDomainname, 0, len);
          }
          break;

        case OPTION_SERVERIDENT:
          if(len >= 4)
          {
            System.arraycopy(packet, i + 2, dhcpServer, START_OF_IPV4IP, 4);
          }
          break;

        case OPTION_ROUTER:
          if(len >= 4)
          {
            System.arraycopy(packet, i + 2, dhcpGateway, START_OF_IPV4IP, 4);
          }
          break;

        case OPTION_SMTPSERVER:
          if(len >= 4)
          {
            System.arraycopy(packet, i + 2, dhcpMailhost, START_OF_IPV4IP, 4);
          }
          break;

        case OPTION_DNSSERVER:
          if(len >= 4)
          {
            System.arraycopy(packet, i + 2, dhcpDNS1, START_OF_IPV4IP, 4);
          }
          if(len >= 8)
          {
            System.arraycopy(packet, i + 2 + 4, dhcpDNS2, START_OF_IPV4IP, 4);
          }
          break;

        case OPTION_OVERLOAD:
          if(len >= 1 && end == packet.length)
          {
            overload = packet[i+2];
          }
          break;

        default:
          // Options not handled above go to the overridable parseOption() hook with i at the
          // option's tag byte.
          parseOption(packet, i);
      }

      // Advance i to next option
      i += len + 2;
    }
  }


  private int rebinding()
  {
    // If it's too close to the end of the lease then cancel the attempt
    if((dhcpLease - TINIOS.uptimeMillis()/1000L) < 4)
    {
      notifyListenersIPLost();
      return STATE_INIT;
    }

    DatagramPacket din =
        new DatagramPacket(recvdata, recvdata.length);

    try
    {
      // resend is set after each failed wait, so the request that renewing() broadcast on
      // entering this state is not sent twice.
      if(resend)
      {
        sock.send(new DatagramPacket(data, data.length, InetAddress.getByAddress(ipv4Broadcast), 67));
        resend = false;
      }

      sock.setSoTimeout(SOCKET_TIMEOUT);
      sock.receive(din);

      if(ArrayUtils.arrayComp(recvdata, BOOTP_XID, xid, 0, 4))
      {
        int messageType = messageType(recvdata);

        if(messageType == MSG_DHCPACK)
        {
          resetTimes(recvdata);

          if(dhcpT1 > 0 && dhcpT2 > 0)
          {
            notifyListenersIPRenewed();
            return STATE_BOUND;
          }
          else
          {
            // Received a lease with bogus times on reply
            notifyListenersIPLost();
            return STATE_INIT;
          }
        }
        else
        if(messageType == MSG_DHCPNAK)
        {
          notifyListenersIPLost();
          return STATE_INIT;
        }
      }
    }
    catch(InterruptedIOException ie)
    { /* drop to sending a request */ }
    catch(IOException ioe)
    {
      notifyListenersIPError(ERROR_IOEX);
      notifyListenersIPLost();
      return -1;
    }


    count++;
    backOff(1);

    resend = true;
    return STATE_REBINDING;
  }


  private int rebooting()
  {
    try
    {
      DatagramPacket din =
                new DatagramPacket(recvdata, recvdata.length);

      // Only two REBOOTING receive attempts are made before falling back to an error and a full
      // discovery.
      if(count > 1)
      {
        notifyListenersIPError(ERROR_NOREPLY);
        return -1;
      }

      sock.setSoTimeout(SOCKET_TIMEOUT);
      sock.receive(din);

      if(ArrayUtils.arrayComp(recvdata, BOOTP_XID, xid, 0, 4))
      {
        int messageType = messageType(recvdata);

        if(messageType == MSG_DHCPACK)
        {
          parsePacket(recvdata);
          TININet.setOptions(dhcpServer, dhcpIP, dhcpGateway, dhcpNetmask, dhcpDNS1, dhcpDNS2, dhcpDomainname, dhcpMailhost);
          TININet.storeDHCPIP(dhcpIP);
          notifyListenersIPLeased();
          return STATE_BOUND;
        }
        else
        if(messageType == MSG_DHCPNAK)
        {
          notifyListenersIPLost();
          count = 0;
          return STATE_INIT;
        }
      }

      count++;

      return STATE_REBOOTING;
    }
    catch(InterruptedIOException ie)
    {
      count++;
      backOff(count);
      return STATE_REBOOTING;
    }
    catch(IOException ioe)
    {
      notifyListenersIPError(ERROR_IOEX);
    }

    return -1;
  }


  /**
   * The RELEASE goes unicast to the lease's server with ciaddr set. Send failures are ignored,
   * because the client is shutting down anyway.
   */
  private void releaseIP()
  {
    try
    {
      buildBasicMsg(MSG_DHCPRELEASE);
      DatagramPacket dout =
                  new DatagramPacket(data, data.length,
                                     InetAddress.getByName(TININet.ipToString(dhcpServer)),
                                     67);
      sock.send(dout);
    }
    catch(InterruptedIOException ie)
    { /* ignored, we'll just die here */ }
    catch(IOException ioe)
    { /* ignored, we'll just die here */ }
    finally
    {
      try
      {
        sock.close();
        sock = null;
      }
      catch(Exception e)
      { /* ignored */ }
    }

    notifyListenersIPLost();
  }


  /**
   * Removes the DHCPListener from the list of DHCPListeners
   * associated with this instance of the DHCPClient thread.
   *
   * @param listener reference to the DHCPListener
   */
  public void removeDHCPListener(DHCPListener listener)
  {
    dhcpListeners.removeElement(listener);
  }


  private int renewing()
  {
    DatagramPacket din =
        new DatagramPacket(recvdata, recvdata.length);

    try
    {
      DatagramPacket dout;

      // check if t2 (rebinding timer) has expired
      if((dhcpT2 - TINIOS.uptimeMillis()/1000L) < 4)
      {
            dout =
                new DatagramPacket(data, data.length,
                               InetAddress.getByAddress(ipv4Broadcast), 67);
        sock.send(dout);
        count = 0;
        resend = false;

        return STATE_REBINDING;
      }

      // resend is set after each failed wait, so the first pass only listens for the reply to the
      // request that bound() sent.
      if(resend)
      {
        dout =
          new DatagramPacket(data, data.length, InetAddress.getByName(TININet.ipToString(dhcpServer)), 67);

        sock.send(dout);
        resend = false;
      }

      sock.setSoTimeout(SOCKET_TIMEOUT);
      sock.receive(din);

      if(ArrayUtils.arrayComp(recvdata, BOOTP_XID, xid, 0, 4))
      {
        int messageType = messageType(recvdata);

        if(messageType == MSG_DHCPACK)
        {
          resetTimes(recvdata);

          if(dhcpT1 > 0 && dhcpT2 > 0)
          {
            notifyListenersIPRenewed();
            return STATE_BOUND;
          }
          else
          {
            count++;
            backOff(1);
            resend = true;
            return STATE_REBINDING;
          }
        }
        else
        if(messageType == MSG_DHCPNAK)
        {
          notifyListenersIPLost();
          return STATE_INIT;
        }
      }

      count++;
      backOff(1);

      resend = true;
      return STATE_RENEWING;
    }
    catch(UnknownHostException uhe)
    {
      notifyListenersIPError(ERROR_UNKNOWN);
    }
    catch(InterruptedIOException ie)
    {
      count++;
      backOff(1);
      resend = true;

      return STATE_RENEWING;
    }
    catch(IOException ioe)
    {
      notifyListenersIPError(ERROR_IOEX);
    }
    return -1;
  }


  private int requesting()
  {
    DatagramPacket din =
        new DatagramPacket(recvdata, recvdata.length);

    try
    {
      DatagramPacket dout;

      // Up to 5 unanswered or unrelated packets are allowed before restarting discovery.
      if(count >= 5)
      {
        notifyListenersIPError(ERROR_NOREPLY);
        return -1;
      }

      if(resend)
      {
        dout =
          new DatagramPacket(data, data.length,
                             InetAddress.getByAddress(ipv4Broadcast), 67);
        sock.send(dout);
        resend = false;
      }

      sock.setSoTimeout(SOCKET_TIMEOUT);
      sock.receive(din);
      din.getLength();

      // if this is not the ACK to our request, we don't care about it now
      if(ArrayUtils.arrayComp(recvdata, BOOTP_XID, xid, 0, 4)
                 && messageType(recvdata) == MSG_DHCPACK)
      {
        parsePacket(recvdata);

        // An ACK from which no usable T1 or T2 could be derived is refused, and discovery starts
        // again.
        if(dhcpT1 == 0 || dhcpT2 == 0)
        {
          return STATE_INIT;
        }

        TININet.setOptions(dhcpServer, dhcpIP, dhcpGateway, dhcpNetmask, dhcpDNS1, dhcpDNS2, dhcpDomainname, dhcpMailhost);
        TININet.storeDHCPIP(dhcpIP);
        notifyListenersIPLeased();
        return STATE_BOUND;
      }
      else
      {
        count++;
        return STATE_REQUESTING;
      }
    }
    catch(UnknownHostException uhe)
    {
      notifyListenersIPError(ERROR_UNKNOWN);
    }
    catch(InterruptedIOException ie)
    {
      // Backoff uses count before it is incremented. On the first timeout count is 0, so the delay
      // is the fixed 60 s.
      backOff(count);
      count++;
      resend = true;

      return STATE_REQUESTING;
    }
    catch(IOException ioe)
    {
      notifyListenersIPError(ERROR_IOEX);
    }

    return -1;
  }


  private void resetTimes(byte packet[])
  {
    int i = BOOTP_OPTIONS + 4;
    int len;

    dhcpT2 = dhcpT1 = dhcpLease = 0;
    int overload = 0;
    int end = packet.length;

    while(true)
    {
      if(i >= end || packet[ i ] == -1)
      {
        // Option 52 (overload) means the options continue in other header fields: 1 is the file
        // field, 2 is sname, 3 is both. For 3, file (108-235) is parsed first, then the value is
        // decremented to 2, so sname (44-107) follows.
        if ((overload == 1) || (overload == 3))
        {
          overload--;
          i = BOOTP_FILE;
          end = BOOTP_OPTIONS;
        }
        else if (overload == 2)
        {
          overload = 0;
          i = BOOTP_SNAME;
          end = BOOTP_FILE;
        }
        else
        {
          overload = 0;
        }

        if (overload == 0)
        {
          // A lease option of 0xFFFFFFFF read into an int becomes -1, which equals
          // LEASE_INFINITE. The timers are then left unconverted, and bound() sleeps without
          // renewing.
          if(dhcpLease != LEASE_INFINITE)
          {
            // T2 may not exceed the lease and T1 may not exceed T2. A value that breaks either
            // rule is zeroed, so the defaults below replace it.
            if(dhcpT2 > dhcpLease) dhcpT2 = 0;
            if(dhcpT1 > dhcpT2) dhcpT1 = 0;

            if((dhcpT1 == 0 || dhcpT2 == 0) && dhcpLease > 0)
            {
              // If the server gave no usable T1 or T2, they default to 1/2 and 7/8 of the lease.
              // For example, a lease of 3600 s gives T1 = 1800 and T2 = 3150.
              dhcpT1 = (dhcpLease/2) & 0x7fffffff;
              dhcpT2 = (7 * dhcpLease/8) & 0x7fffffff;
            }

            // Set the lease time to the real time when it expires
            if(dhcpT2 > 0) dhcpT2 += (TINIOS.uptimeMillis()/1000L);
            dhcpLease += (TINIOS.uptimeMillis()/1000L);
          }

          return;
        }
        continue;
      }

      // An option whose length byte or data would run past the current area ends that area instead
      // of being read out of bounds.
      if(i + 1 >= end)
      {
        i = end;
        continue;
      }
      len = (packet[ i + 1 ]&0xFF);
      if(i + 2 + len > end)
      {
        i = end;
        continue;
      }

      switch(packet[ i ])
      {
        case OPTION_LEASETIME:
          if(len >= 4)
          {
            int value = 0;
            for(int j = 0; j < 4; j++)
            {
              value |= ((packet[ i + j + 2 ]&0xFF) << (8 * (3 - j)));
            }
            // value is signed, so a lease value above 0x7FFFFFFF becomes negative here. Only -1 is
            // treated as infinite.
            dhcpLease = value;
          }
          break;

        case OPTION_T1RENEWAL:
          if(len >= 4)
          {
            int value = 0;
            for(int j = 0; j < 4; j++)
            {
              value |= ((packet[ i + j + 2 ]&0xFF) << (8 * (3 - j)));
            }
            // The top bit is masked off, so T1 and T2 are never negative.
            dhcpT1 = value & 0x7FFFFFFF;
          }
          break;

        case OPTION_T2REBINDING:
          if(len >= 4)
          {
            int value = 0;
            for(int j = 0; j < 4; j++)
            {
              value |= ((packet[ i + j + 2 ]&0xFF) << (8 * (3 - j)));
            }
            dhcpT2 = value & 0x7FFFFFFF;
          }
          break;

        case OPTION_OVERLOAD:
          // Overload is only honoured while parsing the main options area (end == packet.length).
          // An overload option found inside file or sname therefore cannot cause a loop.
          if(len >= 1 && end == packet.length)
          {
            overload = packet[i+2];
          }
          break;

        default:
      }

      i += len + 2;
    }
  }


  /** Runs the DHCP state machine until the client is stopped. */
  public void run()
  {
    while(dhcprun)
    {
      try
      {
        switch(state)
        {
          // -1 is the error result of every state method. Discovery restarts with a fresh retry
          // count rather than stopping.
          case -1:
            // error: restart discovery
            retries = 0;
            state = STATE_INIT;
            break;

          case STATE_INIT:
            state = init();
            break;

          case STATE_SELECTING:
            state = selecting();
            break;

          case STATE_REQUESTING:
            state = requesting();
            break;

          case STATE_BOUND:
            state = bound();
            break;

          case STATE_RENEWING:
            state = renewing();
            break;

          case STATE_REBINDING:
            state = rebinding();
            break;

          case STATE_REBOOTING:
            state = rebooting();
            break;

          case STATE_INITREBOOT:
            state = initReboot();
            break;

          // Only an unknown state value ends the loop by itself.
          default:
            // unknown state: report and stop
            notifyListenersIPError(ERROR_FATAL);
            dhcprun = false;
            break;
        }
      }
      catch(Exception ex)
      {
        retries = 0;
        state = STATE_INIT;
      }

    } // end while(run)

    synchronized(lock)
    {
      if(sock != null)
      {
        sock.close();
        sock = null;
      }
    }
  }


  private int selecting()
  {
    byte data[] = this.data;

    DatagramPacket din =
        new DatagramPacket(recvdata, recvdata.length);

    try
    {
      if(count >= 5)
      {
        notifyListenersIPError(ERROR_NOREPLY);
        return -1;
      }

      sock.setSoTimeout(SOCKET_TIMEOUT);
      sock.receive(din);

      // If this is some other offer, we don't care about it now
      if(ArrayUtils.arrayComp(recvdata, BOOTP_XID, xid, 0, 4)
         && messageType(recvdata) == MSG_DHCPOFFER)
      {

        // message type (only changed value in packet)
        data[242] = MSG_DHCPREQUEST;

        // We can use this safely because we know we answered a discover
        parsePacket(recvdata);

        // IP address offered by server is bad
        if(dhcpServer[START_OF_IPV4IP] == 0 || dhcpIP[START_OF_IPV4IP] == 0)
        {
          count++;
          return STATE_SELECTING;
        }

        // Add message-specific options
        // Overwrite the '0xFF' to add more options
      index--;

        // Request IP address
        data[index++] = OPTION_REQUESTEDIP;
        data[index++] = 4;
        // The requested address is the offer's yiaddr, while the server id comes from option 54 as
        // parsed into dhcpServer.
        System.arraycopy(recvdata, BOOTP_YIADDR, data, index, 4);
        index += 4;

        data[index++] = OPTION_SERVERIDENT;
        data[index++] = 4;
        System.arraycopy(dhcpServer, START_OF_IPV4IP, data, index, 4);
        index += 4;

        data[index++] = (byte)0xff;

        // Steps back 13 from the new end. This is where bound() later puts an end marker, dropping
        // the requested IP and server id options from the renewal.
        index -= 13;
        // Clears the address fields at 16-23 (yiaddr and siaddr) in the outgoing request.
        ArrayUtils.arrayFill(data, 16, 23, (byte)0);

        DatagramPacket dout =
               new DatagramPacket(data, data.length,
                                  InetAddress.getByAddress(ipv4Broadcast), 67);

        sock.send(dout);

        count = 0;

        return STATE_REQUESTING;
      }
      else
      {
        count++;
        return STATE_SELECTING;
      }
    }
    catch(UnknownHostException uhe)
    {
      notifyListenersIPError(ERROR_UNKNOWN);
    }
    catch(InterruptedIOException ie)
    {
      // A timeout with no offer returns to INIT. The growing retries count lengthens the backoff,
      // and init() gives up at 5.
      retries++;
      backOff(retries);
      return STATE_INIT;
    }
    catch(IOException ioe)
    {
      notifyListenersIPError(ERROR_IOEX);
    }

    return -1;
  }


  // for TINIOS only
  private static native void setDHCPRunning(boolean bool);


  /**
   * Stops the DHCPClient's thread (if it is running) and releases
   * the DHCP lease (if we own one)
   */
  public void stopDHCPThread()
  {
    try
    {
      synchronized(lock)
      {
        // set local variables
        dhcprun = false;

        // set global variables
        setDHCPRunning(false);

        //
        // open socket
        //

        try
        { if(sock != null) sock.close(); }
        catch(Exception e)
        { /* nothing special to do here */ }

        // A new socket is opened just to send the RELEASE. releaseIP() closes it again and tells
        // listeners the address is lost.
        sock = new DatagramSocket(68);

        //
        // release IP
        //

        releaseIP();

        if(sock != null)
        {
          sock.close();
          sock = null;
        }

        //
        // kill the thread
        //

        interrupt();
      }
    }
    catch(SocketException se)
    {
      /* ignored */
    }
  }


}
