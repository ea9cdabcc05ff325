package com.lanteza.wms.stream.publish;

/**
 * Source the publishing stream loop polls: play is called repeatedly until it returns false.
 */
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public void setDuration(long duration);
	public void setRealTimeStartTime(long time);
	public void close();
}
