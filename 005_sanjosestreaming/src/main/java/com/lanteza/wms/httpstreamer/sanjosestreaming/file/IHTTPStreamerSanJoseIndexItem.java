package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	public int getIndex();

	public long getStartTimecode();

	public long getStopTimecode();
}
