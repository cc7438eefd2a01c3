package com.quatelor.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Helper class delivering received messages to the {@link MessageHandler}s
 * through a bounded queue.
 * <p>
 * Use {@link #dispatch(List)} to put messages into the internal queue and
 * forward them, either in the calling thread or with the given executor.
 * 
 */
final class MessageDispatcher {

	/** The strategy passing the messages to the message handlers. */
	private final MessageHandlerStrategy _messageHandlerStrategy;

	/**
	 * The maximum length of the message queue containing the pending messages
	 * to be delivered to the message listener.
	 */
	private final int _maxQueueSize;

	/**
	 * The executor used to forward the messages or {@code null} to forward
	 * them in the calling thread.
	 */
	private final ExecutorService _executor;

	/**
	 * Runnable given to {@link #_executor} to forward the queued messages.
	 */
	private final Runnable _runner = new Runnable() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			forwardToMessageHandlers();
		}
	};

	/** The queue with messages to dispatch to the {@link MessageHandler}s. */
	private final List<Object> _queue = new ArrayList<>();

	/**
	 * Constructor.
	 * 
	 * @param messageHandlerStrategy
	 *            The strategy that passes the messages to the message
	 *            handlers.
	 * @param maxQueueSize
	 *            The max queue size for outstanding message delivery.
	 * @param executor
	 *            The executor to be used for the delivery or {@code null}.
	 *            Calling {@link #stop()} will shut it down.
	 */
	public MessageDispatcher(MessageHandlerStrategy messageHandlerStrategy,
			int maxQueueSize, ExecutorService executor) {
		if (messageHandlerStrategy == null) {
			throw new IllegalArgumentException("Message handler must not be null.");
		}
		// Zero would make every dispatch drop all messages, so at least 1 is required.
		if (maxQueueSize <= 0) {
			throw new IllegalArgumentException("Max queue size must be >= 1. Given value: " + maxQueueSize);
		}

		_messageHandlerStrategy = messageHandlerStrategy;
		_maxQueueSize = maxQueueSize;
		_executor = executor;
	}

	/**
	 * Stops the dispatcher by shutting down the executor, if there is one.
	 */
	public synchronized void stop() {
		// Without an executor there is nothing to stop, and isRunning keeps reporting true.
		if (_executor != null) {
			_executor.shutdown();
		}
	}

	/**
	 * Checks if the dispatcher is running.
	 * 
	 * @return {@code false} if the executor has been shut down, {@code true}
	 *         otherwise.
	 */
	public synchronized boolean isRunning() {
		// without an executor the dispatcher is always running
		return _executor == null || !_executor.isShutdown();
	}

	/**
	 * Gets the length of the queue we are using for outstanding message
	 * delivery.
	 * 
	 * @return The maximum message queue length.
	 */
	public int getMaxQueueSize() {
		return _maxQueueSize;
	}

	/**
	 * Puts the given messages into the queue and forwards the queue to the
	 * message handlers.
	 * <p>
	 * The queue never holds more than {@link #getMaxQueueSize()} messages: new
	 * messages beyond that size are dropped, and the oldest queued messages
	 * are dropped to make room for the new ones.
	 * 
	 * @param msgs
	 *            The messages to be handled.
	 * @return The number of messages which were lost because they couldn't be
	 *         put into the message queue and therefore not be handled by the
	 *         {@link MessageHandler}.
	 */
	public int dispatch(List<Object> msgs) {
		int lostMessages = 0;

		synchronized (_queue) {
			// we must ensure that we do never add more messages then the size
			// allows
			int toBeInserted = Math.min(getMaxQueueSize(), msgs.size());
			int toBeKept = _queue.size() - Math.max(0, _queue.size() + toBeInserted - getMaxQueueSize());
			// the dropped old messages plus the new messages not inserted
			lostMessages = _queue.size() - toBeKept + (msgs.size() - toBeInserted);

			if (toBeKept != _queue.size()) {
				if (toBeKept == 0) {
					_queue.clear();
				} else {
					// drop the oldest messages
					_queue.subList(0, _queue.size() - toBeKept).clear();
				}
			}

			if (toBeInserted == msgs.size()) {
				_queue.addAll(msgs);
			} else {
				// When the batch is larger than the queue, its first messages are kept and its
				// tail is dropped.
				_queue.addAll(msgs.subList(0, toBeInserted));
			}
		}

		if (_executor != null) {
			// Each batch submits a run; one run may empty the whole queue, so later runs can find
			// it empty.
			_executor.execute(_runner);
		} else {
			// no executor, so the messages are forwarded in the calling thread
			forwardToMessageHandlers();
		}

		return lostMessages;
	}

	/**
	 * Forwards all queued messages to the message handlers and empties the
	 * queue.
	 */
	private void forwardToMessageHandlers() {
		// copy the queue so the handlers are called without holding the lock
		List<Object> copy;
		synchronized (_queue) {
			// Handlers are called with the lock released, so dispatch can keep filling the queue
			// meanwhile.
			copy = new ArrayList<>(_queue);
			// remove all forwarded messages
			_queue.clear();
		}
		for (Object m : copy) {
			_messageHandlerStrategy.passToMessageHandlers(m);
		}
	}
}
