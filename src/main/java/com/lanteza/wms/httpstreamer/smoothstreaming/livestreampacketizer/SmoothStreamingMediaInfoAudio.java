/*
 * Holds audio track properties and converts them to and from a binary record built with
 * DataOutputStream and DataInputStream. serialize and deserialize must keep the same field order:
 * a format byte, bitrate, duration, sampling rate, channels, bits per sample, packet size, the tag
 * and FourCC as modified UTF-8 strings, then a 2-byte length and the WaveFormatEx bytes. Neither
 * method throws: a failure is logged and yields a null array or a partly filled object.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio 
{
	/**
	 * deserialize starts from these defaults, so any field it does not reach keeps them.
	 */
	private int audioBitrate 						= -1;
	private long audioTrackDuration 				= 0;
	private byte[] audioWaveFormatEx 				= null;
	private int audioSamplingRate  					= -1;
	private int audioChannels 						= -1;
	private int audioBitsPerSample 					= 16;
	private int audioPacketSize 					= 4;
	private String audioTag 						= Base64.insert("", 42 + 64);
	private String audioFourCC 						= Base64.insert("", -32 - 11);
	

	/**
	 * The leading format byte is read and discarded, so any value is accepted. If the data ends
	 * early, the fields read so far keep their values and the rest keep their defaults.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] data, int offset, int length)
	{
		SmoothStreamingMediaInfoAudio info = new SmoothStreamingMediaInfoAudio();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
			DataInputStream dis = new DataInputStream(bais);
			dis.readByte(); //format
			info.audioBitrate = dis.readInt();
			info.audioTrackDuration = dis.readLong();
			info.audioSamplingRate = dis.readInt();
			info.audioChannels = dis.readInt();
			info.audioBitsPerSample = dis.readInt();
			info.audioPacketSize = dis.readInt();
			info.audioTag = dis.readUTF();
			info.audioFourCC = dis.readUTF();
			short wfexSize = dis.readShort();
			// A length of zero or less leaves audioWaveFormatEx null.
			if (wfexSize > 0)
			{
				info.audioWaveFormatEx = new byte[wfexSize];
				dis.read(info.audioWaveFormatEx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.insert("", 519 / 140) + e.toString());
		}
			
		return info;
	}

	/**
	 * A null WaveFormatEx is written as length 0, which deserialize turns back into null; an empty
	 * array round-trips to null the same way. The length is cast to short, so only arrays up to
	 * 32767 bytes keep their length.
	 */
	public byte[] serialize()
	{
		byte[] info = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(1);
			dos.writeInt(audioBitrate);
			dos.writeLong(audioTrackDuration);
			dos.writeInt(audioSamplingRate);
			dos.writeInt(audioChannels);
			dos.writeInt(audioBitsPerSample);
			dos.writeInt(audioPacketSize);
			dos.writeUTF(audioTag);
			dos.writeUTF(audioFourCC);
			if (audioWaveFormatEx != null)
			{
				dos.writeShort((short) audioWaveFormatEx.length);
				dos.write(audioWaveFormatEx);
			}
			else
				dos.writeShort(0);
			info = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.copyValueOf(57 + 6, "") + e.toString());
		}
		return info;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	/**
	 * Stores the caller's array itself, so later changes to it show up in serialize.
	 */
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
		
}
