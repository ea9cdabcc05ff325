/*
 * Splits a live stream's audio, video and data packets into chunks handed to an
 * ISanJoseChunkWriter. Packets enter through handlePacket, which can first reorder them with a
 * LiveReceiverPacketSorter. handlePacketSorted then captures metadata and H.264, AAC or MP3 codec
 * info, drops video until the first key frame, drops timecodes that go backwards, and wraps each
 * remaining packet in a SanJosePacketHolder. handleHolder passes each holder to
 * handleHolderInternal, which either writes it to the open chunk or parks it in pendingHolders;
 * when a boundary is reached the parked queue is replayed in order. Chunk ends are deferred: a
 * break only sets chunkEndPending, and the next holder processed calls endChunk before it is
 * placed.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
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

public class SanJosePacketHandler {
	/**
	 * Set by resetStream so that the next key frame (or, with no video codec id, the next holder)
	 * forces a chunk break; it is cleared where that break is taken.
	 */
	private boolean chunkBreakPending = false;
	/**
	 * While true, video packets are dropped until a key frame arrives; resetStream and
	 * resetChunkState set it again.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per type; a packet older than these is dropped, and -1 means nothing
	 * has been accepted yet.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;
	/**
	 * Last decoded AAC config; its sample rate and sample count drive the sample-based timecode
	 * tracking for later AAC packets.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running position of the AAC stream in samples at audioSampleRate, e.g. 44100 after one
	 * second at 44.1 kHz.
	 */
	private long audioSampleTimecode = -1;
	private SanJosePacketHolder lastHolder = null;

	/**
	 * Stream-wide codec ids taken from publish information. handleHolderInternal chooses its
	 * chunking mode from these, not from the per-packet ids.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Becomes true once holders stop being parked for codec detection; until then every holder is
	 * queued.
	 */
	private boolean codecDetectionDone = false;
	private long firstTimecode = -1;
	private int chunkNumber = 1;

	/**
	 * Holders parked until a chunk boundary or the end of codec detection, replayed in arrival
	 * order by handleHolder.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	/**
	 * Tuning values are in milliseconds, except maxSaveHolderSize (holders) and maxChunkKeyCount
	 * (key frames); a packetSortTime of 0 turns reordering off.
	 */
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	/**
	 * Per-chunk state. audioEndTimecode is the end of the latest audio holder, chunkStartTimecode
	 * is the key frame time that opens the next chunk, chunkBaseTimecode is the first timecode
	 * placed since the last chunk end, and chunkVideoEndTimecode is the next grid boundary. All
	 * return to -1 when the deferred chunk end runs.
	 */
	private long audioEndTimecode = -1;
	private long chunkStartTimecode = -1;
	private boolean chunkStarted = false;
	private long chunkBaseTimecode = -1;
	private long chunkVideoStartTimecode = -1;
	private long chunkVideoEndTimecode = -1;
	private long keyFrameCount = 0;
	/**
	 * chunkOpen is true from beginChunk until a break; chunkEndPending defers endChunk to the next
	 * holder processed.
	 */
	private boolean chunkOpen = false;
	private boolean chunkEndPending = false;

	private ISanJoseChunkWriter chunkWriter = null;

	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int dataPacketsInChunk = 0;

	private boolean holdUntilCodec = true;
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;

	/**
	 * Codec info captured for the current chunk; each is given to the writer once per chunk.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoWritten = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoWritten = false;

	private AMFPacket metaDataPacket = null;
	private boolean metaDataWritten = false;

	/**
	 * Counts of consecutive out-of-order drops; the warnLogged flags let each type log one warning
	 * until the next reset.
	 */
	private int audioDroppedCount = 0;
	private int videoDroppedCount = 0;
	private boolean audioWarnLogged = true;
	private boolean videoWarnLogged = true;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();;

	/**
	 * Clears drop counters, timecode ordering and the sorter, then logs the stream start; unlike
	 * resetStream it does not request a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetChunkState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.copyValueOf(74 + 57, "") + getStreamDescription(stream) + "");
	}


	/**
	 * Restarts timecode ordering and key frame waiting, and replaces the sorter, so any packets it
	 * still buffers are discarded. It also sets chunkBreakPending, so the output breaks to a new
	 * chunk at the next key frame.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		audioWarnLogged = true;
		videoWarnLogged = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		this.waitingForKeyFrame = true;
		chunkBreakPending = true;
		
		packetSorter = new LiveReceiverPacketSorter();
		
	}

	private final void resetChunkState()
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		audioWarnLogged = true;
		videoWarnLogged = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		this.waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final String getStreamDescription(IMediaStream stream)
	{
		// Joins the application, instance and stream names for log messages.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}

	/**
	 * With packetSortTime at 0 or below, each packet goes straight through. Otherwise the packet
	 * is added to the sorter, stamped with the wall clock, and only the packets the sorter
	 * releases for that window are processed, in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isPTS)
	{
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, isPTS);
		}
		else
		{
			long nowTime = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, nowTime);
			List<AMFPacket> packets = packetSorter.getPackets(nowTime,packetSortTime);
			
			if (packets.size() > 0)
			{
				for(AMFPacket sortedPacket : packets)
				{
					handlePacketSorted(stream, sortedPacket, isPTS);
				}
			}
		}
	}
	

	/**
	 * Classifies a packet by AMF type (18 data, 9 video, 8 audio, anything else dropped), updates
	 * metadata and codec info from it, filters it, and passes a holder to handleHolder. An
	 * exception is logged and the packet is lost, but the drop-count check at the end still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean isPTS)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int amfType = amfPacket.getType();
			
			// Empty packets are ignored entirely.
			if (amfPacket.getSize() > 0)
			{
				boolean videoKey = false;
				boolean isConfigPacket = false;
				// These locals shadow the fields of the same name: they hold this packet's codec,
				// while the fields hold the stream-wide ids.
				int videoCodecId = -1;
				// Nonzero means the packet continues to the ordering checks and becomes a holder.
				int addPacket = 1;
				int audioCodecId = -1;
	
				// 18: data packet
				if (amfType == 18)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int pos = 0;
							// Skips a single leading zero byte before the AMF values.
							if (data[pos] == 0)
								pos++;
	
							AMFDataList list = new AMFDataList(data, pos, data.length - pos);
							// 2: string value
							if (list.size() > 1 && list.get(0).getType() == 2)
							{
								// A leading string equal to this first fixed value is removed, so
								// the check below looks at the next value.
								if (list.getString(0).equals(Base64.insert("", 116 - 10)))
									list.remove(0);
								
								// When the first string matches the second fixed value, ignoring
								// case, the whole packet becomes the metadata packet attached to
								// later holders.
								if (list.size() > 1 && list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(Base64.insert("", 97 + 52)))
								{
									metaDataPacket = amfPacket;
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.insert("", 306 / 87) + e.toString());
					}
				}
	
				// Without metadata from the stream, the provider is asked for start packets and
				// its first entry is kept if it is non-null; this repeats on each packet until a
				// metadata packet exists.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataList, timecode);
						if (metaDataList.size() > 0)
						{
							AMFPacket metaDataPacket = metaDataList.get(0);
							if (metaDataPacket != null)
								this.metaDataPacket = metaDataPacket;
						}
					}
				}
	
				// Until detection ends, any stream-wide codec id still unknown is filled from
				// publish information as soon as it reports one.
				if (!codecDetectionDone)
				{
					// try and override codec info from publish information
					if (this.videoCodecId == -1)
					{
						int videoCodecId2 = stream.getPublishVideoCodecId();
						if (videoCodecId2 != -1)
						{
							this.videoCodecId = videoCodecId2;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", -56 - 3) + getStreamDescription(stream) + Base64.insert("", 917 / 176) + FLVUtils.videoCodecToString(videoCodecId2));
						}
					}
	
					if (this.audioCodecId == -1)
					{
						int audioCodecId2 = stream.getPublishAudioCodecId();
						if (audioCodecId2 != -1)
						{
							this.audioCodecId = audioCodecId2;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 56 - 51) + getStreamDescription(stream) + FileChunk.copyValueOf(103 + 12, "") + FLVUtils.audioCodecToString(audioCodecId2));
						}
					}
				}
	
				// 9: video packet
				if (amfType == 9)
				{
					isConfigPacket = FLVUtils.isVideoCodecConfig(amfPacket);
					videoKey = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
	
					if (isConfigPacket)
					{
						switch (videoCodecId)
						{
							// 7: H.264
							case 7:
							{
								// remove the video header
								H264CodecConfigInfo h264Config = null;
								// The first 5 bytes are the FLV video tag header, so the AVCC
								// record starts at offset 5, and the stored config is everything
								// after that header.
								if (amfPacket.getSize() > 5)
									h264Config = H264Utils.decodeAVCC(amfPacket.getData(), 5);
	
								if (h264Config != null)
								{
									byte[] moovBytes = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, moovBytes, 0, moovBytes.length);
	
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264Config.levelIDC);
									videoCodecInfo.setVideoProfile(h264Config.profileIDC);
									videoCodecInfo.setVideoWidth(h264Config.width);
									videoCodecInfo.setVideoHeight(h264Config.height);
									videoCodecInfo.setDisplayWidth(h264Config.displayWidth);
									videoCodecInfo.setDisplayHeight(h264Config.displayHeight);
									videoCodecInfo.setFrameRate(h264Config.frameRate);
									videoCodecInfo.setCodecConfig(moovBytes);
	
									if (needVideoConfig)
									{
										needVideoConfig = false;
									}
								}
								break;
							}
							default:
								break;
						}
					}
	
					// Only video is gated here; audio and data pass while waiting.
					if (waitingForKeyFrame)
					{
						if (videoKey)
							waitingForKeyFrame = false;
						else
							addPacket = 0;
					}
				}
				// 8: audio packet
				else if (amfType == 8)
				{
					isConfigPacket = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
	
					if (isConfigPacket)
					{
						// remove the audio header
						switch (audioCodecId)
						{
							// 10: AAC
							case 10:
							{
								aacFrame = null;
								// AAC config packets carry a 2-byte header, so the
								// AudioSpecificConfig starts at offset 2 and needs at least 2
								// bytes after it.
								if (amfPacket.getSize() >= 4)
								{
									aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
								}
								if (aacFrame != null)
								{
									byte[] asc = new byte[amfPacket.getSize() - 2];
									System.arraycopy(amfPacket.getData(), 2, asc, 0, asc.length);
	
									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(10);
									audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									audioCodecInfo.setAudioChannels(aacFrame.getChannels());
									audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									audioCodecInfo.setCodecConfig(asc);
	
									if (needAudioConfig)
									{
										needAudioConfig = false;
									}
								}
								break;
							}
						}
					}
	
					// 2: MP3
					if (audioCodecId == 2 && audioCodecInfo == null)
					{
						// fake the audio codec info if the config isn't being sent
						if (amfPacket.getSize() >= 5)
						{
							byte[] header = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, header, 0, 4);
							int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, header, headerData);
							if (headerInt != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerInt, 0, headerData);
								int channels = 2;
								// Mode 3 gives one channel; every other mode, and any unexpected
								// value, gives two.
								switch (headerData.h_mode)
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
									default:
										break;
								}
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								audioCodecInfo.setAudioChannels(channels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
								
								if (needAudioConfig)
								{
									String codecs = audioCodecInfo.toCodecsStr();
	
									// Logs a warning when the derived object type is not 34; the
									// codec info is kept either way.
									if (audioCodecInfo.getAudioObjectType() != 34)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 532 / 91) + getStreamDescription(stream) + FileChunk.copyValueOf(62 - 50, "") + codecs + Base64.insert("", 55 * 7));
									}
	
									needAudioConfig = false;
								}
							}
						}
					}
				}
				else if (amfType != 18)
				{
					addPacket = 0;
				}
	
				if (addPacket != 0)
				{
					if (amfType == 9)
					{
						// Video older than the last accepted video is dropped. Only the first drop
						// since a reset is logged, and the count measures consecutive drops,
						// because any in-order packet sets it back to zero.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoWarnLogged)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.copyValueOf(-56 - 32, "") + getStreamDescription(stream) + FileChunk.copyValueOf(39 * 47, "") + timecode + "" + lastVideoTimecode );
								videoWarnLogged = false;
							}
							videoDroppedCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							videoDroppedCount = 0;
							if (addPacket != 0)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 9, videoCodecId, isConfigPacket, timecode);
								holder.setKey(videoKey);
	
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
	
								handleHolder(holder);
							}
						}
	
					}
					else if (amfType == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioWarnLogged)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.insert("", -37 - 44) + getStreamDescription(stream) + Base64.insert("", 39 * 37) + timecode + "" + lastAudioTimecode );
								audioWarnLogged = false;
							}
							audioDroppedCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioDroppedCount = 0;
							
							// track AAC timecodes against the running sample count
							long wmsTimecode = timecode * 90;
	
							if (!isConfigPacket)
							{
								if (audioCodecId == 10 && aacFrame != null)
								{
									// Example at 44100 Hz with 1024-sample frames: a packet at
									// 1000 ms sets audioSampleTimecode to 44100. The next packet
									// predicts 45124 samples, which is round(1023.2) = 1023 ms. If
									// it is stamped within 1 ms of that, the prediction is kept
									// and wmsTimecode becomes round(45124 × 90000 / 44100) =
									// 92090; otherwise the sample position is resynced from the
									// packet timecode.
									if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
									{
										// the sample rate is the ticks / sec.
	
										long sampleTimecode = audioSampleTimecode + aacFrame.getSampleCount();
										long sampleTimecodeScaled = Math.round(1000.0 * sampleTimecode / audioSampleRate);
	
										int diff = (int) Math.abs(sampleTimecodeScaled - timecode);
	
										if (debugAACTimecodes)
										{
											System.out.println(FileChunk.copyValueOf(-25 + 29, "") + diff + FileChunk.copyValueOf(35 * 9, "") + sampleTimecodeScaled + "" + timecode + "" + audioSampleRate);
										}
	
										if (diff <= 1)
										{
											wmsTimecode = Math.round((double) (sampleTimecode * 90000L) / audioSampleRate);
											audioSampleTimecode = sampleTimecode;
										}
										else
										{
											audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
											
											if (debugAACTimecodes)
												System.out.println(FileChunk.copyValueOf(47 * 29, "") + audioSampleTimecode);
	
										}
									}
									else
									{
										// The first AAC frame, or a change of sample rate,
										// restarts the sample count from the packet timecode.
										audioSampleRate = aacFrame.getSampleRate();
										audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
									}
								}
							}
	
							if (addPacket != 0)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 8, audioCodecId, isConfigPacket, timecode);
	
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
	
								handleHolder(holder);
							}
						}
					}
					else if (amfType == 18)
					{
						// Data packets are kept when they are not older than the last one; older
						// ones are dropped silently and not counted.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							if (addPacket != 0)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
								
								holder.setMetaDataPacket(metaDataPacket);
								
								handleHolder(holder);
							}
							
						}		
					}
				}
			}
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(-57 - 31, "") + e.toString());
			e.printStackTrace();
		}
		
		
		// More than 10 consecutive out-of-order packets of either type resets the stream, which
		// also forces a chunk break.
		if (audioDroppedCount > 10 || videoDroppedCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.copyValueOf(74 + 48, "") + getStreamDescription(stream) + Base64.insert("", 696 / 121) + audioDroppedCount + "" + videoDroppedCount + Base64.insert("", -21 - -30));
			audioDroppedCount = 0;
			videoDroppedCount = 0;
			this.resetStream(stream);
		}
	}

	/**
	 * Runs a holder through handleHolderInternal with the current queue length. A holder that asks
	 * to be queued is appended before any flush, so a flush replays it after the older holders.
	 * Each replayed holder is checked again with pendingCount 0, and those that ask to be queued
	 * again form the new queue, in order.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, this.pendingHolders.size());

			if (result.queueHolder)
			{
				pendingHolders.add(holder);
			}

			// have more holders to process so we'll need to shift the queue
			if (result.flushQueue)
			{
				List<SanJosePacketHolder> queuedHolders = new ArrayList<SanJosePacketHolder>();
				for (int i = 0; i < pendingHolders.size(); i++)
				{
					SanJosePacketHolder pendingHolder = pendingHolders.get(i);
					HandlerHolderResult secondResult = handleHolderInternal(pendingHolder, true, 0);
					if (secondResult.queueHolder)
						queuedHolders.add(pendingHolder);
				}

				pendingHolders.clear();
				pendingHolders = queuedHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(71 + 78, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Outcome of placing one holder: queueHolder parks it for later, and flushQueue asks
	 * handleHolder to replay the queue.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushQueue = false;
	}

	/**
	 * Decides whether a holder is written to the open chunk now or parked, and whether a chunk
	 * boundary has been reached. The stream-wide codec ids choose among three modes: with audio
	 * and video, the chunk breaks at a key frame and audio is split at that key frame's time; with
	 * video only, the key frame ends the chunk at once; otherwise chunks are cut by duration
	 * alone.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean secondTry, int pendingCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		long receivedTimecode = timecode + holder.getDuration();

		int packetType = holder.getType();
		int encodingCodecId = holder.getCodec();
		// With chunkBreakOnPTS, video is placed on the chunk grid by presentation time, which is
		// decode time plus the packet's composition offset.
		long timeCodeForChunking = holder.getTimecode();

		long CTSOffset = 0;
		if (packetType == 9 && holder.getPacket() != null)
			CTSOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
		{
			timeCodeForChunking += CTSOffset;
		}

		// During codec detection every holder is parked. Detection ends when both codec ids are
		// known, when more than maxSaveHolderSize holders are parked, or when more than
		// waitForCodecTime has passed since the first holder; that holder is then parked too, and
		// the whole queue is replayed.
		if (!codecDetectionDone)
		{
			boolean returnResult = false;
			if (firstTimecode == -1)
				firstTimecode = timecode;

			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecDetectionDone = true;
				returnResult = true;
				result.queueHolder = true; // put the holder back in the queue for processing
				result.flushQueue = true; // tell the queue to be processed next
			}
			else if (pendingCount > maxSaveHolderSize || (timecode - firstTimecode) > waitForCodecTime)
			{
				codecDetectionDone = true;
				returnResult = true;
				result.queueHolder = true; // put the holder back in the queue for processing
				result.flushQueue = true; // tell the queue to be processed next
			}
			else
			{
				result.queueHolder = true;
				returnResult = true;
			}

			if (returnResult)
				return result;
		}

		// The break found on an earlier holder is carried out here, at this holder's timecode. All
		// per-chunk state is cleared so the next chunk takes fresh codec info, metadata and key
		// frame count.
		if (chunkEndPending)
		{
			endChunk(timecode);
			audioEndTimecode = -1;
			chunkStartTimecode = -1;
			chunkBaseTimecode = -1;
			chunkVideoStartTimecode = -1;
			chunkVideoEndTimecode = -1;
			chunkStarted = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoWritten = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoWritten = false;
			metaDataWritten = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}

		// The first holder placed after a chunk end fixes the base for the next chunk.
		if (chunkBaseTimecode == -1)
			chunkBaseTimecode = timecode;

		boolean chunkBreakCondition = false;

		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean isChunkKey = false;
			if (packetType == 9)
			{
				// Once the boundary key frame has been found, later video is parked for the next
				// chunk; another key frame arriving here also ends the current chunk.
				if (chunkStarted)
				{
					result.queueHolder = true;
					isChunkKey = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean forceChunkBreak = false;

					MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();

					if (holderVideoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null)
						{
							// A change in video codec info between key frames forces a break.
							if (!chunkVideoCodecInfo.equals(holderVideoCodecInfo))
								forceChunkBreak = true;
						}

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = holderVideoCodecInfo;
					}

					if (chunkBreakPending)
					{
						forceChunkBreak = true;
						chunkBreakPending = false;
					}

					keyFrameCount++;

					// The boundary is the next multiple of chunkDurationTarget after the first key
					// frame: at 23450 ms with a 10000 ms target, chunkVideoEndTimecode is 30000.
					if (chunkVideoStartTimecode < 0)
					{
						chunkVideoStartTimecode = timeCodeForChunking;
						chunkVideoEndTimecode = ((timeCodeForChunking / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					// A key frame opens the next chunk when a break is forced, when the key count
					// passes maxChunkKeyCount (the 51st key with the default), when time has gone
					// back before the chunk base, or when the boundary is reached. It is parked so
					// that it leads the next chunk after replay.
					if (forceChunkBreak || keyFrameCount > maxChunkKeyCount || timecode < chunkBaseTimecode || timeCodeForChunking >= chunkVideoEndTimecode)
					{
						chunkStartTimecode = timecode;
						chunkStarted = true;
						result.queueHolder = true;
					}
				}
			}
			else if (packetType == 8)
			{
				// Audio is not parked here, so audio before the boundary keeps filling the current
				// chunk; audioEndTimecode tracks where it ends, using the holder duration.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				audioEndTimecode = receivedTimecode;
			}

			if (chunkStarted)
			{
				// break when the queue is full, at the next key frame or once audio has reached the chunk start
				if (pendingCount > maxSaveHolderSize || isChunkKey || audioEndTimecode >= chunkStartTimecode)
				{
					chunkBreakCondition = true;

					if (packetType == 8)
						result.queueHolder = true;
				}
			}
		}
		else if (videoCodecId != -1)
		{
			// Video only: a key frame that meets the same conditions breaks the chunk at once, is
			// parked, and starts the next chunk on replay.
			if (holder.isKey())
			{
				boolean forceChunkBreak = false;

				MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (holderVideoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null)
					{
						if (!chunkVideoCodecInfo.equals(holderVideoCodecInfo))
							forceChunkBreak = true;
					}

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = holderVideoCodecInfo;
				}

				if (chunkBreakPending)
				{
					forceChunkBreak = true;
					chunkBreakPending = false;
				}

				keyFrameCount++;

				if (chunkVideoStartTimecode < 0)
				{
					chunkVideoStartTimecode = timeCodeForChunking;
					chunkVideoEndTimecode = ((timeCodeForChunking / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				if (forceChunkBreak || keyFrameCount > maxChunkKeyCount || timecode < chunkBaseTimecode || timeCodeForChunking >= chunkVideoEndTimecode)
				{
					chunkStartTimecode = timecode;
					chunkStarted = true;
					chunkBreakCondition = true;
					result.queueHolder = true;
				}
			}
		}
		else
		{
			// When the video codec id is unknown, the chunk is cut once the holder's end reaches
			// chunkDurationTarget past the base or falls before it, or once the queue grows too
			// long; that holder is still written to the current chunk.
			boolean forceChunkBreak = false;
			if (chunkBreakPending)
			{
				forceChunkBreak = true;
				chunkBreakPending = false;
			}
			if (forceChunkBreak || pendingCount > maxSaveHolderSize || (receivedTimecode < chunkBaseTimecode || (receivedTimecode - chunkBaseTimecode) >= chunkDurationTarget))
			{
				chunkBreakCondition = true;
			}
		}

		// A holder that is not parked is written now. The chunk is opened at chunkBaseTimecode if
		// needed, and metadata and codec info go to the writer once per chunk, before the packet.
		if (!result.queueHolder)
		{
			if (!chunkOpen)
			{
				beginChunk(chunkBaseTimecode);
				chunkOpen = true;
			}

			if (!metaDataWritten)
			{
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataWritten = true;
				}
			}

			if (holder.getType() == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}

			if (chunkAudioCodecInfo != null && !audioCodecInfoWritten)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoWritten = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoWritten)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoWritten = true;
			}

			// The writer decides per type whether packets are written; skipped holders still
			// affect chunk timing above.
			boolean writeHolder = true;
			switch (holder.getType())
			{
				case 8:
					writeHolder = chunkWriter.isPacketizeAudio();
					break;
				case 9:
					writeHolder = chunkWriter.isPacketizeVideo();
					break;
				case 18:
					writeHolder = chunkWriter.isPacketizeData();
					break;
			}

			if (writeHolder)
				writeHolder(holder);
		}

		// A break only marks the chunk for ending. endChunk runs on the next holder processed,
		// which is the first holder of the replayed queue when the queue is not empty.
		if (chunkBreakCondition)
		{
			if (!chunkOpen)
				System.out.println(Base64.insert("", 1336 / 192));

			if (chunkOpen)
			{
				// defer the end chunk
				chunkEndPending = true;
				chunkOpen = false;
			}
			result.flushQueue = true;
		}

		return result;
	}

	/**
	 * Opens a chunk with the stream-wide codec ids and clears the per-chunk counts that
	 * writeHolder uses to spot the first packet of each type.
	 */
	private final void beginChunk(long timecode)
	{
		this.chunkWriter.startChunk(this.chunkNumber, this.videoCodecId, this.audioCodecId, timecode);

		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	/**
	 * Closes the chunk at the timecode of the holder that triggered the deferred end.
	 */
	private final void endChunk(long timecode)
	{
		this.chunkWriter.endChunk(timecode);

		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	/**
	 * Writes a holder to the chunk. On the first H.264 video or first AAC audio of a chunk, it
	 * first writes a config packet rebuilt from the holder's codec info at the same timecode, so
	 * each chunk carries its own decoder config.
	 */
	private final void writeHolder(SanJosePacketHolder holder)
	{
		int amfType = holder.getType();
		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();
			// send down codec format packets
			if (amfType == 9 && videoPacketsInChunk == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (codecInfoVideo != null)
				{
					byte[] moovBytes = codecInfoVideo.getCodecConfig();
					if (moovBytes != null)
					{
						byte[] configBuf = new byte[moovBytes.length + 5];
						// FLV header for an AVC sequence header: 0x17 is key frame with codec 7,
						// then packet type 0, then three zero composition-time bytes left from the
						// new array.
						configBuf[0] = 0x17;
						configBuf[1] = 0x00;
						System.arraycopy(moovBytes, 0, configBuf, 5, moovBytes.length);

						AMFPacket codecConfig = new AMFPacket(9, 0, configBuf.length);
						codecConfig.setAbsTimecode(timecode);
						codecConfig.addData(configBuf, 0, configBuf.length);

						SanJosePacketHolder configHolder = new SanJosePacketHolder(codecConfig, 9, 7, false, timecode);
						chunkWriter.addToChunk(configHolder);
					}
				}
			}

			if (amfType == 8 && audioPacketsInChunk == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio codecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
				if (codecInfoAudio != null)
				{
					byte[] asc = codecInfoAudio.getCodecConfig();
					if (asc != null)
					{
						byte[] configBuf = new byte[asc.length + 2];
						// FLV header for an AAC sequence header: 0xAF marks AAC, and it is
						// followed by packet type 0.
						configBuf[0] = (byte) 0xAF;
						configBuf[1] = 0x00;
						System.arraycopy(asc, 0, configBuf, 2, asc.length);

						AMFPacket codecConfig = new AMFPacket(8, 0, configBuf.length);
						codecConfig.setAbsTimecode(timecode);
						codecConfig.addData(configBuf, 0, configBuf.length);

						SanJosePacketHolder configHolder = new SanJosePacketHolder(codecConfig, 8, 10, false, timecode);
						chunkWriter.addToChunk(configHolder);
					}
				}

			}

			chunkWriter.addToChunk(holder);
		}

		// The counts increase even without a writer; any type other than 8 or 9 counts as data.
		if (amfType == 9)
			videoPacketsInChunk++;
		else if (amfType == 8)
			audioPacketsInChunk++;
		else
			dataPacketsInChunk++;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Longest span of holder timecodes, in ms, for which holders are parked while waiting for both
	 * codec ids.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Chunk length in ms; it sets the grid that video key frames break on and the duration of
	 * chunks without video.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Chunk placement calls this writer without a null check, so it has to be set before the first
	 * holder is written.
	 */
	public void setChunkWriter(ISanJoseChunkWriter writer)
	{
		this.chunkWriter = writer;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Queue length beyond which codec detection ends and a chunk break is taken.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * Number of key frames per chunk beyond which the next key frame forces a break.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Reordering window in ms for incoming packets; 0 or less sends packets through unsorted.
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
	 * When true, video chunk boundaries use decode time plus composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
