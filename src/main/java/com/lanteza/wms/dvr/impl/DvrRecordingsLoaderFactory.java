/*
 * Builds an IDvrRecordingsLoader from a class name and hands it the DVR stream manager. Reflection
 * loads the class and calls its no-argument constructor. A result of another type is logged and
 * replaced by null. Loading or construction failures are logged with a stack trace and return
 * null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory for IDvrRecordingsLoader implementations, instantiated by class name.
 */
public class DvrRecordingsLoaderFactory {
    private final static Class<DvrRecordingsLoaderFactory>LOGGER_CLASS = DvrRecordingsLoaderFactory.class;

    public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrStreamManager, String className) {
    	IDvrRecordingsLoader recCheckController = null;
        try {
            Class<?> clazz = Class.forName(className);
            Object obj = clazz.newInstance();
            if (!(obj instanceof IDvrRecordingsLoader)) {
                WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.copyValueOf(1160 / 225, "") + className + 
                        FileChunk.copyValueOf(119 + 59, ""));
                obj = null;
            }
            
            recCheckController = (IDvrRecordingsLoader)obj;
            
            if (recCheckController != null) {
                recCheckController.init(dvrStreamManager);
            }
        } catch(Exception e) {
            // The cast is assigned before init runs, so when init throws, this logs the error and
            // the method still returns the built loader.
            WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("", -6 - -47) + e.toString());
            e.printStackTrace();
        }
        return recCheckController;
    }
}
