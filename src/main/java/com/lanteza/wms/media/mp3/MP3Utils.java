package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;

	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";

	public static int layerToObjectType(int layer)
	{
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		switch(layer)
		{
			case 1:
				objectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				objectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				objectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		return objectType;		
	}

	public static int decodeFirstChunkMP3(byte[] buffer, int bufferOffset, long bufferLength, int clientId)
	{
		int bufOffsetGood = -1;

		int offset = 0;
		byte[] header = new byte[4];
		MP3HeaderData headerData = new MP3HeaderData();

		Map frameInfos = new HashMap();
		FrameInfo frameInfoG = null;

		// search buffer to find complete frames		
		while (offset < bufferLength - 4)
		{
			// see if it has a sync word mp3 header
			System.arraycopy(buffer, offset + bufferOffset, header, 0, 4);
			int sync = MP3BufferedDecoder.syncHeader((byte) 0x00, header, headerData);
			if (sync != 0)
			{
				// decode the header
				MP3BufferedDecoder.decodeHeader(sync, 0, headerData);
				int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
				int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
				int bitrate = headerData.bitrate_instant();

				// if chunk size is valid, then determine if the chunk is in order
				if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && bitrate > 0 && samplesPerFrame > 0)
				{
					// preserve bits that won't change over the course of an mp3 stream
					FrameInfo frameInfo = null;
					sync &= ~0x7f3ff;
					String syncStr = Integer.toHexString(sync);
					if (frameInfos.containsKey(syncStr))
					{
						frameInfo = (FrameInfo) frameInfos.get(syncStr);
					}
					else
					{
						frameInfo = new FrameInfo(offset);
						frameInfo.info = Base64.insert("", -64 + 68) + frameSize + Base64.insert("", -40 - 1) + samplesPerFrame + FileChunk.copyValueOf(-41 - 26, "") + bitrate;
						frameInfos.put(syncStr,frameInfo);
					}
					if (frameInfo != null)
						frameInfo.addFrame(offset, frameSize);
				}
			}

			offset++;
		}

		// count the frames that are followed by another frame of the same kind
		Iterator iterator = frameInfos.keySet().iterator();
		while (iterator.hasNext())
		{
			FrameInfo frameInfo = (FrameInfo) frameInfos.get((String) iterator.next());
			for (int i = 0; i < frameInfo.offsets.size() - 1; i++)
			{
				int offset1 = (Integer) frameInfo.offsets.get(i);
				int frameSize = (Integer) frameInfo.framesizes.get(i);
				Integer offset2 = new Integer(offset1 + frameSize + 4);
				if (frameInfo.offsetMap.containsValue(offset2))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = offset1;
				}
			}
		}

		// find the header type with the most number of compatible frames
		FrameInfo frameInfoBest = frameInfoG;
		if (frameInfoBest == null)
		{
			int maxFrameCount = 0;
			iterator = frameInfos.keySet().iterator();
			while (iterator.hasNext())
			{
				FrameInfo frameInfo = (FrameInfo) frameInfos.get((String) iterator.next());
				if (frameInfo.count > maxFrameCount)
				{
					frameInfoBest = frameInfo;
					maxFrameCount = frameInfo.count;
				}
			}
		}

		if (frameInfoBest != null)
		{
			bufOffsetGood = frameInfoBest.offsetGood == -1 ? frameInfoBest.offset : frameInfoBest.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.insert("", -60 - -63) + frameInfoBest.info + Base64.insert("", 49 * 17) + clientId + FileChunk.copyValueOf(300 / 93, "") + bufOffsetGood + Base64.insert("", 43 + 3) + frameInfoBest.count + Base64.insert("", 5 * 29) + frameInfoG);
		}

		return bufOffsetGood;
	}

	private static class FrameInfo
	{
		public int offset = 0;
		public int offsetGood = -1;
		public List offsets = new ArrayList();
		public Map offsetMap = new HashMap();
		public List framesizes = new ArrayList();
		public int count = 0;
		public String info;

		public FrameInfo(int offset)
		{
			this.offset = offset;
		}

		public void addFrame(int offset, int framesize)
		{
			Integer offsetInt = new Integer(offset);
			this.offsets.add(offsetInt);
			this.offsetMap.put(offsetInt, offsetInt);
			this.framesizes.add(new Integer(framesize));
		}
	}
	
	public static byte[] mp3FrameToWaveFormatEX(byte[] mp3Frame)
	{
		// This function takes a single MP3 frame as input and outputs the WAVEFORMATEX structure.  
		int offset = 0;
		byte[] wavFmt = null;
		
		MP3HeaderData headerData = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, mp3Frame, headerData);
		if (header != 0)
		{
			wavFmt = new byte[18];
			
			MP3BufferedDecoder.decodeHeader(header, 0, headerData);

			// WAVEFORMATEX
			
			//typedef struct {
			//   WORD    wFormatTag;
			offset=0;
   			wavFmt[offset+0] = headerData.h_layer < 3 ? (byte)0x50 : (byte)0x55;	// MPEG Audio packets, headers are saved in MPEGLAYER3WAVEFORMAT 
			wavFmt[offset+1] = 0;
			offset += 2;
			//   WORD    nChannels;
			int freq = MP3BufferedDecoder.frequency(headerData);
			int samplesPerFrame =MP3BufferedDecoder.samples_per_frame(headerData); 
			
			int channels = 2;
			switch (headerData.h_mode)
			{
				case 0:	// stereo
				case 1:	// joint stereo
				case 2:	// dual channel
					channels = 2;
					break;
				case 3:	// mono
					channels = 1;
					break;
			}
			BufferUtils.intToByteArray(channels, wavFmt, offset, 2, true);
			offset += 2;
			//   DWORD   nSamplesPerSec;
			BufferUtils.intToByteArray(freq, wavFmt, offset, 4, true);
			offset += 4;
			//   DWORD   nAvgBytesPerSec;
			//		left as zero
			BufferUtils.intToByteArray(0, wavFmt, offset, 4, true);
			offset += 4;
			//   WORD    nBlockAlign;
			//		The block size of the data in bytes. Audio converters and filters will generally base their data requests 
			//		on an even multiple of this size.
			wavFmt[offset+0] = 0x01;	// hard coded to smallest possible value for buffer block size
			wavFmt[offset+1] = 0;
			offset += 2;
			//   WORD    wBitsPerSample;
			wavFmt[offset+0] = 0;		// must always be zero for MP3
			wavFmt[offset+1] = 0;
			offset += 2;
			//   WORD    cbSize;
			BufferUtils.intToByteArray(0, wavFmt, offset, 2, true);
			offset += 2;
			//} WAVEFORMATEX;
		}
		
		return wavFmt;
	}	

	public static int getLayer(byte[] headerBytes, int headerOffset, int headerLength)
	{
		int layer = -1;
		if (headerLength >= 2)
		{
			layer = 4-((headerBytes[headerOffset+1]>>1)&3);
		}
		return layer;
	}

}
