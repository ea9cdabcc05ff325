package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Listener for the actions of a stream, also told of metadata and raw pause.
 */
public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
