/*
 * Checked error carrying either a message or a wrapped cause.
 */
package com.microchip.crownking.mplabinfo;

public class DeviceSupportException extends Exception {
    DeviceSupportException(String message) {
        super(message);
    }

    public DeviceSupportException(Throwable ex) {
        super(ex);
    }
}
