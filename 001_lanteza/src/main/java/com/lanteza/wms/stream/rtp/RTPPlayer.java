package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.ArrayList;
import java.util.List;

public class RTPPlayer
{
	private IMediaStream parent = null;
	private Object lock = new Object();
	private int nextVideoSequence = 1;
	private int nextAudioSequence = 1;
	private long vodStartTimecode = 0;
	private long vodStartTime = -1;

	public RTPPlayer(IMediaStream parent)
	{
		this.parent = parent;
	}

	public void setLock(Object lock)
	{
		if (lock != null)
			this.lock = lock;
	}

	public int getNextVideoSequence()
	{
		synchronized (this.lock)
		{
			return this.nextVideoSequence;
		}
	}

	public void setNextVideoSequence(int sequence)
	{
		synchronized (this.lock)
		{
			this.nextVideoSequence = sequence & 0xffff;
		}
	}

	public int getNextAudioSequence()
	{
		synchronized (this.lock)
		{
			return this.nextAudioSequence;
		}
	}

	public void setNextAudioSequence(int sequence)
	{
		synchronized (this.lock)
		{
			this.nextAudioSequence = sequence & 0xffff;
		}
	}

	public void resetVODThrottling(long timecode)
	{
		synchronized (this.lock)
		{
			this.vodStartTimecode = timecode;
			this.vodStartTime = System.currentTimeMillis();
		}
	}

	public long getVODStartTimecode()
	{
		synchronized (this.lock)
		{
			return this.vodStartTimecode;
		}
	}

	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int duration)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader mediaReader = null;
		try
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			String streamExt = rtpStream.getStreamExt();
			String streamName = rtpStream.getStreamName();
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader == null)
				return packets;

			String storagePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, this.parent, streamExt, storagePath, streamName);
			mediaReader.open(storagePath, streamName);
			if (!mediaReader.isOpen())
				return packets;

			long startTC = getVODStartTimecode();
			PlaylistSeekResult seekResult = mediaReader.seek(startTC, 3);
			if (seekResult != null && seekResult.getStreamPos() != null)
				mediaReader.setStreamPosition(seekResult.getStreamPos());

			PlaylistCursor cursor = new PlaylistCursor();
			PlaylistWriteControl writeControl = cursor.getWriteControl();
			PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
			writeControl.setMaxTC(startTC + duration);
			mediaReader.writePackets(packets, cursor, writeControl, writeResults, new long[8], null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.peekVODPackets: " + e.toString());
		}
		finally
		{
			if (mediaReader != null)
				mediaReader.close();
		}
		return packets;
	}
}
