package com.quatelor.comm;

/**
 * Decides whether a connection shall try to reconnect. Before a reconnection
 * attempt {@link #isReconnectAllowed()} is asked, and the result of the attempt
 * is reported with {@link #onReconnectResult(boolean)}.
 * 
 */
public interface ReconnectStrategy {

	/**
	 * Notification method which gets called after a reconnection attempt has
	 * succeeded or failed.
	 * 
	 * @param reconnectSucceeded
	 *            {@code true} if the recent reconnection attempt has succeeded
	 *            or {@code false} if it has failed.
	 */
	void onReconnectResult(boolean reconnectSucceeded);

	/**
	 * Checks if a reconnection is allowed.
	 * 
	 * @return {@code true} if the connection may try to reconnect, {@code false}
	 *         otherwise.
	 */
	boolean isReconnectAllowed();

}
