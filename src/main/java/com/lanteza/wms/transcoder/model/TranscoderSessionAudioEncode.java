/*
 * Holds one encoder's audio output settings (channels, sample rate, codec private data, codec info
 * and a setup flag), with each access synchronized on a lock object that setLock can swap for a
 * shared one.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudioEncode
{
	private String name = null;
	private byte[] privateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;
	private boolean setup = false;
	
	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}
	
	/**
	 * Not synchronized itself; threads already inside a block hold the previous object, so
	 * swapping while others use this session leaves them not excluding each other. Set it before
	 * sharing the session.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setEncoderAudioInfo(int channels, int sampleRate) 
	{
		synchronized(lock)
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
		}
	}
	
	/**
	 * Returns the stored array itself; neither this getter nor the setter copies it.
	 */
	public byte[] getAudioPrivateData()
	{
		synchronized(lock)
		{
			return privateData;
		}
	}

	public void setAudioPrivateData(byte[] privateData)
	{
		synchronized(lock)
		{
			this.privateData = privateData;
		}
	}
	
	public int getEncoderChannels()
	{
		synchronized(lock)
		{
			return channels;
		}
	}

	public void setEncoderChannels(int channels)
	{
		synchronized(lock)
		{
			this.channels = channels;
		}
	}

	public int getEncoderSampleRate()
	{
		synchronized(lock)
		{
			return sampleRate;
		}
	}

	public void setEncoderSampleRate(int sampleRate)
	{
		synchronized(lock)
		{
			this.sampleRate = sampleRate;
		}
	}
	
	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return this.codecInfo;
		}

	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}

	}

	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}

}
