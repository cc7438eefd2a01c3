/*
 * Specializes the generic connection handler for UDP servers, building each new connection from a
 * received datagram whose source address and port become the connection's remote address.
 */
package com.quatelor.comm.net;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

/*
 * A specialized version of the NetConnectionHandler for UDP connections
 */
public class UdpConnectionHandler extends NetConnectionHandler<UdpServer, UdpConnection, DatagramPacket> {

    /**
     * @param configurator
     */
    public UdpConnectionHandler(NetConnectionConfigurator<UdpConnection> configurator) {
        super(configurator);
    }

    /**
     * @param configurator
     * @param maxConnections
     */
    public UdpConnectionHandler(NetConnectionConfigurator<UdpConnection> configurator,
                                 int maxConnections) {
        super(configurator, maxConnections);
    }

    /**
     * UdpServer also calls this for a rejected packet, only to pass the result to its
     * rejected-connection event.
     */
    @Override
    protected final UdpConnection createConnection(UdpServer server, DatagramPacket packet) {
        // The connection shares the server's socket, so its disconnect fires a closed event but
        // leaves that socket open.
        return new UdpConnection(server, new InetSocketAddress(packet.getAddress(), packet.getPort()));
    }

}
