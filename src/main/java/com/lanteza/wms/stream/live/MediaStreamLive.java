/*
 * Live stream that gives all receiving and buffering work to a LiveReceiver, so nearly every
 * method forwards to it. init() runs the base initialization, binds the receiver to this stream,
 * sets its latency and packet-rate limits and its source id from the properties and stream id,
 * then makes it the metadata provider. Incoming audio, video and data chunks, codec config
 * packets, timecode readings, packetizer lookup and publish codec ids all go through the receiver.
 * Shutdown and close stop the receiver before the base class.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the stream but bound to it only when init() calls liveReceiver.init(this).
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	public MediaStreamLive()
	{
	}

	public void init(MediaStreamMap streamsMap, int streamId, WMSProperties properties)
	{
		// Base initialization runs before the receiver is bound and before properties are read.
		super.init(streamsMap, streamId, properties);
		liveReceiver.init(this);

		// Limit on live latency, 8000 when the property is not set.
		int maximumLiveLatency = getProperties().getPropertyInt(Base64.insert("", 23+67), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		
		// Limit on packets per second, 200 when the property is not set.
		int maxPPS = getProperties().getPropertyInt(Base64.insert("", 43*3), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPPS);
		// The stream id is given to the receiver as its source id.
		liveReceiver.setSrc(streamId);

		// Metadata requests for this stream are answered by the receiver.
		setMetaDataProvider(liveReceiver);
	}

	/**
	 * These publishing hooks do nothing; publish data arrives through the add*Data methods
	 * instead.
	 */
	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	public int getVideoMissing()
	{
		// The receiver works out the missing count against the size of the video packet now being
		// built, held in videoSize.
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}

	public void addVideoData(byte[] data, int offset, int size)
	{
		// The receiver also gets the expected size and timecode of the current video packet, so
		// chunks can be joined into complete packets.
		liveReceiver.addVideoData(data, offset, size, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int offset, int size)
	{
		liveReceiver.addDataData(data, offset, size, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int offset, int size)
	{
		liveReceiver.addAudioData(data, offset, size, audioSize, audioTC);
	}
	
	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}
	
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}
	
	public void shutdown()
	{
		// The receiver is shut down before the base class, and close below keeps the same order.
		liveReceiver.shutdown();
		super.shutdown();
	}

	public void close()
	{
		liveReceiver.close();
		super.close();
	}
	
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Receiver values are logged only for a publishing stream, not for a play stream.
		if (!isPlay())
			liveReceiver.updateLoggingValues();

		// When the stream is carried over RTP, the session's logging values are refreshed as well.
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
			{
				rtpSession.updateLoggingValues();
			}
		}
		
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}
	
	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}
	
	public AMFPacket getAudioCodecConfigPacket(long absTimecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(absTimecode);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long absTimecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(absTimecode);
	}

	public void addAudioCodecConfigPacket(long absTimecode, AMFPacket sourcePacket)
	{
		liveReceiver.addAudioCodecConfigPacket(absTimecode, sourcePacket);
	}

	public void addVideoCodecConfigPacket(long absTimecode, AMFPacket sourcePacket)
	{
		liveReceiver.addVideoCodecConfigPacket(absTimecode, sourcePacket);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}
	
	public int getPublishVideoCodecId()
	{
		// The publish codec ids live in the receiver; these getters and setters read and write it
		// directly.
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}
	
	public boolean isPublishStreamReady(boolean requireVideo, boolean requireAudio)
	{
		// Readiness is decided by the receiver, requiring a video or audio track only when the
		// matching argument is true.
		return liveReceiver.isPublishStreamReady(requireVideo, requireAudio);
	}
}
