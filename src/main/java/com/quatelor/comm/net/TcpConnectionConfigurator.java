package com.quatelor.comm.net;

import com.quatelor.comm.codec.Decoder;
import com.quatelor.comm.codec.Encoder;

import java.nio.ByteBuffer;

public class TcpConnectionConfigurator extends NetConnectionConfigurator<TcpConnection> {

	private int _timeout = -1;

	/**
	 * Instantiates a new TCP connection configurator.
	 * 
	 * @param encoder
	 *            the encoder
	 * @param decoder
	 *            the decoder
	 */
	public TcpConnectionConfigurator(Encoder<Object, ByteBuffer> encoder, Decoder<ByteBuffer, Object> decoder) {
		super(encoder, decoder);
	}

	@Override
	public void configure(TcpConnection connection) {

		super.configure(connection);

		// -1 means not set, so the connection keeps its own default timeout.
		if (_timeout >= 0) {
			connection.setTimeout(_timeout);
		}
	}

	/**
	 * Sets the TCP timeout of the configured connections.
	 * 
	 * @param timeout
	 *            the timeout in milliseconds.
	 */
	public final void setTcpTimeout(int timeout) {
		// 0 is allowed and means an infinite socket timeout.
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout must be greater or equal to 0");
		}
		_timeout = timeout;
	}
}
