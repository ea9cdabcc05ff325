package com.lanteza.wms.mediacaster.shoutcast;

/**
 * Told by the ShoutCast decoder of a redirect to another URL.
 */
public interface IShoutCastMetaDataListener
{
	public void doRedirect(String url);
}
