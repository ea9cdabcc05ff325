/*
 * Session type for DVR chunk streaming that fixes its connection type, session protocol and
 * timeout at construction and otherwise defers to the base session.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{
		super();
		// These settings come after super(), so they override any values the base constructor gave
		// them.
		connectionHolder.setConnectionType(7);
		this.setSessionProtocol(IHTTPStreamerSession.SESSIONPROTOCOL_DVRCHUNKSTREAMING);
		this.setSessionTimeout(20000);
	}

    @Override
    public void shutdown()
    {
    	super.shutdown();
    }
    
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds one global log value on top of those the base method sets.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(16 + 41, ""), "");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
}
