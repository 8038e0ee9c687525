/*
 * An unchecked exception that carries only a message.
 */
package com.microchip.crownking.logging;

public class SessionHandlerException extends RuntimeException {
	public SessionHandlerException(String msg) {
		super(msg);
	}
}
