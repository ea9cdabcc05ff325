/*
 * Receives serialized repeater items on a stream's video channel and replays them into the Smooth
 * Streaming live packetizer for the stream name, rebuilding fragments on this side. Video bytes
 * are gathered until bufferSize is reached; the buffer is then deserialized and dispatched by
 * repeater type and media type. Audio and data bytes only advance counters. The first video data
 * recreates the packetizer as a repeater edge, a matching repeater message recreates it again, and
 * close removes it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;

	private String streamName = null;
	private String packetizerName = null;

	private IApplicationInstance appInstance = null;
	private int counter = 0;

	private boolean needsStart = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = this.stream.getName();
		String rawStreamNameString = MediaCasterItem.parseIdString(streamName).getName();
		// Names that contain the marker substring are decoded to a stream name. If decoding yields
		// null, the full stream name stays in use, not the parsed one.
		if (rawStreamNameString.indexOf(Base64.insert("", 1074/251)) >= 0)
		{
			String streamNameString = LiveMediaStreamURL.decodeURLToStreamName(rawStreamNameString);
			if (streamNameString != null)
				this.streamName = streamNameString;
		}
		else
			this.streamName = rawStreamNameString;

		this.packetizerName = this.stream.getLiveStreamPacketizer();
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 58 - -4) + getContextStr() + "" + streamName + "" + packetizerName);
		// Removes the packetizer this receiver populated, using the same name and packetizer name
		// under which it was created.
		stream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	private final void resetPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();

		WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(281 /75, "") + getContextStr() + "" + streamName + "" + packetizerName);
		// The removal and the recreation happen under the same lock, and the new packetizer is
		// marked as a repeater edge.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
			packetizer.setRepeaterEdge(true);
		}

	}
	/**
	 * Bytes still needed before the current message of bufferSize is complete.
	 */
	public int getAudioMissing(int bufferSize)
	{
		return bufferSize - audioLevel;
	}

	public int getDataMissing(int bufferSize)
	{
		return bufferSize - dataLevel;
	}

	public int getVideoMissing(int bufferSize)
	{
		return bufferSize - videoLevel;
	}

	/**
	 * Audio bytes are counted and discarded; the level wraps to 0 once a full bufferSize has
	 * arrived.
	 */
	public void addAudioData(byte[] buf, int offset, int len, int bufferSize, long timeCode)
	{
		audioLevel += len;
		if (audioLevel >= bufferSize)
		{
			audioLevel = 0;
		}
	}

	public void addDataData(byte[] buf, int offset, int len, int bufferSize, long timeCode)
	{
		dataLevel += len;
		if (dataLevel >= bufferSize)
		{
			dataLevel = 0;
		}
	}

	/**
	 * Allocated when a message starts and dropped once it completes, so each message gets a buffer
	 * of its own bufferSize.
	 */
	private final void ensureVideoBuffer(int bufferSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[bufferSize];
			videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buf, int offset, int len, int bufferSize, long timeCode)
	{
		// The first video data, not init, recreates the packetizer, so a stale one under the same
		// name is replaced before any items are applied.
		if (needsStart)
		{
			resetPacketizer();
			needsStart = false;
		}

		ensureVideoBuffer(bufferSize);
		
        try
        {
        	// If the copy fails, the error is logged and videoLevel still advances by len.
        	System.arraycopy(buf, offset, videoBuffer, videoLevel, len);
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 367 /74) + e.toString());
        }

		videoLevel += len;
		try
		{
			if (videoLevel >= bufferSize && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer packetizer = (ILiveStreamPacketizer) streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
				if (packetizer != null && packetizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming streaming = (LiveStreamPacketizerSmoothStreaming) packetizer;
					streaming.touch(System.currentTimeMillis());
					// The whole buffer is deserialized as one holder; a null holder is ignored.
					SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (holder != null)
					{
						// repeater message
						if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_MSG)
						{
							// A matching message discards the current packetizer's contents by
							// recreating it under the lock. The rest of this call uses the new
							// packetizer.
							if (holder.getRepeaterMessage().equals(Base64.insert("", 41*25)))
							{
								synchronized (streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
									packetizer = (ILiveStreamPacketizer) streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
									packetizer.setRepeaterEdge(true);
									streaming = (LiveStreamPacketizerSmoothStreaming)packetizer;
								}
							}
						}
						// PlayReady key info
						else if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEY)
						{
							streaming.setPlayReadKeyInfo(holder.getPlayReadyKeyInfo());
						}
						// video data
						else if (holder.getType() == 9)
						{
							switch (holder.getRepeaterType())
							{
								case SmoothStreamingRepeaterHolder.REPEATER_START:{
									streaming.startFragmentVideo(holder.getStartTime());
									break;
								}
								case SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET:{
									streaming.addFragmentVideoMediaPacket(holder.getStartTime(), holder.getMediaPacket());
									break;
								}
								case SmoothStreamingRepeaterHolder.REPEATER_HEADER:{
									streaming.setFragmentVideoHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoVideo());
									break;
								}
								// Repeater types 4 and 5 end the current video fragment with its
								// start and end times, or clear the fragment state.
								case 4:{
									streaming.endFragmentVideo(holder.getStartTime(), holder.getEndTime());
									break;
								}
								case 5:{
									streaming.clearFragmentVideo();
									break;
								}								
							}
						}
						// audio data
						else if (holder.getType() == 8)
						{
							switch (holder.getRepeaterType())
							{
								case SmoothStreamingRepeaterHolder.REPEATER_START:{
									streaming.startFragmentAudio(holder.getStartTime());
									break;
								}
								case SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET:{
									streaming.addFragmentAudioMediaPacket(holder.getStartTime(), holder.getMediaPacket());
									break;
								}
								case SmoothStreamingRepeaterHolder.REPEATER_HEADER:{
									streaming.setFragmentAudioHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoAudio());
									break;
								}
								case 4:{
									streaming.endFragmentAudio(holder.getStartTime(), holder.getEndTime());
									break;
								}
								case 5:{
									streaming.clearFragmentAudio();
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 57 + 47) + e.toString());
		}

		// Resetting happens even if deserialization failed, so the next bytes start a new message.
		if (videoLevel >= bufferSize)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}
}
