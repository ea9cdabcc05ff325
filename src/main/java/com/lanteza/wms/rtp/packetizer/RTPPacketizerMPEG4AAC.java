/*
 * Packetizes AAC audio into RTP payloads that begin with a 2-byte AU-headers-length in bits,
 * followed by one 2-byte AU header per frame holding the frame size shifted left by 3. Frames
 * small enough are batched in pendingFragments until either maxAudioGroupSize frames or
 * maxPacketSize bytes would be exceeded. flushPendingFragments then turns the batch into one
 * PendingBlock, and the base writePendingBlocks sends it. A frame too big for one packet is split
 * into several blocks that each carry the whole frame's size in their AU header. flushPackets must
 * be called to push out a half-filled batch, and getDescribeInfo builds the stream description and
 * can preset the timescale used by handleAMFPacket.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Payload limit in bytes, excluding the 12-byte RTP header; both the batching and the
	 * fragmenting checks compare against it.
	 */
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Most frames per batched packet; overridden once from a stream property on the first handled
	 * packet.
	 */
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Timestamp of the batch's first frame; -1 while the batch is empty.
	 */
	protected long pendingTimecode = -1;
	
	/**
	 * Sample rate used as the RTP clock; -1 until it is read from the stream's codec config or set
	 * by getDescribeInfo.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	
	protected long lastTimecode = -1;
	
	/**
	 * Rate and RTP timestamp of the previous frame, used to step timestamps by exactly sampleCount
	 * per frame.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		super();
		this.sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long tc)
	{
		int writtenBytes = 0;
		// The property is read only on the first packet; with a null stream or no properties the
		// default of 4 stays.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(com.lanteza.io.FileChunk.copyValueOf(33 * 29, ""), maxAudioGroupSize);
			}
			inited = true;
		}
		
		// RTCP goes out before the audio, and its bytes count toward the returned total.
		writtenBytes += rtcpSender.sendRTCP(os, this, stream, rtpTrack, audioPacket, tc);

		try
		{
			// Packets under 4 bytes (2-byte FLV audio header plus payload) are dropped without
			// output.
			if (audioPacket.getSize() >= 4)
			{
				int firstByte = audioPacket.getFirstByte();
				audioPacket.getSecondByte();
				FLVUtils.getAudioCodec(firstByte);
				{
					// Codec config packets carry no audio samples and are never sent as RTP.
					boolean isConfigFrame = FLVUtils.isAudioCodecConfig(audioPacket);

					if (!isConfigFrame)
					{

						// Lazily reads rate, channels and samples per frame from the stream's
						// config packet, skipping its 2 FLV header bytes; while none is usable the
						// timescale stays negative and frames are dropped.
						if (timescale < 0)
						{
							AMFPacket aacConfigPacket = stream.getAudioCodecConfigPacket(tc);
	
							if (aacConfigPacket != null)
							{
								if (aacConfigPacket.getSize() >= 4)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacConfigPacket.getData(), 2);
	
									if (aacFrame != null)
									{
										timescale = aacFrame.getSampleRate();
										channels = aacFrame.getChannels();
										sampleCount = aacFrame.getSampleCount();
									}
								}
							}
						}
						
						if (timescale > 0)
						{
							// Timecode in milliseconds converted to clock ticks, for example 1000
							// ms at 44100 Hz gives 44100.
							long timecodeTS = Math.round(tc * timescale / 1000.0);
							long aacTS = timecodeTS;
	
							// Continuous case: advance the previous timestamp by one frame and
							// resync to tc only if that drifts more than 1 ms. At 44100 Hz with
							// 1024 samples, 44100 becomes 45124, which rounds to 1023 ms. It is
							// kept for tc 1023 or 1024, but for tc 1030 it resets to 45423.
							if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
							{
								aacTS = lastAACTimecode + sampleCount;
								long aacTCCheck = Math.round(aacTS * 1000.0 / lastAACSampleRate);
								if ((int)Math.abs(aacTCCheck - tc) > 1)
								{
									lastAACTimecode = Math.round(tc * lastAACSampleRate / 1000.0);
									aacTS = lastAACTimecode;
								}
								else
								{
									lastAACTimecode = aacTS;
								}
							}
							else
							{
								// First frame or a rate change: seed the timestamp straight from
								// tc.
								lastAACSampleRate = timescale;
								lastAACTimecode = Math.round(tc * lastAACSampleRate / 1000.0);
								aacTS = lastAACTimecode;
							}						
							
							// Payload without the 2-byte FLV audio header.
							int packetLen = audioPacket.getSize() - 2;				
							int packetLenInBits = packetLen << 3;
							
							byte[] packetData = audioPacket.getData();
	
							// Even alone with its 4 header bytes this frame overflows a packet, so
							// any pending batch is sent first to keep frames in order, and then
							// the frame is fragmented.
							if (4 + packetLen > maxPacketSize)
							{
								flushPendingFragments(os, pendingCount, pendingSize, pendingTimecode);
								writtenBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
								
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
								int pOfs = 2;

								// Fragments are equal-sized: with maxPacketSize 1360 each may hold
								// 1356 bytes, so a 3000-byte frame needs 3 fragments of 1000
								// bytes, and only the last may be shorter.
								int maxFrmSize = maxPacketSize - 2 - 2;
								int frmCount = packetLen / maxFrmSize + ((packetLen % maxFrmSize) > 0 ? 1 : 0);
								int curFrmSize = packetLen / frmCount + ((packetLen % frmCount) > 0 ? 1 : 0);
								int cFrm = 0;
								int bytesLeft = packetLen;
								do
								{
									int frameLen = curFrmSize;
									if (bytesLeft < curFrmSize)
										frameLen = bytesLeft;

									bytesLeft -= frameLen;
									
									// each fragment of the access unit goes into its own block
									PendingBlock block = new PendingBlock(new byte[16 + frameLen], 16 + frameLen, tc * timescale / 1000L);
									addPendingBlock(block);

									// Each fragment's payload is an AU-headers-length of 16 bits,
									// one AU header with the whole frame's size, then the fragment
									// bytes. All fragments share a timestamp taken directly from
									// tc.
									BufferUtils.intToByteArray(2 * 8, block.data, 12 + 0, 2);
									BufferUtils.intToByteArray(packetLenInBits, block.data, 12 + 2, 2);
									// Source offset skips the FLV header and the earlier
									// fragments, each of curFrmSize bytes.
									System.arraycopy(packetData, pOfs + (curFrmSize * cFrm), block.data, 16, frameLen);
									cFrm++;
								}
								while (bytesLeft > 0);
								// All fragments go out in one batch, so only the final one carries
								// the marker bit.
								writtenBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
							}
							else						
							{
								// Payload size if this frame joined the batch: the 2-byte length
								// field, 2 bytes per AU header and all frame bytes. For example, 3
								// pending frames totalling 900 bytes plus a 400-byte frame give 2
								// + 8 + 1300 = 1310.
								int curSize = 2 + 2 * (pendingCount + 1) + (pendingSize + packetLen);
								
								// A full batch is sent before the new frame is added, so a batch
								// never exceeds either limit.
								if (pendingCount >= maxAudioGroupSize || curSize > maxPacketSize)
								{
									flushPendingFragments(os, pendingCount, pendingSize, pendingTimecode);
									writtenBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
									
									pendingCount = 0;
									pendingSize = 0;
									pendingTimecode = -1;
								}
								// The fragment refers to the packet data from offset 2, past the
								// FLV header.
								pendingFragments.add(new RTPPacketFragment(packetData, 2, packetLen));
								pendingCount++;
								pendingSize += packetLen;
								// The batch takes the timestamp of its first frame.
								if (pendingTimecode < 0)
									pendingTimecode = aacTS;
							}

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception drops the current frame; bytes already written, such as RTCP, are
			// still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(com.lanteza.util.Base64.insert("", 15 * 49) + e.toString());
			e.printStackTrace();
		}
		return writtenBytes;
	}

	/**
	 * Builds one block of 12 header bytes, the AU-headers-length (16 bits per frame), one AU
	 * header per frame and then the frame bytes back to back. The pendingCount and pendingSize
	 * arguments size the buffer and must match pendingFragments. For example, frames of 200 and
	 * 300 bytes give a 14 + 4 + 500 = 518-byte block.
	 */
	private final void flushPendingFragments(OutputStream os, int pendingCount, int pendingSize, long timecode)
	{
		int fragmentCount = pendingFragments.size();
		if (fragmentCount > 0)
		{
			PendingBlock block = new PendingBlock(new byte[14 + 2 * pendingCount + pendingSize], 14 + 2 * pendingCount + pendingSize, timecode);
			addPendingBlock(block);

			int offset = 0;
			BufferUtils.intToByteArray((2 * pendingCount) << 3, block.data, 12 + offset, 2);
			offset += 2;

			RTPPacketFragment fragment;
			int i;
			for (i = 0; i < fragmentCount; i++)
			{
				fragment = pendingFragments.get(i);
				BufferUtils.intToByteArray(fragment.getLen() << 3, block.data, 12 + offset, 2);
				offset += 2;
			}

			for (i = 0; i < fragmentCount; i++)
			{
				fragment = pendingFragments.get(i);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), block.data, 12 + offset, fragment.getLen());
				offset += fragment.getLen();
			}

			pendingFragments.clear();
		}
	}

	/**
	 * Sends a partly filled batch and resets the batch state; it returns 0 when nothing is
	 * pending.
	 */
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		int writtenBytes = 0;

		if (pendingCount > 0)
		{
			flushPendingFragments(os, pendingCount, pendingSize, pendingTimecode);
			writtenBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
			
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return writtenBytes;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket aacDataPacket, AMFPacket aacConfigPacket, int audioCodecId, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();

		// Overwrites the shared timescale and channels; a positive timescale set here means
		// handleAMFPacket skips its own config lookup.
		channels = 0;
		this.timescale = timescale;

		try
		{
			long aacTS = (aacDataPacket == null) ? 0 : aacDataPacket.getAbsTimecode();
			// Stays a single zero byte, hex-encoded into the description, when no usable config
			// packet is given.
			byte[] confData = new byte[1];

			if (aacConfigPacket != null)
			{
				if (aacConfigPacket.getSize() >= 4)
				{
					// Config bytes without the 2-byte FLV header.
					confData = new byte[aacConfigPacket.getSize() - 2];
					System.arraycopy(aacConfigPacket.getData(), 2, confData, 0, confData.length);

					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(confData, 0);
					if (aacFrame != null)
					{
						// The timescale argument wins, and the config's rate is used only when the
						// argument is zero or negative.
						if (this.timescale <= 0)
							this.timescale = aacFrame.getSampleRate();
						channels = aacFrame.getChannels();
					}
				}
			}

			sdpStr.append(com.lanteza.util.Base64.insert("", 21 + 87) + sdpTypeId + com.lanteza.util.Base64.insert("", 334 / 56) + this.timescale + "" + channels + com.lanteza.io.FileChunk.copyValueOf(-26 - 37, ""));
			sdpStr.append(com.lanteza.io.FileChunk.copyValueOf(1040 / 158, "") + sdpTypeId + com.lanteza.io.FileChunk.copyValueOf(1321 / 228, "") + BufferUtils.encodeHexString(confData) + com.lanteza.util.Base64.insert("", 69 - 48));
		}
		catch (Exception e)
		{
			// On failure the error is logged and whatever text was built so far is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(com.lanteza.util.Base64.insert("", 46 - 12) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
	
	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	/**
	 * <p>Maximum number of times to group audio sample data into a single RTP packet.</p>
	 * @param maxAudioGroupSize Defaults to 4
	 */
	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
