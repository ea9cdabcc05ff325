/*
 * Rebuilds video frames from RTP packets that start with a four-byte aggregation header and may
 * carry a metadata block and a second length-prefixed block, then passes each frame to sendPacket.
 * handleRTPPacket tracks sequence numbers and timestamps in shared fields. Until a marker packet
 * arrives it discards input. After that it gathers payload fragments into one RTPPacket per frame
 * and sends the frame on the marker bit. Metadata that arrives before the codec configuration is
 * known is buffered across consecutive packets and handed to parsePayloadDescription, which stores
 * it through setCodecConfig; startup registers this object as the RTCP timecode provider that
 * getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * longValue() of this sequence is compared with lastSeq and lastPendingSeq to detect gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames and whenever a gap or the initial wait discards
	 * data.
	 */
	private RTPPacket packet = null;
	/**
	 * Metadata bytes gathered so far; lastPendingSeq is the sequence of the last packet appended
	 * (-1 when none), so a continuation is accepted only if it arrives exactly one sequence later.
	 */
	private byte[] pendingCodecData = null;
	private long lastPendingSeq = -1;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet (the marker packet while waiting); -1 until then,
	 * which makes getAdjTimecode return -1.
	 */
	private long startTimecode = -1;
	private long lastSeq = -1;
	/**
	 * True while packets are discarded until the next marker bit; startup replaces it with the
	 * track's setting.
	 */
	private boolean waitForFirstEnd = true;
	/**
	 * Counts packets discarded while waiting; reset to 0 when a gap restarts the wait.
	 */
	private int frameCount = 0;
	private RTCPEventHandlerGeneric timeSyncListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Latched true once configuration is known, from setCodecConfig or from the track.
	 */
	private boolean codecConfigReceived = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext,dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 27 * 51));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			// Only video tracks whose sample type starts, ignoring case, with a fixed prefix are
			// accepted.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 50 + 84)))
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(26 + 78, "") + rtpTrack.getTrackId() + "" + limit+ FileChunk.copyValueOf(31 - 17, "") + DebugUtils.formatBytesShort(buf,offset, maxLen) + "");
		}

		// RTCP packets failing the SSRC check never reach the shared handler.
		if (!checkRTCPSSRC(sockAddr, rtpTrack, buf, offset, limit))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, buf, offset, limit);

	}

	public void setCodecConfig(RTPTrack rtpTrack,byte[] data, int offset, int datasize)
	{
		synchronized(lock)
		{
			// The range is copied into a new array under lock before the track stores it.
			byte[] codecConfig = new byte[datasize];
			System.arraycopy(data, offset, codecConfig, 0, datasize);
			rtpTrack.setCodecConfig(codecConfig);
			codecConfigReceived = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Once true, the flag is not read from the track again.
		if (!codecConfigReceived)
			codecConfigReceived = rtpTrack.isCodecConfig();
		return codecConfigReceived;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	static public String logTimeContext(RTPTrack rtpTrack)
	{
		String staticContext="";
		Date curDate = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(FileChunk.copyValueOf(9 - -39, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);			
		// Falls back to a fixed label when no track is given, then appends the current time
		// formatted in the system default zone and locale.
		return (rtpTrack == null ? FileChunk.copyValueOf(114 - 42, "" ) : rtpTrack.getStream().getStreamName())+Base64.insert("", 39 * 19)+formatter.format(curDate)+FileChunk.copyValueOf(310 / 76, "");
	}
	
	public void parsePayloadDescription(RTPTrack rtpTrack,byte[] buf)
	{
		String r = "";
		if (buf.length >= 4)
			r = BufferUtils.byteArrayToString(buf, 0, 4);
		// Only buffers whose first four bytes match a fixed tag are parsed.
		if (!r.equals(FileChunk.copyValueOf(461 / 81, ""))) // check that
													// these are all of
													// codec config
													// data
			return;
		// Entries start at byte 8, each with a 2-byte size and 2-byte type; the next entry begins
		// bs + 4 bytes later, e.g. an entry at 8 with bs 100 is followed by one at 112.
		for (int i = 8; i < buf.length;)
		{
			int bs = BufferUtils.byteArrayToInt(buf, i, 2);
			String type = BufferUtils.byteArrayToString(buf, i + 2, 2);
			try
			{
				if (type.equals(FileChunk.copyValueOf(9 + 39, "")))
				{
					int cp = i + 4;
					// Inner atom: a 4-byte length counted from cp, then a 4-byte type; trakend
					// marks its end.
					int len = BufferUtils.byteArrayToInt(buf, cp, 4);
					int trakend = cp + len;
					type = BufferUtils.byteArrayToString(buf, cp + 4, 4);
					cp += 8;
					if (type.equals(Base64.insert("", 116 - 54)))
					{
						// These fixed fields add 42 bytes, so the name's length byte sits 50 bytes
						// past the inner atom's start.
						cp += 8; // skip prefix
						cp += 4; // version flags
						cp += 4; // creation
						cp += 4; // modification
						cp += 4; // id
						cp += 2;
						cp += 2;
						cp += 4; // duration
						cp += 4; // language
						cp += 4; // quality
						cp += 2;
						// The name is one length byte followed by nlen bytes; 30 more bytes follow
						// before the child atoms.
						int nlen = BufferUtils.byteArrayToInt(buf, cp, 1);
						String n = BufferUtils.byteArrayToString(buf, cp + 1, nlen);
						cp += nlen + 1;
						cp += 30; // skip
						do
						{
							// Each child has a 4-byte length that includes its 8-byte header; a
							// zero length stops the walk because cp would not advance.
							len = BufferUtils.byteArrayToInt(buf, cp, 4);
							if (len == 0)
								break;
							type = BufferUtils.byteArrayToString(buf, cp + 4, 4);
							// The matching child's body, without its 8-byte header, becomes the
							// codec configuration.
							if (type.equals(FileChunk.copyValueOf(24 + 56, "")))
								setCodecConfig(rtpTrack, buf, cp + 8, len - 8);
							cp += len;
						} while (cp < trakend);
					}
				}
			}
			catch (Exception e)
			{
				// A failure inside one entry is logged, and the walk continues with the next
				// entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.copyValueOf(27 * 49, "")+ e.toString());
				e.printStackTrace();
			}
			i += bs + 4;
			// Stops once at most four bytes remain from i.
			if (i + 4 >= buf.length)
				break;
		}
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int offset, int limit)
	{
		if (debugLog)
		{
			int maxLen = Math.min(limit, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(1 - 48, "") + rtpTrack.getTrackId() + "" + limit + Base64.insert("", 27 * 31) + DebugUtils.formatBytesShort(buf,offset, maxLen) + "");
		}

		// Packets failing the SSRC check update neither the sequence nor the timestamp.
		if (!checkRTPSSRC(sockAddr, rtpTrack, buf, offset, limit))
			return;

		limit = removeRTPPadding(buf, offset, limit);

		sequence.handleRTPPacket(rtpTrack,buf,  offset,  limit);

		// The RTP timestamp is the unsigned 32-bit value at bytes 4-7 of the fixed header.
		long rtpts = BufferUtils.byteArrayToLong(buf, offset + 4,4);
		timestamp.set(rtpts);
		
		setVideoCodecId(rtpTrack,7);
		int startoffset=0;
		try
		{
			int cp = offset;

			// The marker bit, the top bit of the second RTP header byte, ends a frame.
			boolean marker = ((buf[cp+1] >> 7) & 0x01) == 1;
			
			// startoffset is relative to offset and begins past the 12-byte fixed RTP header and
			// any extension.
			startoffset = skipRTPExtensions(buf, offset, limit, 12);
			cp += startoffset;

			// aggregation header
			int fragmentType = (buf[cp+0] >> 2) & 0x03;
			// zbit picks the frame type, tbit announces a metadata block, and ibit (in byte 1)
			// announces a second length-prefixed block.
			boolean zbit = ((buf[cp+0] >> 1) & 0x01) == 1;
			boolean tbit = ((buf[cp+0] >> 0) & 0x01) == 1;
			boolean ibit = ((buf[cp+1] >> 7) & 0x01) == 1;
			boolean pbit = ((buf[cp+2] >> 7) & 0x01) == 1;

			cp+=4;
			// skip the 4-byte aggregation header
			startoffset+=4;
			
			int securityType = 0;

			int streamTimecode = 0;

			int dubTimecode = 0;
			
			int mLen =0;
			if(tbit) 
			{
				boolean sbit = ((buf[cp] >> 7) & 0x01) == 1;
				boolean eBit = ((buf[cp] >> 6) & 0x01) == 1;
				boolean iBit = ((buf[cp] >> 5) & 0x01) == 1;
				boolean dBit = ((buf[cp] >> 4) & 0x01) == 1;
								
				// The metadata length is bytes 2-3 of the block, padded to a multiple of four: 10
				// gives sLen 2 and mLen 12, while 8 gives sLen 0 and mLen 8.
				securityType = (buf[cp+2] << 8) + (buf[cp+3] & 0xff);
				
				int sLen =  4 - (securityType % 4);
				if(sLen==4) 
					sLen=0;
				
				mLen=securityType+sLen;
				
				// A block shorter than its own 4-byte header, or one running past the packet,
				// clears pending metadata and drops the packet.
				if (mLen < 4 || cp + mLen > offset + limit)
				{
					pendingCodecData = null;
					lastPendingSeq = -1;
					return;
				}
				
				if(!isCodecConfig(rtpTrack))
				{
					// iBit starts fresh metadata with the bytes after the block's 4-byte header,
					// discarding anything pending.
					if(iBit)
					{
						pendingCodecData = new byte[mLen-4];
						System.arraycopy(buf, cp+4, pendingCodecData, 0, pendingCodecData.length);
						lastPendingSeq = sequence.longValue();
					}
					else if(pendingCodecData!=null && lastPendingSeq!=-1 && sequence.longValue()==lastPendingSeq+1)
					{
						// append the continuation of fragmented codec data
						byte[] b = new byte[pendingCodecData.length+mLen-4];
						System.arraycopy(pendingCodecData, 0, b, 0, pendingCodecData.length);
						System.arraycopy(buf, cp+4, b, pendingCodecData.length, mLen-4);
						pendingCodecData=b;
						lastPendingSeq = sequence.longValue();
					}
	
					// dBit marks the last piece: buffered metadata is parsed and the pending state
					// is cleared.
					if(dBit)
					{
						if (pendingCodecData!=null)
						{
							parsePayloadDescription(rtpTrack,pendingCodecData);
							pendingCodecData=null;
						}
						lastPendingSeq = -1;
					}
				}
				// The metadata block is skipped in the payload whether or not it was used.
				startoffset+=mLen;
			}
			
			int mLen2 = 0;
			if(ibit)
			{
				// The second block's length comes from bytes 2-3 at the current position and is
				// padded like the metadata; a negative result drops the packet.
				mLen2 = (buf[offset+startoffset+2] << 8) + (buf[offset+startoffset+3] & 0xff);
				if (mLen2 < 0)
					return;
				int sLen =  4 - (mLen2 % 4);
				if(sLen==4) sLen=0;
				
				startoffset+=mLen2+sLen;
			}

			// While waiting, every packet is discarded; the marker packet sets startTimecode and
			// lastSeq, so the next packet starts a frame with contiguous numbering.
			if(waitForFirstEnd)
			{
				if(marker)
				{
					startTimecode = timestamp.get();
					lastSeq = sequence.longValue();
					waitForFirstEnd = false;
				}
				frameCount++;
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.copyValueOf(101 + 44, "")+frameCount);
				
			}
			else
			{
				long seq = sequence.longValue();
				// With lastSeq 100, seq 100 or lower returns at once, 102 means one lost packet,
				// and 105 resets to waiting.
				if(lastSeq != -1 && lastSeq + 1 != seq)
				{
					boolean drop=false;
					
					if (seq <= lastSeq)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)  + Base64.insert("", 125 + 31)+ seq + Base64.insert("", 636/106) + lastSeq);
						return;
					}
					else if(lastSeq+2 == seq)
					{
						drop = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.insert("", 3 * 63) + seq + Base64.insert("", 276/61) + lastSeq);
						// After a single loss, waiting resumes only when no frame is in progress
						// or the new packet shares the last accepted timestamp, meaning the loss
						// fell inside the current frame.
						if (startTimecode == -1 || 
								(packet == null || startTimecode == timestamp.get())
							)
						{
							waitForFirstEnd = true;
							frameCount = 0;
						}
					}
					else 
					{
						drop = true;
						waitForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.copyValueOf(63 - 21, "") + seq + FileChunk.copyValueOf(-23-(-53), "") + lastSeq);
					}
					
					if(drop)
					{
						if (packet != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.insert("", 47 * 37));
							// A partial frame is still sent, with the flag argument true.
							sendPacket(rtpTrack, packet, true);
						}
						packet = null;
					}
					// After a reset the current packet is discarded too.
					if(waitForFirstEnd)
					{
						packet = null;
						return;
					}
				}
				
				startTimecode = timestamp.get();
				lastSeq = sequence.longValue();
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(32 - 58, "") + (limit-(startoffset ) ) + FileChunk.copyValueOf(525/84, "") + timestamp + Base64.insert("", -20-28) + marker + Base64.insert("", 608/106) + sequence.longValue());

				// A fragment is added only when payload remains after all headers; a new RTPPacket
				// takes frame type 1 if zbit is set, otherwise 2, plus the current timestamp.
				if (startoffset < limit)
				{
					if ( packet ==  null)
					{
						int frameType = (zbit ? 1 : 2);
						packet = new RTPPacket();
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(frameType);
						packet.setTimecode(timestamp.get());
					}

					RTPPacketFragment pff = new RTPPacketFragment(buf, offset+startoffset, limit-(startoffset ));
					packet.addFragment(pff);
				}
				
				// The marker bit completes the frame, which is sent and then cleared.
				if (marker && packet != null)
				{
					sendPacket(rtpTrack, packet, false);
					packet = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.copyValueOf(-54-59, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack) 
	{
		// This must run before time sync can call back through getAdjTimecode, since it registers
		// the listener with this object as provider.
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
		// Returns -1 until a frame start is known and RTCP sync covers it; otherwise the timestamp
		// is converted with the track's timescale.
		if (startTimecode == -1)
			return -1;
		if (!rtcpHandler.isTimeSyncReady(rtpTrack,startTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(startTimecode, rtpTrack.getTimescale());
	}
	
}
