package com.quatelor.comm.net;

import com.quatelor.comm.AbstractServer;
import com.quatelor.comm.AbstractThreadedServer;
import com.quatelor.comm.Connection;
import com.quatelor.comm.ServerStartupException;
import com.quatelor.comm.codec.Decoder;
import com.quatelor.comm.codec.Encoder;
import com.quatelor.util.ThreadUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server implementation for UDP connections.
 */
public final class UdpServer extends AbstractThreadedServer {

    private static final Logger LOG = LoggerFactory.getLogger(UdpServer.class);

    /**
     * Delay before rebinding after a socket error, so a failing bind is not retried in a tight
     * loop.
     */
    private static final long RECONNECT_SOCKET_WAIT = 5 * 1000; // five seconds

    private int _receiveBufferSize = 512;

    /**
     * Periodic timeouts let the server loop check isStopRequested() while no traffic arrives.
     */
    private int _soTimeoutInMSecs = 2000;

    private DatagramSocket _socket = null;

    private InetSocketAddress _serverSocketAddress = null;

    private final UdpConnectionHandler _udpHandler;
    
    private final ConnectionConsumerImpl _connConsumer = new ConnectionConsumerImpl(); 

    /**
     * Initialize a UDP Server on the given port. 
     * 
     * @param port
     *            the port number to listen on
     * @param enc
     *            an {@link Encoder} for encoding messages.
     * @param dec
     *            a {@link Decoder} for decoding bytes to messages.
     */
    public UdpServer(int port, Encoder<Object, ByteBuffer> enc, Decoder<ByteBuffer, Object> dec) {
        this(new InetSocketAddress(port), enc, dec);
    }

    /**
     * Initialize a UDP Server on the given address. 
     * 
     * @param serverAddress
     *            the address to listen on
     * @param enc
     *            an {@link Encoder} for encoding messages.
     * @param dec
     *            a {@link Decoder} for decoding bytes to messages.
     */
    public UdpServer(InetSocketAddress serverAddress, Encoder<Object, ByteBuffer> enc, Decoder<ByteBuffer, Object> dec) {
        if (serverAddress == null)
            throw new IllegalArgumentException("Server address cannot be null");
    
        // One of them may be null, for a server that only sends or only receives.
        if(enc == null && dec == null) throw new IllegalArgumentException("Encoder and decoder cannot both be null.");

        _serverSocketAddress = serverAddress;
        _udpHandler = new UdpConnectionHandler(new UdpConnectionConfigurator(enc, dec));
    }

    /**
     * Initialize a UDP Server on the given port. 
     * 
     * @param port
     *            the port number to listen on
     * @param handler an {@link UdpConnectionHandler} for handling connections.
     */
    public UdpServer(int port, UdpConnectionHandler handler) {
        this(new InetSocketAddress(port), handler);
    }

    /**
     * Initialize a UDP Server on the given address. 
     * 
     * @param serverAddress
     *            the address to listen on
     * @param handler
     *            a {@link UdpConnectionHandler} for handling connections.
     */
    public UdpServer(InetSocketAddress serverAddress, UdpConnectionHandler handler) {
        if (serverAddress == null || handler == null)
            throw new IllegalArgumentException("Arguments cannot be null");

        _serverSocketAddress = serverAddress;
        _udpHandler = handler;
    }
    
    public void setReceiveBufferSize(int bufferSize) {
        _receiveBufferSize = bufferSize;
    }

    public int getReceiveBufferSize() {
        return _receiveBufferSize;
    }

    /**
     * Returns the {@link UdpConnectionHandler} object used for the 
     * handling of UDP connections.
     * 
     * @return a {@link UdpConnectionHandler} object.
     */
    public UdpConnectionHandler getUdpConnHandler() {
        return _udpHandler;
    }

    /**
     * Starts a socket bound to the supplied address, and sets its socket
     * timeout.
     * 
     * @param serverSocketAddress
     */
    private void connectSocket(InetSocketAddress serverSocketAddress) throws IOException {
        
        try {
            if(_socket == null) {
                LOG.debug("Binding UDP Server DatagramSocket to {}:{}", 
                        serverSocketAddress.getHostName(), serverSocketAddress.getPort());                
                _socket = new DatagramSocket(serverSocketAddress);
            }
            // A socket created above is already bound; this rebinds one that was created unbound.
            if (!_socket.isBound()) {
                LOG.debug("ReBinding UDP Server DatagramSocket to {}:{}", 
                        serverSocketAddress.getHostName(), serverSocketAddress.getPort());
                _socket.bind(serverSocketAddress);
            }
            _socket.setSoTimeout(_soTimeoutInMSecs);
        } catch (IOException ioException) {
            LOG.error("UDP DatagramSocket bind failed! {}:{}", 
                    serverSocketAddress.getHostName(), serverSocketAddress.getPort(), ioException);
            // A half-set-up socket is closed so that the next attempt starts from a new one.
            closeSocket();
            throw ioException;
        }
    }

