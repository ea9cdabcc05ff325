/*
 * Callback that an idle worker thread runs on each pass, given the current time in milliseconds.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long currentTimeMillis);
}
