/*
 * Tunables for media caster networking: a processor count, 4 by default, and a host/port
 * configuration object that is created once and returned for in-place edits.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = 4;
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public MediaCasterSettings()
	{
	}

	public int getMediaCasterProcessorCount()
	{
		return this.mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return this.mediaCasterHostPortConfig;
	}

}
