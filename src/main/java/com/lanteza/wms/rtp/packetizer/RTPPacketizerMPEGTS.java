package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer {

	/* time between PAT/PMT */
    public static final int PATINTERVAL=90;

    public static final int PCRINTERVAL = 36;

    public static final int TS_PACKETLEN = 188;
    public static final int TS_RTPHEADER = 12;
    public static final int TS_SYNCBYTE = 0x47;

    // 7 packets * 188 = 1316 bytes per block
    public static final int TS_PACKETPERBLOCK = 7;
    public static final int TS_AUDIOGROUPCOUNT = 3;

    class WaitingAAC
    {
    	long firstTimecode = -1L;
    	long firstTimestamp = -1L;
    	long lastTimecode = -1L;
    	long lastTimestamp = -1L;
    	int frameCount = 0;
    	int byteCount = 0;
    	List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
    	
    	public void clear()
    	{
    		firstTimecode = -1L;
    		lastTimecode = -1L;
    		frameCount = 0;
    		byteCount = 0;
    		fragments.clear();
    	}
    }
  
	protected RTPTrack transportTrack = null;  // the RTPTrack we are using to send the TS packets on
    protected long lastPAT = -1;
    protected byte block[] = null;
    protected int pcount = 0;
    protected int pptr = 0;
   
    protected int videoPID = 256;
    protected byte videoStreamID = (byte)0xE0;
    protected int videoCodec = -1;	
    protected int audioPID = 257;
    protected int dataPID = 258;
    protected byte audioStreamID = (byte)0xC0;
    protected int audioCodec = -1;		// no audio
    
    // CCounter: 4BIT: 0-F, 
    protected long videoCCounter = -1;	
    protected long audioCCounter = -1;
    protected long patCCounter = 0;
    
    protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	protected WaitingAAC waitingAAC = new WaitingAAC();

	protected boolean inited = false;

	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
    public RTPPacketizerMPEGTS()
    {
    	super();
    	sdpTypeId = 98;
    }
    
    private final void addPacketToBlock(OutputStream outputStream, RTPTrack rtpTrack, long timecode)
    {
    	if (block == null || pcount>=mpegtsPacketsPerBlock)
    	{
    		if (block != null)
    			sendBlock(outputStream, rtpTrack, false, timecode);	//next block
    		
    		block=new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock*TS_PACKETLEN)];
    		pcount=1;
    		// move the pointer; add 12 if we're wrapped 
    		pptr=isRTPWrapped ? TS_RTPHEADER : 0;
    	}
    	else
    	{
    		pcount++;
    		pptr+=TS_PACKETLEN;
    	}
    } 
    
    private final void flushBlock(OutputStream outputStream, RTPTrack rtpTrack, boolean lastBlock, long blockTimecode)
    {
    	if (block!=null)
    	{
    		sendBlock(outputStream, rtpTrack, lastBlock, blockTimecode);
    	}
    	block = null;
    }
    
    private final void sendBlock(OutputStream outputStream, RTPTrack rtpTrack, boolean lastBlock, long blockTimecode)
    {
        if (block != null)
        {
	    	if (isRTPWrapped)
	    	{
	    		long ssrc=rtpTrack.getSSRC();
	    		fillHeader(block, false /* lastBlock */, sequence, blockTimecode, ssrc, sdpTypeId);
	    		sequence++;
	    	}

	    	int bytesToSend = (isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);
	    	rtpTrack.sendRTPMessage(outputStream, block, 0, bytesToSend);	
        }
    }

    private final int writePATAndPMT(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, long timecode)
    {
    	int totalBytesSent = 0;
    	
		addPacketToBlock(outputStream, transportTrack, timecode);
    	totalBytesSent += TS_PACKETLEN;
    	TransportStreamUtils.fillPAT(block, pptr, patCCounter);
    	totalBytesSent += TS_PACKETLEN;
    	
    	int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
    	int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
		addPacketToBlock(outputStream, transportTrack, timecode);
    	totalBytesSent += TS_PACKETLEN;
    	TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);
    	totalBytesSent += TS_PACKETLEN;
    	patCCounter++;
    	
    	return totalBytesSent;
    }
    
    private final long computePCRTimecode()
    {
    	long pcrTimecode = -1;
    	
    	if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
    		pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
    	else if (lastAudioTimecode >= 0)
    		pcrTimecode = lastAudioTimecode;
    	else if (lastVideoTimecode >= 0)
    		pcrTimecode = lastVideoTimecode;
    	
    	if (lastPCRTimecode != -1 && pcrTimecode < lastPCRTimecode)
    		pcrTimecode = lastPCRTimecode;
    	
    	if (pcrTimecode < 0)
    		pcrTimecode = 0;
    	
    	if (pcrTimecode >= pcrBufferTime)
    		pcrTimecode -= pcrBufferTime;
    	
    	lastPCRTimecode = pcrTimecode;
    	
    	return pcrTimecode;
    }
    
    /**
     * 
     * @param outputStream the java.io.OutputStream used to send data to the client
     * @param stream the IMediaStream for this stream, taken from the track's RTP stream when null
     * @param rtpTrack the RTPTrack object for the audio or video track for this stream
     */
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long firstPacketTimecode)
	{
		int totalBytesSent = 0;

		long firstPacketTimestamp = (firstPacketTimecode * 90L);
		
		long blockTimecode = firstPacketTimestamp;

		if (inited == false)
		{
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();
			
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt(Base64.insert("", 11 * 23),pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(FileChunk.copyValueOf(123 - 61, ""),pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(FileChunk.copyValueOf(55 * 9, ""),mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.copyValueOf(23 * 21, ""),mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(FileChunk.copyValueOf(60 + 37, ""),mpegtsFlushEveryPacket);
					
					debugAACTimecodes = props.getPropertyBoolean(Base64.insert("", 17 * 5),debugAACTimecodes);

					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.insert("", 37 * 27),mpegtsAlwaysSendZeroPacketLen);
					
					moreAccurateTimecodes = props.getPropertyBoolean(Base64.insert("", 49 + 41),moreAccurateTimecodes);
					
					videoPID = props.getPropertyInt(Base64.insert("", 40 - 50),videoPID);
					videoStreamID = (byte)(props.getPropertyInt(Base64.insert("", 20 + 80),videoStreamID) & 0xff);
					audioPID = props.getPropertyInt(Base64.insert("", 21 * 63),audioPID);
					audioStreamID = (byte)(props.getPropertyInt(FileChunk.copyValueOf(52 - 21, ""),audioStreamID) & 0xff);
				
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.insert("", 42 - 40)+mpegtsFlushEveryPacket);
				}
				
			}
			inited = true;
		}
		
		long tmptime = System.currentTimeMillis();
		
		if (lastPAT == -1 || (tmptime - lastPAT) > PATINTERVAL) 
		{
			lastPAT = tmptime;
			totalBytesSent += writePATAndPMT(outputStream, stream, rtpTrack, firstPacketTimestamp);
		}
			
		if (this.transportTrack == null)
		{
			this.transportTrack = rtpTrack.getRTPStream().getTrack(FileChunk.copyValueOf(33 * 45, ""));
		}

		if (this.transportTrack != null)		// make sure the transport track is set before writing anything
		{
			rtpTrack.getRTPStream();
			if (amfPacket.getSize() >= 2)			// must be at least 2 bytes in the packet (for video and audio packets) 
			{
				int pktType=amfPacket.getType();
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				
				if (pktType == 8)
				{
					byte[] audioData = amfPacket.getData();
					int audioLen = amfPacket.getSize();
					int audioCodecVal = FLVUtils.getAudioCodec(firstByte);
					boolean frameQueued = false;
					if (audioCodecVal == 10 && secondByte != 1)
					{
						if(secondByte == 0) // == AAC_SEQ_HEADER
						{
							aacFrame=AACUtils.decodeAACCodecConfig(audioData, 2);
						}
					}
					else if (audioCodecVal == 10 && aacFrame == null)
					{
						;// wait for aac codec config
					}
					else if (audioCodecVal == 10)
					{
						if (this.moreAccurateTimecodes)
						{
							if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = (long)Math.round(firstPacketTimecode * lastAACSampleRate / 1000.0);
							}
							else
							{
								long nextAACTimecode = lastAACTimecode + aacFrame.getSampleCount();

								long timecodeMs = (long)Math.round((double)(nextAACTimecode * 1000.0) / lastAACSampleRate);
								int diffMs = (int)Math.abs(timecodeMs - firstPacketTimecode);
								if (debugAACTimecodes)
									System.out.println(Base64.insert("", 21 * 57) + diffMs + Base64.insert("", 687 / 180) + timecodeMs + "" + firstPacketTimecode + "" + lastAACSampleRate);
								if (diffMs <= 1)
								{
									lastAACTimecode = nextAACTimecode;
									firstPacketTimestamp = (long)Math.round((double)(lastAACTimecode * 90000L) / lastAACSampleRate);
								}
								else
								{
									lastAACTimecode = (long)Math.round(firstPacketTimecode*lastAACSampleRate/1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.insert("", 56 - 52) + diffMs + Base64.insert("", 62 - 10) + lastAACTimecode);
								}
							}
						}
						
						aacFrame.setSize(audioLen-2+7);
						byte[] audioFrameHeader = new byte[7];
						AACUtils.frameToDTSBuffer(aacFrame, audioFrameHeader, 0);	
						waitingAAC.fragments.add(new RTPPacketFragment(audioFrameHeader,0,audioFrameHeader.length));
						waitingAAC.byteCount += audioFrameHeader.length;
						waitingAAC.fragments.add(new RTPPacketFragment(audioData,2,audioLen-2));
						waitingAAC.byteCount += audioLen-2;
						waitingAAC.frameCount++;
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = firstPacketTimecode;
							waitingAAC.firstTimestamp = firstPacketTimestamp;
						}
						waitingAAC.lastTimecode = firstPacketTimecode;
						waitingAAC.lastTimestamp = firstPacketTimestamp;
						frameQueued = true;
					}
					else if (audioCodecVal==2)
					{
						waitingAAC.fragments.add(new RTPPacketFragment(audioData,1,audioLen-1));
						waitingAAC.byteCount += audioLen-1;
						waitingAAC.frameCount++;
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = firstPacketTimecode;
							waitingAAC.firstTimestamp = firstPacketTimestamp;
						}
						waitingAAC.lastTimecode = firstPacketTimecode;
						waitingAAC.lastTimestamp = firstPacketTimestamp;
						frameQueued = true;
					}
					// other audio codecs are not handled
					
					if (frameQueued && waitingAAC.frameCount >= mpegtsAudioGroupCount)
					{
						lastAudioTimecode = waitingAAC.firstTimecode;
						
						int audioPESPacketSize= waitingAAC.byteCount;
						boolean pts_dts_flag = false;
						long pts = waitingAAC.firstTimestamp;
						long dts = waitingAAC.firstTimestamp;
						int audioBytesWritten = 0;
						RTPPacketFragment fragment = waitingAAC.fragments.remove(0);
						int audioFragPos = 0;
						int audioFragOffset = fragment.getOffset();
						int audioFragLen = fragment.getLen();
						byte[] audioFragBuf = fragment.getBuffer();
						boolean isFirstPESHeader = true;
						boolean isPCRPacket = false;
						long pcrTimecode = waitingAAC.firstTimestamp;
						
						if (this.videoCodec == -1)	// audio only, set the PCR packets on the audio stream
						{
							pcrTimecode = computePCRTimecode();
							isPCRPacket = true;
						}
		
						do
						{
							// write TS packet header
							int patpayloadStartPtr = 0;
							
							blockTimecode = waitingAAC.firstTimestamp;
		
							addPacketToBlock(outputStream, transportTrack, blockTimecode);
		
							totalBytesSent += TS_PACKETLEN;
		
							block[pptr + patpayloadStartPtr] = (byte)TS_SYNCBYTE;	patpayloadStartPtr++;
							block[pptr + patpayloadStartPtr] = (byte)((audioPID >> 8) & 31);  // -- bits 0-4 are bits 8-12 of the PID 
							block[pptr + patpayloadStartPtr] |= isFirstPESHeader ? 0x40 : 0x00; // payload_unit_start_indicator set if this is the start of the payload
							patpayloadStartPtr++;  
							block[pptr + patpayloadStartPtr] = (byte)(audioPID & 0xFF); patpayloadStartPtr++;	//8 bits more of pid (total of 13 bits)
											
							if (audioCCounter == -1)
								audioCCounter = 1;
							else
								audioCCounter++;
							
							block[pptr + patpayloadStartPtr] = (byte)(0x10 | (audioCCounter & 0x0F));  // payload only, bits 0-3 set to CC 0-F
							patpayloadStartPtr++;
							
							int patFlagsLen = 0;
		
							if (isFirstPESHeader)
							{
								patFlagsLen = 9;
								if (pts_dts_flag)
									patFlagsLen += 10;
								else
									patFlagsLen += 5;
							}
		
							int bytesToWrite = TS_PACKETLEN - patpayloadStartPtr - patFlagsLen;
							
							// if we don't have this many more bytes, just write what's left... 
							if (bytesToWrite > (audioPESPacketSize  - audioBytesWritten))
								bytesToWrite = (audioPESPacketSize  - audioBytesWritten);
		
							// if we have a PCR packet, use the adaptation_field_control flag in the transport stream header...
							if (isPCRPacket)
							{
								block[pptr + 3] |= (byte)0x20;  // set adaptation_field_control to '11': adaptation field followed by payload
								
								final int ADAPTATION_FIELD_LENGTH = 8;
								
								bytesToWrite = TS_PACKETLEN - patpayloadStartPtr - patFlagsLen - ADAPTATION_FIELD_LENGTH;
		
								// if we don't have this many more bytes, just write what's left... 
								if (bytesToWrite > (audioPESPacketSize  - audioBytesWritten))
									bytesToWrite = (audioPESPacketSize  - audioBytesWritten);
								
								int adaptationStuffingLength = TS_PACKETLEN - (patpayloadStartPtr + bytesToWrite + patFlagsLen + ADAPTATION_FIELD_LENGTH);
								if (adaptationStuffingLength<0) 
									adaptationStuffingLength=0;
								
								// write adaptation field len				
								block[pptr + patpayloadStartPtr] = (byte)((ADAPTATION_FIELD_LENGTH - 1 + adaptationStuffingLength) & 0xFF); patpayloadStartPtr++;  // 1 flag byte + 6 PCR bytes + stuffing
								// set adaptation flags
								block[pptr + patpayloadStartPtr] = (byte)(0x10 | (isFirstAudioPacket ? 0x80 : 0x00)); patpayloadStartPtr++;  // set the discontinuity indicator on the first packet
		
								// now write out the PCR timestamp
									
							    long scr = ((pcrTimecode * 90L) << 7);
								byte[] scrBytes = BufferUtils.longToByteArray(scr);
								block[pptr + patpayloadStartPtr+4] = (byte)((scrBytes[7] & 0x80) + 0x7E);
								block[pptr + patpayloadStartPtr+3] = (byte)(scrBytes[6] & 0xFF);
								block[pptr + patpayloadStartPtr+2] = (byte)(scrBytes[5] & 0xFF);
								block[pptr + patpayloadStartPtr+1] = (byte)(scrBytes[4] & 0xFF);
								block[pptr + patpayloadStartPtr+0] = (byte)(scrBytes[3] & 0xFF);
								patpayloadStartPtr += 6;
								
								isPCRPacket = false;
								
								if (adaptationStuffingLength > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + patpayloadStartPtr, adaptationStuffingLength);
									patpayloadStartPtr += adaptationStuffingLength;
								}
		
								bytesToWrite = TS_PACKETLEN - patpayloadStartPtr - patFlagsLen;
								
								// if we don't have this many more bytes, just write what's left... 
								if (bytesToWrite > (audioPESPacketSize  - audioBytesWritten))
									bytesToWrite = (audioPESPacketSize  - audioBytesWritten);
							}
							else
							{
								// if we don't have a PCR packet, but this packet is last in the stream, we're going to introduce some stuffing in adaptation to fill the packet at the end
								if (patpayloadStartPtr + bytesToWrite + patFlagsLen < TS_PACKETLEN)
								{
									int adaptationStuffingLength = TS_PACKETLEN - (patpayloadStartPtr + bytesToWrite + patFlagsLen);
									block[pptr + 3] |= (byte)0x20;  // set adaptation_field_control to '11': adaptation field followed by payload
		
									// subtract one for the adaptation field length field...
									adaptationStuffingLength--;
									if (adaptationStuffingLength > 0)
									{
										// write the adaptation field lenght
										block[pptr + patpayloadStartPtr] = (byte)(adaptationStuffingLength & 0x0FF); patpayloadStartPtr++;
										block[pptr + patpayloadStartPtr] = (byte)0x00; patpayloadStartPtr++;  // zero flags...
										
										adaptationStuffingLength--;
										if (adaptationStuffingLength > 0)
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + patpayloadStartPtr, adaptationStuffingLength);
										patpayloadStartPtr += adaptationStuffingLength;
									}
									else
									{
										block[pptr + patpayloadStartPtr] = (byte)0x00;  // no adaptation field length
										patpayloadStartPtr++;
									}
								}
							}
		
							// write packet data
							if (isFirstPESHeader)
							{
								// write PES packet header
								block[pptr + patpayloadStartPtr] = 0x00;  patpayloadStartPtr++;	// packet_startcode_prefix 
								block[pptr + patpayloadStartPtr] = 0x00;  patpayloadStartPtr++;	// packet_startcode_prefix 
								block[pptr + patpayloadStartPtr] = 0x01;  patpayloadStartPtr++;	// packet_startcode_prefix 
								block[pptr + patpayloadStartPtr] = (byte)(audioStreamID & 0xFF);  patpayloadStartPtr++;
								int PES_PACKET_LENGTH = audioPESPacketSize + 3;
								
								if (pts_dts_flag)
									PES_PACKET_LENGTH += 10;	// timestamp data (PTS and DTS)
								else
									PES_PACKET_LENGTH += 5;		// timestamp data (PTS)
								
								if (this.mpegtsAlwaysSendZeroPacketLen)
									PES_PACKET_LENGTH = 0;
								
								BufferUtils.intToByteArray(PES_PACKET_LENGTH, block, pptr + patpayloadStartPtr, 2);
								patpayloadStartPtr += 2;
		
								block[pptr + patpayloadStartPtr] = (byte)(0x80);  patpayloadStartPtr++;  // -- bit 7 = 1, bit 6 = 0 -- optional PES header -- low two flag bits are copyright (0) and original (0)
								block[pptr + patpayloadStartPtr] = (byte)(pts_dts_flag ? 0xC0 : 0x80);  patpayloadStartPtr++; // -- PTS_DTS_flags
								int HDRLEN = 5 + (pts_dts_flag ? 5 : 0);
								block[pptr + patpayloadStartPtr] = (byte)(HDRLEN & 0xFF);  patpayloadStartPtr++; // -- PES header data length
								
								// set the PTS
							    long pts_mask = 0x7FL;
							    long pts_1 = (((pts >> 15) & pts_mask) << 1) | 0x01L;
							    long pts_2 =  ((pts >> 7) & 0xFFL);
							    long pts_3 = ( (((pts >> 0 ) & pts_mask) << 1) | 0x01L);
							    block[pptr + patpayloadStartPtr + 4] = (byte)(pts_3 & 0xFF);
							    block[pptr + patpayloadStartPtr + 3] = (byte)(pts_2 & 0xFF);
							    block[pptr + patpayloadStartPtr + 2] = (byte)(pts_1 & 0xFF);
							    block[pptr + patpayloadStartPtr + 1] = (byte)((pts >> 22) & 0xFF);
								block[pptr + patpayloadStartPtr + 0] = (byte)(((((pts >> 30) & 0x07) << 1) | 0x01) | (pts_dts_flag ? 0x30 : 0x20));
								patpayloadStartPtr += 5;
										
								if (pts_dts_flag)
								{
								    pts_1 = (((dts >> 15) & pts_mask) << 1) | 0x01L;
								    pts_2 =  ((dts >> 7) & 0xFFL);
								    pts_3 = ( (((dts >> 0 ) & pts_mask) << 1) | 0x01L);
								    block[pptr + patpayloadStartPtr + 4] = (byte)(pts_3 & 0xFF);
								    block[pptr + patpayloadStartPtr + 3] = (byte)(pts_2 & 0xFF);
								    block[pptr + patpayloadStartPtr + 2] = (byte)(pts_1 & 0xFF);
								    block[pptr + patpayloadStartPtr + 1] = (byte)((dts >> 22) & 0xFF);
									block[pptr + patpayloadStartPtr + 0] = (byte)(((((dts >> 30) & 0x07) << 1) | 0x01) | (pts_dts_flag ? 0x10 : 0x20));
									patpayloadStartPtr += 5;
								}
							}
							
							// now write as much as we can of the frame...
							do
							{
								// write payload for packet...
								int frameLen = bytesToWrite;
								
								// if not enough bytes left for the fragment, write what's left.  This causes us to fetch the next audio fragment...
								if (frameLen > (audioFragLen - audioFragPos))
									frameLen = (audioFragLen - audioFragPos);
								
								// write payload for packet...
								System.arraycopy(audioFragBuf, audioFragOffset + audioFragPos, block, pptr + patpayloadStartPtr, frameLen);
								
								audioFragPos += frameLen;
								patpayloadStartPtr += frameLen;
								audioBytesWritten += frameLen;
								bytesToWrite -= frameLen;
								
								// grab next fragment if we went off the end of the fragment...
								if (audioFragPos >= audioFragLen)
								{
									audioFragPos = 0;
									if (waitingAAC.fragments.size() > 0)
									{
										fragment = waitingAAC.fragments.remove(0);
										audioFragBuf = fragment.getBuffer();
										audioFragLen = fragment.getLen();
										audioFragOffset= fragment.getOffset();
									}
								}
							} while (patpayloadStartPtr < TS_PACKETLEN && audioBytesWritten < audioPESPacketSize);
							
							isFirstPESHeader = false;
							isFirstAudioPacket = false;
							
						} while (audioBytesWritten < audioPESPacketSize);
		
						waitingAAC.clear();
					}
				}
				else if (pktType == 9)
				{
					lastVideoTimecode = firstPacketTimecode;
					
					int videoCodecVal = FLVUtils.getVideoCodec(firstByte);
					byte[] videoData = amfPacket.getData();
					int videoLen = amfPacket.getSize();
					if (videoCodecVal == 7 && secondByte != 1)
					{
						// process codec init data...
						if(secondByte == 0) // == H264_SEQ_HEADER
						{
							h264CodecConfigPart = H264Utils.breakApartAVCC(videoData, 5, videoLen-5);
							
							// decode and dump info on the stream...
							H264Utils.decodeAVCC(videoData, 5);
							
						}
					}
					else
					{
						// 24-bit signed composition time offset
						int compositionTimeOffset = BufferUtils.byteArrayToInt(videoData, 2, 3);
						if ((compositionTimeOffset & 0x800000) == 0x800000)
							compositionTimeOffset |= 0xff000000;
						
						long dts = firstPacketTimecode * 90L;
						long pts = compositionTimeOffset == 0 ? dts : (firstPacketTimecode + compositionTimeOffset) * 90L;
						boolean pts_dts_flag = compositionTimeOffset != 0;

						// build a list of the existing NAL units for this H.264
						int vidPos = 5;
						List<RTPPacketFragment> videoFrags = new ArrayList<RTPPacketFragment>();
						int videoPacketSize = 0;
						int NALLength;

	                    boolean hasAccessUnitDelimiter = false;
	                    boolean hasSPS = false;
	                    boolean hasPPS = false;

						byte[] NALPrimerSimple = new byte[4];
						NALPrimerSimple[3] = 1;

						while (vidPos + 4 <= videoLen)
						{
							NALLength = BufferUtils.byteArrayToInt(videoData, vidPos, 4);
							vidPos+=4; // move past the 4 byte 'NAL' lenght prefix
							
							if (NALLength <= 0 || vidPos + NALLength > videoLen) 
								break;		// no length to the NAL or NAL is larger than the supplied data

	                        int nalType = (videoData[vidPos] & 0x1f);
	                        if (nalType == H264Utils.NAL_SPS) // SPS
	                            hasSPS = true;
	                        else if (nalType==H264Utils.NAL_PPS) // PPS
	                            hasPPS = true;
	                        else if (nalType==H264Utils.NAL_AUD) // Access Unit Delimiter
	                            hasAccessUnitDelimiter = true;

							videoFrags.add(new RTPPacketFragment(NALPrimerSimple, 0, NALPrimerSimple.length));
							videoFrags.add(new RTPPacketFragment(videoData, vidPos, NALLength));
							videoPacketSize += NALLength + NALPrimerSimple.length;
							vidPos+=NALLength; // move past the NAL data
							if (vidPos >= videoLen)
								break;
						}
						
						int frameType;
						frameType = FLVUtils.getFrameType(firstByte);

						int arrayPos = 0;

	                    if (hasAccessUnitDelimiter)
	                        arrayPos=2; // skip

						if (!hasAccessUnitDelimiter)
						{
							byte[] NALPrimerAccess = new byte[6];
							NALPrimerAccess[3] = 1;		// NAL prefix
							NALPrimerAccess[4] = 9;		// NAL type 9: access unit delimiter
							if (frameType == FLVUtils.FLV_KFRAME)
								NALPrimerAccess[5] = 16;	// primary_pic_type for a keyframe
			                 else if (frameType == FLVUtils.FLV_DFRAME)		// disposable inter frame
			                      NALPrimerAccess[5] = 0x50;
       		                 else
       		                	 NALPrimerAccess[5] = 0x30;
							videoFrags.add(arrayPos, new RTPPacketFragment(NALPrimerAccess, 0, NALPrimerAccess.length));
							arrayPos++;
							videoPacketSize += NALPrimerAccess.length;
						}

						if (frameType == FLVUtils.FLV_KFRAME && (!hasPPS || !hasAccessUnitDelimiter))
						{
							// inject SPS
                            if (!hasSPS && this.h264CodecConfigPart != null && this.h264CodecConfigPart.sps != null)
                            {
                                videoFrags.add(arrayPos, new RTPPacketFragment(NALPrimerSimple, 0, NALPrimerSimple.length));
                                arrayPos++;
                                videoFrags.add(arrayPos, new RTPPacketFragment(this.h264CodecConfigPart.sps, 0, this.h264CodecConfigPart.sps.length));
                                arrayPos++;
                                videoPacketSize += this.h264CodecConfigPart.sps.length + NALPrimerSimple.length;
                            }

                            // inject PPS
                            if (!hasPPS && this.h264CodecConfigPart != null && this.h264CodecConfigPart.ppss != null)
                            {
                            	for (int j = 0; j < this.h264CodecConfigPart.ppss.length; j++)
                            	{
	                                videoFrags.add(arrayPos, new RTPPacketFragment(NALPrimerSimple, 0, NALPrimerSimple.length));
	                                arrayPos++;
	                                videoFrags.add(arrayPos, new RTPPacketFragment(this.h264CodecConfigPart.ppss[j], 0, this.h264CodecConfigPart.ppss[j].length));
	                                arrayPos++;
	                                videoPacketSize += this.h264CodecConfigPart.ppss[j].length + NALPrimerSimple.length;
                            	}
                            }
						}

						if (videoFrags.size()>0)
						{
							int videoBytesWritten = 0;
							RTPPacketFragment fragment = videoFrags.remove(0);
							int videoFragPos = 0;
							int videoFragOffset = fragment.getOffset();
							int videoFragLen = fragment.getLen();
							byte[] videoFragBuf = fragment.getBuffer();
							long pcrTimecode = computePCRTimecode();
							
							int currentPESPacketNumber = 0;
							
							// don't go over 64K
							int videoPESLength = 65522;	// keep the PES packet length within 16 bits
							if (this.mpegtsAlwaysSendZeroPacketLen)
								videoPESLength = Integer.MAX_VALUE;
							
							// split up current PES packet if necessary
							do
							{
								boolean isPCRPacket = true;
								boolean isFirstPESHeader = true;
								
								int pesPacketTotalBytesToWrite = videoPacketSize - videoBytesWritten;
								
								// don't send a PES packet over 64K without splitting it up
								if (pesPacketTotalBytesToWrite > videoPESLength)
									pesPacketTotalBytesToWrite = videoPESLength;
								
								int pesPacketBytesWritten = 0;
								currentPESPacketNumber++;
								
								do
								{
									// write TS packet header
									int patpayloadStartPtr = 0;
									
									blockTimecode = firstPacketTimestamp;
									
									addPacketToBlock(outputStream, transportTrack, blockTimecode);
								
									totalBytesSent += TS_PACKETLEN;

									block[pptr + patpayloadStartPtr] = (byte)TS_SYNCBYTE;	patpayloadStartPtr++;
									block[pptr + patpayloadStartPtr] = (byte)((videoPID >> 8) & 31);  // -- bits 0-4 are bits 8-12 of the PID 
									block[pptr + patpayloadStartPtr] |= isFirstPESHeader ? 0x40 : 0x00; // payload_unit_start_indicator set if this is the start of the payload
									patpayloadStartPtr++;  
									block[pptr + patpayloadStartPtr] = (byte)(videoPID & 0xFF); patpayloadStartPtr++;	//8 bits more of pid (total of 13 bits)
																
									if (videoCCounter == -1)
										videoCCounter = 1;
									else
										videoCCounter++;
									
									block[pptr + patpayloadStartPtr] = (byte)(0x10 | (videoCCounter & 0x0F));  // payload only, bits 0-3 set to CC 0-F
									patpayloadStartPtr++;
									
									int patFlagsLen = 0;
				
									// compute PES header length
									if (isFirstPESHeader)
									{
										patFlagsLen = 9;
										if (pts_dts_flag)
											patFlagsLen += 10;
										else
											patFlagsLen += 5;
									}
				
									int bytesToWrite = TS_PACKETLEN - patpayloadStartPtr - patFlagsLen;
									
									// adjust to max PES length
									if (bytesToWrite > (pesPacketTotalBytesToWrite  - pesPacketBytesWritten))
										bytesToWrite = (pesPacketTotalBytesToWrite  - pesPacketBytesWritten);
				
									// if we have a PCR packet, use the adaptation_field_control flag in the transport stream header...
									if (isPCRPacket)
									{
										block[pptr + 3] |= (byte)0x20;  // set adaptation_field_control to '11': adaptation field followed by payload
										
										final int ADAPTATION_FIELD_LENGTH = 8;
										
										bytesToWrite = TS_PACKETLEN - patpayloadStartPtr - patFlagsLen - ADAPTATION_FIELD_LENGTH;
				
										// adjust to max PES length
										if (bytesToWrite > (pesPacketTotalBytesToWrite  - pesPacketBytesWritten))
											bytesToWrite = (pesPacketTotalBytesToWrite  - pesPacketBytesWritten);
										
										int adaptationStuffingLength = TS_PACKETLEN - (patpayloadStartPtr + bytesToWrite + patFlagsLen + ADAPTATION_FIELD_LENGTH);
										if (adaptationStuffingLength<0) 
											adaptationStuffingLength=0;
										
										// write adaptation field len				
										block[pptr + patpayloadStartPtr] = (byte)((ADAPTATION_FIELD_LENGTH - 1 + adaptationStuffingLength) & 0xFF); patpayloadStartPtr++;  // 1 flag byte + 6 PCR bytes + stuffing
										
										int adaptationFlags = isFirstVideoPacket ? 0x80 : 0x00;		// set the discontinuity indicator on the first packet
										if (frameType == FLVUtils.FLV_KFRAME)
											adaptationFlags |= 0x40;								// set the "random access" flag on keyframes
										block[pptr + patpayloadStartPtr] = (byte)(0x10 | adaptationFlags); patpayloadStartPtr++; 
				
										// now write out the PCR timestamp
											
									    long scr = ((pcrTimecode * 90L) << 7);
										byte[] scrBytes = BufferUtils.longToByteArray(scr);
										block[pptr + patpayloadStartPtr+4] = (byte)((scrBytes[7] & 0x80) + 0x7E);
		 								block[pptr + patpayloadStartPtr+3] = (byte)(scrBytes[6] & 0xFF);
										block[pptr + patpayloadStartPtr+2] = (byte)(scrBytes[5] & 0xFF);
										block[pptr + patpayloadStartPtr+1] = (byte)(scrBytes[4] & 0xFF);
										block[pptr + patpayloadStartPtr+0] = (byte)(scrBytes[3] & 0xFF);
										patpayloadStartPtr += 6;

										isPCRPacket = false;
				
										if (adaptationStuffingLength > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + patpayloadStartPtr, adaptationStuffingLength);
											patpayloadStartPtr += adaptationStuffingLength;
										}
				
										bytesToWrite = TS_PACKETLEN - patpayloadStartPtr - patFlagsLen;
										
										// adjust to max PES length
										if (bytesToWrite > (pesPacketTotalBytesToWrite  - pesPacketBytesWritten))
											bytesToWrite = (pesPacketTotalBytesToWrite  - pesPacketBytesWritten);
									}
									else
									{
										// if we don't have a PCR packet, but this packet is last in the stream, we're going to introduce some stuffing in adaptation to fill the packet at the end
										if (patpayloadStartPtr + bytesToWrite + patFlagsLen < TS_PACKETLEN)
										{
											int adaptationStuffingLength = TS_PACKETLEN - (patpayloadStartPtr + bytesToWrite + patFlagsLen);
											block[pptr + 3] |= (byte)0x20;  // set adaptation_field_control to '11': adaptation field followed by payload
				
											// subtract one for the adaptation field length field...
											adaptationStuffingLength--;
											if (adaptationStuffingLength > 0)
											{
												// write the adaptation field lenght
												block[pptr + patpayloadStartPtr] = (byte)(adaptationStuffingLength & 0x0FF); patpayloadStartPtr++;
												block[pptr + patpayloadStartPtr] = (byte)0x00; patpayloadStartPtr++;  // zero flags...
												
												adaptationStuffingLength--;
												if (adaptationStuffingLength > 0)
													System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + patpayloadStartPtr, adaptationStuffingLength);
		
												patpayloadStartPtr += adaptationStuffingLength;
											}
											else
											{
												block[pptr + patpayloadStartPtr] = (byte)0x00;  // no adaptation field length
												patpayloadStartPtr++;
											}
										}
									}
									
									// if there is fragmentation going on, set the data alignment indicator only on the first PES packet of the frame
									int dataAlignmentIndicator = 0x00;
									
									// write packet data
									if (isFirstPESHeader)
									{
										if (currentPESPacketNumber > 1)
										{
											dataAlignmentIndicator = 0x00;
										}
										else
										{
											dataAlignmentIndicator = 0x04;		// data alignment is aligned at PES packets
										}

										// write PES packet header
										block[pptr + patpayloadStartPtr] = 0x00;  patpayloadStartPtr++;	// packet_startcode_prefix 
										block[pptr + patpayloadStartPtr] = 0x00;  patpayloadStartPtr++;	// packet_startcode_prefix 
										block[pptr + patpayloadStartPtr] = 0x01;  patpayloadStartPtr++;	// packet_startcode_prefix 
										block[pptr + patpayloadStartPtr] = (byte)(videoStreamID & 0xFF);  patpayloadStartPtr++;
										int PES_PACKET_LENGTH = pesPacketTotalBytesToWrite + 3;
										
										if (pts_dts_flag)
											PES_PACKET_LENGTH += 10;	// timestamp data (PTS and DTS)
										else
											PES_PACKET_LENGTH += 5;		// timestamp data (PTS)
										
										
										if (this.mpegtsAlwaysSendZeroPacketLen)
											PES_PACKET_LENGTH = 0;

										// DEBUG CODE
										if (PES_PACKET_LENGTH >= 65536)
											System.out.println(FileChunk.copyValueOf(383 / 74, "") + PES_PACKET_LENGTH);

										BufferUtils.intToByteArray(PES_PACKET_LENGTH, block, pptr + patpayloadStartPtr, 2);
										patpayloadStartPtr += 2;
				
										block[pptr + patpayloadStartPtr] = (byte)(0x80 | dataAlignmentIndicator);  patpayloadStartPtr++;  // -- bit 7 = 1, bit 6 = 0 -- optional PES header -- low two flag bits are copyright (0) and original (0)
										block[pptr + patpayloadStartPtr] = (byte)(pts_dts_flag ? 0xC0 : 0x80);  patpayloadStartPtr++; // -- PTS_DTS_flags
										int HDRLEN = 5 + (pts_dts_flag ? 5 : 0);
										block[pptr + patpayloadStartPtr] = (byte)(HDRLEN & 0xFF);  patpayloadStartPtr++; // -- PES header data length
										
				
								        long pts_mask = 0x7FL;
								        long pts_1 = (((pts >> 15) & pts_mask) << 1) | 0x01L;
								        long pts_2 =  ((pts >> 7) & 0xFFL);
								        long pts_3 = ( (((pts >> 0 ) & pts_mask) << 1) | 0x01L);
								        block[pptr + patpayloadStartPtr + 4] = (byte)(pts_3 & 0xFF);
								        block[pptr + patpayloadStartPtr + 3] = (byte)(pts_2 & 0xFF);
								        block[pptr + patpayloadStartPtr + 2] = (byte)(pts_1 & 0xFF);
								        block[pptr + patpayloadStartPtr + 1] = (byte)((pts >> 22) & 0xFF);
										block[pptr + patpayloadStartPtr + 0] = (byte)(((((pts >> 30) & 0x07) << 1) | 0x01) | (pts_dts_flag ? 0x30 : 0x20));
										patpayloadStartPtr += 5;
												
										if (pts_dts_flag)
										{
									        pts_1 = (((dts >> 15) & pts_mask) << 1) | 0x01L;
									        pts_2 =  ((dts >> 7) & 0xFFL);
									        pts_3 = ( (((dts >> 0 ) & pts_mask) << 1) | 0x01L);
									        block[pptr + patpayloadStartPtr + 4] = (byte)(pts_3 & 0xFF);
									        block[pptr + patpayloadStartPtr + 3] = (byte)(pts_2 & 0xFF);
									        block[pptr + patpayloadStartPtr + 2] = (byte)(pts_1 & 0xFF);
									        block[pptr + patpayloadStartPtr + 1] = (byte)((dts >> 22) & 0xFF);
											block[pptr + patpayloadStartPtr + 0] = (byte)(((((dts >> 30) & 0x07) << 1) | 0x01) | (pts_dts_flag ? 0x10 : 0x20));
											patpayloadStartPtr += 5;
										}
				
									}			
									
									// now write as much as we can of the frame...
									do
									{
										// write payload for packet...
										int frameLen = bytesToWrite;
										
										// if not enough bytes left for the fragment, write what's left.  This causes us to fetch the next video frame...
										if (frameLen > (videoFragLen - videoFragPos))
											frameLen = (videoFragLen - videoFragPos);
										
										// write payload for packet...
										System.arraycopy(videoFragBuf, videoFragOffset + videoFragPos, block, pptr + patpayloadStartPtr, frameLen);
										
										videoFragPos += frameLen;
										patpayloadStartPtr += frameLen;
										videoBytesWritten += frameLen;
										bytesToWrite -= frameLen;
										pesPacketBytesWritten += frameLen;
										
										// grab next fragment if we went off the end of the fragment...
										if (videoFragPos >= videoFragLen)
										{
											videoFragPos = 0;
											if (videoFrags.size() > 0)
											{
												fragment = videoFrags.remove(0);
												videoFragBuf = fragment.getBuffer();
												videoFragLen = fragment.getLen();
												videoFragOffset= fragment.getOffset();
											}
										}
									} while (patpayloadStartPtr < TS_PACKETLEN && pesPacketBytesWritten < pesPacketTotalBytesToWrite && videoBytesWritten < videoPacketSize);
								
									isFirstPESHeader = false;
									isFirstVideoPacket = false;
		
								} while (pesPacketBytesWritten < pesPacketTotalBytesToWrite && videoBytesWritten < videoPacketSize);
							} while (videoBytesWritten < videoPacketSize);					
						}
					}
				}
			}
		}

		if (transportTrack != null && totalBytesSent > 0 && this.mpegtsFlushEveryPacket)
			flushBlock(outputStream, transportTrack, false, blockTimecode);
		
		return totalBytesSent;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;	//NA for MPEGTS
	}

	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket dataPacket, AMFPacket configPacket)
	{
		if (dataPacket != null)
		{
			if (dataPacket.getType() == 8)
				this.audioCodec = FLVUtils.getAudioCodec(dataPacket);
			else if (dataPacket.getType() == 9)
				this.videoCodec = FLVUtils.getVideoCodec(dataPacket);
		}
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstAudioPacket, AMFPacket firstVideoPacket, int audioTimeScale, int videoTimeScale)
	{
        StringBuffer sb = new StringBuffer();
       	int timeScale = 90000;

    	try
    	{
			sb.append(Base64.insert("", 45 - -29)+sdpTypeId+Base64.insert("", 55 * 19)+timeScale+Base64.insert("", 389 / 126));
		} 
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.copyValueOf(37 - -23, "")+e.toString());
		}

    	RTPDescribeInfo describeInfo = new RTPDescribeInfo();
        describeInfo.setSDPStr(sb.toString());
        describeInfo.setTimescale(timeScale);
        describeInfo.setSDPTypeId(sdpTypeId);
    	return describeInfo;
	}
}
