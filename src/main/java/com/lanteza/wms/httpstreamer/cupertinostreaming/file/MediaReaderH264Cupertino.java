/*
 * Builds a playback index for an MP4-style H.264/audio file and then fills one index chunk at a
 * time with packets read from that file. indexFile reads codec details and bitrates from the movie
 * atoms into the index. It cuts the timeline into items at video key frames, or into fixed time
 * slices when the file has no key frames. fillChunk seeks the shared cursor to an item's start,
 * reads interleaved samples and wraps each one in an AMFPacket with a small header. It then hands
 * the list to a lazily built chunker. Both public methods lock the same object, and indexFile
 * should run first because it is the only caller that loads the settings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Relies on the inherited cursor, container, lock, codec ids and duration in milliseconds; the
 * calibration and pending-flag fields below keep their values across successive fillChunk calls.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{
	/**
	 * Milliseconds a chunk may fall short of chunkDurationMillis and still be closed; with the
	 * defaults, the first key frame at least 9500 ms after a chunk's start ends that chunk.
	 */
	private int chunkDurationSlack = 500;
	/**
	 * Target chunk length in milliseconds; audio-only slices are exactly this long except possibly
	 * the last one.
	 */
	private int chunkDurationMillis = 10000;
	/**
	 * How close, in milliseconds, the first key frame at or after the requested play start must be
	 * to start the first chunk itself; otherwise the key frame before it is used.
	 */
	private int playStartToleranceMillis = 500;
	/**
	 * Handed to the chunker only when getChunker first builds it.
	 */
	private int audioGroupCount = 3;
	/**
	 * Built on first use by getChunker and reused for every later chunk of this reader.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * Cleared after the first loadProperties call even when there is no application context, so
	 * settings are read at most once and defaults stay if that first attempt had no context.
	 */
	private boolean propertiesPending = true;
	/**
	 * Lets the AVCC decode in fillChunk run once per reader.
	 */
	private boolean videoConfigPending = true;
	/**
	 * Cleared by the first audio codec config or the first MP3 sample, after which AAC info is no
	 * longer decoded or logged.
	 */
	private boolean audioConfigPending = true;
	private boolean forceBaselineProfile = false;
	/**
	 * When set, the AAC recalibration prints its drift figures to standard output.
	 */
	private boolean debugAacSync = false;
	
	/**
	 * Sample rate and samples per frame from the first decoded AAC config; while the rate stays
	 * -1, AAC timecode recalibration is skipped.
	 */
	private int aacSampleRate = -1;
	private int aacSamplesPerFrame = -1;
	private boolean debugMp3Sync = false;
	
	/**
	 * Taken from the first MP3 frame header that syncs; while mp3SampleRate is negative, detection
	 * is retried on each MP3 sample.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
    /**
     * Four-byte scratch buffer and header holder, allocated on first MP3 detection and reused
     * afterwards.
     */
    private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Running calibration anchors: a sample rate and a timecode counted in samples at that rate,
	 * -1 until the first recalibrated audio packet sets them.
	 */
	private long aacReferenceSampleRate = -1;
	private long aacReferenceTimecode = -1;
	private long mp3ReferenceSampleRate = -1;
	private long mp3ReferenceTimecode = -1;
			
	/**
	 * Loads this reader's settings from the application and HTTP streamer properties.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex streamerCupertinoIndex)
	{
		// Skips all lookups after the first call.
		if (this.propertiesPending)
		{
			IHTTPStreamerApplicationContext appCtx = streamerCupertinoIndex.getApplicationContext();
			// Without a context the defaults above remain in force.
			if (appCtx != null)
			{
				
				WMSProperties appProps = appCtx.getProperties();
		        WMSProperties props = appCtx.getAppInstance().getHTTPStreamerProperties();

		        // Each setting is looked up several times in a fixed order, application properties
		        // and then HTTP streamer properties, each lookup taking the current value as its
		        // default; a key that is present overrides what came before, so the last matching
		        // key wins.
		        this.chunkDurationSlack = appProps.getPropertyInt(Base64.insert("", -16 - 29), this.chunkDurationSlack);
		        this.chunkDurationSlack = props.getPropertyInt(Base64.insert("", 43 - 50), this.chunkDurationSlack);
		        this.chunkDurationSlack = appProps.getPropertyInt(FileChunk.copyValueOf(43 * 63, ""), this.chunkDurationSlack);
		        this.chunkDurationSlack = props.getPropertyInt(FileChunk.copyValueOf(15 - -24, ""), this.chunkDurationSlack);

	    	    // Same override chain for the play-start tolerance, with two keys.
	    	    this.playStartToleranceMillis = appProps.getPropertyInt(FileChunk.copyValueOf(683 / 100, ""), this.playStartToleranceMillis);
	    	    this.playStartToleranceMillis = props.getPropertyInt(FileChunk.copyValueOf(49 * 51, ""), this.playStartToleranceMillis);
		        
		        // Chunk length follows the same four-step override chain as the slack.
		        this.chunkDurationMillis = appProps.getPropertyInt(FileChunk.copyValueOf(376 / 119, ""), this.chunkDurationMillis);
		        this.chunkDurationMillis = props.getPropertyInt(Base64.insert("", 115 + 5), this.chunkDurationMillis);
		        this.chunkDurationMillis = appProps.getPropertyInt(Base64.insert("", 1667 / 243), this.chunkDurationMillis);
		        this.chunkDurationMillis = props.getPropertyInt(FileChunk.copyValueOf(74 - 25, ""), this.chunkDurationMillis);

		        this.audioGroupCount = appProps.getPropertyInt(Base64.insert("", 916 / 158), this.audioGroupCount);
		        this.audioGroupCount = props.getPropertyInt(Base64.insert("", 99 - 43), this.audioGroupCount);
		        this.audioGroupCount = appProps.getPropertyInt(Base64.insert("", 13 + 39), this.audioGroupCount);
		        this.audioGroupCount = props.getPropertyInt(Base64.insert("", -54 - 33), this.audioGroupCount);

		        // The boolean settings use the same chain, the current value again serving as the
		        // default.
		        this.forceBaselineProfile = appProps.getPropertyBoolean(FileChunk.copyValueOf(33 * 3, ""), this.forceBaselineProfile);
		        this.forceBaselineProfile = appProps.getPropertyBoolean(Base64.insert("", 42 + 64), this.forceBaselineProfile);
		        this.forceBaselineProfile = props.getPropertyBoolean(FileChunk.copyValueOf(23 * 13, ""), this.forceBaselineProfile);
		        this.forceBaselineProfile = props.getPropertyBoolean(Base64.insert("", 25 * 53), this.forceBaselineProfile);

		        this.debugAacSync = appProps.getPropertyBoolean(Base64.insert("", 459 / 81), this.debugAacSync);
		        this.debugAacSync = props.getPropertyBoolean(Base64.insert("", 53 - -39), this.debugAacSync);

		        this.debugMp3Sync = appProps.getPropertyBoolean(FileChunk.copyValueOf(89 - 1, ""), this.debugMp3Sync);
		        this.debugMp3Sync = props.getPropertyBoolean(Base64.insert("", 13 - 1), this.debugMp3Sync);
			}
			
			// Reached whether or not a context was found.
			this.propertiesPending = false;
		}
	}
	
	/**
	 * Indexes this media reader, creating a sequence of index entries for playback.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex streamerCupertinoIndex)
	{
		// Settings must be loaded before the chunker is built, and only this method loads them.
		this.loadProperties(streamerCupertinoIndex);
		// Shared with fillChunk because both move and query the same cursor.
		synchronized(this.lock)
		{
			try
			{
				streamerCupertinoIndex.setAudioCodec(this.audioCodec);
				
				QTAtommoov moov = this.container.getMoovAtom();
				
				// get audio bitrate and codec info
				double audioDuration = 0.0;
				// Picks the audio track selected by trackIndexAudio; a file without one skips all
				// audio codec info.
				QTAtomtrak audioTrack = moov.getAudioTrack(this.trackIndexAudio);
				if (audioTrack != null)
				{
					long timescale = audioTrack.getMdiaAtom().getTimescale();
					// Track length in seconds is the media duration divided by the media
					// timescale.
					double trackDuration = (double)audioTrack.getMdiaAtom().getDuration() / timescale;
					long audioTrackSize = this.cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0.0)
					{
						// Bitrate in bits per second is track bytes times 8 over seconds; for
						// example 1,000,000 bytes over 100 s gives 80,000.
						streamerCupertinoIndex.setAudioBitrate((int)Math.round((double)(audioTrackSize * 8) / trackDuration));
						audioDuration = trackDuration;
					}
					
					QTAtomstbl stbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						MediaCodecInfoAudio cia = streamerCupertinoIndex.getCodecInfoAudio();
						cia.setCodecId(audioCodec);
						cia.setAudioChannels(stbl.getAudioChannels());
						cia.setAudioSampleFrequency((int)audioTrack.getMdiaAtom().getTimescale());
						// Defaults that the decoded AAC config below may replace.
						cia.setAudioSamplesPerFrame(1024);
						
						// Codec 2, which this class streams in MP3 mode, gets object type 34;
						// every other codec starts at 2.
						if (audioCodec == 2)
							cia.setAudioObjectType(34);
						else
							cia.setAudioObjectType(2);

                        AVCCData avccData = stbl.getAVCCData();
                        if (avccData != null) {
                            byte[] audioSpecificConfig = avccData.getAvccBytes();
                            if (audioSpecificConfig != null) {
                            	cia.setCodecConfig(audioSpecificConfig);
                            	
                            	if(audioCodec == 10)
                            	{
                            		// Only for codec 10 is the config parsed as AAC, and the
                            		// parsed object type, frame size, channels and rate replace
                            		// the defaults.
                            		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioSpecificConfig, 0);
                            		if(aacFrame != null)
                            		{
                            			cia.setAudioObjectType(aacFrame.getProfileObjectType());
                            			cia.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                            			cia.setAudioChannels(aacFrame.getChannels());
                            			cia.setAudioSampleFrequency(aacFrame.getSampleRate());
                            		}
                            	}
                            }
                        }
                        
                        // Chooses between two log messages by whether the stream has at most 2
                        // channels and at most 48000 Hz.
                        if(cia.getAudioChannels() <= 2 && cia.getAudioSampleFrequency() <= 48000)
                        {
	        				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(103 - 75, "")+this.stream.getContextStr()+FileChunk.copyValueOf(255 / 55, "") + cia.toCodecsStr()+Base64.insert("", -61 - 61)+FLVUtils.audioCodecToString(cia.getCodecId())+Base64.insert("", 63 * 17)+cia.toString());
                        }
                        else
                        {
        					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(104 + 87, "")+this.stream.getContextStr()+Base64.insert("", -92 + 106) + cia.toCodecsStr()+Base64.insert("", 35 * 39)+FLVUtils.audioCodecToString(cia.getCodecId())+Base64.insert("", 612 / 186)+cia.toString());
                        }
					}
				}

				// get video bitrate and codec info
				double videoDuration = 0.0;				
				QTAtomtrak videoTrack = moov.getVideoTrack(this.trackIndexVideo);
				if (videoTrack != null)
				{
					long timescale = videoTrack.getMdiaAtom().getTimescale();
					double trackDuration = (double)videoTrack.getMdiaAtom().getDuration() / timescale;
					long videoTrackSize = this.cursor.videoGetTotalTrackSize();
					if (trackDuration >= 0.0)
					{
						// Same bits-per-second formula as for audio, using the video track size.
						streamerCupertinoIndex.setVideoBitrate((int)Math.round((double)(videoTrackSize * 8) / trackDuration));
						videoDuration = trackDuration;
					}

					QTAtomstbl stbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						AVCCData avccData = stbl.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo civ = streamerCupertinoIndex.getCodecInfoVideo();
							// Codec id 7 is set only when the track carries AVCC data.
							civ.setCodecId(7);
							civ.setVideoLevel(avccData.getAvcLevel());
							civ.setVideoProfile(avccData.getAvcProfile());
							civ.setVideoWidth(stbl.getFrameWidth());
							civ.setVideoHeight(stbl.getFrameHeight());
							civ.setDisplayWidth(stbl.getDisplayWidth());
							civ.setDisplayHeight(stbl.getDisplayHeight());
							civ.setFrameRate(stbl.getFrameRate());
							
							// The raw AVCC bytes become the video codec config when present.
							byte[] videoCodecConfig = avccData.getAvccBytes();
							if (videoCodecConfig != null)
							{
								civ.setCodecConfig(videoCodecConfig);
							}
							
							// baseline profile up to level 3.0
							if(civ.getVideoProfile() == 66 && civ.getVideoLevel() <= 30)
							{
		        				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(41 * 43, "")+this.stream.getContextStr()+Base64.insert("", 15 * 9) + civ.toCodecsStr() + FileChunk.copyValueOf(18 + 60, "") + civ.toString());
							}
							else
							{
		        				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 21 * 45)+this.stream.getContextStr()+Base64.insert("", 57 * 3) + civ.toCodecsStr() + Base64.insert("", 51 * 9) + civ.toString());
							}
						}
					}
				}
				
				// Index duration in seconds is the longer of the two tracks; a missing track
				// contributes 0.
				streamerCupertinoIndex.setDuration(Math.max(audioDuration, videoDuration));

				long playStart = streamerCupertinoIndex.getPlayStart();
				long playDuration = streamerCupertinoIndex.getPlayDuration();
				
				// vkfsTimecode holds the current key frame time in ms; the Last pair remembers the
				// latest key frame before the play start as a fallback chunk start.
				long vkfsTimecode = 0;
				long vkfsTimecodeLast = 0;
				long vkfsSampleLast = 0;

				long chunkStartTimecode = 0;
				long chunkStartSample = 0;

				int videoKeyFramesCount = this.cursor.getVideoKeyFrameCount();
				
				// Key frames present means key-frame-aligned items; none means fixed audio time
				// slices.
				if (videoKeyFramesCount > 0)
				{ 
					int itemIndex = 0;		
	
					boolean firstChunkPlayStart = false;
					
					boolean isAfterPlayDuration = false;
					
					for (int i = 0; i < videoKeyFramesCount; i++)
					{
						// Negative sample numbers are skipped.
						long sample = this.cursor.getVideoKeyFrameSample(i);
						if (sample < 0)
							continue;
						
						// get video key frame timecode
						vkfsTimecode = this.cursor.videoSampleToTimecode(sample);
						// get video key frame millis
						vkfsTimecode = this.cursor.videoTimecodeToTimeMillis(vkfsTimecode);
	
						// Example: play start 15000 ms, tolerance 500, key frames at 0, 6000,
						// 12000 and 18000 ms; the first three are remembered and skipped, 18000 is
						// 3000 ms away, so the first chunk starts at 12000.
						if (!firstChunkPlayStart && playStart > 0)
						{
							// see if start time is before first frame time
							if (vkfsTimecode < playStart)
							{
								vkfsTimecodeLast = vkfsTimecode;
								vkfsSampleLast = sample;
								continue;
							}
							
							// see if aligning to frame is close enough
							if (Math.abs(vkfsTimecode - playStart) < this.playStartToleranceMillis)
							{
								// close enough
								chunkStartTimecode = vkfsTimecode;
								chunkStartSample = sample;
							}
							else
							{
								// get previous chunk info
								chunkStartTimecode = vkfsTimecodeLast;
								chunkStartSample = vkfsSampleLast;
							}
							
							// Once set, this block never runs again, so later key frames go
							// straight to the chunk checks.
							firstChunkPlayStart = true;
						}
						else
							firstChunkPlayStart = true;
						
						// see if first chunk when there is a limited play duration and the chunk is after play duration 
						if (playDuration > 0 && vkfsTimecode >= playStart + playDuration)
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							itemIndex++;
	
							indexItem.setIndex(itemIndex);
							indexItem.setStartTimecode(chunkStartTimecode);
	
							indexItem.setStopTimecode(Math.min(playStart + playDuration, this.duration));
							indexItem.setStartVideoSample(chunkStartSample);
							// Marker -2 tells fillChunk to stop by time at the stop timecode
							// instead of at a sample.
							indexItem.setLastVideoSample(-0x2);
							streamerCupertinoIndex.addIndexItem(indexItem);
							
							isAfterPlayDuration = true;
							break;
						}
						
						// see if time for a new chunk
						if (vkfsTimecode - chunkStartTimecode >= this.chunkDurationMillis - this.chunkDurationSlack)
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							itemIndex++;
	
							indexItem.setIndex(itemIndex);
							indexItem.setStartTimecode(chunkStartTimecode);
							indexItem.setStopTimecode(vkfsTimecode);
							indexItem.setStartVideoSample(chunkStartSample);
							// The last sample is the key frame that opens the next item; fillChunk
							// stops before packaging it.
							indexItem.setLastVideoSample(sample);
							streamerCupertinoIndex.addIndexItem(indexItem);
							
							chunkStartTimecode = vkfsTimecode;
							chunkStartSample = sample;
						}
					}
					
					// left over chunk
					if (!isAfterPlayDuration && videoKeyFramesCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						itemIndex++;
						indexItem.setIndex(itemIndex);
						indexItem.setStartTimecode(chunkStartTimecode);
						if(playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart + playDuration, this.duration));
						else
							indexItem.setStopTimecode(this.duration);
						indexItem.setStartVideoSample(chunkStartSample);
						indexItem.setLastVideoSample(-1);
						streamerCupertinoIndex.addIndexItem(indexItem);
					}
				}
				// audio only
				else
				{
					// Codec 2 selects MP3 stream mode; any other codec selects AAC.
					streamerCupertinoIndex.setStreamMode(this.audioCodec==2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC);

					int itemIndex = 0;		
					chunkStartTimecode = 0;
					
					if (playStart > 0)
						chunkStartTimecode = playStart;
					
					long itemTimecode = chunkStartTimecode;
					long maxTimecode = this.duration;
					if(playDuration > 0)
						maxTimecode = Math.min(this.duration, playStart + playDuration);
					
					// Example: duration 25000 ms, no play limits, chunk 10000; items are 0-10000,
					// 10000-20000 and 20000-25000, after which the loop ends.
					while(true)
					{
						long currentFrameDuration = this.chunkDurationMillis;
						if(itemTimecode + currentFrameDuration > maxTimecode)
							currentFrameDuration = maxTimecode - itemTimecode;

						// A play start at or beyond the end adds no items.
						if(currentFrameDuration <= 0)
							break;
						
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						itemIndex++;

						indexItem.setIndex(itemIndex);
						indexItem.setStartTimecode(itemTimecode);
						indexItem.setStopTimecode(itemTimecode + (currentFrameDuration));
						// Both samples are -1, so fillChunk takes its audio-only branch for these
						// items.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);

						streamerCupertinoIndex.addIndexItem(indexItem);
						
						itemTimecode = itemTimecode + (currentFrameDuration);
						
						if(itemTimecode >= maxTimecode)
							break;
					}
				}

				IHTTPStreamerSession httpStreamerSession = streamerCupertinoIndex.getHttpStreamerSession();

				// Without a session no file info is recorded; the info holds stream name, byte
				// length and duration in seconds.
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(streamerCupertinoIndex.getStreamName(), this.length, (double)this.duration/1000.0);
					httpStreamerSession.putFileInfo(streamerCupertinoIndex.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				// Failures are only logged, so items added before the exception stay in the index.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.insert("", 772 / 215)+e.toString());
			}
		}
	}

	/**
	 * Uses audioGroupCount and forceBaselineProfile as they stand on the first call, so a chunk
	 * filled before indexFile has loaded the settings gets a chunker built from the defaults for
	 * good.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker() {
		if (chunker == null) {
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(this.audioGroupCount);
			chunker.setForceH264BaselineProfile(this.forceBaselineProfile);
			
			// Logs once, at construction, when the baseline profile is forced.
			if(this.forceBaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 67 + 84) + this.appInstance.getContextStr() + "" + this.mediaName + FileChunk.copyValueOf(43 - 51, ""));
		}
		return chunker;
	}

	/**
	 * Fills a Cupertino packet chunk.
	 * @param httpCupertinoStreamerCtx HTTP streamer context
	 * @param streamerCupertinoIndex Index
	 * @param httpStreamerCupertinoIndexItem Index chunk
	 * @param cupertinoChunk Cupertino packet chunk
	 * @param isPlaylistMode Whether the chunk is a playlist entry or not
	 * @param anchorTag Anchor ID3 frames
	 * @param closeCaptionData CC tags
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoStreamerCtx, IHTTPStreamerCupertinoIndex streamerCupertinoIndex, IHTTPStreamerCupertinoIndexItem httpStreamerCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean isPlaylistMode, ID3Frames anchorTag, ID3Frames closeCaptionData)
	{
		synchronized(this.lock)
		{
			try
			{
				// Same chunker instance every call.
				LiveStreamPacketizerCupertinoChunker chunker = this.getChunker();
				
				long startTimecode = httpStreamerCupertinoIndexItem.getStartTimecode();
				long stopTimecode = httpStreamerCupertinoIndexItem.getStopTimecode();

				// The item must be the H.264 index item type; another type throws and is caught
				// and logged below.
				long startSample = ((HTTPStreamerCupertinoIndexItemH264)httpStreamerCupertinoIndexItem).getStartVideoSample();
				long lastSample = ((HTTPStreamerCupertinoIndexItemH264)httpStreamerCupertinoIndexItem).getLastVideoSample();
				
				cupertinoChunk.setStartTimecode(startTimecode);
				// Start and duration are set before reading, so they hold even if a later step
				// fails.
				cupertinoChunk.setDuration(stopTimecode - startTimecode);

				// Key-frame path needs a start sample and non-playlist mode; everything else uses
				// the audio-only loop further down.
				if (!isPlaylistMode && startSample >= 0)
				{
					// Reading items in order leaves the cursor on the next item's first key frame,
					// so only out-of-order requests pay for the seek below.
					if (this.cursor.getVideoSample() != startSample)
					{
						long videoTimecode = this.cursor.videoSampleToTimecode(startSample);
						videoTimecode = this.cursor.videoTimecodeToTimeMillis(videoTimecode);

						// Audio and data positions are derived from the key frame's millisecond
						// time so all tracks resume together.
						long audioTimecode = this.cursor.audioTimeMillisToTimecode(videoTimecode);
						long audioSample = this.cursor.audioTimecodeToSample(audioTimecode);

						long dataTimecode = this.cursor.dataTimeMillisToTimecode(videoTimecode);
						long dataSample = this.cursor.dataTimecodeToSample(dataTimecode);
						if (dataSample >= 0)
						{
							// Steps forward at most 10 data samples to reach the first one at or
							// after the video time, giving -1 if the next sample is invalid.
							for (int i = 0; i < 10; i++)
							{
								dataTimecode = this.cursor.dataSampleToTimecode(dataSample);
								if (this.cursor.dataTimecodeToTimeMillis(dataTimecode) >= videoTimecode)
									break;

								if (this.cursor.getDataSampleValid(dataSample + 1))
									dataSample += 1;
								else
								{
									dataSample = -1;
									break;
								}
							}
						}

						long audioTimecodeTS = this.cursor.audioSampleToTimecode(audioSample);
						// If the mapped audio sample starts before the key frame, the following
						// sample is used when it is valid.
						if (this.cursor.audioTimecodeToTimeMillis(audioTimecodeTS) < videoTimecode)
						{
							if (this.cursor.getAudioSampleValid(audioSample + 1))
							{
								audioSample += 1;
								audioTimecodeTS = this.cursor.audioSampleToTimecode(audioSample);
							}
						}
						
						// seek here
						setStreamPosition(new H264StreamPosition(audioSample, startSample, dataSample));
						
						// Clears end-of-track flags so tracks that ran out earlier can be read
						// again from the new position.
						this.cursor.resetVideoAtEnd();
						this.cursor.resetAudioAtEnd();
					}
					
					List<CupertinoPacketHolder> cupertinoPackets = new ArrayList<CupertinoPacketHolder>();
					
					long lastVideoSampleId = -1;
					long lastAudioSampleId = -1;
					
					// Compared with the detected AAC and MP3 rates to decide whether timecodes
					// need recalibrating.
					long audioTimescale = this.cursor.getAudioTimescale();
					
					while(true)
					{
						// The cursor interleaves tracks, so each pass reads whichever track's
						// sample is current.
						int trackId = this.cursor.getCurrentType();
						long timecodeMillis = this.cursor.getTimeMillis();
						long timecode = this.cursor.getTimeScaled(90000);
						long sampleIndex = this.cursor.getSample();
						// Sample description id; a change triggers a codec config warmup packet
						// before the sample.
						long sampleId = getSampleDesc(this.cursor, sampleIndex, trackId);
						byte[] codecConfig = null;
						
						// Header length starts at 1, gains 1 for AAC audio and 4 for video.
						int packetDataHeaderLen = 1;
						int videoCTSMillis = 0;
						
						switch(trackId)
						{
							case 8:
								
								// Also true for the first audio sample, since the last id starts
								// at -1; the config is copied after a 2-byte header.
								if (lastAudioSampleId != sampleId)
								{
									codecConfig = this.getAudioCodecConfig(sampleId);
									if (codecConfig != null)
									{
	                                    AMFPacket audioWarmupPacket = new AMFPacket(8, 0, 2 + codecConfig.length);
	                                    audioWarmupPacket.setAbsTimecode(timecodeMillis);
	                                    cupertinoPackets.add(new CupertinoPacketHolder(audioWarmupPacket, timecode));
	                                    
	                                    byte[] packetData = audioWarmupPacket.getData();
										packetData[0] = (byte) 0xaf;
										System.arraycopy(codecConfig, 0, packetData, 2, codecConfig.length);

										// get AAC info
										if (this.audioConfigPending)
										{
	    									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
	        								if (aacFrame != null)
	        								{
	        									this.aacSampleRate = aacFrame.getSampleRate();
	        									this.aacSamplesPerFrame = aacFrame.getSampleCount();
	        								}
	        								this.audioConfigPending = false;
										}
									}
									lastAudioSampleId = sampleId;
								}
								
								// recalibrate the timecode
								if (this.aacSampleRate > 0 && audioTimescale != this.aacSampleRate)
								{
									if (this.aacReferenceSampleRate != -1 && this.aacReferenceSampleRate == this.aacSampleRate)
									{
										long calcdTimecode = this.aacReferenceTimecode + this.aacSamplesPerFrame;
										long calcdTimecodeMillis = Math.round(((double) calcdTimecode * 1000.0) / (double) this.aacReferenceSampleRate);
										int msDiff = (int)Math.abs(calcdTimecodeMillis - timecodeMillis);
										if (this.debugAacSync)
											System.out.println(Base64.insert("", 3 * 45) + msDiff + FileChunk.copyValueOf(297 / 55, "") + calcdTimecodeMillis + "" + timecodeMillis + "" + this.aacReferenceSampleRate);
										if (msDiff <= 1)
										{
											timecode = Math.round(((double) (calcdTimecode * 90000) / (double) this.aacReferenceSampleRate));
											this.aacReferenceTimecode = calcdTimecode;
										}
										else
										{
											// Drift over 1 ms re-anchors on the cursor time and
											// leaves this packet on the cursor's own 90 kHz
											// timecode.
											this.aacReferenceTimecode = Math.round((timecodeMillis * this.aacReferenceSampleRate) / 1000.0);
											if (this.debugAacSync)
												System.out.println(FileChunk.copyValueOf(1336 / 215, "") + this.aacReferenceTimecode);
										}
									}
									else
									{
										// First packet, or a changed rate, starts a new anchor
										// from the cursor time.
										this.aacReferenceSampleRate = this.aacSampleRate;
										this.aacReferenceTimecode = Math.round((timecodeMillis * this.aacReferenceSampleRate) / 1000.0);
									}
								}
								
								// AAC samples carry an extra packet-type byte.
								if(this.audioCodec == 10)
									packetDataHeaderLen += 1;
								
								break;
								
							case 9:
								// Video warmup packets carry the AVCC config after a 5-byte
								// header.
								if (lastVideoSampleId != sampleId)
								{
									codecConfig = this.getVideoCodecConfig(sampleId);
									if (codecConfig != null)
									{
			                            AMFPacket videoWarmupPacket = new AMFPacket(9, 0, 5 + codecConfig.length);
			                            videoWarmupPacket.setAbsTimecode(timecodeMillis);
			                            cupertinoPackets.add(new CupertinoPacketHolder(videoWarmupPacket, timecode));

			                            byte[] packetData = videoWarmupPacket.getData();
										packetData[0] = 0x17;
										System.arraycopy(codecConfig, 0, packetData, 5, codecConfig.length);
										
										// decode the video configuration once
										if(this.videoConfigPending)
										{
											try
											{
												AVCCData avccData = H264Utils.decodeAVCC(videoWarmupPacket.getData(), 5);
												if(avccData != null)
												{
													// the decoded configuration is not used
												}
											}
											catch(Exception e)
											{
												// decode errors are ignored
											}
											this.videoConfigPending = false;
										}
									}
									lastVideoSampleId = sampleId;
								}
								
								// CTS
								packetDataHeaderLen += 4;
								// Composition time offset in milliseconds for the current video
								// sample.
								videoCTSMillis = this.cursor.getCTTSMillis();
								break;
						}

						int videoSize = 0;
						
						// No read-ahead data or zero size means no packet, though the cursor still
						// advances.
						H264ReadAheadPacket packet = getReadAheadPacket(trackId, sampleIndex);
						if(packet != null)
							videoSize = (int) packet.getSize();
						
						if (videoSize > 0)
						{
							AMFPacket amfPacket = new AMFPacket(trackId, 0, packetDataHeaderLen + videoSize);
							amfPacket.setAbsTimecode(timecodeMillis);
							
							byte[] packetData = amfPacket.getData();
							packetData[0] = this.getFirstByte(this.cursor);
							
							// AAC packet type header where 1=raw 0=config
							if(packetDataHeaderLen > 1)
								packetData[1] = 0x01; 
							
							// composition time offset
							if(packetDataHeaderLen > 2)
							{
								// Offset written as 24 bits, most significant first; for example
								// 80 ms gives bytes 0, 0 and 0x50.
								packetData[2] = (byte) ((videoCTSMillis >> 16) & 0xff); 
								packetData[3] = (byte) ((videoCTSMillis >> 8) & 0xff); 
								packetData[4] = (byte) (videoCTSMillis & 0xff); 
							}							
							
							System.arraycopy(packet.getBuffer(), packet.boffset, packetData, packetDataHeaderLen, videoSize);

							// MP3 samples keep a 1-byte header, so the frame header starts at data
							// offset 1.
							if (videoSize >= 5 && (trackId == 8 && this.audioCodec == 2))
							{
								if (this.mp3SampleRate < 0)
								{
									if (this.mp3HeaderBytes == null)
									{
										this.mp3HeaderBytes = new byte[4];
										this.mp3HeaderData = new MP3HeaderData();
									}
									System.arraycopy(amfPacket.getData(), 1, this.mp3HeaderBytes, 0, 4);
									// Non-zero result means the four bytes synced as an MP3
									// header; zero leaves the rate unset for the next sample to
									// retry.
									int result = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3HeaderData);
									if (result != 0)
									{
										MP3BufferedDecoder.decodeHeader(result, 0, this.mp3HeaderData);
										this.mp3SampleRate = MP3BufferedDecoder.frequency(this.mp3HeaderData);
										this.mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(this.mp3HeaderData);
										this.mp3ObjectType = MP3Utils.layerToObjectType(this.mp3HeaderData.h_layer);
									}
								}

								if (this.audioConfigPending)
									this.audioConfigPending = false;

								// calibrate the timecode
								if (this.mp3SampleRate > 0 && audioTimescale != this.mp3SampleRate)
								{
									if (this.mp3ReferenceSampleRate != -1 && this.mp3ReferenceSampleRate == this.mp3SampleRate)
									{
										long calcdTimecode = this.mp3ReferenceTimecode + this.mp3SamplesPerFrame;
										long calcdTimecodeMillis = Math.round(((double) calcdTimecode * 1000.0) / (double) this.mp3ReferenceSampleRate);
										int msDiff = (int)Math.abs(calcdTimecodeMillis - timecodeMillis);
										if (this.debugMp3Sync)
											System.out.println(Base64.insert("", 49 * 29) + msDiff + Base64.insert("", -52 - 39) + calcdTimecodeMillis + "" + timecodeMillis + "" + this.mp3ReferenceSampleRate + "" + audioTimescale);
										if (msDiff <= 1)
										{
											timecode = Math.round(((double) (calcdTimecode * 90000) / (double) this.mp3ReferenceSampleRate));
											this.mp3ReferenceTimecode = calcdTimecode;
										}
										else
										{
											this.mp3ReferenceTimecode = Math.round((timecodeMillis * this.mp3ReferenceSampleRate) / 1000.0);
											if (this.debugMp3Sync)
												System.out.println(Base64.insert("", 1 - 28) + this.mp3ReferenceTimecode);
										}
									}
									else
									{
										this.mp3ReferenceSampleRate = this.mp3SampleRate;
										this.mp3ReferenceTimecode  = Math.round((timecodeMillis * this.mp3ReferenceSampleRate) / 1000.0);
									}
									
								}
							}
	
							// Added after any warmup packet from this pass, keeping config ahead
							// of its sample.
							cupertinoPackets.add(new CupertinoPacketHolder(amfPacket, timecode));
						}

						// Moves first and then tests the new position, so the current sample is
						// already packaged.
						this.cursor.moveNextSample();
						
						if(this.cursor.isAtEnd())
							break;

						long videoSample = this.cursor.getVideoSample();
						
						// For items cut by play duration, reading stops once time passes the stop
						// timecode.
						if (lastSample == -2)
						{
							if (this.cursor.getTimeMillis() > stopTimecode)
								break;
						}
						
						// Negative markers keep reading; a real last sample stops the loop on
						// reaching it, leaving that key frame for the next item.
						if ((lastSample < 0) || (videoSample < lastSample))
							continue;
						
						break;
					}
					
					// The chunker receives the packets in read order, already carrying their 90
					// kHz timecodes.
					chunker.fillChunk(httpCupertinoStreamerCtx, streamerCupertinoIndex, httpStreamerCupertinoIndexItem, isPlaylistMode, cupertinoChunk, cupertinoPackets, this.videoCodec, this.audioCodec, anchorTag, closeCaptionData);
				}
				else	// audio only, or playlist mode
				{
					// Runs for audio-only items and for every playlist-mode request.
					cupertinoChunk.setStreamMode(this.audioCodec==2 ?  LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC);
										
					// A cursor at its end counts as time 0.
					long frameTimecodeMillis = this.cursor.isAtEnd() ? 0 : this.cursor.getTimeMillis();
					long frameTimecode = this.cursor.isAtEnd() ? 0 : this.cursor.getTimeScaled(90000);
					// Repositions unless the cursor already lies in the first half of the item;
					// start 20000 with chunk 10000 accepts cursor times from 20000 up to 25000.
					if (frameTimecodeMillis < startTimecode || frameTimecodeMillis >= startTimecode + (this.chunkDurationMillis/2))
					{
						long audioTimecode = this.cursor.audioTimeMillisToTimecode(startTimecode);
						long audioSample = this.cursor.audioTimecodeToSample(audioTimecode);
						// Only the audio position is moved here.
						this.cursor.setAudioSample(audioSample);
					}
					
					List<CupertinoPacketHolder> cupertinoPackets = new ArrayList<CupertinoPacketHolder>();
					
					long lastAudioSampleId = -1;
					
					while(true)
					{					
						int trackId = this.cursor.getCurrentType();
						long timecodeMillis = this.cursor.getTimeMillis();
						long timecode = this.cursor.getTimeScaled(90000);
						long sampleIndex = this.cursor.getSample();
						long sampleId = getSampleDesc(this.cursor, sampleIndex, trackId);
						boolean isValidSampleType = false;
						byte[] codecConfig = null;
						
						int packetDataHeaderLen = 1;
						int videoCTSMillis = 0;
						
						switch(trackId)
						{
							case 8:

								// Audio samples are always packaged here; no recalibration is done
								// in this loop.
								isValidSampleType = true;
							
								if (lastAudioSampleId != sampleId)
								{
									codecConfig = this.getAudioCodecConfig(sampleId);
									if (codecConfig != null)
									{
	                                    AMFPacket audioWarmupPacket = new AMFPacket(8, 0, 2 + codecConfig.length);
	                                    audioWarmupPacket.setAbsTimecode(timecodeMillis);
	                                    cupertinoPackets.add(new CupertinoPacketHolder(audioWarmupPacket, timecode));
	                                    
	                                    byte[] packetData = audioWarmupPacket.getData();
										packetData[0] = (byte) 0xaf;
										System.arraycopy(codecConfig, 0, packetData, 2, codecConfig.length);

										// get AAC info
										if (this.audioConfigPending)
										{
	    									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
    										if (aacFrame != null)
    										{
    	        								// Chooses between two log messages by channel count
    	        								// and sample rate, as in indexFile.
    	        								if(aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
    	        									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 342 / 55)+this.stream.getContextStr()+FileChunk.copyValueOf(19 + 5, "")+aacFrame.toString());
    	        								else
    	        									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 25 * 33)+this.stream.getContextStr()+Base64.insert("", 15 * 7)+aacFrame.toString());
    										}
	        								this.audioConfigPending = false;
										}
									}
									lastAudioSampleId = sampleId;
								}

								if(this.audioCodec == 10)
									packetDataHeaderLen += 1;
								
								break;
								
							case 18:
							case 15:
								
								isValidSampleType = true;
								
								// Types 18 and 15 are packaged except the sample at
								// onMetadataSample; any other type, including video 9, is skipped
								// in this loop.
								if (this.onMetadataSample >= 0 && sampleIndex == this.onMetadataSample)
									isValidSampleType = false;
						}

						int videoSize = 0;
						if (isValidSampleType)
						{
							H264ReadAheadPacket packet = getReadAheadPacket(trackId, sampleIndex);
							if(packet != null)
								videoSize = (int) packet.getSize();

							if (videoSize > 0)
							{
								AMFPacket amfPacket = new AMFPacket(trackId, 0, packetDataHeaderLen + videoSize);
								amfPacket.setAbsTimecode(timecodeMillis);
								
								// Added before its bytes are written; the list holds the same
								// packet, so it sees the filled data.
								cupertinoPackets.add(new CupertinoPacketHolder(amfPacket, timecode));

								byte[] packetData = amfPacket.getData();
								packetData[0] = this.getFirstByte(this.cursor);
								
								// AAC packet type header where 1=raw 0=config
								if(packetDataHeaderLen > 1)
									packetData[1] = 0x01; 
								
								// composition time offset
								if(packetDataHeaderLen > 2)
								{
									packetData[2] = (byte) ((videoCTSMillis >> 16) & 0xff); 
									packetData[3] = (byte) ((videoCTSMillis >> 8) & 0xff); 
									packetData[4] = (byte) (videoCTSMillis & 0xff);
								}
								
								System.arraycopy(packet.getBuffer(), packet.boffset, packetData, packetDataHeaderLen, videoSize);
							}
						}

						this.cursor.moveNextSample();
						
						if(this.cursor.isAtEnd())
							break;
						
						// Stops at the first sample at or after the stop timecode, which stays
						// unread for the next item.
						if (this.cursor.getTimeMillis() < stopTimecode)
							continue;
						
						break;
					}
					
					// Video codec -1 is passed, since this loop packages no video.
					chunker.fillChunk(httpCupertinoStreamerCtx, streamerCupertinoIndex, httpStreamerCupertinoIndexItem, isPlaylistMode, cupertinoChunk, cupertinoPackets, -1, this.audioCodec, anchorTag, closeCaptionData);
				}
			}
			catch(Exception e)
			{
				// Errors are logged and printed; the chunk keeps the start and duration already
				// set but gets no packets.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.insert("", 1562 / 254)+e.toString());
				e.printStackTrace();
			}
		}
	}
}
