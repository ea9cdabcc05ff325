/*
 * Turns stored DVR manifest entries into playlist text and converts matching DVR audio and video
 * chunks into LiveStreamPacketizerCupertinoChunk objects holding MPEG-TS or audio-only blocks,
 * encrypted when a key is supplied. getAbsolutePlaylist writes header lines and hands the
 * per-segment lines to buildSegmentEntries. convertDvrChunks parses both chunks into AMF packets,
 * sorts them by time and sends them through processPacketHolder to the packetizer. Each block then
 * passes through queueHolder and writeHolder into the chunk. The packetizer, encryptor and
 * pendingHolder fields carry state through a conversion, so concurrent calls on one instance would
 * share and overwrite it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Adds the playlist and chunk conversion on top of DvrPlayerAdapterBase, which supplies
 * getLiveEntries, getChunkEncryptionDelegate and the debug flag.
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	private static final Object logPrefix = FileChunk.copyValueOf(1619 / 246, "");    

    
    /**
     * Created once per adapter, so video codec configuration ingested during one conversion is
     * still held by the packetizer during later conversions.
     */
    private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * Reset at the start of each convertDvrChunks call; a null value means queueHolder writes
	 * blocks unencrypted.
	 */
	private CupertinoEncryptor encryptor;
	/**
	 * Holds back one block so that the encryptor can be told whether a block is the final one; it
	 * is empty again only after the flush at the end of convertDvrChunks.
	 */
	private CupertinoTSHolder pendingHolder = null;
	
	public DvrPlayerAdapterCupertino()
	{		
		super();
	}

	/**
	 * Returns null for a missing store, for an empty entry list or when any exception is thrown;
	 * exceptions are logged rather than passed on.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(55 + 72, ""), logPrefix, dvrStreamStore == null ? null : dvrStreamStore.getContextStr(), playlistRequest));

    	if (dvrStreamStore == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 294 / 59), logPrefix, dvrStreamStore));
    		return null;
    	}
		
		try
		{
			// Entries come from the base class for this request; a null or empty list falls
			// through to the null return.
			List<DvrManifestEntry> entries = getLiveEntries(dvrStreamStore, playlistRequest);
			if(entries != null && !entries.isEmpty())
				return getAbsolutePlaylist(appContext, dvrStreamStore, entries, playlistRequest);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(-30 - 48, ""), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Builds the whole playlist as bytes in the platform default charset, or returns null after
	 * logging when entries are empty or building fails.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest)
	{
		try
		{
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1192 / 206), logPrefix));
				return null;
			}
		
			// A request counts as live only if the store is still recording; with no store the
			// request flag alone decides.
			boolean isLive = playlistRequest.isLiveRequest();			
			if (dvrStreamStore != null)
			{
				isLive = isLive && dvrStreamStore.isRecording();
			}
			
			// The first entry's index becomes the sequence number written in the header, or 0 if
			// that entry is null.
			int startId = 0;
			DvrManifestEntry entry = entries.get(0);
			if (entry != null)
				startId = entry.getIndex();
			
			int targetDuration = computeTargetDuration(entries);
			
			StringBuffer m3u8 = new StringBuffer();
			m3u8.append(FileChunk.copyValueOf(44 + 106, ""));
			m3u8.append(Base64.insert("", -44 - -53));
			m3u8.append(Base64.insert("", 17 * 37) + targetDuration + "\n");
			m3u8.append(FileChunk.copyValueOf(17 * 3, "") + startId + "\n");
			// The extra fixed line is written only for non-live playlists, so a live playlist
			// stays open-ended.
			if (!isLive)
				m3u8.append(FileChunk.copyValueOf(27 + 39, ""));

			m3u8.append(buildSegmentEntries(appContext, dvrStreamStore, entries));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 839 / 138) + m3u8);
			
			return m3u8.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 59 * 53), logPrefix), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the longest entry duration, read in milliseconds, converted to whole seconds and
	 * always rounded up with a half-second bias; an empty list gives 2.
	 */
	private final int computeTargetDuration(List<DvrManifestEntry> entries)
	{
		if(!entries.isEmpty())
		{
			long targetDuration = 0;
			for (DvrManifestEntry dvrManifestEntry : entries)
			{
				long duration = dvrManifestEntry.getDuration();
				if(duration > targetDuration)
					targetDuration = duration;
			}
			
			// Example: a longest entry of 4200 ms gives 4.2 + 0.5 = 4.7, rounded to 5; exactly
			// 4000 ms gives 4.5, which Math.round also turns into 5.
			return (int) Math.round((double)targetDuration / 1000.0 + 0.5);			
		}
		return 2;
	}

	// Packet types: 8 audio, 9 video, 18 data. Stream modes: 1 MPEG-TS, 2 MP3 audio only, 3 AAC audio only.
	private final void processPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder packetsHolder, int streamMode)
	{
		// Converts one holder into bytes and queues the result, with audio turned into MP3, AAC or
		// TS bytes depending on streamMode; video codec config packets only update the packetizer
		// and produce no block, and data packets are ignored.
		CupertinoTSHolder tsHolder = null;
		if (packetsHolder.getType() == 8)
		{
			byte[] ba = null;
			if (streamMode == 2)
			{
				ba = packetizer.audioPacketsToMP3(packetsHolder.getHolders());
			}
			else if (streamMode == 3)
			{
				ba = packetizer.audioPacketsToAAC(packetsHolder.getHolders());
			}
			else
			{
				ba = packetizer.audioPacketsToTS(packetsHolder.getHolders());				
			}
			
			// The packetizer may return null, in which case nothing is queued for this holder.
			if (ba != null)
			{
				// The original payload length is copied over so the chunk's data size counts
				// source bytes rather than packetized bytes.
				tsHolder = new CupertinoTSHolder(8, packetsHolder.getCodec(), ba, 0, ba.length, packetsHolder.getTimecode(), packetsHolder.getTimecode90());
				tsHolder.setDataLen(packetsHolder.getDataLen());
				queueHolder(chunk, tsHolder, false);
			}
		}
		else if (packetsHolder.getType() == 9)
		{
			if(packetsHolder.isCodecConfig())
			{
				packetizer.videoCodecConfigIngest(packetsHolder.getPacket());
			}
			else
			{
				byte[] ba = packetizer.videoPacketToTS(packetsHolder);
				if (ba != null)
				{
					tsHolder = new CupertinoTSHolder(9, packetsHolder.getCodec(), ba, 0, ba.length, packetsHolder.getTimecode(), packetsHolder.getTimecode90());
					tsHolder.setDataLen(packetsHolder.getDataLen());
					tsHolder.setKey(packetsHolder.isKey());
					queueHolder(chunk, tsHolder, false);
				}
			}
		}
		else if (packetsHolder.getType() == 18)
		{
		}
	}
	
	/**
	 * Writes two lines for each entry, its duration and its formatted index, in list order,
	 * inserting a key line before any entry whose key URL differs from the previous one.
	 */
	private final String buildSegmentEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> entries)
	{
		StringBuffer response = new StringBuffer();
		
		String prevKeyUrl = "";
		
		int ordinal = 0;
		int size = entries.size();
		int index = 0;

		// With no delegate, or for entries that are not DvrManifestChunkEntry, no key line is
		// written.
		DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(dvrStreamStore);
		
		if (size > 0)
		{
			for(index = ordinal; index < size; index++)
			{
				DvrManifestEntry entry = entries.get(index);
				long startTimecode = entry.getStartTimecode();
				long stopTimecode = entry.getStopTimecode();
				// Duration is taken from the entry's stop and start timecodes, not from
				// getDuration as computeTargetDuration does.
				long duration = stopTimecode - startTimecode;
				
				String keyUrl = null;
				// Check for encryption info
				if (delegate != null && entry instanceof DvrManifestChunkEntry)
				{
					IDvrEncryptionInfo keyInfo = delegate.getEncryptionInfo(1, entry.getIndex(), entry, appContext, dvrStreamStore);
					// Key info of any other type is logged and ignored, so that entry is treated
					// as unencrypted.
					if (keyInfo != null && !(keyInfo instanceof CupertinoEncInfo))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 295 / 48), logPrefix, keyInfo));
						keyInfo=null;
					}
					
					if(keyInfo != null)
						keyUrl = ((CupertinoEncInfo)keyInfo).getEncUrl();
				}
				
				// The comparison ignores case, and prevKeyUrl is never cleared, so an unencrypted
				// entry between two entries with the same key does not cause the key line to be
				// repeated.
				if (keyUrl != null && keyUrl.length() > 0 && !prevKeyUrl.equalsIgnoreCase(keyUrl))
				{
					// A new key URL starts here
					String ext_x_key = FileChunk.copyValueOf(68 + 84, "").replace("", Base64.insert("", -12 - 28));
					String query = "";
					if(keyUrl.indexOf("") >= 0)
					{
						query = "";
					}
					ext_x_key = ext_x_key.replace(FileChunk.copyValueOf(-47 - -40, ""), keyUrl + query + FileChunk.copyValueOf(94 - 46, ""));
					response.append(ext_x_key + "\n");
					prevKeyUrl = keyUrl;
				}
				
				response.append(FileChunk.copyValueOf(62 - -4, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) + "" + "\n");
				response.append(String.format(Base64.insert("", 32 + 101), entry.getIndex(), FileChunk.copyValueOf(29 * 19, ""))).append("\n");
			}
		}
			
		return response.toString();
	}
	
	
	/**
	 * Returns a filled LiveStreamPacketizerCupertinoChunk, or null if both inputs are missing or
	 * any step throws; an input counts as present only when both its manifest entry and its chunk
	 * are non-null.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrManifestEntry mfVideo, DvrChunk chunkVideo, DvrManifestEntry mfAudio, DvrChunk chunkAudio)
	{
		try
		{
			boolean hasVideo = mfVideo != null && chunkVideo != null;
			boolean hasAudio = mfAudio != null && chunkAudio != null;

			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(60 - 36, ""), logPrefix));
				return null;
			}
			
			// Audio packets are grouped this many at a time before packetizing; the store's
			// properties can override the default of 3.
			int audioBufferCount = 3;
			if (dvrStreamStore != null)
			{
				audioBufferCount = dvrStreamStore.getProperties().getPropertyInt(FileChunk.copyValueOf(-42 - 3, ""), audioBufferCount);
			}
			
			long startTimecode = 0;
			long stopTimecode = 0;
			int index = 0;
			
			// Timing and index follow the video entry whenever video is present, and fall back to
			// the audio entry otherwise.
			if(hasVideo)
			{
				startTimecode = mfVideo.getStartTimecode();
				stopTimecode = mfVideo.getStopTimecode();
				index = mfVideo.getIndex();
			}
			else
			{
				startTimecode = mfAudio.getStartTimecode();
				stopTimecode = mfAudio.getStopTimecode();
				index = mfAudio.getIndex();				
			}

			MediaCodecInfoAudio audioInfo = null;
			MediaCodecInfoVideo videoInfo = null;
		    int audioCodecId = -1;
		    int videoCodecId = -1;
		    int audioSamplesPerFrame = -1;
		    int audioSampleRate = -1;
			
			if (hasAudio)
			{
				// AAC unless the chunk says otherwise
				audioCodecId = 10;
				audioInfo = chunkAudio.getMediaInfoAudio();
				if(audioInfo != null)
				{
					audioCodecId = audioInfo.getCodecId();
					audioSampleRate = audioInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = audioInfo.getAudioSamplesPerFrame();
				}
			}
			if (hasVideo)
			{
				// H.264 unless the chunk says otherwise
				videoCodecId = 7;
				videoInfo = chunkVideo.getMediaInfoVideo();
				if(videoInfo != null)
				{
					videoCodecId = videoInfo.getCodecId();
				}	
			}

			// Any video makes the chunk MPEG-TS; audio-only chunks become MP3 mode for codec 2 and
			// AAC mode for every other codec.
			int streamMode = 1;
			if(hasVideo)
				streamMode = 1;
			else if(audioCodecId == 2)
			{
				streamMode = 2;
			}
			else
			{
				streamMode = 3;
			}
			
			// Timecodes are in milliseconds, so multiplying by 90 gives 90 kHz clock ticks.
			long startTimecode90 = startTimecode * 90;					

			// Cleared before the key lookup so that no encryptor left from an earlier conversion
			// is applied to this chunk.
			encryptor = null;
			String encKeyURL = null;
			byte[] repeaterBytes = null;
			
			DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(dvrStreamStore);
			if(delegate != null)
			{
				IDvrEncryptionInfo keyInfo = null;
				if (hasVideo && mfVideo instanceof DvrManifestChunkEntry)
					keyInfo = delegate.getEncryptionInfo(1, index, mfVideo, appContext, dvrStreamStore);
				else if (hasAudio && mfAudio instanceof DvrManifestChunkEntry)
					keyInfo = delegate.getEncryptionInfo(1, index, mfAudio, appContext, dvrStreamStore);

				
				if(keyInfo != null && !(keyInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 112 + 2), logPrefix, keyInfo));
					keyInfo=null;
				}
				
				// The encryptor is seeded with the chunk index, and the same key URL and repeater
				// bytes are stored on the chunk.
				if (keyInfo != null && keyInfo instanceof CupertinoEncInfo)
				{
					encryptor = new CupertinoEncryptor();
					encryptor.init((CupertinoEncInfo) keyInfo, index);
					encKeyURL = ((CupertinoEncInfo)keyInfo).getEncUrl();
					repeaterBytes = ((CupertinoEncInfo) keyInfo).getEncRepeaterBytes();
				}
			}
			
			// Each output chunk is new and marked not cacheable.
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(index);
			chunk.setStartTimecode(startTimecode);
			chunk.setCacheable(false);
			
			chunk.setEncUrl(encKeyURL);
			chunk.setEncRepeaterBytes(repeaterBytes);

			chunk.setStreamMode(streamMode);			
			
			chunk.setDuration(stopTimecode - startTimecode);
			
			if(hasAudio)
				chunk.setCodecInfoAudio(audioInfo);
			if(hasVideo)
				chunk.setCodecInfoVideo(videoInfo);
			
			// The header block is queued first, so it is the first block written and the first one
			// encrypted.
			byte[] headerBytes = getChunkHeader(streamMode, videoCodecId, audioCodecId, startTimecode);
			if (headerBytes != null)
			{
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, startTimecode, startTimecode * 90);
				queueHolder(chunk, tsHolder, false);
			}
			
			DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
			List<AMFPacket> videoPackets = null;
			if (hasVideo)
				videoPackets = parser.createAMFPacketsFromAVChunk(chunkVideo);
			List<AMFPacket> audioPackets = null;
			long audioShift90 = 0;
			if (hasAudio)
			{
				audioPackets = parser.createAMFPacketsFromAVChunk(chunkAudio);
				UUIDDvrHeaderData headerData = parser.extractHeaderInfo(chunkAudio);
				if (headerData != null)
				{
					// The shift is the gap between the stored 90 kHz start and the millisecond
					// start times 90; anything over 180 ticks (2 ms) is discarded as
					// untrustworthy.
					audioShift90 = headerData.packetStart90 - (headerData.packetStart * 90);
					if (Math.abs(audioShift90) > 180)
						audioShift90 = 0;
				}
			}
			
			if (hasAudio && audioPackets != null)
			{
				// When the chunk's codec info lacks a sample rate or frame size, the first audio
				// packet is parsed as a codec config to fill them in.
				if (audioSampleRate == -1 || audioSamplesPerFrame == -1)
				{
					MediaCodecInfoAudio lav = extractAudioInfoFromPacket(audioCodecId, audioPackets.get(0));
					if (lav != null)
					{
						audioSampleRate = lav.getAudioSampleFrequency();
						audioSamplesPerFrame = lav.getAudioSamplesPerFrame();
					}
				}
			}
			
			List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
			
			if(audioPackets != null && !audioPackets.isEmpty())
			{
				if (audioCodecId == 2)
				{
					AMFPacket dataPacket = audioPackets.remove(0);
				}
				amfPackets.addAll(audioPackets);
			}
			
			if(videoPackets != null && !videoPackets.isEmpty())
			{
				amfPackets.addAll(videoPackets);
			}
			
			// The comparator orders by absolute timecode, and Collections.sort is stable, so on
			// equal times audio packets, which were added first, stay ahead of video.
			Collections.sort(amfPackets, new PacketTimeComparator());
			
			CupertinoPacketHolder currPacketsHolder = null;
			int currPacketsHolderCount = 0;
			int audioTickRate = -1;
			long audioTotalPackets = 0;
			for (AMFPacket packet : amfPackets)
			{
                int type = packet.getType();

                CupertinoPacketHolder packetHolder = packetToHolder(packet);
                // Packet and holder are given the same millisecond timecode so both carry one time
                // base.
                packet.setAbsTimecode(packetHolder.getTimecode());

                // Audio is handled only when both the sample rate and the frame size are known;
                // otherwise audio packets fall through both branches and produce no block.
                if (type == 8 && audioSampleRate > 0 && audioSamplesPerFrame > 0)
                {
                    long pktTime = packetHolder.getTimecode();
                    long pktTime90 = pktTime * 90 + audioShift90;
                    
                    if(audioCodecId == 10 || audioCodecId == 2)
                    {	
                        // The first AAC or MP3 packet only seeds the running sample count from its
                        // own time; later packets get times computed from that count.
                        if (audioTickRate != -1 && audioTickRate == audioSampleRate)
                        {
                            boolean isTotalValid = true;
                            audioTotalPackets = audioTotalPackets + audioSamplesPerFrame;
                            // Example at 48000 Hz with 1024 samples per frame: a first packet at
                            // 1000 ms seeds 48000 samples; the next brings the total to 49024,
                            // giving 91920 ticks and 1021 ms.
                            long total90 = Math.round((90000.0 * (double) audioTotalPackets) / (double) audioTickRate);
                            long tot = Math.round(1000.0 * (double) audioTotalPackets / (double) audioTickRate);
							int delta = (int)Math.abs(tot - pktTime);
                            if(delta > 1)
                            	isTotalValid = false;
                            
                            // If the computed millisecond time differs from the packet's own by
                            // more than 1 ms, the count is resynchronized to the packet time
                            // instead of drifting further.
                            if(!isTotalValid)
                            {
                            	audioTotalPackets = Math.round((pktTime90) * (double)audioTickRate / 90000.0);
                            	total90 = pktTime90;
                            }
                            
                            pktTime90 = total90;
                        }
                        else
                        {
                            audioTickRate = audioSampleRate;
                            // Samples are derived from ticks as ticks * rate / 90000, e.g. 90000
                            // ticks at 48000 Hz gives 48000 samples.
                            audioTotalPackets = Math.round((pktTime90) * (double)audioTickRate / 90000.0);                        	
                        }                    	
                    }                
                    
					packetHolder.setTimecode90(pktTime90);

					if (currPacketsHolder == null)
					{
						currPacketsHolder = new CupertinoPacketHolder();
						currPacketsHolder.setType(8);
						currPacketsHolder.setCodecInfo(audioInfo);
						currPacketsHolder.setTimecode(pktTime);
						currPacketsHolder.setTimecode90(pktTime90);
					}

					currPacketsHolder.addHolder(packetHolder);
					
					// A full group is packetized at once, and the next audio packet starts a new
					// holder timed from that packet.
					if (currPacketsHolder.getHolders().size() == audioBufferCount)
					{
						processPacketHolder(chunk, currPacketsHolder, streamMode);
						currPacketsHolderCount++;
						currPacketsHolder = null;
					}

				}
				else if (type == 9)
				{
					// Video packets are packetized one at a time, each tagged with the chunk's
					// video codec info.
					packetHolder.setCodecInfo(videoInfo);
					processPacketHolder(chunk, packetHolder, streamMode);
				}
			}
			
			// A last partly filled audio group is still packetized so no trailing audio is lost.
			if (currPacketsHolder != null)
			{
				processPacketHolder(chunk, currPacketsHolder, streamMode);
				currPacketsHolderCount++;
			}
			// Records the number of audio groups packetized, which replaces whatever count
			// writeHolder built up.
			chunk.setAudioCount(currPacketsHolderCount);
			
			// Flush the last holder
			queueHolder(chunk, null, true);
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(-24 - 63, ""),
						logPrefix, chunk.getCodecInfoAudio(), chunk.getCodecInfoVideo(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
			
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 80 + 82), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	// Builds audio info from an AAC (10) or MP3 (2) codec config packet
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket dataPacket)
	{
		// Returns null for any other codec id, for packets that are too short, or when the header
		// cannot be decoded.
		MediaCodecInfoAudio info = null;
		if (audioCodecId == 10)
		{
			AACFrame aacFrame = null;
			// The AAC config is decoded from offset 2, and the bytes from offset 2 onward are
			// stored as the codec config, so the first two bytes are skipped.
			if (dataPacket.getSize() >= 4)
				aacFrame = AACUtils.decodeAACCodecConfig(dataPacket.getData(), 2);
			
			if (aacFrame != null)
			{
				byte cc[] = new byte[dataPacket.getSize() - 2];
				System.arraycopy(dataPacket.getData(), 2, cc, 0, cc.length);
				info = new MediaCodecInfoAudio();
				info.setCodecId(10);
				info.setAudioObjectType(aacFrame.getProfileObjectType());
				info.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				info.setAudioChannels(aacFrame.getChannels());
				info.setAudioSampleFrequency(aacFrame.getSampleRate());
				info.setCodecConfig(cc);
			}
		}
		else if (audioCodecId == 2)
		{
			if (dataPacket.getSize() >= 5)
			{
				byte[] hbytes = new byte[4];
				MP3HeaderData mp3Header = new MP3HeaderData();			
				// The four bytes after the first one are read as an MP3 frame header; a sync
				// result of 0 means no valid header was found.
				System.arraycopy(dataPacket.getData(), 1, hbytes, 0, 4);				
				int header = MP3BufferedDecoder.syncHeader((byte) 0, hbytes, mp3Header);
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
					int channels = 2;
					// Only mode 3, single channel in MPEG audio, gives one channel; all other
					// modes are treated as two channels.
					switch (mp3Header.h_mode)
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
					
					info = new MediaCodecInfoAudio();
					info.setCodecId(2);
					info.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
					info.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
					info.setAudioChannels(channels);
					info.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
				}
			}
		}
		return info;
	}

	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
        // The holder's 90 kHz time is simply the millisecond timecode times 90; audio times are
        // refined later in convertDvrChunks.
        long timecode = packet.getAbsTimecode();
        boolean isConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
        
        int type = packet.getType();
        int codec = 0;
        if (type == 8)
        	codec = FLVUtils.getAudioCodec(packet);
        else if (type == 9)
        	codec = FLVUtils.getVideoCodec(packet);

        CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codec, isConfig, timecode, timecode * 90L);
        if (type == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
        return holder;
	}

	/**
	 * Mode 1 gets a TS header for the given codecs, modes 2 and 3 get an ID3 tag header carrying
	 * the start time in 90 kHz ticks, and any other mode gets null.
	 */
	private final byte[] getChunkHeader(int streamMode, int videoCodecId, int audioCodecId, long timecode)
	{
		byte[] headerBytes = null;
		if (streamMode == 1)
		{
	  		headerBytes = packetizer.getTSHeader(videoCodecId, audioCodecId);
		}
		else if (streamMode == 3 || streamMode == 2)
		{
			headerBytes = packetizer.getAudioID3TagHeader(timecode * 90L);
		}
		return headerBytes;
	}
	
	/**
	 * Writes the previously queued block, if any, then keeps the new one, so every block is
	 * written one call late and the final flush call must pass null.
	 */
	private final void queueHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder newHolder, boolean isLast)
	{
		// If we have a pending holder, send it out
		if (pendingHolder != null)
		{
			if (encryptor != null)
			{
				byte[] blk = pendingHolder.getBlock();
				int off = pendingHolder.getOffset();
				int len = pendingHolder.getLen();
				// The last argument is true only when nothing follows, letting the encryptor
				// finish its output on the final block; a null result leaves the block as it was.
				blk = encryptor.encryptChunk(blk, off, len, newHolder == null);
				if(blk != null)
				{
					pendingHolder.setBlock(blk);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(blk.length);					
				}
			}
			
			writeHolder(chunk, pendingHolder);
			pendingHolder = null;
		}

		// Set the holder
		pendingHolder = newHolder;
	}
		
	/**
	 * Updates the chunk's audio, video and key-frame counters according to the block's type, then
	 * appends the bytes; header blocks of type 18 add bytes without changing any counter.
	 */
	private final void writeHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder ch)
	{
		if (chunk != null)
		{
			byte[] blk = ch.getBlock();
			switch (ch.getType())
			{
				case 8:
				{
					chunk.incAudioCount();
					break;
				}
				case 9:
				{
					chunk.incVideoCount();
					if (ch.isKey())
						chunk.incVideoKeyCount();
					break;
				}
			}

			chunk.addBlock(blk, ch.getOffset(), ch.getLen());
			// Adds the original payload length, not the written block length, so padding and
			// encryption do not inflate the reported data size.
			chunk.incDataSize(ch.getDataLen());
		}
	}

    /**
     * Orders packets by absolute timecode for the merge of audio and video.
     */
    private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
    	@Override
		public int compare(AMFPacket packet1, AMFPacket packet2)
		{
			// The long difference is reduced to its sign rather than cast to int, so very large
			// timecode gaps cannot overflow into the wrong order.
			long diff = (packet1.getAbsTimecode() - packet2.getAbsTimecode());
			if (diff < 0)
				return -1;
			else if (diff > 0)
				return 1;
			else
				return 0;
		}
	}
}
