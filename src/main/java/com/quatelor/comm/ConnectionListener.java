package com.quatelor.comm;

/**
 * The connection listener informs us about status changes of a connection.
 * 
 */
public interface ConnectionListener {

	/**
	 * Notifies the listener that the connection has been successfully
	 * established.
	 * 
	 * @param connection
	 *            The established connection.
	 */
	void onConnectionSuccessful(Connection connection);

	/**
	 * Informs the listener that the connection could not be established.
	 * 
	 * @param connection
	 *            The connection that initiated a connection to the remote host.
	 * @param reason
	 *            The reason of the connection failure.
	 */
	void onConnectionFailed(Connection connection, Exception reason);

	/**
	 * Informs the listener that the connection had a connection timeout.
	 * 
	 * @param connection
	 *            The connection that initiated a connection to the remote host.
	 * @see #onConnectionClosed(Connection)
	 */
	void onConnectionTimeout(Connection connection);

	/**
	 * Informs the listener that the connection is closed.
	 * 
	 * @param connection
	 *            The connection that is closed.
	 */
	void onConnectionClosed(Connection connection);

	/**
	 * Informs the listener that there was a problem with receiving messages.
	 * 
	 * @param connection
	 *            The connection that has problems receiving messages.
	 * @param reason
	 *            The reason why receiving failed.
	 */
	void onReceiveError(Connection connection, Exception reason);
}
