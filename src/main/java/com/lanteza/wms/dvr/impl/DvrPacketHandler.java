/*
 * Turns a live stream's audio, video and data packets into DVR chunks and hands them to an
 * IDvrPacketWriter. Packets pass through handlePacket, an optional sorting stage and
 * handlePacketSorted, which drops unwanted packets, derives codec info and 90 kHz presentation
 * times, and wraps the rest in DvrPacketHolder objects; audio is grouped into multi-packet
 * holders. handleHolder and handleHolderInternal then decide, holder by holder, whether to write
 * it to the open chunk or park it in a pending list, and when to end the chunk and replay that
 * list. All of this runs on shared per-stream fields, so setChunkWriter and initCapabilities
 * should be called before the first packet arrives.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * Holds all per-stream state in fields and has no locking, so each instance serves one stream and
 * its calls must not overlap.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
	private static boolean debug = false;

	/**
	 * Milliseconds a packet is held by the sorter before processing; zero or less sends packets
	 * straight to handlePacketSorted.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Set by resetStream; the next key frame (or, for audio-only chunks, the next holder) forces a
	 * chunk break and clears it.
	 */
	private boolean streamReset = false;
	/**
	 * While true, video packets are not recorded until the first key frame arrives.
	 */
	private boolean waitingForVideoKey = true;
	
	/**
	 * The last accepted timecodes per packet type; -1 means none yet, and an audio or video packet
	 * older than its last value is counted as out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * The last timecodes of non-config audio and video packets.
	 */
	private long lastAudioMediaTimecode = -1;
	private long lastVideoMediaTimecode = -1;
	
	private AACFrame aacFrame = null;
	/**
	 * AAC sample clock: audioSamplePosition counts samples since time zero at audioSampleRate, and
	 * it is used to derive exact 90 kHz audio PTS values.
	 */
	private int audioSampleRate = -1;
	private long audioSamplePosition = -1;
	
	/**
	 * The same sample clock kept separately for MP3 audio.
	 */
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;
	
	/**
	 * Audio holder that collects audioGroupCount packets before being passed on as one holder.
	 */
	private DvrPacketHolder audioGroupHolder = null;
	
	/**
	 * FLV codec ids chosen for the recording, taken from the publisher; -1 until known.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	/**
	 * Once true, holders are written to chunks instead of only being saved to the pending list;
	 * reset never clears it.
	 */
	private boolean codecsDecided = false;

	/**
	 * Timecode of the first non-data holder seen, used to time out the wait for codecs.
	 */
	private long firstHolderTimecode = -1;
	
	// 1 = audio/video, 2 = MP3 audio only, 3 = AAC audio only
	private int chunkType = 1;
    
	/**
	 * Holders held back from the writer, in arrival order, until a codec decision or chunk break
	 * lets them be replayed.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Number of audio packets combined into one holder.
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of media to wait for both codecs before deciding with whatever is known.
	 */
	private int waitForCodecTime = 8000;

	private int chunkDurationMinimum = 1500;
	/**
	 * Computed once at construction, so a later setChunkDurationMinimum does not move the target;
	 * with defaults it is 1500 + 500 = 2000 ms.
	 */
	private int chunkTargetDuration = chunkDurationMinimum+500;
    
	/**
	 * When the pending list grows past this many holders, the codec wait ends or a chunk break is
	 * forced.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;

	/**
	 * When true, video break decisions add the holder's composition time offset to its timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	
	/**
	 * Codec info that belongs to the open chunk; each is sent to the writer at most once per
	 * chunk, tracked by the matching Sent flag.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean chunkAudioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean chunkVideoCodecInfoSent = false;
	
	/**
	 * Timecode and end time of the last audio holder in the current chunk; the end time is passed
	 * to endChunk.
	 */
	private long lastAudioChunkTimecode = -1;
	private long lastAudioChunkEnd = -1;
	/**
	 * Timecode of the key frame at which the next chunk should start while chunkBreakPending is
	 * set.
	 */
	private long chunkBreakTimecode = -1;
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	/**
	 * Key frames seen in the current chunk, compared against maxChunkKeyCount.
	 */
	private long chunkKeyCount = 0;
	
	/**
	 * chunkStarted tells whether startChunk has been sent for the open chunk; chunkEndPending
	 * defers endChunk until the next holder supplies a timecode.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
    
	private IDvrPacketWriter chunkWriter = null;
    
	private String streamName = null;

	/**
	 * Consecutive out-of-order packet counts; more than 10 in either triggers resetStream, and
	 * each warn flag limits the warning to once per reset.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;
	
	/**
	 * Latest decoded codec info, attached to every new holder of the matching type.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private AMFPacket videoConfigPacket = null;
	/**
	 * Stream meta data is sent to the writer at most once between resets.
	 */
	private boolean metaDataSent = false;
	private AMFPacket metaDataPacket = null;
	
	private boolean recordAudio = true;
	private boolean recordVideo = true;
	private boolean recordData = true;
	
	/**
	 * Raw packet logging limit; a limit of zero logs every packet.
	 */
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	
	private boolean debugTossedHolders = false;

	/**
	 * Outcome of one handleHolderInternal call: add means the holder must be kept in the pending
	 * list instead of being written, flush means the pending list should be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean add = false;
		boolean flush = false;
		
    	@Override
    	public String toString()
    	{
    		return FileChunk.copyValueOf(27 - -41, "")+add+Base64.insert("", 25 * 29)+flush;
    	}
	}
	
	public DvrPacketHandler()
	{
	}
	
	/**
	 * Must be called before packets arrive; only when video is recorded does the handler wait for
	 * a video key frame.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		this.recordAudio = recordAudio;
		this.recordVideo = recordVideo;
		this.recordData = recordData;
		
		this.waitingForVideoKey = canRecordVideo();
	}
	
	/**
	 * Clears per-stream timing and pending state for a new stream.
	 */
	public void startStream(IMediaStream stream)
	{
		reset();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(48 - -52, "") + getStreamName(stream) + "");
	}

	/**
	 * Same as startStream, but also forces a chunk break at the next key frame or holder.
	 */
	public void resetStream(IMediaStream stream)
	{
		reset();
		streamReset = true;
	}

	/**
	 * Clears timing, warnings, pending holders and the sorter, but leaves codec ids,
	 * codecsDecided, the open chunk's state, the audio group holder and the sample clocks
	 * untouched.
	 */
	private final void reset()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastAudioMediaTimecode = -1;
		lastVideoMediaTimecode = -1;
		
		waitingForVideoKey = canRecordVideo();
		metaDataSent = false;
		
		pendingHolders.clear();
		// A new sorter drops any packets still buffered in the old one.
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Logs one packet with a line format chosen by its FLV type: video with key and config flags,
	 * audio with config flag and codec, data, or any other type.
	 */
	private final void logPacket(IMediaStream stream, AMFPacket packet)
	{
		String str = String.format(Base64.insert("", 7 + 16), this.getStreamName(stream));

		int type = packet.getType();
		if (type == 9)
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean isConfigPacket = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(417 / 65, ""), str, packet.getAbsTimecode(), isKeyFrame?Base64.insert("", 29 - -29):Base64.insert("", 404 / 76),isConfigPacket?FileChunk.copyValueOf(949 / 148, ""):Base64.insert("", 38 - 8),videoCodecId, packet));
		}
		else if (type == 8)
		{
			boolean isConfigPacket = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -41 - 8), str, packet.getAbsTimecode(), isConfigPacket?Base64.insert("", 37 + 112):Base64.insert("$%&'(", 970 / 239),audioCodecId, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(19 * 27, ""), str, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 32 - 7), packet.getAbsTimecode(), str, packet.getAbsTimecode(), packet));
		}
	}
	
	/**
	 * Joins the application name, application instance name and stream name into one label for log
	 * lines.
	 */
	private final String getStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName(); 
	}
		
	/**
	 * Entry point for each incoming packet; raw logging happens before sorting, so logged packets
	 * appear in arrival order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(stream, packet);
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Each packet is registered with the current wall-clock time, and every packet the
			// sorter releases for packetSortTime is processed in the order returned.
			long now = System.currentTimeMillis();
			packetSorter.addPacket(packet, now);
			
			List<AMFPacket> packets = packetSorter.getPackets(now, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket sortedPacket : packets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}
		
	/**
	 * Filters one packet, updates codec and timing state, then wraps it in a holder for
	 * handleHolder. Video is written one packet per holder; audio is batched into groups. Any
	 * exception is logged and swallowed, and the out-of-order check at the end always runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		try
		{
			int type = packet.getType();
			if (shouldIgnorePacket(packet, type))
				return;
			
			long timecode = packet.getAbsTimecode();
			// Millisecond timecodes are scaled to a 90 kHz clock, e.g. 1000 ms gives a PTS of
			// 90000; audio may refine this below.
			long pts = timecode * 90;
			
			int size = packet.getSize();	
			// Empty packets are dropped before any state changes.
			if (size <= 0)
				return;
			
			boolean shouldAddPacket = true;
			boolean isConfig = false;
			boolean isKey = false;
			
			// Data packets are parsed as AMF only to spot stream meta data; they are recorded
			// either way.
			if (type == 18)
			{
				// remember a matching data packet so it can be sent as the stream meta data
				try
				{
					byte[] packetData = packet.getData();
					if (packetData != null && packetData.length > 0)
					{
						int startindex = 0;
						// A leading zero byte is skipped before AMF decoding.
						if (packetData[0] == (byte)0x00)
							startindex = 1;
						
						AMFDataList dataList = new AMFDataList(packetData, startindex, packetData.length-startindex);
						if (dataList.size() > 1)
						{
							// first entry is an AMF string
							if (dataList.get(0).getType() == 2)
							{   
					    		// When the first string equals a fixed marker it is removed, and a
					    		// following string matching a fixed name, ignoring case, makes
					    		// this packet the remembered meta data.
					    		if (dataList.getString(0).equals(FileChunk.copyValueOf(116 + 94, "")))
					    			dataList.remove(0);
					    		
					    		if (dataList.size() > 1 && dataList.get(0).getType() == 2)
					    		{
				    		    	if(dataList.getString(0).equalsIgnoreCase(FileChunk.copyValueOf(64 + 18, "")))
				    		    		metaDataPacket = packet;
					    		}
							}
						}					
					}					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -37 - 13)+e.toString());
				}
			}

			// Codec ids are filled once each from what the publisher reports; the validity check
			// is only logged, so an unsupported codec is still stored here.
			if (!codecsDecided)
			{
				// take the codecs reported by the publisher
			 	if (videoCodecId == -1 && canRecordVideo())
			 	{
			 		int publishCodecId = stream.getPublishVideoCodecId();
			 		if (publishCodecId != -1)
			 		{
			 			videoCodecId = publishCodecId;
						WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(-17 - 53, "")+getStreamName(stream)+Base64.insert("", 57 + 23)+FLVUtils.videoCodecToString(publishCodecId)+FileChunk.copyValueOf(-7 - 42, "")+isValidVideoCodec(publishCodecId));
			 		}
			 	}
			 	
			 	if (audioCodecId == -1 && canRecordAudio())
			 	{
			 		int publishCodecId = stream.getPublishAudioCodecId();
			 		if (publishCodecId != -1)
			 		{
			 			audioCodecId = publishCodecId;
						WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 1086 / 251)+getStreamName(stream)+Base64.insert("", 65 + 61)+FLVUtils.audioCodecToString(publishCodecId)+FileChunk.copyValueOf(693 / 131, "")+isValidAudioCodec(publishCodecId));
			 		}
			 	}				
			}
			
			// see if we should keep the packet
			int videoCodec = -1;
			// Per-packet codec ids read from the FLV tag's first byte; they stay -1 for data
			// packets.
			int audioCodec = -1;
			if (type == 9)
			{
				isConfig = FLVUtils.isVideoCodecConfig(packet);
				isKey = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				if (isConfig)
				{
					// AVC config data starts after the 5-byte FLV video tag header, so packets of
					// 5 bytes or less are not decoded.
					H264CodecConfigInfo avccInfo = null;
					if (packet.getSize() > 5)
						avccInfo = H264Utils.decodeAVCC(packet.getData(), 5);

					// A config that fails to decode leaves the previous videoCodecInfo in place.
					if (avccInfo != null)
					{
						byte[] codecConfig = new byte[packet.getSize()-5];
						System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
						
						videoCodecInfo = new MediaCodecInfoVideo();
			    		videoCodecInfo.setCodecId(7);
			    		videoCodecInfo.setVideoLevel(avccInfo.levelIDC);
			    		videoCodecInfo.setVideoProfile(avccInfo.profileIDC);
			    		videoCodecInfo.setVideoWidth(avccInfo.width);
			    		videoCodecInfo.setVideoHeight(avccInfo.height);
			    		videoCodecInfo.setDisplayWidth(avccInfo.displayWidth);
			    		videoCodecInfo.setDisplayHeight(avccInfo.displayHeight);
			    		videoCodecInfo.setFrameRate(avccInfo.frameRate);
			    		videoCodecInfo.setCodecConfig(codecConfig);
					}
				}
				
				// Before the first key frame, video packets are not recorded; a config packet seen
				// then is kept in videoConfigPacket, and its decoded info above still reaches
				// later holders.
				if (waitingForVideoKey)
				{
					if (isKey)
					{
						waitingForVideoKey = false;
					}
					else
					{
						shouldAddPacket = false;
						if (isConfig)
							videoConfigPacket = packet;
					}
				}
			}
			else if (type == 8)
			{
				isConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				
				if (isConfig)
				{
					if (audioCodec == 10)
					{
						// The AAC config follows the 2-byte FLV audio tag header; at least 4 bytes
						// are required to decode it.
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						
						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(codecConfig);
						}
					}
				}
				else if (audioCodec == 2)
				{
					// try and extract the media info for MP3 audio
		    		if (audioCodecInfo == null && packet.getSize() >= 5)
		    		{
		    			// MP3 codec info is built only once, from the 4-byte frame header that
		    			// follows the 1-byte FLV audio tag header.
		    			byte[] header = new byte[4];
		    			MP3HeaderData mp3Header = new MP3HeaderData();
		    			System.arraycopy(packet.getData(), 1, header, 0, 4);

		    			// A zero return means no frame sync was found, and no codec info is made
		    			// from this packet.
		    			int headerValue = MP3BufferedDecoder.syncHeader((byte)0, header, mp3Header);
		    			if (headerValue != 0)
		    			{
		    				MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3Header);

		    				byte[] codecConfig = header;
		    				
		    		    	int channels = 2;
		    		    	// Header mode 3 is single channel in MPEG audio; every other mode is
		    		    	// treated as 2 channels.
		    		    	switch (mp3Header.h_mode)
		    		    	{
		    		    		case 0:
		    		    			channels = 2;
		    		    			break;
		    		    		case 1:
		    		    			channels = 2;
		    		    			break;
		    		    		case 2:
		    		    			channels = 2;
		    		    			break;
		    		    		case 3:
		    		    			channels = 1;
		    		    			break;
		    		    	}
		    				
			    			audioCodecInfo = new MediaCodecInfoAudio();
			    			audioCodecInfo.setCodecId(2);
			    			
			    			audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
			    			audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
			    			audioCodecInfo.setAudioChannels(channels);
			    			audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
			    			audioCodecInfo.setCodecConfig(codecConfig);
		    			}
		    		}
				}
			}
			else if (type != 18)
				shouldAddPacket = false;
			
			// Only audio, video and data packets reach this point; other types were cleared above.
			if (shouldAddPacket)
			{
				if (type == 9)
				{
					// make sure we ignore old out of order packets
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						// Out-of-order video is dropped without updating lastVideoTimecode; only
						// the first one per reset is logged.
						if (warnVideoOutOfOrder)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 110 + 33)+getStreamName(stream)+FileChunk.copyValueOf(-29 - 2, "")+timecode+""+lastVideoTimecode);
							warnVideoOutOfOrder = false;
						}
						videoOutOfOrderCount++;
					}
					else
					{
						boolean drop = false;
						if (!isConfig && packet.getTimecode() > 3000)
						{
							System.out.println(Base64.insert("", 719 / 152)+packet);
							drop = true;
						}
						
						if (!drop)
						{
							// Config packets move lastVideoTimecode but not
							// lastVideoMediaTimecode.
							lastVideoTimecode = timecode;
							if (!isConfig)
								lastVideoMediaTimecode = timecode;
							
							videoOutOfOrderCount = 0;
							
							if (shouldAddPacket)
							{
								// The first recorded holder of any type triggers the one-time meta
								// data send, so meta data precedes media in the writer.
								sendMetaDataIfNeeded(stream, timecode);
								
								DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, isConfig, timecode, pts);
								holder.setKey(isKey);
								holder.setCodecInfo(videoCodecInfo);
								
								handleHolder(holder);
							}
						}
					}
				}
				else if (type == 8)
				{
					// make sure we ignore old out of order packets
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						// Out-of-order audio is dropped and counted the same way as video.
						if (warnAudioOutOfOrder)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 45 - -44)+getStreamName(stream)+Base64.insert("", 590 / 172)+timecode+Base64.insert("", -43 - 36)+lastAudioTimecode);
							warnAudioOutOfOrder = false;
						}
						audioOutOfOrderCount++;
					}
					else
					{
						boolean drop = false;
						if (!isConfig && packet.getTimecode() > 3000)
						{
							System.out.println(Base64.insert("", 41 - 13)+packet);
							drop = true;
						}
						
						if (!drop)
						{
							lastAudioTimecode = timecode;
							if (!isConfig)
								lastAudioMediaTimecode = timecode;

							audioOutOfOrderCount = 0;
							
							// MP3 PTS refinement: the first frame header in the packet gives the
							// sample rate and samples per frame.
							if (size >= 5 && audioCodec == 2)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3Header = new MP3HeaderData();
								}
								
								// decode the header of the first MP3 frame in the packet
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int headerValue = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (headerValue != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3Header);
									
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
									int frequency = MP3BufferedDecoder.frequency(mp3Header);
									
									// If the rate is unchanged and the expected sample position
									// agrees with the timecode within 1 ms, the PTS comes from the
									// sample count. Example: at 44100 Hz, position 44100 plus 1152
									// gives 45252, which is 1026 ms; if the packet says 1026, PTS
									// becomes round(45252 * 90000 / 44100) = 92351.
									if (mp3SampleRate != -1 && mp3SampleRate == frequency)
									{
										long nextAudioSamplePosition = mp3SamplePosition + samplesPerFrame;
										long samplePositionTime = Math.round(((double)((nextAudioSamplePosition * 1000)))/mp3SampleRate);
										int durDiff = (int)Math.abs(samplePositionTime - timecode);
	
										if (debugMP3Timecodes)
											System.out.println(Base64.insert("", -50 - 33)+durDiff+Base64.insert("", 181 / 56)+samplePositionTime+""+timecode+""+mp3SampleRate);
										
										if (durDiff <= 1)
										{
											pts = (long)Math.round((((double)(nextAudioSamplePosition * 90000))) / mp3SampleRate);
											
											mp3SamplePosition = nextAudioSamplePosition;
										}
										else
										{
											// On drift of more than 1 ms the sample position is
											// resynced to the timecode, and this packet keeps
											// timecode * 90 as its PTS.
											mp3SamplePosition = (long)Math.round((timecode * mp3SampleRate)/1000.0);
											
											if (debugMP3Timecodes)
												System.out.println(Base64.insert("", 27 - 7)+mp3SamplePosition);
										}
									}
									else
									{
										// A new or changed sample rate restarts the sample clock
										// from this packet's timecode.
										mp3SampleRate = frequency;
										mp3SamplePosition = (long)Math.round((timecode * mp3SampleRate)/1000.0);
									}
								}
							}
							else if (!isConfig && audioCodec == 10)
							{
								// Without a decoded AAC config, AAC packets keep the plain
								// timecode * 90 PTS.
								if (aacFrame != null)
								{
									// Same sample clock for AAC, using samples per frame from the
									// decoded config. Example: at 48000 Hz, position 48000 plus
									// 1024 gives 49024, which is round(1021.33) = 1021 ms; on a
									// match the PTS is 49024 * 90000 / 48000 = 91920.
									if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
									{
										long nextAudioSamplePosition = audioSamplePosition + aacFrame.getSampleCount();
										long samplePositionTime = Math.round(((double)((nextAudioSamplePosition * 1000)))/audioSampleRate);
										int durDiff = (int)Math.abs(samplePositionTime - timecode);
	
										if (debugAACTimecodes)
											System.out.println(FileChunk.copyValueOf(-4 - -43, "")+durDiff+FileChunk.copyValueOf(1578 / 248, "")+samplePositionTime+""+timecode+""+audioSampleRate);
										
										if (durDiff <= 1)
										{
											pts = (long)Math.round((((double)(nextAudioSamplePosition * 90000))) / audioSampleRate);
											
											audioSamplePosition = nextAudioSamplePosition;
										}
										else
										{
											audioSamplePosition = (long)Math.round((timecode * audioSampleRate)/1000.0);
											
											if (debugAACTimecodes)
												System.out.println(FileChunk.copyValueOf(155 / 38, "")+audioSamplePosition);
										}
									}
									else
									{
										audioSampleRate = aacFrame.getSampleRate();
										audioSamplePosition = (long)Math.round((timecode * audioSampleRate)/1000.0);
									}
								}
							}
								
							if (shouldAddPacket)
							{
								sendMetaDataIfNeeded(stream, timecode);
								
					    		// The group holder has no packet of its own and takes its
					    		// timecode, PTS and codec info from the first audio packet in the
					    		// group.
					    		if (audioGroupHolder == null)
					    		{
					    			audioGroupHolder = new DvrPacketHolder(null, 8, audioCodec, false, timecode, pts);
					    			audioGroupHolder.setCodecInfo(audioCodecInfo);
					    		}
					    		
					    		DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, isConfig, timecode, pts);
					    		holder.setCodecInfo(audioCodecInfo);
					    		
					    		audioGroupHolder.addHolder(holder);
					    		// With the default of 3, every third audio packet sends the group
					    		// onward; a partly filled group waits for more audio.
					    		if (audioGroupHolder.getPacketCount() >= audioGroupCount)
					    		{
					    			handleHolder(audioGroupHolder);
					    			audioGroupHolder = null;
					    		}
							}
						}
					}
				}
				else if (type == 18)
				{
					// Data packets older than the last data packet are silently skipped, with no
					// out-of-order count.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;
						sendMetaDataIfNeeded(stream, timecode);
						
						if (shouldAddPacket)
						{
							DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isConfig, timecode, pts);
							holder.setKey(isKey);
							handleHolder(holder);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 1233 / 193)+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive out-of-order audio or video packets reset the stream, which
		// also forces a chunk break.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.copyValueOf(79 - 69, "")+getStreamName(stream)+FileChunk.copyValueOf(-26 - 9, "")+audioOutOfOrderCount+""+videoOutOfOrderCount+FileChunk.copyValueOf(113 - 106, ""));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			resetStream(stream);
		}
	}
		
	/**
	 * Drops packet types that initCapabilities turned off; subclasses may override it to filter
	 * more.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8 && !canRecordAudio())
			return true;
		if (type == 9 && !canRecordVideo())
			return true;
		if (type == 18 && !canRecordData())
			return true;		
		
		return false;
	}

	/**
	 * Marks meta data as sent even when none was found, so the provider is asked at most once per
	 * reset.
	 */
	private final void sendMetaDataIfNeeded(IMediaStream stream, long timecode)
	{
		if (!metaDataSent)
		{
			AMFPacket metaData = null;
			
			if (metaDataPacket != null)
				metaData = metaDataPacket;
			else
				metaData = findMetaDataPacket(stream, timecode);
			
			if (metaData != null)
				sendOnMetaData(timecode, metaData);

			metaDataSent = true;
		}
	}

	/**
	 * Asks the stream's meta data provider to fill a list for this timecode and uses only the
	 * first packet it adds.
	 */
	private final AMFPacket findMetaDataPacket(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List<AMFPacket> metaDataContainer = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(metaDataContainer, timecode);
		
		return metaDataContainer.size() > 0 ? metaDataContainer.get(0) : null;
	}

	/**
	 * Runs one holder through handleHolderInternal and, when a flush is asked for, replays the
	 * pending list from the front with a pending count of zero. A replayed holder that asks to be
	 * kept is put back at the front and tried again next; if it asks again on that very next try,
	 * it is logged and dropped. This guarantees the loop ends with an empty list. Flush requests
	 * made during the replay are ignored.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// The pending count passed in excludes this holder, which is only added afterwards.
			HandlerHolderResult handlerHolderResult = handleHolderInternal(holder, pendingHolders.size());

			if (handlerHolderResult.add)
				pendingHolders.add(holder);

			if(handlerHolderResult.flush)
			{
				DvrPacketHolder previousHolder = null;
				
				while(!pendingHolders.isEmpty())
				{
					DvrPacketHolder oldHolder = pendingHolders.remove(0);
					HandlerHolderResult handlerHolderResult2 = handleHolderInternal(oldHolder, 0);

					if (handlerHolderResult2.add)
					{
						// a holder that is returned twice in a row is dropped
						if (oldHolder == previousHolder)
						{
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.copyValueOf(-46 - -31, "")+oldHolder);
							
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								
								logger.warn(Base64.insert("", 1198 / 221));
								
								Level level = Level.WARN;
								
								DvrDebugUtils.logPacketHolder(logger, level, "", oldHolder);
								
								logger.warn(FileChunk.copyValueOf(45 * 53, ""));
								
								for(DvrPacketHolder holder2 : pendingHolders)
								{
									DvrDebugUtils.logPacketHolder(logger, level, "", holder2);
								}
							}
						}
						else
						{
							pendingHolders.add(0, oldHolder);
						}
					}
					
					// previousHolder is always the holder just tried, so only a back-to-back
					// repeat counts as a second refusal.
					previousHolder = oldHolder;
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 45 - 59)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * The FLV codec id must be 7.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		// H.264 only
		return videoCodecId == 7;
	}

	/**
	 * The FLV codec id must be 10 or 2.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		// AAC or MP3
		return audioCodecId == 10 || audioCodecId == 2; 
	}
	
	/**
	 * Decides for one holder whether it is written now, kept pending, or ends the current chunk.
	 * Before codecs are decided every holder is kept pending. After that, chunk boundaries depend
	 * on which codecs are valid: audio plus video breaks at key frames once audio passes the break
	 * point, video-only breaks at qualifying key frames, and audio-only breaks by duration. A
	 * holder not marked add is written to the open chunk, starting it first if needed.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHoldersCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		long holderPacketTimecode = holder.getPacketTimecode();
		// The decision timecode starts equal to the packet timecode and may gain the video
		// composition offset below.
		long holderTimecode = holder.getPacketTimecode();
		
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();
		
		long videoTimecodeOffset = 0;
		if (holderType == 9 && holder.getPacket() != null)
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			holderTimecode += videoTimecodeOffset;
		
		// End time of the holder as the packet timecode plus the holder's duration; only audio
		// holders use it, to set lastAudioChunkEnd.
		long holderEndTimecode = holderPacketTimecode + holder.getDuration();

		boolean keepProcessing = false;
		
		// until the codecs are decided, holders are only saved to the pending list
		if (!codecsDecided)
		{
			// Data holders are always saved and never decide the codecs or start the codec-wait
			// clock.
			if (holderType == 18)
			{
				result.add = true;
				keepProcessing = true;
			}
			else
			{
				if (firstHolderTimecode == -1)
					firstHolderTimecode = holderPacketTimecode;
					
				// The wait ends as soon as every codec needed for the enabled tracks is known, for
				// example audio only needs just audioCodecId.
				if ((canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1) || 
						(canRecordAudio() && !canRecordVideo() && audioCodecId != -1) ||
						(!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					// we have both codecs we need for our recording so process the packets to be able to find the proper start of the chunk
					codecsDecided = true;
					result.add = true;
					result.flush = true;
					keepProcessing = true;
				}
				else if (!(pendingHoldersCount > maxSaveHolderSize || ((holderPacketTimecode - firstHolderTimecode) > waitForCodecTime)))
				{
					// we do not have both codecs we need yet so save the packet
					result.add = true;
					keepProcessing = true;
				}
				else
				{
					// we don't have the codecs needed to have proper content, but we have too many holders or waited for too long to make a decision.
					codecsDecided = true;
					result.add = true;
					result.flush = true;
					keepProcessing = true;
				}
			}
			
			if (keepProcessing)
			{
				// chunkType is chosen once at decision time: MP3 or AAC with no video codec, or a
				// writer that refuses video, gives the audio-only types 2 or 3; anything else
				// keeps 1. chunkWriter must already be set when a video codec id is known.
				if (codecsDecided)
				{
					if(audioCodecId == 2 && (videoCodecId == -1 || chunkWriter.canRecordVideo() == false))
						chunkType = 2;
					else if(audioCodecId == 10 && (videoCodecId == -1 || chunkWriter.canRecordVideo() == false))
						chunkType = 3;					
				}
				
				// Before codecs are decided, every path returns here with add set, so the holder
				// waits in the pending list and is reprocessed during the flush.
				return result;
			}
		}
		
		// add content if it is valid
		if (holderType == 8)
		{
			// Holders with an unsupported codec return with neither flag set, so they are neither
			// written nor kept.
			if (!isValidAudioCodec(holderCodec))
				return result;
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(holderCodec))
				return result;
			
			// Video holders are refused in MP3 audio-only chunks.
			if (chunkType == 2)
			{
				logger.warn(FileChunk.copyValueOf(89 + 24, ""));
				return result;
			}
		}
		
		// need to wait for next audio packet so the end packet of the previous chunk has a timecode
		if (chunkEndPending)
		{
			if (debug)
				logger.info(String.format(FileChunk.copyValueOf(15 * 57, ""), holderPacketTimecode, lastAudioChunkTimecode));
			
			// Ending is deferred from the break decision to here, so the next holder's timecode
			// can close the old chunk. Afterwards all per-chunk state is cleared and the new chunk
			// starts at this holder.
			endChunk(holderPacketTimecode, lastAudioChunkEnd);
			
			lastAudioChunkTimecode = -1;
			lastAudioChunkEnd = -1;
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkBreakPending = false;
			chunkAudioCodecInfo = null;
			chunkAudioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			chunkVideoCodecInfoSent = false;
			chunkKeyCount = 0;
			
			chunkEndPending = false;
		}

		// initialize the start timecode for the chunk if need it
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = holderPacketTimecode;
		}
		
		boolean breakNeeded = false;

		// video stream, we will wait for video key if we need to
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			// Audio plus video: a key frame marks the break point, and the chunk ends once audio
			// reaches past it.
			boolean isKey = false;
			
			if (holderType == 9)
			{
				// if we need to break the chunk, set the end parameters and break on the next audio packet
				if (chunkBreakPending)
				{
					// Once a break is pending, every video holder is held for the next chunk, and
					// a held key frame forces the break at once.
					result.add = true;
					isKey = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean doBreak = false;

					// A change in decoded video codec info at a key frame forces a break; the
					// first info seen in a chunk becomes the chunk's reference.
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null)
						{
							if (!chunkVideoCodecInfo.equals(videoCodecInfo))
								doBreak = true;
						}
						
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoCodecInfo;
					}
					
					if (streamReset)
					{
						doBreak = true;
						streamReset = false;
					}
					
					
					// if we already have a key frame and it's also long enough, break on the next keyframe
					chunkKeyCount++;
					// Breaks need at least a second key frame in the chunk, plus a forced cause,
					// too many keys, a timecode jump backwards, or more than chunkDurationMinimum.
					// With defaults, keys at 0, 1000 and 2000 ms break at 2000, because 2000 - 0 >
					// 1500.
					if (chunkKeyCount > 1 && (doBreak || (chunkKeyCount > maxChunkKeyCount || holderPacketTimecode < chunkStartTimecode || holderTimecode - chunkStartTimecode > chunkDurationMinimum)))
					{
						chunkBreakTimecode = holderPacketTimecode;
						chunkBreakPending = true;
						result.add = true;
					}
				}
			}
			else if (holderType == 8)
			{
				// Audio before the break point stays in the current chunk, and each one moves the
				// audio end time that is checked against the break point.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				lastAudioChunkEnd = holderEndTimecode;
				lastAudioChunkTimecode = holderPacketTimecode;
			}
			
			// The break fires once audio ends after the break key frame, the pending list is too
			// long, or another key frame arrives; the audio holder that fires it is held for the
			// next chunk.
			if (chunkBreakPending && (lastAudioChunkEnd >  chunkBreakTimecode || pendingHoldersCount > maxSaveHolderSize || isKey))
			{
				breakNeeded = true;
				
				if (holderType == 8)
					result.add = true;				
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video only: a qualifying key frame breaks at once and is held, so it opens the next
			// chunk after the flush. Unlike the audio-plus-video case, the first key frame can
			// qualify.
			if (holder.isKey())
			{
				boolean doBreak = false;
				
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null)
					{
						if (!chunkVideoCodecInfo.equals(videoCodecInfo))
							doBreak = true;
					}
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}

				if (streamReset)
				{
					doBreak = true;
					streamReset = false;
				}

				
				// break on this keyframe if the chunk is long enough or has too many holders or keyframes
				chunkKeyCount++;
				if (doBreak || (pendingHoldersCount > maxSaveHolderSize || chunkKeyCount > maxChunkKeyCount || holderPacketTimecode < chunkStartTimecode || isChunkLongEnough(holderTimecode)))
				{
					chunkBreakTimecode = holderPacketTimecode;
					chunkBreakPending = true;
					breakNeeded = true;
					result.add = true;
				}
			}
		}
		else
		{
			// Audio only: key frames are ignored, and a break comes from a reset, too many pending
			// holders, a timecode jump backwards, or passing chunkTargetDuration from the chunk
			// start.
			boolean doBreak = false;
			
			if (streamReset)
			{
				doBreak = true;
				streamReset = false;
			}
			
			// audio only stream, break if we save lots of holders waiting for the next chunk or it's long enough since we ignore key frames here
			if (doBreak || (pendingHoldersCount > maxSaveHolderSize || holderPacketTimecode < chunkStartTimecode || isChunkTooLong(holderPacketTimecode)))
			{
				breakNeeded = true;
				result.add = true;
			}
		}
			
		// Holders not held back are written to the open chunk, which is started lazily with the
		// start timecode of its first holder.
		if (!result.add)
		{
			if (!chunkStarted)
			{
				if (debug)
					logger.info(Base64.insert("", 95 - 17)+streamName+Base64.insert("", 63 * 49)+chunkStartTimecode);
				
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}
			
			if (holder.getType() == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			// Codec info is sent to the writer once per chunk, before the first holder written
			// after it became known.
			if (chunkAudioCodecInfo != null && !chunkAudioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioCodecInfoSent = true;
			}
			
			if (chunkVideoCodecInfo != null && !chunkVideoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				chunkVideoCodecInfoSent = true;
			}
			
			// if we are recording this packet
			boolean shouldAddPacket = true;
				
			// check to see if we can record this kind of packet
			switch(holder.getType())
			{
				// The writer can still decline each packet type, and a declined holder is skipped
				// without being saved.
				case 8:
					shouldAddPacket = chunkWriter.canRecordAudio();
					break;
				case 9:
					shouldAddPacket = chunkWriter.canRecordVideo();
					break;
				case 18:
					shouldAddPacket = chunkWriter.canRecordData();
					break; 
			}
			
			// add the packet to the chunk if set
			if (shouldAddPacket)
			{
				addToChunk(holder);
			}
		}
		
		// A break turns the open chunk into a pending end, carried out by the next holder, and
		// asks handleHolder to replay the pending list.
		if (breakNeeded)
		{
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			
			result.flush = true;
		}
		
		return result;
	}
	
	/**
	 * True when the timecode is more than chunkDurationMinimum after the chunk start, e.g. 1501 ms
	 * after it with the default.
	 */
	private final boolean isChunkLongEnough(long timecode)
	{
		return timecode - chunkStartTimecode > chunkDurationMinimum;
	}

	/**
	 * True when the timecode is more than chunkTargetDuration after the chunk start, e.g. 2001 ms
	 * after it with the default.
	 */
	private final boolean isChunkTooLong(long timecode)
	{
		return timecode - chunkStartTimecode > chunkTargetDuration;
	}

	/**
	 * Passes stream meta data to the writer at the given timecode and marks it sent.
	 */
	private final void sendOnMetaData(long timecode, AMFPacket metaData)
	{
		if (metaData != null)
		{
			metaDataSent = true;
			chunkWriter.sendOnMetadata(timecode, metaData);
		}
	}
	
	/**
	 * Opens a writer chunk with the chunk type and codec ids decided earlier.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, timecode);
	}	

	/**
	 * Passes the closing timecode and the end time of the chunk's last audio holder.
	 */
	private final void endChunk(long timecode, long duration)
	{
		chunkWriter.endChunk(timecode, duration);
	}
	
	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
		
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Takes effect when the next group fills; a group already open keeps collecting until it
	 * reaches the new count.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		// chunkTargetDuration is not recomputed from this value.
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Required before packets flow, since chunk output and the codec decision both call the
	 * writer.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of zero means no limit on logged raw packets.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}
	
	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Also controls how many pending holders force an early codec decision or a chunk break.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * Reaching more than this many key frames in one chunk forces a break at the next key frame.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return recordAudio;
	}

	public boolean canRecordVideo()
	{
		return recordVideo;
	}

	public boolean canRecordData()
	{
		return recordData;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Zero or less processes packets as they arrive; a change takes effect from the next packet.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Only affects video break timing; audio and data holders never carry a composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
