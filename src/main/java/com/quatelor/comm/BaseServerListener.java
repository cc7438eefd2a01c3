package com.quatelor.comm;

/**
 * Implements all listener methods empty, so that subclasses only override the
 * methods that are needed.
 * 
 */
public class BaseServerListener implements ServerListener {

	/**
	 * Empty default; override only the events that are needed.
	 */
	@Override
	public void onIncomingConnection(Server server, Connection con) {
		// nothing to do
	}

	@Override
	public void onAcceptedConnection(Server server, Connection con) {
		// nothing to do
	}

	@Override
	public void onRejectedConnection(Server server, Connection con) {
		// nothing to do
	}
}
