/*
 * Builds a transcoder for a stream from a configuration item: it loads the item's class by name,
 * creates it through its no-argument constructor, and checks that it implements the transcoder
 * interface. The application is told of creation before init and of initialization after it; a
 * wrong type gives null with a warning, and any thrown error is logged and also gives null.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem item)
	{
		ILiveStreamTranscoder transcoder = null;
		try
		{
			String streamName = stream.getName();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			Object obj = Class.forName(item.getBaseClass()).getDeclaredConstructor().newInstance();
			if (!(obj instanceof ILiveStreamTranscoder))
			{
				WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).warn("LiveStreamTranscoderFactory.createInstance: not a transcoder: " + item.getBaseClass());
				return null;
			}

			transcoder = (ILiveStreamTranscoder)obj;
			appInstance.notifyLiveStreamTranscoderCreate(transcoder, stream);
			// The item's name is passed as the transcoder's alternate stream name.
			transcoder.init(streamName, item.getName(), appInstance, item);
			appInstance.notifyLiveStreamTranscoderInit(transcoder, stream);
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance: " + e.toString());
			transcoder = null;
		}
		return transcoder;
	}
}
