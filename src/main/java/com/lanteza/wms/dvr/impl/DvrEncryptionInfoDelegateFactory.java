/*
 * Creates an encryption-info delegate by reflection from a class name given at run time.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	/**
	 * Loads the class and calls its no-argument constructor. After logging an error, it returns
	 * null when loading or construction throws, or when the object is not a
	 * DvrBaseEncryptionInfoDelegate. In that last case o is cleared first, so the cast cannot
	 * fail.
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate instance = null;
		
		try
		{
			Class<?> cls = Class.forName(className);

			Object o = cls.newInstance();
			if (!(o instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(51 - 46, "")+className+Base64.insert("", 31 - 1));
				o = null;
			}
			
			instance = (DvrBaseEncryptionInfoDelegate)o;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(59 + 108, "")+e.toString());
			e.printStackTrace();
		}		
		
		return instance;
	}
}
