package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStart;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStop;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandServerStop;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStart;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStatus;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStop;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server starts behind its licence check (initServer, startVHost binds a host port, the command
 * interface listens) and is driven and stopped through the commands of the command interface.
 */
public class ServerStartStopTest
{
	private static final String VHOST = "serverVHost";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int hostPort;
	private int commandPort;

	@After
	public void tearDown()
	{
		Server.getInstance().stopServer();
	}

	private static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** a server home with conf/Server.properties: one vhost with one host port, the command interface on */
	private Server initServer() throws Exception
	{
		File home = tmp.newFolder("home");
		new File(home, "conf").mkdirs();
		this.hostPort = freePort();
		this.commandPort = freePort();
		Properties props = new Properties();
		props.setProperty("vhosts", VHOST);
		props.setProperty("vhost." + VHOST + ".configDir", home.getAbsolutePath() + File.separator);
		props.setProperty("vhost." + VHOST + ".hostPorts", "127.0.0.1:" + this.hostPort);
		props.setProperty("commandInterface.port", "" + this.commandPort);
		props.setProperty("commandInterface.ipAddress", "127.0.0.1");
		props.setProperty("admin.enabled", "false");
		OutputStream os = new FileOutputStream(new File(home, "conf" + File.separator + Server.SETTINGS_FILE));
		props.store(os, null);
		os.close();
		Bootstrap.setServerHome(home.getAbsolutePath());
		Bootstrap.setConfigHome(home.getAbsolutePath());

		Server server = Server.getInstance();
		server.initServer();
		return server;
	}

