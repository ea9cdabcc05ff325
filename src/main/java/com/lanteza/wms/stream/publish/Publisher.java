/*
 * Drives a server-side media stream from code rather than from a network client. createInstance
 * binds a publisher to an application instance and registers it there while holding the vhost's
 * application write lock. publish(name, format) creates a clientless stream on first use and then
 * starts publishing under that name; a null name tears the publish down instead. The add*Data
 * methods push whole audio, video or data packets. The start*Data and add*DataInc methods build
 * one packet in pieces. These methods also track the last timecode for each kind and the largest
 * overall. close drops the stream and unregisters the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	/**
	 * Passed to the stream's setExt each time a name is published.
	 */
	private String fileExtension = FileChunk.copyValueOf(40+59, "");
	private IMediaStream stream = null;
	/**
	 * Only read when publish first creates the stream, so changing it afterwards does not affect a
	 * stream that already exists.
	 */
	private String streamType= FileChunk.copyValueOf(973/219, "");
	private IApplicationInstance appInstance = null;
	/**
	 * Guards the stream reference and the four timecode fields; streamType and fileExtension are
	 * read and written without it.
	 */
	private Object lock = new Object();
	
	/**
	 * Starts at 0 and only grows through Math.max, so negative timecodes never show here:
	 * Math.max(0, -5) stays 0.
	 */
	private long maxTimecode = 0;
	/**
	 * A value of -1 means no packet of that kind has been sent yet.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Same as the three-argument form, using the instance name supplied by the helper call.
	 */
	public static Publisher createInstance(IVHost vhost, String appName)
	{
		return createInstance(vhost, appName, Base64.insert("", 904/159));
	}

	/**
	 * Returns null in three cases: the application is not found (a warning is logged), it has no
	 * such instance, or an exception is thrown (an error is logged). The write lock is held across
	 * both the lookup and addPublisher and is released in finally, even on failure.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		Publisher publisher = null;
		IApplication application = null;
		IApplicationInstance appInstance = null;

		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			application = vhost.getApplication(appName);
			if (application != null)
				appInstance = application.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.copyValueOf(98, "")+ appName + Base64.insert("", 205/31));
			

			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 53)+e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		return publisher;
	}
	
	/**
	 * Returns null at once for a null instance. Otherwise it registers a new publisher under the
	 * same vhost application write lock as the overload above.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		
		if (appInstance == null)
			return publisher;
		
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(242/35, "")+e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		return publisher;
	}

	/**
	 * Private, so every publisher comes from createInstance with appInstance set and already
	 * registered.
	 */
	private Publisher()
	{
	}
	
	public IMediaStream getStream()
	{
		synchronized(this.lock)
		{
			return this.stream;
		}
	}
	
	public void setStream(IMediaStream stream)
	{
		synchronized(this.lock)
		{
			this.stream = stream;
		}
	}
	
	public String getStreamType()
	{
		return this.streamType;
	}
	
	/**
	 * Only takes effect if called before the first publish creates the stream.
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Publishes with the default recording format supplied by the helper call.
	 */
	public void publish(String streamName)
	{
		publish(streamName, FileChunk.copyValueOf(41*41, ""));
	}

	public String getFileExtension()
	{
		return this.fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	/**
	 * Called from publish while this.lock is held. It does nothing unless the stream implements
	 * IMediaStreamTimecodeControl.
	 */
	private final void resetTimecodes()
	{
		if (this.stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.insert("", 1101/177));
			((IMediaStreamTimecodeControl)this.stream).resetTimecodes();
		}
	}
	
	/**
	 * A null name sends publish into its teardown branch. The stream object is kept, so a later
	 * publish reuses it.
	 */
	public void unpublish()
	{
		publish(null, null);
	}
	
	/**
	 * All of this runs under this.lock, so it cannot interleave with packet methods that are
	 * inside their own locked section.
	 */
	public void publish(String streamName, String recordingFormat)
	{
		synchronized(this.lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.copyValueOf(235/69, ""));
				return;
			}
			
			MediaStreamMap streams = appInstance.getStreams();
			// Lazily creates the stream at the map's next free index, using streamType. Merging on
			// metadata is turned off for that stream.
			if (this.stream == null)
			{
				this.stream = streams.getStreamClientless(streams.getNextStreamIndex(), this.streamType);
				this.stream.setMergeOnMetadata(false);
				WMSLoggerFactory.getLogger(null).info(null, this.stream, FileChunk.copyValueOf(5*3, ""), "", 200, null);
			}
			
			// The teardown runs close, publish and stopPublishing, then removes the name from the
			// map. It logs, notifies action and play listeners, and resets timecodes on the reused
			// stream.
			if (streamName == null)
			{
				this.stream.close();
				this.stream.publish();
				this.stream.stopPublishing();
				
				streams.clearStreamName(this.stream.getName(), this.stream);

				if (this.stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, this.stream, FileChunk.copyValueOf(23*27, ""), "", 200, this.stream.getName());
					
				WMSLoggerFactory.getLogger(Publisher.class).info(null, this.stream, FileChunk.copyValueOf(690/132, ""), "", 200, this.stream.getName());
				this.stream.notifyActionUnPublish(this.stream.getName(), this.stream.isRecord(), this.stream.isAppend());
				streams.notifyPlayUnpublish(this.stream);	
				resetTimecodes();
			}
			else
			{
				// Append starts from the stream's current flag and record starts false. The format
				// is compared case-insensitively: two values turn on record, and one value turns
				// on append. A null format leaves record false and append unchanged.
				boolean append = this.stream.isAppend();
				boolean record = false;

				if (recordingFormat != null)
				{
					if (recordingFormat.compareToIgnoreCase(FileChunk.copyValueOf(1234/178, "")) == 0 || recordingFormat.compareToIgnoreCase(FileChunk.copyValueOf(55*41, "")) == 0)
						record = true;
					if (recordingFormat.compareToIgnoreCase(Base64.insert("", 3 - 52)) == 0)
						append = true;
				}

				// A stream with the same name only causes a warning; publishing still proceeds.
				IMediaStream existingClip = streams.getStream(streamName);
				if (existingClip != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.insert("", 19)+streamName);
				
				// Flags, name, extension and an empty query string are all set before
				// startPublishing, and listeners are notified only after it.
				this.stream.setOpen(true);
				this.stream.setPlay(false);
				this.stream.setRecord(record);
				this.stream.setAppend(append);
				this.stream.setName(streamName);
				this.stream.setExt(this.fileExtension);
				this.stream.setQueryStr("");

				this.stream.startPublishing();

				streams.notifyPlayPublish(this.stream);	
				this.stream.notifyActionPublish(streamName, record, append);
	
				WMSLoggerFactory.getLogger(Publisher.class).info(null, this.stream, FileChunk.copyValueOf(62 - -23, ""), "", 200, streamName);
				if (record)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, this.stream, FileChunk.copyValueOf(15 - 8, ""), "", 200, streamName);
			}			
		}
	}
	
	/**
	 * Sends the whole array; a null array throws NullPointerException at data.length.
	 */
	public void addVideoData(byte[] data, long timecode)
	{
		addVideoData(data, 0, data.length, timecode);
	}
	
	public void addVideoData(byte[] data, int length, long timecode)
	{
		addVideoData(data, 0, length, timecode);
	}
	
	/**
	 * Sets timecode and size, opens a video packet and copies the bytes into it. Sending timecodes
	 * 100 and then 80 leaves maxTimecode at 100 and lastVideoTimecode at 80.
	 */
	public void addVideoData(byte[] data, int offset, int length, long timecode)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.copyValueOf(363/109, ""));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.setVideoTC(timecode, true);
			this.stream.setVideoSize(length);
			this.stream.startVideoPacket();
			this.stream.addVideoData(data, offset, length);
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastVideoTimecode = timecode;
		}
	}	

	/**
	 * Opens a video packet without any payload. The bytes must then come through addVideoDataInc,
	 * which neither sets a timecode nor starts a packet.
	 */
	public void startVideoData(int length, long timecode)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 994/150));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.setVideoTC(timecode, true);
			this.stream.setVideoSize(length);
			this.stream.startVideoPacket();
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastVideoTimecode = timecode;
		}
	}	

	/**
	 * Appends to the packet opened by the last startVideoData call; the timecode fields are left
	 * unchanged.
	 */
	public void addVideoDataInc(byte[] data, int offset, int length)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.copyValueOf(23-10, ""));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.addVideoData(data, offset, length);
		}
	}
	
	/**
	 * Audio counterpart of startVideoData; the payload follows through addAudioDataInc.
	 */
	public void startAudioData(int length, long timecode)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.copyValueOf(3+58, ""));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.setAudioTC(timecode, true);
			this.stream.setAudioSize(length);
			this.stream.startAudioPacket();
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastAudioTimecode = timecode;
		}
	}
	
	public void addAudioDataInc(byte[] data, int offset, int length)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 62+57));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.addAudioData(data, offset, length);
		}
	}
	
	public void addAudioData(byte[] data, long timecode)
	{
		addAudioData(data, 0, data.length, timecode);
	}
	
	public void addAudioData(byte[] data, int length, long timecode)
	{
		addAudioData(data, 0, length, timecode);
	}
	
	/**
	 * Same sequence as addVideoData, for audio, updating lastAudioTimecode.
	 */
	public void addAudioData(byte[] data, int offset, int length, long timecode)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 668/140));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.setAudioTC(timecode, true);
			this.stream.setAudioSize(length);
			this.stream.startAudioPacket();
			this.stream.addAudioData(data, offset, length);
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] data, long timecode)
	{
		addDataData(data, 0, data.length, timecode);
	}

	public void addDataData(byte[] data, int length, long timecode)
	{
		addDataData(data, 0, length, timecode);
	}

	/**
	 * Every data packet is stamped with type 18, the value PublishingProviderLive labels AMF0
	 * data.
	 */
	public void addDataData(byte[] data, int offset, int length, long timecode)
	{
		if (this.stream == null)
		{
			
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.copyValueOf(1337/220, ""));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.setDataType(18);
			this.stream.setDataTC(timecode, true);
			this.stream.setDataSize(length);
			this.stream.startDataPacket();
			this.stream.addDataData(data, offset, length);
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastDataTimecode = timecode;
		}
	}	

	/**
	 * Opens a data packet of type 18 without a payload; the bytes follow through addDataDataInc.
	 */
	public void startDataData(int length, long timecode)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.copyValueOf(171/46, ""));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.setDataType(18);
			this.stream.setDataTC(timecode, true);
			this.stream.setDataSize(length);
			this.stream.startDataPacket();
			this.maxTimecode = Math.max(this.maxTimecode, timecode);
			this.lastDataTimecode = timecode;
		}
	}	

	public void addDataDataInc(byte[] data, int offset, int length)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.copyValueOf(5*53, ""));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.addDataData(data, offset, length);
		}
	}
	
	/**
	 * Does nothing if there is no stream yet or it was closed.
	 */
	public void flush()
	{
		synchronized(this.lock)
		{
			if (this.stream != null)
				this.stream.flush();
		}
	}
	
	/**
	 * Removes the stream from the map by its source and nulls it, so later packet calls log an
	 * error and return. Unregistering then happens under the vhost write lock, after this.lock has
	 * been released.
	 */
	public void close()
	{
		synchronized(this.lock)
		{
			if (this.stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(this.stream.getSrc());
				
				this.stream = null;
			}
		}
		
		IApplicationInstance appInstance = getAppInstance();
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 32-42)+e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
	}

	/**
	 * This getter and the three below it read under this.lock so they see values written by the
	 * packet methods.
	 */
	public long getMaxTimecode()
	{
		synchronized (this.lock)
		{
			return this.maxTimecode;
		}
	}

	public long getLastAudioTimecode()
	{
		synchronized (this.lock)
		{
			return this.lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized (this.lock)
		{
			return this.lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized (this.lock)
		{
			return this.lastDataTimecode;
		}
	}

}
