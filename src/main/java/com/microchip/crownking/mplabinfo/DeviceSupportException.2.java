package com.microchip.crownking.mplabinfo;

/*
 * This exception is thrown when a device does not support some feature.
 */
public class DeviceSupportException extends Exception
{
   /**
    * The constructor is package-private, so only classes in this package can create this
    * exception.
    */
   DeviceSupportException(String string)
   {
      super(string);
   }
}
