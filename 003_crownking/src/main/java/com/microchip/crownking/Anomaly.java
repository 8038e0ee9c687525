package com.microchip.crownking;

public class Anomaly extends Exception {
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
