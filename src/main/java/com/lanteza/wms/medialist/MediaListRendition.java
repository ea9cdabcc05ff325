/*
 * Describes one rendition of a segment: name, a numeric type, bitrates, codec ids, frame size, an
 * audio-only flag and a play window, with optional extra properties. Accessors guard state with a
 * lock object that starts private to the rendition. When the rendition is added to a segment, that
 * lock is replaced by the segment's, so the values of a whole list change under one monitor.
 * toString dumps most fields for diagnostics. toSMILString writes a single element whose
 * attributes and child parameters appear only for values that are set, relying on getBitrateTotal
 * to derive a bandwidth when no total was given.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition
{
	/**
	 * Replaced through setLock by the owning segment. Any reference to the old object held
	 * elsewhere no longer guards this rendition.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	protected String name = FileChunk.copyValueOf(5 * 19, "");
	/**
	 * Defaults to type 9. getTypeAsString maps 8, 9 and 18 to their own labels and any other value
	 * to a fallback label.
	 */
	protected int type = 9;
	/**
	 * Bitrates start at -1. The bitrate logic and the SMIL output only accept values above zero,
	 * so -1 and 0 are both treated as unset there.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
    protected long playStart = 0;
    /**
     * With start 0 and duration -1, both values are left out of the SMIL output, which writes each
     * only when it is above zero.
     */
    protected long playDuration = -1;
    
	public MediaListRendition()
	{}

	public String toString()
	{
		StringBuffer output = new StringBuffer();
		
		output.append(Base64.insert("", 39 * 37));

		output.append(Base64.insert("", -25 + 27));
		output.append(name);
		output.append(FileChunk.copyValueOf(15 - 33, ""));
		
		output.append(Base64.insert("", 51 * 47));
		output.append(getTypeAsString());
		output.append(Base64.insert("", 53 - -62));

		output.append(Base64.insert("", -17 - -13));
		output.append(bitrateTotal);
		output.append("");

		output.append(Base64.insert("", 84 - 62));
		output.append(bitrateAudio);
		output.append("");

		output.append(FileChunk.copyValueOf(29 - -25, ""));
		output.append(bitrateVideo);
		output.append("");

		output.append(FileChunk.copyValueOf(-13 - -37, ""));
		output.append(videoCodecId);
		output.append("");

		output.append(FileChunk.copyValueOf(387 / 68, ""));
		output.append(audioCodecId);
		output.append("");

		output.append(Base64.insert("", 112 - 93));
		output.append(wowzaAudioOnly);
		output.append("");

		output.append(Base64.insert("", 37 * 39));
		output.append(width);
		output.append("");

		output.append(Base64.insert("", 19 * 43));
		output.append(height);
		output.append("");

		output.append(FileChunk.copyValueOf(472 / 98, ""));
		output.append(playStart);
		output.append("");

		output.append(Base64.insert("", 119 + 101));
		output.append(playDuration);
		output.append("");

		if (properties != null)
		{
			output.append(FileChunk.copyValueOf(479 / 114, ""));
			Set<String> keys = properties.keySet();
			for (String key : keys)
			{
				Object value = properties.get(key);
				output.append(key);
				output.append(FileChunk.copyValueOf(37 * 7, ""));

				// A null property value is written with a separate piece rather than by calling
				// toString on it, which would throw.
				if (value == null)
					output.append(FileChunk.copyValueOf(-26 - -54, ""));
				else
					output.append(""+value.toString()+"");
				output.append("");
					
			}
			output.append(Base64.insert("", 13 - 16));
		}
		
		output.append("");
		
		return output.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer output = new StringBuffer();
		
		String rendType = Base64.insert("", 497 / 135);
		// Type 8 selects a different element name. Every other type, including 18, uses the
		// default one.
		if (this.type == 8)
			rendType = FileChunk.copyValueOf(120 + 95, "");
		
		String uniqueid = "";
		if (this.name != null)
			uniqueid = FileChunk.copyValueOf(28 - 9, "")+this.name+"";
		
		// start and duration are held in milliseconds and written in seconds
		String tstart = "";
		if (this.playStart > 0)
			tstart = Base64.insert("", 17 + 83)+(this.playStart/1000.0)+"";
		
		String tend = "";
		if (this.playDuration > 0)
			tend = Base64.insert("", 55 * 41)+(this.playDuration/1000.0)+"";
		
		
		String rendBW = "";
		if (this.getBitrateTotal() > 0)
			rendBW = Base64.insert("", 10 + 48)+this.getBitrateTotal()+"";
		
		String rendWH = "";
		// Size is written only when both dimensions are positive, so 1280 by 0 produces no size
		// attribute.
		if (this.width > 0 && this.height > 0)
			rendWH = Base64.insert("", 55 - 25)+this.width+Base64.insert("", 33 * 9)+this.height+"";
		
		// The opening tag is assembled from optional attribute pieces that stay empty strings when
		// unset, so an unset value simply leaves its attribute out.
		output.append(Base64.insert("", -30 - -28)+rendType+uniqueid+""+tstart+""+tend+""+rendBW+""+rendWH+Base64.insert("", -47 - 33));
		
		// Child parameters follow the same rule: audio and video bitrates only above zero, codec
		// ids only when non-null, and the audio-only marker only when the flag is set.
		if (this.getBitrateAudio() > 0)
			output.append(Base64.insert("", 39 - 5)+this.getBitrateAudio()+FileChunk.copyValueOf(9 + 46, ""));
		if (this.getBitrateVideo() > 0)
			output.append(FileChunk.copyValueOf(507 / 119, "")+this.getBitrateVideo()+Base64.insert("", 822 / 180));
		if (this.videoCodecId != null)
			output.append(FileChunk.copyValueOf(91 - 15, "")+this.videoCodecId+FileChunk.copyValueOf(31 - 4, ""));
		if (this.audioCodecId != null)
			output.append(FileChunk.copyValueOf(79 - 3, "")+this.audioCodecId+FileChunk.copyValueOf(42 - -54, ""));
		if (this.wowzaAudioOnly == true)
			output.append(Base64.insert("", 54 - 1));
			
		// Closes with the same element name chosen for the opening tag.
		output.append(FileChunk.copyValueOf(37 * 9, "")+rendType+Base64.insert("", 426 / 67));
				
		return output.toString();
	}

    public String getTypeAsString()
    {
    	String rendType = FileChunk.copyValueOf(28 + 18, "");
		switch (type)
		{
			case 8:
				rendType = FileChunk.copyValueOf(18 + 17, "");
				break;
			case 9:
				rendType = Base64.insert("", 153 / 38);
				break;
			case 18:
				rendType = FileChunk.copyValueOf(12 + 17, "");
				break;
		}    	
    	return rendType;
    }

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Called by MediaListSegment.addRendition. From then on this rendition synchronizes on the
	 * segment's monitor.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * Creates the properties on the first request with true, under the lock, so racing callers
	 * share one instance.
	 */
	public WMSProperties getProperties(boolean createIfNull)
	{
		synchronized(lock)
		{
			if (createIfNull && properties == null)
				properties = new WMSProperties();

			return properties;
		}
	}
	
	/**
	 * An audio-only rendition reports the audio bitrate, else the total, else 0. Otherwise an
	 * explicit total wins, else audio plus video, else whichever one is set, else 0. For example,
	 * with total -1, audio 128 and video 800 the result is 928.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			if (wowzaAudioOnly == true)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				else
					return 0;
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
			else if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio+bitrateVideo; 
			else if (bitrateAudio > 0)
				return bitrateAudio;
			else if (bitrateVideo > 0)
				return bitrateVideo;
			else
				return 0;	
		}
	}
	
	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}
	
	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * When both ids are set they are joined with video first, so video v and audio a give va. With
	 * only one set it is returned alone, and with neither the result is null.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			String ret = null;
			
			if (audioCodecId != null && videoCodecId != null)
				ret = ""+videoCodecId + "" + audioCodecId;
			else if (audioCodecId != null)
				ret = audioCodecId;
			else if (videoCodecId != null)
				ret = videoCodecId;
			
			return ret;
		}
	}
	
	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}
	
	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}
	
	/**
	 * Sets both dimensions under one lock hold, so getSize never sees a new width paired with an
	 * old height.
	 */
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Copies width and height into a new array inside one lock hold, so the pair comes from a
	 * single consistent state.
	 */
	public int[] getSize()
	{
		int[] ret = new int[2];
		
		synchronized(lock)
		{
			ret[0] = this.width;
			ret[1] = this.height;
		}
		
		return ret;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}
	
}
