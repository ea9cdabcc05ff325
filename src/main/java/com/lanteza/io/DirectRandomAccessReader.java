/*
 * Reads bytes from a stream's media file through a RandomAccessFile and adds each read's byte
 * count to optional per-stream and per-client counters. init resolves the file through the media
 * stream and records its absolute path. open then creates the handle, and seek, read and
 * getFilePointer act on it only while it is open. Every use of the handle is guarded by
 * randomFileLock. Failures in these calls are logged and turned into 0 or a no-op rather than
 * thrown; open and close still throw IOException.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Guards every use and replacement of randomFile; the metadata calls on file do not take it.
	 */
	protected Object randomFileLock = new Object();
	/**
	 * Stored and returned by the Directon accessors only; no read or seek here consults it.
	 */
	protected int direction = 1;
	/**
	 * Set once the first seek failure is logged, so later seek failures on this reader produce no
	 * log entry.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String ext)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = ext;
		// The stream decides which File backs this media name; exists, lastModified and length
		// read that same File, so init must run before them.
		file = stream.getStreamFileForRead(mediaName, ext, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized (randomFileLock)
			{
				// With no open handle the position is reported as 0, the same value returned after
				// an error.
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("",79-48) + e.toString());
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to the file start; while closed the seek is ignored.
			if (pos < 0)
				pos = 0;
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
				String stackStr = FileChunk.copyValueOf(63*37, "");
				Throwable t = e;
				if (t != null)
				{
					StackTraceElement[] st = t.getStackTrace();
					// Only the first stack frame is added, followed by the exception text, giving
					// one log line per failure.
					if (st != null && st.length > 0)
					{
						stackStr = st[0].getClassName() + "" + st[0].getMethodName() + "" + st[0].getFileName() + ""
								+ st[0].getLineNumber() + "";
					}
					stackStr = t.toString() + Base64.insert("",25*13) + stackStr
							+ "";
				}
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("",29*59) + mediaName + ""
						+ stackStr + FileChunk.copyValueOf(59*55, "") + e.toString());
				
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	public int read(byte[] buffer, int offset, int length)
	{
		try
		{
			// Position and size are sampled once under the lock, and the loop compares against
			// this snapshot, so bytes appended during the read are not counted toward the stop
			// condition.
			long fp = 0;
			long filesize = 0;
			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					fp = randomFile.getFilePointer();
					filesize = randomFile.length();
				}
			}
			// An empty or unopened file yields 0 without touching buffer.
			if (filesize <= 0)
			{
				return 0;
			}
			int totalBytesRead = 0;
			int tempLength = length;

			// A single read may return fewer bytes than asked, so chunks are read until length is
			// filled, the snapshot end is reached, or a read returns 0 or -1. Example: fp 90,
			// filesize 100, length 50: the first read returns 10, 90 + 10 reaches 100, and 10 is
			// returned. The lock is taken per chunk, so a seek from another thread between chunks
			// moves where the next chunk comes from.
			do
			{
				int bytesRead = 0;
				synchronized (randomFileLock)
				{
					if (randomFile != null)
						bytesRead = randomFile.read(buffer, offset + totalBytesRead, tempLength);
				}
				if (bytesRead <= 0)
					break;
				totalBytesRead += bytesRead;
				tempLength -= bytesRead;
			}
			while (tempLength > 0 && (fp + totalBytesRead) < filesize);

			// Both counters receive the same total, including 0.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(totalBytesRead);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(totalBytesRead);
			return totalBytesRead;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.copyValueOf(38 - -10, "") + e.toString());
		}
		// Any exception, such as an offset or length outside buffer, is logged and reported as 0
		// bytes read.
		return 0;
	}

	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// Reopening closes the previous handle first so only one handle is held; close
			// re-enters the same monitor, which Java locks allow.
			if (randomFile != null)
				close();
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
		}
	}

	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// If closing the handle throws, this line is not reached and isOpen still reports
			// true.
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		synchronized (randomFileLock)
		{
			return randomFile != null;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public boolean exists()
	{
		return file.exists();
	}

	public long lastModified()
	{
		// A failure is logged and reported as 0, the same value File returns for a missing file.
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.copyValueOf(-56 - 47, "") + e.toString());
		}
		return 0L;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("",839/220) + e.toString());
		}
		return 0L;
	}

	public String getPath()
	{
		return fullPath;
	}

	/**
	 * Either tracker may stay null; read then skips that counter.
	 */
	public void setClientIOTracker(IOPerformanceCounter tracker)
	{
		clientIOPerformanceCounter = tracker;
	}

	public void setStreamIOTracker(IOPerformanceCounter tracker)
	{
		streamIOPerformanceCounter = tracker;
	}

}
