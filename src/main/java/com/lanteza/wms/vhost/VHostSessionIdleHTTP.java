package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

/**
 * Fires a both-idle event on an HTTP session once it has been quiet for the vhost's keep-alive
 * timeout; errors are logged, not thrown.
 */
public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long time)
	{
		try
		{
			if (sessionHolder.vhost == null || sessionHolder.session == null)
				return;

			long idleMsec = sessionHolder.vhost.getKeepAliveTimeout();

			// The later of last I/O and last idle time is the reference. With a 30000 ms timeout,
			// last I/O at 1000 and time 31000, it fires; a timeout of 0 or a session with no I/O
			// yet never fires.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleMsec > 0 && lastIoTime != 0 && (time - lastIoTime) >= idleMsec)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error("VHostSessionIdleHTTP.onIdle: " + e.toString());
		}
	}
}
