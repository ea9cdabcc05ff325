/*
 * Holds one properties object, created with the instance and returned to callers to read or
 * change.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
