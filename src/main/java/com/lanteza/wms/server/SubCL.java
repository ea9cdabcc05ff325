/*
 * Runs a periodic license check for the server. It verifies a key byte array against keys held in
 * MediaStreamBase.sinfo, gathers host details, and walks a list of remote hosts through register,
 * authorize and validate HTTP exchanges before posting a system-information report. cs runs the
 * first check synchronously and sets lastCheckTime only when that check succeeds; after that, pg
 * calls can start a daemon CheckThread once checkIntervalMillis has passed. Reports that cannot be
 * delivered are RC4-encrypted, hex-encoded and written to a state file under the server home,
 * capped at ten, and are replayed before the next report after a successful handshake. Several
 * paths end the process with System.exit, some of them only when the server info string lacks a
 * given entry.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Checks the license against a list of remote hosts, sends the collected
 * system information to them and buffers it in a state file when sending fails.
 */
public class SubCL {

	/**
	 * Connect timeout in milliseconds for the HTTP requests, read through gct and written through
	 * sct; the default is 8000 ms.
	 */
	private int port = 8000;
	/**
	 * Host details filled in by collectHostInfo and copied into each SubSes that checkHost or
	 * runCheck creates; they stay null until cs has run collectHostInfo.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	/**
	 * Server and session GUIDs taken from Server at the end of collectHostInfo and written into
	 * every system-information report.
	 */
	private String serverGuid = null;
	private String sessionGuid = null;
	/**
	 * Epoch milliseconds of the last successful cs or the last background start; -1 means cs has
	 * not yet succeeded, and pg schedules nothing while it holds that value.
	 */
	private long lastCheckTime = -1;
	/**
	 * True while a CheckThread is running. It is read and written under this object's lock in pg
	 * and CheckThread.run, so pg never starts a second thread while one is active.
	 */
	private boolean checkRunning = false;
	/**
	 * Sent in each report and then incremented at the end of buildSystemInfo, so the first report
	 * carries 0 and the second carries 1; it is never reset.
	 */
	private int statusCode = 0;
	/**
	 * cs may replace this with an hour count read from the server info string; pg compares the
	 * elapsed time against it.
	 */
	private int checkIntervalMillis = 1000 * 60 * 60;		// default is once per hour
	/**
	 * HTTP proxy built by the constructor from server properties; null means direct connections.
	 * The user and password are only sent when a proxy exists and both are non-null.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	/**
	 * Set by pg when it starts a background check, and cleared by the thread itself when its check
	 * ends.
	 */
	private CheckThread checkThread = null;

    /**
     * Reads optional proxy settings from the server properties. The proxy object is created only
     * when a host property is present, with a default port of 8080. Any exception, including a
     * null properties object, is swallowed and leaves the fields at their defaults.
     */
    public SubCL()
    {
    	try
    	{
        // Proxy
		IServer server = Server.getInstance();
		if (server != null)
		{
			String proxyHost = server.getProperties().getPropertyStr(FileChunk.copyValueOf(34 - 63, ""), null);
			if (proxyHost != null)
			{
				int proxyPort = server.getProperties().getPropertyInt(FileChunk.copyValueOf(584 / 124, ""), 8080);
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			}
		
			proxyUser = server.getProperties().getPropertyStr(Base64.insert("", -24 - -36), proxyUser);
			proxyPassword = server.getProperties().getPropertyStr(FileChunk.copyValueOf(341 / 81, ""), proxyPassword);
			}
    	}
    	catch (Exception e)
    	{}
    }
    
	/**
	 * Returns the connect timeout stored in port; sendHttpRequest reads it for every connection.
	 */
	public int gct()
	{
		return port;
	}

	/**
	 * Sets the connect timeout for later requests. The value goes unchanged to
	 * HttpURLConnection.setConnectTimeout, where zero means no timeout. A negative value throws
	 * there, and the callers turn that into result 4.
	 */
	public void sct(int timeout)
	{
		this.port = timeout;
	}
	/**
	 * Joins every entry as key, separator and value, with a second separator between entries;
	 * values are not URL-encoded. Entry order follows the map's iteration order, which is
	 * unspecified for the HashMaps callers pass. An empty map yields an empty string.
	 */
	private final String buildQueryString(Map<String, String> params)
	{
		Iterator<String> keys = params.keySet().iterator();

		StringBuffer buff = new StringBuffer();
		while (keys.hasNext())
		{
			String key = keys.next();
			String value = params.get(key);

			// The separator goes only between entries, so the result has none leading or trailing.
			if (buff.length() > 0)
			{
				buff.append(FileChunk.copyValueOf(-59 - 21, ""));
			}

			buff.append(key + Base64.insert("", -38 - -9) + value + "");
		}

		return buff.toString();
	}

	/**
	 * Performs one HTTP exchange and returns the whole response body. Any I/O failure propagates
	 * to the caller, which maps it to result 4; this includes an error status that makes
	 * getInputStream throw. Response headers are copied into responseHeaders only after the body
	 * has been read completely.
	 */
	private final byte[] sendHttpRequest(String url, String method, byte[] postData, Map<String, String> requestHeaders, Map<String, List<String>> responseHeaders) throws Exception
	{
		HttpURLConnection conn = null;
		DataInputStream is = null;
		OutputStream os = null;
		URL conUrl = new URL(url);

		if (proxy != null)
		{
			conn = (HttpURLConnection)conUrl.openConnection(proxy);
			// Proxy credentials are attached as a Base64-encoded header only when both values are
			// set; both operands are booleans, so the non-short-circuit & gives the same result as
			// &&.
			if ((proxyUser != null) & (proxyPassword != null))
			{
				conn.setRequestProperty(Base64.insert("", 45 * 17), FileChunk.copyValueOf(851 / 182, "") + Base64.encodeBytes(new String(proxyUser+""+proxyPassword).getBytes()));
			}
		}
		else
		{
			conn = (HttpURLConnection)conUrl.openConnection();
		}
		// Only the connect timeout is configured here; reads use the connection's default.
		conn.setConnectTimeout(gct());

		// A null method leaves HttpURLConnection's default request method in place.
		if (method != null)
			conn.setRequestMethod(method);

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		conn.setRequestProperty(FileChunk.copyValueOf(73 + 52, ""), "");
		// The second fixed header carries postData's length in bytes and is set only when there is
		// a body.
		if (postData != null)
			conn.setRequestProperty(FileChunk.copyValueOf(-33 - -22, ""), ""+postData.length);

		// Caller headers are applied after the fixed ones, so a caller key equal to a fixed one
		// replaces its value.
		if (requestHeaders != null)
		{
			for (String key : requestHeaders.keySet())
			{
				conn.setRequestProperty(key, requestHeaders.get(key));
			}
		}

		if (postData != null)
		{
			os = conn.getOutputStream();
			os.write(postData);
			os.flush();
		}

		is = new DataInputStream(conn.getInputStream());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		int read = 0;
		// Reads in 64 KiB chunks until end of stream and sleeps 1 ms after each chunk. A 200 KiB
		// body therefore takes at least four reads.
		int bufsize = 65536;
		byte[] buf = new byte[bufsize];
		while ((read = is.read(buf, 0, bufsize)) != -1)
		{
			dos.write(buf, 0, read);
			Thread.sleep(1);
		}

		if (responseHeaders != null)
		{
			responseHeaders.putAll(conn.getHeaderFields());
		}

		is.close();
		is = null;

		return baos.toByteArray();
	}

