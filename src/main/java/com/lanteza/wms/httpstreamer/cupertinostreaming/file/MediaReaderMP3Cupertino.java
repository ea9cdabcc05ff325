/*
 * Serves an MP3 file as segmented HTTP streaming. indexFile describes the file to an index: stream
 * mode, codec details, nominal bitrate, duration and one attached picture. It also splits the play
 * range into fixed-length index items. fillChunk then reads the MP3 frames of one item and hands
 * them as packets to a chunker that builds the segment. Settings are read once before indexing,
 * and the chunker is built lazily with the audio group count. Both public methods hold the
 * inherited lock because they share the bitstream position and currentSample.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino {

	/**
	 * Defaults kept when no property supplies a value; chunkDuration is in milliseconds, the same
	 * unit as the timecodes it is compared with in indexFile and fillChunk.
	 */
	private int bufferMs = 500;
	private int chunkDuration = 10000;
	private int audioGroupCount = 3;

	/**
	 * Created on first use by getChunker and reused for every later chunk, so it takes whatever
	 * audioGroupCount holds at that moment.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * needsSettings makes loadSettings run its lookups once; firstFrame is cleared by the first
	 * frame any fillChunk call reads.
	 */
	private boolean needsSettings = true;
	private boolean firstFrame = true;


	/**
	 * Each value is looked up four times: server properties, then instance streamer properties,
	 * then both again under a second key. Each lookup takes the previous result as its default, so
	 * the last key present wins and a missing key keeps the prior value. Without an application
	 * context the defaults stand, and needsSettings is cleared either way so the lookups are not
	 * retried.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if(!needsSettings)
			return;
		
		IHTTPStreamerApplicationContext applicationContext = cupertinoIndex.getApplicationContext();

		if (applicationContext != null)
		{
			WMSProperties properties = applicationContext.getProperties();

			WMSProperties appProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();		
						
			bufferMs = properties.getPropertyInt(FileChunk.copyValueOf(686 / 111, ""), bufferMs);		
			bufferMs = appProperties.getPropertyInt(FileChunk.copyValueOf(29 * 7, ""), bufferMs);	
			
			bufferMs = properties.getPropertyInt(FileChunk.copyValueOf(827 / 183, ""), bufferMs);		
			bufferMs = appProperties.getPropertyInt(Base64.insert("", 2 - -12), bufferMs);	

			chunkDuration = properties.getPropertyInt(Base64.insert("", 876 / 247), chunkDuration);
			chunkDuration = appProperties.getPropertyInt(Base64.insert("", 59 * 39), chunkDuration);
			
			chunkDuration = properties.getPropertyInt(FileChunk.copyValueOf(90 + 126, ""), chunkDuration);
			chunkDuration = appProperties.getPropertyInt(Base64.insert("", 7 * 9), chunkDuration);
							
			audioGroupCount = properties.getPropertyInt(Base64.insert("", 15 * 31), audioGroupCount);
			audioGroupCount = appProperties.getPropertyInt(FileChunk.copyValueOf(50 - 20, ""), audioGroupCount);
													
			audioGroupCount = properties.getPropertyInt(Base64.insert("", 106 + 2), audioGroupCount);
			audioGroupCount = appProperties.getPropertyInt(FileChunk.copyValueOf(776 / 111, ""), audioGroupCount);		
		}
		
		needsSettings = false;
	}
	
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		// Runs before the lock is taken, so settings and the chunk length are fixed before any
		// index items are built from chunkDuration.
		loadSettings(cupertinoIndex);

		synchronized(lock)
		{
			try
			{
				cupertinoIndex.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_MP3);
				cupertinoIndex.setAudioCodec(2);				

				// With exactly one picture it is used whatever its type. Otherwise type 0x10 is
				// preferred, then 0x03, then whichever picture the map's iterator yields first.
				// For example, pictures of types 0x03 and 0x05 give the 0x03 one.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture imageAPIC = null;
					
					if (attachedPictures.size() == 1)
					{
						// pick the only available
						if (imageAPIC == null)
						{
							Iterator attachedPictureItr = attachedPictures.values().iterator();
							if (attachedPictureItr.hasNext())
							{
								imageAPIC = (ID3V2FrameAttachedPicture) attachedPictureItr.next();	
							}
						}
					}
					
					// prefer the picture types 0x10 and 0x03 (front cover)
					if (imageAPIC == null)
					{
						ID3V2FrameAttachedPicture logoAPIC = (ID3V2FrameAttachedPicture) attachedPictures.get(new Integer(0x10));
						if (logoAPIC != null)
							imageAPIC = logoAPIC;
					}
					
					if (imageAPIC == null)
					{
						ID3V2FrameAttachedPicture frontCoverAPIC = (ID3V2FrameAttachedPicture) attachedPictures.get(new Integer(0x03));
						if (frontCoverAPIC != null)
							imageAPIC = frontCoverAPIC;
					}
					
					if (imageAPIC == null)
					{
						// pick the first available
						if (imageAPIC == null)
						{
							Iterator attachedPictureItr = attachedPictures.values().iterator();
							if (attachedPictureItr.hasNext())
							{
								imageAPIC = (ID3V2FrameAttachedPicture) attachedPictureItr.next();	
							}
						}
					}
					
					// The chosen picture is added only when the index provides an ID3 header to
					// hold it.
					if (imageAPIC != null)
					{
						ID3Frames id3FramesHeader = cupertinoIndex.getID3FramesHeader();
						if (id3FramesHeader != null)
							id3FramesHeader.putFrame(imageAPIC);
					}							
				}

				double durationSec = ((double) duration) / 1000.0;
				
				// a nominal bitrate calculated from stream size and duration
				if (durationSec > 0 && streamSize > 0)
				{
					int bitsPerSecond = (int) (Math.round((double) (streamSize * 8) / durationSec));
					cupertinoIndex.setAudioBitrate(bitsPerSecond);
				}

				cupertinoIndex.setDuration(durationSec);

				MediaCodecInfoAudio codecInfoAudio = cupertinoIndex.getCodecInfoAudio();

				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				// Only object type 34 is logged at info level; any other layer mapping is logged
				// as a warning with the codec string.
				if (codecInfoAudio.getAudioObjectType() != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 648 / 169) + stream.getContextStr() + FileChunk.copyValueOf(5 * 9, "") + codecInfoAudio.toCodecsStr() + Base64.insert("", 425 / 107) + codecInfoAudio.toString());
				}				
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(779 / 178, "") + stream.getContextStr() + FileChunk.copyValueOf(750 / 231, "") + codecInfoAudio.toCodecsStr() + Base64.insert("", 1419 / 253) + codecInfoAudio.toString());
				}

				long playStart = cupertinoIndex.getPlayStart();
				long playDuration = cupertinoIndex.getPlayDuration();

				// The range starts at playStart when positive, otherwise 0. It stops at the file
				// duration, or at playStart + playDuration capped at the file duration when a play
				// duration is given.
				long startTimecode = 0;
				if (playStart > 0)
				{
					startTimecode = playStart;
				}

				long stopTimecode = duration;
				if (playDuration > 0)
				{
					stopTimecode = Math.min(duration, playStart + playDuration);
				}

				int index = 0;

				// Items are numbered from 1 and the last one is shortened to fit. Example: a
				// 25,000 ms range with chunkDuration 10,000 gives [0,10000), [10000,20000) and
				// [20000,25000). If start is already at or past stop, the break adds no items at
				// all.
				do
				{
					long itemDuration = chunkDuration;

					if (startTimecode + itemDuration > stopTimecode)
					{
						itemDuration = stopTimecode - startTimecode;
					}

					if (itemDuration <= 0)
						break;

					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(++index);
					indexItem.setStartTimecode(startTimecode);
					indexItem.setStopTimecode(startTimecode + itemDuration);

					// Video sample positions of -1 mark the item as carrying no video.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);

					cupertinoIndex.addIndexItem(indexItem);

					startTimecode += itemDuration;
				}
				while(startTimecode < stopTimecode);
				
        // When a session exists, the stream name, file length and duration in seconds are recorded
        // for it.
        IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
        if (httpSession != null)
        {
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(
						cupertinoIndex.getStreamName(),
						length,
						(double) duration / 1000.0);
        	
          httpSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfo);
        }
			}
			catch (Exception e)
			{				
				// Any failure is logged and swallowed, so the index may be left with only some of
				// its settings or items.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.copyValueOf(1285 / 185, "") + e.toString());
			}
		}
	}

	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
		}
		return chunker;
	}

	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer applicationContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isIndexChunk, ID3Frames timedID3Metadata, ID3Frames frameID3Metadata)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				// 90kHz clock ticks per millisecond
				long scaleFactor = 90;
				// Collects one holder per frame read; the chunker receives them in read order.
				List<CupertinoPacketHolder> changedPackets = new ArrayList<CupertinoPacketHolder>();
				// Added to each frame's payload size to give the packet size.
				int packetHeaderLength = 5;

				long startTimecode = indexItem.getStartTimecode();
				long itemStopTimecode = indexItem.getStopTimecode();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(itemStopTimecode - startTimecode);
				chunk.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_MP3);

				// A seek happens only when the reader lies outside [start, start +
				// chunkDuration/2). Consecutive chunks therefore carry on from where the previous
				// call stopped. Example: with chunkDuration 10,000 and an item starting at 20,000,
				// a reader at 20,300 continues, while one at 15,000 or 26,000 seeks.
				long sampleTimecode = sample2TC(currentSample);
				long sampleTimecodeScaled = sampleTimecode * scaleFactor;

				if (sampleTimecode < startTimecode || sampleTimecode >= startTimecode + (chunkDuration / 2))
				{
					PlaylistSeekResult seekResult = seek(startTimecode, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());

						sampleTimecode = sample2TC(currentSample);
						sampleTimecodeScaled = sampleTimecode * scaleFactor;
					}
				}

				// Frames are read until the stream ends, a frame reports no size, or the next
				// frame would start at the item's stop. Each packet carries its timecode in
				// milliseconds and in 90 kHz ticks; 1,500 ms becomes 135,000 ticks.
				while((frameHeader = bitstream.readFrame()) != null)
				{
					// Reported once per reader through bitrateErrorSent; reading then stops and
					// the frames gathered so far still go to the chunker.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 1160 / 213) + bitstream.framesize + Base64.insert("", 244 / 65));
							bitrateErrorSent = true;
						}
						break;
					}

					int mp3packetDataLen = bitstream.framesize;
					int mp3packetLen = mp3packetDataLen + packetHeaderLength;

					if (mp3packetLen > 0)
					{
						Object data = null;
						
						if(firstFrame)
						{
							int audioIncompatibleConfig = MP3Utils.layerToObjectType(frameHeader.layer());
							String currentChunkCodecStr = Base64.insert("", 32 - -5) + audioIncompatibleConfig;
							firstFrame = false;
						}
						
						// Sized as payload plus header length, then filled below with the header
						// byte, the sync header and the frame bytes.
						AMFPacket mp3packet = new AMFPacket(8, 0, mp3packetLen);
						mp3packet.setAbsTimecode(sampleTimecode);
					
            CupertinoPacketHolder packetholder = new CupertinoPacketHolder(mp3packet, sampleTimecodeScaled);        	
		   			changedPackets.add(packetholder);

						// packet header byte, then the MP3 sync header, then the frame payload
						byte[] outData = mp3packet.getData();
						int dataPos = 0;
						frameHeader.getSyncHeader(syncHeader);

						outData[dataPos] = packetHeader[0];
						dataPos += 1;

						System.arraycopy(syncHeader, 0, outData, dataPos, syncHeader.length);
						dataPos += syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, outData, dataPos, bitstream.framesize);
						dataPos += bitstream.framesize;
					}

					// currentSample advances by one frame's samples, and the next frame's timecode
					// is derived from it.
					bitstream.closeFrame();
					currentSample = currentSample + samplesPerFrame;

					sampleTimecode = sample2TC(currentSample);
					sampleTimecodeScaled = sampleTimecode * scaleFactor;

					// Checked after advancing, so every frame included starts before the item's
					// stop. The loop ends once the next frame would start at or after it.
					if (sampleTimecode >= itemStopTimecode)
						break;
				}

				// Called even when no frames were read, in which case the chunker gets an empty
				// packet list.
				chunker.fillChunk(applicationContext, cupertinoIndex, indexItem, isIndexChunk, chunk, changedPackets, -1, 2, timedID3Metadata, frameID3Metadata);
			}
			catch (Exception e)
			{				
				// Errors are logged with a stack trace, and the chunk keeps whatever timing fields
				// were already set.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.copyValueOf(1013 / 205, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

}
