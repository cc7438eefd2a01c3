package com.quatelor.comm.net;

import com.quatelor.comm.ConnectionException;
import com.quatelor.comm.codec.DecoderException;
import com.quatelor.comm.codec.EncoderException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link com.quatelor.comm.Connection} interface for the UDP/IP protocol.
 * <p />
 *  
 * The UDP connection can be acquired from a {@link UdpServer} or it can be instantiated as a 
 * basic client connection if you use one of the constructors below. Calling the {@link #connect()}
 * method will initiate the thread that monitors UDP socket communication.
 * <p />
 *      
 * UDP connections can accept (and send) UDP datagrams only to and from a specific origin 
 * address and port. This of course means that they can receive packets only after
 * #connect() has been called.    
 */
public final class UdpConnection extends NetConnection {

    /**
     * Exception message indicating failure to send a UDP datagram packet.
     */
    private static final String FAILED_MSG = "Failed to send message";
    
    // reference to the UDP server, if this connection was created by one
    private UdpServer _server = null;
    
    // the UDP socket
    private DatagramSocket _socket = null;
    
    // socket timeout
    private int _timeout = 0;
    
    // UDP statistics
    private final NetConnectionStatisticsImpl _udpStats = new NetConnectionStatisticsImpl();

    // the thread listening for UDP packets from the given host
    private Thread _runner = null;

    // flag keeping the receive thread alive
    private volatile boolean _threadShouldRun = true;

    // set to true when attempting to connect
    private volatile boolean _connectRequested = false;

    // set to true when disconnect is initiated by caller
    private boolean _pauseAutoReconnect = false;

    // used in tracing
    private String _idString = "[UDP]";
    
    // the UDP Receiver thread counter for naming threads
    private static AtomicInteger _threadCounter = new AtomicInteger(0);
    
    // logger
    private static final Logger LOG = LoggerFactory.getLogger(UdpConnection.class);
    
    /**
     * Construct an UDP connection with the specified remote host, which will be contacted on the given port.
     * 
     * @param address the remote host address
     * @param port the remote host port
     */
    public UdpConnection(InetAddress address, int port) {
        // Port 0 in the local address lets the OS pick a free port when the socket is created in
        // connectSocket().
        _remoteAddress = new InetSocketAddress(address, port);
        _localAddress = new InetSocketAddress(0);
        setIdString();
    }
    
    /**
     * Construct an UDP connection with the remote address {@code remoteAddress} and an OS assigned local IP port.
     *
     * @param remoteAddress
     */
    public UdpConnection(InetSocketAddress remoteAddress) {
        _remoteAddress = remoteAddress;
        _localAddress = new InetSocketAddress(0);
        setIdString();
    }

    /**
     * Construct an UDP connection with the remote address {@code remoteAddress} and a local address {@code localAddress}.
     *
     * @param remoteAddress
     * @param localAddress
     */
    public UdpConnection(InetSocketAddress remoteAddress, InetSocketAddress localAddress) {
        _remoteAddress = remoteAddress;
        _localAddress = localAddress;
        setIdString();
    }
    
    /**
     * Construct an UDP connection with the remote address {@code remoteAddress} that shares the socket
     * of the given server; the local address is the one of the server's socket.
     *
     * @param server
     * @param remoteAddress
     */
    public UdpConnection(UdpServer server, InetSocketAddress remoteAddress) {
        if(server == null) {
            throw new IllegalArgumentException("server is null");
        }
        _server = server;
        // The server's socket is shared, not owned: disconnectSocket() never closes it, and
        // receiving is done by the server thread.
        _socket = server.getSocket();
        _remoteAddress = remoteAddress;
        // The local address is taken from the server's socket, so it must already exist; a server
        // not yet started leaves it null and this line throws.
        _localAddress = new InetSocketAddress(_socket.getLocalAddress(), _socket.getLocalPort());
        setIdString();
    }
    
    /**
     * Set a socket timeout in milliseconds.
     *
     * @param timeout
     * @return this connection
     */
    public UdpConnection setTimeout(int timeout) {
        _timeout = timeout;
        if (_socket != null) {
            try {
                _socket.setSoTimeout(_timeout);
            } catch (SocketException ex) {
                throw new IllegalStateException("Failed to set socket timeout", ex);
            }
        }
        return this;
    }

    /**
     * Handles a pending connect request from the receiver thread.
     */
    private void onConnectRequested() {
        // The flag is cleared before connecting so that a connect() call made during
        // connectSocket() is seen on the next loop pass.
        _connectRequested = false;
        // An explicit connect lifts the pause set by disconnect(), so auto reconnect works again
        // afterwards.
        _pauseAutoReconnect = false;
        if (! isConnected()) {
            connectSocket();
        }
    }

    /**
     * The thread doing the actual receiving of UDP datagrams and message processing
     * 
     */
    private final Runnable _connectionThread = new Runnable() {
        @Override
        public void run() {
            LOG.trace(_idString + " Starting thread");
            
            // One packet object is reused for every receive; its length shrinks to each datagram's
            // size, so a later, longer datagram may be cut to that length.
            DatagramPacket receivingPacket = new DatagramPacket(_inputBuffer, _inputBuffer.length);

            while (_threadShouldRun) {
                if (_connectRequested) {
                    onConnectRequested();
                }
                handleAutoReconnect();
                // Connections made by a server never read the shared socket; the server thread
                // hands packets in through handlePacket().
                if (! isAbleToReceive() || _server != null) {
                    /* nothing to receive here; sleep so as not to spin */
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt comes from disconnect(), so it ends the loop instead of
                        // being swallowed.
                        _threadShouldRun = false;
                    }
                    continue;
                }

                try {
                    // With a timeout set, this returns each period by throwing
                    // SocketTimeoutException, which is reported as a timeout and the loop goes on.
                    receivePacket(receivingPacket);
                    handlePacket(receivingPacket);
                } catch (SocketTimeoutException ex) {
                    // no data
                    fireConnectionTimedOut();
                } catch (SocketException ex) {
                    // A SocketException during shutdown is the expected result of closing the
                    // socket, so it is only reported while the thread should still run.
                    if (_threadShouldRun) {
                        fireReceiveError(ex);
                    }
                    break;
                } catch (IOException ioError) {
                    /*
                     * Other kinds of I/O errors may have taken the connection
                     * down to a potentially unrecoverable state, terminate main
                     * loop either way
                     */
                    fireReceiveError(ioError);
                    break;
                }
            }
            
            // Reached after a break on an I/O error, so the socket is closed and the connection
            // reported as closed.
            if (isConnected()) {
                /*
                 * If the connection is still open at this point, close it.
                 */
                disconnect();
            }
            LOG.trace(_idString + " thread terminated");
        }

    };

    /**
     * Reconnects the socket if allowed by the auto reconnect strategy.
     */
    private void handleAutoReconnect() {
        // Set by disconnect(), so a caller's disconnect is not undone by the reconnect strategy.
        if (! _pauseAutoReconnect) {
            if (! isConnected()) {
                if (getAutoReconnectStrategy().isReconnectAllowed()) {
                    connectSocket();
                    // The result is read back from the socket state because connectSocket()
                    // reports failures only through events.
                    getAutoReconnectStrategy().onReconnectResult(isConnected());
                }
            }
        }
    }

    /**
     * @param receivingPacket
     * @throws IOException
     */
    private void receivePacket(DatagramPacket receivingPacket) throws IOException {
        // read once, as disconnect() clears the field from another thread
        DatagramSocket socket = _socket;
        if (socket == null) {
            throw new SocketException("Socket closed");
        }
        do {
            // Blocks until a datagram arrives or the socket timeout expires; with a timeout of 0
            // it waits forever.
            socket.receive(receivingPacket);
        } while (_server == null && // without a server, drop packets from other addresses than the remote address 
                 !receivingPacket.getSocketAddress().equals(_remoteAddress)); 
    }

    /**
     * @param arrivedPacket
     */
    void handlePacket(DatagramPacket arrivedPacket) {
        
        /*
         * decode one message from the datagram
         */
        ByteBuffer localReceivingBuffer = 
            ByteBuffer.wrap(arrivedPacket.getData(), 0, arrivedPacket.getLength());
        List<Object> messageList = new ArrayList<Object>();

        try {
            long timeA = System.nanoTime();
            // Only one message is decoded per datagram; bytes left after it are dropped, and a
            // null result drops the whole datagram without counting a failure.
            Object message = getDecoder().decode(localReceivingBuffer);
            long timeB = System.nanoTime();
            /*
             * if no message is returned there was not enough data to build
             * full message
             */
            if (message == null) {
                return;
            }
            messageList.add(message);
            _udpStats.addDecodeInfo(arrivedPacket.getLength());
            _udpStats.addDecodingTime(timeB - timeA);                       
        } catch (DecoderException decoderException) {
            _udpStats.addDecodingFailures(1);
            fireReceiveError(decoderException);
        }
        
        if (!messageList.isEmpty()) {
            /*
             * architecture allows for dispatching multiple messages at once
             * should there be a need
             */
            int lostMessages = dispatchMessages(messageList);
            // Messages the dispatcher could not deliver are counted as lost incoming messages.
            _udpStats.addLostMessagesIn(lostMessages);
            messageList.clear();
        }
    }
    
    @Override
    public synchronized void send(Object msg)
            throws ConnectionException {

        // Each rejected call is counted as a lost outgoing message before the exception is thrown.
        checkSend(msg);

        ByteBuffer dataBuffer;
        int numBytesToSend = 0;
        DatagramPacket sendPacket = null;
        
        //prepare data and build packet
        try {
           
            // The whole output buffer is offered to the encoder, so a message larger than it fails
            // in encode().
            dataBuffer = ByteBuffer.wrap(_outputBuffer);
            
            long timeA = System.nanoTime();
            getEncoder().encode(msg, dataBuffer);
            long timeB = System.nanoTime();
            
            // After encoding, the position equals the number of bytes written, e.g. 24 after a
            // 24-byte message.
            numBytesToSend = dataBuffer.position();
            
            /*
             * Record the number of encoded bytes and the encoding time,
             * then build the UDP datagram
             */
            _udpStats.addEncodeInfo(numBytesToSend);
            _udpStats.addEncodingTime(timeB - timeA);                

            sendPacket = new DatagramPacket(_outputBuffer, numBytesToSend,
                    _remoteAddress.getAddress(), _remoteAddress.getPort());
            
        } catch (EncoderException encoderException) {
            
            _udpStats.addEncodingFailures(1);
            
            // Encoding failures are rethrown as they are and are not counted as lost messages.
            throw encoderException;
            
        }

        // send, counting failures as lost messages
        try {
            // Runs under the method's lock, so concurrent senders never share _outputBuffer.
            _socket.send(sendPacket);
        } catch (PortUnreachableException destinationUnreachableException) {
            _udpStats.addLostMessagesOut(1);
            
            throw new ConnectionException(FAILED_MSG, destinationUnreachableException);
        } catch (SocketException socketException) {
            _udpStats.addLostMessagesOut(1);
            
            throw new ConnectionException(FAILED_MSG, socketException);
        } catch (IOException ioSendingError) {
            _udpStats.addLostMessagesOut(1);
            
            throw new ConnectionException(FAILED_MSG, ioSendingError);
        }
    }

    /**
     * @param msg
     * @throws ConnectionException
     */
    private void checkSend(Object msg) throws ConnectionException {
        if (msg == null) {
            _udpStats.addLostMessagesOut(1);
            throw new IllegalArgumentException("The message object cannot be null");
        }
        
        if (!hasEncoder()) {
            _udpStats.addLostMessagesOut(1);
            throw new IllegalStateException("No message encoder set");
        }
        
        if (!isAbleToSend()) {
            _udpStats.addLostMessagesOut(1);
            throw new ConnectionException("Unable to send");
        }
    }
    
    @Override
    public synchronized void connect() {
        // The receiver thread picks up this flag and does the actual socket setup, so connect()
        // returns before the socket exists.
        _connectRequested = true;
        // A thread still ending after disconnect() would drop the request, so it is waited for;
        // wait() frees this lock for it.
        while (_runner != null && _runner.isAlive() && !_threadShouldRun && _runner != Thread.currentThread()) {
            try {
                wait(10);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Server connections start no thread; a running thread is reused rather than started
        // twice.
        if (_server==null && (_runner == null || !_runner.isAlive())) {
            // start the receiver thread if it is not running yet
            _threadShouldRun = true;
            _runner = new Thread(_connectionThread, "UdpReceiver " + _threadCounter.getAndIncrement());
            _runner.start();
        }
    }
    
    /**
     * Sets up a socket bound to the local address. If a server exists,
     * the socket used by the server is used instead.
     * 
     * @return <code>true<code> if a connection was established, <code>false</code> if not
     */
    private boolean connectSocket() {
        if (isConnected()) {
            return true;
        }
        
        if (_socket == null) {
            try {
                if (_server != null) {
                    _socket = _server.getSocket();
                 } else {
                    // The socket is bound here, so isConnected() holds from now until it is
                    // closed.
                    _socket = new DatagramSocket(_localAddress.getPort(), _localAddress.getAddress());
                    // The bound address replaces the requested one, so port 0 becomes the port the
                    // OS chose and the trace id shows it.
                    _localAddress = new InetSocketAddress(_socket.getLocalAddress(), _socket.getLocalPort());
                    setIdString();
                 }
             } catch (SocketException socketException) {
                 fireConnectionFailed(socketException);
                 return false;
             }
        }
        
        try {
            // The timeout is applied again because setTimeout() may have been called while no
            // socket existed.
            _socket.setSoTimeout(_timeout);
            fireConnectionSuccessful();
            return true;
        } catch (SocketException socketException) {
            return false;
        }
    }

    @Override
    public synchronized void disconnect() {
        // The pause and stop flags are set before interrupting, so the receiver thread does not
        // reconnect on its way out.
        super.disconnect();
        _pauseAutoReconnect = true;
        _threadShouldRun = false;
        if (_runner != null) {
            _runner.interrupt();
        }
        disconnectSocket();
    }

    /**
     * Closes the socket unless it belongs to the server.
     */
    private void disconnectSocket() {
        if (_socket != null) {
            
            // Only the connection is reported closed; closing the socket here would end every
            // other connection of the server.
            if (_server != null) {
                fireConnectionClosed();
                // the socket is owned by the server
                return;
            }
            
            // The socket is never connected by this class, so the closed event normally comes only
            // from the server branch.
            if (_socket.isConnected()) {
                _socket.disconnect();
            	fireConnectionClosed();
            }
            _socket.close();
        }

        // A null socket makes the next connectSocket() create a fresh one.
        _socket = null;
    }
    
    @Override
    public UdpConnectionStatistics getStatistics() {
        return _udpStats;
    }
    
    /**
     * Binds this connection object to a local IP port.
     * 
     * @param portNumber
     *            a number between 0 and 65535
     */
    public void bindToPort(int portNumber) {
        if (portNumber < 0 || portNumber > 65535) {
            throw new IllegalArgumentException("Port number is out of range");
        }
        
        if (_socket == null) {
            // before connect() the port is kept for the socket that connectSocket() binds
            _localAddress = new InetSocketAddress(_localAddress.getAddress(), portNumber);
            setIdString();
            return;
        }
        try {
            if (portNumber == 0) {
               // A null address binds to an OS-chosen port; a socket that is already bound cannot
               // be bound here.
               _socket.bind(null);
            } else {
               _socket.bind(new InetSocketAddress(portNumber));
            }
        } catch (SocketException socketException) {
            throw new IllegalStateException("Failed to bind to the given port", socketException);
        }
    }

	boolean acceptsFrom(InetAddress address, int port) {
		// Packets match only when both address and port are equal; a new source port from the same
		// host yields a new connection.
		if(_remoteAddress.getAddress().equals(address) && _remoteAddress.getPort() == port) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isConnected() {
		// Being bound, not connected, is the test, since the datagram socket is never connected to
		// the remote end.
		if(_socket == null || _socket.isClosed() || !_socket.isBound()) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public boolean isConnectionless() {
	    return true;
	}

    /**
     * Builds the identifier used in tracing and {@link #toString()}.
     */
    private void setIdString() {
        // Needs the remote address to be set, so the constructors call it last.
        _idString = 
            "[UDP: " + getLocalAddress().getPort() + " -> " + 
            getRemoteAddress().getAddress().getHostAddress() + ":" + getRemoteAddress().getPort() + "]";
    }

    @Override
    public String toString() {
        return _idString;
    }
}
