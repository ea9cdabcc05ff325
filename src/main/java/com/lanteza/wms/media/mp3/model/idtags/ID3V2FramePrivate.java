/*
 * Models a private frame whose body is a zero-terminated owner string followed by raw bytes.
 * serializeBody writes these two parts in order, deserializeBody reads them back, and getBodySize
 * counts the same lengths.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String owner = null;
	private byte[] data = null;

	public ID3V2FramePrivate(String id, int f)
	{
		super(id, f);
	}

	public ID3V2FramePrivate()
	{
		super(Base64.insert("", 52 - -22), FLAGS_DEFAULT);
	}

	/**
	 * Writes the owner with its terminator (a lone zero byte when null), then the raw data if any,
	 * matching getBodySize.
	 */
	@Override
	public int serializeBody(byte[] data, int off)
	{
		int pos = 0;
		try
		{
			pos = pos + serializeString(owner, data, off+pos);
			
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, data, off+pos, this.data.length);
				pos += this.data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 487 / 74) + e.toString());
		}
		return pos;
	}

	/**
	 * len is the end index of the body. With no owner terminator before len, owner and data keep
	 * their previous values.
	 */
	@Override
	public void deserializeBody(byte[] data, int off, int len)
	{
		try
		{
			String desc = deserializeString(data, off, len);
			if (desc != null)
			{
				owner = desc;
				off = off + desc.length() + 1;
				// From here len is the count of bytes after the owner terminator, not an end
				// index; zero or less leaves data unchanged.
				len = len-off;
				if (len > 0)
				{
					this.data = new byte[len];
					System.arraycopy(data, off, this.data, 0, len);
				}
					
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 17 + 76) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		return serializeStringLen(owner)+(data==null?0:data.length);
	}
}
