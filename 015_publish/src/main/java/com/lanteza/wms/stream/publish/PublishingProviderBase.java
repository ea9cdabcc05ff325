package com.lanteza.wms.stream.publish;

/**
 * Settings shared by the publishing providers.
 */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

}
