/*
 * Specializes the RTP write listener for one client, so that the trackers it creates and returns
 * are ClientResponseTracker objects.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.rtp.model.RTPResponseTracker;
import com.lanteza.wms.rtp.model.RTPWriteListener;

public class ClientWriteListener extends RTPWriteListener
{
	private Client client = null;

	public ClientWriteListener(Client client)
	{
		// The base class receives null, and the client is kept in this subclass instead.
		super(null);
		this.client = client;
	}

	public synchronized void unhook()
	{
		super.unhook();
		this.client = null;
	}

	protected RTPResponseTracker newResponseTracker()
	{
		return new ClientResponseTracker();
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		// This cast holds only while every tracker stored by the base class came from
		// newResponseTracker.
		return (ClientResponseTracker) super.getLastTracker();
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		return (ClientResponseTracker) super.getPendingTracker();
	}

}
