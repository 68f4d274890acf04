package com.fenlavan.tininet.dhcp;

/**
 * This interface allows interested parties to find out what
 * happens to the lease of a <code>DHCPClient</code>.
 */
public interface DHCPListener
{
   /**
    * Called when an IP address has been leased from a DHCP server.
    */
   void ipLeased();

   /**
    * Called when the lease has been renewed.
    */
   void ipRenewed();

   /**
    * Called when the leased IP address is lost or released.
    */
   void ipLost();

   /**
    * Called when an error occurs.
    *
    * @param error a description of the error
    */
   void ipError(String error);
}
