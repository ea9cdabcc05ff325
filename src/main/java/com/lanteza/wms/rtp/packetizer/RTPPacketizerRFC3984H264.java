/*
 * Converts FLV-style H.264 video packets into RTP payloads per RFC 3984, and builds the SDP
 * description for the track. Each media packet is parsed as a 5-byte header followed by 4-byte
 * length-prefixed NAL units. Each NAL unit is sent one of three ways: on its own, combined with
 * others in a STAP-A packet, or split across FU-A fragments. Every payload is queued as a
 * PendingBlock with 12 leading bytes reserved, and writePendingBlocks sends the queue at the end
 * of each call. The first call to handleAMFPacket picks between two packing strategies, and that
 * choice holds for the packetizer's lifetime.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest RTP payload in bytes, excluding the 12 reserved header bytes, that a single NAL unit
	 * or a STAP-A aggregate may occupy before fragmentation is used.
	 */
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * In the multi-optimization path, selects FU-A splitting into near-equal fragment sizes
	 * instead of full-size fragments with a short tail.
	 */
	protected boolean isBalanced = true;
	/**
	 * Number of NAL units and their summed byte length currently held in pendingFragments for the
	 * next STAP-A packet; both must be reset to zero after every flushPendingFragments call.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Start timecode, in track timescale units, of the most recently processed media packet; -1
	 * until one has been handled.
	 */
	protected long lastTimecode = -1;
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	public RTPPacketizerRFC3984H264()
    {
		// 97 lies in the RTP dynamic payload type range, and is used both in the SDP lines and
		// when writing pending blocks.
		this.sdpTypeId = 97;
    }
        
    public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long baseTimecode)
    {
    	// The strategy flag is read only once, on the first packet, with the current value as
    	// default; a null stream or null properties keeps true, and later calls never reread it.
    	if (!inited)
    	{
    		if (stream != null)
    		{
    			WMSProperties props = stream.getProperties();
    			if (props != null)
    				singleOptimization = props.getPropertyBoolean(FileChunk.copyValueOf(1155 / 243, ""), singleOptimization);
    		}
    		inited = true;
    	}
    	
    	if (singleOptimization) 
    		return handleAMFPacketSingleOptimization(outStream, stream, track, packet, baseTimecode);
		return handleAMFPacketMultiOptimization(outStream, stream, track, packet, baseTimecode);
    }
        
    /*
     * Aggregates NAL units that fit into STAP-A packets and splits NAL units
     * larger than maxPacketSize into FU-A fragments.
     */
	public int handleAMFPacketMultiOptimization(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long baseTimecode)
	{
		int writeCnt = 0;
		
		// RTCP is sent before the size and config checks, so its byte count is returned even for
		// packets that produce no RTP data.
		writeCnt += rtcpSender.sendRTCP(outStream, this, stream, track, packet, baseTimecode);

		try
		{
			// 9 bytes is the 5-byte header plus one 4-byte NAL length; anything shorter carries no
			// NAL unit and writes only the RTCP output.
			if (packet.getSize() >= 9)
			{
				int firstByte = packet.getFirstByte();
				packet.getSecondByte();
				
				FLVUtils.getVideoCodec(firstByte);
				
				// Codec configuration packets are not sent as media; their parameter sets are
				// advertised through getDescribeInfo instead.
				if (FLVUtils.isVideoCodecConfig(packet))
					return writeCnt;
				
				byte packetbuffer[] = packet.getData();
				int packetLength = packet.getSize();
				int timescale = track.getTimescale();
				// Header bytes 2 to 4 hold a signed 24-bit composition offset; for example
				// 0xFFFFFE has bit 23 set, so the upper byte is filled with ones and the value
				// becomes -2.
				int compositionTimeOffset = BufferUtils.byteArrayToInt(packetbuffer,2,3);
				if ((compositionTimeOffset & 0x00800000) == 1<<23)
					compositionTimeOffset |= 0xFF000000;
				
				long fullPacketTimecode = (long)(baseTimecode+compositionTimeOffset);
				// Converts milliseconds to track clock units; for example 1000 ms at a 90000
				// timescale gives 1000*90000/1000 = 90000.
				long startTimecode = fullPacketTimecode*timescale/1000;
				lastTimecode = startTimecode;
				int pos = 5;
				
				int dataLen;
				while(pos+4 <= packetLength)
				{
					dataLen = BufferUtils.byteArrayToInt(packetbuffer, pos, 4);
					pos += 4;
					
					// A non-positive length or one running past the packet ends parsing; any
					// remaining bytes are dropped, but NAL units already queued are still flushed
					// and written.
					if (dataLen <= 0 || pos+dataLen > packetLength)
						break;
					
					if (dataLen > maxPacketSize)
					{
						// Pending small NAL units are flushed first so that the aggregate is
						// queued ahead of the fragments and decode order is kept.
						if (pendingCount > 0)
						{
							flushPendingFragments(outStream, pendingCount, pendingSize, startTimecode);
							pendingCount = 0;
							pendingSize = 0;
						}
						
						if (isBalanced)
						{
							
							// Each fragment carries up to maxPacketSize-2 bytes after the 2-byte
							// FU header. For dataLen 3000, 2999 payload bytes over 1358 gives 3
							// fragments, and 2999/3 rounded up gives 1000, 1000 and 999 bytes.
							int denominator = maxPacketSize-2;
							int totalCounter = (dataLen-1)/denominator+(((dataLen-1)%denominator)>0?1:0);
							int fragmentLen = (dataLen-1)/totalCounter+(((dataLen-1)%totalCounter)>0?1:0);

							int objIdent = 0;
							
							int objPos=1;
							// The original NAL header byte is not copied: its F and NRI bits go
							// into the FU indicator and its type goes into the FU header, so the
							// payload starts at offset 1.
							byte firstByte2 = packetbuffer[pos];
							int payloadLen = fragmentLen;
							
							do
							{
								if (objPos+payloadLen > dataLen)
									payloadLen = dataLen-objPos;
								byte[] buffer = new byte[12+payloadLen+2];
								this.addPendingBlock(new PendingBlock(buffer, buffer.length, startTimecode));
								// The FU indicator keeps the F and NRI bits with type 28 (0x1C);
								// the next byte sets the start bit 0x80 on the first fragment, the
								// end bit 0x40 on the last, and the original NAL type.
								buffer[12] = (byte)((firstByte2&0xE0)+0x1C); //fragmented unit
								buffer[13] = (byte)((objIdent==0?0x80:0x00)+(objPos+payloadLen==dataLen?0x40:0x00)+(firstByte2&0x1F));
								System.arraycopy(packetbuffer, pos+objPos, buffer, 12+2, payloadLen);
								objIdent++;
								objPos += payloadLen;
							} while (objPos < dataLen);
							
						}
						else
						{
							int objIdent = 0;
							int objPos = 1;
							byte firstByte2 = packetbuffer[pos];
							
							// Full-size fragments: for dataLen 3000 with 1358-byte payloads the
							// pieces are 1358, 1358 and 283 bytes.
							int payloadLen = maxPacketSize-2;

							do
							{
								if (objPos+payloadLen > dataLen)
									payloadLen = dataLen-objPos;
								byte[] buffer = new byte[12+payloadLen+2];
								this.addPendingBlock(new PendingBlock(buffer, buffer.length, startTimecode));
								buffer[12] = (byte)((firstByte2&0xE0)+0x1C); //fragmented unit
								buffer[13] = (byte)((objIdent==0?0x80:0x00)+(objPos+payloadLen==dataLen?0x40:0x00)+(firstByte2&0x1F));
								System.arraycopy(packetbuffer, pos+objPos, buffer, 12+2, payloadLen);
								objIdent++;
								objPos += payloadLen;
							} while (objPos < dataLen);
							
						}
					}
					else
					{
						// Projected STAP-A size is 1 type byte, plus a 2-byte length per NAL, plus
						// all payload bytes; for example, two pending NAL units of 800 bytes in
						// total plus a new 500-byte one give 1+6+1300 = 1307, which fits in 1360.
						int sz1 = 1+(pendingCount+1)*2+(pendingSize+dataLen);
						if (sz1 <= maxPacketSize)
						{
							RTPPacketFragment fragment = new RTPPacketFragment(packetbuffer, pos, dataLen);
							pendingFragments.add(fragment);
							pendingCount++;
							pendingSize += dataLen;
						}
						else
						{
							// The new NAL unit would overflow the aggregate, so the current group
							// is queued first and the new unit starts the next group; when nothing
							// is pending, the flush does nothing.
							flushPendingFragments(outStream, pendingCount, pendingSize, startTimecode);
							pendingCount = 0;
							pendingSize = 0;
							RTPPacketFragment fragment = new RTPPacketFragment(packetbuffer, pos, dataLen);
							pendingFragments.add(fragment);
							pendingCount++;
							pendingSize += dataLen;
						}
							
					}
					
					pos += dataLen;
					if (pos >= packetLength)
						break;
				}
				
				// Leftover small NAL units are flushed here, so pendingFragments is empty between
				// calls.
				if (pendingCount > 0)
				{
					flushPendingFragments(outStream, pendingCount, pendingSize, startTimecode);
					pendingCount = 0;
					pendingSize = 0;
				}
				
				// Sends everything queued during this call, with startTimecode as the timecode of
				// every block.
				writeCnt += this.writePendingBlocks(outStream, track, sdpTypeId);

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.insert("", 26+38)+e.toString());
			e.printStackTrace();
		}
		
		return writeCnt;
	}
	
	/**
	 * Queues the pending NAL units as one payload and empties pendingFragments. count and dataSize
	 * must match the list contents, because they size the STAP-A buffer while the loop runs on the
	 * list size.
	 */
	private final void flushPendingFragments(OutputStream outStream, int count, int dataSize, long startTimecode)
	{
		int size = pendingFragments.size();
		if (size > 0)
		{
			// One NAL unit is sent as a plain single-NAL packet, without the STAP-A type byte or
			// length prefix.
			if (size == 1)
			{
				RTPPacketFragment fragment = pendingFragments.remove(0);
				byte[] buffer = new byte[12+fragment.getLen()];

				this.addPendingBlock(new PendingBlock(buffer, buffer.length, startTimecode));

				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, 12, fragment.getLen());
			}
			else
			{
				// Layout after the 12 reserved bytes: the STAP-A type byte 0x18 (24), then for
				// each NAL a 2-byte length followed by its bytes.
				byte[] buffer = new byte[1+2*count+dataSize+12];
				this.addPendingBlock(new PendingBlock(buffer, buffer.length, startTimecode));
				buffer[12] = 0x18;
				int pos = 1;

				while(size > 0)
				{
					RTPPacketFragment fragment = pendingFragments.remove(0);
					BufferUtils.intToByteArray(fragment.getLen(), buffer, 12+pos, 2);
					pos+=2;
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, 12+pos, fragment.getLen());
					pos+=fragment.getLen();
					size--;
				}
				
			}
		}
	}
	
	/**
	 * Nothing is held between calls, because both handlers flush and write their queues before
	 * returning, so this writes nothing and returns 0.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	/**
	 * Builds the SDP lines for this track from the AVC configuration packet, when it is present
	 * and parses. Missing frame size values are taken from the stream's video track. The result
	 * also carries the timescale and payload type id, even if building the text threw.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoDataPacket, AMFPacket videoConfig, int defaultChannels, int defaultSampleRate)
	{
		StringBuffer fullSDP = new StringBuffer();
		
		// A non-positive rate falls back to 90000, which is also returned as the track timescale.
		if (defaultSampleRate <= 0)
			defaultSampleRate = 90000;
		
		try
		{
			String profileInfoStr = null;
			String spropParameterSetsStr = null;

			String frameSizeStr = null;
			String framesizeStr = null;

			String codecSDPStr = Base64.insert("", 35*23);
			
			double frameRate = 0;
			
			boolean useDisplaySize = false;
			
			// Whether display dimensions are used instead of coded dimensions comes from the
			// application's RTP properties, with false as the default.
			if (track != null)
			{
				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						useDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.insert("", 826/137), useDisplaySize);
					}
				}
			}
			
			long mtime = 0;
			if (videoDataPacket != null)
				mtime = videoDataPacket.getAbsTimecode();
			else
				mtime = 0;
					
			if (videoConfig != null)
			{
				if (videoConfig.getSize() >= 7)
				{
					// The AVC configuration record starts after the same 5-byte header used by
					// media packets.
					int nalStartOffset = 5;
					H264CodecConfigParts config = H264Utils.breakApartAVCC(videoConfig.getData(),nalStartOffset,videoConfig.getSize()-nalStartOffset);
					
					if (config != null)
					{
						H264CodecConfigInfo info = null;
						// A decode failure is ignored, leaving the frame rate at 0 and the size
						// strings null, so that the profile and parameter sets are still added and
						// the size falls back to the track values below.
						try
						{
							info = H264Utils.decodeAVCC(videoConfig.getData(), nalStartOffset);
							if (info != null)
							{
								frameRate = info.frameRate;
								
								if (useDisplaySize)
								{
									frameSizeStr = info.displayWidth+""+info.displayHeight;
									framesizeStr = Base64.insert("", 104+71)+info.displayHeight+""+info.displayWidth;
								}
								else
								{
									frameSizeStr = info.width+""+info.height;
									framesizeStr = Base64.insert("", 37*33)+info.height+""+info.width;
								}
							}
						}
						catch(Exception e)
						{}
						
						
						profileInfoStr = config.getProfileLevelIdStr();
						// The profile-level-id and sprop parameter sets are appended only when
						// non-empty.
						if (profileInfoStr.length() > 0)
							codecSDPStr += Base64.insert("", 63-32)+profileInfoStr.toUpperCase();
						
						spropParameterSetsStr = config.getSpropParameterSetsStr();
						if (spropParameterSetsStr.length() > 0)
							codecSDPStr += Base64.insert("", 123/40)+spropParameterSetsStr;
						
					}
				}
			}
			
			// Only values still missing are filled from the stream's video track; when neither
			// source supplies them, their SDP lines are left out.
			if (framesizeStr == null || frameSizeStr == null)
			{
				if (stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack videoTrack = rtpStream.getVideoTrack();
						if (videoTrack != null)
						{
							if (framesizeStr == null)
							{
								String checkStr = videoTrack.getTrackInfo(Base64.insert("", 50-7));
								if (checkStr != null)
									framesizeStr = checkStr;
							}
							
							if (frameSizeStr == null)
							{
								int width = videoTrack.getFrameWidth();
								int height = videoTrack.getFrameHeight();
								
								if (useDisplaySize)
								{
									width = videoTrack.getDisplayWidth();
									height = videoTrack.getDisplayHeight();
								}
								
								// Unknown dimensions (zero or negative) produce no frame size
								// line.
								if (width > 0 && height > 0)
									frameSizeStr = width+""+height;
							}
						}
					}
				}
			}
			
			int typeId = this.sdpTypeId;
			
			fullSDP.append(Base64.insert("", 1270/234)+typeId+Base64.insert("", 94+88)+defaultSampleRate+Base64.insert("", 107-40));
			fullSDP.append(Base64.insert("", 41*5)+typeId+" "+codecSDPStr+Base64.insert("", 51*23));
			if (framesizeStr != null)
				fullSDP.append(Base64.insert("", -1-(-47)) + framesizeStr + FileChunk.copyValueOf(49-(-62), ""));
			if (frameSizeStr != null)
				fullSDP.append(FileChunk.copyValueOf(37*31, "") + typeId + " " + frameSizeStr + Base64.insert("", 9*19));
			// The frame rate line is written only when the AVC decode gave a positive rate.
			if (frameRate > 0)
				fullSDP.append(Base64.insert("", -22+53) + frameRate + FileChunk.copyValueOf(45+51, ""));
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.copyValueOf(49*55, "")+e.toString());
		}

		// The result is created outside the try block, so any SDP text appended before an
		// exception is still returned.
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(fullSDP.toString());
		info.setTimescale(defaultSampleRate);
		info.setSDPTypeId(this.sdpTypeId);
		return info;
	}
	
	/**
	 * Sends each packet's NAL units either as one STAP-A, or as separate single-NAL packets with
	 * FU-A fragments for any that are too large. A first pass measures the units, and a second
	 * pass copies them.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long baseTimecode)
	{
		int writeCnt = 0;
		
		writeCnt += rtcpSender.sendRTCP(outStream, this, stream, track, packet, baseTimecode);
		
		try
		{
			if (packet.getSize() >= 9)
			{
				if (FLVUtils.isVideoCodecConfig(packet))
					return writeCnt;
				
				byte packetbuffer[] = packet.getData();
				int packetLength = packet.getSize();
				int timescale = track.getTimescale();
				int compositionTimeOffset = BufferUtils.byteArrayToInt(packetbuffer,2,3);
				if ((compositionTimeOffset & 0x00800000) == 1<<23)
					compositionTimeOffset |= 0xFF000000;
				
				long fullPacketTimecode = (long)(baseTimecode+compositionTimeOffset);
				long startTimecode = fullPacketTimecode*timescale/1000;
				lastTimecode = startTimecode;
				int pos = 5;
				// The first pass tallies NAL count and STAP-A size, and flags whether any unit
				// exceeds maxPacketSize, without copying data.
				int nalCountCheck = 0;
				int sizeCheck = 0;
				boolean isFragmentNeeded = false;
				int dataLen;
				
				// gather size info before copying -- use STAP mode if there is more than one NAL, none exceeds maxPacketSize and the aggregate fits in maxPacketSize
				while(true)
				{
					if (pos+4 > packetLength)
						break;
					
					dataLen = BufferUtils.byteArrayToInt(packetbuffer, pos, 4);
					pos += 4;
					if (dataLen <= 0 || pos+dataLen > packetLength)
						break;
					
					nalCountCheck++;
					sizeCheck += 2+dataLen;
					if (dataLen > maxPacketSize)
						isFragmentNeeded  = true;
					
					pos += dataLen;
					if (pos >= packetLength)
						break;
				}
				
				// Adds the STAP-A type byte; for example, NAL units of 20 and 900 bytes give
				// (2+20)+(2+900)+1 = 925, which fits in 1360.
				sizeCheck += 1;
				// Aggregation needs at least two units, none oversized, and a total that fits; for
				// example, a single NAL unit always goes to the per-NAL path below.
				if (!isFragmentNeeded && nalCountCheck > 1 && sizeCheck <= maxPacketSize)
				{
					byte[] buffer = new byte[12+sizeCheck]; // 12 RTP header + sizeCheck for type byte and data
					this.addPendingBlock(new PendingBlock(buffer, buffer.length, startTimecode));
					
					int bufferOffset = 0;
					buffer[12+bufferOffset++] = 0x18; // type 24 STAP-A (indicates the NALs are aggregated in 1 single RTP packet) 
					
					pos = 5;
					while(true)
					{
						if (pos+4 > packetLength)
							break;
						
						dataLen = BufferUtils.byteArrayToInt(packetbuffer, pos, 4);
						pos += 4;
						if (dataLen <= 0 || pos+dataLen > packetLength)
							break;
						
						BufferUtils.intToByteArray(dataLen, buffer, 12+bufferOffset, 2);
						bufferOffset += 2;
						System.arraycopy(packetbuffer, pos, buffer, 12+bufferOffset, dataLen);
						bufferOffset += dataLen;
						
						pos += dataLen;
						if (pos >= packetLength)
							break;
					}
				}
				else
				{
					dataLen = 0;
					pos = 5;

					while(true)
					{
						if (pos+4 > packetLength)
							break;
						
						dataLen = BufferUtils.byteArrayToInt(packetbuffer, pos, 4);
						pos += 4;
						if (dataLen <= 0 || pos+dataLen > packetLength)
							break;

						// A unit that fits is copied whole as a single-NAL packet.
						if (dataLen <= maxPacketSize)
						{
							byte[] buffer = new byte[12+dataLen]; // 12 RTP header + dataLen for data
							this.addPendingBlock(new PendingBlock(buffer, buffer.length, startTimecode));
							
							System.arraycopy(packetbuffer, pos, buffer, 12, dataLen);
						}
						else
						{
							// Oversized units are split into maxPacketSize-2 byte payloads with
							// FU-A indicator and header bytes built as in the multi-optimization
							// path.
							int objIdent = 0;
							int objPos = 1;
							byte firstByte = packetbuffer[pos];
							
							int payloadLen = maxPacketSize-2;

							do
							{
								if (objPos+payloadLen > dataLen)
									payloadLen = dataLen-objPos;
								byte[] buffer = new byte[12+payloadLen+2]; // 12 RTP header + 2 Type flags + payloadLen data
								this.addPendingBlock(new PendingBlock(buffer, buffer.length, startTimecode));
								buffer[12] = (byte)((firstByte&0xE0)|0x1C); //fragmented unit
								buffer[13] = (byte)((objIdent==0?0x80:0x00)+(objPos+payloadLen>=dataLen?0x40:0x00)+(firstByte&0x1F));
								System.arraycopy(packetbuffer, pos+objPos, buffer, 12+2, payloadLen);
								objIdent++;
								objPos += payloadLen;
							} while (objPos < dataLen);
						}
						
						pos += dataLen;
						if (pos >= packetLength)
							break;
							
					}
				}

				// All blocks queued by either branch are written here, in queue order.
				writeCnt += this.writePendingBlocks(outStream, track, this.sdpTypeId);

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.copyValueOf(-14-43, "")+e.toString());
			e.printStackTrace();
		}
		
		return writeCnt;
	}
}
