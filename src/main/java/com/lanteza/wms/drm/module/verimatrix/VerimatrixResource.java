/*
 * Describes one key resource at a position for a session, along with its key, its URLs and its
 * last access time. Identity is the position id string built from the resource id, position and
 * session id. equals and hashCode therefore ignore the key bytes, URLs and access time.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResource
{
	public long resourceId = -1;
	public long position = 0;
	public String sessionId = null;
	public byte[] keyBytes = null;
	public String encUrl = null;
	public String url = null;
	public long lastAccess = 0;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String sessionId)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.sessionId = sessionId;
		// Only this constructor stamps the access time; the no-argument constructor leaves it at
		// 0.
		this.lastAccess = System.currentTimeMillis();
	}

	/**
	 * For example, resource 7, position 3 and session "abc" give "7/3/abc". A null session appears
	 * as "null" in the string.
	 */
	public static String getPositionId(long resourceId, long position, String sessionId)
	{
		return resourceId + "/" + position + "/" + sessionId;
	}

	public String getPositionId()
	{
		return getPositionId(this.resourceId, this.position, this.sessionId);
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof VerimatrixResource))
			return false;
		return getPositionId().equals(((VerimatrixResource)other).getPositionId());
	}

	@Override
	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
