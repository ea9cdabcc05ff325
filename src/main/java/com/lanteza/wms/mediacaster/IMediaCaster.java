/*
 * Declares a media caster's contract. init sets it up with its stream item, caster definition,
 * application instance, id and stream extension, and shutdown takes a restart flag. It also covers
 * player registration, watchdog and reset calls, MINA session callbacks, and getters for id,
 * stream item, idle timeout and stream.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public void shutdown(boolean restart);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public boolean doWatchdog();
	public void forceReset();
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public String getMediaCasterId();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public int getIdleTimeout();
	public IMediaStream getStream();
}
