package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

/**
 * Receives RTP or RTCP packets of a track (from a UDP port or interleaved in the RTSP connection; address may be null).
 */
public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress address, byte[] data, int offset, int length);
}
