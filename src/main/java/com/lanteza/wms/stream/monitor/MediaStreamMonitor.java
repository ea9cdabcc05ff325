/*
 * Tracks the health of one media stream by polling its play-packet list on each monitor() call and
 * reducing what it sees to one integer health state. Each pass reads only packets newer than the
 * last sequence number seen. It checks the timecode gap between consecutive packets of each type
 * and the gap between the latest audio and video timecodes. It then tests wall-clock timeouts and
 * the enabled tolerance flags in a fixed order to pick one state code. All tracking and settings
 * share one lock, and getLock() hands it out; init() or setStream() must supply the stream before
 * monitor() has anything to read.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Turned on by init() when the class logger has debug enabled; while true, monitor() writes a
	 * summary line on every pass.
	 */
	public boolean debugLog = false;

	/**
	 * Health codes stored in healthState and mapped to text by healthStateToName(); zero is the
	 * only healthy value, and every code from 2 up is a failure reason chosen in monitor().
	 */
	public static final int MONITORSTATE_HEALTHY				= 0;
	public static final int MONITORSTATE_NOTSTARTED				= 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT	= 2;
	public static final int MONITORSTATE_STREAMTIMEOUT			= 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE	= 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE	= 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE	= 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE	= 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE	= 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE	= 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE	= 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT	= 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT			= 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT	= 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT			= 14;

	/**
	 * Guards all tracking state and settings; getLock() exposes it so callers can keep monitor()
	 * out while they read or change several values together.
	 */
	protected Object lock = new Object();
	
	protected IMediaStream stream = null;

	/**
	 * Starts at NOTSTARTED and becomes HEALTHY only from NOTSTARTED; once monitor() stores a
	 * failure code it stays there until reset(), even if packets resume.
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;
	/**
	 * Sequence number of the newest packet already processed; -1 means the next pass reads the
	 * whole packet list from index 0.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecodes of the last audio, video and data packets seen; -1 means none yet, which
	 * skips the gap check for that type and the audio/video sync check.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
		
	/**
	 * Wall-clock times, in milliseconds from System.currentTimeMillis(), of the passes that last
	 * saw each packet type; the video and audio timeouts measure from these.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	
	/**
	 * Wall-clock time of the last pass that processed any new packet; the stream timeout measures
	 * from it.
	 */
	protected long lastNewPacketsRT = -1;
	/**
	 * Wall-clock time of the first monitor() pass since construction or reset(); the stream, video
	 * and audio start-up timeouts measure from it.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	/**
	 * Set once any packet has been present, and cleared only by reset(); until then only the
	 * stream start-up timeout can fire.
	 */
	protected boolean isStreamStarted = false;
	
	/**
	 * Running totals of tolerance breaches, raised even when the matching check is disabled and
	 * cleared only by reset().
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	/**
	 * Millisecond limits on wall-clock gaps; a value of zero or less turns that timeout check off.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	/**
	 * Zero by default, so the per-type start-up and silence timeouts stay off until a setter gives
	 * them a positive value.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * Each enable flag only decides whether a breach changes healthState; the gap checks and
	 * counters run regardless. A gap above the positive limit or below the negative limit is a
	 * breach, both in timecode units.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	/**
	 * Largest allowed absolute difference between the latest video and audio timecodes, in
	 * timecode units.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	/**
	 * Reuses the instance without clearing tracking state; reset() does that.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void close()
	{
		this.stream = null;
	}
	
	/**
	 * Clears only per-packet tracking, so monitor() can restart its sequence walk without losing
	 * start-up status, counters or firstMonitorTC.
	 */
	private final void resetPacketTracking()
	{
		lastSeq = -1;
		
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;

		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	public void reset()
	{
		// Logs before taking the lock, and builds the text from the stream context helper.
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.copyValueOf(-45 - -6, "") + getStreamContext() + "");
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;

			resetPacketTracking();
			
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;

			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Gives the stream's context string for log lines, or a fixed text when no stream is attached.
	 */
	private final String getStreamContext()
	{
		String ret = "";
		if (stream == null)
			ret = FileChunk.copyValueOf(872 / 128, "");
		else
			ret = stream.getContextStr();
		return ret;
	}
	
	public void monitor()
	{
		// The first pass leaves monitorTimeDelta at zero; later passes report the milliseconds
		// since the previous call, which is only logged.
		long timeNow = System.currentTimeMillis();
		long monitorTimeDelta = 0;
		if (lastMonitorTC > 0)
			monitorTimeDelta = timeNow - lastMonitorTC;
		lastMonitorTC = timeNow;
		
		if (firstMonitorTC < 0)
			firstMonitorTC = timeNow;
		
		long debugFirstSeq = -1;
		long debugLastSeq = -1;
		
		try
		{
			boolean hasPackets = false;
			boolean newPackets = false;
			boolean isVideoOutOfPosTolerance = false;
			boolean isAudioOutOfPosTolerance = false;
			boolean isDataOutOfPosTolerance = false;
		
			boolean isVideoOutOfNegTolerance = false;
			boolean isAudioOutOfNegTolerance = false;
			boolean isDataOutOfNegTolerance = false;
		
			boolean isAvSyncOutOfTolerance = false;
		
			boolean newVideoPackets = false;
			boolean newAudioPackets = false;
		
			int nodeSeqStart = 0;
			int nodeSeqEnd = 0;
		
			int debugNewPacketsCount = 0;
			int debugNewAudioPacketsCount = 0;
			int debugNewVideoPacketsCount = 0;
			int debugNewDataPacketsCount = 0;
		
			long audioTCDelta = 0;
			long videoTCDelta = 0;
			long dataTCDelta = 0;
	
			synchronized(lock)
			{
		
				// With no stream or a null list, hasPackets and newPackets stay false, so only the
				// timeout checks below can change the state.
				if (stream != null)
				{
					List<?> nodeList = stream.getPlayPackets();
		
					if (nodeList != null)
					{
						nodeSeqEnd = nodeList.size();
						
						if (nodeSeqEnd > 0)
						{
							hasPackets = true;
							
							// The list's last element carries the newest sequence number, used to
							// work out how many trailing entries are new.
							AMFPacket packet = (AMFPacket) nodeList.get(nodeSeqEnd - 1);
			
							if (lastSeq < 0)
								nodeSeqStart = 0;
							else
							{
								// Assumes sequence numbers rise by one per list entry. Example: 10
								// entries, newest seq 105, lastSeq 100 gives start 10 - 5 = 5, so
								// indices 5..9 (seq 101..105) are read. If newest seq equals
								// lastSeq, start equals the size and the loop runs zero times.
								nodeSeqStart = (int) (nodeSeqEnd - (packet.getSeq() - lastSeq));
								
								// reset tracking if packets were skipped since the last pass
								if (nodeSeqStart < 0)
								{
									// Example: 10 entries, newest seq 105, lastSeq 90 gives start
									// -5; the old timecodes no longer chain to the oldest packet,
									// so tracking is cleared and the whole list is read as if
									// first seen.
									resetPacketTracking();
									nodeSeqStart = 0;
								}
							}
			
							for (int i = nodeSeqStart; i < nodeSeqEnd; i++)
							{
								AMFPacket packetNode = (AMFPacket) nodeList.get(i);
			
								// Updated per packet, so an exception partway through keeps the
								// position reached so far for the next pass.
								lastSeq = packetNode.getSeq();
			
								debugNewPacketsCount++;
			
								int packetType = packetNode.getType();
								long packetTC = packetNode.getAbsTimecode();
								
								if (debugFirstSeq < 0)
									debugFirstSeq = lastSeq;
								
								debugLastSeq = lastSeq;
								
								switch(packetType)
								{
								// Type 8 packets are tracked as audio. Example: lastAudioTC 1000
								// and packet 4500 gives a gap of 3500, above 3000, so it is a
								// positive breach; packet 400 gives -600, below -500, so it is a
								// negative breach. The delta kept is that of the last breach in
								// the pass.
								case 8:
		
									if (lastAudioTC >= 0)
									{
										if (packetTC - lastAudioTC > streamMonitorAudioTCPosTolerance)
										{
											isAudioOutOfPosTolerance = true;
											audioTCDelta = packetTC - lastAudioTC;
											audioOutOfToleranceCount++;
										}
										else if (packetTC - lastAudioTC < streamMonitorAudioTCNegTolerance)
										{
											isAudioOutOfNegTolerance = true;
											audioTCDelta = packetTC - lastAudioTC;
											audioOutOfToleranceCount++;
										}
									}
									
									newAudioPackets = true;
									
									lastAudioTC = packetTC;
									lastAudioRT = timeNow;
									debugNewAudioPacketsCount++;
		
									break;
								// Type 9 packets are tracked as video, with the same gap test
								// against the video limits.
								case 9:
									if (lastVideoTC >= 0)
									{
										if (packetTC - lastVideoTC > streamMonitorVideoTCPosTolerance)
										{
											isVideoOutOfPosTolerance = true;
											videoTCDelta = packetTC - lastVideoTC;
											videoOutOfToleranceCount++;
										}
										else if (packetTC - lastVideoTC < streamMonitorVideoTCNegTolerance)
										{
											isVideoOutOfNegTolerance = true;
											videoTCDelta = packetTC - lastVideoTC;
											videoOutOfToleranceCount++;
										}
									}
									
									newVideoPackets = true;
									
									lastVideoTC = packetTC;
									lastVideoRT = timeNow;
									debugNewVideoPacketsCount++;
		
									break;
								// Types 15 and 18 both feed the single data track; other types are
								// counted as new packets but skip every gap and sync check.
								case 15:
								case 18:
									if (lastDataTC >= 0)
									{
										if ((packetTC - lastDataTC) > streamMonitorDataTCPosTolerance)
										{
											isDataOutOfPosTolerance = true;
											dataTCDelta = packetTC - lastDataTC;
											dataOutOfToleranceCount++;
										}
										else if ((packetTC - lastDataTC) < streamMonitorDataTCNegTolerance)
										{
											isDataOutOfNegTolerance = true;
											dataTCDelta = packetTC - lastDataTC;
											dataOutOfToleranceCount++;
										}
									}
									lastDataTC = packetTC;
									lastDataRT = timeNow;
									debugNewDataPacketsCount++;
		
									break;
								default:
									break;
								}
		
								// Runs after each audio or video packet once both have been seen.
								// Example: video 10000 and audio 8200 differ by 1800, above 1500,
								// so the pass is flagged and the counter rises once per such
								// packet.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if (packetType == 9 || packetType == 8)
									{
										if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
										{
											isAvSyncOutOfTolerance = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}
		
							}
							
							newPackets = debugNewPacketsCount > 0;
						}
					}
				}
		
				int timeoutReason = -1;
				
				// A single non-empty list marks the stream started even when no packet in it was
				// new.
				if (!isStreamStarted)
				{
					if (hasPackets)
						isStreamStarted = true;
					else if (timeNow - firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
						timeoutReason = MONITORSTATE_STREAMSTARTUPTIMEOUT;
				}
		
				// Checks are tried in a chain, and each later group runs only if no earlier one
				// chose a reason: stream silence, then video timeouts, then audio timeouts, then
				// tolerances.
				if (isStreamStarted)
				{
					if (timeoutReason < 0)
					{
						// On the pass that first starts the stream, every packet in the list is
						// new, so lastNewPacketsRT is set before the silence test can ever read
						// its -1 value.
						if (newPackets)
							lastNewPacketsRT = timeNow;
						else if (timeNow - lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
							timeoutReason = MONITORSTATE_STREAMTIMEOUT;
						
						if (timeoutReason < 0)
						{
							// Video start-up is timed from the first monitor() pass, not from the
							// moment the stream started.
							if (lastVideoTC < 0)
							{
								if (streamMonitorVideoStartTimeout > 0 && timeNow - firstMonitorTC > streamMonitorVideoStartTimeout)
									timeoutReason = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
							}
							else
							{
								if (!newVideoPackets && streamMonitorVideoTimeout > 0 && timeNow - lastVideoRT > streamMonitorVideoTimeout)
									timeoutReason = MONITORSTATE_VIDEOTIMEOUT;
							}
							
							if (timeoutReason < 0)
							{
								if (lastAudioTC < 0)
								{
									if (streamMonitorAudioStartTimeout > 0 && timeNow - firstMonitorTC > streamMonitorAudioStartTimeout)
										timeoutReason = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
								}
								else
								{
									if (!newAudioPackets && streamMonitorAudioTimeout > 0 && timeNow - lastAudioRT > streamMonitorAudioTimeout)
										timeoutReason = MONITORSTATE_AUDIOTIMEOUT;
									
								}
								
								if (timeoutReason < 0)
								{
									// These four groups are not exclusive: each enabled group
									// overwrites the one before, so AV sync beats data, data beats
									// audio and audio beats video; within a group a negative
									// breach beats a positive one.
									if (streamMonitorVideoTCToleranceEnable)
									{
										if (isVideoOutOfNegTolerance)
											timeoutReason = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
										else if (isVideoOutOfPosTolerance)
											timeoutReason = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
									}
									
									if (streamMonitorAudioTCToleranceEnable)
									{
										if (isAudioOutOfNegTolerance)
											timeoutReason = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
										else if (isAudioOutOfPosTolerance)
											timeoutReason = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
									}
									
									if (streamMonitorDataTCToleranceEnable)
									{
										if (isDataOutOfNegTolerance)
											timeoutReason = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
										else if (isDataOutOfPosTolerance)
											timeoutReason = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
									}
									
									if (streamMonitorAVSyncToleranceEnable)
									{
										if (isAvSyncOutOfTolerance)
											timeoutReason = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
									}
								}
							}
						}
					}
				}
				
		
				// A reason found this pass always replaces the current state; with none, only the
				// NOTSTARTED to HEALTHY step is taken, so a failure state is never cleared here.
				if (timeoutReason >= 0)
					healthState = timeoutReason;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;
		
				// Builds the debug line under the lock so the counters and state it prints match
				// this pass.
				if (debugLog)
				{
					StringBuffer msgBuff = new StringBuffer();
					msgBuff.append(Base64.insert("", 16 - -42) + getStreamContext() + Base64.insert("", 450 / 140));
					msgBuff.append(FileChunk.copyValueOf(53 * 23, "") + monitorTimeDelta);
					msgBuff.append(Base64.insert("", 509 / 92) + debugFirstSeq + "" + debugLastSeq + "" + lastSeq);
					msgBuff.append(FileChunk.copyValueOf(1384 / 253, "") + healthState);
					msgBuff.append(Base64.insert("", 56 - 20) + debugNewPacketsCount + "" + debugNewAudioPacketsCount + "" + debugNewVideoPacketsCount + "" + debugNewDataPacketsCount);
					msgBuff.append(FileChunk.copyValueOf(1152 / 205, "") + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + audioTCDelta);
					msgBuff.append(FileChunk.copyValueOf(9 * 41, "") + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + videoTCDelta);
					msgBuff.append(FileChunk.copyValueOf(-50 - 9, "") + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + dataTCDelta);
					msgBuff.append(FileChunk.copyValueOf(411 / 86, "") + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);
		
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(msgBuff.toString());
				}
		
			}	
		}
		catch ( Exception e )
		{
			// Any exception ends the pass here after logging; changes already made to tracking
			// state and counters are kept.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.insert("", -6 - 39) + e.toString());
		}
		
	}

	/**
	 * Reads under the lock so a caller never sees the value while a monitor() pass is halfway
	 * through.
	 */
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}

	/**
	 * Static, so text can be produced for a stored code without an instance; codes outside the
	 * listed constants get the default text set before the switch.
	 */
	static public String healthStateToName(int healthState)
	{
		String ret = FileChunk.copyValueOf(27 * 33, "");
		switch(healthState)
		{
		case MONITORSTATE_HEALTHY:
			ret = FileChunk.copyValueOf(36 - -10, "");
			break;
		case MONITORSTATE_NOTSTARTED:
			ret = Base64.insert("", 11 * 45);
			break;
		case MONITORSTATE_STREAMSTARTUPTIMEOUT:
			ret = FileChunk.copyValueOf(38 - 23, "");
			break;
		case MONITORSTATE_STREAMTIMEOUT:
			ret = FileChunk.copyValueOf(1596 / 234, "");
			break;
		case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
			ret = FileChunk.copyValueOf(57 * 21, "");
			break;
		case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
			ret = FileChunk.copyValueOf(-48 - 43, "");
			break;
		case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
			ret = Base64.insert("", 23 - 57);
			break;
		case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
			ret = Base64.insert("", -17 - -21);
			break;
		case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
			ret = Base64.insert("", 21 * 15);
			break;
		case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
			ret = Base64.insert("", -61 - 62);
			break;
		case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
			ret = Base64.insert("", -26 - -63);
			break;
		case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
			ret = Base64.insert("", 22 - 4);
			break;
		case MONITORSTATE_VIDEOTIMEOUT:
			ret = Base64.insert("", 121 + 52);
			break;
		case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
			ret = Base64.insert("", 51 * 41);
			break;
		case MONITORSTATE_AUDIOTIMEOUT:
			ret = FileChunk.copyValueOf(-59 + 73, "");
			break;
		}
		
		return ret;
	}

	/**
	 * Each setting getter and setter takes the lock, so a new value applies from the next
	 * monitor() pass and never changes in the middle of one.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	/**
	 * Zero or a negative value turns off the stream start-up timeout.
	 */
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		 synchronized(lock)
		 {
			 this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		 }
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	 }

	/**
	 * Zero or a negative value turns off the stream silence timeout.
	 */
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		 synchronized(lock)
		 {
			 this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		 }
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Returns -1 until the first monitor() pass after construction or reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * The counters count breaches one packet at a time, so one pass can raise them by more than
	 * one.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Swapping streams leaves lastSeq and the timecodes in place; the next pass works out its
	 * start index from them unless reset() is called first.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * Needs a positive value to take effect; measured in milliseconds from the first monitor()
	 * pass.
	 */
	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	/**
	 * Fires only on a pass with no new video packets and more than this many milliseconds since
	 * video was last seen; zero turns it off.
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * Needs a positive value to take effect; measured in milliseconds from the first monitor()
	 * pass.
	 */
	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	/**
	 * Fires only on a pass with no new audio packets and more than this many milliseconds since
	 * audio was last seen; zero turns it off.
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}

}
