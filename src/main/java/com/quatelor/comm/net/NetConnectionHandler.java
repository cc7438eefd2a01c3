package com.quatelor.comm.net;

import com.quatelor.comm.Server;

/**
 * Konfigurierbarer Handler für Verbindungen
 *
 * @param <S>	Server-Typ
 * @param <C>	Connection-Typ
 * @param <T>	Typ der Client-Kennung
 */
public abstract class NetConnectionHandler<S extends Server, C extends NetConnection, T>
{
	private final NetConnectionConfigurator<C> _configurator;
	private final int _maxConnections;
	
	/**
	 * Erzeugt einen Handler mit Configurator und einer unbeschr&auml;nkten 
	 * Anzahl von m&ouml;glichen Verbindungen.
	 * <p>
	 * @param configurator Configurator f&uuml;r neue Verbindungen
	 */
	protected NetConnectionHandler(NetConnectionConfigurator<C> configurator)
	{
		// Integer.MAX_VALUE serves as the unlimited connection count.
		this(configurator, Integer.MAX_VALUE);
	}
	
	/**
	 * Erzeugt einen Handler mit Configurator und einer spezifizierten
	 * maximalen Anzahl von m&ouml;glichen Verbindungen.
	 * <p>
	 * @param configurator 		Configurator f&uuml;r neue Verbindungen
	 * @param maxConnections	maximale Anzahl von m&ouml;glichen Verbindungen
	 */
	protected NetConnectionHandler(NetConnectionConfigurator<C> configurator, int maxConnections)
	{
		// Both checks fail at construction so handleConnection never works with a missing
		// configurator or a limit that admits nothing.
		if(configurator == null)
		{
			throw new IllegalArgumentException("configurator must not be null");
		}
	
		if(maxConnections <= 0)
		{
			throw new IllegalArgumentException("maxConnections must be > 0");
		}
		
		_configurator = configurator;
		_maxConnections = maxConnections;
	}
	
	/**
	 * Methode wird von den Servern aufgerufen, um ein neues Connection-Objekt zu erzeugen 
	 * <p>
	 * @param server			Refernez zum Server-Objekt
	 * @param clientIdentifier	Kennung des Clients dieser Verbindung
	 * @return	Instanz einer Verbindung
	 */
	protected abstract C createConnection(S server, T clientIdentifier);

	/**
	 * Methode wird von den Servern vor dem Aufruf von <i>createConnection</i> 
	 * aufgerufen, um zu pr&uuml;fen, ob die Verbindung akzeptiert wird.
	 * <p> 
	 * Achtung: Um nachtr&auml;gliche Verbindungsabbr&uuml;che aufgrund nicht eingehaltener 
	 * maximaler Verbindungsanzahl zu verhindern, MUSS diese Methode Thread-sicher 
	 * implementiert werden!
	 * <p> 
	 * @param server			Refernez zum Server-Objekt
	 * @param clientIdentifier	zu pr&uuml;fende Client-Kennung
	 * @return	<true>, falls die Verbindung akzeptiert wird
	 */
	protected boolean acceptConnection(S server, T clientIdentifier)
	{
		return true;
	}
	
	/**
	 * Server-Methode, die bei neuen Verbindungen zum konfigurierten Server-Socket aufgerufen wird
	 * <p>
	 * @param server			Refernez zum Server-Objekt
	 * @param clientIdentifier	Kennung des Clients dieser Verbindung
	 * @return neue Verbindung oder null, falls diese nicht akzeptiert wird
	 */
	public final C handleConnection(S server, T clientIdentifier)
	{
		// The limit is checked against the server's current count before acceptConnection; two
		// calls at the same time can both pass, which is why acceptConnection must be thread-safe.
		if(server.countConnections() < getMaxConnections())
		{
			// Verbindungen, die nicht akzeptiert werden, werden ignoriert
			if(acceptConnection(server, clientIdentifier))
			{
				// Fabrik-Methode aufrufen, um die neue Verbindung zu erzeugen
				C conn = createConnection(server, clientIdentifier);
				// Every created connection is configured before being returned, so callers receive
				// it with codec and buffers set.
				_configurator.configure(conn);
				return conn;
			}
		}
		// Null means the limit was reached or the connection was refused.
		return null;
	}
	
	/**
	 * Max Anzahl von m&ouml;glichen Verbindungen
	 * <p>
	 * @return	max Anzahl m&ouml;glicher Verbindungen
	 */
	public final int getMaxConnections()
	{
		return _maxConnections;
	}
	
	/**
	 * Liest den Configurator.
	 * <p>
	 * @return	Configurator
	 */
	public final NetConnectionConfigurator<C> getConfigurator()
	{
		return _configurator;
	}
}
