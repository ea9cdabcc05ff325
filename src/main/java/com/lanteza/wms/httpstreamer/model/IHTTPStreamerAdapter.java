/*
 * Contract for a pluggable HTTP streaming handler: it is configured with an id, properties, its
 * streamer definition and virtual host, reports whether it can handle a request string, serves
 * requests over a network session, and shuts down individual streamer sessions.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();

	public String getID();

	public void setID(String ID);

	public void setProperties(WMSProperties properties);

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);

	public void setVHost(IVHost vhost);

	public boolean canHandle(String request);

	public int getIdleFrequency();

	public void shutdownSession(IHTTPStreamerSession httpSession);

	public void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse);

}
