/*
 * Checks how the factory strategies of ReconnectStrategies count reconnect results, that a
 * negative limit is refused, and that a connection refuses a null strategy.
 */
package com.quatelor.comm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatelor.comm.net.TcpConnection;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class ReconnectStrategiesTest {

	@Test
	void strategiesCountFailuresAsTheirNamesSay() {
		assertFalse(ReconnectStrategies.neverReconnect().isReconnectAllowed());
		assertTrue(ReconnectStrategies.alwaysReconnect().isReconnectAllowed());

		ReconnectStrategy total = ReconnectStrategies.maxReconnectFailures(2);
		ReconnectStrategy inARow = ReconnectStrategies.maxReconnectFailuresWithReset(2);
		// Both strategies see failure, success, failure: the plain limit counts two failures in
		// total and stops, while the resetting one cleared its count on the success and has one
		// failure in a row.
		for (boolean succeeded : new boolean[] { false, true, false }) {
			total.onReconnectResult(succeeded);
			inARow.onReconnectResult(succeeded);
		}
		assertFalse(total.isReconnectAllowed());
		assertTrue(inARow.isReconnectAllowed());
		// A second failure in a row reaches the limit of two.
		inARow.onReconnectResult(false);
		assertFalse(inARow.isReconnectAllowed());

		assertThrows(IllegalArgumentException.class, () -> ReconnectStrategies.maxReconnectFailures(-1));
	}

	@Test
	void connectionRefusesANullStrategy() {
		Connection connection = new TcpConnection(new InetSocketAddress("127.0.0.1", 1));
		assertThrows(IllegalArgumentException.class, () -> connection.setAutoReconnectStrategy(null));
	}
}
