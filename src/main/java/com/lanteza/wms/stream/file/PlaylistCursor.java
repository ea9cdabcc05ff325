/*
 * Per-playback state that a reader uses while writing packets: the current node, start and end
 * timecodes, the last timecode sent per track, seek request and result, buffering and
 * absolute-timecode flags, codec configs already sent, and packet counts. calcTCAdj rescales
 * timecodes for fast play. reset clears per-run values but keeps the node and the start and end
 * timecodes. enterReader and leaveReader count active readers so that setInterruptPlay raises the
 * flag read by isBreakLoop only while a reader is inside. The cursor owns one write control and
 * one write-results object and reuses them.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistCursor
{
	private PlaylistNode node = null;
	private FastPlaySettings fastPlaySettings = null;
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * Stays -1 until setEndTC is called; reset leaves it unchanged.
	 */
	private long endTC = -1;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * Defaults to -1, and reset restores -1.
	 */
	private long forceVideoTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;
	private int lastSendBufferTime = 0;
	private long sendSeqCount = 0;
	/**
	 * Both sample descriptions start at -1 and return to -1 in resetSampleDesc, which also drops
	 * the stored codec configs.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Set only through setters; reset does not clear these seek locations, the seek targets or
	 * seekType.
	 */
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private int seekType = 0;
	/**
	 * reset sets both seek positions back to null.
	 */
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private boolean seeking = false;
	private boolean delayedFillBuffer = false;
	private boolean fillBuffer = false;
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean sendAbsAudioTC = false;
	private boolean sendAbsVideoTC = false;
	private boolean sendAbsBroadcastTC = false;
	/**
	 * Starts true, and reset sets it back to true along with videoCanPFrame and videoCanDFrame.
	 */
	private boolean waitForKeyFrame = true;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;
	private boolean lastAudioWasZero = false;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	/**
	 * getSeekTypes returns this mutable list directly; reset and clearSeekTypes empty it.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	private long lastTCAdj = 0;
	/**
	 * Number of enterReader calls not yet matched by leaveReader, changed only under this object's
	 * lock.
	 */
	private int readerCount = 0;
	/**
	 * Set only by setInterruptPlay while readerCount is above zero; cleared by reset or when the
	 * last reader leaves.
	 */
	private boolean breakLoop = false;
	/**
	 * Created once per cursor; getWriteControl always returns this same instance.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	public PlaylistCursor()
	{
	}

	/**
	 * Prepares the cursor for a new run: it zeroes the last timecodes, the fast-play adjustment
	 * and startTCOffset, and restores key-frame waiting, seek state, sample descriptions, packet
	 * counts and seek types. The node, startTC, endTC, real start values, buffer flags, seek
	 * targets and seek locations all survive.
	 */
	public synchronized void reset()
	{
		this.breakLoop = false;
		this.lastTC = 0;
		this.lastAudioTC = 0;
		this.lastVideoTC = 0;
		this.lastBroadcastTC = 0;
		this.lastVideoFastTC = 0;
		this.lastTCAdj = 0;
		this.startTCOffset = 0;
		this.forceVideoTC = -1;
		this.sendSeqCount = 0;
		this.waitForKeyFrame = true;
		this.videoCanPFrame = true;
		this.videoCanDFrame = true;
		this.seeking = false;
		this.seekStartStreamPos = null;
		this.seekVideoStreamPos = null;
		resetSampleDesc();
		resetPacketCounts();
		clearSeekTypes();
	}

	public PlaylistNode getNode()
	{
		return this.node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public long getStartTC()
	{
		return this.startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return this.startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return this.endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return this.lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return this.lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return this.lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return this.lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return this.lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return this.forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return this.realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public int getLastSendBufferTime()
	{
		return this.lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public long getSendSeqCount()
	{
		return this.sendSeqCount;
	}

	public void setSendSeqCount(long sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public long getAudioSampleDesc()
	{
		return this.audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return this.videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public long getSeekReqLocation()
	{
		return this.seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return this.seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public int getSeekTarget()
	{
		return this.seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return this.seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return this.seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return this.seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return this.seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isDelayedFillBuffer()
	{
		return this.delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFillBuffer()
	{
		return this.fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isFirstStream()
	{
		return this.firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return this.playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return this.startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isSendAbsAudioTC()
	{
		return this.sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return this.sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return this.sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isWaitForKeyFrame()
	{
		return this.waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	/**
	 * Adds the value to the fast-play video timecode; reset sets it back to 0.
	 */
	public void incLastVideoFastTC(long value)
	{
		this.lastVideoFastTC += value;
	}

	public void incSendSeqCount()
	{
		this.sendSeqCount++;
	}

	public void resetSampleDesc()
	{
		this.audioSampleDesc = -1;
		this.videoSampleDesc = -1;
		this.lastAudioCodecConfig = null;
		this.lastVideoCodecConfig = null;
	}

	/**
	 * Returns true only when a config is already stored and the new one has equal contents;
	 * otherwise it keeps the passed array as the new last config and returns false. For example,
	 * {1,2} returns false, then a new {1,2} returns true, then {1,3} returns false and replaces
	 * it. With nothing stored, even a null config returns false.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		if (this.lastAudioCodecConfig != null && Arrays.equals(this.lastAudioCodecConfig, config))
			return true;
		this.lastAudioCodecConfig = config;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		// Follows the same rule as the audio version, applied to the video codec config.
		if (this.lastVideoCodecConfig != null && Arrays.equals(this.lastVideoCodecConfig, config))
			return true;
		this.lastVideoCodecConfig = config;
		return false;
	}

	public List<Integer> getSeekTypes()
	{
		return this.seekTypes;
	}

	public void addSeekType(int seekType)
	{
		this.seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		this.seekTypes.clear();
	}

	public void incAudioPacketCount()
	{
		this.audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		this.videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		this.dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		this.audioPacketCount = 0;
		this.videoPacketCount = 0;
		this.dataPacketCount = 0;
	}

	/**
	 * Without settings, or with a multiplier of 0 or less, the timecode passes through unchanged.
	 * Otherwise the distance from fastStart (startTC plus startTCOffset) is divided by the
	 * multiplier, truncated, and added back. Example: start 1000, offset 0, multiplier 2.0 and
	 * timecode 5000 give distance 4000 and a result of 3000. Every call records its result for
	 * getLastTCAdj.
	 */
	public long calcTCAdj(long timecode)
	{
		long result = timecode;
		if (this.fastPlaySettings != null && this.fastPlaySettings.getMultiplier() > 0)
		{
			long fastStart = this.fastPlaySettings.getStartTC() + this.fastPlaySettings.getStartTCOffset();
			long distance = Math.abs(timecode - fastStart);
			result = fastStart + (long)(distance / this.fastPlaySettings.getMultiplier());
		}
		this.lastTCAdj = result;
		return result;
	}

	public long getLastTCAdj()
	{
		return this.lastTCAdj;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return this.writeControl;
	}

	/**
	 * Each call clears the shared results object before returning it, so a caller still holding an
	 * earlier reference sees its contents wiped by the next call.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		this.writeResults.reset();
		return this.writeResults;
	}

	/**
	 * Must be paired with leaveReader; each entry raises the count under the lock.
	 */
	public synchronized void enterReader()
	{
		this.readerCount++;
	}

	/**
	 * The count never drops below zero. Once it is zero, any break request is dropped so the next
	 * reader starts without one; an extra leave also clears it.
	 */
	public synchronized void leaveReader()
	{
		if (this.readerCount > 0)
			this.readerCount--;
		if (this.readerCount == 0)
			this.breakLoop = false;
	}

	/**
	 * Does nothing when no reader is inside, so an interrupt sent while idle is not remembered.
	 */
	public synchronized void setInterruptPlay()
	{
		if (this.readerCount > 0)
			this.breakLoop = true;
	}

	/**
	 * Synchronized, so a flag set on another thread is visible to the thread reading it here.
	 */
	public synchronized boolean isBreakLoop()
	{
		return this.breakLoop;
	}
}
