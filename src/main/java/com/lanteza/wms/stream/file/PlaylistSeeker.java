/*
 * Runs one seek of a media reader on its own thread and reports the result to a playlist cursor.
 * seek records the target and marks the cursor as seeking. run takes that target under the object
 * lock, calls the reader, and repeats with the newest target if seek was called meanwhile. When no
 * newer request is pending, it clears its flags and, while also holding the stream's lock, stores
 * the requested and resulting timecodes on the cursor. It then sets the cursor to resend absolute
 * timecodes, refill its buffer and start playing.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable 
{
	private boolean running = false;
	private boolean stopRequested = false;
	private long seekLocation = 0;
	private boolean restartRequested = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;
	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}
	public void run() 
	{
		PlaylistSeekResult result = null;
		long resTC = 0;
		long seekTC = 0;
		
		synchronized(this)
		{
			running = true;
			seekTC = seekLocation;
			restartRequested = false;
		}
		
		while(true)
		{
			// reader seek mode: 1 for seek type 2, otherwise 3
			result = reader.seek(seekTC, seekType == 2 ? 1 : 3);
			// A null result rewinds the reader and reports 0 as the reached timecode.
			if (result == null)
			{
				resTC = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.insert("",26-(-61)));
			}
			else
			{
				resTC = result.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.insert("",961/182)+result.getResultTimecode());
			}
			
			synchronized(this)
			{
				// Checked under the same lock that seek uses. Once running is cleared here, a
				// later seek no longer sets restartRequested.
				if (restartRequested)
				{
					seekTC = seekLocation;
					restartRequested = false;
					continue;
				}

				running = false;
				stopRequested = false;
	
				synchronized(stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(seekTC);
					cursor.setSeekResLocation(resTC);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
			}
			break;
		}
	}	
	
	public synchronized void seek(long timecode, int seekType)
	{
		cursor.setSeeking(true);
		seekLocation = timecode;
		this.seekType = seekType;	
		if (running)
		{
			restartRequested = true;
		}
	}
	
}
