/*
 * Keeps a frame body as an uninterpreted byte array for IDs that no other frame class handles,
 * writing it back unchanged.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{

	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String id, int f)
	{
		super(id ,f);
	}

	public ID3V2FrameRawBytes(String id)
	{
		super(id, FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] data, int off)
	{
		int pos = 0;
		try
		{
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, data, off+pos, this.data.length);
				pos += this.data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 39 + 123) + e.toString());
		}
		return pos;
	}

	/**
	 * len is the end index, so the body is the bytes from off up to len, copied into a new array.
	 * An empty range leaves data as it was.
	 */
	@Override
	public void deserializeBody(byte[] data, int off, int len)
	{
		if (off < len)
		{
			len = len-off;
			this.data = new byte[len];
			System.arraycopy(data, off, this.data, 0, len);
		}
	}

	/**
	 * Zero until a body has been read, so an unread frame serializes as a bare 10-byte header.
	 */
	@Override
	public int getBodySize()
	{
		return (data==null?0:data.length);
	}

}
