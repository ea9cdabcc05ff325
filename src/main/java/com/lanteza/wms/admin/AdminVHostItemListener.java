/*
 * Registers each virtual host configuration item with the Commons Modeler registry when it is
 * created, and unregisters it when it is destroyed. The name is a fixed prefix, the item's name
 * and a suffix. Update events do nothing, so an item stays registered under the name computed at
 * creation. The enable flag is read once at construction.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	
	static final public String VHOSTITEM_OBJECTNAME = "vhostItems=VHostConfigs,vhostItem=";
	
	
	static final public String VHOSTITEM_FILTERNAME = "VHostItem";
	
	private AdminAgent agent = null;
	private boolean enabled = true;
	/**
	 * Instantiates a new admin virtual host item listener.
	 * 
	 * @param agent
	 *            the admin agent
	 */
	public AdminVHostItemListener(AdminAgent agent)
	{
		super();
		this.agent = agent;
		
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.copyValueOf(-2 - 38, "").toLowerCase());		
	}

	
	/**
	 * Builds the object name.
	 * 
	 * @param vhi
	 *            the virtual host item
	 * 
	 * @return the object name
	 */
	private final String buildObjectName(VHostItem vhi)
	{
		// The item name is appended unencoded, unlike the application names in the shared object
		// listener.
		String tag = FileChunk.copyValueOf(-20 + 79, "")+vhi.getName();
		return tag;
	}


	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemCreate(com.lanteza.wms.vhost.VHostItem)
	 */
	public void onVHostItemCreate(VHostItem vhi)
	{
		try
		{
			// The item object is registered directly, typed by its runtime class. The destroy
			// callback must rebuild exactly this name, including the suffix, or the entry stays in
			// the registry.
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(vhi, buildObjectName(vhi)+Base64.insert("", 807 / 180), vhi.getClass().getName());
		}
		catch (Exception e)
		{
			// Exceptions are logged rather than rethrown, so a registry failure does not interrupt
			// item creation.
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.copyValueOf(574 / 99, "")+e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemDestroy(com.lanteza.wms.vhost.VHostItem)
	 */
	public void onVHostItemDestroy(VHostItem vhi)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(vhi)+Base64.insert("?zt{r%ORtoiWkel", -8 - -27));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.insert("", 49 * 21)+e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemUpdate(com.lanteza.wms.vhost.VHostItem)
	 */
	public void onVHostItemUpdate(VHostItem vhi)
	{
	}

}
