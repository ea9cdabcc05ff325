/*
 * Presents an IRandomAccessReader as a buffered InputStream with read-ahead. The buffer holds a
 * window of file data starting at bufferFilePos, and each read first tops it up once fewer than
 * readAheadTrigger unread bytes remain. seek stays inside the window when it can; otherwise it
 * repositions the reader and empties the window. open takes the reader's current pointer as the
 * window start, so call it after positioning the reader.
 */
package com.lanteza.io;

import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.InputStream;

public class ScheduledRandomAccessReaderWrapper extends InputStream
{
	private IMediaStream stream = null;
	private IRandomAccessReader reader = null;
	private int readAheadSize = 16384;
	private int readAheadTrigger = 8192;
	private byte[] buffer = null;
	private int bufferPos = 0;
	private int bufferLen = 0;
	private long bufferFilePos = 0;
	private boolean atEnd = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.stream = stream;
		this.reader = reader;
		this.readAheadSize = readAheadSize > 0 ? readAheadSize : this.readAheadSize;
		// Clamps the trigger to 1..readAheadSize, e.g. size 16384 with trigger 0 gives 1 and with
		// trigger 20000 gives 16384.
		this.readAheadTrigger = Math.min(Math.max(readAheadTrigger, 1), this.readAheadSize);
		// After compaction fewer than readAheadSize bytes remain unread, so doubling guarantees a
		// full read-ahead always fits.
		this.buffer = new byte[this.readAheadSize * 2];
	}

	public synchronized void open() throws IOException
	{
		this.bufferFilePos = this.reader.getFilePointer();
		this.bufferPos = 0;
		this.bufferLen = 0;
		this.atEnd = false;
	}

	/**
	 * Only drops buffered data; the wrapped reader is not closed.
	 */
	public synchronized void close() throws IOException
	{
		this.bufferPos = 0;
		this.bufferLen = 0;
	}

	public synchronized long getFilePointer()
	{
		// The logical position is the window start plus consumed bytes, not the reader's own
		// pointer, which runs ahead.
		return this.bufferFilePos + this.bufferPos;
	}

	public synchronized void seek(long pos)
	{
		// A target inside the window, including its very end, only moves bufferPos, e.g. a window
		// at 1000 holding 500 bytes accepts 1000..1500.
		if (pos >= this.bufferFilePos && pos <= this.bufferFilePos + this.bufferLen)
		{
			this.bufferPos = (int)(pos - this.bufferFilePos);
			return;
		}
		this.reader.seek(pos);
		this.bufferFilePos = pos;
		this.bufferPos = 0;
		this.bufferLen = 0;
		// Clearing atEnd lets reading resume after seeking away from end of data.
		this.atEnd = false;
	}

	private void fill()
	{
		// Skips once end was reached or while enough is buffered, e.g. trigger 8192 with 9000
		// unread bytes reads nothing.
		if (this.atEnd || (this.bufferLen - this.bufferPos) >= this.readAheadTrigger)
			return;
		if (this.bufferPos > 0)
		{
			// Moves unread bytes to the front and advances bufferFilePos by the consumed count, so
			// buffer offsets still map to the same file offsets.
			System.arraycopy(this.buffer, this.bufferPos, this.buffer, 0, this.bufferLen - this.bufferPos);
			this.bufferFilePos += this.bufferPos;
			this.bufferLen -= this.bufferPos;
			this.bufferPos = 0;
		}
		int toRead = Math.min(this.readAheadSize, this.buffer.length - this.bufferLen);
		if (toRead <= 0)
			return;
		// Points the reader at the byte just past the window, so the new data is contiguous
		// wherever the reader was left.
		this.reader.seek(this.bufferFilePos + this.bufferLen);
		int len = this.reader.read(this.buffer, this.bufferLen, toRead);
		// A zero or negative count marks end of data; fill then does nothing until a seek outside
		// the window or open.
		if (len <= 0)
			this.atEnd = true;
		else
			this.bufferLen += len;
	}

	public synchronized int read() throws IOException
	{
		fill();
		if (this.bufferPos >= this.bufferLen)
			return -1;
		// Masking to 0..255 keeps byte values distinct from the -1 end marker.
		return this.buffer[this.bufferPos++] & 0xff;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		if (len <= 0)
			return 0;
		int total = 0;
		// Loops so a request larger than the window is served across several fills.
		while (total < len)
		{
			fill();
			int avail = this.bufferLen - this.bufferPos;
			if (avail <= 0)
				break;
			int count = Math.min(avail, len - total);
			System.arraycopy(this.buffer, this.bufferPos, b, off + total, count);
			this.bufferPos += count;
			total += count;
		}
		// Returns -1 only when nothing was copied; a partial read returns its count.
		return total == 0 ? -1 : total;
	}

	public synchronized int available() throws IOException
	{
		// Counts only bytes already buffered, not what the reader still holds.
		return this.bufferLen - this.bufferPos;
	}
}
