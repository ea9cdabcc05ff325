/*
 * Serves usernames and passwords from a text file, reloading it when its modification time or
 * length changes. Each lookup first calls checkLoad, which parses the file into a fresh map and
 * swaps it in.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFile implements IAuthenticateUsernamePasswordProvider
{
	private File file = null;
	/**
	 * -1 never matches a real modification time or length, so the first lookup always loads the
	 * file.
	 */
	private long lastModified = -1;
	private long lastLength = -1;
	private Map<String, String> passwords = new HashMap<String, String>();

	private IVHost vhost = null;
	private RTPSession rtpSession = null;

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
	}

	private synchronized void checkLoad()
	{
		long modified = this.file.lastModified();
		long length = this.file.length();
		if (modified == this.lastModified && length == this.lastLength)
			return;

		this.lastModified = modified;
		// Recorded before reading, so a file that fails to parse isn't retried until it changes
		// again.
		this.lastLength = length;

		Map<String, String> newPasswords = new HashMap<String, String>();
		if (this.file.exists())
		{
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.file), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;

					String username = line;
					String password = null;
					// Trimmed lines start with non-whitespace, so sep is -1 or at least 1. "user1
					// pw" gives user "user1" with password "pw", while "user1" alone gives a user
					// with a null password.
					int sep = indexOfWhitespace(line);
					if (sep > 0)
					{
						username = line.substring(0, sep);
						password = line.substring(sep + 1).trim();
						if (password.length() == 0)
							password = null;
					}
					// A repeated username keeps the password from its last line.
					newPasswords.put(username, password);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("AuthenticationPasswordFile.load[" + this.file + "]: " + e.toString());
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		else
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn("AuthenticationPasswordFile.load: file missing: " + this.file);

		// Lines read before an error are still kept, and a missing file leaves an empty map.
		this.passwords = newPasswords;
	}

	private static int indexOfWhitespace(String str)
	{
		for (int i = 0; i < str.length(); i++)
		{
			if (Character.isWhitespace(str.charAt(i)))
				return i;
		}
		return -1;
	}

	/**
	 * Returns null both for an unknown user and for one listed without a password; userExists
	 * tells the two apart.
	 */
	public synchronized String getPassword(String username)
	{
		if (username == null)
			return null;
		checkLoad();
		return this.passwords.get(username);
	}

	public synchronized boolean userExists(String username)
	{
		if (username == null)
			return false;
		checkLoad();
		return this.passwords.containsKey(username);
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

}
