/*
 * Holds one data entry of a hint packet and turns it into payload bytes, with dataSource choosing
 * which fields matter: inline bytes for immediate mode, a byte range elsewhere for the two
 * reference modes. QTHintEntries.parseEntry fills the public fields. QTHintEntry sums
 * getPacketSize to size a packet, then calls fillPacket per entry with the running write position.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{

	public byte dataSource = QTHintEntry.DATAMODE_NOOP;
	public int dataSize = 0;
	/**
	 * Parsing always copies 14 bytes here; dataSize says how many of them go into the packet.
	 */
	public byte[] data = new byte[14];
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	public QTHintDataEntry()
	{

	}

	/**
	 * Bytes this entry adds to a packet: dataSize for immediate mode, length for both reference
	 * modes, zero otherwise; e.g. an immediate entry with dataSize 6 adds 6.
	 */
	public int getPacketSize()
	{
		int length = 0;

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
			{
				length = 0;
				break;
			}

			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				length = dataSize;
				break;
			}

			case QTHintEntry.DATAMODE_SAMPLE:
			{
				length = this.length;
				break;
			}

			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				length = this.length;
				break;
			}
		}

		return length;
	}

	/**
	 * Unlike getPacketSize, counts only bytes taken from outside the hint, so immediate entries
	 * give zero.
	 */
	public int getDataSize()
	{
		int length = 0;

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				length = this.length;
				break;
			}

			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				length = this.length;
				break;
			}
		}

		return length;
	}

	public int getPacketOffset()
	{
		int offset = 0;

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				offset = this.offset;
				break;
			}

			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				offset = this.offset;
				break;
			}
		}

		return offset;
	}

	/**
	 * Returns the count written at packetIndex, which the caller adds to its position; packetData
	 * needs room for getPacketSize bytes from there.
	 */
	public int fillPacket(byte[] packetData, byte[] sampleData, int packetIndex, RandomAccessFile raf, QTMediaCursor cursor)
			throws Exception
	{
		int size = 0;

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
			{
				break;
			}

			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				System.arraycopy(data, 0, packetData, packetIndex, dataSize);
				size += dataSize;
				break;
			}

			case QTHintEntry.DATAMODE_SAMPLE:
			{
				try
				{
					// A negative track reference copies from the caller's sampleData; otherwise
					// the cursor finds sample sampleNumber and length bytes are read from its file
					// location plus offset.
					if (trackRefIndex < 0)
					{
						System.arraycopy(sampleData, offset, packetData, packetIndex, length);
					}
					else
					{
						boolean moved = cursor.moveToSample(sampleNumber);
						raf.seek(cursor.getFileLoc() + offset);
						int sampleSize = (int) cursor.getSize();

						if (!moved)
							throw new Exception(Base64.insert("", 11 * 11));

						if (length > sampleSize)
							throw new Exception(Base64.insert("", -26 - -61) + length + "" + sampleSize);

						raf.read(packetData, packetIndex, length);
					}
				}
				catch (Exception e)
				{
					// Failures are printed, not rethrown, and length is still counted below, so
					// the next entry lands where it would on success.
					System.out.println(FileChunk.copyValueOf(403 / 81, "") + e.toString());
				}

				size += length;
				break;
			}

			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				// The exception reaches QTHintEntry.fillPacket, which prints it and adds no bytes
				// for this entry.
				throw new Exception(Base64.insert("", -49 - 9));
			}
		}

		return size;
	}

	/**
	 * Writes the mode, then only the fields that mode uses, one per line.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.copyValueOf(51 - -18, "") + dataSource + "\n");

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
			{
				break;
			}

			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				sb.append(Base64.insert("", -30 - -63) + dataSize + "\n");
				sb.append(FileChunk.copyValueOf(12 - 18, "") + DebugUtils.formatBytesShort(data) + "\n");
				break;
			}

			case QTHintEntry.DATAMODE_SAMPLE:
			{
				sb.append(FileChunk.copyValueOf(452 / 108, "") + trackRefIndex + "\n");
				sb.append(FileChunk.copyValueOf(16 + 27, "") + length + "\n");
				sb.append(FileChunk.copyValueOf(48 - 46, "") + sampleNumber + "\n");
				sb.append(Base64.insert("", 13 * 21) + offset + "\n");
				sb.append(FileChunk.copyValueOf(-6 - 29, "") + bytesPerCompressionBlock + "\n");
				sb.append(Base64.insert("", 57 + 105) + samplesPerCompressionBlock + "\n");
				break;
			}

			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				sb.append(Base64.insert("", 52 + 56) + trackRefIndex + "\n");
				sb.append(Base64.insert("", -60 - 21) + length + "\n");
				sb.append(FileChunk.copyValueOf(25 + 62, "") + sampleDescriptionIndex + "\n");
				sb.append(FileChunk.copyValueOf(55 * 5, "") + offset + "\n");
				sb.append(Base64.insert("", 59 * 23) + reserved + "\n");
				break;
			}
		}
		return sb.toString();
	}
}
