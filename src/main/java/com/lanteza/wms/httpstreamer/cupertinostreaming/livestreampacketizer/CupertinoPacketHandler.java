/*
 * Turns live FLV-style packets (type 9 video, 8 audio, 18 data) into timed holders and cuts them
 * into chunks for an ICupertinoChunkWriter. The two-argument handlePacket can first reorder
 * packets through a LiveReceiverPacketSorter. The three-argument handlePacket then reads codec
 * config (H.264 AVCC, AAC config, MP3 headers), drops packets whose timecode goes backwards, works
 * out a 90 kHz PTS and bundles audio into groups before calling handleHolder. handleHolderInternal
 * buffers holders in pendingHolders until codec ids are known, then picks chunk breaks from key
 * frames or duration and writes holders between startChunk and endChunk calls. All of this state
 * lives in instance fields with no locking.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;

	/**
	 * Set by resetStream. The next video key frame (or, for audio only, the next accepted holder)
	 * seen in handleHolderInternal counts as a codec change, which forces a chunk break, and the
	 * flag is then cleared.
	 */
	private boolean pendingCodecReset = false;
	/**
	 * While true, video packets that are not key frames are dropped, and codec config packets that
	 * arrive meanwhile are parked in pendingKeyPacket.
	 */
	private boolean awaitingVideoKey = true;
	/**
	 * The last accepted timecode for each packet type, or -1 when none has been accepted yet; a
	 * packet with a smaller timecode is rejected.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Each flag makes the codec config log line appear only once per handler instance.
	 */
	private boolean videoConfigLogPending = true;
	private boolean audioConfigLogPending = true;

	/**
	 * The last decoded AAC config; its sample rate and sample count per frame drive the AAC PTS
	 * counter.
	 */
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	/**
	 * Despite its name, this counts audio samples, not milliseconds; it is converted to
	 * milliseconds or 90 kHz units by dividing by aacSampleRate.
	 */
	private long aacNextTimecode = -1;

	private int mp3SampleRate = -1;
	private long mp3NextTimecode = -1;

	/**
	 * Collects audio holders until audioGroupCount packets have gathered; the group is then passed
	 * on as one holder whose timecode and PTS are those of its first packet.
	 */
	private CupertinoPacketHolder audioGroup = null;

	/**
	 * -1 means not yet known; both ids are read from the published stream until the stream starts.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean streamStarted = false;
	/**
	 * The timecode of the first holder seen before the stream starts; the codec wait limit is
	 * measured from it.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to startChunk; it becomes 2 for MP3 and 3 for AAC when the writer gets no packetized
	 * video.
	 */
	private int packetizeMode = 1;
	/**
	 * Holders that could not be written yet; they are replayed through handleHolderInternal when a
	 * rebuild is requested.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of stream timecode to wait for both codec ids before starting with what is
	 * known.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk length in milliseconds; video key frames break on multiples of it, and audio-only
	 * chunks break once their span reaches it.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Holder count above which waiting for codecs or for audio to catch up stops and a break is
	 * forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A chunk is cut once more than this many key frames have been counted in it.
	 */
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;		//default to PTS for break
	/**
	 * A value of 0 or less turns off reordering; a larger value is the window handed to the packet
	 * sorter.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	private boolean debugMP3Timecodes = false;
	/**
	 * Reused scratch buffers for the 4-byte MPEG audio frame header read from each MP3 packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info for the chunk being built, each sent to the writer once per chunk; the Sent flags
	 * record that.
	 */
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSent = false;

	/**
	 * End time (timecode plus duration) of the latest audio holder in this chunk; the held key
	 * frame is released once audio reaches keyTimecode.
	 */
	private long lastAudioEnd = -1;
	private long keyTimecode = -1;
	/**
	 * True once a key frame has been chosen to start the next chunk; from then on video holders
	 * are held back instead of written.
	 */
	private boolean chunkKeyStarted = false;
	private long chunkStartTimecode = -1;
	private long firstKeyTimecode = -1;
	/**
	 * The next multiple of chunkDurationTarget above the first key timecode of the chunk; a key at
	 * or past it starts a new chunk.
	 */
	private long keyTimecodeLimit = -1;
	private long keyFrameCount = 0;
	private boolean chunkStarted = false;
	/**
	 * Set when a break is decided; the chunk is ended only when the next accepted holder arrives,
	 * using that holder's timecode.
	 */
	private boolean chunkEndPending = false;

	private ICupertinoChunkWriter chunkWriter = null;

	/**
	 * A codec config packet seen while waiting for a key frame; it is emitted just before that key
	 * frame so that the config comes first.
	 */
	private AMFPacket pendingKeyPacket = null;
	private boolean enabled = true;

	private String streamName = null;

	/**
	 * Counts of consecutive rejected backward timecodes; more than 10 triggers resetStream.
	 */
	private int videoOutOfOrderCount = 0;
	private int audioOutOfOrderCount = 0;

	private boolean warnVideoTimecode = true;
	private boolean warnAudioTimecode = true;

	private MediaCodecInfoAudio currentAudioInfo = null;
	private MediaCodecInfoVideo currentVideoInfo = null;

	/**
	 * Replaced on each reset, so packets held for sorting at that moment are discarded.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Clears timecode tracking and the sorter, but keeps codec ids, chunk state and
	 * pendingCodecReset.
	 */
	public void startStream(IMediaStream stream)
	{
		clearStreamState();
		WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 607 / 119) + getStreamKey(stream) + "");
	}

	/**
	 * Does the same as clearStreamState and also sets pendingCodecReset, so the next chunk
	 * decision starts a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		videoOutOfOrderCount = 0;
		audioOutOfOrderCount = 0;
		warnVideoTimecode = true;
		warnAudioTimecode = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingVideoKey = true;
		pendingCodecReset = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void clearStreamState()
	{
		videoOutOfOrderCount = 0;
		audioOutOfOrderCount = 0;
		warnVideoTimecode = true;
		warnAudioTimecode = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingVideoKey = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, instance name and stream name; used in logs and stored as
	 * streamName.
	 */
	private final String getStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Without sorting, each packet goes straight on. With sorting, it is stamped with its
		// wall-clock arrival time and only the packets the sorter releases for now and the window
		// are handled, in the order they are returned.
		if (packetSortTime <= 0)
			handlePacketSorted(stream, amfPacket);
		else
		{
			long timecode = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, timecode);
			List<AMFPacket> packets = packetSorter.getPackets(timecode, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket p : packets)
				{
					handlePacketSorted(stream, p);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		// Records streamName, which handleHolderInternal uses in its codec warnings.
		streamName = getStreamKey(stream);

		handlePacket(stream, amfPacket, false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean repack)
	{
		try
		{
			// Timecodes are in milliseconds; PTS values below are in 90 kHz units, so 1000 ms
			// becomes 90000.
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			int packetSize = amfPacket.getSize();

			// Empty packets are ignored, but the out-of-order check at the end still runs.
			if (packetSize > 0)
			{
				boolean isCodecConfig = false;
				boolean isKeyFrame = false;
				boolean sendVideoKey = true;

				// Codec ids are fixed the first time the stream reports them, and only until the
				// stream starts.
				if (!streamStarted)
				{
					if (videoCodecId == -1)
					{
						int vcodec = stream.getPublishVideoCodecId();
						if (vcodec != -1)
						{
							videoCodecId = vcodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 1225 / 214) + getStreamKey(stream) + FileChunk.copyValueOf(73 + 107, "") + FLVUtils.videoCodecToString(vcodec) + Base64.insert("", -29 - -25) + isValidVideoCodec(vcodec));
						}
					}

					if (audioCodecId == -1)
					{
						int acodec = stream.getPublishAudioCodecId();
						if (acodec != -1)
						{
							audioCodecId = acodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 22 + 48) + getStreamKey(stream) + FileChunk.copyValueOf(-54 - -41, "") + FLVUtils.audioCodecToString(acodec) + Base64.insert("", -27 - -6) + isValidAudioCodec(acodec));
						}
					}
				}

				int vcodec = -1;
				int acodec = -1;

				if (type == 9)
				{
					// The FLV video tag's first byte holds the codec id; 7 is AVC/H.264, the only
					// video codec isValidVideoCodec accepts.
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
					vcodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					if (isCodecConfig)
					{
						switch (vcodec)
						{
						case 7:
							// The AVC tag header is 5 bytes (codec byte, packet type, 3-byte
							// composition time), so the AVCC record starts at offset 5 and is
							// copied as the codec config.
							H264CodecConfigInfo h = packetSize > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
							if (h != null)
							{
								byte[] bytes = new byte[packetSize - 5];
								System.arraycopy(amfPacket.getData(), 5, bytes, 0, bytes.length);
								currentVideoInfo = new MediaCodecInfoVideo();
								currentVideoInfo.setCodecId(vcodec);
								currentVideoInfo.setVideoLevel(h.levelIDC);
								currentVideoInfo.setVideoProfile(h.profileIDC);
								currentVideoInfo.setVideoWidth(h.width);
								currentVideoInfo.setVideoHeight(h.height);
								currentVideoInfo.setDisplayWidth(h.displayWidth);
								currentVideoInfo.setDisplayHeight(h.displayHeight);
								currentVideoInfo.setFrameRate(h.frameRate);
								currentVideoInfo.setCodecConfig(bytes);

								if (videoConfigLogPending)
								{
									String codecInfo = FileChunk.copyValueOf(48 + 21, "") + h.profileIDC + "" + h.levelIDC;

									// Baseline profile (66) at level 3.0 or lower gets one log
									// message and anything else gets the other.
									if (h.profileIDC == 66 && h.levelIDC <= 30)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 76 + 88) + getStreamKey(stream) + Base64.insert("", 17 * 21) + codecInfo + FileChunk.copyValueOf(51 * 17, "") + h.toString());
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 57 * 7) + getStreamKey(stream) + Base64.insert("", 1635 / 253) + codecInfo + FileChunk.copyValueOf(45 * 43, "") + h.toString());
									}
									videoConfigLogPending = false;
								}
							}
							break;
						}
					}

					// Until a key frame is seen, sendVideoKey is false, so the packet is not
					// forwarded; a config packet is kept so it can precede the first key.
					if (awaitingVideoKey)
					{
						if (isKeyFrame)
							awaitingVideoKey = false;
						else
						{
							sendVideoKey = false;

							if (isCodecConfig)
								pendingKeyPacket = amfPacket;
						}
					}

				}
				else if (type == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					acodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

					// Sound format 10 is AAC. Its tag header is 2 bytes, so at least 4 bytes are
					// needed for a 2-byte AudioSpecificConfig.
					if (isCodecConfig && acodec == 10)
					{
						aacFrame = packetSize >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] bytes = new byte[packetSize - 2];
							System.arraycopy(amfPacket.getData(), 2, bytes, 0, bytes.length);
							currentAudioInfo = new MediaCodecInfoAudio();
							currentAudioInfo.setCodecId(acodec);
							currentAudioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							currentAudioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							currentAudioInfo.setAudioChannels(aacFrame.getChannels());
							currentAudioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							currentAudioInfo.setCodecConfig(bytes);

							if (audioConfigLogPending)
							{
								String codecInfo = Base64.insert("", 4 + 8) + aacFrame.getProfileObjectType();

								if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 126 - 86) + getStreamKey(stream) + Base64.insert("", 330 / 49) + codecInfo + Base64.insert("", 1033 / 216) + aacFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 964 / 147) + getStreamKey(stream) + Base64.insert("", 2 + 103) + codecInfo + FileChunk.copyValueOf(33 * 21, "") + aacFrame.toString());
								audioConfigLogPending = false;
							}
						}
					}

					// MP3 info is built once, from the first MP3 packet with a header that syncs,
					// and only while no audio info exists yet.
					if (acodec == 2 && currentAudioInfo == null)
					{
						if (packetSize >= 5)	// tag header must be at least one byte plus the 4 byte MPEG audio frame header
						{
							byte[] headerBytes = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, headerBytes, 0, 4);
							// A nonzero result means the 4 bytes form a valid MPEG audio frame
							// header.
							int result = MP3BufferedDecoder.syncHeader((byte) 0x00, headerBytes, headerData);
							if (result != 0)
							{
								MP3BufferedDecoder.decodeHeader(result, 0, headerData);

								int channels = 2;
								// Mode 3 is single channel; the other modes give two channels.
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
								}

								currentAudioInfo = new MediaCodecInfoAudio();
								currentAudioInfo.setCodecId(2);
								currentAudioInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								currentAudioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								currentAudioInfo.setAudioChannels(channels);
								currentAudioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

								if (audioConfigLogPending)
								{
									String codecInfo = currentAudioInfo.toCodecsStr();
									// A codec that maps to any audio object type other than 34 is
									// logged as a warning.
									if (currentAudioInfo.getAudioObjectType() != 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 9 * 59) + getStreamKey(stream) + Base64.insert("", 552 / 88) + codecInfo + FileChunk.copyValueOf(43 * 21, ""));
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(51 - 43, "") + getStreamKey(stream) + FileChunk.copyValueOf(73 - 28, "") + codecInfo + Base64.insert("", -16 + 82));
									audioConfigLogPending = false;
								}
							}
						}
					}

				}
				else if (type == 18)
				{

				}
				else
				{
					// Packet types other than 8, 9 and 18 are never forwarded.
					sendVideoKey = false;
				}

				if (sendVideoKey)
				{
					if (type == 9)
					{
						// A video timecode older than the last accepted one is dropped and
						// counted; the counter goes back to zero on the next accepted packet.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (warnAudioTimecode)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.insert("", 38 + 22) + getStreamKey(stream) + Base64.insert("", 59 * 63) + timecode + "" + lastVideoTimecode);
								warnAudioTimecode = false;
							}
							audioOutOfOrderCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							audioOutOfOrderCount = 0;

							if (sendVideoKey)
							{
								if (pendingKeyPacket != null)
								{
									// The parked config packet takes the key frame's timecode and
									// PTS so that it sorts with the key.
									CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingKeyPacket, 9, vcodec, true, timecode, timecode * 90);
									pendingKeyPacket = null;
									handleHolder(holder);
								}

								CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 9, vcodec, isCodecConfig, timecode, timecode * 90);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(currentVideoInfo);
								handleHolder(holder);
							}
						}
					}
					else if (type == 8)
					{
						// Backward audio timecodes are dropped and counted the same way.
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (warnVideoTimecode)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.insert("", -61 - 39) + getStreamKey(stream) + FileChunk.copyValueOf(103 + 63, "") + timecode + "" + lastAudioTimecode);
								warnVideoTimecode = false;
							}
							videoOutOfOrderCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							videoOutOfOrderCount = 0;

							// Default PTS is the timecode in 90 kHz units, which sample counting
							// may refine below.
							long pts = timecode * 90;

							if (packetSize >= 5 && acodec == 2)
							{
								// MP3: derive the PTS from the running sample count while it stays within 1ms of the packet timecode
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];	// tag header must be at least one byte plus the 4 byte MPEG audio frame header
									mp3HeaderData = new MP3HeaderData();
								}

								System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
								int result = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3HeaderBytes, mp3HeaderData);
								if (result != 0)
								{
									MP3BufferedDecoder.decodeHeader(result, 0, mp3HeaderData);
									int spf = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sr = MP3BufferedDecoder.frequency(mp3HeaderData);
									// Example at 44100 Hz with 1152 samples per frame: a first
									// packet at 1000 ms sets the counter to 44100. A packet at
									// 1026 ms moves it to 45252, which gives 1026 ms (delta 0), so
									// its PTS is round(45252*90000/44100) = 92351 rather than
									// 92340.
									if (mp3SampleRate != -1 && mp3SampleRate == sr)
									{
										mp3NextTimecode = mp3NextTimecode + spf;
										long mp3TC = Math.round(mp3NextTimecode * 1000.0 / mp3SampleRate);
										int delta = (int) Math.abs(mp3TC - timecode);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.copyValueOf(21 + 3, "") + delta + FileChunk.copyValueOf(59 + 104, "") + mp3TC + "" + timecode + "" + mp3SampleRate);
										if (delta <= 1)
										{
											pts = Math.round((mp3NextTimecode * 90000) / (double) mp3SampleRate);
										}
										else
										{
											// Drift of more than 1 ms resyncs the counter to this
											// packet's timecode; this packet keeps timecode*90 as
											// its PTS.
											mp3NextTimecode = Math.round((timecode * mp3SampleRate) / (double) 1000);
											if (debugMP3Timecodes)
												System.out.println(FileChunk.copyValueOf(9 + 99, "") + mp3NextTimecode);
										}
									}
									else
									{
										// A first MP3 packet or a change in sample rate restarts
										// counting at this packet's timecode.
										mp3SampleRate = sr;
										mp3NextTimecode = Math.round((timecode * mp3SampleRate) / (double) 1000);
									}
								}

							}
							else if (!isCodecConfig && acodec == 10 && aacFrame != null)
							{
								// AAC: derive the PTS from the running sample count while it stays within 1ms of the packet timecode
								if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
								{
									// Same scheme as MP3, stepping by the config's samples per
									// frame, for example 1024 at 48000 Hz, which is about 21.33 ms
									// per frame.
									aacNextTimecode = aacNextTimecode + aacFrame.getSampleCount();
									long aacTC = Math.round(aacNextTimecode * 1000.0 / aacSampleRate);
									int delta = (int) Math.abs(aacTC - timecode);
									if (debugAACTimecodes)
										System.out.println(Base64.insert("", 3 * 45) + delta + FileChunk.copyValueOf(13 * 11, "") + aacTC + "" + timecode + "" + aacSampleRate);
									if (delta <= 1)
									{
										pts = Math.round((aacNextTimecode * 90000) / (double) aacSampleRate);
									}
									else
									{
										aacNextTimecode = Math.round((timecode * aacSampleRate) / (double) 1000);
										if (debugAACTimecodes)
											System.out.println(FileChunk.copyValueOf(41 - 33, "") + aacNextTimecode);
									}
								}
								else
								{
									aacSampleRate = aacFrame.getSampleRate();
									aacNextTimecode = Math.round((timecode * aacSampleRate) / (double) 1000);
								}

							}

							if (sendVideoKey)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 8, acodec, isCodecConfig, timecode, pts);
								holder.setCodecInfo(currentAudioInfo);
								if (audioGroup == null)
								{
									// A new group has no packet of its own; it takes its codec
									// info, timecode and PTS from the first audio packet.
									audioGroup = new CupertinoPacketHolder(null, 8, acodec, false, timecode, pts);
									audioGroup.setCodecInfo(currentAudioInfo);
								}
								audioGroup.addHolder(holder);
								// With the default of 3, every third accepted audio packet sends
								// the group on; a partial group waits for more audio.
								if (audioGroup.getPacketCount() >= audioGroupCount)
								{
									handleHolder(audioGroup);
									audioGroup = null;
								}
							}
						}
					}
					else if (type == 18)
					{
						// Backward data timecodes are dropped silently and are not counted toward
						// a reset.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;

							if (sendVideoKey)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 18, -1, isCodecConfig, timecode, timecode * 90);
								holder.setKey(isKeyFrame);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so one bad packet does not stop the stream; the
			// out-of-order check still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf(-8 - -42, "") + e.toString());
			e.printStackTrace();
		}

		// Because each accepted packet zeroes its counter, a reset needs 11 backward packets of
		// one kind in a row. After the reset the last timecodes are -1, so the next packets are
		// accepted.
		if (videoOutOfOrderCount > 10 || audioOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.insert("", 14 - 15) + getStreamKey(stream) + FileChunk.copyValueOf(292 / 63, "") + videoOutOfOrderCount + "" + audioOutOfOrderCount + Base64.insert("", -16 - -59));
			videoOutOfOrderCount = 0;
			audioOutOfOrderCount = 0;
			resetStream(stream);
		}
	}

	//
	// chunking logic
	//	
	public void handleHolder(CupertinoPacketHolder holder)
	{
		// A holder marked storeHolder is added to pendingHolders before any rebuild, so it is
		// replayed with the rest. Replay passes pendingSize 0, so the size limit cannot force
		// another break, and only holders that ask to be stored again are kept.
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.storeHolder)
				pendingHolders.add(holder);
			if (result.rebuildPending)
			{
				List<CupertinoPacketHolder> saveHolders = new ArrayList<CupertinoPacketHolder>();

				for (CupertinoPacketHolder pendingHolder : pendingHolders)
				{
					HandlerHolderResult pendingHolderResult = handleHolderInternal(pendingHolder, true, 0);
					if (pendingHolderResult.storeHolder)
						saveHolders.add(pendingHolder);
				}

				pendingHolders.clear();
				pendingHolders = saveHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 1041 / 208) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isValidVideoCodec(int vcodec)
	{
		return (vcodec == 7);
	}

	public boolean isValidAudioCodec(int acodec)
	{
		return (acodec == 10 || acodec == 2);
	}

	/**
	 * storeHolder means the holder was not written and must be kept for replay; rebuildPending
	 * asks handleHolder to replay the pending list now.
	 */
	class HandlerHolderResult
	{
		boolean storeHolder = false;
		boolean rebuildPending = false;
	}

	/**
	 * Returns what the caller should do with the holder; it writes to the chunk writer itself and
	 * changes the chunk state fields.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean repack, int pendingSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		long timecodePlusOffset = holder.getTimecode();

		//
		// when breaking on PTS, the video composition offset is added to the break timecode
		//

		int holderType = holder.getType();

		long videoOffset = 0;
		// The composition offset is read only from real video packets; audio groups have a null
		// packet.
		if (holderType == 9 && holder.getPacket() != null)
			videoOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			timecodePlusOffset = timecodePlusOffset + videoOffset;

		// The end time is used for audio catch-up and for audio-only duration breaks.
		long timecodePlusDuration = timecode + holder.getDuration();

		int codec = holder.getCodec();

		// wait for codec ids before starting the stream

		if (!streamStarted)
		{
			// Example: the first holder arrives at 5000 ms with a 9000 ms wait; a holder at 14001
			// ms with a codec id still missing forces the start. Every holder before and including
			// that one is stored and then replayed.
			if (firstTimecode == -1)
				firstTimecode = timecode;

			if (videoCodecId != -1 && audioCodecId != -1)
			{
				streamStarted = true;
				result.storeHolder = true;
				result.rebuildPending = true;
			}
			else if (pendingSize <= maxSaveHolderSize && timecode - firstTimecode <= waitForCodecTime)
			{
				result.storeHolder = true;
			}
			else
			{
				streamStarted = true;	// take what we can get, and rebuild pending buffers	
				result.storeHolder = true;
				result.rebuildPending = true;
			}

			if (streamStarted)
			{
				if (videoCodecId != -1 && videoCodecId != 7)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.copyValueOf(52 + 100, ""), FileChunk.copyValueOf(-16 - -11, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
				}

				if (videoCodecId == 7 && audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.insert("", 37 - 18), Base64.insert("", 45 - -55), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId) + FileChunk.copyValueOf(-9 - 1, "") + FLVUtils.audioCodecToString(audioCodecId)));
				}

				if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.copyValueOf(27 * 17, ""), FileChunk.copyValueOf(25 * 5, ""), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));
				}

				// streams without packetized video get an audio-only packetize mode

				if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					packetizeMode = 2;
					return result;
				}
				if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					packetizeMode = 3;
					return result;
				}
			}

			return result;
		}

		// Holders with unsupported codecs are neither written nor stored; in mode 2 all video is
		// discarded.
		if (holderType == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(codec) || packetizeMode == 2)
				return result;
		}

		//
		// finish a pending chunk before beginning to save more holders
		//
		if (chunkEndPending)
		{
			// Ends the previous chunk at the timecode of the holder that follows the break, then
			// clears per-chunk state so the next key starts a fresh count.
			finishChunk(timecode);

			lastAudioEnd = -1;
			keyTimecode = -1;
			chunkStartTimecode = -1;
			firstKeyTimecode = -1;
			keyTimecodeLimit = -1;
			chunkKeyStarted = false;

			chunkAudioInfo = null;
			audioInfoSent = false;
			chunkVideoInfo = null;
			videoInfoSent = false;
			keyFrameCount = 0;

			chunkEndPending = false;
		}

		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		boolean breakChunk = false;

		// With both audio and video, a qualifying key frame and all later video are held back
		// until audio reaches the key's timecode, another key arrives or the pending list grows
		// too large; held holders are replayed into the new chunk.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean breakOnHolderKey = false;

			if (holderType == 9)
			{
				if (chunkKeyStarted)
				{
					result.storeHolder = true;
					if (holder.isKey())
						breakOnHolderKey = true;
				}
				else if (holder.isKey())
				{
					boolean videoInfoChange = false;

					MediaCodecInfoVideo info = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (info != null)
					{
						if (chunkVideoInfo != null && !chunkVideoInfo.equals(info))
							videoInfoChange = true;

						if (chunkVideoInfo == null)
							chunkVideoInfo = info;
					}

					if (pendingCodecReset)
					{
						videoInfoChange = true;
						pendingCodecReset = false;
					}

					keyFrameCount++;

					if (firstKeyTimecode < 0)
					{
						firstKeyTimecode = timecodePlusOffset;
						// Example: a first key at 23400 ms with a 10000 ms target gives a limit of
						// 30000, so breaks fall on the 10-second grid of the timeline, not 10
						// seconds after the chunk start.
						keyTimecodeLimit = ((long) (firstKeyTimecode / chunkDurationTarget) + 1) * (long) chunkDurationTarget;
					}

					// A timecode earlier than the chunk start covers a timeline that jumps
					// backwards.
					if (videoInfoChange || keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || timecodePlusOffset >= keyTimecodeLimit)
					{
						keyTimecode = timecode;
						chunkKeyStarted = true;
						result.storeHolder = true;
					}
				}
			}
			else if (holderType == 8)
			{
				if (chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				lastAudioEnd = timecodePlusDuration;
			}

			if (chunkKeyStarted)
			{
				// pending key
				if ((pendingSize > maxSaveHolderSize) || (breakOnHolderKey || lastAudioEnd >= keyTimecode))
				{
					breakChunk = true;
					// The audio holder that completes the catch-up is held too, so it goes into
					// the new chunk.
					if (holderType == 8)
						result.storeHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (holder.isKey())
			{
				boolean videoInfoChange = false;

				MediaCodecInfoVideo info = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (info != null)
				{
					if (chunkVideoInfo != null && !chunkVideoInfo.equals(info))
						videoInfoChange = true;

					if (chunkVideoInfo == null)
						chunkVideoInfo = info;
				}

				if (pendingCodecReset)
				{
					videoInfoChange = true;
					pendingCodecReset = false;
				}

				keyFrameCount++;

				if (firstKeyTimecode < 0)
				{
					firstKeyTimecode = timecodePlusOffset;
					keyTimecodeLimit = ((long) (firstKeyTimecode / chunkDurationTarget) + 1) * (long) chunkDurationTarget;
				}

				if (videoInfoChange || keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || timecodePlusOffset >= keyTimecodeLimit)
				{
					keyTimecode = timecode;
					chunkKeyStarted = true;

					breakChunk = true;
					result.storeHolder = true;
				}
			}

		}
		else
		{
			boolean breakOnCodecReset = false;

			if (pendingCodecReset)
			{
				breakOnCodecReset = true;
				pendingCodecReset = false;
			}
			// Example: a chunk starting at 0 with a 10000 ms target; a holder at 9900 ms lasting
			// 100 ms reaches 10000 and breaks. Unlike video breaks, this holder is still written
			// to the current chunk.
			if (breakOnCodecReset || pendingSize > maxSaveHolderSize || timecodePlusDuration < chunkStartTimecode || timecodePlusDuration - chunkStartTimecode >= chunkDurationTarget)
			{
				breakChunk = true;
			}
		}

		if (!result.storeHolder)
		{
			// Chunks are opened lazily by the first holder that is written, starting at
			// chunkStartTimecode.
			if (!chunkStarted)
			{
				beginChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			if (holder.getType() == 8 && chunkAudioInfo == null)
			{
				chunkAudioInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}

			// Codec info is sent once per chunk and before any packets, as soon as it is known.
			if (chunkAudioInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoSent = true;
			}

			if (chunkVideoInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}

			boolean packetOutput = true;

			switch (holder.getType())
			{
			case 8:
				packetOutput = chunkWriter.isPacketizeAudio();
				break;
			case 9:
				packetOutput = chunkWriter.isPacketizeVideo();
				break;
			case 18:
				packetOutput = chunkWriter.isPacketizeData();
				break;
			}

			// A holder the writer does not packetize is dropped, not stored.
			if (packetOutput)
				writeToChunk(holder);
		}

		if (breakChunk)
		{
			// If no chunk was open, nothing needs ending, but stored holders are still replayed.
			if (chunkStarted)
			{
				chunkEndPending = true;	// the chunk is ended when the next accepted holder arrives
				chunkStarted = false;
			}

			result.rebuildPending = true;
		}

		return result;
	}

	//
	// stubs for writing out chunks and adding holders
	//		
	private final void beginChunk(long timecode)
	{
		// Mode and codec ids are read when the chunk starts, so later changes apply only to later
		// chunks.
		chunkWriter.startChunk(packetizeMode, videoCodecId, audioCodecId, timecode);
	}

	private final void finishChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void writeToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	//
	// configuration options
	//	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * A group is sent on as soon as its packet count reaches this value.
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

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDuration)
	{
		this.chunkDurationTarget = chunkDuration;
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
	 * Must be set before the stream starts, since the start checks and all chunk writes call it
	 * directly.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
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

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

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

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * The window is compared against System.currentTimeMillis arrival stamps.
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
	 * When true, a video key's composition offset is added before it is checked against the chunk
	 * boundary.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
