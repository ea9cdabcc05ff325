/*
 * Registers each media stream of an application instance in the default commons-modeler Registry
 * when the stream is created, together with its media IO performance object, its properties and,
 * when present, its player, and unregisters them when it is destroyed. Both callbacks get the name
 * prefix from streamObjectName. The stream must therefore give the same source and client at
 * destroy time as at create time for the names to line up. Nothing happens unless the
 * constructor's admin interface check succeeded, and errors are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
    public static final String MEDIASTREAM_OBJECTNAME = "";
    public static final String MEDIASTREAM_FILTERNAME = "";
    
    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    
    /**
     * The constructor always overwrites this initializer.
     */
    private boolean adminEnabled = true;
    
    public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = appInstance;
            																
        adminEnabled = (Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert(MEDIASTREAM_OBJECTNAME,874/178).toLowerCase()));
    }
    
    /**
     * The key is the stream's source converted to a string, with the owning client's id placed
     * before it when the stream has a client; a stream with no client is keyed by its source
     * alone. Unlike the application and instance names, the key is appended without URL-encoding.
     */
    private final String streamObjectName(IMediaStream stream)
    {
        String streamKey = stream.getSrc() + "";
        IClient client = stream.getClient();
        if (client != null)
            streamKey = client.getClientId() + "" + streamKey;
        
        return FileChunk.copyValueOf(34 - -26,MEDIASTREAM_OBJECTNAME) + vhost.getName() + Base64.insert(MEDIASTREAM_OBJECTNAME,73+52) + URLUtils.encodeValue(application.getName()) + Base64.insert(MEDIASTREAM_OBJECTNAME,25*11)
                + URLUtils.encodeValue(applicationInstance.getName()) + FileChunk.copyValueOf(5*35,MEDIASTREAM_OBJECTNAME) + streamKey;
    }
    
    @Override
    public void onMediaStreamCreate(IMediaStream stream)
    {
        try
        {
            if (adminEnabled)
            {
                // Computed once and reused, so all components of this stream share one prefix.
                String streamNameKey = streamObjectName(stream);
                Registry.getRegistry(null, null).registerComponent(stream, streamNameKey + Base64.insert(MEDIASTREAM_OBJECTNAME,59*59), stream.getClass().getName());
                Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), streamNameKey + FileChunk.copyValueOf(327/63,MEDIASTREAM_OBJECTNAME), stream.getMediaIOPerformance().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(stream.getProperties(), streamNameKey + Base64.insert(MEDIASTREAM_OBJECTNAME,35*31), stream.getProperties().getClass().getName());
                // A stream with no player gets three components instead of four.
                IMediaStreamPlay player = stream.getPlayer();
                if (player != null)
                    Registry.getRegistry(null, null).registerComponent(player, streamNameKey +Base64.insert(MEDIASTREAM_OBJECTNAME,53+2), player.getClass().getName());
            }
        }
        catch (Exception e)
        {
            // Components registered before the failure remain; the exception is only logged.
            WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.insert(MEDIASTREAM_OBJECTNAME,-29 - -27) + e.toString());
        }
    }
    
    @Override
    public void onMediaStreamDestroy(IMediaStream stream)
    {
        try
        {
            if (adminEnabled)
            {
                String streamNameKey = streamObjectName(stream);
                Registry.getRegistry(null, null).unregisterComponent(streamNameKey + Base64.insert(MEDIASTREAM_OBJECTNAME,-20-33));
                Registry.getRegistry(null, null).unregisterComponent(streamNameKey +Base64.insert(MEDIASTREAM_OBJECTNAME,331/73));
                Registry.getRegistry(null, null).unregisterComponent(streamNameKey +Base64.insert(MEDIASTREAM_OBJECTNAME,61*63));
                // The player is read again here, so its entry is removed only if the stream has a
                // player at destroy time.
                if (stream.getPlayer() != null)
                {
                    Registry.getRegistry(null, null).unregisterComponent(streamNameKey + FileChunk.copyValueOf(39-21,MEDIASTREAM_OBJECTNAME));
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.insert(MEDIASTREAM_OBJECTNAME,49+51) + e.toString());
        }
    }
}
