/*
 * Creates a purge controller from a class name at run time and binds it to a stream store. The
 * class is loaded and built with its no-argument constructor. An object of the wrong type is
 * logged and dropped, and only an accepted instance is given the store through init. Load or build
 * failures are logged and yield null, while an exception from init is logged and the already-cast
 * instance is still returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory for DVR Purge Controller implementations, instantiated by class name.
 */
public class DvrPurgeControllerFactory {
    private final static Class<DvrPurgeControllerFactory>LOGGER_CLASS = DvrPurgeControllerFactory.class;
    
    public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String className) {
        IDvrPurgeController purgeController = null;
        try {
            Class<?> clazz = Class.forName(className);
            Object obj = clazz.newInstance();
            if (!(obj instanceof IDvrPurgeController)) {
                WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("", -12 - 1) + className + 
                        Base64.insert("", 35 * 7));
                obj = null;
            }
            
            // Casting null is legal, so a rejected object simply becomes a null result.
            purgeController = (IDvrPurgeController)obj;
            
            if (purgeController != null) {
                purgeController.init(streamStore);
            }
        } catch(Exception e) {
            WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.copyValueOf(24 - 33, "") + e.toString());
            e.printStackTrace();
        }
        return purgeController;
    }
}
