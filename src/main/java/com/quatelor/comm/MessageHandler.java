package com.quatelor.comm;

/**
 * Implement this handler to receive the decoded messages of a connection. You
 * can register such an instance by using the method
 * {@link Connection#addMessageHandler(Class, MessageHandler)}.
 * 
 * @param <M>
 *            The message type that this handler expects.
 */
public interface MessageHandler<M> {

	/**
	 * Called whenever a message arrives at the {@link Connection} and is
	 * decoded successfully.
	 * 
	 * @param connection
	 *            The connection which received the message.
	 * @param message
	 *            The message that was received and decoded.
	 */
	void handle(Connection connection, M message);

}
