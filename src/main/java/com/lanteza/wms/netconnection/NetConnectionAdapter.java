/*
 * Feeds one RTMP request into a NetConnection and flushes its output. A null request starts the
 * handshake, a send request hands the body bytes to the connection, and a close request marks the
 * response closed; other types only flush. Exceptions are logged, not rethrown.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	public static void service(INetConnection connection, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		if (!(connection instanceof NetConnection))
			return;
		NetConnection netConnection = (NetConnection)connection;
		try
		{
			if (requestMessage == null)
			{
				netConnection.startHandshake();
				return;
			}

			switch (requestMessage.getType())
			{
				case RtmpRequestMessage.REQTYPE_SEND:
				{
					ByteBuffer body = requestMessage.getBody();
					int len = requestMessage.getContentLength();
					byte[] bytes = new byte[len];
					// Skips the header so only the content is copied; if fewer than len bytes
					// remain, get throws and the error is logged.
					body.position(requestMessage.getHeaderLength());
					body.get(bytes);
					netConnection.receive(bytes);
					break;
				}
				case RtmpRequestMessage.REQTYPE_CLOSE:
					responseMessage.setDidClose(true);
					break;
				default:
					break;
			}
			netConnection.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error("NetConnectionAdapter.service: " + e.toString());
		}
	}
}
