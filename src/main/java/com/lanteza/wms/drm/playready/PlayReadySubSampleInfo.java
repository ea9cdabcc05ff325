/*
 * Holds the clear and encrypted byte counts for one subsample; toString gives, for example,
 * "{clear:16 encrypted:4080}".
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;

	public PlayReadySubSampleInfo()
	{
	}

	@Override
	public String toString()
	{
		return "{clear:" + this.bytesClear + " encrypted:" + this.bytesEncrypted + "}";
	}
}
