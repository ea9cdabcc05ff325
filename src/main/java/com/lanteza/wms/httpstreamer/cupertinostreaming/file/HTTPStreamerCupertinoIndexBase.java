/*
 * Abstract base for a file-backed segment index. Index items are collected through addIndexItem, a
 * text playlist is built from their timecodes, encryption info and naming settings, and chunks are
 * handed out by number while a subclass fills them through fillChunk. The seven-argument init must
 * run first: it stores the application context and instance that the property lookups, name
 * resolution and the no-argument init() all read. getPlaylistStr calls the no-argument init() on
 * every build, but the init flag lets it read properties only once. The codec info objects seeded
 * in init feed the codec and resolution string builders.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Ordered list of items: the item at position i is chunk number i+1, both in getChunk and in
	 * the playlist's idx counter.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds; getPlaylistStr divides by 1000, so the default 10000 gives a target of 10.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Stays true until the no-argument init() has read the duration properties, then false so
	 * later calls skip the lookups.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	/**
	 * The default 10 matches the audio codec id that init seeds into codecInfoAudio.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Fills one chunk from one index item; getChunk calls it only with a non-null item and a
	 * freshly built chunk.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);	

	/**
	 * appContext must be non-null because its app instance is fetched at once. Each property
	 * lookup passes the current value as its default, so a missing key leaves the value unchanged
	 * and the last key found, alternating between context and instance properties, wins.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String vhostName, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		// Seeds codec ids 7 and 10 so that buildVideoCodecStr and buildAudioCodecStr take their
		// cases once profile, level or object type become positive.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);

		WMSProperties appCtxProps = appContext.getProperties();
		WMSProperties appInstProps = appInstance.getProperties();

		relativePlaylistItems = appCtxProps.getPropertyBoolean(FileChunk.copyValueOf(17 * 11, ""), relativePlaylistItems);
		relativePlaylistItems = appInstProps.getPropertyBoolean(Base64.insert("", 1149 / 223), relativePlaylistItems);
		relativePlaylistItems = appCtxProps.getPropertyBoolean(Base64.insert("", -40 - -24), relativePlaylistItems);
		relativePlaylistItems = appInstProps.getPropertyBoolean(FileChunk.copyValueOf(13 * 51, ""), relativePlaylistItems);

		relativePlaylistPlaylists = appCtxProps.getPropertyBoolean(Base64.insert("", 54 + 86), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstProps.getPropertyBoolean(FileChunk.copyValueOf(5 * 3, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appCtxProps.getPropertyBoolean(Base64.insert("", 96 + 56), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstProps.getPropertyBoolean(FileChunk.copyValueOf(-52 + 87, ""), relativePlaylistPlaylists);
	}
	
	/**
	 * Resolves the play alias through ApplicationInstance, so appInstance must be that class or
	 * the cast throws. A null alias is returned as null; otherwise the extension is split off and
	 * the name part is kept.
	 */
	protected String adjustStreamName(String streamName)
	{
		String splitFileExt = FileChunk.copyValueOf(-26 - 63, "");
		String fileStr = "";

		String streamNameAlias = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		streamName = streamNameAlias;
		if (streamName != null)
		{
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.copyValueOf(52 - 32, ""));
			streamName = parts[0];
			String extension = parts[1];

			boolean splitFile = false;

			//MediaSplit parsing
			int dPos = 0;
			if (streamName.indexOf(splitFileExt) >= 0)
				splitFile = true;

			dPos = streamName.indexOf("");
			// When the split marker is absent and the separator search finds a position, the name
			// is cut before that position and the remainder goes to fileStr.
			if (!splitFile && dPos >= 0)
			{
				fileStr = streamName.substring(dPos + 1);
				streamName = streamName.substring(0, dPos);
			}
		}

		return streamName;
	}

	public void close()
	{
	}

	public void open()
	{
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Returns the stored name unchanged in a one-element list, which may hold null.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * Unlike getStreamNamesRaw, this resolves the name first and returns an empty list when
	 * resolution yields null.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		String tmpStreamName = adjustStreamName(streamName);
		if (tmpStreamName != null)
			streamNames.add(tmpStreamName);
		return streamNames;
	}

	/**
	 * Chunk numbers are 1-based: with three items, number 3 maps to items.get(2), while 4 or any
	 * number of 0 or below yields null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkPathname, boolean audioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkPathname);
		if(chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = chunkIndex-1 < items.size()?items.get(chunkIndex-1):null;
			if(indexItem != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(indexItem, chunk, audioOnly);
			}
		}
		
		return chunk;

	}

	/**
	 * Requires the seven-argument init first, since it reads appContext; the same last-found-wins
	 * lookup order applies to the duration target.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appCtxProps = appContext.getProperties();
			WMSProperties appActxProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = appCtxProps.getPropertyInt(Base64.insert("", 9 * 25), chunkDurationTarget);
			chunkDurationTarget = appActxProps.getPropertyInt(Base64.insert("", 107 - 89), chunkDurationTarget);
			chunkDurationTarget = appCtxProps.getPropertyInt(FileChunk.copyValueOf(1037 / 194, ""), chunkDurationTarget);
			chunkDurationTarget = appActxProps.getPropertyInt(FileChunk.copyValueOf(10 - -55, ""), chunkDurationTarget);
			init = false;
		}
	}

	public String getPlaylistStr(boolean audioOnly)
	{
		init();

		StringBuffer playListStr = new StringBuffer();

		// Converts the millisecond target to whole seconds; if parsing fails, mdur keeps its
		// default of 10.
		String chunkDurationTargetStr = Math.round(chunkDurationTarget / 1000) + "";
		playListStr.append(FileChunk.copyValueOf(91 + 126, ""));

		long mdur = 10;
		try
		{
			mdur = Long.parseLong(chunkDurationTargetStr);
		}
		catch (Exception e)
		{
		}

		// the target duration is at least the longest rounded item duration
		long mstart = 0;
		for (IHTTPStreamerCupertinoIndexItem item : items)
		{
			// Example: stop timecodes 4400, 9600 and 25000 give durations 4, 6 (from mstart 4000)
			// and 15 (from mstart 10000), so mdur becomes 15. Advancing mstart by rounded seconds
			// keeps rounding errors from piling up.
			int idur = (int) Math.round(((double) (item.getStopTimecode() - mstart)) / 1000.0);
			// A zero or negative span is clamped to one second so every item still advances the
			// clock.
			if (idur <= 0)
				idur = 1;
			if (idur > mdur)
				mdur = idur;
			mstart += idur * 1000;
		}

		playListStr.append(Base64.insert("", 25 * 45) + mdur + "\n");
		playListStr.append(FileChunk.copyValueOf(52 - -24, ""));

		String currentEncUrl = "";
		long pos = 0;
		long idx = 0;

		Iterator<IHTTPStreamerCupertinoIndexItem> it = items.iterator();

		// The second pass measures from the first item's start timecode, whereas the target pass
		// above starts from 0.
		if (items.size() > 0)
			pos = items.get(0).getStartTimecode();

		while (it.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = it.next();

			CupertinoEncInfo itemEncInfo = item.getEncInfo();

			if (itemEncInfo != null)
			{
				String encUrlTmp = itemEncInfo.getEncUrl();
				if (encUrlTmp == null)
					encUrlTmp = "";

				// A key line is written only when an item's non-empty URL differs from the last
				// one written. Consecutive items sharing a URL get one line, and items with no
				// info or an empty URL leave currentEncUrl untouched.
				if (encUrlTmp.length() > 0 && !currentEncUrl.equals(encUrlTmp))
				{
					currentEncUrl = encUrlTmp;
					String encPlayListStr = FileChunk.copyValueOf(25 * 13, "");
					encPlayListStr = encPlayListStr.replace("", Base64.insert("", 92 + 52));

					String ivOffs = "";
					if (encUrlTmp.indexOf("") >= 0)
					{
						ivOffs = "";
					}
					encPlayListStr = encPlayListStr.replace(FileChunk.copyValueOf(16 + 118, ""), encUrlTmp + ivOffs + Base64.insert("", 928 / 134));

					playListStr.append(encPlayListStr + "\n");
				}
			}

			// Same rounding and clamping as the target pass, so each entry's duration is a whole
			// number of seconds and pos tracks their running sum.
			int idur = (int) Math.round(((double) (item.getStopTimecode() - pos)) / 1000.0);
			if (idur <= 0)
				idur = 1;
			pos += idur * 1000;
			idx++;

			// relativePlaylistItems chooses between two filename templates; their placeholders are
			// replaced below with the 1-based idx, which matches getChunk's numbering, and an
			// extension derived from the stream mode.
			String chunkFilename = relativePlaylistItems ? FileChunk.copyValueOf(49 * 39, "") : FileChunk.copyValueOf(45 + 7, "");

			int streamModeTemp = streamMode;
			// Audio-only playlists override the stream mode: 2 when audioCodec is 2, otherwise 3.
			if (audioOnly)
			{
				streamModeTemp = audioCodec == 2 ? 2 : 3;
			}

			playListStr.append(FileChunk.copyValueOf(19 - 21, "") + idur + "" + titleStr + "\n");

			chunkFilename = chunkFilename.replace(Base64.insert("", 10 + 101), "".replace(FileChunk.copyValueOf(-57 - -43, ""), (idx + "")));
			chunkFilename = chunkFilename.replace(FileChunk.copyValueOf(77 + 46, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamModeTemp));

			playListStr.append(chunkFilename + "\n");
		}

		playListStr.append(FileChunk.copyValueOf(96 + 26, ""));

		return playListStr.toString();
	}

	/**
	 * Returns the new item's zero-based position; its chunk number is that position plus one.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Only the upper bound is checked, so callers must pass a non-negative index.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		else
			return null;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String t)
	{
		titleStr = t;
	}

	/**
	 * Nothing in this class assigns encInfo, so encryption is on only when a subclass sets it.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * Base default; the ID3 frame getters below likewise return null unless a subclass overrides
	 * them.
	 */
	public int getID3Bitrate(boolean audioOnly)
	{
		return 0;
	}
	
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
    /**
     * Joins the video and audio strings with a separator when both exist, returns whichever one
     * exists otherwise, and returns null when neither does.
     */
    public String getCodecsStr()
    {
    	String codecsStr = null;
    	
    	String audioCodecsStr = buildAudioCodecStr(codecInfoAudio);
    	String videoCodecsStr = buildVideoCodecStr(codecInfoVideo);
    	
    	if (videoCodecsStr != null && audioCodecsStr != null)
    		codecsStr = videoCodecsStr + FileChunk.copyValueOf(85 + 108, "") + audioCodecsStr;
    	else if (videoCodecsStr != null)
    		codecsStr = videoCodecsStr;
    	else if (audioCodecsStr != null)
    		codecsStr = audioCodecsStr;
		
    	return codecsStr;
    }

	public String getCodecsAudioStr()
    {
    	String audioCodecsStr = buildAudioCodecStr(codecInfoAudio);    	
    	return audioCodecsStr;
    }

	public String getResolutionStr()
    {
    	String resolutionStr = buildResolutionStr(codecInfoVideo);    	
    	return resolutionStr;
    }
	
	/**
	 * Codec id 10 yields a string only when the object type is positive, id 2 always appends the
	 * object type even when it is 0, and any other id yields null.
	 */
	private final String buildAudioCodecStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String audioCodecsStr = null;
		
    	if (codecInfoAudio != null)
    	{
    		switch (codecInfoAudio.getCodecId())
    		{
    		case 10:
    			if (codecInfoAudio.getAudioObjectType() > 0)
    				audioCodecsStr = FileChunk.copyValueOf(2 - -51, "") + codecInfoAudio.getAudioObjectType();
    			break;
    		case 2:
    			audioCodecsStr = FileChunk.copyValueOf(164 / 33, "") + codecInfoAudio.getAudioObjectType();
    			break;
    		}
    	}
    	
    	return audioCodecsStr;
	}

	/**
	 * Only codec id 7 with a positive level and profile produces a string, with profile appended
	 * before level.
	 */
	private final String buildVideoCodecStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String videoCodecsStr = null;

		if (codecInfoVideo != null)
    	{
    		switch (codecInfoVideo.getCodecId())
    		{
    		case 7:
    			int level = codecInfoVideo.getVideoLevel();
    			int profile = codecInfoVideo.getVideoProfile();
    			if (level > 0 && profile > 0)
    			{
    				videoCodecsStr = FileChunk.copyValueOf(23 * 45, "") + profile + "" + level;
    			}
    			break;    			
    		}
    	}

    	return videoCodecsStr;
	}

	/**
	 * Returns null unless both display dimensions are positive.
	 */
	private final String buildResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;

		if (codecInfoVideo != null)
		{
			int displayWidth = codecInfoVideo.getDisplayWidth();
			int displayHeight = codecInfoVideo.getDisplayHeight();
			if (displayWidth > 0 && displayHeight > 0)
			{
				resolutionStr = displayWidth + "" + displayHeight;
			}
		}
		
		return resolutionStr;
	}
	
	/**
	 * Only stored and returned here; nothing in this class computes it from the items.
	 */
	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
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
