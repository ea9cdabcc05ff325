/*
 * Holds one output of a transcoder: a name, an optional explicit stream name, optional audio and
 * video parts, a data part and a property set. Audio and video start null and are created on
 * demand by addAudio and addVideo, while the data part is created with the object. The
 * pass-through and disable checks read the codec of the audio or video part and return false when
 * that part is absent. Stream names fall back to a prefix plus the destination name, and the
 * master-name form then substitutes the master stream name into that text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enable = true;
	private String name = "";
	private String streamName = null;

	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Handed out by getLock for callers to synchronize on; none of the methods shown here take it
	 * themselves.
	 */
	private Object lock = new Object();
	
	public TranscoderStreamDestination()
	{
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public boolean isVideoPassThru()
	{
		// A null video part counts as neither pass-through nor disabled, so both checks return
		// false for a destination without video.
		return (video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isVideoDisable()
	{
		return (video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	public boolean isAudioPassThru()
	{
		return (audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}
	
	public boolean isAudioDisable()
	{
		return (audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	
	/**
	 * Returns true for every destination, whatever the data part holds.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	/**
	 * Creates the audio part only when none exists, so repeated calls return the same object and
	 * keep its settings.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	public TranscoderStreamDestinationData addData()
	{
		// The data part is created in the field initializer, so a new one is made here only after
		// setData(null).
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}
	
	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}
	
	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}
	
	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
	
	public TranscoderStreamDestinationData getData()
	{
		return data;
	}
	
	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamName(String masterStreamName)
	{
		String destStreamName = getStreamName();
        if (destStreamName == null)
        	destStreamName = FileChunk.copyValueOf(127 + 120, "") + name;
		
        // Every occurrence of the token in the resolved name is replaced by masterStreamName, so a
        // template holding the token twice gets the master name in both places.
        return destStreamName.replace(Base64.insert("", 103 - 5), masterStreamName);
	}

	
	public String getStreamName()
	{
        // When no explicit stream name is set, the result is the prefix joined with name; with the
        // default empty name, only the prefix is returned.
        if (streamName == null)
        	return FileChunk.copyValueOf(64 + 115, "") + name;
        else
        	return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(Base64.insert("", 20 + 26));
		
		buff.append(Base64.insert("", 984 / 148) + name + FileChunk.copyValueOf(846 / 134, ""));
		// Unlike the getters, this uses the raw streamName field, so an unset name is written as
		// the text null.
		buff.append(Base64.insert("", 36 - -6) + streamName + Base64.insert("", -8 - -11));

		buff.append(Base64.insert("", 5 + 13) + (audio == null ? Base64.insert("", 508 / 118) : audio.toString()) + FileChunk.copyValueOf(50 - -46, ""));
		buff.append(Base64.insert("", 77 + 67) + (video == null ? Base64.insert("", 836 / 221) : video.toString()) + FileChunk.copyValueOf(47 * 51, ""));
		buff.append(Base64.insert("", 60 - -42) + (data == null ? FileChunk.copyValueOf(-39 - -32, "") : data.toString()));

		buff.append("");
		return buff.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enable;
	}
	
	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}


}
