/*
 * Frame body made of one encoding byte followed by text. serializeBody writes the encoding byte,
 * then the value encoded with a charset whose name comes from a helper, then one zero byte if the
 * protected addTrailingZero flag is set (false by default). getBodySize adds up the same three
 * parts using byteStringLen. deserializeBody treats every byte after the encoding byte as text and
 * passes the result through trimTrailingZero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
    private String value = null;
	protected boolean addTrailingZero = false;    

    public ID3V2FrameTextInformation(String frameId, int frameFlags)
	{
		super(frameId, frameFlags);
	}
	
	public ID3V2FrameTextInformation(String frameId)
	{
		super(frameId, 0);
	}
	
	@Override
	public int serializeBody(byte[] bodyBuffer, int bufferOffset)
	{
		int bufferSize = 0;
		try
		{
			// Text Encoding
			bodyBuffer[bufferOffset+bufferSize] = (byte) (textEncoding & 0xFF);
			bufferSize++;
			// A null value writes only the encoding byte, plus the optional zero byte.
			if (value != null)
			{
				byte[] b = value.getBytes(Base64.insert("",7*29));
				System.arraycopy(b, 0, bodyBuffer, bufferOffset+bufferSize, b.length);
				bufferSize += b.length;				
			}
			if (addTrailingZero)
			{
		        bodyBuffer[bufferOffset+bufferSize] = 0;
				bufferSize += 1;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("",21*43)+e.toString());			
		}
		return bufferSize;
	}

	@Override
	public void deserializeBody(byte[] bodyBuffer, int bufferOffset, int bufferEndOffset) 
	{
		try
		{
			// Text Encoding
			if (bufferOffset + 1 < bufferEndOffset)
			{
				textEncoding = bodyBuffer[bufferOffset] & 0xFF;
				bufferOffset += 1;
				// Everything after the encoding byte is text: with bufferOffset 10 and
				// bufferEndOffset 15, the encoding is at 10 and 4 text bytes start at 11.
				int textLen = bufferEndOffset-bufferOffset;
				if (textLen > 0)
				{
					value = BufferUtils.byteArrayToString(bodyBuffer, bufferOffset, textLen);
					bufferOffset += textLen;
					value = trimTrailingZero(value);					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(26+24,"")+e.toString());			
		}
	}
	
	@Override
	public int getBodySize()
	{
		// Correct only if byteStringLen returns the same byte count that the charset in
		// serializeBody produces for the value.
		return 1 + byteStringLen(value) + (addTrailingZero?1:0);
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
	
}
