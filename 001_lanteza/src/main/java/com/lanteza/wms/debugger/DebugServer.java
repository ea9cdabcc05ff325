package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * The settings of the server's debugger, loaded from its configuration file.
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
