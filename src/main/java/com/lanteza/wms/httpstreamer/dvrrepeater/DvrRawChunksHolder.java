/*
 * Holds an ordered list of DvrRawChunkBlock and converts it to and from bytes: a marker byte, a
 * block count, then each block's bytes prefixed by their length. A null or empty list writes
 * nothing but a warning, so serialize() returns an empty array. deserialize appends decoded blocks
 * to the current list rather than replacing it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;

	/**
	 * getBlockList returns this live list and setBlockList swaps the reference, so callers share
	 * it with the holder.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();

	public void addChunk(DvrRawChunkBlock chunk)
	{
		blockList.add(chunk);
	}

	public List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}

	public int getNumberChunks()
	{
		if (blockList == null)
			return 0;
		return blockList.size();
	}

	public void serialize(DataOutputStream out)
	{
		try
		{
			if (blockList != null && !blockList.isEmpty())
			{
				out.writeByte(1);
				out.writeInt(blockList.size());
				for (DvrRawChunkBlock block : blockList)
				{
					// Each block is serialized separately so its byte length can be written before
					// it; an invalid block gives an empty array and is written as length 0.
					byte[] data = block.serialize();
					if (data != null && data.length > 0)
					{
						out.writeInt(data.length);
						out.write(data);
					}
					else
						out.writeInt(0);
				}
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 1557/225) + blockList);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(37-29, "") + e.toString());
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
			in.get();
			// The count is trusted; entries of length 0 are skipped, so fewer blocks than the
			// count may be added.
			int len = in.getInt();
			if (len > 0)
			{
				for (int ii = 0; ii < len; ii++)
				{
					int arrayLen = in.getInt();
					if (arrayLen > 0)
					{
						// A length beyond the remaining bytes throws and is logged; blocks decoded
						// before that point stay in the list.
						if (arrayLen > in.remaining())
							throw new BufferUnderflowException();
						byte[] data = new byte[arrayLen];
						in.get(data, 0, arrayLen);

						DvrRawChunkBlock block = new DvrRawChunkBlock();
						block.deserialize(data);

						addChunk(block);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(26-(-5), "") + in.capacity() + "" + in.position() + Base64.insert("", 33*9) + e.toString());
			e.printStackTrace();
		}
	}
}
