/*
 * Reads virtual host XML configuration into host objects: it parses files with a DOM builder that
 * has external entity and DTD features switched off, finds nodes by tag name or XPath, and copies
 * their text into setters on IVHost, HostPort, HostPortConfig, HostPortSSLConfig,
 * RTPUDPDatagramConfig and on adapter and provider instances it creates by reflection.
 * loadConfigFile is the top-level path: it hands the vhost root element to loadHostPortList,
 * loadHostPort, loadHTTPStreamerAdapters, loadDatagramConfig and loadHostPortConfig, and
 * loadHostPort in turn calls loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider. No
 * state is kept between calls. Each loader and query method catches and logs its own exceptions,
 * so a bad value never reaches the caller but can leave a result unset, null or partly filled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostUtils
{
	/*
	 * clear the logging context of the current thread if it is a VHost worker thread
	 */
	public static void clearLoggingContext()
	{
		// Only a VHostWorkerThread carries a context to clear; on any other thread the method
		// returns without effect.
		Thread currentThread = Thread.currentThread();
		if (currentThread != null && currentThread instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).clear();
	}

	/*
	 * document builder factory that does not resolve external entities or external DTDs
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Each feature is disabled inside its own try, so a parser that rejects one feature name
		// still gets the other features turned off. A rejected feature keeps the parser's default
		// setting.
		String[] disabledFeatures = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : disabledFeatures)
		{
			try
			{
				factory.setFeature(feature, false);
			}
			catch (Exception ex)
			{
				// feature not supported by this parser
			}
		}
		return factory;
	}

	/*
	 * HTTP Provider processing
	 */
	public static void loadHTTPProvider(Element e, IVHost vhost, HostPort hostPort)
	{

		try
		{
			// This XPath object is used only for the two IHTTPProvider2 properties read further
			// down.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Node xpnClass = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(41 * 27, ""));
			// The provider class name comes from this child node's text. A missing node, a null
			// value or a value that is blank after trimming ends the method quietly, with nothing
			// added to hostPort.
			if (xpnClass != null)
			{
				String providerClassName = XMLUtils.getNodeValue(xpnClass);
				if (providerClassName != null)
				{
					providerClassName = providerClassName.trim();

					if (providerClassName.length() > 0)
					{
						// Class.forName throws for an unknown name, and newInstance throws for a
						// class without an accessible no-arg constructor. A class that does not
						// implement IHTTPProvider fails the cast. All three cases land in the
						// outer catch, which logs the error and leaves hostPort unchanged.
						Class<?> moduleClass = Class.forName(providerClassName);
						if (moduleClass != null)
						{
							IHTTPProvider provider = (IHTTPProvider)moduleClass.newInstance();
							if (provider != null)
							{
								try
								{
									// Properties carrying this prefix are gathered from e into a
									// fresh WMSProperties and handed to the provider. A failure
									// here is caught locally, so the provider is still registered
									// below, only without these properties.
									String cfgPrefix = Base64.insert("", 937 / 162);
									WMSProperties providerProperties = new WMSProperties();
									XMLUtils.loadConfigProperies(e, cfgPrefix, providerProperties);
									provider.setProperties(providerProperties);
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 28 - 32) + ex.toString());
									ex.printStackTrace();
								}

								// IHTTPProvider2 providers also get a request filter and an
								// authentication method. Each read passes the provider's current
								// value as the default argument, so the provider's own starting
								// value is the fallback when the configuration has no entry.
								if (provider instanceof IHTTPProvider2)
								{
									IHTTPProvider2 provider2 = (IHTTPProvider2)provider;
									String requestFilter = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(40 + 30, ""), e, provider2.getRequestFilters());
									provider2.setRequestFilters(requestFilter);

									String authenticationMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(107 - 96, ""), e, provider2.getAuthenticationMethod());
									provider2.setAuthenticationMethod(authenticationMethod);
								}

								// Registration comes after the properties are set and before init
								// runs for IHTTPProvider2. So init sees a provider that is already
								// configured and already added to the port.
								hostPort.addHttpProvider(provider);

								if (provider instanceof IHTTPProvider2)
								{
									IHTTPProvider2 provider2 = (IHTTPProvider2)provider;
									provider2.init();
								}

							}
							else
								WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.copyValueOf(33 + 44, "") + providerClassName + Base64.insert("", -24 - -23));
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 1430 / 230) + providerClassName + Base64.insert("", -19 - 20));
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 33 - -40) + ex.toString());
			ex.printStackTrace();
		}
	}

	/*
	 * Datagram configuration processing
	 */
	public static void loadDatagramConfig(Element e, RTPUDPDatagramConfig config)
	{
		try
		{
			// Each setting is read from its own child tag of e and applied only when that tag
			// exists. An absent tag leaves the config's existing value untouched.
			Node xpnReuseAddress = XMLUtils.getNodeByTagName(e, Base64.insert("", 11 * 55));
			Node xpnMulticastBindToAddress = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(15 + 33, ""));
			Node xpnMulticastInterfaceAddress = XMLUtils.getNodeByTagName(e, Base64.insert("", 1004 / 147));
			Node xpnReceiveBufferSize = XMLUtils.getNodeByTagName(e, Base64.insert("", 531 / 137));
			Node xpnSendBufferSize = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(90 + 122, ""));
			Node xpnTrafficClass = XMLUtils.getNodeByTagName(e, Base64.insert("", -38 - 40));
			Node xpnMulticastTimeout = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(1242 / 232, ""));
			Node xpnMaximumPacketSize = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(-13 - -25, ""));

			// Boolean.parseBoolean never throws. Any text other than a case-insensitive true,
			// including null, yields false, so an unrecognised value turns the option off instead
			// of reaching the catch.
			if (xpnReuseAddress != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(xpnReuseAddress);
				try
				{
					config.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(61 * 3, "") + reuseAddressStr + FileChunk.copyValueOf(59 - 8, "") + ex.toString());
				}
			}

			if (xpnMulticastBindToAddress != null)
			{
				String multicastBindToAddressStr = XMLUtils.getNodeValue(xpnMulticastBindToAddress);
				try
				{
					config.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddressStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(29 * 37, "") + multicastBindToAddressStr + Base64.insert("", -66 - 45) + ex.toString());
				}
			}

			// The interface address is the only string setting here. It is trimmed and skipped
			// when blank, so an empty tag does not overwrite an address that is already set.
			if (xpnMulticastInterfaceAddress != null)
			{
				String multicastInterfaceStr = XMLUtils.getNodeValue(xpnMulticastInterfaceAddress);
				if (multicastInterfaceStr != null)
				{
					multicastInterfaceStr = multicastInterfaceStr.trim();
					if (multicastInterfaceStr.length() > 0)
						config.setMulticastInterfaceAddress(multicastInterfaceStr);
				}
			}

			// Integer.parseInt throws on null, on non-digit text and on surrounding spaces. For
			// example, 65536 parses, but 64k or a value with a trailing blank is logged and the
			// buffer size keeps its prior value. The catch is per field, so the remaining fields
			// are still read.
			if (xpnReceiveBufferSize != null)
			{
				String receiveBufferSizeStr = XMLUtils.getNodeValue(xpnReceiveBufferSize);
				try
				{
					config.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(117 - 110, "") + receiveBufferSizeStr + FileChunk.copyValueOf(-17 - 6, "") + ex.toString());
				}
			}

			if (xpnSendBufferSize != null)
			{
				String sendBufferSizeStr = XMLUtils.getNodeValue(xpnSendBufferSize);
				try
				{
					config.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 27 * 15) + sendBufferSizeStr + Base64.insert("", 102 + 33) + ex.toString());
				}
			}

			if (xpnTrafficClass != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(xpnTrafficClass);
				try
				{
					config.setTrafficClass(Integer.parseInt(trafficClassStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 59 * 35) + trafficClassStr + FileChunk.copyValueOf(6 - 20, "") + ex.toString());
				}
			}

			if (xpnMulticastTimeout != null)
			{
				String multicastTimeoutStr = XMLUtils.getNodeValue(xpnMulticastTimeout);
				try
				{
					config.setMulticastTimeout(Integer.parseInt(multicastTimeoutStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 57 * 45) + multicastTimeoutStr + Base64.insert("", 1108 / 178) + ex.toString());
				}
			}
			// The maximum packet size follows the same per-field pattern: text such as 1500
			// becomes the int 1500, and text that does not parse is logged and skipped.
			if (xpnMaximumPacketSize != null)
			{
				String maximumPacketSizeStr = XMLUtils.getNodeValue(xpnMaximumPacketSize);
				try
				{
					config.setDatagramMaximumPacketSize(Integer.parseInt(maximumPacketSizeStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 110 / 36) + maximumPacketSizeStr + Base64.insert("", 31 + 52) + ex.toString());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 929 / 242) + ex.toString());
			ex.printStackTrace();
		}
	}

	public static void loadHostPortConfig(Element e, IVHost vhost, HostPortConfig config)
	{
		try
		{
			// The same pattern as loadDatagramConfig applies to the stream socket options: each
			// tag is looked up once, and each option is applied only if its tag is present and its
			// text parses.
			Node xpnReuseAddress = XMLUtils.getNodeByTagName(e, Base64.insert("", -61 - -36));
			Node xpnReceiveBufferSize = XMLUtils.getNodeByTagName(e, Base64.insert("", 395 / 106));
			Node xpnSendBufferSize = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(52 - -37, ""));
			Node xpnTrafficClass = XMLUtils.getNodeByTagName(e, Base64.insert("", 49 * 27));
			Node xpnKeepAlive = XMLUtils.getNodeByTagName(e, Base64.insert("", 49 - -26));
			Node xpnOOBInline = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(472 / 128, ""));
			Node xpnSoLinger = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(29 * 59, ""));
			Node xpnTcpNoDelay = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(368 / 59, ""));
			Node xpnAcceptorBackLog = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(-39 - -53, ""));
			Node xpnConnectionTimeout = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(53 * 23, ""));

			// The acceptor backlog is handled first, but every block is independent. Reordering
			// them would change only the order of any log lines.
			if (xpnAcceptorBackLog != null)
			{
				String acceptorBackLogStr = XMLUtils.getNodeValue(xpnAcceptorBackLog);
				try
				{
					config.setAcceptorBackLog(Integer.parseInt(acceptorBackLogStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(43 * 5, "") + acceptorBackLogStr + FileChunk.copyValueOf(59 - 42, "") + ex.toString());
				}
			}

			if (xpnReuseAddress != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(xpnReuseAddress);
				try
				{
					config.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 15 * 55) + reuseAddressStr + Base64.insert("", 59 * 63) + ex.toString());
				}
			}

			if (xpnReceiveBufferSize != null)
			{
				String receiveBufferSizeStr = XMLUtils.getNodeValue(xpnReceiveBufferSize);
				try
				{
					config.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(13 - -43, "") + receiveBufferSizeStr + FileChunk.copyValueOf(21 * 17, "") + ex.toString());
				}
			}

			if (xpnSendBufferSize != null)
			{
				String sendBufferSizeStr = XMLUtils.getNodeValue(xpnSendBufferSize);
				try
				{
					config.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(391 / 82, "") + sendBufferSizeStr + FileChunk.copyValueOf(35 - 5, "") + ex.toString());
				}
			}

			if (xpnTrafficClass != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(xpnTrafficClass);
				try
				{
					config.setTrafficClass(Integer.parseInt(trafficClassStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(9 * 47, "") + trafficClassStr + FileChunk.copyValueOf(42 - 30, "") + ex.toString());
				}
			}

			// As with reuse address, keep-alive, OOB inline and TCP no-delay become false for any
			// text other than true.
			if (xpnKeepAlive != null)
			{
				String keepAliveStr = XMLUtils.getNodeValue(xpnKeepAlive);
				try
				{
					config.setKeepAlive(Boolean.parseBoolean(keepAliveStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 33 + 80) + keepAliveStr + FileChunk.copyValueOf(22 - 49, "") + ex.toString());
				}
			}

			if (xpnOOBInline != null)
			{
				String oobInlineStr = XMLUtils.getNodeValue(xpnOOBInline);
				try
				{
					config.setOobInline(Boolean.parseBoolean(oobInlineStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -9 - -36) + oobInlineStr + FileChunk.copyValueOf(835 / 182, "") + ex.toString());
				}
			}

			// The linger value is passed to setSoLinger exactly as parsed, negative numbers
			// included, without a range check.
			if (xpnSoLinger != null)
			{
				String soLingerStr = XMLUtils.getNodeValue(xpnSoLinger);
				try
				{
					config.setSoLinger(Integer.parseInt(soLingerStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 30 - 23) + soLingerStr + FileChunk.copyValueOf(13 * 51, "") + ex.toString());
				}
			}

			if (xpnTcpNoDelay != null)
			{
				String tcpNoDelayStr = XMLUtils.getNodeValue(xpnTcpNoDelay);
				try
				{
					config.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelayStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(55 * 47, "") + tcpNoDelayStr + Base64.insert("", 19 * 15) + ex.toString());
				}
			}

			if (xpnConnectionTimeout != null)
			{
				String connectionTimeoutStr = XMLUtils.getNodeValue(xpnConnectionTimeout);
				try
				{
					config.setConnectionTimeout(Integer.parseInt(connectionTimeoutStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -15 - 10) + connectionTimeoutStr + FileChunk.copyValueOf(56 - -32, "") + ex.toString());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(95 + 34, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	public static HostPortSSLConfig loadHostPortSSLConfig(Element e, IVHost vhost)
	{
		// This stays null unless both the key store path tag and the password tag exist.
		// loadHostPort treats a null result as "no SSL configuration".
		HostPortSSLConfig sslConfig = null;

		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Node xpnKeyStorePath = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(67 + 32, ""));
			Node xpnKeyStorePass = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(92 + 30, ""));
			Node xpnKeyStoreType = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(-45 - -27, ""));
			Node xpnSSLProtocol = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(55 * 11, ""));
			Node xpnAlgorithm = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(33 - 32, ""));
			Node xpnCipherSuites = XMLUtils.getNodeByTagName(e, Base64.insert("", 20 - -48));
			Node xpnProtocols = XMLUtils.getNodeByTagName(e, Base64.insert("", 1082 / 191));

			if (xpnKeyStorePath != null && xpnKeyStorePass != null)
			{
				// Once created, this object is returned even if a later step throws, because the
				// return sits outside the try. In that case it holds only the fields set before
				// the failure.
				sslConfig = new HostPortSSLConfig();

				String keyStorePath = XMLUtils.getNodeValue(xpnKeyStorePath);
				String keyStorePass = XMLUtils.getNodeValue(xpnKeyStorePass);

				sslConfig.setKeyStorePath(keyStorePath);
				sslConfig.setKeyStorePass(keyStorePass);

				// Type, protocol and algorithm are optional and are stored verbatim, without
				// trimming or blank checks, whenever their tags exist.
				if (xpnKeyStoreType != null)
				{
					String keyStoreType = XMLUtils.getNodeValue(xpnKeyStoreType);
					sslConfig.setKeyStoreType(keyStoreType);
				}

				if (xpnSSLProtocol != null)
				{
					String SSLProtocol = XMLUtils.getNodeValue(xpnSSLProtocol);
					sslConfig.setSSLProtocol(SSLProtocol);
				}

				if (xpnAlgorithm != null)
				{
					String algorithm = XMLUtils.getNodeValue(xpnAlgorithm);
					sslConfig.setAlgorithm(algorithm);
				}

				// getNodeValue's result is used here without a null test, so a null value throws
				// inside the try and ends the SSL load as described above. Entries are trimmed,
				// blank ones are dropped, and the setter is called only when at least one entry
				// remains.
				if (xpnCipherSuites != null)
				{
					String cipherSuitesStr = XMLUtils.getNodeValue(xpnCipherSuites);
					if (cipherSuitesStr.length() > 0)
					{
						String cipherSuites[] = cipherSuitesStr.split("");
						List<String> cipherSuiteList = new ArrayList<String>();
						for (int i = 0; i < cipherSuites.length; i++)
						{
							String cipherSuite = cipherSuites[i].trim();
							if (cipherSuite.length() > 0)
								cipherSuiteList.add(cipherSuite);
						}
						if (cipherSuiteList.size() > 0)
							sslConfig.setCipherSuites(cipherSuiteList.toArray(new String[cipherSuiteList.size()]));
					}
				}

				// Protocols follow the same rule as cipher suites: each entry is trimmed, blanks
				// are dropped, and the setter runs only for a non-empty list.
				if (xpnProtocols != null)
				{
					String protocolsStr = XMLUtils.getNodeValue(xpnProtocols);
					if (protocolsStr.length() > 0)
					{
						String protocols[] = protocolsStr.split("");
						List<String> protocolList = new ArrayList<String>();
						for (int i = 0; i < protocols.length; i++)
						{
							String protocol = protocols[i].trim();
							if (protocol.length() > 0)
								protocolList.add(protocol);
						}
						if (protocolList.size() > 0)
							sslConfig.setProtocols(protocolList.toArray(new String[protocolList.size()]));

					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -15 - -55) + ex.toString());
			ex.printStackTrace();
		}

		return sslConfig;
	}

	public static HostPort loadHostPort(Element e, IVHost vhost, int port)
	{
		// This stays null when required tags are missing or when an exception occurs before the
		// HostPort is created. After creation, a later exception returns the partly built object.
		HostPort hostport = null;

		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Node xpnDomain = XMLUtils.getNodeByTagName(e, Base64.insert("", 113 + 63));
			Node xpnIpAddress = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(15 * 33, ""));
			Node xpnPort = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(488 / 83, ""));
			Node xpnSSLFactory = XMLUtils.getNodeByTagName(e, Base64.insert("", 37 - -34));
			Node xpnSSL = XMLUtils.getNodeByTagName(e, Base64.insert("", 209 / 51));
			Node xpnProcessorCount = XMLUtils.getNodeByTagName(e, Base64.insert("", 552 / 82));
			Node xpnHTTPStreamerAdapterIDs = XMLUtils.getNodeByTagName(e, Base64.insert("", 63 * 43));

			// A port tag and at least one of the domain or IP address tags must be present;
			// otherwise the method logs an error and returns null. The port tag is required even
			// when a non-negative port argument will override it.
			if ((xpnDomain == null && xpnIpAddress == null) || xpnPort == null)
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(11 * 53, ""));
			else
			{
				// getNodeValue is called for every node here, including optional ones that were
				// not found.
				String domain = XMLUtils.getNodeValue(xpnDomain);
				String ipAddress = XMLUtils.getNodeValue(xpnIpAddress);
				String portStr = XMLUtils.getNodeValue(xpnPort);
				String sslFactory = XMLUtils.getNodeValue(xpnSSLFactory);
				String processorCount = XMLUtils.getNodeValue(xpnProcessorCount);
				String httpStreamerIDs = XMLUtils.getNodeValue(xpnHTTPStreamerAdapterIDs);

				hostport = new HostPort();

				// The IP address takes precedence: when both tags exist, only the IP is set and
				// the domain is ignored. Environment variable references in either value are
				// expanded through SystemUtils before the value is stored.
				if (xpnIpAddress != null)
				{
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hostport.setIpAddress(ipAddress);
				}
				else if (xpnDomain != null)
				{
					if (domain != null)
						domain = SystemUtils.expandEnvironmentVariables(domain);
					hostport.setDomainName(domain);
				}

				// Adapter IDs are split on a separator and trimmed, and only non-empty IDs are
				// added. Extra separators or whitespace therefore produce no empty entries.
				if (httpStreamerIDs != null)
				{
					httpStreamerIDs = httpStreamerIDs.replace("", "");
					httpStreamerIDs = httpStreamerIDs.replace("", "");

					String httpStreamerIDAry[] = httpStreamerIDs.split(FileChunk.copyValueOf(1099 / 188, ""));
					for (int i = 0; i < httpStreamerIDAry.length; i++)
					{
						String httpStreamerID = httpStreamerIDAry[i].trim();
						if (httpStreamerID.length() > 0)
							hostport.addHTTPStreamerAdapterID(httpStreamerID);
					}
				}

				// A non-negative port argument wins over the tag. loadHostPortList passes each
				// parsed port, for example 8086, so one element can yield several HostPorts. The
				// string overload passes -1, so the tag text is parsed instead, and non-numeric
				// text throws NumberFormatException into the outer catch.
				if (port >= 0)
					hostport.setPort(port);
				else
					hostport.setPort(Integer.parseInt(portStr));
				// The SSL factory class name is stored as read, which is null when its tag is
				// absent.
				hostport.setSslFactoryClass(sslFactory);

				// A null result from loadHostPortSSLConfig (no key store path or no password)
				// leaves the HostPort without an SSL config.
				if (xpnSSL != null)
				{
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)xpnSSL, vhost);
					if (sslConfig != null)
						hostport.setSSLConfig(sslConfig);
				}

				// The processor count is applied only when present and non-empty. Non-numeric text
				// throws, and the remaining steps are skipped.
				if (processorCount != null && processorCount.length() > 0)
					hostport.setProcessorCount(Integer.parseInt(processorCount));

				// Socket options are loaded into the HostPort's own config object rather than a
				// new one. This happens only when both the child element and that object exist.
				Element hostportConfigElem = (Element)XMLUtils.getNodeByTagName(e, Base64.insert("", 41 * 25));
				HostPortConfig hostportConfig = hostport.getConfiguation();
				if (hostportConfigElem != null && hostportConfig != null)
					loadHostPortConfig(hostportConfigElem, vhost, hostportConfig);

				// Every node matched relative to e is treated as an HTTP provider element.
				// loadHTTPProvider catches its own errors, so one failing provider does not stop
				// the others.
				XPathExpression xpe = xpath.compile(FileChunk.copyValueOf(50 - 38, ""));
				NodeList nl = (NodeList)xpe.evaluate(e, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
						loadHTTPProvider((Element)nl.item(i), vhost, hostport);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 1174 / 203) + ex.toString());
			ex.printStackTrace();
		}

		return hostport;
	}

	public static HostPort loadHostPort(Element e, IVHost vhost, String xpathStr)
	{
		HostPort hostport = null;

		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// Only the first node matched by xpathStr is used. The HostPort is built with a null
			// vhost and port -1, so the port comes from the element's own tag and this method's
			// vhost argument is not passed on.
			XPathExpression xpe = xpath.compile(xpathStr);
			Node xpnelem = (Node)xpe.evaluate(e, XPathConstants.NODE);
			if (xpnelem != null)
			{
				Element elem = (Element)xpnelem;
				hostport = loadHostPort(elem, null, -1);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 11 * 11) + ex.toString());
			ex.printStackTrace();
		}

		return hostport;
	}

	public static void loadHostPortList(Element e, String xpathStr, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression xpe = xpath.compile(xpathStr);
			NodeList nl = (NodeList)xpe.evaluate(e, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					// Each matched element can list several ports. Every port that parses to a
					// non-negative int produces its own HostPort, built from the same element and
					// appended to the vhost's list.
					Element vhostPortElem = (Element)nl.item(i);
					Node xpnPorts = XMLUtils.getNodeByTagName(vhostPortElem, Base64.insert("", 600 / 90));
					if (xpnPorts != null)
					{
						String portStrAry[] = XMLUtils.getNodeValue(xpnPorts).split("");
						for (int p = 0; p < portStrAry.length; p++)
						{
							String portStr = portStrAry[p].trim();
							if (portStr.length() > 0)
							{
								// -1 marks a failed parse. For example, the text abc leaves -1 and
								// is skipped; an explicit negative such as -5 parses but fails the
								// non-negative test and is skipped too.
								int port = -1;
								try
								{
									port = Integer.parseInt(portStr);
								}
								catch (Exception ex)
								{
									// not a port number, skip it
								}

								if (port >= 0)
								{
									HostPort hostport = loadHostPort(vhostPortElem, null, port);
									vhost.getHostPortsList().add(hostport);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -47 - 7) + ex.toString());
			ex.printStackTrace();
		}
	}

	public static boolean doesApplicationExist(String appXMLPath)
	{
		// The result defaults to false, which is also what is returned when the file cannot be
		// read or parsed, since the exception is only logged.
		boolean doesApplicationExist = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(122 + 31, "") + appXMLPath);

		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(appXMLPath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				// The flag is read by XPath from the document root, with false passed as the
				// default argument.
				doesApplicationExist = XMLUtils.getXMLPropertyBool(xpath, FileChunk.copyValueOf(235 / 45, ""), root, false);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(233 / 48, "") + appXMLPath + FileChunk.copyValueOf(37 * 13, "") + ex.toString());
			ex.printStackTrace();
		}

		return doesApplicationExist;
	}

	public static List getApplicationFolders(String appXMLPath)
	{
		// The list is returned empty when parsing fails. If a failure happens partway through the
		// loop, folders already added stay in the list. Entries are node values in document order,
		// and duplicates are kept.
		List applicationFolders = new ArrayList();

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(59 * 7, "") + appXMLPath);

		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(appXMLPath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XPathExpression xpe = xpath.compile(FileChunk.copyValueOf(117 - 4, ""));
				NodeList nl = (NodeList)xpe.evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int a = 0; a < nl.getLength(); a++)
					{
						String p = XMLUtils.getNodeValue(nl.item(a));
						applicationFolders.add(p);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(-42 - 8, "") + appXMLPath + Base64.insert("", 615 / 119) + ex.toString());
			ex.printStackTrace();
		}

		return applicationFolders;
	}

	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element e, IVHost vhost)
	{
		// This returns null unless all of the following hold: the ID and domain ID tags both
		// exist, the vhost has a definition for that domain ID, and the definition's base class
		// can be instantiated.
		IHTTPStreamerAdapter moduleBase = null;

		try
		{
			Node xpnHTTPStreamerID = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(12 - -2, ""));
			Node xpnDomainID = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(274 / 80, ""));

			if (xpnHTTPStreamerID != null && xpnDomainID != null)
			{
				String httpStreamerID = XMLUtils.getNodeValue(xpnHTTPStreamerID);
				String domainID = XMLUtils.getNodeValue(xpnDomainID);

				// The definition is looked up by the domain ID, while the adapter is later
				// registered under the separate streamer ID. A null vhost throws here, and the
				// outer catch makes the method return null.
				HTTPStreamerItem httpStreamer = vhost.getHTTPStreamerList().getHTTPStreamerDef(domainID);
				if (httpStreamer != null)
				{
					String moduleClassName = httpStreamer.getBaseClass();
					try
					{
						// Reflection failures are caught locally and leave moduleBase null. These
						// are an unknown class, a missing accessible no-arg constructor, or a
						// class that does not implement IHTTPStreamerAdapter.
						Class<?> moduleClass = Class.forName(moduleClassName);
						if (moduleClass != null)
							moduleBase = (IHTTPStreamerAdapter)moduleClass.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -57 - -48) + moduleClassName);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 61 - 36) + moduleClassName + FileChunk.copyValueOf(310 / 59, "") + ex.toString());
					}

					// Configuration is applied only to a created instance. Definition properties
					// are passed first and element properties second; whether the second call
					// merges with or replaces the first depends on the adapter's setProperties.
					if (moduleBase != null)
					{
						String cfgPrefix = Base64.insert("", 35 * 27);
						WMSProperties cfgProperties = new WMSProperties();
						XMLUtils.loadConfigProperies(e, cfgPrefix, cfgProperties);

						moduleBase.setID(httpStreamerID);
						moduleBase.setHTTPStreamerItem(httpStreamer);
						moduleBase.setVHost(vhost);
						moduleBase.setProperties(httpStreamer.getProperties());
						moduleBase.setProperties(cfgProperties);
					}
				}
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 1665 / 238) + domainID);
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(116 - 66, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 712 / 176) + ex.toString());
			ex.printStackTrace();
		}

		return moduleBase;
	}

	public static void loadHTTPStreamerAdapters(Element e, String xpathStr, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression xpe = xpath.compile(xpathStr);
			NodeList nl = (NodeList)xpe.evaluate(e, XPathConstants.NODESET);
			if (nl != null)
			{
				// Adapters are keyed by the ID read from their own element. Elements that yield
				// null are skipped without stopping the loop.
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element elem = (Element)nl.item(i);
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(elem, vhost);
					if (httpStreamerAdapter != null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 264 / 42) + ex.toString());
			ex.printStackTrace();
		}
	}

	public static StartupStream loadStartupStream(Element e, IVHost vhost)
	{
		StartupStream streamItem = null;

		try
		{
			Node xpnApplication = XMLUtils.getNodeByTagName(e, Base64.insert("", 3 - -2));
			Node xpnMediaCaster = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(40 - -33, ""));
			Node xpnStreamName = XMLUtils.getNodeByTagName(e, FileChunk.copyValueOf(51 - -18, ""));

			// All three tags are required. Their text is stored without trimming or validation; if
			// any tag is missing, the method logs an error and returns null.
			if (xpnApplication != null && xpnMediaCaster != null && xpnStreamName != null)
			{
				String applicationName = XMLUtils.getNodeValue(xpnApplication);
				String mediaCasterType = XMLUtils.getNodeValue(xpnMediaCaster);
				String streamName = XMLUtils.getNodeValue(xpnStreamName);

				streamItem = new StartupStream();
				streamItem.setApplicationName(applicationName);
				streamItem.setMediaCasterType(mediaCasterType);
				streamItem.setStreamName(streamName);
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(11 * 45, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 15 - 4) + ex.toString());
			ex.printStackTrace();
		}

		return streamItem;
	}

	public static void loadStartupStreams(IVHost vhost, String startupStreamsXMLPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 56 + 87) + startupStreamsXMLPath);

		try
		{
			// Any parse failure, such as a missing file, is logged and no streams are added.
			// Streams added before a later failure remain on the vhost.
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(startupStreamsXMLPath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XPathExpression xpe = xpath.compile(Base64.insert("", 36 - 40));
				NodeList nl = (NodeList)xpe.evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Element elem = (Element)nl.item(i);
						StartupStream streamItem = loadStartupStream(elem, vhost);
						if (streamItem != null)
							vhost.addStartupStream(streamItem);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(29 * 57, "") + startupStreamsXMLPath + FileChunk.copyValueOf(203 / 63, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(562 / 104, "") + configFilePath);

		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(configFilePath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (doc != null)
			{
				Element elemVHost = doc.getDocumentElement();

				// The steps below run in a fixed order inside one try. An exception at any step
				// skips all later steps, while settings applied earlier stay on the vhost. Vhost
				// properties come first, taken from root children that carry the property prefix.
				XMLUtils.loadConfigProperies(elemVHost, FileChunk.copyValueOf(55 * 31, ""), vhost.getProperties());

				// Regular host ports are appended to the vhost's list, one per listed port, before
				// the admin interface port is read.
				loadHostPortList(elemVHost, FileChunk.copyValueOf(352 / 67, ""), vhost);

				// loadHostPort returns null when the admin element is absent, and that null is set
				// on the vhost as is.
				HostPort adminInterfaceHostPort = loadHostPort(elemVHost, vhost, FileChunk.copyValueOf(57 - 63, ""));
				vhost.setAdminInterfaceHostPort(adminInterfaceHostPort);

				loadHTTPStreamerAdapters(elemVHost, Base64.insert("", 50 + 15), vhost);

				// The returned RTP context is not used. Only the call itself is made, ahead of the
				// datagram configuration reads.
				vhost.getRTPContext();

				Node xpnDatagramConfig = null;

				// The incoming and outgoing datagram sections fill the vhost's two separate
				// RTPUDPDatagramConfig objects. The same local variable is reused for each lookup,
				// including the connection host port section further down.
				xpnDatagramConfig = (Node)xpath.compile(FileChunk.copyValueOf(350 / 110, "")).evaluate(elemVHost, XPathConstants.NODE);
				if (xpnDatagramConfig != null)
					loadDatagramConfig((Element)xpnDatagramConfig, vhost.getRTPDatagramConfigIncoming());

				xpnDatagramConfig = (Node)xpath.compile(FileChunk.copyValueOf(23 * 19, "")).evaluate(elemVHost, XPathConstants.NODE);
				if (xpnDatagramConfig != null)
					loadDatagramConfig((Element)xpnDatagramConfig, vhost.getRTPDatagramConfigOutgoing());

				// Each getXMLPropertyInt call here passes the vhost's current value as the default
				// argument, so the existing setting is the fallback.
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 774 / 133), elemVHost, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(5 * 23, ""), elemVHost, vhost.getNetConnectionIdleFrequency()));

				xpnDatagramConfig = (Node)xpath.compile(Base64.insert("", -60 - -18)).evaluate(elemVHost, XPathConstants.NODE);
				if (xpnDatagramConfig != null)
					loadHostPortConfig((Element)xpnDatagramConfig, vhost, vhost.getNetConnectionHostPortConfig());

				String byteArrayOutputStreamBaseClassName = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -58 - -8), elemVHost);
				// The cast requires vhost to be a VHost instance. With another IVHost
				// implementation it throws ClassCastException whenever this property is present,
				// and every later setting in this method is skipped.
				if (byteArrayOutputStreamBaseClassName != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClassName);

				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 18 + 47), elemVHost, vhost.getKeepAliveTimeout()));

				// When the combined count tag exists, it is split between the handler and
				// transport pools by integer division. For example, 8 gives 4 and 4; 9 also gives
				// 4 and 4, so one thread is dropped; and a value that falls back to 0 sets both
				// pools to 0. Otherwise each pool is read separately, with its current size as the
				// default.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.insert("", 86 + 12), elemVHost))
				{
					int coreTransportHandlerCount = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -8 - -19), elemVHost, 0);
					vhost.setCoreHandlerPoolSize(coreTransportHandlerCount / 2);
					vhost.setCoreTransportPoolSize(coreTransportHandlerCount / 2);
				}
				else
				{
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 918 / 246), elemVHost, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(41 * 41, ""), elemVHost, vhost.getCoreHandlerPoolSize()));
				}
				// The file I/O pool and the idle and timeout settings that follow all use the same
				// read-with-current-default pattern. Each one is independent of the others.
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(596 / 131, ""), elemVHost, vhost.getFileIOPoolSize()));

				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 36 - 37), elemVHost, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(9 + 72, ""), elemVHost, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(-15 - 20, ""), elemVHost, vhost.getIdleMinimumWaitTime()));

				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -56 - -42), elemVHost, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(1358 / 250, ""), elemVHost, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 1051 / 208), elemVHost, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(124 - 122, ""), elemVHost, vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(102 + 47, ""), elemVHost, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(642 / 136, ""), elemVHost, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 579 / 126), elemVHost, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 1606 / 240), elemVHost, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 1415 / 210), elemVHost, vhost.getMaximumSetBufferTime()));
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 78 + 69), elemVHost, vhost.isStartStarupStreams()));

				// The UDP processor counts are set on the vhost's UDPTransportManager, each using
				// the manager's current count as its default.
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(-20 - 14, ""), elemVHost, udpTransportManager.getUnicastIncomingProcessorCount()));
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(7 * 37, ""), elemVHost, udpTransportManager.getUnicastOutgoingProcessorCount()));
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 43 * 23), elemVHost, udpTransportManager.getMulticastIncomingProcessorCount()));
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 1010 / 183), elemVHost, udpTransportManager.getMulticastOutgoingProcessorCount()));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(4 + 118, "") + configFilePath + FileChunk.copyValueOf(76 - 57, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	public static void loadMP3TagMap(Map tagMap, String MP3TagsConfigPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 95 - 37) + MP3TagsConfigPath);

		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(MP3TagsConfigPath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// The XPath text is kept in a variable so that the error branch can include it in its
			// message.
			String xpathExpStr = FileChunk.copyValueOf(822 / 165, "");

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XPathExpression xpe = xpath.compile(xpathExpStr);

				NodeList nl = (NodeList)xpe.evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Element elem = (Element)nl.item(i);
						// Elements missing either the name tag or the ID3 code tag are skipped.
						Node xpnName = XMLUtils.getNodeByTagName(elem, Base64.insert("", 35 * 17));
						Node xpnID3Code = XMLUtils.getNodeByTagName(elem, FileChunk.copyValueOf(63 * 21, ""));

						if (xpnName != null && xpnID3Code != null)
						{
							String name = XMLUtils.getNodeValue(xpnName);
							String id3Code = XMLUtils.getNodeValue(xpnID3Code);

							// Each entry is a two-key map holding the name and the ID3 code. It is
							// stored in tagMap under the ID3 code.
							Map m = new HashMap();
							m.put(FileChunk.copyValueOf(51 * 49, ""), name);
							m.put(Base64.insert("", -55 - -53), id3Code);

							// The first entry for an ID3 code wins. A later element with the same
							// code, even one with a different name, is ignored, and codes already
							// in the caller's tagMap are never overwritten.
							if (!tagMap.containsKey(id3Code))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.insert("", 29 * 7) + name + "" + id3Code);
								tagMap.put(id3Code, m);
							}
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(42 + 10, "") + MP3TagsConfigPath + Base64.insert("", -38 - -21) + xpathExpStr + FileChunk.copyValueOf(-41 - -13, ""));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.copyValueOf(120 + 50, "") + MP3TagsConfigPath + FileChunk.copyValueOf(58 - -38, "") + ex.toString());
			ex.printStackTrace();
		}
	}
}
