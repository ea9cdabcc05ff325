/*
 * Serves a policy document over HTTP from a file whose path may come from properties and is
 * expanded once with the virtual host's name and home path. The file text is cached and reread
 * only when nothing is cached or more than CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds have
 * passed since the last read attempt on an existing file. If no file text is available, a default
 * built from three fixed strings is cached instead. A path set after the first expansion is used
 * without expansion.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;

	private IVHost vHost = null;
	private String policyFilePath = FileChunk.copyValueOf(39 * 23, "");
	private boolean policyPathExpanded = false;
	/**
	 * -1 makes the first age check pass immediately, since currentTime minus -1 exceeds the
	 * interval.
	 */
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	public HTTPClientAccessPolicyHandler()
	{
		super();
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * Expansion runs only once, and only after a virtual host is set; without one the raw path is
	 * used and expansion is tried again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!policyPathExpanded && vHost != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put(Base64.insert("", 63 + 99), vHost.getName());
			props.put(Base64.insert("", 24 - 16), vHost.getHomePath());
			policyFilePath = SystemUtils.expandEnvironmentVariables(policyFilePath, props);
			policyPathExpanded = true;
		}
		
		return new File(policyFilePath);	
	}
	
	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// The current path serves as the default, so a missing property keeps it.
			policyFilePath = props.getPropertyStr(Base64.insert("", 21 * 37), policyFilePath);
		}
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		// Matches when a fixed substring appears anywhere in one request header; a missing header
		// is treated as empty text.
		String ua = req.getHeader(Base64.insert("", 19 * 53));
		if (ua == null)
			ua = "";
		
		return ua.indexOf(Base64.insert("", 15 * 51)) >= 0;
	}

		
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTime = System.currentTimeMillis();

		// For example, content read at t=1000 is served from the cache up to t=11000 and reread at
		// t=11001.
		if ((policyContent == null) || ((currentTime - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY))
		{
			File policyFile = getClientAccessPolicyFile();
			if (policyFile.exists())
			{
				BufferedReader br = null;

				try
				{
					StringBuffer tmpPolicyBuff = new StringBuffer();
					br = new BufferedReader(new FileReader(policyFile));
					String strLine = null;
					// Each line gets a "\n", so the cached text ends with a newline and CRLF line
					// endings become LF.
					while ((strLine = br.readLine()) != null)
					{
						tmpPolicyBuff.append(strLine + "\n");
					}
					policyContent = tmpPolicyBuff.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				// Set whenever the file exists, even if reading threw; reading errors are
				// swallowed and keep whatever was cached before. A missing file leaves the time
				// unchanged, so the next request checks again.
				lastReadTime = currentTime;
			}
		}

		// Once stored, the default stays cached until a later successful read replaces it.
		if (policyContent == null)
		{
			// no policy file: fall back to a built-in default policy
			policyContent = "";
			policyContent += FileChunk.copyValueOf(72 + 72, "");
			policyContent += Base64.insert("", 53 * 21);
			policyContent += Base64.insert("", -27 - 59);
		}

		// An empty file yields empty content, in which case the method returns false and writes
		// nothing.
		if (policyContent.length() == 0)
		{
			return false;
		}

		try
		{
			resp.setHeader(FileChunk.copyValueOf(99 - 63, ""), "");
			resp.setHeader(Base64.insert("", 1237 / 243), "");
			resp.setHeader(FileChunk.copyValueOf(7 * 11, ""), "");
			// Uses the default charset; write errors are only logged, and the method still returns
			// true.
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.copyValueOf(21 * 49, "") + e.toString());
		}
		
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
