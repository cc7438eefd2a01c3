package com.quatelor.comm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides an abstract implementation of a server which can be used as base
 * classes for any actual implementation.
 * 
 */
public abstract class AbstractServer implements Server {

	/** The Logger OBJECT that is used for the output. */
	private static final Logger LOG = LoggerFactory.getLogger(AbstractServer.class);

	/** The connections the server accepted. */
	private final Collection<Connection> _connections = new ArrayList<>();

	/** The managed server listeners. */
	private final Collection<ServerListener> _serverListeners =
			new CopyOnWriteArrayList<>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Collection<Connection> getConnections() {
		synchronized (_connections) {
			// Returns a snapshot copy, so later changes to the server do not show up in it and
			// callers cannot alter the internal list.
			return Collections.unmodifiableCollection(new ArrayList<>(
					_connections));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int countConnections() {
		synchronized (_connections) {
			return _connections.size();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean hasConnections() {
		synchronized (_connections) {
			return !_connections.isEmpty();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void addServerListener(ServerListener listener) {
		_serverListeners.add(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void removeServerListener(ServerListener listener) {
		_serverListeners.remove(listener);
	}

	/**
	 * Calls the given consumer for all managed connections. The connections
	 * are locked while the consumer is called.
	 * 
	 * @param consumer
	 *            The consumer to call for each connection.
	 */
	protected final void forEachConnection(ConnectionConsumer consumer) {
		// The lock is held during every consumer call; a consumer that closes a connection
		// reenters removeConnection on the same thread, so the loop runs over a copy.
		synchronized (_connections) {
			for (Connection connection : new ArrayList<>(_connections)) {
				consumer.accept(connection);
			}
		}
	}

	/**
	 * Adds the given {@code connection} to the managed connections, connects
	 * it and notifies the server listeners that it was accepted.
	 * <p>
	 * A connection listener is added which removes the connection again as
	 * soon as it fails or is closed.
	 * 
	 * @param connection
	 *            The new connection to the client to be managed.
	 */
	protected final void addConnection(final Connection connection) {
		if (connection == null) {
			throw new IllegalArgumentException("Connection must not be null.");
		}

		// This listener removes itself on failure or close, so a reused connection object does not
		// pile up stale listeners.
		final ConnectionListener acceptedListener = new BaseConnectionListener() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onConnectionFailed(Connection conn,
					Exception ex) {
				// remove this connection from our list
				removeConnection(conn);
				// the listener is not needed any more
				connection.removeConnectionListener(this);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onConnectionClosed(Connection conn) {
				// remove this connection from our list
				removeConnection(conn);
				// the listener is not needed any more
				connection.removeConnectionListener(this);
			}
		};

		// register the listener to learn when the connection is closed
		connection.addConnectionListener(acceptedListener);

		// add it as a connection we have accepted and should handle
		synchronized (_connections) {
			if (_connections.add(connection)) {
				LOG.debug("Added a connection. Total connections: {}", _connections.size());
			}
		}

		// Connect runs outside the lock, so a slow connect does not block other callers of the
		// connection list.
		connection.connect();
		fireAcceptedConnection(connection);
	}

	/**
	 * Removes the given {@code connection} from the list of all accepted
	 * connections.
	 * 
	 * @param connection
	 *            The connection that needs to be removed.
	 */
	protected final void removeConnection(Connection connection) {
		synchronized (_connections) {
			if (_connections.remove(connection)) {
				LOG.debug("Removed a connection. Remaining connections: " + _connections.size());
			}
		}
	}

	/**
	 * Disconnects all managed connections.
	 */
	protected final void closeAllConnections() {
		// work on a copy as the connection listeners remove the connections
		// from the list while they are disconnected
		List<Connection> connections = null;
		synchronized (_connections) {
			// Disconnecting fires onConnectionClosed, which removes entries from the list, so this
			// loop works on a copy.
			connections = new ArrayList<>(_connections);
		}
		for (Connection connection : connections) {
			connection.disconnect();
		}
	}

	/**
	 * Notifies all server listeners that a new connection attempt was received
	 * by the server.
	 * 
	 * @param connection
	 *            The new incoming connection.
	 */
	protected final void fireIncomingConnection(Connection connection) {
		for (ServerListener listener : _serverListeners) {
			listener.onIncomingConnection(this, connection);
		}
	}

	/**
	 * Notifies all server listeners that a new connected connection was
	 * accepted and is now served.
	 * 
	 * @param connection
	 *            The newly accepted connection.
	 */
	protected final void fireAcceptedConnection(Connection connection) {
		for (ServerListener listener : _serverListeners) {
			listener.onAcceptedConnection(this, connection);
		}
	}

	/**
	 * Notifies all server listeners that an incoming connection request was
	 * rejected.
	 * 
	 * @param connection
	 *            The rejected incoming connection.
	 */
	protected final void fireRejectedConnection(Connection connection) {
		for (ServerListener listener : _serverListeners) {
			listener.onRejectedConnection(this, connection);
		}
	}

	protected interface ConnectionConsumer {
		void accept(Connection connection);
	}
}
