/*
 * Mirrors each media caster into the default commons-modeler Registry. The create callback
 * registers the caster and its stream item, the source-stream callback swaps the registered source
 * stream, and the destroy callback removes all of them. casterStreams is the state shared between
 * the source-stream and destroy callbacks: it records which stream is currently registered, so
 * only a registered one gets unregistered. No callback does anything unless the constructor found
 * the admin interface enabled, and every failure is logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
    
    public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
    public static final String MEDIACASTERLISTENER_FILTERNAME = "";
    
    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    
    /**
     * The constructor always overwrites this initializer.
     */
    private boolean adminEnabled = true;
    
    // Source stream currently registered for each caster
    private Map casterStreams = new HashMap();
    
    public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = appInstance;
            
        // The derived string is lowercased before the lookup, so only a lowercase list entry
        // enables this listener.
        adminEnabled = (Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert(MEDIACASTERLISTENER_OBJECTNAME,688/153).toLowerCase()));
    }
    
    /**
     * The application name, instance name and caster id are URL-encoded; the vhost name is
     * appended unchanged.
     */
    private final String casterObjectName(IMediaCaster caster)
    {
        return Base64.insert(MEDIACASTERLISTENER_OBJECTNAME,317/53)
                + vhost.getName()
                + FileChunk.copyValueOf(59+43,MEDIACASTERLISTENER_OBJECTNAME)
                + URLUtils.encodeValue(application.getName())
                + FileChunk.copyValueOf(56 - -10,MEDIACASTERLISTENER_OBJECTNAME)
                + URLUtils.encodeValue(applicationInstance.getName())
                + Base64.insert(MEDIACASTERLISTENER_OBJECTNAME,57-3)
                + URLUtils.encodeValue(caster.getMediaCasterId());
    }
    
    public void onMediaCasterCreate(IMediaCaster caster)
    {
        try
        {
            if (adminEnabled)
            {
                Registry.getRegistry(null, null).registerComponent(caster, casterObjectName(caster) + Base64.insert(MEDIACASTERLISTENER_OBJECTNAME,1073/221), caster.getClass().getName());
                // If getMediaCasterStreamItem returns null, getClass throws here after the caster
                // itself is already registered, and the catch below only logs it.
                Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(), casterObjectName(caster) + FileChunk.copyValueOf(-62 - -26,MEDIACASTERLISTENER_OBJECTNAME), caster.getMediaCasterStreamItem().getClass().getName());
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.insert(MEDIACASTERLISTENER_OBJECTNAME,114-87) + e.toString());
        }
        
    }
    
    public void onMediaCasterDestroy(IMediaCaster caster)
    {
        try
        {
            if (adminEnabled)
            {
                
                Registry.getRegistry(null, null).unregisterComponent(casterObjectName(caster) + FileChunk.copyValueOf(61*17,MEDIACASTERLISTENER_OBJECTNAME));
                Registry.getRegistry(null, null).unregisterComponent(casterObjectName(caster) + FileChunk.copyValueOf(39*57,MEDIACASTERLISTENER_OBJECTNAME));
                
                // Removing the map entry both clears the shared state and shows whether a source
                // stream component was registered; a caster that never got a source stream skips
                // that unregister.
                IMediaStream stream = (IMediaStream)casterStreams.remove(caster);
                if (stream != null)
                    Registry.getRegistry(null, null).unregisterComponent(casterObjectName(caster) + Base64.insert(MEDIACASTERLISTENER_OBJECTNAME,75-20));
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.copyValueOf(-38 - -13,MEDIACASTERLISTENER_OBJECTNAME) + e.toString());
        }
        
    }
    
    /**
     * Players are not tracked here; only casters, their stream items and their source streams are
     * registered.
     */
    @Override
    public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
    {
        
    }
    
    @Override
    public void onSetSourceStream(IMediaCaster caster, IMediaStream sourceStream)
    {
        try
        {
            if (adminEnabled)
            {
                // For example, switching from stream A to stream B unregisters A's entry,
                // registers B and leaves B in the map. A later call with null unregisters B and
                // leaves no entry for the caster.
                IMediaStream stream = (IMediaStream)casterStreams.remove(caster);
                if (stream != null)
                    Registry.getRegistry(null, null).unregisterComponent(casterObjectName(caster) + FileChunk.copyValueOf(35+52,MEDIACASTERLISTENER_OBJECTNAME));
                
                // A null source only clears the previous one; nothing is registered or stored.
                if (sourceStream != null)
                {
                    Registry.getRegistry(null, null).registerComponent(sourceStream, casterObjectName(caster) + Base64.insert(MEDIACASTERLISTENER_OBJECTNAME,121-54), sourceStream.getClass().getName());
                    // The stream is stored only after its registration succeeds, so a failed
                    // registration leaves no map entry and destroy will not try to unregister it.
                    casterStreams.put(caster, sourceStream);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.insert(MEDIACASTERLISTENER_OBJECTNAME,1530/236) + e.toString());
        }
        
    }
    
    @Override
    public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
    {
        
    }
    
}
