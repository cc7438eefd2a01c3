package com.quatelor.comm;

/**
 * Configures a connection, e.g. registers listeners and message handlers.
 * 
 */
public abstract class ConnectionConfigurator<C extends Connection> {

	/**
	 * Configures the given connection.
	 * 
	 * @param connection
	 *            The connection to configure.
	 */
	public abstract void configure(C connection);
}
