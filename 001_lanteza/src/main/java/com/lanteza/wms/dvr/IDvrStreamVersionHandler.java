package com.lanteza.wms.dvr;

/**
 * Decides which stored version of a DVR stream is recorded into and which
 * archived versions are deleted.
 */
public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore);
}
