/*
 * Mutable holder for the bytes of an AVC configuration record together with its profile, profile
 * compatibility and level values.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class AVCCData
{
	protected byte[] avccBytes = null;
	protected int avcProfile = 0;
	protected int avcProfileCompat = 0;
	protected int avcLevel = 0;

	public AVCCData()
	{
	}

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
