package com.quatelor.comm.net;

import com.quatelor.comm.AbstractThreadedServer;
import com.quatelor.comm.ServerStartupException;
import com.quatelor.comm.codec.Decoder;
import com.quatelor.comm.codec.Encoder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP implementation of a {@link com.quatelor.comm.Server}.
 */
public final class TcpServer extends AbstractThreadedServer {

	private volatile ServerSocket _serverSocket = null;
	private InetSocketAddress _serverSocketAddress = null;
	private final TcpConnectionHandler _tcpHandler;
	/**
	 * accept() times out after this many milliseconds, so the server thread checks for a stop
	 * request at least this often.
	 */
	private int _soTimeoutInMSecs = 2000;
	
	private static final Logger LOG = LoggerFactory.getLogger(TcpServer.class);

	/**
	 * Listen on the specified port.
	 * 
	 * @param port
	 *            the port
	 * @param enc
	 *            the encoder
	 * @param dec
	 *            the decoder
	 */
	public TcpServer(int port, Encoder<Object, ByteBuffer> enc, Decoder<ByteBuffer, Object> dec) {
		this(new InetSocketAddress(port), enc, dec);
	}

	/**
	 * Listen on the specified network address.
	 * 
	 * @param serverAddress
	 *            the servers network address
	 * @param enc
	 *            the encoder
	 * @param dec
	 *            the decoder
	 */
	public TcpServer(InetSocketAddress serverAddress, Encoder<Object, ByteBuffer> enc, Decoder<ByteBuffer, Object> dec) {
		// Validate params
		if (serverAddress == null) {
			throw new IllegalArgumentException("Server address cannot be null");
		}
		// One of them may be null, for a server that only sends or only receives.
		if (enc == null && dec == null) {
			throw new IllegalArgumentException("Encoder and decoder cannot both be null.");
		}

		// Setup member variables
		_serverSocketAddress = serverAddress;

		// Create connection handler
		_tcpHandler = new TcpConnectionHandler(new TcpConnectionConfigurator(enc, dec));
	}

	/**
	 * Listen on the specified port.
	 * 
	 * @param port
	 *            the port
	 * @param handler
	 *            a {@link TcpConnectionHandler} which shall handle the connections of this server
	 * 
	 */
	public TcpServer(int port, TcpConnectionHandler handler) {
		this(new InetSocketAddress(port), handler);
	}

	/**
	 * Listen on the specified network address.
	 * 
	 * @param serverAddress
	 *            the server address
	 * @param handler
	 *            a {@link TcpConnectionHandler} which shall handle the connections of this server
	 */
	public TcpServer(InetSocketAddress serverAddress, TcpConnectionHandler handler) {
		if (serverAddress == null || handler == null) {
			throw new IllegalArgumentException("Arguments cannot be null");
		}

		// Setup member variables
		_serverSocketAddress = serverAddress;

		// Use the given connection handler
		_tcpHandler = handler;
	}

	public TcpConnectionHandler getTcpConnHandler() {
		return _tcpHandler;
	}

	@Override
	public void start() {
		if (isRunning()) {
			return;
		}

		// The socket may remain from an earlier start; stop() sets it to null, so a restart binds
		// again.
		if (_serverSocket == null) {
			try {
				createAndSetupSocket(_serverSocketAddress);
			} catch (IOException e) {
				throw new ServerStartupException("Failed to start TCP Server at " + getAddress() + ":" + getPort(), e);
			}
		}

		super.start();
	}

	private void createAndSetupSocket(InetSocketAddress socketAddress) throws IOException {
		try {
			if (_serverSocket == null) {
				_serverSocket = new ServerSocket();
				// Reuse must be set before bind, so a restart can bind the port while old
				// connections are still in TIME_WAIT.
				_serverSocket.setReuseAddress(true);
			}
			if (!_serverSocket.isBound()) {
				LOG.debug("Binding TCP ServerSocket to {}:{}", socketAddress.getHostName(), socketAddress.getPort());
				_serverSocket.bind(socketAddress);
			}
			_serverSocket.setSoTimeout(_soTimeoutInMSecs);
		} catch (IOException ioException) {
			LOG.error("TCP ServerSocket bind failed!", ioException);

			// Close server socket
			closeServerSocket();
			throw ioException;
		}
	}

	@Override
	protected void serverThread() {
		while (!isStopRequested()) {
			try {
				// Accept new connections
				Socket socket = _serverSocket.accept();
				// A socket accepted during a stop request is closed at once, not handed on as a
				// connection.
				if (!isStopRequested()) {
					TcpConnection connection = _tcpHandler.handleConnection(this, socket);
					if (connection == null) {
						// connections was denied by connection handler; the listeners learn its
						// peer, then the socket is closed
						fireRejectedConnection(_tcpHandler.createConnection(this, socket));
						closeSocket(socket);
					} else {
						// We got a new connection
						fireIncomingConnection(connection);
						addConnection(connection);
					}
				} else {
					// Stop of server requested, close accepted socket and exit the while loop
					closeSocket(socket);
					break;
				}
			} catch (SocketTimeoutException ste) {
				// accept timed out, check the stop request again
			} catch (SocketException e) {
				// Closing the server socket in stop() makes accept throw, which is expected and
				// not logged.
				if (!isStopRequested()) {
					LOG.debug("SocketException", e);
				}
			} catch (Exception ex) {
				LOG.debug("Exception", ex);
			}
		}

		// we can only reach this code if server has been stopped -> close server (listening) socket
		closeServerSocket();
		LOG.info("TCP server stopped ...");
	}

	private void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {

			}
		}
	}

	private void closeServerSocket() {
		if (_serverSocket != null) {
			try {
				_serverSocket.close();
			} catch (IOException ignored) {

			} finally {
				_serverSocket = null;
			}
		}
	}

	@Override
	public void stop() {
		// Closing first ends a blocked accept at once instead of waiting for the timeout.
		closeServerSocket();
		super.stop();
	}

	public InetAddress getAddress() {
		return _serverSocketAddress.getAddress();
	}

	public int getPort() {
		return _serverSocketAddress.getPort();
	}
}
