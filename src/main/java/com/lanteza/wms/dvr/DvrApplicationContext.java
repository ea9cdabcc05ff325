/*
 * Holds per-application DVR settings for one application instance given at construction: storage
 * directory, store name, archive strategy, window duration and repeater chunk origin URL. All
 * settings are plain mutable values with no validation, and toString formats every field except
 * the application instance.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
	
	private IApplicationInstance appInstance = null;
	/**
	 * storageDir and archiveStrategy start as empty strings, while storeName and
	 * repeaterChunkOriginUrl stay null until set.
	 */
	private String storageDir = "";
	private String archiveStrategy = "";
	/**
	 * Defaults to 0 until set; no unit is fixed by this class.
	 */
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = null;

	public DvrApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String name)
	{
		storeName = name;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	@Override
	public String toString()
	{
		// Arguments are passed as storeName, storageDir, archiveStrategy, windowDuration,
		// repeaterChunkOriginUrl, and the format string must match that order positionally.
		return String.format(Base64.insert("", -62 - -19), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
