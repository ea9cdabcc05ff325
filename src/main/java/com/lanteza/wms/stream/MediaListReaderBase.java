/*
 * Partial IMediaListReader that stores the reader item and the init arguments in protected fields
 * for subclasses, leaving open, close and getMediaList abstract. setMediaReaderItem forwards the
 * item's properties to setProperties, which does nothing here unless a subclass overrides it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase implements IMediaListReader
{
	/**
	 * Shared monitor for subclasses; this class itself never synchronizes on it.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaExtension = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected MediaReaderItem mediaReaderItem = null;

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
		// A null item is still stored but skips setProperties, so an override never receives
		// properties from a missing item.
		if (mediaReaderItem != null)
			setProperties(mediaReaderItem.getProperties());
	}

	public void setProperties(WMSProperties props)
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.mediaExtension = mediaExtension;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.httpStreamerSession = httpStreamerSession;
	}

}
