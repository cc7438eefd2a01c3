package com.quatelor.comm;

import java.util.Collection;

/**
 * This is the basic interface for a server.
 * 
 */
public interface Server {

	/**
	 * Adds a listener to this server that gets notified of the events
	 * regarding this server.
	 * 
	 * @param listener
	 *            The listener to be notified.
	 * 
	 * @see #removeServerListener(ServerListener)
	 */
	void addServerListener(ServerListener listener);

	/**
	 * Removes a listener of this server so that it is not notified any more.
	 * 
	 * @param listener
	 *            The listener to be removed.
	 * 
	 * @see #addServerListener(ServerListener)
	 */
	void removeServerListener(ServerListener listener);

	/**
	 * Returns the currently served connections. Changing the returned
	 * {@link Collection} shall have no effect to the server.
	 * 
	 * @return The served connections. This can be empty but should never be
	 *         {@code null}.
	 * 
	 * @see #countConnections()
	 * @see #hasConnections()
	 */
	Collection<Connection> getConnections();

	/**
	 * Gets the number of served connections.
	 * 
	 * @return The number of served connections.
	 * 
	 * @see #getConnections()
	 */
	int countConnections();

	/**
	 * Checks if this server is serving at least one {@link Connection}.
	 * 
	 * @return {@code true} if there is a {@link Connection} which is served
	 *         by this server, {@code false} if there are no served connections.
	 * 
	 * @see #getConnections()
	 * @see #countConnections()
	 */
	boolean hasConnections();

	/**
	 * Starts the service.
	 * 
	 * @throws ServerStartupException
	 *             If the server could not be started.
	 * 
	 * @see #stop()
	 * @see #isRunning()
	 */
	void start();

	/**
	 * Stops the service.
	 * 
	 * @see #start()
	 * @see #isRunning()
	 */
	void stop();

	/**
	 * Checks if this service is running.
	 * 
	 * @return {@code true} if this server is running or {@code false} if not.
	 * 
	 * @see #start()
	 * @see #stop()
	 */
	boolean isRunning();
}
