/*
 * Builds a media list from a named file by opening it with a media list reader chosen by name,
 * then discarding the reader. When no reader is registered under that name, null comes back.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaListUtils
{
	/**
	 * Steps run in a fixed order on the reader: init with a disconnected stream, open,
	 * getMediaList, close. The list is taken before close, and null is returned when the factory
	 * finds no reader.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String fileName, String readerName, IHTTPStreamerSession httpSession)
	{
		MediaList ret=null;
		IVHost vhost = appInstance.getVHost();
		MediaStreamMap streams = appInstance.getStreams();

		IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), readerName);
		if (reader != null)
		{
			// a disconnected stream carries the name for the reader
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			// The stream is named after the file so the reader has a name to work with; this
			// stream is never attached to a live connection.
			stream.setName(fileName, null, readerName, null, 0.0, -1.0, 1);
			String storagePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, readerName, storagePath, fileName, httpSession);
			reader.open(storagePath, fileName);
			ret = reader.getMediaList();
			reader.close();
		}
		
		
		return ret;
	}
}
