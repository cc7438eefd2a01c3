/*
 * Checks a UDP echo server and its client connections over loopback. Before each test a fresh
 * server is started on a free port with an upper-casing echo listener, and after each test it is
 * stopped if it still runs. Clients are built by a helper that uses the server's encoder and
 * decoder and sends every decoded message to an Events recorder, which the tests read in order.
 */
package com.quatelor.comm.net;

import static com.quatelor.comm.example.EchoExample.decoder;
import static com.quatelor.comm.example.EchoExample.encoder;
import static com.quatelor.comm.example.EchoExample.freeUdpPort;
import static com.quatelor.comm.example.EchoExample.loopback;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatelor.comm.BaseServerListener;
import com.quatelor.comm.Connection;
import com.quatelor.comm.MessageHandler;
import com.quatelor.comm.Server;
import com.quatelor.comm.example.EchoExample.UpperCaseEcho;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UdpTest {

	private InetSocketAddress _address;
	private UdpServer _server;

	@BeforeEach
	void startEchoServer() throws Exception {
		// A new free port for each test keeps a server from one test off another's socket.
		_address = new InetSocketAddress(loopback(), freeUdpPort());
		_server = new UdpServer(_address, new UdpConnectionHandler(new UdpConnectionConfigurator(encoder(), decoder()), 2));
		_server.addServerListener(new UpperCaseEcho());
		_server.start();
	}

	@AfterEach
	void stopServer() {
		// One test stops the server itself, so stop is only called while it still runs.
		if (_server.isRunning()) {
			_server.stop();
		}
	}

	/**
	 * Registering under Object.class sends every decoded message to events, and the test fails
	 * unless the client connects within 5000 ms.
	 */
	private static UdpConnection client(InetSocketAddress remote, Events events) {
		UdpConnection client = new UdpConnection(remote);
		client.setEncoder(encoder()).setDecoder(decoder());
		client.addMessageHandler(Object.class, events);
		client.connect();
		assertTrue(client.awaitIsConnected(true, 5000));
		return client;
	}

	private static DatagramPacket packet(String message) throws Exception {
		// The encoded message must fit in 64 bytes, and only the bytes up to position are put in
		// the packet.
		ByteBuffer buffer = ByteBuffer.allocate(64);
		encoder().encode(message, buffer);
		return new DatagramPacket(buffer.array(), buffer.position());
	}

	@Test
	void clientReceivesOnlyFromItsRemote() throws Exception {
		Events events = new Events();
		UdpConnection client = client(_address, events);
		// This socket is not the client's remote, so its datagram, sent straight to the client's
		// local port, must never be delivered: only HI arrives, and nothing more comes within 200
		// ms.
		try (DatagramSocket stranger = new DatagramSocket(0, loopback())) {
			DatagramPacket stray = packet("stray");
			stray.setSocketAddress(new InetSocketAddress(loopback(), client.getLocalAddress().getPort()));
			stranger.send(stray);
			client.send("hi");
			assertEquals("HI", events.next());
			assertNull(events.next(200));

			int port = freeUdpPort();
			// Rebinding needs a disconnect first, and the reconnect must come up on exactly the
			// chosen port and still get echoes.
			client.disconnect();
			client.bindToPort(port);
			client.connect();
			assertTrue(client.awaitIsConnected(true, 5000));
			assertEquals(port, client.getLocalAddress().getPort());
			client.send("again");
			assertEquals("AGAIN", events.next());
		} finally {
			client.disconnect();
		}
	}

	@Test
	void serverAnswersEveryDatagramOfEachPeer() throws Exception {
		// serverEvents records incoming, accepted and rejected, and the second listener makes each
		// server-side connection disconnect itself on "bye".
		Events serverEvents = new Events();
		_server.addServerListener(serverEvents);
		_server.addServerListener(new BaseServerListener() {
			@Override
			public void onIncomingConnection(Server server, Connection connection) {
				connection.addMessageHandler(String.class, (c, message) -> {
					if (message.equals("bye")) {
						c.disconnect();
					}
				});
			}
		});
		Events eventsA = new Events();
		Events eventsB = new Events();
		UdpConnection a = client(_address, eventsA);
		UdpConnection b = client(_address, eventsB);
		UdpConnection c = client(_address, new Events());
		try {
			a.send("a1");
			assertEquals("A1", eventsA.next());
			a.send("a2");
			assertEquals("A2", eventsA.next());
			b.send("b1");
			assertEquals("B1", eventsB.next());

			// a and b each give an incoming then an accepted, while c is rejected, which leaves
			// two connections.
			assertEquals("incoming", serverEvents.next());
			assertEquals("accepted", serverEvents.next());
			assertEquals("incoming", serverEvents.next());
			assertEquals("accepted", serverEvents.next());
			c.send("c1");
			assertEquals("rejected", serverEvents.next());
			assertEquals(2, _server.countConnections());
			// the last connection in the server's list disconnects itself while it handles a packet
			b.send("bye");
			// The echo to a after b leaves shows the server goes on serving its other peers.
			Events.await(() -> _server.countConnections() == 1);
			a.send("a3");
			assertEquals("A3", eventsA.next());
			assertTrue(_server.isRunning());
			assertTrue(a.getStatistics().getFrequencyOut() > 0);
		} finally {
			a.disconnect();
			b.disconnect();
			c.disconnect();
		}
		// With every client gone, stopping must also clear all of the server's connections.
		_server.stop();
		assertFalse(_server.isRunning());
		assertFalse(_server.hasConnections());
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void handlersGetMessagesOfTheirClassesOncePerMessage() throws Exception {
		// This connection is never connected, and handlePacket runs the handlers at once, so
		// next(0) does not need to wait.
		UdpConnection connection = new UdpConnection(_address);
		connection.setDecoder(decoder());
		Events events = new Events();
		MessageHandler handler = events;
		// "a" matches both classes yet must be recorded once, and no string reaches the Integer
		// handler. After Object.class is removed, "b" still arrives through CharSequence, but once
		// both are removed "c" reaches no handler, so the third read is null.
		connection.addMessageHandler(CharSequence.class, handler);
		connection.addMessageHandler(Object.class, handler);
		connection.addMessageHandler(Integer.class, (c, message) -> events.handle(c, "integer"));

		connection.handlePacket(packet("a"));
		connection.removeMessageHandler(Object.class, handler);
		connection.handlePacket(packet("b"));
		connection.removeMessageHandler(CharSequence.class, handler);
		connection.handlePacket(packet("c"));

		assertEquals("a", events.next(0));
		assertEquals("b", events.next(0));
		assertNull(events.next(0));
	}
}
