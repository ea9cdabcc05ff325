/*
 * Builds Smooth Streaming client manifests as text from DVR stream stores, either for a single
 * stored stream (getAbsolutePlaylist) or for every bitrate entry of a live playlist
 * (getMultibitratePlaylist). Both paths do the same things: fetch manifest entries, look up the
 * codec entry in effect at the requested start time, and measure duration and DVR window in
 * milliseconds before scaling them to a 10,000,000-per-second time scale. They then put together
 * the audio and video stream sections through the private build helpers, which format text
 * templates fetched at run time. Any exception inside either path is logged and turned into a null
 * result.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stateless apart from the static logging fields and what the base adapter provides, so one
 * instance can serve many requests.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterSmoothStreaming> loggerClass = com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first argument to every log format string in this class.
	 */
	private final static Object logPrefix = Base64.insert("", 5 - 2);

	/**
	 * Produces the manifest for one stream store as bytes. The video section is required and the
	 * audio section is optional. Null comes back for a null store, a store without video, no video
	 * entries, or any exception.
	 */
	@Override
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore streamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		// Checked before the try because the catch block calls streamStore.getContextStr().
		if (streamStore == null)
			return null;

		try
		{
			// Without a request object the playlist starts at time 0 and is treated as a live
			// request.
			long dvrRequestStartTime = 0;
			boolean isLiveRequest = true;
			if (dvrPlaylistRequest != null)
			{
				dvrRequestStartTime = dvrPlaylistRequest.getPlaylistStart();
				isLiveRequest = dvrPlaylistRequest.isLiveRequest();
			}
			// A live manifest needs both a live request and a store that is still recording.
			boolean isLive = isLiveRequest && streamStore.isRecording();
			
			IDvrStreamManager streamManager = streamStore.getDvrManager();
			// Only used in the live header, where it is formatted alongside the DVR window.
			int numChunks = streamManager.getMinimumAvailableChunks();
			
			StringBuffer outputBuffer = new StringBuffer();

			String localPlaylistInfo = null;
			localPlaylistInfo = FileChunk.copyValueOf(34 - -43,"");
			outputBuffer.append(localPlaylistInfo).append("\n");

			// Audio-only stores never produce a playlist here. The warning is logged and the
			// method gives up.
			if (!streamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 98 + 20), logPrefix, streamStore));
				return null;
			}

			// entry type 9: video, 8: audio
			List<DvrManifestEntry> liveEntries = getLiveEntries(9,streamStore,dvrPlaylistRequest);
			// A store that has video but no video entries for this request yields null rather than
			// a header-only manifest.
			if (liveEntries == null || liveEntries.isEmpty())
				return null;
			
			// The codec entry is taken for the request start time, not the first entry's time. If
			// none is found, codecEntry stays null and the builders' codec calls throw into the
			// catch below, which returns null.
			DvrManifestCodecEntry fileCodecEntry = streamStore.getManifest().getCodecEntryForTime(dvrRequestStartTime);
			DvrManifestCodecEntry codecEntry = null;
			if (fileCodecEntry != null && fileCodecEntry instanceof DvrManifestCodecEntry)
			{
				codecEntry = (DvrManifestCodecEntry) fileCodecEntry;
			}
			
			// Duration is in milliseconds, as the window comparison against seconds * 1000 shows.
			// Example: 60,000 ms of video with a 30 s window gives dvrWindow 30,000 and
			// dvrWindowInTimeScale 300,000,000.
			long duration = calculateDuration(liveEntries);
			long dvrWindow = determineDvrWindowDuration(streamManager.getDvrStorageWindowSeconds(),duration);
			// 10,000,000 units per second, so timeScale / 1000 = 10,000 units per millisecond.
			long timeScale = 10000000;
			long durationInTimeScale = duration * (timeScale / 1000);
			long dvrWindowInTimeScale = dvrWindow * (timeScale / 1000);

			localPlaylistInfo = FileChunk.copyValueOf(63 * 25, "");
			outputBuffer.append(String.format(localPlaylistInfo,durationInTimeScale,timeScale));
			// The live header template takes the chunk count and DVR window. The non-live one is
			// formatted with no arguments.
			if (isLive)
			{
				localPlaylistInfo = FileChunk.copyValueOf(59 * 55, "");
				outputBuffer.append(String.format(localPlaylistInfo, numChunks, dvrWindowInTimeScale));
			}
			else
			{
				localPlaylistInfo = Base64.insert("", -13 - 59);
				outputBuffer.append(String.format(localPlaylistInfo));
			}
			outputBuffer.append("\n");
			
			// Passing true makes the quality level prefer a bitrate measured from the chunks.
			// 400000 is only used when that measurement is not positive.
			outputBuffer.append(buildVideoStreamSection(liveEntries,isLive,codecEntry,true,400000));

			if (streamStore.hasAudio())
			{
				// Audio entries are fetched separately with type 8. The same video-time codec
				// entry supplies the audio codec, with 12500 as the fallback bitrate.
				liveEntries = getLiveEntries(8,streamStore,dvrPlaylistRequest);
				outputBuffer.append(buildAudioStreamSection(liveEntries, isLive, codecEntry, true,12500));
			}

			localPlaylistInfo = FileChunk.copyValueOf(62 + 72, "")
				+ "";
			outputBuffer.append(localPlaylistInfo);

			// Converted with the platform default charset.
			return outputBuffer.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(-51 - -30, ""), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the DVR window in milliseconds, capped by the content duration. A non-positive
	 * setting gives 0. Example: 120 s with 90,000 ms of content gives 90,000, and 60 s with the
	 * same content gives 60,000.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds, long duration)
	{
		long dvrWindow = 0;
		if (dvrStorageWindowSeconds > 0)
		{
			dvrWindow = Math.min(duration, dvrStorageWindowSeconds * 1000);
		}
		return dvrWindow;
	}

	/**
	 * Builds one manifest covering every bitrate entry of the playlist. It picks a store to supply
	 * audio, collects one store per bitrate, and emits the audio section, then one quality level
	 * per video store sharing a single chunk list, then the header and closing text. Returns null
	 * on any exception.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpStreamerAppContext, Map<String, String> queryParams, IApplicationInstance appInstance,
			DvrSessionInfo sessionInfo, String responseId, boolean isAbsolutePlaylist, SmoothStreamingLivePlaylist playlist, DvrPlaylistRequest dvrPlaylistRequest)
	{
		String localPlaylistInfo = null;
		long timeScale = 10000000;

		long dvrRequestStartTime = 0;
		boolean isLiveRequest = true;
		if (dvrPlaylistRequest != null)
		{
			dvrRequestStartTime = dvrPlaylistRequest.getPlaylistStart();
			isLiveRequest = dvrPlaylistRequest.isLiveRequest();
		}
		
		try
		{
			StringBuffer mediaPlaylist = new StringBuffer();
			if (debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(-4 - -58, ""), logPrefix, dvrPlaylistRequest, appInstance.getName(), sessionInfo, responseId));
			}


			// get the requested stream info

			String dvrManagerId = sessionInfo.getDvrManagerId();

			// determine the variant stream name
			String realStreamName = null;
			// Fallback audio rate. The loop below replaces it with the bitrate of the first entry
			// that has a stream name.
			int audioRate = 12500;
			String audioStreamName = playlist.getAudioStreamName();
			String firstStreamName = null;

			List<String> bitrateTable = playlist.getBitrates();
			Iterator<String> itrBitrates = bitrateTable.iterator();

			while (itrBitrates.hasNext())
			{
				String bitrateStr = itrBitrates.next();
				// Bitrate keys must be numeric; a non-numeric key throws into the catch and the
				// method returns null.
				int bitrate = Integer.parseInt(bitrateStr);
				SmoothStreamingLivePlaylistEntry entry = playlist.get(bitrateStr);
				String entryStreamName = entry.getStreamName();
				if (entryStreamName == null)
				{
					continue;
				}
				if (firstStreamName == null)
				{
					firstStreamName = entryStreamName;
					audioRate = bitrate;
				}
				// Prefer the entry whose stream name matches the playlist's audio stream.
				// Otherwise the first named entry is used after the loop.
				if (entryStreamName.equals(audioStreamName))
				{
					realStreamName = entryStreamName;
				}
			}

			if (realStreamName == null)
			{
				realStreamName = firstStreamName;
			}


			// get the requested version of the stream
			IDvrStreamStore reqStreamStore = null;

			IDvrStreamManager reqStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrManagerId,realStreamName,false);
			// A missing manager leaves reqStreamStore null, so the second loop may later pick an
			// audio-bearing store instead.
			if (reqStreamManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(33 * 19, ""),logPrefix,appInstance == null ? "" : appInstance.getContextStr(),realStreamName));
			}
			else
			{
				String reqStreamVersion = determineStreamVersion(reqStreamManager,queryParams,realStreamName);
				reqStreamStore = reqStreamManager.getStreamStore(reqStreamVersion);
				if (reqStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(884 / 246, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), realStreamName,reqStreamVersion));
				}
			}

			// Keyed by bitrate string. Being a HashMap, later iteration (and thus quality level
			// numbering) follows hash order, not the playlist's bitrate order.
			Map<String,IDvrStreamStore> streamStores = new HashMap<String,IDvrStreamStore>();

			boolean isLive = true;
			bitrateTable = playlist.getBitrates();
			itrBitrates = bitrateTable.iterator();

			while (itrBitrates.hasNext())
			{
				String bitrateStr = itrBitrates.next();
				SmoothStreamingLivePlaylistEntry entry = playlist.get(bitrateStr);

				IDvrStreamStore entryStreamStore = null;
				String streamName = entry.getStreamName();
				IDvrStreamManager entryStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrManagerId,streamName,false);
				// Entries without a manager or store are skipped and do not count toward live
				// status or the video section.
				if (entryStreamManager == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(2 + 55, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName));
					continue;
				}
				String streamVersion = determineStreamVersion(entryStreamManager,queryParams,streamName);
				entryStreamStore = entryStreamManager.getStreamStore(streamVersion);
				if (entryStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(185 / 32, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName,streamVersion));
					continue;					
				}
				streamStores.put(bitrateStr, entryStreamStore);
				
				// A single stopped store makes the whole manifest non-live.
				if (!entryStreamStore.isRecording())
					isLive = false;
				
				// When no audio source was resolved above, the first collected store that has
				// audio takes its place.
				if (reqStreamStore == null && entryStreamStore.hasAudio())
					reqStreamStore = entryStreamStore;
			}
			
			// is Live Recording
			isLive = isLive && isLiveRequest;
					

			// build the audio section
			long duration = 0;
			long dvrWindow = 0;
			long durationInTimeScale = 0;
			long dvrWindowInTimeScale = 0;
			String strChunkList = "";
			String audioChunkListStr = "";
			String qualityLevelXML = "";
			DvrManifestCodecEntry fileCodecEntry = null;
			DvrManifestCodecEntry codecEntry = null;
			
			// -1 marks the count as not yet taken. The audio store's manager sets it first;
			// otherwise the first video store iterated sets it.
			int numChunks = -1;
			
			if (reqStreamStore != null && reqStreamStore.hasAudio())
			{
				fileCodecEntry = reqStreamStore.getManifest().getCodecEntryForTime(dvrRequestStartTime);
				codecEntry = null;
				if (fileCodecEntry != null && fileCodecEntry instanceof DvrManifestCodecEntry)
				{
					codecEntry = (DvrManifestCodecEntry) fileCodecEntry;
				}
				if (numChunks == -1)
				{
					numChunks = reqStreamStore.getDvrManager().getMinimumAvailableChunks();
				}
			
				List<DvrManifestEntry> liveEntries = getLiveEntries(8,reqStreamStore,dvrPlaylistRequest);					
				if (liveEntries != null && !liveEntries.isEmpty())
				{
					// Absolute playlists keep audioRate and let the quality level measure the
					// bitrate. Others use the playlist's configured audio bitrate, preferring the
					// numeric entry value over the parsed string.
					if (!isAbsolutePlaylist)
					{
						if (playlist.getEntryBitrateAudio() > 0)
							audioRate = playlist.getEntryBitrateAudio();
						else if (playlist.getAudioBitrate() != null)
							audioRate = Integer.parseInt(playlist.getAudioBitrate());
					}
					audioChunkListStr = buildAudioStreamSection(liveEntries, isLive, codecEntry,isAbsolutePlaylist,audioRate);
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 112 - 55),logPrefix, reqStreamStore.getContextStr()));
				}
			}

			// build the video section
			StringBuffer videoSection = new StringBuffer();
			// The stream index, duration, DVR window and chunk list come only from the first store
			// that has video entries. Every quality level then shares that one chunk list.
			boolean firstItem = true;
			int videoBitrateIndex = 0;
			Iterator<String> itrBitrateTable = streamStores.keySet().iterator();
			while (itrBitrateTable.hasNext())
			{
				String bitrateStr = itrBitrateTable.next();
				int bitrate = Integer.parseInt(bitrateStr);

				IDvrStreamStore entryStream = streamStores.get(bitrateStr);
				if (entryStream == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 54 - 14),logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bitrateStr));
					continue;
				}
				
				if (numChunks == -1)
				{
					numChunks = entryStream.getDvrManager().getMinimumAvailableChunks();
				}

				List<DvrManifestEntry> liveEntries = getLiveEntries(9,entryStream,dvrPlaylistRequest);
				
				fileCodecEntry = entryStream.getManifest().getCodecEntryForTime(dvrRequestStartTime);
				codecEntry = null;
				if (fileCodecEntry != null && fileCodecEntry instanceof DvrManifestCodecEntry)
				{
					codecEntry = (DvrManifestCodecEntry) fileCodecEntry;
				}				

				if (liveEntries.size() > 0)
				{
					if (firstItem)
					{
						// The number of collected stores goes into the template-id position, where
						// the absolute path passes 1.
						String videoIndexStr = buildVideoStreamIndex(streamStores.size(),liveEntries, isLive,codecEntry);
						videoSection.append(videoIndexStr);
						videoSection.append("\n");

						duration = calculateDuration(liveEntries);
						dvrWindow = determineDvrWindowDuration(entryStream.getDvrManager().getDvrStorageWindowSeconds(),duration);
						durationInTimeScale = duration * (timeScale / 1000);

						dvrWindowInTimeScale = dvrWindow * (timeScale / 1000);

						strChunkList = buildChunkList(liveEntries, isLive);

						firstItem = false;
					}

					// isAbsolutePlaylist is false here, so each level's bitrate is its map key.
					// Example: key "800000" gives bitrate 800000 and index 0, 1, … in iteration
					// order.
					qualityLevelXML = buildVideoQualityLevel(videoBitrateIndex,liveEntries, codecEntry,false,bitrate);
					videoSection.append(qualityLevelXML);
					videoSection.append("\n");
					videoBitrateIndex++;
				}
			}
			// The shared chunk list is appended once, after all quality levels, and is followed by
			// the closing text of the video section.
			videoSection.append(strChunkList);
			videoSection.append(Base64.insert("", 17 * 43));
			videoSection.append("\n");

			// add to media playlist body
			if (isLive)
			{
				localPlaylistInfo = FileChunk.copyValueOf(186 / 62, "");
				// Inside this branch isLive is true, so the first lookup of the conditional is the
				// one formatted in.
				mediaPlaylist.append(String.format(localPlaylistInfo, durationInTimeScale, timeScale, numChunks, dvrWindowInTimeScale, isLive ? Base64.insert("", 822 / 253) : Base64.insert("", 15 - 44)));
			}
			else
			{
				localPlaylistInfo = Base64.insert("", 39 + 53);
				mediaPlaylist.append(String.format(localPlaylistInfo, durationInTimeScale, timeScale));
			}
			mediaPlaylist.append("\n");
			// The audio section precedes the video section in the output. Both are empty strings
			// when nothing was built.
			mediaPlaylist.append(audioChunkListStr);
			mediaPlaylist.append(videoSection);

			// finish off the playlist
			localPlaylistInfo = FileChunk.copyValueOf(39 * 43, "")
					+ "";
			mediaPlaylist.append(localPlaylistInfo);

			return mediaPlaylist.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 20 - -30), logPrefix, responseId), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Emits stream index 1 and quality level 0, then the chunk list and closing text. An empty
	 * list produces an empty string.
	 */
	private final String buildAudioStreamSection(List<DvrManifestEntry> dvrChunkArray, boolean isLive, DvrManifestCodecEntry codecEntry, boolean isAbsolutePlaylist, int audioRate)
	{
		StringBuffer audioBuffer = new StringBuffer();
		int numChunks = dvrChunkArray.size();
		if (numChunks > 0)
		{
			int index = 1;
			String audioStreamIndex = buildAudioStreamIndex(index, dvrChunkArray, isLive);
			audioBuffer.append(audioStreamIndex);
			audioBuffer.append("\n");
			
			audioStreamIndex = buildAudioQualityLevel(index -1,dvrChunkArray,codecEntry,isAbsolutePlaylist,audioRate);
			audioBuffer.append(audioStreamIndex);
			audioBuffer.append("\n");
			
			String chunkList = buildChunkList(dvrChunkArray, isLive);
			audioBuffer.append(chunkList);
			
			audioBuffer.append(Base64.insert("", -51 - 32)).append("\n");
		}
		return audioBuffer.toString();
	}

	/**
	 * The chunk URL template is formatted with no arguments and then passed as the third value,
	 * after the chunk count and template id.
	 */
	private final String buildAudioStreamIndex(int audioTemplateId, List<DvrManifestEntry> dvrChunkArray, boolean isLive)
	{
		String localPlaylistInfo = "";
		int numChunks = dvrChunkArray.size();
		if (numChunks > 0)
		{
			String strAudioChunkURL = "";
			localPlaylistInfo = FileChunk.copyValueOf(45 - 34,"");
			strAudioChunkURL = String.format(localPlaylistInfo);

			localPlaylistInfo = Base64.insert("", -66 - 15);
			localPlaylistInfo = String.format(localPlaylistInfo, numChunks, audioTemplateId, strAudioChunkURL);
		}

		return localPlaylistInfo;
	}

	/**
	 * Chooses the bitrate and codec fields for the audio quality level. Example: with
	 * isAbsolutePlaylist true and calcBitrate returning 0, the bitrate falls back to audioRate,
	 * such as 12500.
	 */
	private final String buildAudioQualityLevel(int qualityLevel, List<DvrManifestEntry> dvrChunkArray, DvrManifestCodecEntry codecEntry, boolean isAbsolutePlaylist, int audioRate)
	{
		String localPlaylistInfo = "";
		if (dvrChunkArray.size() > 0)
		{
			int definedBitrate = audioRate;
			int bitrate = -1;
			
			if (isAbsolutePlaylist)
			{
				bitrate = calcBitrate(dvrChunkArray);
			}
			if (bitrate <= 0)
			{
				bitrate = definedBitrate;
			}
			

			// get the codec info
			MediaCodecInfoAudio audioCodec =  codecEntry.getAudioCodec();
			int audioCodecId = audioCodec.getCodecId();
			int audioSampleRate = audioCodec.getAudioSampleFrequency();
			// Codec private data is the raw audio codec config as a hex string.
			String codecPrivateData = BufferUtils.encodeHexString(audioCodec.getCodecConfig());
			String audioTag = FileChunk.copyValueOf(1098 / 171, "");
			String fourCC = Base64.insert("", 60 - 14);
			// format the info for the desired codec (10: AAC, 2: MP3)
			if (audioCodecId == 10)
			{
				audioTag = Base64.insert("", -57 - -30);
				fourCC = Base64.insert("", 43 - 29);
			}
			else if (audioCodecId == 2)
			{
				audioTag = Base64.insert("", -7 - 10);
				fourCC = FileChunk.copyValueOf(23 * 49, "");
			}

			localPlaylistInfo = Base64.insert("", 5 - -52);

			localPlaylistInfo = String.format(localPlaylistInfo, qualityLevel, bitrate, audioTag, audioSampleRate, audioCodec.getAudioChannels(), fourCC, codecPrivateData);
		}

		return localPlaylistInfo;
	}

	/**
	 * Same layout as the audio section: stream index 1, quality level 0, chunk list, closing text.
	 * An empty list produces an empty string.
	 */
	private final String buildVideoStreamSection(List<DvrManifestEntry> dvrChunkArray, boolean isLive, DvrManifestCodecEntry codecEntry, boolean isAbsolutePlaylist, int videoRate)
	{
		StringBuffer videoBuffer = new StringBuffer();
		if (dvrChunkArray.size() > 0)
		{
			int index = 1;
			String videoStreamIndex = buildVideoStreamIndex(index,dvrChunkArray,isLive,codecEntry);
			videoBuffer.append(videoStreamIndex);
			videoBuffer.append("\n");
			
			videoStreamIndex = buildVideoQualityLevel(index -1,dvrChunkArray,codecEntry,isAbsolutePlaylist,videoRate);
			videoBuffer.append(videoStreamIndex);
			videoBuffer.append("\n");

			String chunkList = buildChunkList(dvrChunkArray, isLive);
			videoBuffer.append(chunkList);

			videoBuffer.append(Base64.insert("", 124 - 97)).append("\n");
		}
		return videoBuffer.toString();
	}

	private final String buildVideoStreamIndex(int videoTemplateId, List<DvrManifestEntry> dvrChunkArray, boolean isLive, DvrManifestCodecEntry codecEntry)
	{
		String localPlaylistInfo = "";
		int numChunks = dvrChunkArray.size();
		if (numChunks > 0)
		{
			// get the codec info
			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
			int height = videoCodec.getDisplayHeight();
			int width = videoCodec.getDisplayWidth();

			String strVideoChunkURL = "";
			localPlaylistInfo = FileChunk.copyValueOf(53 - 63,"");
			strVideoChunkURL = String.format(localPlaylistInfo);

			localPlaylistInfo = FileChunk.copyValueOf(39 - 23,"")
					;
			// Width and height are each passed twice to fill two pairs of placeholders.
			localPlaylistInfo = String.format(localPlaylistInfo, numChunks, videoTemplateId, width, height, width, height, strVideoChunkURL);
		}

		return localPlaylistInfo;
	}
	
	/**
	 * Picks the bitrate the same way as the audio level. The private data is derived from the
	 * H.264 AVCC config rather than copied raw.
	 */
	private final String buildVideoQualityLevel(int qualityLevel, List<DvrManifestEntry> dvrChunkArray, DvrManifestCodecEntry codecEntry, boolean isAbsolutePlaylist, int videoRate)
	{
		String localPlaylistInfo = "";
		if (dvrChunkArray.size() > 0)
		{
			int definedBitrate = videoRate;
			int bitrate = -1;
			
			if (isAbsolutePlaylist)
			{
				bitrate = calcBitrate(dvrChunkArray);
			}
			if (bitrate <= 0)
			{
				bitrate = definedBitrate;
			}
			
			// get the codec info
			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
			int height = videoCodec.getDisplayHeight();
			int width = videoCodec.getDisplayWidth();

			byte[] codecConfigRaw = videoCodec.getCodecConfig();
			
			// Splits the whole stored AVCC record into its parts. When that yields null,
			// codecPrivateData stays empty instead of failing.
			H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfigRaw, 0, codecConfigRaw.length);
			String codecPrivateData = "";
			if (parts != null)
			{
				byte[] smoothPPS = H264Utils.configPartsToSmoothPrivateData(parts);
				codecPrivateData = FileChunk.copyValueOf(-15 - 14, "") + BufferUtils.encodeHexString( smoothPPS) + ""
						+ "";
			}

			String fourCC = FileChunk.copyValueOf(7 + 10, "");

			localPlaylistInfo = Base64.insert("", 51 + 38);
			localPlaylistInfo = String.format(localPlaylistInfo, qualityLevel, bitrate, fourCC, width, height, codecPrivateData);
		}

		return localPlaylistInfo;
	}

	/**
	 * Emits one formatted line per entry with start time and duration scaled from milliseconds by
	 * 10,000.
	 */
	private final String buildChunkList(List<DvrManifestEntry> tsChunks, boolean isLive)
	{
		StringBuffer chunkList = new StringBuffer();

		long duration = 0;
		int numChunks = tsChunks.size();
		if (numChunks > 0)
		{
			DvrManifestEntry chunk = null;
			for (int chunkId = 0; chunkId < numChunks; chunkId++)
			{
				chunk = tsChunks.get(chunkId);
				long startTime, endTime;
				startTime = chunk.getStartTimecode();
				endTime = chunk.getStopTimecode();
				// A zero start is raised to 1 before the duration is taken. Example: a chunk from
				// 0 to 2000 ms gives start 10,000 and duration 19,990,000; a chunk from 2000 to
				// 4000 gives start 20,000,000 and duration 20,000,000.
				if (startTime == 0)
				{
					startTime = 1;
				}
				duration = endTime - startTime;
				duration = duration * 10000;
				startTime = startTime * 10000;
				String localPlaylistInfo = FileChunk.copyValueOf(52 + 10, "")
						;
				localPlaylistInfo = String.format(localPlaylistInfo, startTime, duration);

				chunkList.append(localPlaylistInfo).append("\n");
			}
		}
		return chunkList.toString();
	}
}
