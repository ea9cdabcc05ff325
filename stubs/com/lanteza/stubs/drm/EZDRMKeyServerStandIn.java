// Plain stand-in for a DRM key server that the modules of part 002 call over HTTP (see the class comment below).
package com.lanteza.stubs.drm;

import com.sun.net.httpserver.HttpExchange;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plain stand-in for the EZDRM PlayReady key service that ModuleDRMEZDRM (part 002) calls over HTTP through
 * EZDRMUtils (the real service can't be had). Point the module's service URL setting at getBaseUrl().
 * It answers:
 * <ul>
 * <li>GET (ping): 200, empty body;</li>
 * <li>POST (key request; the body carries the content id and API key): 200 with an XML document
 * &lt;KeyResponse&gt; holding KeyID (GUID), ContentKey (base64, 16 bytes), KeyChecksum (base64, the first 8
 * bytes of the content key AES-ECB encrypting the key id, as PlayReady checks keys) and LicenseURL
 * (on this server). Key id and content key are derived from the request body with SHA-256, so the same
 * request always gets the same key. An empty body gets 400.</li>
 * </ul>
 */
public class EZDRMKeyServerStandIn extends KeyServerStandIn
{
	protected void handle(HttpExchange exchange, byte[] body) throws Exception
	{
		String method = exchange.getRequestMethod();
		if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD"))
		{
			reply(exchange, 200, null, null);
			return;
		}
		if (!method.equalsIgnoreCase("POST"))
		{
			reply(exchange, 405, null, null);
			return;
		}
		if (body.length == 0)
		{
			reply(exchange, 400, null, null);
			return;
		}

		byte[] keyId = derive("ezdrm-keyid", body, 16);
		byte[] contentKey = derive("ezdrm-contentkey", body, 16);
		byte[] checksum = checksum(contentKey, keyId);

		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<KeyResponse>\n");
		xml.append("<KeyID>").append(guid(keyId)).append("</KeyID>\n");
		xml.append("<ContentKey>").append(Base64.getEncoder().encodeToString(contentKey)).append("</ContentKey>\n");
		xml.append("<KeyChecksum>").append(Base64.getEncoder().encodeToString(checksum)).append("</KeyChecksum>\n");
		xml.append("<LicenseURL>").append(getBaseUrl()).append("/license?kid=").append(hex(keyId)).append("</LicenseURL>\n");
		xml.append("</KeyResponse>\n");
		reply(exchange, 200, "text/xml; charset=UTF-8", xml.toString().getBytes("UTF-8"));
	}

	/**
	 * PlayReady key checksum: the first 8 bytes of AES-128-ECB(contentKey) over the key id
	 */
	public static byte[] checksum(byte[] contentKey, byte[] keyId) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
		byte[] encrypted = cipher.doFinal(keyId);
		byte[] out = new byte[8];
		System.arraycopy(encrypted, 0, out, 0, 8);
		return out;
	}

	/**
	 * 16 bytes as a GUID string 8-4-4-4-12 (hex digits in byte order)
	 */
	public static String guid(byte[] id)
	{
		String h = hex(id);
		return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20) + "-" + h.substring(20);
	}
}
