/*
 * Packs MP3 audio from Flash packets into RTP packets of static payload type 14. Each packet
 * reserves 12 bytes for the RTP header and 4 for the MPEG audio header before the audio data.
 * getDescribeInfo reads the first MP3 frame header to work out the sample rate and channel count,
 * stores them in the timescale and channels fields, and puts them into the SDP text.
 * handleAMFPacket does not use those fields; it takes its clock rate from the track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId = 14;	// static payload type for MPEG audio
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream,RTPTrack rtpTrack, AMFPacket amfPacket, long clockTime)
	{
		int bytesSent = 0;

		bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, clockTime);

		try
		{
			// Packets that are too short, or whose codec id is not 2, only contribute RTCP bytes.
			if (amfPacket.getSize() >= 2)
			{
				int byte1 = amfPacket.getFirstByte();
				int audioCodec = FLVUtils.getAudioCodec(byte1);
				
				// only MP3 audio (codec 2)
				if (audioCodec == 2)
				{					
					byte[] naluBytes = amfPacket.getData();
					int naluBytesLen = amfPacket.getSize() - 1;				
					
					int timeScale = rtpTrack.getTimescale();
					
					int offset = 0;
					int copyBytes = 0;
					do
					{						

						// 4 byte MPEG audio header follows the 12 byte RTP header
						copyBytes = maxPacketSize - 4;
						if (copyBytes > naluBytesLen - offset)
							copyBytes = naluBytesLen - offset;
						
						int blockSize = 16 + copyBytes;
						byte[] packetBuf = new byte[blockSize];
						// Every fragment of one frame gets the same timestamp: clockTime in
						// milliseconds times the track timescale, divided by 1000.
						addPendingBlock(new PendingBlock(packetBuf, blockSize,(clockTime*timeScale)/1000));

						BufferUtils.intToByteArray(offset, packetBuf, 2, 2);
						// Reading starts at 1 + offset so that the FLV audio tag byte is never
						// copied.
						System.arraycopy(naluBytes, 1+offset, packetBuf, 16, copyBytes);
					
						offset += copyBytes;
						
					}
					while (offset < naluBytesLen);
										
					bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.copyValueOf(62 - -43, "")+err.toString());
			err.printStackTrace();
		}
		return bytesSent;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioDataPacket, AMFPacket videoConfigPacket, int width, int timescale)
	{
		StringBuffer sdpStrBuf = new StringBuffer();

		// The channel count is reset on every call, so it stays 0 unless a header is found and
		// decoded.
		channels = 0;
		this.timescale = timescale;
				
		try
		{
			if (audioDataPacket != null)
			{
				byte[] naluBytes = audioDataPacket.getData();
			
				byte[] audioConfig = new byte[4];
				// The four bytes after the FLV tag byte are treated as the MP3 frame header. A
				// packet shorter than five bytes throws here, and the SDP text is left empty.
				System.arraycopy(naluBytes, 1, audioConfig, 0, audioConfig.length);
				
				MP3HeaderData hd = new MP3HeaderData();
				
				int tmp = MP3BufferedDecoder.syncHeader((byte)0, audioConfig, hd);
				// A zero result from syncHeader means no header was recognised, so the caller's
				// timescale is kept and channels stays 0.
				if (tmp != 0)
				{
					MP3BufferedDecoder.decodeHeader(tmp, 0, hd);
					
					// The sample rate from the header only replaces a timescale the caller left at
					// zero or below.
					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(hd);
					
					channels = 0;
					// Modes 0 to 2 all carry two channels and mode 3 carries one. Any other value
					// leaves channels at 0.
					switch (hd.h_mode)
					{
						case 0: // Stereo
							channels = 2;
							break;
						case 1: // Joint stereo
							channels = 2;
							break;
						case 2: // Dual channel
							channels = 2;
							break;
						case 3: // Mono
							channels = 1;
							break;
						default:
							break;
					}
				}				
			}
			sdpStrBuf.append(FileChunk.copyValueOf(30 - -6, "") + sdpTypeId + Base64.insert("", 1107 / 181) + this.timescale + "" + channels + Base64.insert("", 9 * 35));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(FileChunk.copyValueOf(21 * 29, "")+e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStrBuf.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}
}
