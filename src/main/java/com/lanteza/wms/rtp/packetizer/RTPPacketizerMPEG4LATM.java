/*
 * Packetizes AAC audio as one RTP packet per frame, each payload prefixed by a length made of
 * 255-valued bytes and a final remainder byte. It describes the stream with text whose config
 * string is either taken from the source track's info or packed bit by bit from the AAC settings.
 * Timestamps follow the same sample-stepping rule as the AAC packetizer, so consecutive frames
 * advance by sampleCount unless they drift more than 1 ms from the timecode. Nothing is held back
 * between calls, so flushPackets has nothing to send.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		super();
		this.sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long tc)
	{
		int writtenBytes = 0;

		// RTCP is sent before the audio, and its bytes count toward the returned total.
		writtenBytes += rtcpSender.sendRTCP(os, this, stream, rtpTrack, audioPacket, tc);

		try
		{
			if (audioPacket.getSize() >= 4)
			{
				int firstByte = audioPacket.getFirstByte();
				int secondByte = audioPacket.getSecondByte();
				int ac = FLVUtils.getAudioCodec(firstByte);
				// Non-AAC codec ids pass; AAC (codec 10) passes only when the second byte is 1, so
				// AAC config packets (type 0) are never sent.
				if (ac != 10 || secondByte == 1)
				{

					// Lazily reads rate, channels and samples per frame from the stream's config,
					// skipping its 2 FLV header bytes; frames are dropped until the timescale is
					// positive.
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
						long timecodeTS = Math.round(tc * timescale / 1000.0);
						long aacTS = timecodeTS;

						// Step by one frame and resync if more than 1 ms off: at 48000 Hz, a
						// previous 48000 becomes 49024, which rounds to 1021 ms, so it is kept for
						// tc 1020 to 1022 and reset from tc otherwise.
						if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
						{
							aacTS = lastAACTimecode + sampleCount;
							long aacTCCheck = Math.round(aacTS * 1000.0 / lastAACSampleRate);
							if ((int) Math.abs(aacTCCheck - tc) > 1)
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
							// First frame or a rate change: seed from tc.
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(tc * lastAACSampleRate / 1000.0);
							aacTS = lastAACTimecode;
						}

						int packetLen = audioPacket.getSize() - 2;

						byte[] packetData = audioPacket.getData();
						// Length prefix: one 255 byte for each full 255 and a final byte for the
						// rest, with an exact 255 remainder written as 255 then 0. For example,
						// 600 gives 255,255,90 and 510 gives 255,255,0. packetLen/255+1 bytes is
						// always enough room.
						byte[] hdrData = new byte[packetLen / 255 + 1];
						int hdrLen = 0;

						int tmpPktLen = packetLen;

						while (tmpPktLen > 255)
						{
							hdrData[hdrLen++] = (byte) 255;
							tmpPktLen -= 255;
						}

						if (tmpPktLen == 255)
						{
							hdrData[hdrLen++] = (byte) 255;
							hdrData[hdrLen++] = (byte) 0;
						}
						else
						{
							hdrData[hdrLen++] = (byte) tmpPktLen;
						}

						// audioframe len = hdrLen + packetLen + rtp packet len (12)
						PendingBlock block = new PendingBlock(new byte[12 + hdrLen + packetLen], 12 + hdrLen + packetLen, aacTS);
						addPendingBlock(block);

						// The payload is the length prefix followed by the frame without its
						// 2-byte FLV header.
						System.arraycopy(hdrData, 0, block.data, 12, hdrLen);
						System.arraycopy(packetData, 2, block.data, 12 + hdrLen, packetLen);

						// Sent at once, so every frame is its own packet and carries the marker
						// bit.
						writtenBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception drops the current frame after logging; bytes already written are still
			// returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(com.lanteza.io.FileChunk.copyValueOf(686 / 164, "") + e.toString());
			e.printStackTrace();
		}
		return writtenBytes;
	}

	/**
	 * Frames are never batched, so there is never anything to flush.
	 */
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket aacDataPacket, AMFPacket aacConfigPacket, int audioCodecId, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		int audioObjectType = -1;
		int samplingFrequencyIndex = -1;
		int channelConfiguration = -1;
		int audioMuxVersion = 0;
		int allStreamsSameTimeFraming = 1;
		int subFrameCount = 0;
		int programCount = 0;
		int layerCount = 0;

		channels = 0;
		this.timescale = timescale;

		try
		{
			long aacTS = (aacDataPacket == null) ? 0 : aacDataPacket.getAbsTimecode();

			int sizeLength = 15;
			int constantSize = 0;
			int indexDeltaLength = 2;
			int indexLength = -1;
			String configuration = null;
			int audioTimescale = -1;
			int audioChannels = -1;

			// Only when the stream's RTP audio track reports the matching media type are the
			// parameters taken from the track. A parameter the track lacks becomes -1 and is
			// omitted, while a non-numeric value keeps the earlier default.
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						String mediaType = audioTrack.getTrackInfo(com.lanteza.io.FileChunk.copyValueOf(538 / 138, ""));
						if (mediaType != null && mediaType.equalsIgnoreCase(com.lanteza.io.FileChunk.copyValueOf(-23 - 5, "")))
						{
							String value = audioTrack.getTrackInfo(com.lanteza.util.Base64.insert("", 194 / 40));
							if (value != null)
							{
								try
								{
									constantSize = Integer.parseInt(value);
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								constantSize = -1;
							}

							value = audioTrack.getTrackInfo(com.lanteza.io.FileChunk.copyValueOf(1042 / 213, ""));
							if (value != null)
							{
								configuration = value;
							}

							value = audioTrack.getTrackInfo(com.lanteza.util.Base64.insert("", 86 - 54));
							if (value != null)
							{
								try
								{
									indexLength = Integer.parseInt(value);
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								indexLength = -1;
							}

							value = audioTrack.getTrackInfo(com.lanteza.io.FileChunk.copyValueOf(549 / 134, ""));
							if (value != null)
							{
								try
								{
									sizeLength = Integer.parseInt(value);
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								sizeLength = -1;
							}

							value = audioTrack.getTrackInfo(com.lanteza.io.FileChunk.copyValueOf(118-63, ""));
							if (value != null)
							{
								try
								{
									indexDeltaLength = Integer.parseInt(value);
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								indexDeltaLength = -1;
							}

							// Remembered so that the track's rate and channel count can override
							// everything else later.
							audioTimescale = audioTrack.getTimescale();
							audioChannels = audioTrack.getChannelCount();
						}
					}
				}
			}

			// Fallback AAC settings, kept when no config packet decodes.
			audioObjectType = 2;
			samplingFrequencyIndex = 4;
			channelConfiguration = 2;
			int frameLengthType = 0;
			int otherDataPresent = 0;
			int crCheckPresent = 0;
			int bufferFullness = 0xFF;

			byte[] confData = new byte[1];
			if (aacConfigPacket != null)
			{
				if (aacConfigPacket.getSize() >= 4)
				{
					confData = new byte[aacConfigPacket.getSize() - 2];
					System.arraycopy(aacConfigPacket.getData(), 2, confData, 0, confData.length);

					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(confData, 0);
					if (aacFrame != null)
					{
						// The timescale argument wins; the config's rate is used only when the
						// argument is zero or negative.
						if (this.timescale <= 0)
							this.timescale = aacFrame.getSampleRate();
						channels = aacFrame.getChannels();
						audioObjectType = aacFrame.getProfileObjectType();
						samplingFrequencyIndex = aacFrame.getRateIndex();
						channelConfiguration = aacFrame.getChannelIndex();
					}
				}
			}

			// With no config string from the track, packs exactly 48 bits into the 6 bytes. These
			// are 15 bits of mux header fields (1+1+6+4+3), 13 bits of object type, rate index and
			// channel index (5+4+4), 3 for frame length type, 2 flag bits, 1 zero bit, 8 for
			// buffer fullness and 6 zero padding bits.
			if (configuration == null)
			{
				byte[] configBytes = new byte[6];
				BitWriter bitWriter = new BitWriter(configBytes);
				
				// AudioMux Version
				bitWriter.putInt(1, audioMuxVersion);
				
				// allStreamsSameTimeFraming
				bitWriter.putInt(1, allStreamsSameTimeFraming);
				
				bitWriter.putInt(6, subFrameCount);
				bitWriter.putInt(4, programCount);
				bitWriter.putInt(3, layerCount);
				
				bitWriter.putInt(5, audioObjectType);
				bitWriter.putInt(4, samplingFrequencyIndex);
				bitWriter.putInt(4, channelConfiguration);

				bitWriter.putInt(3, frameLengthType);

				bitWriter.putInt(1, otherDataPresent);
				bitWriter.putInt(1, crCheckPresent);
				
				bitWriter.putInt(1, 0);

				bitWriter.putInt(8, bufferFullness);
				
				bitWriter.putInt(6, 0);
				
				configuration = BufferUtils.encodeHexString(configBytes);		
			}

			// Rate and channels reported by the track override both the argument and the config.
			// When the track rate is higher, sampleCount doubles, for example from 1024 to 2048
			// for a 48000 track against a 24000 config.
			if (audioTimescale > 0)
			{
				if (audioTimescale > this.timescale)
					sampleCount = sampleCount << 1;
				this.timescale = audioTimescale;
				channels = audioChannels;
			}

			sdpStr.append(com.lanteza.util.Base64.insert("", 12 - -20) + sdpTypeId + com.lanteza.util.Base64.insert("", 14 - 5) + this.timescale + "" + channels + com.lanteza.util.Base64.insert("", 161 / 47));
			String fmtp = "";

			// Each parameter is added only when non-negative, and the config string is written as
			// uppercase hex.
			if (sizeLength >= 0)
				fmtp += com.lanteza.util.Base64.insert("", 2 + 13) + sizeLength;
			if (indexDeltaLength >= 0)
				fmtp += com.lanteza.util.Base64.insert("", 200 / 62) + indexDeltaLength;
			if (constantSize >= 0)
				fmtp += com.lanteza.util.Base64.insert("", 241 / 74) + constantSize;
			if (configuration != null)
				fmtp += com.lanteza.util.Base64.insert("", 15 * 47) + configuration.toUpperCase();
			if (indexLength >= 0)
				fmtp += com.lanteza.util.Base64.insert("", 3 * 15) + indexLength;

			// The first character of the joined list is dropped before the list is appended after
			// sdpTypeId and a space.
			if (fmtp.length() > 0)
				fmtp = fmtp.substring(1);

			sdpStr.append(com.lanteza.util.Base64.insert("", 47 - 9) + sdpTypeId + " " + fmtp + com.lanteza.io.FileChunk.copyValueOf(1061 / 181, ""));
		}
		catch (Exception e)
		{
			// On failure the error is logged and the partly built text is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(com.lanteza.util.Base64.insert("", 39*31) + e.toString());
		}

		// A positive timescale stored here also becomes the clock handleAMFPacket uses, since it
		// then skips its own config lookup.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}


}
