/*
 * Receives a DVR repeater feed over the video channel and applies each complete message to the
 * stream's DVR packetizer. init works out the stream name, decoding it from a URL form when the
 * parsed id holds a marker substring, and reads the packetizer name; close removes that
 * packetizer. The first video fragment replaces the packetizer with a fresh repeater-edge one.
 * Video fragments build up in videoBuffer until videoLevel reaches the packet size; the buffer is
 * then decoded into a DvrRepeaterHolder and dispatched by type. Audio and data fragments are only
 * counted, never stored.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Stays true until the first video fragment has recreated the repeater-edge packetizer.
	 */
	private boolean firstVideoPending = true;
	/**
	 * True means the error has not been logged yet; it is cleared after one log, so each receiver
	 * logs the encryption or decode error only once.
	 */
	private boolean errorLogged = true;
	

	@Override
    public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		String parseString = MediaCasterItem.parseIdString(streamName).getName();
		// When the parsed name holds the marker it is decoded as a URL; if decoding returns null,
		// the full original stream name is kept instead of the parsed one.
		if (parseString.indexOf(Base64.insert("", 483/80)) >= 0)
		{
			String filteredStreamName = LiveMediaStreamURL.decodeURLToStreamName(parseString);
			if (filteredStreamName != null)
				streamName = filteredStreamName;
		}
		else
		{
			streamName = parseString;
		}
		packetizerName = this.stream.getLiveStreamPacketizer();
	}

	@Override
    public void close()
	{
		super.close();
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
	private final void recreateRepeaterEdge()
	{
    	MediaStreamMap streams = stream.getStreams();
		// Holding the map's packetizer lock makes removal and re-creation one step for other code
		// that syncs on the same lock.
		synchronized(streams.getLiveStreamPacketizerLock())
    	{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	    	packetizer.setRepeaterEdge(true);
    	}
	}
	
	/**
	 * Returns the bytes still needed to finish a packet of the given size, e.g. size 100 with
	 * level 40 gives 60.
	 */
	public int getAudioMissing(int audioSize)
	{
		return audioSize-this.audioLevel;
	}

	public int getDataMissing(int dataSize)
	{
		return dataSize-this.dataLevel;
	}

	public int getVideoMissing(int videoSize)
	{
		return videoSize-this.videoLevel;
	}

	public void addAudioData(byte[] data, int offset, int length, int size, long ts)
	{
		// The level wraps to 0 once it reaches the size, so the next call starts a new packet; the
		// payload itself is dropped.
		audioLevel += length;
		if (audioLevel >= size)
			audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int size, long ts)
	{
		dataLevel += length;
		if (dataLevel >= size)
			dataLevel = 0;
	}

	private final void allocateVideoBuffer(int size)
	{
		
		// The buffer is only allocated at the start of a packet, sized to that packet; later
		// fragments reuse it.
		if(videoBuffer==null)
		{
			videoBuffer=new byte[size];
			this.videoLevel=0;
		}
	}
	
    public void addVideoData(byte[] data, int offset, int length, int size, long ts)
	{
		if(firstVideoPending)
		{
			recreateRepeaterEdge();
			firstVideoPending = false;
		}
		allocateVideoBuffer(size);

		try
		{
			// A failed copy is logged, and the level still advances by length below.
			System.arraycopy(data, offset, videoBuffer, this.videoLevel, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 61*59), FileChunk.copyValueOf(238/69, ""), getContextStr(), e.toString()));
		}
		
		this.videoLevel += length;
		
		try
		{
			// complete packet received, pass it to the dvr stream manager for processing
			if (this.videoLevel >= size)
			{
				if (videoBuffer != null)
				{
					MediaStreamMap streams = stream.getStreams();
					ILiveStreamPacketizer basePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
					if (basePacketizer != null && basePacketizer instanceof DvrStreamManagerBase)
					{
						DvrStreamManagerBase packetizer = (DvrStreamManagerBase)basePacketizer;
						packetizer.touch(System.currentTimeMillis());

						String sharedSecret = packetizer.getEncryptionRepeaterSharedSecret();
						// An encrypted payload with no shared secret configured is skipped rather
						// than decoded.
						if (DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) && StringUtils.isEmpty(sharedSecret))
						{
							if (errorLogged)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 619/120),Base64.insert("", -7-(-36)),getContextStr(), FileChunk.copyValueOf(13*33, "")));
								errorLogged = false;
							}
						}
						else
						{
							DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, sharedSecret);
							if (holder == null)
							{
								// A null holder is only logged when a secret is set; without a
								// secret the failure stays silent.
								if (errorLogged && !StringUtils.isEmpty(sharedSecret))
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 80-17), Base64.insert("", 75-65), getContextStr(),FileChunk.copyValueOf(82-35, "")));
									errorLogged = false;
								}
							}
							else
							{
								String vsName = holder.getVersionedStreamName();
								// Type 4 loads an initial manifest, 5 appends entries, 6 purges
								// entry ranges, 3 resets the stream, and 100 with a matching
								// message recreates the repeater-edge packetizer as
								// recreateRepeaterEdge does; other types are ignored.
								switch (holder.getRepeaterType())
								{
								case 4:
									packetizer.initialManifest(vsName, holder.getManifest());
									break;
								case 5:
									packetizer.addManifestEntries(vsName, holder.getManifestEntries());
									break;
								case 6:
									packetizer.purgeManifestEntries(vsName, holder.getEntryRanges());
									break;
								case 3:
									packetizer.resetStream();
									break;
								case 100:
									if (holder.getRepeaterMessage().equals(FileChunk.copyValueOf(76-24, "")))
									{
										synchronized(streams.getLiveStreamPacketizerLock())
								    	{
											streams.removeLiveStreamPacketizer(streamName, packetizerName);
											ILiveStreamPacketizer pktz = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									    	pktz.setRepeaterEdge(true);
									    	IDvrStreamManager dsm = (IDvrStreamManager)pktz;
									    }
									}
									break;
								default:
									break;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 13*51) + e.toString());
			e.printStackTrace();
		}
		
		
		// Runs after the try, so the packet state resets even when processing threw; the next
		// fragment then allocates a new buffer.
		if (this.videoLevel >= size)
		{
			this.videoLevel = 0;
			videoBuffer=null;
		}
	}
	
	
	/**
	 * Joins application, instance and stream names for log messages, falling back to a fixed
	 * prefix plus stream name when there is no app instance.
	 */
	public String getContextStr()
	{
		String name = "";		
		if(appInstance != null)
		{
			name = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		}
		else
		{
			name = Base64.insert("", 46+41) + streamName;
		}
		return name;
	}
	
}
