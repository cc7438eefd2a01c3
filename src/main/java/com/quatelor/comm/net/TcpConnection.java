package com.quatelor.comm.net;

import com.quatelor.comm.ConnectionException;
import com.quatelor.comm.codec.DecoderException;
import com.quatelor.comm.codec.EncoderException;
import com.quatelor.comm.codec.bytebuffer.ByteBufferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP implementation of a {@link NetConnection}.
 */
public final class TcpConnection extends NetConnection {
	/**
	 * Null until a connection attempt fails and discards it; connectSocket then creates a fresh
	 * socket, and isConnected treats null as not connected.
	 */
	private Socket _socket = null;
	private int _soTimeout = 2000;
	private int _connectTimeout = 4000;
	private boolean _tcpNoDelay = true;
	private boolean _keepAlive = false;
	private Thread _runner = null;
	/**
	 * Volatile because disconnect() clears it from another thread while the connection thread
	 * reads it in its loop condition.
	 */
	private volatile boolean _threadShouldRun = true;
	private boolean _lingerFlag = false;
	private int _linger = 0;
	private InputStream _inputStream = null;
	private OutputStream _outputStream = null;
	private NetConnectionStatisticsImpl _tcpStats = new NetConnectionStatisticsImpl();

	private static final Logger LOG = LoggerFactory.getLogger(TcpConnection.class);

	/**
	 * Instantiates a new TCP connection.
	 * 
	 * @param remoteAddress
	 *            the remote address which to connect to. This cannot be changed after creating this instance and must
	 *            therefore be specified ahead of time.
	 */
	public TcpConnection(InetSocketAddress remoteAddress) {
		// A new unconnected socket leaves the streams null, so isAbleToSend and isAbleToReceive
		// stay false until connectSocket succeeds.
		this(new Socket());
		_remoteAddress = remoteAddress;
	}

	/**
	 * Instantiates a new TCP connection.
	 * 
	 * @param remoteAddress
	 *            the remote address which to connect to. This cannot be changed after creating this instance and must
	 *            therefore be specified ahead of time.
	 * @param localAddress
	 *            local endpoint specification. This endpoint will be bound to the underlying {@link Socket} before
	 *            connecting to the remote address.
	 */
	public TcpConnection(InetSocketAddress remoteAddress, InetSocketAddress localAddress) {
		this(new Socket());
		_remoteAddress = remoteAddress;
		_localAddress = localAddress;
	}

	/**
	 * Instantiates a new TCP connection which will use an existing socket.
	 * 
	 * @param socket
	 *            the existing socket object. The socket can actually be a socket which was obtained via server accept
	 *            call.
	 * 
	 * @throws IllegalArgumentException
	 *             if the given socket object is <code>null</code> or the streams of the connected socket cannot be
	 *             obtained.
	 */
	public TcpConnection(Socket socket) {
		if (socket == null) {
			throw new IllegalArgumentException("socket cannot be null");
		}

		_socket = socket;
		try {
			// An accepted socket is already connected, so addresses and streams are taken over
			// here; an unconnected socket gets them later in connectSocket.
			if (_socket.isConnected()) {
				// set all state variables
				_remoteAddress = new InetSocketAddress(_socket.getInetAddress(), _socket.getPort());
				_localAddress = new InetSocketAddress(_socket.getLocalAddress(), _socket.getLocalPort());
				_inputStream = _socket.getInputStream();
				_outputStream = _socket.getOutputStream();
			}
		} catch (IOException ioError) {
			throw new IllegalArgumentException("Given socket cannot be connected", ioError);
		}
	}

