/*
 * Holds a video stream's coded size, display size, profile, level and frame rate on top of the
 * base codec info, and copies, compares, hashes, serializes and formats them. Serialization writes
 * the base class's bytes first, then six 4-byte ints and an 8-byte double, and deserialization
 * reads them back in the same order. getSerializeSize must match the layout serialize writes,
 * because serialize() uses it to size its buffer.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo()
	{
		super();

		// Every instance built here starts with the inherited type field set to 9.
		this.type = 9;
	}

	public void deepCopy(MediaCodecInfoVideo mediaCodecInfo)
	{
		// Base fields are copied first, then each video field, so the result matches what equals
		// compares.
		super.deepCopy(mediaCodecInfo);
		videoWidth = mediaCodecInfo.videoWidth;
		videoHeight = mediaCodecInfo.videoHeight;
		displayWidth = mediaCodecInfo.displayWidth;
		displayHeight = mediaCodecInfo.displayHeight;
		videoProfile = mediaCodecInfo.videoProfile;
		videoLevel = mediaCodecInfo.videoLevel;
		frameRate = mediaCodecInfo.frameRate;
	}

	public boolean equals(MediaCodecInfoVideo mediaCodecInfo)
	{
		// The base comparison runs first; the video fields are then compared one by one, including
		// frameRate with ==.
		return super.equals(mediaCodecInfo) && videoWidth == mediaCodecInfo.videoWidth && videoHeight == mediaCodecInfo.videoHeight && displayWidth == mediaCodecInfo.displayWidth
				&& displayHeight == mediaCodecInfo.displayHeight && videoProfile == mediaCodecInfo.videoProfile && videoLevel == mediaCodecInfo.videoLevel && frameRate == mediaCodecInfo.frameRate;
	}

	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + videoWidth;
		result = 31 * result + videoHeight;
		result = 31 * result + displayWidth;
		result = 31 * result + displayHeight;
		result = 31 * result + videoProfile;
		result = 31 * result + videoLevel;
		// The double is folded in as two 32-bit halves of its bit pattern; for example, a
		// frameRate of 0.0 has all-zero bits, so both terms add 0.
		long temp = Double.doubleToLongBits(frameRate);
		result = 31 * result + (int) (temp >>> 32);
		result = 31 * result + (int) temp;
		return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	// 6 * int + 8 byte double
	public int getSerializeSize()
	{
		// Base size plus 24 bytes for the six ints plus 8 for the frame rate, so it is always the
		// base size plus 32.
		return super.getSerializeSize() + 6 * 4 + 8;
	}

	public int serialize(byte[] buf, int offset)
	{
		// The base class writes its bytes first and returns the offset just past them, where the
		// video fields begin.
		offset = super.serialize(buf, offset);
		BufferUtils.intToByteArray(videoWidth, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(videoHeight, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(displayWidth, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(displayHeight, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(videoProfile, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(videoLevel, buf, offset, 4); offset += 4;
		
		// The frame rate is stored as its raw IEEE 754 bit pattern so deserialize can restore it
		// exactly with longBitsToDouble.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buf, offset, 8); offset += 8;
		
		return offset;
		
	}

	public byte[] serialize()
	{
		// Sized from getSerializeSize, so any field added to serialize(byte[], int) must also be
		// counted there.
		byte[] buffer = new byte[this.getSerializeSize()];
		this.serialize(buffer, 0);
		return buffer;
	}


	/**
	 * Returns the offset after the last byte read; length is compared against offset as an end
	 * bound, so with offset 40 after the ints and length 44, the frame rate is skipped and keeps
	 * its previous value.
	 */
	public int deserialize(byte[] buf, int offset, int length)
	{
		offset = super.deserialize(buf, offset, length);
		videoWidth = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		videoHeight = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		displayWidth = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		displayHeight = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		videoProfile = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		videoLevel = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;

		// frame rate is only present after version 1
		if (version > 1 && (offset + 8 <= length))
		{
			long tmpLong = BufferUtils.byteArrayToLong(buf, offset, 8);
			frameRate = Double.longBitsToDouble(tmpLong);
			offset += 8;
		}
		
		return offset;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public String toString()
	{
		// For codec id 7, profile and level are passed through the H264Utils lookups; for any
		// other codec they are printed as plain integers.
		return String.format(FileChunk.copyValueOf(415 / 111, ""),
				FLVUtils.videoCodecToString(codecId), codecId == 7?H264Utils.profileIDCToString(videoProfile):Integer.toString(videoProfile),
				codecId == 7?H264Utils.levelIDCToString(videoLevel):Integer.toString(videoLevel),videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
	}
	
	public String toCodecsStr()
	{
		// This initial value is returned unchanged when the codec id matches none of the cases
		// below.
		String codecs = Base64.insert("", -30 - -63);
		switch (this.getCodecId())
		{
			case 2:		codecs = FileChunk.copyValueOf(27 * 23, ""); break;
			case 3:		codecs = Base64.insert("", 209 / 69); break;
			case 4:		codecs = Base64.insert("", 27 - -49); break;
			case 5:		codecs = FileChunk.copyValueOf(17 * 41, ""); break;
			case 6:		codecs = FileChunk.copyValueOf(-17 - -29, ""); break;
			case 7:
			{
				int levelId = this.getVideoLevel();
				int profileId = this.getVideoProfile();
				// A profile or level of zero or below selects a fixed fallback string instead of
				// building one from the ids.
				if (levelId <= 0 || profileId <= 0)
					codecs = FileChunk.copyValueOf(54 - 13, "");
				else
				{
					codecs = Base64.insert("", 47 * 5);
					// The profile and level ids are appended as decimal numbers through string
					// concatenation.
					codecs += profileId;
					codecs += "";
					codecs += levelId;
				}
				break;
			}
			case 8:		codecs = FileChunk.copyValueOf(1013 / 246, ""); break;
			case 9:		codecs = FileChunk.copyValueOf(97 - 2, ""); break;
			case 10:	codecs = FileChunk.copyValueOf(28 + 118, ""); break;
			case 11:	codecs = FileChunk.copyValueOf(1192 / 175, ""); break;
		}
		return codecs;
	}
}
