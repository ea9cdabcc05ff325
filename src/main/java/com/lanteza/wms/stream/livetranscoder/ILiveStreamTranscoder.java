/*
 * Contract for a live transcoder bound to one stream: init passes stream names, application and
 * configuration item, then packets and metadata arrive until reset, close or shutdown. Properties
 * and a license holder are exposed for configuration.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, String streamNameAlt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean doInsert);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public WMSProperties getProperties();
	public LicenseHolder getLicenseHolder();
}
