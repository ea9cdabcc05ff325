/*
 * Hands out one shared AuthenticationPasswordFile object per absolute file path. The object is
 * created on the first request for a path and returned on every later request. Both the singleton
 * and the path map are guarded by locks, so concurrent callers asking for the same path get the
 * same object.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFiles
{
	private static final Object lock = new Object();
	private static AuthenticationPasswordFiles instance = null;

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	/**
	 * Creates the single registry lazily under a static lock, so concurrent first calls still
	 * produce one instance.
	 */
	public static AuthenticationPasswordFiles getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
				instance = new AuthenticationPasswordFiles();
			return instance;
		}
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// A null file gives null without touching the map. Relative paths are resolved against the
		// working directory before being used as the key.
		if (file == null)
			return null;
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = this.passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file.getAbsoluteFile());
			this.passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
