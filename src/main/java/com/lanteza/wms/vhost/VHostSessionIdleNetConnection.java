/*
 * Idle check for a NetConnection session. If the connection has an idle handler, doIdle is called
 * once the connection's idle frequency has passed since the session's last BOTH_IDLE event. After
 * that, on every call, the ping timeout and last idle ping checks run whether or not doIdle ran.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long time)
	{
		try
		{

			INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(FileChunk.copyValueOf(43 * 29, ""));

			if (netConnection.getIdleHandler() != null)
			{
				long idleFrequency = netConnection.getIdleFrequency();
				long timeSinceLastIdle = time-sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				// Unlike the other checks, a zero or negative frequency does not turn this off.
				// The test then holds whenever time is not behind the last idle time.
				if (timeSinceLastIdle >= idleFrequency)
					netConnection.doIdle();
			}

			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.copyValueOf(1148 / 203, "") + e.toString());
		}
	}
}
