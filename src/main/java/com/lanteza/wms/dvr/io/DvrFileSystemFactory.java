/*
 * Builds an IDvrFileSystem by reflection from a class name, using its no-argument constructor, and
 * then calls init with the application instance, base path and stream container. A class that does
 * not implement IDvrFileSystem is logged and yields null. A load or construction exception is also
 * logged and yields null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> CLASS = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileSystemClassName, String basePath, String streamContainer)
	{
		IDvrFileSystem dvrFileSystem = null;
		try
		{
			Class<?> fsClass = Class.forName(fileSystemClassName);
			Object fsInstance = fsClass.newInstance();
			if (!(fsInstance instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(63*5,"") + fileSystemClassName + FileChunk.copyValueOf(5,""));
				// Nulling the instance lets the cast below succeed without a ClassCastException
				// and skips init.
				fsInstance = null;
			}
			dvrFileSystem = (IDvrFileSystem) fsInstance;
			if (dvrFileSystem != null)
			{
				dvrFileSystem.init(appInstance, basePath, streamContainer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(31*35,"") + e.toString());
			e.printStackTrace();
		}

		return dvrFileSystem;
	}
	
}
