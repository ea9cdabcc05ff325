package com.lanteza.wms.vhost;

/**
 * Base of the per protocol idle handlers of VHost sessions.
 */
public class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}

}
