package com.quatelor.comm;

/**
 * Thrown if a server could not be started.
 * 
 */
public class ServerStartupException extends RuntimeException {

	/** The serialization version. */
	private static final long serialVersionUID = 783341346800027831L;

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            A message to inform the developer or user about the reason why
	 *            this exception has been raised.
	 */
	public ServerStartupException(String message) {
		// Unchecked, so start() may throw it without a throws clause.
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
	public ServerStartupException(String message, Throwable ex) {
		super(message, ex);
	}
}
