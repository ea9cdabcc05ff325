/*
 * Writes bytes to a stream's media file through a RandomAccessFile, with the same open, seek and
 * close lifecycle as the direct reader. init resolves the target through the media stream and
 * records its absolute path; open creates the handle, and seek, write and getFilePointer act on it
 * only while it is open. All access to the handle is serialized on randomFileLock. Errors in seek,
 * write and the metadata calls are logged instead of thrown, so callers see a silent no-op or a 0.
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

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> CLASS = DirectRandomAccessWriter.class;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Serializes open, close, seek and write so that a seek and the following write from one
	 * thread can be interleaved with another thread's calls only between methods, not within them.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	protected boolean sentSeekError = false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String ext)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = ext;
		// The target comes from the stream's read lookup, the same call the reader uses, so a
		// reader and writer of one media name resolve the same path.
		file = stream.getStreamFileForRead(mediaName, ext, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(-67 + 72, "") + e.toString());
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to 0; a closed writer ignores the seek.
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
			// Only the first failing seek is logged, with the top stack frame and exception text;
			// later failures are silent.
			if (!sentSeekError)
			{
				String stackStr = FileChunk.copyValueOf(-59-(-55), "");
				Throwable t = e;
				if (t != null)
				{
					StackTraceElement[] st = t.getStackTrace();
					if (st != null && st.length > 0)
					{
						stackStr = st[0].getClassName() + "" + st[0].getMethodName() + "" + st[0].getFileName() + ""
								+ st[0].getLineNumber() + "";
					}
					stackStr = t.toString() + Base64.insert("",-64-42) + stackStr
							+ "";
				}
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",681/147) + mediaName + ""
						+ stackStr + FileChunk.copyValueOf(40-11, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * While closed the data is dropped with no error; a failed write is logged and not rethrown,
	 * so the caller gets no count of bytes written.
	 */
	public void write(byte[] buffer, int offset, int length)
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(buffer, offset, length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(66-55, "") + e.toString());
		}
	}

	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// Reopening closes the old handle first; the nested close takes the same monitor
			// again, which Java allows.
			if (randomFile != null)
				close();
			randomFile = new WowzaRandomAccessFile(new File(fullPath), FileChunk.copyValueOf(-35-6, ""));
		}
	}

	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Reached only if closing did not throw; otherwise the old handle stays in the field.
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
		try
		{
			// A failure is logged and reported as 0, as File does for a missing file.
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 113+14) + e.toString());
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
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(-66-50, "") + e.toString());
		}
		return 0L;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter tracker)
	{
		clientIOPerformanceCounter = tracker;
	}

	public void setStreamIOTracker(IOPerformanceCounter tracker)
	{
		streamIOPerformanceCounter = tracker;
	}

}