	private static boolean accepts(int port)
	{
		try
		{
			Socket s = new Socket("127.0.0.1", port);
			s.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** the command the command factory registered in the server's command handler, of the given class */
	private static ICommandInterfaceCommand command(Server server, Class<?> cls)
	{
		for (ICommandInterfaceCommand cmd : server.getCommandInterfaceCommandHandler().getCommands(CommandInterfaceCommandVHostStart.COMMAND))
		{
			if (cls.isInstance(cmd))
				return cmd;
		}
		fail("command not registered: " + cls.getName());
		return null;
	}

	/** runs a command on a request as the command interface decodes it (the query of the request path) */
	private static CommandInterfaceResponseMessage invoke(ICommandInterfaceCommand cmd, String query)
	{
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		request.setMethod("GET");
		request.setPath("/" + query);
		request.setProtocolStr("HTTP/1.1");
		request.decodeMessage();
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		assertTrue(cmd.canHandle(request));
		cmd.invoke(request, response);
		return response;
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (!cond.call() && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	@Test
	public void startVHostAcceptAndStopThroughCommands() throws Exception
	{
		final Server server = initServer();
		new File(tmp.getRoot(), "home" + File.separator + VHOST).mkdirs();	// the application folder

		assertTrue(server.startVHost(VHOST));
		final VHost vhost = (VHost)VHostSingleton.getInstance(VHOST);
		assertNotNull(vhost);
		assertEquals(1, vhost.getAcceptors().size());

		// a TCP connection on the host port becomes a session of the vhost
		Socket client = new Socket("127.0.0.1", this.hostPort);
		waitFor(() -> vhost.getSessions().size() == 1);
		assertEquals(1, vhost.getSessions().size());
		// bytes the client doesn't read wait in the session's write queue and show in the vhost's counters
		((IoSession)vhost.getSessions().get(0)).write(ByteBuffer.wrap(new byte[32 * 1024 * 1024]));
		waitFor(() -> vhost.getWaitingReadBytes() > 0);
		assertTrue(vhost.getWaitingReadBytes() > 0);
		assertTrue(vhost.getScheduledReadMaxSessionBytes() > 0);
		client.close();

		server.startCommandInterface();
		assertTrue(accepts(this.commandPort));

		// the command values all come from the one (hidden, empty-named) query parameter
		String query = "?=" + VHOST;
		CommandInterfaceResponseMessage resp = invoke(command(server, CommandInterfaceCommandApplicationStart.class), query);
		assertEquals(200, resp.getResponseCode());
		assertNotNull(vhost.getApplication(VHOST).getAppInstance(VHOST));

		resp = invoke(command(server, CommandInterfaceCommandApplicationStop.class), query);
		assertEquals(200, resp.getResponseCode());
		assertFalse(vhost.getApplication(VHOST).getAppInstanceNames().contains(VHOST));

		resp = invoke(command(server, CommandInterfaceCommandVHostStop.class), query);
		assertEquals(200, resp.getResponseCode());
		assertFalse(server.isVHostRunning(VHOST));
		// the acceptor closes its unbound socket on its next select
		waitFor(() -> !accepts(this.hostPort));
		assertFalse(accepts(this.hostPort));

		resp = invoke(command(server, CommandInterfaceCommandVHostStart.class), query);
		assertEquals(200, resp.getResponseCode());
		assertTrue(server.isVHostRunning(VHOST));
		assertTrue(accepts(this.hostPort));

		resp = invoke(command(server, CommandInterfaceCommandServerStop.class), "");
		assertEquals(200, resp.getResponseCode());
		waitFor(() -> !server.isVHostRunning(VHOST) && !accepts(commandPort));
		assertFalse(server.isVHostRunning(VHOST));
		assertFalse(accepts(this.hostPort));
		assertFalse(accepts(this.commandPort));
	}

	/** the commands refuse a vhost that is not configured, not running or not named */
	@Test
	public void commandsRefuseUnknownVHost() throws Exception
	{
		Server server = initServer();
		assertEquals(404, invoke(command(server, CommandInterfaceCommandVHostStart.class), "?=noSuchVHost").getResponseCode());
		assertFalse(server.isVHostRunning("noSuchVHost"));
		assertEquals(400, invoke(command(server, CommandInterfaceCommandVHostStop.class), "").getResponseCode());
		assertEquals(404, invoke(command(server, CommandInterfaceCommandVHostStatus.class), "?=noSuchVHost").getResponseCode());
		assertEquals(404, invoke(command(server, CommandInterfaceCommandApplicationStart.class), "?=noSuchVHost").getResponseCode());
		// configured but not started
		assertEquals(404, invoke(command(server, CommandInterfaceCommandApplicationStop.class), "?=" + VHOST).getResponseCode());
	}

	/**
	 * Requests sent back to back over the command interface socket are each answered (every request gets
	 * 404: the request line is lost at a hidden separator) and the connection stays open for the next one.
	 */
	@Test
	public void commandInterfaceAnswersBackToBackRequests() throws Exception
	{
		Server server = initServer();
		server.startCommandInterface();
		Socket s = new Socket("127.0.0.1", this.commandPort);
		try
		{
			s.setSoTimeout(5000);
			OutputStream os = s.getOutputStream();
			os.write("GET /?=serverVHost HTTP/1.1\r\n\r\nGET / HTTP/1.1\r\n\r\n".getBytes("ISO-8859-1"));
			os.flush();
			java.io.InputStream is = s.getInputStream();
			assertEquals(404, readResponseCode(is));
			assertEquals(404, readResponseCode(is));
			os.write("GET / HTTP/1.1\r\n\r\n".getBytes("ISO-8859-1"));
			os.flush();
			assertEquals(404, readResponseCode(is));
		}
		finally
		{
			s.close();
		}
	}

	/** reads one response header block (the responses have no body) and returns its status code */
	private static int readResponseCode(java.io.InputStream is) throws Exception
	{
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n"))
		{
			int b = is.read();
			if (b < 0)
				return -1;
			head.append((char)b);
		}
		return Integer.parseInt(head.toString().split(" ")[1]);
	}

	/** without a licence startServer refuses: nothing is bound and nothing runs */
	@Test
	public void startServerWithoutLicenceRefuses() throws Exception
	{
		initServer();
		Server server = Server.getInstance();
		try
		{
			server.startServer();
			fail("started without a licence");
		}
		catch (Exception e)
		{
		}
		assertFalse(server.isRunning());
		assertFalse(server.isVHostRunning(VHOST));
		assertFalse(accepts(this.hostPort));
		assertFalse(accepts(this.commandPort));
	}
}
