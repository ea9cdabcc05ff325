/*
 * Tracks a client's outstanding pings by id, each with its send timestamp and an optional
 * callback. A reply is resolved through handleResult, and pings left unanswered for more than
 * PING_TIMEOUT milliseconds are expired by checkPingTimeout. Both methods remove the entry under
 * the lock and run the callback afterwards, outside the lock, so a ping removed by one of them
 * cannot be reported again by the other.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientPingResults
{
	/**
	 * Timeout in milliseconds.
	 */
	public static final long PING_TIMEOUT = 30000;

	private Map<Integer, PingItem> pings = new LinkedHashMap<Integer, PingItem>();

	static class PingItem
	{
		long timestamp = 0;
		int id = 0;
		IModulePingResult result = null;
	}

	public synchronized boolean exists(int id)
	{
		return this.pings.containsKey(Integer.valueOf(id));
	}

	public synchronized void add(long timestamp, int id, IModulePingResult result)
	{
		PingItem item = new PingItem();
		item.timestamp = timestamp;
		item.id = id;
		item.result = result;
		this.pings.put(Integer.valueOf(id), item);
	}

	public void handleResult(Client client, int pingReply, boolean unsubscribed)
	{
		PingItem item = null;
		synchronized (this)
		{
			item = this.pings.remove(Integer.valueOf(pingReply));
		}
		if (item == null)
			return;

		// The stored timestamp is measured from the client's connect time, so the current time is
		// converted to that base first. For example, a connect time of 1000, a ping stored at 500
		// and a reply at 1800 give (1800-1000)-500 = 300 ms.
		long timeDelta = (System.currentTimeMillis() - client.getConnectTime()) - item.timestamp;
		client.setPingRoundTripTime(timeDelta);
		// The callback receives true unless the client has unsubscribed.
		notifyResult(client, item, timeDelta, !unsubscribed);
	}

	/**
	 * The timestamp must use the same base as the stored ones. An entry is expired only when its
	 * age is strictly greater than 30000: an entry stored at 1000 is still pending at 31000 and
	 * expires at 31001. Expired entries are reported with false.
	 */
	public void checkPingTimeout(Client client, long timestamp)
	{
		List<PingItem> expired = new ArrayList<PingItem>();
		synchronized (this)
		{
			Iterator<PingItem> iter = this.pings.values().iterator();
			while (iter.hasNext())
			{
				PingItem item = iter.next();
				if (timestamp - item.timestamp > PING_TIMEOUT)
				{
					expired.add(item);
					iter.remove();
				}
			}
		}
		for (PingItem item : expired)
			notifyResult(client, item, timestamp - item.timestamp, false);
	}

	/**
	 * Items without a callback are skipped. A callback exception is logged, so the remaining
	 * expired pings are still reported.
	 */
	private final void notifyResult(Client client, PingItem item, long timeDelta, boolean result)
	{
		if (item.result == null)
			return;
		try
		{
			item.result.onResult(client, timeDelta, item.id, result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ClientPingResults.class).error("ClientPingResults.onResult: " + e.toString());
		}
	}
}
