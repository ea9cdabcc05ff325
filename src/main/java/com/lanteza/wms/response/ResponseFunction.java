package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.mina.common.ByteBuffer;

/**
 * AMF argument list sent as one RTMP chunk-stream message. Bytes from addBytes win over rawBody,
 * and rawBody wins over the list items.
 */
public class ResponseFunction extends AMFDataList
{
	public static final int DEFAULT_CHUNK_STREAM = 3;

	public boolean doBreak = false;

	private IClient client = null;
	private AMFObj chunkState = null;
	private int src = 0;
	private int msgType = 20;
	private long timecode = 0;
	private int retAMFNumber = DEFAULT_CHUNK_STREAM;
	private boolean forceAMF0 = false;
	private byte[] rawBody = null;
	private ByteArrayOutputStream bytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj chunkState)
	{
		this.client = client;
		this.chunkState = chunkState;
	}

	public ResponseFunction(IMediaStream stream, AMFObj chunkState)
	{
		this(stream.getClient(), chunkState);
	}

	public void createDefaultMessage(String name, double transactionId)
	{
		// Clears earlier items so a reused instance starts from an empty argument list.
		while (size() > 0)
			remove(0);
		add(new AMFDataItem(name));
		add(new AMFDataItem(transactionId));
		// The third slot holds an empty item, so addBody appends after it.
		add(new AMFDataItem());
		this.msgType = 20;
	}

	public void createPlayStatusMessage(String name)
	{
		while (size() > 0)
			remove(0);
		add(new AMFDataItem(name));
		this.msgType = 18;
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	public void createSOMessage(byte[] packet, int encoding)
	{
		this.rawBody = packet;
		// A nonzero encoding selects type 16; zero selects type 19.
		this.msgType = encoding > 0 ? 16 : 19;
	}

	public void createBroadcastMessage(ByteBuffer data)
	{
		// Reads through a duplicate so the caller's buffer position is not moved. Only the
		// remaining bytes are copied.
		ByteBuffer dup = data.duplicate();
		byte[] body = new byte[dup.remaining()];
		dup.get(body);
		this.rawBody = body;
		this.msgType = 18;
	}

	public void addBody(AMFData data)
	{
		add(data == null ? new AMFDataItem() : data);
	}

	public void setBody(int index, AMFData data)
	{
		// Pads with empty items so the index exists. For example, setBody(3, x) on an empty list
		// adds four items and then replaces the fourth.
		while (size() <= index)
			add(new AMFDataItem());
		set(index, data == null ? new AMFDataItem() : data);
	}

	public void addBytes(byte[] buf)
	{
		if (this.bytes == null)
			this.bytes = new ByteArrayOutputStream();
		this.bytes.write(buf, 0, buf.length);
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	@Override
	public int getType()
	{
		return this.msgType;
	}

	public void setType(int type)
	{
		this.msgType = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	private int getObjectEncoding()
	{
		// Forced AMF0 takes precedence. Implementations other than Client always get 0.
		if (this.forceAMF0)
			return 0;
		if (this.client instanceof Client)
			return this.client.getObjectEncoding();
		return 0;
	}

	public byte[] getBody()
	{
		if (this.rawBody != null)
			return this.rawBody;
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(getObjectEncoding());
		byte[] preamble = null;
		// Types 17 and 15 get a single zero byte ahead of the serialized items.
		if (this.msgType == 17 || this.msgType == 15)
			preamble = new byte[]{0};
		return serialize(ctx, preamble);
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, true, chunkSize);
	}

	public int write(OutputStream out, boolean updateChunkState, int chunkSize)
	{
		try
		{
			// Prebuilt bytes are written as they are, with no chunk header, and the chunk state is
			// left untouched.
			if (this.bytes != null)
			{
				byte[] buf = this.bytes.toByteArray();
				out.write(buf);
				return buf.length;
			}

			byte[] body = getBody();
			// The chunk state's id takes precedence over retAMFNumber.
			int chunkStreamId = this.chunkState != null ? this.chunkState.getId() : this.retAMFNumber;
			int written = writeMessage(out, chunkStreamId, this.timecode, this.msgType, this.src, body, chunkSize);

			// Stores this message's timecode, source, size and type in the shared chunk state, and
			// resets its timecode field to 0.
			if (updateChunkState && this.chunkState != null)
			{
				this.chunkState.setNew(false);
				this.chunkState.setAbsTimecodeLong(this.timecode);
				this.chunkState.setSrc(this.src);
				this.chunkState.setSize(body.length);
				this.chunkState.setType(this.msgType);
				this.chunkState.setTimecode(0);
				this.chunkState.setLastSentAbsTimecode(true);
			}
			return written;
		}
		catch (Exception e)
		{
			// Errors are logged and reported as 0 bytes written, although part of the message may
			// already be in the stream.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: "+e.toString());
		}
		return 0;
	}

	/**
	 * Ids below 64 fit in one byte. Ids 64 to 319 add a second byte holding id-64. Larger ids add
	 * two bytes, low byte first. For example, 300 gives 0x00 then 236, and 320 gives 0x01, 0x00,
	 * 0x01.
	 */
	private static int writeBasicHeader(OutputStream out, int fmt, int chunkStreamId) throws IOException
	{
		if (chunkStreamId < 64)
		{
			out.write((fmt << 6) | chunkStreamId);
			return 1;
		}
		int id = chunkStreamId - 64;
		if (id < 256)
		{
			out.write(fmt << 6);
			out.write(id);
			return 2;
		}
		out.write((fmt << 6) | 1);
		out.write(id & 0xFF);
		out.write((id >> 8) & 0xFF);
		return 3;
	}

	public static int writeMessage(OutputStream out, int chunkStreamId, long timecode, int type, int src, byte[] body, int chunkSize) throws IOException
	{
		// A zero or negative chunk size falls back to 128.
		if (chunkSize <= 0)
			chunkSize = 128;
		int written = 0;
		// Timecodes at or above 0xFFFFFF are sent as 0xFFFFFF, and the full value follows in a
		// 4-byte extended field.
		boolean extended = timecode >= 0xFFFFFF;
		long ts = extended ? 0xFFFFFF : timecode;

		written += writeBasicHeader(out, 0, chunkStreamId);
		out.write((int)((ts >> 16) & 0xFF));
		out.write((int)((ts >> 8) & 0xFF));
		out.write((int)(ts & 0xFF));
		// Body length is written as 24 bits, big-endian.
		out.write((body.length >> 16) & 0xFF);
		out.write((body.length >> 8) & 0xFF);
		out.write(body.length & 0xFF);
		out.write(type & 0xFF);
		// The source id is written low byte first, unlike the other fields.
		out.write(src & 0xFF);
		out.write((src >> 8) & 0xFF);
		out.write((src >> 16) & 0xFF);
		out.write((src >> 24) & 0xFF);
		// The 11 counts 3 timestamp bytes, 3 length bytes, 1 type byte and 4 source bytes.
		written += 11;
		if (extended)
			written += writeExtendedTimecode(out, timecode);

		int pos = 0;
		// Splits the body by chunkSize. For example, 300 bytes at 128 go out as 128, 128 and 44,
		// with two continuation headers in between. An empty body still gets its full header.
		while (true)
		{
			int len = Math.min(chunkSize, body.length - pos);
			out.write(body, pos, len);
			written += len;
			pos += len;
			if (pos >= body.length)
				break;
			// Continuation headers use format 3 and carry only the chunk stream id. They repeat
			// the extended timecode whenever it is used.
			written += writeBasicHeader(out, 3, chunkStreamId);
			if (extended)
				written += writeExtendedTimecode(out, timecode);
		}
		return written;
	}

	private static int writeExtendedTimecode(OutputStream out, long timecode) throws IOException
	{
		out.write((int)((timecode >> 24) & 0xFF));
		out.write((int)((timecode >> 16) & 0xFF));
		out.write((int)((timecode >> 8) & 0xFF));
		out.write((int)(timecode & 0xFF));
		return 4;
	}
}