	@Override
	public synchronized void send(Object msg) throws ConnectionException {
		checkSend(msg);

		// Now encode
		try {
			ByteBuffer byteBuffer = ByteBuffer.wrap(_outputBuffer);
			long timeA = System.nanoTime();
			getEncoder().encode(msg, byteBuffer);
			long timeB = System.nanoTime();
			// An encoder that writes nothing sends nothing and records no statistics, yet this
			// does not count as a lost message.
			if (byteBuffer.position() > 0) {
				_outputStream.write(byteBuffer.array(), 0, byteBuffer.position());
				_outputStream.flush();
				_tcpStats.addEncodeInfo(byteBuffer.position());
				_tcpStats.addEncodingTime(timeB - timeA);
			}
		} catch (EncoderException encoderException) {
			_tcpStats.addEncodingFailures(1);
			_tcpStats.addLostMessagesOut(1);
			throw encoderException;
		} catch (SocketException sockEx) {
			// A SocketException means the socket is unusable, so it is closed here; the receive
			// thread then sees isConnected() false and may reconnect.
			_tcpStats.addLostMessagesOut(1);
			disconnectSocket();
			throw new ConnectionException("Failed to send message", sockEx);
		} catch (Exception ex) {
			_tcpStats.addLostMessagesOut(1);
			throw new ConnectionException("Failed to send message", ex);
		}

	}

	/**
	 * Each rejected message is counted as lost before the exception, so the statistics include
	 * sends that never reach the encoder.
	 */
	private void checkSend(Object msg) throws ConnectionException {
		// Perform check
		if (msg == null) {
			_tcpStats.addLostMessagesOut(1);
			throw new IllegalArgumentException("The message object cannot be null");
		}
		if (!hasEncoder()) {
			_tcpStats.addLostMessagesOut(1);
			throw new IllegalStateException("No message encoder set");
		}
		if (!isAbleToSend()) {
			_tcpStats.addLostMessagesOut(1);
			throw new ConnectionException("Unable to send");
		}
	}

	@Override
	public synchronized void connect() {
		// return if the connection thread is already running
		if (_runner != null && _runner.isAlive()) {
			return;
		}

		LOG.trace("Starting new thread");
		_threadShouldRun = true;
		_runner = new Thread(new Runnable() {
			@Override
			public void run() {
				connectionThread();
			}
		}, "TcpConn");
		_runner.start();
	}

	@Override
	public synchronized void disconnect() {
		// let base class do its work
		super.disconnect();

		// The flag is cleared before the socket is closed, so the SocketException this causes in
		// the blocked read is not reported as a failure.
		_threadShouldRun = false;
		disconnectSocket();
		if (_runner != null) {
			// Wakes the thread if it is sleeping in the back-off while the receiver cannot accept
			// data.
			_runner.interrupt();
		}
	}

	private synchronized void connectSocket() {
		if (isConnected()) {
			return;
		}
		// A closed socket cannot be reconnected, so a new one is created for each reconnect.
		if (_socket == null || _socket.isClosed()) {
			_socket = new Socket();
		}
		boolean destroySocket = false;
		try {
			setSocketOptions(_socket);
			// A socket cannot be bound twice, so binding is skipped when the socket is already
			// bound.
			if (_localAddress != null && !_socket.isBound()) {
				try {
					_socket.bind(_localAddress);
				} catch (BindException ex) {
					throw new IOException("Could not bind to " + _localAddress, ex);
				}
			}
			_socket.connect(_remoteAddress, _connectTimeout);
			_inputStream = _socket.getInputStream();
			_outputStream = _socket.getOutputStream();
			fireConnectionSuccessful();
		} catch (IOException e) {
			destroySocket = true;
			fireConnectionFailed(e);
		}
		// On failure the socket is closed and set to null, so the next attempt starts with a new
		// socket.
		if (destroySocket) {
			try {
				_socket.close();
			} catch (IOException e) {
				LOG.error("Could not close socket!", e);
			} finally {
				_socket = null;
			}
		}
	}

	private void setSocketOptions(Socket socket) throws SocketException {
		socket.setTcpNoDelay(_tcpNoDelay);
		socket.setSoTimeout(_soTimeout);
		// The kernel buffers are sized to the application buffers, so one read can fill
		// _inputBuffer.
		socket.setReceiveBufferSize(_inputBuffer.length);
		socket.setSendBufferSize(_outputBuffer.length);
		socket.setKeepAlive(_keepAlive);
		socket.setSoLinger(_lingerFlag, _linger);
		socket.setReuseAddress(true);
	}

