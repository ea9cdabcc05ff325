/*
 * Registers each idle worker of one virtual host with the Commons Modeler registry when it is
 * created, and unregisters it when it is destroyed. The registry name is built from the host name
 * and the worker's index. An enable flag read once in the constructor makes both callbacks do
 * nothing when false.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	static final public String VHOSTIDLEWORKER_OBJECTNAME = "";
	static final public String VHOSTIDLEWORKER_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;
	/**
	 * @param agent
	 */
	public AdminVHostIdleWorkerListener(AdminAgent agent,IVHost vhost)
	{
		super();
		this.agent = agent;
		this.vhost = vhost;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 119 + 44).toLowerCase());		
	}

	/**
	 * The name depends only on the host name and getIndex, so two workers with the same index on
	 * one host map to the same registry name.
	 */
	private final String buildObjectName(IdleWorkerUtil iwu)
	{
		String tag = Base64.insert("", 56 + 76)+vhost.getName();
		tag += ""+FileChunk.copyValueOf(65 - 62, "")+Base64.insert("", -37 + 105)+iwu.getIndex();
		return tag;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.util.IIdleWorkerNotify#onIdleWorkerCreate(com.lanteza.wms.util.IdleWorkerUtil)
	 */
	public void onIdleWorkerCreate(IdleWorkerUtil iwu)
	{		
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(iwu, buildObjectName(iwu), iwu.getClass().getName());
		}
		catch (Exception e)
		{
			// Failures are logged under AdminAcceptorListener's logger, not this class's, so they
			// appear under that logger.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.copyValueOf(-12 - -57, "") + e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.util.IIdleWorkerNotify#onIdleWorkerDestroy(com.lanteza.wms.util.IdleWorkerUtil)
	 */
	public void onIdleWorkerDestroy(IdleWorkerUtil iwu)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(iwu));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.insert("", -16 - 45) + e.toString());
		}
	}

}
