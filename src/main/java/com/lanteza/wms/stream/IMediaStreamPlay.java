/*
 * Contract for the playback engine attached to a stream. MediaStreamFactory instantiates it from
 * the stream type's play class, calls init with the stream and its map, and then attaches it with
 * setPlayer.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	/**
	 * setName, switchName and stopName share one argument list: stream and play names, extension,
	 * query string, start and length as doubles, and an int reset value.
	 */
	public void setName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playReset);
	public void switchName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playReset);
	public void stopName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playReset);
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts);
	public boolean play();
	public void seek(int timecode);
	public void pause(int pauseCmd, long timecode);
	public void pauseRaw(int pauseCmd, long timecode);
	public void setBufferTime(int bufferTime);
	public void reset(boolean preserve);
	public void resetNoLookup();
	public void startPlay();
	public void interruptPlay();
	public void close();
	public void shutdown();
	public void updateLoggingValues();
	public double length();
	public long size();
}
