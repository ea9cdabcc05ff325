/*
 * Shared state for live transcoders: init stores the stream names, application instance and
 * configuration item and builds one property set, and getters expose them to subclasses and
 * callers. Each instance gets its own license holder.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String streamNameAlt = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected LicenseHolder licenseHolder = new LicenseHolder();

	public void init(String streamName, String streamNameAlt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.streamNameAlt = streamNameAlt;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		if (liveStreamTranscoderItem != null)
			this.properties.putAll(liveStreamTranscoderItem.getProperties());
		// Merged after the item's properties, so where putAll replaces an existing key the
		// application's value is the one kept.
		if (appInstance != null && appInstance.getTranscoderProperties() != null)
			this.properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public LicenseHolder getLicenseHolder()
	{
		return this.licenseHolder;
	}
}
