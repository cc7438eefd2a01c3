package com.quatelor.comm;

/**
 * Interface to abstract the handling of {@link MessageHandler}s and {@link Object}s send with the
 * {@link Connection#send(Object)} method.
 * 
 * By using this abstraction, it is possible to include/exclude super- and subclasses for the
 * matching of message Objects to {@link MessageHandler} instances:
 * 
 * Include: An instance of a {@link MessageHandler} registered with a super-class of a message will
 * also get calls with the subclass objects/dtos
 * 
 * Exclude: A {@link MessageHandler} registered with a super-class of a message will only be called
 * with object of the exact same type
 * 
 */
interface MessageHandlerStrategy {

  /**
   * @see Connection#addMessageHandler(Class, MessageHandler)
   */
  <M> void addMessageHandler(Class<M> messageClass, MessageHandler<M> handler);

  /**
   * @see Connection#removeMessageHandler(Class, MessageHandler)
   */
  <M> void removeMessageHandler(Class<M> messageClass, MessageHandler<M> handler);

  /**
   * Pass a generic object to all the {@link MessageHandler}s that should be notified for that
   * object. The exact behavior depends on the actual logic used to determine the intended handlers.
   * 
   * @param message The message to pass to the handlers.
   */
  void passToMessageHandlers(Object message);

}
