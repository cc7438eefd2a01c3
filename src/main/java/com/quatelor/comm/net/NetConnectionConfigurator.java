package com.quatelor.comm.net;

import com.quatelor.comm.ConnectionConfigurator;
import com.quatelor.comm.ReconnectStrategy;
import com.quatelor.comm.codec.Decoder;
import com.quatelor.comm.codec.Encoder;

import java.nio.ByteBuffer;

/**
 * Holds settings that configure applies to each new connection; -1 marks a buffer size as not set.
 */
public abstract class NetConnectionConfigurator<C extends NetConnection> extends ConnectionConfigurator<C>
{
	private final Encoder<Object, ByteBuffer> _encoder;
	private final Decoder<ByteBuffer, Object> _decoder;
	
	private int _inputBufferSize;
	private int _outputBufferSize;
	
	private boolean _autoReconnectStrategyFlag = false;
	private ReconnectStrategy _autoReconnectStrategy = null;
	
	/**
	 * Konstruktor der Klasse <code>NetConnectionConfigurator</code>.
	 * 
	 * @param encoder	Encoder-Instanz
	 * @param decoder	Decoder-Instanz
	 */
	public NetConnectionConfigurator(Encoder<Object, ByteBuffer> encoder, Decoder<ByteBuffer, Object> decoder)
	{
		_inputBufferSize = -1;
		_outputBufferSize = -1;
		
		_encoder = encoder;
		_decoder = decoder;
	}
	
	public final void setAutoReconnectStrategy(ReconnectStrategy strategy)
	{
		// A separate flag is kept so that a null strategy can still be set deliberately and passed
		// on by configure.
		_autoReconnectStrategyFlag = true;
		_autoReconnectStrategy = strategy;
	}
	
	public final void unsetAutoReconnectStrategy()
	{
		_autoReconnectStrategyFlag = false;
		_autoReconnectStrategy = null;
	}
	
	public final boolean isAutoReconnectStrategySet()
	{
		return _autoReconnectStrategyFlag;
	}
	
	public final ReconnectStrategy getAutoReconnectStrategy()
	{
		return _autoReconnectStrategy;
	}
	
	/**
	 * Setzt die Gr&ouml;&szlig;e des Eingangspuffers.
	 * <p>
	 * @param size 	Gr&ouml;&szlig;e des Eingangspuffers
	 */
	public final void setInputBufferSize(int size)
	{
		_inputBufferSize = size;
	}
	
	/**
	 * Entfernt die Gr&ouml;&szlig;e des Eingangspuffers.
	 */
	public final void unsetInputBufferSize()
	{
		_inputBufferSize = -1;
	}
	
	/**
	 * Testet, ob die Gr&ouml;&szlig;e des Eingangspuffers gesetzt wurde.
	 * <p>
	 * return boolean <code>true</code>, wenn die Gr&ouml;&szlig;e des Eingangspuffers gesetzt wurde, sonst <code>false</code>
	 */
	public final boolean isInputBufferSizeSet()
	{
		// Zero or negative sizes count as not set, so configure leaves the connection's buffer
		// unchanged.
		if(_inputBufferSize > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Liest die Gr&ouml;&szlig;e des Eingangspuffers.
	 * <p>
	 * @return int Gr&ouml;&szlig;e des Eingangspuffers
	 */
	public final int getInputBufferSize()
	{
		return _inputBufferSize;
	}
	
	/**
	 * Setzt die Gr&ouml;&szlig;e des Ausgangspuffers.
	 * <p>
	 * @param size 	Gr&ouml;&szlig;e des Ausgangspuffers
	 */
	public final void setOutputBufferSize(int size)
	{
		_outputBufferSize = size;
	}
	
	/**
	 * Entfernt die Gr&ouml;&szlig;e des Ausgangspuffers.
	 */
	public final void unsetOutputBufferSize()
	{
		_outputBufferSize = -1;
	}
	
	/**
	 * Testet, ob die Gr&ouml;&szlig;e des Ausgangspuffers gesetzt wurde.
	 * <p>
	 * return boolean <code>true</code>, wenn die Gr&ouml;&szlig;e des Ausgangspuffers gesetzt wurde, sonst <code>false</code>
	 */
	public final boolean isOutputBufferSizeSet()
	{
		if(_outputBufferSize > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Liest die Gr&ouml;&szlig;e des Ausangspuffers.
	 * <p>
	 * @return int Gr&ouml;&szlig;e des Ausgangspuffers
	 */
	public final int getOutputBufferSize()
	{
		return _outputBufferSize;
	}
	
	/**
	 * Liefert den im Configurator gesetzten Encoder.
	 * <p>
	 * @return	Encoder-Instanz
	 */
	public final Encoder<Object, ByteBuffer> getEncoder()
	{
		return _encoder;
	}
	
	/**
	 * Liefert den im Configurator gesetzten Decoder.
	 * <p>
	 * @return	Decoder-Instanz
	 */
	public final Decoder<ByteBuffer, Object> getDecoder()
	{
		return _decoder;
	}
	
	/**
	 * Konfiguriert eine als Parameter &uuml;bergebene Verbindung. 
	 * <p>
	 * Ggf. vorhandene Parameter werden &uuml;berschrieben, 
	 * nicht gesetzte Werte bleiben unver&auml;ndert (falls nicht standardisiert)
	 * <p>
	 * @param conn Verbindung
	 */
	@Override
	public void configure(C conn)
	{
		// The strategy is only applied when set, so a connection keeps its own strategy otherwise.
		if(isAutoReconnectStrategySet())
			conn.setAutoReconnectStrategy(getAutoReconnectStrategy());
		
		// Encoder and decoder are always applied, even when null, overwriting whatever the
		// connection had.
		conn.setEncoder(_encoder);
		conn.setDecoder(_decoder);
		
		// Only positive sizes are applied; the connection then raises values below 512 to 512.
		if(getInputBufferSize() > 0)
		{
			conn.setInputBufferSize(getInputBufferSize());
		}
		if(getOutputBufferSize() > 0)
		{
			conn.setOutputBufferSize(getOutputBufferSize());
		}
	}
}
