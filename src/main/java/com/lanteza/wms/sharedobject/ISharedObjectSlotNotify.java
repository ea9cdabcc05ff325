/*
 * Callbacks for when a slot of a SharedObject is set or deleted.
 */
package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(SharedObject so, ISharedObjectSlot slot);

	public void onSlotDelete(SharedObject so, ISharedObjectSlot slot);
}
