/*
 * Contract for a DVR recorder driven by LiveStreamDvrRunner. The runner calls handleStartStream
 * before a stream's first packet, handlePacket for each packet and resetStream on a timecode
 * reset. It uses isActive to decide whether to fetch the recorder again. init binds the recorder
 * to stream and recorder names, an application instance and its definition.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void handleStartStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public boolean isActive();
	public void shutdown();
	public void setDvrRecorderId(int id);
	public LicenseHolder getLicenseHolder();
}
