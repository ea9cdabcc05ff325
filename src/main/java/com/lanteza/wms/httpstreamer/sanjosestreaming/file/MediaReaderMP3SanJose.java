/*
 * Adapts an MP3 reader to segmented HTTP delivery in two phases. indexFile splits the playable
 * time range of the file into fixed-length slices and records them on a session index item, along
 * with metadata, duration, bitrate and MIME type. fillChunk later turns one slice into packets by
 * reading MP3 frames, either from the current position or after a seek. Both phases hold the
 * inherited lock, so they run one at a time against the shared read position. The slice length and
 * chunk delay come from the application properties and the tuning properties, and are read once
 * per reader, on the first indexFile call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int chunkDelay = 500;
	/**
	 * Slice length in the same millisecond units as duration; the default of 10000 makes
	 * ten-second slices.
	 */
	private int indexItemDuration = 10000;
	/**
	 * Set while the properties are still to be read, and cleared after the first load so later
	 * calls keep the loaded values.
	 */
	private boolean propertiesLoaded = true;

	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext streamerContext = indexItem.getIndex().getApplicationContext();
			if (streamerContext != null)
			{
				WMSProperties props = streamerContext.getProperties();
				WMSProperties tuneProps = streamerContext.getAppInstance().getHTTPStreamerProperties();

				// The application properties are read first, then the HTTP streamer tuning
				// properties may override them; each lookup passes the current value as its
				// default.
				chunkDelay = props.getPropertyInt(FileChunk.copyValueOf(-62 - -17, ""), chunkDelay);
				chunkDelay = tuneProps.getPropertyInt(FileChunk.copyValueOf(19 * 57, ""), chunkDelay);

				indexItemDuration = props.getPropertyInt(Base64.insert("", 885 / 226), indexItemDuration);
				indexItemDuration = tuneProps.getPropertyInt(FileChunk.copyValueOf(39 * 11, ""), indexItemDuration);
			}

			// Cleared even when no context was found, so in that case the defaults stay for the
			// life of this reader.
			propertiesLoaded = false;
		}
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		synchronized (lock)
		{
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mime = Base64.insert("", 1280 / 237);
				
				if (metaData != null)
					indexItem.setMetaData(metaData);
				indexItem.setDuration(this.duration);
				indexItem.setMimeType(mime);
				// Bits per second from bytes and milliseconds, e.g. 1,250,000 bytes over 100000 ms
				// gives 1,250,000*8*1000/100000 = 100000; the guard avoids dividing by zero.
				if (this.streamSize > 0 && this.duration > 0)
					indexItem.setCalculatedBitrate((int) ((this.streamSize * 8 * 1000) / this.duration));
					
				long playStart = indexItem.getPlayStart();
				long playLength = indexItem.getPlayDuration();
				int itemIndexCounter = 0;
	
				// Play window: the start defaults to 0 and the stop to the full duration, and a
				// positive play length is clipped to the file end; e.g. duration 95000, playStart
				// 20000 and playLength 50000 give 20000 to 70000.
				long startTime = 0;
				long stopTime = duration;
				if (playStart > 0) startTime = playStart;
				if (playLength > 0) stopTime = Math.min(duration, playStart + playLength);
				
				long curLength = 0;
				long timestamp = startTime;

				// time for chunks
				do
				{
					// Each slice is indexItemDuration long except the last, which is cut at
					// stopTime; e.g. 0 to 95000 with 10000 slices gives ten items, the last only
					// 5000 long.
					curLength = indexItemDuration;
					if (timestamp + curLength > stopTime)
						curLength = stopTime - timestamp;
					
					// An empty or inverted window, such as playStart beyond the duration, ends the
					// loop before any zero-length or negative item is added.
					if (curLength <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 h264IndexItem = new HTTPStreamerSanJoseIndexItemH264();
		
					// Item numbers start at 1 and rise by one per slice.
					itemIndexCounter += 1;
					h264IndexItem.setIndex(itemIndexCounter);
		
					h264IndexItem.setStartTimecode(timestamp);
					h264IndexItem.setStopTimecode(timestamp + curLength);
		
					// Sample bounds are left at -1; fillChunk works from the start and stop
					// timecodes alone.
					h264IndexItem.setStartVideoSample(-1);
					h264IndexItem.setLastVideoSample(-1);
		
					indexItem.addIndexItem(h264IndexItem);
					
					timestamp += curLength;
				}
				while (timestamp < stopTime);

				// fire the file info
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				// File info is published under the stream name with the byte length and the
				// duration in seconds (milliseconds divided by 1000.0).
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, (this.duration / 1000.00));
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Any failure is logged and swallowed; slices already added stay on the index
				// item.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.copyValueOf(-1 - -60, "") + e.toString());
			}
		}
	}

	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				chunk.setStreamMode(LiveStreamPacketizerSanJose.STREAMMODE_MP3);

				long curTimecode = sample2TC(currentSample);
				
				// can we just continue from last location
				if (curTimecode < startTimecode || curTimecode >= startTimecode + (indexItemDuration / 2))
				{
					PlaylistSeekResult result = seek(startTimecode, 3);
					// If the seek gives no result, the old position is kept and frames are read
					// from there.
					if (result != null)
					{
						setStreamPosition(result.getStreamPos());
						curTimecode = sample2TC(currentSample);
					}
				}

				do
				{
					frameHeader = bitstream.readFrame();
					// A null frame header ends this chunk early.
					if (frameHeader == null)
					{
						break;
					}
					
					// sanity
					if (bitstream.framesize <= 0)
					{
						// The error is logged at most once per reader, through bitrateErrorSent,
						// and reading stops for this chunk.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 824 / 237) + bitstream.framesize + FileChunk.copyValueOf(7 * 47, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					int packetSize = bitstream.framesize + 5;

					if (packetSize > 0)
					{
						// Each packet is one header byte, then the frame's sync header, then the
						// frame's audio bytes, so its length is 1 plus the sync header length plus
						// framesize.
						byte[] data = new byte[1 + syncHeader.length + bitstream.framesize];
						int dataPos = 0;
						
						// Packet header
						frameHeader.getSyncHeader(syncHeader);
						data[dataPos] = packetHeader[0];
						dataPos++;
						
						// sync header
						System.arraycopy(syncHeader, 0, data, dataPos, syncHeader.length);
						dataPos += syncHeader.length;

						// audio bytes
						System.arraycopy(bitstream.frame_bytes, 0, data, dataPos, bitstream.framesize);
						dataPos += bitstream.framesize;

						// Each packet is wrapped in an RTMP message header of type 8 (audio),
						// stamped with this frame's timecode, and closed by a footer sized to the
						// packet.
						chunk.addRTMPHeader(8, data.length, curTimecode);

						chunk.addBlock(data, 0, data.length);

						chunk.addRTMPFooter(data.length);
					}

					bitstream.closeFrame();
					// Moving currentSample forward by one frame's samples keeps it in step with
					// the bytes read, so the next call can carry on without seeking.
					currentSample += samplesPerFrame;
					curTimecode = sample2TC(currentSample);
				}
				while (curTimecode < stopTimecode);
			}
			catch (Exception e)
			{
				// Errors are logged and the stack trace is printed; packets already added stay in
				// the chunk.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.copyValueOf(20 + 4, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
