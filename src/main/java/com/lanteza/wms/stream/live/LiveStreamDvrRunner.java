/*
 * Connects the generic item runner to DVR recorders: each hook forwards to the recorder together
 * with this runner's stream. Recorders arrive as a map of names. When a stored recorder is null or
 * inactive, it is fetched again by stream name and recorder name through the stream's map.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

public class LiveStreamDvrRunner extends LiveStreamItemRunner<ILiveStreamDvrRecorder>
{
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> items)
	{
		setItems(items);
	}

	protected ILiveStreamDvrRecorder getItem(String name)
	{
		// The base runner calls this only when a stored recorder is null or inactive; a null
		// return makes it skip that recorder for the current command.
		return this.stream.getStreams().getDvrRecorder(this.stream.getName(), name, true);
	}

	protected boolean isItemActive(ILiveStreamDvrRecorder item)
	{
		return item.isActive();
	}

	protected void startItemStream(ILiveStreamDvrRecorder item)
	{
		item.handleStartStream(this.stream);
	}

	protected void resetItemStream(ILiveStreamDvrRecorder item)
	{
		item.resetStream(this.stream);
	}

	protected void handleItemPacket(ILiveStreamDvrRecorder item, AMFPacket packet)
	{
		item.handlePacket(this.stream, packet);
	}
}
