package com.quatelor.comm.net;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatelor.comm.Connection;
import com.quatelor.comm.ConnectionListener;
import com.quatelor.comm.MessageHandler;
import com.quatelor.comm.Server;
import com.quatelor.comm.ServerListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Records the events and messages it is given, in the order they arrive, for the tests.
 */
final class Events implements ConnectionListener, ServerListener, MessageHandler<Object> {

	/** The names of the events and the messages. */
	private final BlockingQueue<Object> _queue = new LinkedBlockingQueue<>();

	/**
	 * Takes the next event or message, waiting for it at most 5 s.
	 * 
	 * @return The event's name, the message or null if none came.
	 */
	Object next() throws InterruptedException {
		return next(5000);
	}

	/**
	 * Takes the next event or message, waiting for it at most the given time.
	 * 
	 * @param timeoutInMs
	 *            The time to wait.
	 * @return The event's name, the message or null if none came.
	 */
	Object next(long timeoutInMs) throws InterruptedException {
		// poll returns null on timeout instead of throwing, so a missing event shows up as a
		// failed equality check.
		return _queue.poll(timeoutInMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Waits at most 5 s for the condition to hold and fails if it does not.
	 * 
	 * @param condition
	 *            The condition to wait for.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// nanoTime is used rather than the wall clock, so a clock change cannot stretch or cut the
		// 5 s wait.
		long end = System.nanoTime() + 5000000000L;
		while (!condition.getAsBoolean() && System.nanoTime() < end) {
			Thread.sleep(10);
		}
		// The condition is checked once more after the loop, so one that turned true at the last
		// moment still passes.
		assertTrue(condition.getAsBoolean());
	}

	@Override
	public void handle(Connection connection, Object message) {
		// Messages and event names share one queue, so tests see them in the order they arrived.
		_queue.add(message);
	}

	@Override
	public void onConnectionSuccessful(Connection connection) {
		// The LinkedBlockingQueue is unbounded, so add never blocks the calling thread; events are
		// stored by name so tests can compare them with strings.
		_queue.add("successful");
	}

	@Override
	public void onConnectionFailed(Connection connection, Exception reason) {
		_queue.add("failed");
	}

	@Override
	public void onConnectionTimeout(Connection connection) {
		_queue.add("timeout");
	}

	@Override
	public void onConnectionClosed(Connection connection) {
		_queue.add("closed");
	}

	@Override
	public void onReceiveError(Connection connection, Exception reason) {
		_queue.add("receiveError");
	}

	@Override
	public void onIncomingConnection(Server server, Connection connection) {
		_queue.add("incoming");
	}

	@Override
	public void onAcceptedConnection(Server server, Connection connection) {
		_queue.add("accepted");
	}

	@Override
	public void onRejectedConnection(Server server, Connection connection) {
		_queue.add("rejected");
	}
}
