package com.microchip.crownking;

/**
 * A class to represent some anomalous condition.
 */
public class Anomaly extends Exception {
	/**
	 * Keeps tForward as the cause, so its stack trace stays chained.
	 */
	public Anomaly(String msg, Throwable tForward) {
		super(msg, tForward);
	}
	public Anomaly(String msg) {
		super(msg);
	}
	public Anomaly() {
		super();
	}
}
