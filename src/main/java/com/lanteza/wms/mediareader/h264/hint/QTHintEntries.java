/*
 * Parses the body of a hint sample into a reusable array of QTHintEntry packets, each with its
 * QTHintDataEntry list. parseEntry reads big-endian fields in order with one position moving
 * through the buffer: the packet count, then per packet its header fields, an optional TLV table
 * scanned only for a timecode offset, and its data entries. Arrays start with eight preallocated
 * objects and grow only when a count exceeds them, so objects are overwritten between calls and
 * entryCount marks how many are current.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Masks tested against the low byte of each packet's two-byte flags.
	 */
	public static final int FLAG_ISRFRAME = 0x0001;
	public static final int FLAG_ISBFRAME = 0x0002;
	public static final int FLAG_HASTLV = 0x0004;

	public QTHintEntry[] hintEntries = null;
	public int entryCount = 0;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for (int i = 0; i < hintEntries.length; i++)
			hintEntries[i] = new QTHintEntry();
	}

	/**
	 * Grows to exactly entryCount, keeping existing objects and creating the rest; it never
	 * shrinks.
	 */
	private final void ensureEntryCapacity()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] newEntries = new QTHintEntry[entryCount];
			for (int i = 0; i < newEntries.length; i++)
			{
				if (i < hintEntries.length)
					newEntries[i] = hintEntries[i];
				else
					newEntries[i] = new QTHintEntry();
			}
			hintEntries = newEntries;
		}
	}

	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		ensureEntryCapacity();
	}

	public void parseEntry(byte data[], int pos, int size)
	{
		QTHintEntry qthe = null;
		byte[] staticField = new byte[4];
		int tlvSize = 0;

		int hintCount = BufferUtils.byteArrayToInt(data, pos, 2);
		// The count is two bytes but four are skipped, so the two bytes after it are passed over.
		pos += 4;

		setEntryCount(hintCount);
		for (int i = 0; i < hintCount; i++)
		{
			qthe = hintEntries[i];

			qthe.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;

			// set the RTP version bits (version 2)
			System.arraycopy(data, pos, qthe.headerInfo, 0, 2);
			pos += 2;
			qthe.headerInfo[0] |= 0x80;

			qthe.seqNum = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;

			System.arraycopy(data, pos, qthe.flags, 0, 2);
			pos += 2;

			int dataEntryCount = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			qthe.setDataCount(dataEntryCount);

			// flags[1] is the low-order byte of the big-endian flags and holds all three bits.
			qthe.hasTLV = (qthe.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			qthe.isBFrame = (qthe.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			qthe.isRFrame = (qthe.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;

			qthe.timecodeOffset = 0;

			// parse the TLV table
			if (qthe.hasTLV)
			{
				tlvSize = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;

				// tlvSize includes its own four bytes, so the running total starts at 4.
				int sumSize = 4;

				do
				{
					int atomSize = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
					sumSize += 4;

					System.arraycopy(data, pos, staticField, 0, 4);
					pos += 4;
					sumSize += 4;

					// An atom shorter than its 8-byte header, or whose body would pass the table's
					// end, stops the scan after skipping what remains of the table; the long casts
					// keep the subtraction from overflowing. Example: tlvSize 20 and one atom of
					// size 16 gives sumSize 12 here and 8 ≤ 8, so it is accepted and its body
					// brings sumSize to 20, ending the loop.
					if (atomSize < 8 || (long) atomSize - 8 > (long) tlvSize - sumSize)
					{
						if (tlvSize > sumSize)
							pos += tlvSize - sumSize;
						break;
					}

					if (new String(staticField).equals(Base64.insert("", 572 / 84)))
					{
						// Reads the first four body bytes without moving pos; the skip below
						// passes the whole body.
						qthe.timecodeOffset = BufferUtils.byteArrayToInt(data, pos, 4);
					}

					sumSize += atomSize - 8;
					pos += atomSize - 8;

				}
				while (sumSize < tlvSize);
			}

			for (int j = 0; j < dataEntryCount; j++)
			{
				// The immediate, sample and sample-description layouts each take 16 bytes
				// including the mode byte; any other mode consumes only the mode byte.
				QTHintDataEntry qtde = qthe.dataEntries[j];
				qtde.dataSource = data[pos];
				pos += 1;

				switch (qtde.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
					{
						break;
					}

					case QTHintEntry.DATAMODE_IMMEDIATE:
					{
						qtde.dataSize = BufferUtils.byteArrayToShort(data, pos, 1);
						pos += 1;

						System.arraycopy(data, pos, qtde.data, 0, 14);
						pos += 14;
						break;
					}

					case QTHintEntry.DATAMODE_SAMPLE:
					{
						qtde.trackRefIndex = (byte) data[pos];
						pos += 1;

						qtde.length = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;

						qtde.sampleNumber = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;
						
						if(qtde.sampleNumber > 0)
							qtde.sampleNumber--;	// change sampleNumber from 1-based to 0-based
						
						qtde.offset = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;

						qtde.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;

						qtde.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;
						break;
					}

					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					{
						qtde.trackRefIndex = (byte) data[pos];
						pos += 1;

						qtde.length = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;

						qtde.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;

						qtde.offset = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;

						qtde.reserved = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;

						break;
					}
				}
			}
		}

	}

	/**
	 * Lists only the first entryCount entries, each after its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.copyValueOf(73 - 37, "") + entryCount + "\n");

		for (int i = 0; i < entryCount; i++)
		{
			sb.append(FileChunk.copyValueOf(1102 / 232, "") + i + "\n");
			sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}
}
