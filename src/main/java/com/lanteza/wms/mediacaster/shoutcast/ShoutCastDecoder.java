/*
 * Parses an audio stream that arrives in arbitrary byte chunks. It reads a text header block up to
 * a blank-line terminator, then audio bytes, which may be split by length-prefixed metadata blocks
 * after every blockSize audio bytes. addData drives this state machine under one lock. Header text
 * chooses MP3 or AAC and sets the block size, and may cause a redirect. Audio goes to
 * decodeMp3Data or decodeAacData, which buffer it, find the first frame boundary and pass whole
 * frames to the frame receiver. Repeated decode failures produce rate-limited warnings and queue a
 * receiver reset on the handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound for a plausible MP3 frame size; a decoded size above it is treated as lost sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Bytes that must be buffered before the first-chunk frame search runs, after start or after
	 * any resync.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	/**
	 * True once a header or metadata block has been fully read. It is cleared when the following
	 * audio block ends. With blockSize 0 it stays true after the stream header, so no metadata is
	 * ever read.
	 */
	private boolean blockReady = false;
	/**
	 * Unterminated stream-header bytes carried over to the next addData call.
	 */
	private byte[] pendingHeader = null;
	
	private byte[] headerBytes = null;
	private byte[] audioBuffer = null;
	/**
	 * Count of valid bytes in audioBuffer. bufferPosition is the read cursor. Both decoders
	 * compact the buffer at the end of each call, so the cursor returns to 0.
	 */
	private long bufferLength = 0;
	private long bufferPosition = 0;

	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;


	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Four-byte sliding window in which the MP3 decoder looks for a frame header.
	 */
	private byte[] syncBytes = new byte[4];
	/**
	 * Guards parser and buffer state shared by addData and reset.
	 */
	private Object lock = new Object();
	/**
	 * Also set back to true after a decode error, so the next call rebuffers SYNCBLOCKSIZE bytes
	 * and searches again.
	 */
	private boolean needsFirstChunk = true;
	/**
	 * Filled by parseHeaders. That method returns this same map, so later lookups read the most
	 * recently parsed header.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Audio bytes between metadata blocks; 0 means there are none. blockOffset counts audio bytes
	 * already consumed in the current block.
	 */
	private int blockSize = 0;
	private int blockOffset = 0;	
	private boolean readingHeader = true;	
	private int soundFormat = SOUNDFORMAT_MP3;
	/**
	 * Ensures the AAC codec configuration callback fires once, before the first AAC frame after
	 * start or reset.
	 */
	private boolean configPending = true;
	private long lastWarningTime = -1;
	private int errorCount = 0;

	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Rate limiter. Returns true on the first call, then only when more than 5000 ms have passed
	 * since the last true result. For example, true at 1000, false at 5500, true at 6001.
	 */
	public boolean sendWarningReport(long now)
	{
		boolean out = false;
		
		if (lastWarningTime == -1)
		{
			out = true;
			lastWarningTime = now;
		}
		else if ((now - lastWarningTime) > 5000)
		{
			out = true;
			lastWarningTime = now;
		}
		
		return out;
	}
	
	
	/**
	 * Clears buffers, format and codec-config state so the next audio is synced and configured
	 * anew. readingHeader, needsFirstChunk, blockSize, blockOffset and headers are left unchanged.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			blockReady = false;
			headerBytes = null;
			pendingHeader = null;
			audioBuffer = null;
			bufferLength = 0;
			bufferPosition = 0;
			soundFormat = SOUNDFORMAT_MP3;
			configPending = true;
			mp3Header = new MP3HeaderData();
		}
	}

	/**
	 * Loops until every byte of the chunk is consumed. Each pass reads a pending header or
	 * metadata block if needed, then feeds audio, never past the current block end. Example:
	 * blockSize 8192, blockOffset 8000, 500 bytes arriving. 192 bytes go to the decoder, the block
	 * ends, and the next pass reads the metadata length byte from the remaining 308.
	 */
	public void addData(byte[] buffer, int offset, int length)
	{
		boolean decodeError = false;
		
		synchronized (lock)
		{
			try
			{
				int bytesRead = 0;

				do
				{
					if (!this.blockReady)
					{
						if (readingHeader)
						{
							// Returns how many bytes of this chunk were consumed: all of them
							// while the terminator is still missing, otherwise the bytes up to and
							// including it.
							bytesRead += readHttpHeader(buffer, offset + bytesRead, length - bytesRead);

							if (this.blockReady)
							{
								// The rest of the header text is discarded and blockOffset is
								// zeroed, so the first audio block is counted from the first byte
								// after the header.
								processHttpHeaders(this.headerBytes);
								resetHeaderBuffer();
								readingHeader = false;
							}
						}
						else
						{
							// A metadata block may span several chunks. readAacHeader keeps its
							// progress in headerSize and headerPos.
							bytesRead += readAacHeader(buffer, offset + bytesRead, length - bytesRead);
							if (this.blockReady)
							{
								// Parses the completed metadata and rearms readAacHeader for the
								// next length byte. blockReady stays true so audio follows.
								dispatchMetaData(this.headerBytes);
								resetAacHeader();
							}
						}
					}
					
					if(bytesRead < length)
					{
						if (this.blockSize > 0)
						{
							// Clamps the slice to the rest of the current block, so metadata bytes
							// are never passed to a decoder.
							int sizeLeft = length - bytesRead;
							if ( sizeLeft >= (this.blockSize - this.blockOffset))
								sizeLeft = this.blockSize - this.blockOffset;
							if (sizeLeft > 0)
							{
								switch (this.soundFormat)
								{
								case SOUNDFORMAT_MP3:
									if (!decodeMp3Data(buffer, offset + bytesRead, sizeLeft))
										decodeError = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!decodeAacData(buffer, offset + bytesRead, sizeLeft))
										decodeError = true;
									break;
								}
								bytesRead += sizeLeft;
								this.blockOffset += sizeLeft;
							}
							// The block is complete, so the next loop pass reads a metadata block
							// before any more audio.
							if (this.blockOffset == this.blockSize)
							{
								this.blockReady = false;
								this.blockOffset = 0;
							}
						}
						else
						{
							// With no metadata interval, everything after the header is audio.
							switch (this.soundFormat)
							{
							case SOUNDFORMAT_MP3:
								if (!decodeMp3Data(buffer, offset + bytesRead, length - bytesRead))
									decodeError = true;
								break;
							case SOUNDFORMAT_AAC:
								if (!decodeAacData(buffer, offset + bytesRead, length - bytesRead))
									decodeError = true;
								break;
							}
							bytesRead += length - bytesRead;
						}
					}
				}
				while (bytesRead != length);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.copyValueOf(6 + 102, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		// Handled outside the lock. The reset runs on a pool thread, not on the thread still
		// inside addData.
		if (decodeError)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.insert("", 203 / 42)+this.receiver.getStream().getName()+Base64.insert("", -50 + 85));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	/**
	 * Calls receiver.forceReset on a pool thread and swallows any exception so the pool thread is
	 * unaffected.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch (Exception e)
			{}
		}
	}
	
    /**
     * Metadata block state. headerSize -1 means the length byte for the next block has not been
     * read yet.
     */
    private int headerSize = -1;
    private byte[] headerBuffer = null;
    private int headerPos = 0;
    
    private final void resetAacHeader() 
    {
    	headerSize = -1;
    	headerBuffer = null;
    	headerPos= 0;
    }
    
    /**
     * Returns the bytes consumed from this chunk: the length byte, when read in this call, plus
     * copied payload. Bytes beyond the block stay with the caller for audio.
     */
    private final int readAacHeader(byte[] buffer, int offset, int length)
    {
    	int out = 0;
    	
        if (headerSize == -1) 
        {
            // length byte counts 16-byte blocks
            headerSize = ((int)buffer[offset]) & 0xFF;
            // For example, a length byte of 3 gives 48 bytes; the maximum of 255 gives 4080. A
            // zero byte gives an empty block that completes at once.
            headerSize = headerSize << 4;
            headerBuffer = new byte[headerSize];
            headerPos = 0;
            
            offset++;
            out++;
            length--;
        } 
        
        // Copies only what the block still lacks, so a chunk ending mid-block leaves headerPos
        // short of headerSize.
        int bytesToCopy = length;
        if (bytesToCopy > headerSize-headerPos)
            bytesToCopy = headerSize-headerPos;

        if (bytesToCopy > 0)
        {
            System.arraycopy(buffer, offset, headerBuffer, headerPos, bytesToCopy);
            headerPos += bytesToCopy;

            out += bytesToCopy;
        }
        
        if (headerPos == headerSize)
        	this.blockReady = true;
        
        return out;        
    }
    
	/**
	 * Decodes headerBuffer with the receiver's character encoding and splits it into entries. Each
	 * entry with a non-empty name becomes a name/value pair, and a value wrapped in single quotes
	 * loses them, e.g. 'abc' becomes abc. The headerBytes argument is not read.
	 */
	private final void dispatchMetaData(byte[] headerBytes)
	{
        if (headerBuffer != null && headerBuffer.length > 0)
        {
        	try
        	{
        		Map<String, String> metaData = new HashMap<String, String>();
        		String metaDataStr = new String(headerBuffer,receiver.getCharacterEncoding());
        		String[] propStrs = metaDataStr.split(FileChunk.copyValueOf(41 * 15, ""));
        		for(int i=0;i<propStrs.length;i++)
        		{
        			String propStr = propStrs[i].trim();
        			if (propStr.length() > 0)
        			{
	        			int pos = propStr.indexOf("");
	        			if (pos > 0)
	        			{
	        				String name = propStr.substring(0,pos);
	        				String value = propStr.substring(pos+1);
	        				if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
	        					value=value.substring(1, value.length()-1);
	        				metaData.put(name, value);
	        			}
        			}
        		}

        		// The receiver is called only when at least one pair was parsed.
        		if (metaData.size() > 0 && frameReceiver != null)
        			frameReceiver.onMetaData(metaData);
			}
        	catch (Exception e)
        	{
        		// Decoding or parsing failures are logged, not thrown, so the audio loop
        		// continues.
        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.copyValueOf(377 / 121, "")+e.toString());
			}
        }
	}
    
	private final void resetHeaderBuffer()
	{
		this.headerBytes = null;
		this.blockOffset = 0;
	}
	
	/**
	 * Joins any pending bytes with the new chunk and scans for a four-byte terminator. If none is
	 * found, the whole joined buffer is kept for the next call.
	 */
	private final int readHttpHeader(byte[] buffer, int offset, int length)
	{
		int headerOffset = 0;

		byte[] aBuffer = null;
		
		if (this.pendingHeader != null)
		{
			headerOffset = this.pendingHeader.length;
			aBuffer = new byte[this.pendingHeader.length+length];
			System.arraycopy(this.pendingHeader, 0, aBuffer, 0, this.pendingHeader.length);
			System.arraycopy(buffer, offset, aBuffer, this.pendingHeader.length, length);
			this.pendingHeader = null;
		}
		else
		{
			aBuffer = new byte[length];
			System.arraycopy(buffer, offset, aBuffer, 0, length);
		}

		
		int i;
		for (i = 0; i <= aBuffer.length-4; i++)
		{
			// Accepts CR LF CR LF, four LF bytes, or four CR bytes as the end of the header block.
			if ( (aBuffer[i] == 0x0D && aBuffer[i + 1] == 0x0A && aBuffer[i + 2] == 0x0D && aBuffer[i + 3] == 0x0A)	|| 
				 (aBuffer[i] == 0x0A && aBuffer[i + 1] == 0x0A && aBuffer[i + 2] == 0x0A && aBuffer[i + 3] == 0x0A)	||
				 (aBuffer[i] == 0x0D && aBuffer[i + 1] == 0x0D && aBuffer[i + 2] == 0x0D && aBuffer[i + 3] == 0x0D))
			{
				this.blockReady = true;
				break;
			}
		}
		if (!this.blockReady)
		{
			this.pendingHeader = aBuffer;
			// After a failed scan i equals length minus 3. Decrementing it makes the return value
			// report the whole chunk as consumed.
			i--;
		}
		else
		{
			this.pendingHeader = null;
			// The stored header excludes the terminator. For example, 10 pending bytes, a 50-byte
			// chunk and a terminator at index 20 store 20 bytes and report 24 - 10 = 14 bytes
			// consumed.
			this.headerBytes = new byte[i];
			System.arraycopy(aBuffer, 0, this.headerBytes, 0, i);
		}
		
		return i + 4 - headerOffset;
	}

	/**
	 * Parses the header text and sets soundFormat and blockSize first, before any lookup can
	 * return early. It then branches on two parsed entries to redirect, forward the headers, or
	 * warn.
	 */
	private final void processHttpHeaders(byte[] headerBytes)
	{
		Map<String, String> aHeaders = parseHeaders(headerBytes);
		String type = (String)aHeaders.get(FileChunk.copyValueOf(-45 - 12, ""));
		String status = (String)aHeaders.get(FileChunk.copyValueOf(45 + 96, ""));
		
		// this.headers is the map parseHeaders just filled and returned, so this reads the same
		// data as aHeaders.
		String contentType = (String)this.headers.get(FileChunk.copyValueOf(-48 - 43, ""));
		
		// MP3 is the default. AAC is chosen only when the looked-up entry starts with the checked
		// prefix.
		this.soundFormat = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(Base64.insert("", 97 - 14)))
			this.soundFormat = SOUNDFORMAT_AAC;

		// A missing or unparsable value leaves 0, which disables metadata block handling in
		// addData.
		blockSize = 0;
		String blockSizeStr = aHeaders.get(FileChunk.copyValueOf(499 / 139, ""));
		if (blockSizeStr != null)
		{
			try
			{
				blockSize = Integer.parseInt(blockSizeStr);
			}
			catch (Exception e)
			{
			}
		}

		// Without these two entries no status handling happens, but format and block size are
		// already set.
		if (type == null || status == null)
			return;

		if(type.toLowerCase().startsWith(FileChunk.copyValueOf(3 * 59, "")))
		{
			if(status.equals(Base64.insert("", 51 - -64)))
			{
				// Only a non-null redirect target is followed; otherwise this status is silently
				// ignored.
				String redirectURL = (String)aHeaders.get(FileChunk.copyValueOf(436 / 115, ""));
				if(redirectURL!=null)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.insert("", 30 + 8)+this.receiver.getStream().getName()+FileChunk.copyValueOf(108 - 60, "")+redirectURL);
					this.receiver.doRedirect(redirectURL);
				}
			}
			else if(status.equals(FileChunk.copyValueOf(1387 / 208, "")))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.insert("", 68 + 92)+this.receiver.getStream().getName()+FileChunk.copyValueOf(17 + 39, ""));
				if(this.frameReceiver!=null)
					this.frameReceiver.onHeaderData(aHeaders);
			}
			else
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.copyValueOf(29 + 21, "")+this.receiver.getStream().getName()+Base64.insert("", -52 - -24) + status);
		}
		else
		{		
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.insert("", 105 + 118)+this.receiver.getStream().getName()+FileChunk.copyValueOf(21 * 47, "") + (String)aHeaders.get(Base64.insert("", 522 / 109)));
			if ((status.startsWith("")) && (this.frameReceiver != null))
				this.frameReceiver.onHeaderData(aHeaders);
		}
	}

	/**
	 * Clears and refills the shared map. The first line is stored whole and also split on spaces
	 * into three entries. Each later line is split into exactly two parts, with a second separator
	 * tried if the first fails, and stored under a lower-cased name.
	 */
	private final Map<String, String> parseHeaders(byte[] headerData)
	{
		this.headers.clear();
		
		String header = null;
		String[] headerBlock = null;
		
		try
		{
			header = new String(headerData, this.receiver.getCharacterEncoding());
			header = header.replace(Base64.insert("", 11 * 63), "\n");
			// Any remaining CR becomes LF so every line ending splits. The empty strings this
			// creates are skipped by the loop.
			header = header.replace("\r", "\n");

			headerBlock = header.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.copyValueOf(32 - 48, "") + e.toString());
		}
		if (headerBlock != null)
		{
			for (int i = 0; i < headerBlock.length; i++)
			{
				if (headerBlock[i].length() == 0)
					continue;
				// With fewer than three space-separated fields the indexing throws. The error is
				// logged and the entries already put remain.
				if (i == 0)
				{
					try
					{
						String[] fields = headerBlock[i].split(" ");
						this.headers.put(Base64.insert("", 54 + 99), headerBlock[i]);
						this.headers.put(Base64.insert("", 60 + 93), fields[0]);
						this.headers.put(Base64.insert("", 23 + 66), fields[1]);
						this.headers.put(Base64.insert("", 773 / 240), fields[2]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("", 1492 / 246) + e.toString());
					}
				}
				else
				{
					try
					{
						String[] fields = headerBlock[i].split(FileChunk.copyValueOf(19 * 23, ""));

						if (fields.length != 2)
							fields = headerBlock[i].split("");

						if (fields.length == 2)
							this.headers.put(fields[0].toLowerCase(), fields[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("", 500 / 84) +e.toString());
					}
				}
			}
		}

		return this.headers;
	}

	/**
	 * Advances the cursor by len. Callers check getAvailable first, since no bounds check is made
	 * here.
	 */
	private final void copyAudio(byte[] buf, int pos, int len)
	{
		System.arraycopy(audioBuffer, (int)bufferPosition, buf, pos, len);
		bufferPosition += len;
	}

	private final long getPosition()
	{
		return bufferPosition;
	}

	private final void setPosition(long newpos)
	{
		bufferPosition = newpos;
	}

	private final long getAvailable()
	{
		return bufferLength - bufferPosition;
	}
	
	/**
	 * Builds the frame description and passes frameSize bytes from the cursor to the receiver.
	 * Those bytes follow the four header bytes that the caller has already read into syncBytes.
	 */
	private final void emitMp3Frame(MP3HeaderData header, int syncHeader, int frameSize)
	{
		int sampleRate = MP3BufferedDecoder.frequency(header);
		int samplesPerPacket = MP3BufferedDecoder.samples_per_frame(header);
		int nChannels = 0;

		// Mode 3 is mono; the other three modes are two-channel.
		switch (header.h_mode)
		{
		case 0:
			nChannels = 2;
			break;
		case 1:
			nChannels = 2;
			break;
		case 2:
			nChannels = 2;
			break;
		case 3:
			nChannels = 1;
			break;
		}
		
		byte[] nativeHeaderData = new byte[4];
		byte[] config = new byte[1];		

		// FLV audio flags: MP3, 16-bit samples
		config[0] = 34;
		// stereo flag
		config[0] += nChannels - 1;
		// sample rate bits
		if (sampleRate > 22050)
			config[0] |= 0x0C;
		else if (sampleRate > 11025)
			config[0] |= 0x08;
		else if (sampleRate > 8000)
			config[0] |= 0x04;

		
		// Stores the 32-bit sync header big-endian, high byte first.
		nativeHeaderData[3] = (byte) (0xFF & syncHeader);
		nativeHeaderData[2] = (byte) (0xFF & (syncHeader >> 8));
		nativeHeaderData[1] = (byte) (0xFF & (syncHeader >> 16));
		nativeHeaderData[0] = (byte) (0xFF & (syncHeader >> 24));

		byte[] data = new byte[frameSize];
		copyAudio(data, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(sampleRate, samplesPerPacket, nChannels, nativeHeaderData, config, data);
	}

	/**
	 * Appends to audioBuffer and finds the first frame once enough is buffered. It then passes
	 * complete frames while any remain, and moves the unread tail to the front. Returns false only
	 * after more than five frame failures.
	 */
	private final boolean decodeAacData(byte[] buffer, int offset, int length)
	{
		boolean decodeOk = true;
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[length];
	
			// Grows to exactly the needed size, keeping the bytes already buffered.
			if(audioBuffer.length < bufferLength+length)
			{
				byte[] tmpBuf = new byte[(int)bufferLength+length];
				System.arraycopy(audioBuffer, 0, tmpBuf, 0, (int)bufferLength);
				audioBuffer = tmpBuf;
			}
	
			System.arraycopy(buffer, offset, audioBuffer, (int)bufferLength, length);
			bufferLength += length;
	
			if(needsFirstChunk)
			{
				// Too little data to search yet. This returns true so the caller does not treat it
				// as an error.
				if (bufferLength < SYNCBLOCKSIZE)
				{
					return decodeOk;
				}
				
				setPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferLength));
				needsFirstChunk = false;
			}


			int framesDecoded = 0;
			
			do
			{
				long available = getAvailable();
				// Fewer than 7 bytes cannot hold a frame header, so the loop waits for more data.
				if (available < 7)
					break;
	
				AACFrame frame = AACUtils.decodeFrame(this.audioBuffer, getPosition());
				if (frame == null)
				{
					// A failed frame forces a fresh first-chunk search. Only after more than five
					// failures does this return false, which makes addData queue a reset.
					this.needsFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.insert("", -10 - -47)+this.receiver.getStream().getName()+Base64.insert("", 888 / 200));
						decodeOk = false;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.copyValueOf(25 + 96, "")+this.receiver.getStream().getName()+FileChunk.copyValueOf(15 - -20, ""));
					}
					
					break;
				}
				// A partial frame stays in the buffer for the next call.
				if (available < frame.getSize())
					break;
				
				if (configPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, this.audioBuffer, getPosition());
					configPending = false;
				}	
				
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, this.audioBuffer, getPosition());
				
				setPosition(getPosition() + frame.getSize());
				
				framesDecoded++;
			}
			while (true);
			
			if (framesDecoded > 0 && frameReceiver != null)
				frameReceiver.onTrim();			
			
			// Compaction example: length 12000 and position 11500 move 500 bytes to index 0 and
			// leave length 500, position 0.
			System.arraycopy(audioBuffer, (int)bufferPosition, audioBuffer, 0, (int)(bufferLength - bufferPosition));
			bufferLength -= bufferPosition;
			bufferPosition = 0;
			
		}
		catch (Exception e)
		{
			// Unexpected exceptions are logged with the slice bounds, rate-limited. decodeOk stays
			// true, so no reset is queued.
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.copyValueOf(1077 / 179, "") + offset + Base64.insert("", 34 - 38) + length + Base64.insert("", 53 * 39) + e.toString());
			e.printStackTrace();
		}
		
		return decodeOk;
	}
	
	/**
	 * Appends and does the first-chunk search like decodeAacData, then slides a four-byte window
	 * through the buffer. At each valid header it emits the frame and jumps to the next header;
	 * otherwise it moves one byte.
	 */
	private final boolean decodeMp3Data(byte[] buffer, int offset, int length)
	{
		boolean decodeOk = true;
		
		try
		{
			if (this.audioBuffer == null)
				this.audioBuffer = new byte[length];
	
			if(this.audioBuffer.length < this.bufferLength+length)
			{
				byte[] tmpBuf = new byte[(int)this.bufferLength+length];
				System.arraycopy(this.audioBuffer, 0, tmpBuf, 0, (int)this.bufferLength);
				this.audioBuffer = tmpBuf;
			}
	
			System.arraycopy(buffer, offset, this.audioBuffer, (int)this.bufferLength, length);
			this.bufferLength += length;
	
			if (this.needsFirstChunk)
			{
				if (this.bufferLength < SYNCBLOCKSIZE)
				{
					return decodeOk;
				}
				
	    		int bitRate = -1;
	    		// A missing or non-numeric value leaves -1 for decodeFirstChunkMP3.
	    		String bitRateStr = headers.get(Base64.insert("", 1600 / 234));
	    		if(bitRateStr!=null)
	    		{
	    			try
	    			{
	    				bitRate = Integer.parseInt(bitRateStr);
	    			}
	    			catch (Exception e)
	    			{
	    				bitRate = -1;
	    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.copyValueOf(-27 - 32, "")+bitRateStr);
	    			}
	    		}
	    		
				int pos = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferLength, bitRate);
				// A negative result is clamped so the scan starts at the buffer's beginning.
				if (pos < 0)
					pos = 0;
				setPosition(pos);
				this.needsFirstChunk = false;
			}

			long available = getAvailable();
	
			int framesDecoded = 0;
			
			if (available >= 4)
			{
				copyAudio(syncBytes, 0, 4);
		
				available -= 4;
				do
				{
					// Returns 0 when the window does not hold a usable header.
					int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, syncBytes, mp3Header);
					
					if (syncHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);

						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						
						int samplesPerPacket = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bps = mp3Header.bitrate_instant();
						
						// Out-of-range values mean sync was lost. The decoder resyncs on the next
						// call and, after more than five such errors, reports failure.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bps <= 0 || samplesPerPacket <= 0)
						{
							this.needsFirstChunk = true;
							this.errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.insert("", -42 - 12)+this.receiver.getStream().getName()+FileChunk.copyValueOf(47 * 19, ""));
								decodeOk = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.insert("", 43 * 25)+this.receiver.getStream().getName()+FileChunk.copyValueOf(37 * 27, ""));
							}
							break;
						}
						
						// The frame body plus the next four header bytes are not all buffered yet.
						// Rewinding 4 keeps this header in the compacted buffer, so it is decoded
						// again on the next call.
						if (frameSize + 4 > available)
						{
							setPosition(getPosition() - 4);
							break;
						}

		
						emitMp3Frame(mp3Header, syncHeader, frameSize);
						framesDecoded++;
						
						// Together with the one-byte slide below, this loads the four bytes right
						// after the frame, which is where the next header should be. That totals
						// frameSize + 4 bytes, matching the check above.
						copyAudio(syncBytes, 1, 3);
						available -= frameSize + 3;
					}
					else
					{
						// Not a header: warn, rate-limited, and fall through to advance the window
						// by one byte.
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.copyValueOf(109 - 63, "")+this.receiver.getStream().getName()+Base64.insert("", 21 - 17));
					}
					
					// Stops once the window cannot advance. Bytes consumed past the last frame are
					// discarded by the compaction.
					if (available == 0)
						break;
		
					// slide the sync window forward by one byte
					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
		
					copyAudio(syncBytes, 3, 1);
					available--;
		
		
				} while (true);
			}

			// Notifies the receiver only when at least one frame was emitted in this call.
			if (framesDecoded > 0 && frameReceiver != null)
				frameReceiver.onTrim();
			
			System.arraycopy(audioBuffer, (int)bufferPosition, this.audioBuffer, 0, (int)(this.bufferLength - this.bufferPosition));
			this.bufferLength -= bufferPosition;
			this.bufferPosition = 0;
		}
		catch (Exception e)
		{
			// Exceptions are logged rate-limited with the slice bounds. decodeOk stays true, so no
			// reset is queued.
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.copyValueOf(88 + 19, "") + offset + FileChunk.copyValueOf(77 + 8, "") + length + Base64.insert("", 604 / 159) + e.toString());
			e.printStackTrace();
		}
		
		return decodeOk;
	}
}
