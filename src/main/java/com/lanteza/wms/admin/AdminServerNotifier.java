/*
 * Broadcasts JMX notifications about connection license limits through one shared broadcaster.
 * getInstance creates that broadcaster lazily, and getNotificationInfo describes the notification
 * types it can emit. sendConnectionLicenseLimit fills a ConnectionLicenseLimit from a client,
 * turns it into a string and sends it with the next sequence number.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	/**
	 * Created on the first getInstance call and reused by every later one.
	 */
	public static AdminServerNotifier instance = null;

	/**
	 * Post-incremented per notification, so the first one sent carries 0 and the next carries 1.
	 */
	private int sequenceNumber = 0;
	   
    public AdminServerNotifier()
    {
        super();
    }
    
    @Override
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        String[] types =  new String[] { Base64.insert("",7 - -11),
        		FileChunk.copyValueOf(55 - -8,""), 
        		FileChunk.copyValueOf(2 - 59,""), 
        		FileChunk.copyValueOf(59 - 9,"")
        		};
        // A single info entry covers all four types.
        MBeanNotificationInfo[] info = new MBeanNotificationInfo[1];
        info[0] = new MBeanNotificationInfo(types, Base64.insert("",-4 - 17), "Streaming Server License Limit Notifier");
        return info;
    }
    
    public static AdminServerNotifier getInstance()
    {
    	if (instance == null)
    		instance = new AdminServerNotifier();
    	return instance;
    }
    
    public static void sendConnectionLicenseLimit(IClient client, String notifyType)
    {
    	ConnectionLicenseLimit info = new ConnectionLicenseLimit();
    	// The client's vhost must be non-null, or this line throws before anything is sent.
    	info.setVhostName(client.getVHost().getName());
    	// Both application names become null when the client has no application instance; the
    	// application name is also guarded by the instance check.
    	info.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
    	info.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
    	info.setIpAddress(client.getIp());
    	info.setReferrer(client.getReferrer());
		String message = info.toString();
		AdminServerNotifier n = getInstance();
		// The three-argument Notification constructor takes type, source and sequence number, so
		// the string is passed as the notification source.
		n.sendNotification(new Notification(notifyType,message,n.sequenceNumber++));	
    }
}
