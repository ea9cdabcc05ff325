/*
 * Collects a track's codec setup and the media values derived from it. An H.264 config is decoded
 * for width and height, an AAC config for channel count and sample rate, and an MP3 frame header
 * can fill the same two audio fields. Callers may also supply pre-formatted bytes, and itemCount
 * follows whichever of addDataType, setBytes or setItemCount ran last. Until something changes
 * them, width and height stay -1, sample rate 0 and channel count 2.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
    private AACFrame aacFrame = null;
	private byte[] bytes = null;
	/**
	 * Each addDataType call appends here and resets itemCount to the list size, so a repeated type
	 * counts twice.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	private int itemCount = 1;

	public QTWriterContextTrackCodecConfig()
	{
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a new list so callers cannot add to or remove from the internal one.
		List<String> dataTypes2 = new ArrayList<String>();
		dataTypes2.addAll(dataTypes);
		return dataTypes2;
	}

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	/**
	 * Counts entries that each start with a 4-byte size covering the whole entry; for 20 bytes
	 * holding sizes 12 then 8, it reads 12 at offset 0, then 8 at offset 12, reaches 20 and
	 * returns 2.
	 */
	private final int countEntries(byte[] bytes)
	{
		int offset = 0;
		int entryCount = 0;
		while (offset + 4 <= bytes.length)
		{
			int atomSize = (int) BufferUtils.byteArrayToLong(bytes, offset, 4);
			offset += atomSize;
			entryCount++;
			// Stops once the sizes reach or pass the array end, so an oversized final entry still
			// counts once; a tail shorter than 4 bytes is not counted.
			if (offset >= bytes.length)
				break;
		}
		return entryCount;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// A null array clears the pre-formatted state but leaves itemCount unchanged.
		if (bytes != null)
		{
			itemCount = countEntries(bytes);
		}
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		// Null clears the decoded info, yet width and height from an earlier config are kept.
		if (h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;
			
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.insert("",49*35) + h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
        // As with H.264, null clears aacFrame but keeps earlier channel and rate values.
        if (aacCodecConfig != null)
        	aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig,0);
        else
        	aacFrame = null;
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.insert("",38-7) + aacFrame.toString());
		}
	}
	
	public void extractAudioDataFromMP3Frame(byte[] data)
	{
		try
		{
			MP3HeaderData headerData = new MP3HeaderData();
			int header = MP3BufferedDecoder.syncHeader((byte) 0x00, data, headerData);
			// syncHeader returning 0 means no frame header was found, and no field changes.
			if (header != 0)
			{
				MP3BufferedDecoder.decodeHeader(header, 0, headerData);
				// mode 3 is single channel
				audioChannelCount = headerData.h_mode == 3 ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(headerData);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.copyValueOf(114+50,"") + audioChannelCount + Base64.insert("",10+57) + audioSampleRate);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.copyValueOf(35*7,"")+e.toString());
			e.printStackTrace();
		}
	}	

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
