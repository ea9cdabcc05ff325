/*
 * Packages a live stream into fragments for a manifest-driven HTTP format, keeping separate audio
 * and video fragment lists and a text manifest rebuilt from them. The packet handler, bound in
 * init and recreated on reset, receives every packet, while each track moves through start, add
 * media packet, end and header calls keyed by the fragment start time. A fragment waits in a
 * pending map until its header arrives; it is then committed to its list, the list is trimmed and
 * the manifest is rebuilt. Each clear, and each of those steps that finds its fragment, also
 * appends a holder to a repeater list; both lists share one lock and one sequence counter.
 * Manifest parts are cached in fields guarded by ismcXMLLock, and fragment bytes are served from
 * the lists by start timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
    /**
     * Scale between the millisecond settings below and fragment timecode units: a 24000 ms
     * manifest target becomes 24000 × 10000 = 240,000,000 units, and getPlaylistDuration divides
     * by it to get milliseconds back.
     */
    public static final int MILLISTOSILVERLIGHT = 10000;
    
    /**
     * The constructor arguments 9 and 8 are the same track codes that video and audio repeater
     * holders carry in setType.
     */
    protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
    protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
    
    /**
     * Fragments between their start call and their header call, keyed by start time; a second
     * start at the same time replaces the earlier entry through put. The audio map below works the
     * same way.
     */
    protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
    protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
    
    /**
     * Full manifest text from the last rebuild in updateISMCXML; it keeps this starting value
     * until a rebuild with at least one fragment. Reads and writes go through ismcXMLLock.
     */
    protected String xmlISMC = Base64.insert("",45 * 21);
    
    /**
     * This field and those down to xmlProtection hold the pieces of the last rebuild, so callers
     * can fetch one part without parsing xmlISMC; each boolean records whether its part was placed
     * in the full text.
     */
    protected String xmlSmoothStreamingMedia = "";
    
    protected boolean xmlIsVideo = false;
    protected String xmlStreamIndexVideo = "";
    protected String xmlQualityLevelVideo = "";
    protected String xmlSamplesVideo = "";

    protected boolean xmlIsAudio = false;
    protected String xmlStreamIndexAudio = "";
    protected String xmlQualityLevelAudio = "";
    protected String xmlSamplesAudio = "";
    
    protected boolean xmlIsData = false;
    protected String xmlData = "";
    
    protected boolean xmlIsProtection = false;
    protected String xmlProtection = "";
    
    /**
     * Guards every cached manifest field and is also handed to dataTracks, so data track changes
     * and manifest rebuilds share one monitor.
     */
    protected Object ismcXMLLock = new Object();
    
    /**
     * Gets every packet through internalHandlePacket and is bound to this object by init(this); a
     * fresh instance replaces it on stream reset.
     */
    protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
    
    /**
     * Written into the manifest header line by updateISMCXML; a stream property can override it in
     * init.
     */
    protected int readAheadSize = 2;

    /**
     * Defaults only; init may replace each from stream properties, and the two version numbers
     * also from application properties.
     */
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;
    protected int smoothBufferTargetDuration = 50000;		// Target buffer time for live video clients
    protected int smoothMinimumVideoFragmentDuration = 0;
    protected int smoothBufferMinFragmentCount = 4;
    /**
     * Manifest window in milliseconds; multiplied by MILLISTOSILVERLIGHT it is the smallest window
     * width that updateISMCXML uses.
     */
    protected int smoothManifestTargetDuration = 24000;	// Amount of playlist buffer to include in the XML file
    protected int smoothManifestMinFragmentCount = 4;
    /**
     * Repeater trimming bound in milliseconds, passed with smoothRepeaterMinFragmentCount each
     * time an end-of-fragment holder is added.
     */
    protected int smoothRepeaterTargetDuration = 24000;	// Amount of related playlist buffer
    protected int smoothRepeaterMinFragmentCount = 4;
    protected int smoothPlayReadyH264ClearSize = 5;
    protected int smoothFragmentTargetAudioDuration = 2000;
    protected int smoothFragmentMaximumAudioDuration = 20000;

    /**
     * Per-track counters that give each started fragment its id; ids start at 0 and the clear
     * methods do not reset them.
     */
    protected long nextFragmentIdVideo = 0;
    protected long nextFragmentIdAudio = 0;
    /**
     * 0 means every committed fragment is logged; otherwise only ids up to this value are, so the
     * default logs ids 0 through 10, eleven fragments per track.
     */
    protected int maxChunkLogCount = 10;				// maximum chunk data dump to the log
    
    protected int packetSortTime = 0;
    
    /**
     * Shared by both repeater lists and the PlayReady fields, so a list change and the repeaterSeq
     * increment happen as one step.
     */
    protected Object reapeaterItemsLock = new Object();
    /**
     * Counts holders added to either list since construction; read through getRepeaterLastSeqence.
     */
    protected long repeaterSeq = 0;
    protected SmoothStreamingRepeaterList repeaterListAudio = null;
    protected SmoothStreamingRepeaterList repeaterListVideo = null;
    
    protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
    
    /**
     * Set only through setPlayReadKeyInfo; while non-null, updateISMCXML writes a protection
     * section.
     */
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;
    
    /**
     * Application context string followed by the stream name, set in init and used in log lines
     * and by both fragment lists.
     */
    protected String contextStr = "";
    
    /**
     * Both lists get the same lock object, letting addRepeater*Item update a list and the shared
     * counter together.
     */
    public LiveStreamPacketizerSmoothStreaming()
    {
    	repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
    	repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
    }
    
	/**
	 * Same monitor the XML getters lock; since Java monitors are reentrant, a caller holding it
	 * can read several parts that all come from one rebuild.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}

    @Override
    public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
    {
    	super.init(streamName, extension, appInstance, item);
    	
        contextStr = appInstance.getContextStr()+""+streamName;
        
        // Most settings come from the packetizer properties; each read falls back to the current
        // field value, so a missing key keeps the default.
        WMSProperties props = getProperties();
        WMSProperties appProperties = appInstance.getProperties();
        
        this.readAheadSize = props.getPropertyInt(FileChunk.copyValueOf(-31 - -12,""), this.readAheadSize);

        this.smoothBufferTargetDuration = props.getPropertyInt(Base64.insert("",57 * 27), this.smoothBufferTargetDuration);
        this.smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.insert("",9 + 30), this.smoothMinimumVideoFragmentDuration);
        this.smoothManifestTargetDuration = props.getPropertyInt(Base64.insert("",351/58), this.smoothManifestTargetDuration);
        this.smoothRepeaterTargetDuration = props.getPropertyInt(FileChunk.copyValueOf(660/176,""), this.smoothRepeaterTargetDuration);
        
        this.smoothBufferMinFragmentCount = props.getPropertyInt(Base64.insert("",206/64), this.smoothBufferMinFragmentCount);
        this.smoothManifestMinFragmentCount = props.getPropertyInt(Base64.insert("",243/48), this.smoothManifestMinFragmentCount);
        this.smoothRepeaterMinFragmentCount = props.getPropertyInt(FileChunk.copyValueOf(29 * 33,""), this.smoothRepeaterMinFragmentCount);
        
        this.smoothPlayReadyH264ClearSize = props.getPropertyInt(FileChunk.copyValueOf(47 * 11,""), this.smoothPlayReadyH264ClearSize);

        this.smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.insert("",538/145), this.smoothFragmentTargetAudioDuration);
        this.smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.insert("",63 * 23), this.smoothFragmentMaximumAudioDuration);

        // Two keys are read in turn and the second read uses the first result as its default, so
        // the second key wins when both are set; packetSortTime below follows the same rule.
        this.maxChunkLogCount = props.getPropertyInt(FileChunk.copyValueOf(-58 - -43,""), this.maxChunkLogCount);
        
        this.maxChunkLogCount = props.getPropertyInt(FileChunk.copyValueOf(61 * 19,""), this.maxChunkLogCount);
        
        this.packetSortTime = props.getPropertyInt(FileChunk.copyValueOf(1180/236,""), this.packetSortTime);
        this.packetSortTime = props.getPropertyInt(FileChunk.copyValueOf(77 - 57,""), this.packetSortTime);
        
        // Settings reach the fragment lists only here, after all property reads above, so later
        // changes to these fields do not pass through this code.
        this.videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
        this.videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
        this.videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
        this.videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
        this.videoFragments.setContextStr(contextStr);

        this.audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
        this.audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
        this.audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
        this.audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
        this.audioFragments.setContextStr(contextStr);
        
        this.smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.insert("",70 + 119),this.smoothStreamingMediaMajorVersion);
        this.smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.copyValueOf(5 + 105,""), this.smoothStreamingMediaMinorVersion);
        
        // Application properties are read after stream properties, with the stream result as
        // default, so application-level versions override stream-level ones.
        this.smoothStreamingMediaMajorVersion = appProperties.getPropertyInt(Base64.insert("",33 * 21),this.smoothStreamingMediaMajorVersion);
        this.smoothStreamingMediaMinorVersion = appProperties.getPropertyInt(FileChunk.copyValueOf(110+78,""), this.smoothStreamingMediaMinorVersion);
        
        // A null lookup becomes an empty object, so the module hook below always has an object to
        // fill in or change.
        PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        
        if (playReadyKeyInfo == null)
        	playReadyKeyInfo = new PlayReadyKeyInfo();
        
    	// pass new or existing playReadyKeyInfo object to onHTTPSmoothStreamingPlayReadyCreateLive for modification
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
		
        // Incomplete key info counts as none: the encryptors stay null and no protection section
        // is written.
        if (!playReadyKeyInfo.isComplete())
        	playReadyKeyInfo = null;
        
        if (playReadyKeyInfo != null)
        	setPlayReadKeyInfo(playReadyKeyInfo);
        
		// The handler is bound last, after settings and protection are in place.
		packetHandler.init(this);
    }
    
    /**
     * Installs key info and builds separate audio and video encryptors from the same info under
     * the repeater lock; null removes both. Logging runs outside the lock and only for non-null
     * info.
     */
    public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
    {
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			
			if (playReadyKeyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);
				
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
    	
		if (playReadyKeyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("",11 * 61)+contextStr+FileChunk.copyValueOf(19-57, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.copyValueOf(43 * 11,"")+playReadyKeyInfo.getKeyIdAsString());
    }
    
    /**
     * Reads under the same lock the setter uses, so the returned info matches the encryptors that
     * were set with it.
     */
    public PlayReadyKeyInfo getPlayReadKeyInfo()
    {
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
    }

    public void internalStartStream(IMediaStream stream)
    {
		packetHandler.startStream(stream);
    }
    
    /**
     * Reset drops the handler and every pending and committed fragment of both tracks; each clear
     * also pushes a reset holder into its repeater list and rebuilds the manifest.
     */
    public void internalResetStream(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.copyValueOf(95+42, "")+stream.getContextStr()+"");
    	
    	packetHandler = new SmoothStreamingPacketHandler();	// reset out the old list
		packetHandler.init(this);
		
		clearFragmentAudio();
		clearFragmentVideo();
    }
    
    public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    	// One timestamp serves both touch and the handler, so both see the same arrival time.
    	long currentTime = System.currentTimeMillis();
    	
    	this.touch(currentTime);
    	
    	packetHandler.handlePacket(currentTime, stream, amfPacket);

    }

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	/**
	 * Passes repeaterSeq straight to the audio list, which decides which of its items go into the
	 * caller's list.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items, long repeaterSeq)
	{
		repeaterListAudio.getRepeaterItems(items, repeaterSeq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * The counter spans both tracks and is read under their shared lock, so it is never seen
	 * midway through an add.
	 */
	public long getRepeaterLastSeqence()
	{
		long repeaterSeq = -1;
		
		synchronized(reapeaterItemsLock)
		{
			repeaterSeq = this.repeaterSeq;
		}
		
		return repeaterSeq;
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items, long repeaterSeq)
	{
		repeaterListVideo.getRepeaterItems(items, repeaterSeq);
	}
	
	/**
	 * Adds to the audio list and bumps the shared counter in one locked step. Trimming runs only
	 * when flushRepeaterList is set, as endFragmentAudio does, using the repeater settings and the
	 * earlier of both tracks' last start timecodes, or -1 when neither list has a positive one.
	 */
	private final void addRepeaterAudioItem(SmoothStreamingRepeaterHolder item, boolean flushRepeaterList)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(item);
			repeaterSeq++;
			
			if (flushRepeaterList)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}
	
	/**
	 * Video counterpart of addRepeaterAudioItem, with the same lock, counter and trimming rule.
	 */
	private final void addRepeaterVideoItem(SmoothStreamingRepeaterHolder item, boolean flushRepeaterList)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(item);
			repeaterSeq++;
			
			if (flushRepeaterList)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}
	
	/**
	 * Turns a pending fragment into a committed one. The stop timecode is start plus duration, so
	 * start 20,000,000 with duration 20,000,000 stops at 40,000,000. Bytes are the header first,
	 * then each frame's pieces in arrival order. The fragment is stored under its start timecode,
	 * the list is trimmed against lastStartTimecode, which callers read before this add, and the
	 * manifest is rebuilt.
	 */
	private final void commitPendingFragment(SmoothStreamingFragments bufferList, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long lastStartTimecode)
	{
		SmoothStreamingFragment newFragment = new SmoothStreamingFragment();
		
		newFragment.setStartTimecode(pendingFragment.startTime);
		newFragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		newFragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		newFragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		newFragment.setDuration(pendingFragment.duration);
		
		RTPPacketFragmentList frameFragmentList = newFragment.getFragmentList();
		
		frameFragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		for(SmoothStreamingMediaPacket streamingMediaPacket: pendingFragment.frames)
			frameFragmentList.addPacketFragments(streamingMediaPacket.getFragmentList());
		
		bufferList.addFragment(newFragment.getStartTimecode(), newFragment);
		bufferList.trim(lastStartTimecode);
		
		updateISMCXML();
}
	
	/**
	 * Drops pending and committed audio fragments, rebuilds the manifest, then records a holder of
	 * repeater type 5 without trimming, the same type clearFragmentVideo uses.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder newRepeaterHolder = new SmoothStreamingRepeaterHolder();
		newRepeaterHolder.setType(8);
		newRepeaterHolder.setRepeaterType(5);
		addRepeaterAudioItem(newRepeaterHolder, false);
	}
	
	/**
	 * Opens a pending fragment with the next audio id and records a start holder. Later add, end
	 * and header calls must pass this same startTime, since they find the fragment by it.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		
		pendingAudioFragments.put(new Long(startTime), pendingFragment);
		
		SmoothStreamingRepeaterHolder newRepeaterHolder = new SmoothStreamingRepeaterHolder();
		newRepeaterHolder.setFragmentId(pendingFragment.fragmentId);
		newRepeaterHolder.setType(8);
		newRepeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_START);
		newRepeaterHolder.setStartTime(startTime);
		addRepeaterAudioItem(newRepeaterHolder, false);
	}
	
	/**
	 * A null packet is ignored silently; a packet whose start time has no pending fragment is
	 * logged and dropped without a holder. Otherwise it joins the frame list in arrival order, the
	 * order commitPendingFragment writes.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket smoothStreamingMediaPacket)
	{
		if (smoothStreamingMediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragmentAudio = pendingAudioFragments.get(new Long(startTime));
			if (pendingFragmentAudio != null)
			{
				pendingFragmentAudio.frames.add(smoothStreamingMediaPacket);
				
				SmoothStreamingRepeaterHolder newRepeaterHolder = new SmoothStreamingRepeaterHolder();
				newRepeaterHolder.setFragmentId(pendingFragmentAudio.fragmentId);
				newRepeaterHolder.setType(8);
				newRepeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET);
				newRepeaterHolder.setStartTime(startTime);
				newRepeaterHolder.setMediaPacket(smoothStreamingMediaPacket);
				addRepeaterAudioItem(newRepeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("",29 * 21)+getContextStr()+FileChunk.copyValueOf(882/197,"")+startTime);
		}
	}
	
	/**
	 * Picks the earlier positive last start timecode of the two lists: audio 5,000,000 and video
	 * 4,000,000 give 4,000,000; audio 0 and video 3,000,000 give 3,000,000; neither positive gives
	 * -1.
	 */
	private final long getMinLastStartTimecode()
	{
		long startTimecodeAudio = audioFragments.getLastStartTimecode();
		long startTimecodeVideo = videoFragments.getLastStartTimecode();
		
		if (startTimecodeAudio > 0 && startTimecodeVideo > 0)
			return Math.min(startTimecodeAudio, startTimecodeVideo);
		else if (startTimecodeAudio > 0)
			return startTimecodeAudio;
		else if (startTimecodeVideo > 0)
			return startTimecodeVideo;
		else 
			return -1;
	}
	
	/**
	 * Removes the pending entry, so it must follow endFragmentAudio, which finds the same entry to
	 * set its duration; a header for an unknown start time does nothing. lastStartTimecode is
	 * taken before the new fragment is added.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			long lastStartTimecode = getMinLastStartTimecode();
			
			commitPendingFragment(audioFragments, pendingFragment, fragmentHeader, lastStartTimecode);
			
			SmoothStreamingRepeaterHolder newRepeaterHolder = new SmoothStreamingRepeaterHolder();
			newRepeaterHolder.setFragmentId(pendingFragment.fragmentId);
			newRepeaterHolder.setType(8);
			newRepeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_HEADER);
			newRepeaterHolder.setStartTime(startTime);
			newRepeaterHolder.setFragmentHeader(fragmentHeader);
			newRepeaterHolder.setMediaInfoAudio(mediaInfoAudio);
			addRepeaterAudioItem(newRepeaterHolder, false);
			
			// The logged duration is divided by 10000, so 20,000,000 units appears as 2000.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.copyValueOf(24 - 42, "")+getContextStr()+FileChunk.copyValueOf(61 * 47,"")+pendingFragment.fragmentId+FileChunk.copyValueOf(99 + 111,"")+pendingFragment.frames.size()+FileChunk.copyValueOf(59 - -61,"")+pendingFragment.duration/10000);
		}
	}
	
	/**
	 * Rebuilds a duration from frame timecodes by summing the gaps between them plus the tail to
	 * stopTime. A backward gap reuses the last non-negative gap: frames 100, 200, 150, 250 with
	 * stop 300 give 100 + 100 + 100 + 50 = 350.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long stopTime)
	{
		long totalDuration = 0L;
		long lastDeltaTime = 0L;
		long deltaTime = 0L;
		long timecode;
		long prevTimecode = -1;
		
		for(SmoothStreamingMediaPacket streamingMediaPacket: pendingFragment.frames)
		{
			timecode = streamingMediaPacket.getTimecode();
			if (prevTimecode >= 0)
			{
				deltaTime = timecode - prevTimecode;
				
				// A zero gap is stored as the last gap too, so a later backward gap would then add
				// 0.
				if (deltaTime < 0)
					deltaTime = lastDeltaTime;
				else
					lastDeltaTime = deltaTime;
				
				totalDuration += deltaTime;
			}

			prevTimecode = timecode;
		}
		
		// add in the last block
		if (prevTimecode >= 0)
		{
			// Tail from the last frame to stopTime; with no frames this block is skipped and the
			// result is 0.
			deltaTime = stopTime - prevTimecode;
		
			if (deltaTime < 0)
				deltaTime = lastDeltaTime;
			
			totalDuration += deltaTime;
		}
		
		return totalDuration;
	}
	
	/**
	 * Duration is stop minus start, so 50,000,000 to 70,000,000 gives 20,000,000; a negative
	 * result is rebuilt by recalculateDuration instead. The end holder, repeater type 4, is the
	 * only audio holder added with trimming on; an unknown start time is logged instead.
	 */
	public void endFragmentAudio(long startTime, long stopTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = stopTime - startTime;
			
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTime);
			
			SmoothStreamingRepeaterHolder newRepeaterHolder = new SmoothStreamingRepeaterHolder();
			newRepeaterHolder.setFragmentId(pendingFragment.fragmentId);
			newRepeaterHolder.setType(8);
			newRepeaterHolder.setRepeaterType(4);
			newRepeaterHolder.setStartTime(startTime);
			newRepeaterHolder.setEndTime(stopTime);
			addRepeaterAudioItem(newRepeaterHolder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("",-54 - -17)+getContextStr()+FileChunk.copyValueOf(19 - -25,"")+startTime);
	}
	
	/**
	 * Video counterpart of clearFragmentAudio, recording the same reset type 5 in the video list.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder newRepeaterHolder = new SmoothStreamingRepeaterHolder();
		newRepeaterHolder.setType(9);
		newRepeaterHolder.setRepeaterType(5);
		addRepeaterVideoItem(newRepeaterHolder, false);
	}
	
	/**
	 * Opens a pending video fragment with the next video id; later calls must pass the same
	 * startTime.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdVideo++;
		
		pendingVideoFragments.put(new Long(startTime), pendingFragment);
		
		SmoothStreamingRepeaterHolder newRepeaterHolder = new SmoothStreamingRepeaterHolder();
		newRepeaterHolder.setFragmentId(pendingFragment.fragmentId);
		newRepeaterHolder.setType(9);
		newRepeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_START);
		newRepeaterHolder.setStartTime(startTime);
		addRepeaterVideoItem(newRepeaterHolder, false);
	}
	
	/**
	 * Same rules as the audio version: null is ignored, an unknown start time is logged and
	 * dropped.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket smoothStreamingMediaPacket)
	{
		if (smoothStreamingMediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(smoothStreamingMediaPacket);
				
				SmoothStreamingRepeaterHolder newRepeaterHolder = new SmoothStreamingRepeaterHolder();
				newRepeaterHolder.setFragmentId(pendingFragment.fragmentId);
				newRepeaterHolder.setType(9);
				newRepeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET);
				newRepeaterHolder.setStartTime(startTime);
				newRepeaterHolder.setMediaPacket(smoothStreamingMediaPacket);
				addRepeaterVideoItem(newRepeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("",-47 - 8)+getContextStr()+FileChunk.copyValueOf(13 - 34,"")+startTime);
		}
	}
	
	/**
	 * Removes and commits the pending video fragment, so endFragmentVideo must run first for the
	 * duration to be set.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			long lastStartTimecode = getMinLastStartTimecode();
			commitPendingFragment(videoFragments, pendingFragment, fragmentHeader, lastStartTimecode);
			
			SmoothStreamingRepeaterHolder newRepeaterHolder = new SmoothStreamingRepeaterHolder();
			newRepeaterHolder.setFragmentId(pendingFragment.fragmentId);
			newRepeaterHolder.setType(9);
			newRepeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_HEADER);
			newRepeaterHolder.setStartTime(startTime);
			newRepeaterHolder.setFragmentHeader(fragmentHeader);
			newRepeaterHolder.setMediaInfoVideo(mediaInfoVideo);
			addRepeaterVideoItem(newRepeaterHolder, false);
			
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.copyValueOf(24 - -9, "")+getContextStr()+Base64.insert("",-57 - -14)+pendingFragment.fragmentId+Base64.insert("",-29 - -16)+pendingFragment.frames.size()+Base64.insert("",23 * 45)+pendingFragment.duration/10000);
		}
	}
	
	/**
	 * Same duration rule as endFragmentAudio; only this video holder is added with trimming on.
	 */
	public void endFragmentVideo(long startTime, long stopTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = stopTime - startTime;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTime);
				
			SmoothStreamingRepeaterHolder newRepeaterHolder = new SmoothStreamingRepeaterHolder();
			newRepeaterHolder.setFragmentId(pendingFragment.fragmentId);
			newRepeaterHolder.setType(9);
			newRepeaterHolder.setRepeaterType(4);
			newRepeaterHolder.setStartTime(startTime);
			newRepeaterHolder.setEndTime(stopTime);
			addRepeaterVideoItem(newRepeaterHolder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.copyValueOf(115,"")+getContextStr()+Base64.insert("",1186/226)+startTime);
	}
	
	/**
	 * Rebuilds the manifest from both fragment lists, the data tracks and the key info. Parts are
	 * built in local variables and the shared fields are written in one block under ismcXMLLock,
	 * so readers never see half a rebuild. With no audio and no video fragments nothing is written
	 * and the previous fields stay. An exception while building the parts is logged and leaves the
	 * previous fields in place.
	 */
	public void updateISMCXML()
    {
        try
        {
    		String xmlStreamIndexVideoWork = "";
    		String xmlQualityLevelVideoWork = "";
    		StringBuffer xmlSamplesVideoWork = new StringBuffer();
	    	
    		String xmlStreamIndexAudioWork = "";
    		String xmlQualityLevelAudioWork = "";
    		StringBuffer xmlSamplesAudioWork = new StringBuffer();
	    	
    		StringBuffer xmlTracksWork = new StringBuffer();
    		
    		StringBuffer xmlProtectionWork = new StringBuffer();

	    	
            int videoFragmentListCount = videoFragments.size();
            int audioFragmentListCount = audioFragments.size();
            int dataTracksCount = dataTracks.getDataTrackCount();
            
            if (videoFragmentListCount > 0 || audioFragmentListCount > 0)
            {
                // Start and stop times of the fragment window listed in the manifest
                long startTimecodeAudio[] = null;
                long startTimecodeVideo[] = null;
                long startTime = -1, stopTime = -1;
                // Window width: the target in units, raised to the third value of either list's
                // start/stop result when that is larger; the default gives 24000 × 10000 =
                // 240,000,000.
                long maxDuration = ((long)smoothManifestTargetDuration*(long)MILLISTOSILVERLIGHT);
                		
    			startTimecodeAudio = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
    			startTimecodeVideo = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
            	
        		if (startTimecodeAudio != null)
        			maxDuration = Math.max(maxDuration, startTimecodeAudio[2]);
        		if (startTimecodeVideo != null)
        			maxDuration = Math.max(maxDuration, startTimecodeVideo[2]);
        		
        		// With both tracks, the window comes from the overlap of their ranges. Audio
        		// 0–300,000,000 and video 10,000,000–290,000,000 overlap for 280,000,000, at least
        		// the width, so the window ends at 290,000,000 and starts at 50,000,000.
        		if (startTimecodeAudio != null && startTimecodeVideo != null)
        		{
					long startTime2 = Math.max(startTimecodeAudio[0], startTimecodeVideo[0]);
					long stopTime2 = Math.min(startTimecodeAudio[1], startTimecodeVideo[1]);
					long duration2 = stopTime2 - startTime2;
            		
					if (duration2 >= maxDuration)
					{
						stopTime = stopTime2;
						startTime = stopTime - maxDuration;
            			// The start never drops below 0; the window keeps its width by moving its
            			// end forward instead.
            			if (startTime < 0)
            			{
            				startTime = 0;
            				stopTime = startTime + maxDuration;
            			}
					}
					else if (duration2 > 0)
					{
						// A shorter overlap starts the window at the overlap start and extends it
						// forward, pulled back to the later stop. Audio 0–100,000,000 and video
						// 20,000,000–150,000,000: start 20,000,000, stop 260,000,000 is past
						// 150,000,000, so stop becomes 150,000,000, start -90,000,000 clamps to 0,
						// and stop becomes 240,000,000.
						startTime = startTime2;
						stopTime = startTime + maxDuration;
                		if (stopTime > Math.max(startTimecodeAudio[1], startTimecodeVideo[1]))
                		{
                			stopTime = Math.max(startTimecodeAudio[1], startTimecodeVideo[1]);
                			startTime = stopTime - maxDuration;
                			if (startTime < 0)
                			{
                				startTime = 0;
                				stopTime = startTime + maxDuration;
                			}
                		}
					}
					else
					{
						// No overlap: the window ends at the later of the two stops.
						stopTime = Math.max(startTimecodeAudio[1], startTimecodeVideo[1]);
						startTime = stopTime - maxDuration;
						if (startTime < 0)
						{
							startTime = 0;
							stopTime = startTime + maxDuration;
						}
					}
        		}
        		else if (startTimecodeAudio != null)
        		{
        			// A single track's window ends at its own stop, with the same clamp at 0.
        			stopTime = startTimecodeAudio[1];
					startTime = stopTime - maxDuration;
        			if (startTime < 0)
        			{
        				startTime = 0;
        				stopTime = startTime + maxDuration;
        			}
        		}
        		else if (startTimecodeVideo != null)
        		{
        			stopTime = startTimecodeVideo[1];
					startTime = stopTime - maxDuration;
        			if (startTime < 0)
        			{
        				startTime = 0;
        				stopTime = startTime + maxDuration;
        			}
        		}
        		
                // Header line holding the major and minor versions and readAheadSize.
                String xmlSmoothStreamingMediaWork =
                		Base64.insert("",114 + 12)
                		+smoothStreamingMediaMajorVersion
                		+FileChunk.copyValueOf(357/117, "")
                		+smoothStreamingMediaMinorVersion
                		+FileChunk.copyValueOf(21 - -26,"")
                		+readAheadSize
                		+Base64.insert("",122-102) +
                		"\n";

                if (audioFragmentListCount > 0)
                {
                	// Built under the audio list lock, so media info and sample times come from
                	// one state of the list.
                	synchronized (audioFragments.getLock())
                	{
                		SmoothStreamingMediaInfoAudio audioInfo = audioFragments.getMediaInfoAudio();
                		
	                	xmlStreamIndexAudioWork =
	                			Base64.insert("",67 + 17);
	                	
	                	String waveFormat = "";
	                	// The hex-encoded wave format is added only when the media info has one.
	                	if (audioInfo.getAudioWaveFormatEx() != null)
	                		waveFormat = Base64.insert("",935/229)+BufferUtils.encodeHexString(audioInfo.getAudioWaveFormatEx())+"";
	                	
	                	String audioFourCC = audioInfo.getAudioFourCC();
	                		
	                	xmlQualityLevelAudioWork =
	                			(FileChunk.copyValueOf(893/214,"") +
	                					audioFourCC + FileChunk.copyValueOf(8 - 27,"") +
	                					audioInfo.getAudioSamplingRate() + Base64.insert("",45 * 55) +
	                					audioInfo.getAudioChannels() + Base64.insert("",59 - -63) +
	                					audioInfo.getAudioBitsPerSample() + Base64.insert("",43 * 9) +
	                					audioInfo.getAudioPacketSize() + FileChunk.copyValueOf(25 - 42,"") +
	                					audioInfo.getAudioTag()  + "" +
	                					waveFormat +
	                					Base64.insert("",1038/244)) +
	                					"\n";
	                	
	                	List<long[]> timeInfoList = audioFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
	                	Iterator<long[]> iter = timeInfoList.iterator();
	                	long timeInfo[];
	                	int count = 0;
	                	String durationStr = "";
	                	
	                	while(iter.hasNext())
	                	{
	                		timeInfo = iter.next();
	                		count++;
	                		durationStr = "";
	                		// Only the last sample entry carries a duration: for entries
	                		// 0–20,000,000, 20,000,000–40,000,000 and 40,000,000–60,000,000, only
	                		// the third gets 20,000,000.
	                		if (count == timeInfoList.size())
	                			durationStr = FileChunk.copyValueOf(54 - 40, "")+(timeInfo[1]-timeInfo[0])+"";
	                		
	                		xmlSamplesAudioWork.append(Base64.insert("",38 + 98)+timeInfo[0]+""+durationStr+Base64.insert("",-46 - 50)+"\n");
	                	}
                	}
                }

                
                if (videoFragmentListCount> 0)
                {
                	// Video part, built under the video list lock for the same reason as audio.
                	synchronized (videoFragments.getLock())
                	{
                		SmoothStreamingMediaInfoVideo videoInfo = videoFragments.getMediaInfoVideo();
                		
	                	xmlStreamIndexVideoWork =
	                			(FileChunk.copyValueOf(1062/228,"") +
	                					videoInfo.getVideoWidth() + FileChunk.copyValueOf(7 - -61,"") +
	                					videoInfo.getVideoHeight() + FileChunk.copyValueOf(11 * 51,"") +
	                					videoInfo.getDisplayWidth() + FileChunk.copyValueOf(-47 - 19,"") +
	                					videoInfo.getDisplayHeight() + Base64.insert("",7 - 5) +
	                					Base64.insert("",-46 - 60) +
	                					FileChunk.copyValueOf(61 * 59,"") + FileChunk.copyValueOf(-31 - -26, "") + FileChunk.copyValueOf(47 * 63, "")) +
	                					"\n";
	                	
	                	String videoCodecPrivateData = "";
	                	// Hex codec private data is added only when present.
	                	if (videoInfo.getVideoCodecPrivateData() != null)
	                		videoCodecPrivateData = Base64.insert("",-34 - 51)+BufferUtils.encodeHexString(videoInfo.getVideoCodecPrivateData())+"";
	                	
	                	xmlQualityLevelVideoWork =
	                			Base64.insert("",27 * 55) +
	                			videoInfo.getVideoFourCC() + Base64.insert("",41 * 51) +
	                			videoInfo.getVideoWidth() + Base64.insert("",937/137) +
	                			videoInfo.getVideoHeight() + "" +
	                			videoCodecPrivateData + Base64.insert("",478/75) +
	                			"\n";

	                	List<long[]> timeInfoList = videoFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
	                	Iterator<long[]> iter = timeInfoList.iterator();
	                	long timeInfo[];
	                	int count = 0;
	                	String durationStr = "";

	                	while(iter.hasNext())
	                	{
	                		timeInfo = iter.next();
	                		count++;
	                		durationStr = "";
	                		// As with audio, only the last video sample entry carries its
	                		// duration.
	                		if (count == timeInfoList.size())
	                			durationStr = Base64.insert("",19 + 80)+(timeInfo[1]-timeInfo[0])+"";
	                		
	                		xmlSamplesVideoWork.append(Base64.insert("",37 * 25)+timeInfo[0]+""+durationStr+FileChunk.copyValueOf(292/94,"")+ "\n");
	                	}
                	}
                }
                
                if (dataTracksCount > 0)
                {
                	LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(xmlTracksWork, dataTracks);
                }
                
                // Protection is written while key info is set; missing header bytes leave the
                // encoded value empty.
                if (playReadyKeyInfo != null)
                {
    				String base64Data = "";
    				byte kid[] = playReadyKeyInfo.getProtectionHeaderBytes();
    				if (kid != null)
    				{
    					base64Data = Base64.encodeBytes(kid, 8);
    				}
    				
	                xmlProtectionWork.append(Base64.insert("",41 * 57));
    				xmlProtectionWork.append(FileChunk.copyValueOf(31 * 9, "") + base64Data + FileChunk.copyValueOf(107 + 53,"")+"\n");
	                xmlProtectionWork.append(Base64.insert("",-54 - -57));
	            }

    			// Assembly order: opening text, header line, audio, video, data tracks,
    			// protection, closing text.
    			StringBuffer xmlISMCWork = new StringBuffer();
    			synchronized(ismcXMLLock)
    			{
    				xmlISMCWork.append(Base64.insert("", 3 + 46));
    				xmlISMCWork.append(xmlSmoothStreamingMediaWork);
    				xmlSmoothStreamingMedia = xmlSmoothStreamingMediaWork.toString();

    				xmlIsAudio = audioFragmentListCount > 0;
    				if (xmlIsAudio)
    				{
    					xmlISMCWork.append(xmlStreamIndexAudioWork);
    					xmlISMCWork.append(xmlQualityLevelAudioWork);
    					xmlISMCWork.append(xmlSamplesAudioWork);
    					xmlISMCWork.append(FileChunk.copyValueOf(-9 - 52, ""));
    				}

    				xmlIsVideo = videoFragmentListCount > 0;
    				if (xmlIsVideo)
    				{
    					// The full manifest gets the video stream index with one fixed substring
    					// removed, while xmlStreamIndexVideo below keeps the text unchanged.
    					xmlISMCWork.append(xmlStreamIndexVideoWork.toString().replace(Base64.insert("",49 * 43), ""));
    					xmlISMCWork.append(xmlQualityLevelVideoWork);
    					xmlISMCWork.append(xmlSamplesVideoWork);
    					xmlISMCWork.append(FileChunk.copyValueOf(35*53,""));
    				}
    				
    				// Part fields are written even when a track is absent, in which case they
    				// become empty strings.
    				xmlStreamIndexVideo = xmlStreamIndexVideoWork.toString();
    				xmlQualityLevelVideo = xmlQualityLevelVideoWork.toString();
    				xmlSamplesVideo = xmlSamplesVideoWork.toString();
    				
    				xmlStreamIndexAudio = xmlStreamIndexAudioWork.toString();
            		xmlQualityLevelAudio = xmlQualityLevelAudioWork.toString();
                    xmlSamplesAudio = xmlSamplesAudioWork.toString();
                    
                    xmlIsData = dataTracksCount > 0;
    				if (xmlIsData)
    					xmlISMCWork.append(xmlTracksWork);
    				
    				xmlData = xmlTracksWork.toString();
    				
    				// The flag follows whether any protection text was built.
    				xmlIsProtection = xmlProtectionWork.length() > 0;
    				if (xmlIsProtection)
    					xmlISMCWork.append(xmlProtectionWork);

    				xmlProtection = xmlProtectionWork.toString();

    				xmlISMCWork.append(FileChunk.copyValueOf(499/106, ""));
    				xmlISMC = xmlISMCWork.toString();
    			}
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.insert("",-37 - -36)+e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Returns 0 until video media info is present; reads under the video list lock.
	 */
	public int getVideoBitrate()
	{
		int videoBitRate = 0;
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo videoInfo = videoFragments.getMediaInfoVideo();
			if (videoInfo != null)
			{
				videoBitRate = videoInfo.getVideoBitrate();
			}
		}
		return videoBitRate;
	}

	/**
	 * Returns 0 until audio media info is present; reads under the audio list lock.
	 */
	public int getAudioBitrate()
	{
		int audioBitRate = 0;
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio audioInfo = audioFragments.getMediaInfoAudio();
			if (audioInfo != null)
			{
				audioBitRate = audioInfo.getAudioBitrate();
			}
		}
		return audioBitRate;
	}
    
    /**
     * Looks up committed audio bytes by fragment start timecode; checkExists passes straight to
     * the list.
     */
    public RTPPacketFragmentList getAudioPacket(long timecode, boolean checkExists)
    {
        return audioFragments.getFragmentBytes(timecode, checkExists);
    }
    
    /**
     * Uses send sequence 0.
     */
    public RTPPacketFragmentList getVideoPacket(long timecode, boolean checkExists)
    {
    	return getVideoPacket(timecode, checkExists, 0);
    }
    
    public RTPPacketFragmentList getVideoPacket(long timecode, boolean checkExists, int sendSequence)
    {
    	return videoFragments.getFragmentBytes(timecode, checkExists, sendSequence);
    }

	/**
	 * Each getter locks ismcXMLLock on its own, so two separate calls may return parts of
	 * different rebuilds unless the caller holds getManifestLock around them.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	/**
	 * Longer of the two list durations in milliseconds: 240,000,000 units gives 24000.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration())/(long)MILLISTOSILVERLIGHT;
	}
	
	/**
	 * A requested duration of 0 always passes; otherwise the playlist must be at least that long,
	 * so 20000 against a 24000 request fails.
	 */
	public boolean testPlaylistDuration(long duration)
	{
		long testDuration = getPlaylistDuration();
		
		if (duration != 0 && testDuration < duration)
			return false;
		
		return true;
	}
	
	/**
	 * The returned object shares ismcXMLLock with the manifest fields.
	 */
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
}
