package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import java.util.List;

/**
 * The shared objects of an application instance (one set for the persistent ones, one for the others).
 */
public interface ISharedObjects
{
	public boolean isPersistent();

	public ISharedObject get(String name);

	public ISharedObject getOrCreate(String name);

	public boolean exists(String name);

	public void put(String name, ISharedObject sharedObject);

	public ISharedObject remove(String name);

	public List<String> getNames();

	public int size();

	public void removeClient(IClient client);

	public String getStorageDir();

	public void setStorageDir(String storageDir);

	public void load();

	public void flush();

	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void removeSharedObjectListener(ISharedObjectNotify listener);
}
