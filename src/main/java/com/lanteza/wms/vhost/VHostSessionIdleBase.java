package com.lanteza.wms.vhost;

/**
 * Base for idle handlers, holding the session holder they check.
 */
public class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}

}
