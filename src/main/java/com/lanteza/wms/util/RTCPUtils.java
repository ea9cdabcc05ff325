/*
 * Builds RTCP sender-report packets from a template and converts Unix-millisecond time to 64-bit
 * NTP timestamps, with the seconds part in the high 32 bits and the fraction in the low 32.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	/**
	 * msb1baseTime is the NTP epoch in Unix milliseconds; msb0baseTime is exactly 2^32 seconds
	 * later, where the 32-bit seconds field wraps.
	 */
	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;
	
	public static final byte[]  SR_PACKET = new byte[] {};        

	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTimestamp, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] srPacket = null;
		
		try{
			// Each call writes into a fresh copy, leaving the shared template unchanged.
			srPacket=new byte[SR_PACKET.length];
			System.arraycopy( SR_PACKET,	// source
		               0,           		// offset in source
		               srPacket,  			// target
		               0,           		// offset in target
		               srPacket.length); 	// length of copy

			long ssrc = rtpTrack.getSSRC();
			// Fields follow the sender-report layout after the 4-byte header: SSRC at offset 4,
			// NTP timestamp at 8 (8 bytes), RTP timestamp at 16, packet count at 20, octet count
			// at 24.
			int idx = 4;
			BufferUtils.longToByteArray(ssrc, srPacket, idx, 4);
			idx += 4;
			BufferUtils.longToByteArray(ntpTimestamp, srPacket, idx, 8);
			idx += 8;
			BufferUtils.longToByteArray(rtpTimestamp, srPacket, idx, 4);
			idx += 4;
			BufferUtils.longToByteArray(packetCount, srPacket, idx, 4);
			idx += 4;
			BufferUtils.longToByteArray(octetCount, srPacket, idx, 4);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.insert("", (52+8)) + e.toString());
			e.printStackTrace();
		}
		
		return srPacket;
	}
	
	public static long toNtpTime(long msTime)
	{
		long offset;
		boolean flag = msTime < msb0baseTime;
		if(flag)
			offset = msTime - msb1baseTime;
		else
			offset = msTime - msb0baseTime;
		long seconds = offset / 1000L;
		// fractional part of the second in units of 1/2^32
		long fraction = offset % 1000L * 4294967296L / 1000L;
		if(flag)
			seconds |= 0x80000000L;
		// For example, msTime 0 is before msb0baseTime, so offset is 2208988800000, seconds is
		// 2208988800 (its top bit is already set), fraction is 0, and the result is 2208988800
		// shifted left by 32.
		return seconds << 32 | fraction;
	}
}
