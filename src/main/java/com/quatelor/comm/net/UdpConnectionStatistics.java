/*
 * Marker type for UDP connection statistics, adding nothing to the general network statistics.
 */
package com.quatelor.comm.net;

public interface UdpConnectionStatistics extends NetConnectionStatistics {
}
