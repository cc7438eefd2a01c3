package com.quatelor.comm;

/**
 * A general listener that can be attached to a server to get notified when a
 * server received, accepted or rejected a new connection.
 * 
 */
public interface ServerListener {

	/**
	 * This method shall be called by the server whenever a new connection attempt is made by
	 * a client but the connection has not been accepted yet.
	 * 
	 * @param server
	 *            The server that detected the connection attempt.
	 * @param connection
	 *            The connection that is attempted to be established from the
	 *            client to this service.
	 */
	void onIncomingConnection(Server server, Connection connection);

	/**
	 * This method shall be called by the server when it has accepted the remote
	 * client.
	 * 
	 * @param server
	 *            The server that accepted the connection.
	 * @param connection
	 *            The connection that has been accepted by this service.
	 */
	void onAcceptedConnection(Server server, Connection connection);

	/**
	 * This method shall be called by the server when it has rejected the remote
	 * client.
	 * 
	 * @param server
	 *            The server that rejected the connection.
	 * @param connection
	 *            The connection that was rejected by this service.
	 */
	void onRejectedConnection(Server server, Connection connection);

}
