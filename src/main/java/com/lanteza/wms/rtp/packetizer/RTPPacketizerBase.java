/*
 * Shared RTP packetizer machinery. Subclasses queue PendingBlocks whose first 12 bytes are left
 * free for the RTP header. writePendingBlocks then stamps each header with the next sequence
 * number, the block's timestamp, the track SSRC and the payload type, sends the block through the
 * track and updates the packet and byte counters. Only the last block of each batch gets the
 * marker bit. init must run before any packet is handled, because it creates the RTCP sender that
 * subclasses call first on every packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	/**
	 * One outgoing RTP packet; data must start with 12 spare bytes for the header, and length
	 * counts those header bytes as well as the payload.
	 */
	protected class PendingBlock
	{
		byte[]	data		= null;
		int		length		= 0;
		long	timecode	= 0;

		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}

	protected List<PendingBlock>				pendingBlocks	= new ArrayList<PendingBlock>();
	protected long								sequence		= 0;
	protected IRTPPacketizerRTCPSender			rtcpSender		= null;
	/**
	 * Totals of sent RTP packets and bytes, headers included, feeding getPacketCount, getByteCount
	 * and getRTCPOctetCount.
	 */
	protected AtomicLong			packetCount		= new AtomicLong();
	protected AtomicLong			byteCount		= new AtomicLong();
	protected boolean							isRTPWrapped	= false;
	
	protected String baseType = "";
	protected int sdpTypeId = 0;

	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28; // 8 UDP + 20 IP overhead

	public RTPPacketizerBase()
	{
		super();
		baseType = com.lanteza.io.FileChunk.copyValueOf(691 / 156, "");
	}

	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}

	/**
	 * Writes the 12-byte RTP header: version 2 with no padding, extension or CSRCs in byte 0, then
	 * the marker bit plus payload type in byte 1, then a 2-byte sequence, 4-byte timestamp and
	 * 4-byte SSRC. payloadType must stay below 128 or it spills into the marker bit.
	 */
	protected void fillHeader(byte[] headerBuffer, boolean marker, long sequence, long ts, long ssrc, int payloadType)
	{
		headerBuffer[0] = (byte) ((0x2 << 6));

		headerBuffer[1] = (byte) ((marker ? 0x80 : 0x00) + payloadType);

		BufferUtils.longToByteArray(sequence, headerBuffer, 2, 2);
		BufferUtils.longToByteArray(ts, headerBuffer, 4, 4);
		BufferUtils.longToByteArray(ssrc, headerBuffer, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.longValue();
	}

	public long getByteCount()
	{
		return byteCount.longValue();
	}

	/**
	 * Payload-only octets, as RTCP sender reports need: for example, 10 packets totalling 5000
	 * bytes give 5000 - 10*12 = 4880.
	 */
	public long getRTCPOctetCount()
	{
		return byteCount.longValue() - (packetCount.longValue() * RTPHEADERSIZE);
	}

	protected int writePendingBlocks(OutputStream os, RTPTrack rtpTrack, int payloadType)
	{
		int writtenBytes = 0;
		int blockCount = pendingBlocks.size();
		long sequence;
		long rtpTS;
		long ssrc = rtpTrack.getSSRC();

		if (blockCount > 0)
		{
			PendingBlock block;

			for (int i = 0; i < blockCount; i++)
			{
				block = pendingBlocks.get(i);
				// Pre-incremented, so the first packet after resetSequence carries 1.
				sequence = ++this.sequence;
				rtpTS = block.timecode;

				// The header is written into the block's own buffer, and the marker is set only on
				// the batch's last block, which for a fragmented frame is its final piece.
				fillHeader(block.data, i == blockCount - 1, sequence, rtpTS, ssrc, payloadType);
				rtpTrack.sendRTPMessage(os, block.data, 0, block.length);
				writtenBytes += block.length;
				packetCount.incrementAndGet();
				byteCount.addAndGet(block.length);
			}

			// Emptied after sending so the next batch starts fresh and no block is sent twice.
			pendingBlocks.clear();

		}
		return writtenBytes;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		sequence = 0;
	}

	/**
	 * Peeks at the number the next packet will carry, wrapped to 16 bits, without advancing; for
	 * example, a sequence of 65535 gives 0.
	 */
	public int getNextSequence()
	{
		int nextSequence = (int) ((sequence + 1) & 0xFFFFL);
		return nextSequence;
	}

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket dataPacket, AMFPacket configPacket)
	{
		// do nothing
	}
	
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
