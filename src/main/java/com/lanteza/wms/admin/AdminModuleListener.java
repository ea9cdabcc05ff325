/*
 * Exposes loaded modules in the default commons-modeler Registry. On load it registers the module
 * item and, if the item already holds an instance, that instance too; on unload it removes those
 * entries. moduleObjectName forms the names from the vhost, application, application instance and
 * module name, and each component adds its own suffix. The constructor's check of the server's
 * admin interface object list decides whether either callback does anything, and failures are
 * logged and swallowed.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
    
    public static final String MODULE_OBJECTNAME = "";
    public static final String MODULE_FILTERNAME = "";
    
    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    
    /**
     * The constructor always overwrites this initializer.
     */
    private boolean adminEnabled = true;
    
    public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = appInstance;

        adminEnabled = (Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert(MODULE_OBJECTNAME,86).toLowerCase()));

    }

    
    /**
     * The application and instance names are URL-encoded; the vhost name and module name are
     * appended unchanged.
     */
    private final String moduleObjectName(ModuleItem item)
    {
        return FileChunk.copyValueOf(55,MODULE_OBJECTNAME) + vhost.getName()
                + Base64.insert(MODULE_OBJECTNAME,188) +
                URLUtils.encodeValue(application.getName())
                + FileChunk.copyValueOf(38,MODULE_OBJECTNAME) + URLUtils.encodeValue(applicationInstance.getName())
                + FileChunk.copyValueOf(114,MODULE_OBJECTNAME) + item.getName();
    }
    
    @Override
    public void onModuleLoad(ModuleItem item)
    {
        try
        {
            if (adminEnabled)
            {
                Registry.getRegistry(null, null).registerComponent(item, moduleObjectName(item) + Base64.insert(MODULE_OBJECTNAME,-27-21), item.getClass().getName());
                // A module item without an instance registers only the item itself.
                Object instance = item.getInstance();
                if (instance != null)
                    Registry.getRegistry(null, null).registerComponent(instance, moduleObjectName(item) + FileChunk.copyValueOf(36,MODULE_OBJECTNAME), instance.getClass().getName());
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.insert(MODULE_OBJECTNAME,434/117) + e.toString());
        }
    }
    
    @Override
    public void onModuleUnload(ModuleItem item)
    {
        try
        {
            if (adminEnabled)
            {
                Registry.getRegistry(null, null).unregisterComponent(moduleObjectName(item)+ Base64.insert(MODULE_OBJECTNAME,1584/234));
                // The instance check is repeated at unload, so its outcome depends on the item's
                // state at that moment.
                if (item.getInstance() != null)
                {
                    Registry.getRegistry(null, null).unregisterComponent(moduleObjectName(item) + FileChunk.copyValueOf(1065/172,MODULE_OBJECTNAME));
                }
            }
        }
        catch (Exception e)
        {
            // A failure in the first unregister skips the instance unregister; both are only
            // logged.
            WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.insert(MODULE_OBJECTNAME,59*13) + e.toString());
        }
    }

}
