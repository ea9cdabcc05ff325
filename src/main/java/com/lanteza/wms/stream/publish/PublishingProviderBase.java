package com.lanteza.wms.stream.publish;

/**
 * Base state for publishing providers; holds only whether metadata is sent, on by default.
 */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

}
