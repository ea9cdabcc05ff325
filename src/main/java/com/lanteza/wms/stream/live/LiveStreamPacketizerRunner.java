/*
 * Connects the generic item runner to live stream packetizers, forwarding the start, reset and
 * packet hooks to the packetizer together with this runner's stream. Missing or inactive
 * packetizers are fetched again by stream name and packetizer name through the stream's map.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

public class LiveStreamPacketizerRunner extends LiveStreamItemRunner<ILiveStreamPacketizer>
{
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> items)
	{
		setItems(items);
	}

	protected ILiveStreamPacketizer getItem(String name)
	{
		// The base runner calls this only when a stored packetizer is null or inactive; a null
		// return skips it for the current command.
		return this.stream.getStreams().getLiveStreamPacketizer(this.stream.getName(), name, true);
	}

	protected boolean isItemActive(ILiveStreamPacketizer item)
	{
		return item.isActive();
	}

	protected void startItemStream(ILiveStreamPacketizer item)
	{
		// Start goes to startStream here, whereas the DVR runner calls handleStartStream.
		item.startStream(this.stream);
	}

	protected void resetItemStream(ILiveStreamPacketizer item)
	{
		item.resetStream(this.stream);
	}

	protected void handleItemPacket(ILiveStreamPacketizer item, AMFPacket packet)
	{
		item.handlePacket(this.stream, packet);
	}
}
