/*
 * Callback contract for a DVR store's recording start, pause, resume, reset and stop, and for time
 * resets, which carry the previous and new time and offset.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamManager dvrManager, IDvrStreamStore store);

	public void recordingPaused(IDvrStreamManager dvrManager, IDvrStreamStore store);

	public void recordingResumed(IDvrStreamManager dvrManager, IDvrStreamStore store);

	public void recordingReset(IDvrStreamManager dvrManager, IDvrStreamStore store);

	public void recordingStopped(IDvrStreamManager dvrManager, IDvrStreamStore store);

	public void timeReset(IDvrStreamManager dvrManager, IDvrStreamStore store, long prevTime, long newTime, long prevOffset, long newOffset);
}
