/*
 * Single callback asking the listener to redirect to the given URL.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void doRedirect(String url);
}
