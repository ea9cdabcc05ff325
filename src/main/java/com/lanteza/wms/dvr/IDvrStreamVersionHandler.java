package com.lanteza.wms.dvr;

public interface IDvrStreamVersionHandler
{
	/**
	 * Decides which existing store, if any, a new recording of streamName goes on with.
	 */
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore);
}
