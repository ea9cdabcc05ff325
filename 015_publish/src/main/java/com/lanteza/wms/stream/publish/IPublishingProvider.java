package com.lanteza.wms.stream.publish;

/**
 * A source of packets (a file or a live stream) that a server-side Stream publishes through its Publisher.
 */
public interface IPublishingProvider
{
	/**
	 * Sends the packets that are due now; false once the source is done.
	 */
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public void setDuration(long duration);
	public void setRealTimeStartTime(long time);
	public void close();
}
