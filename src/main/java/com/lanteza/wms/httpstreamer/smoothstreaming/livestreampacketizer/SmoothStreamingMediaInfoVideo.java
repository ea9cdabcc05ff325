/*
 * Holds video track properties and converts them to and from a versioned binary record built with
 * DataOutputStream and DataInputStream. serialize always writes version 2, and deserialize reads
 * the display size only for versions above 1, otherwise copying the coded width and height. Errors
 * are logged rather than thrown, leaving a null array or a partly filled object.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo 
{
	/**
	 * deserialize starts from these defaults, so any field it does not reach keeps them.
	 */
	private int videoBitrate 				= -1;
	private int videoWidth 					= -1;
	private int videoHeight 				= -1;
	private int displayWidth 				= -1;
	private int displayHeight 				= -1;
	private long videoTrackDuration 		= 0;
	private String videoFourCC 				= "";
	private byte[] videoCodecPrivateData 	= null;
	
	
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] data, int offset, int length)
	{
		SmoothStreamingMediaInfoVideo info = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
			DataInputStream dis = new DataInputStream(bais);
			// Read as a signed byte; version 2 from serialize is the only value above 1 that this
			// class writes.
			int version = dis.readByte();
			info.videoBitrate = dis.readInt();
			// display size defaults to the video size
			info.displayWidth = info.videoWidth = dis.readInt();
			info.displayHeight = info.videoHeight = dis.readInt();
			info.videoTrackDuration = dis.readLong();
			info.videoFourCC = dis.readUTF();
			
			short pdSize = dis.readShort();
			// A length of zero or less leaves videoCodecPrivateData null.
			if (pdSize > 0)
			{
				info.videoCodecPrivateData = new byte[pdSize];
				dis.read(info.videoCodecPrivateData);
			}
			// Example: a version 1 record for 1280x720 yields a display size of 1280x720, while a
			// version 2 record replaces it with the stored display values that follow the codec
			// private data.
			if (version > 1)
			{
				info.displayWidth = dis.readInt();
				info.displayHeight = dis.readInt();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.copyValueOf(221 / 52, "") + e.toString());
		}
		return info;
	}

	/**
	 * The field order must match deserialize. The codec private data length is cast to short, so
	 * only arrays up to 32767 bytes keep their length, and a null array is written as length 0.
	 */
	public byte[] serialize()
	{
		byte[] info = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(2);
			dos.writeInt(videoBitrate);
			dos.writeInt(videoWidth);
			dos.writeInt(videoHeight);
			dos.writeLong(videoTrackDuration);
			dos.writeUTF(videoFourCC);
			if (videoCodecPrivateData != null)
			{
				dos.writeShort((short) videoCodecPrivateData.length);
				dos.write(videoCodecPrivateData);
			}
			else
				dos.writeShort(0);

			// The display size goes last because deserialize looks for it only after the codec
			// private data, and only when the version is above 1.
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);
			info = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.copyValueOf(11 + 8, "") + e.toString());
		}
		return info;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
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

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	/**
	 * Stores the caller's array itself, so later changes to it show up in serialize.
	 */
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	/**
	 * The display size is written by serialize and restored by deserialize, because version 2
	 * records carry it.
	 */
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
}
