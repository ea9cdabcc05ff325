/*
 * Extends the 16-bit sequence number read from bytes 2-3 of each packet into a value that keeps
 * rising across wraparound. Each packet is classed as in order, restarted or late.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPSequence
{
	private static final int MAX_DROPOUT = 3000;
	private static final int MAX_MISORDER = 100;

	private long cycles = 0;
	private int maxSeq = -1;
	private long value = -1;
	private long packetCount = 0;
	private long lostCount = 0;

	public RTPSequence()
	{
	}

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (length < 4)
			return;
		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		this.packetCount++;
		if (this.maxSeq < 0)
		{
			this.maxSeq = seq;
			this.value = seq;
			return;
		}

		// Forward distance modulo 65536, e.g. maxSeq 65535 and seq 2 give delta 3, which counts
		// one wrap and two lost packets.
		int delta = (seq - this.maxSeq) & 0xffff;
		if (delta < MAX_DROPOUT)
		{
			if (seq < this.maxSeq)
				this.cycles += 0x10000;
			if (delta > 1)
				this.lostCount += delta - 1;
			this.maxSeq = seq;
			this.value = this.cycles + seq;
		}
		else if (delta <= 0x10000 - MAX_MISORDER)
		{
			// large jump: the source restarted its sequence
			this.maxSeq = seq;
			this.value = this.cycles + seq;
		}
		else
		{
			// late (re-ordered) packet: extend it with the cycle it belongs to
			long c = this.cycles;
			// A late packet numbered above maxSeq must have been sent before the last wrap, so it
			// takes the previous cycle.
			if (seq > this.maxSeq && c >= 0x10000)
				c -= 0x10000;
			this.value = c + seq;
		}
	}

	public long longValue()
	{
		return this.value;
	}

}
