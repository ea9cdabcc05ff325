/*
 * Builds a stream from the stream-type definitions of the map's virtual host. It instantiates the
 * configured class, sets the stream type, calls init with the map, source and properties, and then
 * attaches a player if one is configured.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int src)
	{
		IMediaStream stream = null;
		try
		{
			IVHost vhost = streams.getVHost();
			// A null host or a missing type table is treated like an unknown type: it logs a
			// warning and returns null.
			StreamItem item = (vhost == null || vhost.getStreamTypes() == null) ? null : vhost.getStreamTypes().getStreamDef(streamType);
			if (item == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamFactory.class).warn("MediaStreamFactory.createStream: stream type not found: " + streamType);
				return null;
			}

			stream = (IMediaStream)Class.forName(item.getBaseClass()).getDeclaredConstructor().newInstance();
			stream.setStreamType(streamType);
			stream.init(streams, src, item.getProperties());

			String playClass = item.getPlayClass();
			if (playClass != null && playClass.length() > 0)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(playClass).getDeclaredConstructor().newInstance();
				player.init(stream, streams);
				stream.setPlayer(player);
			}
		}
		catch (Throwable e)
		{
			// Any Throwable, including a ClassCastException when a class is not a stream or a
			// player, discards the partly built stream and returns null.
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + e.toString());
			stream = null;
		}
		return stream;
	}
}
