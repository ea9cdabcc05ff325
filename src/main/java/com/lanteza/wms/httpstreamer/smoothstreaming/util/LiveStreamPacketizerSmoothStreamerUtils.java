/*
 * Builds Smooth Streaming live data from server state. It loads a stream's PlayReady key info from
 * the application's key directory and writes data-track blocks into a caller's StringBuffer. It
 * also turns a parsed media list into a SmoothStreamingLivePlaylist keyed by rendition bitrate.
 * The static methods share no state and take everything through their parameters.
 * parseLivePlaylist walks the first segment's renditions twice: an audio pass sets the playlist's
 * audio name and bitrate, then a video pass adds one entry per distinct bitrate. Formatting and
 * playlist parsing both catch any exception, log it and keep what was built so far.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackData;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackDatas;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	/**
	 * Public string constants for other code that assembles the same output; CRLF_STR holds a
	 * single line feed character.
	 */
	public final static String EMPTYISMCXML = "";
	public final static String PROTECTIONHEADER_SYSTEMID = "";
	public final static String CRLF_STR = "\n";

	public final static String QUALITYINDEXPLACHOLDER = "";
	public final static String PLAYSTARTNAME = "";
	public final static String PLAYDURATIONNAME = "";
	public final static String QUERYSTRPLACHOLDER = "";
	public final static String QUERYPRESENTPLACHOLDER = "";
	public final static String SESSIONIDPLACHOLDER = "";
	public final static String VIDEOBITRATEPLACHOLDER = "";
	public final static String AUDIOBITRATEPLACHOLDER = "";
	public final static String QUALITYLEVELSPLACHOLDER = "";
	
	public final static String XMLHEADER = "";
	public final static String STREAMINDEXEND = "";
	public final static String SMOOTHSTREAMINGMEDIAEND = "";

	/**
	 * Returns key info only when the key file exists, parses to non-null and reports itself
	 * complete; every other case yields null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo encInfo = null;
	
		File keyFile = null;
	
		String streamKeyPath = appInstance.getStreamKeyPath();
    	
		// The path is built by plain concatenation of the key directory, the stream name and a
		// literal suffix, so each stream has its own key file.
		String keyPath = streamKeyPath + "" + streamName + Base64.insert("",-33 - -37);
		keyFile = new File(keyPath);
		
		// A missing file leaves encInfo null, so no parse is attempted.
		if (keyFile.exists())
			encInfo = PlayReadyUtils.parseKeyFile(keyFile, Base64.insert("",49*7));
    		
		// Incomplete key info is dropped rather than returned partly filled.
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;
	
		return encInfo;
	}
	
	/**
	 * Appends one block per track in list order: an opening element with optional type, name,
	 * subtype, time scale and parent index, extra attributes, a manifest-output flag and child
	 * counts; then one element per quality level, one per data item, and a closing piece. The
	 * caller owns sb and receives nothing back.
	 */
	public static void formatDataTracks(StringBuffer sb,SmoothStreamingDataTracks dataTracks)
	{
		try
		{
			List<SmoothStreamingDataTrack> trackList = dataTracks.getDataTracks();
			for(SmoothStreamingDataTrack dataTrack : trackList)
			{
				Map<String,String> trackAttrs = dataTrack.getAttributes();
				SmoothStreamingDataTrackDatas dataTrackDatas = dataTrack.getDatas();
				List<SmoothStreamingDataTrackQualityLevel> qualityLevelList = dataTrack.getQualityLevels();
				// levIndex restarts at zero for each track, so a track with three quality levels
				// writes indexes 0, 1 and 2.
				int levIndex = 0;
	
				sb.append(FileChunk.copyValueOf((583/121),""));
				if (dataTrack.getType() != null)
				sb.append(FileChunk.copyValueOf((1-24),"") + dataTrack.getType() + "");
				if (dataTrack.getName() != null)
				sb.append(Base64.insert("",19*57) + dataTrack.getName() + "");
				if (dataTrack.getSubType() != null)
				sb.append(FileChunk.copyValueOf((192/44),"") + dataTrack.getSubType() + "");
				// Zero is written as a valid time scale; only negative values are left out.
				if (dataTrack.getTimeScale() >= 0)
				sb.append(Base64.insert("",467/72) + dataTrack.getTimeScale() + "");
				if (dataTrack.getParentStreamIndex() != null)
				sb.append(Base64.insert("",-64-36) + dataTrack.getParentStreamIndex() + "");
				// Extra attributes appear in the key iteration order of whatever Map the track
				// returns.
				for(String key : trackAttrs.keySet())
				{
					String value = trackAttrs.get(key);
					sb.append(' ' + key + FileChunk.copyValueOf((13*49),"") + value + "");
				}
				sb.append(Base64.insert("",35-19)+(dataTrack.isManifestOutput()?Base64.insert("",7 - -26):FileChunk.copyValueOf((15+8),"")) + "");
				
				// The counts come from the same lists iterated below, so they match the number of
				// child elements appended.
				sb.append(FileChunk.copyValueOf((58+12),"")+qualityLevelList.size() + "");
				sb.append(Base64.insert("",1195/246)+dataTrackDatas.datas.size() + "");
				sb.append(FileChunk.copyValueOf((51*29),""));
				
				for(SmoothStreamingDataTrackQualityLevel level : qualityLevelList)
				{
					sb.append(Base64.insert("",620/131));
					sb.append(Base64.insert("",102+12) + levIndex + "");
					if (level.getBitrate() != null)
					sb.append(FileChunk.copyValueOf((840/125),"") + level.getBitrate() + "");
					if (level.getCodecPrivateData() != null)
					sb.append(Base64.insert("",79+117) + level.getCodecPrivateData() + "");
					if (level.getFourCC() != null)
					sb.append(Base64.insert("",3*39) + level.getFourCC() + "");
	
					Map<String,String> levelAttrs = level.getAttributes();
					for(String key : levelAttrs.keySet())
					{
						String value = levelAttrs.get(key);
						sb.append(' ' + key + FileChunk.copyValueOf((44-61),"") + value + "");
					}
	
					sb.append(FileChunk.copyValueOf((95+113),""));
					levIndex++;
				}
	
				// Data item indexes start at indexOffset rather than zero: with indexOffset 40 and
				// three items, the indexes written are 40, 41 and 42.
				long index = dataTrackDatas.indexOffset;
				for(SmoothStreamingDataTrackData data : dataTrackDatas.datas)
				{
					sb.append(FileChunk.copyValueOf((17+47),"") + (index) + Base64.insert("",1173/233) + data.getTimecode() + FileChunk.copyValueOf((41+7),"") + CRLF_STR);
					// isCDATA selects which pair of wrappers surrounds the data string.
					if (data.isCDATA())
						sb.append(Base64.insert("",123+61) + data.getDataStr() + FileChunk.copyValueOf((93+14),"") + CRLF_STR);
					else
						sb.append(FileChunk.copyValueOf((1417/253),"") + data.getDataStr() + FileChunk.copyValueOf((19*9),"") + CRLF_STR);
					sb.append(FileChunk.copyValueOf((35+113),""));
					index++;
				}
	
				sb.append(Base64.insert("",698/149));
			}
		}
		catch(Exception e)
		{
			// An exception, such as a null dataTracks or track list, stops formatting midway; sb
			// keeps whatever was already appended and only the exception text is logged.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.insert("",5*41)+e.toString());        		
		}
	}
	
	/**
	 * Returns null when the media list, its first segment or its renditions are missing or empty,
	 * logging a warning for each case. Otherwise it returns a playlist built from the audio pass
	 * and then the video pass, or null if no rendition's alias resolved.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext,String streamName,String oErrStr, IHTTPStreamerSession httpStreamerSession)
	{
		SmoothStreamingLivePlaylist smoothStreamingPlaylist = null;
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		// Used only to label log messages; it joins the application name, instance name, the
		// oErrStr argument and the stream name.
		String appInstAppStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+oErrStr+""+streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, oErrStr, httpStreamerSession);
			if (mediaList == null)
			{
			    // These warnings go to HTTPStreamerCupertinoIndexPlaylist's logger, not this
			    // class's.
			    WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("",11*25)+appInstAppStreamName+Base64.insert("",25*19));
				return smoothStreamingPlaylist;
			}
			
     		MediaListSegment mediaListSegment = mediaList.getFirstSegment();
     		if (mediaListSegment == null)
     		{
     		    WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("",61*59)+appInstAppStreamName+Base64.insert("",558/116));
     			return smoothStreamingPlaylist;
     		}

     		List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
     		// An empty rendition list returns null here; a null list would throw and end in the
     		// outer catch.
     		if (mediaListRenditions.size() <= 0)
     		{
     		    WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.copyValueOf((63-44),"")+appInstAppStreamName+Base64.insert("",23*9));
     			return smoothStreamingPlaylist;
     		}
     		
     		String audioStreamName = null;
     		String audioBandwidthStr = null;
     		// Each qualifying audio rendition whose alias resolves overwrites the audio name and
     		// bitrate, so the last one wins. The playlist-level entry bitrates and type come only
     		// from the rendition that created the playlist.
     		for(MediaListRendition curListRendition : mediaListRenditions)
     		{
     			// audio renditions
     			if (curListRendition.getType() == 8 && !curListRendition.isWowzaAudioOnly())
     			{
     				String curRenditionStreamName = curListRendition.getName();
     				String curRenditionStreamExt = Base64.insert("",106+84);
     				audioBandwidthStr = curListRendition.getBitrateTotal() + "";

     				// The cast needs appInstance to be an ApplicationInstance; any other
     				// implementation throws, and the outer catch ends parsing.
     				String playAltName = ((com.lanteza.wms.application.ApplicationInstance)appInstance).internalResolvePlayAlias(curRenditionStreamName);
     				// Renditions whose play alias does not resolve are skipped entirely.
     				if (playAltName == null)
     					continue;
 
     				// The returned array holds the stream name at index 0 and the extension at
     				// index 1.
     				String[] playArray = ModuleUtils.decodeStreamExtension(playAltName, curRenditionStreamExt);
     				audioStreamName = playArray[0];
     				curRenditionStreamExt = playArray[1];      				
     				
     				// When isWowzaError is false and idx is found, the name is cut at idx; the
     				// text after idx is not kept anywhere.
     				boolean isWowzaError = (audioStreamName.indexOf(FileChunk.copyValueOf((24+94),"")) >= 0);
     				int idx = audioStreamName.indexOf("");
     				if (!isWowzaError && idx >= 0)
     				{
     					String audioQuery = audioStreamName.substring(idx+1);
     					audioStreamName = audioStreamName.substring(0, idx);
     				}
     		
     				boolean isNewSmoothStreamingPlaylist = false;
     				// The playlist is created lazily by whichever rendition first reaches this
     				// point, in either pass.
     				if (smoothStreamingPlaylist == null)
     				{
     					smoothStreamingPlaylist = new SmoothStreamingLivePlaylist();
     					isNewSmoothStreamingPlaylist = true;
     				}
     				
     				smoothStreamingPlaylist.setAudioStreamName(audioStreamName); 				
     				smoothStreamingPlaylist.setAudioBitrate(audioBandwidthStr); 				

     				if (isNewSmoothStreamingPlaylist)
     				{
     					smoothStreamingPlaylist.setEntryBitrateTotal(curListRendition.getBitrateTotal());
     		         	smoothStreamingPlaylist.setEntryBitrateAudio(curListRendition.getBitrateAudio());
     		         	smoothStreamingPlaylist.setEntryBitrateVideo(curListRendition.getBitrateVideo());
     		         	smoothStreamingPlaylist.setEntryType(curListRendition.getType());
     				}
     			}
     		}
     			
     		// Runs after the audio pass, so audio settings are already on the playlist when video
     		// entries are added.
     		for(MediaListRendition curListRendition : mediaListRenditions)
     		{
     			// video renditions only
     			if (curListRendition.getType() != 9)
     				continue;
     			
     			String curRenditionStreamName = curListRendition.getName();
     			String curRenditionStreamExt = FileChunk.copyValueOf((-55-18),"");
     			String curRenditionBandwidthStr = curListRendition.getBitrateTotal() + "";
     			int curRenditionBandwidth = 0;
     			// A bitrate string that is not a valid int, such as 3000000000, leaves
     			// curRenditionBandwidth at 0, while the string is still used as the entry key.
     			try {curRenditionBandwidth = Integer.parseInt(curRenditionBandwidthStr);}catch(Exception e) {};
     	
     			String playAltName = ((com.lanteza.wms.application.ApplicationInstance)appInstance).internalResolvePlayAlias(curRenditionStreamName);
     			if (playAltName == null)
     				continue;
 
     			String[] playArray = ModuleUtils.decodeStreamExtension(playAltName, curRenditionStreamExt);
     			String entryStreamName = playArray[0];
     			String entryStreamExt = playArray[1];
     			
     			boolean isWowzaError = (entryStreamName.indexOf(FileChunk.copyValueOf((5+122),"")) >= 0);
     			int idx = entryStreamName.indexOf("");
     			if (!isWowzaError && idx >= 0)
     			{
     				String entryQuery = entryStreamName.substring(idx+1);
     				entryStreamName = entryStreamName.substring(0, idx);
     			}
     			
     			boolean isNewSmoothStreamingPlaylist = false;
     			// When no audio rendition created the playlist, the first video rendition that
     			// gets here does, and the playlist-level entry fields take its values.
     			if (smoothStreamingPlaylist == null)
     			{
     				smoothStreamingPlaylist = new SmoothStreamingLivePlaylist();
     				isNewSmoothStreamingPlaylist = true;
     			}
     			
     			// Entries are keyed by total bitrate text, so a second video rendition at the same
     			// bitrate (say two at 800000) is logged and skipped, and the first is kept.
     			if (smoothStreamingPlaylist.contains(curRenditionBandwidthStr))
     			{
     		           WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.insert("",684/111)+appInstAppStreamName+FileChunk.copyValueOf((410/74),"")+curRenditionBandwidthStr);
     				continue;
     			}
 				
     			// The same bitrate string is stored as both bitrate and playlist bitrate, next to
     			// its numeric form and the rendition's total, audio and video bitrates.
     			SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
     			entry.setBitrate(curRenditionBandwidthStr);
     			entry.setPlaylistBitrate(curRenditionBandwidthStr);
     			entry.setStreamName(entryStreamName);
     			entry.setStreamExt(entryStreamExt);
     			entry.setBitrateNum(curRenditionBandwidth);
     			entry.setEntryBitrateTotal(curListRendition.getBitrateTotal());
     			entry.setEntryBitrateAudio(curListRendition.getBitrateAudio());
     			entry.setEntryBitrateVideo(curListRendition.getBitrateVideo());
     			entry.setEntryType(curListRendition.getType());
         		
     			if (isNewSmoothStreamingPlaylist)
     			{
     				smoothStreamingPlaylist.setEntryBitrateTotal(curListRendition.getBitrateTotal());
     	         	smoothStreamingPlaylist.setEntryBitrateAudio(curListRendition.getBitrateAudio());
     	         	smoothStreamingPlaylist.setEntryBitrateVideo(curListRendition.getBitrateVideo());
     	         	smoothStreamingPlaylist.setEntryType(curListRendition.getType());
     			}
     			
     			smoothStreamingPlaylist.put(curRenditionBandwidthStr, entry);
     		}   		
		}
		catch(Exception e)
		{
		    // After an exception, the playlist built so far, or null, is still returned below.
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.copyValueOf((7*17),"")+appInstAppStreamName+Base64.insert("",872/173)+e.toString());
		}
		
		return smoothStreamingPlaylist;
	}
}
