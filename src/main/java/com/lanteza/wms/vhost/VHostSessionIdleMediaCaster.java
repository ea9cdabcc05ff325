/*
 * Idle check for a media caster session. It reads the IMediaCaster stored on the holder's session
 * and fires a BOTH_IDLE sessionIdle event through the filter chain once neither I/O nor an idle
 * event has happened for the caster's idle timeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long time)
	{
		try
		{
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(Base64.insert("", 17 * 39));
			// There are no null checks here: a missing attribute throws a NullPointerException,
			// which the catch below logs.
			long idleMsec = mediaCaster.getIdleTimeout();

			// Taking the later of last I/O and last idle event restarts the timer after each fired
			// idle. With a 30000 ms timeout, a silent session fires about every 30000 ms rather
			// than on every call.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if(idleMsec > 0 && lastIoTime != 0 && (time-lastIoTime) >= idleMsec)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.insert("", -61 - -28) + e.toString());
		}
	}
}
