/*
 * Converts RTP packets carrying an MPEG-2 transport stream into separate audio and video tracks.
 * handleRTPPacket strips an RTP header when one is detected. handleRTPPacketInner then walks the
 * payload in 188-byte transport packets. It follows the PAT to learn the PMT PIDs, and the PMTs to
 * choose one audio and one video elementary PID and create their tracks. Audio PES payload flows
 * through startAudioPes, appendAudioPayload and emitAudioFrames, which cut it into AAC or MP3
 * frames. Video flows through startVideoPes, appendVideoPayload and emitPesPacket, which rewrites
 * H.264 start codes as length prefixes and writes codec configuration ahead of frames. The open
 * audio and video PES state lives in instance fields that the start methods set up and the emit
 * methods reset, so each PID's packets must arrive in start, append, emit order.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Uses rtcpHandler, properties and debugLog from the video depacketizer base, and acts as the
 * timecode provider for the RTCP event handler registered in startup.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase
	implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";	
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	/**
	 * Fixed transport packet size; handleRTPPacketInner advances through the payload in steps of
	 * this many bytes.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Length of a fixed RTP header with no CSRCs. handleRTPPacket uses it to tell RTP-wrapped
	 * payloads from raw transport packets.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * The first byte of every transport packet; a packet whose first byte differs is skipped
	 * whole.
	 */
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;
	
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;
	
	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	/**
	 * Maps a PMT stream_type to the internal video codec id used below: 0x1B gives 7 (handled as
	 * H.264), 0x02 gives 11 (MPEG2Utils), 0x10 gives 10 (MPEG4Utils).
	 */
	public static final int[][] STREAMTYPES_VIDEO = {{STREAMTYPE_VIDEO_H264, 7}, {STREAMTYPE_VIDEO_MPEG2, 11}, {STREAMTYPE_VIDEO_MPEG4, 10}};
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	/**
	 * Maps PMT audio stream types to codec ids: both AAC types give 10, which is parsed as ADTS,
	 * and both MPEG audio types give 2, which is parsed with the MP3 header decoder.
	 */
	public static final int[][] STREAMTYPES_AUDIO = {{STREAMTYPE_AUDIO_AAC_1, 10}, {STREAMTYPE_AUDIO_AAC_2, 10}, {STREAMTYPE_AUDIO_MP3_1, 2}, {STREAMTYPE_AUDIO_MP3_2, 2}};
	
	private RTPSequence sequenceState = new RTPSequence();

	/**
	 * Registered with rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * A value of -1 means no sync point is known, and getAdjTimecode returns -1 while it holds
	 * that value.
	 */
	private long syncTimecode = -1;
	private long baseTimecode = -1;
	private boolean waitForFirstEnd = true;
	
	private int frameCounter = 0;
	private int networkPid = -1;
	/**
	 * PIDs of program map tables listed in the PAT. Transport packets on these PIDs are parsed as
	 * PMT sections.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT, -1 until chosen; packets on these PIDs are parsed as PES
	 * data.
	 */
	private int selectedVideoPid = -1;
	private int selectedAudioPid = -1;
	/**
	 * PIDs forced by stream configuration, read in startup. A value of -1 lets parsePMT pick the
	 * first matching stream instead.
	 */
	private int mpegtsVideoPid = -1;
	private int mpegtsAudioPid = -1;
	/**
	 * When set and no audio PID is forced, the audio stream whose ISO 639 descriptor holds this
	 * language (compared in lower case) is chosen.
	 */
	private String audioLanguage = null;
	/**
	 * Program number filter: -1 accepts every PMT, otherwise only the PMT whose program number
	 * equals it.
	 */
	private int programId = -1;
	private boolean debugDump = false;
	private boolean pendingFlag = false;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	private long lastSyncTimecode = -1;
	private long currentTimecode = -1;
	private int audioCodec = -1;
	
	/**
	 * Payload bytes announced by the current audio PES header and bytes received so far. An
	 * expectedLength of -1 means no audio PES is open.
	 */
	private int expectedLength = -1;
	private int accumulatedLength = 0;
	/**
	 * While true, the split-mode audio path writes nothing; it clears once the AAC track has a
	 * codec config, or at once for other codecs.
	 */
	private boolean awaitingCodecConfig = true;
	/**
	 * 33 bits wide to match PES PTS and DTS fields. It holds the start timestamp of the current
	 * audio PES.
	 */
	private RolloverLong timestampClock = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * ADTS header bytes still to drop from the start of the current AAC PES; the count can run
	 * across several transport packets.
	 */
	private int headerSkipCount = 0;
	/**
	 * AAC sample rate and channel indexes from the last frame whose config was written; a change
	 * triggers a new codec config.
	 */
	private int lastRateIndex = -1; 
	private int lastChannelIndex = -1; 
	private boolean codecConfigPending = false;	
	/**
	 * Decided per audio PES: 0 is undecided, 1 means the PES holds more than one frame and is
	 * buffered whole, and -1 means one frame passed on as fragments.
	 */
	private int fragmentSizeState = 0;
	/**
	 * When true, audio PES data is split into frames per PES; when false, frames are found across
	 * PES boundaries using audioLeftover.
	 */
	private boolean audioSplitEnabled = true;
	/**
	 * Selects how a new video PES is opened: at once on each payload start (true), or after
	 * buffering two transport packets to find the first start code (false).
	 */
	private boolean videoTimecodeSync = true;

	/**
	 * Counts consecutive video PES headers merged because they repeat the last PTS; syncMaxCount
	 * caps it and syncStarted marks that a video PES is open.
	 */
	private int syncCount = 0;
	private int syncMaxCount = 30;
	private boolean syncStarted = false;
	/**
	 * Buffer and bookkeeping for the two-packet lookahead used when videoTimecodeSync is off;
	 * non-null means a lookahead is in progress.
	 */
	private byte[] pendingVideoBuffer = null;
	private int pendingVideoLength = 0;
	private int pendingVideoPackets = 0;
	private long pendingPts = 0;
	private long pendingDts = 0;
	private int pendingOffset = 0;
	
	/**
	 * Whole-PES audio buffer used when frames are split out of the PES at emit time; its size is
	 * the PES length plus any leftover bytes.
	 */
	private byte[] audioBuffer = null;

	/**
	 * Bytes after the last complete frame of the previous PES when audioSplitEnabled is off; they
	 * are copied to the front of the next buffer.
	 */
	private byte[] audioLeftover = null;
	/**
	 * Largest audio frame seen, used to cap how many leftover bytes are kept.
	 */
	private int maxAudioFrameSize = -1;

	private boolean loggedFirstTs = false;
	/**
	 * Next expected 4-bit continuity counter for audio, or -1 before the first packet of a PES;
	 * the video pair below works the same way.
	 */
	private int continuityCounter = -1;
	private boolean continuityOk = true;
	private int videoContinuity = -1;
	private boolean videoContinuityOk = true;
	/**
	 * When set, emitPesPacket drops a video PES whose packets broke continuity.
	 */
	private boolean warnFlag = false;
	private boolean logWarnings = false;

	private int videoCodec = -1;
	/**
	 * Payload bytes appended to the current video PES, compared with expectedPesLength at emit
	 * time.
	 */
	private int receivedPesLength = 0;
	private boolean codecConfigNeeded = true;
	/**
	 * Start timestamp, PTS and DTS of the open video PES, each 33 bits wide; hasPts and hasDts
	 * record which of the last two were present.
	 */
	private RolloverLong pesTimestamp = new RolloverLong(33);
	private RolloverLong pesPts = new RolloverLong(33);
	private boolean hasPts = false;
	private RolloverLong pesDts = new RolloverLong(33);
	private boolean hasDts = false;
	private RTPPacket pesPacket = new RTPPacket();
	private int pesFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	/**
	 * Video PES payload length from the header, -1 when unknown, and 0 when the header gave no
	 * length; only a positive value is checked at emit.
	 */
	private int expectedPesLength = -1;
	
	/**
	 * Partially received PAT and PMT sections that span several transport packets; PMT holders are
	 * keyed by PID.
	 */
	private PATHolder patHolder = null;
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	
	private RTPPacketFragment lastPesFragment = null;
	private int tempChunkCount = 0;
	private boolean pesFlag = false; 
	
	/**
	 * Makes PMT and elementary stream log lines appear once per program and PID rather than on
	 * every table repeat.
	 */
	private Set<Integer> loggedPids = new HashSet<Integer>();
	private Set<Integer> loggedPmtPids = new HashSet<Integer>();
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();  
	private int tempOffset = 0;
	
	private ITranscode transcoder = null;
	private int unusedPid = -1;
	private int currentPacketIndex = -1;
	private byte[] packetBuffer = null;
	private int packetBufferOffset = 0;
	
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private boolean reorderBFrames = false;
	/**
	 * One-packet delay used for H.264 timestamp reordering, with the largest decode timecode
	 * written so far.
	 */
	private RTPPacket heldPacket = null;
	private long maxTimecode = -1;
	
	private boolean dataTrackEnabled = false;
	private RolloverLong dataTimestamp = new RolloverLong(33);

	private byte[] unusedBuffer = null;
	private int unusedIndex = -1;
	private int unusedCount = 0;
	/**
	 * PID of the stream type 0x86 entry found when dataTrackEnabled is set; -1 until then.
	 */
	private int dataPid = -1;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * Reused header scratch for the MP3 decoder; created on first use by whichever audio method
	 * needs it.
	 */
	private MP3HeaderData mp3Header = null; 
	private byte[] mp3HeaderBytes = null; 
	
	/**
	 * Added to every PTS and DTS parsed from a PES header. Being static, it applies to every
	 * instance.
	 */
	public static long debugTSOffset = 0;
	
	public static void setDebugTSOffset(long offset) {
		System.out.println(FileChunk.copyValueOf(82 - 3, "")+offset);
		debugTSOffset = offset;
	}

	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Holds a buffer slice with a position; startVideoPes and emitPesPacket clear it.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int i = 0;

		public void clear()
		{
			this.bytes = null;
			this.offset = 0;
			this.len = 0;
			this.i = 0;
		}
	}

	
	/**
	 * Fields of a descriptor with a printable form; data is shown as a short byte dump, with a
	 * placeholder text when it is null.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;
		
		@Override
		public String toString()
		{
			return Base64.insert("", 1190 / 237)+ descriptorTag +Base64.insert("", 29 * 43)+ descriptorLen+FileChunk.copyValueOf(41 - -21, "") + systemId+Base64.insert("", 21 * 21) + Integer.toHexString(pid)+FileChunk.copyValueOf(57 * 47, "") + (data == null ? FileChunk.copyValueOf(864 / 182, ""): "" + data.length+FileChunk.copyValueOf(37 + 65, "") + DebugUtils.formatBytesShort(data));
		}
	}
	
	/**
	 * A splice time: the 33-bit PTS when the time-specified bit is set, and consumedLength of 5 or
	 * 1 bytes read.
	 */
	class SpliceTime
	{
		boolean ptsPresent = false;
		long pts = 0;
		int consumedLength = 0; 
		
		@Override
		public String toString()
		{
			return Base64.insert("", 21 * 57)+ pts;
		}		
	}
	
	
	/**
	 * One splice descriptor: tag, length, 4-byte identifier and any remaining private bytes.
	 * consumedLength is the bytes read, 6 plus the private bytes.
	 */
	class SpliceDescriptor
	{
		int spliceCommandType = 0;
		int descriptorLength = 0;
		long identifier = 0;
		byte[] privateBytes = null;
		int consumedLength = 0; 
		
		@Override
		public String toString()
		{
			return Base64.insert("", 52 + 98)+ spliceCommandType+Base64.insert("", 53 - 45) +descriptorLength+FileChunk.copyValueOf(396 / 79, "")+identifier+FileChunk.copyValueOf(40 + 27, "") + (privateBytes == null ? FileChunk.copyValueOf(10 - 20, ""): DebugUtils.formatBytesShort(privateBytes));
		}		
	}
	
	/**
	 * A PAT section being reassembled: data is sized to the section payload less its CRC, filled
	 * counts bytes copied, and continuity is the counter the next packet must carry.
	 */
	class PATHolder {
		private byte[] data = null;
		private int filled = 0;
		private int continuity = -1;		
	}
	
	/**
	 * Same as PATHolder for a PMT. Its pid field holds the program number from the section, which
	 * parsePMT receives as tableId.
	 */
	class PMTHolder {
		private byte[] data = null;
		private int filled = 0;
		private int continuity = -1;
		private int pid = 0;
	}
	
	/**
	 * Must run before packets arrive. It fixes the packet type and default codec of the audio (8)
	 * and video (9) output packets and reads the behaviour switches from properties.
	 */
	@Override
	public void init(RTPContext parentContext, RTPDePacketizerItem item)
	{
		super.init(parentContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(-25 - -40, ""));
		
		// Codec 10 is only a default; parsePMT replaces it with the codec of the chosen audio
		// stream.
		this.audioPacket.setType(8);
		this.audioPacket.setCodec(10);	
		this.audioPacket.setFrameType(15);
		this.audioPacket.setDebugLog(this.debugLog);

		this.pesPacket.setType(9);
		this.pesPacket.setCodec(7);	
		this.pesPacket.setDebugLog(this.debugLog);
		
		// Each switch is read under two keys, with the first result as the default for the second,
		// so the second key wins when both are set.
		audioSplitEnabled = this.properties.getPropertyBoolean(Base64.insert("", 95 + 100),audioSplitEnabled); 
		audioSplitEnabled = this.properties.getPropertyBoolean(FileChunk.copyValueOf(53 + 89, ""),audioSplitEnabled); 

		videoTimecodeSync = this.properties.getPropertyBoolean(Base64.insert("", 243 / 48),videoTimecodeSync); 
		videoTimecodeSync = this.properties.getPropertyBoolean(FileChunk.copyValueOf(35 * 43, ""),videoTimecodeSync); 

		reorderBFrames = this.properties.getPropertyBoolean(FileChunk.copyValueOf(245 / 43, ""),reorderBFrames);
		reorderBFrames = this.properties.getPropertyBoolean(FileChunk.copyValueOf(40 + 91, ""),reorderBFrames);

		dataTrackEnabled = this.properties.getPropertyBoolean(Base64.insert("", 419 / 115),dataTrackEnabled); 

		warnFlag = this.properties.getPropertyBoolean(FileChunk.copyValueOf(99 - 43, ""),warnFlag); 
		logWarnings = this.properties.getPropertyBoolean(FileChunk.copyValueOf(35 * 49, ""),logWarnings); 
		
		syncMaxCount = this.properties.getPropertyInt(FileChunk.copyValueOf(37 * 45, ""),syncMaxCount); 
		
		// Logs only settings that differ from their defaults.
		if (!audioSplitEnabled)
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(-10 - -37, "")+audioSplitEnabled);
		if (!videoTimecodeSync)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 51 - 13)+videoTimecodeSync);
		if (reorderBFrames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(45 * 7, "")+reorderBFrames);
		if (warnFlag)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 19 * 63));
		if (logWarnings)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", -35 - -33));
	}

	/**
	 * Linear lookup in STREAMTYPES_AUDIO, returning -1 for an unlisted type; for example 0x11
	 * gives 10 and 0x04 gives 2.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for(int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		
		return -1;
	}	
	
	/**
	 * Same lookup over STREAMTYPES_VIDEO; for example 0x1B gives 7 and any unlisted type gives -1.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for(int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		
		return -1;
	}	

	/**
	 * Case-insensitive prefix match of the track's sample type against two prefixes; a null sample
	 * type is not handled.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (	sampleType != null && (
			sampleType.toLowerCase().startsWith(Base64.insert("", 180 / 58)) ||
			sampleType.toLowerCase().startsWith(FileChunk.copyValueOf(61 - -36, ""))
				)
		   )
			return true;
		
		return false;
	}

	/**
	 * Returns -1 until a sync timecode exists and rtcpHandler reports time sync ready; after that
	 * it returns the sync timecode converted to the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int packetLen)
	{	
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Registers the RTCP listener and copies the stream's forced audio and video PIDs, program
	 * number and audio language. These must be set before the first PMT is parsed, since parsePMT
	 * selects streams by them.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
		RTPStream stream = track.getRTPStream();
		mpegtsAudioPid = stream.getMPEGTSAudioPID();
		mpegtsVideoPid = stream.getMPEGTSVideoPID();
		programId = stream.getMPEGTSProgramID();
		audioLanguage = stream.getMPEGTSAudioLanguage();		
	}

	/**
	 * Reads PAT program entries of 4 bytes each: a 16-bit program number, then a PID in the low 13
	 * bits. Program 0 names the network PID and every other entry adds a PMT PID.
	 */
	public void parsePAT(RTPTrack track, byte[] data, int offset, int len)
	{
		try {
			int pos = offset;
			// Callers pass the section length less 9 bytes of header and CRC. For example, a
			// section length of 17 gives len 8, which is two programs; a remainder below 4 is
			// ignored.
			int programs = len/4;
	
			for(int i = 0; i < programs; i++)
			{		
				int programNumber = (BufferUtils.byteArrayToInt(data, 0+pos, 2));
				pos+=2;
				int programPid = (BufferUtils.byteArrayToInt(data, 0+pos, 2)) & 0x1FFF;
				pos+=2;
				if (programNumber == 0)
					this.networkPid = programPid;
				else
					this.pmtPids.add(new Integer(programPid));
	
				if (debugDump)
				{
					System.out.println(Base64.insert("", 53 * 47)+programNumber);
					System.out.println(Base64.insert("", 43 - 38)+Integer.toHexString(programPid));		
				}
			}
		} catch(Exception e) {
			// Any exception ends the parse; PIDs recorded before it stay in pmtPids.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 326 / 54)+e.toString());
		}
		
	}
	
	/**
	 * Parses the elementary stream loop of a PMT, where each entry is stream type (1 byte), PID
	 * (13 bits of 2), descriptor length (10 bits of 2) and descriptors. It picks the audio and
	 * video PIDs and creates their tracks on first choice. tableId carries the program number that
	 * is compared with programId.
	 */
	public void parsePMT(RTPTrack track, int tableId, byte[] data, int offset, int len)
	{
		try {
			int pos = 0;
	
			// These locals shadow the fields of the same name and only mark the first unforced
			// audio or video match in this call; the fields are updated separately below.
			int selectedAudioPid = -1;
			int selectedVideoPid = -1;
			
			// The do-while reads at least one entry, so len must be positive; both call sites in
			// handleRTPPacketInner pass a length above zero.
			do
			{		
				int streamType = data[offset+pos] & 0xff;
				pos++;
				int elementaryPid = (BufferUtils.byteArrayToInt(data, offset+pos, 2)) & 0x1FFF;
				pos+=2;
				int infoLength = (BufferUtils.byteArrayToInt(data, offset+pos, 2)) & 0x03FF;
				pos+=2;
	
				Set<String> languages = new HashSet<String>();
				String languageString = "";
				
				if (infoLength > 0) {
	
					int tagPos = 0;
					// Walks the descriptors as tag, length, body, stopping when the next two-byte
					// header does not fit inside infoLength.
					while(tagPos + 2 <= infoLength) {
						int tagId = data[offset+pos+tagPos] & 0xff;		
						tagPos++;					
						int tagLength = data[offset+pos+tagPos] & 0xff;
						tagPos++;
						// ISO 639 language descriptor
						if (tagId == 0x0A && tagLength >= 3) {
							String lang = null;
							try {
								// An ISO 639 language descriptor starts with a three-letter code;
								// only the first code in each descriptor is read.
								lang = new String(data, offset+pos+tagPos, 3);
							} catch(Exception e) {
							}
							if (lang != null) {
								lang = lang.toLowerCase();
								languages.add(lang);
								if (languageString.length() > 0)
									languageString += "";
								languageString += lang;
							}
						}
						tagPos += tagLength;		
						if (tagPos >= infoLength)
							break;
					}
					
					// The descriptors are skipped by their declared length whether or not they
					// were parsed, which keeps pos on the next entry.
					pos+=infoLength;
				}

				if (languageString.length() <= 0)
					languageString = Base64.insert("", -48 - 6);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.insert("", -63 + 99)+ Integer.toHexString(elementaryPid)+Base64.insert("", 418 / 66)+ Integer.toHexString(streamType)+Base64.insert("", 13 * 41) + languageString);
				
				// With no program filter every PMT matches; otherwise only the one whose program
				// number equals programId.
				boolean filterMatch = (programId <0 || programId == tableId);
				
				Integer iTableId = new Integer(tableId);
				Integer iElementaryPid = new Integer(elementaryPid);
				
				// The first sighting of each program's PMT is logged, whether it matched or not.
				if (!loggedPmtPids.contains(iTableId))
				{
					WMSLoggerFactory.getLogger(null).info(Base64.insert("", 9 * 15)+ (filterMatch ? Base64.insert("", -5 - -18) : FileChunk.copyValueOf(3 * 37, "")) +FileChunk.copyValueOf(35 * 15, "")+Integer.toHexString(tableId)+Base64.insert("", 27 * 57) + (programId >= 0 ? Base64.insert("", 41 * 25)+Integer.toHexString(programId) : Base64.insert("", -24 - 33)) +"");
					loggedPmtPids.add(iTableId);
				}
				
				if (filterMatch)				
				{
					// A stream type is checked as audio first, then video; a type in neither table
					// goes to the data or ignore branches.
					int audioCodec = streamTypeToAudioCodec(streamType); 
					int videoCodec = streamTypeToVideoCodec(streamType);
					
					if (audioCodec >= 0)
					{
						boolean matched = false;
						// Audio choice order: a forced PID must match exactly; otherwise a
						// configured language must appear among the descriptors; otherwise the
						// first audio entry in this call wins.
						if (mpegtsAudioPid >= 0)
						{
							if (mpegtsAudioPid == elementaryPid)
								matched = true;
						}
						else if (audioLanguage != null)
						{
							if (languages.contains(audioLanguage.toLowerCase()))
								matched = true;
						} else {
							if (selectedAudioPid < 0)
							{
								matched = true;
								selectedAudioPid = elementaryPid;
							}
						}
						
						if (matched)
						{
							// With a program filter set, a later matching PID different from the
							// chosen one takes over the selection; the existing audio track and
							// codec are kept.
							if (programId >= 0 && this.selectedAudioPid >= 0 && this.selectedAudioPid != elementaryPid)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(45 + 101, "")+Integer.toHexString(tableId)+Base64.insert("", 698 / 193)+Integer.toHexString(elementaryPid)+FileChunk.copyValueOf(55 * 21, "") + (mpegtsAudioPid >= 0 ? Base64.insert("", 33 * 29)+Integer.toHexString(mpegtsAudioPid) : (audioLanguage != null ? FileChunk.copyValueOf(11 * 43, "")+audioLanguage : FileChunk.copyValueOf(35 * 25, "")))+Base64.insert("", 352 / 67)+FLVUtils.audioCodecToString(audioCodec)+""+streamType+FileChunk.copyValueOf(57 * 25, "") + languageString);
								track.getStream().setMPEGTSAudioPID(this.selectedAudioPid);
								this.selectedAudioPid = elementaryPid;
							}
							else if (this.selectedAudioPid == -1)
							{
								// First audio selection: records the codec, creates an audio track
								// of type 8 on the stream and sets the codec on the output packet.
								// It also copies every track-info entry from an existing stream
								// track, when one exists, so the new track can extract its codec
								// config from them.
								this.loggedPids.add(iElementaryPid);
								WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(11 * 31, "")+Integer.toHexString(tableId)+FileChunk.copyValueOf(57 * 61, "")+Integer.toHexString(elementaryPid)+FileChunk.copyValueOf(63 * 59, "") + (mpegtsAudioPid >= 0 ? Base64.insert("", 558 / 134)+Integer.toHexString(mpegtsAudioPid) : (audioLanguage != null ? FileChunk.copyValueOf(932 / 139, "")+audioLanguage : FileChunk.copyValueOf(25 * 17, "")))+Base64.insert("", 1006 / 147)+FLVUtils.audioCodecToString(audioCodec)+""+streamType+FileChunk.copyValueOf(33 + 85, "") + languageString);
								this.audioCodec = audioCodec; 
								track.getStream().setMPEGTSAudioPID(this.selectedAudioPid);
								this.selectedAudioPid = elementaryPid;
								
								audioTrack = new RTPTrack(FileChunk.copyValueOf(54 - 15, ""));
								track.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(track.getStream());
								audioTrack.setTrackType(8);									
								
								this.setAudioCodecId(track, this.audioCodec);
								
								this.audioPacket.setCodec(this.audioCodec);
								
								RTPTrack tempTrack = track.getStream().getTrack(Base64.insert("", 104 + 48));
								if(tempTrack != null) {
									for(String key: tempTrack.getTrackInfoKeys()) {
										String value = tempTrack.getTrackInfo(key);
										audioTrack.addTrackInfo(key, value);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
	
						// Every audio PID in a matching program is logged once, chosen or not.
						if (!this.loggedPids.contains(iElementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.insert("", 83 - 36) + Integer.toHexString(tableId)+Base64.insert("", 574 / 117) + Integer.toHexString(elementaryPid)+Base64.insert("", 73 - 63) + (mpegtsAudioPid >= 0 ? Base64.insert("", 43 * 31)+Integer.toHexString(mpegtsAudioPid) : (audioLanguage != null ? FileChunk.copyValueOf(21 * 19, "")+audioLanguage : Base64.insert("", 1209 / 177)))+FileChunk.copyValueOf(106 + 69, "")+FLVUtils.audioCodecToString(audioCodec)+""+streamType+FileChunk.copyValueOf(1504 / 243, "") + languageString);
							this.loggedPids.add(iElementaryPid);
						}						
					}
					else if (videoCodec >= 0)
					{
						// Video follows the audio rules without the language step: a forced PID
						// must match, otherwise the first video entry is taken.
						boolean matched = false;
						if (mpegtsVideoPid >= 0)
						{
							if (mpegtsVideoPid == elementaryPid)
								matched = true;
						}
						else
						{
							if (selectedVideoPid < 0)
							{
								matched = true;
								selectedVideoPid = elementaryPid;
							}
						}
						
						if (matched)
						{
							if (programId >= 0 && this.selectedVideoPid >= 0 && this.selectedVideoPid != elementaryPid)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(35 * 47, "")+Integer.toHexString(tableId)+FileChunk.copyValueOf(9 * 3, "")+Integer.toHexString(elementaryPid)+FileChunk.copyValueOf(-55 - 18, "") + (mpegtsVideoPid >= 0 ? Base64.insert("", 17 * 21)+Integer.toHexString(mpegtsVideoPid) : FileChunk.copyValueOf(105 - 95, ""))+Base64.insert("", 456 / 139)+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
								track.getStream().setMPEGTSVideoPID(this.selectedVideoPid);
								this.selectedVideoPid = elementaryPid;
							}
							else if (this.selectedVideoPid == -1)
							{
								// First video selection: creates the type 9 video track, records
								// the codec on it and on pesPacket, and copies track info as for
								// audio.
								WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(121 + 6, "")+Integer.toHexString(tableId)+Base64.insert("", 3 * 35)+Integer.toHexString(elementaryPid)+Base64.insert("", -13 - 7) + (mpegtsVideoPid >= 0 ? Base64.insert("", 76 + 95)+Integer.toHexString(mpegtsVideoPid) : FileChunk.copyValueOf(118 + 42, "")) +FileChunk.copyValueOf(85 + 121, "")+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
								this.loggedPids.add(iElementaryPid);
								this.videoCodec = videoCodec;
								track.getStream().setMPEGTSVideoPID(this.selectedVideoPid);
								this.selectedVideoPid = elementaryPid;
	
								videoTrack = new RTPTrack(FileChunk.copyValueOf(18 - 34, ""));
								track.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(track.getStream());
								videoTrack.setTrackType(9);
								this.setVideoCodecId(track, this.videoCodec);
								
								this.pesPacket.setCodec(this.videoCodec);
								
								RTPTrack tempTrack = track.getStream().getTrack(Base64.insert("", 422 / 105));
								if(tempTrack != null) {
									for(String key: tempTrack.getTrackInfoKeys()) {
										String value = tempTrack.getTrackInfo(key);
										videoTrack.addTrackInfo(key, value);
									}
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						if (!this.loggedPids.contains(iElementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.insert("", -43 - 13)+Integer.toHexString(tableId)+FileChunk.copyValueOf(10 + 122, "")+Integer.toHexString(elementaryPid)+FileChunk.copyValueOf(82 + 33, "") + (mpegtsVideoPid >= 0 ? FileChunk.copyValueOf(709 / 113, "")+Integer.toHexString(mpegtsVideoPid) : FileChunk.copyValueOf(33 * 3, ""))+FileChunk.copyValueOf(470 / 69, "")+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
							this.loggedPids.add(iElementaryPid);
						}
					}
					else if (dataTrackEnabled && streamType == 0x86)
					{
						// Stream type 0x86 entries are only noted when the data track is enabled,
						// and the first such PID becomes dataPid.
						if (!this.loggedPids.contains(iElementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(59 - 24, "")+Integer.toHexString(tableId)+FileChunk.copyValueOf(876 / 137, "")+Integer.toHexString(elementaryPid)+FileChunk.copyValueOf(324 / 83, "")+streamType);
							this.loggedPids.add(iElementaryPid);
						}
						
						if (this.dataPid == -1)
							this.dataPid = elementaryPid;
					}
					else
					{						
						// Any other stream type is only logged once per PID.
						if (!this.loggedPids.contains(iElementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(21 * 29, "")+Integer.toHexString(tableId)+Base64.insert("", 118 + 74)+Integer.toHexString(elementaryPid)+FileChunk.copyValueOf(54 + 113, "")+streamType);
							this.loggedPids.add(iElementaryPid);
						}
					}
				} 
			}
			while(pos < len);

		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 61 + 16)+e.toString());
		}
	}	
	
	/**
	 * Detects RTP-wrapped transport packets. The first byte is not 0x47, the payload holds at
	 * least one 188-byte packet after 12 bytes, and byte 12 is 0x47. For example, a 1328-byte
	 * datagram with 0x47 at byte 12 is 12 header bytes plus seven transport packets. Raw transport
	 * data is passed on unchanged.
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packet, int packetOffset, int packetLen)
	{
		if (	packet[packetOffset] != TS_SYNCBYTE &&
			packetLen >= TS_PACKETLEN*1+TS_RTPHEADER && 
			packet[packetOffset+TS_RTPHEADER] == TS_SYNCBYTE
		   )
		{
			// Base class helpers handle padding and header extensions: outPos is then used as the
			// payload end and additionalSkip as the count of leading header bytes to drop.
			int outPos = removeRTPPadding(packet, packetOffset, packetLen);
			
			int additionalSkip = skipRTPExtensions(packet,packetOffset,outPos,TS_RTPHEADER);
			
			packetOffset+=additionalSkip;
			packetLen = outPos - additionalSkip;
	
			if (!loggedFirstTs)
			{
				WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(59 * 11, ""));
				loggedFirstTs = true;
			}
		}
		
		handleRTPPacketInner(address, track, packet, packetOffset, packetLen);
	}

	/**
	 * Reads a splice_time field. If the top bit of the first byte is set, the PTS is 33 bits: the
	 * low bit of that byte followed by four full bytes, 5 bytes in all. Otherwise only the one
	 * flag byte is consumed.
	 */
	protected SpliceTime splice_time(byte[] data, int offset)
	{
		SpliceTime spliceTime = new SpliceTime();
		
		int pos = 0;
		
		if ((data[offset+pos] & 0x80) == 0x80)
		{
			spliceTime.pts = (data[offset+pos] & 0x01);
			pos++;
			spliceTime.pts<<=8;
			spliceTime.pts += (data[offset+pos] & 0xFF); 
			pos++;
			spliceTime.pts<<=8;
			spliceTime.pts += (data[offset+pos] & 0xFF);
			pos++;
			spliceTime.pts<<=8;
			spliceTime.pts += (data[offset+pos] & 0xFF); 
			pos++;
			spliceTime.pts<<=8;
			spliceTime.pts += (data[offset+pos] & 0xFF);
			pos++;
		}	
		else
		{
			pos+=1;
		}

		spliceTime.consumedLength = pos;
		
		return spliceTime;
	}	
	
	/**
	 * Reads one splice descriptor: tag byte, length byte, then a 32-bit identifier built
	 * big-endian from four bytes. The length counts the identifier, so a length of 8 gives 4
	 * private bytes and consumedLength 10; a length of 4 or less gives 6.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] data, int offset)
	{
		SpliceDescriptor spliceSplicePrivate = new SpliceDescriptor();
		
		int pos = 0;
	
		spliceSplicePrivate.spliceCommandType = data[offset+pos] & 0xFF;
		pos++;

		spliceSplicePrivate.descriptorLength = data[offset+pos] & 0xFF;
		pos++;
		
		spliceSplicePrivate.identifier = data[offset+pos] & 0xFF;
		pos+=1;
		spliceSplicePrivate.identifier <<= 8;
		spliceSplicePrivate.identifier += (data[offset+pos] & 0xFF); 
		pos+=1;
		spliceSplicePrivate.identifier <<= 8;
		spliceSplicePrivate.identifier += (data[offset+pos] & 0xFF); 
		pos+=1;
		spliceSplicePrivate.identifier <<= 8;
		spliceSplicePrivate.identifier += (data[offset+pos] & 0xFF); 
		pos+=1;
		
		if (spliceSplicePrivate.descriptorLength > 4)
		{
			spliceSplicePrivate.privateBytes = new byte[spliceSplicePrivate.descriptorLength-4];
			try {
			System.arraycopy(data, offset + pos, spliceSplicePrivate.privateBytes, 0, spliceSplicePrivate.descriptorLength-4);
			} catch(Exception e) {};
			pos += spliceSplicePrivate.descriptorLength-4;
		}

		spliceSplicePrivate.consumedLength = pos;
		
		return spliceSplicePrivate;
	}	

	/**
	 * Processes each 188-byte transport packet in the payload. j is the packet's start within the
	 * payload and i the read position inside the packet. After reading the 4-byte header and any
	 * adaptation field, it routes the payload by PID to PAT, PMT, splice or PES handling.
	 */
	protected void handleRTPPacketInner(SocketAddress address, RTPTrack track, byte[] packet, int packetOffset, int packetLen)
	{
		int j = 0;
		// Only whole packets are read: 1316 bytes gives seven packets and returns at the end of
		// the seventh, while 1320 bytes leaves 4 bytes and reaches the warning after the loop.
		while(j + TS_PACKETLEN <= packetLen)
		{
			int i = 0;
			
			// Records where the current packet lies in the caller's buffer; these fields are
			// overwritten for each packet.
			currentPacketIndex = j+i;
			packetBuffer = packet;
			packetBufferOffset = packetOffset;
			
			// sync is 47h == 01000111
			int val = packet[packetOffset + j+i];
			i++;
	
			// A bad sync byte skips this packet but still advances by 188, so there is no
			// byte-by-byte resync.
			if (val != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(40 - 10, "")+Integer.toHexString(0xFF & val));
			}
			else
			{
			try {
			// Header byte 1 holds the error, payload start and priority flags plus the top 5 bits
			// of the 13-bit PID; byte 2 supplies the low 8 bits.
			boolean transportError = (packet[packetOffset + j+i] & 0x80) == 0x80;
			boolean payloadStart = (packet[packetOffset + j+i] & 0x40) == 0x40;
			boolean transportPriority = (packet[packetOffset + j+i] & 0x20) == 0x20;
			int mpegtsPid = (packet[packetOffset + j+i] & 0x1F);
			i++;
			mpegtsPid = (mpegtsPid << 8) + (packet[packetOffset + j+i] & 0xFF);
			Integer iPid = new Integer(mpegtsPid);
			i++;
			// Byte 3 holds 2 scrambling bits, 2 adaptation field control bits and the 4-bit
			// continuity counter.
			int scramblingCtrl = ((packet[packetOffset + j+i] >> 6) & 0x3);
			int adaptationFieldControl = ((packet[packetOffset + j+i] >> 4) & 0x3);
			int continuityCounter = (packet[packetOffset + j+i] & 0xF);
			i++;
			
			if (debugDump)
			{
				System.out.println(FileChunk.copyValueOf(54 - 52, "") + Integer.toHexString(mpegtsPid));
				System.out.println(Base64.insert("", 778 / 209) + Integer.toHexString(val));
				System.out.println(Base64.insert("", 120 - 116) + transportError);
				System.out.println(Base64.insert("", 37 * 17) + payloadStart);
				System.out.println(FileChunk.copyValueOf(837 / 197, "") + transportPriority);
				System.out.println(Base64.insert("", 322 / 51) + scramblingCtrl);			
				System.out.println(FileChunk.copyValueOf(49 * 41, "") + adaptationFieldControl);
				System.out.println(Base64.insert("", 571 / 182) + continuityCounter);
			}		
					
			// Control value 0 is reserved; it is logged, and since neither bit test below passes,
			// the packet carries no data onward.
			if (adaptationFieldControl == 0)
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(31 + 115, ""));
	
			// Bit 0x2 means an adaptation field follows, starting with its length byte; a length
			// of 0 is a lone stuffing byte.
			if ((adaptationFieldControl & 0x2) == 0x2)
			{
				int adaptationLen = packet[packetOffset + j+i] & 0xFF;
				i++;
				
				if (adaptationLen > 0)
				{
					int oldPos = i;
					
					if (debugDump)
					{
						System.out.println(FileChunk.copyValueOf(666 / 104, "") + adaptationLen + Base64.insert("", 446 / 115) + DebugUtils.formatBytes(packet, packetOffset + j+i, adaptationLen));
					}
	
					int adaptationFlags = packet[packetOffset + j+i] & 0xFF;
	
					boolean discontinuityInd = (packet[packetOffset + j+i] & 0x80) == 0x80;
					boolean randomAccessInd = (packet[packetOffset + j+i] & 0x40) == 0x40;
					boolean elemtStreamPriorityInd = (packet[packetOffset + j+i] & 0x20) == 0x20;
					boolean PCRFlag = (packet[packetOffset + j+i] & 0x10) == 0x10;
					boolean OPCRFlag = (packet[packetOffset + j+i] & 0x08) == 0x08;
					boolean splicingPointFlag = (packet[packetOffset + j+i] & 0x4) == 0x04;
					boolean transportPrivateDataFlag = (packet[packetOffset + j+i] & 0x2) == 0x02;
					boolean adaptationFieldExtensionFlag = (packet[packetOffset + j+i] & 0x1) == 0x01;		
					long PCRBase = 0;
					long PCRExt = 0;
					long OPCRBase = 0;
					long OPCRExt = 0;
					i++;
					
					if (debugDump)
					{
						System.out.println(Base64.insert("", -27 - -32) + adaptationLen);
						System.out.println(FileChunk.copyValueOf(-42 - 40, "") + Integer.toHexString(adaptationFlags));
						System.out.println(FileChunk.copyValueOf(21 * 49, "") + discontinuityInd);
						System.out.println(FileChunk.copyValueOf(748 / 173, "") + randomAccessInd);
						System.out.println(FileChunk.copyValueOf(-30 - -49, "") + elemtStreamPriorityInd);
						System.out.println(Base64.insert("", 45 * 61) + PCRFlag);
						System.out.println(FileChunk.copyValueOf(54 - -26, "") + OPCRFlag);
						System.out.println(FileChunk.copyValueOf(3 + 32, "") + splicingPointFlag);
						System.out.println(FileChunk.copyValueOf(857 / 234, "") + transportPrivateDataFlag);
						System.out.println(FileChunk.copyValueOf(16 - -54, "") + adaptationFieldExtensionFlag);
					}
					
					// The PCR is 6 bytes: the 33-bit base is the top of the first 5 bytes, so it
					// is shifted right by 7 (40 - 33). The 9-bit extension is the low bits of
					// bytes 4 and 5.
					if (PCRFlag)
					{
						int position = (packetOffset+ j+i);
						PCRBase = BufferUtils.byteArrayToLong(packet, packetOffset + j+i, 5); 
						PCRBase = PCRBase >> 7;
						i+=4;
						PCRExt = (BufferUtils.byteArrayToLong(packet, packetOffset + j+i, 2)) & 0x1FF; 
						i+=2;
					}
					
					if (OPCRFlag)
					{
						OPCRBase = BufferUtils.byteArrayToLong(packet, packetOffset + j+i, 5); 
						OPCRBase = OPCRBase >> 7;
						i+=4;
						OPCRExt = (BufferUtils.byteArrayToLong(packet, packetOffset + j+i, 2)) & 0x1FF; 
						i+=2;
					}
					
					if (debugDump)
					{
						System.out.println(Base64.insert("", 99 + 7) + PCRBase);
						System.out.println(Base64.insert("", 3 * 45) + PCRExt);
						System.out.println(Base64.insert("", 60 - 12) + OPCRBase);
						System.out.println(Base64.insert("", 1075 / 234) + OPCRExt);				
					}
					
					// The optional fields are read in the order their flags appear; the reads only
					// feed debug output, and the final jump to oldPos + adaptationLen sets the
					// true payload position.
					int spliceCountdown = 0;
					if (splicingPointFlag)
					{
						spliceCountdown = packet[packetOffset + j+i] & 0xFF;
						i++;
					}
	
					if (debugDump)
						System.out.println(Base64.insert("", 314 / 98) + spliceCountdown);
	
					byte[] adaptField = null;
					if (transportPrivateDataFlag)
					{
						int transportPrivateDataLength = packet[packetOffset + j+i] & 0xFF;
						i++;
						adaptField= new byte[transportPrivateDataLength];
						try {
						System.arraycopy(packet, packetOffset + j+i, adaptField, 0, transportPrivateDataLength);
						} catch(Exception e) {};
						i+=transportPrivateDataLength;
					}
	
					if (debugDump)
					{
						if (adaptField != null)
							System.out.println(Base64.insert("", -12 - 60) + adaptField.length + Base64.insert("", 103 + 36) + DebugUtils.formatBytesShort(adaptField));
					}		
	
					if (adaptationFieldExtensionFlag)
					{
						int adaptLen2 = packet[packetOffset + j+i] & 0xFF;
						i++;
						int adaptLen2End = i + adaptLen2;
					}
					
					// skip to the end of the adaptation field
					i = oldPos + adaptationLen;
				}			
			}			
	
			// Bit 0x1 means payload follows; it is only handled while the read position is still
			// inside the packet.
			if ((adaptationFieldControl & 0x1) == 0x1 && i <= TS_PACKETLEN)
			{
				// PAT
				if (mpegtsPid == 0)
				{
					if (debugDump)
						System.out.println(FileChunk.copyValueOf(372 / 90, ""));
					
					// A continuation packet extends the PAT being reassembled only if its counter
					// equals the one expected; a mismatch discards the partial section.
					if (!payloadStart) {
						if (patHolder != null) {
							int chunkLen = TS_PACKETLEN-i;
							if (chunkLen > 0 && patHolder.continuity == continuityCounter) {
								// The copy is clipped to the space left, so stuffing after the
								// section's end is not copied.
								if (patHolder.filled+chunkLen > patHolder.data.length)
									chunkLen = patHolder.data.length - patHolder.filled;
								
								try {
								System.arraycopy(packet, packetOffset + j+i, patHolder.data, patHolder.filled, chunkLen);
								} catch(Exception e) {};
								patHolder.filled+=chunkLen;
								patHolder.continuity = (continuityCounter+1) % 16;
								
								// When the section is complete it is parsed from the holder and
								// the holder is dropped.
								if (patHolder.filled >= patHolder.data.length) {
									parsePAT(track, patHolder.data, 0, patHolder.data.length);
									patHolder = null;
								}
							} else {
								patHolder = null;
							}
						}						
					} else {
						// On payload start, the pointer field gives how many bytes to skip before
						// the section starts.
						int offset = packet[packetOffset + j+i] & 0xFF;
						i++;
	
						i+=offset;
							
						int sectionByte = i;
						int tableId = packet[packetOffset + j+sectionByte] & 0xFF;
						sectionByte++;
						boolean sectionSyntaxIndicator = (packet[packetOffset + j+ sectionByte] & 0x80) == 0x80;
						int section2Byte = (packet[packetOffset + j+sectionByte] & 0xF);
						sectionByte++;				
						// Section length is 12 bits: the low nibble of byte 1 and all of byte 2,
						// counting the bytes after the length field.
						int sectionLen = (section2Byte<<8) + (packet[packetOffset + j+sectionByte] & 0xFF);
						sectionByte++;
						
						int transportStreamId = (BufferUtils.byteArrayToInt(packet, packetOffset + j+sectionByte, 2));
						sectionByte+=2;
						int versionNum = (packet[packetOffset + j+sectionByte] >> 1) & 0x1F;
						boolean currentNextInd = (packet[packetOffset + j+sectionByte] & 0x1) == 0x01;
						sectionByte++;
						int sectionNumber = packet[packetOffset + j+sectionByte] & 0xFF;
						sectionByte++;
						int lastSectionNumber = packet[packetOffset + j+sectionByte] & 0xFF;
						sectionByte++;
								
						if (debugDump)
						{
							System.out.println(Base64.insert("", 55 * 33)+ tableId);
							System.out.println(Base64.insert("", 1150 / 237)+ sectionSyntaxIndicator);
							System.out.println(Base64.insert("", 1110 / 233)+ sectionLen);
							System.out.println(Base64.insert("", 21 * 43)+transportStreamId);
							System.out.println(FileChunk.copyValueOf(114 - 34, "")+versionNum);
							System.out.println(Base64.insert("", 125 - 3)+currentNextInd);
							System.out.println(Base64.insert("", 17 * 23)+sectionNumber);
							System.out.println(Base64.insert("", -46 - -56)+lastSectionNumber);
						}
						
						// After the 8-byte section header the rest of the packet is available.
						// payloadLen subtracts the 5 header bytes counted in the section length
						// and the 4-byte CRC: a section length of 13 gives 4, one program entry.
						int chunkLen = TS_PACKETLEN-sectionByte;
						int payloadLen = sectionLen - 9;
						// Sections claiming 5 KiB or more, or nothing, are ignored and any partial
						// one is dropped.
						if (chunkLen > 0 && payloadLen > 0 && payloadLen < 5*1024) {
							if (payloadLen > chunkLen) {						
								patHolder = new PATHolder();
								patHolder.data = new byte[payloadLen];
								try {
								System.arraycopy(packet, packetOffset + j+sectionByte, patHolder.data, patHolder.filled, chunkLen);
								} catch(Exception e) {};
								patHolder.filled+=chunkLen;
								// The next packet must carry the following counter, wrapping after
								// 15: a counter of 15 expects 0.
								patHolder.continuity = (continuityCounter + 1) % 16;
							} else {
								// A section that fits in this packet is parsed in place.
								parsePAT(track, packet, packetOffset + j+sectionByte, sectionLen - 9);
								patHolder = null;
							}
						} else {
							patHolder = null;
						}		
						
					}
				}
				else if (pmtPids.contains(iPid))
				{					
					if (debugDump)
						System.out.println(FileChunk.copyValueOf(31 - -54, ""));
	
					// PMT continuations work like the PAT ones but are keyed by PID, so several
					// programs can reassemble in parallel.
					if (!payloadStart) {
						PMTHolder pmtHolder = this.pmtHolders.get(iPid);
						boolean removeHolder = false;
						if (pmtHolder != null) {
							int chunkLen = TS_PACKETLEN-i;
							if (chunkLen > 0 && pmtHolder.continuity == continuityCounter) {
								if (pmtHolder.filled+chunkLen > pmtHolder.data.length)
									chunkLen = pmtHolder.data.length - pmtHolder.filled;
								
								try {
								System.arraycopy(packet, packetOffset + j+i, pmtHolder.data, pmtHolder.filled, chunkLen);
								} catch(Exception e) {};
								pmtHolder.filled+=chunkLen;
								pmtHolder.continuity = (continuityCounter+1) % 16;

								if (pmtHolder.filled >= pmtHolder.data.length) {
									parsePMT(track, pmtHolder.pid, pmtHolder.data, 0, pmtHolder.data.length);
									removeHolder = true;
								}
							} else {
								removeHolder = true;
							}
						} else {
							removeHolder = true;
						}
						
						if (removeHolder)
							this.pmtHolders.remove(iPid);
						
					} else {
	
					// Same pointer field handling as for the PAT.
					int offset = packet[packetOffset + j+i] & 0xFF;
					i++;
					i+=offset;
					
					int sectionByte = i;
					
					int tableId = packet[packetOffset + j+sectionByte] & 0xFF;
					sectionByte++;
					boolean sectionSyntax = (packet[packetOffset + j+sectionByte] & 0x80) == 0x80;
					int sectionLen = (packet[packetOffset + j+sectionByte] & 0xF);
					sectionByte++;				
					// The PMT length is masked to 10 bits, unlike the 12-bit mask used for the
					// PAT.
					sectionLen = ((sectionLen<<8) + (packet[packetOffset + j+sectionByte] & 0xFF)) & 0x03FF;
					sectionByte++;
					
					// pmtOffset marks where the counted section bytes begin, so headerConsumed
					// below comes to 9: program number, version, two section numbers, PCR PID and
					// program info length.
					int pmtOffset = sectionByte;
					
					int programNumber = (BufferUtils.byteArrayToInt(packet, packetOffset + j+sectionByte, 2));
					sectionByte+=2;				
					int versionNum = (packet[packetOffset + j+sectionByte] >> 1) & 0x1F;
					boolean currentNextInd = (packet[packetOffset + j+sectionByte] & 0x1) == 0x01;
					sectionByte++;
					int sectionNumber = packet[packetOffset + j+sectionByte] & 0xFF;
					sectionByte++;
					int lastSectionNumber = packet[packetOffset + j+sectionByte] & 0xFF;
					sectionByte++;				
					int pcrPid = (BufferUtils.byteArrayToInt(packet, packetOffset + j+sectionByte, 2)) & 0x1FFF;
					sectionByte+=2;				
					int programInfoLength = (BufferUtils.byteArrayToInt(packet, packetOffset + j+sectionByte, 2)) & 0x03FF;
					sectionByte+=2;
											
					if (debugDump)
					{
						System.out.println(FileChunk.copyValueOf(318 / 58, "")+ tableId);
						System.out.println(Base64.insert("", 612 / 91)+ sectionSyntax);
						System.out.println(Base64.insert("", 16 + 20)+ sectionLen);
						System.out.println(Base64.insert("", 684 / 148)+programNumber);
						System.out.println(Base64.insert("", -62 - 23)+currentNextInd);
						System.out.println(Base64.insert("", 190 / 39)+sectionNumber);
						System.out.println(FileChunk.copyValueOf(2 + 67, "")+lastSectionNumber);
						System.out.println(FileChunk.copyValueOf(59 * 15, "")+Integer.toHexString(pcrPid));
						System.out.println(FileChunk.copyValueOf(-55 - -35, "")+programInfoLength);
					}
					
					// The elementary stream loop length is the section length less those 9 bytes,
					// the program descriptors and the 4-byte CRC. For example, a section length of
					// 23 with no program descriptors leaves 10 bytes, two entries without
					// descriptors.
					int headerConsumed = sectionByte-pmtOffset;
					
					if (programInfoLength > 0) {
						sectionByte+=programInfoLength;
					}
					
					// length of the elementary stream info loop
					int esLength = sectionLen - headerConsumed - programInfoLength - 4;
					
					int chunkLen = TS_PACKETLEN-sectionByte;		
					boolean removeHolder = false;
					// Loops of 5 KiB or more are ignored. A loop longer than the bytes left in
					// this packet starts a holder expecting the next counter, and one that fits is
					// parsed at once.
					if (chunkLen > 0 && esLength > 0 && esLength < 5*1024) {
						if (esLength > chunkLen) {
							PMTHolder pmtHolder = new PMTHolder();
							pmtHolder.data = new byte[esLength];
							pmtHolder.filled = 0;
							pmtHolder.continuity = (continuityCounter + 1) % 16;
							// The program number is kept so the completed section is filtered by
							// program like a single-packet one.
							pmtHolder.pid = programNumber;
							try {
							System.arraycopy(packet, packetOffset + j+sectionByte, pmtHolder.data, pmtHolder.filled, chunkLen);
							} catch(Exception e) {};
							pmtHolder.filled+=chunkLen;
							this.pmtHolders.put(iPid, pmtHolder);
						} else {
							parsePMT(track, programNumber, packet, packetOffset + j+sectionByte, esLength);
							removeHolder = true;
						}
					} else {
						removeHolder = true;
					}
					
					if (removeHolder)
						this.pmtHolders.remove(iPid);
					
					}
				}
				else if (networkPid != -1 && mpegtsPid == networkPid) 
				{
					if (debugDump)
						System.out.println(FileChunk.copyValueOf(-55 - 37, ""));
				}
				else if (dataPid != -1 && mpegtsPid == dataPid)
				{
					// For the data PID, the fields of a splice information section are printed to
					// standard output and not passed to any track.
					System.out.println(DebugUtils.formatBytes(packet, packetOffset + j+i, TS_PACKETLEN-i));
					
					int offset = packet[packetOffset + j+i] & 0xFF;
					i++;
					i+=offset;

					int dataStreamInfoDataConst = packet[packetOffset + j+i] & 0xFF;
					i++;
					System.out.println(FileChunk.copyValueOf(38 - 18, "")+Integer.toHexString(0xff & dataStreamInfoDataConst));				
					
					boolean sectionIndicator = ((packet[packetOffset + j+i] & 0x80) == 0x80);
					boolean flag2 = ((packet[packetOffset + j+i] & 0x40) == 0x40);
					// versionNumber takes 12 bits: the low nibble of this byte and the whole next
					// byte.
					int versionNumber = ((packet[packetOffset + j+i]) & 0xF) << 8;
					i++;

					versionNumber += (packet[packetOffset + j+i] & 0xFF);
					
					i++;
					
					System.out.println(FileChunk.copyValueOf(53 * 29, "")+sectionIndicator);
					System.out.println(FileChunk.copyValueOf(17 * 37, "")+flag2);
					System.out.println(Base64.insert("", 616 / 126)+versionNumber);				
					
					int protocolVersion = (packet[packetOffset + j+i] & 0xFF);
					i++;
					System.out.println(FileChunk.copyValueOf(51 * 25, "")+protocolVersion);				
					
					boolean deliverySystemByte = ((packet[packetOffset + j+i] & 0x80) == 0x80);
					int byteSpec = ((packet[packetOffset + j+i] >> 1) & 0x3F);
					System.out.println(FileChunk.copyValueOf(216 / 38, "")+deliverySystemByte);				
					System.out.println(FileChunk.copyValueOf(9 - -64, "")+byteSpec);				
	
					// ptsAdj is 33 bits: the low bit of this byte followed by four full bytes.
					long ptsAdj = (packet[packetOffset + j+i] & 0x01);
					i++;
					ptsAdj <<= 8;
					ptsAdj += (packet[packetOffset + j+i] & 0xFF);
					i++;
					ptsAdj <<= 8;
					ptsAdj += (packet[packetOffset + j+i] & 0xFF);
					i++;
					ptsAdj <<= 8;
					ptsAdj += (packet[packetOffset + j+i] & 0xFF);
					i++;
					ptsAdj <<= 8;
					ptsAdj += (packet[packetOffset + j+i] & 0xFF);
					i++;
	
					System.out.println(FileChunk.copyValueOf(3 * 25, "")+ptsAdj);				
	
					int cwIndex = (packet[packetOffset + j+i] & 0xFF);
					i++;
					System.out.println(Base64.insert("", 734 / 224)+cwIndex);				
					
					i++;
					int tier = (packet[packetOffset + j+i] & 0xF);
					i++;
					tier = (tier << 8) + (packet[packetOffset + j+i] & 0xFF);
					i++;
					
					System.out.println(FileChunk.copyValueOf(970 / 252, "")+tier);				
	
					int spliceCommandType = (packet[packetOffset + j+i] & 0xFF);
					i++;
					System.out.println(FileChunk.copyValueOf(1033 / 178, "")+spliceCommandType);				
					
					// Only the splice insert command is decoded; any other command type logs a
					// warning and the descriptor loop is skipped.
					boolean okFlag = true; 
					
					if (spliceCommandType == SPLICECOMMANDTYPE_SPLICEINSERT)
					{
						long spliceEventId = (packet[packetOffset + j+i] & 0xFF);
						i++;
						spliceEventId = (spliceEventId << 8) + (packet[packetOffset + j+i] & 0xFF);
						i++;
						spliceEventId = (spliceEventId << 8) + (packet[packetOffset + j+i] & 0xFF);
						i++;
						spliceEventId = (spliceEventId << 8) + (packet[packetOffset + j+i] & 0xFF);
						i++;
	
						System.out.println(FileChunk.copyValueOf(-6 - -50, "")+spliceEventId);				
						
						// Only the top bit of this byte is kept; when it is 0 the event's flags
						// and timing follow.
						int splCancelIndicByte = (packet[packetOffset + j+i] >> 7) & 0x1;
						i++;
						System.out.println(FileChunk.copyValueOf(106 + 34, "")+splCancelIndicByte);				
						
						if (splCancelIndicByte == 0)
						{
							boolean outOfNetworkIndic = (packet[packetOffset + j+i] & 0x80) == 0x80;
							boolean progSpliceFlag = (packet[packetOffset + j+i] & 0x40) == 0x40;
							boolean durationFlag = (packet[packetOffset + j+i] & 0x20) == 0x20;
							boolean splImmedFlag = (packet[packetOffset + j+i] & 0x10) == 0x10;
	
							i++;
							System.out.println(FileChunk.copyValueOf(802 / 138, "")+outOfNetworkIndic);				
							System.out.println(Base64.insert("", 23 + 23)+progSpliceFlag);				
							System.out.println(FileChunk.copyValueOf(816 / 126, "")+durationFlag);				
							System.out.println(Base64.insert("", 27 * 61)+splImmedFlag);				
	
							// A program splice that is not immediate carries one splice_time for
							// the whole program.
							if (progSpliceFlag && !splImmedFlag)
							{
								SpliceTime spliceTime = splice_time(packet, packetOffset + j+i);
								i+=spliceTime.consumedLength;
								System.out.println(Base64.insert("", 33 - -58)+spliceTime.pts);					
							}
							
							// Component mode: a count byte, then per component a tag byte and,
							// unless immediate, its own splice_time.
							if (!progSpliceFlag)
							{
								int spliceElementOffset = packet[packetOffset + j+i] & 0xFF;
								i+=1;
								System.out.println(FileChunk.copyValueOf(-54 - -33, "")+spliceElementOffset);					
								
								for(int spliceElementIndex=0; spliceElementIndex < spliceElementOffset; spliceElementIndex++)
								{
									int spliceElementPid = packet[packetOffset + j+i] & 0xFF;
									i+=1;
									System.out.println(Base64.insert("", 23 * 7)+spliceElementIndex+FileChunk.copyValueOf(725 / 140, "")+spliceElementPid);					
									
									if (!splImmedFlag)
									{
										SpliceTime spliceTime = splice_time(packet, packetOffset + j+i);
										i+=spliceTime.consumedLength;
										System.out.println(Base64.insert("", 628 / 93)+spliceTime.pts);						
									}						
								}							
							}
	
							// The duration is 33 bits, read like the PTS after the valid flag bit.
							if (durationFlag)
							{
								boolean durationValidFlag = (packet[packetOffset + j+i] & 0x80) == 0x80;
								System.out.println(FileChunk.copyValueOf(11 * 27, "")+durationValidFlag);				
								
								long durationFraction = 0;
								durationFraction = (packet[packetOffset + j+i] & 0x01);
								
								i++;
								durationFraction <<= 8;
								durationFraction += (packet[packetOffset + j+i] & 0xFF);
								i++;
								durationFraction <<= 8;
								durationFraction += (packet[packetOffset + j+i] & 0xFF);
								i++;
								durationFraction <<= 8;
								durationFraction += (packet[packetOffset + j+i] & 0xFF);
								i++;
								durationFraction <<= 8;
								durationFraction += (packet[packetOffset + j+i] & 0xFF);
								i++;
								
								System.out.println(FileChunk.copyValueOf(15 - 30, "")+durationFraction);				
							}
	
							long uniqueProgId = (packet[packetOffset + j+i] & 0xFF);
							i++;
							uniqueProgId <<= 8;
							uniqueProgId += (packet[packetOffset + j+i] & 0xFF);
							i++;
							System.out.println(FileChunk.copyValueOf(852 / 156, "")+uniqueProgId);				
							int availNum = (packet[packetOffset + j+i] & 0xFF);
							i++;
							System.out.println(FileChunk.copyValueOf(47 * 9, "")+availNum);										
							int availExpGrp = (packet[packetOffset + j+i] & 0xFF);
							i++;
							System.out.println(FileChunk.copyValueOf(118 - 45, "")+availExpGrp);							
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(-4 - -37, "")+spliceCommandType);
						okFlag = false;
					}
					
					if (okFlag)
					{
						// The descriptor loop length is 16 bits, and the loop continues while at
						// least 6 bytes remain, the size of a descriptor with no private data.
						int spliceDescriptorLength = (packet[packetOffset + j+i] & 0xFF);
						i++;
						spliceDescriptorLength <<= 8;
						spliceDescriptorLength += (packet[packetOffset + j+i] & 0xFF);
						i++;
	
						System.out.println(FileChunk.copyValueOf(-38 - 14, "")+spliceDescriptorLength);
						
						int  splLenLeft = spliceDescriptorLength;
						int descriptorCount = 0;
						while(splLenLeft >= 6)
						{
							SpliceDescriptor splicePrivate = splice_descriptor(packet, packetOffset + j+i);
							System.out.println(FileChunk.copyValueOf(62 - -25, "")+descriptorCount+FileChunk.copyValueOf(823 / 228, "") +splicePrivate.toString());						
							i+=splicePrivate.consumedLength;
							splLenLeft-=splicePrivate.consumedLength;
							descriptorCount++;
						}
					}
				}
				else if ((selectedAudioPid != -1 && mpegtsPid == selectedAudioPid) || (selectedVideoPid != -1 && mpegtsPid == selectedVideoPid))
				{
					// Payload bytes left in this transport packet; the PES header parsing below
					// moves i past the header.
					int chunkLen = TS_PACKETLEN-i;
					
					if (debugDump)
					{
						if (mpegtsPid == selectedAudioPid)
						{
							System.out.println(FileChunk.copyValueOf(922 / 178, ""));
						}
						else if (mpegtsPid == selectedVideoPid)
						{
							System.out.println(FileChunk.copyValueOf(7 * 49, ""));
						} else if (mpegtsPid == dataPid) {
							System.out.println(FileChunk.copyValueOf(49 * 5, ""));
						} else
						{
							System.out.println(Base64.insert("", 5 - -58));
						}
					}
	
					// -1 marks a missing PTS or DTS, and packetLength stays -1 on continuation
					// packets.
					int packetLength = -1;
					long pts = -1;
					long dts = -1;
					
					if (payloadStart)
					{
					
					// pass on any bytes in front of the PES start code prefix
					int skipZeroCount = 0;
					// Bytes before the 00 00 01 prefix still belong to the previous PES, so they
					// are appended to it before the new one starts.
					int skipZeroPos = i;
					
					// The search stops at i = 185 so the three-byte compare never reads past byte
					// 187 of the packet.
					while(i < 185 && (packet[packetOffset + j+i] != 0 || packet[packetOffset + j+i+1] != 0 || packet[packetOffset + j+i+2] != 1))
					{
						i++;
						skipZeroCount++;
					}
					
					if (skipZeroCount > 0)
					{
						if (mpegtsPid == selectedAudioPid)
						{
							this.appendAudioPayload(track, continuityCounter, packet, packetOffset + j+skipZeroPos, skipZeroCount);
						}
						else if (mpegtsPid == selectedVideoPid)
						{
							this.appendVideoPayload(track, continuityCounter, packet, packetOffset + j+skipZeroPos, skipZeroCount);
						}					
					}					
					
					int startPrefix = BufferUtils.byteArrayToInt(packet, packetOffset + j+i, 3);
					i+=3;
					int streamId = packet[packetOffset + j+i] & 0xFF;
					i++;
					// PES_packet_length counts every byte after itself, and 0 means unbounded.
					int pesPacketLen = (BufferUtils.byteArrayToInt(packet, packetOffset + j+i, 2));
					i+=2;
					
					int pesStart = i;
					
					int pesScramble = (packet[packetOffset + j+i] >> 4) & 0x3;				
					boolean pesPriority = (packet[packetOffset + j+i] & 0x8) == 0x8;
					boolean pesDataAlign = (packet[packetOffset + j+i] & 0x4) == 0x4;
					boolean pesCopyright = (packet[packetOffset + j+i] & 0x2) == 0x2;
					boolean pesOriginal = (packet[packetOffset + j+i] & 0x1) == 0x1;
					i++;
					
					// Flag byte 2 gives the PTS/DTS indicator and one bit per optional header
					// field; the fields are read below in this bit order.
					int flags = packet[packetOffset + j+i] & 0xFF;
					int ptsDtsFlags = (packet[packetOffset + j+i] >> 6) & 0x3;				
					boolean escrFlag = (packet[packetOffset + j+i] & 0x20) == 0x20;
					boolean esRateFlag = (packet[packetOffset + j+i] & 0x10) == 0x10;
					boolean dsmTrickModeFlag = (packet[packetOffset + j+i] & 0x08) == 0x08;
					boolean additionalCopyFlag = (packet[packetOffset + j+i] & 0x04) == 0x04;
					boolean pesCrcFlag = (packet[packetOffset + j+i] & 0x02) == 0x02;
					boolean pesExtensionFlag = (packet[packetOffset + j+i] & 0x01) == 0x01;				
					i++;
	
					int headerLength = packet[packetOffset + j+i] & 0xFF;
					i++;
					
					int headerStartPos = i;
					
					// The payload length drops the 2 flag bytes, the length byte and the header
					// data. For example, pesPacketLen 1000 with headerLength 5 gives 992, and an
					// unbounded length of 0 clamps to 0.
					packetLength = pesPacketLen-(headerLength+3);
					
					if (packetLength < 0)
						packetLength = 0;
					
					if (debugDump)
					{
						System.out.println(Base64.insert("", 54 + 122)+Integer.toHexString(flags));		
						System.out.println(Base64.insert("", 21 * 27)+ startPrefix);
						System.out.println(FileChunk.copyValueOf(-29 - 60, "")+Integer.toHexString(streamId));
						System.out.println(FileChunk.copyValueOf(302 / 49, "")+packetLength);
						
						System.out.println(FileChunk.copyValueOf(225 / 71, "")+ pesScramble);
						System.out.println(FileChunk.copyValueOf(53 * 3, "")+ pesPriority);
						System.out.println(Base64.insert("", 762 / 144)+ pesDataAlign);
						System.out.println(Base64.insert("", -44 + 99)+ pesCopyright);
						System.out.println(FileChunk.copyValueOf(35 * 23, "")+ pesOriginal);
						System.out.println(Base64.insert("", 39 * 9)+ ptsDtsFlags);
						System.out.println(Base64.insert("", 17 * 5)+ escrFlag);
						System.out.println(Base64.insert("", -63 - 1)+ esRateFlag);
						System.out.println(Base64.insert("", 21 * 35)+ dsmTrickModeFlag);
						System.out.println(FileChunk.copyValueOf(583 / 108, "")+ additionalCopyFlag);
						System.out.println(FileChunk.copyValueOf(90 + 107, "")+ pesCrcFlag);
						System.out.println(Base64.insert("", -13 + 18)+pesExtensionFlag);
						System.out.println(Base64.insert("", -57 - -37)+headerLength);
						byte[] headerBuf =  null;
						if (headerLength > 0)
						{
							headerBuf = new byte[headerLength];
							try {
							System.arraycopy(packet, packetOffset + j+i, headerBuf, 0, headerBuf.length);
							} catch(Exception e) {};
							System.out.println(FileChunk.copyValueOf(31 + 91, "")+DebugUtils.formatBytes(headerBuf));
						}
					}
					
					// The PTS is 33 bits spread over 5 bytes with marker bits: 3 bits from the
					// first byte, 15 bits from the next two bytes and 15 from the last two. Each
					// shift leaves room for the next group.
					if ((ptsDtsFlags & 0x2) == 0x2)
					{
						pts = (packet[packetOffset + j+i] >> 1) & 0x7;
						i++;
						pts <<= 8;
						pts += (packet[packetOffset + j+i] & 0xFF);
						i++;
						pts <<= 7;
						pts += (packet[packetOffset + j+i] >> 1) & 0x7F;
						i++;
						pts <<= 8;
						pts += (packet[packetOffset + j+i] & 0xFF);
						i++;
						pts <<= 7;
						pts += (packet[packetOffset + j+i] >> 1) & 0x7F;
						i++;
						
						pts = pts + debugTSOffset;
						
						// A DTS is read only when both indicator bits are set (value 3), in the
						// same 5-byte layout.
						if ((ptsDtsFlags & 0x1) == 0x1)
						{
							dts = (packet[packetOffset + j+i] >> 1) & 0x7;
							i++;
							dts <<= 8;
							dts += (packet[packetOffset + j+i] & 0xFF);
							i++;
							dts <<= 7;
							dts += (packet[packetOffset + j+i] >> 1) & 0x7F;
							i++;
							dts <<= 8;
							dts += (packet[packetOffset + j+i] & 0xFF);
							i++;
							dts <<= 7;
							dts += (packet[packetOffset + j+i] >> 1) & 0x7F;
							i++;
								
							dts =  dts + debugTSOffset;
						}
					}
					
					if (debugDump)
						System.out.println(Base64.insert("", 15 * 19) + Integer.toHexString(mpegtsPid)+FileChunk.copyValueOf(15 * 5, "") + ptsDtsFlags+Base64.insert("", -42 - 3)+pts+FileChunk.copyValueOf(35 * 13, "")+dts);
					
					int escr = 0;
					int escrExt = 0;
					// The ESCR occupies 6 bytes; its value is only used for debug output.
					if (escrFlag)
					{
						byte[] escrArray = new byte[6];
						try {
						System.arraycopy(packet, packetOffset + j+i, escrArray, 0, escrArray.length);
						} catch(Exception e) {};
						i+=escrArray.length;
						
						BitReader br = new BitReader(escrArray);
						br.skip(2);
						escr = escr + br.getInt(3);
						escr <<= 15;
						br.skip(1);
						escr = escr + br.getInt(15);
						escr <<= 15;
						br.skip(1);
						escr = escr + br.getInt(15);
						br.skip(1);
						int escrExtValue = escrExt + br.getInt(9);				
					}				
	
					if (debugDump)
					{
						System.out.println(FileChunk.copyValueOf(44 - -20, "")+ escr);
					}
					
					int esRate = 0;
					if (esRateFlag)
					{
						int esRateField = BufferUtils.byteArrayToInt(packet, packetOffset + j+i, 3);
						i+=3;
						// The ES rate is the 22 bits between a leading and a trailing marker bit
						// of the 3 bytes.
						esRate = (esRateField >> 1) & 0x3FFFFF;				
					}
					
					if (debugDump)
					{
						System.out.println(FileChunk.copyValueOf(25 * 11, "") + esRate);					
					}
									
					// Trick mode and additional copy info are one byte each, and the PES CRC is
					// two; they are skipped to keep i aligned.
					if (dsmTrickModeFlag)
					{
						i++;
					}			
	
					if (additionalCopyFlag)
					{
						i++;
					}			
	
					int pesCrc = 0;
					if (pesCrcFlag)
					{
						pesCrc = BufferUtils.byteArrayToInt(packet, packetOffset + j+i, 2);
						i+=2;
					}
					
					if (debugDump)
					{
						System.out.println(FileChunk.copyValueOf(14 - -10, "") + pesCrc);					
					}
	
					boolean extFlagA = false;
					boolean extFlagB = false;
					boolean extFlagC = false;
					boolean extFlagD = false;
					boolean extFlagE = false;
					
					byte[] extPrivateData = null;
					byte[] extPacketHeaderFieldData = null;
					int extProgramPktSeqCounter = 0;
					int extProgramPktSeqCounter2 = 0;
					int extPstdBufferSize = 0;
					byte[] extExtField2 = null;
					
					// The extension byte's flags select private data (16 bytes), a pack header
					// field, sequence counter (2 bytes), P-STD buffer (2 bytes) and a second
					// extension field, read in that order.
					if (pesExtensionFlag)
					{
						extFlagA = (packet[packetOffset + j+i] & 0x80) == 0x80;
						extFlagB = (packet[packetOffset + j+i] & 0x40) == 0x40;
						extFlagC = (packet[packetOffset + j+i] & 0x20) == 0x20;
						extFlagD = (packet[packetOffset + j+i] & 0x10) == 0x10;
						extFlagE = (packet[packetOffset + j+i] & 0x01) == 0x01;				
						i++;
						
						if (extFlagA)
						{
							extPrivateData = new byte[16];
							try {
							System.arraycopy(packet, packetOffset + j+i, extPrivateData, 0, extPrivateData.length);
							} catch(Exception e) {};
							i+=extPrivateData.length;
						}	
						
						if (extFlagB)
						{
							int pesExtensionFieldLen = packet[packetOffset + j+i] & 0xFF;
							i++;
							extPacketHeaderFieldData = new byte[pesExtensionFieldLen];
							if (pesExtensionFieldLen > 0)
							{
								try {
								System.arraycopy(packet, packetOffset + j+i, extPacketHeaderFieldData, 0, extPacketHeaderFieldData.length);
								} catch(Exception e) {};
								i+=extPacketHeaderFieldData.length;
							}
						}	
						
						if (extFlagC)
						{					
							extProgramPktSeqCounter = packet[packetOffset + j+i] & 0x7F;
							i++;
							extProgramPktSeqCounter2 = packet[packetOffset + j+i] & 0x3F;
							i++;
						}
						
						if (extFlagD)
						{
							extPstdBufferSize = packet[packetOffset + j+i] & 0x1F;					
							if ((packet[packetOffset + j+i] & 0x20) == 0x20)
								extPstdBufferSize<<=10;
							else
								extPstdBufferSize<<=7;
	
							i++;
						}
						
						if (extFlagE)
						{					
							int pesExtensionField2Len = packet[packetOffset + j+i] & 0x7F;					
							i++;
							extExtField2 = new byte [pesExtensionField2Len];
							if (pesExtensionField2Len > 0)
							{
								try {
								System.arraycopy(packet, packetOffset + j+i, extExtField2, 0, extExtField2.length);
								} catch(Exception e) {};
								i+=extExtField2.length;
							}
						}				
					}
	
					if (debugDump)
					{
						System.out.println(FileChunk.copyValueOf(44 - 47, "")+extFlagA);
						System.out.println(FileChunk.copyValueOf(1378 / 199, "")+
								(extPrivateData == null 
								? Base64.insert("", -21 - -40) 
								: ""+extPrivateData.length+Base64.insert("", 16 + 114)+DebugUtils.formatBytesShort(extPrivateData)));
						System.out.println(Base64.insert("", 23 * 59)+extFlagB);
						System.out.println(FileChunk.copyValueOf(17 * 37, "")+
								(extPacketHeaderFieldData == null 
								? Base64.insert("", 389 / 112) 
								: ""+extPacketHeaderFieldData.length+Base64.insert("", 4 + 45)+DebugUtils.formatBytesShort(extPacketHeaderFieldData)));
						System.out.println(Base64.insert("", 33 - -55)+extFlagC);
						System.out.println(Base64.insert("", -2 - 22)+extProgramPktSeqCounter);
						System.out.println(FileChunk.copyValueOf(311 / 80, "")+extProgramPktSeqCounter2);
						System.out.println(FileChunk.copyValueOf(17 + 16, "")+extFlagD);
						System.out.println(FileChunk.copyValueOf(766 / 198, "")+extPstdBufferSize);
						System.out.println(Base64.insert("", -13 - 33)+extFlagE);
						System.out.println(FileChunk.copyValueOf(63 - -43, "")+
								(extExtField2 == null 
								? Base64.insert("", 29 * 9) 
								: ""+extExtField2.length+FileChunk.copyValueOf(-7 - -3, "")+DebugUtils.formatBytesShort(extExtField2)));
					}		
	
					// After the optional fields, i is forced to the end of the declared header
					// length, which skips stuffing bytes. A parse that ran past the declared
					// length is also logged.
					if ( (i-headerStartPos) != headerLength)
					{
						if ( (i-headerStartPos) > headerLength)
						{
							if (loggingThrottle.doLog())
								WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 173 / 48)+(i-headerStartPos)+""+headerLength);
						}	
	
						i = headerStartPos+headerLength;
					}
					}
	
					// If the header ran beyond the packet, this packet's payload is not used.
					if (i > TS_PACKETLEN)
					{
						// the PES header runs past the end of the transport packet
					}
					else if (mpegtsPid == selectedAudioPid)
					{
						// A new audio PES first flushes the previous one, if complete, and then
						// opens a new one with this header's length and timestamps.
						if (payloadStart)
						{
							this.emitAudioFrames(track);
							this.startAudioPes(track, packetLength, pts, dts);
						}
						
						// Audio payload runs from after the header to the end of the transport
						// packet.
						this.appendAudioPayload(track, continuityCounter, packet, packetOffset + j+i, TS_PACKETLEN-i);
					}
					else if (mpegtsPid == selectedVideoPid)
					{
	
						// currentTimecode keeps the last video PTS seen, so a header without PTS
						// compares against the previous one.
						if (pts >= 0)
						{
							this.currentTimecode = pts;
						}						
						
						if (this.videoTimecodeSync)
						{						
							if (payloadStart)
							{
								// A header repeating the last PTS is merged into the open PES
								// while syncCount is at most syncMaxCount. With the default 30, up
								// to 31 repeats merge before a new PES is forced.
								if (syncCount <= syncMaxCount && lastSyncTimecode == currentTimecode)
								{
									if (syncStarted)
										this.extendPesLength(track, packetLength);
									syncCount++;
								} else {
									// A new PTS, or too many repeats, flushes the open PES before
									// the next one starts.
									if (syncStarted)
									{
										this.emitPesPacket(track);
									}
									
									this.startVideoPes(track, packetLength, pts, dts);
									this.syncStarted = true;
									lastSyncTimecode = currentTimecode;
									syncCount = 0;
								}
							}
							this.appendVideoPayload(track, continuityCounter, packet, packetOffset + j+i, TS_PACKETLEN-i);
						}
						else
						{
							// Lookahead mode: the packet after a payload start is added to the
							// pending buffer, and with two packets collected the buffer is
							// searched for the first start code.
							if (pendingVideoBuffer != null)
							{
								try {
								System.arraycopy(packet, packetOffset + j+i, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN-i);
								} catch(Exception e) {};
								pendingVideoLength+=(TS_PACKETLEN-i);
								pendingVideoPackets +=1;
								
								if (pendingVideoPackets >= 2)
								{
									// look for the first start code in the collected payload
									for(int k=0; k < pendingVideoLength-2; k++)
									{
										if (pendingVideoBuffer[k+0] == 0 && pendingVideoBuffer[k+1] == 0 && pendingVideoBuffer[k+2] == 1)
										{
											// A zero just before 00 00 01 is taken as part of a
											// four-byte start code.
											if (k > 0 && pendingVideoBuffer[k-1] == 0)
												k--;
											
											// Bytes before the start code belong to the previous
											// PES; they are appended, and that PES is flushed
											// before the new one opens with the saved timestamps
											// and no length check.
											if (k > 0 && this.syncStarted)
												this.appendVideoPayload(track, -1, pendingVideoBuffer, 0, k);												
		
											if (this.syncStarted)
												this.emitPesPacket(track);
											
											this.startVideoPes(track, 0, pendingPts, pendingDts);
											this.syncStarted = true;
											this.appendVideoPayload(track, -1, pendingVideoBuffer, k, pendingVideoLength-k);
											
											break;									
										}
									}
									
									// The lookahead is cleared whether or not a start code was
									// found.
									pendingVideoBuffer = null;
									pendingVideoPackets = 0;
									pendingVideoLength = 0;
								}
								
							}
							else
							{
								if (payloadStart)
								{
									// Merging works as in sync mode, but the length is extended by
									// 0, since lookahead-opened PES packets carry no expected
									// length.
									if (syncCount <= syncMaxCount && lastSyncTimecode == currentTimecode)
									{
										if (syncStarted)
											this.extendPesLength(track, 0);
										syncCount++;
									} else {
										// A new PTS starts a lookahead; the payload goes into a
										// 1024-byte buffer, enough for the two packets collected.
										pendingOffset = packetLength;									
										pendingPts = pts;
										pendingDts = dts;
										pendingVideoBuffer = new byte[1024];
										pendingVideoPackets= 0;
										pendingVideoLength = 0;
										
										try {
										System.arraycopy(packet, packetOffset + j+i, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN-i);
										} catch(Exception e) {};
										pendingVideoLength+=(TS_PACKETLEN-i);
										pendingVideoPackets +=1;
										
										lastSyncTimecode = currentTimecode;
										syncCount = 0;
									}
								}
								
								// Outside a lookahead, payload goes straight into the open video
								// PES.
								if (pendingVideoBuffer == null)
									this.appendVideoPayload(track, -1, packet, packetOffset + j+i, TS_PACKETLEN-i);							
							}
							
						}
					}		
				}
			}
			} catch(IndexOutOfBoundsException e) {
				// A field that runs past the array end ends this packet's processing; the loop
				// then moves on to the next packet.
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(e.toString());
			}
			}
			
			j += TS_PACKETLEN;
			if (j == packetLen)
				return;
		}
		
		if (loggingThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 72 + 49)+(j+TS_PACKETLEN)+""+packetLen);
	}
	
	/**
	 * Writes out the audio PES once exactly its announced length has arrived; a short or overlong
	 * PES is dropped by the resets at the end. Without splitting, it cuts ADTS or MP3 frames from
	 * a buffer that begins with the previous PES's leftover. With splitting, it cuts frames from
	 * the PES buffer or writes the collected fragments as one frame.
	 */
	private final void emitAudioFrames(RTPTrack track)
	{	
		try {		
		// appendAudioPayload calls this as soon as the last byte arrives; the call on the next
		// payload start then finds expectedLength at -1 and only resets.
		if (this.expectedLength > 0 && this.accumulatedLength == this.expectedLength)
		{
			int timeScale = track.getTimescale();
			// Timecodes are milliseconds: ticks times 1000 divided by the timescale, so 180000
			// ticks at a timescale of 90000 gives 2000 ms.
			long videoTimecode = Math.round((timestampClock.get()*1000.0/timeScale));
			if (!this.audioSplitEnabled && this.audioBuffer != null)
			{
				// either append the leftover bytes from last frame set
				if (this.audioLeftover != null)
				{
					try {
					// The leftover fills the space appendAudioPayload reserved at the front of the
					// buffer, so frames continue across PES boundaries.
					System.arraycopy(this.audioLeftover, 0, this.audioBuffer, 0, this.audioLeftover.length);
					} catch(Exception e) {};
					this.audioLeftover = null;
				}			
	
				int pos = 0;
	
				// decode aac frames from single long buffer
				int leftoverPos = 0;
				long thisFrameTimestamp = this.timestampClock.get();
				if (audioCodec == 10)
				{
					int frameCount = 0;
					while(true)
					{
						boolean dropFrame = false;
						AACFrame aacFrame = AACUtils.decodeFrame(this.audioBuffer, pos);
						if (aacFrame == null)
						{
							pos++;
							continue;
						}
						int frameLen = aacFrame.getSize();
						if (frameLen <= 0)
						{
							pos++;
							continue;
						}
	
						// Two bytes after the frame are needed to check the next sync word; a
						// frame without them stays in the leftover.
						if ((pos+frameLen+2) >= this.audioBuffer.length)
							break;
	
						int val1 = this.audioBuffer[pos+frameLen+0] & 0x0FF;
						int val2 = this.audioBuffer[pos+frameLen+1] & 0x0F0;
	
						// A frame counts only when another ADTS sync word follows it; otherwise
						// the scan slides one byte.
						if (val1 == 0xFF && val2 == 0xF0)
						{
							boolean compareParams = false;
		
							// The codec config is rebuilt when the first frame arrives or when the
							// frame's sample rate or channel index changes, and the stream
							// metadata is marked for resend.
							if (lastRateIndex >= 0)
								compareParams = !AACUtils.compareFrameParams(this.audioBuffer, pos, lastRateIndex, lastChannelIndex);
							else
								compareParams = true;
		
							int errorBits = (aacFrame.isErrorBitsAbsent()) ? 0 : 2;
		
							if (compareParams)
							{
								lastRateIndex = aacFrame.getRateIndex();
								lastChannelIndex = aacFrame.getChannelIndex();
								byte[] audioCodecConfig = new byte[2];
								AACUtils.encodeAACCodecConfig(aacFrame, audioCodecConfig, 0);
								this.audioTrack.setCodecConfig(audioCodecConfig);
								track.getStream().resetSentMetadataFlag();
								this.codecConfigPending = true;
							}
		
							videoTimecode = Math.round((thisFrameTimestamp*1000.0/timeScale));
							if (this.codecConfigPending)
							{
								if (this.audioCodec == 10)
								{
									byte[] codecConfig = this.audioTrack.getCodecConfig();
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(61 - 56, "") + DebugUtils.formatBytesShort(codecConfig));
									}
									RTPUtils.writeCodecConfig(this.audioTrack, videoTimecode, codecConfig);						
								}
		
								this.codecConfigPending = false;
							}
		
							this.audioPacket.clearFragments();
							this.audioPacket.setTimecode(videoTimecode);
		
							// The payload skips the 7-byte ADTS header plus 2 CRC bytes when the
							// frame has them.
							RTPPacketFragment audioSplit = new RTPPacketFragment(this.audioBuffer, pos+(7+errorBits), frameLen-(7+errorBits));
							this.audioPacket.addFragment(audioSplit);
							this.audioPacket.write(this.audioTrack, videoTimecode);
		
							// Each frame advances the timestamp by its sample count in timescale
							// ticks, with integer division: 1024 samples at 44100 Hz and a
							// timescale of 90000 adds 2089.
							int sampleRate = aacFrame.getSampleRate();
							if (sampleRate > 0)
								thisFrameTimestamp += (aacFrame.getSampleCount()*timeScale/sampleRate);
							else
								thisFrameTimestamp += aacFrame.getSampleCount();
		
							pos+=frameLen;
							leftoverPos = pos;
							this.maxAudioFrameSize = Math.max(this.maxAudioFrameSize, frameLen);
		
							frameCount++;
						}
						else
						{
							pos++;
						}
						
						// The scan stops when fewer than 7 bytes remain, the size of an ADTS
						// header.
						if (pos >= this.audioBuffer.length-7)
							break;
					}
				}		
				else if (this.audioCodec == 2)
				{
					int frameCount = 0;
					// MP3 frames are read from a 4-byte header through the decoder library; the
					// written span is frameLen plus those 4 header bytes.
					while((pos+4) < this.audioBuffer.length)
					{
						if (this.mp3Header == null) {
							this.mp3Header = new MP3HeaderData();
							this.mp3HeaderBytes = new byte[4];
						}
						try {
							System.arraycopy(this.audioBuffer, pos, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);
						} catch(Exception e) {};
						int header = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);
						
						if (header != 0) {
							MP3BufferedDecoder.decodeHeader(header, 0, this.mp3Header);
						} else {
							pos++;
							continue;
						}
						
						int frameLen = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
						if (frameLen <= 0) 
						{
							pos++;
							continue;					
						}
						
						// A frame running past the buffer ends the scan once a frame has been
						// written; before that, the scan slides a byte to find a real header.
						if ((pos+frameLen+4) > this.audioBuffer.length)
						{
							if (frameCount > 0)
								break;
							
							pos++;
							continue;
						}
	
						videoTimecode = Math.round((thisFrameTimestamp*1000.0/timeScale));
	
						this.audioPacket.clearFragments();
						this.audioPacket.setTimecode(videoTimecode);
	
						RTPPacketFragment audioSplit = new RTPPacketFragment(this.audioBuffer, pos, frameLen+4);
						this.audioPacket.addFragment(audioSplit);
						this.audioPacket.write(this.audioTrack, videoTimecode);
						
						int sampleRate = MP3BufferedDecoder.frequency(this.mp3Header);
						int frameSamples = MP3BufferedDecoder.samples_per_frame(this.mp3Header);
						if (sampleRate > 0)
							thisFrameTimestamp += (frameSamples*timeScale/sampleRate);
						else
							thisFrameTimestamp += frameSamples;						
	
						pos+=(frameLen+4);
						leftoverPos = pos;
						this.maxAudioFrameSize = Math.max(this.maxAudioFrameSize, frameLen);
	
						frameCount++;
					}
				}			
	
				// if any bytes are left save them
				if (leftoverPos < this.audioBuffer.length)
				{
					// Leftover bytes are kept only while no frame size is known or they are at
					// most three of the largest frames; with a 400-byte maximum, up to 1200 bytes
					// are carried.
					int leftoverSize = this.audioBuffer.length - leftoverPos;
					if (this.maxAudioFrameSize <= 0 || leftoverSize <= (this.maxAudioFrameSize*3))
					{
						this.audioLeftover = new byte[leftoverSize];
						try {
						System.arraycopy(this.audioBuffer, leftoverPos, this.audioLeftover, 0, this.audioLeftover.length);
						} catch(Exception e) {};
					}
				}
				
				this.audioBuffer = null;
			}
	
			// for AAC after we get an AAC frame we expect an AAC config so wait until we get one.
			if (this.awaitingCodecConfig && (this.audioCodec != 10 || this.audioTrack.isCodecConfig()))
			{
				// For AAC this waits until the track has a codec config; other codecs pass at
				// once.
				this.awaitingCodecConfig = false;
			}
	
			// A config flagged in appendAudioPayload is written ahead of the frames it describes.
			if (this.codecConfigPending)
			{
				if (this.audioCodec == 10)
				{
					byte[] codecConfig = this.audioTrack.getCodecConfig();
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(99 - 60, "") + DebugUtils.formatBytesShort(codecConfig));
					}
					RTPUtils.writeCodecConfig(this.audioTrack, videoTimecode, codecConfig);						
				}
	
				this.codecConfigPending = false;
			}
			
			boolean skipWrite = (this.awaitingCodecConfig);
			
			// Split mode with a buffer (fragmentSizeState 1) walks frames by their declared sizes
			// from the start of the PES.
			if (!skipWrite && this.audioSplitEnabled)
			{		
				if (this.audioBuffer != null)
				{
					long thisFrameTimestamp = this.timestampClock.get();
	
					int pos = 0;
					int frameLen = 0;
					// lenLeft counts from the PES length; leftover bytes are not part of
					// split-mode buffers.
					int lenLeft = this.accumulatedLength;
	
					if (audioCodec == 10)
					{
						while(lenLeft > 7)
						{
							videoTimecode = Math.round((thisFrameTimestamp*1000.0/timeScale));
							
							AACFrame aacFrame = AACUtils.decodeFrame(this.audioBuffer, pos);
							if (aacFrame == null)
								break;
							
							// Each step consumes the 7-byte header first, then the body of
							// frameLen - 7 bytes. For example, a 742-byte PES of two 371-byte
							// frames yields two writes of 364 bytes when no CRC is present.
							lenLeft-=7;
							pos+=7;

							frameLen = aacFrame.getSize();
							// A frame size no larger than a header, or one running past the data,
							// ends the split.
							if (frameLen <= 7 || lenLeft < (frameLen-7))
								break;
							
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 424 / 103) + videoTimecode);
							}
							
							int errorBits = (aacFrame.isErrorBitsAbsent()) ? 0 : 2;
							
							this.audioPacket.clearFragments();
							this.audioPacket.setTimecode(videoTimecode);
	
							RTPPacketFragment audioSplit = new RTPPacketFragment(this.audioBuffer, pos+errorBits, (frameLen-7)-errorBits);
							this.audioPacket.addFragment(audioSplit);
							this.audioPacket.write(this.audioTrack, videoTimecode);
							
							lenLeft-=(frameLen-7);
							pos+=(frameLen-7);
	
							if (lenLeft <= 0)
								break;
		
							int sampleRate = aacFrame.getSampleRate();
							if (sampleRate > 0)
								thisFrameTimestamp += (aacFrame.getSampleCount()*timeScale/sampleRate);
							else
								thisFrameTimestamp += aacFrame.getSampleCount();					
						}
					} 
					else if (audioCodec == 2)
					{
						while(true)
						{
							if ((pos+4) >= this.audioBuffer.length)
								break;
							
							if (this.mp3Header == null) {
								this.mp3Header = new MP3HeaderData();
								this.mp3HeaderBytes = new byte[4];
							}
							try {
								System.arraycopy(this.audioBuffer, pos, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);
							} catch(Exception e) {};
							int header = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);
							
							if (header != 0) {
								MP3BufferedDecoder.decodeHeader(header, 0, this.mp3Header);
							} else {
								break;
							}
							
							frameLen = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
							// A missing sync, a bad size or a frame past the buffer ends the MP3
							// split.
							if (frameLen <= 0 || (pos+frameLen+4) > this.audioBuffer.length)
								break;
	
							videoTimecode = Math.round((thisFrameTimestamp*1000.0/timeScale));
	
							this.audioPacket.clearFragments();
							this.audioPacket.setTimecode(videoTimecode);
		
							RTPPacketFragment audioSplit = new RTPPacketFragment(this.audioBuffer, pos, frameLen+4);
							this.audioPacket.addFragment(audioSplit);
							this.audioPacket.write(this.audioTrack, videoTimecode);
							
							int sampleRate = MP3BufferedDecoder.frequency(this.mp3Header);
							int frameSamples = MP3BufferedDecoder.samples_per_frame(this.mp3Header);
							if (sampleRate > 0)
								thisFrameTimestamp += (frameSamples*timeScale/sampleRate);
							else
								thisFrameTimestamp += frameSamples;						
	
							lenLeft-=(frameLen+4);
							pos+=(frameLen+4);
	
							if (lenLeft <= 0)
								break;
						}					
					}
				}
				else 
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(75 - 9, "") + videoTimecode);
					}
					
					// Single-frame PES: the fragments collected in audioPacket, with the ADTS
					// header already skipped, are written as one frame.
					this.audioPacket.setTimecode(videoTimecode);
					this.audioPacket.write(this.audioTrack, videoTimecode);
				}
			} 
		}
		}
		catch(Exception e) {
		}
		
		// These resets run even after an exception or a length mismatch, so the next PES starts
		// clean.
		this.expectedLength = -1;
		this.accumulatedLength = 0;
		this.audioPacket.clearFragments();
		this.fragmentSizeState = 0;
		this.audioBuffer = null;
		
		this.continuityCounter = -1;
		this.continuityOk = true;					
	}

	/**
	 * Writes the open video PES. It is dropped when a known length does not match, or when
	 * warnFlag is set and continuity broke. Otherwise the codec config is written first if still
	 * needed, and then the frame itself, optionally after H.264 reordering or codec-specific
	 * packet formatting. All PES state is reset afterwards.
	 */
	private final void emitPesPacket(RTPTrack track) 
	{
		try {
		// An expected length of 0 or less skips the length check; that is the case for unbounded
		// and merged lookahead PES packets.
		if (this.expectedPesLength > 0 && this.receivedPesLength != this.expectedPesLength || (warnFlag && !videoContinuityOk)) 
		{
			if (logWarnings)
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 1081 / 221) + this.receivedPesLength +"" + this.expectedPesLength+"" + videoContinuityOk+FileChunk.copyValueOf(13 * 15, "")+this.pesTimestamp.get());
		} else {	
											
			int timeScale = track.getTimescale();
			long videoTimecode = Math.round((double)this.pesTimestamp.get()*1000.0/(double)timeScale);
			
			long timecodeOffset = 0;
			// With both PTS and DTS, the timecode is the DTS and the offset is PTS minus DTS. For
			// example, PTS 183003 and DTS 180000 at a timescale of 90000 give 2000 ms with offset
			// 33.
			if (this.hasPts && this.hasDts) {
				long pesPtsVal = Math.round((double)this.pesPts.get()*1000.0/(double)timeScale);
				long pesDtsVal = Math.round((double)this.pesDts.get()*1000.0/(double)timeScale);

				videoTimecode = pesDtsVal;
				timecodeOffset = pesPtsVal-pesDtsVal;
			}
			
			// The H.264 payload is converted from start codes to 4-byte lengths before config
			// extraction or writing.
			if (this.videoCodec == 7)
				convertAnnexBToLengthPrefixed(this.pesPacket);
			
			// Frames are not written until a codec config has been found, either from the track or
			// from the frame itself.
			if (this.codecConfigNeeded)
			{
				
				byte[] videoCodecConfig = null;
	
				switch(this.videoCodec)
				{
				// For H.264, an existing track config is used; otherwise SPS and PPS are taken
				// from this frame and combined with the track's profile-level-id.
				case 7:
					videoCodecConfig = this.videoTrack.getCodecConfig();
					if (videoCodecConfig == null) {
						RTPPacketCodecConfigInfo codecInfo = this.pesPacket.getH264CodecConfigInfo(this.videoTrack);
						if (codecInfo != null) {
							byte[] profileLevelId = track.getProfileLevelIdBytes();
							videoCodecConfig = RTPUtils.formatH264CodecConfig(codecInfo.sps, codecInfo.ppss, profileLevelId);
							
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(27 - -22, "") + DebugUtils.formatBytesShort(videoCodecConfig));
							}
						}
					}
					break;
					
				case 10:
					videoCodecConfig = MPEG4Utils.extractCodecBytes(this.pesPacket);
					break;
					
				case 11:
					videoCodecConfig = MPEG2Utils.extractCodecBytes(this.pesPacket);
					break;
				}
				
				// Once a config is found it is stored on the track, the metadata is marked for
				// resend and the config is written, all before the frame.
				if (videoCodecConfig != null)
				{
					this.videoTrack.setCodecConfig(videoCodecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(this.videoTrack, this.videoCodec, videoTimecode, videoCodecConfig);
					this.codecConfigNeeded = false;
				}
			}
			
			if (!this.codecConfigNeeded) 
			{
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 17 * 3)+videoTimecode);
				}
				
				this.pesPacket.setTimecode(videoTimecode);
				this.pesPacket.setTimeoffset(timecodeOffset);			
				
				// H.264 reordering delays each frame by one. If the new frame's timecode is below
				// the held one, the held frame is moved to the midpoint between the new timecode
				// and the largest written so far, and its offset keeps its presentation time. For
				// example, held 2000, new 1967 and max 1933 give 1950 with offset 50.
				if (this.videoCodec == 7 && this.reorderBFrames)
				{
					if (this.heldPacket != null)
					{
						long heldTimecode = this.heldPacket.getTimecode();
						if (videoTimecode < heldTimecode)
						{
							long newTimecode = (videoTimecode + this.maxTimecode) / 2;
							long newOffset = heldTimecode - newTimecode;
						
							this.heldPacket.setTimecode(newTimecode);
							this.heldPacket.setTimeoffset(newOffset);						
						}
	
						this.maxTimecode = Math.max(this.maxTimecode, this.heldPacket.getTimecode());
						this.heldPacket.write(this.videoTrack, this.heldPacket.getTimecode());
					}
					
					// A copy is held because pesPacket is cleared and refilled for the next PES.
					this.heldPacket = this.pesPacket.clone();
				} else
				{
					boolean writePacket = true;
	
					// MPEG-4 formatting decides whether the packet is written; MPEG-2 may split it
					// into several packets, each written with its own timecode, and an empty list
					// writes nothing.
					this.pesPacket.setTimecodeMillis(videoTimecode);
					
					List<RTPPacket> outPackets = null;
					switch(this.videoCodec)
					{
					case 10:
						writePacket = MPEG4Utils.formatPacket(this.pesPacket, null);
						break;
	
					case 11:
						outPackets = MPEG2Utils.formatPacket(this.pesPacket, videoTimecode);
						writePacket = (outPackets.size() > 0);
						break;
					}
					
					if (writePacket)
					{
						if (outPackets != null) {
							for(RTPPacket outPacket : outPackets) {
								outPacket.setFixH264WrappingProblems(false);
								outPacket.write(this.videoTrack, outPacket.getTimecodeMillis());
							}								
						}
						else
						{					
							this.pesPacket.setFixH264WrappingProblems(false);
							this.pesPacket.write(this.videoTrack, this.pesPacket.getTimecodeMillis());
						}
					}
				}
			}
		}
		} catch(Exception e) {
			if (this.loggingThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(917 / 167, "") + track.getTrackId() + FileChunk.copyValueOf(-44 - -37, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		// Reset on every path, including drops and exceptions.
		this.expectedPesLength = -1;
		this.receivedPesLength = 0;
		this.pesFragmentCount = 0;
		this.pesPacket.clearFragments();
		this.pendingFragment.clear();
		this.lastPesFragment = null;
		this.pesFlag = false;
		this.tempChunkCount = 0;
		this.tempChunks.clear();
		this.tempOffset = 0;
		this.videoContinuity = -1;
		this.videoContinuityOk = true;
	}
				
	/**
	 * Opens an audio PES: the timestamp is the DTS when present, otherwise the PTS, and the AAC
	 * header skip starts at 7 bytes.
	 */
	private final void startAudioPes(RTPTrack track, int packetLength, long pts, long dts)
	{
		this.expectedLength = packetLength;		
		this.accumulatedLength = 0;
		
		headerSkipCount = (this.audioCodec == 10) ? 7 : 0;
		this.audioPacket.clearFragments();
		this.timestampClock.set((dts >= 0 ? dts : pts));
		this.fragmentSizeState = 0;
		this.audioBuffer = null;
	}
	
	/**
	 * Grows the expected length of a merged video PES by the payload of the next header with the
	 * same PTS.
	 */
	private final void extendPesLength(RTPTrack track, int packetLength)
	{
		this.expectedPesLength+=packetLength;
	}

	/**
	 * Opens a video PES. When the header had neither PTS nor DTS, pesTimestamp keeps the previous
	 * PES's value.
	 */
	private final void startVideoPes(RTPTrack track, int packetLength, long pts, long dts)
	{		
	    this.expectedPesLength = packetLength;
	    this.receivedPesLength = 0;
	    this.pesPacket.clearFragments();
		this.pesFragmentCount = 0;
		
		if (dts >= 0 || pts >= 0)
			this.pesTimestamp.set((dts >= 0 ? dts : pts));
		
		this.hasPts = false;
		if (pts >= 0) {
			this.pesPts.set(pts);
			this.hasPts = true;
		}

		this.hasDts = false;
		if (dts >= 0) {
			this.pesDts.set(dts);
			this.hasDts = true;
		}
		
		this.pendingFragment.clear();
		this.lastPesFragment = null;
		this.pesFlag = false;
		
	    this.tempChunkCount = 0;
	    this.tempChunks.clear();
	    this.tempOffset = 0;
	}

	/**
	 * Appends one chunk of audio PES payload and flushes the PES when its last byte arrives. The
	 * first chunk decides between buffering the whole PES and passing frame fragments, and updates
	 * the AAC codec config when parameters change.
	 */
	private final void appendAudioPayload(RTPTrack track, int counter, byte[] data, int offset, int len)
	{
		// Continuity: the first counter seeds the expected next value, and a later mismatch clears
		// continuityOk. Prefix bytes appended with counter -1 are not counted.
		if (counter >= 0)
		{
			if (this.continuityCounter >= 0)
			{
				if ((this.continuityCounter % 16) != counter)
					this.continuityOk = false;
				this.continuityCounter++;
			} else {
				this.continuityCounter = counter + 1;
				this.continuityOk = true;					
			}
		}
		
		// Chunks arriving with no audio track or no open PES are ignored, as are chunks that would
		// overflow the PES. For example, expected 500 with 368 held and a 184-byte chunk is
		// dropped, so the PES never completes and is discarded at the next start.
		if (this.audioTrack == null || this.expectedLength < 0 || (this.accumulatedLength+len > this.expectedLength))
			return;
		
		int pos = offset;
		int lenLeft = len;
		AACFrame aacFrame = null;		
		
		if (this.audioSplitEnabled)
		{
			if (this.audioCodec == 10)
			{
				boolean compareParams = false;
	
				// Only the first chunk, with at least a header's worth of bytes, is decoded; the
				// skip becomes 9 when the frame carries a CRC.
				if (this.accumulatedLength == 0 && lenLeft >= 7)
				{
					aacFrame = AACUtils.decodeFrame(data, pos);
	
					if (lastRateIndex >= 0)
						compareParams = !AACUtils.compareFrameParams(data, pos, lastRateIndex, lastChannelIndex);
					else
						compareParams = true;
	
					headerSkipCount = 7;
					
					if (aacFrame != null)
						headerSkipCount+=(aacFrame.isErrorBitsAbsent()) ? 0 : 2;
				}		
	
				// A PES longer than its first frame holds several frames and is buffered (1);
				// otherwise it is one frame passed through as fragments (-1).
				if (this.fragmentSizeState == 0)
				{
					if (aacFrame != null)
						this.fragmentSizeState = (this.expectedLength > aacFrame.getSize()) ? 1 : -1;
				}
	
				if (compareParams && aacFrame != null)
				{
					lastRateIndex = aacFrame.getRateIndex();
					lastChannelIndex = aacFrame.getChannelIndex();
					byte[] audioCodecConfig = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, audioCodecConfig, 0);
					this.audioTrack.setCodecConfig(audioCodecConfig);
					track.getStream().resetSentMetadataFlag();
					this.codecConfigPending = true;
				}
			}
			else if (this.audioCodec == 2)
			{
				if (this.accumulatedLength == 0 && lenLeft >= 4)
				{
					if (this.mp3Header == null) {
						this.mp3Header = new MP3HeaderData();
						this.mp3HeaderBytes = new byte[4];
					}
					try {
						System.arraycopy(data, pos, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);
					} catch(Exception e) {};
					int header = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);
					
					if (header != 0) {
						MP3BufferedDecoder.decodeHeader(header, 0, this.mp3Header);
						int frameLen = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
						// MP3 uses the same rule, with the frame size plus its 4 header bytes;
						// without a valid header the state stays 0 and the fragment path is used.
						this.fragmentSizeState = (this.expectedLength > (frameLen + 4)) ? 1 : -1;				
					}
				}				
			}
		}
		 
		
		if (!this.audioSplitEnabled || (this.fragmentSizeState > 0))
		{
			// The buffer reserves the leftover's length at the front; each chunk lands at leftover
			// length plus bytes already received.
			int newLeftoverLen = this.audioLeftover != null ? this.audioLeftover.length : 0;
			if (this.audioBuffer == null)
				this.audioBuffer = new byte[this.expectedLength+newLeftoverLen];
	
			try {
			System.arraycopy(data, offset, this.audioBuffer, newLeftoverLen + this.accumulatedLength, len);
			} catch(Exception e) {};
		}
		else
		{						
			// The header skip may span chunks: with 7 bytes to skip and a 5-byte chunk, all 5 are
			// dropped and 2 are left for the next chunk.
			if (headerSkipCount > 0)
			{
				if (headerSkipCount <= lenLeft)
				{
					lenLeft-=headerSkipCount;
					pos+=headerSkipCount;
					headerSkipCount = 0;
				}
				else
				{
					headerSkipCount-=lenLeft;
					pos+=lenLeft;
					lenLeft = 0;
				}
			}
			
			if (lenLeft > 0)
			{	
				RTPPacketFragment audioSplit = new RTPPacketFragment(data, pos, lenLeft);
				this.audioPacket.addFragment(audioSplit);
			}		
		}		
		
	    // The full chunk length is counted, including skipped header bytes, because expectedLength
	    // counts the raw PES payload.
	    this.accumulatedLength+=len;
	    
	    if (this.accumulatedLength == this.expectedLength)
	    	this.emitAudioFrames(track);
	      
	}
	
	/**
	 * Video payload always goes through the shared PES appender.
	 */
	private final void appendVideoPayload(RTPTrack track, int counter, byte[] data, int offset, int len)
	{
		appendPesPayload(track,counter,data,offset,len,false);
	}	
	
	// Replaces the start code prefixes with 4 byte NAL unit lengths
	private final void convertAnnexBToLengthPrefixed(RTPPacket packet)
	{
		// Rewrites every start code in the packet as a 4-byte big-endian NAL length. A 3-byte
		// start code gets a zero inserted to make room, and each length is filled in once the next
		// start code, or the end of the PES, is found. pesLen counts the bytes of the fragments
		// already handled.
		int pesLen = 0;
		
		int foundPos = -1;
		int foundLen = -1;
		int foundOffet = -1;
		byte[] foundBuffer = null;
		
		for(RTPPacketFragment fragment : packet.getFragments())
		{
			byte[] buffer = fragment.getBuffer();
			int offset = fragment.getOffset();
			int len = fragment.getLen();

			boolean modified = false;
			
			// Stepping by 3 is enough, since any 00 00 01 has one of its bytes on a checked
			// position, and that byte is 0 or 1.
			for(int i=0; i < len; i+=3)
			{
				if ( (buffer[offset+i+0] & 0xFF) > 1)
					continue;

				boolean foundPrefix = false;
				
				int skipOffset = 0;
				int zCount=0;
				int startPos = i;
				
				// From a byte of 0 or 1, the scan backs up at most two bytes looking for the start
				// of 00 00 01.
				while( (buffer[offset+i] & 0xFF) <= 1)
				{
					if ( (i < len-2) && (buffer[offset+i+0] == 0 && buffer[offset+i+1] == 0 && buffer[offset+i+2] == 1) )
					{
						foundPrefix = true;
						break;
					}					
					
					zCount++;
					if (zCount > 2)
						break;
					
					if (i > 0)
						i--;
					else 
						break;
				}
				
				// Without a prefix the scan resumes from where it was before backing up.
				if (!foundPrefix)
				{
					i = startPos;
					continue;
				}					

				// A zero before 00 00 01 makes it a 4-byte start code, which can be overwritten in
				// place.
				if (i > 0 && buffer[offset+i-1] == 0)
				{
					i--;
					skipOffset = 1;
				}					
				
				// The previous NAL's length is the distance between the two start codes less 4.
				// For example, start codes at PES positions 0 and 20 give a length of 16.
				if (foundPos >= 0)
					BufferUtils.intToByteArray(pesLen+i-(foundPos+foundLen)-4, foundBuffer, foundOffet+foundLen, 4);				
				
				// A 3-byte code is widened by copying the fragment into a buffer one byte longer
				// with a zero inserted at i, so 00 00 01 becomes 00 00 00 01.
				if (skipOffset == 0)
				{
					// three byte start code: make room for a four byte length
					byte[] buffer2 = new byte[len+1];
					int offset2 = 0;
					
					if (i > 0) {
						try {
						System.arraycopy(buffer, offset, buffer2, offset2, i);
						} catch(Exception e) {};
						offset2+=i;
					}
		
					buffer2[offset2] = 0;
					offset2++;
					
					try {
					System.arraycopy(buffer, offset + i, buffer2, offset2, len-i);
					} catch(Exception e) {};
					offset2+=(len-i);
					buffer = buffer2;
					offset = 0;
					len = buffer2.length;
					modified = true;
				}
					
				// The start code's position is kept so its four bytes can be overwritten with the
				// length once the NAL's end is known.
				foundPos = pesLen;
				foundLen = i;
				foundOffet = offset;				
				foundBuffer = buffer;
				// Adding 2 here and 3 in the loop step resumes the scan after the start code.
				i+=2;
			}

			// Widened buffers replace the fragment's data, so the packet holds the rewritten
			// bytes.
			if (modified)
			{
				fragment.setBuffer(buffer);
				fragment.setOffset(offset);
				fragment.setLen(len);
			}
		
			pesLen+=len;
		}
	
		// The last NAL runs to the end of the PES.
		if (foundPos >= 0)
			BufferUtils.intToByteArray(pesLen-(foundPos+foundLen)-4, foundBuffer, foundOffet+foundLen, 4);
		
		// The packet size is recomputed because each widened start code added a byte.
		packet.setSize(pesLen);
	}

	/**
	 * Appends video payload to pesPacket, tracking continuity as the audio path does, and counts
	 * the bytes for the length check at emit time.
	 */
	private final void appendPesPayload(RTPTrack track, int counter, byte[] data, int offset, int len, boolean checkForChunkOffset)
	{
		if (counter >= 0)
		{
			if (this.videoContinuity >= 0)
			{
				if ((this.videoContinuity % 16) != counter)
				{
					this.videoContinuityOk = false;
				}
				this.videoContinuity++;
			} else {
				this.videoContinuity = counter + 1;
				this.videoContinuityOk = true;					
			}
		}
		
		RTPPacketFragment foundFragment = pesPacket.getLastFragment();
		if (foundFragment != null)
		{
			byte[] foundBuffer = foundFragment.getBuffer();
			int foundLen = foundFragment.getLen();
			int foundOffset = foundFragment.getOffset();
			
			// join with the previous fragment when it may end inside a start code
			if ( foundLen > 0 && (foundBuffer[foundOffset+foundLen-1] & 0xFF) <= 1)
			{
				// A fragment ending in 0 or 1 may hold the first bytes of a start code. Joining
				// the two into one buffer lets convertAnnexBToLengthPrefixed, which matches within
				// a fragment, see it whole. For example, a fragment ending 00 00 followed by a
				// chunk starting 01.
				byte[] newBuffer = new byte[foundLen+len];
				
				int newOffset = 0;
				try {
				System.arraycopy(foundBuffer, foundOffset, newBuffer, newOffset, foundLen);
				} catch(Exception e) {};
				newOffset+=foundLen;
				try {
				System.arraycopy(data, offset, newBuffer, newOffset, len);
				} catch(Exception e) {};
				newOffset+=len;
				
				foundFragment.setBuffer(newBuffer);
				foundFragment.setOffset(0);
				foundFragment.setLen(newOffset);
				
				// The joined bytes still count toward receivedPesLength and the packet size, as a
				// new fragment would.
				receivedPesLength+=len;
				pesPacket.incSize(len);
    	    	return;
			}
		}
		
		// Otherwise the chunk becomes a new fragment over the caller's array at the given offset
		// and length.
		RTPPacketFragment chunk = new RTPPacketFragment(data, offset, len);
		this.pesPacket.addFragment(chunk);
		receivedPesLength+=len;		
	}	
}
