/*
 * Contract for a named shared object that tracks its connected clients and holds AMF values by
 * property name; SharedObjects calls isClient before removeClient when detaching a client.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

public interface ISharedObject
{
	public String getName();

	public boolean isPersistent();

	public List<SharedObjectClient> getClients();

	public boolean isClient(IClient client);

	public void addClient(IClient client);

	public void removeClient(IClient client);

	public AMFData getProperty(String name);

	public void setProperty(String name, AMFData value);

}
