/*
 * Unchecked error raised when the client name or version cannot be resolved.
 */
package com.microchip.crownking.mplabinfo;

public class ClientInfoException extends RuntimeException {

    public ClientInfoException(String format) {
        super(format);
    }
    
}
