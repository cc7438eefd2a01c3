package com.quatelor.comm;

/**
 * Implements all listener methods empty, so that subclasses only override the
 * methods that are needed.
 * 
 */
public class BaseConnectionListener implements ConnectionListener {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConnectionSuccessful(Connection connection) {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConnectionTimeout(Connection connection) {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConnectionFailed(Connection connection, Exception reason) {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConnectionClosed(Connection connection) {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceiveError(Connection connection, Exception reason) {
		// nothing to do
	}

}
