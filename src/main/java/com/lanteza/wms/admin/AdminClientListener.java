/*
 * Publishes each connected client, and objects reachable from it, as components in the default
 * commons-modeler Registry, and removes them when the client disconnects. The constructor decides
 * once, from the server's admin interface object list, whether any of this happens, and every
 * callback checks that flag first. clientObjectName builds the shared name prefix from the vhost,
 * application, application instance and client id, and each component appends its own suffix to
 * it. Errors in either callback are logged and swallowed, so connection handling carries on.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
    
    public static final String CLIENT_OBJECTNAME = "";
    public static final String CLIENT_FILTERNAME = "";
    
    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    
    /**
     * The constructor always overwrites this initializer, so the effective value comes only from
     * the admin interface object list check.
     */
    private boolean adminEnabled = true;
    
    public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = appInstance;
            
        // The derived string is lowercased before the lookup, so the list entries must be in
        // lowercase to match.
        adminEnabled = (Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert(CLIENT_OBJECTNAME,97-30).toLowerCase()));
    }
    
    /**
     * The application and instance names are URL-encoded, while the vhost name and client id are
     * appended unchanged. The prefix depends only on these four values, so calling this at
     * disconnect gives the same prefix as at connect while the names stay the same.
     */
    private final String clientObjectName(IClient client)
    {
        return Base64.insert(CLIENT_OBJECTNAME,-65-45) + vhost.getName() + Base64.insert(CLIENT_OBJECTNAME,776/221)
                + URLUtils.encodeValue(application.getName()) + Base64.insert(CLIENT_OBJECTNAME,18-12) + URLUtils.encodeValue(applicationInstance.getName()) + Base64.insert(CLIENT_OBJECTNAME,43-35) + client.getClientId();
    }
    
    
    public void onClientConnect(IClient client)
    {
        try
        {
            if (adminEnabled)
            {
                // Register the client, its performance counters and its properties
                Registry.getRegistry(null, null).registerComponent(client, clientObjectName(client) + Base64.insert(CLIENT_OBJECTNAME,9*45), client.getClass().getName());
                // Each counter getter is called twice here, once for the object being registered
                // and once for its class name.
                Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), clientObjectName(client) + FileChunk.copyValueOf(929/164,CLIENT_OBJECTNAME), client.getTotalIOPerformanceCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), clientObjectName(client) + FileChunk.copyValueOf(23*61,CLIENT_OBJECTNAME), client.getMediaIOPerformanceCounter().getClass().getName());
                
                Registry.getRegistry(null, null).registerComponent(client.getProperties(), clientObjectName(client) +FileChunk.copyValueOf(43*37,CLIENT_OBJECTNAME) , client.getProperties().getClass().getName());
                
                // The IoSession is only reachable through the Client implementation
                IoSession ioSession = ((Client) client).getIoSession();
                // A client without an IoSession still gets its other four components; only the
                // session entry is left out.
                if (ioSession != null)
                {
                    Registry.getRegistry(null, null).registerComponent(ioSession, clientObjectName(client) +Base64.insert(CLIENT_OBJECTNAME,11+81), ioSession.getClass().getName());;

                }
            }
        }
        catch (Exception e)
        {
            // Registrations that succeeded before the exception stay in the registry; only the
            // error text is logged.
            WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.copyValueOf(7+92,CLIENT_OBJECTNAME) + e.toString());
        }
        
    }
    
    /**
     * Accept and reject do no registry work; components exist only between connect and disconnect.
     */
    public void onClientAccept(IClient client)
    {
    }
    
    public void onClientReject(IClient client)
    {
    }
    
    public void onClientDisconnect(IClient client)
    {
        try
        {
            if (adminEnabled)
            {
                // Each suffix here is built separately from the ones in onClientConnect, so the
                // two methods must be changed together when a component is added or renamed.
                Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client) + FileChunk.copyValueOf(53*7,CLIENT_OBJECTNAME));
                Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client) + FileChunk.copyValueOf(-38 - -6,CLIENT_OBJECTNAME));
                Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client) + FileChunk.copyValueOf(688/129,CLIENT_OBJECTNAME));
                Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client) + Base64.insert(CLIENT_OBJECTNAME,95-70));
                // The session check uses the client's state at disconnect time, not the state it
                // had at connect.
                if (((Client)client).getIoSession() != null)
                	Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client) + Base64.insert(CLIENT_OBJECTNAME,750/145));
            }
        }
        catch (Exception e)
        {
            // An exception stops the remaining unregister calls, so later components in the
            // sequence stay registered.
            WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.copyValueOf(110+68,CLIENT_OBJECTNAME) + e.toString());
        }
    }
    
}
