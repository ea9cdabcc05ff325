/*
 * Models a linked-information frame whose body is a 4-byte frame identifier, a zero-terminated
 * URL, and any remaining bytes kept as raw data. serializeBody writes these three parts in order,
 * deserializeBody reads them back, and getBodySize adds up the same lengths for the header.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	/**
	 * Stored as a long but written and read as 4 bytes.
	 */
	private long frameIdentifier = 0;
	private String url = null;
	/**
	 * This field shares its name with the data parameters of serializeBody and deserializeBody, so
	 * the code reaches it as this.data.
	 */
	private byte[] data = null;

	public ID3V2FrameLinkedInformation(String id, int f)
	{
		super(id, f);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(Base64.insert("", 63 * 43),FLAGS_DEFAULT);
	}


	/**
	 * Writes the 4-byte identifier, the URL with its terminator (a lone zero byte when null), then
	 * the raw data if any. With a 10-byte URL and 3 data bytes, 4 + 11 + 3 = 18 bytes are written,
	 * matching getBodySize.
	 */
	@Override
	public int serializeBody(byte[] data, int off)
	{
		int pos = 0;
		try
		{
			BufferUtils.longToByteArray(frameIdentifier, data, off+pos, 4);
			pos = pos + 4;

			pos = pos + serializeString(url, data, off+pos);
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, data, off+pos, this.data.length);
				pos = pos + this.data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 671 / 209) + e.toString());
		}
		return pos;
	}

	/**
	 * len is the end index of the body. More than 4 bytes are needed; otherwise nothing changes.
	 * Without a URL terminator before len, the identifier is still set but the URL and data keep
	 * their previous values.
	 */
	@Override
	public void deserializeBody(byte[] data, int off, int len)
	{
		try
		{
			if (off+4 < len)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(data, off, 4);
				off = off + 4;

				String desc = deserializeString(data, off, len);
				if (desc != null)
				{
					url = desc;
					// Skips the URL and its terminator, measured by the decoded string's char
					// count.
					off = off + desc.length() + 1;
					int l = len-off;
					if (l > 0)
					{
						// Copies the trailing bytes into a new array, so later changes to the
						// source buffer do not reach this frame.
						this.data = new byte[l];
						System.arraycopy(data, off, this.data, 0, l);
						off = off + l;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", -48 - -23) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		return 4+serializeStringLen(url)+(data==null?0:data.length);
	}

	/**
	 * Reads and writes the same url field as getURL and setURL.
	 */
	public String getDescription()
	{
		return url;
	}

	public void setDescription(String description)
	{
		this.url = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
