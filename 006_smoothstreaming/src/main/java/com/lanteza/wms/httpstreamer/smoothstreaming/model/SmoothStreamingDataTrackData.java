package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One item of a data track: its time and text (written as CDATA if isCDATA).
 */
public class SmoothStreamingDataTrackData
{
	private long timecode = 0;
	private String dataStr = null;
	private boolean CDATA = false;

	public SmoothStreamingDataTrackData()
	{
	}

	public SmoothStreamingDataTrackData(long timecode, String dataStr, boolean CDATA)
	{
		this.timecode = timecode;
		this.dataStr = dataStr;
		this.CDATA = CDATA;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public String getDataStr()
	{
		return dataStr;
	}

	public void setDataStr(String dataStr)
	{
		this.dataStr = dataStr;
	}

	public boolean isCDATA()
	{
		return CDATA;
	}

	public void setCDATA(boolean CDATA)
	{
		this.CDATA = CDATA;
	}
}
