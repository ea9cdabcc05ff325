/*
 * Turns the first metadata buffer of a media reader into a Base64 string, returning null when
 * there is no metadata or the encoding fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{	
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaDataStr = null;

		List<ByteBuffer> metaData = mediaReader.getMetadata();
		try
		{
			if (metaData.size() > 0)
				metaDataStr = Base64.encodeBytes(metaData.get(0).array(), 8);
			
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(FileChunk.copyValueOf(279 / 80, "") + e.toString());
        }
		
		return metaDataStr;
	}
}
