/*
 * Creates an IDvrManifestPersister by reflection from a class name and runs its init with the
 * application instance, file system and stream store before returning it. The class needs a
 * callable no-argument constructor. Null comes back when the class does not implement the
 * interface or when loading or construction throws, and both cases are logged.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> CLASS = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String manifestWriterClassName, IDvrFileSystem fileSystem, IDvrStreamStore dvrStreamStore)
	{
		IDvrManifestPersister manifestWriter = null;
		try
		{
			Class<?> mwClass = Class.forName(manifestWriterClassName);
			Object mwInstance = mwClass.newInstance();
			if (!(mwInstance instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 5*5) + manifestWriterClassName + Base64.insert("", 11*11));
				// Setting the instance to null keeps the cast on the next line from throwing and
				// makes the method return null.
				mwInstance = null;
			}
			manifestWriter = (IDvrManifestPersister) mwInstance;
			if (manifestWriter != null)
			{
				// If init throws, the catch below logs the error, but manifestWriter is already
				// assigned and is still returned.
				manifestWriter.init(appInstance, fileSystem, dvrStreamStore);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(30 - 12,"") + e.toString());
			e.printStackTrace();
		}

		return manifestWriter;

	}
}
