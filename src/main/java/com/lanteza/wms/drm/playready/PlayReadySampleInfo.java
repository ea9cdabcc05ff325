/*
 * Per-sample encryption data: the algorithm, the key id, the IV and optional subsample byte
 * counts. getSize reports exactly how many bytes getBytes writes, so callers size the target array
 * from getSize before writing.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

public class PlayReadySampleInfo
{
	public int algorithmID = PlayReadyKeyInfo.ALGORITHMID_NONE;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;

	public PlayReadySampleInfo()
	{
	}

	public boolean isSubSampleInfo()
	{
		return this.subSample != null && this.subSample.length > 0;
	}

	public int getSize()
	{
		// The size is the IV length, plus 2 bytes for the subsample count and 6 bytes per
		// subsample when subsamples are present. For example, an 8-byte IV with 3 subsamples gives
		// 8 + 2 + 18 = 28.
		return (this.iv == null ? 0 : this.iv.length) + (isSubSampleInfo() ? (2 + this.subSample.length * 6) : 0);
	}

	public void getBytes(byte[] data, int offset)
	{
		int pos = offset;
		if (this.iv != null)
		{
			System.arraycopy(this.iv, 0, data, pos, this.iv.length);
			pos += this.iv.length;
		}
		if (isSubSampleInfo())
		{
			// Writes a 2-byte subsample count, then 2 clear bytes and 4 encrypted bytes for each
			// subsample. data must have getSize() bytes free starting at offset.
			BufferUtils.intToByteArray(this.subSample.length, data, pos, 2);
			pos += 2;
			for (PlayReadySubSampleInfo info : this.subSample)
			{
				BufferUtils.intToByteArray(info.bytesClear, data, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(info.bytesEncrypted, data, pos, 4);
				pos += 4;
			}
		}
	}
}
