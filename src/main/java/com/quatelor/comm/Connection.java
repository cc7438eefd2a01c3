package com.quatelor.comm;

/**
 * This interface describes the essential things one can do with a client-server
 * communication connection.
 * 
 */
public interface Connection {

	/**
	 * Waits until the connection has the given state or the timeout occurred.
	 * 
	 * @param expectedValue
	 *            The value to expect for {@link #isConnected()}.
	 * @param timeoutInMs
	 *            The maximum duration to wait for.
	 * 
	 * @return {@code true} if the connection got the expected state or
	 *         {@code false} if the timeout occurred.
	 */
	boolean awaitIsConnected(boolean expectedValue, long timeoutInMs);

	/**
	 * Sends the given object to the connected receiver.
	 * 
	 * @param message
	 *            The message to encode and send.
	 * 
	 * @throws ConnectionException
	 *             If the message could not be sent.
	 * 
	 * @see #isConnected()
	 */
	void send(Object message) throws ConnectionException;

	/**
	 * Tries to connect this connection.
	 */
	void connect();

	/**
	 * Closes the current connection.
	 */
	void disconnect();

	/**
	 * Checks if this connection is connected to a remote host.
	 * 
	 * @return {@code true} if connected or {@code false} if not.
	 * 
	 * @see #isAbleToSend()
	 * @see #isAbleToReceive()
	 */
	boolean isConnected();

	/**
	 * Checks if this connection is able to send data to a remote {@code host}.
	 * <p>
	 * This is a convenient shortcut for
	 * 
	 * <pre>
	 * {@code connection.isConnected() && connection.hasEncoder()}
	 * </pre>
	 * 
	 * @return {@code true} if {@link #isConnected()} and
	 *         {@link #hasEncoder()} are {@code true} or {@code false} if not.
	 * 
	 * @see #isConnected()
	 * @see #isAbleToReceive()
	 */
	boolean isAbleToSend();

	/**
	 * Checks if this connection is able to receive data from a remote
	 * {@code host}. <p> This is a convenient shortcut for
	 * 
	 * <pre>
	 * {@code connection.isConnected() && connection.hasDecoder()}
	 * </pre>
	 * 
	 * @return {@code true} if {@link #isConnected()} and
	 *         {@link #hasDecoder()} are {@code true} or {@code false} if not.
	 * 
	 * @see #isConnected()
	 * @see #isAbleToSend()
	 */
	boolean isAbleToReceive();

	/**
	 * Checks if this connection has an encoder.
	 * 
	 * @return {@code true} if there is a valid encoder available.
	 * 
	 * @see #hasDecoder()
	 * @see #isAbleToSend()
	 */
	boolean hasEncoder();

	/**
	 * Checks if this connection has a decoder.
	 * 
	 * @return {@code true} if there is a valid decoder available.
	 * 
	 * @see #hasEncoder()
	 * @see #isAbleToReceive()
	 */
	boolean hasDecoder();

	/**
	 * Checks if this connection is connectionless.
	 * 
	 * @return {@code true} if this {@link Connection} is connectionless,
	 *         {@code false} otherwise.
	 */
	boolean isConnectionless();

	/**
	 * Registers a new message handler to the connection which is notified of
	 * received messages of the given class.
	 * 
	 * @param messageClass
	 *            The class of the messages the {@code handler} gets notified
	 *            of.
	 * @param handler
	 *            The message handler.
	 * 
	 * @see #removeMessageHandler
	 */
	<M> void addMessageHandler(Class<M> messageClass, MessageHandler<M> handler);

	/**
	 * Unregisters a message handler from the given message class.
	 * 
	 * @param messageClass
	 *            The class this message handler shall not handle any more.
	 * @param handler
	 *            The message handler which shall not be notified of the given
	 *            {@code messageClass} any more.
	 * 
	 * @see #addMessageHandler
	 */
	<M> void removeMessageHandler(Class<M> messageClass,
			MessageHandler<M> handler);

	/**
	 * Adds a {@link ConnectionListener} to be notified on all kind of
	 * connection events.
	 * 
	 * @param listener
	 *            The {@link ConnectionListener} to be notified.
	 * 
	 * @see #removeConnectionListener
	 */
	void addConnectionListener(ConnectionListener listener);

	/**
	 * Removes a {@link ConnectionListener} from being notified of connection
	 * events.
	 * 
	 * @param listener
	 *            The {@link ConnectionListener} to be removed.
	 */
	void removeConnectionListener(ConnectionListener listener);

	/**
	 * Sets the strategy how to handle reconnection attempts.
	 * 
	 * @param strategy
	 *            The new strategy to set.
	 * 
	 * @throws IllegalArgumentException
	 *             If the strategy is invalid (null).
	 * 
	 * @see #getAutoReconnectStrategy()
	 */
	void setAutoReconnectStrategy(ReconnectStrategy strategy);

	/**
	 * Gets the current auto reconnect strategy.
	 * 
	 * @return The current auto reconnect strategy.
	 * 
	 * @see #setAutoReconnectStrategy(ReconnectStrategy)
	 */
	ReconnectStrategy getAutoReconnectStrategy();

	/**
	 * Returns a {@link ConnectionStatistics}, a class that give some
	 * information about the connection received/send data.
	 * 
	 * @return an instance of {@link ConnectionStatistics}.
	 */
	ConnectionStatistics getStatistics();
}
