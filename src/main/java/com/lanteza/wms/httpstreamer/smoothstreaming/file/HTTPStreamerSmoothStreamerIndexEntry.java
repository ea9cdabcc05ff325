/*
 * Describes one rendition of a Smooth Streaming source: its stream name, extension, bitrate labels
 * and media-info holders, plus a media reader that is opened on demand. open builds a disconnected
 * stream and asks the media reader factory for a reader matching the extension. The entry keeps
 * that reader as its Smooth Streaming reader only if it implements IMediaReaderSmoothStreamer, and
 * isOpen reports whether that happened. getAudioFragment and getVideoFragment delegate to that
 * reader, passing this entry back, and can cut the returned list down to one shortened fragment.
 * close drops the reader, so open must run again before fragments can be fetched.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	/**
	 * Passed to the reader in open as the tracks it should serve; both flags are cleared when open
	 * ends without a Smooth Streaming reader.
	 */
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * The default of 9 equals the rendition type that the playlist indexer treats as video; the
	 * index classes overwrite it with the rendition's own type through setEntryType.
	 */
	protected int entryType = 9;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Both lists stay null until a caller sets them; this class only stores and returns them.
	 */
	protected List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected List<SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	/**
	 * baseReader holds whatever the factory returned, even a reader of another kind, so close can
	 * release it. mediaReader is the same object cast to the Smooth Streaming interface, and
	 * isOpen and the fragment getters depend on it.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaStream stream = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected int index = 0;

	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	/**
	 * The index classes copy these in from the index or from a playlist rendition before the entry
	 * is opened.
	 */
	protected long playDuration = -1;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Returns false when this entry's name or extension is null; otherwise both must match by
	 * equals. A null argument throws NullPointerException.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		if (this.streamName == null)
			return false;
		
		if (this.streamExt == null)
			return false;

		return streamName.equals(indexEntry.streamName) && streamExt.equals(indexEntry.streamExt);
	}
	
	public String getStreamName()
	{
		return this.streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamExt()
	{
		return this.streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getBitrate()
	{
		return this.bitrate;
	}
	
	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public boolean isVideo()
	{
		return this.isVideo;
	}
	
	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}
	
	public boolean isAudio()
	{
		return this.isAudio;
	}
	
	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}
	
	public IMediaReaderSmoothStreamer getMediaReader()
	{
		return this.mediaReader;
	}
	
	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return this.videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return this.audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	
	/**
	 * A failing reader close is ignored by the inner catch, so both references are still cleared
	 * and isOpen returns false afterwards.
	 */
	public void close()
	{
		try
		{
			if (this.baseReader != null)
			{
				try
				{
					this.baseReader.close();
				}
				catch (Exception e)
				{
				}
			}
			
			baseReader = null;
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.insert("", 27*11)+e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isOpen()
	{
		return this.mediaReader != null;
	}
	
	/**
	 * Expects name, extension and the audio and video flags to be set beforehand. The reader gets
	 * the track flags, the protocol version and the session before init and open run on it, and it
	 * receives this entry last through indexEntry. Exceptions are logged and leave the entry in
	 * whatever state it had reached.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothStreamingMajorVersion, int smoothStreamingMinorVersion)
	{
		try
		{
			String streamName = this.getStreamName();
			String streamExt = this.getStreamExt();
			MediaStreamMap streams = appInstance.getStreams();
			// A disconnected stream, initialised with the application's stream map and named after
			// this entry, gives the factory call below access to the application instance and the
			// virtual host's reader list.
			this.stream = new MediaStreamDisconnected();
			this.stream.init(streams, 0, new WMSProperties());
			this.stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);

			// The entry's extension plus a fixed suffix; it selects the reader implementation and
			// is passed on to init.
			String srcFileExt = this.streamExt+FileChunk.copyValueOf(254/67, "");

	        this.baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), srcFileExt);
	        // The instanceof test also rejects null; a reader of another kind stays in baseReader
	        // while mediaReader stays null.
	        if (this.baseReader != null && this.baseReader instanceof IMediaReaderSmoothStreamer)
	        {
	        	String srcPath = appInstance.getStreamStoragePath();
	        	this.mediaReader = (IMediaReaderSmoothStreamer)this.baseReader;
	        	this.mediaReader.setSmoothVideo(this.isVideo);
	        	this.mediaReader.setSmoothAudio(this.isAudio);
	        	this.mediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMajorVersion);
	        	this.mediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMinorVersion);
	        	this.mediaReader.setHttpStreamerSession(httpSession);
	        	this.mediaReader.init(appInstance, this.stream, srcFileExt, srcPath, streamName);
	        	this.mediaReader.open(srcPath, streamName);
	        	this.mediaReader.indexEntry(this);
	        }
	        
			// With no Smooth Streaming reader the entry is marked as carrying neither track.
			if (this.mediaReader == null)
			{
				this.setVideo(false);
				this.setAudio(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.copyValueOf(876/179, "")+e.toString());
			e.printStackTrace();
		}
	}

	// Keeps only the first fragment, shortened by 8 bytes
	private final RTPPacketFragmentList trimFragmentHeader(RTPPacketFragmentList rtpPacketFragmentList)
	{
		RTPPacketFragmentList rtpPacketFragmentListCleared = new RTPPacketFragmentList();
		List<RTPPacketFragment> fragmentList = rtpPacketFragmentList.getFragments();
		// Example: a first fragment with offset 0 and length 100 becomes a fragment over the same
		// buffer with offset 0 and length 92, so the 8 bytes come off the end. An empty list, or a
		// first fragment of 8 bytes or fewer, yields an empty list.
		if (fragmentList.size() > 0) {
			RTPPacketFragment fragment = fragmentList.get(0);
			final int totalHeaderSize = 8;
			
			if(fragment.getLen() > totalHeaderSize) {
				int newLen = fragment.getLen() - totalHeaderSize;
				rtpPacketFragmentListCleared.addPacketFragment(new RTPPacketFragment(fragment.getBuffer(), fragment.getOffset(), newLen));
			}
		} 
		return rtpPacketFragmentListCleared;
	}
	
	/**
	 * Returns null when the entry is not open. When includeHeader is true, the reader's list is
	 * replaced by the single trimmed fragment from trimFragmentHeader and any further fragments
	 * are dropped.
	 */
	public RTPPacketFragmentList getAudioFragment(long time, boolean includeHeader)
	{
		RTPPacketFragmentList rtpPacketFragmentList = null;
		
		if (this.mediaReader != null)
		{
			rtpPacketFragmentList = this.mediaReader.getAudioFragment(this, time);
			
			if(includeHeader){
				rtpPacketFragmentList = trimFragmentHeader(rtpPacketFragmentList);
			}
		}
		
		return rtpPacketFragmentList;
	}

	/**
	 * Same flow as getAudioFragment but asks the reader for video: null when not open, trimmed to
	 * one shortened fragment when includeHeader is true.
	 */
	public RTPPacketFragmentList getVideoFragment(long time, boolean includeHeader)
	{
		RTPPacketFragmentList rtpPacketFragmentList = null;
		
		if (this.mediaReader != null)
		{
			rtpPacketFragmentList = this.mediaReader.getVideoFragment(this, time);
			
			if(includeHeader){
				rtpPacketFragmentList = trimFragmentHeader(rtpPacketFragmentList);
			}
		}
		
		return rtpPacketFragmentList;
	}


	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		// An empty string is stored as null, so null is the only value that means no playlist
		// bitrate.
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}
	
	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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
