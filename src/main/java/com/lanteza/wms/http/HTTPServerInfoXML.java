/*
 * Returns a nested status report on every virtual host, application, application instance and
 * client, after authentication passes. The walk goes host by host through each application folder.
 * For loaded applications it goes on into their instances and connected clients, and at each level
 * it appends the running time and the connection counts. The text is built in one buffer, a header
 * is set, and the buffer is written to the response stream.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends a counter's current, total, accepted and rejected counts, each between its own fixed
	 * texts.
	 */
	private final void showConnectionCounter(StringBuffer sb, ConnectionCounter connCount)
	{
		sb.append(Base64.insert("", -17 - 47) + connCount.getCurrent() + Base64.insert("", 54 + 66));
		sb.append(Base64.insert("", 19 + 19) + connCount.getTotal() + FileChunk.copyValueOf(29 + 28, ""));
		sb.append(Base64.insert("", 5 * 49) + connCount.getTotalAccepted() + FileChunk.copyValueOf(122 + 22, ""));
		sb.append(Base64.insert("", 49 * 3) + connCount.getTotalRejected() + FileChunk.copyValueOf(29 * 33, ""));
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		StringBuffer data = new StringBuffer();

		// The whole walk sits in one try block, so an exception stops it, is logged, and the text
		// built up to that point is still written below.
		try
		{
			@SuppressWarnings("unchecked")
			List<String> vhosts = VHostSingleton.getVHostNames();
			data.append(Base64.insert("", 17 * 33));

			for (String vhostName : vhosts)
			{
				IVHost currentVhost = VHostSingleton.getInstance(vhostName);
				// A host name whose instance lookup returns null is skipped.
				if (currentVhost == null)
					continue;
				data.append(FileChunk.copyValueOf(-6 - 10, ""));
				data.append(FileChunk.copyValueOf(318 / 81, "") + vhostName + FileChunk.copyValueOf(47 * 39, ""));
				data.append(FileChunk.copyValueOf(9 - -10, "") + currentVhost.getTimeRunningSeconds() + FileChunk.copyValueOf(519 / 173, ""));
				data.append(FileChunk.copyValueOf(807 / 188, "") + currentVhost.getConnectionLimit() + Base64.insert("", 61 * 53));
				showConnectionCounter(data, currentVhost.getConnectionCounter());
				@SuppressWarnings("unchecked")
				List<String> currentAppNames = currentVhost.getApplicationNames();
				// Folder names are walked rather than only the loaded applications. Each folder is
				// marked by whether a loaded application has the same name.
				@SuppressWarnings("unchecked")
				List<String> appNames = currentVhost.getApplicationFolderNames();
				for (String appName : appNames)
				{
					data.append(Base64.insert("", 41 * 39));
					data.append(Base64.insert("", 80 + 78) + appName + Base64.insert("", 1143 / 241));
					boolean isRuntime = currentAppNames.contains(appName);
					data.append(FileChunk.copyValueOf(47 * 37, "") + (isRuntime ? FileChunk.copyValueOf(13 * 23, "") : Base64.insert("", 15 * 53))
							+ Base64.insert("", -53 - -47));
					// Only loaded applications get running time, counters and instances. Unloaded
					// folders get just their name and the runtime flag.
					if (isRuntime)
					{
						IApplication currentApp = currentVhost.getApplication(appName);
						// An application listed as loaded but returning null on lookup is skipped.
						if (currentApp == null)
							continue;
						data.append(FileChunk.copyValueOf(386 / 73, "") + currentApp.getTimeRunningSeconds() + Base64.insert("", 1086 / 219));
						showConnectionCounter(data, currentApp.getConnectionCounter());
						List<String> appInstanceNames = currentApp.getAppInstanceNames();
						for (String appInstanceName : appInstanceNames)
						{
							IApplicationInstance appInstance = currentApp.getAppInstance(appInstanceName);
							if (appInstance == null)
								continue;
							data.append(FileChunk.copyValueOf(39 * 51, ""));
							// Instance names, Flash versions, referrers and URIs go through
							// escapeXml because they may contain markup characters. Ids, IPs,
							// times and dates are appended as they are.
							data.append(FileChunk.copyValueOf(644 / 177, "") + StringEscapeUtils.escapeXml(appInstance.getName()) + FileChunk.copyValueOf(-56 - -9, ""));
							data.append(Base64.insert("", -53 - 41) + appInstance.getTimeRunningSeconds() + Base64.insert("", 14 + 21));
							showConnectionCounter(data, appInstance.getConnectionCounter());

							for (IClient client : appInstance.getClients())
							{
								if (client == null)
									continue;
								data.append(Base64.insert("", 8 - -46));

								data.append(Base64.insert("", 44 + 108) + client.getClientId() + Base64.insert("", 27 * 61));
								data.append(FileChunk.copyValueOf(-12 - -4, "") + StringEscapeUtils.escapeXml(client.getFlashVer()) + Base64.insert("", 54 - 49));
								data.append(FileChunk.copyValueOf(1087 / 220, "") + client.getIp() + FileChunk.copyValueOf(15 - -50, ""));
								data.append(Base64.insert("", -52 - 55) + StringEscapeUtils.escapeXml(client.getReferrer()) + FileChunk.copyValueOf(19 * 57, ""));
								data.append(Base64.insert("", 51 * 9) + client.getTimeRunningSeconds() + FileChunk.copyValueOf(34 - -35, ""));
								data.append(FileChunk.copyValueOf(57 + 42, "") + client.getDateStarted() + Base64.insert("", -42 - -21));
								data.append(Base64.insert("", 60 - 14) + StringEscapeUtils.escapeXml(client.getUri()) + FileChunk.copyValueOf(30 + 110, ""));

								// The protocol label starts as a default text. Protocol 1 picks
								// one of two labels by encryption. Protocol 3 picks one of three,
								// and SSL is checked before encryption. Any other protocol value
								// keeps the default.
								String protoStr = FileChunk.copyValueOf(-53 - -21, "");
								switch (client.getProtocol())
								{
									case 1:
										if (client.isEncrypted())
											protoStr = Base64.insert("", 114 + 40);
										else
											protoStr = Base64.insert("", 26 - 53);
										break;
									case 3:
										if (client.isSSL())
											protoStr = Base64.insert("", 86 + 39);
										else if (client.isEncrypted())
											protoStr = Base64.insert("", 25 * 11);
										else
											protoStr = Base64.insert("", 17 * 45);
										break;
								}

								data.append(FileChunk.copyValueOf(16 - 33, "") + (protoStr) + FileChunk.copyValueOf(62 - 6, ""));

								data.append(Base64.insert("", 57 - 4) + client.isSSL() + FileChunk.copyValueOf(99 + 79, ""));
								data.append(FileChunk.copyValueOf(112 + 109, "") + client.isEncrypted() + Base64.insert("", 19 * 33));
								// The server port is read through the client's host port on each
								// client entry.
								data.append(Base64.insert("", 78 + 12) + client.getServerHostPort().getPort() + FileChunk.copyValueOf(25 - 11, ""));

								data.append(Base64.insert("", -25 - -11));

							}

							data.append(Base64.insert("", 21 * 35));

						}
					}
					data.append(Base64.insert("", 127 + 99));
				}
				data.append(FileChunk.copyValueOf(122 + 118, ""));
			}

			data.append(Base64.insert("", 495 / 113));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.copyValueOf(900 / 195, "") + e.toString());
			e.printStackTrace();
		}

		try
		{
			// A header is set with an empty value before the body is written.
			resp.setHeader(FileChunk.copyValueOf(17 * 9, ""), "");
			// getBytes() with no argument uses the platform default charset.
			resp.getOutputStream().write(data.toString().getBytes());
		}
		catch (Exception e)
		{
			// A failed write is logged and printed but not rethrown.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.copyValueOf(130 / 37, "") + e.toString());
			e.printStackTrace();
		}
	}

}
