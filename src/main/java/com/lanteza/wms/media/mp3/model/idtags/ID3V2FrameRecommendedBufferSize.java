/*
 * Holds a fixed 8-byte frame body made of a 24-bit buffer size, one flag byte and a 32-bit offset,
 * always written and read in that order. serializeBody writes the three fields into a
 * caller-supplied array at the given offset and returns the number of bytes written.
 * deserializeBody reads the same layout but fills each field only while enough bytes remain, so
 * later fields keep their earlier values on a short body. getBodySize reports the fixed 8, which
 * lets the caller size the array before serializing. Exceptions in either direction are logged and
 * not rethrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Default value, kept when deserialization stops before reaching this field; the value must
	 * fit in the 3 bytes it is written to (0 to 16777215).
	 */
	private int bufferSize = 10000;
    private byte embeddedFlag = 0x00;
    private long offsetToNextTag = 0;

    public ID3V2FrameRecommendedBufferSize(String frameId, int frameFlags)
	{
		super(frameId, frameFlags);
	}
	
	public ID3V2FrameRecommendedBufferSize()
	{
		// The no-argument form passes a built-in frame id string and zero flags to the base class.
		super(Base64.insert("",33*31), 0);
	}
	
	@Override
	public int serializeBody(byte[] bodyBuffer, int bufferOffset)
	{
		// Running count of bytes written. If an exception is caught it holds only the fields
		// completed before the failure, so the returned value can be less than 8.
		int sizeOffset = 0;
		try
		{
			// Buffer size
	        BufferUtils.intToByteArray(bufferSize, bodyBuffer, bufferOffset+sizeOffset, 3);
	        sizeOffset += 3;
	        // Embedded flag
	        bodyBuffer[bufferOffset+sizeOffset] = (byte)(embeddedFlag&0xFF);
	        sizeOffset += 1;
	        // offset to next tag
	        BufferUtils.longToByteArray(offsetToNextTag, bodyBuffer, bufferOffset+sizeOffset, 4);
	        sizeOffset += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(695/116,"")+e.toString());			
		}
		return sizeOffset;
	}

	@Override
	public void deserializeBody(byte[] bodyBuffer, int bufferOffset, int bufferEndOffset) 
	{
		try
		{
			// Buffer size
			if (bufferOffset + 3 < bufferEndOffset)
			{
				bufferSize = BufferUtils.byteArrayToInt(bodyBuffer, bufferOffset, 3);
				bufferOffset += 3;
				// Embedded flag
				if (bufferOffset + 1 < bufferEndOffset)
				{
					embeddedFlag = (byte)(bodyBuffer[bufferOffset]&0xFF);
					bufferOffset += 1;
					// offset to next tag
					if (bufferOffset + 4 <= bufferEndOffset)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(bodyBuffer, bufferOffset, 4);
						bufferOffset += 4;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("",91-57)+e.toString());			
		}
	}
	
	@Override
	public int getBodySize()
	{
		// 3 + 1 + 4, matching what serializeBody writes whatever the field values are.
		return 8;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag() {
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag) {
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag() {
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag) {
		this.offsetToNextTag = offsetToNextTag;
	}

}
