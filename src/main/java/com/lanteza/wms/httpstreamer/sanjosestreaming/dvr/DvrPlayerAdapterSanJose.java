/*
 * Turns recorded DVR data into what an HTTP fragment player fetches: a binary ABST bootstrap box,
 * single and multi-bitrate F4M manifest text, and media fragments. getPlaylistAbst and the
 * getPlaylistF4M methods take the manifest entries that the base class's getLiveEntries selects
 * for a request. They then write either a box into a SanJoseRandomAccessBuffer or text into a
 * StringBuffer, using settings from a SanJoseDvrPlaylistValues built from the DVR properties.
 * convertDvrChunks parses stored audio and video chunks into AMF packets, wraps them as
 * SanJosePacketHolder objects, turns them into blocks and appends them, optionally encrypted, to a
 * LiveStreamPacketizerSanJoseChunk. Between calls the adapter keeps only the encryptor and a
 * counter stamped into each bootstrap box as its version.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Extends DvrPlayerAdapterBase, which supplies getLiveEntries, getDvrProperties and the debug flag
 * that gates the extra logging in these methods.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> CLASS = DvrPlayerAdapterSanJose.class;
	
	/**
	 * Holds a picture size. The constructor takes height before width.
	 */
	class DimensionHolder
	{
		public int width;
		public int height;

		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}

	class ABSTData
	{
		byte[] bytes = null;

		long firstTimecode = -1L;
		long lastTimecode = -1L;
	}

	/**
	 * One row of the fragment run table: the manifest entry index, plus its start time and
	 * duration in milliseconds. buildAbstData scales these to the timescale only when it writes
	 * them.
	 */
	protected class FragmentEntry
	{
		public int id = 0;
		public long startTime = 0;
		public long duration = 0L;

		public FragmentEntry(int id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(Base64.insert("", 41 - -15), this.id, this.duration, this.startTime);
		}
	}

	/**
	 * Result of buildFragmentEntries: the rows left after duplicate durations are collapsed, and
	 * totalDuration, which sums the durations of every input entry, skipped ones included.
	 */
	protected class FragmentEntries
	{
		public long totalDuration = 0L;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();

		@Override
		public String toString()
		{
			return String.format(Base64.insert("", 25 * 23), this.entries.size(), this.totalDuration);
		}
	}

	/**
	 * Passed as the first argument to the error and warning messages, so those log lines share a
	 * lead-in before the store context or stream name.
	 */
	private static final Object contextPrefix = Base64.insert("", 9 - -15);

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When non-null, encryptAndAddTSHolder runs each block through it before the block reaches the
	 * chunk; when null, blocks are added as built.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Incremented once per buildAbstData call and written as the bootstrap info version, so
	 * successive boxes from this adapter instance carry rising versions; the count belongs to the
	 * instance, not to a stream.
	 */
	private int sequenceCounter = 0;

	public DvrPlayerAdapterSanJose()
	{
	}

	
	/**
	 * Routes one packet holder into the chunk. Audio (type 8) and video (type 9) holders flagged
	 * as codec config are dropped here, which is why the generated config holders carry the flag
	 * off. Any other type is added without that check. A null block from holderToRTMPBlock drops
	 * the packet silently.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder packetHolder)
	{
		SanJoseTSHolder tsHolder = null;

		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] pesPacket = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (pesPacket == null)
					return;
	
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), pesPacket, 0, pesPacket.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				encryptAndAddTSHolder(chunk, tsHolder);
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] pesPacket = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (pesPacket == null)
					return;
	
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), pesPacket, 0, pesPacket.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				if (packetHolder.getType() == 9)
				{
					// Only video holders pass a key frame flag on, and addBlockToChunk reads it to
					// count key frames.
					tsHolder.setKey(packetHolder.isKey());
				}
				encryptAndAddTSHolder(chunk, tsHolder);
			}
		}
		else
		{
			// Tag types other than 8 and 9 go through without the codec config check.
			byte[] pesPacket = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (pesPacket == null)
				return;

			tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), pesPacket, 0, pesPacket.length, packetHolder.getTimecode());
			tsHolder.setDataLen(packetHolder.getDataLen());
			encryptAndAddTSHolder(chunk, tsHolder);
		}

	}
	
	/**
	 * If encryptChunk returns null, the holder keeps its original block, offset and length, so the
	 * chunk gets the unencrypted bytes. After a successful encryption the offset becomes 0 and the
	 * length becomes the new array's length, because the encrypted array replaces the original
	 * slice entirely.
	 */
	private final void encryptAndAddTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (tsHolder == null)
			return;
		
		if(encryptor != null)
		{
			byte[] chunkBlock = tsHolder.getBlock();
			int offset = tsHolder.getOffset();
			int len = tsHolder.getLen();
			byte[] encryptedChunkBlock = encryptor.encryptChunk(chunkBlock, offset, len, true);
			if (encryptedChunkBlock != null)
			{
				tsHolder.setBlock(encryptedChunkBlock);
				tsHolder.setOffset(0);
				tsHolder.setLen(encryptedChunkBlock.length);
			}
		}
		addBlockToChunk(chunk, tsHolder);
	}
	
	/**
	 * Updates the chunk's counters before appending the bytes: audio or video count by type, and
	 * the key frame count for key video. The data size grows by getDataLen, the media payload
	 * size, not by the length of the possibly encrypted block. A null chunk makes this a no-op.
	 */
	private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (chunk != null)
		{
			byte[] buffer = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (tsHolder.isKey())
					{
						chunk.incVideoKeyCount();
					}
					break;
			}

			chunk.addBlock(buffer, tsHolder.getOffset(), tsHolder.getLen());
			chunk.incDataSize(tsHolder.getDataLen());
		}
	}
 
	/**
	 * Builds the bootstrap box for the entries getLiveEntries selects for the request. Returns
	 * null when there are no entries or when any exception occurs; the exception is logged with
	 * the store context.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest request)
	{
		try
		{
			List<DvrManifestEntry> entries = getLiveEntries(store, request);
			if (entries == null || entries.isEmpty())
				return null;

			return buildAbstData(appContext, store, entries, store.getStreamName(), request);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.insert("", 81 + 126), contextPrefix, store.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Writes the ABST box in one pass: fixed header fields, then one segment run table and one
	 * fragment run table. Each box's size slot is reserved with four placeholder bytes and filled
	 * by writeAtomSize once that box is complete. Returns null for an empty list, a null store or
	 * any write failure.
	 */
	private final byte[] buildAbstData(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(entries) || store == null)
			return null;

		SanJoseDvrPlaylistValues values = getDvrPlaylistValues(appContext);

		// factor converting milliseconds into the configured timescale
		double timescale = 1.0 * values.timeScale / 1000.0;

		int entryCount = entries.size();

		// The box is marked live only when the request is live and the store is still recording,
		// so a finished recording is served as non-live even to a live request.
		boolean isLive = request.isLiveRequest();
		if (store != null)
			isLive = isLive && store.isRecording();

		long firstTimecode = -1L;
		long lastTimecode = -1L;

		SanJoseRandomAccessBuffer sb = null;

		try
		{
			// Only one segment run entry is written, so trackCount drives both the loop below and
			// the eight bytes per entry counted in atomSize.
			int trackCount = 1;

			String bootstrapId = streamName;
			String profile = Base64.insert("", 9 * 27);
			String drmData = "";
			String metadata = "";
			String qualityEntryTable = "";
			String movieIdentifier = "";

			DvrManifestEntry firstEntry = entries.get(0);
			DvrManifestEntry lastEntry = entries.get(entries.size() - 1);

			if (super.debug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", 733 / 112), firstEntry));
				WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.copyValueOf(-13 + 118, ""), lastEntry));
			}

			// atomSize adds up every fixed field and string of the box so the buffer can be sized
			// before writing; the per-fragment rows are added separately at allocation.
			int atomSize = 0;

			atomSize += 8; // size + type
			atomSize += 4; // version + flags
			atomSize += 4; // bootstrap info version
			atomSize += 1; // profile, live, update
			atomSize += 4; // timescale
			atomSize += 8; // current media time
			atomSize += 8; // smpte timecode offset
			atomSize += SanJoseUtilities.getABSTStringLength(bootstrapId);
			atomSize += 1; // server entry count
			atomSize += 1; // empty server entry
			atomSize += 1; // quality entry count
			atomSize += SanJoseUtilities.getABSTStringLength(profile);
			atomSize += SanJoseUtilities.getABSTStringLength(drmData);
			atomSize += SanJoseUtilities.getABSTStringLength(metadata);

			atomSize += 1; // segment run table count
			atomSize += 8; // size + type
			atomSize += 4; // version + flags
			atomSize += 1; // quality entry count
			atomSize += SanJoseUtilities.getABSTStringLength(qualityEntryTable);
			atomSize += 4; // segment run entry count
			atomSize += (trackCount << 3); // segment run entries

			atomSize += 1; // fragment run table count
			atomSize += 8; // size + type
			atomSize += 4; // version + flags
			atomSize += 4; // timescale
			atomSize += 1; // quality entry count
			atomSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
			atomSize += 4; // fragment run entry count

			// Each fragment run row is 16 bytes (4 id, 8 timestamp, 4 duration), so entryCount <<
			// 4 reserves one row per manifest entry, and buildFragmentEntries returns that many
			// rows or fewer. For 10 entries this adds 160 bytes to atomSize.
			sb = new SanJoseRandomAccessBuffer(atomSize + (entryCount << 4));

			byte[] intBuffer = new byte[4];
			byte[] longBuffer = new byte[8];

			// afpos marks where the outer box's size goes. It is patched last, after both inner
			// tables are closed.
			long afpos = sb.getFilePointer();
			
			sb.write(intBuffer); // reserve the space for ABST atom size

			sb.write(Base64.insert("", 67 + 64).getBytes()); // type box

			// Version byte 1 is followed by three zero flag bytes, all written from the first
			// bytes of intBuffer.
			BufferUtils.longToByteArray(1, intBuffer, 0, 1); // version
			sb.write(intBuffer, 0, 1);

			BufferUtils.longToByteArray(0, intBuffer, 0, 3); // flags
			sb.write(intBuffer, 0, 3);

			// The post-increment writes the current counter and then advances it, so the first box
			// from a new adapter has version 0.
			BufferUtils.intToByteArray(sequenceCounter++, intBuffer, 0, 4); // bootstrap info version
			sb.write(intBuffer);
			
			int profileId = 0;
			boolean update = true;
			// Packs profile, live and update into one byte. With profile 0 and both live and
			// update set, the value is 0 + 32 + 1 = 33; a non-live box gives 1.
			int timeline = (profileId << 6) + (isLive ? 32 : 0) + (update ? 1 : 0);

			if (super.debug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", 1048 / 196), profileId, isLive, update, timeline));
			}

			BufferUtils.intToByteArray(timeline, intBuffer, 0, 1);
			sb.write(intBuffer, 0, 1);

			// Only the low four bytes of longBuffer are written for the timescale.
			BufferUtils.longToByteArray(values.timeScale, longBuffer, 0, 4); // timescale
			sb.write(longBuffer, 0, 4);

			// Current media time is the last entry's stop time in timescale units. With timeScale
			// 1000 the factor is 1.0, so 60000 ms stays 60000; with timeScale 90000 the factor is
			// 90, giving 5400000.
			long generatedTimecode = Math.round(timescale * lastEntry.getStopTimecode());
			
			BufferUtils.longToByteArray(generatedTimecode, longBuffer, 0, 8); // current media time
			sb.write(longBuffer);

			if (super.debug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", 31 * 25), generatedTimecode));
			}
			
			BufferUtils.longToByteArray(0L, longBuffer, 0, 8); // smpte timecode offset
			sb.write(longBuffer);
			
			// Each string in the box is written as its bytes followed by a single zero byte.
			sb.write(bootstrapId.getBytes());
			sb.write(0);

			sb.write(1); // number of server entries
			sb.write(0); // empty server entry
			sb.write(1); // number of quality entries

			sb.write(profile.getBytes());
			sb.write(0);
			sb.write(drmData.getBytes());
			sb.write(0);
			sb.write(metadata.getBytes());
			sb.write(0);

			sb.write(1); // number of segment run tables

			// Segment run table: its size slot is reserved here and filled by
			// writeAtomSize(atomStart) once its single entry is written.
			long atomStart = sb.getFilePointer();
			sb.write(intBuffer); // reserve space for segment run table size
			sb.write(Base64.insert("", 59 - 19).getBytes());
			BufferUtils.longToByteArray(1, intBuffer, 0, 1);
			sb.write(intBuffer, 0, 1);
			// The table's three flag bytes carry the update value, so with update true they read
			// 0x000001.
			BufferUtils.longToByteArray(update ? 1 : 0, intBuffer, 0, 3);
			sb.write(intBuffer, 0, 3);

			sb.write(1); // number of quality entries
			sb.write(qualityEntryTable.getBytes());
			sb.write(0);

			BufferUtils.longToByteArray(trackCount, intBuffer, 0, 4);
			sb.write(intBuffer);

			// Each segment run entry pairs a first segment number with its fragment count. Here
			// segment 1 is declared to hold entryCount fragments, one per manifest entry, even
			// when the fragment run table below lists fewer collapsed rows.
			int fragmentNumber = 1;
			for (int i = 0; i < trackCount; i++)
			{
				if (super.debug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", 789 / 233), i, fragmentNumber, entryCount));
				}

				BufferUtils.longToByteArray(fragmentNumber, intBuffer, 0, 4);
				sb.write(intBuffer);

				BufferUtils.longToByteArray(entryCount, intBuffer, 0, 4);
				sb.write(intBuffer);

				fragmentNumber += 1;
			}

			sb.writeAtomSize(atomStart);
            			
			sb.write(1); // number of fragment run tables
			
			// The fragment run table is closed the same way. atomStart can be reused because the
			// segment run table's size has already been patched.
			atomStart = sb.getFilePointer();
			sb.write(intBuffer); // reserve space for fragment run table size
			sb.write(FileChunk.copyValueOf(59 * 23, "").getBytes());

			// The table repeats the timescale, so its timestamps and durations are read in the
			// same units as the current media time above.
			int timeScale = values.timeScale;

			BufferUtils.longToByteArray(1, intBuffer, 0, 1);
			sb.write(intBuffer, 0, 1);
			BufferUtils.longToByteArray(update ? 1 : 0, intBuffer, 0, 3);
			sb.write(intBuffer, 0, 3);

			BufferUtils.intToByteArray(timeScale, intBuffer, 0, 4);
			sb.write(intBuffer);

			sb.write(1); // number of quality entries
			sb.write(movieIdentifier.getBytes());

			sb.write(0);

			// Rows come from buildFragmentEntries, so a run of equal-length fragments yields one
			// row, and the count written next is the collapsed count.
			FragmentEntries fragmentEntries = buildFragmentEntries(entries, values.durationTolerance);

			BufferUtils.longToByteArray(fragmentEntries.entries.size(), intBuffer, 0, 4);
			sb.write(intBuffer);
			for (FragmentEntry fragmentEntry : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(fragmentEntry.id, intBuffer, 0, 4);
				sb.write(intBuffer);

				// fragDurationMS holds the row's start timestamp scaled to the timescale, and
				// durationMS the scaled duration. With timeScale 1000, a row starting at 30000 ms
				// and lasting 2000 ms writes 30000 and 2000.
				long fragDurationMS = Math.round(timescale * fragmentEntry.startTime);
				int durationMS = (int) Math.round(timescale * fragmentEntry.duration);


				if (super.debug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", -39 - 61), fragmentEntry.id, fragmentEntry.startTime, fragDurationMS, fragmentEntry.duration, durationMS));
				}

				BufferUtils.longToByteArray(fragDurationMS, longBuffer, 0, 8);
				sb.write(longBuffer);

				BufferUtils.intToByteArray(durationMS, intBuffer, 0, 4);
				sb.write(intBuffer);
			}

			if (super.debug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.copyValueOf(246 / 56, ""), fragmentEntries.totalDuration));
			}

			// The inner table is patched before the outer box at afpos, so each size covers
			// exactly the bytes written since its own start.
			sb.writeAtomSize(atomStart);
            
			sb.writeAtomSize(afpos);

			sb.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.copyValueOf(20 + 67, ""), contextPrefix, streamName), e);
			e.printStackTrace();
			return null;
		}

		if (sb != null)
		{
			ABSTData data = new ABSTData();
			data.bytes = sb.toArray();
			data.firstTimecode = firstTimecode;
			data.lastTimecode = lastTimecode;
		}

		return sb.toArray();
	}
	
	/**
	 * The first entry is always listed because currentDuration starts at -1. Later entries are
	 * compared with the last listed duration, not with the previous entry, so gradual drift still
	 * opens new rows. With tolerance 50, durations 2000, 2040, 2080 list 2000 and 2080 and skip
	 * 2040, while totalDuration is 6120 either way.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrManifestEntry> entries, int duratonTolerance)
	{
		FragmentEntries result = new FragmentEntries();

		long currentDuration = -1;
		
		long totalDuration = 0L;
		
		for(DvrManifestEntry manifestEntry : entries)
		{
			long duration = manifestEntry.getDuration();
			totalDuration += duration;

			// entries whose duration is within the tolerance of the last listed one are not listed again
			if (currentDuration != -1 && Math.abs(duration - currentDuration) <= duratonTolerance)
				continue;

			// Each listed row keeps its manifest entry's own index and start time, so ids in the
			// table skip numbers wherever entries were collapsed.
			FragmentEntry frag = new FragmentEntry(manifestEntry.getIndex(), manifestEntry.getStartTimecode(), duration);
			result.entries.add(frag);

			currentDuration = duration;
		}
		result.totalDuration = totalDuration;

		return result;
	}
	
	/**
	 * Builds one fragment from a video chunk, an audio chunk or both, and returns null when
	 * neither entry and chunk pair is complete. Blocks go into the chunk in this order: the
	 * metadata block, the video config, the audio config, the remaining video packets, then the
	 * remaining audio packets. Video and audio are therefore grouped, not interleaved by time.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk)
	{
		boolean hasVideo = videoEntry != null && videoChunk != null;
		boolean hasAudio = audioEntry != null && audioChunk != null;

		if (!hasAudio && !hasVideo)
			return null;

		int streamMode = 1;
		long videoStartTimecode = 0L;
		long videoStopTimecode = 0L;
		int chunkIndex = 0;

		// Start, stop and index come from the video entry when there is video, otherwise from the
		// audio entry. The audio entry's times are ignored whenever video is present.
		if (hasVideo)
		{
			videoStartTimecode = videoEntry.getStartTimecode();
			videoStopTimecode = videoEntry.getStopTimecode();
			chunkIndex = videoEntry.getIndex();
		}
		else if (hasAudio)
		{
			videoStartTimecode = audioEntry.getStartTimecode();
			videoStopTimecode = audioEntry.getStopTimecode();
			chunkIndex = audioEntry.getIndex();
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		chunk.setStartTimecode(videoStartTimecode);
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);
		// Duration is stop minus start in the entry's units; for example, 10000 to 12000 gives
		// 2000.
		chunk.setDuration(videoStopTimecode - videoStartTimecode);

		// Codec info is taken from whichever chunks are non-null, even when the matching entry is
		// null.
		if(audioChunk!=null)
			chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		if(videoChunk!=null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());	
			
		// leading metadata block; its first four bytes are set to the chunk size at the end
		byte[] mdBytes = Base64.insert("", 52 - -34).getBytes();
		int metaBytesLen = 8;
		byte[] metaData = new byte[metaBytesLen];
		// Bytes 4 to 7 receive the first four bytes of mdBytes; bytes 0 to 3 stay zero until the
		// size is patched.
		System.arraycopy(mdBytes, 0, metaData, 4, 4);
		// Added straight through encryptAndAddTSHolder as type 18, so addBlockToChunk counts it as
		// neither audio nor video.
		encryptAndAddTSHolder(chunk, new SanJoseTSHolder(18, -1, metaData, 0, metaData.length, videoStartTimecode));

		// Each list's first packet is treated as its codec config. It is used only to build a
		// config holder, and the loops below start at index 1, so packet 0 is never added as it
		// stands.
		DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if(videoChunk!=null)
			videoPackets = parser.createAMFPacketsFromAVChunk(videoChunk);
		
		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if(audioChunk!=null)
			audioPackets = parser.createAMFPacketsFromAVChunk(audioChunk);

		
		if(videoPackets!=null && !videoPackets.isEmpty())
		{
			// Both config holders are stamped with the fragment's start time, so they sit ahead of
			// all media at the start.
			SanJosePacketHolder videoConfigHolder = generateVideoConfigHolder(videoStartTimecode, videoPackets.get(0));
			if(videoConfigHolder!=null)
				addPacketHolder(chunk, videoConfigHolder);
		}
		
		if(audioPackets!=null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder audioConfigHolder = generateAudioConfigHolder(videoStartTimecode, audioPackets.get(0));
			if(audioConfigHolder!=null)
				addPacketHolder(chunk, audioConfigHolder);
		}
	
		if(videoPackets!=null && !videoPackets.isEmpty())
		{
			for (int i = 1; i < videoPackets.size(); i++)
			{
				SanJosePacketHolder tsHolder = toSanJosePacketHolder(videoPackets.get(i));
				addPacketHolder(chunk, tsHolder);
			}
		}
		
		if(audioPackets!=null && !audioPackets.isEmpty())
		{
			for (int i = 1; i < audioPackets.size(); i++)
			{
				SanJosePacketHolder tsHolder = toSanJosePacketHolder(audioPackets.get(i));
				addPacketHolder(chunk, tsHolder);
			}
		}
		
		LiveStreamingSanJoseBlock block = (LiveStreamingSanJoseBlock)chunk.getBlockList().get(0);
		// getSize is read only here, after the last addBlock, so the value covers every block, the
		// metadata block included.
		BufferUtils.longToByteArray(chunk.getSize(), block.getBuffer(), block.getOffset(), 4);

		return chunk;
	}
	

	/**
	 * Rebuilds a video config tag from the codec info that toSanJosePacketHolder attached to the
	 * first video packet. Returns null unless that packet's codec is 7 and AVCC decoding
	 * succeeded. The new data is a 5-byte header (23, 0, then three zero bytes left by the array
	 * default) followed by the config bytes, so 40 config bytes give a 45-byte tag.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long videoStartTimecode, AMFPacket videoConfigPacket)
	{
		SanJosePacketHolder videoConfigHolder = null;

		SanJosePacketHolder srcVideoConfigHolder = toSanJosePacketHolder(videoConfigPacket);
		if (srcVideoConfigHolder.getCodec()==7)
		{
			MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo) srcVideoConfigHolder.getCodecInfo();
			if (mediaCodecInfoVideo != null)
			{
				byte[] mediaCodecInfoVideoCodecConfig = mediaCodecInfoVideo.getCodecConfig();
				if (mediaCodecInfoVideoCodecConfig != null)
				{
					byte[] videoConfigData = new byte[mediaCodecInfoVideoCodecConfig.length + 5];
					videoConfigData[0] = 23;
					videoConfigData[1] = 0;
					System.arraycopy(mediaCodecInfoVideoCodecConfig, 0, videoConfigData, 5, mediaCodecInfoVideoCodecConfig.length);
					AMFPacket videoConfigPacketX = new AMFPacket(9, 0, videoConfigData.length);
					videoConfigPacketX.setAbsTimecode(videoStartTimecode);
					videoConfigPacketX.addData(videoConfigData, 0, videoConfigData.length);
					// The config flag is passed as false so that addPacketHolder accepts this
					// holder instead of discarding it as codec config.
					videoConfigHolder = new SanJosePacketHolder(videoConfigPacketX, 9, 7, false, videoStartTimecode);
				}
			}
		}
		
		return videoConfigHolder;
	}
	
	/**
	 * Same approach for audio: only codec 10 with decoded config info yields a holder, made of a
	 * 2-byte header (0xAF, 0) plus the config bytes. Other audio codecs, such as 2, get no config
	 * holder, so their first packet is not sent.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long audioStartTimecode, AMFPacket audioConfigPacket)
	{
		SanJosePacketHolder audioConfigHolder = null;
		SanJosePacketHolder srcAudioConfigHolder = toSanJosePacketHolder(audioConfigPacket);
		if (srcAudioConfigHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio mediaCodecInfoAudio = (MediaCodecInfoAudio) srcAudioConfigHolder.getCodecInfo();
			if (mediaCodecInfoAudio != null)
			{
				byte[] mediaCodecInfoAudioCodecConfig = mediaCodecInfoAudio.getCodecConfig();
				if (mediaCodecInfoAudioCodecConfig != null)
				{
					byte[] audioConfigData = new byte[mediaCodecInfoAudioCodecConfig.length + 2];
					audioConfigData[0] = (byte) 0xAF;
					audioConfigData[1] = 0;
					System.arraycopy(mediaCodecInfoAudioCodecConfig, 0, audioConfigData, 2, mediaCodecInfoAudioCodecConfig.length);
					AMFPacket audioConfigPacketX = new AMFPacket(8, 0, audioConfigData.length);
					audioConfigPacketX.setAbsTimecode(audioStartTimecode);
					audioConfigPacketX.addData(audioConfigData, 0, audioConfigData.length);
					// As with video, the false flag keeps addPacketHolder from dropping this
					// holder.
					audioConfigHolder = new SanJosePacketHolder(audioConfigPacketX, 8, 10, false, audioStartTimecode);
				}
			}
		}
		
		return audioConfigHolder;
	}

	/**
	 * Classifies an AMF packet by FLV tag type (8 audio, 9 video) and codec; other types get codec
	 * 0. For codec config packets it also decodes the config and attaches codec info, which the
	 * generate config holder methods read later. When decoding yields null, the holder is returned
	 * without codec info.
	 */
	private final SanJosePacketHolder toSanJosePacketHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean isKey = FLVUtils.isVideoKeyFrame(packet);
		
		int type = packet.getType();
		int packetCodec = 0;
		if (type == 8)
		{
			packetCodec = FLVUtils.getAudioCodec(packet);
		}
		else if (type == 9)
		{
			packetCodec = FLVUtils.getVideoCodec(packet);
		}
		
		SanJosePacketHolder tsHolder = new SanJosePacketHolder(packet, type, packetCodec, isCodecConfig, timecode);
		tsHolder.setKey(isKey);
		if(isCodecConfig)
		{
			if (type == 9)
			{
				H264CodecConfigInfo h264Info = null;
				// AVCC data starts after the 5-byte video tag header, so at least 6 bytes are
				// needed. The config copy takes everything from offset 5; a 45-byte packet gives
				// 40 config bytes.
				if (packet.getSize() > 5)
					h264Info = H264Utils.decodeAVCC(packet.getData(), 5);
				if (h264Info != null)
				{
					byte config[] = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, config, 0, config.length);
					
					MediaCodecInfoVideo mediaInfoVideo = new MediaCodecInfoVideo();
					mediaInfoVideo.setCodecId(7);
					mediaInfoVideo.setVideoLevel(h264Info.levelIDC);
					mediaInfoVideo.setVideoProfile(h264Info.profileIDC);
					mediaInfoVideo.setVideoWidth(h264Info.width);
					mediaInfoVideo.setVideoHeight(h264Info.height);
					mediaInfoVideo.setDisplayWidth(h264Info.displayWidth);
					mediaInfoVideo.setDisplayHeight(h264Info.displayHeight);
					mediaInfoVideo.setFrameRate(h264Info.frameRate);
					mediaInfoVideo.setCodecConfig(config);
					tsHolder.setCodecInfo(mediaInfoVideo);
				}
			}
			else if (type == 8)
			{
				if (packetCodec == 10)
				{
					AACFrame info = null;
					// AAC config starts after the 2-byte audio header, and the packet must hold at
					// least 4 bytes before decoding at offset 2. The copied config is the packet
					// size minus 2.
					if (packet.getSize() >= 4)
						info = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					if (info != null)
					{
						byte config[] = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, config, 0, config.length);
						
						MediaCodecInfoAudio mediaInfoAudio = new MediaCodecInfoAudio();
						mediaInfoAudio.setCodecId(10);
						mediaInfoAudio.setAudioObjectType(info.getProfileObjectType());
						mediaInfoAudio.setAudioSamplesPerFrame(info.getSampleCount());
						mediaInfoAudio.setAudioChannels(info.getChannels());
						mediaInfoAudio.setAudioSampleFrequency(info.getSampleRate());
						mediaInfoAudio.setCodecConfig(config);
						tsHolder.setCodecInfo(mediaInfoAudio);
					}
				}
				else if (packetCodec == 2)
				{
					// Shorter packets return early with no codec info attached.
					if(packet.getSize()<5)
						return tsHolder;
					byte [] rawHeader = new byte[4];

					// the packet holds a one byte codec header followed by the four byte mp3 header of the first frame
					System.arraycopy(packet.getData(), 1, rawHeader, 0, rawHeader.length);
					MP3HeaderData headerData = new MP3HeaderData();
					int header = MP3BufferedDecoder.syncHeader((byte) 0x00, rawHeader, headerData);
					if(header!=0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, headerData);
						// Mode 3, single channel in the MPEG audio header, gives 1 channel; modes
						// 0 to 2 give 2, and any other value keeps the default of 2.
						int numOfAudioChannels = 2;
						switch (headerData.h_mode)
						{
							case 0:
								numOfAudioChannels = 2;
								break;
							case 1:
								numOfAudioChannels = 2;
								break;
							case 2:
								numOfAudioChannels = 2;
								break;
							case 3:
								numOfAudioChannels = 1;
								break;
						}
						
						MediaCodecInfoAudio info = new MediaCodecInfoAudio();
						info.setCodecId(2);
						info.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
						info.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
						info.setAudioChannels(numOfAudioChannels);
						info.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

					}
				}				
			}
		}
		return tsHolder;
	}

	/**
	 * Gathers the inputs for the manifest builder: the entries for the request, and the codec and
	 * metadata entries in effect at the first entry's start time. Returns null for a null store,
	 * for no entries or when any exception occurs.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null)
			return null;

		try
		{
			List<DvrManifestEntry> entries = getLiveEntries(store, request);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", 46 - -49), contextPrefix, store.getContextStr()));
				return null;
			}

			long firstTimecode = entries.get(0).getStartTimecode();

			IDvrManifest manifest = store.getManifest();

			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry codecEntryI = manifest.getCodecEntryForTime(firstTimecode);
			// codecEntry stays null when the manifest has nothing at that time; the builder then
			// takes the picture size only from metadata.
			if (codecEntryI != null && codecEntryI instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry) codecEntryI;

			DvrManifestOnMetadataEntry onMetaDataEntry = null;
			DvrManifestOnMetadataEntry onMetaDataEntryI = manifest.getMetadataEntryForTime(firstTimecode);
			if (onMetaDataEntryI != null && onMetaDataEntryI instanceof DvrManifestOnMetadataEntry)
				onMetaDataEntry = (DvrManifestOnMetadataEntry) onMetaDataEntryI;

			String playlist = getPlaylistF4M(appContext, store, store.getStreamName(), entries, codecEntry, onMetaDataEntry, request);

			if (super.debug)
				System.out.println(Base64.insert("", 47 + 6) + playlist);

			return playlist;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.insert("", 84 + 109), contextPrefix, store.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the record's bytes into a new array for the packet, so the packet buffer and the
	 * stored record are separate arrays. A null or empty payload yields a packet with no data
	 * buffer set. A null record would fail on getData, so buildMetaBlockHolder checks for it
	 * before calling.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metaDataRecord)
	{
		AMFPacket onMetaDataPacket = new AMFPacket();

		byte[] metaData = metaDataRecord.getData();

		if (metaData != null)
		{
			int size = metaData.length;
			if (size > 0)
			{
				byte[] clone = new byte[size];
				System.arraycopy(metaData, 0, clone, 0, size);
				onMetaDataPacket.setDataBuffer(clone);
			}
		}
		return onMetaDataPacket;
	}

	/**
	 * A serialized data tag, plus the window inside it (boffset, bsize) that holds the metadata
	 * payload; hasMetaBlock checks that this window is non-empty.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	/**
	 * Serializes the metadata record as a type 18 block at the given timecode. The payload window
	 * is everything after the first 11 bytes except the last 4, so a 115-byte block gives boffset
	 * 11 and bsize 100. Returns null when there is no record.
	 */
	private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry metaDataRecord, long timecode)
	{
		MetaBlockHolder mbh = new MetaBlockHolder();

		if (metaDataRecord == null)
			return null;

		AMFPacket metaDataPacket = createAMFPacketFromMetadataRecord(metaDataRecord);
		if (metaDataPacket == null)
			return null;

		mbh.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(metaDataPacket, 18, -1, false, timecode));

		mbh.boffset = 11;
		mbh.bsize = mbh.block.length - (11 + 4);

		int leadingZeros = 0;
		if (mbh.block[mbh.boffset + leadingZeros] == 0)
		{
			leadingZeros++;
		}

		return mbh;
	}

	/**
	 * Parses the payload window as an AMF list and reads two size values from its second element,
	 * which must be an object (type 3) or a mixed array (type 8). A parse failure, fewer than two
	 * elements or any other type leaves both at 0, and callers treat non-positive values as
	 * unknown.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaDataRecord)
	{
		DimensionHolder dims = new DimensionHolder(0, 0);
		if (metaDataRecord != null && metaDataRecord.block != null)
		{
			AMFDataList list = null;
			try
			{
				list = new AMFDataList(metaDataRecord.block, metaDataRecord.boffset, metaDataRecord.bsize);
			}
			catch (Exception e)
			{
			}
			if (list != null && list.size() >= 2)
			{
				int type = list.getType(1);

				if (type == 3)
				{
					AMFDataObj data = (AMFDataObj) list.get(1);
					dims.width = data.getInt(FileChunk.copyValueOf(374 / 86, ""));
					dims.height = data.getInt(Base64.insert("", 1206 / 200));
				}
				else if (type == 8)
				{
					AMFDataMixedArray data = (AMFDataMixedArray) list.get(1);
					dims.width = data.getInt(Base64.insert("", 403 / 106));
					dims.height = data.getInt(Base64.insert("", 59 * 37));
				}
			}
		}
		return dims;
	}

	/**
	 * Builds the single-stream manifest text in this order: header lines, an optional size, MIME
	 * type, stream type, delivery type, then the DVR window line (live) or the duration line, one
	 * media line, optional base64 metadata and the bootstrap line. Returns null for an empty list
	 * or when any exception occurs; the exception is logged with the stream name.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, String baseStreamName, final List<DvrManifestEntry> entries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metaDataRecord, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(entries))
		{
			return null;
		}
		
		SanJoseDvrPlaylistValues values = getDvrPlaylistValues(appContext);

		try
		{
			long metaDataTimecode = 0;
			
			// Live requires both a recording store and a live request. Otherwise the recorded
			// stream type is used and a duration line is written instead of the window line.
			boolean isLive = store.isRecording() && request.isLiveRequest();

			// The metadata tag is serialized with the request's playlist start as its timecode, or
			// 0 when there is no request.
			if (request != null)
				metaDataTimecode = request.getPlaylistStart();

			String playlistValue = isLive ? values.streamTypeLive : values.streamTypeRecorded;

			long startSec = 0L;
			long stopSec = 0L;

			int durationSec = 0;

			int entryCount = entries.size();
			// Start and stop are truncated to whole seconds and computed only for two or more
			// entries; a single entry leaves the duration at 0. Example: a first start of 10500 ms
			// and a last stop of 70999 ms give 10, 70 and a duration of 60.
			if (entryCount > 1)
			{
				DvrManifestEntry firstEntry = entries.get(0);
				startSec = firstEntry.getStartTimecode() / 1000L;
				DvrManifestEntry lastEntry = entries.get(entryCount - 1);
				stopSec = lastEntry.getStopTimecode() / 1000L;
				durationSec = (int) (stopSec - startSec);

				if (super.debug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.copyValueOf(88 + 75, ""), firstEntry));
					WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", 53 - 14), lastEntry));
					WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", 11 + 93), startSec, stopSec, durationSec));
				}
			}

			StringBuffer manifest = new StringBuffer();

			DimensionHolder dims = new DimensionHolder(0, 0);
			String bootstrapBase64 = Base64.insert("", 5 * 57);
			// The size comes first from the codec entry's video info. The metadata is parsed only
			// when that leaves a width or height of zero or less.
			if (codecEntry != null)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = codecEntry.getVideoCodec();
				if (mediaCodecInfoVideo != null)
				{
					if (mediaCodecInfoVideo.isVideo())
					{
						dims.width = mediaCodecInfoVideo.getVideoWidth();
						dims.height = mediaCodecInfoVideo.getVideoHeight();
					}
				}
			}
			MetaBlockHolder mbh = buildMetaBlockHolder(metaDataRecord, metaDataTimecode);
			if (dims.height <= 0 || dims.width <= 0)
			{
				if (hasMetaBlock(mbh))
				{
					dims = readDimensions(mbh);
				}
			}
			String metadata = null;
			// Only the metadata window is base64 encoded into the manifest, not the whole tag.
			if (hasMetaBlock(mbh))
				metadata = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);

			manifest.append(FileChunk.copyValueOf(55 * 13, ""));
			manifest.append(Base64.insert("", 13 * 39) + values.manifestId + Base64.insert("", 857 / 225) + "\n");
			if (baseStreamName != null)
				manifest.append(FileChunk.copyValueOf(104 + 89, "") + identity(baseStreamName) + Base64.insert("", 288 / 44) + "\n");

			if (dims.width > 0 && dims.height > 0)
			{
				manifest.append(FileChunk.copyValueOf(23 * 61, "") + dims.width + Base64.insert("", 63 - 47) + "\n");
				manifest.append(Base64.insert("", 251 / 79) + dims.height + Base64.insert("", 53 + 53) + "\n");
			}

			manifest.append(Base64.insert("", 21 - -56) + values.mimeType + FileChunk.copyValueOf(27 * 33, "") + "\n");
			manifest.append(Base64.insert("", -28 - -43) + playlistValue + Base64.insert("", -10 - -21) + "\n");
			manifest.append(Base64.insert("", 5 * 21) + values.deliveryType + FileChunk.copyValueOf(-22 - -2, "") + "\n");

			String endTimeStr = Base64.insert("", 1 - -22);
			// The window line uses the DVR storage window in seconds unless manifestId equals a
			// fixed value. A window of zero or less is written as -1.
			if (FileChunk.copyValueOf(388 / 59, "").equals(values.manifestId) == false)
			{
				int dvrWindow = store.getDvrManager().getDvrStorageWindowSeconds();
				if (dvrWindow <= 0)
				{
					dvrWindow = -1;
				}
				endTimeStr = String.format(Base64.insert("", 183 / 55), dvrWindow);
			}

			if (isLive)
				manifest.append("\t" + endTimeStr + "\n");
			else
				manifest.append(FileChunk.copyValueOf(100 + 47, "") + durationSec + FileChunk.copyValueOf(-19 - 37, "") + "\n");

			// bitrate is fixed at 125000 and fed into the token replacement for the media line.
			int bitrate = 125000;
			String mediaId = "";
			String dims2 = "";

			if (dims.width > 0 && dims.height > 0)
			{
				dims2 = FileChunk.copyValueOf(282 / 80, "") + dims.width + Base64.insert("", 963 / 222) + dims.height + FileChunk.copyValueOf(93 + 42, "");
			}

			manifest.append(Base64.insert("", -2 - -42) + dims2 + mediaId + Base64.insert("", 17 * 63) + replaceTimeTokens(Base64.insert("", 1358 / 207), bitrate) + FileChunk.copyValueOf(99 / 31, "") + "\n");

			if (metadata != null)
				manifest.append(FileChunk.copyValueOf(97 + 112, "") + metadata + FileChunk.copyValueOf(16 - 29, "") + "\n");

			manifest.append(FileChunk.copyValueOf(1143 / 200, ""));

			manifest.append(Base64.insert("", 792 / 153) + bootstrapBase64 + Base64.insert("", 889 / 253) + replaceDurationTokens(FileChunk.copyValueOf(-57 - -17, ""), startSec, bitrate) + FileChunk.copyValueOf(685 / 187, "") + "\n");
			manifest.append(Base64.insert("", 109 + 92));

			if (super.debug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", 53 * 9), manifest.toString()));

			return manifest.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.insert("", 27 * 33), contextPrefix, baseStreamName), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a fresh SanJoseDvrPlaylistValues from the DVR properties on every call, so each
	 * playlist reflects the properties at the time it is built.
	 */
	private final SanJoseDvrPlaylistValues getDvrPlaylistValues(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties sourceProps = getDvrProperties(appContext);
		return new SanJoseDvrPlaylistValues(sourceProps);
	}

	/**
	 * Substitutes the bitrate for one token and removes another; the rest of the line is returned
	 * unchanged.
	 */
	private final String replaceDurationTokens(String line, long sec, long bitrate)
	{
		return line.replace(FileChunk.copyValueOf(49 - -10, ""), "" + bitrate).replace(Base64.insert("", -30 - 26), "");
	}

	/**
	 * Substitutes the given number for one token and deletes another. Both callers pass a bitrate
	 * here.
	 */
	private final String replaceTimeTokens(String line, long timecode)
	{
		return line.replace(Base64.insert("", -27 - 35), "" + timecode).replace(Base64.insert("", 953 / 166), "");
	}

	/**
	 * Returns the name unchanged; both manifest builders pass stream names through it when writing
	 * them.
	 */
	private final String identity(String name)
	{
		return name;
	}

	/**
	 * Builds one manifest for every stream in the index, pairing streamNames with getBitrates by
	 * position. Each stream adds a bootstrap line, a media line and optional metadata to
	 * bitrateManifest. The header is written after the loop from values gathered across all
	 * streams: the largest width and height, the shortest duration and the shortest positive DVR
	 * window. If any stream lacks a store or entries, the whole method returns null.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String baseStreamName, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String defaultStreamVersionName, IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest request)
	{
		long metaDataTimecode = 0;
		// Defaults to live when there is no request. Any store that is not recording then turns
		// live off for all streams.
		boolean isLive = true;

		if (request != null)
		{
			metaDataTimecode = request.getPlaylistStart();
			isLive = request.isLiveRequest();
		}

		SanJoseDvrPlaylistValues values = getDvrPlaylistValues(appContext);

		StringBuffer manifest = new StringBuffer();

		if (super.debug)
		{
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.copyValueOf(1042 / 221, ""), contextPrefix, request, appInstance.getName(), dvrSessionInfo, defaultStreamVersionName));
		}

		long durationSec = -1L;
		try
		{
			DimensionHolder dimsAll = new DimensionHolder(0, 0);

			List<Long> bitrates = index.getBitrates();
			List<String> streamNames = index.getStreamNames();

			int streamWindowDuration = 0;

			StringBuffer bitrateManifest = new StringBuffer();

			for (int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder dims = new DimensionHolder(0, 0);

				String streamName = streamNames.get(i);
				// Each stream name is mapped to its version name for this DVR session before the
				// store is fetched.
				String streamVersionName = dvrSessionInfo.getStreamVersionName(streamName, true);
				IDvrStreamStore store = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), streamVersionName);
				if (store == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.copyValueOf(37 - -29, ""), contextPrefix, streamName));
					return null;
				}

				if (!store.isRecording())
					isLive = false;

				List<DvrManifestEntry> streamEntries = getLiveEntries(store, request);
				if (streamEntries == null || streamEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", 103 - 87), contextPrefix, store.getContextStr()));
					return null;
				}

				IDvrManifest dvrManifest = store.getManifest();

				DvrManifestCodecEntry codecEntry = null;
				// Unlike the single-stream path, the codec and metadata entries are looked up at
				// the request's playlist start, not at the first entry's start.
				DvrManifestCodecEntry codecEntryI = dvrManifest.getCodecEntryForTime(metaDataTimecode);
				if (codecEntryI != null && codecEntryI instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry) codecEntryI;

				DvrManifestOnMetadataEntry metaData = null;
				DvrManifestOnMetadataEntry metaDataI = dvrManifest.getMetadataEntryForTime(metaDataTimecode);
				if (metaDataI != null && metaDataI instanceof DvrManifestOnMetadataEntry)
					metaData = (DvrManifestOnMetadataEntry) metaDataI;

				String bootstrapBase64 = FileChunk.copyValueOf(59 * 39, "");

				if (store.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo mediaCodecInfoVideo = codecEntry.getVideoCodec();
					if (mediaCodecInfoVideo != null && mediaCodecInfoVideo.isVideo())
					{
						dims.width = mediaCodecInfoVideo.getVideoWidth();
						dims.height = mediaCodecInfoVideo.getVideoHeight();
					}
				}

				MetaBlockHolder mbh = buildMetaBlockHolder(metaData, metaDataTimecode);
				// Metadata size is used only for stores with video, and only when it is wider than
				// what the codec entry gave; width and height are then both taken from the
				// metadata.
				if (store.hasVideo() && ((dims.width <= 0 || dims.height <= 0) && hasMetaBlock(mbh)))
				{
					DimensionHolder dimsMeta = readDimensions(mbh);
					if (dimsMeta.width > dims.width)
					{
						dims.width = dimsMeta.width;
						dims.height = dimsMeta.height;
					}
				}

				String metadata = null;
				if (hasMetaBlock(mbh))
					metadata = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);

				long startSec = 0L;
				long stopSec = 0L;
				int streamDurationSec = 0;

				int entryCount = streamEntries.size();
				if (entryCount > 1)
				{
					DvrManifestEntry firstEntry = streamEntries.get(0);
					startSec = firstEntry.getStartTimecode() / 1000L;

					DvrManifestEntry lastEntry = streamEntries.get(entryCount - 1);
					stopSec = lastEntry.getStopTimecode() / 1000L;
					streamDurationSec = (int) (stopSec - startSec);
				}

				// durationSec ends as the shortest stream duration: -1 marks it unset, the first
				// stream sets it, and later streams can only lower it while it is positive.
				// Streams of 60, 58 and 61 seconds give 58, and a first stream of 0 keeps it at 0.
				if (durationSec == -1L)
					durationSec = streamDurationSec;
				if (durationSec > 0)
					durationSec = Math.min(durationSec, streamDurationSec);

				long bitrate2 = bitrates.get(i);

				// The advertised bitrate is the raw index value divided by 1024, with a minimum of
				// 1: 500000 gives 488 and 800 gives 1. The raw value is kept as the media id.
				long bitrate = bitrate2 / 1024;
				if (bitrate <= 0)
					bitrate = 1;

				String id = bitrate2 + "";
				String bitrateStr = bitrate + "";
				String dimsStr = "";

				if (dims.width > 0 && dims.height > 0)
				{
					dimsStr = Base64.insert("", 78 + 56) + dims.width + Base64.insert("", 55 - 18) + dims.height + Base64.insert("", 3 * 25);

					// dimsAll tracks the width and height maxima separately, so the two can come
					// from different streams.
					if (dims.width > dimsAll.width)
						dimsAll.width = dims.width;
					if (dims.height > dimsAll.height)
						dimsAll.height = dims.height;
				}

				// Only positive windows count and the smallest wins. If none is positive the value
				// stays 0 and is written later as -1.
				int tempWindow = store.getDvrManager().getDvrStorageWindowSeconds();
				if (tempWindow > 0)
				{
					if (streamWindowDuration == 0)
						streamWindowDuration = tempWindow;
					else
						streamWindowDuration = Math.min(streamWindowDuration, tempWindow);
				}

				// Each stream's bootstrap line and media line share this name, which is built from
				// the stream's raw bitrate value.
				String mediaName = FileChunk.copyValueOf(40 + 31, "") + id;

				bitrateManifest.append(Base64.insert("", 190 / 31) + mediaName + Base64.insert("", 79 + 6) + bootstrapBase64 + Base64.insert("", -10 - -42) + replaceDurationTokens(Base64.insert("", 24 - 17), startSec, bitrate2) + FileChunk.copyValueOf(34 + 30, "") + "\n");

				bitrateManifest.append(String.format(Base64.insert("", 120 - 80), mediaName, dimsStr, bitrateStr, replaceTimeTokens(Base64.insert("", 13 + 31), bitrate2)) + "\n");

				if (metadata != null)
					bitrateManifest.append(Base64.insert("", 55 + 124) + metadata + Base64.insert("", 55 * 51) + "\n");

				bitrateManifest.append(Base64.insert("", -13 - -31));
			}

			// The header is written only now because its size, live state, duration and window
			// depend on every stream seen in the loop.
			manifest.append(FileChunk.copyValueOf(19 * 49, ""));
			manifest.append(Base64.insert("", 815 / 178) + values.manifestId + FileChunk.copyValueOf(-53 - 2, "") + "\n");
			if (defaultStreamVersionName != null)
				manifest.append(Base64.insert("", 612 / 110) + identity(defaultStreamVersionName) + Base64.insert("", 55 * 41) + "\n");

			if (dimsAll.width > 0 && dimsAll.height > 0)
			{
				manifest.append(FileChunk.copyValueOf(4 - -47, "") + dimsAll.width + Base64.insert("", 25 - -26) + "\n");
				manifest.append(Base64.insert("", 15 * 53) + dimsAll.height + Base64.insert("", 843 / 173) + "\n");
			}

			manifest.append(FileChunk.copyValueOf(-25 - -45, "") + values.mimeType + Base64.insert("", 45 * 19) + "\n");
			String playlistValue = isLive ? values.streamTypeLive : values.streamTypeRecorded;
			manifest.append(FileChunk.copyValueOf(27 + 51, "") + playlistValue + Base64.insert("", 833 / 180) + "\n");
			manifest.append(FileChunk.copyValueOf(-62 - 9, "") + values.deliveryType + FileChunk.copyValueOf(100 / 33, "") + "\n");

			String endTimeStr = Base64.insert("", 323 / 62);
			// Same window rule as the single-stream manifest, applied to the smallest window
			// across streams.
			if (Base64.insert("", 514 / 117).equals(values.manifestId) == false)
			{
				if (streamWindowDuration <= 0)
				{
					streamWindowDuration = -1;
				}
				endTimeStr = String.format(FileChunk.copyValueOf(35 - 19, ""), streamWindowDuration);
			}

			if (isLive)
				manifest.append("\t" + endTimeStr + "\n");
			else
				manifest.append(FileChunk.copyValueOf(127 + 3, "") + durationSec + FileChunk.copyValueOf(-42 - 57, "") + "\n");

			// Per-stream sections follow the header in index order.
			manifest.append(bitrateManifest);

			manifest.append(Base64.insert("", 230 / 63));

			if (super.debug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", 767 / 161), manifest.toString()));

			return manifest.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.insert("", 10 - 14), contextPrefix, baseStreamName), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True only for a holder with a block and a positive payload size. A block of 15 bytes or
	 * fewer leaves bsize at 0 or below and fails this check.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder mbh)
	{
		return mbh != null && mbh.block != null && mbh.bsize > 0;
	}

}