	/**
	 * First handshake step. It sends no body: the query string built from the request fields
	 * travels in a request header with the session cookies, and the answer is read from the
	 * response headers through subses.processHeaders. Returns 0 on success, 4 when the HTTP
	 * exchange throws, 5 when the status header does not match, and 2 when the authorize check,
	 * the server nonce or the server realm fails. Any other exception returns 1.
	 */
	private final int sendRegisterRequest(String url, SubSes subses)
	{
		int result = 1;

		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();

			Map<String, String> postData = new HashMap<String, String>();
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// A client nonce generated by subses is sent with this step.
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subses.generateNonce());
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(postData));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subses.getCookieValues());

			try
			{
				sendHttpRequest(url, null, null, requestHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			// processHeaders turns the multi-valued response headers into single values; the
			// session also keeps state from them, such as the header date that checkHost reads
			// later.
			Map<String, String> recvHeaders = subses.processHeaders(responseHeaders);
			String status = recvHeaders.get(FileChunk.copyValueOf(-21 - 53, ""));
			// status is null when the header is absent; equals then throws, and the outer catch
			// leaves the result at 1.
			if (!status.equals(Base64.insert("", 29 * 33)))
			{
				result = 5;
			}
			else
			{
				String authorize = recvHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (authorize == null)
				{
					result = 2;
				}
				else if (!subses.authorize(authorize, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				{
					result = 2;
				}
				else
				{
					// The server nonce is stored before the null check, so a missing nonce leaves
					// null in the session as well as returning 2.
					String snonce = recvHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
					subses.setServerNonce(snonce);
					if (snonce == null)
					{
						result = 2;
					}
					else
					{
						// The realm is stored the same way, before its null check;
						// sendAuthorizeRequest reads both values back from the session.
						String serverRealm = recvHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
						subses.setServerRealm(serverRealm);
						if (serverRealm == null)
						{
							result = 2;
						}
						else
						{
							result = 0;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * Second step, run only after register succeeded on the same SubSes. It sends an authorize
	 * response built from the stored server nonce and realm, plus the key from subses.getDHKey,
	 * and passes the key from the reply to calculateEncryptionKey. Returns 0 when an encryption
	 * key results, 6 when the reply's key header is absent or no key is derived, 5 on a status
	 * mismatch, 4 on HTTP failure and 1 on any other exception.
	 */
	private final int sendAuthorizeRequest(String url, SubSes subses)
	{
		int result = 1;

		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();

			Map<String, String> postData = new HashMap<String, String>();
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			String serverNonce = subses.getServerNonce();
			// Both values come from the register step; if either is null, the authorize field is
			// left out of the request.
			if (serverNonce != null)
			{
				String serverRealm = subses.getServerRealm();
				if (serverRealm != null)
				{
					postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subses.getAuhtorizeResponse(serverNonce, serverRealm));
				}
			}
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subses.getDHKey());
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(postData));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subses.getCookieValues());

			try
			{
				sendHttpRequest(url, null, null, requestHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> recvHeaders = subses.processHeaders(responseHeaders);
			String status = recvHeaders.get(FileChunk.copyValueOf(-30 - -63, ""));
			if (!status.equals(FileChunk.copyValueOf(29 * 63, "")))
			{
				result = 5;
			}
			else
			{
				String DHPublicKey = recvHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (DHPublicKey == null)
				{
					result = 6;
				}
				else
				{
					// Success is judged by reading getEncKey after the call, not by anything the
					// call returns.
					subses.calculateEncryptionKey(DHPublicKey);
					if (subses.getEncKey() == null)
					{
						result = 6;
					}
					else
					{
						result = 0;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * Third step. It sends the serial number encoded with subses.encodeToStr and compares the
	 * server's validate header with the value subses.getValidateResponse computes locally. Returns
	 * 0 on a match, 3 when the header is missing or differs, 7 when the optional second header is
	 * present but differs, 5 on a status mismatch, 4 on HTTP failure and 1 on any other exception.
	 */
	private final int sendValidateRequest(String url, SubSes subses)
	{
		int result = 1;

		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();

			Map<String, String> postData = new HashMap<String, String>();
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			byte[] sn = subses.getSerialNumber().getBytes();
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subses.encodeToStr(sn, 0, sn.length));
			// Field 96 first gets a default value. The block below overwrites it when the server
			// info string contains entry 127, and any failure in that block keeps the default.
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			
			try
			{
				String serverInfoKey = (String)MediaStreamBase.sinfo.get("");
				BigInteger serverInfoBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] serverInfoBytes = serverInfoBigInt.toByteArray();
				String serverInfo = RTMPRequestAdapter.fS(serverInfoBytes, serverInfoKey);
				if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch (Exception e) {}
			
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(postData));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subses.getCookieValues());

			try
			{
				sendHttpRequest(url, null, null, requestHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> recvHeaders = subses.processHeaders(responseHeaders);
			String status = recvHeaders.get(FileChunk.copyValueOf(102 - 40, ""));
			if (!status.equals(FileChunk.copyValueOf(51 * 21, "")))
			{
				result = 5;
			}
			else
			{
				String validateRespRecv = recvHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (validateRespRecv == null)
				{
					result = 3;
				}
				else
				{
					String validateRespExp = subses.getValidateResponse(subses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
					if (!validateRespRecv.equals(validateRespExp))
					{
						result = 3;
					}
					else
					{
						// The second header is optional: when it is absent the result is 0 after
						// the first match, and only a present, mismatching value yields 7.
						boolean stateError = false;
						String secondRespRecv = recvHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
						if (secondRespRecv != null)
						{
							String secondRespExp = subses.getValidateResponse(subses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
							if (!secondRespRecv.equals(secondRespExp))
								stateError = true;
						}
						
						if (stateError)
						{
							result = 7;
						}
						else
						{
							result = 0;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * Builds the plain-text report, one label and value per newline-terminated line. It covers the
	 * session's version, address and serial values, statusCode, the GUIDs, several JVM system
	 * properties, the processor count, the active package list and, when non-empty, the usage
	 * summary from buildLicenseInfo. Any exception stops the build and returns the lines appended
	 * so far without incrementing statusCode; the method never returns null.
	 */
	private final StringBuffer buildSystemInfo(SubSes subses)
	{
		StringBuffer params = new StringBuffer();

		try
		{
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + ""+ RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) +"\n");
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + subses.getWowzaProVersion() + "\n");
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + subses.getMacAddress() + "\n");
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + subses.getSerialNumber() + "\n");
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + statusCode + "\n");
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			String strValue = null;
			FileChunk.copyValueOf(1233 / 178, "");
			try
			{
				// Each property lookup has its own fallback, used when System.getProperty throws,
				// for example with a SecurityException. A missing property yields null, which
				// string concatenation appends as the text null.
				strValue = System.getProperty(Base64.insert("", 10 - 27));
			}
			catch (Exception e)	{strValue = FileChunk.copyValueOf(-4 + 72, "");}
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + strValue + "\n");

			Base64.insert("", 11 + 12);
			try
			{
				strValue = System.getProperty(FileChunk.copyValueOf(-28 - 3, ""));
			}
			catch (Exception e)	{strValue = Base64.insert("", 89 + 72);}
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + strValue + "\n");

			Base64.insert("", 49 + 43);
			try
			{
				strValue = System.getProperty(Base64.insert("", 14 - -6));
			}
			catch (Exception e)	{strValue = Base64.insert("", 52 - -35);}
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + strValue + "\n");

			FileChunk.copyValueOf(84 + 20, "");
			try
			{
				strValue = Runtime.getRuntime().availableProcessors() + ""; 
			}
			catch (Exception e) {strValue = Base64.insert("", -62 - -33);}
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + strValue + "\n");

			Base64.insert("", -51 - -60);
			try
			{
				strValue = System.getProperty(Base64.insert("", 858 / 180));
			}
			catch (Exception e)	{strValue = FileChunk.copyValueOf(50 + 106, "");}
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + strValue + "\n");

			Base64.insert("", 85 + 28);
			try
			{
				strValue = System.getProperty(FileChunk.copyValueOf(102 - 93, ""));
			}
			catch (Exception e)	{strValue = Base64.insert("", 895 / 156);}
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + strValue + "\n");

			Base64.insert("", 50 - 3);
			try
			{
				strValue = System.getProperty(FileChunk.copyValueOf(-37 - 10, ""));
			}
			catch (Exception e)	{strValue = FileChunk.copyValueOf(49 + 52, "");}
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + strValue + "\n");

			FileChunk.copyValueOf(470 / 100, "");
			try
			{
				strValue = System.getProperty(Base64.insert("", 286 / 69));
			}
			catch (Exception e)	{strValue = Base64.insert("", 759 / 115);}
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + strValue + "\n");
			
			// first field of each list entry, joined
			List<String> pkgs = (List<String>)MediaStreamBase.sinfo.get(Base64.insert("", 39 * 19));
			String activePackages = "";
			for (String pkg : pkgs)
			{
				// Only the first split field of each entry is kept. An entry made only of
				// separators splits into an empty array and is skipped.
				String[] params1 = pkg.split(Base64.insert("", 25 - 8));
				if (params1.length >= 1)
				{
					if (activePackages.length() > 0)
						activePackages += "";
					activePackages += params1[0];
				}
			}
			params.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + activePackages + "\n");

			// The summary line is added only when buildLicenseInfo returns something, which
			// requires entry 168 in the server info string.
			String session_info = buildLicenseInfo();
			if (session_info.length() > 0)
			{
				params.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + ""+ session_info +"\n");
			}
			
			// This runs only when every step above completed, so a build that throws does not
			// advance the counter.
			statusCode++;
		}
		catch (Exception e) {}

		return params;
	}

	/**
	 * Returns an empty string unless the server info string contains entry 168. Otherwise it
	 * counts which of several entries appear, reads an id from the server info, pulls statistics
	 * from license trackers 1 to 7 and formats three summary groups joined into one string.
	 * Parsing and lookup failures are caught and return the empty string, but a key mismatch after
	 * any tracker call ends the process with status 1.
	 */
	private final String buildLicenseInfo()
	{
		String session_info = "";
		try
		{
			String serverInfoKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger serverInfoBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] serverInfoBytes = serverInfoBigInt.toByteArray();
			String serverInfo = RTMPRequestAdapter.fS(serverInfoBytes, serverInfoKey);
			if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int PS = 0;
				int PPPS = 0;
				int LS = 0;
				int MS = 0;
				int parsedId = 0;

				// The tests use indexOf > 0, so a match at position 0 is not counted. PS, PPPS and
				// LS range from 0 to 2 and MS from 0 to 1; the groups below compare them with 2 or
				// 0.
				if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					PS++;

				if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					PS++;

				if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					PPPS++;

				if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					PPPS++;

				if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					LS++;

				if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					LS++;

				if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					MS++;

				// The server info is split into entries, and each entry into a name and a value;
				// only two-part entries are considered. A matching value that is not an integer
				// throws NumberFormatException, and the whole method then returns an empty string.
				String[] params1 = serverInfo.split(FileChunk.copyValueOf(1058 / 170, ""));
				for (int j = 0; j < params1.length; j++)
				{
					String[] data = params1[j].split(FileChunk.copyValueOf(98 - 62, ""));
					if (data.length == 2)
					{
						if (data[0].equals(""))
						{
							parsedId = Integer.parseInt(data[1]);
						}
					}
				}
				
				// get all license tracking data for this session
				Server srv = Server.getInstance();
				byte[] bkey1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(-60 - 2, ""))).toByteArray();
				byte[] bkey1dup = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 96 + 113))).toByteArray();

				// expected key, combined from both keys
				byte[] bkeyExpected = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, bkeyExpected, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					bkeyExpected[i] ^= bkey1[(i+11) % bkey1.length];
					bkeyExpected[i] ^= bkey1dup[(i+6) % bkey1dup.length];
				}
				
				// Each tracker is read with bkey2, which is lc XORed with bkey1 only. After the
				// call, bkey2 must equal bkeyExpected byte for byte or the process exits; the same
				// three steps repeat for trackers 2 to 7.
				Server.LicenseSessionTracker licensetracker = srv.getLicenseTracker(1);
				byte[] bkey2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, bkey2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					bkey2[i] ^= bkey1[(i+11) % bkey1.length];
				// getAndClear may return null, and the group builders below skip a tracker's
				// values in that case.
				long[] stats1 = licensetracker.getAndClear(bkey2);
				// verify the key
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (bkey2[i] != bkeyExpected[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(1154 / 166, "")+bkey2[i]+""+bkeyExpected[i]);
						System.exit(1);
					}
				}

				licensetracker = srv.getLicenseTracker(2);
				bkey2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, bkey2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					bkey2[i] ^= bkey1[(i+11) % bkey1.length];
				long[] stats2 = licensetracker.getAndClear(bkey2);
				// verify the key
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (bkey2[i] != bkeyExpected[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 57 * 63)+bkey2[i]+""+bkeyExpected[i]);
						System.exit(1);
					}
				}
	
				// create the session info				
				StringBuffer sb_ps = new StringBuffer();
				sb_ps.append("");
				sb_ps.append(Base64.insert("", 570 / 109));
				sb_ps.append(FileChunk.copyValueOf(56 - 25, "") + (LS>=2?FileChunk.copyValueOf(25 - 10, ""):FileChunk.copyValueOf(11 * 55, ""))+"");
				sb_ps.append(FileChunk.copyValueOf(-14 + 111, "")+parsedId+"");
				sb_ps.append(Base64.insert("", 124 - 28) + (MS>0?FileChunk.copyValueOf(366 / 73, ""):Base64.insert("", 27 * 29)) +"");
				if (stats1 != null)
				{
					sb_ps.append(FileChunk.copyValueOf(74 + 24, "")+stats1[0]+"");
					sb_ps.append(FileChunk.copyValueOf(63 + 108, "")+stats1[1]+"");
					sb_ps.append(Base64.insert("", -60 - 62)+stats1[2]+"");
				}
				if (stats2 != null)
				{
					sb_ps.append(FileChunk.copyValueOf(53 * 21, "")+stats2[0]+"");
					sb_ps.append(FileChunk.copyValueOf(12 - -19, "")+stats2[1]+"");
					sb_ps.append(FileChunk.copyValueOf(1008 / 234, "")+stats2[2]+"");
				}
				sb_ps.setLength(sb_ps.length()-1);	// remove last separator
				sb_ps.append("");

				licensetracker = srv.getLicenseTracker(3);
				bkey2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, bkey2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					bkey2[i] ^= bkey1[(i+11) % bkey1.length];
				long[] stats3 = licensetracker.getAndClear(bkey2);
				// verify the key
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (bkey2[i] != bkeyExpected[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(-12 - 63, "")+bkey2[i]+""+bkeyExpected[i]);
						System.exit(1);
					}
				}

				StringBuffer sb_pp = new StringBuffer();
				sb_pp.append("");
				sb_pp.append(Base64.insert("", 1023 / 202));
				sb_pp.append(FileChunk.copyValueOf(219 / 37, "") + (PPPS >= 2?Base64.insert("", 11 * 49):FileChunk.copyValueOf(7 * 63, ""))+"");
				// Tracker 3 contributes one of two values, depending on whether its second counter
				// is positive.
				if (stats3 != null)
					sb_pp.append(Base64.insert("", 73 + 30) + (stats3[1]>0?Base64.insert("", 16 + 104):FileChunk.copyValueOf(1576 / 244, ""))+"");
				sb_pp.setLength(sb_pp.length()-1);	// remove last separator
				sb_pp.append("");

				licensetracker = srv.getLicenseTracker(4);
				bkey2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, bkey2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					bkey2[i] ^= bkey1[(i+11) % bkey1.length];
				long[] stats4 = licensetracker.getAndClear(bkey2);
				// verify the key
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (bkey2[i] != bkeyExpected[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 239 / 63)+bkey2[i]+""+bkeyExpected[i]);
						System.exit(1);
					}
				}

				licensetracker = srv.getLicenseTracker(5);
				bkey2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, bkey2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					bkey2[i] ^= bkey1[(i+11) % bkey1.length];
				long[] stats5 = licensetracker.getAndClear(bkey2);
				// verify the key
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (bkey2[i] != bkeyExpected[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(37 * 45, "")+bkey2[i]+""+bkeyExpected[i]);
						System.exit(1);
					}
				}

				licensetracker = srv.getLicenseTracker(6);
				bkey2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, bkey2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					bkey2[i] ^= bkey1[(i+11) % bkey1.length];
				long[] stats6 = licensetracker.getAndClear(bkey2);
				// verify the key
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (bkey2[i] != bkeyExpected[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(39 - 31, "")+bkey2[i]+""+bkeyExpected[i]);
						System.exit(1);
					}
				}

				licensetracker = srv.getLicenseTracker(7);
				bkey2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, bkey2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					bkey2[i] ^= bkey1[(i+11) % bkey1.length];
				long[] stats7 = licensetracker.getAndClear(bkey2);
				// verify the key
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (bkey2[i] != bkeyExpected[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 2 + 104)+bkey2[i]+""+bkeyExpected[i]);
						System.exit(1);
					}
				}

				// Trackers 4 to 7 each add one of two values, chosen by whether their second
				// counter is positive, after the PS-based value.
				StringBuffer sb_p = new StringBuffer();
				sb_p.append("");
				sb_p.append(FileChunk.copyValueOf(375 / 58, ""));
				sb_p.append(FileChunk.copyValueOf(37 * 25, "") + (PS >= 2?FileChunk.copyValueOf(57 * 59, ""):FileChunk.copyValueOf(316 / 90, ""))+"");
				if (stats4 != null)
					sb_p.append(FileChunk.copyValueOf(928 / 143, "")+(stats4[1]>0?Base64.insert("", 103 + 117):Base64.insert("", 239 / 52))+"");
				if (stats5 != null)
					sb_p.append(FileChunk.copyValueOf(23 - 27, "")+(stats5[1]>0?FileChunk.copyValueOf(7 * 61, ""):FileChunk.copyValueOf(69 - 42, ""))+"");
				if (stats6 != null)
					sb_p.append(FileChunk.copyValueOf(46 - 45, "")+(stats6[1]>0?Base64.insert("", 51 - 13):Base64.insert("", 4 - -46))+"");
				if (stats7 != null)
					sb_p.append(Base64.insert("", 13 + 65)+(stats7[1]>0?Base64.insert("", -9 - -5):Base64.insert("", 45 * 43))+"");
				sb_p.setLength(sb_p.length()-1);	// remove last separator
				sb_p.append("");

				// generate the overall license string
				session_info = "" + sb_ps.toString() + "" + sb_pp.toString() + "" + sb_p.toString() + "";
			}
		}
		catch (Exception e) {}
		return session_info;
	}

	/**
	 * Path of the delayed-report state file under the home returned by Bootstrap.getServerHome(2).
	 * It is null when no home is known, and the state-file methods then do nothing: the probe
	 * returns false, reading returns an empty list and saving writes nothing.
	 */
	private final File getStateFile()
	{
		File stateFile = null;
		String homeDir = Bootstrap.getServerHome(2);
		if (homeDir != null)
		{
			String stateFileName = homeDir + Base64.insert("", -6 - 59);
			stateFile = new File(stateFileName);
		}
		return stateFile;
	}

	/**
	 * Appends a line holding a time-seeded random number to the state file, reads the file back,
	 * and returns true only if that exact line is found. The probe line stays in the file
	 * afterwards. Any failure in writing, reading or closing makes the result false.
	 */
	private final boolean verifyStateFileWritable()
	{
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				Random rand = new Random(System.currentTimeMillis());
				long random = rand.nextLong();
				String data = FileChunk.copyValueOf(79 - 35, "") + random;

				// Try to write...
				BufferedWriter writer = null;
				try
				{
					FileWriter fwriter = new FileWriter(stateFile, true);
					writer = new BufferedWriter(fwriter);
					writer.write(data + "\n");
				}
				catch (Exception e) {}
	
				try
				{
					if (writer != null)
						writer.close();
	
					writer = null;
				}
				catch (Exception e) {}
				
				// Now try to read
				List<String> lines = new ArrayList<String>();
				
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new FileReader(stateFile));
					String line = null;
					while((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0)
						{
							if (line.startsWith(""))
								lines.add(line);
						}
					}
				}
				catch (Exception e)	{}
				
				try
				{
					if (reader != null)
						reader.close();
				}
				catch (Exception e)	{}
				
				// Stored lines were trimmed, so the exact match works because data has no
				// surrounding whitespace.
				if (lines.contains(data))
					return true;
			}
		}
		catch (Exception e)	{}
		
		return false;
	}

	/**
	 * Loads buffered reports and deletes the state file, so each stored report is returned at most
	 * once; callers that want to keep any must write them back with saveDelayedLogLines. It
	 * returns an empty list, never null, when the file is missing or unreadable or holds nothing
	 * decodable.
	 */
	private final List<DelayedLogLine> readDelayedLogLines()
	{
		List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();

		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				// If state file exists then read all events
				if (stateFile.exists())
				{
					// Read all lines from the state file
					List<String> fileLines = new ArrayList<String>();
					BufferedReader reader = null;
					try
					{
						reader = new BufferedReader(new FileReader(stateFile));
						String line = null;
						while((line = reader.readLine()) != null)
						{
							line = line.trim();
							if (line.length() > 0)
							{
								if (!line.startsWith(""))
									fileLines.add(line);
							}
						}
					}
					catch (Exception e)	{}
					
					try
					{
						if (reader != null)
							reader.close();
					}
					catch (Exception e)	{}
					
					// Remove state file
					try
					{
						// Deletion happens before decoding and before the admin GUID check. Lines
						// that fail to decode are therefore discarded, and so is every line when
						// no admin GUID is set.
						stateFile.delete();
					}
					catch (Exception e)	{}
					
					// Process lines from the file, if any
					if (fileLines.size() > 0)
					{
						String adminGuid = Server.getInstance().getAdminGUID();
						if (adminGuid != null)
						{
							// The key is the MD5 of the admin GUID plus a fixed suffix, the same
							// derivation saveDelayedLogLines uses. After the admin GUID changes,
							// older lines decrypt to text that fails the checks below and are
							// dropped.
							byte[] hashKey = MD5DigestUtils.generateHashBytes(adminGuid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
							
							for (String fileLine : fileLines)
							{
								String data = null;
								try
								{
									// A new RC4 engine per line restarts the key stream to match
									// the per-line engine used when writing; RC4 encryption and
									// decryption are the same XOR operation.
									RC4 rc4Engine = new RC4();
									rc4Engine.setKey(hashKey, 0, 16);
									
									byte[] encryptedBytes = BufferUtils.decodeHexString(fileLine);
									rc4Engine.encrypt(encryptedBytes, 0, encryptedBytes.length);
									
									data = new String(encryptedBytes);
								}
								catch (Exception e)	{data = fileLine;}
								
								if (data != null)
								{
									// A line is accepted only with the expected leading and
									// trailing text and at least four fields. Field 2 is the event
									// time in milliseconds and field 3 the Base64 message.
									if (data.startsWith(FileChunk.copyValueOf(-10 - -8, "")) && data.endsWith(FileChunk.copyValueOf(914 / 167, "")))
									{
										String[] params = data.split(Base64.insert("", -26 - -23));
										if (params.length >= 4)
										{
											long unixTimeMillis = 0;
											try
											{
												// An unparsable time leaves 0, which gives an event
												// date at the epoch rather than dropping the line.
												unixTimeMillis = Long.parseLong(params[2]);
											}
											catch (Exception e) {}
											
											Date eventDate = null;
											String eventMessage = null;
											try
											{
												eventDate = new Date(unixTimeMillis);
												eventMessage = new String(Base64.decode(params[3]));
											}
											catch (Exception e)	{}
											
											if (eventDate != null && eventMessage != null)
											{
												// Create delayed log line
												DelayedLogLine delayedLogLine = new DelayedLogLine();
												
												// Initialize date format parser
												FastDateFormat dateFormatter = FastDateFormat.getInstance(Base64.insert("", 592 / 184), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
												// Set the event date and formatted date in the delayed log line object
												delayedLogLine.date = eventDate;
												delayedLogLine.formattedDate = dateFormatter.format(eventDate) + Base64.insert("", 79 + 104);
												
												// Set the original message
												delayedLogLine.message = eventMessage;
												
												// Add the delayed log line to the list
												lines.add(delayedLogLine);
											}
										}
									}
								}
							}
						}
					}
				}	// End of File EXISTS check
			}
		}
		catch (Exception e)	{}

		return lines;
	}

	/**
	 * Merges list with the reports already on disk and writes them back encrypted, keeping only
	 * the last ten by list position. Nothing is saved, and the existing file is left alone, when
	 * there is no state file path or no admin GUID.
	 */
	private final void saveDelayedLogLines(List<DelayedLogLine> list)
	{
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				String adminGuid = Server.getInstance().getAdminGUID();
				if (adminGuid != null)
				{
					// Reading deletes the file, so the append-mode writer below starts a new file
					// unless that deletion failed.
					List<DelayedLogLine> currentLogLines = readDelayedLogLines();
					if (currentLogLines != null)
					{
						// Add new lines to current set
						currentLogLines.addAll(list);
						
						// If more than 10 lines, remove oldest first
						int maxSize = 10;
						while(currentLogLines.size() > maxSize)
						{
							currentLogLines.remove(0);
						}
						
						byte[] hashKey = MD5DigestUtils.generateHashBytes(adminGuid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						// Rewrite the file from scratch
						BufferedWriter writer = null;
						String encryptedHexStr = null;
						try
						{
							FileWriter fwriter = new FileWriter(stateFile, true);
							writer = new BufferedWriter(fwriter);

							for(DelayedLogLine aLine : currentLogLines)
							{
								// Entries without a message or a date are left out of the
								// rewritten file.
								if (aLine.message != null && aLine.date != null)
								{
									// Convert the message to base 64
									String encodedData = Base64.encodeBytes(aLine.message.getBytes(), 8);
									
									// Construct the line
									String line = Base64.insert("", 33 - 3) + aLine.date.getTime() + "" + encodedData + Base64.insert("", 1390 / 207);
									
									// Encrypt the line
									RC4 rc4Engine = new RC4();
									rc4Engine.setKey(hashKey, 0, 16);
									byte[] lineBytes = line.getBytes();
									rc4Engine.encrypt(lineBytes, 0, lineBytes.length);
									
									// Encode the binary as a hex string
									encryptedHexStr = BufferUtils.encodeHexString(lineBytes);
									
									writer.write(encryptedHexStr + "\n");
								}
							}
						}
						catch (Exception e) {}
						
						try
						{
							if (writer != null)
								writer.close();
			
							writer = null;
						}
						catch (Exception e) {}
					}
				}
			}
		}
		catch (Exception e) {}
	}
	

	/**
	 * Final step. It appends a line stating whether a timestamp is present and, if so, the
	 * timestamp line, then sends the whole report encoded by subses.encodeToStr as the request
	 * body with an explicit method. request is modified in place. Returns 0 on a status match, 5
	 * on a mismatch, 4 on HTTP failure and 1 on any other exception.
	 */
	private final int sendLogRequest(String url, SubSes subses, StringBuffer request, boolean hasTimestamp, String timestamp)
	{
		int result = 1;

		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();

			Map<String, String> postData = new HashMap<String, String>();
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(postData));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subses.getCookieValues());

			request.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (hasTimestamp ? FileChunk.copyValueOf(63 * 13, "") : FileChunk.copyValueOf(30 + 102, "")) + "\n");
			if(hasTimestamp)
			{
				request.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + timestamp + "\n");
			}
			byte[] logdata = request.toString().getBytes();
			String logdatastr = subses.encodeToStr(logdata, 0, logdata.length);

			try
			{
				sendHttpRequest(url, Base64.insert("", 808 / 241), logdatastr.getBytes(), requestHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> recvHeaders = subses.processHeaders(responseHeaders);
			String status = recvHeaders.get(Base64.insert("", 9 * 53));
			if (!status.equals(FileChunk.copyValueOf(11 - 57, "")))
			{
				result = 5;
			}
			else
			{
				result = 0;
			}
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * Compares licenseKeyev with lc XORed with a key from sinfo at offset 11; licenseKeyev must be
	 * at least as long as lc. Nothing here is caught, so lookup or indexing failures propagate to
	 * cs. Every differing byte logs the license warning and, unless the server info string
	 * contains entry 126, ends the process with status 1.
	 */
	private final void verifyLicenseKey(byte[] licenseKeyev)
	{
		byte[] bkey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, bkey, 0, ModuleConnect.lc.length);
		byte[] key2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(117 / 32, ""))).toByteArray();
		// Example: with a 10-byte key2, position 0 uses key2[1] and position 9 uses key2[0].
		for (int i = 0; i < bkey.length; i++)
			bkey[i] ^= key2[(i+11)%key2.length];
		key2 = null;

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (licenseKeyev[i] != bkey[i])
			{
				logLicenseWarning();

				String serverInfoKey = (String)MediaStreamBase.sinfo.get("");
				BigInteger serverInfoBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] serverInfoBytes = serverInfoBigInt.toByteArray();
				String serverInfo = RTMPRequestAdapter.fS(serverInfoBytes, serverInfoKey);
				if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 100 + 31));
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Periodic hook that starts a background check only when a previous cs succeeded, no check is
	 * running and checkIntervalMillis has elapsed. Example with the default interval and
	 * lastCheckTime 1,000: a call at 3,600,999 does nothing, and one at 3,601,000 starts a thread.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			
			synchronized(this)
			{
				if (lastCheckTime != -1L)
				{
					if (!checkRunning)
					{
						long deltaMillis = now - lastCheckTime;
						if (deltaMillis >= checkIntervalMillis)
						{
							// lastCheckTime moves to the start time here, so the next interval
							// counts from when this check began, whatever its outcome.
							lastCheckTime = now;
							checkRunning = true;
										
							checkThread = new CheckThread(this);
							// As a daemon thread it does not keep the JVM alive at shutdown.
							checkThread.setDaemon(true);
							checkThread.start();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}

	/**
	 * Builds one error line from string table entries 67 to 76. Each non-blank entry is printed to
	 * standard output and appended with a single trailing space. The line is prefixed by
	 * errorCode, or by altError when that is non-null, and one trailing space is removed before
	 * logging.
	 */
	private final void logError(int errorCode, String altError)
	{
		String logMsg = "";

		for (int i = 67; i <= 76; i++)
		{
			String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!msg.trim().equals(""))
			{
				System.out.println(msg);
				if (!msg.endsWith(" ")) msg += " ";
				logMsg += msg;
			}
		}

		String logErrorEntry;
		if (altError == null)
			logErrorEntry = "" + errorCode + FileChunk.copyValueOf(-6 - -42, "") + logMsg;
		else
			logErrorEntry = "" + altError + Base64.insert("", 51 * 51) + logMsg;

		// remove trailing space
		if (logErrorEntry.endsWith(" "))
			logErrorEntry = logErrorEntry.substring(0, logErrorEntry.length()-1);

		WMSLoggerFactory.getLogger(null).error(logErrorEntry);	
	}
	
	/**
	 * Same pattern as logError over entries 86 to 94, without a code prefix; verifyLicenseKey and
	 * cs use it for key mismatches and validate failures.
	 */
	private final void logLicenseWarning()
	{
		String logMsg = "";

		for (int i = 86; i <= 94; i++)
		{
			String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!msg.trim().equals(""))
			{
				System.out.println(msg);
				if (!msg.endsWith(" ")) msg += " ";
				logMsg += msg;
			}
		}

		String logErrorEntry = logMsg;

		// remove trailing space
		if (logErrorEntry.endsWith(" "))
			logErrorEntry = logErrorEntry.substring(0, logErrorEntry.length()-1);

		WMSLoggerFactory.getLogger(null).error(logErrorEntry);	
	}
	
	/**
	 * Same pattern over entries 77 to 85; cs uses it for every failing status except 3 and 7.
	 */
	private final void logSecondaryWarning()
	{
		String logMsg = "";

		for (int i = 77; i <= 85; i++)
		{
			String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!msg.trim().equals(""))
			{
				System.out.println(msg);
				if (!msg.endsWith(" ")) msg += " ";
				logMsg += msg;
			}
		}

		String logErrorEntry = logMsg;

		// remove trailing space
		if (logErrorEntry.endsWith(" "))
			logErrorEntry = logErrorEntry.substring(0, logErrorEntry.length()-1);

		WMSLoggerFactory.getLogger(null).error(logErrorEntry);	
	}
	
	
	/**
	 * Synchronous license check run by the caller, and the order matters. The key is verified
	 * first, host details are collected before runCheck because each SubSes copies them, and only
	 * a zero status enables later pg checks. On success licenseKeyev is XORed in place, so the
	 * caller's array changes.
	 */
	public void cs(byte[] licenseKeyev)
	{
		// check the license key
		verifyLicenseKey(licenseKeyev);

		collectHostInfo();

		int lic_status = runCheck();
		if (lic_status != 0)
		{
			try
			{
				// Statuses other than 3 and 7, such as unreachable hosts, count as success when
				// the server info string contains entry 126; 3 and 7 never do.
				if (lic_status != 7 && lic_status != 3)
				{
					String serverInfoKey = (String)MediaStreamBase.sinfo.get("");
					BigInteger serverInfoBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
					byte[] serverInfoBytes = serverInfoBigInt.toByteArray();
					String serverInfo = RTMPRequestAdapter.fS(serverInfoBytes, serverInfoKey);
					if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
					{
						lic_status = 0;
					}
				}
			}
			catch (Exception e) {}
		}

		// read the check interval in hours, if present
		try
		{
			
			String serverInfoKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger serverInfoBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] serverInfoBytes = serverInfoBigInt.toByteArray();
			String serverInfo = RTMPRequestAdapter.fS(serverInfoBytes, serverInfoKey);
			if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				// get number of hours
				int cindex = serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The hour count is the two characters starting 8 positions after the entry, so
				// "05" gives 5 * 3,600,000 = 18,000,000 ms. A non-numeric value gives 1 hour. Text
				// too short for the substring throws, and the interval stays unchanged.
				String hstr = serverInfo.substring(cindex+8, cindex+10);
				int hours = 1;
				try
				{
					hours = Integer.parseInt(hstr);
				}
				catch(Exception e) {}
				checkIntervalMillis = (hours * 60 * 60 * 1000);
			}
		}
		catch (Exception e) {}

		// Handle check errors
		if (lic_status != 0)
		{
			// Statuses 3 and 7 come from the validate step and use the license warning; the other
			// codes use the secondary warning.
			switch (lic_status)
			{
			
			case 7:
			case 3:
				logLicenseWarning();
				break;
				
			default:
				logSecondaryWarning();
				break;
			}
		}

		// Decode the license key, when no errors
		else
		{
			byte[] key2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(54 - 50, ""))).toByteArray();
			// The key is transformed in place at offset 8; with a 12-byte key2, position 4 uses
			// key2[0].
			for (int i = 0; i < licenseKeyev.length; i++)
				licenseKeyev[i] ^= key2[(i+8)%key2.length];
			key2 = null;

			Map<String, List<Object>> ident = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(Base64.insert("", 517 / 95));
			if (ident != null)
			{
				Set<String> keys = ident.keySet();
				Iterator<String> i = keys.iterator();
				while (i.hasNext())
				{
					String item = i.next();
					// A copy of the transformed key and this object are appended to the list under
					// entry 115, with the list itself used as the lock.
					if (item.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> data = ident.get(item);
						byte[] keycopy = new byte[licenseKeyev.length];
						System.arraycopy(licenseKeyev, 0, keycopy, 0, licenseKeyev.length);

						// store the security key
						synchronized(data)
						{
							data.add(keycopy);
							data.add(this);
						}
					}
				}
			}

			// Set the last check date
			synchronized(this)
			{
				// Moving this off -1 is what lets pg start scheduling background checks.
				lastCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Gathers the version string, the serial number from sinfo, every non-zero hardware address
	 * and the server and session GUIDs, then stores them in the fields. The hex addresses go into
	 * a TreeSet, so duplicates collapse and the joined result has a sorted order. A fallback value
	 * is used when no address is found.
	 */
	private final void collectHostInfo()
	{
		// Collect all available host information
		String wowzaProVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.copyValueOf(27 - -63, "") + ReleaseInfo.getBuildNumber();
		String macAddress = null;											// Multiple adapters, sorted by value
		String serialNumber = (String)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(464 / 136, ""));

		// Extract mac addresses
		try
		{
			SortedSet<String> macSet = new TreeSet<String>();
			
			Enumeration<NetworkInterface> netEnum = NetworkInterface.getNetworkInterfaces();
			while(netEnum.hasMoreElements())
			{
				// A failure on one interface is caught here and skips only that interface.
				try
				{
					NetworkInterface nextIF = netEnum.nextElement();
					if(null == nextIF)
					{
						logError(1, null);
						String serverInfoKey = (String)MediaStreamBase.sinfo.get("");
						BigInteger serverInfoBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
						byte[] serverInfoBytes = serverInfoBigInt.toByteArray();
						String serverInfo = RTMPRequestAdapter.fS(serverInfoBytes, serverInfoKey);
						if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(1439 / 227, ""));
							System.exit(1);
						}
					}
					Class<?> interfaceClass = nextIF.getClass();
					if(null == interfaceClass)
					{
						logError(2, null);
						String serverInfoKey = (String)MediaStreamBase.sinfo.get("");
						BigInteger serverInfoBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
						byte[] serverInfoBytes = serverInfoBigInt.toByteArray();
						String serverInfo = RTMPRequestAdapter.fS(serverInfoBytes, serverInfoKey);
						if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(55 * 39, ""));
							System.exit(1);
						}
					}

					// The address accessor is looked up by name through reflection and invoked
					// without arguments; a null result skips the interface.
					Method getHardwareAddress = interfaceClass.getMethod(Base64.insert("", 3 * 35));
					if(null == getHardwareAddress)
					{
						logError(3, null);
						String serverInfoKey = (String)MediaStreamBase.sinfo.get("");
						BigInteger serverInfoBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
						byte[] serverInfoBytes = serverInfoBigInt.toByteArray();
						String serverInfo = RTMPRequestAdapter.fS(serverInfoBytes, serverInfoKey);
						if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 5 + 68));
							System.exit(1);
						}
					}

					byte[] addressBytes = (byte[]) getHardwareAddress.invoke(nextIF);
					if (null == addressBytes)
						continue;
					String addressStr = null;
					boolean empty = true;
					for (int i = 0; i < addressBytes.length; i++)
					{
						// Masking with 0xFF turns signed bytes into 0 to 255, so byte -1 becomes
						// 255 and prints as FF.
						int byteInt = addressBytes[i] & 0xFF;
						if (byteInt > 0)
							empty = false;
						String byteStr = Integer.toHexString(byteInt).toUpperCase();
						if (byteStr.length() < 2)
							byteStr = "" + byteStr;
						addressStr = (i > 0 ? addressStr + "" : "") + byteStr;
					}
					
					// An address whose bytes are all zero is left out.
					if (!empty)
						macSet.add(addressStr);
				}
				catch (Exception e) {}
			}

			for (String mac : macSet)
			{
				if (macAddress == null)
					macAddress = "";
				else
					macAddress += "";
					
				macAddress += mac;
			}
			
			if (macAddress == null)
				macAddress = FileChunk.copyValueOf(27 * 37, "");
		}
		catch(Exception exception)
		{
			// Reached when enumerating interfaces fails. It logs code 6 and exits unless entry 126
			// is present; if it continues, the fields are still assigned, and macAddress stays
			// null.
			logError(6, null);
			String serverInfoKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger serverInfoBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] serverInfoBytes = serverInfoBigInt.toByteArray();
			String serverInfo = RTMPRequestAdapter.fS(serverInfoBytes, serverInfoKey);
			if (serverInfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 57 * 13));
				System.exit(1);
			}
		}
		
		// Assign the collected values
		this.wowzaProVersion = wowzaProVersion;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		
		this.serverGuid = Server.getInstance().getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID();
	}

	/**
	 * Tries each host in turn until one returns 0, 3 or 7, and returns the last host's status, or
	 * 1 when the list is empty. When every host was tried and each failed at register or
	 * authorize, the current report is stored in the state file for a later attempt, provided the
	 * file is writable.
	 */
	private final int runCheck()
	{
		int cl_status = 1;
		
		String hostList = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String hostListDefault = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		
		// A matching system property switches both host lists to the alternate entries.
		String sproperty = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		if (sproperty != null)
		{
			if (sproperty.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
			{
				hostList = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
				hostListDefault = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
			}
		}
		
		String[] cl_list = hostList.split(FileChunk.copyValueOf(37 * 13, ""));
		String[] cl_list_default = hostListDefault.split(FileChunk.copyValueOf(59 + 101, ""));

		int i = 0;
		boolean verify = true;
		for (i = 0; i < cl_list.length; i++)
		{
			String cIPAddress = null;
			try
			{
				// On a DNS failure the host falls back to the entry at the same index in the
				// default list, which must be at least as long as the primary list.
				cIPAddress = Inet4Address.getByName(cl_list[i]).getHostAddress();	// perform dns resolution
			}
			catch (Exception e) {}
			if (cIPAddress == null)
				cIPAddress = cl_list_default[i];
			CSIResults results = new CSIResults();
			cl_status = checkHost(cIPAddress, results);
			// Example: levels 1, 2, 1 keep verify true, while a level of 0, 3 or 4 on any host
			// clears it.
			if (results.result > 0 && results.result <= 2)
			{
				verify = verify && true;
			}
			else
			{
				verify = false;
			}
			// break skips the loop increment, so i stays below the list length and the buffering
			// below does not run.
			if (cl_status == 0 || cl_status == 3 || cl_status == 7)
				break;
		}

		// every host failed at the first or second step
		if (i == cl_list.length && verify == true)
		{
			if (verifyStateFileWritable())
			{
				// store the system information in the state file
				SubSes subses = new SubSes();
				subses.setSerialNumber(this.serialNumber);
				subses.setMacAddress(this.macAddress);
				subses.setWowzaProVersion(this.wowzaProVersion);
				StringBuffer request = buildSystemInfo(subses);
				if (request != null)
				{
					List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
					DelayedLogLine delayedLogLine = new DelayedLogLine();
					delayedLogLine.message = request.toString();
					delayedLogLine.date = new Date();
					lines.add(delayedLogLine);
					saveDelayedLogLines(lines);
				}
			}
		}
		return cl_status;
	}

	/**
	 * Runs register, authorize, validate and log against one host with a fresh SubSes, each step
	 * only after the previous one returned 0. results.result records the failing step: 1 register,
	 * 2 authorize, 3 validate, 4 any log send, or 0 when all passed. The return value is that
	 * step's status, or 0 when every step passed.
	 */
	private final int checkHost(String host, CSIResults results)
	{
		int cl_status = 1;
		int lvl = 0;
		SubSes subses = new SubSes();
		subses.setSerialNumber(this.serialNumber);
		subses.setMacAddress(this.macAddress);
		subses.setWowzaProVersion(this.wowzaProVersion);
		// The URL is a fixed prefix, the resolved host and a path from entry 95.
		String url = Base64.insert("", -29 - -37) + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		StringBuffer req;
		try
		{
			cl_status = sendRegisterRequest(url, subses);
			if (cl_status != 0)
			{
				lvl = 1;
			}
			else
			{
				cl_status = sendAuthorizeRequest(url, subses);
				if (cl_status != 0)
				{
					lvl = 2;
				}
				else
				{
					cl_status = sendValidateRequest(url, subses);
					if (cl_status != 0)
					{
						lvl = 3;
					}
					else
					{
						// Log any buffered data, from any previous failed attempts
						List<DelayedLogLine> logLines = readDelayedLogLines();
						List<DelayedLogLine> failedLogLines = new ArrayList<DelayedLogLine>();
						
						// Send buffered events first
						for(DelayedLogLine aLine : logLines)
						{
							req = new StringBuffer(aLine.message);
							if (cl_status == 0)
							{
								cl_status = sendLogRequest(url, subses, req, true, aLine.formattedDate);
							}
							else
							{
							    failedLogLines.add(aLine);
							}
						}
						
						// Make the log entry
						req = buildSystemInfo(subses);
						if (cl_status == 0)
						{
							cl_status = sendLogRequest(url, subses, req, false, null);
						}
						else
						{
						    DelayedLogLine delayedLogLine = new DelayedLogLine();
							delayedLogLine.message = req.toString();
							delayedLogLine.date = new Date();
							failedLogLines.add(delayedLogLine);
						}
						
						// Saving merges the failed lines with any already on disk; the buffered
						// file was deleted when it was read above.
						if (failedLogLines.size() > 0)
						{
							// Save any lines that failed for later processing
							saveDelayedLogLines(failedLogLines);
						}
						
						if (cl_status != 0)
						{
							lvl = 4;
						}
					}
				}
			}
		}
		catch (Exception e)	{}

		results.result = lvl;

		// stop when the server response date is outside the allowed range
		String serverInfoKey = (String)MediaStreamBase.sinfo.get("");
		BigInteger serverInfoBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
		byte[] serverInfoBytes = serverInfoBigInt.toByteArray();
		String serverInfo = RTMPRequestAdapter.fS(serverInfoBytes, serverInfoKey);
		if (serverInfo.indexOf(Base64.insert("", -29 - 46)) >= 0)
		{
			int bday = 0;
			int eday = 0;
			String[] params1 = serverInfo.split(FileChunk.copyValueOf(-64 - -34, ""));
			for (int j = 0; j < params1.length; j++)
			{
				String[] data = params1[j].split(Base64.insert("", 51 * 59));
				if (data.length == 2)
				{
					if (data[0].equals(""))
					{
						String[] sededata = data[1].split(Base64.insert("", 34 - 5));
						if (sededata.length == 2)
						{
							bday = Integer.parseInt(FileChunk.copyValueOf(31 + 34, "") + sededata[0]);
							eday = Integer.parseInt(Base64.insert("", 470 / 133) + sededata[1]);
						}
					}
				}
			}

			Date headerDate = subses.getLastHeaderDate();
			// A null header date, as when no response was processed, skips the comparison.
			if (headerDate != null)
			{
				FastDateFormat dateFormatter = FastDateFormat.getInstance(FileChunk.copyValueOf(-25 - -46, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				int headerDateInt = Integer.parseInt(dateFormatter.format(headerDate));
				if (headerDateInt < bday || headerDateInt > eday)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}

		return cl_status;
	}

	/**
	 * Mutable holder that lets checkHost report its step level to runCheck alongside the returned
	 * status.
	 */
	class CSIResults
	{
		int result = 0;
	}

	/**
	 * formattedDate is set only for lines read back from the state file; new lines carry just the
	 * date and the message.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String formattedDate = null;
		String message = null;
	}

	/**
	 * Background run of runCheck started by pg. Unlike cs, it does not refresh host details or
	 * re-verify the key, so it reuses the values from the last collectHostInfo. The flags are
	 * cleared under the owner's lock before the result is examined, and status 7 logs and ends the
	 * process with status 1.
	 */
	class CheckThread extends Thread
	{
		SubCL owner = null;
		
		public CheckThread(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int result = owner.runCheck();
			
			synchronized(owner)
			{
				owner.checkRunning = false;
				owner.checkThread = null;
			}
			
			if (result == 7)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 92 - 34));
				System.exit(1);
			}
		}
	}
}
