// Small stand-in for a class that the patched MINA library added (not in mina-core 1.0.10),
// written from its callers in this project: the list of buffers of one response (header buffer
// first, then the body blocks) and their total length, as RtmpResponseEncoder builds it.
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * The buffers of one message, to be written in order, and their total length in bytes.
 */
public class FastMinaMessage
{
	private final List<ByteBuffer> buffers;
	private final int totalLength;

	public FastMinaMessage(List<ByteBuffer> buffers, int totalLength)
	{
		this.buffers = buffers;
		this.totalLength = totalLength;
	}

	public List<ByteBuffer> getBuffers()
	{
		return this.buffers;
	}

	public int getTotalLength()
	{
		return this.totalLength;
	}
}
