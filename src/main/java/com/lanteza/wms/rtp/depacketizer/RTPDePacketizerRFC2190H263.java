/*
 * Rebuilds video frames from RTP packets that carry a two-byte payload header, grouping packets by
 * RTP timestamp into one RTPPacket per frame. handleRTPPacket keeps the frame under construction
 * in the packet field. A packet with a new timestamp sends the previous frame (except the first
 * one) and starts another. Payload is appended only once RTCP time sync is ready for that frame's
 * timecode. RTCP packets go to the shared rtcpHandler, and startup registers this object as the
 * timecode provider that getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] pendingData = null;
	private BitWriter bitWriter = null;
	private long lastSeq = -1;
	private int modeA = 0;
	private int modeB = 0;
	private H263Frame frame = null;
	private byte[] frameData = null;
	private byte[] lastFrameData = null;
	private Object lock = new Object();
	private long startTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int frameCount = 0;
	private boolean keyFrameSeen = false;
	private int gobCount = 0;
	private byte[] pendingFrame = null;
	private RTCPEventHandlerGeneric timeSyncListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean rtcpMissingWarned = false;
	private long syncTimecode = -1;
	private RTPPacket currentPacket = null;
	private boolean firstPacket = true;
	private byte[] header = null;


	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext,dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 41 * 15));
		// Zero-filled two-byte fragment inserted ahead of the payload whenever a packet has its V
		// bit set.
		header = new byte[2];
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			// Only video tracks whose sample type starts, ignoring case, with a fixed prefix are
			// accepted.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 460 / 74)))
			{
				return true;
			}
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int offset, int limit)
	{
		if (debugLog)
		{
			int maxLen = Math.min(limit, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(34 + 95, "") + rtpTrack.getTrackId() + "" + limit + Base64.insert("", 63 * 51) + DebugUtils.formatBytesShort(buf,offset, maxLen) + "");
		}

		if (!checkRTCPSSRC(sockAddr, rtpTrack, buf, offset, limit))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, buf, offset, limit);

	}
	
	private final RTPPacket getOrCreatePacket(long timecode)  
	{
			// A packet is created only when none is pending; its timecode is fixed at creation,
			// which the timestamp-change test in handleRTPPacket relies on.
			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(9);
				packet.setCodec(9); // h263
				packet.setFrameType(RTPPacket.FRAMETYPE_INTER); // NON-Keyframe 
				packet.setTimecode(timecode);
			}
			return packet;
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int offset, int limit)
	{
		if (debugLog)
		{
			int maxLen = Math.min(limit, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 77 + 114) + rtpTrack.getTrackId() + "" + limit + FileChunk.copyValueOf(30 - 2, "") + DebugUtils.formatBytesShort(buf,offset, maxLen) + "");
		}

		if (!checkRTPSSRC(sockAddr, rtpTrack, buf, offset, limit))
			return;

		limit = removeRTPPadding(buf, offset, limit);

		sequence.handleRTPPacket(rtpTrack,buf,  offset,  limit);

		long rtpts = BufferUtils.byteArrayToLong(buf, offset + 4,4);
		timestamp.set(rtpts);
		int timescale = rtpTrack.getTimescale();
		
		setVideoCodecId(rtpTrack,9);
		
		long currentTimestamp = timestamp.get();
		
		// timestamp changed: start a new packet
		if (packet != null && packet.getTimecode() != currentTimestamp)
		{
			// The first frame is dropped rather than sent, and each later frame is sent when the
			// next timestamp arrives; the marker bit is not read.
			if (!firstPacket)
			{
				sendPacket(rtpTrack, packet, false);
			}
			firstPacket = false;
			packet = null;
		}
		
		if (packet == null)
		{
			packet = getOrCreatePacket(currentTimestamp);
			// startTimecode follows the frame being built and feeds getAdjTimecode.
			startTimecode = currentTimestamp;
		}
				
		try
		{
			int cp = offset;
			
			int extLen = skipRTPExtensions(buf, offset, limit, 12);
			cp += extLen;
			
			// P is bit 1 and V is bit 2 of the first byte; PLEN takes the first byte's low bit and
			// the second byte's top five bits, e.g. 0x01 0x18 gives 32 + 3 = 35; PEBIT is the low
			// three bits.
			boolean p = ((buf[cp+0] >> 1) & 0x01) == 1;
			boolean v = ((buf[cp+0] >> 2) & 0x01) == 1;
			int plen = ((buf[cp+0] << 5) & 0x20) + ((buf[cp+1] >> 3) & 0x1F);
			int pebit = (buf[cp+1] & 0x07);
			cp += 2;
			
			// With P set, one more byte is skipped.
			if(p)
				cp++;

			if(packet != null)
			{
				// Until sync is ready for the frame's timecode, no payload is added and only the
				// missing-RTCP warning is checked.
				boolean proceed = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
				if (!proceed)
				{
					if (!proceed)
						checkRTCPMissingWarning();
				}
				else
				{
					if(plen > 0)
					{
						// PLEN bytes are skipped before the payload.
						cp+=plen;
					}

					if(v)
						packet.addFragment(new RTPPacketFragment(header));
					
					// The length remaining after all headers: a zero-length fragment is still
					// added, and a negative length is skipped.
					int l = (limit-(cp - offset));
					if (l >= 0)
					{
						RTPPacketFragment pff = new RTPPacketFragment(buf, cp, l);
						packet.addFragment(pff);
					}
				}
			}
		}
		catch (Exception e)
		{
			// On a parse error the payload is lost, but the frame under construction is kept.
			WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(9 * 17, "")+e.toString());
		}
	}
	
	
	

    public void startup(RTPTrack rtpTrack) 
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		this.timeSyncListener.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.timeSyncListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack) 
	{}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack) 
	{
		// Returns -1 until a frame has begun and RTCP sync covers its timecode.
		if (startTimecode == -1)
			return -1;
		if (!rtcpHandler.isTimeSyncReady(rtpTrack,startTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(startTimecode, rtpTrack.getTimescale());
	}
}