    private void closeSocket() {
        if (_socket != null) {
            if (!_socket.isClosed()) {
                _socket.close();
            }
            _socket = null;
        }
    }

    @Override
    public void start() {
            
        // A socket left over from an earlier run is reused without rebinding.
        if (_socket == null) {
            try {
                connectSocket(_serverSocketAddress);
            } catch (IOException e) {
                throw new ServerStartupException("Failed to start UDP Server at " + getAddress(), e);
             }
        }
        
        super.start();
    }

    @Override
    protected void serverThread() {
        LOG.info("Server is running");
        /*
         * UDP Datagram Packet filled by receive()
         */
        DatagramPacket packet = 
            new DatagramPacket(new byte[_receiveBufferSize], _receiveBufferSize);
        while (!isStopRequested()) {
            try {
                // read once, as stop() clears the field from another thread
                DatagramSocket socket = _socket;
                if (socket != null) {
                    socket.receive(packet);
                    handlePacket(packet);
                } else {
                    // This spins without sleeping until the stop request or a rebind sets the
                    // socket again.
                    LOG.error("Socket is null");
                }
            } catch (SocketTimeoutException e) {
                // this is okay!
                continue;
            } catch (SocketException e) {
                // Closing the socket in stop() also ends up here; handleSocketProblem() does
                // nothing once stop is requested.
                handleSocketProblem(e);
                continue;
            } catch (IOException e) {
                handleSocketProblem(e);
                continue;
            }
        }
        closeSocket();
        
        LOG.info("Server stopped ...");        
    }

    /**
     * @param e
     */
    private void handleSocketProblem(Exception e) {
        if (!isStopRequested()) {
            LOG.warn(e.getClass().getSimpleName() + " caught. Attempting to reconnect UDP socket.");
            // Sleeps on the server thread, so no packets are read during the wait.
            ThreadUtil.milliSleep(RECONNECT_SOCKET_WAIT);
            try {
                closeSocket();
                connectSocket(_serverSocketAddress);
                LOG.info("UDP socket reconnected.");
            } catch (IOException ioe) {
                LOG.warn(ioe.getClass().getSimpleName() + " caught while trying to reconnect UDPSocket!");
            }
        }
    }

    /**
     * @param packet
     */
    private void handlePacket(DatagramPacket packet) {
        // The single consumer is reused for every packet, which only works because packets are
        // handled on this one thread.
        _connConsumer.reset(packet);
        
        // does a connection match this IP?
        forEachConnection(_connConsumer);
        
        // Packets arriving while the server is stopping are not turned into new connections.
        if (!_connConsumer.isPacketHandled() && isRunning()) {
            // this is a connection we haven't seen before
            UdpConnection conn = _udpHandler.handleConnection(this, packet);
            if (conn != null) {
                fireIncomingConnection(conn);
                /*
                 * addConnection must be called first to assign unique ID to the connection
                 */
                addConnection(conn);
                /*
                 * handlePacket can use this ID in tracing messages
                 */
                conn.handlePacket(packet);
            } else {
                // connection rejected!
                fireRejectedConnection(_udpHandler.createConnection(this, packet));
            }
        }
    }

    /**
     * The address on which this server is listening.
     */
    public InetAddress getAddress() {
        return _serverSocketAddress.getAddress();
    }
    
    /**
     * The port number on which this server is listening.
     */
    public int getPort() {
        return _serverSocketAddress.getPort();
    }

    /**
     * @return the _socket
     */
    DatagramSocket getSocket() {
        // Null before start() and after stop(); connections built from it must be made while it is
        // running.
        return _socket;
    }

    @Override
    public void stop() {
    	// requested first, so the server thread does not take the closed socket for a problem
    	setStopRequested(true);
    	/*
    	 * Close this server's socket before waiting for server thread to stop
    	 */
    	closeSocket();    	
    	super.stop();
    }
    
    /**
     * Private implementation of the ConnectionConsumer interface
     */
    private static final class ConnectionConsumerImpl implements AbstractServer.ConnectionConsumer {
        
        private DatagramPacket _packet = null;
        
        private boolean _packetHandled = false;
        
        @Override
        public void accept(Connection connection) {
            UdpConnection udpConnection = (UdpConnection) connection;
            if (udpConnection.acceptsFrom(_packet.getAddress(), _packet.getPort())) {
                udpConnection.handlePacket(_packet);
                // Several connections with the same address and port would each get the packet.
                _packetHandled = true;
            }
        }
        
        private void reset(DatagramPacket packet) {
            _packet = packet;
            _packetHandled = false;
        }

        /**
         * @return {@code true} if the packet has been handled, {@code false} otherwise.
         */
        private boolean isPacketHandled() {
            return _packetHandled;
        }
    }
    
}
