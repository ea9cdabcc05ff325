package com.lanteza.wms.sharedobject;

/**
 * Listener of the slot (property) changes of one shared object.
 */
public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(SharedObject so, ISharedObjectSlot slot);

	public void onSlotDelete(SharedObject so, ISharedObjectSlot slot);
}
