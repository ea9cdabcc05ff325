/*
 * Represents one hint packet and writes it as an RTP packet: a 12-byte header from headerInfo,
 * seqNum and the caller's timecode and source value, then each data entry's bytes in order. A
 * caller sizes the buffer with getPacketSize, then calls fillPacket, which hands each
 * QTHintDataEntry the running write position. dataEntries may hold more objects than dataCount;
 * each method uses only the first dataCount.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Values of QTHintDataEntry.dataSource, taken from the first byte of each parsed data entry.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;

	/**
	 * Stored as parsed; fillPacket does not use it.
	 */
	public int relativeTransmissionTime = 0;

	public int timecodeOffset = 0;

	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];

	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < dataEntries.length; i++)
			dataEntries[i] = new QTHintDataEntry();
	}

	/**
	 * Grows to exactly dataCount, keeping existing entry objects; never shrinks.
	 */
	private final void ensureDataCapacity()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newEntries = new QTHintDataEntry[dataCount];
			for (int i = 0; i < newEntries.length; i++)
			{
				if (i < dataEntries.length)
					newEntries[i] = dataEntries[i];
				else
					newEntries[i] = new QTHintDataEntry();
			}
			dataEntries = newEntries;
		}
	}

	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		ensureDataCapacity();
	}

	/**
	 * Example: an immediate entry of 6 bytes and a sample entry of 1000 bytes give 12 + 6 + 1000 =
	 * 1018.
	 */
	public int getPacketSize()
	{
		int size = 12;	// RTP header size

		for (int i = 0; i < dataCount; i++)
		{
			QTHintDataEntry qtde = dataEntries[i];
			size += qtde.getPacketSize();
		}
		
		return size;
	}

	/**
	 * Returns the first positive entry offset, or zero when none is positive.
	 */
	public int getPacketOffset()
	{
		int offset = 0;
		
		for (int i = 0; i < dataCount; i++)
		{
			QTHintDataEntry qtde = dataEntries[i];
			int qtdeOffset = qtde.getPacketOffset();
			if(qtdeOffset > 0)
			{
				offset = qtdeOffset;
				break;
			}
		}
		
		return offset;
	}

	/**
	 * Only the low 32 bits of timecode and srcFlags are written, most significant byte first; the
	 * header bytes before the loop total 12, matching the base in getPacketSize.
	 */
	public void fillPacket(byte[] packetData, byte[] sampleData, int packetIndex, long timecode, int srcFlags, RandomAccessFile raf, QTMediaCursor cursor)
	{
		// headerInfo 2
		System.arraycopy(headerInfo, 0, packetData, packetIndex, headerInfo.length);
		packetIndex+=headerInfo.length;
		
		// seqNum 2
		packetData[packetIndex + 0] = (byte) ((seqNum >> 8) & 0xff);
		packetData[packetIndex + 1] = (byte) ((seqNum) & 0xff);	
		packetIndex+=2;

		// timecode 4
		packetData[packetIndex + 0] = (byte) ((timecode >> 24) & 0xff);
		packetData[packetIndex + 1] = (byte) ((timecode >> 16) & 0xff);
		packetData[packetIndex + 2] = (byte) ((timecode >> 8) & 0xff);
		packetData[packetIndex + 3] = (byte) ((timecode) & 0xff);
		packetIndex+=4;

		// Fill in Source ID (ssrc)
		packetData[packetIndex + 0] = (byte) ((srcFlags >> 24) & 0xff);
		packetData[packetIndex + 1] = (byte) ((srcFlags >> 16) & 0xff);
		packetData[packetIndex + 2] = (byte) ((srcFlags >> 8) & 0xff);
		packetData[packetIndex + 3] = (byte) ((srcFlags) & 0xff);
		packetIndex+=4;
		
		for (int i = 0; i < dataCount; i++)
		{
			QTHintDataEntry qtde = dataEntries[i];

			try
			{
				int s = qtde.fillPacket(packetData, sampleData, packetIndex, raf, cursor);
				packetIndex+=s;				
			}
			catch (Exception e)
			{
				// An entry that throws adds no bytes, so later entries are written where its bytes
				// would have gone.
				System.out.println(FileChunk.copyValueOf(65 - 63, "") + e.toString());
			}
			
		}

	}

	/**
	 * Dumps the header fields and decoded flags, then each of the first dataCount entries after
	 * its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.insert("", 17 * 31) + relativeTransmissionTime + "\n");

		sb.append(FileChunk.copyValueOf(574 / 106, "") + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(Base64.insert("", 13 * 15) + seqNum + "\n");

		sb.append(FileChunk.copyValueOf(21 + 45, "") + DebugUtils.formatBytesShort(flags) + "\n");

		sb.append(Base64.insert("", 826 / 193) + hasTLV + "\n");
		sb.append(FileChunk.copyValueOf(35 - 53, "") + isBFrame + "\n");
		sb.append(Base64.insert("", 1118 / 212) + isRFrame + "\n");
		
		sb.append(Base64.insert("", 1177 / 232) + timecodeOffset + "\n");

		sb.append(FileChunk.copyValueOf(-19 - -40, "") + dataCount + "\n");

		for (int i = 0; i < dataCount; i++)
		{
			sb.append(FileChunk.copyValueOf(427 / 90, "") + i + "\n");
			
			QTHintDataEntry hintDataEntry = dataEntries[i];
			sb.append(hintDataEntry.toString());
		}

		return sb.toString();
	}
}
