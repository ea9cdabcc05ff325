/*
 * Turns an RTP audio stream carrying MPEG-4 LATM payloads into individual AAC frames written to
 * the track. On the first RTP packet, handleRTPPacket hex-decodes the track's configuration string
 * and parses it with readStreamMuxConfig, which calls readAudioSpecificConfig and then
 * readGASpecificConfig. It turns the result into a two-byte codec config, or builds one from the
 * track's timescale and channel count when parsing fails. Once RTCP time sync is ready, each
 * packet's payload is split into frames by the parsed frame-length type and written out, with the
 * codec config sent once before the first frame. startup registers this object as the timecode
 * provider, and getAdjTimecode answers from the last timecode handled.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	/**
	 * Stays true until the first frame is about to be written. It is then cleared even when the
	 * track has no codec bytes, so the config is sent at most once.
	 */
	private boolean needCodecConfig = true;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Stays -1 until a packet gets through the parsing block; getAdjTimecode reports -1 while it
	 * does.
	 */
	private long lastTimecode = -1;
	/**
	 * Once set, the track config is never parsed again, whether it came from parsing or from the
	 * fallback.
	 */
	private boolean hasCodecConfig = false;
	private boolean usingDefaultConfig = false;
	/**
	 * Stays null until the first RTP packet. After that it holds either the parsed config or an
	 * empty one whose frameLengthType of 0 makes every payload be read with length prefixes.
	 */
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Built with a 32-bit width to match the RTP timestamp. Within one packet it also carries the
	 * running per-frame timecode.
	 */
	private RolloverLong timecode = new RolloverLong(32);
	
	/**
	 * Parsed AudioSpecificConfig fields. gaSpecificConfig stays null when the object type is not
	 * one that readAudioSpecificConfig passes to readGASpecificConfig.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType;
		int extensionObjectType;
		int samplingFrequencyIndex;
		int samplingFrequency;
		int extensionSamplingFrequencyIndex;
		int extensionSamplingFrequency;
		int channelConfiguration;
		int sbrPresentFlag;
		int reservedFlag;
		GASpecificConfig gaSpecificConfig;
		
		AudioSpecificConfig()
		{
			audioObjectType=0;
			extensionObjectType=0;
			samplingFrequencyIndex=0;
			samplingFrequency=0;
			extensionSamplingFrequencyIndex=0;
			extensionSamplingFrequency=0;
			channelConfiguration=0;
			sbrPresentFlag=0;
			reservedFlag=0;
			gaSpecificConfig=null;
		}
		
		/**
		 * Joins a label and the value of each field, and ends with the nested GA config, or a
		 * fixed text when that config is null.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.copyValueOf(470 / 155, ""));
			sb.append(Base64.insert("", 26 + 27)+audioObjectType);
			sb.append(Base64.insert("", 13 * 19)+extensionObjectType);
			sb.append(FileChunk.copyValueOf(62 + 15, "")+samplingFrequencyIndex);
			sb.append(FileChunk.copyValueOf(94 - 2, "")+samplingFrequency);
			sb.append(FileChunk.copyValueOf(19 * 39, "")+extensionSamplingFrequencyIndex);
			sb.append(FileChunk.copyValueOf(-24 - -52, "")+extensionSamplingFrequency);
			sb.append(FileChunk.copyValueOf(1460 / 219, "")+channelConfiguration);
			sb.append(Base64.insert("", 9 * 11)+sbrPresentFlag);
			sb.append(FileChunk.copyValueOf(2 - -18, "")+reservedFlag);
			sb.append(Base64.insert("", 41 * 5)+(gaSpecificConfig==null?FileChunk.copyValueOf(40 - -3, ""):gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * GA-specific fields read by readGASpecificConfig. coreCoderDelay and layerNr stay 0 unless
	 * their guarding bits or object types call for them.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag;
		int dependsOnCoreCoder;
		int coreCoderDelay;
		int extensionFlag;
		int layerNr;
		
		GASpecificConfig()
		{
			frameLengthFlag=0;
			dependsOnCoreCoder=0;
			coreCoderDelay=0;
			extensionFlag=0;
			layerNr=0;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.insert("", 59 * 9));
			sb.append(FileChunk.copyValueOf(3 * 47, "")+frameLengthFlag);
			sb.append(FileChunk.copyValueOf(-26 - 25, "")+dependsOnCoreCoder);
			sb.append(Base64.insert("", 456 / 105)+coreCoderDelay);
			sb.append(Base64.insert("", 17 * 33)+extensionFlag);
			sb.append(FileChunk.copyValueOf(67 - 27, "")+layerNr);
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Holds the LATM StreamMuxConfig. Only one AudioSpecificConfig is kept, so when several layers
	 * are parsed the last one read replaces the earlier ones. frameLength is filled only for
	 * frameLengthType 1, and latmBufferFullness only for type 0.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion;
		int audioMuxVersionA;
		int otherDataLenBits;
		boolean allStreamsSameTimeFraming;
		int numSubFrames;
		int numPrograms;
		int frameLengthType;
		int frameLength;
		int latmBufferFullness;
		AudioSpecificConfig audioSpecificConfig;
		
		StreamMuxConfig()
		{
			audioMuxVersion=0;
			audioMuxVersionA=0;
			otherDataLenBits=0;
			allStreamsSameTimeFraming=false;
			numSubFrames=0;
			numPrograms=0;
			frameLengthType=0;
			frameLength=0;
			latmBufferFullness=0;
			audioSpecificConfig=null;		
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.copyValueOf(7 * 41, ""));
			sb.append(FileChunk.copyValueOf(1463 / 243, "")+audioMuxVersion);
			sb.append(Base64.insert("", 2 + 107)+audioMuxVersionA);
			sb.append(Base64.insert("", 35 * 37)+otherDataLenBits);
			sb.append(FileChunk.copyValueOf(119 - 21, "")+allStreamsSameTimeFraming);
			sb.append(FileChunk.copyValueOf(122 / 31, "")+numSubFrames);
			sb.append(Base64.insert("", 118 - 28)+numPrograms);
			sb.append(Base64.insert("", 41 * 45)+frameLengthType);
			sb.append(Base64.insert("", 25 - 45)+frameLength);
			sb.append(FileChunk.copyValueOf(589 / 184, "")+latmBufferFullness);
			sb.append(FileChunk.copyValueOf(22 - -37, "")+(audioSpecificConfig==null?Base64.insert("", 1435 / 234):audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Packs a two-byte AudioSpecificConfig: five bits of object type 2, four bits of frequency
		 * index, four bits of channel config and three zero bits. The compound byte additions drop
		 * the overflow, so only the low bit of index<<7 survives. Example: index 4 with 2 channels
		 * gives 0x10+2=0x12, then 512 narrows to 0 and adds 2<<3=16, giving 0x12 0x10. With no
		 * parsed audio config, the defaults 5 and 2 give 0x12 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] b = new byte[2];
			int samplingFrequencyIndex = 5;
			int channelConfiguration = 2;
			if (audioSpecificConfig != null)
			{
				samplingFrequencyIndex = audioSpecificConfig.samplingFrequencyIndex;
				channelConfiguration = audioSpecificConfig.channelConfiguration;
			}
			b[0]=0x10;
			b[0]+=samplingFrequencyIndex>>1;
			b[1]=0x00;
			b[1]+=samplingFrequencyIndex<<7;
			b[1]+=channelConfiguration<<3;
			
			return b;
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(120 - 14, ""));
	}

	/**
	 * Accepts only audio tracks whose sample type, compared in lower case, starts with a fixed
	 * prefix. A null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", -73 + 83)))
				return true;
		}
		return false;
	}

	/**
	 * Logs at most the first 16 bytes when debugging, then drops packets whose SSRC check fails
	 * before handing the rest to the shared RTCP handler.
	 */
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] buffer, int offsetIn, int length)
	{
		if (debugLog)
		{
			int readLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(17 + 1, "") + track.getTrackId() + "" + length + FileChunk.copyValueOf(27 * 55, "") + DebugUtils.formatBytesShort(buffer, offsetIn, readLength) + "");
		}
		
		if (!checkRTCPSSRC(sockAddr, track, buffer, offsetIn, length))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, track, buffer, offsetIn, length);
	}
	
	/**
	 * Reads a LATM variable-length value: a 2-bit count n, then n+1 bytes joined big-endian.
	 * Example: bits 01 followed by bytes 0x01 0x2C give 0x012C, which is 300.
	 */
	private final int readLatmValue(BitReader bitReader)
	{
		int bytesForValue = bitReader.getInt(2);
		int value = 0;
		for (int i = 0; i <= bytesForValue; i++)
			value = (value<<8)+bitReader.getInt(8);
		return value;
	}

	/**
	 * Reads the GA config bits in order: frameLengthFlag, dependsOnCoreCoder, an optional 14-bit
	 * coreCoderDelay, extensionFlag, and layerNr for object types 6 and 20. Extension data is only
	 * warned about and is not consumed. A read error is logged and the partly filled object is
	 * still returned.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader bitReader,AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		try
		{
			gaSpecificConfig.frameLengthFlag=bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder=bitReader.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder==1)
				gaSpecificConfig.coreCoderDelay=bitReader.getInt(14);
			gaSpecificConfig.extensionFlag=bitReader.getInt(1);
			if (audioSpecificConfig.channelConfiguration==0)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(89 + 118, ""));
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
				gaSpecificConfig.layerNr=bitReader.getInt(3);
			if (gaSpecificConfig.extensionFlag==1)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 751 / 178));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 12 + 22)+e.toString());
			e.printStackTrace();
		}
		return gaSpecificConfig;
	}

	/**
	 * Reads the object type, using the escape value 31 to read 32 plus a further 6 bits. It then
	 * reads the frequency index, where index 15 means an explicit 24-bit rate follows, and the
	 * 4-bit channel config. Any exception, including a lookup for a table index the array lacks,
	 * is caught, and the partly filled object is returned.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		try
		{
			audioSpecificConfig.audioObjectType=bitReader.getInt(5);
			if (audioSpecificConfig.audioObjectType==31)
				audioSpecificConfig.audioObjectType=32+bitReader.getInt(6);
			audioSpecificConfig.samplingFrequencyIndex=bitReader.getInt(4);
			if (audioSpecificConfig.samplingFrequencyIndex==15)
				audioSpecificConfig.samplingFrequency=bitReader.getInt(24);
			else
				audioSpecificConfig.samplingFrequency=AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
			audioSpecificConfig.channelConfiguration=bitReader.getInt(4);
			// For object type 5, the extension sample rate comes before the real object type. The
			// real type is re-read here so the switch below sees the core codec rather than 5.
			if (audioSpecificConfig.audioObjectType==5) // EXPLICIT_SBR_SIGNALING
			{
				audioSpecificConfig.extensionObjectType=audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresentFlag=1;
				audioSpecificConfig.extensionSamplingFrequencyIndex=bitReader.getInt(4);
				if (audioSpecificConfig.extensionSamplingFrequencyIndex==15)
					audioSpecificConfig.extensionSamplingFrequency=bitReader.getInt(24);
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
				audioSpecificConfig.audioObjectType=bitReader.getInt(5);
				if (audioSpecificConfig.audioObjectType==31)
					audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);
			}
			
			switch(audioSpecificConfig.audioObjectType)
			{
				case 1  : // AAC Main Profile
				case 2  : // AAC LC Profile
				case 3  : // AAC SSR Profile
				case 4  : // AAC LTP Profile
				case 6  : // AAC Scalable
				case 7  : // Twin VQ
				case 17 : // ER_AAC_LC
				case 19 : // ER_AAC_LTP
				case 20 : // ER_AAC_Scalable
				case 21 : // ER_Twin_VQ
				case 22 : // ER_BSAC
				case 23 : // ER_AAC_LD
					audioSpecificConfig.gaSpecificConfig = readGASpecificConfig(bitReader, audioSpecificConfig);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(114 + 109, "")+audioSpecificConfig.audioObjectType);
					break;
			}
			// Error-resilient object types only trigger a warning; their extra config fields are
			// not parsed.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 17 : // ER_AAC_LC
				case 19 : // ER_AAC_LTP
				case 20 : // ER_AAC_Scalable
				case 21 : // ER_Twin_VQ
				case 22 : // ER_BSAC
				case 23 : // ER_AAC_LD
				case 24 : // ER_CELP
				case 25 : // ER_HVXC
				case 26 : // ER_HILN
				case 27 : // ER_Parametric
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(9 * 59, ""));
				break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 168 / 39)+e.toString());
			e.printStackTrace();
		}
		return audioSpecificConfig;	
	}
		
	/**
	 * Follows the LATM StreamMuxConfig layout. It never returns null, because read errors are
	 * caught and the partly filled config comes back.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		try
		{
			streamMuxConfig.audioMuxVersion=bitReader.getInt(1);
			streamMuxConfig.audioMuxVersionA=0;
			
			if (streamMuxConfig.audioMuxVersion==1) // else value is 0
				streamMuxConfig.audioMuxVersionA=bitReader.getInt(1);
			
			streamMuxConfig.otherDataLenBits=0;
			// When audioMuxVersionA is 1, nothing more is read and every count and frame-length
			// field keeps its default of zero.
			if (streamMuxConfig.audioMuxVersionA==0)
			{
				if (streamMuxConfig.audioMuxVersion==1)
					streamMuxConfig.otherDataLenBits=readLatmValue(bitReader);
				
				streamMuxConfig.allStreamsSameTimeFraming = bitReader.getInt(1)==1;
				
				if (!streamMuxConfig.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(-55 - -16, "")+streamMuxConfig.allStreamsSameTimeFraming);
					
				// subframe, program and layer counts are coded as count minus one
				streamMuxConfig.numSubFrames=bitReader.getInt(6);
				streamMuxConfig.numPrograms=bitReader.getInt(4);
				
				for(int progSinIdx=0; progSinIdx<=streamMuxConfig.numPrograms; progSinIdx++)
				{
					int numLayer=bitReader.getInt(3);
					for(int layerSinIdx=0; layerSinIdx<=numLayer; layerSinIdx++)
					{
						boolean useSameConfig= false;
						// Only the first layer of the first program always carries its own
						// AudioSpecificConfig. Later layers read a flag that may reuse it.
						if ((progSinIdx>0) || (layerSinIdx>0))
							useSameConfig=(bitReader.getInt(1)==1);
						
						if (!useSameConfig)
						{
							// With audioMuxVersion 1 the AudioSpecificConfig is not parsed, so
							// getCodecConfig falls back to its default index and channel values.
							if (streamMuxConfig.audioMuxVersion == 0)
								streamMuxConfig.audioSpecificConfig=readAudioSpecificConfig(bitReader);
							else
								WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(73 + 45, ""));
						}
						
						streamMuxConfig.frameLengthType=bitReader.getInt(3);
						if (streamMuxConfig.frameLengthType==0)
							streamMuxConfig.latmBufferFullness=bitReader.getInt(8);
						else if (streamMuxConfig.frameLengthType==1)
							streamMuxConfig.frameLength=bitReader.getInt(9);
						else
							WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 281 / 73)+streamMuxConfig.frameLengthType);
						
						// Parsing stops after the first layer when there are several layers, so
						// the bits that follow are left unread.
						if (numLayer>0)
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(68 + 116, "")+numLayer);
							break;
						}
					}
					// With more than one program, the method returns after the first program's
					// layers.
					if (streamMuxConfig.numPrograms>0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 19 * 37)+streamMuxConfig.numPrograms);
						return streamMuxConfig;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 704 / 216)+e.toString());
			e.printStackTrace();
		}
		return streamMuxConfig;
	}
	
	/**
	 * Looks up the configuration by a fixed track-info key, hex-decodes it and parses the
	 * StreamMuxConfig. It stores the derived two-byte codec config on the track. It returns false
	 * only when the info is missing or fails to decode.
	 */
	private final boolean parseTrackConfig(RTPTrack track)
	{
		boolean result = false;
		
		String configHex = track.getTrackInfo(Base64.insert("", 792 / 162));
		if (configHex != null)
		{
			byte[] configBytes = BufferUtils.decodeHexString(configHex);
			if (configBytes != null)
			{
				BitReader bitReader = new BitReader(configBytes);
				try
				{
					streamMuxConfig = readStreamMuxConfig(bitReader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(476 / 120, "") + e.toString());
					return result;
				}
				
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(3 * 53, "")+streamMuxConfig.toString());
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the same bit packing as StreamMuxConfig.getCodecConfig, with the frequency and channel
	 * indexes given by the caller.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfiguration)
	{
        byte[] b = new byte[2];
    	b[0]=0x10;
    	b[0]+=samplingFrequencyIndex>>1;
    	b[1]=0x00;
    	b[1]+=samplingFrequencyIndex<<7;
    	b[1]+=channelConfiguration<<3;
    	return b;
	}

	/**
	 * Must see every packet of the track in order. The sequence tracker, the 32-bit timestamp at
	 * byte offset 4 and the codec config setup all run before the payload is split.
	 */
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] buffer, int offsetIn, int length)
	{
		if (debugLog)
		{
			int readLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(48 - 40, "") + track.getTrackId() + "" + length + FileChunk.copyValueOf(61 - 48, "") + DebugUtils.formatBytesShort(buffer, offsetIn, readLength) + "");
		}

		if (!checkRTPSSRC(sockAddr, track, buffer, offsetIn, length))
			return;

		length = removeRTPPadding(buffer, offsetIn, length);

		rtpSequence.handleRTPPacket(track, buffer, offsetIn, length);
		
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offsetIn + 4, 4);
	
		timecode.set(rtpTimecode);

		// Sets the same codec id, 10, that each frame packet below is tagged with.
		setAudioCodecId(track, 10);
		
		if (!hasCodecConfig)
		{
			hasCodecConfig = parseTrackConfig(track);
			if (!hasCodecConfig)
			{
				streamMuxConfig = new StreamMuxConfig();
				// The fallback indexes come from converting the track's timescale and channel
				// count, so the output still gets a usable codec config when the track carries
				// none.
				track.setCodecConfig(getFakeCodecConfig(AACUtils.sampleRateToIndex(track.getTimescale()), AACUtils.channelCountToIndex(track.getChannelCount())));
				hasCodecConfig = true;
				usingDefaultConfig = true;
			}
		}
		
		try
		{
			boolean marker = ((buffer[offsetIn + 1] >> 7) & 0x01) == 0x01;
			int headerLength = 12;
			// skipRTPExtensions returns the payload start relative to offsetIn. Subtracting it
			// from length leaves the payload size, and adding offsetIn then makes the offset
			// absolute into buffer.
			int payloadOffset = skipRTPExtensions(buffer, offsetIn, length, headerLength);
			length -= payloadOffset;
			payloadOffset += offsetIn;

			if (hasCodecConfig)
			{
				int timescale = track.getTimescale();
	
				boolean isTimecodeSyncReady = rtcpHandler.isTimeSyncReady(track, timecode.get());
				// Until RTCP time sync is ready, the whole payload is dropped, but lastTimecode
				// still advances below.
				if (!isTimecodeSyncReady)
				{
					if (!isTimecodeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// Only frame-length types 0 and 1 are split; any other type writes nothing.
					if (streamMuxConfig.frameLengthType <= 1)
					{
						int payloadIdx = 0;
						int payloadSize = 0;
						// frameLength counts payload bytes not yet consumed, covering both length
						// prefixes and frame data.
						int frameLength = length;
						do
						{
							payloadSize = 0;
							if (streamMuxConfig.frameLengthType == 0) // frame length type
							{
								int bsize = 0;
								// Adds up length bytes until one is below 255. Example: bytes 0xFF
								// 0x2D give 255+45=300, moving payloadIdx on by 2 and cutting
								// frameLength by 2. The loop also stops once no bytes remain or
								// the sum passes what is left.
								do
								{
									bsize = 0xFF & buffer[payloadOffset + payloadIdx];
									payloadSize += bsize;
									payloadIdx++;
									frameLength--;
								}
								while((bsize == 255) && (payloadSize <= frameLength) && (frameLength > 0));
							}
							else if (streamMuxConfig.frameLengthType == 1)
								payloadSize = streamMuxConfig.frameLength;

							// a fixed frame length of zero would never use up the packet
							if (payloadSize == 0 && streamMuxConfig.frameLengthType == 1)
								break;

							// A frame larger than the rest of the payload ends the packet, and the
							// remaining bytes are discarded.
							if (payloadSize > frameLength)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.insert("", 1393 / 229) + payloadSize + "" + frameLength);
								break;
							}
							
							// The output uses the RTCP-aligned timecode in the track's timescale,
							// while the packet keeps the raw RTP timecode.
							long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);
	
							if (needCodecConfig)
							{
								byte[] codecBytes = track.getCodecConfig();
								if (codecBytes != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -54 - 39)+ DebugUtils.formatBytesShort(codecBytes));
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecBytes, 0);
										if (aacFrame != null)
											WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(17 * 53, "")+aacFrame.toString());
									}
	
									RTPUtils.writeCodecConfig(track, adjTimecode, codecBytes);
								}
								needCodecConfig = false;
							}
	
							RTPPacket rtpPacket = new RTPPacket();
							rtpPacket.setType(8);
							rtpPacket.setCodec(10);
							rtpPacket.setFrameType(15);
							rtpPacket.setTimecode(timecode.get());
							rtpPacket.addFragment(new RTPPacketFragment(buffer, payloadOffset + payloadIdx, payloadSize));
							if (debugLog)
								rtpPacket.setDebugLog(true);
							rtpPacket.write(track, adjTimecode);
	
							// Each later frame in the same packet is stamped one frame's worth of
							// samples later. Example: with 1024 samples per frame, three frames
							// starting at t get t, t+1024 and t+2048. The next packet's header
							// timestamp then replaces the value.
							long nextTimecode = timecode.get() + track.getSamplesPerFrame();
							timecode.setAbs(nextTimecode);
	
							payloadIdx += payloadSize;
							frameLength -= payloadSize;
	
						} while (frameLength > 0);
	
					}
	
				}
		
			}	

			lastTimecode = timecode.get();
		}
		catch(Exception e)
		{
			// A truncated payload that reads past the buffer ends up here, so the rest of that
			// packet is skipped.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.copyValueOf(41 - -46, "")+e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Registers this object as the timecode provider of an RTCP event listener, which lets the
	 * RTCP side call getAdjTimecode.
	 */
	public void startup(RTPTrack track)
	{
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns the last handled timecode converted through RTCP time sync. It returns -1 before any
	 * packet has been handled or while sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}

}
