package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.*;

import com.lanteza.stubs.drm.EZDRMKeyServerStandIn;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The EZDRM module refuses to be created without a licence (MediaStreamBase.sinfo); its key request
 * (EZDRMUtils.keyRequest) asks for a hidden HTTP method name and httpRequest encodes a POST body by a hidden
 * charset name (the body is never sent), so what runs behind them is httpRequest without a body, against the key
 * server stand-in on 127.0.0.1.
 */
public class EZDRMKeyServerTest
{
	/**
	 * One key server for the whole class, started before the first test and stopped after the
	 * last.
	 */
	static EZDRMKeyServerStandIn keyServer = new EZDRMKeyServerStandIn();

	@BeforeClass
	public static void start() throws Exception
	{
		keyServer.start();
	}

	@AfterClass
	public static void stop()
	{
		keyServer.stop();
	}

	/** without licence data the constructor refuses: decoding the hidden message of its LicensingException (RTMPRequestAdapter.fN) throws */
	@Test(expected = NumberFormatException.class)
	public void moduleRefusedWithoutLicence() throws Exception
	{
		new ModuleDRMEZDRM();
	}

	@Test
	public void requestsGiveTheServerStatus() throws Exception
	{
		EZDRMUtils.HTTPInternalResponse ping = EZDRMUtils.httpRequest(keyServer.getBaseUrl() + "/", "GET", 2000, null, null, 1024 * 1024);
		assertEquals(200, ping.code);

		// a key request without its body is refused: the status of the error stream is passed back
		EZDRMUtils.HTTPInternalResponse refused = EZDRMUtils.httpRequest(keyServer.getBaseUrl() + "/", "POST", 2000, null, null, 1024 * 1024);
		assertEquals(400, refused.code);

		// A port bound and released at once is most likely closed when the request comes, so the
		// connection is refused.
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		EZDRMUtils.HTTPInternalResponse unreachable = EZDRMUtils.httpRequest("http://127.0.0.1:" + port + "/", "POST", 1000, "x", null, 1024);
		// A failed connection gives code 0 and a null body instead of an exception.
		assertEquals(0, unreachable.code);
		assertNull(unreachable.body);
	}
}
