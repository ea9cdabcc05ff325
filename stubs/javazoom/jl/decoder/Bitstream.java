// Small stand-in for jlayer's Bitstream as the patched jlayer library had it (the build takes no jlayer artifact),
// written from its callers in this project: reads MPEG audio frames from the project's
// IRandomAccessReader or ScheduledRandomAccessReaderWrapper, skipping an ID3v2 tag, on top of MP3BufferedDecoder.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;

import java.io.IOException;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class Bitstream
{
	private static final int MAX_RESYNC_BYTES = 64 * 1024;

	public int framesize = -1;
	public byte[] frame_bytes = new byte[1732];

	private Source source = null;
	private long headerPos = -1;
	private boolean firstFrame = true;
	private MP3HeaderData syncData = new MP3HeaderData();
	private byte[] headerBytes = new byte[4];

	public Bitstream(ScheduledRandomAccessReaderWrapper reader)
	{
		this.source = new WrapperSource(reader);
	}

	public Bitstream(IRandomAccessReader reader)
	{
		this.source = new ReaderSource(reader);
	}

	/**
	 * Failed reads give null here, unlike jlayer, whose readFrame declares BitstreamException and
	 * throws it for stream errors other than end of stream.
	 */
	public Header readFrame()
	{
		try
		{
			return readNextFrame();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private Header readNextFrame() throws IOException
	{
		if (this.firstFrame)
			skipID3v2Tag();

		long pos = this.source.getFilePointer();
		if (readFully(this.headerBytes, 0, 4) < 4)
			return null;

		int resync = 0;
		int headerInt;
		while ((headerInt = MP3BufferedDecoder.syncHeader(this.firstFrame ? MP3BufferedDecoder.INITIAL_SYNC : MP3BufferedDecoder.STRICT_SYNC, this.headerBytes, this.syncData)) == 0)
		{
			if (++resync > MAX_RESYNC_BYTES)
				return null;
			System.arraycopy(this.headerBytes, 1, this.headerBytes, 0, 3);
			if (readFully(this.headerBytes, 3, 1) < 1)
				return null;
			pos++;
		}

		Header header = new Header(headerInt);
		int size = header.framesize();
		if (size <= 0)
		{
			this.framesize = size;
			return header;
		}
		if (this.frame_bytes.length < size)
			this.frame_bytes = new byte[size];
		if (readFully(this.frame_bytes, 0, size) < size)
			return null;
		this.framesize = size;

		if (this.firstFrame)
		{
			MP3BufferedDecoder.decodeHeader(headerInt, MP3BufferedDecoder.INITIAL_SYNC, this.syncData);
			header.parseVBRTag(this.frame_bytes, size);
			this.headerPos = pos;
			this.firstFrame = false;
		}
		return header;
	}

	/**
	 * This stub's body is empty, so framesize keeps the last frame's size until the next read,
	 * rewind or close; jlayer's closeFrame resets framesize to -1 along with its read position.
	 */
	public void closeFrame()
	{
	}

	public void rewind()
	{
		if (this.headerPos >= 0)
			this.source.seek(this.headerPos);
		else
		{
			this.source.seek(0);
			this.firstFrame = true;
		}
		this.framesize = -1;
	}

	public long header_pos()
	{
		return this.headerPos < 0 ? 0 : this.headerPos;
	}

	public long tail_size()
	{
		long length = this.source.length();
		if (length < 128)
			return 0;
		long pos = this.source.getFilePointer();
		byte[] tag = new byte[3];
		try
		{
			this.source.seek(length - 128);
			if (readFully(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				return 128;
		}
		catch (IOException e)
		{
		}
		finally
		{
			this.source.seek(pos);
		}
		return 0;
	}

	/**
	 * This stub only resets framesize and leaves the reader open, unlike jlayer, whose close
	 * closes its underlying input stream.
	 */
	public void close()
	{
		this.framesize = -1;
	}

	private void skipID3v2Tag() throws IOException
	{
		long pos = this.source.getFilePointer();
		byte[] tag = new byte[10];
		if (readFully(tag, 0, 10) == 10 && tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3')
		{
			int size = ((tag[6] & 0x7f) << 21) | ((tag[7] & 0x7f) << 14) | ((tag[8] & 0x7f) << 7) | (tag[9] & 0x7f);
			if ((tag[5] & 0x10) != 0)
				size += 10;
			this.source.seek(pos + 10 + size);
		}
		else
			this.source.seek(pos);
	}

	private int readFully(byte[] buffer, int offset, int length) throws IOException
	{
		int total = 0;
		while (total < length)
		{
			int read = this.source.read(buffer, offset + total, length - total);
			if (read <= 0)
				break;
			total += read;
		}
		return total;
	}

	interface Source
	{
		int read(byte[] buffer, int offset, int length) throws IOException;
		void seek(long pos);
		long getFilePointer();
		long length();
	}

	static class WrapperSource implements Source
	{
		private ScheduledRandomAccessReaderWrapper reader = null;

		WrapperSource(ScheduledRandomAccessReaderWrapper reader)
		{
			this.reader = reader;
		}

		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			return this.reader.read(buffer, offset, length);
		}

		public void seek(long pos)
		{
			this.reader.seek(pos);
		}

		public long getFilePointer()
		{
			return this.reader.getFilePointer();
		}

		public long length()
		{
			return -1;
		}
	}

	static class ReaderSource implements Source
	{
		private IRandomAccessReader reader = null;

		ReaderSource(IRandomAccessReader reader)
		{
			this.reader = reader;
		}

		public int read(byte[] buffer, int offset, int length)
		{
			return this.reader.read(buffer, offset, length);
		}

		public void seek(long pos)
		{
			this.reader.seek(pos);
		}

		public long getFilePointer()
		{
			return this.reader.getFilePointer();
		}

		public long length()
		{
			return this.reader.length();
		}
	}
}
