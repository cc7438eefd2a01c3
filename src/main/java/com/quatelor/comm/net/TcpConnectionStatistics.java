/*
 * Adds no members to NetConnectionStatistics; TcpConnection.getStatistics returns its send,
 * receive and codec counters through this type.
 */
package com.quatelor.comm.net;

public interface TcpConnectionStatistics extends NetConnectionStatistics {

}
