package com.lanteza.wms.util;

/**
 * Called by the idle workers of a VHost about every poll period, with the current time in milliseconds.
 */
public interface IIdleNotify
{
	public void onIdle(long currentTimeMillis);
}
