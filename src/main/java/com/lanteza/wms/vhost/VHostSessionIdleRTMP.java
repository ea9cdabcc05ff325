/*
 * Idle check for an RTMP session. It calls doIdle on the holder's client when three things hold:
 * the client's idle frequency is positive, the session has seen I/O or an idle event, and that
 * frequency has elapsed since the later of the two. It does not change the idle count or fire
 * filter-chain events itself.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long time)
	{
		try
		{
			long idleFrequency = sessionHolder.client.getIdleFrequency();

			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if(idleFrequency > 0 && lastIoTime != 0 && (time-lastIoTime) >= idleFrequency)
			{
				sessionHolder.client.doIdle();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(FileChunk.copyValueOf(-65 - 57, "") + e.toString());
		}
	}
}
