/*
 * Dispatches one batch of decoded requests for a connection. Partial requests are skipped. Types
 * 18 and 15 go to the media stream named by the request's source id. Types 20 and 17 are routed by
 * the first AMF value of their message, either to the connection's call-result handler or to a
 * stream or the connection itself. Every other type is only logged.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection netConnection, List requests)
	{
		MediaStreamMap msMap = netConnection.getStreams();
		
		int netConnectionId = netConnection.getNetConnectionId();
		int clientId = netConnection.getClientId();
		
		int count = 0;
		int i; 
		Iterator it = requests.iterator();
		
		while(it.hasNext())
		{
			count++;
			
			RequestFunction requestFunction = (RequestFunction)it.next();
			// Requests still flagged partial get no handling at all in this pass.
			if (requestFunction.isPartial())
				continue;

			if (requestFunction.getType() == 18 || requestFunction.getType() == 15)
			{
				i = requestFunction.getSrc();
				// A source id of 0 or below names no stream, so the request is dropped, as it is
				// when no stream exists for a positive id.
				if(i > 0)
				{
					IMediaStream ms = msMap.getStream(netConnection, i);
					if (ms != null)
						ms.handleCallback(requestFunction);
				}
				continue;
			}
			else if(requestFunction.getType() == 20 || requestFunction.getType() == 17)
			{
				AMFDataList params = requestFunction.getMessage();
				if (params != null)
				{
					AMFData str = params.get(0);
					// Only the first AMF value decides routing, and a non-string first value
					// leaves the request unhandled.
					if (str.getType() == AMFData.DATA_TYPE_STRING)
					{
						String callbackName = (String)str.getValue();
						// A match with either fixed name sends the request and its whole parameter
						// list to the call-result handler instead of any callback.
						if (callbackName.equals(FileChunk.copyValueOf(6 - -16, "")) || callbackName.equals(FileChunk.copyValueOf(45 * 11, "")))
						{
							netConnection.getCallResults().handleResult(netConnection, requestFunction, params);
						}
						else
						{
							i = requestFunction.getSrc();							
							// Other names go to the stream for a positive source id; a source id
							// of 0 makes it a call on the connection itself.
							if (i > 0)
							{
								IMediaStream ms = msMap.getStream(netConnection, i);
								if (ms != null)
									ms.handleCallback(requestFunction);
							}
							else
								netConnection.handleCallback(requestFunction);
						}
					}
				}
			}
			else
			{
				// The info line carries the connection id, the client id and a formatted dump of
				// the raw request bytes.
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.insert("", 53 * 9) + netConnectionId + "" + clientId + Base64.insert("", 113 - 22) + DebugUtils.formatBytes(requestFunction.getData())+"\n");
			}
		}
	}
}
