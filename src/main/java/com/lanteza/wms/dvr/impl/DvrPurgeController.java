/*
 * A purge controller that adds only a toString to the base class. toString formats a fixed prefix
 * with the base's DVR window size, current DVR time, last purge time and next purge time. init
 * simply hands the store to the base class.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{
    /**
     * Stored as an Object because it is used only as the first format argument in toString.
     */
    private static final Object titlePrefix = FileChunk.copyValueOf(93 - 29, "");

    @Override
    public void init(IDvrStreamStore store)
    {
        super.init(store);
    }

    @Override
    public String toString()
    {
        return String.format(FileChunk.copyValueOf(48 + 114, ""), titlePrefix, super.dvrWindowSize, super.currentDvrTime, super.lastPurgeTime, super.nextPurgeTime); 
    }
}
