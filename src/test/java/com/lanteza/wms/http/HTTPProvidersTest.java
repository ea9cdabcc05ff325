package com.lanteza.wms.http;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.authentication.AuthenticateBlock;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The HTTP providers of a host port answer through HTTPRequestAdapter, the handler's step for HTTP.
 * (ServerHandler does not reach it over a socket: RtmpRequestMessage.decodeHeader turns every HTTP request
 * into protocol 34 (RTSP), as its test of the protocol string is a hidden string; so the request is built
 * as RtmpRequestDecoder builds it and handed to the adapter as ServerHandler's HTTP branch does.)
 */
public class HTTPProvidersTest
{
	/**
	 * Two vhosts, so the server info has more than one section to tell apart; setUp gives each its
	 * own connection limit.
	 */
	static IVHost vhost;
	static IVHost vhost2;

	@BeforeClass
	public static void setUp() throws Exception
	{
		Server.getInstance().initServer();
		// The nanoTime suffix keeps the vhost names unique within the JVM, since VHostSingleton
		// keeps vhosts by name.
		vhost = startVHost("providers" + System.nanoTime());
		vhost2 = startVHost("providers2" + System.nanoTime());
		((VHost)vhost).setConnectionLimit(25);
		((VHost)vhost2).setConnectionLimit(7);
	}

	static IVHost startVHost(String name) throws Exception
	{
		File home = Files.createTempDirectory("providers").toFile();
		IVHost ret = VHostSingleton.getInstance(name, true);
		VHostSingleton.init(name, home.getAbsolutePath());
		return ret;
	}

	/** a host port with the providers, each set up as Server.bindHostPort does when it binds the port */
	static HostPort hostPort(HTTProvider2Base... providers)
	{
		HostPort hostPort = new HostPort();
		for (HTTProvider2Base provider : providers)
		{
			// Same order as when the port is bound: init, then onBind with the vhost and port,
			// then added to the port.
			provider.init();
			provider.onBind(vhost, hostPort);
			hostPort.addHttpProvider(provider);
		}
		return hostPort;
	}

	static HTTProvider2Base filtered(HTTProvider2Base provider)
	{
		// "*" lets the provider take every path. A provider with no filters takes none.
		provider.setRequestFilters("*");
		return provider;
	}

	static RtmpResponseMessage request(HostPort hostPort, String http) throws Exception
	{
		// ISO-8859-1 maps each char to one byte, so char offsets below are also byte offsets.
		byte[] data = http.getBytes("ISO-8859-1");
		// This counts the blank line. For GET: the request line runs to 26, the Host line to 43,
		// "\r\n\r\n" is found at 41, so headerLen is 45, the whole length, and the content length
		// is 0.
		int headerLen = http.indexOf("\r\n\r\n") + 4;
		// The request line split into method, path and protocol.
		String[] requestLine = http.substring(0, http.indexOf("\r\n")).split(" ");
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, vhost.getName(), hostPort), vhost.getName(), 32, false);
		request.setBody(ByteBuffer.wrap(data));
		request.setHeaderLength(headerLen);
		request.setContentLength(data.length - headerLen);
		request.setMethod(requestLine[0]);
		request.setPath(requestLine[1]);
		request.setProtocolStr(requestLine[2]);
		request.setHostPort(hostPort);
		request.setVHost(vhost);
		request.decodeHeader(vhost, null, null, hostPort, requestLine[1]);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(request, response);
		return response;
	}

	static String body(RtmpResponseMessage response)
	{
		StringBuilder sb = new StringBuilder();
		for (ByteBuffer buf : response.getBodyList())
		{
			// A duplicate reads the bytes without moving the response buffer's own position.
			ByteBuffer dup = buf.duplicate();
			byte[] bytes = new byte[dup.remaining()];
			dup.get(bytes);
			sb.append(new String(bytes));
		}
		return sb.toString();
	}

	static final String GET = "GET /serverinfo HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";

	@Test
	public void serverInfoReportsEachVHostWithItsLimitAndCounters() throws Exception
	{
		RtmpResponseMessage response = request(hostPort(filtered(new HTTPServerInfoXML())), GET);
		assertEquals(200, response.getResponseCode());
		String body = body(response);
		// per vhost: name, seconds running, connection limit, then current/total/accepted/rejected connections
		for (IVHost host : new IVHost[] {vhost, vhost2})
		{
			int pos = body.indexOf(host.getName());
			assertTrue(body, pos >= 0);
			// The counters are joined with no separators, in the order the section ends with them.
			String counters = "" + host.getConnectionLimit() + host.getConnectionCounter().getCurrent() + host.getConnectionCounter().getTotal()
				+ host.getConnectionCounter().getTotalAccepted() + host.getConnectionCounter().getTotalRejected();
			// the section of the vhost ends where the next vhost's name starts
			int end = body.length();
			// Every registered vhost name, including those from other tests in the same JVM.
			for (Object name : VHostSingleton.getVHostNames())
			{
				int other = body.indexOf((String)name);
				if (other > pos && other < end)
					end = other;
			}
			String section = body.substring(pos + host.getName().length(), end);
			assertTrue(section, section.endsWith(counters));
			// What is left before the counters is the seconds running, which must parse as a
			// number that is not negative.
			assertTrue(section, Double.parseDouble(section.substring(0, section.length() - counters.length())) >= 0);
		}
	}

	@Test
	public void firstProviderWhoseFilterTakesThePathAnswersAlone() throws Exception
	{
		// a provider without request filters takes no path; the first with a filter answers, the rest are not asked
		RtmpResponseMessage response = request(hostPort(new HTTPServerInfoXML(), filtered(new HTTPRequestDebugger()), filtered(new HTTPServerInfoXML())), GET);
		String body = body(response);
		assertTrue(body, body.contains(ReleaseInfo.getVersion()));
		assertFalse(body, body.contains(vhost.getName()));

		// Neither provider has a filter, so nothing answers and the body stays empty.
		response = request(hostPort(new HTTPServerInfoXML(), new HTTPRequestDebugger()), GET);
		assertEquals(0, response.getBodyLength());
	}

	@Test
	public void streamManagerRedirectsARequestWithoutPage() throws Exception
	{
		// the page path comes from the request's path header; a request without one is sent on to the index page
		RtmpResponseMessage response = request(hostPort(filtered(new HTTPStreamManager())), GET);
		assertEquals(302, response.getResponseCode());
		assertEquals(0, response.getBodyLength());
	}

	@Test
	public void providerOfABoundHostPortAuthenticatesThroughItsVHost() throws Exception
	{
		// the provider's authentication method is one the vhost names: binding the port hands the provider the vhost's block authenticator
		vhost.getAuthenticationList().put("httpBlock", new AuthenticationItem("httpBlock", AuthenticateBlock.class.getName()));
		HTTProvider2Base provider = filtered(new HTTPServerInfoXML());
		provider.setAuthenticationMethod("httpBlock");
		provider.init();
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		// Port 0 picks a free port. It is closed again so that bindHostPort can take it.
		ServerSocket free = new ServerSocket(0);
		hostPort.setPort(free.getLocalPort());
		free.close();
		hostPort.addHttpProvider(provider);
		IoAcceptor acceptor = Server.getInstance().bindHostPort(vhost, hostPort);
		try
		{
			RtmpResponseMessage response = request(hostPort, GET);
			// The block authenticator refuses the request: 403 and no body.
			assertEquals(403, response.getResponseCode());
			assertEquals(0, response.getBodyLength());
		}
		finally
		{
			// Unbinding in finally frees the port even when an assertion fails.
			acceptor.unbindAll();
		}
	}
}
