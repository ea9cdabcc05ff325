/*
 * Records a live stream's audio, video and data chunks into a DVR store and serves them back.
 * storeChunks checks a batch of per-track packet holders, maps their packet timecodes onto one
 * continuous DVR timeline through DvrTimeMapper, and converts each holder into a chunk. It writes
 * each chunk to a group folder chosen by the chunker and hands the resulting manifest entries to
 * the stream manager after releasing the lock. Reads find the entry in the manifest, then try the
 * memory cache, the subclass store and the repeater origins in that order. init must run first,
 * since it builds the converter, cache, chunker, manifest and time mapper; the object monitor
 * guards timeline and manifest state, and the listener list has its own monitor.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Subclasses supply the storage system, purge controller, manifest, disk retrieval and artifact
 * removal through the abstract hooks. fileSystem and manifest are used directly by the writing
 * paths, so those hooks must set them before any chunk is stored.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{

	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	// The possible time delta between audio/video packet
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Upper bound for a video or audio duration handed to storeChunks, in the same units as packet
	 * timecodes. A batch whose duration exceeds it is rejected as a whole.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	/**
	 * When true, each rejected batch is dumped through logInvalidChunk, subject to the
	 * maxInvalidChunksLogged cap.
	 */
	protected boolean logInvalidChunkDetails = false;
	// The maximum count of chunks to be logged (0 will log all)
	protected int maxInvalidChunksLogged = 10;
	/**
	 * Counts the dumps written so far and is compared against maxInvalidChunksLogged. No method
	 * here resets it.
	 */
	protected int numInvalidChunksLogged = 0;
	/**
	 * A track whose timecode differs from its expected next timecode by more than this makes
	 * storeChunks build a new time mapping.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	/**
	 * Checked only after the reset threshold has been passed, so a value below
	 * packetDeltaToTriggerTimeReset behaves like that threshold. With both at the default of 200,
	 * every remap that follows a gap also notifies the manager.
	 */
	protected int packetDeltaToNotify = 200;

	/**
	 * Starts empty; initProperties copies the manager's properties in before any setting is read.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected IDvrPacketConverter packetConverter;
	protected IDvrStreamManager dvrManager;
	protected String streamName;

	/**
	 * Grouping span handed to DvrArtifactChunker. It must be read from properties before init
	 * constructs the chunker.
	 */
	protected int chunkGroupingSeconds = 600;

	/**
	 * Replaced in initProperties, which init calls before initChunkCaching, so the factory sees
	 * the configured value.
	 */
	protected String chunkMemoryCacheClass = Base64.insert("", 101 - 71);
	protected String purgeControlClass = FileChunk.copyValueOf(632 / 118, "");
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	/**
	 * Filled in initProperties from a configured property; it is an empty string when the property
	 * is absent.
	 */
	protected String manifestPersisterClass;

	/**
	 * Gates recording. setCanRecord changes it only while not recording.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	/**
	 * Can become true without recording having started. Only stopRecording and resumeRecording
	 * clear it.
	 */
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;

	/**
	 * Built in init from the manager's context plus the stream name, and used as the prefix of
	 * every log message.
	 */
	protected String contextString = "";

	/**
	 * Created at the end of init, starting from the manifest's latest DVR time. Any storeChunks
	 * call before init fails on it.
	 */
	private DvrTimeMapper timeMapper;
	/**
	 * Guarded by its own monitor. Notifications iterate over a copy, so listeners may register or
	 * unregister during a callback.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	protected IDvrManifest manifest;

	/**
	 * Expected timecode of the next video packet, which is the last accepted timecode plus its
	 * duration. -1 means nothing has been accepted yet, so the first video batch always forces a
	 * time mapping.
	 */
	protected long vNextExpectedPacketTime = -1;
	/**
	 * Same role as vNextExpectedPacketTime, for the audio track.
	 */
	protected long aNextExpectedPacketTime = -1;
	/**
	 * May be null. Every cache access below checks for null before use.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	/**
	 * Origin used for repeater fallback reads. It comes from the DVR application context, or from
	 * the application instance when the context gives null or empty.
	 */
	protected String repeaterChunkOriginUrl;
	/**
	 * Limits repeater failure warnings to one per store instance, so a missing origin does not
	 * flood the log on every read.
	 */
	private boolean repeaterWarningLogged = false;

	/**
	 * Only stores its arguments. init must be called before the store can record or serve chunks.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	public void init()
	{
		// The whole setup runs under the store lock, and the order matters. Properties come first
		// so that the cache class and grouping span are known. The manifest is created before the
		// time mapper so that the timeline resumes where the manifest ended, or at 0 when it is
		// empty.
		synchronized (this)
		{
			// The manager context and stream name are joined with no separator.
			contextString = dvrManager.getContextStr() + "" + streamName;

			traceEvent(FileChunk.copyValueOf(13 * 17, ""));

			initProperties();

			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();

			// Built after initProperties so that it uses the configured grouping span.
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

			createManifest();

			// Larger of the manifest's video and audio DVR times, so new chunks continue after the
			// recorded content.
			long initialTime = getNextDvrTimeFromManifest();
			this.timeMapper = new DvrTimeMapper(initialTime);
		}

	}

	protected abstract void initializeStorageSystem();

	protected abstract void initPurgeController();

	/**
	 * Default converter. Subclasses may override this to plug in a different IDvrPacketConverter.
	 */
	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}

	protected void initChunkCaching()
	{
		// The factory receives the class name read in initProperties, which may be empty.
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	protected void initProperties()
	{
		// The DVR application context supplies the repeater origin used for fallback chunk reads.
		DvrApplicationContext ctx = getAppInstance().getDvrApplicationContext();

		// Manager properties are copied into the local set. Each read below falls back to the
		// field's initial value, so a missing key keeps the default.
		if (dvrManager != null)
			this.properties.putAll(dvrManager.getProperties());

		chunkGroupingSeconds = properties.getPropertyInt(FileChunk.copyValueOf(453 / 143, ""), 600);
		allowableAVPacketDelta = properties.getPropertyInt(Base64.insert("", 27 * 55), 2000);
		allowableMaximumChunkDuration = properties.getPropertyInt(Base64.insert("", 7 * 35), 120000);
		packetDeltaToTriggerTimeReset = properties.getPropertyInt(FileChunk.copyValueOf(424 / 67, ""), 200);
		packetDeltaToNotify = properties.getPropertyInt(Base64.insert("", 38 + 109), 200);
		maxInvalidChunksLogged = properties.getPropertyInt(Base64.insert("", 49 * 5), 10);
		// The fallback is the field's current value, so a subclass that changes the field before
		// init keeps its choice when the key is absent.
		logInvalidChunkDetails = properties.getPropertyBoolean(Base64.insert("", 110 - 19), logInvalidChunkDetails);

		this.repeaterChunkOriginUrl = ctx.getRepeaterChunkOriginUrl();
		// A null or empty origin from the context falls back to the application instance's
		// repeater origin.
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
			this.repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();

		// An absent property yields an empty string, not null.
		chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.copyValueOf(82 + 52, ""), "");
		manifestPersisterClass = properties.getPropertyStr(FileChunk.copyValueOf(3 + 51, ""), "");

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		logger.info(String.format(FileChunk.copyValueOf(67 - 30, ""), Base64.insert("", 11 - 14), getContextStr(), this.repeaterChunkOriginUrl));

		// The summary lines are built only when info logging is on, so the extra formatting is
		// skipped otherwise.
		if (logger.isInfoEnabled())
		{
			List<String> lines = new ArrayList<String>();
			lines.add(String.format(FileChunk.copyValueOf(42 - 12, ""), FileChunk.copyValueOf(-15 - 13, ""), chunkGroupingSeconds));
			lines.add(String.format(Base64.insert("", -41 - -1), FileChunk.copyValueOf(63 * 59, ""), allowableAVPacketDelta));
			lines.add(String.format(Base64.insert("", 1367 / 236), Base64.insert("", 13 * 23), packetDeltaToTriggerTimeReset));
			lines.add(String.format(Base64.insert("", -41 - 54), Base64.insert("", 8 - -58), packetDeltaToNotify));
			logger.info(String.format(FileChunk.copyValueOf(742 / 238, ""), Base64.insert("", 61 + 11), getContextStr(), lines));
		}
	}

	/**
	 * Does nothing here. Subclasses can override it to release their storage.
	 */
	public void shutdown()
	{

	}

	/**
	 * Returns the larger of channel 9's time (read as video) and channel 8's time (read as audio).
	 * A missing manifest or channel counts as 0. Example: video 5000 and audio 4980 give 5000;
	 * with no manifest the result is 0.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long videoTime = 0, audioTime = 0, dataTime = 0;
		if (manifest != null)
		{
			DvrChannelManifest videoTrk = manifest.getManifestChannel(9);
			if (videoTrk != null)
				videoTime = videoTrk.getDvrTime();

			DvrChannelManifest audioTrk = manifest.getManifestChannel(8);
			if (audioTrk != null)
				audioTime = audioTrk.getDvrTime();
		}

		long result = audioTime;
		if (videoTime > audioTime)
			result = videoTime;

		return result;
	}

	public abstract void createManifest();

	protected String normalizeStreamName(String streamName)
	{
		// replaceAll treats the first argument as a regular expression and removes every match.
		streamName = streamName.replaceAll(FileChunk.copyValueOf(-44 - -43, ""), "");
		return streamName;
	}

	/**
	 * Returns false until the manifest exists, and likewise for hasAudio, hasData and
	 * hasOnMetadata.
	 */
	public boolean hasVideo()
	{
		if (manifest != null)
			return manifest.hasVideo();
		return false;
	}

	public boolean hasAudio()
	{
		if (manifest != null)
			return manifest.hasAudio();
		return false;
	}

	public boolean hasData()
	{
		if (manifest != null)
			return manifest.hasData();
		return false;
	}

	public boolean hasOnMetadata()
	{
		if (manifest != null)
			return manifest.hasOnMetadata();
		return false;
	}

	public boolean canRecord()
	{
		return this.canRecord;
	}

	/**
	 * Refuses changes while recording, only logging a warning. On success the manifest is
	 * refreshed, so the manifest must already exist.
	 */
	public void setCanRecord(boolean canRecord)
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			this.manifest.refreshManifest();
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 13 * 29), FileChunk.copyValueOf(109 - 60, ""), getContextStr()));

		traceEvent(FileChunk.copyValueOf(656 / 111, ""));
	}

	public boolean canPlay()
	{
		return this.canPlay;
	}

	/**
	 * Applies unconditionally, even while recording, and refreshes the manifest.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
		this.manifest.refreshManifest();
		traceEvent(Base64.insert("", 361 / 116));
	}

	public boolean hasEncryption()
	{
		return this.hasEncryption;
	}

	/**
	 * Applies unconditionally and refreshes the manifest, so the manifest must exist.
	 */
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		this.manifest.refreshManifest();
		traceEvent(FileChunk.copyValueOf(49 * 43, ""));
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isRecording()
	{
		return this.isRecording;
	}

	/**
	 * Starts only when recording is allowed and not already active. The warning tells which of the
	 * two conditions failed. The paused flag is left as it is.
	 */
	public boolean startRecording()
	{
		boolean wasStarted = false;
		if (canRecord() && isRecording() == false)
		{
			isRecording = true;
			wasStarted = true;
		}
		else
		{
			if (canRecord() == false)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(604 / 94, ""), FileChunk.copyValueOf(31 * 29, ""), getContextStr()));
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(-1 - 62, ""), Base64.insert("", 42 - -37), getContextStr()));
		}
		traceEvent(FileChunk.copyValueOf(57 * 29, ""));
		return wasStarted;
	}

	/**
	 * Does not require active recording. Pausing twice logs a warning and returns false.
	 */
	public boolean pauseRecording()
	{
		boolean wasPaused = false;
		if (isRecordingPaused() == false)
		{
			isRecordingPaused = true;
			// Resets the time mapper to the manifest's end, so recording after the pause continues
			// the timeline without leaving a gap.
			resetTimeMap();
			wasPaused = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(-34 - -56, ""), Base64.insert("", 513 / 149), getContextStr()));
		}
		traceEvent(FileChunk.copyValueOf(44 + 44, ""));
		return wasPaused;
	}

	/**
	 * Only clears the flag. Timeline continuity after resume relies on the reset done when
	 * pausing.
	 */
	public boolean resumeRecording()
	{
		boolean wasResumed = false;
		if (isRecordingPaused() == true)
		{
			isRecordingPaused = false;
			wasResumed = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 679 / 215), FileChunk.copyValueOf(209 / 62, ""), getContextStr()));
		}
		traceEvent(FileChunk.copyValueOf(-39 - -47, ""));
		return wasResumed;
	}

	/**
	 * Clears both flags, so a later startRecording begins unpaused.
	 */
	public boolean stopRecording()
	{
		boolean wasStopped = false;
		if (isRecording() == true)
		{
			isRecordingPaused = false;
			isRecording = false;
			wasStopped = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -20 - -19), FileChunk.copyValueOf(6 + 49, ""), getContextStr()));
		}

		traceEvent(Base64.insert("", 109 + 11));

		return wasStopped;
	}

	public void start()
	{

	}

	public void reset()
	{
		synchronized (this)
		{
			// Under the lock because storeChunks reads and writes the mapper while holding the
			// same monitor.
			resetTimeMap();
		}
	}

	/**
	 * Stores one batch of up to three tracks and returns the manifest chunk index they share, or
	 * -1 when the batch is ignored or rejected. A null holder means that track is absent from the
	 * batch.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder)
	{
		int selectedIndex = -1;
		long earliestChunkTimeCode;
		long latestStartTimecode = -1;
		int hasVideo = 0, hasAudio = 0, hasData = 0;
		long vPacketTimecode, aPacketTimecode, dPacketTimecode;
		vPacketTimecode = aPacketTimecode = dPacketTimecode = 0;
		long packetTime = 0;
		long dvrTime = 0;
		long vPacketRealtime = 0;
		long aPacketRealtime = 0;
		long timeMapPacketTime = 0;
		long timeMapRealTime = 0;
		long timeMapDvrTime = 0;
		boolean hasInvalidDelta = false;
		boolean performTimeMapping = false;
		boolean notifyTimeReset = false;

		// Array of records describing chunk time
		// received by this chunk
		List<DvrManifestEntry> chunkRecords = new ArrayList<DvrManifestEntry>();

		// Checked before taking the lock. Ignored batches return -1 without touching the expected
		// times or the time mapping, and only the video timecode is logged.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			long ignoredTimecode = videoPacketHolder != null ? videoPacketHolder.getPacketTimecode() : -1;
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1033 / 163), Base64.insert("", 939 / 226), getContextStr(), ignoredTimecode, videoDuration));
			traceEvent(FileChunk.copyValueOf(-3 - 5, ""));
			return selectedIndex;
		}

		// Holder reads, continuity checks, time mapping and index allocation all happen under the
		// store lock, so concurrent batches cannot interleave their timeline updates.
		synchronized (this)
		{
			if (audioPacketHolder != null)
			{
				hasAudio = 1;
				aPacketTimecode = audioPacketHolder.getPacketTimecode();
				aPacketRealtime = audioPacketHolder.getRealTimecode();
			}

			if (videoPacketHolder != null)
			{
				hasVideo = 1;
				vPacketTimecode = videoPacketHolder.getPacketTimecode();
				vPacketRealtime = videoPacketHolder.getRealTimecode();
			}

			if (dataPacketHolder != null)
			{
				hasData = 1;
				dPacketTimecode = dataPacketHolder.getPacketTimecode();
			}

			// Video and audio durations must lie in the range above 0 up to
			// allowableMaximumChunkDuration. Data duration is not checked here.
			if (hasVideo != 0 && videoDuration <= 0)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 208 / 51), Base64.insert("", 105 + 20), getContextStr(), videoDuration));
				hasInvalidDelta = true;
			}

			if (hasAudio != 0 && audioDuration <= 0)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(-11 - 53, ""), FileChunk.copyValueOf(-16 - 9, ""), getContextStr(), audioDuration));
				hasInvalidDelta = true;
			}

			if (hasVideo != 0 && videoDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 51 * 47), Base64.insert("", 45 * 35), getContextStr(), videoDuration, allowableMaximumChunkDuration));
				hasInvalidDelta = true;
			}

			if (hasAudio != 0 && audioDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 51 * 41), FileChunk.copyValueOf(16 - -33, ""), getContextStr(), audioDuration, allowableMaximumChunkDuration));
				hasInvalidDelta = true;
			}

			// Example: audio at 10000 and video at 12500 give a delta of 2500. That exceeds the
			// default 2000, so the batch is rejected.
			if (hasAudio != 0 && hasVideo != 0)
			{
				long packetDelta = Math.abs(aPacketTimecode - vPacketTimecode);
				if (packetDelta > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(logClass)
							.warn(String.format(FileChunk.copyValueOf(33 + 19, ""), FileChunk.copyValueOf(46 + 65, ""), getContextStr(), packetDelta, allowableAVPacketDelta, aPacketTimecode, vPacketTimecode));
					hasInvalidDelta = true;
				}
			}

			// Every check runs before rejecting, so each problem in the batch is logged. A cap of
			// 0 means the details are dumped without limit.
			if (hasInvalidDelta)
			{
				if (logInvalidChunkDetails)
				{
					if (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0)
					{
						numInvalidChunksLogged++;
						logInvalidChunk(FileChunk.copyValueOf(432 / 110, ""), videoDuration, videoPacketHolder, audioDuration, audioPacketHolder, dataDuration, dataPacketHolder);
					}
				}
				// Returning here leaves the expected times unchanged, so the next accepted batch
				// is compared against the last accepted one.
				return -1;
			}

			// The data timecode is forced to the video timecode, or else the audio timecode. A
			// large gap only produces a warning, so data chunks always share the A/V track's DVR
			// time.
			if (hasVideo != 0 && hasData != 0)
			{
				long delta = Math.abs(vPacketTimecode - dPacketTimecode);
				if (delta > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(-23 - 35, ""), FileChunk.copyValueOf(80 + 42, ""), getContextStr(), allowableAVPacketDelta, vPacketTimecode, dPacketTimecode));
				}
				dPacketTimecode = vPacketTimecode;
			}
			else if (hasAudio != 0 && hasData != 0)
			{
				long delta = Math.abs(aPacketTimecode - dPacketTimecode);
				if (delta > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(55 * 9, ""), Base64.insert("", 37 * 35), getContextStr(), allowableAVPacketDelta, aPacketTimecode, dPacketTimecode));
				}
				dPacketTimecode = aPacketTimecode;
			}

			// Continuity check. Example: the previous video chunk was at 9000 with duration 1000,
			// so 10000 is expected. A packet at 10350 gives a delta of 350, above 200, so the
			// mapping is rebuilt and the manager notified. A packet at 10150 changes nothing.
			if (hasVideo != 0)
			{
				if (vNextExpectedPacketTime == -1)
				{
					performTimeMapping = true;
					notifyTimeReset = true;
				}
				else
				{
					long videoDelta = Math.abs(vNextExpectedPacketTime - vPacketTimecode);
					if (videoDelta > packetDeltaToTriggerTimeReset)
					{
						performTimeMapping = true;
						if (videoDelta > packetDeltaToNotify)
							notifyTimeReset = true;
					}
				}
			}

			// Same test for audio. Either track alone can force a remap for the whole batch.
			if (hasAudio != 0)
			{
				if (aNextExpectedPacketTime == -1)
				{
					performTimeMapping = true;
					notifyTimeReset = true;
				}
				else
				{
					long audioDelta = Math.abs(aNextExpectedPacketTime - aPacketTimecode);
					if (audioDelta > packetDeltaToTriggerTimeReset)
					{
						performTimeMapping = true;
						if (audioDelta > packetDeltaToNotify)
							notifyTimeReset = true;
					}
				}
			}

			// The new mapping anchors the earliest track timecode of this batch to the manifest's
			// current end time.
			if (performTimeMapping)
			{
				// Create a mapping using the current dvrTime in the manifest
				dvrTime = getNextDvrTimeFromManifest();

				// Get the earliest timecode amongst all wanted
				// a/v streams, this timecode will be used to
				// calculate the packetTime value for the mapping
				earliestChunkTimeCode = vPacketTimecode;
				// Decides whose real time is reported with the mapping. On equal timecodes video
				// is used.
				boolean isAudioEarliest = false;
				if (hasAudio != 0 && hasVideo != 0)
				{
					if (aPacketTimecode < vPacketTimecode)
					{
						earliestChunkTimeCode = aPacketTimecode;
						isAudioEarliest = true;
					}
				}
				else if (hasVideo != 0)
				{
					earliestChunkTimeCode = vPacketTimecode;
				}
				else if (hasAudio != 0)
				{
					earliestChunkTimeCode = aPacketTimecode;
					isAudioEarliest = true;
				}

				// The packet time and DVR time are read before setMapping, so the notification
				// after the lock reports the old mapping next to the new one.
				packetTime = timeMapper.getPacketTime();

				// Capture the old r/p time
				timeMapDvrTime = timeMapper.getDvrTime(); // for event broadcast later

				// Capture the mapping time and the realtime used
				// for this chunk for event broadcast later
				if (isAudioEarliest)
				{
					timeMapPacketTime = aPacketTimecode;
					timeMapRealTime = aPacketRealtime;
				}
				else
				{
					timeMapPacketTime = vPacketTimecode;
					timeMapRealTime = vPacketRealtime;
				}

				WMSLoggerFactory.getLogger(logClass).info(
						String.format(Base64.insert("", -62 - -22), Base64.insert("", 114 - 95), getContextStr(), timeMapDvrTime, packetTime, dvrTime, timeMapPacketTime,
								DebugUtils.formatUtcTime(timeMapRealTime)));

				// Update the time mappings
				timeMapper.setMapping(dvrTime, earliestChunkTimeCode);

				// Produce a record time mapping to be added to all
				// time map records
				// produced for this chunk
				TimeMapRecord timeRecord = new TimeMapRecord(dvrTime, earliestChunkTimeCode, earliestChunkTimeCode * 90, timeMapRealTime);
				// The time-map entry is added to the list before any chunk entry, so the manifest
				// receives the mapping ahead of the chunks it covers. The third TimeMapRecord
				// value is the timecode times 90; for example 1000 becomes 90000.
				chunkRecords.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), dvrTime, timeRecord));
			}

			// -1 marks a track that is absent from this batch.
			long vdvrTime = -1;
			long advrTime = -1;
			long ddvrTime = -1;

			if (hasVideo != 0)
			{
				vdvrTime = timeMapper.getDvrTime(vPacketTimecode);
				// The expected time advances before the mapped time is validated, so a batch
				// rejected just below still moves the continuity reference.
				vNextExpectedPacketTime = (vPacketTimecode + videoDuration);

				if (vdvrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 115 - 7), FileChunk.copyValueOf(-56 - -60, ""), getContextStr(), vdvrTime));
					return -1;
				}
			}

			if (hasAudio != 0)
			{
				// Same ordering as for video: the expected time advances even if the mapped time
				// turns out negative.
				aNextExpectedPacketTime = (aPacketTimecode + audioDuration);
				advrTime = timeMapper.getDvrTime(aPacketTimecode);
				if (advrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(193 / 45, ""), FileChunk.copyValueOf(29 * 3, ""), getContextStr(), advrTime));
					return -1;
				}
			}

			if (hasData != 0)
			{
				// Uses the data timecode as aligned to the video or audio track above.
				ddvrTime = timeMapper.getDvrTime(dPacketTimecode);
				if (ddvrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 51 * 9), Base64.insert("", 63 + 50), getContextStr(), ddvrTime));
					return -1;
				}
			}

			// A single index is taken for the batch, and every track's chunk is stored under it.
			selectedIndex = manifest.getNextChunkIndex();

			// Has track codec changed?
			MediaCodecInfoVideo videoCodec = null;
			MediaCodecInfoAudio audioCodec = null;
			int hasCodecChanged = 0;

			// A codec change is flagged when no codec entry covers the chunk's DVR time or the
			// recorded codec differs. A missing or mistyped codec info skips the check, but the
			// chunk is still stored.
			if (hasVideo != 0)
			{
				IMediaCodecInfo mediaInfo = videoPacketHolder.getCodecInfo();
				if (mediaInfo != null && mediaInfo instanceof MediaCodecInfoVideo)
				{
					videoCodec = (MediaCodecInfoVideo) mediaInfo;
					DvrManifestCodecEntry videoCodecRecord = manifest.getCodecEntryForTime(vdvrTime);
					if (videoCodecRecord == null)
					{
						hasCodecChanged = 1;
					}
					else if (videoCodecRecord instanceof DvrManifestCodecEntry)
					{
						MediaCodecInfoVideo recordedVideoCodecInfo = videoCodecRecord.getVideoCodec();
						if (!videoCodec.equals(recordedVideoCodecInfo))
						{
							hasCodecChanged = 1;
						}
					}
				}

				// A null record from storeVideoChunk adds no entry, but the batch continues and
				// still returns the index.
				DvrManifestEntry videoChunkRecord = storeVideoChunk(vdvrTime, selectedIndex, videoDuration, videoPacketHolder);
				if (videoChunkRecord != null)
				{
					chunkRecords.add(videoChunkRecord);
					latestStartTimecode = maxStartTimecode(latestStartTimecode, videoChunkRecord);
				}

			}
			if (hasAudio != 0)
			{
				IMediaCodecInfo mediaInfo = audioPacketHolder.getCodecInfo();
				if (mediaInfo != null && mediaInfo instanceof MediaCodecInfoAudio)
				{
					audioCodec = (MediaCodecInfoAudio) mediaInfo;
					DvrManifestCodecEntry audioCodecRecord = manifest.getCodecEntryForTime(advrTime);
					if (audioCodecRecord == null)
					{
						hasCodecChanged = 1;
					}
					else if (audioCodecRecord instanceof DvrManifestCodecEntry)
					{
						MediaCodecInfoAudio recordedAudioCodecInfo = audioCodecRecord.getAudioCodec();
						if (!audioCodec.equals(recordedAudioCodecInfo))
						{
							hasCodecChanged = 1;
						}
					}
				}

				DvrManifestEntry audioChunkRecord = storeAudioChunk(advrTime, selectedIndex, audioDuration, audioPacketHolder);
				if (audioChunkRecord != null)
				{
					chunkRecords.add(audioChunkRecord);
					latestStartTimecode = maxStartTimecode(latestStartTimecode, audioChunkRecord);
				}
			}

			// The codec entry is placed at the earlier of the track times and holds both codecs.
			// An absent or unmatched track contributes null.
			if (hasCodecChanged != 0)
			{
				long codecTime = vdvrTime;
				if (hasAudio != 0 && hasVideo != 0)
				{
					codecTime = Math.min(advrTime, vdvrTime);
				}
				else if (hasAudio != 0)
				{
					codecTime = advrTime;
				}
				DvrManifestCodecEntry newCodecRecord = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecTime, audioCodec, videoCodec);
				if (newCodecRecord != null)
				{
					chunkRecords.add(newCodecRecord);
				}
			}

			// Data takes the video duration when it is positive, else the audio duration. The
			// caller's dataDuration is kept only for data-only batches; for example, video 2000
			// with data 0 stores the data chunk with 2000.
			if (hasData != 0)
			{
				if (hasVideo != 0 && videoDuration > 0)
					dataDuration = videoDuration;
				else if (hasAudio != 0 && audioDuration > 0)
					dataDuration = audioDuration;

				DvrManifestEntry dataChunkRecord = storeDataChunk(ddvrTime, selectedIndex, dataDuration, dataPacketHolder);
				if (dataChunkRecord != null)
				{
					chunkRecords.add(dataChunkRecord);
					latestStartTimecode = maxStartTimecode(latestStartTimecode, dataChunkRecord);
				}
			}

			// Moves the purge controller to the latest start time among the stored entries. It
			// receives -1 when no chunk was stored.
			changeCurrentTime(latestStartTimecode);
		}

		// Perform notifications.
		// These are all executed outside of synch block
		dvrManager.addManifestEntries(this.streamName, chunkRecords);

		if (notifyTimeReset)
		{
			// Passes the old packet time and old DVR time together with the new mapping's packet
			// time and DVR time.
			dvrManager.notifyTimeReset(this, packetTime, timeMapDvrTime, timeMapPacketTime, dvrTime);
		}

		return selectedIndex;
	}

	/**
	 * Writes a duration summary at info level, then dumps each present holder at warn level.
	 */
	protected void logInvalidChunk(String message, int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration,
			DvrPacketHolder dataPacketHolder)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		String msg = String.format(FileChunk.copyValueOf(113 + 44, ""), getContextStr());

		logger.info(String.format(Base64.insert("", 463 / 89), msg, videoDuration, audioDuration, dataDuration));

		if (videoPacketHolder != null)
		{
			logger.log(Level.WARN, String.format(FileChunk.copyValueOf(-23 - -55, ""), msg));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, msg, videoPacketHolder);
		}
		if (audioPacketHolder != null)
		{
			logger.log(Level.WARN, String.format(Base64.insert("", -59 - -39), msg));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, msg, audioPacketHolder);
		}
		if (dataPacketHolder != null)
		{
			logger.log(Level.WARN, String.format(FileChunk.copyValueOf(910 / 250, ""), msg));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, msg, dataPacketHolder);
		}
	}

	public boolean storeOnMetadata(long timecode, AMFPacket packet)
	{
		// A null packet is rejected before the recording state is checked.
		if (packet == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(270 / 46, ""), Base64.insert("", 21 + 26), getContextStr(), timecode));
			return false;
		}

		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 613 / 127), Base64.insert("", 38 + 41), getContextStr(), packet.getAbsTimecode()));
			traceEvent(FileChunk.copyValueOf(123 + 16, ""));
			return false;
		}

		// The entry is placed at the manifest's current channel 9 time, not at the given timecode.
		// The timecode only goes to the converter.
		long currentPointInTime = manifest.getDvrTime(9);
		if (currentPointInTime < 0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 18 + 58), Base64.insert("", 33 * 25), getContextStr(), currentPointInTime));
			return false;
		}

		DvrChunk metaDataRecord = null;
		if (packetConverter != null)
		{
			metaDataRecord = packetConverter.createDvrOnMetadataChunk(currentPointInTime, timecode, packet);
		}

		if (metaDataRecord == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(62 - 15, ""), FileChunk.copyValueOf(14 - -6, ""), getContextStr(), timecode));
			return false;
		}

		addOnMetadataChunk(currentPointInTime, metaDataRecord, packet);

		return true;
	}

	/**
	 * Needs a holder with at least one packet. The entry uses the holder's own type and carries
	 * its encryption info. Returns null, after logging, when the holder is empty or conversion
	 * fails.
	 */
	protected DvrManifestEntry storeAudioChunk(long dvrTime, int index, int duration, DvrPacketHolder audioPacketHolder)
	{
		String type = Base64.insert("", 28 + 47);
		DvrChunk dvrChunk = null;

		if (audioPacketHolder != null && audioPacketHolder.getPacketCount() > 0)
		{
			if (packetConverter != null)
			{
				dvrChunk = packetConverter.createDvrAudioChunk(dvrTime, index, duration, audioPacketHolder);
			}

			if (dvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(94 + 125, ""), FileChunk.copyValueOf(557 / 169, ""), Base64.insert("", 36 + 119), getContextStr(), dvrTime, duration));
				return null;
			}
			DvrManifestChunkEntry record = addChunk(audioPacketHolder.getType(), dvrTime, duration, index, dvrChunk);
			record.setEncryptions(audioPacketHolder.getEncryptions());
			return record;
		}
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(14 - -13, ""), FileChunk.copyValueOf(23 + 14, ""), FileChunk.copyValueOf(534 / 78, ""), getContextStr(), duration));

		return null;
	}

	/**
	 * Same flow as storeAudioChunk, using the video converter method.
	 */
	protected DvrManifestEntry storeVideoChunk(long dvrTime, int index, int duration, DvrPacketHolder videoPacketHolder)
	{
		String type = Base64.insert("", 52 - 13);
		DvrChunk dvrChunk = null;

		if (videoPacketHolder != null && videoPacketHolder.getPacketCount() > 0)
		{
			if (packetConverter != null)
			{
				dvrChunk = packetConverter.createDvrVideoChunk(dvrTime, index, duration, videoPacketHolder);
			}

			if (dvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(688 / 188, ""), FileChunk.copyValueOf(321 / 74, ""), Base64.insert("", 27 * 63), getContextStr(), dvrTime, duration));
				return null;
			}
			DvrManifestChunkEntry record = addChunk(videoPacketHolder.getType(), dvrTime, duration, index, dvrChunk);
			record.setEncryptions(videoPacketHolder.getEncryptions());
			return record;
		}
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 142 / 31), Base64.insert("", 290 / 57), Base64.insert("", 1355 / 225), getContextStr(), duration));

		return null;
	}

	/**
	 * Zero duration is allowed but a negative one is rejected. Unlike audio and video, no
	 * encryption info is attached to the entry.
	 */
	protected DvrManifestEntry storeDataChunk(long dvrTime, int index, int duration, DvrPacketHolder dataPacketHolder)
	{
		String type = Base64.insert("", 591 / 173);
		DvrChunk dvrChunk = null;

		if (dataPacketHolder != null && dataPacketHolder.getPacketCount() > 0)
		{
			if(duration < 0)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 398 / 61), FileChunk.copyValueOf(-60 - -57, ""), FileChunk.copyValueOf(-53 - 43, ""), getContextStr(), duration));
				return null;
			}
			if (packetConverter != null)
			{
				dvrChunk = packetConverter.createDvrDataChunk(dvrTime, index, duration, dataPacketHolder);
			}
			
			if (dvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 39 + 6), FileChunk.copyValueOf(101 - 59, ""), FileChunk.copyValueOf(18 - -33, ""), getContextStr(), dvrTime, duration));
				return null;
			}
			return addChunk(dataPacketHolder.getType(), dvrTime, duration, index, dvrChunk);
		}
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(673 / 183, ""), Base64.insert("", 52 - -38), FileChunk.copyValueOf(1280 / 193, ""), getContextStr(), duration));

		return null;
	}
	
	/**
	 * Listeners are notified around artifact creation and caching. The entry's end time is the
	 * start time plus the duration; for example 60000 with 2000 gives 62000. The fresh chunk is
	 * cached so immediate reads skip the store.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrTime, int duration, int index, DvrChunk dvrChunk)
	{
		notifyPreChunkAdded(this);

		DvrChunkArtifact artifact = createChunkArtifact(type, dvrTime, dvrChunk);

		DvrManifestChunkEntry record = new DvrManifestChunkEntry(type, index, dvrTime, dvrTime + duration, artifact);
		
		if(chunkCache != null)
			chunkCache.addToCache(record, dvrChunk);

		notifyPostChunkAdded(this);

		return record;
	}

	/**
	 * Uses artifact type 0. Unlike storeChunks, the entry is sent to the manager at once, from the
	 * caller's thread and without the store lock.
	 */
	protected void addOnMetadataChunk(long dvrTime, DvrChunk metaDataRecord, AMFPacket packet)
	{
		notifyPreChunkAdded(this);

		DvrChunkArtifact artifact = createChunkArtifact(0, dvrTime, metaDataRecord);

		int index = manifest.getNextMetadataIndex();

		DvrManifestOnMetadataEntry record = new DvrManifestOnMetadataEntry(index, dvrTime, artifact, packet.getData());
		List<DvrManifestEntry> chunkRecords = new ArrayList<DvrManifestEntry>();
		chunkRecords.add(record);
		dvrManager.addManifestEntries(this.streamName, chunkRecords);

		notifyPostChunkAdded(this);
	}

	/**
	 * The folder depends on the chunk's DVR time through the chunker and is created on demand. A
	 * failed folder creation, a null result from persistChunk, or an exception all return null.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long dvrTime, DvrChunk dvrChunk)
	{
		String chunkFolder = chunker.determineChunkGroupIdentifier(dvrTime);

		if (!fileSystem.exists(chunkFolder))
		{
			if (!fileSystem.createContainer(chunkFolder))
			{
				String msg = String.format(FileChunk.copyValueOf(647 / 174, ""), Base64.insert("", 23 - -24), getContextStr(), chunkFolder);
				WMSLoggerFactory.getLogger(logClass).error(msg);
				return null;
			}
		}

		String chunkFileName = buildChunkFileName(type, dvrTime, dvrChunk);
		String chunkPath = chunkFolder + IDvrFileSystem.separator + chunkFileName;

		// An existing file at the same path is deleted first. If the delete fails, only a warning
		// is logged and the write still goes ahead.
		if (fileSystem.exists(chunkPath) && !fileSystem.delete(chunkPath))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1 - 49), getContextStr(), chunkPath));
		}

		try
		{
			if (DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), chunkPath, dvrChunk) == null)
				return null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 679 / 174), Base64.insert("", 24 + 47), getContextStr(), chunkPath), e);
			return null;
		}

		// The size is read back from the file system after writing and narrowed to int for the
		// artifact.
		long chunkSize = fileSystem.getSize(chunkPath);
		return new DvrChunkArtifact(chunkFolder, chunkFileName, (int) chunkSize);
	}

	/**
	 * Splits DVR milliseconds into parts. Example: 3723456 gives 1 hour, 2 minutes, 3 seconds and
	 * 456 ms. Hours are not wrapped at 24.
	 */
	private final String buildChunkFileName(int trackType, long dvrTime, DvrChunk dvrChunk)
	{
		// Convert milliseconds into units
		long hours = (dvrTime / 3600000);
		long mins = (dvrTime % 3600000) / 60000;
		long secs = ((dvrTime % 3600000) % 60000) / 1000;
		long millis = ((dvrTime % 3600000) % 60000) % 1000;

		String format = Base64.insert("", 83 + 96);

		// Track types 0, 8, 9 and 18 each pick a format. Any other type keeps the default format.
		switch (trackType)
		{
			case 0:
				format = FileChunk.copyValueOf(15 * 19, "");
				break;
			case 8:
				format = FileChunk.copyValueOf(1493 / 228, "");
				break;
			case 9:
				format = Base64.insert("", 65 + 78);
				break;
			case 18:
				format = Base64.insert("", 119 + 15);
				break; 
			default:
				break;
		}

		return String.format(format, hours, mins, secs, millis);
	}

	/**
	 * Looks up the entry by time key under the lock. Non-chunk entries give null. Retrieval,
	 * including any repeater fetch, runs while the lock is held.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long time)
	{
		DvrChunk chunk = null;
		synchronized (this)
		{
			DvrManifestEntry entry;
			entry = manifest.getRecordedEntryByTimeKey(type, time);
			if(entry != null && entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
				chunk = retrieveChunk(chunkEntry);
			}
		}
		return chunk;
	}
	
	/**
	 * Same as getDvrChunkAtTime, but the entry is found by chunk index.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk chunk = null;
		synchronized (this)
		{
			DvrManifestEntry entry;
			entry = manifest.getRecordedEntryByIndex(type, index);
			if(entry != null && entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
				chunk = retrieveChunk(chunkEntry);
			}
		}
		return chunk;
	}
	
	/**
	 * Tries the memory cache, then the subclass store, then the repeater origins. Any chunk found
	 * is written back to the cache, including one that came from the cache.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry manifestEntry)
	{
		DvrChunk chunk = null;
		if(manifestEntry != null)
		{
			DvrChunk chunkTmp = retrieveChunkFromMemoryCache(manifestEntry);
			if(chunkTmp != null)
				chunk = chunkTmp;
			if(chunk == null)
			{
				chunk = retrieveChunkFromDvrStore(manifestEntry);
			}
			if(chunk == null)
			{
				chunk = retrieveChunkFromRepeater(manifestEntry);
			}
			if(chunk != null)
			{
				addChunkToCache(manifestEntry, chunk);
			}
		}
		return chunk;
	}
	
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry manifestEntry)
	{
		DvrChunk chunk = null;
		if(chunkCache != null)
		{
			chunk = chunkCache.retrieveRawChunk(manifestEntry);
		}
		return chunk;
	}
	
	/**
	 * Ignores null arguments, so callers may pass a failed lookup straight through.
	 */
	protected void addChunkToCache(DvrManifestChunkEntry manifestEntry, DvrChunk chunk)
	{
		if(manifestEntry != null && chunk != null)
		{
			addChunkToMemoryCache(manifestEntry, chunk);
		}
	}
	
	protected void addChunkToMemoryCache(DvrManifestChunkEntry manifestEntry, DvrChunk chunk)
	{
		if(manifestEntry != null && chunk != null && chunkCache != null)
		{
			chunkCache.addToCache(manifestEntry, chunk);
		}
	}
	
	/**
	 * Returns null when the local store lacks the chunk, which lets retrieveChunk fall through to
	 * the repeater.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry);
	
	/**
	 * Retrieve the DVR chunk from the repeater origin
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry manifestEntry)
	{
		DvrChunk chunk = null;
		// Tries each origin in turn and stops at the first one that yields a chunk. The request
		// path is built from the origin's application, the stream name, and the entry's type and
		// index.
		LiveMediaStreamURL[] sInfos = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if(sInfos != null && sInfos.length != 0 )
		{
			for(LiveMediaStreamURL sInfo:sInfos)
			{
				String path = String.format(FileChunk.copyValueOf(-2 - -15, ""), sInfo.getApplication(), streamName, manifestEntry.type, manifestEntry.index);				
				HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
				reader.init(String.format(FileChunk.copyValueOf(39 * 31, ""), sInfo.getDomain(), sInfo.getPort()), path);
				byte[] payload = reader.read();
				
				if(payload != null && payload.length > 0)
				{
					DvrRawChunksHolder chunkHolder = new DvrRawChunksHolder();
					chunkHolder.deserialize(payload);
					// Only the first block of the deserialized payload is used, and it is cast to
					// DvrRawChunkBlock.
					chunk = ((DvrRawChunkBlock) chunkHolder.getBlockList().get(0)).getChunk();							
				}
				
				if(chunk != null)
					break;
			}
			
			// When every origin fails, one warning lists all of them, and later failures stay
			// silent.
			if(chunk == null && repeaterWarningLogged == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(53 - -51, ""), FileChunk.copyValueOf(53 + 77, ""), getContextStr()));
				for(LiveMediaStreamURL s:sInfos)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 126 + 5), Base64.insert("", 43 * 33), getContextStr(), s.toString().replace(Base64.insert("", 513 / 141), "")));
				repeaterWarningLogged = true;
			}
			
		}
		else
		{
			if(repeaterWarningLogged == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 95 - 21), Base64.insert("", 16 - 49), getContextStr()));
				repeaterWarningLogged = true;
			}
		}
		
		return chunk;
	}

	/**
	 * Logs a warning with the type and index when the manifest has no matching entry, and returns
	 * null.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry manifestEntry = null;
		manifestEntry = manifest.getRecordedEntryByIndex(type, index);
		if(manifestEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(73 + 113, ""), Base64.insert("", 100 - 37), getContextStr(), type, index));
		}
		return manifestEntry;
	}
	
	/**
	 * Reads the manifest under the store lock so the result is consistent with concurrent
	 * storeChunks calls.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		List<DvrManifestEntry> results = null;
		synchronized (this)
		{
			results = manifest.getLiveEntriesWithLimit(type, startTime, limit);
		}
		return results;
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		List<DvrManifestEntry> results = null;
		synchronized (this)
		{
			results = manifest.getRecordedEntriesWithLimit(type, startTime, limit);
		}
		return results;
	}

	/**
	 * Does nothing before init creates the mapper. Otherwise the next DVR time restarts at the
	 * manifest's latest audio or video time.
	 */
	protected void resetTimeMap()
	{
		if (timeMapper == null)
			return;

		long initialTime = getNextDvrTimeFromManifest();

		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(-4 + 127, ""), Base64.insert("", 29 * 27), getContextStr(), initialTime));
		timeMapper.resetNextDvrTime(initialTime);
	}

	public long getClosestStartTime(int type, long requestedStartTime)
	{
		return manifest.getClosestStartTime(type, requestedStartTime);
	}

	/**
	 * Example: a current value of 4000 and an entry starting at 4200 give 4200. A null entry keeps
	 * 4000.
	 */
	private final long maxStartTimecode(long timecode, DvrManifestEntry chunkEntry)
	{
		long result = timecode;
		if (chunkEntry != null)
		{
			long chunkStartTimecode = chunkEntry.getStartTimecode();
			if (chunkStartTimecode > timecode)
				result = chunkStartTimecode;
		}
		return result;
	}

	/**
	 * Never moves the purge controller backwards. Example: if the current time is 50000 and time
	 * is 48000, a warning is logged and nothing changes.
	 */
	protected void changeCurrentTime(long time)
	{
		if (purgeController != null)
		{
			if (time < purgeController.getCurrentTime())
			{
				String msg = String.format(Base64.insert("", 774 / 147), FileChunk.copyValueOf(707 / 119, ""), getContextStr(), purgeController.getCurrentTime(), time);
				WMSLoggerFactory.getLogger(logClass).warn(msg);
			}
			else
			{
				purgeController.setCurrentDvrTime(time);
			}
		}
	}

	public void purgeEntries(DvrManifestEntryRangeGroup entryGroup)
	{
		// A null or empty group is a no-op, and no listener is notified.
		if (entryGroup == null || entryGroup.isEmpty())
			return;

		// Pre-purge listeners run before the lock is taken. Post-purge listeners get the deleted
		// list, which is null when no manifest exists.
		notifyPreChunksPurged(this, entryGroup);

		List<DvrManifestEntry> deletedEntries = null;

		synchronized (this)
		{
			if (manifest != null)
			{
				Collection<DvrManifestEntry> selectedEntries = new ArrayList<DvrManifestEntry>();
				for (DvrManifestEntryRange entryRange : entryGroup.ranges)
				{
					selectedEntries.addAll(manifest.getRecordedEntriesInRange(entryRange));
				}

				// The manifest decides which entries are actually deleted, and only those
				// artifacts are passed to the subclass for removal.
				deletedEntries = manifest.purgeEntries(entryGroup);
				removeArtifacts(deletedEntries);
			}
		}

		notifyPostChunksPurged(this, entryGroup, deletedEntries);
	}

	protected abstract void removeArtifacts(Collection<DvrManifestEntry> selectedEntries);

	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}

	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}

	/**
	 * The listener copy lets callbacks register or unregister listeners without disturbing the
	 * loop. Callbacks receive this store and its manager.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore store)
	{
		ArrayList<IDvrStoreChunkListener> copy = copyChunkListeners();

		for (IDvrStoreChunkListener listener : copy)
		{
			listener.preChunkAdded(this.dvrManager, this);
		}
	}

	final void notifyPostChunkAdded(IDvrStreamStore store)
	{
		ArrayList<IDvrStoreChunkListener> copy = copyChunkListeners();

		for (IDvrStoreChunkListener listener : copy)
		{
			listener.postChunkAdded(this.dvrManager, this);
		}
	}

	final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup)
	{
		ArrayList<IDvrStoreChunkListener> copy = copyChunkListeners();

		for (IDvrStoreChunkListener listener : copy)
		{
			listener.preChunksPurged(this.dvrManager, this, rangeGroup);
		}
	}

	final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup deletedEntryGroup, List<DvrManifestEntry> deletedEntries)
	{
		ArrayList<IDvrStoreChunkListener> copy = copyChunkListeners();

		for (IDvrStoreChunkListener listener : copy)
		{
			listener.postChunksPurged(this.dvrManager, this, deletedEntryGroup, deletedEntries);
		}
	}

	/**
	 * The copy is taken under the list's monitor and iterated outside it, so slow listeners do not
	 * block registration.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> copy = null;
		synchronized (dvrChunkListeners)
		{
			copy = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		return copy;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getContextStr()
	{
		return contextString;
	}

	public DvrTimeMapper getTimeMapper()
	{
		return this.timeMapper;
	}

	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}

	public IDvrChunker getChunker()
	{
		return chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Delegates to the manager, so it requires a non-null dvrManager.
	 */
	public IApplicationInstance getAppInstance()
	{
		return this.dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}

	/**
	 * Adds the entries straight to the manifest without taking the store lock.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		this.manifest.addToManifest(entries);
	}

	private final void traceEvent(String string)
	{

	}

	@Override
	public String toString()
	{
		// Lists the playback, recording, encryption and pause flags, the stream name and the
		// properties.
		return String.format(FileChunk.copyValueOf(112 + 72, ""), FileChunk.copyValueOf(1517 / 233, ""), canPlay, canRecord, hasEncryption, isRecording, isRecordingPaused, streamName, properties);
	}

}
