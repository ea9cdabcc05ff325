/*
 * Contract for mapping a stream name to a VerimatrixResourceToStream. The mapping can be requested
 * with the name alone, or together with the Cupertino HTTP session or the live packetizer making
 * the request. Implementations are initialized with the application instance and can be given a
 * map path and a delimiter string.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);
	public void setDelimiter(String delimiter);
	public String getMapPath();
	public void setMapPath(String mapPath);
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession);
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer);
	public VerimatrixResourceToStream streamToResource(String streamName);
}
