/*
 * Application context for this streaming protocol; on top of the base context it adds one flag for
 * debugging fragment request errors, read from the application properties during init.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean sanjoseDebugFragmentRequestErrors = false;
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		super.init(appInstance, streamerItem);
		// Runs after super.init so the base context is set up before its properties are read; the
		// current false value is passed as the default.
		sanjoseDebugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.insert("", 73 - 49), sanjoseDebugFragmentRequestErrors);
	}
	
	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}
}
