/*
 * Extends the general connection statistics with frequency and throughput readings for incoming
 * and outgoing traffic.
 */
package com.quatelor.comm.net;

import com.quatelor.comm.ConnectionStatistics;

public interface NetConnectionStatistics extends ConnectionStatistics
{
	double getFrequencyIn();
	double getFrequencyOut();
	
	double getThroughputIn();
	double getThroughputOut();
}