	private synchronized void disconnectSocket() {
		// Only an open, connected socket is closed, so fireConnectionClosed is raised at most once
		// per connection.
		if (_socket == null || !_socket.isConnected() || _socket.isClosed()) {
			return;
		}
		try {
			_socket.close();
			fireConnectionClosed();
		} catch (IOException ioException) {
			LOG.warn("Exception when trying to close the TCP socket", ioException);
		}
	}

	/**
	 * Connection thread.
	 */
	private void connectionThread() {
		// Bytes from readOffset to writeOffset have been received but not yet decoded, such as a
		// partial message carried into the next read.
		int readOffset = 0;
		int writeOffset = 0;
		// once more than 20% of the buffer is used, unread data is moved to the buffer start
		int writeOffsetLimit = (int) (_inputBuffer.length * 0.2);

		// An accepted socket is already connected, so this only connects client-side connections.
		if (!isConnected()) {
			connectSocket();
		}

		while (_threadShouldRun) {
			// check if connection is lost
			if (!isConnected()) {
				if (getAutoReconnectStrategy().isReconnectAllowed()) {
					tryAutoReconnect();
				} else {
					_threadShouldRun = false;
					break;
				}
			}
			// if listener can return false in isAbleToReceive() the thread has
			// to sleep
			if (!isAbleToReceive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					_threadShouldRun = false;
					Thread.currentThread().interrupt();
				}
				continue;
			}

			// receive data from remote side
			int length = -1;
			try {
				// With a full buffer the length is 0, and read returns 0, which stops the thread
				// in the final else branch.
				length = _inputStream.read(_inputBuffer, writeOffset, _inputBuffer.length - writeOffset);
			} catch (SocketTimeoutException socketTimeoutException) {
				// Each timeout is reported and the loop continues, so the soTimeout only sets how
				// often the stop flag and listener state are rechecked.
				fireConnectionTimedOut();
				continue;
			} catch (SocketException socketException) {
				if (_threadShouldRun) {
					// only report a failure if the disconnect was not requested
					fireConnectionFailed(socketException);
					disconnectSocket();
				}
				continue;
			} catch (IOException ioError) {
				fireReceiveError(ioError);
				continue;
			}

			if (length > 0) {
				// The slice covers the old unread bytes plus the new ones, so a message split over
				// two reads is decoded as a whole.
				ByteBuffer byteBuffer = ByteBufferUtils.slice(ByteBuffer.wrap(_inputBuffer), readOffset, writeOffset + length);
				List<Object> messages = decodeMessages(byteBuffer);
				int lostMessages = dispatchMessages(messages);
				_tcpStats.addLostMessagesIn(lostMessages);
				messages.clear();
				int bytesConsumed = byteBuffer.position();
				readOffset += bytesConsumed;
				writeOffset += length;
				// When everything is consumed, both offsets go back to 0 so the next read again
				// has the whole buffer.
				if (readOffset == writeOffset) {
					readOffset = 0;
					writeOffset = 0;
				}
				if (writeOffset > writeOffsetLimit) {
					int bytesLeftOver = writeOffset - readOffset;
					System.arraycopy(_inputBuffer, readOffset, _inputBuffer, 0, bytesLeftOver);
					readOffset = 0;
					writeOffset = bytesLeftOver;
				}
			} else if (length == -1) {
				// End of stream means the peer closed; the next loop pass sees the connection as
				// lost and reconnects or stops.
				disconnectSocket();
			} else {
				// nothing could be read, just stop the thread
				_threadShouldRun = false;
				break;
			}
		}

		// make sure that the socket is closed
		if (isConnected()) {
			disconnectSocket();
		}

		// The base-class disconnect runs even when the loop ends by itself, such as when
		// reconnecting is not allowed.
		super.disconnect();

