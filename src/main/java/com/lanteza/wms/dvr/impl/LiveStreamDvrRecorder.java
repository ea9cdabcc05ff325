/*
 * Records a live stream into DVR chunks. Incoming packets go through a DvrPacketHandler that is
 * configured from application properties and given this recorder as its chunk writer. The writer
 * callbacks build each chunk: startChunk creates pending audio, video and data holders, addToChunk
 * fills them, and endChunk works out each track's duration, replaces durations whose timing looks
 * inconsistent with an estimate, stores the chunk through the DVR manager while recording, and
 * clears the pending state. DVR manager access and the end-of-chunk hand-off run under the
 * inherited lock. Packet and metadata entry points do nothing unless the license holder reports
 * valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> clazz = LiveStreamDvrRecorder.class;
    /**
     * Static switch for the extra info logging in sendOnMetadata and startChunk.
     */
    private static boolean debugEnabled = false;

    /**
     * Caps how many successful chunk stores endChunk logs; 0 removes the cap.
     */
    private int logLimit = 10;
    /**
     * These timing and size settings are not used here directly; applyConfig passes them unchanged
     * to the packet handler.
     */
    private int chunkMinDuration = 1500;
    private int chunkTargetDuration = 2000;
    private int audioGroupCount = 3;
    private int waitForCodecTime = 8000;
    private int maxSaveHolderSize = 500;
    /**
     * In endChunk, a track duration larger than this causes the duration to be recomputed by
     * computeDuration.
     */
    private int maxPacketGap = 60000;
    /**
     * Largest allowed gap between the video and audio end timecodes in endChunk before a track's
     * duration is recomputed.
     */
    private int syncToleranceMs = 500;
    private boolean debugRawPackets = false;
    private boolean debugTossedHolders = false;
    private int debugRawPacketLimit = 200;

    /**
     * Zero by default; init logs it only when a property sets it above zero.
     */
    private int packetSortTime = 0;

    /**
     * Replaced with a new instance in internalResetStream, so its buffered state never outlives a
     * reset.
     */
    private DvrPacketHandler packetHandler = new DvrPacketHandler();

    private int logCount = 0;
   
    /**
     * The handler writes chunks back through this object's IDvrPacketWriter methods.
     */
    private IDvrPacketWriter chunkWriter = this;
    		
    /**
     * The three pending holders are created by startChunk, filled by addToChunk and set back to
     * null by endChunk, so each holder spans exactly one chunk.
     */
    protected DvrPacketHolder pendingVideoPackets = null;
    protected DvrPacketHolder pendingAudioPackets = null;
    protected DvrPacketHolder pendingDataPackets = null;
    /**
     * Cleared after the first endChunk, so codec details are logged once per recorder.
     */
    private boolean logCodecsPending = true;
    private LicenseHolder licenseHolder = new LicenseHolder();

    private boolean chunkBreakOnPts = true;

    public LiveStreamDvrRecorder() throws LicensingException
    {
    	super();
    }
    
    /**
     * The base init must run first because the property reads below come from getProperties on the
     * initialised base.
     */
    @Override
    public void init(String recordingStreamName, String recordingFileDir, IApplicationInstance appInstance, DvrRecorderItem item)
    {
    	super.init(recordingStreamName, recordingFileDir, appInstance, item);
        WMSProperties props = this.getProperties();
		// Each read passes the field's current value as the default, so the initialisers above
		// hold when a key is absent.
		logLimit = props.getPropertyInt(FileChunk.copyValueOf(574 / 122, ""), logLimit);
		packetSortTime = props.getPropertyInt(Base64.insert("", 273 / 45), packetSortTime);		
		chunkMinDuration = props.getPropertyInt(FileChunk.copyValueOf(-36 - 27, ""), chunkMinDuration);
		chunkTargetDuration = props.getPropertyInt(FileChunk.copyValueOf(7 * 63, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(FileChunk.copyValueOf(-53 - -60, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.insert("", -31 - -8), maxSaveHolderSize);
		maxPacketGap = props.getPropertyInt(FileChunk.copyValueOf(428 / 117, ""), maxPacketGap);
		syncToleranceMs = props.getPropertyInt(Base64.insert("", -14 - -33), syncToleranceMs);
		canRecordAudio = props.getPropertyBoolean(Base64.insert("", 172 / 35), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(FileChunk.copyValueOf(25 * 19, ""), canRecordVideo);
		canRecordData = props.getPropertyBoolean(FileChunk.copyValueOf(49 * 9, ""), canRecordData);
		// Disabling both audio and video only logs an error; initialisation still continues.
		if (!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(clazz).error(String.format(FileChunk.copyValueOf(47 * 63, ""), this.getContextStr()));
		debugRawPackets = props.getPropertyBoolean(Base64.insert("", -26 - -14), debugRawPackets);
		debugRawPacketLimit = props.getPropertyInt(Base64.insert("", 10 - -55), debugRawPacketLimit);
		debugTossedHolders = props.getPropertyBoolean(Base64.insert("", -36 - 34), debugTossedHolders);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.insert("", 15 + 25), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.insert("", 61 - 51), chunkBreakOnPts);
		audioGroupCount = props.getPropertyInt(Base64.insert("", 3 * 21), audioGroupCount);
		
		// Must follow every property read so the handler receives the overridden values instead of
		// the defaults.
		applyConfig();
		
        WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
		if(packetSortTime>0)
			logger.info(Base64.insert("", -12 - 8)+this.getContextStr()+FileChunk.copyValueOf(28 + 63, "")+packetSortTime+FileChunk.copyValueOf(21 - 1, ""));
		logger.info(FileChunk.copyValueOf(55 * 51, "")+this.getContextStr()+FileChunk.copyValueOf(13 * 61, "")+chunkTargetDuration+FileChunk.copyValueOf(47 + 48, ""));
		logger.info(FileChunk.copyValueOf(3 * 15, "")+this.getContextStr()+Base64.insert("", 96 - 23)+waitForCodecTime+Base64.insert("", 500 / 142));
		logger.info(FileChunk.copyValueOf(494 / 78, "")+this.getContextStr()+Base64.insert("", -36 - -30)+canRecordAudio());
		logger.info(FileChunk.copyValueOf(917 / 156, "")+this.getContextStr()+Base64.insert("", 629 / 157)+canRecordVideo());

    }

    /**
     * Pushes every setting into the current packet handler; shared by init and internalResetStream
     * so a replacement handler is configured the same way.
     */
    private final void applyConfig()
    {
        packetHandler.setChunkWriter(chunkWriter);
        packetHandler.setAudioGroupCount(audioGroupCount);
        packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkMinDuration);
        packetHandler.setChunkTargetDuration(chunkTargetDuration);
        packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		// The capability flags come from the getters, which reflect any property overrides applied
		// in init.
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
    }

    /**
     * Starts the handler on the given stream, then starts the base recorder with the base class's
     * own stream field rather than the argument.
     */
    public void internalStartStream(IMediaStream stream)
    {
        WMSLoggerFactory.getLogger(clazz).info(Base64.insert("", 647 / 148)+stream.getContextStr()+"");
        packetHandler.startStream(stream);
        startStream(super.stream);
    }

    public void internalResetStream(IMediaStream stream)
    {
        WMSLoggerFactory.getLogger(clazz).info(Base64.insert("", 60 - 51)+stream.getContextStr()+"");
        // A fresh handler drops any partly built chunk; applyConfig must follow, or the new
        // handler runs with its own defaults.
        packetHandler = new DvrPacketHandler();
        applyConfig();
        resetStream();
    }

    public void resetStream()
    {
        // Taken because endChunk and sendOnMetadata also use dvrManager under this lock.
        synchronized(lock)
        {
        	if (dvrManager != null)
        		this.dvrManager.resetStream();
        }
    }

   public void internalHandlePacket(IMediaStream msi,AMFPacket amfPacket)
   {
	    // Packets are dropped silently without a valid license and, in that case, do not count as
	    // activity.
	    if (licenseHolder == null || !licenseHolder.isValid())
	        return;
	    // Activity is recorded before the packet is handed over, whatever the handler then does
	    // with it.
	    touch(System.currentTimeMillis());
	    packetHandler.handlePacket(msi, amfPacket);
    }

	public void sendOnMetadata(long timecode, AMFPacket metadataPacket)
    {
	    if (licenseHolder == null || !licenseHolder.isValid())
	        return;
		touch(System.currentTimeMillis());
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(clazz).info(Base64.insert("", 52 + 74) + timecode + Base64.insert("", 670 / 132) + metadataPacket);
		}
		// The null check comes after touch, so a null metadata packet still counts as activity.
		if(metadataPacket == null) 
			return;
		synchronized(lock)
		{
			if (this.dvrManager != null)
			{
				// Recording can begin on the first metadata when it is not already running and
				// start-on-startup is configured.
				if(!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				this.dvrManager.storeOnMetadata(timecode, metadataPacket);
			}
		}
    }

	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long timecode)
	{
		// Wall-clock time stored on each new holder, separate from the stream timecode.
		long realTimecode = System.currentTimeMillis();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(clazz).info(FileChunk.copyValueOf(1426 / 222, "") + timecode + Base64.insert("", 47 * 45) + this.recordingStreamName + FileChunk.copyValueOf(-26 - 5, "") + chunkIndex + FileChunk.copyValueOf(5 * 41, "") + videoCodec + Base64.insert("", -40 - -53) + audioCodec);
		// Only holders that are still null are created, so a holder endChunk has not yet cleared
		// keeps its packets and codec.
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setRealTimecode(realTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setRealTimecode(realTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}
		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setRealTimecode(realTimecode);
			pendingDataPackets.setType(18);
			// Only the data holder takes the chunk timecode here; audio and video take their start
			// from the first nonzero pts in addToChunk.
			pendingDataPackets.setPacketTimecode(timecode);
		}
	}
	
	/**
	 * Logs the codecs of the first chunk and warns about unexpected values. A value of -1 stands
	 * for a track with no holder or no codec set.
	 */
	private final void logCodecs(DvrPacketHolder pendingAudioPackets, DvrPacketHolder pendingVideoPackets)
	{
		int audioCodec = -1;
		MediaCodecInfoAudio audioCodecInfo = null;
		int videoCodec = -1;
		MediaCodecInfoVideo videoCodecInfo = null;
		if (pendingAudioPackets != null)
		{
			audioCodec = pendingAudioPackets.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio)pendingAudioPackets.getCodecInfo();
		}
		if (pendingVideoPackets != null)
		{
			videoCodec = pendingVideoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(clazz);

		String logPrefix = FileChunk.copyValueOf(-42 - -17, "") + this.getContextStr() + "";
		String videoCodecName = null;
		String audioCodecName = null;

		String videoCodecInfoStr = videoCodecInfo==null?"":Base64.insert("", 79 + 16)+videoCodecInfo.toString();
		String audioCodecInfoStr = audioCodecInfo==null?"":FileChunk.copyValueOf(13 * 13, "")+audioCodecInfo.toString();
		String videoLogPrefix, audioLogPrefix;
		if (videoCodec == -1)
		{
			videoLogPrefix = logPrefix + Base64.insert("", 39 * 39);
			videoCodecInfoStr = "";
		}
		else
		{
			// A profile-and-level name is built only for video codec 7 when its codec info is
			// known; otherwise the raw codec number is logged.
			if (videoCodec == 7 && videoCodecInfo !=null)
			{
				videoCodecName = FileChunk.copyValueOf(696 / 119, "")+ videoCodecInfo.getVideoProfile() + ""+videoCodecInfo.getVideoLevel();
			}
			videoLogPrefix = logPrefix + "" + (videoCodecName==null?(FileChunk.copyValueOf(58 - -53, "") + videoCodec):videoCodecName) + "";
		}
		if (audioCodec == -1)
		{
			audioLogPrefix = logPrefix + FileChunk.copyValueOf(51 * 45, "");
			audioCodecInfoStr = "";
		}
		else
		{
			if (audioCodecInfo != null)
			{
				// For audio codecs 10 and 2 the name includes the audio object type; other codecs
				// are logged by number.
				if (audioCodec == 10)
				{
					audioCodecName = Base64.insert("", 906 / 218) + audioCodecInfo.getAudioObjectType();
				} 
				else if (audioCodec == 2)
				{
					audioCodecName = Base64.insert("", 30 - -28) + audioCodecInfo.getAudioObjectType();
				}
			}
			audioLogPrefix = logPrefix + "" + (audioCodecName==null?(FileChunk.copyValueOf(-2 - -32, "") + audioCodec):audioCodecName) + "";
		}
		if (videoCodec == 7)
			logger.info(videoLogPrefix + Base64.insert("", 5 * 11) + videoCodecInfoStr);
		else
			logger.info(videoLogPrefix);

		if (audioCodec == 10)
			logger.info(audioLogPrefix + FileChunk.copyValueOf(29 * 37, "") + audioCodecInfoStr);
		else if (audioCodec == 2)
			logger.info(audioLogPrefix + Base64.insert("", 51 - 30) + audioCodecInfoStr);
		else
			logger.info(audioLogPrefix);

		// Warns when audio codec 10 has more than two channels or a sample rate above 48000.
		if (audioCodec == 10 && audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
			logger.warn(audioLogPrefix + Base64.insert("", 21 * 47) + audioCodecInfoStr);
		// Warns when video codec 7 has a profile other than 66 or a level above 30.
		if (videoCodec == 7 && videoCodecInfo != null && (videoCodecInfo.getVideoProfile() != 66 || videoCodecInfo.getVideoLevel() > 30))
			logger.warn(videoLogPrefix + Base64.insert("", 110 + 58) + videoCodecInfoStr);
		if (videoCodec != -1 && videoCodec != 7)
			logger.warn(videoLogPrefix + Base64.insert("", 53 * 15) + videoCodecInfoStr);

		if (audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
			logger.warn(audioLogPrefix + Base64.insert("", 40 - -23) + audioCodecInfoStr);
		
		// The else means at most one missing-track warning is logged, and the missing audio
		// warning takes precedence.
		if (audioCodec == -1)
			logger.warn(audioLogPrefix + Base64.insert("", 61 * 55));
		else if (videoCodec == -1)
			logger.warn(videoLogPrefix + Base64.insert("", 675 / 182));
	}
	
	/**
	 * Closes the current chunk: validates durations, stores the holders when recording, and always
	 * clears the pending holders.
	 */
	public void endChunk(long audioTimecode, long videoTimecode)
	{
		if (logCodecsPending)
		{
			logCodecs(pendingAudioPackets, pendingVideoPackets);
			logCodecsPending = false;
		}
		synchronized(lock)
		{
			DvrPacketHolder audioHolder = null;
			int audioDuration = -1;
			DvrPacketHolder videoHolder = null;
			int videoDuration = -1;
			DvrPacketHolder dataHolder = null;
			int dataDuration = -1;
			// A track counts as present only when its holder holds at least one packet.
			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			if (this.dvrManager != null)
			{
				if (hasVideo)
				{
					videoHolder = pendingVideoPackets;
					// The video duration is measured up to the audio end timecode. For example, a
					// video start of 1000 with audioTimecode 3000 gives 2000.
					videoDuration = (int)(audioTimecode - pendingVideoPackets.getPacketTimecode());
					boolean tossVideo = false;
					// Checks run in order: a negative audio end or non-positive duration, then a
					// duration over maxPacketGap, then missing or out-of-sync timecodes when audio
					// exists. With a tolerance of 500, a video end of 3700 against an audio end of
					// 3000 fails.
					if (audioTimecode < 0 || videoDuration <= 0)
						tossVideo = true;
					else if (videoDuration > maxPacketGap)
						tossVideo = true;
					else if (hasAudio && videoTimecode < 0)
						tossVideo = true;
					else if (hasAudio && Math.abs(videoTimecode - audioTimecode) > syncToleranceMs) 
						tossVideo = true;
					if (tossVideo)
					{
						// Duration is replaced with an estimate from the holder's own packet
						// durations rather than the end timecode.
						videoDuration = this.computeDuration(pendingVideoPackets, videoDuration);
					}
				}
				if (hasAudio)
				{
					audioHolder = pendingAudioPackets;
					// Mirrors the video case: the audio duration is measured up to the video end
					// timecode.
					audioDuration = (int)(videoTimecode - pendingAudioPackets.getPacketTimecode());
					boolean tossAudio = false;
					if (videoTimecode < 0 || audioDuration <= 0)
						tossAudio = true;
					else if (audioDuration > maxPacketGap)
						tossAudio = true;
					else if (hasVideo && audioTimecode < 0)
						tossAudio = true;
					else if (hasVideo && Math.abs(videoTimecode - audioTimecode) > syncToleranceMs) 
						tossAudio = true;
					if (tossAudio)
					{
						audioDuration = this.computeDuration(pendingAudioPackets, audioDuration);	
					}
				}
				// Data is passed along with the chunk but its duration stays -1.
				if (hasData)
					dataHolder = pendingDataPackets;
				// When not recording the holders are discarded unstored, because the clearing
				// below still runs.
				if (this.isRecording())
				{
					long timecode = this.dvrManager.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
					// A negative timecode returned by storeChunks means the store failed and is
					// always logged.
					if(timecode < 0)
					{
						WMSLoggerFactory.getLogger(clazz).info(String.format(FileChunk.copyValueOf(21 * 13, ""), Base64.insert("", 22 - 18), this.getContextStr(), audioHolder==null?0:audioHolder.getPacketCount(), videoHolder==null?0:videoHolder.getPacketCount(), dataHolder==null?0:dataHolder.getPacketCount(), audioDuration, videoDuration, dataDuration));
					}
					else if (logLimit == 0 || logCount <= logLimit)
					{
						logCount++;
						WMSLoggerFactory.getLogger(clazz).info(String.format(Base64.insert("", 1110 / 173), FileChunk.copyValueOf(23 * 7, ""), this.getContextStr(), timecode, audioHolder==null?0:audioHolder.getPacketCount(), videoHolder==null?0:videoHolder.getPacketCount(), dataHolder==null?0:dataHolder.getPacketCount(), audioDuration, videoDuration, dataDuration));
					}
				}
			}
			// Clearing all three makes the next startChunk create new holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}
	
	/**
	 * Estimates the duration from the holder's summed packet duration, scaled by count over
	 * count-1. For example, 5 packets summing to 1600 give round(1600*5/4) = 2000. A current value
	 * of -5 differs by more than 50, so 2000 is returned with a warning. A current value of 1990
	 * differs by only 10, so the raw 1600 is returned.
	 */
	private final int computeDuration(DvrPacketHolder pendingPackets, int currentDuration)
	{
		int pendingPacketCount = pendingPackets.getPacketCount();
		int fractionalDuration = pendingPackets.getDuration();
		int averagedDuration = (int)Math.round((1000.0 * fractionalDuration * pendingPacketCount) / (1000.0 * (pendingPacketCount - 1)));
		int diff = Math.abs(currentDuration - averagedDuration);
		if (diff > 50)
		{
			WMSLoggerFactory.getLogger(clazz).warn(String.format(Base64.insert("", 11 * 7), FileChunk.copyValueOf(16 + 10, ""), this.getContextStr(), currentDuration, averagedDuration));
			return averagedDuration;
		}
		else
		{
			return fractionalDuration;
		}
	}

	/**
	 * Assumes startChunk has run, since the matching pending holder is used without a null check.
	 * Types 8, 9 and 18 are the audio, video and data holder types set there.
	 */
	public void addToChunk(DvrPacketHolder holder)
	{
		long pts = holder.getPacketTimecode();
		long pts90 = holder.getPacketTimecode90();
		long ptsAudioAvg = -1;
		if (holder.getType() == 8)
		{
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(holder.getCodec());
			// The first nonzero pts becomes the chunk's start while the holder's timecode is still
			// -1.
			if (pendingAudioPackets.getPacketTimecode() == -1 && pts != 0)
				pendingAudioPackets.setPacketTimecode(pts);
			if (pendingAudioPackets.getPacketTimecode90() == -1 && pts90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(pts90);
				// When the millisecond and 90-unit timecodes differ by more than 90 units, the
				// rounded 90-unit value is adopted if it lies within 3 of pts. For example, pts
				// 1000 and pts90 90180 give 1002 and a difference of 2, so both holders move to
				// 1002.
				if (Math.abs(pts*90 - pts90) > 90)
				{
					ptsAudioAvg = Math.round(pts90 / 90.0);
					long tdif = Math.abs(pts - ptsAudioAvg);
					if (tdif <= 3)
					{
						// Safe to adjust timecodes
						pendingAudioPackets.setPacketTimecode(ptsAudioAvg);
						holder.setPacketTimecode(ptsAudioAvg);
					}
					else
					{
						ptsAudioAvg = -1; // do not adjust
					}
				}
			}
			addHolders(holder, pendingAudioPackets);
			// Reapplied after adding, so the group start ends as the averaged value.
			if (ptsAudioAvg != -1)
				pendingAudioPackets.setPacketTimecode(ptsAudioAvg);
		}
		else if (holder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && pts != 0)
				pendingVideoPackets.setPacketTimecode(pts);
			if (pendingVideoPackets.getPacketTimecode90() == -1 && pts90 != 0)
				pendingVideoPackets.setPacketTimecode90(pts90);
			// Codec configuration packets update codec info but are never added as chunk packets.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(holder.getCodec());
			}
			else
			{
				addHolders(holder, pendingVideoPackets);
			}
		}
		else if (holder.getType() == 18)
		{
			if (pendingDataPackets.getPacketTimecode90() == -1 && pts90 != 0)
				pendingDataPackets.setPacketTimecode90(pts90);
			addHolders(holder, pendingDataPackets);
		}
	}
	
	/**
	 * Group holders are unpacked one level into the target, so the target holds their inner
	 * holders rather than the group; a group with a null list adds nothing.
	 */
	private final void addHolders(DvrPacketHolder holder, DvrPacketHolder holderGroup)
	{
		if (holder.isGroup())
		{
			// Flatten nested holders
			List<DvrPacketHolder> holders = holder.getHolders();
			if (holders != null)
			{
				for (DvrPacketHolder inner : holders)
				{
					holderGroup.addHolder(inner);
				}
			}
		}
		else
		{
			holderGroup.addHolder(holder);
		}
	}

	/**
	 * Does nothing beyond touch when no chunk is open, because the pending holder is then null.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(audioCodecInfo);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(videoCodecInfo);
	}

	public LicenseHolder getLicenseHolder() {
		return licenseHolder;
	}
}
