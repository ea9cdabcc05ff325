package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * Virtual host settings of the media caster connections: the connector's processor count and socket settings.
 */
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
