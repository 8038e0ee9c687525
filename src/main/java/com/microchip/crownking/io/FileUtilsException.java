/*
 * An unchecked exception carrying a message and, with the second constructor, a cause.
 */
package com.microchip.crownking.io;

public class FileUtilsException extends RuntimeException {
	public FileUtilsException(String msg) {
		super(msg);
	}
	public FileUtilsException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
