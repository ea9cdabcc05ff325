/*
 * Extends the RTP response tracker with byte counts and a key/value map for attaching extra data
 * to a response.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.rtp.model.RTPResponseTracker;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseTracker extends RTPResponseTracker
{
	private Map<Object, Object> info = new HashMap<Object, Object>();

	public ClientResponseTracker()
	{
	}

	public long getSize()
	{
		return getTotalSize();
	}

	public long getSent()
	{
		// Bytes sent are the total minus the bytes remaining. For example, a total of 1000 with
		// 250 remaining gives 750.
		return getTotalSize() - getRemaining();
	}

	public void putInfo(Object key, Object value)
	{
		this.info.put(key, value);
	}

	public Object getInfo(Object key)
	{
		return this.info.get(key);
	}
}
