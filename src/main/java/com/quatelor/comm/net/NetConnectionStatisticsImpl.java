package com.quatelor.comm.net;

import java.util.Arrays;

/**
 * One class serves both TCP and UDP statistics, adding byte-rate tracking in each direction.
 */
class NetConnectionStatisticsImpl extends ConnectionStatisticsImpl implements TcpConnectionStatistics, UdpConnectionStatistics
{
	private final ByteStats _byteStatsIn;
	private final ByteStats _byteStatsOut;
	
	/**
	 * Konstruktor der Klasse <code>NetConnectionStatisticsImpl</code>.
	 */
	public NetConnectionStatisticsImpl()
	{
		super();
		_byteStatsIn = new ByteStats();
		_byteStatsOut = new ByteStats();
	}
	
	/**
	 * L&ouml;scht die Statistiken.
	 */
	@Override
	public void clear()
	{
		super.clear();
			
		_byteStatsIn.clear();
		_byteStatsOut.clear();
	}
	
	/**
	 * Liefert die Empfangsfrequenz in Hertz
	 * <p>
	 * @return double Empfangsfrequenz [Hz]
	 */
	@Override
	public final double getFrequencyIn()
	{
		return _byteStatsIn.getFrequency();
	}
	
	/**
	 * Liefert die Sendefrequenz in Hertz
	 * <p>
	 * @return double Sendefrequenz [Hz]
	 */
	@Override
	public final double getFrequencyOut()
	{
		return _byteStatsOut.getFrequency();
	}
	
	/**
	 * Liefert den Empfangsdurchsatz in Bytes pro Sekunde
	 * <p>
	 * @return double Empfangsdurchsatz [Bytes/Sekunde]
	 */
	@Override
	public final double getThroughputIn()
	{
		return _byteStatsIn.getThroughput();
	}

	/**
	 * Liefert den Sendedurchsatz in Bytes pro Sekunde
	 * <p>
	 * @return double Sendedurchsatz [Bytes/Sekunde]
	 */
	@Override
	public final double getThroughputOut()
	{
		return _byteStatsOut.getThroughput();
	}
	
	/**
	 * Erfasst die Datenmenge einer encodierten Nachricht. 
	 * <p>
	 * @param dataSize	Datenmenge in Bytes
	 */
	public final void addEncodeInfo(int dataSize)
	{
		_byteStatsOut.addInfo(dataSize);
	}
	
	/**
	 * Erfasst die Datenmenge einer decodierten Nachricht. 
	 * <p>
	 * @param dataSize	Datenmenge in Bytes
	 */
	public final void addDecodeInfo(int dataSize)
	{
		_byteStatsIn.addInfo(dataSize);
	}
	
	public String toString()
	{
		return new StringBuilder("[stats in]: ").append(_byteStatsIn).append(" [stats out]: ").append(_byteStatsOut).toString();	
	}
	
	/**
	 * Interne Hilfsklasse zur Analyse des Kommunikationsverhaltens
	 */
	private static final class ByteStats
	{
		private final int _size;
		private final long _times[];
		private final int _bytes[];
		private final double _throughputs[];
		private final double _frequencies[];
		private int _currentSize;
		private int _ratesSize;
		private int _pos;
		private int _bytesTotal;
		private double _throughputsTotal;
		private double _frequenciesTotal;

		/**
		 * Konstruktor der Klasse <code>ByteStats</code>.
		 */
		public ByteStats()
		{
			_currentSize = 0;
			_pos = 0;
			_bytesTotal = 0;
			_throughputsTotal = 0;
			_frequenciesTotal = 0;
			_size = 101;
			_times = new long[_size];
			_bytes = new int[_size];
			_throughputs = new double[_size];
			_frequencies = new double[_size];
			clear();
		}
		
		/**
		 * L&ouml;scht die Statistiken. 
		 * <p>
		 */
		public void clear()
		{	
			Arrays.fill(_times, 0);
			Arrays.fill(_bytes, 0);
			Arrays.fill(_throughputs, 0);
			Arrays.fill(_frequencies, 0);
			_pos = 0;
			_bytesTotal = 0;
			_throughputsTotal = 0;
			_frequenciesTotal = 0;
			_currentSize = 0;
			_ratesSize = 0;
		}
		
		/**
		 * Z&auml;hlt die Datensumme hoch. 
		 * <p>
		 * @param dataSize		Datensumme in Bytes
		 */
		public void addInfo(int dataSize)
		{
			addInfo(System.nanoTime(), dataSize);
		}
		
		/**
		 * Verarbeitet den Zeitpunkt und die Datensumme. 
		 * <p>
		 * @param time		Zeit in Nanosekunden
		 * @param dataSize	Datensumme in Bytes
		 */
		public void addInfo(long time, int dataSize)
		{	
			// Running byte total over the last 101 messages, adjusted by the value in the slot
			// being overwritten; it is an int and can overflow.
			_bytesTotal += dataSize - _bytes[_pos];
			_times[_pos] = time;
			_bytes[_pos] = dataSize;
			
			// The first message counts here but stores no rate; _ratesSize counts the stored rates.
			if(_currentSize < _size)
				_currentSize++;
			
			// falls mehr als eine Nachricht empfangen wurde (sonst Division durch 0)
			if(_currentSize > 1)
			{
				// While filling, (_pos + 1) % _currentSize is slot 0, the oldest entry; once full
				// it is the slot after _pos, also the oldest. Example: 5 entries at _pos 4
				// compares against slot 0.
				int oldest = (_pos + 1) % _currentSize;
				double deltaTime = _times[_pos] - _times[oldest];
				
				double newThroughput = 0.0;
				double newFrequency = 0.0;
				
				// Two messages stamped with the same nanoTime give zero elapsed time; both rates
				// are then stored as 0.
				if(deltaTime != 0.0)
				{
					newThroughput = 1000.0 * 1000 * 1000 * (_bytesTotal - _bytes[oldest]) / deltaTime; // [Byte/Nanosekunden] -> [Byte/Sekunden]
					// Counts the messages after the oldest over the span from oldest to newest, e.g.
					// 11 messages in 1 s gives 10 Hz, one per interval.
					newFrequency = 1000.0 * 1000 * 1000 * (_currentSize - 1) / deltaTime; // [N/Nanosekunden] -> [N/Sekunde]
				}
				
				// The reported throughput and frequency are averages of per-message window rates,
				// not a single window rate.
				_throughputsTotal += newThroughput - _throughputs[_pos];
				_frequenciesTotal += newFrequency - _frequencies[_pos];

				_throughputs[_pos] = newThroughput;
				_frequencies[_pos] = newFrequency;
				if(_ratesSize < _size)
					_ratesSize++;
			}

			_pos = (_pos + 1) % _size;
		}
		
		/**
		 * Liefert den aktuellen Datendurchsatz in Bytes/Sekunde.
		 * <p>
		 * @return double Datensatzdurchsatz [Bytes/Sekunde]
		 */
		public double getThroughput()
		{
			if(_ratesSize == 0)
				return 0.0;
			else
				return _throughputsTotal / _ratesSize;
		}
		
		/**
		 * Liefert die aktuelle Frequenz in Hertz.
		 * <p>
		 * @return double Datensatzfrequenz [Hertz]
		 */
		public double getFrequency()
		{
			if(_ratesSize == 0)
				return 0.0;
			else
				return _frequenciesTotal / _ratesSize;
		}
		
		public String toString()
		{
			// Throughput is shown in kB with 1000 bytes per kB; frequency is cut to an int.
			return String.format("%.2f kB/s %d Hz", getThroughput()/1000, (int)getFrequency());
		}
	}
}
