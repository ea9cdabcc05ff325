package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the identification requests (/fcs/ident...) that a Flash client sends before it opens an RTMPT
 * session: the server has no identification service, it answers "not found" and the client goes on with /open.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		responseMessage.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
		responseMessage.clearBody();
	}
}
