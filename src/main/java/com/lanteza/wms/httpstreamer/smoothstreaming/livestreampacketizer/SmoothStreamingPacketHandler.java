/*
 * Turns a live stream's FLV-style AMF packets (AAC or MP3 audio, H.264 video) into Smooth
 * Streaming fragments. Packets enter through handlePacket, can pass through a time-window sorter,
 * and reach handlePacketSorted. That method learns codec details from config packets, groups media
 * packets into pending fragments and hands each accepted packet to the packetizer as it is added.
 * Audio fragments close by elapsed time and video fragments at keyframes. Closed fragments are
 * queued until readAheadSize later fragments exist, and then the build methods write their header
 * bytes and pass them to the packetizer keyed by start time. init must run before startStream,
 * because resetPendingState calls into the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Split-apart AVCC from the latest video config packet, or fetched from the stream. Video
	 * frames are dropped while this is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Codec parameters collected from config packets and the first MP3 header; handed to the
	 * packetizer with every finished audio header.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	
	/**
	 * Fragments being filled, one per track; null between a close and the next accepted packet.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments awaiting header building, oldest first; each needs readAheadSize successors
	 * before its header can be written.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	
	/**
	 * Video frames are discarded until the first keyframe; only resetPendingState sets this back
	 * to true.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per track in 100-nanosecond ticks; -1 means none yet, so the first
	 * packet is always accepted.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Makes each track's backwards-timecode warning log only once until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Counts consecutive backwards packets per track; a value above 10 in either track triggers
	 * resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean videoExists = false;
	protected boolean videoHitKeyFrame = false;
	/**
	 * Consecutive keyframes that were refused as fragment breaks because the fragment was still
	 * shorter than the minimum duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the last three closed video fragment durations; it is logged once, when the third
	 * fragment closes.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Replaced on every reset so that packets buffered before the reset are discarded.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Must be called before startStream or any packet, since most methods dereference the
	 * packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	/**
	 * Begins a stream from a clean state, dropping any half-built fragments here and in the
	 * packetizer.
	 */
	public void startStream(IMediaStream stream)
	{
		resetPendingState();

    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("",7-(-2))+smoothStreamingPacketizer.getContextStr()+"");
	}

	/**
	 * Lighter than resetPendingState: it restarts timecode tracking and the sorter but keeps
	 * pending fragments, the keyframe wait flag and the duration ring. It is also called after too
	 * many backwards packets.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Full reset of every per-stream field, including the packetizer's current audio and video
	 * fragments.
	 */
	private final void resetPendingState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();

		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Sums the gaps between consecutive frame timecodes plus the gap from the last frame to
	 * nextTimecode. A negative gap is replaced by the previous non-negative gap, or by 0 if there
	 * is none yet. For example, frames at 0, 400000 and 300000 with nextTimecode 700000 give
	 * 400000 + 400000 + 400000 = 1200000. An empty frame list gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long nextTimecode)
	{
		long lastTimecode = -1;
		long newDuration = 0;
		long lastChunkDuration = 0;
		
		for(SmoothStreamingMediaPacket frame : pendingFragment.frames)
		{
			long timecode = frame.getTimecode();
			
			// The first frame has no predecessor, so it only sets lastTimecode.
			if (lastTimecode >= 0)
			{
				long chunkDuration = timecode - lastTimecode;
				
				if (chunkDuration < 0)
					chunkDuration = lastChunkDuration;
				else
					lastChunkDuration = chunkDuration;
				
				newDuration += chunkDuration;
			}
			
			lastTimecode = timecode;
		}
		
		// Adds the final frame's span up to the packet that closed the fragment.
		if (lastTimecode >= 0)
		{
			long chunkDuration = nextTimecode - lastTimecode;
			
			if (chunkDuration < 0)
				chunkDuration = lastChunkDuration;
			
			newDuration += chunkDuration;
		}

		return newDuration;
	}

	/**
	 * With packetSortTime at or below 0, each packet is handled at once. Otherwise it is buffered,
	 * and whatever the sorter releases for this arrival time and window is handled in the order
	 * returned.
	 */
	public void handlePacket(long arrivalTimecode, IMediaStream stream, AMFPacket amfPacket)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(arrivalTimecode, stream, amfPacket);
		}
		else
		{
			packetSorter.addPacket(amfPacket, arrivalTimecode);
			
			List<AMFPacket> sortedPackets = packetSorter.getPackets(arrivalTimecode, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(arrivalTimecode, stream, sortedPacket);
				}
			}
		}
	}
		
	/**
	 * Main dispatch for one packet in timestamp order. Audio (type 8) and video (type 9) each
	 * update codec info, may close the pending fragment and start a new one, and then add the
	 * packet unless its timecode went backwards. Types other than 8 and 9 are ignored. Any
	 * exception is logged, and the backwards-count check at the end still runs.
	 */
	public void handlePacketSorted(long arrivalTimecode, IMediaStream stream, AMFPacket amfPacket)
	{
		int amfPacketType = amfPacket.getType();
		int amfPacketSize = amfPacket.getSize();
		long amfPacketRelTimecode = amfPacket.getAbsTimecode();
		// Scales packet milliseconds to the 100-nanosecond ticks used for all fragment times; for
		// example, 2000 ms becomes 20000000.
		long amfPacketTimecode = amfPacketRelTimecode*10000;
		
		try
		{
			// 8: audio packet
			if (amfPacketType == 8)
			{
				// At least the flags byte and one more byte must be present before indexing
				// audioData.
				if (amfPacketSize < 2)
					return;
				
				byte[] audioData = amfPacket.getData();
				// The first byte holds the FLV audio codec id. For AAC the second byte is the
				// packet type (0 config, 1 raw frame); for MP3 it is already frame data.
				int head = ((int)audioData[0]) & 0xff;
				int audioType = ((int)audioData[1]) & 0xff;
				int audioCodec = FLVUtils.getAudioCodec(head);

				// 10: AAC, 2: MP3
				if ((audioCodec == 10 || audioCodec == 2))
				{
					// Non-raw AAC packets are never added as media; only type 0 (config) is used,
					// and only to fill mediaInfoAudio.
					if (audioCodec == 10 && audioType != 1)
					{	
						// AAC codec config
						if (audioType == 0)
						{
							// The AAC config begins after the two header bytes; the packet size is
							// set to channels times 2 bytes, matching 16 bits per sample.
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioData, 2);
							if (aacFrame != null)
							{								
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()<<1);
							}
							
							mediaInfoAudio.setAudioFourCC(FileChunk.copyValueOf(21*35,""));
							mediaInfoAudio.setAudioTag(FileChunk.copyValueOf(84+14,""));
							
							// The wave-format private data set here is what later gates whether
							// AAC frames are fragmented at all.
							byte aacPrivateData[] = AACUtils.codecConfigToWaveFormatEX(audioData, 2, amfPacketSize - 2);
							mediaInfoAudio.setAudioWaveFormatEx(aacPrivateData);
						}
					}
					else
					{
						if (audioCodec == 2)
						{
							// MP3 format details are taken once, from the first frame, and then
							// kept for the stream.
							if (mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// Needs the flags byte plus a full four-byte MP3 frame header.
								if (amfPacketSize < 5)
									return;
								
								byte[] mp3Header = new byte[4];
								System.arraycopy(audioData, 1, mp3Header, 0, mp3Header.length);
								
								byte[] wfx = MP3Utils.mp3FrameToWaveFormatEX(mp3Header);
								if (wfx != null)
									mediaInfoAudio.setAudioWaveFormatEx(wfx);
								
								MP3HeaderData header = new MP3HeaderData();
								// A result of 0 means no usable header, and the rate and channel
								// fields stay unset; the fourCC and tag are still set below.
								head = MP3BufferedDecoder.syncHeader((byte)0,mp3Header,header);
								if (head != 0)
								{
	        		                MP3BufferedDecoder.decodeHeader(head, 0, header);
				                	
			                		int samplesPerSecond = MP3BufferedDecoder.frequency(header);
				                	int mp3Channels = 2;
				                	
				                	// mode 3 is single channel, all others are two channels
				                	switch(header.h_mode)
				                	{
						                case 0: mp3Channels = 2; break;
						                case 1: mp3Channels = 2; break;
						                case 2: mp3Channels = 2; break;
						                case 3: mp3Channels = 1; break;
				                	}			
				                	
				                	mediaInfoAudio.setAudioSamplingRate(samplesPerSecond);
				                	mediaInfoAudio.setAudioChannels(mp3Channels);
				                	mediaInfoAudio.setAudioBitsPerSample(16);
				                	mediaInfoAudio.setAudioPacketSize(mp3Channels << 1);
								}

								mediaInfoAudio.setAudioFourCC(Base64.insert("",-29-(-24)));
								mediaInfoAudio.setAudioTag(header.h_layer<3?Base64.insert("",512/127):Base64.insert("",-30-(51)));
								
								// warn when the MP3 layer is below 3
								if (header.h_layer < 3)
								{
									String objectTypeStr = FileChunk.copyValueOf(35*29,"")+MP3Utils.layerToObjectType(header.h_layer);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.copyValueOf(582/141,"")+stream.getContextStr()+Base64.insert("",6-15)+objectTypeStr+FileChunk.copyValueOf(105+4,""));
								}
							}
						}					
						
						// Audio is fragmented only once format data exists, so AAC raw frames that
						// arrive before their config are dropped.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							if (pendingAudioFragment != null)
							{
								boolean breakPendingFragment = false;
								// Closes the fragment when time runs backwards past its start or
								// exceeds the target duration. For example, with a target of 2000
								// ms (20000000 ticks) and a start of 0, a packet at 20230000
								// closes it.
								if (pendingAudioFragment.startTime >= 0)
								{
									if (amfPacketTimecode < pendingAudioFragment.startTime ||
											(amfPacketTimecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000))
									{
										breakPendingFragment = true;
									}
								}
								
								if (breakPendingFragment)
								{
									if (videoHitKeyFrame)
									{
										videoHitKeyFrame = false;
									}
									
									// The duration runs up to the closing packet; it is negative
									// only when that packet is earlier than the start, and then it
									// is rebuilt from frame gaps.
									pendingAudioFragment.duration = amfPacketTimecode - pendingAudioFragment.startTime;
									if (pendingAudioFragment.duration < 0)
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, amfPacketTimecode);
									
									pendingAudioFragments.add(pendingAudioFragment);
									
									// The packetizer is told the fragment ended before its header
									// is built, and headers come only for queued fragments that
									// already have enough successors.
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, amfPacketTimecode);

									Map<Long, SmoothStreamingFragmentHeader> readyFragmentHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
									for(Long startTime : readyFragmentHeaders.keySet())
									{
										SmoothStreamingFragmentHeader fragmentHeader = readyFragmentHeaders.get(startTime);
										smoothStreamingPacketizer.setFragmentAudioHeader(startTime, fragmentHeader, mediaInfoAudio);
									}
									readyFragmentHeaders.clear();

									pendingAudioFragment = null;
								}
							}
							
							if (pendingAudioFragment == null)
							{
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								// The new fragment starts at this packet's timecode and is
								// registered with the packetizer under that key.
								if (pendingAudioFragment.startTime == -1)
								{
									pendingAudioFragment.startTime = amfPacketTimecode;
				    			}
								
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								
								// Sample data is collected only when the packetizer has an audio
								// encryptor, and it is later flushed into the header.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							}
						
							// Earlier timecodes are dropped, not reordered; equal timecodes are
							// accepted. Any accepted packet clears the backwards count.
							if (lastAdjAudioTimecode >= 0 && amfPacketTimecode < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("",64+36)+smoothStreamingPacketizer.getContextStr()+Base64.insert("",41*11)+amfPacketTimecode+""+lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{
								lastAdjAudioTimecode = amfPacketTimecode;
								lastAdjAudioTimecodeBackwardsCount = 0;
							
								// Strips the FLV header bytes: 2 for AAC (flags and packet type)
								// and 1 for MP3 (flags only).
								int headerSize = (audioCodec == 10) ? 2 : 1;
								
								SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
								mediaPacket.setType(8);
								mediaPacket.setTimecode(amfPacketTimecode);
								
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, audioData, headerSize, amfPacketSize-headerSize);
									if (result != null)
									{
										mediaPacket.setFragmentList(result.getFragments());
										pendingAudioFragment.playReadySampleData.add(result);
									}
								}else
									mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(audioData, headerSize, amfPacketSize-headerSize));
								
								// The packet is passed to the packetizer and also kept in the
								// pending fragment, whose frames and size later drive the header
								// and the bitrate estimate.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
								pendingAudioFragment.frames.add(mediaPacket);
								pendingAudioFragment.size += mediaPacket.getSize();
							}
						}
					}
				}
			}
			// 9: video packet
			else if (amfPacketType == 9)
			{
				// Needs flags, AVC packet type and the three-byte composition time before the
				// payload at offset 5.
				if (amfPacketSize < 5)
					return;
				
				byte[] videoData = amfPacket.getData();
				int head = ((int)videoData[0]) & 0xff;
				int videoType = ((int)videoData[1]) & 0xff;
				int videoCodec = FLVUtils.getVideoCodec(head);
		
				// 7: H.264
				if (videoCodec == 7)
				{
					if (videoCodec == 7 && videoType != 1)
					{
						// AVC codec config
						if (videoType == 0)
						{						
							// AVCC data starts after the five-byte video header; the parts are
							// kept for later NAL splitting and for manifest private data.
							h264CodecConfigPart = H264Utils.breakApartAVCC(videoData, 5, amfPacketSize - 5);
							H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(videoData, 5);
	
							if (h264CodecConfigPart != null)
							{
									byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
							}
									
							mediaInfoVideo.setVideoWidth(h264ConfigInfo.width);
							mediaInfoVideo.setVideoHeight(h264ConfigInfo.height);
							mediaInfoVideo.setDisplayWidth(h264ConfigInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(h264ConfigInfo.displayHeight);
							mediaInfoVideo.setVideoFourCC(FileChunk.copyValueOf(49*33,""));
						}
					}
					else
					{
						// ignore video if no keyframe has been received
						int frameType = FLVUtils.getFrameType(head);
						// FLV frame type 1 means keyframe.
						videoExists = true;
						
						boolean isKeyFrame = (frameType == 1);
						
						int videoTimeOffset = 0;
						if (videoCodec == 7)
				        {
				            if (amfPacketSize >= 5)
				            	videoTimeOffset = BufferUtils.byteArrayToInt(videoData, 2, 3)*10000;
				        }

						// Leaving here keeps waitingForKeyFrame true, so all frames up to the
						// first keyframe are lost.
						if (waitingForKeyFrame && !isKeyFrame)
							return;
						
						videoHitKeyFrame = isKeyFrame;
						waitingForKeyFrame = false;
						
						if (h264CodecConfigPart == null)
						{
							// Falls back to the stream's stored config packet for this timecode
							// when no config packet has passed through here.
							AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(amfPacketRelTimecode);
							if (videoCodecConfigPacket != null)
								h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), 5, videoCodecConfigPacket.getSize() - 5);
						}
						
						// if there's still no codec config data, ignore packet
						if (h264CodecConfigPart == null)
							return;

						boolean breakPendingFragment = false;
						if (pendingVideoFragment != null)
						{
							// A fragment can close only at a keyframe and only if it already holds
							// frames.
							breakPendingFragment = isKeyFrame && pendingVideoFragment.frames.size() > 0;
							
							// A keyframe that arrives before the minimum duration is ignored as a
							// break up to three times in a row; the fourth forces a break. With a
							// 2000 ms minimum and keyframes every 500 ms, the fragment closes at
							// the fourth keyframe, 2 s in. A duration of zero or below never
							// delays a break.
							if (breakPendingFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
							{
								long pendingVideoFragmentDuration = amfPacketTimecode - pendingVideoFragment.startTime;
								if (pendingVideoFragmentDuration > 0 && pendingVideoFragmentDuration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000))
								{
									videoMinDurationSkipBreakCount++;
									if (videoMinDurationSkipBreakCount < 4)
										breakPendingFragment = false;
								}
							}
						}
						
						if (breakPendingFragment)
						{
							pendingVideoFragment.duration = amfPacketTimecode - pendingVideoFragment.startTime;
							if (pendingVideoFragment.duration < 0)
								pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, amfPacketTimecode);
							
							pendingVideoFragments.add(pendingVideoFragment);
							smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, amfPacketTimecode);
							
							// Resetting the skip count here means the "three skips" limit applies
							// per fragment.
							videoMinDurationSkipBreakCount = 0;

							// Once fragmentDurationIndex passes 3 the equality test below never
							// holds again, so the durations are logged only once per reset.
							fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
							fragmentDurationIndex++;
							
							if (fragmentDurationIndex == fragmentDurations.length)
							{
								String fragmentDurationLog = "";
								boolean fragmentDurationOK = true;
								for(int i=0;i<fragmentDurations.length;i++)
								{
									if (i > 0)
										fragmentDurationLog += "";
									// Whole millions of ticks divided by 10 give seconds truncated
									// to tenths; for example, 41999999 ticks gives 4.1, which
									// counts as too long.
									double fragmentDurationInSeconds = ((double)(fragmentDurations[i]/1000000L)/10.0);
									if (fragmentDurationInSeconds >= 4.1)
										fragmentDurationOK = false;
									fragmentDurationLog += fragmentDurationInSeconds+"";
								}
								
								if (fragmentDurationOK)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("",824/176)+smoothStreamingPacketizer.getContextStr()+FileChunk.copyValueOf(27*55,"")+fragmentDurationLog+"");
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.copyValueOf(46-20,"")+smoothStreamingPacketizer.getContextStr()+Base64.insert("",53-(-6))+fragmentDurationLog+"");
							}
							
							Map<Long, SmoothStreamingFragmentHeader> readyFragmentHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
							for(Long startTime : readyFragmentHeaders.keySet())
							{
								SmoothStreamingFragmentHeader fragmentHeader = readyFragmentHeaders.get(startTime);
								smoothStreamingPacketizer.setFragmentVideoHeader(startTime, fragmentHeader, mediaInfoVideo);
							}
							readyFragmentHeaders.clear();
							pendingVideoFragment = null;
						}
						
						if (pendingVideoFragment == null)
						{
							pendingVideoFragment = new SmoothStreamingPendingFragment();
							if (pendingVideoFragment.startTime == -1)
							{
								pendingVideoFragment.startTime = amfPacketTimecode;
				    		}
							
							// Uses the same timecode as startTime, which is also the key for the
							// packets and the header added later.
							smoothStreamingPacketizer.startFragmentVideo(amfPacketTimecode);

							if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
						}
	
						// Backwards video frames are dropped and counted in the same way as audio.
						if (lastAdjVideoTimecode >= 0 && amfPacketTimecode < lastAdjVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("",49-13)+smoothStreamingPacketizer.getContextStr()+Base64.insert("",624/98)+amfPacketTimecode+""+lastAdjVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							lastAdjVideoTimecode = amfPacketTimecode;
							lastAdjVideoTimecodeBackwardsCount = 0;
							
							RTPPacketFragmentList fragmentList = null;
							// Version 2 and later keep the payload after the five-byte header as
							// it is, or encrypt it leaving smoothPlayReadyH264ClearSize in the
							// clear. Older versions rebuild it as delimited NAL units using the
							// codec config.
							if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
							{
								if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								{
									PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, videoData, 5, amfPacketSize-5, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
									if (encryptionResult != null)
									{
										fragmentList = encryptionResult.getFragments();									
										pendingVideoFragment.playReadySampleData.add(encryptionResult);
									}
								}
								else
								{
									fragmentList = new RTPPacketFragmentList();
									fragmentList.addPacketFragment(new RTPPacketFragment(videoData, 5, amfPacketSize-5));
								}
							}
							else
							{
								fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(videoData, 5, amfPacketSize-5, frameType, h264CodecConfigPart);
							}
							
							// A null list, when encryption returns no result, skips the frame even
							// though lastAdjVideoTimecode has already moved forward.
							if (fragmentList != null)
							{
							    SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
								mediaPacket.setType(9);
								mediaPacket.getFragmentList().addPacketFragments(fragmentList);
								mediaPacket.setTimecode(amfPacketTimecode);
								mediaPacket.setCTTS(videoTimeOffset);
								mediaPacket.setFrameType(frameType);
								smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
								
								pendingVideoFragment.frames.add(mediaPacket);
								pendingVideoFragment.size += fragmentList.size();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.copyValueOf(27*31,"")+e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards packets in either track resets timecode tracking, so
		// new timecodes are accepted again.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("",99+27)+smoothStreamingPacketizer.getContextStr()+FileChunk.copyValueOf(991/204,"")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.insert("",-45-(45)));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Converts total bytes over total ticks into bits per second. For example, 500000 bytes over
	 * 20000000 ticks (2 s) gives 500000*8*10000000/20000000 = 2000000. A total duration of 0 gives
	 * 0.
	 */
	private final int estimateBitrate(List<SmoothStreamingPendingFragment> readyFragments)
	{
		int bitrate = 0;
		long totalDuration = 0;
		long totalSize = 0;
		for(SmoothStreamingPendingFragment fragment : readyFragments)
		{
			totalDuration += fragment.duration;
			totalSize += fragment.size;
		}
		
		if (totalDuration > 0)
		{
			bitrate = (int)((totalSize*8*10000000)/totalDuration);
		}
		
		return bitrate;
	}
	
	/**
	 * Builds headers for the oldest queued fragments while more than readAheadSize remain. Each
	 * removed fragment's header carries the start times and durations of the next readAheadSize
	 * fragments. With readAheadSize 2 and three queued, only the first gets a header and two stay
	 * queued.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> readyFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> readyFragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
	    while(readyFragments.size() > smoothStreamingPacketizer.readAheadSize)
	    {
			// The bitrate is estimated once, from every queued fragment including the one about to
			// be written, and then kept.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int newBitrate = estimateBitrate(readyFragments);
				if (newBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("",17*3)+smoothStreamingPacketizer.getContextStr()+Base64.insert("",10-31) + newBitrate);
					mediaInfoVideo.setVideoBitrate(newBitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment fragment = readyFragments.remove(0);
				// The following fragment's start time marks where this fragment's last sample
				// ends.
				long nextTime = readyFragments.get(0).startTime;
				
				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = fragment.frames;
				media.lastTimecode = nextTime;
				media.timescale = 1;
				media.playReadySampleData = fragment.playReadySampleData;
				// Sample data is flushed before the writers read it for the PlayReady box.
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();
				
				media.startTimecode = fragment.startTime;
				media.duration = fragment.duration;					
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = readyFragments.get(i).startTime;
					media.readAheadDurations[i] = readyFragments.get(i).duration;
				}
				
				// The buffer is sized by getFragmentSize, and each write returns the next offset.
				// The moof and traf boxes must be opened and closed in this nesting, and the
				// PlayReady box is written only when sample data exists. writeStopMDAT gets
				// mediaSize from getMediaSize for the same media.
				int fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);
				byte[] headerData = new byte[fragmentSize];
							
				int offset = 0;
				offset = SmoothStreamingFragmentWriter.writeStartMOOF(headerData, offset, context);
				offset = SmoothStreamingFragmentWriter.writeAtomMFHD(headerData, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStartTRAF(headerData, offset, context);
				offset = SmoothStreamingFragmentWriter.writeAtomTFHD(headerData, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomTRUN(headerData, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomSDTP(headerData, offset, context, media);
				if (media.playReadySampleData != null)
					offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(headerData, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(headerData, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStopTRAF(headerData, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStopMOOF(headerData, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStartMDAT(headerData, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStopMDAT(headerData, offset, context, mediaSize);
					
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new RTPPacketFragment(headerData, 0, fragmentSize));
				// Keyed by start time, the same key used with startFragmentVideo and
				// addFragmentVideoMediaPacket.
				readyFragmentHeaders.put(new Long(fragment.startTime), fragmentHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.insert("",4+42)+e.toString());
				e.printStackTrace();
			}
	    }
	    
	    return readyFragmentHeaders;
	}
	
	/**
	 * Same procedure as buildVideoFragmentHeaders, except that the one-time bitrate estimate goes
	 * to mediaInfoAudio.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> readyFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> readyFragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
	    while(readyFragments.size() > smoothStreamingPacketizer.readAheadSize)
	    {
			// The estimate uses all queued audio fragments, including the one about to be removed.
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int newBitrate = estimateBitrate(readyFragments);
				if (newBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("",60-28)+smoothStreamingPacketizer.getContextStr()+Base64.insert("",125+98) + newBitrate);
					mediaInfoAudio.setAudioBitrate(newBitrate);
				}
			}

			try
			{
				// Removing first means the read-ahead entries start at the new head of the list.
				SmoothStreamingPendingFragment fragment = readyFragments.remove(0);
				long nextTime = readyFragments.get(0).startTime;
				
				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = fragment.frames;
				media.lastTimecode = nextTime;
				media.timescale = 1;
				media.playReadySampleData = fragment.playReadySampleData;
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();
				
				media.startTimecode = fragment.startTime;
				media.duration = fragment.duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = readyFragments.get(i).startTime;
					media.readAheadDurations[i] = readyFragments.get(i).duration;
				}
				
				int fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);
				byte[] headerData = new byte[fragmentSize];
							
				int offset = 0;
				offset = SmoothStreamingFragmentWriter.writeStartMOOF(headerData, offset, context);
				offset = SmoothStreamingFragmentWriter.writeAtomMFHD(headerData, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStartTRAF(headerData, offset, context);
				offset = SmoothStreamingFragmentWriter.writeAtomTFHD(headerData, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomTRUN(headerData, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomSDTP(headerData, offset, context, media);
				if (media.playReadySampleData != null)
					offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(headerData, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(headerData, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStopTRAF(headerData, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStopMOOF(headerData, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStartMDAT(headerData, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStopMDAT(headerData, offset, context, mediaSize);
					
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new RTPPacketFragment(headerData, 0, fragmentSize));
				// Keyed by the start time that was passed to startFragmentAudio and
				// addFragmentAudioMediaPacket.
				readyFragmentHeaders.put(new Long(fragment.startTime), fragmentHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.insert("",80+6)+e.toString());
				e.printStackTrace();
			}
	    }
	    
	    return readyFragmentHeaders;
	}
}
