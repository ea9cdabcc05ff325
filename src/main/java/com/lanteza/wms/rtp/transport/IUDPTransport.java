/*
 * Contract for a UDP transport keyed by bound socket address: bind returns the address that is
 * later passed to unbind and to the per-address sent and received packet counters. It also carries
 * an RTPContext, a multicast time-to-live and a logging context string.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String serverAddress, int serverPort, String clientAddress, int clientPort, int mode);
	public void unbind(InetSocketAddress socketAddress);
	public void unbindAll();
	public void copyContext(IUDPTransport udpTransport);
	public RTPContext getRTPContext();
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setLoggingContextStr(String loggingContextStr);
	public long getReceivedPacketCount(InetSocketAddress socketAddress);
	public long getSentPacketCount(InetSocketAddress socketAddress);
}
