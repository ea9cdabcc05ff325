/*
 * Keeps pending call callbacks under generated integer ids and hands each reply to the callback
 * stored under the id it carries, removing it first so a callback runs at most once.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	private Map<Integer, INetConnectionCallResult> results = new HashMap<Integer, INetConnectionCallResult>();
	private int nextId = 1;

	public synchronized int add(INetConnectionCallResult result)
	{
		// Ids start at 1 and wrap back to 1 before Integer.MAX_VALUE; a null result still uses up
		// an id.
		int id = this.nextId++;
		if (this.nextId == Integer.MAX_VALUE)
			this.nextId = 1;
		if (result != null)
			this.results.put(Integer.valueOf(id), result);
		return id;
	}

	public synchronized INetConnectionCallResult remove(int id)
	{
		return this.results.remove(Integer.valueOf(id));
	}

	public void handleResult(INetConnection connection, RequestFunction function, AMFDataList params)
	{
		if (params == null || params.size() < 2)
			return;
		// The id arrives as a number in parameter 1, so 7.0 becomes 7; unknown ids are ignored.
		INetConnectionCallResult result = remove((int)params.getDouble(1));
		if (result == null)
			return;
		try
		{
			result.onResult(connection, function, params);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error("NetConnectionCallResults.handleResult: " + e.toString());
		}
	}
}
