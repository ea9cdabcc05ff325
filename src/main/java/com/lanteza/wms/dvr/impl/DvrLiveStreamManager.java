/*
 * Sets up a live DVR stream manager on top of DvrStreamManagerBase. After base initialization, the
 * hasStorage flag decides two things: which stream store is built, and whether archived recordings
 * are loaded through a loader created from a class name.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * This is the main class for the DVR Stream Manager.  This class
 * controls access to all the stream files within the DVR storage 
 * subsystem.  
 */
public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager 
{
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

    /**
     * The check runs after super.init, so it sees the flag as left by the base initialization.
     * Recordings are loaded only for storage-backed streams.
     */
    public void init(String streamName, String streamingStore, IApplicationInstance appInstance, LiveStreamPacketizerItem advancedSettings)
    {
    	super.init(streamName, streamingStore, appInstance, advancedSettings);
		if (hasStorage)
			loadRecordings();
	}
	
	// Load all archived recordings
	protected void loadRecordings()
	{
		// Repeats the check so that a direct call on a stream without storage logs a warning with
		// the context string and returns.
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(39 * 53, ""),Base64.insert("", 16 - -8),getContextStr()));
			return;
		}
			
		// A null loader is skipped without error, and nothing is loaded.
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (loader != null)
			loader.loadArchivedRecordings();
	}
	
	/**
	 * Storage-backed streams get a recordable store; all others get a repeater store.
	 */
	protected IDvrStreamStore constructStreamStore(String streamingStore)
	{
		if (hasStorage)
			return new DvrRecordableStreamStore(this, streamingStore);
		else
			return new DvrRepeaterStreamStore(this, streamingStore);
	}
	
	/**
	 * Formats the names, stores, role flags, streams and nextVersion on one line for logs.
	 */
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(-47 - 53, ""), FileChunk.copyValueOf(104 - 17, ""), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
}
