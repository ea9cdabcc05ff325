/*
 * Accumulates written bytes as a list of blocks. Owned blocks are fixed-size arrays it allocates
 * and fills in order. By-reference writes append the caller's array range as a block without
 * copying, so that range must stay unchanged until the data is taken. size tracks the total.
 * toByteArray joins the blocks, getBuffers wraps each non-empty block separately, and encrypt
 * transforms the blocks in place.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private static class Block
	{
		byte[] buffer;
		int offset;
		int length;
		/**
		 * False for blocks pointing into a caller's array; such blocks are never written into.
		 */
		boolean owned;

		Block(byte[] buffer, int offset, int length, boolean owned)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.length = length;
			this.owned = owned;
		}
	}

	private List<Block> blocks = new ArrayList<Block>();
	/**
	 * Capacity of each newly allocated owned block; a non-positive constructor argument keeps
	 * 1024.
	 */
	private int blockSize = 1024;
	private int size = 0;

	public FasterByteArrayOutputStream(int blockSize)
	{
		if (blockSize > 0)
			this.blockSize = blockSize;
	}

	public void write(int b)
	{
		Block last = lastOwnedBlockWithRoom();
		last.buffer[last.offset + last.length] = (byte)b;
		last.length++;
		this.size++;
	}

	public void write(byte[] buffer, int offset, int length)
	{
		// Fills the last owned block's free room, then starts new blocks, e.g. 2500 bytes into an
		// empty stream with block size 1024 make blocks of 1024, 1024 and 452.
		while (length > 0)
		{
			Block last = lastOwnedBlockWithRoom();
			int room = last.buffer.length - (last.offset + last.length);
			int count = Math.min(room, length);
			System.arraycopy(buffer, offset, last.buffer, last.offset + last.length, count);
			last.length += count;
			offset += count;
			length -= count;
			this.size += count;
		}
	}

	public void write(byte[] buffer, int offset, int length, boolean byReference)
	{
		if (!byReference)
		{
			write(buffer, offset, length);
			return;
		}
		// Empty by-reference writes add no block.
		if (length <= 0)
			return;
		// The next plain write then starts a new owned block, since only a trailing owned block is
		// reused.
		this.blocks.add(new Block(buffer, offset, length, false));
		this.size += length;
	}

	private Block lastOwnedBlockWithRoom()
	{
		if (!this.blocks.isEmpty())
		{
			Block last = this.blocks.get(this.blocks.size() - 1);
			// Only the last block is checked; owned blocks earlier in the list are never refilled.
			if (last.owned && (last.offset + last.length) < last.buffer.length)
				return last;
		}
		Block block = new Block(new byte[this.blockSize], 0, 0, true);
		this.blocks.add(block);
		return block;
	}

	public int size()
	{
		return this.size;
	}

	public void reset()
	{
		// Discards all blocks, owned arrays included, instead of reusing them.
		this.blocks.clear();
		this.size = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[this.size];
		int pos = 0;
		for (Block block : this.blocks)
		{
			// Copies blocks in list order, so the output matches write order.
			System.arraycopy(block.buffer, block.offset, ret, pos, block.length);
			pos += block.length;
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>(this.blocks.size());
		for (Block block : this.blocks)
		{
			// Skips empty blocks; each buffer shares its block's array instead of copying it.
			if (block.length > 0)
				ret.add(ByteBuffer.wrap(block.buffer, block.offset, block.length));
		}
		return ret;
	}

	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		if (encrypt == null)
			return;
		boolean skip = skipFirstByte;
		for (Block block : this.blocks)
		{
			// Copies a referenced range first, so encryption never alters the caller's array.
			if (!block.owned)
			{
				byte[] copy = new byte[block.length];
				System.arraycopy(block.buffer, block.offset, copy, 0, block.length);
				block.buffer = copy;
				block.offset = 0;
				block.owned = true;
			}
			// Exactly one byte is skipped in total: the first byte of the first non-empty block.
			int skipped = (skip && block.length > 0) ? 1 : 0;
			if (skipped > 0)
				skip = false;
			// Each block is encrypted in place, in list order.
			encrypt.encrypt(block.buffer, block.offset + skipped, block.length - skipped);
		}
	}
}
