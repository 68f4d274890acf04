package com.fenlavan.system;

/**
 * This interface allows interested parties to find
 * out when a remote process has died.
 *
 */
public interface ProcessDeathListener
{
   /**
    * This method is called when a remote process has died.
    */
   void onDeath();
}
