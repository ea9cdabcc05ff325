/*
 * Replays a stored media file into a Publisher as a live stream, paced by the wall clock. The
 * constructor splits the stream name from its extension, then creates and opens a media reader
 * through the factory. A seek call positions the reader and records the timecode it landed on.
 * Each play call asks the reader for packets up to that timecode plus the time elapsed since the
 * first play, rebases their timecodes onto the offset, and passes audio, video and data to the
 * publisher. Callers construct, optionally seek, call play until it returns false, then close.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamName = FileChunk.copyValueOf(853 / 169, "");
    private String streamExtension = FileChunk.copyValueOf(111 + 37, "");
    /**
     * Added to each packet's distance from startTimecode, so outgoing timecodes begin at this
     * value.
     */
    private long timecodeOffset = 0;
	/**
	 * -1 means no anchor yet; the first play call sets it to the current time.
	 */
	private long realTimeStartTime = -1;

	private Publisher publisher = null;
	/**
	 * Set by a successful seek and used as the base for rebasing in play; it stays 0 if no seek
	 * succeeds.
	 */
	private long startTimecode = 0;
	
    private IMediaReader mediaReader = null;
    private PlaylistCursor playlistCursor = null;
    /**
     * Scratch array of eight longs, reused by every writePackets call.
     */
    private long[] writeBuffer;
	private boolean debugEnabled = false;
	
	/**
	 * Zero means no limit; otherwise play stops once a packet lies more than this many
	 * milliseconds past startTimecode.
	 */
	private long duration = 0;
	/**
	 * Cleared after the first forwarded packet, so metadata goes out only once per provider.
	 */
	private boolean metadataPending = true;

	public PublishingProviderMediaReader(Publisher publisher, long timecodeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timecodeOffset = timecodeOffset;
		
		// A failure here is only logged, which can leave mediaReader null; seek and play then
		// return false.
		try
		{
			// The code takes element 0 as the bare name and element 1 as the extension.
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, FileChunk.copyValueOf(136 / 35, ""));
			String cleanStreamName = streamInfo[0];
			String streamExt = streamInfo[1];
			
			boolean hasMarker = cleanStreamName.indexOf(FileChunk.copyValueOf(26 + 56, "")) >= 0;

			int filenamePos = cleanStreamName.indexOf("");
			if (!hasMarker && filenamePos >= 0)
			{
				cleanStreamName.substring(filenamePos + 1);
				cleanStreamName = cleanStreamName.substring(0, filenamePos);
			}
			
			this.streamName = cleanStreamName;
			this.streamExtension = streamExt;
			
			// Must run after the fields above are assigned, because createMediaReader reads
			// streamName and streamExtension.
			mediaReader = createMediaReader(publisher.getAppInstance());
			
			playlistCursor = new PlaylistCursor();
        	writeBuffer = new long[8];

			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();

		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.copyValueOf(7 - -6, "") + e.toString());
    	}

    }

	private final IMediaReader createMediaReader(IApplicationInstance appInstance)
	{
		String fileExt = streamExtension;
		// The lowercased form is used only for the factory lookup; init receives the extension in
		// its original case.
		fileExt = fileExt.toLowerCase();
		
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileExt);
		// The factory may return null, in which case nothing is opened and the provider stays
		// inert.
		if (mediaReader != null)
		{
    		String storageDir = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), streamExtension, storageDir, streamName);
			mediaReader.open(storageDir, streamName);
		}
		
		return mediaReader;
	}
	
	public boolean seek(long timecode)
	{
		return seek(timecode, 3);
	}
	
	public boolean seek(long timecode, int seekMode)
	{
		boolean isValid = false;
		
		// If the reader is missing, closed, or returns no result, this returns false and leaves
		// startTimecode unchanged.
		if (mediaReader != null && mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(timecode, seekMode);
			if (seekResult != null)
			{
				long resultTimecode = 0;
				// the first branch is always taken: a valid video position is preferred
				switch(1)
				{
					case 1:
					{
						// A null video position counts as no video position, so the general stream
						// position is used instead.
						boolean hasVideoPos = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid();
						
						if (hasVideoPos)
						{
							resultTimecode = seekResult.getResultVideoTimecode();
							mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
							break;
						}
						else
						{
							resultTimecode = seekResult.getResultTimecode();
							mediaReader.setStreamPosition(seekResult.getStreamPos());
							break;
						}
					}
					
					case 3:
					case 4:
					{
						resultTimecode = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
					}						
				}
				
				// Example: a seek to 10000 that lands at 9800 makes a packet at 9850 go out as
				// timecodeOffset + 50.
				startTimecode = resultTimecode;
				isValid = true;
			}
		}
		
		return isValid;
	}
	
	public boolean play(Publisher intPublisher)
    {
        long currentTimeMs = 0;
        
		if (realTimeStartTime == -1)
		{
			realTimeStartTime = System.currentTimeMillis();
		}
        
        boolean result = true;
        try
        {
    		// Example: with startTimecode 5000 and 2000 ms elapsed, the reader is asked for
    		// packets up to 7000, which paces output in real time.
    		currentTimeMs = System.currentTimeMillis() - realTimeStartTime;
			long toTimecode = startTimecode + currentTimeMs;
			if (mediaReader != null && mediaReader.isOpen())
			{
				PlaylistWriteControl playlistWriteControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults playlistReaderWriteResults = playlistCursor.getWriteResults();
				playlistWriteControl.setMaxTC(toTimecode);
                // A new list on each call means only the packets read by this call are forwarded.
                List<AMFPacket> rtmpPacketList = new ArrayList<AMFPacket>();
				mediaReader.writePackets(rtmpPacketList, playlistCursor, playlistWriteControl, playlistReaderWriteResults, writeBuffer, null);
				
				// The end flag makes play return false, but packets already read in this batch are
				// still forwarded.
				result = !playlistReaderWriteResults.isHitEnd();

				for(AMFPacket rtmpPacket : rtmpPacketList)
				{
					long deltaTimecodeMs = rtmpPacket.getAbsTimecode() - startTimecode;

					// Packets earlier than the seek point are dropped.
					if (deltaTimecodeMs < 0)
						continue;
						
					long newTimecode = timecodeOffset + deltaTimecodeMs;

					// Example: with duration 30000, a delta of 30001 stops playback, and the rest
					// of the batch is discarded.
					if (duration > 0 && deltaTimecodeMs > duration)
					{
						result = false;
						break;
					}

					// Metadata is sent before the first forwarded packet and carries that packet's
					// timecode.
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaDataList = mediaReader.getMetadata();
								Iterator<ByteBuffer> iter = metaDataList.iterator();
								while (iter.hasNext())
								{
									ByteBuffer metaData = iter.next();
									byte[] metaDataArray = metaData.array();
									if (metaDataArray == null)
										continue;
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.insert("", 401 / 110) + newTimecode);
									intPublisher.addDataData(metaDataArray, metaDataArray.length, newTimecode);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", 462 / 151) + e.toString());
								e.printStackTrace();
							}
						}
						metadataPending = false;
					}

					// These are the RTMP message types: 8 audio, 9 video, 15 and 18 data. Any
					// other type is ignored.
					switch (rtmpPacket.getType())
					{
						case 8:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.insert("", 89 + 118) + newTimecode);
							intPublisher.addAudioData(rtmpPacket.getData(), rtmpPacket.getSize(), newTimecode);
							break;
						case 9:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.copyValueOf(38 - 42, "") + (FLVUtils.isVideoKeyFrame(rtmpPacket) ? "" : "") + "" + newTimecode);
							intPublisher.addVideoData(rtmpPacket.getData(), rtmpPacket.getSize(), newTimecode);
							break;
						case 15:
						case 18:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.copyValueOf(25 * 13, "") + newTimecode);
							intPublisher.addDataData(rtmpPacket.getData(), rtmpPacket.getSize(), newTimecode);
							break;
					}
				}
			}
			else
			{
				result = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.copyValueOf(19 * 19, "") + e.toString());
			e.printStackTrace();
		}
		
		return result;
    }	
	
	public void close()
    {
		try
		{
	    	if (mediaReader != null)
	    		mediaReader.close();
	    	// Clearing the reader makes later play and seek calls return false, and a second close
	    	// does nothing.
	    	mediaReader = null;
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", 36 + 98) + e.toString());
    	}
    }

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Replaces the wall-clock anchor that play measures elapsed time from; -1 makes the next play
	 * re-anchor to the current time.
	 */
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

}
