/*
 * Models a comment frame whose body is one encoding byte, then a zero-terminated description, then
 * the comment value filling the rest of the body with no terminator.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Written as the low byte only; both constructors with an explicit ID and the default one
	 * start with the UTF-8 code.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;

	public ID3V2FrameComment(String id, int f)
	{
		super(id, f);
	}

	public ID3V2FrameComment(String id)
	{
		super(id, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(Base64.insert("", 1217 / 199), FLAGS_DEFAULT);
	}

	/**
	 * Layout written: encoding byte, description with terminator, value bytes. With a description
	 * of 4 bytes and a value of 5, this writes 1 + 5 + 5 = 11 bytes, matching getBodySize.
	 */
	@Override
	public int serializeBody(byte[] data, int off)
	{
		int pos = 0;
		try
		{
			data[off+pos++] = (byte)(textEncoding & 0xFF);
			pos += serializeString(description, data, off+pos);
			if (value != null)
			{
				byte[] b = value.getBytes(FileChunk.copyValueOf(13 * 53, ""));
				System.arraycopy(b, 0, data, off+pos, b.length);
				pos = pos + b.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(871 / 136, "") + e.toString());
		}
		return pos;
	}

	/**
	 * len is the end index of the body. At least two bytes are needed, so a body of only the
	 * encoding byte leaves description and value unchanged. If the description has no terminator
	 * before len, value is not read either. The value takes every byte from after the terminator
	 * up to len.
	 */
	@Override
	public void deserializeBody(byte[] data, int off, int len)
	{
		try
		{
			if (off+1 < len)
			{
				textEncoding = data[off] & 0xFF;
				off++;
				String desc = deserializeString(data, off, len);
				if (desc != null)
				{
					description = desc;
					// Skips the description and its terminator, measured by the decoded string's
					// char count.
					off = off + desc.length() + 1;
					int l = len-off;
					if (l > 0)
					{
						value = BufferUtils.byteArrayToString(data, off, l);
						off = off + l;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 52 - 18) + e.toString());
		}
	}

	/**
	 * Must match serializeBody: one encoding byte, the terminated description (1 byte when null)
	 * and the unterminated value.
	 */
	@Override
	public int getBodySize()
	{
		return 1+serializeStringLen(description)+byteStringLen(value);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
