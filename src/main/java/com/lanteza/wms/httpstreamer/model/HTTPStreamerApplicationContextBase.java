/*
 * Base for per-application HTTP streamer contexts. init records the application instance and
 * streamer definition and builds a private property set from both, which later lookups read.
 * getRepeaterMediaCasterDef resolves a media caster definition through the virtual host, so init
 * must run first or it returns null.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	public static final String PROP_REPEATER_MEDIACASTER = "httpStreamerRepeaterMediaCaster";

	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerItem streamerItem = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Copies the streamer item's properties first and the application's HTTP streamer properties
	 * second; a null source is skipped.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		this.appInstance = appInstance;
		this.streamerItem = streamerItem;

		if (streamerItem != null && streamerItem.getProperties() != null)
			this.properties.putAll(streamerItem.getProperties());
		if (appInstance != null && appInstance.getHTTPStreamerProperties() != null)
			this.properties.putAll(appInstance.getHTTPStreamerProperties());
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getStreamTypeStr()
	{
		return this.appInstance == null ? null : this.appInstance.getStreamType();
	}

	/**
	 * Reads the media caster type from the stream type definition, then from this context's
	 * properties with the earlier value as fallback, so a context value takes precedence; with no
	 * type found, null is returned.
	 */
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		if (this.appInstance == null)
			return null;

		IVHost vhost = this.appInstance.getVHost();
		String mediaCasterType = null;
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(getStreamTypeStr());
		if (streamItem != null && streamItem.getProperties() != null)
			mediaCasterType = streamItem.getProperties().getPropertyStr(PROP_REPEATER_MEDIACASTER, mediaCasterType);
		mediaCasterType = this.properties.getPropertyStr(PROP_REPEATER_MEDIACASTER, mediaCasterType);

		if (mediaCasterType == null)
			return null;
		return vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
	}
}
