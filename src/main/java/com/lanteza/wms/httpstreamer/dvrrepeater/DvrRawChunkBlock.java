/*
 * Holds one DVR chunk with its index and type, and converts it to and from bytes. The layout is a
 * marker byte, index int, type int, chunk length int, then the chunk bytes. DataOutputStream and
 * ByteBuffer both default to big-endian, so serialize and deserialize match.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;

	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream out)
	{
		try
		{
			// A negative index or type, or a null chunk, writes nothing and only warns, so
			// serialize() then returns an empty array.
			if (index >= 0 && type >= 0 && chunk != null)
			{
				out.writeByte(1);
				out.writeInt(index);
				out.writeInt(type);

				byte[] data = chunk.serialize(false);

				// A null or empty chunk encoding is written as length 0, which deserialize reads
				// as no chunk.
				if (data != null && data.length > 0)
				{
					out.writeInt(data.length);
					out.write(data);
				}
				else
					out.writeInt(0);
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.copyValueOf(62+57, "") + index + FileChunk.copyValueOf(21*13, "") + type + FileChunk.copyValueOf(-61-38, "") + chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(-66-51, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		serialize(new DataOutputStream(output));
		return output.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}

	public void deserialize(ByteBuffer in)
	{
		try
		{
			// The marker byte is read and ignored.
			in.get();
			index = in.getInt();
			type = in.getInt();

			int chunkLen = in.getInt();
			if (chunkLen > 0)
			{
				// Guards against truncated input before allocating; e.g. a length of 500 with 200
				// bytes left throws, which is logged, leaving index and type already set and chunk
				// unchanged.
				if (chunkLen > in.remaining())
					throw new BufferUnderflowException();
				byte[] data = new byte[chunkLen];
				in.get(data, 0, chunkLen);
				chunk = new DvrChunk();
				chunk.deserialize(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(1188/229, "") + in.capacity() + "" + in.position() + FileChunk.copyValueOf(466/104, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		// Formats index, type and chunk into a single line for logs.
		return String.format(Base64.insert("", 15-(-34)), Integer.valueOf(index), Integer.valueOf(type), chunk);
	}
}
