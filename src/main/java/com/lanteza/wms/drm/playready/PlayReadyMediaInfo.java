/*
 * Holds a protection system id and an opaque extra-data block set by callers. getSystemIdAsString
 * renders a 16-byte id as uppercase hex grouped 8-4-4-4-12 with dashes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public PlayReadyMediaInfo()
	{
	}

	public byte[] getSystemId()
	{
		return systemId;
	}

	public String getSystemIdAsString()
	{
		if (systemId == null)
			return null;

		String str = BufferUtils.encodeHexString(systemId).toUpperCase();

		// A null id, or any length other than 16 bytes, returns null. A 16-byte id gives a
		// 36-character string.
		if (str.length() == 32)
		{
			str = str.substring(0, 8) + "-" + str.substring(8, 12) + "-"
					+ str.substring(12, 16) + "-" + str.substring(16, 20) + "-"
					+ str.substring(20);

			return str;
		}

		return null;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
