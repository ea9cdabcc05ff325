/*
 * Contract for turning AMF media packets into RTP output. init ties the packetizer to an
 * application and session. handleAMFPacket and flushPackets write to an output stream and return
 * an int. getDescribeInfo and extractStreamInfo derive describe data from data and config packets,
 * while the packet, octet and sequence getters expose the counters that RTCP sender reports read.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket dataPacket, AMFPacket configPacket, int param1, int timescale);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket dataPacket, AMFPacket configPacket);
	public void setRTPWrapped(boolean isRTPWrapped);
	public long getPacketCount();
	public long getRTCPOctetCount();
	public int getNextSequence();
}
