/*
 * Publishes a named stream from a playlist on its own daemon thread: play adds items and starts
 * the thread when needed, and the thread plays each item through a live or file provider, polling
 * every 50 ms until the provider ends, the playlist is reset or the stream closes. Offsets carry
 * on from the publisher's highest timecode so items follow one another in time. lock guards the
 * playlist, index, flags and thread; closeAndWait sets closing, waits up to ten seconds for the
 * thread, then unpublishes and closes the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class Stream implements Runnable
{
	private Publisher publisher = null;
	private String name = null;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private int currentIndex = 0;
	private boolean repeat = false;
	private boolean closing = false;
	private boolean playlistChanged = false;
	private Thread thread = null;
	private Object lock = new Object();
	private long sleepTime = 50;

	protected Stream()
	{
	}

	/**
	 * Returns null when no publisher can be made for the application; otherwise the publisher is
	 * already publishing under the name.
	 */
	public static Stream createInstance(IVHost vhost, String applicationName, String name)
	{
		Publisher publisher = Publisher.createInstance(vhost, applicationName);
		if (publisher == null)
			return null;

		Stream stream = new Stream();
		stream.publisher = publisher;
		stream.name = name;
		publisher.publish(name);
		return stream;
	}

	public Publisher getPublisher()
	{
		return this.publisher;
	}

	public String getName()
	{
		return this.name;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	/**
	 * A reset replaces the playlist and flags the change, so the running item stops at its next
	 * poll and play resumes from the new first item.
	 */
	public void play(String itemName, int start, int length, boolean reset)
	{
		synchronized (this.lock)
		{
			if (reset)
			{
				this.playlist.clear();
				this.currentIndex = 0;
				this.playlistChanged = true;
			}
			this.playlist.add(new PlaylistItem(itemName, start, length, this.playlist.size()));

			// A thread that has ended clears this field, so a later play starts a new one; none
			// starts once closing.
			if (this.thread == null && !this.closing)
			{
				this.thread = new Thread(this, "Stream-" + this.name);
				this.thread.setDaemon(true);
				this.thread.start();
			}
		}
	}

	/**
	 * Clears playlistChanged and returns the next item, wrapping to the first only when repeat is
	 * on; null ends the run. With three items and repeat off, calls return items 0, 1, 2 and then
	 * null.
	 */
	private PlaylistItem nextItem()
	{
		synchronized (this.lock)
		{
			this.playlistChanged = false;
			if (this.currentIndex >= this.playlist.size())
			{
				if (!this.repeat || this.playlist.size() == 0)
					return null;
				this.currentIndex = 0;
			}
			return this.playlist.get(this.currentIndex++);
		}
	}

	/**
	 * Start -2, or a stream of that name already present in the application, selects live;
	 * otherwise a media reader is used. Start and length are seconds: start 30 seeks to 30000 and
	 * length 10 gives 10000; values of zero or below skip each step, and only the reader seeks.
	 */
	private IPublishingProvider createProvider(PlaylistItem item, long offset)
	{
		boolean isLive = item.getStart() == -2 || this.publisher.getAppInstance().getStreams().getStream(item.getName()) != null;
		IPublishingProvider provider = null;
		if (isLive)
			provider = new PublishingProviderLive(this.publisher, offset, item.getName());
		else
		{
			provider = new PublishingProviderMediaReader(this.publisher, offset, item.getName());
			if (item.getStart() > 0)
				provider.seek(item.getStart() * 1000L);
		}
		if (item.getLength() > 0)
			provider.setDuration(item.getLength() * 1000L);
		provider.setRealTimeStartTime(System.currentTimeMillis());
		return provider;
	}

	public void run()
	{
		long offset = 0;
		while (true)
		{
			PlaylistItem item = null;
			synchronized (this.lock)
			{
				if (this.closing)
					break;
			}
			item = nextItem();
			if (item == null)
				break;

			IPublishingProvider provider = null;
			try
			{
				provider = createProvider(item, offset);
				while (true)
				{
					synchronized (this.lock)
					{
						if (this.closing || this.playlistChanged)
							break;
					}
					if (!provider.play(this.publisher))
						break;
					Thread.sleep(this.sleepTime);
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the whole run, not just this item.
				break;
			}
			catch (Exception e)
			{
				// Other failures end only this item; the loop goes on to the next one.
				WMSLoggerFactory.getLogger(Stream.class).error("Stream.run[" + this.name + "/" + item.getName() + "]: " + e.toString());
			}
			finally
			{
				// Each provider that was created is closed, whatever ended its item.
				if (provider != null)
					provider.close();
			}

			// the next item continues where this one stopped
			long maxTimecode = this.publisher.getMaxTimecode();
			// Example: with the publisher's highest timecode at 5000, the next item starts at
			// offset 5001; a value below the offset leaves it as it is.
			if (maxTimecode >= offset)
				offset = maxTimecode + 1;
		}

		synchronized (this.lock)
		{
			this.thread = null;
		}
	}

	public void closeAndWait()
	{
		Thread runner = null;
		synchronized (this.lock)
		{
			this.closing = true;
			runner = this.thread;
		}
		// Skips the wait when called on the stream thread itself, where join would only sit out
		// the timeout.
		if (runner != null && runner != Thread.currentThread())
		{
			try
			{
				runner.join(10000);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag for the caller; the publisher is still closed.
				Thread.currentThread().interrupt();
			}
		}
		this.publisher.unpublish();
		this.publisher.close();
	}
}
