/*
 * Callbacks an application instance can receive as a DVR recorder is created for a stream name,
 * initialized, and destroyed.
 */
package com.lanteza.wms.stream.livedvr;


public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder recorder, String streamName);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder recorder);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder recorder, String streamName);
}
