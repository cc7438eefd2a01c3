/*
 * Checks the traffic, timing, failure and loss counters of TcpConnectionStatistics on a receiving
 * and a sending connection built over a plain socket pair.
 */
package com.quatelor.comm.net;

import static com.quatelor.comm.example.EchoExample.decoder;
import static com.quatelor.comm.example.EchoExample.encoder;
import static com.quatelor.comm.example.EchoExample.loopback;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatelor.comm.codec.EncoderException;
import com.quatelor.comm.codec.SwitchEncoder;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class StatisticsTest {

	@Test
	void connectionsCountTrafficFailuresAndLosses() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, loopback());
				Socket peer = new Socket(loopback(), listener.getLocalPort())) {
			// Each side wraps one end of the socket pair, so no server is involved.
			TcpConnection receiver = new TcpConnection(listener.accept());
			receiver.setDecoder(decoder());
			TcpConnection sender = new TcpConnection(peer);
			sender.setEncoder(encoder());
			receiver.connect();
			sender.connect();
			try {
				// more messages in one read than the dispatcher queue takes
				ByteBuffer burst = ByteBuffer.allocate(6000);
				while (burst.hasRemaining()) {
					// Empty strings encode as bare length frames; the loop fills the whole buffer,
					// which is written straight to the socket past the sender's encoder.
					encoder().encode("", burst);
				}
				peer.getOutputStream().write(burst.array());
				for (int i = 0; i < 3; i++) {
					sender.send("hi");
				}
				TcpConnectionStatistics in = receiver.getStatistics();
				// Waits until the receiver reports dropped messages and an incoming frequency.
				Events.await(() -> in.getLostMessagesIn() > 0 && in.getFrequencyIn() > 0);
				assertTrue(in.getThroughputIn() > 0);
				assertTrue(in.getDecodingTime() > 0);

				TcpConnectionStatistics out = sender.getStatistics();
				assertTrue(out.getFrequencyOut() > 0);
				assertTrue(out.getThroughputOut() > 0);
				assertTrue(out.getEncodingTime() > 0);
				sender.setEncoder(new SwitchEncoder<Object, ByteBuffer>());
				// A SwitchEncoder with no encoders has none for String, so the send fails, counted
				// once as an encoding failure and once as a lost outgoing message.
				assertThrows(EncoderException.class, () -> sender.send("hi"));
				assertEquals(1, out.getEncodingFailures());
				assertEquals(1, out.getLostMessagesOut());
			} finally {
				sender.disconnect();
				receiver.disconnect();
			}
		}
	}
}
