/*
 * Creates the RTCP sender for a packetizer. The class named in the application's RTP properties is
 * loaded by reflection through its no-argument constructor, and RTPPacketizerRTCPSender is used
 * when no class name is set. The sender is initialized with the application, session and
 * packetizer before being returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{

	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		try
		{
			String rtcpClassName = appInstance.getRTPProperties().getPropertyStr(Base64.insert("", -15-(-41)), null);
			
			if (rtcpClassName != null)
			{
				try
				{
					Class<?> rtcpClass = Class.forName(rtcpClassName);
					if (rtcpClass != null)
					{
						rtcpSender = (IRTPPacketizerRTCPSender)rtcpClass.newInstance();
					}
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			// A class that fails to load or construct leaves null, which is logged with the class
			// name. Any other exception is logged too, so callers must handle a null result.
			if (rtcpSender != null)
			{
				rtcpSender.init(appInstance, rtpSession, packetizer);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.copyValueOf(27*3, "")+rtcpClassName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.copyValueOf(714/128, "")+e.toString());
		}
		
		return rtcpSender;
	}
	
}