		LOG.trace("Thread end");
	}

	private void tryAutoReconnect() {
		disconnectSocket();
		connectSocket();
		// The strategy learns the result so it can decide whether to allow another attempt.
		getAutoReconnectStrategy().onReconnectResult(isConnected());
	}

	private List<Object> decodeMessages(ByteBuffer byteBuffer) {
		List<Object> messages = new ArrayList<>();

		// deserialize all received stuff to messages
		try {
			while (true) {
				int posBeforeDecode = byteBuffer.position();
				long timeA = System.nanoTime();
				// A null result means the buffer holds no complete message; the position is reset
				// so the partial bytes stay unread.
				Object message = getDecoder().decode(byteBuffer);
				long timeB = System.nanoTime();
				if (message == null) {
					byteBuffer.position(posBeforeDecode);
					break;
				}
				messages.add(message);
				// each message adds the bytes it was decoded from
				_tcpStats.addDecodeInfo(byteBuffer.position() - posBeforeDecode);
				_tcpStats.addDecodingTime(timeB - timeA);
			}
		} catch (DecoderException decoderException) {
			_tcpStats.addDecodingFailures(1);
			fireReceiveError(decoderException);
		}

		return messages;
	}

	/**
	 * Enables or disables TCP_NODELAY (disable or enable Nagle's algorithm).
	 * 
	 * @param tcpNoDelay
	 *            the new TCP no delay
	 * @return the tcp connection
	 */
	public TcpConnection setTcpNoDelay(boolean tcpNoDelay) {
		_tcpNoDelay = tcpNoDelay;
		return this; // fluent interface
	}

	/**
	 * Tests if TCP_NODELAY is enabled.
	 * 
	 * @return true, if is tcp no delay
	 */
	public boolean isTcpNoDelay() {
		return _tcpNoDelay;
	}

	/**
	 * Sets the timeout of this TCP instance.
	 * 
	 * @param timeout
	 *            the new timeout
	 * @return the tcp connection
	 */
	public TcpConnection setTimeout(int timeout) {
		_soTimeout = timeout;
		try {
			// Without a socket, after a failed connect, the next one gets the timeout in
			// setSocketOptions.
			if (_socket != null) {
				_socket.setSoTimeout(_soTimeout);
			}
		} catch (SocketException tcpSocketError) {
			throw new IllegalStateException("Failed to set socket timeout", tcpSocketError);
		}
		return this;
	}

	/**
	 * Sets whether or not to maintain the TCP connection through the use of keep-alive packets.
	 * 
	 * @param keepAlive
	 *            the keep alive
	 * @return the tcp connection
	 */
	public TcpConnection keepConnectionAlive(boolean keepAlive) {
		_keepAlive = keepAlive;
		return this;
	}

	/**
	 * Enables/disables <code>SO_LINGER</code> with the specified linger time in seconds. The maximum timeout value is
	 * platform specific.
	 * 
	 * @param enable
	 *            whether or not to enable SO_LINGER. If <code>on</code> is <code>false</code>, the value of timeout is
	 *            ignored.
	 * @param timeout
	 *            the time-out value in seconds, or zero for immediate close.
	 * @return the tcp connection
	 */
	public TcpConnection enableLinger(boolean enable, int timeout) {
		_lingerFlag = enable;
		_linger = timeout;
		return this;
	}

	@Override
	public TcpConnectionStatistics getStatistics() {
		return _tcpStats;
	}

	@Override
	public synchronized boolean isConnected() {
		if (_socket == null) { // cheap check
			return false;
		}

		boolean socketIsOk = _socket.isConnected() && !_socket.isClosed();
		// A shut-down direction makes the connection count as lost only if that direction is used,
		// meaning an encoder or decoder is set.
		boolean outputIsOk = (!hasEncoder() || !_socket.isOutputShutdown());
		boolean inputIsOk = (!hasDecoder() || !_socket.isInputShutdown());

		if (socketIsOk && outputIsOk && inputIsOk) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isAbleToReceive() {
		if (super.isAbleToReceive() && _inputStream != null)
			return true;
		return false;
	}

	@Override
	public boolean isAbleToSend() {
		if (super.isAbleToSend() && _outputStream != null)
			return true;
		return false;
	}

	@Override
	public boolean isConnectionless() {
		return false;
	}

	@Override
	public String toString() {
		return "[TCP: " + getLocalAddress() + " -> " + getRemoteAddress() + "]";
	}
}
