/*
 * Declares the read-only counters a connection reports through Connection.getStatistics: encoding
 * and decoding failures and times, and lost messages overall, incoming and outgoing.
 */
package com.quatelor.comm;

public interface ConnectionStatistics {

	public abstract int getEncodingFailures();

	public abstract int getDecodingFailures();

	public abstract double getDecodingTime();

	public abstract double getEncodingTime();

	public abstract int getLostMessages();

	public abstract int getLostMessagesIn();

	public abstract int getLostMessagesOut();

}
