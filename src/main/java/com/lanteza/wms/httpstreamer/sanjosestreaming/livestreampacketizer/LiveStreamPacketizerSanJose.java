/*
 * Turns a live media stream into numbered chunks held in memory, and for the current set of chunks
 * keeps a text playlist, a playlist fragment and two binary bootstrap buffers for HTTP clients.
 * Packets enter through internalHandlePacket into a SanJosePacketHandler, which calls back into
 * this class through the chunk-writer methods startChunk, addToChunk and endChunk. These
 * interleave audio and video by timecode, pass each block through an optional encryptor and append
 * it to the chunk being built. Each step is also recorded in a sequenced repeater list so another
 * server can replay it. The chunk map, repeater list and published playlists are guarded by one
 * lock, while writer-side fields such as currentChunk and the holder lists are used outside it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as its own chunk writer: applyPacketHandlerSettings registers this instance with the packet
 * handler, so chunk boundaries are decided there and carried out here.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * trimChunks drops the oldest stored chunks once the map holds more than this many.
	 */
	private int maxChunkCount = 10; // max number of chunks to keep in cache
	/**
	 * isPlaylistReady reports true once at least this many finished chunks are stored.
	 */
	private int minPlaylistChunks = 1; // chunks to save before making playlist available
	/**
	 * endChunkTS logs a summary only for chunks whose index is at most this value; zero logs every
	 * chunk.
	 */
	private int chunkLogMaxIndex = 10;
	/**
	 * The start bootstrap lists this many of the newest chunks and the full bootstrap lists one
	 * more.
	 */
	private int playlistChunkWindow = 4;
	/**
	 * trimChunks keeps repeater items whose chunk id is no more than this many below the newest
	 * chunk index.
	 */
	private int repeaterChunkWindow = 4;
	/**
	 * Passed to the packet handler with the tolerance below; chunk durations are measured as
	 * differences of packet timecodes.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugEnabled = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionPassphrase = null;
	private String repeaterKey = null;
	private boolean enabled = true;
	private boolean logChunkOverhead = false;
	private String title = null;
	private boolean chunkCacheable = false;
	
	/**
	 * Guards chunks, repeaterHolders, the playlist strings and the bootstrap data; getLock exposes
	 * it, and getMultibitratePlaylistF4M takes it on other instances.
	 */
	private Object lock = new Object();
	/**
	 * Sorted by index, so firstKey is the oldest stored chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>(); // chunk index to chunk
	/**
	 * Raised by startChunk, so the first chunk gets index 1; resetStream does not reset it, so
	 * indexes keep rising across resets.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	/**
	 * Both bootstrap holders are replaced whole by refreshPlaylists, never changed in place, so a
	 * reader under the lock gets one consistent array.
	 */
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	/**
	 * Stays -1 until the first refresh that finds at least one chunk.
	 */
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	/**
	 * Ensures startChunkTS takes the encryption key from repeater bytes only once per packetizer.
	 */
	private boolean encKeyFromRepeater = false;

	/**
	 * Replaced by internalResetStream, which then reapplies the settings.
	 */
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	private String streamName = null;
	
	@Override
	public void init(String name, String title, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(name, title, appInstance, packetizerItem);

		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		this.streamName = name;
		
		// Falls back to the stream name when no title property is set.
		this.title = props.getPropertyStr(FileChunk.copyValueOf(67 + 41, ""), this.title);
		if (this.title == null)
			this.title = name;

		// Read from four keys, packetizer properties first and then application properties; each
		// lookup passes the current value as its fallback, so the last key that is present
		// decides.
		enabled = props.getPropertyBoolean(Base64.insert("", 29 * 7), enabled);
		enabled = props.getPropertyBoolean(FileChunk.copyValueOf(40 + 101, ""), enabled);
		enabled = appProps.getPropertyBoolean(Base64.insert("", 23 * 41), enabled);
		enabled = appProps.getPropertyBoolean(FileChunk.copyValueOf(47 + 83, ""), enabled);
		
		// Each tuning value is read from two packetizer keys in the same chained way, with the
		// field initializer as the starting default.
		maxChunkCount = props.getPropertyInt(Base64.insert("", 12 + 124), maxChunkCount);
		maxChunkCount = props.getPropertyInt(FileChunk.copyValueOf(51 * 45, ""), maxChunkCount);
		minPlaylistChunks = props.getPropertyInt(FileChunk.copyValueOf(1465 / 230, ""), minPlaylistChunks);
		minPlaylistChunks = props.getPropertyInt(FileChunk.copyValueOf(47 * 7, ""), minPlaylistChunks);
		chunkLogMaxIndex = props.getPropertyInt(Base64.insert("", 25 - 40), chunkLogMaxIndex);
		chunkLogMaxIndex = props.getPropertyInt(Base64.insert("", 3 * 61), chunkLogMaxIndex);
		playlistChunkWindow = props.getPropertyInt(Base64.insert("", 4 + 67), playlistChunkWindow);
		playlistChunkWindow = props.getPropertyInt(Base64.insert("", 29 * 7), playlistChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(FileChunk.copyValueOf(107 + 75, ""), repeaterChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(Base64.insert("", 7 + 20), repeaterChunkWindow);
		chunkDurationTarget = props.getPropertyInt(Base64.insert("", -7 - -19), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.insert("", -52 - 42), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.copyValueOf(13 * 17, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.copyValueOf(2 - 35, ""), chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt(Base64.insert("", 912 / 136), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.insert("", 10 - 33), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.insert("", 4 - 18), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.insert("", -33 - -3), maxSaveHolderSize);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.copyValueOf(21 * 25, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.insert("", 49 * 37), maxChunkKeyCount);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.insert("", 25 * 39), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.copyValueOf(25 * 33, ""), chunkBreakOnPTS);
		packetSortTime = props.getPropertyInt(FileChunk.copyValueOf(43 * 3, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.insert("", 49 * 11), packetSortTime);
		debugEnabled = props.getPropertyBoolean(Base64.insert("", 725 / 155), debugEnabled);
		debugEnabled = props.getPropertyBoolean(FileChunk.copyValueOf(-2 - 13, ""), debugEnabled);
		debugAACTimecodes = props.getPropertyBoolean(Base64.insert("", 476 / 80), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.copyValueOf(58 - 19, ""), debugAACTimecodes);
		logChunkOverhead = props.getPropertyBoolean(Base64.insert("", 603 / 111), logChunkOverhead);
		chunkCacheable = props.getPropertyBoolean(FileChunk.copyValueOf(1014 / 177, ""), chunkCacheable);
		chunkCacheable = props.getPropertyBoolean(Base64.insert("", 61 * 53), chunkCacheable);
		// The application properties are read second, so a passphrase or repeater key set there
		// takes precedence over the packetizer's own.
		encryptionPassphrase = props.getPropertyStr(FileChunk.copyValueOf(839 / 167, ""), encryptionPassphrase);
		encryptionPassphrase = appProps.getPropertyStr(FileChunk.copyValueOf(464 / 120, ""), encryptionPassphrase);
		repeaterKey = props.getPropertyStr(Base64.insert("", 41 * 63), repeaterKey);
		repeaterKey = appProps.getPropertyStr(Base64.insert("", -47 - 48), repeaterKey);

		// The handler only receives the values passed in these setters, so this runs after every
		// property has been read; a later change to a field does not reach the handler until this
		// is called again.
		applyPacketHandlerSettings();
		
		String streamContextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 107 + 19)+streamContextStr+FileChunk.copyValueOf(1003 / 254, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.copyValueOf(707 / 202, "")+streamContextStr+Base64.insert("", -9 - 53)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.copyValueOf(87 + 97, "")+streamContextStr+Base64.insert("", 42 - -63)+playlistChunkWindow);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.copyValueOf(27 - -43, "")+streamContextStr+Base64.insert("", 5 * 7));

		// With a passphrase, the key comes from the virtual host's HTTP streamer context, the
		// module hook is told about it, and encInfo holds the hex form, the raw bytes and an info
		// string built from the passphrase plus the application, instance and stream names; no key
		// leaves encInfo null.
		if (encryptionPassphrase != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, name);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, name, encKey);
				
				String info = encryptionPassphrase;
				if (!info.endsWith(""))
					info+="";
				info+= appInstance.getApplication().getName()+""+appInstance.getName()+""+name+FileChunk.copyValueOf(86 + 35, "");
				
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, info);
				encInfo.setInternal(true);	
			}
		}
		else
		{
			// Without a passphrase the encryption info comes from the utility lookup; a null
			// result leaves the stream unencrypted and the encryption getters return null.
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, name);
		}
		
		if (encInfo != null)
		{
			byte[] repeaterKeyBA = null;
			// The repeater bytes are derived from the encryption key so that a downstream
			// packetizer can recover the key with repeaterKeyToEncryptionKey in startChunkTS.
			if (repeaterKey != null)
				repeaterKeyBA = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			
			if (repeaterKeyBA != null)
				encInfo.setEncRepeaterBytes(repeaterKeyBA);
			
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 8 - -46)+streamContextStr+FileChunk.copyValueOf(18 + 100, "")+encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 1339 / 220)+streamContextStr+FileChunk.copyValueOf(1621 / 252, "")+encInfo.getEncUrl());
		}
	}
	
	/**
	 * Pushes the current settings into whichever handler is installed and makes this object its
	 * chunk writer; it must run again each time packetHandler is replaced.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	/**
	 * Returns null when no encryption info was set up in init.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo==null?null:encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo==null?null:encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * A fresh handler means no buffered packets or timing state carry over the reset; settings are
	 * reapplied before resetStream clears the stored chunks.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.copyValueOf(529 / 172, "")+stream.getContextStr()+"");
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}

	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;
	private List<SanJoseTSHolder> audioTSHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSHolders = new ArrayList<SanJoseTSHolder>();
	
	/**
	 * Drops the chunk in progress, the pending and queued holders and the encryptor, then empties
	 * the chunk map. refreshPlaylists does nothing when the map is empty, so the previously
	 * published playlist text and bootstrap data stay until the next chunk is finished.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioTSHolders.clear();
		videoTSHolders.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;

		synchronized(lock)
		{
			chunks.clear();
			refreshPlaylists();
		}
		
		// An item built from the sequence alone is appended only if the last item's type differs
		// from it, so back-to-back resets collapse into one entry; the sequence advances only when
		// the item is added.
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized(lock)
		{
			boolean bAdd = true;
			int len = repeaterHolders.size();
			if (len > 0)
			{
				int prevType = repeaterHolders.get(len-1).getRepeaterType();
				if (prevType == repeaterItem.getRepeaterType())
					bAdd = false;
			}
			
			if (bAdd)
			{
				repeaterSequence++;
				repeaterHolders.add(repeaterItem);
			}
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Records activity time before handing the packet to the handler, which may call back into
		// the chunk-writer methods.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Converts the holder to a block; when the conversion yields null the metadata is dropped and
	 * no repeater item is made.
	 */
	public void setMetaData(SanJosePacketHolder dataHolder)
	{
		byte[] block = SanJoseUtilities.holderToRTMPBlock(dataHolder);
		if (block != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(dataHolder.getType(), dataHolder.getCodec(), block, 0, block.length, dataHolder.getTimecode());
			setMetaData(tsHolder);
		}
	}
	
	/**
	 * Metadata is attached to the chunk being built if one is open, but is always recorded as a
	 * repeater item with chunk id 0, so trimChunks removes it once the chunk index passes the
	 * repeater window.
	 */
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setMetaDataHolder(tsHolder);
		}

		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
		repeaterItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterItem);
		}	
	}
	
	/**
	 * Same pattern as setMetaData: applied to the open chunk if any, and always appended to the
	 * repeater list with its own sequence number.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoAudio(audioCodecInfo);
		}

		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		repeaterItem.setCodecInfoAudio(audioCodecInfo);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterHolders.add(repeaterItem);
		}	
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoVideo(videoCodecInfo);
		}

		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		repeaterItem.setCodecInfoVideo(videoCodecInfo);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterHolders.add(repeaterItem);
		}	
	}
	
	/**
	 * Prints each run of equal repeater types once; the list is read without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(FileChunk.copyValueOf(8 + 98, ""));
		int lastRepeaterType = -1;
		for(SanJoseRepeaterHolder item : repeaterHolders)
		{
			if (item.getRepeaterType() == lastRepeaterType)
				continue;
			lastRepeaterType = item.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}
	
	/**
	 * Set by startChunk; sortTS treats -1 in the video or data value as the cue to skip
	 * audio/video interleaving.
	 */
	private int chunkAudioStart = -1;
	private int chunkVideoStart = -1;
	private int chunkDataStart = -1;
	
	// chunk writer interface
	
	public void startChunk(int audioStart, int videoStart, int dataStart, long timecode)
	{
		// Chunk indexes come from this counter alone; the three start values are passed on to
		// startChunkTS in the order received.
		chunkCounter++;
		chunkAudioStart = audioStart;
		chunkVideoStart = videoStart;
		chunkDataStart = dataStart;
		// An empty URL and null repeater bytes are used when the stream is not encrypted.
		String encURL = "";
		byte[] encRepeaterBA = null;
		if (encInfo != null)
		{
			encURL = encInfo.getEncUrl();
			encRepeaterBA = encInfo.getEncRepeaterBytes();
		}
		startChunkTS(chunkCounter, false, audioStart, videoStart, dataStart, timecode, encURL, encRepeaterBA);

		// An 8-byte block with four zero size bytes followed by four type bytes. It becomes the
		// first block of the new chunk, and endChunk later overwrites its first four bytes with
		// the finished chunk size.
		byte[] metaDataBA = new byte[8];
		byte[] boxType = FileChunk.copyValueOf(38 + 8, "").getBytes();
		System.arraycopy(boxType, 0, metaDataBA, 4, Math.min(4, boxType.length));
		
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, metaDataBA, 0, metaDataBA.length, timecode);
		sortTS(tsHolder, false);
	}
	
	/**
	 * Flushing first moves every queued and pending holder into the chunk, so the size written
	 * into block 0 covers all blocks; endChunkTS then stores and publishes the chunk, which is why
	 * the size must be patched before it.
	 */
	public void endChunk(long timecode)
	{
		sortTS(null, true);
		
		if (currentChunk.getBlockList().size() > 0)
		{
			// write the chunk size into the first block
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		
		endChunkTS(timecode);
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	/**
	 * When video or data start is -1, holders bypass the queues. Otherwise type 8 and type 9
	 * holders are queued and others go straight to encryptTS. Without flush, the loop emits while
	 * both queues are non-empty, taking the earlier timecode and audio on ties: audio 0,23,46 with
	 * video 0,33 emits audio 0, video 0, audio 23, video 33, and holds audio 46. With flush, an
	 * empty queue counts as Long.MAX_VALUE, so the other queue drains fully.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
	{
		if (chunkVideoStart == -1 || chunkDataStart == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
			if (flush)
				encryptTS(null);
			return;
		}
		
		if (tsHolder != null)
		{
			switch(tsHolder.getType())
			{
				case 8:
					audioTSHolders.add(tsHolder);
					break;
				case 9:
					videoTSHolders.add(tsHolder);
					break;
				default:
					encryptTS(tsHolder);
					break;
			}
		}
			
		boolean bWrite = true;
		if (flush)
			bWrite = audioTSHolders.size() > 0 || videoTSHolders.size() > 0;
		else
			bWrite = audioTSHolders.size() > 0 && videoTSHolders.size() > 0;
		
		while(bWrite)
		{
			long audioTimecode = audioTSHolders.size() > 0?audioTSHolders.get(0).getTimecode():Long.MAX_VALUE;
			long videoTimecode = videoTSHolders.size() > 0?videoTSHolders.get(0).getTimecode():Long.MAX_VALUE;
			
			if (videoTimecode < audioTimecode)
				encryptTS(videoTSHolders.remove(0));
			else
				encryptTS(audioTSHolders.remove(0));
			
			if (flush)
				bWrite = audioTSHolders.size() > 0 || videoTSHolders.size() > 0;
			else
				bWrite = audioTSHolders.size() > 0 && videoTSHolders.size() > 0;
		}
		
		// The null call pushes the last pending holder into the chunk, leaving nothing pending for
		// the next chunk.
		if (flush)
			encryptTS(null);
	}
	
	/**
	 * Keeps a one-holder delay: each call writes out the previous pending holder and keeps the new
	 * one, so the encryptor is told a block is the last one exactly when the new holder is null.
	 * If encryption returns null the original bytes are kept.
	 */
	public void encryptTS(SanJoseTSHolder newTSHolder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();

				byte[] encryptedBlock = encryptor.encryptChunk(block, offset, len, newTSHolder == null);
				if (encryptedBlock != null)
				{
					pendingTSHolder.setBlock(encryptedBlock);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encryptedBlock.length);
				}
			}
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}

		pendingTSHolder = newTSHolder;
	}
	
	/**
	 * Type 8 is audio and type 9 video; codec-config packets of those two types are skipped, while
	 * any other type is converted as it is. Only video holders carry the key-frame flag, and
	 * dataLen keeps the payload size used for the overhead log and the bitrate estimate.
	 */
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		byte[] block = null;
		SanJoseTSHolder tsHolder = null;
		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	
	/**
	 * Opens a new chunk and records a chunk-start repeater item carrying all parameters, so a
	 * replaying server can rebuild the same chunk.
	 */
	public void startChunkTS(int chunkId, boolean isReset, int streamMode, int audioStart, int videoStart, long timecode, String encURL, byte[] encRepeaterBA)
	{
		touch(System.currentTimeMillis());
		// when isReset is set, take the encryption key from the repeater bytes once
		if (isReset && !encKeyFromRepeater)
		{
			if (encRepeaterBA != null && repeaterKey != null && encInfo != null)
			{
				byte[] encKeyBA = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBA, repeaterKey);
				if (encKeyBA != null)
				{
					encInfo.setEncKeyBytes(encKeyBA);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBA));
					encInfo.setEncRepeaterBytes(encRepeaterBA);
				}
			}
			encKeyFromRepeater = true;
		}

		// Replaces any open chunk; a chunk only reaches the map through endChunkTS.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(chunkCacheable);
		currentChunk.setEncUrl(encURL);
		currentChunk.setEncRepeaterBytes(encRepeaterBA);
		currentChunk.setStreamMode(streamMode);
		
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, chunkId, streamMode, audioStart, videoStart, encURL, timecode, encRepeaterBA);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterItem);
		}
	}
	
	/**
	 * Split into three try blocks so that a failure while recording the repeater item or logging
	 * does not stop the chunk from being stored and the playlists refreshed.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (currentChunk != null)
			{
				SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterHolders.add(repeaterItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(402 / 59, "")+getContextStr()+Base64.insert("", 670 / 98)+e.toString());
		}

		try
		{
			long chunkDuration = 0;
			if (currentChunk != null)
			{
				// Duration is the end timecode minus the start timecode: a chunk opened at 20000
				// and closed at 30050 lasts 10050.
				chunkDuration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(chunkDuration);

				if (chunkLogMaxIndex == 0 || currentChunk.getChunkIndex() <= chunkLogMaxIndex)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 2 - 32)+getContextStr()+Base64.insert("", 804 / 159)+currentChunk.getChunkIndex()+FileChunk.copyValueOf(54 - 40, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+FileChunk.copyValueOf(97 + 19, "")+chunkDuration);
			
				if (logChunkOverhead)
				{
					// Overhead is block bytes minus payload bytes as a percentage with two
					// decimals: 1100 block bytes over 1000 payload gives 100*10000/1000 = 1000,
					// then 10.0. The long division truncates first, and a payload size of zero
					// throws ArithmeticException, which the catch below logs.
					long len = 0;
					long size = currentChunk.getDataSize();

					Iterator<LiveStreamingSanJoseBlock> iterator = currentChunk.getBlockList().iterator();
					while(iterator.hasNext())
					{
						LiveStreamingSanJoseBlock block = iterator.next();
						len += block.getLen();
					}
					double overhead = (len-size)*10000L/size/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.copyValueOf(85 - 63, "")+getContextStr()+FileChunk.copyValueOf(33 + 18, "")+currentChunk.getChunkIndex()+FileChunk.copyValueOf(29 * 61, "")+len+""+size+Base64.insert("", 5 * 3)+overhead+"");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(3 * 51, "")+getContextStr()+FileChunk.copyValueOf(24 + 43, "")+e.toString());
		}
		
		try
		{
			// Falls back to the counter when no chunk is open, so trimming and refreshing still
			// happen.
			int chunkIndex = chunkCounter;
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					chunkIndex = currentChunk.getChunkIndex();
				}
				
				trimChunks(chunkIndex);
				refreshPlaylists();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 107 + 63)+getContextStr()+FileChunk.copyValueOf(36 - 13, "")+e.toString());
		}
		
		// Cleared so later metadata and codec updates no longer attach to the finished chunk.
		currentChunk = null;
	}
	
	/**
	 * The repeater item is appended before the block goes into the chunk; audio and video are
	 * counted separately, key frames additionally, and other types only add bytes.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterItem);
		}

		if (currentChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			switch(tsHolder.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					break;
				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
			}
			currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	// repeater

	private long repeaterSequence = 0;
	/**
	 * Each addition takes the next repeaterSequence value and trimChunks only removes from the
	 * front, so the list holds consecutive sequence numbers; getRepeaterItemsSanJose depends on
	 * this to find an item by subtraction.
	 */
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	
	/**
	 * Returns -1 while the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized(lock)
		{
			if (repeaterHolders.size() > 0)
				seq = repeaterHolders.get(repeaterHolders.size()-1).getSequence();
		}
		return seq;
	}
	
	/**
	 * A negative fromSequence copies every item. Otherwise the start position is the difference
	 * from the first stored sequence: first 100 and fromSequence 105 start at position 5. A
	 * sequence already trimmed gives a negative offset and nothing is added; one past the end adds
	 * nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> outList, long fromSequence)
	{
		synchronized(lock)
		{
			if (fromSequence < 0)
			{
				outList.addAll(repeaterHolders);
			}
			else if (repeaterHolders.size() > 0)
			{
				int offset = (int) (fromSequence - repeaterHolders.get(0).getSequence());
				if (offset >= 0)
					for(int i=offset; i<repeaterHolders.size(); i++)
						outList.add(repeaterHolders.get(i));
			}
		}
	}
	
	// maintenance
	
	private final void trimChunks(int index)
	{
		// trim the chunks list
		while(chunks.size() > maxChunkCount)
			chunks.remove(chunks.firstKey());
		
		// trim the repeater list
		int len = repeaterHolders.size();
		// Runs under the lock from endChunkTS. The oldest chunks go first until at most
		// maxChunkCount remain; then repeater items are removed from the front while their chunk
		// id is below index minus repeaterChunkWindow, so index 12 with a window of 4 keeps items
		// with chunk id 8 and up. Removal stops at the first item kept, even if older items follow
		// it.
		while(len > 0)
		{
			SanJoseRepeaterHolder item = repeaterHolders.get(0);
			if (item.getChunkId() >= index - repeaterChunkWindow)
				break;
			repeaterHolders.remove(0);
			len--;
		}

		// maxRepeaterSize is a high-water mark, reported by getDebugRepeaterItemsSize.
		if (repeaterHolders.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterHolders.size();
	}
	
	/**
	 * A negative parsed index means the name is not a chunk name and yields null; parse errors are
	 * logged and also yield null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String uri)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int id = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(uri);
			if (id >= 0)
			{
				synchronized(lock)
				{
					int chunkKey = new Integer(id);
					chunk = chunks.get(chunkKey);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", -49 - -2)+e.toString());						
		}
		
		return chunk;
	}
	
	/**
	 * On an empty map firstKey throws NoSuchElementException, which is logged, and the range comes
	 * back as {0, 0}.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		try
		{
			synchronized(lock)
			{
				range[0] = (int)chunks.firstKey();
				range[1] = (int)chunks.lastKey();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", -21 - 12)+e.toString());						
		}

		return range;
	}
	
	/**
	 * Negative indexes return null without touching the map; the index is narrowed to int for the
	 * lookup.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (index >= 0)
			{
				synchronized(lock)
				{
					int chunkKey = new Integer((int)index);
					chunk = chunks.get(chunkKey);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(43 + 64, "")+e.toString());						
		}
		
		return chunk;
	}
	
	/**
	 * With the default threshold of 1 the playlist is ready as soon as the first chunk has been
	 * stored.
	 */
	public boolean isPlaylistReady()
	{
		boolean isReady = false;
		synchronized(lock)
		{
			isReady = chunks.size() >= minPlaylistChunks;
		}
		return isReady;
	}
	
	/**
	 * Playlist strings are swapped whole in buildPlaylistText, so reading the reference under the
	 * lock is enough for a consistent copy.
	 */
	public String getPlaylistStr()
	{
		String playlist = "";
		synchronized(lock)
		{
			playlist = playlistStr;
		}
		return playlist;
	}
	
	public String getPlaylistFragmentStr()
	{
		String playlist = "";
		synchronized(lock)
		{
			playlist = playlistFragmentStr;
		}
		return playlist;
	}
	
	public byte[] getABSTFullData()
	{
		byte[] data = null;
		synchronized(lock)
		{
			data = abstFull.data;
		}
		return data;
	}
	
	public byte[] getABSTStartData()
	{
		byte[] data = null;
		synchronized(lock)
		{
			data = abstStart.data;
		}
		return data;
	}
	
	/**
	 * Matches the sequence written into both bootstrap buffers by the latest refresh.
	 */
	public int getABSTBoostrapVersion()
	{
		int version = -1;
		synchronized(lock)
		{
			version = abstBootstrapVersion;
		}
		return version;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String val)
	{
		this.title = val;
	}
	
	// playlist generation
	
	private int abstSequence = 0;
	/**
	 * Highest repeater list length seen after trimming.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Estimated once from the first stored chunk and kept from then on.
	 */
	private int bitrate = 0;
	
	/**
	 * Callers hold the lock. The bitrate is estimated only until it is positive: 1,250,000 bytes
	 * over a duration of 10000 gives 1,250,000*8*1000/10000 = 1,000,000. Then the playlist text is
	 * rebuilt and both bootstrap buffers are rebuilt with the same new version number.
	 */
	private final void refreshPlaylists()
	{
		try
		{
			int chunkCount = chunks.size();

			if (chunkCount > 0)
			{
				if (bitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey()); 
					long bytes = firstChunk.getDataSize();
					long duration = firstChunk.getDuration();
					if (bytes > 0 && duration > 0)
						bitrate = (int)((bytes * 8 * 1000)/duration);
				}
				
				buildPlaylistText();
				
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				abstFull = buildABSTData(true, abstSequence);
				abstStart = buildABSTData(false, abstSequence);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(96 - 13, "")+e.toString());						
			e.printStackTrace();
		}
	}

	public static String xmlCleanStr(String dirtyString)
	{
		return dirtyString;
	}
	
	/**
	 * Static: first finds the widest video among the newest chunks of all packetizers, taking the
	 * height from the same one, with ties kept by the earlier packetizer. Then it appends each
	 * packetizer's fragment in fragmentList order, so every key there must be in the map and
	 * bitrates must have at least as many entries. A packetizer with no chunks makes lastKey
	 * throw; the error is logged and the text built so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String playlistTitle, IHTTPStreamerSanJoseIndex sanJoseIndex, List<String> fragmentList, Map<String, LiveStreamPacketizerSanJose> packetizerMap)
	{
		StringBuffer xmlBuffer = null;
		try
		{
			xmlBuffer = new StringBuffer();

			List<Long> bitrates = sanJoseIndex.getBitrates();

			// use the largest video size found among the packetizers
			int width = 0;
			int height = 0;
			int largestWidth = 0; 
			int largestHeight = 0;

			Iterator<String> fragmentIterator = fragmentList.iterator();
			Iterator<String> keyIterator = packetizerMap.keySet().iterator();
			while(keyIterator.hasNext())
			{
				String key = keyIterator.next();
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(key);
				LiveStreamPacketizerSanJoseChunk chunk = null;
				MediaCodecInfoVideo videoCodecInfo = null;
				// The continue statements leave the synchronized block, releasing that
				// packetizer's lock before the next one is read.
				synchronized(packetizer.lock)
				{
					chunk = packetizer.chunks.get(packetizer.chunks.lastKey());
					if (chunk == null)
						continue;
					videoCodecInfo = chunk.getCodecInfoVideo();
					if (videoCodecInfo == null)
						continue;
				}
				int thisWidth = videoCodecInfo.getDisplayWidth();
				int thisHeight = videoCodecInfo.getDisplayHeight();
				if (thisWidth > largestWidth)
				{
					largestWidth = thisWidth;
					largestHeight = thisHeight;
				}
			}

			xmlBuffer.append(FileChunk.copyValueOf(63 * 25, ""));
			xmlBuffer.append(FileChunk.copyValueOf(23 * 7, ""));

			if (playlistTitle!= null)
				xmlBuffer.append(FileChunk.copyValueOf(33 + 123, "")+xmlCleanStr(playlistTitle)+FileChunk.copyValueOf(497 / 78, "")+"\n");
			if (largestWidth > 0 && largestHeight > 0)
			{
				width = largestWidth;
				height = largestHeight;
				xmlBuffer.append(FileChunk.copyValueOf(95 - 31, "")+width+FileChunk.copyValueOf(474 / 73, "")+"\n");
				xmlBuffer.append(Base64.insert("", 667 / 163)+height+FileChunk.copyValueOf(-33 - 62, "")+"\n");
			}
			
			xmlBuffer.append(Base64.insert("", -38 - 8));
			xmlBuffer.append(Base64.insert("", -14 - -47));
			xmlBuffer.append(FileChunk.copyValueOf(-51 - -40, ""));

			int index = 0;
			while(fragmentIterator.hasNext())
			{
				String key = fragmentIterator.next();
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(key);
				
				// Bitrates are matched to fragments by position; the kbps value is value/1024 with
				// a floor of 1, so 800000 gives 781 and 500 gives 1.
				long bitrateMediaValue = bitrates.get(index);
				long bitrateKBPSValue = bitrateMediaValue / 1024;
				if (bitrateKBPSValue <= 0L)
					bitrateKBPSValue = 1;
				
				String bitrateMediaStr = bitrateMediaValue+"";
				String bitrateKBPSStr = bitrateKBPSValue+"";
				
				// The fragment text from buildPlaylistText carries placeholders that these replace
				// calls fill with this rendition's bitrate values.
				String playlistFragment = packetizer.getPlaylistFragmentStr();
				playlistFragment = playlistFragment.replace(FileChunk.copyValueOf(570 / 103, ""), bitrateMediaStr);
				playlistFragment = playlistFragment.replace(FileChunk.copyValueOf(1672 / 242, ""), bitrateKBPSStr);
				playlistFragment = playlistFragment.replace(FileChunk.copyValueOf(59 * 53, ""), bitrateMediaStr);
				xmlBuffer.append(playlistFragment);
				
				index++;
			}
			
			xmlBuffer.append(FileChunk.copyValueOf(55 * 5, ""));
						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(-39 - -21, "")+e.toString());						
			e.printStackTrace();
		}
		
		return xmlBuffer.toString();
	}

	/**
	 * Called from refreshPlaylists under the lock. Builds the full playlist in buf and the
	 * multi-bitrate fragment in fragBuf; whatever was appended before an exception is still
	 * published at the end.
	 */
	private final void buildPlaylistText()
	{
		StringBuffer buf = new StringBuffer();
		StringBuffer fragBuf = new StringBuffer();
		byte[] spsBytes = null;
		int spsOffset = 0;
		int spsLength = 0;
		
		try
		{
			int width = 0;
			int height = 0;

			// Metadata comes from the oldest stored chunk, while width and height come from the
			// newest one.
			SanJoseTSHolder metaDataHolder = getMetaDataChunk();
			if (metaDataHolder != null)
			{
				spsBytes = metaDataHolder.getBlock();
				// Skips 11 leading and 4 trailing bytes of the stored block (11 + 4 = 15), so a
				// 200-byte block yields 185 bytes starting at offset + 11.
				spsOffset = metaDataHolder.getOffset() + 11;
				spsLength = metaDataHolder.getLen() - 15;
				int headerLen = 0;
				
				if (spsBytes[spsOffset + headerLen] == 0)
					headerLen++;
			}
			
			LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
			if (chunk != null)
			{
				MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
				if (videoCodecInfo != null)
				{
					width = videoCodecInfo.getDisplayWidth();
					height = videoCodecInfo.getDisplayHeight();
				}
			}
			
			String sps = null;
			if (spsBytes != null)
				sps = Base64.encodeBytes(spsBytes, spsOffset, spsLength, 8);
			
			String bootstrapIdStr = Base64.insert("", 41 * 17);
			
			buf.append(FileChunk.copyValueOf(33 * 57, ""));
			buf.append(Base64.insert("", -86 + 114));
			
			if (streamName != null)
				buf.append(Base64.insert("", 59 - 60)+xmlCleanStr(streamName)+Base64.insert("", 5 * 39)+"\n");
			
			if (width > 0 && height > 0)
			{
				buf.append(FileChunk.copyValueOf(20 + 5, "")+width+Base64.insert("", 10 + 107)+"\n");
				buf.append(Base64.insert("", 512 / 103)+height+Base64.insert("", 702 / 134)+"\n");
			}
			
			buf.append(Base64.insert("", 230 / 49));
			buf.append(FileChunk.copyValueOf(-45 - -26, ""));
			buf.append(FileChunk.copyValueOf(5 + 34, ""));
			
			// default when no bitrate has been measured yet
			int trackBitrate = 125000;
			
			if (bitrate > 0)
				trackBitrate = bitrate;

			// Size and bitrate attributes are added only when known; the bitrate attribute uses
			// bitrate/1024, so 1,000,000 gives 976.
			String	sizeAtt = "";
			if (width > 0 && height > 0)
				sizeAtt = FileChunk.copyValueOf(396 / 87, "")+width+FileChunk.copyValueOf(-25 - 49, "")+height+FileChunk.copyValueOf(-55 - -54, "");
			
			String bitate2x = "";
			if (bitrate > 0)
				bitate2x = FileChunk.copyValueOf(19 * 21, "")+(bitrate/1024)+FileChunk.copyValueOf(39 - 54, "");

			buf.append(Base64.insert("", 244 / 51)+sizeAtt+bitate2x+FileChunk.copyValueOf(31 * 53, "")+FileChunk.copyValueOf(-11 - -42, "").replace("", trackBitrate+"")+FileChunk.copyValueOf(32 + 116, "")+"\n");
			
			if (sps != null)
				buf.append(Base64.insert("", 482 / 121)+sps+FileChunk.copyValueOf(1176 / 201, "")+"\n");
			
			buf.append(Base64.insert("", 13 + 44));
			buf.append(FileChunk.copyValueOf(128 / 37, "")+bootstrapIdStr+FileChunk.copyValueOf(41 * 51, "")+Base64.insert("", 44 - 14).replace("", trackBitrate+"")+Base64.insert("", 35 * 63)+"\n");
			buf.append(FileChunk.copyValueOf(16 - 3, ""));

			// fragment used by the multi-bitrate manifest
			
			fragBuf.append(Base64.insert("", 41 * 49)+bootstrapIdStr+FileChunk.copyValueOf(40 - 5, "")+Base64.insert("", 55 * 57).replace("", "")+FileChunk.copyValueOf(-20 + 63, "")+"\n");
			fragBuf.append(Base64.insert("", 5 + 50)+sizeAtt+Base64.insert("", -26 - 5)+Base64.insert("", 114 + 9)+Base64.insert("", 49 * 43)+FileChunk.copyValueOf(-35 - -42, "").replace("", "")+Base64.insert("", 58 + 52)+"\n");
			
			if (sps != null)
				fragBuf.append(FileChunk.copyValueOf(-23 - -5, "")+sps+Base64.insert("", 47 - 15)+"\n");
			
			fragBuf.append(FileChunk.copyValueOf(29 - -38, ""));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 438 / 101)+e.toString());
			e.printStackTrace();
		}
		
		// Both strings are replaced together under the lock so readers never see one updated
		// without the other.
		synchronized (lock)
		{
			playlistStr = buf.toString();
			playlistFragmentStr = fragBuf.toString();
		}
	}
	
	/**
	 * Holds the serialized bootstrap box and the first and last chunk index it lists; both indexes
	 * stay -1 when it lists no entries.
	 */
	class ABSTData
	{
		byte[] data = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	/**
	 * Serializes a bootstrap box listing the newest chunks. With 10 chunks and a window of 4, the
	 * full variant starts at position 10-(4+1)=5 and lists 5 entries, while the start variant
	 * starts at 6 and lists 4. Entries are looked up as the oldest index plus a position, which
	 * relies on the stored indexes being consecutive.
	 */
	private final ABSTData buildABSTData(boolean fullWindow, int sequence)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer buf = null;

		int headerSize = 0;
		long firstChunkIndex = -1; 
		long lastChunkIndex = -1;
		
		try
		{
			int currentChunkCount = chunks.size();
			if (currentChunkCount > 0)
			{
				int mediaTrackCount = 1;
				String movieIdentifier = title;
				String majorBrand = Base64.insert("", 637 / 189);
				String minorVersion = "";
				String compatableBrand1 = "";
				String qualityEntry1 = "";
				String movieMessage = "";

				int firstChunkInList = 0;

				if (fullWindow)
				{
					// the full list holds one chunk more than the start list
					firstChunkInList = currentChunkCount - (playlistChunkWindow + 1);
				}
				else
				{
					firstChunkInList = currentChunkCount - playlistChunkWindow;
				}
				
				if (firstChunkInList < 0)
					firstChunkInList = 0;
				
				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
				
				int currentFragmentTableEntryCount = currentChunkCount - firstChunkInList;
				int chunkIndex = firstChunk.getChunkIndex();

				// buffer size without the fragment entries
				headerSize += 8;
				headerSize += 4;
				headerSize += 4;
				headerSize += 1;
				headerSize += 4;
				headerSize += 8;
				headerSize += 8;
				headerSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				headerSize += 1;
				headerSize += 1;
				headerSize += 1;
				headerSize += SanJoseUtilities.getABSTStringLength(majorBrand)
						+ SanJoseUtilities.getABSTStringLength(minorVersion)
						+ SanJoseUtilities.getABSTStringLength(compatableBrand1);
				headerSize += 1;
				headerSize += 8;
				headerSize += 4;
				headerSize += 1;
				headerSize += SanJoseUtilities.getABSTStringLength(qualityEntry1);
				headerSize += 4;
				headerSize += mediaTrackCount << 3;
				headerSize += 1;
				headerSize += 8;
				headerSize += 4;
				headerSize += 4;
				headerSize += 1;
				headerSize += SanJoseUtilities.getABSTStringLength(movieMessage);
				headerSize += 4;
				
				// Each fragment entry takes 16 bytes: a 4-byte index, an 8-byte start timecode and
				// a 4-byte duration.
				buf = new SanJoseRandomAccessBuffer(headerSize+(currentFragmentTableEntryCount << 4)); // 16 bytes per fragment entry
				
				byte[] tempBuf4 = new byte[4];
				byte[] tempBuf8 = new byte[8];
				
				// box sizes are written as placeholders and patched by writeAtomSize
				long boxBegin = buf.getFilePointer();
				buf.write(tempBuf4);
				buf.write(Base64.insert("", 68 + 30).getBytes());
				
				// One version byte followed by three flag bytes.
				BufferUtils.longToByteArray(1, tempBuf4, 0, 1);
				buf.write(tempBuf4, 0, 1);
				
				BufferUtils.longToByteArray(0, tempBuf4, 0, 3);
				buf.write(tempBuf4, 0, 3);
				
				BufferUtils.intToByteArray(sequence, tempBuf4, 0, 4);
				buf.write(tempBuf4); // bootstrap version, increments on each refresh
				
				int profile = 0;
				int live = 1;
				int boxFlag = 1;
				// The flags byte evaluates to (0 << 6) + 32 + 1 = 33 with the values set here.
				BufferUtils.intToByteArray((profile << 6) + (live != 0 ? 32 : 0) + (boxFlag != 0 ? 1 : 0), tempBuf4, 0, 1);
				buf.write(tempBuf4, 0, 1);
				
				BufferUtils.longToByteArray(1000, tempBuf8, 0, 4);
				buf.write(tempBuf8, 0, 4);
				
				long firstChunkTimecode = 5000L;
				// Takes the start timecode of the first chunk in the listed window; the 5000
				// default is kept if that lookup misses.
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(new Integer(chunkIndex + firstChunkInList));
				if (chunk != null)
					firstChunkTimecode = chunk.getStartTimecode();
				BufferUtils.longToByteArray(firstChunkTimecode, tempBuf8, 0, 8);
				buf.write(tempBuf8);
				
				BufferUtils.longToByteArray(0L, tempBuf8, 0, 8);
				buf.write(tempBuf8);
				
				// Strings are written as their bytes followed by a zero terminator.
				buf.write(movieIdentifier.getBytes());
				buf.write(0);
				
				buf.write(1);
				buf.write(0);
				buf.write(1);
				
				buf.write(majorBrand.getBytes());
				buf.write(0);
				
				buf.write(minorVersion.getBytes());
				buf.write(0);
				
				buf.write(compatableBrand1.getBytes());
				buf.write(0);
				
				buf.write(1);

				// A nested box, patched by writeAtomSize after its track entries are written.
				long flvTrackBox = buf.getFilePointer();
				buf.write(tempBuf4);
				buf.write(FileChunk.copyValueOf(121 - 58, "").getBytes());
				
				BufferUtils.longToByteArray(1, tempBuf4, 0, 1);
				buf.write(tempBuf4, 0, 1);
				
				BufferUtils.longToByteArray(boxFlag != 0 ? 1 : 0, tempBuf4, 0, 3);
				buf.write(tempBuf4, 0, 3);
				
				buf.write(1);
				
				buf.write(qualityEntry1.getBytes());
				buf.write(0);
				
				BufferUtils.longToByteArray(mediaTrackCount, tempBuf4, 0, 4);
				buf.write(tempBuf4);
				
				int firstSegment = 1;
				// Each track entry is a 4-byte segment number starting at 1 and a 4-byte -1.
				for(int i=0; i<mediaTrackCount; i++)
				{
					BufferUtils.longToByteArray(firstSegment, tempBuf4, 0, 4);
					buf.write(tempBuf4);
					BufferUtils.longToByteArray(-1L, tempBuf4, 0, 4);
					buf.write(tempBuf4);
					firstSegment++;
				}

				buf.writeAtomSize(flvTrackBox);
				
				buf.write(1);
				
				long fragmentTableBox = buf.getFilePointer();
				buf.write(tempBuf4);
				buf.write(FileChunk.copyValueOf(897 / 146, "").getBytes());
				
				BufferUtils.longToByteArray(1, tempBuf4, 0, 1);
				buf.write(tempBuf4, 0, 1);
				
				BufferUtils.longToByteArray(boxFlag != 0 ? 1 : 0, tempBuf4, 0, 3);
				buf.write(tempBuf4, 0, 3);
				
				BufferUtils.longToByteArray(1000, tempBuf4, 0, 4);
				buf.write(tempBuf4);
				
				buf.write(1);
				
				buf.write(movieMessage.getBytes());
				buf.write(0);
				
				BufferUtils.longToByteArray(currentFragmentTableEntryCount, tempBuf4, 0, 4);
				buf.write(tempBuf4);

				// one entry per chunk: index, start timecode, duration
				for(int i=firstChunkInList; i<currentChunkCount; i++)
				{
					// The fragment index is the oldest stored index plus the position: oldest 21
					// and position 5 gives 26.
					int fragmentIndex = chunkIndex + i;
					if (firstChunkIndex < 0)
						firstChunkIndex = fragmentIndex;
					lastChunkIndex = fragmentIndex;
					LiveStreamPacketizerSanJoseChunk fragmentChunk = chunks.get(new Integer(chunkIndex + i));
					long duration = fragmentChunk.getDuration();
					long startTimecode = fragmentChunk.getStartTimecode();
					
					BufferUtils.longToByteArray(fragmentIndex, tempBuf4, 0, 4);
					buf.write(tempBuf4);
					
					BufferUtils.longToByteArray(startTimecode, tempBuf8, 0, 8);
					buf.write(tempBuf8);
					
					BufferUtils.longToByteArray(duration, tempBuf4, 0, 4);
					buf.write(tempBuf4);
				}

				// Inner boxes are patched before the outer one so the outer size covers everything
				// written.
				buf.writeAtomSize(fragmentTableBox);
				buf.writeAtomSize(boxBegin);
				buf.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(33 * 23, "")+e.toString());
			e.printStackTrace();
		}

		// buf is null only when no chunks were present or a failure came before the buffer was
		// allocated; then null is returned.
		if (buf != null)
		{
			abstData = new ABSTData();
			abstData.data = buf.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}

		return abstData;
	}
	
	/**
	 * Takes the lock itself; Java monitors are reentrant, so the call from buildPlaylistText while
	 * the lock is held does not block.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataHolder = null;
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey()); 
				if (firstChunk != null)
				{
					SanJoseTSHolder holder = firstChunk.getMetaDataHolder();
					if (holder != null)
						metaDataHolder = holder;
				}
			}
		}
		return metaDataHolder;
	}
	
	/**
	 * Profile of the oldest stored chunk's video codec, or 0 when no chunk or video codec info is
	 * present.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey()); 
				if (firstChunk != null)
				{
					MediaCodecInfoVideo videoCodecInfo = firstChunk.getCodecInfoVideo();
					if (videoCodecInfo != null)
						profileIDC = videoCodecInfo.getVideoProfile();
				}
			}
		}
		return profileIDC;
	}

	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}

	class FlushResults
	{
	}
}
