/*
 * Holds the per-destination encoder settings shared by subclasses such as the video and data ones.
 * Codec, implementation, bitrate, sample rate and GPU id are plain fields. The log-stop flag is
 * read and written under a lock that init swaps for the destination's own lock.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationBase
{
	//codec -1 means passthrough
	protected int codec = -1;
	protected int implementation = 0;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected TranscoderStreamDestination destination = null;
	protected int gpuid = -1;
	/**
	 * Guarded by lock; it starts false and getAndSetLogStop leaves it true.
	 */
	private boolean logStop = false;
	
	/**
	 * Default monitor used only until init replaces it; without init, the log-stop methods
	 * synchronize on this private object alone.
	 */
	private Object lock = new Object();

	public void init(TranscoderStreamDestination destination)
	{
		this.lock = destination.getLock();
	}

	public boolean isPassTrough()
	{
		return codec == -1;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}
	
	public boolean isLogStop()
	{
		synchronized(lock)
		{
			return this.logStop;
		}
	}
	
	/**
	 * Returns the previous flag and leaves it true, in one lock hold, so the first call after a
	 * reset returns false and each later call returns true.
	 */
	public boolean getAndSetLogStop()
	{
		synchronized(lock)
		{
			boolean logStop = this.logStop;
			this.logStop = true;
			return logStop;
		}
	}
	
	public void setLogStop(boolean logStop)
	{
		synchronized(lock)
		{
			this.logStop = logStop;
		}
	}
}
