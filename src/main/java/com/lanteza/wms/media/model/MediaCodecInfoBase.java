/*
 * Holds the fields shared by codec descriptions: a stream type (8 audio, 9 video), a codec id and
 * an optional config byte array. It also defines the binary record that subclasses append to. The
 * record is a version byte written as 2, a 4-byte type, a 4-byte codec id, a 3-byte config length
 * and then the config bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	/**
	 * Null means no config; the setter stores the given array as is, while deepCopy clones it.
	 */
	protected byte[] codecConfig = null;	

	public MediaCodecInfoBase()
	{
	}

	public void deepCopy(MediaCodecInfoBase other)
	{
		type = other.type;
		codecId = other.codecId;
		codecConfig = null;
		if (other.codecConfig != null)
		{
			codecConfig = new byte[other.codecConfig.length];
			System.arraycopy(other.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}
	
	public boolean equals(MediaCodecInfoBase other)
	{
		if (other == null)
			return false;
		// Arrays.equals treats two null configs as equal and a null config as unequal to an empty
		// one.
		return (type == other.type && 
				codecId == other.codecId && 
				Arrays.equals(codecConfig, other.codecConfig));
	}
	
	public int hashCode()
	{
		final int prime = 31;
		int hashCode = prime * 17 + type;
		hashCode = prime * hashCode + codecId;
		hashCode = prime * hashCode + Arrays.hashCode(codecConfig);
		return hashCode;
	}

	/**
	 * Codec type
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
	
	public boolean isAudio()
	{
		return (type == 8);
	}
	
	public boolean isVideo()
	{
		return (type == 9);
	}

	/**
	 * Codec Id
	 */
	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	
	/**
	 * Codec config
	 */
	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// 9 bytes cover the version byte plus the 4-byte type and codec id.
		int size = 9;

		// codec config
		size += 3;
		size += codecConfig != null?codecConfig.length:0;

		return size;
	}

	public int serialize(byte[] buf, int offset)
	{
		// version
		buf[offset] = 2; offset++;
		BufferUtils.intToByteArray(type, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(codecId, buf, offset, 4); offset += 4;
		
		if (codecConfig != null)
		{
			// A 3-byte length holds config sizes up to 16,777,215 bytes.
			BufferUtils.intToByteArray(codecConfig.length, buf, offset, 3); offset += 3;
			System.arraycopy(codecConfig, 0, buf, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buf, offset, 3); offset += 3;
		}

		return offset;
	}

	public int deserialize(byte[] buf, int offset, int leng)
	{
		// Stores whatever version byte the record holds, though serialize always writes 2.
		version = buf[offset]; offset++;

		type = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;
		codecId = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;

		int codecConfigLen = BufferUtils.byteArrayToInt(buf, offset, 3); offset += 3;
		// A zero length leaves any existing codecConfig in place rather than clearing it.
		if (codecConfigLen > 0)
		{
			codecConfig = new byte[codecConfigLen];
			System.arraycopy(buf, offset, codecConfig, 0, codecConfigLen);
			offset += codecConfigLen;
		}

		return offset;
	}

	public String toCodecsStr()
	{
		return Base64.insert("", 111 + 43);
	}
}
