/*
 * Maps data encode sessions by name under one lock exposed through getLock; adding a name that
 * already exists replaces the earlier session, and getEncode returns null for unknown names.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData 
{
	private Object lock = new Object();
    private Map<String, TranscoderSessionDataEncode> encodeSessions = new HashMap<String, TranscoderSessionDataEncode>();

	
	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		TranscoderSessionDataEncode dataEncodeSession = new TranscoderSessionDataEncode(name);
		synchronized(lock)
		{
			encodeSessions.put(name, dataEncodeSession);
		}
		return dataEncodeSession;
	}
	
	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodeSessions.get(name);
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

}
