package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.*;

import com.lanteza.stubs.drm.VerimatrixKeyServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Verimatrix module refuses to be created without a licence (MediaStreamBase.sinfo); the key file requests of
 * VerimatrixUtils build their URLs from hidden scheme and path strings ("" + ip + "" + port + "": no URL), so the
 * requests are sent behind that step through VerimatrixUtils.httpRequest to the key server stand-in on 127.0.0.1.
 */
public class VerimatrixKeyServerTest
{
	/**
	 * One key server for the whole class, started before the first test and stopped after the
	 * last.
	 */
	static VerimatrixKeyServerStandIn keyServer = new VerimatrixKeyServerStandIn();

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
		new ModuleDRMVerimatrix();
	}

	@Test
	public void keyFileRequestReadsKeyAndLocation() throws Exception
	{
		String path = "/CAB/keyfile";
		String query = "r=4711&t=VOD&p=3";
		// The key server derives the key from path and query, so keyFor with the same pair gives
		// the expected bytes.
		VerimatrixUtils.HTTPInternalResponse response = VerimatrixUtils.httpRequest(keyServer.getBaseUrl() + path + "?" + query, "GET", 2000, null, null, 0x100000L);
		assertEquals(200, response.code);
		assertArrayEquals(VerimatrixKeyServerStandIn.keyFor(path, query), response.key);
		// Location holds the base URL and path, without the query.
		assertEquals(keyServer.getBaseUrl() + path, response.headers.get("Location").get(0));

		// a key file create (its empty body is not sent: the body's charset name is hidden)
		assertEquals(201, VerimatrixUtils.httpRequest(keyServer.getBaseUrl() + path + "?" + query, "POST", 2000, "", null, 0x100000L).code);
	}

	@Test
	public void keyOfAFailedRequestIsNoGoodKey() throws Exception
	{
		// A method the key server doesn't serve: whatever code and key come back, isGoodKey must
		// be false.
		VerimatrixUtils.HTTPInternalResponse failed = VerimatrixUtils.httpRequest(keyServer.getBaseUrl() + "/CAB/keyfile?r=1", "PATCH", 2000, null, null, 0x100000L);
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		response.code = failed.code;
		response.key = failed.key;
		assertFalse(response.isGoodKey());
	}
}
