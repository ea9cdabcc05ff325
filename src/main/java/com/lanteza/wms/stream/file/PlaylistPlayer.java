/*
 * Streams a playlist of media files to one client stream in timed passes: each play(...) call
 * opens or advances a reader on the current node, sends start, seek or unpause notices, fills the
 * client buffer, then writes just far enough ahead of wall-clock time. Control calls such as seek,
 * pause, startPlay, reset and shutdown only change a shared PlaylistCursor while holding the
 * stream's monitor, and the next pass acts on that state. Node timecodes are shifted by the
 * durations of earlier nodes into one continuous timeline. Each writing pass records a tracker
 * with the client's write listener, whose acknowledgements drive lag-based frame thinning and
 * refusal of seeks.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{

	/**
	 * Seek kinds stored in the cursor by seekWithType and startPlay; the next play pass switches
	 * on them to send a play start, a seek notice or an unpause notice. SEEKTYPE_NONE also marks a
	 * fresh start for play logging.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	
	/**
	 * Nodes played in order; currentIndex points into it and is clamped back to the last index by
	 * finishNode after the final node ends.
	 */
	private Playlist playlist = null;
	/**
	 * Reader for the current node only; it is closed and set to null when the node changes, on a
	 * full reset and on shutdown, and reopened lazily by play, seekWithType, length, size or
	 * updateLoggingValues.
	 */
	private IMediaReader reader = null;
	/**
	 * Playback state shared by play passes and control calls; control calls change it while
	 * holding the stream's monitor.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	private int currentIndex = 0;
	/**
	 * Set once the last node or a single-frame node has ended; finishNode then does nothing, and
	 * play skips steady-state writing until a reset or a new start clears it.
	 */
	private boolean finished = false;
	/**
	 * Scratch buffer passed to StreamUtils.directOutput for chunked writes; ensureBufferSize only
	 * grows it, so it holds at least one chunk at the largest chunk size seen.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused header for direct writes: index 0 is the message type, 1 the payload length and 2 the
	 * timecode truncated to 32 bits.
	 */
	private int rtmpHeader[] = null;
	/**
	 * Guards bufferTime and the reads of it that feed cursor.setLastSendBufferTime, separately
	 * from the stream's monitor.
	 */
	private Object bufferLock = null;
	/**
	 * Client buffer length in milliseconds set through setBufferTime; zero or less makes a start
	 * fall back to 1000/1000/500 ms buffering.
	 */
	private int bufferTime = 0;
	
	/**
	 * Cleared by shutdown; each locked section of play re-checks it and abandons the pass once it
	 * is false.
	 */
	private boolean active = true;
	/**
	 * When true, writing follows wall-clock time; when false each steady-state pass writes a fixed
	 * currentLagTime ahead. startPlay copies the player's throttled flag into it.
	 */
	private boolean adaptiveBuffer = true;
	
	/**
	 * True while a play start, seek or unpause notice has gone out without a matching stop;
	 * end-of-node handling reads and clears it so the stop is sent once.
	 */
	private boolean pendingStop = false;
	
	/**
	 * The thresholds below are milliseconds of tracker lag: above low, mid and high the video
	 * filter drops to 3, 1 and 0, and above max-lag the audio filter turns on. bypassSeqCheck
	 * switches this thinning off.
	 */
	private boolean bypassSeqCheck = false;
	private int lowBufferThreshold = 1000;
	private int midBufferThreshold = 2000;
	private int highBufferThreshold = 3000;
	private int maxLagThreshold = 3000;
	/**
	 * Number of writes after a start or a buffer increase before lag-based filtering may apply;
	 * earlier passes always use filter 7.
	 */
	private int minSendSeqCount = 2;
	/**
	 * Defaults copied into the current* values at construction and again at every start, seek or
	 * unpause.
	 */
	private int defaultBufferTime = 2000;
	private int defaultLagTime = 2000;
	private int defaultBufferTimeLow = 1000;
	
	/**
	 * currentBufferTime is the minimum write-ahead target, currentLagTime the floor and fixed step
	 * for write-ahead, and currentBufferTimeLow how far past the target data may run before a pass
	 * writes nothing.
	 */
	private int currentBufferTime = 0;
	private int currentLagTime = 0;
	private int currentBufferTimeLow = 0;
	
	/**
	 * Upper bound in milliseconds for the initial fill's maxTC and for each steady-state
	 * write-ahead step.
	 */
	private int maxTimecode = 8000;
	
	/**
	 * One record per play pass that wrote bytes, linked newest-first through previous; the client
	 * write listener reports one back once its bytes are sent, and serial comparisons against that
	 * report measure lag and pending starts.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		/**
		 * Taken from the outer trackerSerial counter, so serials strictly increase in creation
		 * order; comparisons such as serial >= lastPendingTC rely on this.
		 */
		long serial = 0;
		/**
		 * True only for trackers created at a start, seek or unpause; these are what
		 * countPendingTrackers and the steady-state check count.
		 */
		boolean countsPending = false;
		int bufferTime = 0;
		PlaylistTracker previous = null;
		
		public PlaylistTracker()
		{
			serial = ++trackerSerial;
		}
	}
	
	/**
	 * A media switch queued by switchName; the play pass that takes it reads only name and
	 * streamExt.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String queryStr = null;
		String streamExt = null;
		String uri = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String name,String queryStr,String streamExt,String uri,double playStart,double playLen,int playReset)
		{
			this.name=name;
			this.queryStr=queryStr;
			this.streamExt=streamExt;
			this.uri=uri;
			this.playStart=playStart;
			this.playLen=playLen;
			this.playReset=playReset;
		}
		
		@Override
		public String toString()
		{
			// Wraps the name between two fixed strings for the console line printed when the
			// switch is taken.
			return FileChunk.copyValueOf(63 * 25, "")+name+Base64.insert("", 279 / 42);
		}
	}

	
	
	/**
	 * Set by switchName from any thread and taken with getAndSet(null) in play, so a newer request
	 * replaces an untaken older one and each request is handled at most once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * Whether burst start and stop markers are written around packet writes; decided once, on the
	 * first pass that reaches the check, and only when useBurstCheck is on.
	 */
	private boolean burstCapable = false;
	private boolean useBurstCheck = true;
	private boolean firstBurstCheck = true;
	
	
	/**
	 * Stores the playlist and stream, then reads tuning values from the stream's properties, each
	 * falling back to its field default when the property is absent.
	 */
	public PlaylistPlayer(Playlist playlist,IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		
		rtmpHeader = new int[5];
		bufferLock = new Object();

		// Starts at the first node; marking it as the first stream makes the first play start go
		// out without the reset flag, since sendPlayStart receives !isFirstStream().
		synchronized (this.stream)
		{
			currentIndex = 0;
			finished = false;
			cursor.setFirstStream(true);
		}
		
		// The logger stays null unless debug is on, so the debug lines below are skipped
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			
		
		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			String seekTarget = props.getPropertyStr(FileChunk.copyValueOf(53 - 30, ""),null);
			String videoSeekTarget = props.getPropertyStr(FileChunk.copyValueOf(-60 - -33, ""),null);
			
			bypassSeqCheck = props.getPropertyBoolean(FileChunk.copyValueOf(-25 - -27, ""), bypassSeqCheck);
			
			lowBufferThreshold = props.getPropertyInt(Base64.insert("", 119 / 33), lowBufferThreshold);
			midBufferThreshold = props.getPropertyInt(FileChunk.copyValueOf(44 - -59, ""), midBufferThreshold);
			highBufferThreshold = props.getPropertyInt(FileChunk.copyValueOf(434 / 88, ""), highBufferThreshold);
			// The max-lag threshold defaults to the high-buffer threshold, so setting only the
			// high threshold moves both.
			maxLagThreshold = highBufferThreshold;
			maxLagThreshold = props.getPropertyInt(Base64.insert("", 53 * 43), maxLagThreshold);
			
			minSendSeqCount = props.getPropertyInt(FileChunk.copyValueOf(47 - -37, ""), minSendSeqCount);
			maxOpenFailures = props.getPropertyInt(Base64.insert("", 95 - 84), maxOpenFailures);
			
			defaultBufferTime = props.getPropertyInt(FileChunk.copyValueOf(49 * 31, ""), defaultBufferTime);
			defaultLagTime = props.getPropertyInt(FileChunk.copyValueOf(41 * 49, ""), defaultLagTime);
			defaultBufferTimeLow = props.getPropertyInt(Base64.insert("", 54 - 60), defaultBufferTimeLow);
			maxTimecode = props.getPropertyInt(FileChunk.copyValueOf(281 / 85, ""), maxTimecode);
			
			useBurstCheck = props.getPropertyBoolean(FileChunk.copyValueOf(43 - 25, ""), useBurstCheck);
			
			currentBufferTime = defaultBufferTime;
			currentLagTime = defaultLagTime;
			currentBufferTimeLow = defaultBufferTimeLow;
			
			if (logger != null)
			{
				logger.debug(Base64.insert("", 45 * 23)+bypassSeqCheck);
				logger.debug(FileChunk.copyValueOf(-20 - 9, "")+lowBufferThreshold);
				logger.debug(Base64.insert("", 5 * 19)+midBufferThreshold);
				logger.debug(Base64.insert("", 31 - 20)+highBufferThreshold);
				logger.debug(FileChunk.copyValueOf(70 + 90, "")+maxLagThreshold);
				logger.debug(FileChunk.copyValueOf(26 - -10, "")+minSendSeqCount);
				logger.debug(Base64.insert("", 17 * 39)+maxOpenFailures);
				logger.debug(FileChunk.copyValueOf(13 + 5, "")+defaultBufferTime);
				logger.debug(FileChunk.copyValueOf(-45 - 16, "")+defaultLagTime);
				logger.debug(Base64.insert("", 14 - -54)+defaultBufferTimeLow);
				logger.debug(FileChunk.copyValueOf(851 / 254, "")+maxTimecode);
			}
			
			
			// The seek target property selects one of three pairings of overall and video seek
			// targets for the cursor; values are trimmed, and an unrecognized value is logged as
			// an error while the cursor keeps its own targets.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(FileChunk.copyValueOf(32 - -54, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.insert("", 412 / 80)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.insert("", 34 - 12)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 51 * 15)+seekTarget);
				
				if (logger != null)
					logger.debug(FileChunk.copyValueOf(-25 - 46, "")+seekTarget);
			}
			
			// Applied after the pairing above, so this property overrides only its video half;
			// this value is compared without trimming.
			if (videoSeekTarget != null)
			{
				if (videoSeekTarget.equalsIgnoreCase(Base64.insert("", 66 + 39)))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (videoSeekTarget.equalsIgnoreCase(Base64.insert("", 52 - 63)))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (videoSeekTarget.equalsIgnoreCase(Base64.insert("", -55 - -6)))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 153 / 34)+videoSeekTarget);
				
				if (logger != null)
					logger.debug(FileChunk.copyValueOf(-12 - 18, "")+videoSeekTarget);
			}
		}	
	}

	/**
	 * True only when the stream has a client and testFlashVersion with an empty version list gives
	 * a non-negative result; a stream with no client is never burst capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean result = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			int bc = client.testFlashVersion(new int[]{});
			if (bc < 0)
				return false;
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Writes the stream's burst start marker when burstCapable is set; any exception from the
	 * write is dropped, so a failed marker never ends the pass.
	 */
	protected void sendBurstStart(OutputStream outStream,IMediaStream stream)
	{
		if (!burstCapable)
			return;
		
		byte[] msg = stream.getBurstStartStop(true);
		try
		{
			outStream.write(msg);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Counterpart of sendBurstStart for the stop marker, with the same handling of write errors.
	 */
	protected void sendBurstEnd(OutputStream outStream,IMediaStream stream)
	{
		if (!burstCapable)
			return;
		
		byte[] msg = stream.getBurstStartStop(false);
		try
		{
			outStream.write(msg);
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Only queues the request; the next play pass opens the new media and swaps readers when the
	 * timing allows.
	 */
	public void switchName(String name,String queryStr,String streamExt,String uri,double playStart,double playLen,int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name,queryStr,streamExt,uri,playStart,playLen,playReset));
	}
	
	/**
	 * Publishes the node as a global log value for the logging call that follows; each use is
	 * paired with clearLogNode right after that call.
	 */
	private final void setLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -40 + 74), node);
	}
	
	/**
	 * Returns the node set by setLogNode, or the current playlist node when none is set.
	 */
	private final PlaylistNode getLogNode()
	{
		PlaylistNode result = null;
		
		Object val = WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(-40 - 31, ""));
		if (val != null)
		{
			result = (PlaylistNode)val;
		}
		else
			result = playlist.get(currentIndex);
		
		return result;
	}
	
	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(42 - 63, ""));
	}
	
	/**
	 * Only ever grows: asking for 128 bytes while a 4096-byte array exists keeps the 4096-byte
	 * array.
	 */
	private final void ensureBufferSize(int size)
	{
		boolean resize = false;
		if (chunkBuffer == null)
			resize = true;
		else if (chunkBuffer.length < size)
			resize = true;
		
		if (resize)
			chunkBuffer = new byte[size];
	}
	
	
	
	/**
	 * Interrupts the cursor and clears active before closing the reader, so a concurrent play pass
	 * leaves at its next locked check.
	 */
	public void shutdown()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			
			active = false;
			if (reader != null)
				reader.close();
			reader = null;
		}
	}
	
	/**
	 * A full reset goes back to the first node, closes the reader, flags a playlist reset so the
	 * next start sends sendPlayReset, zeroes the last timecode and drops the tracker chain and the
	 * video filter back to 7. Either kind clears finished.
	 */
	public void reset(boolean fullReset)
	{
		synchronized (stream)
		{
			if (fullReset)
			{
				currentIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerTC=-1;
				lastPlayTracker=null;
				lastVideoFilter=7;
			}
			finished = false;
		}
	}

	/**
	 * Flags the cursor so the next play pass runs its start and initial-fill steps.
	 */
	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}


	/**
	 * Sends a generated data message and then each metadata buffer from the reader as a 0x12 data
	 * message at the given timecode. Returns the bytes written and adds each buffer's bytes and a
	 * count to statsOut[4] and statsOut[5]; returns 0 without a reader or metadata.
	 */
	public int sendMetadata(OutputStream outStream,long statsOut[],AMFObj respMetaObj,long timecode)
	{
		int size = 0;
		if (reader == null)
			return size;
		
		List<ByteBuffer> metadata = reader.getMetadata();
		if (metadata != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureBufferSize(chunkSize);
			
			ResponseFunction metadataFuncMessage = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			metadataFuncMessage.createSeekMessage(FileChunk.copyValueOf(5 * 31, ""));
			metadataFuncMessage.setSrc(stream.getSrc());				
			metadataFuncMessage.setType(0x12);
			metadataFuncMessage.setTimecode(timecode);
			AMFDataObj metadataFuncBody = new AMFDataObj();
			metadataFuncBody.put(FileChunk.copyValueOf(134 / 32, ""), new AMFDataItem(Base64.insert("", 19 - 58)));
			metadataFuncMessage.addBody(metadataFuncBody);			
			
			size += metadataFuncMessage.write(outStream,true,chunkSize);
			
			Iterator<ByteBuffer> it = metadata.iterator();
			while (it.hasNext())
			{
				ByteBuffer mdbuf = it.next();
				// The whole backing array is sent; the buffer's position and limit are not
				// consulted.
				byte b[] = mdbuf.array();
				rtmpHeader[0] = 0x12;
				rtmpHeader[1] = b.length;
				// Masking keeps the low 32 bits of the timecode, so 4294967396 becomes 100.
				rtmpHeader[2] = (int)(timecode & 0xFFFFFFFFL);
				int writeLength = StreamUtils.directOutput( b,rtmpHeader, true, stream.getSrc(), outStream, respMetaObj, chunkBuffer,chunkSize);
				size += writeLength;
				statsOut[4] += writeLength;	
				statsOut[5] ++;
			}
		}
		
		return size;
	}


	/**
	 * Called when a node's data has run out or it could not be opened; always tries to advance to
	 * the next node.
	 */
	private final int handleNodeEnd(OutputStream outStream,PlaylistNode node)
	{
		return finishNode(outStream,node,true);
	}
	
	/**
	 * Does nothing once finished is set, so a second end sends no duplicate stop. With newNode the
	 * index moves forward; otherwise only a pending stop is sent and the cursor reset. Returns
	 * bytes written.
	 */
	private final int finishNode(OutputStream outStream,PlaylistNode node,boolean newNode)
	{
		String streamName = node.getName();
		int size = 0;
		if (finished == false)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;
			
			if (newNode)
			{
				// The play-stop log entry is written once per logged play: the flag set when play
				// started is cleared here.
				if (stream.isSendPlayStopLogEvent())
				{
					setLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.insert("", 34 + 71),"",200,streamName);
					clearLogNode();
					
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}
				
				
				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureBufferSize(chunkSize);

				// Move to next node in the playlist
				currentIndex++;
				// Past the last node the player finishes; the stop status and play stop are sent
				// only if a start, seek or unpause is still unmatched.
				if (currentIndex >= playlist.size())
				{
					// Node-local last timecode plus the node offset gives the timeline position
					// the client sees.
					long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
					boolean sendStop = pendingStop;
					pendingStop = false;
					
					if (logger != null)
						logger.debug(FileChunk.copyValueOf(63 * 21, "")+cursor.getLastTC()+Base64.insert("", 15 * 17)+timecode);
					
					// Send audio end zero length packet
					rtmpHeader[0] = 0x08;
					// A zero-length audio message (type 0x08) at that timecode marks the end of
					// audio for the client.
					rtmpHeader[1] = 0;
					rtmpHeader[2] = (int)(timecode & 0xFFFFFFFFL);
					size += StreamUtils.directOutput( (byte[])null,rtmpHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer,chunkSize);
					
					if (sendStop)
					{
						size += stream.sendPlayStatus(outStream,timecode,2,0.0,0.0);
						if (logger != null)
							logger.debug(FileChunk.copyValueOf(45 * 47, "")+cursor.getLastTC()+FileChunk.copyValueOf(1097 / 252, "")+timecode);
						size += stream.sendPlayStop(outStream,timecode,streamName);
					}
					
					// Clamped back to the last node so later playlist.get(currentIndex) calls stay
					// in range.
					currentIndex = playlist.size()-1;
					finished = true;
				}
				else
				{
					// Another node follows: no stop is sent between nodes, so pendingStop is just
					// dropped, and a status with code 1 is sent instead of the 2 used at playlist
					// end.
					long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
					pendingStop = false;
					
					if (logger != null)
						logger.debug(FileChunk.copyValueOf(106 + 53, "")+cursor.getLastTC()+Base64.insert("", 53 + 43)+timecode);
					
					// Send audio end zero length packet
					rtmpHeader[0] = 0x08;
					rtmpHeader[1] = 0;
					rtmpHeader[2] = (int)(timecode & 0xFFFFFFFFL);
					size += StreamUtils.directOutput( (byte[])null,rtmpHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer,chunkSize);
					
					size += stream.sendPlayStatus(outStream,timecode,1,0.0,0.0);
					
					// Closing and clearing the reader makes the next play pass open the new
					// current node.
					if (reader != null)
						reader.close();
					
					reader = null;
					
					// The reset cursor is flagged to start playing with absolute timecodes on
					// every track, so the next node begins with a full start sequence.
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else 
			{
				// Ending without advancing: a stop goes out only for an unmatched start, and the
				// cursor is reset while the index stays.
				long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
				boolean sendStop = pendingStop;
				pendingStop = false;
				
				if (sendStop)
				{
					if (logger != null)
						logger.debug(Base64.insert("", 57 * 11)+cursor.getLastTC()+FileChunk.copyValueOf(95 + 122, "")+timecode);

					size += stream.sendPlayStop(outStream,timecode,streamName);
				}
				
				cursor.reset();
			}
		}

		return size;
	}

	/**
	 * Creates a reader without opening it; callers open it themselves so each can handle an open
	 * failure in its own way.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node,false);
	}
	
	/**
	 * Picks a reader by the node's lower-cased stream extension and initializes it against the
	 * application's storage path, opening it only when open is true. Returns null when the factory
	 * has no reader for the extension.
	 */
	private final IMediaReader createReader(PlaylistNode node,boolean open)
	{
		String mediaExt = node.getStreamExt().toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaExt);
		if (mediaReader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String storagePath = appInstance.getStreamStoragePath();
			
			mediaReader.init(appInstance,stream,node.getStreamExt(),storagePath,node.getName());
			if (open)
				mediaReader.open(storagePath,node.getName());
		}

		return mediaReader;
	}

	/**
	 * Computes and caches the node's start and stop timecodes and returns stop minus start, never
	 * below zero. Each uncached value opens, seeks and closes a separate reader, so the playing
	 * reader keeps its position.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		long durationMS = 0;
		IMediaReader localReader = null;
		
		// A requested start is snapped with seek mode 1 to where the reader can begin; a failed
		// seek keeps the requested value, and no requested start gives 0.
		if (node.isStartTCValid() == false)
		{
			long startTC = 0;
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());
				if (localReader == null)
					localReader = createReader(node,true);
				PlaylistSeekResult result = localReader.seek(startTC,1);
				if (result != null)
					startTC = result.getResultTimecode();
				if (localReader != null)
					localReader.close();
				localReader = null;
			}
			node.setStartTC(startTC);
		}
		
		// With a play length the stop is start plus length snapped with seek mode 4, otherwise the
		// file's full duration. Example: start 5000 and length 10000 request 15000; if seeks snap
		// start to 4800 and stop to 15200, the duration is 10400.
		if (node.isStopTCValid() == false)
		{
			long stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				long startTC = 0;
				if (node.getPlayStart() > 0)
					startTC = Math.round(node.getPlayStart());
	
				stopTC = startTC+Math.round(node.getPlayLen());
	
				if (localReader == null)
					localReader = createReader(node,true);
				PlaylistSeekResult result = localReader.seek(stopTC,4);
				if (result != null)
					stopTC = result.getResultTimecode();
				if (localReader != null)
					localReader.close();
				localReader = null;
			}
			else
			{
				String rootDir = stream.getStreams().getAppInstance().getStreamStoragePath();
								
				if (localReader == null)
					localReader = createReader(node,true);
				stopTC = localReader.getDuration();
				if (localReader != null)
					localReader.close();
				localReader = null;
			}
			node.setStopTC(stopTC);
		}
						
		durationMS = (node.getStopTC()-node.getStartTC());
		if (durationMS < 0)
			durationMS = 0;

		return durationMS; 
	}
	
	
	/**
	 * Maps a node's own timecodes onto the playlist timeline: the sum of earlier nodes' durations
	 * minus this node's start timecode. Example: earlier durations 10000 and 5000 with a start of
	 * 2000 give 13000, so node time 2000 appears as 15000.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex) 
	{ 	
		long totalDuration = 0; 
	 	for (int i=0; i < nodeIndex; i++) 
	 		totalDuration += getNodeDuration(this.playlist.get(i)); 
	 		
	 	totalDuration -= this.playlist.get(nodeIndex).getStartTC(); 
	 	
	 	return totalDuration; 
	 } 

	/**
	 * Head of the tracker chain, newest first; lastTrackerTC holds the serial of the tracker made
	 * at the latest start, seek or unpause, the boundary used by lag checks.
	 */
	private PlaylistTracker lastPlayTracker = null;
	private long trackerSerial = 0;
	private long lastTrackerTC = -1;
	
	/**
	 * Creates a tracker only when none is passed; the pending flag applies just to a new one, so
	 * the start tracker keeps its true flag when reused at the end of the pass.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker,boolean pendingFlag)
	{
		PlaylistTracker result = tracker;
		if (result == null)
		{
			result= new PlaylistTracker();
			result.countsPending = pendingFlag;
		}
		
		return result;
	}
	
	/**
	 * Counts start trackers the client has not acknowledged: it takes the serial of the last
	 * tracker the write listener reports for this stream and walks back from the one before the
	 * head while serials are at least that value. Without a report the bound is -1 and the whole
	 * chain is counted. Errors are logged and the count so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int result = 0;
		
		try
		{
			long lastPendingTC = -1;
			if (stream != null)
			{
				// Per-stream key under which trackers are stored with and read back from the
				// client's trackers; play builds it the same way.
				String mapKey = FileChunk.copyValueOf(-47 - -58, "")+stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener clientWriteListener = client.getWriteListener();
					if (clientWriteListener != null)
					{
						ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker info = (PlaylistTracker)lastTracker.getInfo(mapKey);
							if (info != null)
								lastPendingTC = info.serial;
						}
					}
				}
			}
			
			if (lastPlayTracker != null)
			{
				PlaylistTracker tracker = lastPlayTracker.previous;
				while(tracker != null && tracker.serial >= lastPendingTC)
				{
					if (tracker.countsPending)
						result++;
					tracker = tracker.previous;
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 47 - 27)+e.toString());
		}
		
		return result;
	}
	

	
	private int lastVideoFilter=7;
	private long lastSendTime = 0;
	private int maxOpenFailures = 4;
	
	
	/**
	 * Runs one delivery pass and returns bytes written. Every break out of the labeled block still
	 * reaches leaveReader, which balances the enterReader done once the early returns are passed.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj respAudioObj, AMFObj respVideoObj, AMFObj respMetaObj, long[] statsOut)
	{
		int size = 0;
		
		if (playlist == null)
			return 0;
		
		if (playlist.size() <= 0)
			return 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
		{
			logger = null;
		}

		synchronized (this.stream)
		{
			// An interrupted or shut-down player returns before enterReader, so no leaveReader is
			// needed.
			if (cursor.isBreakLoop() || active == false)
				return 0;
			cursor.enterReader();
		}

		Client client = (Client)stream.getClient();
		
		// The client's send chunk size is copied in each pass, so a change applies from the next
		// pass.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		int videoFilter = -1;
		long lagCalc = -1;
		long bufferCalc = -1;
		long lastSeqCount = -1;

		PlaylistTracker playTracker = null;
		
		PlaylistReaderWriteResults writeResults = null;

		ClientWriteListener clientWriteListener = client.getWriteListener();

		String mapKey = FileChunk.copyValueOf(44 - 9, "")+stream.getSrc();
		
		PlaylistNode node = playlist.get(this.currentIndex);
		
		playBlock:
		if (node != null)
		{
			if (reader == null)
			{
				reader = openReader(node);
			}
				
			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || active == false)
							break playBlock;
						
						cursor.reset();
						String rootDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(rootDir,node.getName());
							cursor.setStartPlaying(true);
							
							// Stream-not-found is sent only once per node; the node is then ended
							// so the next pass tries the following one.
							if (reader.isOpen() == false && node.isSentStreamNotFound() == false)
							{
								size += this.stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 53 * 57)+rootDir+""+node.getName()+FileChunk.copyValueOf(23 * 19, "")+e.toString());
							e.printStackTrace();
						}
						if (reader.isOpen() == false)
						{
							size += handleNodeEnd(outStream,node);
							break playBlock;
						}
					}
				}
			
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				writeControl.reset();
				writeResults = cursor.getWriteResults();
				
				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean isFastPlay = (fastPlaySettings != null);
				boolean playReset = (node.getPlayReset() > 1);
				boolean hasRtpPort = (this.stream.getClient().getProtocol() == 1);
				
				if (firstBurstCheck)
				{
					if (useBurstCheck)
						burstCapable = isBurstCapable(this.stream);
					firstBurstCheck = false;
				}
				
				// A queued switch is taken once; if it cannot be carried out now its reader is
				// closed below and the request is gone.
				PlaylistSwitch nextMedia = pendingSwitch.getAndSet(null);
				if (nextMedia != null)
				{
					System.out.println(FileChunk.copyValueOf(37 * 45, "")+nextMedia.toString());
					
					PlaylistNode switchNode = new PlaylistNode();
					switchNode.setName(nextMedia.name);
					switchNode.setStreamExt(nextMedia.streamExt);
					
					IMediaReader mediaReader = createReader(switchNode,true);
					if (mediaReader != null)
					{
						long lastTC = cursor.getLastTC();
						long lastVideoTC = cursor.getLastVideoTC();
						// Nothing has been sent yet, so the new reader simply replaces the current
						// one under the node's new name.
						if (lastTC <= 0)
						{
							System.out.println(Base64.insert("", 15 * 21));
							node.setName(nextMedia.name);
							node.setStreamExt(nextMedia.streamExt);
							if (reader != null)
								reader.close();
							reader = mediaReader;
							mediaReader = null;
						}
						else if (!(lastTC>0 && lastVideoTC <= 0))
						{
							if (logger != null)
								logger.debug(Base64.insert("", 39 * 23)+lastVideoTC);
							
							// Reached unless audio has been sent with no video yet. The new media
							// is seeked to the last video timecode (mode 2) and the old reader
							// writes up to the timecode found, so the swap lands on a matching
							// video position.
							PlaylistSeekResult result = mediaReader.seek(lastVideoTC,2);
							if (result != null)
							{
								IMediaReaderStreamPosition videoStreamPos = result.getVideoStreamPos();
								if (videoStreamPos != null)
								{
									long localLastTC = result.getResultVideoTimecode();
									if (logger != null)
										logger.debug(Base64.insert("", 552 / 108)+lastVideoTC+""+localLastTC);
									writeControl.setMaxTC(localLastTC);
									size+=reader.writePackets(stream, outStream, respAudioObj, respVideoObj, respMetaObj, cursor,writeControl, writeResults, statsOut,fastPlaySettings,playReset);	
									cursor.incSendSeqCount();
									// Any filter other than 7 means frames were thinned, so later
									// video must wait for a key frame.
									if (writeControl.getVideoFilter() != 7)
										cursor.setWaitForKeyFrame(true);
									if (cursor.isDelayedFillBuffer())
										cursor.setDelayedFillBuffer(false);
									
									if (logger != null)
										logger.debug(FileChunk.copyValueOf(115 - 75, ""));
									
									// Do the switch
									node.setName(nextMedia.name);
									node.setStreamExt(nextMedia.streamExt);
									if (reader != null)
										reader.close();
									reader = mediaReader;
									mediaReader = null;
									// The new reader continues from the seeked video position; the
									// client is told of the switch and sample descriptions are
									// cleared so codec headers are sent again.
									reader.setStreamPosition(videoStreamPos);
									
									this.stream.sendVODPlaySwitch(outStream,nextMedia.name,localLastTC);
									cursor.resetSampleDesc();
								}
							}
						}
					}
					
					if (mediaReader != null)
						mediaReader.close();
				}
					
				boolean startPlay = false;
				boolean fillBuffer = false;
				boolean endOfNode = false;
				IMediaReaderStreamPosition seekVideoStreamPos = null;
				// Start step, run after playStart, startPlay, a seek, an unpause or a node change
				// flagged startPlaying.
				if (cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || active == false)
							break playBlock;
						
						cursor.setFastPlaySettings(fastPlaySettings);
						
						if (cursor.isPlaylistReset())
						{
							size += this.stream.sendPlayReset(outStream,node.getName());
							cursor.setPlaylistReset(false);
						}
						
						long startTC = 0;
						long startWithOffset = -1;
						
						int seekType = cursor.getSeekType();
						switch(seekType)
						{
							case SEEKTYPE_NONE:
							{
								// A fresh start seeks to the node's play start when it has one, or
								// when the node's duration is zero; a failed seek rewinds and
								// starts at 0.
								if (node.getPlayStart() > 0 || node.getDuration() == 0)
								{
									startTC = Math.round(node.getPlayStart());
									
									long startTime = System.currentTimeMillis();
									
									PlaylistSeekResult result = reader.seek(startTC,1);
									
									long endTime = System.currentTimeMillis();
							
									if (result == null)
									{
										startTC = 0;
										reader.rewind();
									}
									else
									{
										switch(cursor.getSeekTarget())
										{
											// Target 1 starts at the video position when valid,
											// otherwise the general position; the video position
											// is kept for a generated key frame only when the play
											// length is exactly 0.
											case 1:
											{
												IMediaReaderStreamPosition videoStreamPos = result.getVideoStreamPos();
												if (videoStreamPos == null || !videoStreamPos.isValid())
												{
													startTC = result.getResultTimecode();
													reader.setStreamPosition(result.getStreamPos());
												}
												else
												{
													startTC = result.getResultVideoTimecode();
													reader.setStreamPosition(result.getVideoStreamPos());
												}
												
												seekVideoStreamPos = null;
												if (node.getPlayLen() == 0.0)
													seekVideoStreamPos = videoStreamPos;
												break;
											}
											// Targets 3 and 4 start at the general position and
											// keep the video position so a key frame can be
											// generated for the start.
											case 3:
												startTC = result.getResultTimecode();
												seekVideoStreamPos = result.getVideoStreamPos();
												reader.setStreamPosition(result.getStreamPos());
												break;
											case 4:
												startTC = result.getResultTimecode();
												seekVideoStreamPos = result.getVideoStreamPos();
												reader.setStreamPosition(result.getStreamPos());
												break;
											default:
												break;
										}
									}
									
									if (logger != null)
										logger.debug(Base64.insert("", 27 + 61)+(endTime-startTime)+Base64.insert("", 51 * 47)+startTC);
									
									cursor.setSeekReqLocation(startTC);
									cursor.setSeekResLocation(startTC);
								}
								
								// Clamped so the timeline timecode is never negative: with an
								// offset of -2000, a start of 500 becomes 2000.
								if ((startTC + cursor.getStartTCOffset()) < 0)
									startTC = -cursor.getStartTCOffset(); // Move the real timecode forward so that the offset timecode is zero

								cursor.setFillBuffer(true);
								
								node.setStartTC(startTC);
								
								cursor.setEndTC(-1);
								// A positive play length sets an end timecode snapped with seek
								// mode 4; a length of exactly 0 makes a single-frame play that
								// ends in this same pass; a negative length leaves no end.
								if (node.getPlayLen() > 0)
								{
									long stopTC = 0;
									if (node.getPlayStart() > 0)
										stopTC = Math.round(node.getPlayStart());

									stopTC += Math.round(node.getPlayLen());

									PlaylistSeekResult result = reader.seek(stopTC,4);
									if (result != null)
										stopTC = result.getResultTimecode();

									cursor.setEndTC(stopTC);
									node.setStopTC(stopTC);
								}
								else if (node.getPlayLen() == 0.0)
								{
									endOfNode = true; 
								}
								
								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);
					
								// Set before fast play, the play start notice and the first audio
								// packet use it below.
								cursor.setStartTCOffset(getNodeOffset(playlist,currentIndex));

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								// A start while an earlier play is unmatched first stops the node
								// held in the cursor, so the client sees that stop before the new
								// start.
								if (pendingStop)
								{
									PlaylistNode localNode = cursor.getNode();
									if (localNode != null)
									{
										size += this.stream.sendPlayStop(outStream,-1,localNode.getName());

										setLogNode(localNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.copyValueOf(58 + 109, ""),"",200,localNode.getName());
										clearLogNode();
										
										stream.notifyActionStop();
									}
									pendingStop = false;
								}

								startWithOffset = startTC + cursor.getStartTCOffset();
								// The position sent is on the timeline, and the reset flag is set
								// for every stream but the first.
								size += this.stream.sendPlayStart(outStream,node.getName(),!cursor.isFirstStream(),startWithOffset,cursor.getSeekTypes());

								pendingStop = true;
								break;
							}
								
							// A seek uses the location seekWithType found; a negative result
							// becomes 0 before the timeline clamp.
							case SEEKTYPE_SEEK:
								long locationReq = cursor.getSeekReqLocation();
								startTC = cursor.getSeekResLocation();
								seekVideoStreamPos = cursor.getSeekVideoStreamPos();
								if (startTC < 0)
									startTC = 0;
								if ((startTC+cursor.getStartTCOffset()) < 0)
									startTC = -cursor.getStartTCOffset(); // Move the real timecode forward so that the offset timecode is zero
								
								startWithOffset = startTC + cursor.getStartTCOffset();
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								size += this.stream.sendPlaySeek(outStream,locationReq,startWithOffset,node.getName(),cursor.getSeekTypes());
								pendingStop = true;
								break;
									
							// An unpause also reuses the location from seekWithType, but is
							// announced with an unpause notice.
							case SEEKTYPE_UNPAUSE:
								startTC = cursor.getSeekResLocation();
								seekVideoStreamPos = cursor.getSeekVideoStreamPos();
								if (startTC < 0)
									startTC = 0;
								if ((startTC+cursor.getStartTCOffset()) < 0)
									startTC = -cursor.getStartTCOffset(); // Move the real timecode forward so that the offset timecode is zero

								startWithOffset = startTC + cursor.getStartTCOffset();
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								size += this.stream.sendUnpauseNotify(outStream,startWithOffset,node.getName(),cursor.getSeekTypes());
								pendingStop = true;
								break;

							default:
								break;
						}
						
						// Handle logging here for play
						List <Integer>seekTypeList = cursor.getSeekTypes();	
						// Play notification and logging happen only for a fresh start: an empty
						// seek list or one containing SEEKTYPE_NONE.
						if (seekTypeList.size() == 0 || seekTypeList.contains(PlaylistPlayer.SEEKTYPE_NONE))
						{
							stream.notifyActionPlay(node.getName(),node.getPlayStart(),node.getPlayLen(),node.getPlayReset());
							stream.setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 605 / 118), new Long(startTC));
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.copyValueOf(465 / 92, ""),"",200,node.getName());
							clearLogNode();
						}

						
						if (!client.isConnected())
							break playBlock;
						
						// initialize buffering to defaults
						currentBufferTime = defaultBufferTime;
						currentLagTime = defaultLagTime;
						currentBufferTimeLow = defaultBufferTimeLow;
						
						// A client buffer of zero or less replaces the defaults with 1000 ms
						// buffer and lag and a 500 ms low mark.
						int maxBufferTime = this.getBufferTime();
						if (maxBufferTime <= 0)
						{
							currentBufferTime = 1000;
							currentLagTime = 1000;
							currentBufferTimeLow= 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.copyValueOf(13 * 5, ""));
						}
						
						cursor.setLastAudioWasZero(false);
						
						cursor.resetPacketCounts();
						
						// All last timecodes are set to the start so write-ahead and lag are
						// measured from here.
						cursor.setNode(node);
						
						cursor.setLastAudioTC(startTC);
						cursor.setLastVideoTC(startTC);
						cursor.setLastBroadcastTC(startTC);
						cursor.setLastVideoFastTC(startTC);
						
						cursor.setLastTC(startTC);
						cursor.setStartTC(startTC);
						
						cursor.setFirstStream(false);

						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();
						
						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC(-1);
						
						cursor.setLastSendBufferTime(0);
						cursor.setSendSeqCount(0);							
						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						
						cursor.setLastAudioCodecConfig(null);
						cursor.setLastVideoCodecConfig(null);
						
						finished = false;

						// The start tracker's serial becomes the boundary; lag checks ignore
						// acknowledgements older than it.
						playTracker = getOrCreateTracker(playTracker,true);
						lastTrackerTC = playTracker.serial;
						
						reader.startPlayback();
						
						// A zero-length audio message anchors the client's audio timeline at the
						// start's timeline position, clamped at 0; it is counted as an audio
						// packet, which the single-packet check after the fill relies on.
						if (cursor.isSendAbsAudioTC())
						{
							if (!isFastPlay && this.stream.isReceiveAudio())
							{
								int chunkSize = cursor.getWriteControl().getChunkSize();
								ensureBufferSize(chunkSize);
								rtmpHeader[0] = 0x08;
								rtmpHeader[1] = 0;
								rtmpHeader[2] = (int)(startTC & 0xFFFFFFFFL);
								rtmpHeader[2] += cursor.getStartTCOffset();
								if (rtmpHeader[2] < 0)
									rtmpHeader[2] = 0;
								size += StreamUtils.directOutput( (byte[])null,rtmpHeader, true, stream.getSrc(), outStream, respAudioObj, chunkBuffer,chunkSize);
								writeResults.incAudioPackets(); // We just sent a packet so keep track of it
							}
							cursor.setLastAudioTC(startTC);
							cursor.setSendAbsAudioTC(false);
						}

						if (!isFastPlay)
						{
							long metaDataTC = startTC + cursor.getStartTCOffset();
							if (metaDataTC < 0)
								metaDataTC = 0;
							size += sendMetadata(outStream,statsOut,respMetaObj,metaDataTC);
						}
						
						int bufferTime = 0;
						
						// The fill uses the client's buffer time capped by the client's maximum,
						// and stores it so later passes can tell when the client raises it.
						synchronized(bufferLock)
						{
							bufferTime = getBufferTime();
							int maxTime = client.getMaximumSetBufferTime();
							if (maxTime > 0 && bufferTime > maxTime)
								bufferTime = maxTime;
							cursor.setLastSendBufferTime(bufferTime);
						}

						if (cursor.isFillBuffer())
						{
							// The initial fill sends every frame (filter 7) with no audio
							// filtering.
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);
							
							if (this.stream.isPlaying() && endOfNode == false)
							{
								// Fills to the larger of the client buffer and currentBufferTime,
								// one millisecond short of any end timecode and never past
								// maxTimecode. Example: start 0, client buffer 3000 and default
								// 2000 give maxTC 3000.
								long maxTC = startTC + Math.max(bufferTime,currentBufferTime);
								
								if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
								{
									maxTC = cursor.getEndTC();
									if (maxTC > 0)
										maxTC--;
								}
								
								// Limit the start of play by maxTimecode
								if (maxTC > maxTimecode)
								{
									maxTC = maxTimecode;
								}
									
								writeControl.setMaxTC(maxTC);
							}
							else
							{
								// Paused or single-frame starts write nothing past what the key
								// frame needs, and skip audio.
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							
							// A seek while playing defers the fill to the next pass and asks the
							// client to go idle at once so that pass comes soon.
							if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								cursor.setDelayedFillBuffer(true);
								((Client)this.stream.getClient()).setImmediateIdle(true);
							}
						}
						
						fillBuffer = cursor.isFillBuffer();
					}
				}
				
				boolean burstStarted = false;
				
				// Wall-clock and media start are recorded together; steady-state write-ahead is
				// measured from this pair.
				if (fillBuffer)
				{
					cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());
					
					videoFilter = writeControl.getVideoFilter();
					lagCalc = 0;
					lastSeqCount = cursor.getSendSeqCount();
					
					// The key frame write changes the maxTC so save it off and restore it afterwards
					long maxTC = writeControl.getMaxTC();

					// The position after the seek is saved so writing resumes from it after any
					// generated key frame.
					IMediaReaderStreamPosition continuingVideoStreamPos = reader.getStreamPosition();
					
					boolean wroteSome = false;
					// With a video position from the seek, a key frame is generated from it at the
					// start timecode, then the saved position and maxTC are restored; except with
					// seek target 4, later video waits for a real key frame.
					if (seekVideoStreamPos != null && seekVideoStreamPos.isValid())
					{
						if (!burstStarted)
						{
							sendBurstStart(outStream,stream);
							burstStarted = true;
						}
						
						reader.setStreamPosition(seekVideoStreamPos);
						writeControl.setMaxTC(0);
						long forceTCVideo = cursor.getStartTC();
						cursor.setForceVideoTC(forceTCVideo);
						cursor.setSeekStartStreamPos(continuingVideoStreamPos);

						size += reader.writeGeneratedKeyFrame(stream, outStream, respAudioObj, respVideoObj, respMetaObj, cursor,writeControl,writeResults,statsOut,fastPlaySettings,playReset);
						writeControl.setSkipAudio(false);
						cursor.setSeekStartStreamPos(null);
						reader.setStreamPosition(continuingVideoStreamPos);
						writeControl.setMaxTC(maxTC);
						cursor.setWaitForKeyFrame((cursor.getSeekTarget() != 4));
						wroteSome = true;
					}
					
					// After a generated key frame with nothing more to fill, only a single-frame
					// node gets a zero-length video message (type 9); in every other case packets
					// are written up to maxTC.
					if (wroteSome && maxTC <= 0)
					{
						if (endOfNode)
						{
							if (!burstStarted)
							{
								sendBurstStart(outStream,stream);
								burstStarted = true;
							}

							size += reader.sendZeroLengthPacket(9,0,false,stream,outStream,respVideoObj,cursor,writeControl,writeResults,statsOut,false);
						}
					}
					else
					{
						if (!burstStarted)
						{
							sendBurstStart(outStream,stream);
							burstStarted = true;
						}
						
						size+=reader.writePackets(stream, outStream, respAudioObj, respVideoObj, respMetaObj, cursor,writeControl, writeResults, statsOut,fastPlaySettings,playReset);	
						writeControl.setSkipAudio(false);
					}

					// A deferred fill is not counted as a send, so the minSendSeqCount hold-off
					// starts with the real fill.
					if (cursor.isDelayedFillBuffer() == false)
						cursor.incSendSeqCount();
					
					startPlay = true;
				}
				
				if (cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || active == false)
							break playBlock;
						
						boolean finishPlay = (!this.stream.isPlaying() || endOfNode);
						// When the start sent only the anchoring audio packet and playback stops
						// here (paused or single frame), end markers go out for audio and, if
						// video was sent, for video; a paused stream also gets control bytes.
						if (startPlay && writeResults.getAudioPackets() == 1 && finishPlay)
						{
							int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureBufferSize(chunkSize);
									
							if (!isFastPlay && this.stream.isReceiveAudio())
							{
								// Send audio end zero length packet
								rtmpHeader[0] = 0x08;
								rtmpHeader[1] = 0;
								rtmpHeader[2] = 0;
								int writeLength = StreamUtils.directOutput( (byte[])null,rtmpHeader, false, stream.getSrc(), outStream, respAudioObj, chunkBuffer,chunkSize);
								
								size += writeLength;			
							}
							
							if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
							{
								// Send video end zero length packet
								size += reader.sendZeroLengthPacket(9,0,false,stream,outStream,respVideoObj,cursor,writeControl,writeResults,statsOut,false);										
							}

							if (this.stream.isPlaying() == false)
								size += stream.sendControlBytes(1, outStream);
						}
		
						cursor.setFillBuffer(false);
						cursor.setStartPlaying(false);
						
						// A single-frame node ends here: logging, stop status and play stop follow
						// the end-of-playlist path, and finished is set without advancing.
						if (endOfNode)
						{
							boolean sendStop = pendingStop;
							pendingStop = false;

							long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
						
							if (stream.isSendPlayStopLogEvent())
							{
								setLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.copyValueOf(370 / 101, ""),"",200,node.getName());
								clearLogNode();
								
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
							
							if (sendStop)
							{
								size += this.stream.sendPlayStatus(outStream,timecode,2,0.0,0.0);
								size += this.stream.sendPlayStop(outStream,timecode,node.getName());
							}
							cursor.reset();
							finished = true;
						}
						else if (writeResults.isHitEnd())
						{
							size += handleNodeEnd(outStream,node);
						}
					}
				}
				
				// A pass that started play only closes its burst; steady-state writing waits for
				// the next pass.
				if (startPlay)
				{
					if (burstStarted)
					{
						sendBurstEnd(outStream,stream);
						burstStarted = false;
					}
				}
				else if (finished == false)
				{
					// Fill out the next node in the playlist
					long writeAhead = 0;
					
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || active == false)
							break playBlock;
						
						if (!this.stream.isPlaying())
							break playBlock;
						
						int clientBufferTime = 0;
						int lastBufferTime = 0;
						synchronized(bufferLock)
						{							
							// Make sure we don't send more data than the client is being told to buffer
							clientBufferTime = getBufferTime();
							// Make sure it isn't more than what the client requests either
							int maxSetTime = client.getMaximumSetBufferTime();
							if (maxSetTime > 0 && clientBufferTime > maxSetTime)
								clientBufferTime = maxSetTime;
							lastBufferTime = cursor.getLastSendBufferTime();
							cursor.setLastSendBufferTime(clientBufferTime);
						}
						
						long startTime = System.currentTimeMillis();
						// The write-ahead target is the larger of the working buffer and the
						// client's buffer.
						int minBufferTime = Math.max(currentBufferTime,clientBufferTime);
						
						// After a deferred fill, or when the client asks for a larger buffer, the
						// send count restarts so thinning is held off for minSendSeqCount more
						// writes.
						if (cursor.isDelayedFillBuffer() || clientBufferTime > lastBufferTime)
							cursor.setSendSeqCount(0);
						
						// Write-ahead is wall time elapsed minus media time sent since the
						// recorded start, plus the target. Example: 10000 ms elapsed, 9000 ms sent
						// and a 3000 target give 4000; bufferLag is then 1000.
						long lagElapsedTime = startTime - cursor.getRealStartTime();
						long adjTime = cursor.getLastTCAdj() - cursor.getStartTC();
						writeAhead = lagElapsedTime - adjTime + minBufferTime;
						
						long trackerLag = 0;
						int maxBufferTime = 0;
						int newFilter = 7;
						boolean useAudioFilter = false;
						boolean updatedBufferTime = false;
						long bufferLag = writeAhead - minBufferTime;
						
						// Lag is estimated from the latest tracker the client reports as sent for
						// this stream; with no report the filter stays 7.
						ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker info = (PlaylistTracker)lastTracker.getInfo(mapKey);
							if (info != null && lastPlayTracker != null)
							{
								PlaylistTracker trackerHead = lastPlayTracker;
								maxBufferTime = trackerHead.bufferTime;

								PlaylistTracker currentTracker = trackerHead.previous;
								PlaylistTracker seekTracker = null;
								int checkPendingCount = 0;
								
								// True when the acknowledged tracker predates the latest start;
								// the walk then looks for that start tracker and, if found, uses
								// it in place of the report.
								boolean hasLaterSeek  = info.serial < lastTrackerTC;
								
								while (currentTracker != null)
								{
									// Keep track of the largest bufferTime while walking the list
									if (currentTracker.bufferTime > maxBufferTime)
										maxBufferTime = currentTracker.bufferTime;

									// Stop once we are older than the current completion
									if (currentTracker.serial < info.serial)
									{
										// Trackers older than this one are cut from the chain,
										// keeping it short as acknowledgements arrive.
										currentTracker.previous = null;
										break;
									}
									
									if (hasLaterSeek && currentTracker.serial == lastTrackerTC)
										seekTracker = currentTracker;
									
									if (currentTracker.countsPending)
										checkPendingCount++;
									
									currentTracker = currentTracker.previous;
								}
								
								if (seekTracker != null)
									info = seekTracker;
								
								// Only acknowledgements at or after the latest start boundary are
								// used for lag.
								if (info.serial >= lastTrackerTC)
								{
									long currentHeadSize = lastTracker.getSent();
									long trackedBufferSize = lastTracker.getSize();
									// The client's position is interpolated inside the
									// acknowledged tracker's timecode range by the sent share of
									// its bytes. Example: range 1000 to 2000 with 300 of 600 bytes
									// sent gives 1500.
									long adjLoc = info.firstTC+(((info.lastTC-info.firstTC)*currentHeadSize)/trackedBufferSize);
									
									// Example: newest sent timecode 9000, client position 1500,
									// buffer 3000 and lag 2000 give 2500, which with default
									// thresholds and more than one send selects filter 1.
									trackerLag = lastPlayTracker.lastTC - adjLoc - maxBufferTime - currentLagTime;

									// Two or more unacknowledged starts, or lag above both max-lag
									// and high thresholds, make this pass rebase the clock and
									// write nothing.
									if (checkPendingCount >= 2 || trackerLag > Math.max(maxLagThreshold,highBufferThreshold))
										updatedBufferTime = true;
									
									if (cursor.getSendSeqCount() > 1)
									{
										if (trackerLag > maxLagThreshold)
											useAudioFilter = true;
										if (trackerLag > highBufferThreshold)
											newFilter = 0;
										else if (trackerLag > midBufferThreshold)
											newFilter = 1;
										else if (trackerLag > lowBufferThreshold)
											newFilter = 3;
									}
								}
							}
						}
						
						if (lastVideoFilter != newFilter)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(FileChunk.copyValueOf(-15 - 57, "")+mapKey+Base64.insert("", 61 - -62)+lastVideoFilter+""+newFilter+FileChunk.copyValueOf(752 / 163, "")+trackerLag+FileChunk.copyValueOf(-13 - -48, "")+maxBufferTime);
						}
		
						// Fast play, bypassSeqCheck, or too few sends since the last start force
						// filter 7 and no audio filter.
						if (isFastPlay || (bypassSeqCheck || cursor.getSendSeqCount() < minSendSeqCount))
						{
							newFilter = 7;
							useAudioFilter = false;
						}
						
						// Values below -1 from getReceiveVideoFPS lower the filter further: -2 to
						// at most 3, -3 to at most 1 with a key-frame wait.
						int ffSpeed = this.stream.getReceiveVideoFPS();
						if (ffSpeed < -1)
						{
							if (ffSpeed == -2 && newFilter == 7)
								newFilter = 3;
							else if (ffSpeed == -3 && (newFilter == 7 || newFilter == 3))
							{
								newFilter = 1;
								cursor.setWaitForKeyFrame(true);
							}
						}
						
						writeControl.setVideoFilter(newFilter);
						writeControl.setAudioFilter(useAudioFilter);
						lastVideoFilter = newFilter;
						
						videoFilter = writeControl.getVideoFilter();
						lagCalc = bufferLag;
						lastSeqCount = cursor.getSendSeqCount();
						bufferCalc = writeAhead;
		
						if (cursor.isBreakLoop() || active == false)
							break playBlock;
						
						if (adaptiveBuffer == true)
						{
							// More than currentBufferTimeLow past the target already, so this pass
							// writes nothing.
							if (writeAhead < -currentBufferTimeLow)
								break playBlock;
							
							// Write-ahead is kept between currentLagTime and maxTimecode, so each
							// write covers at least one lag step and at most the cap.
							if (writeAhead < currentLagTime)
								writeAhead = currentLagTime;
							
							if (updatedBufferTime)
							{
								// Moves the clock base so elapsed time minus sent time cancels the
								// target now; the next pass's write-ahead starts near zero and is
								// raised to currentLagTime.
								cursor.setRealStartTime(startTime - adjTime + minBufferTime);
								break playBlock;
							}
							
							if (writeAhead > maxTimecode)
								writeAhead = maxTimecode;
						}
						else
						{
							writeAhead = currentLagTime;
						}
					}

					// Writing stops at the last adjusted timecode plus write-ahead, or one
					// millisecond before the end timecode, in which case the node is marked as hit
					// end after the write.
					long maxTC = cursor.getLastTCAdj() + writeAhead;
					
					boolean reachedEnd = false;
					if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
					{
						reachedEnd = true;
						maxTC = cursor.getEndTC();
						if (maxTC > 0)
							maxTC--;
					}
					writeControl.setMaxTC(maxTC);

					if (burstStarted == false)
					{
						sendBurstStart(outStream,stream);
						burstStarted = true;
					}
					
					long realWriteSize = reader.writePackets(stream, outStream, respAudioObj, respVideoObj, respMetaObj, cursor, writeControl, writeResults, statsOut,fastPlaySettings,playReset);
					sendBurstEnd(outStream,stream);
					burstStarted = false;
					
					size += realWriteSize;
					
					cursor.incSendSeqCount();
					
					if (writeControl.getVideoFilter() != 7)
						cursor.setWaitForKeyFrame(true);

					if (cursor.isDelayedFillBuffer())
						cursor.setDelayedFillBuffer(false);

					// End of data is handled only if the player was not interrupted or shut down
					// during the write.
					synchronized(this.stream)
					{
						if (!cursor.isBreakLoop() && active)
						{
							if (reachedEnd)
								writeResults.setHitEnd(true);
							
							if (writeResults.isHitEnd())
							{ 
								// An unknown stop timecode is taken from the last timecode
								// written, so later duration and offset sums use the node's real
								// end.
								if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
									node.setStopTC(cursor.getLastTC());
	
								size += handleNodeEnd(outStream,node);
							}
						}
					}
				}
			}
		}
				
		synchronized (this.stream)
		{
			cursor.leaveReader();
		}

		if (size > 0 && logger != null)
		{
			String dbgStr = "";
			dbgStr+= FileChunk.copyValueOf(1390 / 221, "")+videoFilter;
			dbgStr+= Base64.insert("", 55 + 72)+bufferCalc;
			dbgStr+= Base64.insert("", -65 - -57)+lagCalc+""+lowBufferThreshold+""+midBufferThreshold+""+highBufferThreshold+""+maxLagThreshold+"";
			dbgStr+= Base64.insert("", -7 - -25)+lastSeqCount+""+minSendSeqCount+"";
			logger.debug(FileChunk.copyValueOf(57 * 13, "")+size+FileChunk.copyValueOf(43 * 53, "")+cursor.getLastTC()+FileChunk.copyValueOf(-56 - -62, "")+(cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(dbgStr);
		}
		
		// A pass that wrote bytes appends its tracker to the chain and hands it to the write
		// listener's pending tracker under this stream's key, to be reported back once sent;
		// packetCount receives the byte total.
		if (writeResults != null && size > 0)
		{
			playTracker = getOrCreateTracker(playTracker,false);
			playTracker.packetCount = size;
			playTracker.firstTC = writeResults.getFirstTC();
			playTracker.lastTC = writeResults.getLastTC();
			playTracker.bufferTime = cursor.getLastSendBufferTime();
			playTracker.previous = lastPlayTracker;
			lastPlayTracker = playTracker;
			clientWriteListener.getPendingTracker().putInfo(mapKey, playTracker);
		}

		return size;
	}

	/**
	 * Moves the player to a playlist timeline time for a seek or unpause; nothing is sent here,
	 * the result is stored in the cursor and a start is flagged for the next play pass.
	 */
	private final void seekWithType(long requestTime,int trackType)
	{
		if (playlist == null)
			return;
		
		if (playlist.size() <= 0)
			return;

		PlaylistNode node = playlist.get(this.currentIndex);

		if (node != null)
		{
			synchronized (this.stream)
			{
				// When more start trackers are pending than maxOpenFailures, the seek or unpause
				// is refused with a warning and nothing changes; 0 or less turns the check off.
				if ((trackType == SEEKTYPE_SEEK || trackType == SEEKTYPE_UNPAUSE) && maxOpenFailures > 0)
				{
					int activeCount = countPendingTrackers(stream);
					if (activeCount > maxOpenFailures)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.copyValueOf(248 / 39, "")+activeCount+""+maxOpenFailures+"",stream,FileChunk.copyValueOf(-43 - -31, ""),"",500,node.getName());
						return;
					}
				}
				
				long timecode = requestTime;
				
				// Find which node to seek into
				int numNodes = playlist.size();
				// Walks cumulative durations to the first node whose end covers the time, or the
				// last node, and makes the time local. Example: durations 10000, 5000 and 8000
				// with time 12000 pick node 1 at 2000; 30000 picks node 2 at 15000.
				if (numNodes > 1)
				{
					long time = 0;
					int seekIndex = -1;
					for (int nodeIndex=0; nodeIndex<numNodes; nodeIndex++)
					{
						long duration = getNodeDuration(this.playlist.get(nodeIndex));
						if (requestTime <= (time+duration) || nodeIndex == (numNodes-1))
						{
							timecode -= time;
							seekIndex = nodeIndex;
							break;
						}
						time += duration;
					}
					
					// Changing node drops the current reader so the new node's reader is opened
					// below.
					if (this.currentIndex != seekIndex)
					{
						if (reader != null)
							reader.close();
						reader = null;
						this.currentIndex = seekIndex;
						node = this.playlist.get(this.currentIndex);
					}
				}
				
				if (reader == null)
					reader = openReader(node);
				
				if (reader != null)
				{
					if (reader.isOpen() == false)
					{
						String rootDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(rootDir,node.getName());
							cursor.setStartPlaying(true);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.copyValueOf(23 * 47, "")+rootDir+""+node.getName()+Base64.insert("", 41 * 39)+e.toString());
						}
					}
					
					if (reader.isOpen())
					{
						// The cursor is marked seeking and interrupted so a running write stops
						// before the position changes.
						cursor.setSeeking(true);
						cursor.setInterruptPlay();
	
						if (!node.isStartTCValid())
							getNodeDuration(node);
						
						// Local time plus the node's start timecode gives the media timecode to
						// seek.
						long seekTC = (timecode+node.getStartTC());
						long timecodeRes = seekTC;
						IMediaReaderStreamPosition seekVideoStreamPos = null;
						
						System.currentTimeMillis();
						
						int seekVideoTarget = cursor.getSeekVideoTarget();

						// Unpausing with seek target 1 always seeks video with target 1, whatever
						// video target is configured.
						if (cursor.getSeekTarget() == 1 && trackType == SEEKTYPE_UNPAUSE)
							seekVideoTarget = 1;
						
						PlaylistSeekResult result = reader.seek(seekTC,seekVideoTarget);
						
						System.currentTimeMillis();
						
						if (result == null)
						{
							timecodeRes = 0;
							reader.rewind();
						}
						else
						{
							// Same target handling as a fresh start in play, except that target 1
							// always keeps a valid video position for a generated key frame.
							switch(cursor.getSeekTarget())
							{
								case 1:
								{
									boolean hasVideo = (result.getVideoStreamPos() == null ? false:result.getVideoStreamPos().isValid());
									seekVideoStreamPos = null;
									if (hasVideo)
									{
										timecodeRes = result.getResultVideoTimecode();
										reader.setStreamPosition(result.getVideoStreamPos());
										seekVideoStreamPos = result.getVideoStreamPos();
									}
									else
									{
										timecodeRes = result.getResultTimecode();
										reader.setStreamPosition(result.getStreamPos());
									}
									break;
								}
								case 3:
									timecodeRes = result.getResultTimecode();
									seekVideoStreamPos = result.getVideoStreamPos();
									reader.setStreamPosition(result.getStreamPos());
									break;
								case 4:
									timecodeRes = result.getResultTimecode();
									seekVideoStreamPos = result.getVideoStreamPos();
									reader.setStreamPosition(result.getStreamPos());
									break;
								default:
									break;
							}
						}
						
						cursor.setSeekType(trackType);
						cursor.addSeekType(trackType);
						
						cursor.setSeekReqLocation(seekTC);
						cursor.setSeekResLocation(timecodeRes);
						cursor.setSeekVideoStreamPos(seekVideoStreamPos);
	
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
						
						// Update stop TC in case it has not been calculated yet
						long stopTC = -1;
						// With a play length the stop timecode is computed once and cached on the
						// node; without one the end is -1, meaning no limit.
						if (node.getPlayLen() > 0)
						{
							if (node.getStopTC() == -1)
							{
								stopTC = 0;
								if (node.getPlayStart() > 0)
									stopTC = Math.round(node.getPlayStart());
	
								stopTC += Math.round(node.getPlayLen());
	
								result = reader.seek(stopTC,4);
								if (result != null)
									stopTC = result.getResultTimecode();
	
								node.setStopTC(stopTC);
							}
							else
								stopTC = node.getStopTC();							
						}

						cursor.setEndTC(stopTC);
						
						cursor.setStartTCOffset(getNodeOffset(playlist,currentIndex));
						
						cursor.setSeeking(false);
						
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 681 / 100), new Long(timecodeRes));
						
						// An unpause re-arms the play-stop log event; a seek only logs.
						if (trackType == SEEKTYPE_UNPAUSE)
						{
							stream.setSendPlayStopLogEvent(true);
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.insert("", 389 / 58),"",200,node.getName());
							clearLogNode();
						}
						else
						{
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.copyValueOf(-11 - 35, ""),"",200,node.getName());
							clearLogNode();
						}						
					}
				}
			}
		}
	}

	/**
	 * Seeks to a playlist timeline time; it takes effect on the next play pass.
	 */
	public void seek(long requestTime)
	{
		seekWithType(requestTime,SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pause,long position)
	{
	}
	
	/**
	 * pause -1 toggles, 1 pauses and any other value resumes. Pausing sends a pause notice and
	 * logs; resuming runs an unpause seek to position so play restarts there.
	 */
	public void pause(int pause, long position)
	{
		synchronized (this.stream)
		{
			boolean pausing = true;
			if (pause == -1)
				pausing = stream.isPlaying();
			else if(pause == 1)
				pausing = true;
			else
				pausing = false;
			
			stream.setIsPlaying(!pausing);
			if (pausing)
			{
				PlaylistNode node = playlist.get(currentIndex);
				stream.sendPauseNotify(position,node == null ? stream.getName() :node.getName());
				
				if (node != null)
					setLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.copyValueOf(-38 - 18, ""),"",200,node == null ? stream.getName() :node.getName());
				if (node != null)
					clearLogNode();
			}
			else
			{
				seekWithType(position,SEEKTYPE_UNPAUSE);
			}
		}
	}
	
	/**
	 * True when the playlist has at least one node.
	 */
	public boolean play()
	{
		return playlist.size() > 0;
	}

	/**
	 * play reads this at each start and each steady-state pass.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized (bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	public int getBufferTime(boolean force)
	{
		int result = 0;
		synchronized (bufferLock)
		{
			result = bufferTime;
		}
		
		return result;
	}

	public void interruptPlay()
	{
		synchronized (this.stream)
		{
			cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Queues a fresh start with no seek and takes adaptive buffering from the stream's player,
	 * which must be a MediaStreamFilePlay.
	 */
	public void startPlay()
	{
		synchronized (this.stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			adaptiveBuffer = ((MediaStreamFilePlay)stream.getPlayer()).isThrottled();
		}
	}

	/**
	 * Current node's duration in seconds, opening its reader if needed; the reader reports
	 * milliseconds, so 90500 gives 90.5. Returns 0.0 if the reader cannot be opened or the player
	 * is interrupted.
	 */
	public double length()
	{
		double duration = 0.0;
		PlaylistNode node = playlist.get(this.currentIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
				
			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || active == false)
							return duration;
												
						String rootDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(rootDir,node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
					
				if (reader.isOpen())
				{
					String rootDir = stream.getStreams().getAppInstance().getStreamStoragePath();				
					duration = reader.getDuration()/1000.0;
				}
			}
		}
		return duration;
	}
	
	/**
	 * Current node's length as the reader reports it, opening the reader if needed; 0 on failure
	 * or interruption.
	 */
	public long size()
	{
		long result = 0;
		PlaylistNode node = playlist.get(this.currentIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
				
			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || active == false)
							return result;
												
						String rootDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(rootDir,node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
					
				if (reader.isOpen())
				{
					String rootDir = stream.getStreams().getAppInstance().getStreamStoragePath();				
					result = reader.getLength();
				}
			}
		}
		return result;
	}

	
	/**
	 * Sets global log values describing the logged node and its reader; the node's query string
	 * must not be null.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLogNode();
		
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
				
			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || active == false)
							return;
												
						String rootDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(rootDir,node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
					
				if (reader.isOpen())
				{
					String rootDir = stream.getStreams().getAppInstance().getStreamStoragePath();				
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 3 * 63), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1311 / 190), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 121 - 91), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 25 * 43), new Double(reader.getDuration()/1000.0));
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 127 + 113), node.getName());
					
					if (WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(458 / 115, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(5 * 45, ""),WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1074 / 199),node.getName());
					
					if ( WMSLoggerFactory.isGlobalLogValueSet(Base64.insert("", 49 * 15)) == false)
						WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(78 - 19, ""), new Long(cursor.getLastTC()));
					
					String uri = stream.getClient().getUri()+""+node.getName()+""+reader.getMediaExtension();					
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 51 * 13), uri);

					String query = node.getQueryStr();
					// Query values are removed when the node has none, so a previous node's query
					// is not logged with this one.
					if (query.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(233 / 51, ""), query);
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -60 - 33), query);
						uri += "" + query;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(35 * 55, ""));
						WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1341 / 241));
					}

					WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-57 - 54, ""), uri);
				}
			}
		}
	}

	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}
	
	/**
	 * Closes any reader still open when the player is collected, ignoring errors.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch(Exception e)
		{
		}
		
		super.finalize();
	}
}
