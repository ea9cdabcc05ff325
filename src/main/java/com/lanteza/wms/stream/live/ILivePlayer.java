/*
 * Defines the player that MediaStreamLivePlay forwards its playback calls to. init binds the
 * player to a stream and its stream map. The play overloads either write to an output stream or
 * take no output. The name, pause, seek, buffer and reset calls steer what is played, and length
 * and size report values for the item being played.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean preserveLastSeq);
	public void pause(int pauseCmd, long timecode);
	public void pauseRaw(int pauseCmd, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	/**
	 * setName, switchName and stopName share one parameter list: stream and play names, an
	 * extension, a query string, a start, a length and a transition code.
	 */
	public void setName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playTransition);
	public void switchName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playTransition);
	public void stopName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playTransition);
	public void interruptPlay();
	public void startPlay();
	public void updateLoggingValues();
	/**
	 * NullLivePlayer returns 0 for both length and size, so callers must accept zero values.
	 */
	public double length();
	public long size();
}
