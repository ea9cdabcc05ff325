/*
 * Gathers the file offset and size of upcoming audio, video and data samples, then fills one byte
 * buffer with their contents so they can be served without further seeks. A producer calls clear,
 * sets the file stream and trigger, and calls addPacket for each sample. run merges the three
 * per-type arrays into file-offset order, lays the packets end to end in the buffer, and reads
 * adjacent file ranges with single calls. Consumers call waitForComplete, which blocks on this
 * object's monitor until run finishes, then fetch packets by type and sample position through
 * getReadAheadPacket.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Collects the file ranges of upcoming audio, video and data packets, then reads them into one
 * shared buffer on another thread; packets are indexed by sample position minus the first sample position seen
 * per type.
 */
public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Initial slot count of each per-type array and the step by which it grows: a sample 100
	 * positions past the base turns a 100-slot array into 200 slots.
	 */
	public static final int BLOCKSIZE = 100;
	/**
	 * Each type's array is indexed by sample position minus that type's base, and its count is the
	 * number of packets added since clear; video and data use the same layout.
	 */
	H264ReadAheadPacket[] audioPackets=null;
	long audioBase = 0;
	int audioCount=0;
	H264ReadAheadPacket[] videoPackets=null;
	long videoBase = 0;
	int videoCount=0;
	H264ReadAheadPacket[] dataPackets=null;
	long dataBase = 0;
	int dataCount=0;
	/**
	 * Shared destination for the bytes of every packet; it survives clear and is replaced only
	 * when a request needs more room than it has.
	 */
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Compared against buffer offsets, not file offsets, when run sets isAfterTrigger.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;

	public H264ReadAheadRequest()
	{
	}

	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Resets counts, bases, stream, trigger and cursor for reuse, but keeps the packet arrays,
	 * buffer, data track and AMF handler; old slots remain but lookups are bounded by the counts.
	 */
	public void clear()
	{
		audioBase = 0;
		audioCount = 0;
		videoBase = 0;
		videoCount = 0;
		dataBase = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * Wraps the range in a packet and files it under its type; the first packet of a type after
	 * clear fixes that type's base position.
	 */
	public void addPacket(int mediaType,long samplePos,long foffset,long size,long sampleDesc)
	{
		H264ReadAheadPacket readAheadPacket = new H264ReadAheadPacket(foffset, size, sampleDesc);
		// 8 = audio, 9 = video, anything else = data
		if (mediaType == H264Cursor.TYPE_AUDIO)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (audioCount == 0)
				audioBase = samplePos;

			// Index is samplePos minus the first samplePos of this type, so sample positions are expected to be
			// consecutive: e.g. base 500, samplePos 503 lands in slot 3.
			int offset1 = (int)(samplePos - audioBase);
			
			// Grows by one block only, copying the existing slots; e.g. a 100-slot array receiving
			// offset 100 becomes 200 slots with slot 100 filled.
			if (offset1 >= audioPackets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, tmp, 0, audioPackets.length);
				audioPackets = tmp;
			}
			
			audioPackets[offset1] = readAheadPacket;
			audioCount++;
		}
		else if (mediaType == H264Cursor.TYPE_VIDEO)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (videoCount == 0)
				videoBase = samplePos;

			int offset1 = (int)(samplePos - videoBase);
			
			if (offset1 >= videoPackets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, tmp, 0, videoPackets.length);
				videoPackets = tmp;
			}
			
			videoPackets[offset1] = readAheadPacket;
			videoCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (dataCount == 0)
				dataBase = samplePos;

			int offset1 = (int)(samplePos - dataBase);
			
			if (offset1 >= dataPackets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, tmp, 0, dataPackets.length);
				dataPackets = tmp;
			}
			
			dataPackets[offset1] = readAheadPacket;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Uses the same base subtraction as addPacket, so positions must come from the same request; a
	 * packet's buffer and boffset only hold read data once run has finished.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type,long samplePos)
	{
		H264ReadAheadPacket readAheadPacket = null;
		int offset;
		if (type == H264Cursor.TYPE_AUDIO)
		{
			offset = (int)(samplePos - audioBase);
			// Returns null for sample positions before the base or past the count.
			if (offset >= 0 && offset < audioCount)
				readAheadPacket = audioPackets[offset];
		}
		else if (type == H264Cursor.TYPE_VIDEO)
		{
			offset = (int)(samplePos - videoBase);
			if (offset >= 0 && offset < videoCount)
				readAheadPacket = videoPackets[offset];
		}
		else
		{
			offset = (int)(samplePos - dataBase);
			if (offset >= 0 && offset < dataCount)
			{
				readAheadPacket = dataPackets[offset];
				// With a converter set, a data packet is passed through it; a non-null result
				// comes back in a clone whose buffer, offset 0 and size describe the converted
				// bytes, so the stored packet still points into the shared buffer.
				if (dataDataToAMFHandler != null)
				{
					byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[offset].getBuffer(), dataPackets[offset].getBufferOffet(), (int)dataPackets[offset].getSize());
					if (amfData != null)
					{
						readAheadPacket=readAheadPacket.clone();
						readAheadPacket.buffer = amfData;
						readAheadPacket.boffset = 0;
						readAheadPacket.size = amfData.length;
					}
				}
			}
		}
		return readAheadPacket;
	}
	
	/**
	 * Returns at once if run already finished; otherwise waits on this object's monitor, which run
	 * holds for its whole body, so the waiter resumes after complete is set and notify is called.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		// The second check covers run finishing between the unsynchronized test and taking the
		// monitor; without it the wait would have no notify left to wake it.
		synchronized (this)
		{
			if (complete)
				return;
			try 
			{
				wait();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.insert("S.+*Me`fBl`gcZl{~i~z!gp{gRzdTwtjwyi{?", 119 + 36) + e.toString());
			}
		}
	}
	
	public void run()
	{
		synchronized (this)
		{
			int ix=0;
			int ax = 0;
			int vx = 0;
			int dx = 0;
			// Each pass takes the lowest foffset among the next unused audio, video and data
			// packets, treating an exhausted type as Long.MAX_VALUE, and adds that packet's size
			// to the buffer total.
			H264ReadAheadPacket[] sortedPackets = new H264ReadAheadPacket[videoCount + audioCount + dataCount];
			long bufferSz=0;
			do
			{
				long vfo = Long.MAX_VALUE;
				long afo = Long.MAX_VALUE;
				long dfo = Long.MAX_VALUE;;
				if (vx < videoCount)
					vfo = videoPackets[vx].foffset;
				if (ax < audioCount)
					afo = audioPackets[ax].foffset;
				if (dx < dataCount)
					dfo = dataPackets[dx].foffset;

				// Ties go to audio, then video, then data; e.g. audio and video both at offset
				// 4096 emit the audio packet first.
				if (afo <= vfo && afo <= dfo)
				{
					sortedPackets[ix] = audioPackets[ax];
					ax++;
				}
				else if (vfo <= afo && vfo <= dfo)
				{
					sortedPackets[ix] = videoPackets[vx];
					vx++;
				}
				else
				{
					sortedPackets[ix] = dataPackets[dx];
					dx++;
				}
				
				bufferSz += sortedPackets[ix].size;
			} while(++ix < sortedPackets.length);
			
			class LastBlock
			{
				long offset = -1;
				long size = 0;
				int bufferOffset = 0;				
			}
			LastBlock lastBlock = null;
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			// A buffer that is already large enough is kept, so it may be longer than this
			// request's total; the total is cast to int and must fit.
			if (buffer == null)
				buffer = new byte[(int)bufferSz];
			if (buffer.length < bufferSz)
				buffer = new byte[(int)bufferSz];
			int bufferOffset=0;
			for(ix=0;ix<sortedPackets.length;ix++)
			{
				H264ReadAheadPacket readAheadPacket = sortedPackets[ix];
				// lastBlock holds the pending contiguous file range and where it lands in the
				// buffer: packets at 1000 (size 200), 1200 (size 50) and 5000 (size 100) give one
				// 250-byte read into buffer 0, then a new block at buffer 250.
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.offset = readAheadPacket.foffset;
					lastBlock.size = readAheadPacket.size;
					lastBlock.bufferOffset = 0;
				}
				else
				{
					if (readAheadPacket.foffset == (lastBlock.offset+lastBlock.size))
					{
						lastBlock.size += readAheadPacket.size;
					}
					else
					{
						// A failed seek or read is logged and the loop moves on to the next block.
						try
						{
							fileStream.seek(lastBlock.offset);
							fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
						}
						catch (Exception e)
						{
						    logger.error(Base64.insert("K632UmhnJdhokBtcfqfb9jlt@-@$?", 740 / 217) + e.toString());
						}
						
						lastBlock.offset = readAheadPacket.foffset;
						// Blocks follow each other in the buffer with no gap, matching the running
						// bufferOffset given to packets, since each packet's size is counted once
						// in both.
						lastBlock.bufferOffset += lastBlock.size;
						lastBlock.size = readAheadPacket.size;
					}
				}

				try
				{
					readAheadPacket.boffset = bufferOffset;
					// With trigger 4000, a packet placed at buffer offset 3900 gets false and one
					// at 4100 gets true.
					readAheadPacket.isAfterTrigger = bufferOffset>=readAheadTrigger;
					readAheadPacket.buffer = buffer;
					bufferOffset += readAheadPacket.size;
				}
				catch (Exception e)
				{	
				    logger.error(FileChunk.copyValueOf(243 / 79, "K632UmhnJdhokBtcfqfb9jlt@-@$?") + e.toString());
				}
			}
			// The last pending block is never read inside the loop, because a read only happens
			// when a later packet breaks adjacency.
			if (lastBlock != null)
			{
				try
				{
					fileStream.seek(lastBlock.offset);					
					fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
				}
				catch (Exception e)
				{
				    logger.error(Base64.insert("@;<?^hokQywrpGsfm|io2okq\033s\037yd", 73 + 95) + e.toString());
				}
			}
			
			// complete is set before notify so a thread that wakes, or checks later, sees it;
			// notify wakes one waiting thread.
			complete = true;
			
			try 
			{
				notify();
			} catch (Exception e) {
			    logger.error(Base64.insert("K632UmhnJdhokBtcfqfb9jlt@.@$?", 435 / 116) + e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
