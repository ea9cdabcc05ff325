/*
 * Callbacks that SharedObjects sends to each registered listener when a shared object is made,
 * gains or loses a client, or is destroyed.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject so);

	public void onSharedObjectConnect(ISharedObject so, IClient client);

	public void onSharedObjectDisconnect(ISharedObject so, IClient client);

	public void onSharedObjectDestroy(ISharedObject so);
}
