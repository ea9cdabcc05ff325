/*
 * Starts a server with the admin agent enabled, from a settings file written into a temporary
 * home, brings up one vhost and builds a client of its live application's default instance. The
 * test then registers a listener on the admin notifier and sends a licence warning followed by a
 * licence error for that client. It checks that both arrive in order with consecutive sequence
 * numbers and that the error's source text names the vhost, application, instance, client address
 * and referrer.
 */
package com.lanteza.wms.admin;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The admin agent, started by the server, and the licence limit notifications of its notifier
 * about a client of a running application instance.
 */
public class AdminNotificationTest
{
	/**
	 * Vhost name used both in the settings file and in the expected message text.
	 */
	private static final String VHOST = "adminVHost";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NotificationListener listener = null;

	@After
	public void tearDown() throws Exception
	{
		// The listener is removed before the server stops, so a failing test does not leave it
		// registered on the shared notifier for later tests.
		if (this.listener != null)
			AdminServerNotifier.getInstance().removeNotificationListener(this.listener);
		Server.getInstance().stopServer();
	}

	@Test
	public void connectionLicenseLimitNotification() throws Exception
	{
		File home = tmp.newFolder("home");
		new File(home, "conf").mkdirs();
		new File(home, "live").mkdirs();	// the application folder
		Properties props = new Properties();
		props.setProperty("vhosts", VHOST);
		props.setProperty("vhost." + VHOST + ".configDir", home.getAbsolutePath() + File.separator);
		props.setProperty("commandInterface.port", "0");
		props.setProperty("admin.enabled", "true");
		OutputStream os = new FileOutputStream(new File(home, "conf" + File.separator + Server.SETTINGS_FILE));
		props.store(os, null);
		os.close();
		// Both Bootstrap homes point at the temporary folder, so initServer reads the settings
		// file written under its conf folder.
		Bootstrap.setServerHome(home.getAbsolutePath());
		Bootstrap.setConfigHome(home.getAbsolutePath());

		Server server = Server.getInstance();
		server.initServer();
		server.startAdmin();
		// startVHost returns false when the vhost fails to start; the assertion stops the test
		// before the lookups below.
		assertTrue(server.startVHost(VHOST));

		IVHost vhost = VHostSingleton.getInstance(VHOST);
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		assertNotNull(appInstance);
		// The client gets an app instance, an address and a referrer because the notifier's
		// message text is checked for them.
		Client client = (Client)vhost.getClient(-1, true);
		client.setAppInstance(appInstance);
		client.setIp("127.0.0.1");
		client.setReferrer("http://localhost/player.swf");

		// The list is checked right after sending, so the test relies on notifications reaching
		// the listener before sendConnectionLicenseLimit returns.
		final List<Notification> received = new ArrayList<Notification>();
		this.listener = new NotificationListener()
		{
			public void handleNotification(Notification notification, Object handback)
			{
				received.add(notification);
			}
		};
		AdminServerNotifier.getInstance().addNotificationListener(this.listener, null, null);

		AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT);
		AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT);

		assertEquals(2, received.size());
		Notification warning = received.get(0);
		Notification error = received.get(1);
		assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT, warning.getType());
		assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT, error.getType());
		// Consecutive numbers, such as 7 for the warning and 8 for the error, show that the
		// notifier numbered no other notification between the two.
		assertEquals(warning.getSequenceNumber() + 1, error.getSequenceNumber());
		// the notifier hands the text of the limit info over as the notification's source: it names the vhost,
		// application, instance, client address and referrer
		String message = (String)error.getSource();
		assertTrue(message, message.indexOf(VHOST) >= 0);
		assertTrue(message, message.indexOf("live") >= 0);
		assertTrue(message, message.indexOf("_definst_") >= 0);
		assertTrue(message, message.indexOf("127.0.0.1") >= 0);
		assertTrue(message, message.indexOf("http://localhost/player.swf") >= 0);
	}
}
