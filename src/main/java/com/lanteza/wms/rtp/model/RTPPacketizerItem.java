/*
 * Holds a packetizer class name and creates a new instance by reflection on each getInstance call,
 * initializing it with the application instance and RTP session. Exceptions are logged and not
 * rethrown; a failure before the object is created returns null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{

	private String className = null;
	
	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		try 
		{
			Class<?> packetizerClass = Class.forName(className);
			if (packetizerClass != null)
			{
				packetizer = (IRTPPacketizer)(packetizerClass.newInstance());
				packetizer.init(appInstance, rtpSession);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.insert("", 428 / 130) + e.toString());
		}
		return packetizer;
	}

}
