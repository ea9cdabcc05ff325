package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Builds the JVM's default trust managers once, at class load, using the default algorithm and the
 * default trust store (the null KeyStore). If that fails, the error is logged and trustManagers
 * stays null.
 */
public class WowzaTrustManagerFactory
{
	public static final TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error("createTrustManagers: " + e.toString());
		}
		return null;
	}
}
