package com.quatelor.comm.net;

import com.quatelor.comm.ConnectionStatistics;

import java.util.Arrays;

/**
 * Keeps lost-message counts per direction and separate codec statistics for encoding and decoding;
 * counters are plain ints with no synchronization and no overflow check.
 */
class ConnectionStatisticsImpl implements ConnectionStatistics
{
	private int _lostMessagesIncoming;
	private int _lostMessagesOutgoing;
	
	private final CodecStatistics _encoderStats;
	private final CodecStatistics _decoderStats;

	/**
	 * Konstruktor der Klasse <code>ConnectionStatisticsImpl</code>.
	 */
	public ConnectionStatisticsImpl()
	{
		_lostMessagesIncoming = 0;
		_lostMessagesOutgoing = 0;
		_encoderStats = new CodecStatistics();
		_decoderStats = new CodecStatistics();
	}
	
	/**
	 * L&ouml;scht die Statistiken. 
	 * <p>
	 */
	public void clear()
	{
		_lostMessagesIncoming = 0;
		_lostMessagesOutgoing = 0;
		_encoderStats.clear();	
		_decoderStats.clear();
	}
	
	/**
	 * Z&auml;hlt die Anzahl aufgetretener Codier-Fehler hoch. 
	 * <p>
	 * @param num	Anzahl der aufgetretenen Codier-Fehler.
	 */
	public final void addEncodingFailures(int num)
	{
		_encoderStats.addFailures(num);
	}
	
	/**
	 * Z&auml;hlt die Anzahl aufgetretener Decodier-Fehler hoch. 
	 * <p>
	 * @param num	Anzahl der aufgetretenen Decodier-Fehler.
	 */
	public final void addDecodingFailures(int num)
	{
		_decoderStats.addFailures(num);
	}
	
	/**
	 * Liefert die Anzahl der Encodier-Fehler
	 * <p>
	 * @return int Anzahl der Encodier-Fehler
	 */
	public final int getEncodingFailures() { return _encoderStats.getFailures(); }
	
	/**
	 * Liefert die Anzahl der Decodier-Fehler
	 * <p>
	 * @return int Anzahl der Decodier-Fehler
	 */
	public final int getDecodingFailures() { return _decoderStats.getFailures(); }
	
	/**
	 * Zählt die Anzahl verlorener ankommender Nachrichten hoch. 
	 * <p>
	 * @param numMsgs	Anzahl verlorener ankommender Nachrichten.
	 */
	public final void addLostMessagesIn(int numMsgs)
	{
		_lostMessagesIncoming += numMsgs;
	}

	/**
	 * Zählt die Anzahl verlorener gesendeter Nachrichten hoch. 
	 * <p>
	 * @param numMsgs	Anzahl verlorener gesendeter Nachrichten.
	 */
	public final void addLostMessagesOut(int numMsgs)
	{
		_lostMessagesOutgoing += numMsgs;
	}
	
	/**
	 * Liefert die Anzahl der verlorenen Nachrichten 
	 * <p>
	 * @return int Anzahl der verlorenen Nachrichten
	 */
	public final int getLostMessages()
	{
		// Sum of both directions; may overflow int like the counters it adds.
		return _lostMessagesIncoming + _lostMessagesOutgoing;
	}

	/**
	 * Liefert die Anzahl der verlorenen ankommenen Nachrichten 
	 * <p>
	 * @return int Anzahl der verlorenen ankommenden Nachrichten
	 */
	public final int getLostMessagesIn()
	{
		return _lostMessagesIncoming;
	}
	
	/**
	 * Liefert die Anzahl der verlorenen gesendeten Nachrichten 
	 * <p>
	 * @return int Anzahl der verlorenen gesendeten Nachrichten
	 */
	public final int getLostMessagesOut()
	{
		return _lostMessagesOutgoing;
	}
	
	/**
	 * Zählt die Zeit zum Encodieren der Nachricht hoch. 
	 * <p>
	 * @param encodeTimeInNanoSec	Zeit zum Encodieren der Nachricht in Nanosekunden.
	 */
	public final void addEncodingTime(long encodeTimeInNanoSec)
	{
		_encoderStats.addInfo(encodeTimeInNanoSec);
	}
	
