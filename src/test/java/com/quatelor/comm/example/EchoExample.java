package com.quatelor.comm.example;

import com.quatelor.comm.AbstractThreadedServer;
import com.quatelor.comm.BaseServerListener;
import com.quatelor.comm.Connection;
import com.quatelor.comm.Server;
import com.quatelor.comm.codec.Decoder;
import com.quatelor.comm.codec.Encoder;
import com.quatelor.comm.codec.bytebuffer.LengthDecoder;
import com.quatelor.comm.codec.bytebuffer.LengthEncoder;
import com.quatelor.comm.codec.bytebuffer.LengthFieldType;
import com.quatelor.comm.net.NetConnection;
import com.quatelor.comm.net.TcpConnection;
import com.quatelor.comm.net.TcpServer;
import com.quatelor.comm.net.UdpConnection;
import com.quatelor.comm.net.UdpServer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a TCP and a UDP echo server on 127.0.0.1 whose connections answer
 * each message upper-cased, sends the words given as arguments to each of
 * them and prints what came back.
 * 
 */
public final class EchoExample {

	/**
	 * Starts the example.
	 * 
	 * @param args
	 *            The words to send; "hello world" if none are given.
	 * @throws Exception
	 *             If a word could not be sent.
	 */
	public static void main(String[] args) throws Exception {
		String[] words = args.length > 0 ? args : new String[] { "hello", "world" };

		InetSocketAddress tcpAddress = new InetSocketAddress(loopback(), freeTcpPort());
		echo(new TcpServer(tcpAddress, encoder(), decoder()), new TcpConnection(tcpAddress), words);

		InetSocketAddress udpAddress = new InetSocketAddress(loopback(), freeUdpPort());
		echo(new UdpServer(udpAddress, encoder(), decoder()), new UdpConnection(udpAddress), words);
	}

	/**
	 * Starts the server, sends the words from the client, prints the replies
	 * and stops both.
	 */
	private static void echo(AbstractThreadedServer server, NetConnection client, String[] words)
			throws Exception {
		// The listener is added before start, so it is in place for every connection the server
		// reports.
		server.addServerListener(new UpperCaseEcho());
		server.start();

		// One count per word; the wait below ends once every word has had a reply, or after 5 s.
		CountDownLatch replies = new CountDownLatch(words.length);
		// The client uses the same framing as the server, so each side can decode the other's
		// frames.
		client.setEncoder(encoder()).setDecoder(decoder());
		client.addMessageHandler(String.class, (c, message) -> {
			System.out.println(c + " reply: " + message);
			replies.countDown();
		});
		try {
			client.connect();
			// Sending before the connection is up is refused, so the loop waits for it first.
			client.awaitIsConnected(true, 5000);
			for (String word : words) {
				client.send(word);
			}
			replies.await(5, TimeUnit.SECONDS);
		} finally {
			// Runs even if a send fails, so neither the client nor the server is left running.
			client.disconnect();
			server.stop();
		}
	}

	/**
	 * Prints the events of a server and has each of its connections answer
	 * every string upper-cased.
	 */
	public static final class UpperCaseEcho extends BaseServerListener {

		@Override
		public void onIncomingConnection(Server server, Connection con) {
			System.out.println("server: incoming " + con);
			// A failed reply is printed rather than thrown, so the handler never throws.
			con.addMessageHandler(String.class, (c, message) -> {
				try {
					c.send(message.toUpperCase());
				} catch (Exception ex) {
					System.out.println("server: no reply to " + message + ": " + ex);
				}
			});
		}

		@Override
		public void onAcceptedConnection(Server server, Connection con) {
			System.out.println("server: accepted " + con);
		}

		@Override
		public void onRejectedConnection(Server server, Connection con) {
			System.out.println("server: rejected " + con);
		}
	}

	/**
	 * Gets the encoder of length-framed UTF-8 strings.
	 * 
	 * @return A new encoder.
	 */
	public static Encoder<Object, ByteBuffer> encoder() {
		// Writes a SHORT length field before the UTF-8 bytes; decoder() reads the same field back.
		return new LengthEncoder<Object>(LengthFieldType.SHORT).concat(new Encoder<Object, ByteBuffer>() {
			@Override
			protected void encodeImpl(Object in, ByteBuffer out) {
				out.put(in.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	/**
	 * Gets the decoder of length-framed UTF-8 strings.
	 * 
	 * @return A new decoder.
	 */
	public static Decoder<ByteBuffer, Object> decoder() {
		return new LengthDecoder(LengthFieldType.SHORT).concat(new Decoder<ByteBuffer, Object>() {
			@Override
			protected Object decodeImpl(ByteBuffer in) {
				// The length stage hands on exactly one frame, so all remaining bytes belong to
				// the message.
				byte[] bytes = new byte[in.remaining()];
				in.get(bytes);
				return new String(bytes, StandardCharsets.UTF_8);
			}
		});
	}

	/**
	 * Gets the loopback address 127.0.0.1.
	 * 
	 * @return The loopback address.
	 * @throws IOException
	 *             Never for a literal address.
	 */
	public static InetAddress loopback() throws IOException {
		// A literal address needs no name lookup.
		return InetAddress.getByName("127.0.0.1");
	}

	/**
	 * Picks a TCP port on 127.0.0.1 that is free now.
	 * 
	 * @return The port.
	 * @throws IOException
	 *             If no port could be had.
	 */
	public static int freeTcpPort() throws IOException {
		// Port 0 asks the system for any free port; the socket is closed on return, so the server
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, loopback())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Picks a UDP port on 127.0.0.1 that is free now.
	 * 
	 * @return The port.
	 * @throws IOException
	 *             If no port could be had.
	 */
	public static int freeUdpPort() throws IOException {
		// UDP and TCP ports are separate number spaces, so this needs a pick of its own.
		try (DatagramSocket socket = new DatagramSocket(0, loopback())) {
			return socket.getLocalPort();
		}
	}
}
