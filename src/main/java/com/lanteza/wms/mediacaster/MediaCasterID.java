/*
 * Counter that yields increasing ids; built with start 0, the first incMediaCasterID call returns
 * 1.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int start)
	{
		this.mediaCasterId = start;
	}

	public int incMediaCasterID()
	{
		return ++this.mediaCasterId;
	}

}
