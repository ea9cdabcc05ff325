/*
 * Matches replies to outstanding calls by a numeric id. add stores a result handler under a fresh
 * id that is sent along with the call. handleResult reads the id back from the reply's second
 * parameter, removes the handler and invokes it. The id counter and the handler map share the
 * object's lock.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	private Map<Integer, IModuleCallResult> results = new HashMap<Integer, IModuleCallResult>();
	private int nextId = 1;

	/**
	 * The id is returned as a double. The counter goes back to 1 instead of reaching
	 * Integer.MAX_VALUE. A null result still uses up an id but stores nothing.
	 */
	public synchronized double add(IModuleCallResult result)
	{
		int id = this.nextId++;
		if (this.nextId == Integer.MAX_VALUE)
			this.nextId = 1;
		if (result != null)
			this.results.put(Integer.valueOf(id), result);
		return id;
	}

	public synchronized void setResultIndex(int resultIndex)
	{
		this.nextId = resultIndex;
	}

	public synchronized IModuleCallResult remove(int id)
	{
		return this.results.remove(Integer.valueOf(id));
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		if (params == null || params.size() < 2)
			return;
		// The handler is removed before it is invoked, so a duplicate reply with the same id finds
		// nothing and is ignored. Replies with fewer than two parameters are dropped.
		IModuleCallResult result = remove((int)params.getDouble(1));
		if (result == null)
			return;
		try
		{
			result.onResult(client, function, params);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ClientCallResults.class).error("ClientCallResults.handleResult: " + e.toString());
		}
	}
}
