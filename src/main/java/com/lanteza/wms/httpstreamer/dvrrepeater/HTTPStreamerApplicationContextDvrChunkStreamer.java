/*
 * Application context for DVR chunk streaming that adds one boolean debug flag, read from the
 * properties on init and exposed through a getter and a setter.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem si)
	{
		super.init(appInstance, si);
   		
   		// Runs after super.init; the field's current value, false unless the setter ran first, is
   		// the default when the property is absent.
   		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.insert("", 61 * 63), dvrChunkDebugFragmentRequestErrors);
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}
