/*
 * Passes every call straight to the wrapped depacketizer and, when startup could open a file, also
 * appends each RTP and RTCP packet it sees to that file. Each record is a marker string's bytes,
 * with separate constants for RTP and RTCP. The packet length and the milliseconds since the first
 * recorded packet follow, both encoded by BufferUtils.longToByteArray, then the raw packet bytes.
 * startup opens the file, shutdown closes it, and the handlers write only while it is open, all
 * under one lock. setDePacketizer must be called before any other method.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File file = null;
	private RandomAccessFile randomAccessFile = null;
	/**
	 * Serialises writes from both handlers with opening and closing, so the fields of one record
	 * are never split by another record's writes.
	 */
	private Object lock = new Object();
	/**
	 * Shared by both handlers, so RTP and RTCP records carry times on one clock that starts at 0
	 * with the first record written.
	 */
	private long startTime = -1;

	public RTPDePacketizerWrapperPortRecorder()
	{

	}

	@Override
	public WMSProperties getProperties()
	{
		return this.dePacketizer.getProperties();
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer parent)
	{
		this.dePacketizer = parent;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		// Delivery to the wrapped depacketizer comes first and does not depend on recording
		// succeeding.
		dePacketizer.handleRTCPPacket(address, rtpTrack, data, offset, len);
		if (randomAccessFile != null)
		{
			synchronized (lock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if (startTime == -1)
						startTime = currentTime;
					currentTime = currentTime - startTime;
					randomAccessFile.write(Base64.insert("", 164 / 42).getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(currentTime));
					randomAccessFile.write(data, offset, len);
				}
				catch (Exception e)
				{
					// A failed write is logged and skipped, and later packets still try to write,
					// so a partly written record can remain in the file.
					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(56 + 45, "") + file + FileChunk.copyValueOf(49 - -1, "") + e.toString());
				}
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		dePacketizer.handleRTPPacket(address, rtpTrack, data, offset, len);
		if (randomAccessFile != null)
		{
			synchronized (lock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if (startTime == -1)
						startTime = currentTime;
					currentTime = currentTime - startTime;
					randomAccessFile.write(Base64.insert("", 43 * 11).getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(currentTime));
					randomAccessFile.write(data, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 430 / 78) + file + Base64.insert("", 59 * 5) + e.toString());
				}
			}
		}
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		dePacketizer.init(context, item);

	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if (randomAccessFile != null)
		{
			synchronized (lock)
			{
				try
				{
					randomAccessFile.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(646 / 209, "") + file + Base64.insert("", 49 * 45) + e.toString());
				}
				// Cleared even when close fails, so the handlers stop writing.
				randomAccessFile = null;

			}
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 7 - -32) + file);

		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);

		// Recording needs both a stream and an application instance; without either, startup
		// returns and the handlers only delegate.
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream == null)
			return;

		IApplicationInstance appInstance = rtpStream.getAppInstance();
		if (appInstance == null)
			return;

		IMediaStream stream = rtpStream.getStream();
		// Appending the RTP input port number gives tracks of the same stream separate files.
		String streamName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();

		// A null result leaves recording off for this track.
		file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName, FileChunk.copyValueOf(23 - 8, ""), null);

		if (file != null)
		{

			try
			{
				// An existing file is first passed to FileUtils.versionFile before a new one is
				// opened at the same path.
				if (file.exists())
				{
					FileUtils.versionFile(file);

				}
				synchronized (lock)
				{
					randomAccessFile = new WowzaRandomAccessFile(file, FileChunk.copyValueOf(108 - 4, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(103 + 58, "") + file + Base64.insert("", 11 * 49) + e.toString());
			}
			// Logged whenever a file was resolved, even if opening it failed above.
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 125 + 103) + file);
		}

	}

}
