package com.quatelor.util;

/**
 * Helper functions for threads.
 * 
 */
public final class ThreadUtil {

	/**
	 * Pure utilities.
	 */
	private ThreadUtil() {
	}

	/**
	 * Sleeps the given number of milliseconds. An interrupt ends the sleep
	 * early without an exception and leaves the interrupt status of the
	 * thread set.
	 * 
	 * @param millis
	 *            The time to sleep in milliseconds.
	 */
	public static void milliSleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			// Catching InterruptedException clears the thread's interrupt flag, so this sets it
			// again for the callers to see.
			Thread.currentThread().interrupt();
		}
	}
}
