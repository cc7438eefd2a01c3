package com.quatelor.comm.net;

import com.quatelor.comm.ReconnectStrategies;
import com.quatelor.comm.ReconnectStrategy;

import java.net.Socket;

/**
 * Concrete implementation of an {@link NetConnectionHandler} for TCP connections. This is the default type to be used
 * with a {@link TcpServer}.
 */
public class TcpConnectionHandler extends NetConnectionHandler<TcpServer, TcpConnection, Socket> {
	/**
	 * Accepted connections are never reconnected, because the remote side started them and only it
	 * can open them again.
	 */
	private static ReconnectStrategy DEFAULT_SERVER_RECONNECT_STRATEGY = ReconnectStrategies.neverReconnect();

	/**
	 * Instantiates a new TCP connection handler with an unlimited amount of connections.
	 * 
	 * @param configurator
	 *            the configurator to configure those connections being created using {@link #createConnection(TcpServer, Socket)}.
	 */
	public TcpConnectionHandler(TcpConnectionConfigurator configurator) {
		super(configurator);
	}

	/**
	 * Instantiates a new TCP connection handler limiting the number of connections.
	 * 
	 * @param configurator
	 *            the configurator to configure those connections being created using {@link #createConnection(TcpServer, Socket)}.
	 * @param maxConnections
	 *            the maximum number of connections which can be handled simultaneously.
	 * @see NetConnectionHandler#NetConnectionHandler(NetConnectionConfigurator, int)
	 */
	public TcpConnectionHandler(TcpConnectionConfigurator configurator, int maxConnections) {
		super(configurator, maxConnections);
	}

	@Override
	protected final TcpConnection createConnection(TcpServer server, Socket socket) {
		// The socket comes from accept and is already connected, so the connection takes its
		// addresses and streams straight away.
		TcpConnection conn = new TcpConnection(socket);
		conn.setAutoReconnectStrategy(DEFAULT_SERVER_RECONNECT_STRATEGY);
		return conn;
	}

}
