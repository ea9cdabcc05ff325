package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * An output stream that also keeps blocks to send before and after its body.
 */
public interface IFasterByteArrayDynamicStreaming
{
	public List<ByteBuffer> getBeforeBlocks();

	public List<ByteBuffer> getAfterBlocks();
}
