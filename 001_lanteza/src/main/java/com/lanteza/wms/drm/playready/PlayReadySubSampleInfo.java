package com.lanteza.wms.drm.playready;

/**
 * One subsample of an encrypted sample: a run of clear bytes followed by a run
 * of encrypted bytes.
 */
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
