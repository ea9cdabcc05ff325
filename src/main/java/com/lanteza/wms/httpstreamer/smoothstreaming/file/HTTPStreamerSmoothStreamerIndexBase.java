/*
 * Builds and serves a per-stream playlist index over a set of audio and video index entries. A
 * caller runs init first to capture the session, context, stream name, play window and protection
 * keys, and to read the media version from properties. Subclasses register entries through
 * addVideoEntry and addAudioEntry, then indexFile opens them, drops the ones that fail, re-keys
 * every survivor by its bitrate string and numbers them. getPlaylistStr and getFragment then read
 * those bitrate-keyed maps, so they only give sensible results after indexFile has run.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex {
	protected String titleStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	/**
	 * Keys are whatever subclasses pass in until indexFile runs; after that they are bitrate
	 * strings, which are the ids getFragment looks up.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Insertion order of video keys. The maps are HashMaps with no order, so this list alone
	 * decides which surviving video entry becomes primary.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";
	
	/**
	 * Defaults used when neither the context nor the instance properties set a version. A major
	 * version of 2 or more picks the newer playlist layout in getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;	
	
	/**
	 * Play window handed in by init; a duration of -1 leaves the window open. It is stored here,
	 * while getPlaylistStr reads the window from each entry.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long indexVideoStartTimecode = -1;
	
	/**
	 * Returns a new one-element list on each call, so callers may change it freely.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}
	
	/**
	 * The session must be an HTTPStreamerSessionSmoothStreamer, because it is cast to that type
	 * for the module hook below.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext context, String useStreamExt, String useStreamName, long useStart, long useDuration)
	{
		this.appContext = context;
		appInstance = context.getAppInstance();
		streamExt = useStreamExt;
		streamName = useStreamName;
		httpStreamerSession = httpSession;
		playStart = useStart;
		playDuration = useDuration;
		

		WMSProperties properties = context.getProperties();
		WMSProperties instanceProperties = appInstance.getProperties();
		
		// Context-level properties are read first and the instance-level reads below override
		// them. Each read falls back to the value already held, so an unset key keeps the default.
		smoothStreamingMediaMajorVersion = properties.getPropertyInt(Base64.insert("", 468 / 140), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = properties.getPropertyInt(FileChunk.copyValueOf(12 - 1, ""), smoothStreamingMediaMinorVersion);
		
		smoothStreamingMediaMajorVersion = instanceProperties.getPropertyInt(FileChunk.copyValueOf(33 * 27, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = instanceProperties.getPropertyInt(FileChunk.copyValueOf(-10 + 78, ""), smoothStreamingMediaMinorVersion);
		
		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

		// The stream's stored encryption info is the starting point. An empty key info stands in
		// when none exists, so the module hook always gets an object it can fill.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, playReadyKeyInfo);
		// Protection is on only if the stored info or the hook left the key info complete;
		// otherwise it is dropped here and no encryptors are created.
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;

		setPlayReadyKeyInfo(playReadyKeyInfo);
	}
	
	/**
	 * Audio and video each get their own encryptor, both built from the same key info. With null,
	 * only the key info field is cleared and any encryptors made earlier stay as they are.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);
	
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 88 + 91)+contextStr+FileChunk.copyValueOf(41 + 69, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+Base64.insert("", 43 * 57)+playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Marks the entry as video, links it back to this index and records its key in videoOrder. The
	 * first key ever added becomes primary. Adding a key a second time replaces the map value but
	 * puts the key in videoOrder twice.
	 */
	protected void addVideoEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(key, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
    	videoOrder.add(key);
    	
        if (primaryVideo == null)
        	primaryVideo = key;		
	}
	
	/**
	 * Same as addVideoEntry, but audio keeps no order list: the first key added stays the primary
	 * audio candidate that indexFile keeps.
	 */
	protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(key, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
       	
        if (primaryAudio == null)
        	primaryAudio = key;		
	}
	
    /**
     * If nothing was registered, the maps and primary keys are left untouched.
     */
    public void indexFile()
    {
    	int totalAudioIndexes = audioEntries.size();
    	int totalVideoIndexes = videoEntries.size();

    	if (totalAudioIndexes == 0 && totalVideoIndexes == 0)
    		return;
    	
    	HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
    	
    	if (primaryAudio != null)
    	{
        	primaryAudioEntry = audioEntries.get(primaryAudio);
    	}

    	List<String> removeVideoList = new ArrayList<String>();
    	
    	// Every video entry is opened here. One that no longer reports itself as video after
    	// opening is queued for removal, and it is removed after the loop so the key iterator is
    	// not broken.
    	Iterator<String> vit = videoEntries.keySet().iterator();
		while(vit.hasNext())
		{
			String videoKey = vit.next();
	    	HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(videoKey);
	    	indexEntry(entry);
			if (!entry.isVideo())
			{
				removeVideoList.add(videoKey);
			}
		}
		
		if (removeVideoList.size() > 0)
		{
			Iterator<String> it = removeVideoList.iterator();
			while(it.hasNext())
			{
				String key = it.next();
				videoEntries.remove(key);
			}

			// Primary video is re-chosen as the first key in insertion order that still has an
			// entry.
			primaryVideo = null;
			Iterator<String> videoOrderIt = videoOrder.iterator();
			while(videoOrderIt.hasNext())
			{
				String vKey = videoOrderIt.next();
				if (videoEntries.containsKey(vKey))
				{
					primaryVideo = vKey;
					break;
				}
			}
		}		
		
		// appContext must be an HTTPStreamerApplicationContextSmoothStreamer, or this cast throws.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
        // Only the primary audio entry survives. The audio map is replaced by one that holds at
        // most this entry, keyed by its bitrate. If it fails to open as audio or reports bitrate
        // 0, the map ends up empty and primaryAudio stays null.
        if (primaryAudioEntry != null)
        {
        	Map<String, HTTPStreamerSmoothStreamerIndexEntry> testAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
        	primaryAudio = null;
        	indexEntry(primaryAudioEntry);
        	
        	if (primaryAudioEntry.isAudio())
			{
        		SmoothStreamingMediaInfoAudio mediaInfo = primaryAudioEntry.getMediaInfoAudio();
				int bitrate = mediaInfo.getAudioBitrate();
				if (bitrate > 0)
				{
					String bitrateStr = bitrate+"";
					String playlistBitrate = null;
					// The entry's own audio bitrate beats the playlist bitrate string. Either one
					// replaces the media bitrate only when the SMIL-bitrates setting is on.
					if (primaryAudioEntry.getEntryBitrateAudio() > 0)
						playlistBitrate = primaryAudioEntry.getEntryBitrateAudio()+"";
					else if (primaryAudioEntry.getPlaylistBitrate() != null)
						playlistBitrate = primaryAudioEntry.getPlaylistBitrate();
					
					if (smoothStreamingUseSMILBitrates && playlistBitrate != null)
						bitrateStr = playlistBitrate;
					
					testAudioEntries.put(bitrateStr, primaryAudioEntry);
					if (primaryAudio == null)
						primaryAudio = bitrateStr;
				}
			}
	    	audioEntries = testAudioEntries;
        }

    	Map<String, HTTPStreamerSmoothStreamerIndexEntry> testVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
    	primaryVideo = null;
		
		// Video entries are re-keyed in insertion order, skipping removed keys and any with a
		// non-positive bitrate. Example: media bitrate 1500000 and entry bitrate 1400000 gives key
		// "1400000" with the SMIL setting on and "1500000" with it off. Two entries with the same
		// key leave only the later one in the map, while primary stays that key.
		vit = videoOrder.iterator();
		while(vit.hasNext())
		{
			String videoKey = vit.next();
	    	HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(videoKey);
	    	if (entry == null)
	    		continue;
	    	
			SmoothStreamingMediaInfoVideo mediaInfo = entry.getMediaInfoVideo();
			int bitrate = mediaInfo.getVideoBitrate();
			if (bitrate <= 0)
				continue;

			String bitrateStr = bitrate+"";
			String playlistBitrate = null;
			if (entry.getEntryBitrateVideo() > 0)
				playlistBitrate = entry.getEntryBitrateVideo()+"";
			else if (entry.getPlaylistBitrate() != null)
				playlistBitrate = entry.getPlaylistBitrate();
			
			if (smoothStreamingUseSMILBitrates && playlistBitrate != null)
				bitrateStr = playlistBitrate;
			
	    	testVideoEntries.put(bitrateStr, entry);
	    	if (primaryVideo == null)
	    		primaryVideo = bitrateStr;
		}
		videoEntries = testVideoEntries;
		
    	assignEntryIndexes();
    }

    /**
     * Numbers video entries and audio entries from 0 in each map's own key iteration order.
     * getPlaylistStr walks the same maps in the same way, so its running video index matches these
     * values as long as the maps are not changed in between.
     */
    private final void assignEntryIndexes()
    {
    	
		String entryKey = null;
    	Iterator<String> it = videoEntries.keySet().iterator();
    	int entryIndex = 0;
    	while (it.hasNext())
    	{
    		entryKey = it.next();
    		HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(entryKey); 
    		entry.setIndex(entryIndex++);
    	}
    	
    	it = audioEntries.keySet().iterator();
    	entryIndex = 0;
    	while (it.hasNext())
    	{
    		entryKey = it.next();
    		HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(entryKey); 
    		entry.setIndex(entryIndex++);
    	}    	    	
    }
    
    /**
     * Passes the negotiated media version to the entry so it opens in the matching format. The
     * returned open state is not checked by indexFile, which tests isVideo and isAudio instead.
     */
    protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
    {
    	entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
    	return entry.isOpen();
    }
    
    /**
     * A set, so an entry stored in both maps or under two keys appears only once.
     */
    public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
    	entries.addAll(videoEntries.values());
    	entries.addAll(audioEntries.values());
    	return entries;
    }
    
    /**
     * Each entry is closed inside its own try, so one that throws does not stop the rest from
     * closing.
     */
    public void close()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
    	
    	Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = entries.iterator();
    	while(it.hasNext())
    	{
    		try
    		{
    			it.next().close();
    		}
    		catch(Exception e){}
    	}
    	entries.clear();
    }
    
    public void open()
    {
    	
    }
    
	/**
	 * Writes a header, an audio section, a video section and an optional protection section. Each
	 * section is built from the primary entry of its kind, plus one quality line per map entry and
	 * one duration line per fragment.
	 */
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.copyValueOf(685 / 160, ""));
		
		HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry primaryVideoEntry = null;

		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
    	SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
    	PlayReadyMediaInfo playReadyMediaInfo = null;

		// get primary media info
		long duration = 0;
		
		// The overall duration is the larger of the primary video and primary audio durations.
		if (videoEntries.size() > 0)
		{
			primaryVideoEntry = videoEntries.get(primaryVideo);
			if (primaryVideoEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = primaryVideoEntry.getPlayReadyMediaInfo();
			
	       	mediaInfoVideo = primaryVideoEntry.getMediaInfoVideo();
	       	long videoTrackDuration = mediaInfoVideo.getVideoTrackDuration();

       		// With a play window on the entry, the duration is the span of its trimmed fragments:
       		// last end timecode minus first timecode. The track duration is used as the end when
       		// the end timecode is negative. Example: fragments from 20000000 with end 80000000
       		// give 60000000.
       		if (primaryVideoEntry.getPlayStart() > 0 || primaryVideoEntry.getPlayDuration() > 0)
       		{
       			List<SmoothStreamerIndexBaseFrag> videoFrags = primaryVideoEntry.getVideoFrags();
       			if (videoFrags.size() > 0)
       			{
       				SmoothStreamerIndexBaseFrag startFrag = videoFrags.get(0);
       				SmoothStreamerIndexBaseFrag endFrag = videoFrags.get(videoFrags.size()-1);
       				videoTrackDuration = (endFrag.endTimecode < 0 ? videoTrackDuration : endFrag.endTimecode) - startFrag.timecode;
       			}
       		}

       		if (videoTrackDuration > duration)
       			duration = videoTrackDuration;
		}
		if (audioEntries.size() > 0)
		{	
			primaryAudioEntry = audioEntries.get(primaryAudio);
			// The audio entry is checked after video, so its protection media info wins when both
			// have one.
			if (primaryAudioEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = primaryAudioEntry.getPlayReadyMediaInfo();
			
        	mediaInfoAudio = primaryAudioEntry.getMediaInfoAudio();
        	long audioTrackDuration = mediaInfoAudio.getAudioTrackDuration();

       		if (primaryAudioEntry.getPlayStart() > 0 || primaryAudioEntry.getPlayDuration() > 0)
       		{
    			List<SmoothStreamerIndexBaseFrag> audioFrags = primaryAudioEntry.getAudioFrags();
    			if (audioFrags.size() > 0)
    			{
    				SmoothStreamerIndexBaseFrag startFrag = audioFrags.get(0);
    				SmoothStreamerIndexBaseFrag endFrag = audioFrags.get(audioFrags.size()-1);
    				audioTrackDuration = (endFrag.endTimecode < 0 ? audioTrackDuration : endFrag.endTimecode) - startFrag.timecode;
    			}
       		}
    		
    		if (audioTrackDuration > duration)
    			duration = audioTrackDuration;
		}
						
		sb.append(FileChunk.copyValueOf(-39 - 23, "")+smoothStreamingMediaMajorVersion+Base64.insert("", -9 - 61)+smoothStreamingMediaMinorVersion+FileChunk.copyValueOf(-55 - 48, "")+duration+Base64.insert("", 19 * 55)+"\n");
		
		if (primaryAudioEntry != null)
    	{
			String fragmentParams = "";
    		// The start and duration parts are added only when positive. A non-empty result gets
    		// one prefix piece; with no window, a fixed piece is used instead.
    		long startTime = primaryAudioEntry.getPlayStart();
    		long durationTime = primaryAudioEntry.getPlayDuration();
    		if (startTime > 0)
    		{
    			if (fragmentParams.length() > 0)
    				fragmentParams += Base64.insert("", 589 / 126);
    			fragmentParams += FileChunk.copyValueOf(43 + 47, "")+startTime;
    		}
    		if (durationTime > 0)
    		{
    			if (fragmentParams.length() > 0)
    				fragmentParams += Base64.insert("", 500 / 91);
    			fragmentParams += Base64.insert("", 433 / 62)+durationTime;
    		}
			if (fragmentParams.length() > 0)
				fragmentParams = Base64.insert("", 9 + 75)+fragmentParams;
			else
				fragmentParams = Base64.insert("", -63 - -31);
			
    		// The newer layout also states the number of audio entries, besides the primary
    		// entry's fragment count.
    		if (smoothStreamingMediaMajorVersion >= 2)
    		{
        		sb.append(Base64.insert("", 47 - 19)+primaryAudioEntry.getAudioFrags().size()+Base64.insert("", 103 - 77)+audioEntries.size()+FileChunk.copyValueOf(565 / 96, "")+FileChunk.copyValueOf(23 * 17, "")+Base64.insert("", 1191 / 205)+fragmentParams+FileChunk.copyValueOf(124 + 96, "")+"\n");
    		}
    		else
    		{
        		sb.append(FileChunk.copyValueOf(-11 - -43, "")+primaryAudioEntry.getAudioFrags().size()+FileChunk.copyValueOf(22 - -17, "")+Base64.insert("", 37 - -50)+FileChunk.copyValueOf(-16 - -56, "")+fragmentParams+Base64.insert("", 81 + 8)+"\n");
    		}
			
			// One quality line per audio entry, using its map key, so the bitrate shown is the one
			// chosen in indexFile.
			Iterator<String> bit = audioEntries.keySet().iterator();
			while(bit.hasNext())
			{
				String key = bit.next();
				SmoothStreamingMediaInfoAudio entryMediaInfoAudio = audioEntries.get(key).getMediaInfoAudio();

				String bitrateStr = key;
				
				String waveformatAttrStr = "";
				if (entryMediaInfoAudio.getAudioWaveFormatEx() != null)
				{
					// The attribute name for the codec data depends on the media major version;
					// the data itself is hex-encoded.
					String codecPrivateDataName = smoothStreamingMediaMajorVersion >= 2 ? FileChunk.copyValueOf(893 / 203, "") : Base64.insert("", 221 / 36);
					waveformatAttrStr = " "+codecPrivateDataName+Base64.insert("", 8 - -50)+BufferUtils.encodeHexString(entryMediaInfoAudio.getAudioWaveFormatEx())+"";
				}
				
        		if (smoothStreamingMediaMajorVersion >= 2)
        		{
        			String fourccVal = entryMediaInfoAudio.getAudioFourCC();
					sb.append(Base64.insert("", 7 * 49)+bitrateStr+Base64.insert("", 48 - -33)+fourccVal+Base64.insert("", 7 * 17)+entryMediaInfoAudio.getAudioSamplingRate()+FileChunk.copyValueOf(620 / 121, "")+entryMediaInfoAudio.getAudioChannels()+Base64.insert("", -33 - 25)+entryMediaInfoAudio.getAudioBitsPerSample()+FileChunk.copyValueOf(15 + 95, "")+entryMediaInfoAudio.getAudioPacketSize()+FileChunk.copyValueOf(10 - 29, "")+entryMediaInfoAudio.getAudioTag()+""+waveformatAttrStr+FileChunk.copyValueOf(35 * 5, "")+"\n");
        		}
    			else
    			{
    		        sb.append(Base64.insert("", 61 * 45)+bitrateStr+""+waveformatAttrStr+Base64.insert("", 584 / 96)+"\n");
    			}
			}
			
	        List<SmoothStreamerIndexBaseFrag> fragList = primaryAudioEntry.getAudioFrags();
	        int count = fragList.size();
	        if (count > 0)
	        {
	        	// Each fragment's duration is the next fragment's timecode minus its own. The last
	        	// one runs to its end timecode if positive, else to the primary track duration,
	        	// and is clamped at 0. Example: timecodes 0, 20, 40 and track duration 55 give 20,
	        	// 20, 15.
	        	long currentTime = fragList.get(0).timecode;
        		long nextTime = 0;
	        	for(int i=0; i<count; i++)
	        	{
	        		long fragDuration = 0;
	        		
	        		if (i < count-1)
	        		{
	        			SmoothStreamerIndexBaseFrag next = fragList.get(i+1);
		        		nextTime = next.timecode;
	        			fragDuration = nextTime-currentTime;
	        			currentTime = next.timecode;
	        		}
	        		else
	        		{
	        			SmoothStreamerIndexBaseFrag last = fragList.get(i);
		        		if (last.endTimecode > 0)
		        			fragDuration = last.endTimecode-currentTime;
		        		else
		        			fragDuration = mediaInfoAudio.getAudioTrackDuration()-currentTime;
	        			if (fragDuration < 0)
	        				fragDuration = 0;
	        		}

	        		sb.append(FileChunk.copyValueOf(-50 - 2, "")+fragDuration+Base64.insert("", 3 - 55)+"\n");
	        	}
	        }
	        sb.append(FileChunk.copyValueOf(31 + 53, ""));
    	}

		if (primaryVideoEntry != null)
    	{
			// Finds the entry with the largest width times height. Its coded and display sizes are
			// reported together. On a tie, the first one found in map order wins.
			int maxVideoWidth = 0;
			int maxVideoHeight = 0;
			int maxDisplayWidth = 0;
			int maxDisplayHeight = 0;
			int maxArea = 0;
			int area = 0;
			Iterator<String> yit = videoEntries.keySet().iterator();
			while(yit.hasNext())
			{
				String key = yit.next();
				SmoothStreamingMediaInfoVideo entryMediaInfoVideo = videoEntries.get(key).getMediaInfoVideo();
				area = entryMediaInfoVideo.getVideoWidth()*entryMediaInfoVideo.getVideoHeight();
				if (area > maxArea)
				{
					maxArea = area;
					maxVideoWidth = entryMediaInfoVideo.getVideoWidth();
					maxVideoHeight = entryMediaInfoVideo.getVideoHeight();
					maxDisplayWidth = entryMediaInfoVideo.getDisplayWidth();
					maxDisplayHeight = entryMediaInfoVideo.getDisplayHeight();
				}
			}
			
    		// Same play-window piece as for audio, but taken from the primary video entry.
    		String fragmentParams = "";
    		long startTime = primaryVideoEntry.getPlayStart();
    		long durationTime = primaryVideoEntry.getPlayDuration();
    		if (startTime > 0)
    		{
    			if (fragmentParams.length() > 0)
    				fragmentParams += Base64.insert("", 122 + 101);
    			fragmentParams += FileChunk.copyValueOf(122 + 99, "")+startTime;
    		}
    		if (durationTime > 0)
    		{
    			if (fragmentParams.length() > 0)
    				fragmentParams += FileChunk.copyValueOf(51 * 61, "");
    			fragmentParams += FileChunk.copyValueOf(53 - 45, "")+durationTime;
    		}
			if (fragmentParams.length() > 0)
				fragmentParams = Base64.insert("", 1208 / 184)+fragmentParams;
			else
				fragmentParams = Base64.insert("", 11 * 17);
			
    		if (smoothStreamingMediaMajorVersion >= 2)
    		{
        		sb.append(FileChunk.copyValueOf(-7 - -51, "")+primaryVideoEntry.getVideoFrags().size()+FileChunk.copyValueOf(45 * 47, "")+videoEntries.size()+Base64.insert("", 961 / 173)+maxVideoWidth+Base64.insert("", -8 - 55)+maxVideoHeight+FileChunk.copyValueOf(340 / 57, "")+maxDisplayWidth+Base64.insert("", 13 * 29)+maxDisplayHeight+Base64.insert("", 8 + 63)+Base64.insert("", 9 - -26)+Base64.insert("", 334 / 66)+fragmentParams+FileChunk.copyValueOf(203 / 52, "")+"\n");
    		}
    		else
    		{
        		// The older layout takes the codec four-character code from the primary entry
        		// only.
        		sb.append(Base64.insert("", -52 - 52)+mediaInfoVideo.getVideoFourCC()+FileChunk.copyValueOf(8 - 12, "")+primaryVideoEntry.getVideoFrags().size()+FileChunk.copyValueOf(-20 - -1, "")+Base64.insert("", -49 - -8)+FileChunk.copyValueOf(116 - 17, "")+fragmentParams+Base64.insert("", 53 * 39)+"\n");
    		}
        	// A running counter in the map's iteration order, matching the indexes from
        	// assignEntryIndexes.
        	int videoIndex = 0;
			Iterator<String> vit = videoEntries.keySet().iterator();
			while(vit.hasNext())
			{
				String key = vit.next();

				SmoothStreamingMediaInfoVideo entryMediaInfoVideo = videoEntries.get(key).getMediaInfoVideo();
				
				String bitrateStr = key;
				
				String codecPrivateDataStr = "";
				if (entryMediaInfoVideo.getVideoCodecPrivateData() != null)
				{
					codecPrivateDataStr = FileChunk.copyValueOf(119 + 33, "")+BufferUtils.encodeHexString(entryMediaInfoVideo.getVideoCodecPrivateData())+"";
				}
				
        		if (smoothStreamingMediaMajorVersion >= 2)
        		{
        			sb.append(FileChunk.copyValueOf(178 / 55, "")+videoIndex+Base64.insert("", 111 - 106)+bitrateStr+Base64.insert("", 23 * 47)+entryMediaInfoVideo.getVideoFourCC()+FileChunk.copyValueOf(532 / 115, "")+entryMediaInfoVideo.getVideoWidth()+Base64.insert("", 58 + 11)+entryMediaInfoVideo.getVideoHeight()+""+codecPrivateDataStr+Base64.insert("", 29 * 43)+"\n");
        		}
        		else
        		{
        			// In the older layout every quality line repeats the primary entry's codec
        			// code and not the entry's own.
        			sb.append(FileChunk.copyValueOf(8 + 24, "")+bitrateStr+Base64.insert("", 12 + 96)+mediaInfoVideo.getVideoFourCC()+Base64.insert("", 45 - 61)+entryMediaInfoVideo.getVideoWidth()+FileChunk.copyValueOf(566 / 126, "")+entryMediaInfoVideo.getVideoHeight()+""+codecPrivateDataStr+FileChunk.copyValueOf(502 / 150, "")+"\n");
        		}
        		videoIndex++;
			}
			
	        List<SmoothStreamerIndexBaseFrag> fragList = primaryVideoEntry.getVideoFrags();
	        int count = fragList.size();
	        if (count > 0)
	        {
	        	// Same duration rule as the audio loop, falling back to the primary video track
	        	// duration for the last fragment.
	        	long currentTime = fragList.get(0).timecode;
        		long nextTime = 0;
	        	for(int i=0; i<count; i++)
	        	{
	        		long fragDuration = 0;
	        		
	        		if (i < count-1)
	        		{
	        			SmoothStreamerIndexBaseFrag next = fragList.get(i+1);
		        		nextTime = next.timecode;
	        			fragDuration = nextTime-currentTime;
	        			currentTime = next.timecode;
	        		}
	        		else
	        		{
	        			SmoothStreamerIndexBaseFrag last = fragList.get(i);
	        			if (last.endTimecode > 0)
	        				fragDuration = last.endTimecode-currentTime;
	        			else
	        				fragDuration = mediaInfoVideo.getVideoTrackDuration()-currentTime;
	        			if (fragDuration < 0)
	        				fragDuration = 0;
	        		}

	        		sb.append(FileChunk.copyValueOf(-55 - 24, "")+fragDuration+FileChunk.copyValueOf(53 * 51, "")+"\n");
	        	}
	        }
	    	
	        sb.append(FileChunk.copyValueOf(732 / 129, ""));
    	}
		
		// Protection data found in the media takes precedence, giving the system id when known and
		// the extra data in Base64. Only when there is none is the protection header from the key
		// info used. With neither, no protection section is written.
		if (playReadyMediaInfo != null)
        {
			String systemIdStr = "";
			String systemIdAsString = playReadyMediaInfo.getSystemIdAsString();
			if (systemIdAsString != null)
			{
				systemIdStr = FileChunk.copyValueOf(73 + 126, "")+systemIdAsString+"";
			}
			
			String extraDataStr = "";
			byte[] extraData = playReadyMediaInfo.getExtraData();
			if (extraData != null)
			{
				// 8: encode without line breaks
				extraDataStr = Base64.encodeBytes(extraData, 8);
			}
	
    		sb.append(FileChunk.copyValueOf(-34 - 40, ""));
    		sb.append(FileChunk.copyValueOf(37 - -24, "")+systemIdStr+""+extraDataStr+Base64.insert("", -61 - 51)+"\n");
    		sb.append(Base64.insert("", 2 - 57));
        }
        else if (playReadyKeyInfo != null)
        {
        	String headerStr = "";
        	byte[] headerData = playReadyKeyInfo.getProtectionHeaderBytes();
        	if (headerData != null)
        		headerStr = Base64.encodeBytes(headerData, 8);
        	
			sb.append(Base64.insert("", 1576 / 226));
    		sb.append(Base64.insert("", 45 * 63)+headerStr+FileChunk.copyValueOf(864 / 222, "")+"\n");
    		sb.append(FileChunk.copyValueOf(51 * 61, ""));
        }
		
		sb.append(Base64.insert("", -4 - 3));
		
		return sb.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * id is matched against the bitrate-string keys set by indexFile, so it must be the bitrate
	 * shown in the playlist. Any other type or an unknown id returns null.
	 */
	public RTPPacketFragmentList getFragment(int fragType, int id, long startTimecode, boolean indexOnly)
	{
		RTPPacketFragmentList fragmentList = null;

		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		// 8: audio fragment
		if (fragType == 8)
		{
			entry = audioEntries.get(id+"");
			if (entry != null) {
				fragmentList = entry.getAudioFragment(startTimecode, indexOnly);
			}
		}
		// 9: video fragment
		else if (fragType == 9)
		{
			entry = this.videoEntries.get(id+"");
			if (entry != null) {
				fragmentList = entry.getVideoFragment(startTimecode, indexOnly);
			}
		}
		
		return fragmentList;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}
	
	public String getStreamName() {
		return streamName;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorAudio() {
		return playReadyEncryptorAudio;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorVideo() {
		return playReadyEncryptorVideo;
	}

	/**
	 * Starts at -1 and is changed only through the setter; nothing shown here reads it.
	 */
	public long getIndexVideoStartTimecode() {
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode) {
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
}
