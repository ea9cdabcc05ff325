/*
 * Registry of shared objects by name: lookup with creation on demand, detaching a client from all
 * of them, storage setup and listeners.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import java.util.List;

public interface ISharedObjects
{

	public ISharedObject get(String name);

	public ISharedObject getOrCreate(String name);

	public void removeClient(IClient client);

	public void setStorageDir(String storageDir);

	public void load();

	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void removeSharedObjectListener(ISharedObjectNotify listener);
}
