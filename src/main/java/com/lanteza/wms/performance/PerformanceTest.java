/*
 * Named test entry with a value and its own WMSProperties, which getProperties returns as the same
 * instance for callers to fill.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

public class PerformanceTest
{
	private String name = null;
	private String value = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
