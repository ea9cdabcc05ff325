/*
 * Builds the Smooth Streaming index from a parsed media list instead of one file, using only the
 * list's first segment. Renditions of type 8 become audio entries and those of type 9 become video
 * entries, keyed and labelled with a running count. When no audio rendition was accepted, the
 * first accepted video rendition also supplies the audio entry. getStreamNames reports the
 * distinct stream names across both entry maps, and failures at any stage are logged before the
 * base class indexing still runs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long playlistBufferSize = 66560L;

	@Override
	public List<String> getStreamNames()
	{
		// Video names come first in map iteration order, then audio names; the list check drops
		// repeats, so video a, b and audio a give [a, b].
		List<String> streamNames = new ArrayList<String>();
		
		for(HTTPStreamerSmoothStreamerIndexEntry videoEntry : videoEntries.values())
		{
			String streamName = videoEntry.getStreamName();
			if (streamNames.contains(streamName) == false)
				streamNames.add(streamName);
		}
		
		for(HTTPStreamerSmoothStreamerIndexEntry audioEntry : audioEntries.values())
		{
			String streamName = audioEntry.getStreamName();
			if (streamNames.contains(streamName) == false)
				streamNames.add(streamName);
		}
		
		return streamNames;
	}
	
	@Override
	public void indexFile()
	{
		// Used only to identify the stream in the warnings and errors below.
		String fullStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A null list, a missing first segment and an empty rendition list each log a warning
			// and add no entries.
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.insert("", 54+17)+fullStreamName+FileChunk.copyValueOf(14+52, ""));
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
			
				if (segment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.copyValueOf(-4-18, "")+fullStreamName+Base64.insert("", 61*37));
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.copyValueOf(-50-59, "")+fullStreamName+Base64.insert("", 109-82));
					else
					{
						int videoCount = 0;
						int audioCount = 0;
						
						// audio renditions (type 8) first
						for(MediaListRendition rendition : renditions)
						{
							// The audio pass runs first, so audioCount is final before the video
							// pass decides whether it needs a fallback audio entry.
							if (rendition.getType() == 8 && !rendition.isWowzaAudioOnly())
							{
								String fileExt = Base64.insert("", 15*43);
								String streamName = rendition.getName();
								String bitrate = rendition.getBitrateTotal() + "";
								
								// A rendition whose play alias does not resolve is skipped and not
								// counted.
								String streamNameAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
								if (streamNameAlias == null)
									continue;
								
								// Element 0 becomes the entry's stream name and element 1 its
								// extension.
								String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamNameAlias, fileExt);
								streamName = streamNameExt[0];
								String streamExt = streamNameExt[1];
								
								boolean isPrimaryAudio = streamName.indexOf(FileChunk.copyValueOf(120-98, "")) >= 0;
								int pos = streamName.indexOf("");
								if (!isPrimaryAudio && pos >= 0)
								{
									streamName.substring(pos+1);
									streamName = streamName.substring(0,pos);
								}

								// Every audio entry gets the same fixed bitrate label and is added
								// under the same fixed key, so how repeated audio renditions are
								// handled rests with addAudioEntry.
								HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.copyValueOf(890/202, ""));
								// The rendition's total bitrate as a decimal string, e.g. 128000
								// becomes "128000".
								audioEntry.setPlaylistBitrate(bitrate);
								audioEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
								audioEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
								audioEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
								audioEntry.setPlayStart(rendition.getPlayStart());
								audioEntry.setPlayDuration(rendition.getPlayDuration());
								audioEntry.setEntryType(rendition.getType());
								
								addAudioEntry(FileChunk.copyValueOf(907/212, ""), audioEntry);	

								audioCount++;
							}
						}
							
						// then video renditions (type 9)
						for(MediaListRendition rendition : renditions)
						{
							// Video pass: the same alias resolution and name decoding, with a
							// numbered key per accepted rendition.
							if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String streamName = rendition.getName();
								String bitrate = rendition.getBitrateTotal() + "";
								
								String streamExt = "";
								
								String fileExt = Base64.insert("", -37 - -8);
								
								String streamNameAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
								if (streamNameAlias == null)
									continue;

								String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamNameAlias, fileExt);
								streamName = streamNameExt[0];
								streamExt = streamNameExt[1];

								boolean isPrimaryVideo = streamName.indexOf(FileChunk.copyValueOf(8+55, "")) >= 0;
								int pos = streamName.indexOf("");
								if (!isPrimaryVideo && pos >= 0)
								{
									streamName.substring(pos+1);
									streamName = streamName.substring(0,pos);
								}
								
								// The label and key end in videoCount, e.g. the third accepted
								// video rendition gets suffix 2; skipped renditions do not advance
								// the count.
								HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.copyValueOf(904/175, "")+videoCount);
								videoEntry.setPlaylistBitrate(bitrate);
								videoEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
								videoEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
								videoEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
								videoEntry.setPlayStart(rendition.getPlayStart());
								videoEntry.setPlayDuration(rendition.getPlayDuration());
								videoEntry.setEntryType(rendition.getType());
								
								addVideoEntry(FileChunk.copyValueOf(25*17, "")+videoCount, videoEntry);	
								
								// no audio rendition yet: use the first video rendition as the audio source too
								if (videoCount == 0 && audioCount == 0)
								{
									// Runs at most once, for the first accepted video rendition,
									// and only when the audio pass added nothing. Unlike the other
									// entries it gets no playlist bitrate, which stays null.
									HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.insert("", -31-62));
									audioEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
									audioEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
									audioEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
									audioEntry.setPlayStart(rendition.getPlayStart());
									audioEntry.setPlayDuration(rendition.getPlayDuration());
									audioEntry.setEntryType(rendition.getType());
									
									addAudioEntry(FileChunk.copyValueOf(5*17, ""), audioEntry);	
									
									audioCount++;
								}
								
								videoCount++;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged without a stack trace, and indexing falls through to the
			// base class.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(FileChunk.copyValueOf(50 - -55, "")+fullStreamName+Base64.insert("", 68+93)+e.toString());
		}
		
		// Runs on every path, including when no entries were added.
		super.indexFile();
	}
}
