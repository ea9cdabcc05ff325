/*
 * Holds AAC frame header values and derives the frame's sample count from its raw data block
 * field.
 */
package com.lanteza.wms.media.aac;

public class AACFrame
{
	public static final int SAMPLES_PER_RAW_DATA_BLOCK = 1024;

	private int size = 0;
	private int rdb = 0;
	private int sampleRate = 0;
	private int rateIndex = 0;
	private int channels = 0;
	private int channelIndex = 0;
	private int profileObjectType = 0;
	private boolean errorBitsAbsent = false;

	public AACFrame()
	{
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	/**
	 * rdb holds one less than the number of raw data blocks, so rdb 0 gives 1024 samples and rdb 3
	 * gives 4096.
	 */
	public int getSampleCount()
	{
		return SAMPLES_PER_RAW_DATA_BLOCK * (this.rdb + 1);
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	/**
	 * The profile is rendered through AACUtils.profileObjectTypeToString, and the sample count is
	 * computed as in getSampleCount.
	 */
	public String toString()
	{
		return "{AACFrame: size: " + size + ", rate: " + sampleRate + ", channels: " + channels + ", samples: " + getSampleCount() + ", rdb: " + rdb + ", profile: " + AACUtils.profileObjectTypeToString(profileObjectType) + "}";
	}
}
