package com.microchip.crownking.logging;

/**
 * Listener interface for {@link SessionHandler}
 */
public interface SessionHandlerOnLogPublishListener {
	/**
	 * Log publisher callback for the listener
	 */
	public void onLogPublish();
}
