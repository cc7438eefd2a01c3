package com.quatelor.comm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an thread-ed {@link Server}.
 * 
 */
public abstract class AbstractThreadedServer extends AbstractServer {

	/** The Logger OBJECT that is used for the output. */
	private static final Logger LOG = LoggerFactory.getLogger(AbstractThreadedServer.class);

	/** The timeout while waiting on the server thread to die. */
	private static final int SERVER_CLOSE_TIMEOUT = 500;

	/** The thread group the server thread runs in. */
	private ThreadGroup _serverGroup = null;

	/** The main server thread. */
	private Thread _serverThread = null;

	/**
	 * Flag to check if {@link #stop()} was called. If stop was called we must
	 * ensure that this server stops immediately.
	 */
	private volatile boolean _stopRequested = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() {
		// A second start while the thread is alive does nothing; after the thread has ended, a
		// fresh group and thread are created.
		if (!isRunning()) {
			// reset the flag of a previous stop
			setStopRequested(false);

			_serverGroup = new ThreadGroup("AbstractServer");
			_serverThread = new Thread(_serverGroup, new Runnable() {
				/**
				 * {@inheritDoc}
				 */
				@Override
				public void run() {
					serverThread();
				}
			}, "ServerThread");
			_serverThread.start();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop() {
		// The flag is set first so the server loop stops accepting while the connections are being
		// closed.
		setStopRequested(true);

		closeAllConnections();

		// without a start there is no server thread to end
		if (_serverGroup == null) {
			return;
		}
		try {
			if (_serverGroup.activeCount() > 0) {
				// interrupt the remaining threads
				_serverGroup.interrupt();
			}
			long destroyWhen = System.currentTimeMillis()
					+ SERVER_CLOSE_TIMEOUT;
			// Waits at most SERVER_CLOSE_TIMEOUT (500 ms) in 50 ms steps for the interrupted
			// threads to end.
			while (_serverGroup.activeCount() > 0
					&& System.currentTimeMillis() < destroyWhen) {
				Thread.sleep(50);
			}
			if (_serverGroup.activeCount() > 0) {
				LOG.warn("Server thread did not end in " + SERVER_CLOSE_TIMEOUT + " ms");
			}
			// throws an IllegalThreadStateException if threads are still running
			_serverGroup.destroy();
		} catch (InterruptedException ex) {
			LOG.warn("Cleaning up the server thread group was interrupted, " + "the group " + _serverGroup + " could not be destroyed");
		} catch (IllegalThreadStateException ex) {
			// The count can change between activeCount and enumerate; enumerate fills at most the
			// array length.
			Thread[] threads = new Thread[_serverGroup.activeCount()];
			int count = _serverGroup.enumerate(threads);
			if (count != 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < count; i++) {
					sb.append(threads[i]).append(" ");
				}
				LOG.warn("The server thread group " + _serverGroup + " could not be destroyed because it still has running " + "threads: " + sb.toString());
			} else {
				LOG.warn("The server thread group " + _serverGroup + " could not be destroyed: " + ex);
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRunning() {
		return isThreadAlive();
	}

	/**
	 * Checks if the current server thread is alive.
	 * 
	 * @return {@code true} if the server thread is not {@code null} and alive,
	 *         {@code false} otherwise.
	 */
	protected final boolean isThreadAlive() {
		if (_serverThread != null && _serverThread.isAlive()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the flag to request a stop of the server thread.
	 * 
	 * @param stopRequested
	 *            {@code true} if we want to stop the {@link #serverThread()} as
	 *            soon as possible or {@code false} if we are not going to stop
	 *            this thread for now.
	 * 
	 * @see #serverThread()
	 * @see #isStopRequested()
	 */
	protected final void setStopRequested(boolean stopRequested) {
		_stopRequested = stopRequested;
	}

	/**
	 * Checks if {@link #stop()} was called which means that this server must
	 * stop immediately.
	 * 
	 * @return {@code true} if {@link #stop()} was called or {@code false} if
	 *         not.
	 * 
	 * @see #serverThread()
	 * @see #setStopRequested(boolean)
	 */
	protected final boolean isStopRequested() {
		return _stopRequested;
	}

	/**
	 * The work of the server, run in the server thread. {@link #isStopRequested()}
	 * should be regarded as loop condition when a permanent accept-loop is
	 * implemented to listen to multiple clients.
	 */
	protected abstract void serverThread();

}
