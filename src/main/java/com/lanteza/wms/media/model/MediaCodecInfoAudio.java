/*
 * Describes an audio codec by adding sample rate, channel count, samples per frame and object type
 * to the base fields, with type fixed to 8 so isAudio is true. Equality, hashing, deep copy and
 * serialization each run the base version first, then handle the four ints in one fixed order.
 * serialize, deserialize and getSerializeSize must therefore change together.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;				
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
	public MediaCodecInfoAudio()
	{
		super();
		type = 8;
	}
	
	/**
	 * Overloads rather than overrides equals(Object), so Java picks it only when the argument's
	 * static type is MediaCodecInfoAudio; base fields are compared before the four ints.
	 */
	public boolean equals(MediaCodecInfoAudio other)
	{
		return super.equals(other) &&
		(
			audioSampleFrequency == other.audioSampleFrequency &&
			audioChannels == other.audioChannels &&
			audioSamplesPerFrame == other.audioSamplesPerFrame &&
			audioObjectType == other.audioObjectType
		);
	}
	
	public int hashCode()
	{
		final int prime = 31;
		// Starts from the base hash and mixes in the same four ints that equals compares.
		int hashCode = super.hashCode();
		hashCode = prime * hashCode + audioSampleFrequency;
		hashCode = prime * hashCode + audioChannels;
		hashCode = prime * hashCode + audioSamplesPerFrame;
		hashCode = prime * hashCode + audioObjectType;
		return hashCode;
	}
	
	public void deepCopy(MediaCodecInfoAudio other)
	{
		// The base copy clones the config array, so later changes to the other object's bytes do
		// not reach this one.
		super.deepCopy(other);
		audioSampleFrequency = other.audioSampleFrequency;
		audioChannels = other.audioChannels;
		audioSamplesPerFrame = other.audioSamplesPerFrame;
		audioObjectType = other.audioObjectType;
	}

	/**
	 * Audio sample frequency
	 */
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	/**
	 * Audio channels
	 */
	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	/**
	 * Audio samples per frame
	 */
	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	/**
	 * Audio object type
	 */
	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getSerializeSize()
	{
		// Adds 16 bytes for four 4-byte ints, e.g. a 5-byte config makes the base 9+3+5 = 17 bytes
		// and the total 33.
		int size = super.getSerializeSize() + 16;
		return size;
	}
	
	public int serialize(byte[] buf, int offset)
	{
		// The base record comes first; the returned offset is where the four ints begin.
		offset = super.serialize(buf, offset);
		
		BufferUtils.intToByteArray(audioSampleFrequency, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(audioChannels, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, offset, 4); offset += 4;
		
		return offset;
	}

	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	public int deserialize(byte[] buf, int offset, int leng)
	{
		// Fields are read back in the exact order serialize wrote them; the returned offset points
		// past the last int.
		offset = super.deserialize(buf, offset, leng);
		
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;
		
		return offset;
	}

	public String toString()
	{
		// The object type becomes a profile name only for codec ids 10 and 2; for other ids it is
		// printed as a number.
		String str = String.format(Base64.insert("", 15 - -3),
									FLVUtils.audioCodecToString(codecId),
									audioChannels,
									audioSampleFrequency,
									audioSamplesPerFrame,
									(codecId==10 || codecId==2)?AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+"");
		return str;
	}

	public String toCodecsStr()
	{
		// Default text for any codec id the switch does not list, such as 12 to 14 or negative
		// ids.
		String codecStr = FileChunk.copyValueOf(35 * 39, "");
		
		switch(getCodecId())
		{
			case 0:
				codecStr = Base64.insert("", 30 + 40);
				break;
			case 1:
				codecStr = FileChunk.copyValueOf(41 * 33, "");
				break;
			case 2:
				codecStr = Base64.insert("", 49 * 51)+getAudioObjectType();
				break;
			case 3:
				codecStr = FileChunk.copyValueOf(275 / 46, "");
				break;
			case 4:
				codecStr = Base64.insert("", 1128 / 226);
				break;
			case 5:
				codecStr = FileChunk.copyValueOf(19 * 17, "");
				break;
			case 6:
				codecStr = Base64.insert("", 10 + 54);
				break;
			case 7:
				codecStr = Base64.insert("", 72 + 62);
				break;
			case 8:
				codecStr = Base64.insert("", 17 * 27);
				break;
			case 9:
				codecStr = FileChunk.copyValueOf(11 * 19, "");
				break;
			case 10:
				// The object type is appended only when positive; 0 or less takes the fixed text
				// instead.
				if (getAudioObjectType()>0)
					codecStr = FileChunk.copyValueOf(1143 / 224, "")+getAudioObjectType();
				else
					codecStr = Base64.insert("", 52 - 43);
				break;
			case 11:
				codecStr = FileChunk.copyValueOf(105 - 38, "");
				break;
			case 15:
				codecStr = Base64.insert("", -53 - 45)+getAudioObjectType();
				break;
		}
		return codecStr;
	}

}
