/*
 * Contract for a per-application streamer context, implemented by
 * HTTPStreamerApplicationContextBase: init binds an application and definition, then getters
 * expose properties, stream type and repeater media caster definition.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem);

	public IApplicationInstance getAppInstance();

	public WMSProperties getProperties();

	public String getStreamTypeStr();

	public MediaCasterItem getRepeaterMediaCasterDef();
}
