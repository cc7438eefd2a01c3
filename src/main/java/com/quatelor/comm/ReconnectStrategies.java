package com.quatelor.comm;

/**
 * Class containing factory functions to get samples of reconnect strategies.
 * Own strategies can be written by implementing the interface
 * {@link ReconnectStrategy}.
 * 
 */
public final class ReconnectStrategies {

	/** The singleton reconnection strategy constant. */
	private static final ReconnectStrategy NEVER_RECONNECT =
			new NeverReconnect();

	/** The singleton reconnection strategy constant. */
	private static final ReconnectStrategy ALWAYS_RECONNECT =
			new AlwaysReconnect();

	/**
	 * Pure utilities.
	 */
	private ReconnectStrategies() {
	}

	/**
	 * Gets the strategy which never allows reconnection.
	 * 
	 * @return A strategy which does not allow reconnection.
	 */
	public static ReconnectStrategy neverReconnect() {
		// Stateless, so one shared instance serves all connections.
		return NEVER_RECONNECT;
	}

	/**
	 * Gets the strategy which always allows reconnection.
	 * 
	 * @return A strategy which always allows reconnection.
	 */
	public static ReconnectStrategy alwaysReconnect() {
		return ALWAYS_RECONNECT;
	}

	/**
	 * Creates a strategy with a limited number of reconnection failures. After
	 * {@code maxTotalFailures} failed reconnections no reconnection is allowed
	 * any more.
	 * 
	 * @param maxTotalFailures
	 *            The number of total reconnection failures until we give up.
	 * 
	 * @return A reconnect strategy which allows reconnection until
	 *         {@code maxTotalFailures} reconnections failed in total.
	 * 
	 * @throws IllegalArgumentException
	 *             If the argument is negative.
	 */
	public static ReconnectStrategy maxReconnectFailures(int maxTotalFailures) {
		// The instance counts failures, so each connection needs its own instance; sharing one
		// would combine their counts.
		return new MaxReconnectFailures(maxTotalFailures);
	}

	/**
	 * Creates a strategy with a limited number of reconnection failures in a
	 * row. After {@code maxFailuresInARow} failed reconnections in a row no
	 * reconnection is allowed any more; a successful reconnection resets the
	 * count.
	 * 
	 * @param maxFailuresInARow
	 *            The maximum number of reconnection failures in a row.
	 * 
	 * @return A reconnect strategy which allows reconnection until
	 *         {@code maxFailuresInARow} reconnections failed in a row.
	 * 
	 * @throws IllegalArgumentException
	 *             If the argument is negative.
	 */
	public static ReconnectStrategy maxReconnectFailuresWithReset(
			int maxFailuresInARow) {
		return new MaxReconnectFailuresWithReset(maxFailuresInARow);
	}

	/**
	 * Singleton class implementation of {@link ReconnectStrategy} which does not
	 * allow reconnection.
	 * 
	 */
	private static final class NeverReconnect implements ReconnectStrategy {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReconnectResult(boolean reconnectSucceeded) {
			// nothing to do
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isReconnectAllowed() {
			return false;
		}

	}

	/**
	 * Singleton class implementation of {@link ReconnectStrategy} which always allows
	 * reconnection.
	 * 
	 */
	private static final class AlwaysReconnect implements ReconnectStrategy {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReconnectResult(boolean reconnectSucceeded) {
			// nothing to do
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isReconnectAllowed() {
			return true;
		}

	}

	/**
	 * Implementation of {@link ReconnectStrategy} which allows a limited number
	 * of reconnection failures.
	 * 
	 */
	private static class MaxReconnectFailures implements ReconnectStrategy {

		/** The maximum number of reconnection failures. */
		private final int _max;

		/** The current number of reconnection failures. */
		protected int _current = 0;

		/**
		 * Constructor.
		 * 
		 * @param maxTotalFailures
		 *            The number of maximum total reconnection failures.
		 * 
		 * @throws IllegalArgumentException
		 *             If maxTotalFailures is a negative number.
		 */
		public MaxReconnectFailures(int maxTotalFailures) {
			// Zero is allowed and means reconnecting is never allowed.
			if (maxTotalFailures < 0) {
				throw new IllegalArgumentException("The number of maximum total reconnection failures " + "must be a non-negative number (currently: " + maxTotalFailures + ")");
			}
			_max = maxTotalFailures;
			_current = 0;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReconnectResult(boolean reconnectSucceeded) {
			if (!reconnectSucceeded) {
				// Successes do not reset the count; with max 3, the third failure overall stops
				// further reconnects.
				_current++;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isReconnectAllowed() {
			// The counter is not synchronized, so the strategy assumes calls from a single thread.
			if (_current < _max) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Implementation of {@link ReconnectStrategy} which allows a limited number
	 * of subsequent reconnection failures and resets after a successful
	 * reconnect.
	 * 
	 */
	private static final class MaxReconnectFailuresWithReset extends
			MaxReconnectFailures {

		/**
		 * Constructor.
		 * 
		 * @param maxFailuresInARow
		 *            The maximum number of reconnection failures in a row.
		 */
		public MaxReconnectFailuresWithReset(int maxFailuresInARow) {
			super(maxFailuresInARow);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReconnectResult(boolean reconnectSucceeded) {
			if (!reconnectSucceeded) {
				_current++;
			} else {
				// A success resets the count; with max 2, the sequence fail, success, fail still
				// allows reconnects.
				_current = 0;
			}
		}

	}
}
