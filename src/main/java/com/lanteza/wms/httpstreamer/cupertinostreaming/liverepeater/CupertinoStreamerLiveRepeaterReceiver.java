/*
 * Receives repeated stream data on an edge server and replays it into a local live stream
 * packetizer. Audio and data callbacks only track how many bytes of the current chunk have arrived
 * and keep no bytes. Video bytes are gathered into a chunk-sized buffer. Each full chunk is
 * deserialized into a CupertinoRepeaterHolder, and the holder's type picks one call on a
 * LiveStreamPacketizerCupertino: start or end a chunk, add TS data, reset, set codec info, or
 * rebuild on a message. init must run first because it sets the stream, application instance, name
 * and packetizer type that every later method uses; the first video call recreates the packetizer
 * and close removes it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> loggerClass = CupertinoStreamerLiveRepeaterReceiver.class;

	/**
	 * Set in init and dereferenced by every later method, so none of them may run before init.
	 */
	private IMediaStream stream = null;
	/**
	 * Holds exactly one chunk of video bytes; allocated only when null and set back to null after
	 * each full chunk, so every chunk gets a fresh array.
	 */
	private byte[] videoBuffer = null;
	/**
	 * Together with packetizerType, this is the key for every packetizer lookup, creation and
	 * removal in the stream map.
	 */
	private String streamName = null;
	private String packetizerType = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Reset to zero at each end-of-chunk holder and raised by one for each TS holder inside the
	 * chunk; chunkAudioTsCount does the same for the audio holders.
	 */
	private int chunkTsCount = 0;
	private int chunkAudioTsCount = 0;
	/**
	 * Makes addVideoData recreate the packetizer once, on its first call, before any chunk is
	 * handled.
	 */
	private boolean firstVideoData = true;
	
	public CupertinoStreamerLiveRepeaterReceiver()
	{
	}
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;

		appInstance = stream.getStreams().getAppInstance();
		
		streamName = this.stream.getName();
		// A name that contains the marker text is decoded as a live media stream URL. If decoding
		// returns null, streamName keeps the full getName value rather than srcName.
		String srcName = MediaCasterItem.parseIdString(streamName).getName();
		if (srcName.indexOf(Base64.insert("", 525 / 140)) >= 0)
		{
			String liveStreamName = LiveMediaStreamURL.decodeURLToStreamName(srcName);
			if (liveStreamName != null)
				streamName = liveStreamName;
		}
		else
			streamName = srcName;
		
		packetizerType = this.stream.getLiveStreamPacketizer();
	}

	@Override
	public void close()
	{
		super.close();
	
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 14 + 126)+getContextStr()+""+streamName+""+packetizerType);		

		// Dropping the packetizer under the same name and type means a later receiver or restart
		// starts without the old one.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerType);
	}

	public String getContextStr()
	{
		// The pieces are joined with empty separators, so application name, instance name and
		// stream name run together.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	private final void restartPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();

		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(-28 - 43, "")+getContextStr()+""+streamName+""+packetizerType);		
		
		// Holding the map's packetizer lock makes remove and re-create a single step for any other
		// code that takes the same lock.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
	       	// remove old packetizer if it's there
			streams.removeLiveStreamPacketizer(streamName, packetizerType);
			
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerType, true);
			
			packetizer.setRepeaterEdge(true);			// this is an edge forwarding stream.
		}		
	}

	public int getAudioMissing(int chunksize)
	{
		// Bytes still needed to finish the chunk, using the inherited level field; chunksize 1000
		// with audioLevel 300 gives 700. The data and video versions below work the same way.
		return chunksize - audioLevel;
	}

	public int getDataMissing(int chunksize)
	{
		return chunksize - dataLevel;
	}

	public int getVideoMissing(int chunksize)
	{
		return chunksize - videoLevel;
	}

	public void addAudioData(byte[] data, int offset, int size, int chunksize, long timecode)
	{
		// Counts bytes without storing them. Levels 600 then 500 against chunksize 1000 reach
		// 1100, which resets to 0, and the extra 100 are not carried forward.
		audioLevel += size;
		
		if (audioLevel >= chunksize)
			audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int size, int chunksize, long timecode)
	{
		dataLevel += size;
		
		if (dataLevel >= chunksize)
			dataLevel = 0;
	}

	private final void allocateVideoBuffer(int chunksize)
	{
		// A partly filled buffer survives between calls; only a new buffer resets videoLevel.
		if (videoBuffer == null)
		{
			videoBuffer = new byte[chunksize];
			videoLevel = 0;
		}		
	}

	public void addVideoData(byte[] data, int offset, int actualSize, int chunksize, long timecode)
	{
		if (firstVideoData) 
		{
			restartPacketizer();
			firstVideoData = false;
		}

		allocateVideoBuffer(chunksize);

		try
		{
			// Copies at the current fill level. If the copy throws, the error is logged and
			// videoLevel still advances by actualSize on the next line.
			System.arraycopy(data, offset, videoBuffer, videoLevel, actualSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(969 / 202, "") + e.toString());
		}
		
		videoLevel += actualSize;
		
		try
		{
			// Only a complete chunk is decoded; partial chunks wait for more calls.
			if (videoLevel >= chunksize && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				
				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerType, true);

				// Any other packetizer type is ignored, and the chunk is still discarded below.
				if (packetizer != null && packetizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino cupPacketizer = (LiveStreamPacketizerCupertino)packetizer;
					cupPacketizer.touch(System.currentTimeMillis());
					
					// The whole buffer is one serialized holder; a null result skips the chunk.
					CupertinoRepeaterHolder otherHolder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					
					if (otherHolder != null)
					{
						switch(otherHolder.getRepeaterType())
						{
							case CupertinoRepeaterHolder.TYPE_STARTCHUNK:
								// Audio handling mirrors video: a start passes true plus the
								// holder's chunk id, stream mode, codecs, timecode and encryption
								// fields, and an end resets the matching counter.
								cupPacketizer.startChunkTS(otherHolder.getChunkId(), true, otherHolder.getStreamMode(), otherHolder.getVideoCodec(), otherHolder.getAudioCodec(), otherHolder.getTimecode(), otherHolder.getEncUrl(), otherHolder.getEncRepeaterBytes());
								break;
							case CupertinoRepeaterHolder.TYPE_ENDCHUNK:
								chunkTsCount = 0;
								cupPacketizer.endChunkTS(otherHolder.getTimecode());
								break;
							case CupertinoRepeaterHolder.TYPE_TSHOLDER:
								chunkTsCount++;
								cupPacketizer.addToChunkTS(otherHolder.getHolder());
								break;
							case CupertinoRepeaterHolder.TYPE_RESET:
								cupPacketizer.resetStream();
								break;
							case CupertinoRepeaterHolder.TYPE_CODECINFOVIDEO:
								cupPacketizer.setCodecInfoVideo(otherHolder.getCodecInfoVideo());
								break;
							case CupertinoRepeaterHolder.TYPE_CODECINFOAUDIO:
								cupPacketizer.setCodecInfoAudio(otherHolder.getCodecInfoAudio());
								break;
							case CupertinoRepeaterHolder.TYPE_STARTCHUNKAUDIO:
								cupPacketizer.startChunkAudioTS(otherHolder.getChunkId(), true, otherHolder.getStreamMode(), otherHolder.getVideoCodec(), otherHolder.getAudioCodec(), otherHolder.getTimecode(), otherHolder.getEncUrl(), otherHolder.getEncRepeaterBytes());
								break;
							// Ends the audio chunk and resets the audio counter, the same way
							// TYPE_ENDCHUNK does for video.
							case 12:
								chunkAudioTsCount = 0;
								cupPacketizer.endChunkAudioTS(otherHolder.getTimecode());
								break;
							case CupertinoRepeaterHolder.TYPE_TSHOLDERAUDIO:
								chunkAudioTsCount++;
								cupPacketizer.addToChunkAudioTS(otherHolder.getHolder());
								break;
							case CupertinoRepeaterHolder.TYPE_MESSAGE:
								// Only a message equal to the fixed string rebuilds the
								// packetizer, the same way restartPacketizer does but without
								// logging; any other message is ignored.
								if (otherHolder.getRepeaterMessage().equals(Base64.insert("", 37 * 23)))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
							        {
								       	// remove old packetizer if it's there
										streams.removeLiveStreamPacketizer(streamName, packetizerType);
										ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerType, true);
										
										newPacketizer.setRepeaterEdge(true);			// this is an edge forwarding stream.
										LiveStreamPacketizerCupertino newCupPacketizer = (LiveStreamPacketizerCupertino)newPacketizer;
							        }
								}
								break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while decoding or dispatching is logged here, and the reset below still
			// runs so the next call starts a new chunk.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 280 / 63) + e.toString());
			e.printStackTrace();
		}
		
		// Uses the same test as the dispatch above, so a full chunk always releases its buffer
		// even if decoding failed.
		if (videoLevel >= chunksize)
		{
			videoLevel = 0;
			videoBuffer = null;
		}

	}

}
