/*
 * Frame whose body is only the URL bytes, with no encoding byte and no terminator. serializeBody
 * copies the URL encoded with a charset whose name comes from a helper, deserializeBody takes the
 * whole body range as the URL, and getBodySize uses byteStringLen. textEncoding is stored and
 * exposed but is not written to or read from the body.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
    private String url = null;

    public ID3V2FrameURLLink(String frameId, int frameFlags)
	{
		super(frameId, frameFlags);
	}
	
	public ID3V2FrameURLLink(String frameId)
	{
		super(frameId, 0);
	}
	
	@Override
	public int serializeBody(byte[] bodyBuffer, int bufferOffset)
	{
		int bufferSize = 0;
		try
		{
			// A null URL produces an empty body, and the method returns 0.
			if (url != null)
			{
				byte[] b = url.getBytes(FileChunk.copyValueOf(940/165,""));
				System.arraycopy(b, 0, bodyBuffer, bufferOffset+bufferSize, b.length);
				bufferSize += b.length;				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("",8-7)+e.toString());			
		}
		return bufferSize;
	}

	@Override
	public void deserializeBody(byte[] bodyBuffer, int bufferOffset, int bufferEndOffset) 
	{
		try
		{
			int textLen = bufferEndOffset-bufferOffset;
			// An empty range keeps the previous URL instead of clearing it.
			if (textLen > 0)
			{
				url = BufferUtils.byteArrayToString(bodyBuffer, bufferOffset, textLen);
				bufferOffset += textLen;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(52+112,"")+e.toString());			
		}
	}
	
	@Override
	public int getBodySize()
	{
		// Has to match the encoded length written by serializeBody, because the caller sizes the
		// buffer from it.
		return byteStringLen(url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
}
