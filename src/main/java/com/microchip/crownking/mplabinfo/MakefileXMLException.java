/*
 * Thrown by the quit helpers when makefile writer XML fails validation.
 */
package com.microchip.crownking.mplabinfo;

public class MakefileXMLException extends Exception {
	MakefileXMLException(String message) {
		super(message);
	}
}
