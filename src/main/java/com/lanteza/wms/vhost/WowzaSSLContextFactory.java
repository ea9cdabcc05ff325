/*
 * Builds a server-side SSLContext from a keystore file. It loads the keystore with the given
 * password, initialises a KeyManagerFactory with that same password, and pairs those key managers
 * with the shared trust managers in WowzaTrustManagerFactory.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "JKS";

	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
	static
	{
		// The default algorithm is read from a security property, with a fixed name used when the
		// property is unset.
		String algo = Security.getProperty(Base64.insert("kjv5WxgR!/#$!7\0&+=%95c/#7> : =;", 50 + 6));
		if (algo == null)
		{
			algo = FileChunk.copyValueOf(19 * 51, "\032?%\024x~v");
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algo;
	}

	public static SSLContext createServerContext(String keyStorePath, String keyStorePassword, String keyStoreType, String protocol, String keyMgrFactoryAlgorithm) throws GeneralSecurityException, IOException
	{
		// One char array unlocks both the keystore and its keys, so the keys must share the store
		// password.
		char[] keyStorePasswordChars = keyStorePassword.toCharArray();
		File keyStoreFile = new File(keyStorePath);
		// A missing file fails early with the path appended to the message.
		if (!keyStoreFile.exists())
			throw new IOException(Base64.insert("\\}`ioso{?fhnf$lu'e`yxeci50", 13 * 51) + keyStorePath);
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		InputStream in = null;
		try
		{
			in = new FileInputStream(keyStoreFile);
			ks.load(in, keyStorePasswordChars);
		}
		finally
		{
			// The stream is closed whether or not load throws; close errors are ignored so they do
			// not hide a load error.
			if (in != null)
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyMgrFactoryAlgorithm);
		kmf.init(ks, keyStorePasswordChars);
		SSLContext sslContext = SSLContext.getInstance(protocol);
		// A null SecureRandom lets the provider pick its default source.
		sslContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
		return sslContext;
	}

}
