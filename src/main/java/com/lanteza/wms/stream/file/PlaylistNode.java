/*
 * Holds the settings and runtime state of one playlist entry. These are the name, extension, query
 * string, start, length and reset mode a caller supplied, and the file URL they resolve to. Fields
 * filled in later include duration, size, reader data, start and stop timecodes, and whether
 * stream-not-found was sent. There is no logic beyond the two checks that tell whether a timecode
 * has been set.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;

import java.net.URL;

public class PlaylistNode
{
	private URL url;
	private String name;
	private String id;
	private int duration = 0;
	private int size = 0;
	private Object extra = null;
	/**
	 * Defaults apply when a caller sets nothing: start -2, length -1 and reset mode 1.
	 * MediaStreamFilePlay.setName overwrites all three.
	 */
	private double playStart = -2;
	private double playLen = -1;
	private int playReset = 1;
	private String streamExt = Base64.insert("",404/65);
	private String queryStr = "";
	/**
	 * Opaque per-entry objects that this class only stores.
	 */
	private Object readerData = null;
	/**
	 * -1 marks a timecode as unset. isStartTCValid and isStopTCValid test for exactly that value,
	 * so a real timecode of -1 counts as unset.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
		extra = null;
		readerData = null;
	}

	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public String getID()
	{
		return id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public Object getReaderData()
	{
		return readerData;
	}

	public void setReaderData(Object readerData)
	{
		this.readerData = readerData;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public boolean isStartTCValid()
	{
		return startTC != -1;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC != -1;
	}
	
	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
	
}
