package com.quatelor.comm.net;

import com.quatelor.comm.AbstractConnection;
import com.quatelor.comm.codec.Decoder;
import com.quatelor.comm.codec.Encoder;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Die Klasse <code>NetConnection</code> ist die Basisklasse für alle netzwerk-basierenden
 * Verbindungen. Sie bietet zusätzliche Funktionen zur Konfiguration von Encodierung und
 * Decodierung, sowie Pufferung von Daten.
 */
public abstract class NetConnection extends AbstractConnection
{
	/**
	 * Both buffers start at this size until a setter replaces them.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 16384;
	private static final int MIN_BUFFER_SIZE = 512;
	
	private Encoder<Object, ByteBuffer> _encoder = null;
	private Decoder<ByteBuffer, Object> _decoder = null;

	protected byte[] _inputBuffer = new byte[DEFAULT_BUFFER_SIZE];
	protected byte[] _outputBuffer = new byte[DEFAULT_BUFFER_SIZE];
	
	protected InetSocketAddress _localAddress;
	protected InetSocketAddress _remoteAddress;
	
	/**
	 * Liefert die lokale Netzwerkadresse für dieses Connection-Objekt.
	 * <p>
	 * Host-Name und Port-Nummer entsprechen dann der lokalen Seite der Verbindung.
	 * 
	 * @return	lokale IP-Socket-Adresse
	 */
	public InetSocketAddress getLocalAddress()
	{
		return _localAddress;
	}

	/**
	 * Liefert die Netzwerkadresse der Gegenstelle für dieses Connection-Objekt.
	 * <p>
	 * Host-Name und Port-Nummer entsprechen dann der Gegenstelle der Verbindung.
	 * 
	 * @return	entfernte IP-Socket-Adresse
	 */
	public InetSocketAddress getRemoteAddress()
	{
		return _remoteAddress;
	}
	
	/**
	 * Setzt einen Encoder für das <code>NetConnection</code>-Objekt.
	 * <p>
	 * @param encoder zu setzender Encoder
	 * @return
	 * 		<code>NetConnection</code>-Objekt
	 */
	public final NetConnection setEncoder(Encoder<Object, ByteBuffer> encoder)
	{
		// Null is accepted and makes hasEncoder return false.
		_encoder = encoder;
		return this;
	}
	
	/**
	 * Setzt einen Decoder für das <code>NetConnection</code>-Objekt.
	 * <p>
	 * @param decoder zu setzender Decoder
	 * @return
	 * 		<code>NetConnection</code>-Objekt
	 */
	public final NetConnection setDecoder(Decoder<ByteBuffer, Object> decoder)
	{
		// Null is accepted and makes hasDecoder return false.
		_decoder = decoder;
		return this;
	}
	
	/**
	 * Liefert den Encoder für das <code>NetConnection</code>-Objekt.
	 * <p>
	 * @return Encoder
	 */
	public final Encoder<Object, ByteBuffer> getEncoder()
	{
		return _encoder;
	}
	
	/**
	 * Liefert den Decoder für das <code>NetConnection</code>-Objekt.
	 * <p>
	 * @return Decoder
	 */
	public final Decoder<ByteBuffer, Object> getDecoder()
	{
		return _decoder;
	}
	
	/**
	 * Überprüft, ob ein Encoder in dem <code>NetConnection</code>-Objekt gesetzt wurde.
	 * <p>
	 * @return
	 * 		boolscher Ausdruck, ob Encoder gesetzt wurde (true) oder nicht (false).
	 */
	public final boolean hasEncoder()
	{
		if(_encoder != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Überprüft, ob ein Decoder in dem <code>NetConnection</code>-Objekt gesetzt wurde.
	 * <p>
	 * @return
	 * 		boolscher Ausdruck, ob Decoder gesetzt wurde (true) oder nicht (false).
	 */
	public final boolean hasDecoder()
	{
		if(_decoder != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Setzt die Größe des Eingangspuffers.
	 * <p>
	 * @param size
	 * 		Größe des Eingangspuffers.
	 * @return NetConnection
	 * 		<code>NetConnection</code>-Objekt
	 */
	public final NetConnection setInputBufferSize(int size)
	{
		// Sizes below 512, including zero and negative values, are raised to 512 so the buffer is
		// never smaller than that.
		_inputBuffer = new byte[Math.max(MIN_BUFFER_SIZE, size)];
		return this;
	}
	
	/**
	 * Setzt die Größe des Ausgangspuffers.
	 * <p>
	 * @param size
	 * 		Größe des Ausgangspuffers.
	 * @return NetConnection
	 * 		<code>NetConnection</code>-Objekt
	 */
	public final NetConnection setOutputBufferSize(int size)
	{
		// Same minimum of 512 as the input buffer; the previous output buffer and its contents are
		// replaced.
		_outputBuffer = new byte[Math.max(MIN_BUFFER_SIZE, size)];
		return this;
	}
	
	/**
	 * Narrows the return type so network connections expose frequency and throughput figures.
	 */
	@Override
	public abstract NetConnectionStatistics getStatistics();
}