	/**
	 * Zählt die Zeit zum Decodieren der Nachricht hoch. 
	 * <p>
	 * @param decodeTimeInNanoSec	Zeit zum Decodieren der Nachricht in Nanosekunden.
	 */
	public final void addDecodingTime(long decodeTimeInNanoSec)
	{
		_decoderStats.addInfo(decodeTimeInNanoSec);
	}
	
	/**
	 * Liefert die durchschnittliche Decodier-Zeit der letzten Nachrichten in Millisekunden.
	 * <p>
	 * @return double Decodier-Zeit [ms]
	 */
	public final double getDecodingTime()
	{
		return _decoderStats.getCodecTime();
	}
	
	/**
	 * Liefert die durchschnittliche Encodier-Zeit der letzten Nachrichten in Millisekunden.
	 * <p>
	 * @return double Encodier-Zeit [ms]
	 */
	public final double getEncodingTime()
	{
		return _encoderStats.getCodecTime();
	}
	
	
	/**
	 * Interne Hilfsklasse zur Analyse des Kommunikationsverhaltens
	 */
	private static final class CodecStatistics
	{
		private final long _codecTimes[];
		private int _currentSize;
		private int _pos;
		private double _codecTimesTotal;
		private int _failures;

		/**
		 * Konstruktor der Klasse <code>CodecStatistics</code>.
		 */
		public CodecStatistics()
		{
			_currentSize = 0;
			_pos = 0;
			_codecTimesTotal = 0;
			_failures = 0;
			// Ring of 101 slots; the average covers at most this many recent samples.
			_codecTimes = new long[101];
			clear();
		}
		
		/**
		 * L&ouml;scht die Statistiken. 
		 * <p>
		 */
		public void clear()
		{	
			// Clearing leaves _pos where it was; that is harmless because every slot is zeroed, so
			// the next sample still subtracts zero.
			Arrays.fill(_codecTimes, 0);
			_codecTimesTotal = 0.0;
			_currentSize = 0;
			_failures = 0;
		}
		
		/**
		 * Z&auml;hlt die Zeit zum ver-/entschlüsseln einer Nachricht hoch. 
		 * <p>
		 * @param codecTime		Zeit zum ver-/entschlüsseln einer Nachricht in Nanosekunden.
		 */
		public void addInfo(long codecTime)
		{
			// Running total is adjusted by the slot being overwritten, so the sum always covers
			// only the last 101 samples; slots start at zero, so the first pass subtracts nothing.
			_codecTimesTotal += (codecTime - _codecTimes[_pos]);
			_codecTimes[_pos] = codecTime;
			
			// The count stops at the array length, so after 101 samples the average divides by
			// 101, not by the number of calls.
			if(_currentSize < _codecTimes.length)
				_currentSize++;

			// Advances the ring position, wrapping from 100 back to 0.
			_pos = (_pos + 1) % _codecTimes.length;
		}

		/**
		 * Liefert den durchschnittlichen Wert der Codier-Zeit in Millisekunden.
		 * <p>
		 * @return double durchschnittliche Codier-Zeit [ms]
		 */
		public double getCodecTime()
		{
			// With no samples the average is reported as 0 instead of dividing by zero.
			if(_currentSize == 0)
				return 0;
			else
				return (_codecTimesTotal / _currentSize) / 1000.0 / 1000.0;
		}
		
		/**
		 * Zählt die Anzahl der Codier-Fehler hoch. 
		 * <p>
		 * @param num	Anzahl der Codier-Fehler
		 */
		public void addFailures(int num)
		{
			_failures += num;
		}
		
		/**
		 * Liefert die Anzahl der Codier-Fehler. 
		 * <p>
		 * @return int Anzahl der Codier-Fehler
		 */
		public int getFailures()
		{
			return _failures;
		}
		
		public String toString()
		{
			// The millisecond value is cast to int, so averages under 1 ms print as 0.
			return "codec time: " + (int)getCodecTime() + " ms";
		}
	}
}
