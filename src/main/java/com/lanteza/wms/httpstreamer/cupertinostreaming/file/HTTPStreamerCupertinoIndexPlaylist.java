/*
 * Builds a multi-rendition playlist from a parsed media list. indexFile reads the first segment of
 * the list and stores each of its type-9 renditions, in order, as a PlaylistNode. getPlaylistStr
 * writes one entry per node: a line with bitrate, codecs and resolution, then a URI made from the
 * node's name, start and duration. The position-based getters and the stream-name lists read the
 * same nodes, so they only hold data after indexFile has run.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Filled only by indexFile, in rendition order. The pos arguments of the getters index into
	 * this list.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	private long targetDuration = 66560L;
	
	/**
	 * Left empty, so nothing is written into the chunk.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isATSFile)
	{
	}

	/**
	 * Returns the names exactly as stored, in node order, without adjustment or filtering.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<PlaylistNode> iter = nodes.iterator();
		while(iter.hasNext())
		{
			PlaylistNode node = iter.next();
			streamNames.add(node.name);
		}
		
		return streamNames;
	}

	/**
	 * Names for which adjustStreamName returns null are dropped, so this list can be shorter than
	 * nodes.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<PlaylistNode> iter = nodes.iterator();
		while(iter.hasNext())
		{
			PlaylistNode node = iter.next();
			String streamName = adjustStreamName(node.name);
			if(streamName != null)
				streamNames.add(streamName);
		}
		
		return streamNames;
	}
	
	/**
	 * A pos at or past the end returns 0. A negative pos throws from ArrayList.get. The three
	 * getters below follow the same rule, returning false or null for a pos past the end.
	 */
	public int getItemWidth(int pos)
	{
		int width = 0;
		if(pos < nodes.size())
		{
			PlaylistNode node = nodes.get(pos);
			if(node != null)
				width = node.getWidth();
		}
		return width;
	}
	
	public int getItemHeight(int pos)
	{
		int height = 0;
		if(pos < nodes.size())
		{
			PlaylistNode node = nodes.get(pos);
			if(node != null)
				height = node.getHeight();
		}
		return height;
	}
	
	public boolean isAudioOnlyItem(int pos)
	{
		boolean audioOnlyPlaylist = false;
		if(pos < nodes.size())
		{
			PlaylistNode node = nodes.get(pos);
			if(node != null)
				audioOnlyPlaylist = node.isAudioOnly();
		}
		return audioOnlyPlaylist;
	}
	
	public String getCodecStrItem(int pos)
	{
		String codecStr = null;
		if(pos < nodes.size())
		{
			PlaylistNode node = nodes.get(pos);
			if(node != null)
				codecStr = node.getCodecsStr();
		}
		return codecStr;
	}


	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		String streamNameBase = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			// Any exception from parsing or from building nodes is logged together with
			// streamNameBase and then swallowed, leaving any nodes already added.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if(mediaList != null)
			{
				// Only the first segment is read; any later segments are ignored.
				MediaListSegment segment = mediaList.getFirstSegment();
				
				if(segment != null)
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					
					if(renditions.size() > 0)
					{
						for(MediaListRendition rendition : renditions)
						{
							// Renditions of any other type are skipped.
							if(rendition.getType() != 9)
								continue;
								
							String playlistName = rendition.getName();
							long bitrate = rendition.getBitrateTotal();
							boolean isAudioOnly = rendition.isWowzaAudioOnly();
							String audioCodecstr = rendition.getAudioCodecId();
							String videoCodecstr = rendition.getVideoCodecId();
							String codecStr = rendition.getCodecId();
							int width = rendition.getWidth();
							int height = rendition.getHeight();

							PlaylistNode node = new PlaylistNode(playlistName, bitrate, isAudioOnly);
							// A size is stored only when both dimensions are positive. One missing
							// dimension leaves 0x0, which getPlaylistStr then leaves out.
							if(width > 0 && height > 0)
							{
								node.setWidth(width);
								node.setHeight(height);
							}
							// Codec strings are stored separately; getCodecsStr combines them
							// later.
							node.setCodecsStr(codecStr);
							node.setAudioCodecsStr(audioCodecstr);
							node.setVideoCodecsStr(videoCodecstr);
							// These become query parameters in getPlaylistStr only when they are
							// positive.
							node.setPlayStart(rendition.getPlayStart());
							node.setPlayDuration(rendition.getPlayDuration());
							nodes.add(node);
						}
					}
					else
					{
			    		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 57 + 82)+streamNameBase+FileChunk.copyValueOf(-65 - -41, ""));
					}
				}
				else
				{
		    		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 23 * 27)+streamNameBase+Base64.insert("", 3 * 3));
				}
			}
			else
			{
	    		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.copyValueOf(9 + 10, "")+streamNameBase+FileChunk.copyValueOf(442 / 75, ""));
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(FileChunk.copyValueOf(-25 - -48, "")+streamNameBase+Base64.insert("", 638 / 114) + e.toString());
		}

	}
	
	@Override
	public String getPlaylistStr(boolean supportAACAudio)
	{
		// One fixed header comes first, then two lines per node: the bitrate and metadata line,
		// and the URI line.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 696 / 146));
		Iterator<PlaylistNode> iter = nodes.iterator();
		while(iter.hasNext())
		{
			PlaylistNode node = iter.next();
			
			int width = node.getWidth();
			int height = node.getHeight();
			String codecsStr = node.getCodecsStr();
			String metaStr = "";
			// The codecs part is added only when getCodecsStr is non-null, and the size part only
			// when both dimensions are positive.
			if(codecsStr != null)
				metaStr += Base64.insert("", 269 / 47) + codecsStr + "";				
			if(width > 0 && height > 0)
				metaStr += FileChunk.copyValueOf(1320 / 244, "") + width + "" + height;
			
			sb.append(FileChunk.copyValueOf(41 + 14, "") + node.bitrate + metaStr + "\n");
			
			// The URI starts from a fixed string, and parts of it are replaced in turn. A part is
			// dropped when relativePlaylistPlaylists is set, then the URL-encoded node name is
			// inserted.
			String uri = Base64.insert("", 27 * 53);
			if(relativePlaylistPlaylists)
				uri = uri.replace(FileChunk.copyValueOf(39 - 18, ""), "");
			
			uri = uri.replace(FileChunk.copyValueOf(59 * 9, ""), HTTPStreamerUtils.urlEncode(node.name));
			uri = uri.replace(FileChunk.copyValueOf(-61 - 27, ""), "");
			
			// playStart defaults to 0 and playDuration to -1, so neither parameter is added unless
			// it is set to a positive value. Example: with start 5000 and duration -1, only the
			// start fragment goes into the URI.
			if(node.getPlayStart() > 0)
			{
				String queryStr = FileChunk.copyValueOf(-16 - 31, "");
				queryStr = queryStr.replace(FileChunk.copyValueOf(49 * 53, ""), node.getPlayStart()+"");	
				uri = uri.replace(Base64.insert("", 7 - 40), FileChunk.copyValueOf(1002 / 162, "")+queryStr);
			}
			
			if(node.getPlayDuration() > 0)
			{
				String queryStr = Base64.insert("", 44 + 19);
				queryStr = queryStr.replace(FileChunk.copyValueOf(116 + 102, ""), node.getPlayDuration()+"");	
				uri = uri.replace(FileChunk.copyValueOf(-20 - -58, ""), Base64.insert("", 366 / 64)+queryStr);
			}
			
			// Audio-only nodes have one more part removed from the URI.
			if(node.isAudioOnly())
				uri = uri.replace(Base64.insert("", 54 - -59), ""); 
		
			sb.append(uri + "\n");
		}

		return sb.toString();
	}
	
	/**
	 * One rendition entry. getPlaylistStr reads name and bitrate directly; the other fields are
	 * read through the accessors.
	 */
	class PlaylistNode
	{
		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		/**
		 * -1 means no duration; only positive values reach the URI.
		 */
		long playDuration = -1;

		/**
		 * Lists every field. Codecs go through getCodecsStr, so the derived value is shown.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.insert("", 63 * 47));
			sb.append(Base64.insert("", 4 - 54) + name + Base64.insert("", 704 / 169));
			sb.append(FileChunk.copyValueOf(-64 - -4, "") + bitrate + Base64.insert("", 29 * 15));
			sb.append(FileChunk.copyValueOf(9 * 7, "") + audioOnly + FileChunk.copyValueOf(15 * 7, ""));
			sb.append(FileChunk.copyValueOf(5 + 9, "") + width + FileChunk.copyValueOf(377 / 89, ""));
			sb.append(FileChunk.copyValueOf(63 + 47, "") + height + Base64.insert("", 545 / 121));
			sb.append(FileChunk.copyValueOf(7 - -28, "") + getCodecsStr() + Base64.insert("", 25 * 45));
			sb.append(FileChunk.copyValueOf(17 * 63, "") + audioCodecsStr + Base64.insert("", 57 * 35));
			sb.append(Base64.insert("", 11 * 55) + videoCodecsStr + "");
			sb.append("");
			
			return sb.toString();
		}
		
		public PlaylistNode(String playlistName, long bitrate, boolean audioOnly)
		{
			this.name = playlistName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}
		
		public boolean isAudioOnly()
		{
			return audioOnly;
		}
		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}
		public int getWidth()
		{
			return width;
		}
		public void setWidth(int width)
		{
			this.width = width;
		}
		public int getHeight()
		{
			return height;
		}
		public void setHeight(int height)
		{
			this.height = height;
		}
		/**
		 * Order of precedence: the explicit codecsStr first, then video and audio joined by a
		 * fixed separator, then whichever one is non-null, otherwise null. Example: with no
		 * combined value, video A and audio B give A, the separator, then B.
		 */
		public String getCodecsStr()
		{
			if(codecsStr != null)
				return codecsStr;
			if(audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr+FileChunk.copyValueOf(72 + 74, "")+audioCodecsStr;
			if(audioCodecsStr != null)
				return audioCodecsStr;
			if(videoCodecsStr != null)
				return videoCodecsStr;
			return null;
		}
		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}
		
		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}
		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}
		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}
		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}
		
		public long getPlayStart()
		{
			return playStart;
		}
		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}
		
		public long getPlayDuration()
		{
			return playDuration;
		}
		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
	}
}
