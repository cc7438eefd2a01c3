package com.quatelor.comm;

import com.quatelor.util.ThreadUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the basic management functions of a connection.
 * 
 */
public abstract class AbstractConnection implements Connection {

	/** The listeners of the connection events. */
	private final Collection<ConnectionListener> _connectionListeners =
			new CopyOnWriteArrayList<>();

	/** The message dispatcher. Can be null if not initialized. */
	private volatile MessageDispatcher _dispatcher = null;

	/** The current auto reconnect strategy. */
	private ReconnectStrategy _reconnectStrategy =
			ReconnectStrategies.alwaysReconnect();

	/** The current message handler strategy. */
	private MessageHandlerStrategy _messageHandlerStrategy =
			new InheritanceMatch(this);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean awaitIsConnected(boolean expectedValue,
			long timeoutInMs) {
		// Converts the timeout to nanoseconds against System.nanoTime, so the deadline is immune
		// to wall clock changes; 100 ms gives an end 100000000 ns ahead. A zero or negative
		// timeout skips the loop and only checks the state once.
		long end = System.nanoTime() + timeoutInMs * 1000000L;

		// Polls every 2 ms rather than waiting on a signal, so the reaction to a state change lags
		// by up to one sleep.
		while (System.nanoTime() < end && isConnected() != expectedValue) {
			ThreadUtil.milliSleep(2L);
		}

		// The state is read again after the loop, so a change that arrives exactly at the deadline
		// still counts as success.
		if (isConnected() == expectedValue) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Use the internal {@link MessageDispatcher} to forward the given messages
	 * to the {@link MessageHandler}s.
	 * 
	 * @param messages
	 *            The messages which should be forwarded to
	 *            {@link MessageHandler}s.
	 * 
	 * @return The number of messages which were lost because they couldn't be
	 *         put into the message queue and therefore not be handled by the
	 *         {@link MessageHandler}s.
	 */
	protected final int dispatchMessages(List<Object> messages) {
		// A dispatcher is created lazily on first use and again after disconnect stopped the
		// previous one; it has no executor, so handlers run in the thread that calls
		// dispatchMessages. The field is read once, as disconnect may clear it meanwhile.
		MessageDispatcher dispatcher = _dispatcher;
		if (dispatcher == null || !dispatcher.isRunning()) {
			// without an executor the messages are forwarded in the calling thread
			dispatcher =
					new MessageDispatcher(_messageHandlerStrategy, 1000, null);
			_dispatcher = dispatcher;
		}
		// Returns how many messages the bounded queue of 1000 dropped; with no executor the queue
		// is emptied on each call, so losses happen only when one batch exceeds 1000.
		return dispatcher.dispatch(messages);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect() {
		// Clearing the field makes the next dispatchMessages build a fresh dispatcher, so a
		// connection can receive again after reconnecting.
		MessageDispatcher dispatcher = _dispatcher;
		if (dispatcher != null) {
			dispatcher.stop();
			_dispatcher = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final <M> void addMessageHandler(Class<M> messageClass,
			MessageHandler<M> handler) {
		// Registration is delegated to the strategy, which keeps its own lock, so handlers may be
		// added while messages are being dispatched.
		_messageHandlerStrategy.addMessageHandler(messageClass, handler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final <M> void removeMessageHandler(Class<M> messageClass,
			MessageHandler<M> handler) {
		_messageHandlerStrategy.removeMessageHandler(messageClass, handler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void addConnectionListener(ConnectionListener listener) {
		_connectionListeners.add(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void removeConnectionListener(ConnectionListener listener) {
		_connectionListeners.remove(listener);
	}

	@Override
	public boolean isAbleToSend() {
		if (isConnected() && hasEncoder()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isAbleToReceive() {
		if (isConnected() && hasDecoder()) {
			return true;
		}
		return false;
	}

	/**
	 * Notifies all listeners that the connection has been successfully
	 * established.
	 */
	protected final void fireConnectionSuccessful() {
		// The listener list is copy-on-write, so a listener may remove itself during the callback
		// without breaking this loop; it is still called for the current event.
		for (ConnectionListener listener : _connectionListeners) {
			listener.onConnectionSuccessful(this);
		}
	}

	/**
	 * Notifies all listeners that the connection could not be established.
	 * 
	 * @param reason
	 *            The exception that describes the failure.
	 */
	protected final void fireConnectionFailed(Exception reason) {
		for (ConnectionListener listener : _connectionListeners) {
			listener.onConnectionFailed(this, reason);
		}
	}

	/**
	 * Notifies all listeners that the connection could not be established
	 * because a timeout occurred.
	 */
	protected final void fireConnectionTimedOut() {
		for (ConnectionListener listener : _connectionListeners) {
			listener.onConnectionTimeout(this);
		}
	}

	/**
	 * Notifies all listeners that the connection has been closed.
	 */
	protected final void fireConnectionClosed() {
		for (ConnectionListener listener : _connectionListeners) {
			listener.onConnectionClosed(this);
		}
	}

	/**
	 * Notifies all listeners that there was a problem with receiving messages.
	 * 
	 * @param reason
	 *            The reason why receiving failed.
	 */
	protected final void fireReceiveError(Exception reason) {
		for (ConnectionListener listener : _connectionListeners) {
			listener.onReceiveError(this, reason);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setAutoReconnectStrategy(ReconnectStrategy strategy) {
		// Null is rejected here so that later code can always ask the strategy without a null
		// check.
		if (strategy == null) {
			throw new IllegalArgumentException("Auto reconnection strategy is null.");
		}
		_reconnectStrategy = strategy;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ReconnectStrategy getAutoReconnectStrategy() {
		return _reconnectStrategy;
	}

	/**
	 * The {@link MessageHandlerStrategy} which passes a message to every
	 * handler registered for the class of the message or one of its
	 * superclasses or interfaces.
	 * 
	 */
	private static final class InheritanceMatch implements
			MessageHandlerStrategy {
		/**
		 * The registered {@code MessageHandlers} and the message classes they
		 * are registered for.
		 */
		private final Map<MessageHandler<?>, Set<Class<?>>> _messageHandlers =
						new HashMap<>();

		/**
		 * Caches the message handlers of a message class.
		 */
		private final Map<Class<?>, Set<MessageHandler<?>>> _handlerCache =
						new HashMap<>();

		/** The connection which uses this instance. */
		private final Connection _connection;

		/**
		 * Constructor.
		 * 
		 * @param connection
		 *            The connection which uses this instance.
		 */
		public InheritanceMatch(Connection connection) {
			_connection = connection;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see #removeMessageHandler
		 */
		@Override
		public <M> void addMessageHandler(Class<M> messageClass,
				MessageHandler<M> handler) {
			// The handler map doubles as the lock for the cache, keeping both maps consistent.
			synchronized (_messageHandlers) {
				if (!_messageHandlers.containsKey(handler)) {
					_messageHandlers.put(handler, new HashSet<Class<?>>());
				}

				// Registering the same handler for several classes collects them in one set;
				// adding a class twice has no effect.
				_messageHandlers.get(handler).add(messageClass); 

				// clear cache entries as the handler list changed
				_handlerCache.clear();
			}
		}

		/**
		 * Removes the given message class from the classes the handler is
		 * registered for and clears the cache.
		 */
		@Override
		public <M> void removeMessageHandler(Class<M> messageClass,
				MessageHandler<M> handler) {
			synchronized (_messageHandlers) {
				Set<Class<?>> handledClasses = _messageHandlers.get(handler);
				// The handler entry stays in the map even when its class set becomes empty; such a
				// handler simply never matches.
				if (handledClasses != null) {
					handledClasses.remove(messageClass);

					// clear cache entries as the handler list changed
					_handlerCache.clear();
				}
			}
		}

		/**
		 * Collects all handlers registered for a class the message is
		 * assignable to, caches them per message class and passes the message
		 * to each of them.
		 */
		@Override
		public void passToMessageHandlers(Object message) {
			Set<MessageHandler<?>> handlers;
			synchronized (_messageHandlers) {
				// try to load the cached list for the type
				handlers = _handlerCache.get(message.getClass());
				if (handlers == null) {
					// fill the cache with the handlers that have a matching type
					handlers = new HashSet<>();
					for (Map.Entry<MessageHandler<?>, Set<Class<?>>> handlerEntry : _messageHandlers.entrySet()) {
						// loop through all classes the handler can handle
						for (Class<?> handledClass : handlerEntry.getValue()) {
							// isAssignableFrom lets a handler registered for a superclass or
							// interface receive subclass messages as well.
							if (handledClass.isAssignableFrom(message.getClass())) {
								// just add the handler and jump to the next
								// handler
								handlers.add(handlerEntry.getKey());
								// One match is enough, so a handler registered for several
								// matching classes is still called only once per message.
								break;
							}
						}
					}
					_handlerCache.put(message.getClass(), handlers);
				}
			}

			// Handlers run outside the lock, so a handler may add or remove handlers; that
			// rebuilds the cache and leaves this set untouched.
			for (MessageHandler handler : handlers) {
				// raw call as the type check was done already
				handler.handle(_connection, message);
			}
		}
	}
}
