package com.lanteza.wms.util;

/**
 * Told when the idle worker threads of a VHost are created and destroyed.
 */
public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}
