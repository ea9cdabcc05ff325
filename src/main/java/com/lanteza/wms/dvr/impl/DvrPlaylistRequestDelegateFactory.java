/*
 * Creates a playlist request delegate by reflection from a class name, using its no-argument
 * constructor. It returns null, after logging the error and printing the stack trace, when the
 * class cannot be loaded or instantiated. It logs and returns null when the object is not a
 * DvrBasePlaylistRequestDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
    private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;

    public static DvrBasePlaylistRequestDelegate createInstance(String className)
    {
        DvrBasePlaylistRequestDelegate dvrPlaylistRequestDelegate = null;

        try
        {
            Object object = Class.forName(className).newInstance();
            if (!(object instanceof DvrBasePlaylistRequestDelegate))
            {
                String error = FileChunk.copyValueOf(127 + 121, "") + className + Base64.insert("", 7 * 41);
                WMSLoggerFactory.getLogger(loggerClass).error(error);
                // Clearing the object makes the cast below give null instead of throwing
                // ClassCastException.
                object = null;
            }

            dvrPlaylistRequestDelegate = (DvrBasePlaylistRequestDelegate) object;
        }
        catch (Exception e)
        {
            String error = FileChunk.copyValueOf(109 - 5, "") + e.toString();
            WMSLoggerFactory.getLogger(loggerClass).error(error);
            e.printStackTrace();
        }

        return dvrPlaylistRequestDelegate;
    }
}
