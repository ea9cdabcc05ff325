package com.lanteza.wms.httpstreamer.dvrrepeater;

/*
 * <pre>
 * The header of the data that is read and written to the input/output stream. <br>
 * This is used to decode sections of the buffer easily.
 * </pre>
 */
public class DvrRepeaterHolderSerialized
{
	protected byte[] header = null;
	protected int hoffset = 0;
	protected int hlen = 0;
	protected byte[] data = null;
	protected int doffset = 0;
	protected int dlen = 0;
	protected int type = 0;
	protected long timecode = 0;
	
	public byte[] getHeader()
	{
		return header;
	}
	public void setHeader(byte[] header)
	{
		this.header = header;
	}
	public int getHoffset()
	{
		return hoffset;
	}
	public void setHoffset(int hoffset)
	{
		this.hoffset = hoffset;
	}
	public int getHlen()
	{
		return hlen;
	}
	public void setHlen(int hlen)
	{
		this.hlen = hlen;
	}
	public byte[] getData()
	{
		return data;
	}
	public void setData(byte[] data)
	{
		this.data = data;
	}
	public int getDoffset()
	{
		return doffset;
	}
	public void setDoffset(int doffset)
	{
		this.doffset = doffset;
	}
	public int getDlen()
	{
		return dlen;
	}
	public void setDlen(int dlen)
	{
		this.dlen = dlen;
	}
	public int getType()
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	public long getTimecode()
	{
		return timecode;
	}
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	
}
