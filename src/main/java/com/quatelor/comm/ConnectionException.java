package com.quatelor.comm;

/**
 * Thrown if a message could not be sent through a {@link Connection}; the
 * base of the codec exceptions.
 * 
 */
public class ConnectionException extends Exception {

	/** The serialization version. */
	private static final long serialVersionUID = -4629187356045118302L;

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            A message to inform the developer or user about the reason why
	 *            this exception has been raised.
	 */
	public ConnectionException(String message) {
		// Both constructors only pass their arguments on to Exception, so the codec exceptions get
		// the usual message and cause handling.
		super(message);
	}

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            A message to inform the developer or user about the reason why
	 *            this exception has been raised.
	 * @param ex
	 *            The throwable that caused this error.
	 */
	public ConnectionException(String message, Throwable ex) {
		// Keeping the cause lets callers reach the underlying failure through getCause().
		super(message, ex);
	}
}
