/*
 * Runs TCP clients against a TcpServer on a fresh loopback port per test: sending and echo
 * replies, decoder errors, send checks, reconnect limits, the server's connection configuration
 * and limit, closing on stop and a failed start. An Events recorder queues connection events and
 * messages so each test can take them in order with a timeout.
 */
package com.quatelor.comm.net;

import static com.quatelor.comm.example.EchoExample.decoder;
import static com.quatelor.comm.example.EchoExample.encoder;
import static com.quatelor.comm.example.EchoExample.freeTcpPort;
import static com.quatelor.comm.example.EchoExample.loopback;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatelor.comm.BaseServerListener;
import com.quatelor.comm.Connection;
import com.quatelor.comm.ConnectionException;
import com.quatelor.comm.ReconnectStrategies;
import com.quatelor.comm.ReconnectStrategy;
import com.quatelor.comm.Server;
import com.quatelor.comm.ServerStartupException;
import com.quatelor.comm.codec.Decoder;
import com.quatelor.comm.codec.DecoderException;
import com.quatelor.comm.example.EchoExample.UpperCaseEcho;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TcpTest {

	private InetSocketAddress _address;
	private TcpServer _server;
	private final Events _events = new Events();

	@BeforeEach
	void pickPort() throws Exception {
		_address = new InetSocketAddress(loopback(), freeTcpPort());
	}

	@AfterEach
	void stopServer() {
		// _server stays null where a test starts none, and may not be running where its start
		// failed, so only a running one is stopped.
		if (_server != null && _server.isRunning()) {
			_server.stop();
		}
	}

	private void startEchoServer() {
		_server = new TcpServer(_address, encoder(), decoder());
		_server.addServerListener(new UpperCaseEcho());
		_server.start();
	}

	private TcpConnection client(Decoder<ByteBuffer, Object> decoder) {
		TcpConnection client = new TcpConnection(_address);
		client.setEncoder(encoder()).setDecoder(decoder);
		// Never reconnecting means a failed or closed connection adds no retry events unless a
		// test sets another strategy.
		client.setAutoReconnectStrategy(ReconnectStrategies.neverReconnect());
		client.addConnectionListener(_events);
		// Registering for Object.class puts every decoded message in the event queue alongside the
		// connection events.
		client.addMessageHandler(Object.class, _events);
		return client;
	}

	@Test
	void clientSendsReceivesAndDisconnects() throws Exception {
		startEchoServer();
		TcpConnection client = client(decoder());
		client.connect();
		try {
			assertTrue(client.awaitIsConnected(true, 5000));
			assertEquals("successful", _events.next());
			client.send("hi");
			// The echo server answers the sent word upper-cased.
			assertEquals("HI", _events.next());
		} finally {
			client.disconnect();
		}
		assertEquals("closed", _events.next());
		assertTrue(client.awaitIsConnected(false, 5000));
	}

	@Test
	void decoderErrorIsAReceiveError() throws Exception {
		startEchoServer();
		TcpConnection client = client(new Decoder<ByteBuffer, Object>() {
			@Override
			protected Object decodeImpl(ByteBuffer in) throws DecoderException {
				throw new DecoderException("bad");
			}
		});
		client.connect();
		try {
			assertEquals("successful", _events.next());
			client.send("hi");
			assertEquals("receiveError", _events.next());
			// The decoder throws on any input, so the echoed reply becomes a receive error and one
			// decoding failure.
			assertEquals(1, client.getStatistics().getDecodingFailures());
		} finally {
			client.disconnect();
		}
	}

	@Test
	void sendIsCheckedBeforeEncoding() {
		TcpConnection client = new TcpConnection(_address);
		// The checks run in order: no encoder, a null message, then an unconnected client; each
		// refused send counts as a lost outgoing message, three in all.
		assertThrows(IllegalStateException.class, () -> client.send("hi"));
		client.setEncoder(encoder());
		assertThrows(IllegalArgumentException.class, () -> client.send(null));
		assertThrows(ConnectionException.class, () -> client.send("hi"));
		assertEquals(3, client.getStatistics().getLostMessagesOut());
	}

	@Test
	void refusedClientRetriesAsItsStrategyAllows() throws Exception {
		// No server listens on the port, so each connection attempt fails.
		TcpConnection client = client(decoder());
		client.setAutoReconnectStrategy(ReconnectStrategies.maxReconnectFailures(2));
		client.connect();
		try {
			// the first attempt and two retries
			for (int i = 0; i < 3; i++) {
				assertEquals("failed", _events.next());
			}
			// No further attempt is reported within half a second.
			assertNull(_events.next(500));
			client.setTimeout(100);
		} finally {
			client.disconnect();
		}
	}

	@Test
	void serverConfiguresAndLimitsItsConnections() throws Exception {
		TcpConnectionConfigurator configurator = new TcpConnectionConfigurator(encoder(), decoder());
		ReconnectStrategy strategy = ReconnectStrategies.maxReconnectFailures(1);
		configurator.setAutoReconnectStrategy(strategy);
		configurator.setInputBufferSize(1024);
		configurator.setTcpTimeout(50);
		Events serverEvents = new Events();
		Events accepted = new Events();
		// The handler builds new connections from the configurator and holds a limit of one, so
		// the second client is rejected.
		_server = new TcpServer(_address, new TcpConnectionHandler(configurator, 1));
		_server.addServerListener(serverEvents);
		_server.addServerListener(new BaseServerListener() {
			@Override
			public void onIncomingConnection(Server server, Connection connection) {
				connection.addConnectionListener(accepted);
			}
		});
		_server.start();
		TcpConnection first = client(decoder());
		TcpConnection second = client(decoder());
		try {
			first.connect();
			assertEquals("incoming", serverEvents.next());
			assertEquals("accepted", serverEvents.next());
			TcpConnection connection = (TcpConnection) _server.getConnections().iterator().next();
			// The accepted connection shares the configurator's decoder and strategy objects and
			// got an input buffer of the configured size.
			assertSame(configurator.getDecoder(), connection.getDecoder());
			assertSame(strategy, connection.getAutoReconnectStrategy());
			assertEquals(1024, connection._inputBuffer.length);
			// The idle accepted connection, with its 50 ms TCP timeout, reports a timeout to the
			// listener added on incoming.
			assertEquals("timeout", accepted.next());

			second.connect();
			assertEquals("rejected", serverEvents.next());
			assertEquals(1, _server.countConnections());
			// the rejected peer is closed
			assertEquals("successful", _events.next());
			assertEquals("successful", _events.next());
			assertEquals("closed", _events.next());
		} finally {
			first.disconnect();
			second.disconnect();
		}
	}

	@Test
	void serverDropsClosedConnectionsAndClosesTheRestOnStop() throws Exception {
		startEchoServer();
		TcpConnection first = client(decoder());
		TcpConnection second = client(decoder());
		try {
			first.connect();
			second.connect();
			Events.await(() -> _server.countConnections() == 2);
			assertTrue(_server.hasConnections());

			first.disconnect();
			// Dropping to one after the first client disconnects shows the server removes closed
			// connections.
			Events.await(() -> _server.countConnections() == 1);

			_server.stop();
			assertFalse(_server.isRunning());
			assertFalse(_server.hasConnections());
			// Stopping also closed the remaining connection, which the second client then sees as
			// disconnected.
			assertTrue(second.awaitIsConnected(false, 5000));
		} finally {
			first.disconnect();
			second.disconnect();
		}
	}

	@Test
	void boundPortFailsToStart() throws Exception {
		// Holding the port with a plain ServerSocket makes the server's start fail.
		try (ServerSocket taken = new ServerSocket(_address.getPort(), 1, _address.getAddress())) {
			TcpServer server = new TcpServer(_address, encoder(), decoder());
			assertThrows(ServerStartupException.class, server::start);
			assertFalse(server.isRunning());
			// Stopping a server that never started must not throw.
			server.stop();
		}
	}
}
