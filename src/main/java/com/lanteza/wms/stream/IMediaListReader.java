/*
 * Contract for objects that load a MediaList. MediaListReaderFactory builds one and calls only
 * setMediaReaderItem, so init, open, getMediaList and close are left to the caller.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	/**
	 * Unlike IMediaReader.init, this takes an HTTP streamer session; MediaListReaderBase stores
	 * every argument for its subclasses.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession);
	public void open(String basePath, String mediaName);
	public void close();
	public MediaList getMediaList();
}
