/*
 * An ILivePlayer with no playback: it stores the stream, stream map and buffer time it is given,
 * returns 0 or false from every play, length and size call, and does nothing on every other call.
 * Its fields are protected, so a subclass can read what was passed in.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public class NullLivePlayer implements ILivePlayer
{
	protected IMediaStream parentStream = null;
	protected MediaStreamMap streams = null;
	protected int bufferTime = 0;

	public NullLivePlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parentStream = stream;
		this.streams = streams;
	}

	/**
	 * Both writing overloads report 0 and write nothing to the output stream.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		return 0;
	}

	/**
	 * Both overloads without an output stream return false.
	 */
	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean preserveLastSeq)
	{
	}

	public void pause(int pauseCmd, long timecode)
	{
	}

	public void pauseRaw(int pauseCmd, long timecode)
	{
	}

	public void seek(int timecode)
	{
	}

	/**
	 * Among the control calls, only this one stores its value.
	 */
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public void shutdown()
	{
	}

	public void setName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playTransition)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
