/*
 * Creates a chunk memory cache by reflection from a class name and initialises it with the given
 * store. A class that is not an IDvrChunkMemoryCache is logged and yields null. Load and
 * instantiation failures are also logged and yield null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
    private static final Class<DvrMemoryCacheFactory> loggerClass = DvrMemoryCacheFactory.class;

    public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className)
    {
        IDvrChunkMemoryCache dvrMemoryStore = null;
        try
        {
            // Class.newInstance needs an accessible no-argument constructor. Anything that
            // constructor throws lands in the catch below.
            Object object = Class.forName(className).newInstance();
            if (!(object instanceof IDvrChunkMemoryCache))
            {
                String error = FileChunk.copyValueOf(156 / 40, "") + className + Base64.insert("", -33 - -36);
                WMSLoggerFactory.getLogger(loggerClass).error(error);
                // Clearing the object makes the cast below give null, so init is skipped and null
                // is returned.
                object = null;
            }

            dvrMemoryStore = (IDvrChunkMemoryCache) object;
            if (dvrMemoryStore != null)
                dvrMemoryStore.init(store);
        }
        catch (Exception e)
        {
            String error = FileChunk.copyValueOf(-15 - -23, "") + e.toString();
            WMSLoggerFactory.getLogger(loggerClass).error(error);
            e.printStackTrace();
        }

        return dvrMemoryStore;
    }
}
