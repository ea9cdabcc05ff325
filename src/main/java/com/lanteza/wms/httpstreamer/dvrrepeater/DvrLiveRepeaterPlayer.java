/*
 * Acts as a live player that pulls repeater items from a DVR stream packetizer and writes them to
 * an output stream as chunked packets. If a repeater packetizer exists, the first play call locks
 * the repeater streams, and close releases that lock. On each play call the player re-reads the
 * client's send chunk size and sizes the shared work buffer. It then checks that the packetizer is
 * a DVR stream manager with a playable store and usable encryption settings, and fetches the items
 * after lastSequence. Each item is serialized with the shared secret and passed to packetOutput,
 * which writes a header sized by what changed in chunkState and then splits the payload into
 * pieces of sendChunkSize.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**  
 *  
 * Player for the live repeater. It gets the repeater items from the DVR packetizer,
 * serializes them into DvrRepeaterHolderSerialized chunks and writes them out as packets.
 * @see DvrRepeaterHolderSerialized
 */
public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
	
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to resume from: set to one past the last item sent, and reset to -1 when the
	 * packetizer id changes.
	 */
	private long lastSequence = -1;
		
	/**
	 * Scratch array that packetOutput builds headers in; checkWorkBuffer grows it to at least
	 * sendChunkSize and never shrinks it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize=0;
	/**
	 * Last packetizer id served; it starts at -1, so the first successful fetch always takes the
	 * initial-items path.
	 */
	private int packetizerId = -1;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();

	private boolean repeaterPacketizerExists = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;

	/**
	 * This flag and warnEncryption each limit their warning to one log line until a successful
	 * fetch re-arms them.
	 */
	private boolean warnNoPacketizer=true;
	private boolean warnEncryption=true;
	
	public DvrLiveRepeaterPlayer()
	{
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		
		// Decided once at init; it controls whether the first play call locks the repeater
		// streams.
		repeaterPacketizerExists = appInstance.containsLiveStreamPacketizer(repeaterName);
	}

	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Reallocates only when the buffer is missing or smaller than packetSize, so a larger existing
	 * buffer is reused as is.
	 */
	protected void checkWorkBuffer(int packetSize)
	{
		boolean reset=false;
		if (workBuffer == null)
			reset = true;
		else if (workBuffer.length < packetSize)
			reset = true;
		
		if (reset)
			workBuffer = new byte[packetSize];
	}

	public int play(IMediaStream mediaStream, OutputStream os, AMFObj streamData, AMFObj chunkState, AMFObj modChunkState, long[] absFrameTimecode)
	{
		// not implemented for this class
		return 0;
	}

	/**
	 * Returns the bytes written during this call, which is 0 when nothing was available or when an
	 * error was logged; exceptions are caught and logged, not thrown.
	 */
	public int play(OutputStream os, AMFObj streamData, AMFObj chunkState, AMFObj modChunkState, long[] absFrameTimecode)
	{
		int numBytesRead = 0;

		// firstPlay is cleared even when no repeater packetizer exists, so locking is attempted at
		// most once per player.
		if (firstPlay)
		{
			if (repeaterPacketizerExists)
			{
				String streamName = mediaStream.getName();
				String repeaterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				streamLock.lockRepeaterStreams(repeaterStreamName, appInstance, packetizerName, repeaterName, FileChunk.copyValueOf(23 * 35, ""));
			}
			firstPlay = false;
		}
		
		// Re-read on every call so that buffer sizing and payload splitting follow the client's
		// current send chunk size.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();

		checkWorkBuffer(sendChunkSize);
		try 
		{
			String streamName = mediaStream.getName();
			// The packetizer is looked up by stream name on each call; a null result logs one
			// warning and writes nothing.
			ILiveStreamPacketizer livePacketizer = (ILiveStreamPacketizer) mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);
			if (livePacketizer == null)
			{
				if (warnNoPacketizer)
				{
					String ctxStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		 			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -32 - 11), FileChunk.copyValueOf(35 - -40, ""), ctxStr, packetizerName));
		 			warnNoPacketizer = false;
				}
			}
			else
			{
				// Only DVR stream managers are served; any other packetizer type produces no
				// output and no warning.
				if (livePacketizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager packetizer = (IDvrStreamManager)livePacketizer;
					IDvrStreamStore liveDvrStore = packetizer.getDefaultStreamingStore();
					if (liveDvrStore == null || !liveDvrStore.canPlay())
					{
						if (warnNoPacketizer)
						{
							String ctxStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
				 			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 124 + 60), FileChunk.copyValueOf(11 * 59, ""), ctxStr, liveDvrStore));
				 			warnNoPacketizer = false;
						}
					}
					else
					{
						String secret = packetizer.getEncryptionRepeaterSharedSecret();

						// An encrypted store with no shared secret sends nothing, and the error is
						// logged only once.
						if (StringUtils.isEmpty(secret) && liveDvrStore.hasEncryption())
						{
							if (warnEncryption)
							{
								String ctxStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
					 			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 403 / 102), FileChunk.copyValueOf(15 + 66, ""), ctxStr, FileChunk.copyValueOf(-26 - 48, "")));
					 			warnEncryption = false;
							} 							
						}
						else
						{
							warnNoPacketizer = true;
							warnEncryption = true;
							
							List<DvrRepeaterHolder> holders = new ArrayList<DvrRepeaterHolder>();  
							int packetizerIdNew = livePacketizer.getLiveStreamPacketizerId();
	
							// A changed id, including the first call when packetizerId is still
							// -1, restarts from the initial items. These are preceded by a
							// repeater message whose text depends on whether the previous id was
							// positive.
							if (packetizerId != packetizerIdNew)
							{
								lastSequence = -1;
		
								holders.add(DvrRepeaterHolder.createRepeaterMessage(packetizerId > 0 ? FileChunk.copyValueOf(196 / 65, "") : Base64.insert("", 82 + 47))); 
								packetizer.getInitialRepeaterItems(holders);
							}
							else
							{
								packetizer.getRepeaterItemsDvr(holders, lastSequence);
							}
							packetizerId = packetizerIdNew;
							
							int holdersCount = holders.size();
							if (holdersCount > 0)
							{
								numBytesRead += sendRepeaterHolders(holders, secret, os, streamData, chunkState, modChunkState, absFrameTimecode);
								// The next fetch asks for items after the last one sent; for
								// example, a last sequence of 41 sets lastSequence to 42.
								lastSequence = holders.get(holdersCount-1).getSequence() + 1;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 21 * 43) + e.toString());
			e.printStackTrace();
		}

		return numBytesRead;
	}

	public boolean play(IMediaStream mediaStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Items whose serialization returns null are skipped; an exception stops the loop, and the
	 * bytes counted so far are returned.
	 */
	private final int sendRepeaterHolders(List<DvrRepeaterHolder> holders, String secret, OutputStream os, AMFObj streamData, AMFObj chunkState, AMFObj modChunkState, long[] absFrameTimecode)
	{
		int numBytesRead=0;
		  
		try {
			for(DvrRepeaterHolder hh:holders)
			{
				DvrRepeaterHolderSerialized chunk = hh.serialize(secret);
			
				if (chunk == null)
					continue;

				numBytesRead += packetOutput(os, chunk.getHeader(), chunk.getHoffset(), chunk.getHlen(), chunk.getData(), chunk.getDoffset(), chunk.getDlen(), chunk.getTimecode(), chunk.getType(), chunkState, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(99 - 89, "") + e.toString());
		}
		
		return numBytesRead;
	}

	/**
	 * Writes one message as a header plus the payload data followed by data2, in pieces of at most
	 * sendChunkSize. chunkState keeps the previous timecode, size, type and source so that later
	 * headers can leave out unchanged fields. The returned count includes all header bytes.
	 */
	public int packetOutput(OutputStream os, byte[] data, int doffset, int dlen, byte[] data2, int doffset2, int dlen2, long absTimecode, int chunkType, AMFObj chunkState, byte[] tmp, int sendChunkSize) 
	{	
		int numBytesOut = 0;
		try 
		{
			int chunkId = chunkState.getId();
			int chunkSrc = 1;
			int chunkLen = dlen + dlen2;
			 
			// A full header is needed for a new chunk stream or when the timecode goes backwards;
			// in those cases the absolute timecode is sent instead of a delta.
			boolean writeHeader = chunkState.isNew();
			IFasterByteArrayWriteReference bos = null;

			if (os instanceof IFasterByteArrayWriteReference)
				bos = (IFasterByteArrayWriteReference)os;
			
			if (!writeHeader)
				writeHeader = absTimecode < chunkState.getAbsTimecode();
			// For example, a previous timecode of 1000 and a current one of 1040 give a delta of
			// 40; with a full header, absTimecode is sent unchanged.
			long deltaTime = writeHeader?absTimecode:(absTimecode-chunkState.getAbsTimecode());
			
			chunkState.setAbsTimecodeLong(absTimecode);

			boolean fullHeader = writeHeader; 
			chunkState.setNew(false);
			
			// offset counts the header bytes used in tmp: 1 for the id byte, plus 4 for the
			// source, 4 for length and type, and 3 for the timecode. Because a full header sets
			// every field, the possible totals are 1, 4, 8 or 12.
			int offset = 1;
			tmp[0] = (byte)(0xFF & chunkId);
			// A changed source forces fullHeader, which also forces the length and timecode fields
			// below.
			if (fullHeader || chunkState.getSrc() != chunkSrc)
			{
				fullHeader = true;
				//offset = 4 bytes
				tmp[8] = (byte)(0xFF & chunkSrc);
				tmp[9] = (byte)(0xFF & (chunkSrc>>8));
				tmp[10] = (byte)(0xFF & (chunkSrc>>16));
				tmp[11] = (byte)(0xFF & (chunkSrc>>24));
				offset += 4;
				chunkState.setSrc(chunkSrc);
			}
			if (fullHeader || chunkState.getSize() != chunkLen)
			{
				fullHeader = true;
				//offset = 4 bytes
				tmp[4] = (byte)(0xFF & (chunkLen>>16));
				tmp[5] = (byte)(0xFF & (chunkLen>>8));
				tmp[6] = (byte)(0xFF & (chunkLen));
				tmp[7] = (byte)chunkType;
				offset += 4;
				chunkState.setSize(chunkLen);
				chunkState.setType(chunkType);
			}
			
			boolean extendedTimecode = false;
			if (fullHeader || chunkState.getTimecode() != deltaTime || chunkState.isLastSentAbsTimecode())
			{
				// A delta at or above 0xFFFFFF puts 0xFFFFFF in the 3-byte field and adds a 4-byte
				// timecode after the header; for example, 0x1000000 is written as 01 00 00 00.
				long maskedDelta = deltaTime & 0xFFFFFF;
				extendedTimecode = deltaTime >= 0xFFFFFF;
				if (extendedTimecode)
					maskedDelta = 0xFFFFFF;
				 
				tmp[1] = (byte)(0xFF & (maskedDelta>>16));
				tmp[2] = (byte)(0xFF & (maskedDelta>>8));
				tmp[3] = (byte)(0xFF & (maskedDelta));
				offset += 3;
				// After a full header the stored delta is 0, so the next chunk's delta is compared
				// against 0.
				chunkState.setTimecode(writeHeader?0:deltaTime);
			}
			chunkState.setLastSentAbsTimecode(writeHeader);
			
			// Ids of 64 and above use a 2-byte basic header holding id-64, or 3 bytes when id-64
			// exceeds 255. The top bits of the first byte give the format: 0xC0 for offset 1, 0x80
			// for 4, 0x40 for 8 and 0x00 for 12. For example, id 70 with offset 8 writes 0x40, 6.
			if (chunkId >= 64)
			{
				int chunkIdOffset = chunkId - 64;
				int chunkLenSize = 2;
				if (chunkIdOffset > 255)
					chunkLenSize++;
				byte[] header = new byte[chunkLenSize];
				switch(offset)
				{
				case 1:
					header[0] = (byte)(0xC0 + (chunkLenSize-2));
					break;
				case 4:
					header[0] = (byte)(0x80 + (chunkLenSize-2));
					break;
				case 8:
					header[0] = (byte)(0x40 + (chunkLenSize-2));
					break;
				case 12:
					header[0] = (byte)(0x00 + (chunkLenSize-2));
					break;
				}
				
				header[1] = (byte)(0xFF & chunkIdOffset);
				if(chunkLenSize == 3)
					header[2] = (byte)(0xFF & (chunkIdOffset>>8));
				
				// Copies the used header bytes into an exact-length array before writing them
				// through the reference interface.
				if (bos != null) 
				{
					bos.write(header, 0, header.length, true);					
					byte[] htmp = new byte[offset-1];
					System.arraycopy(tmp, 1, htmp, 0, offset-1);
					bos.write(htmp, 0, htmp.length, true);
				}
				else
				{
					os.write(header, 0, header.length);
					os.write(tmp, 1, offset-1);
				}

				// Counts the basic header plus the message-header bytes after tmp[0].
				numBytesOut += offset + chunkLenSize - 1;
			}
			else
			{
				// Below id 64 the format bits are ORed into tmp[0], and offset 12 adds nothing;
				// for example, id 3 with offset 4 gives 0x83.
				switch(offset)
				{
				case 1:
					tmp[0] |= (byte)0xC0;
					break;
				case 4:
					tmp[0] |= (byte)0x80;
					break;
				case 8:
					tmp[0] |= (byte)0x40;
					break;
				}

				if (bos != null) 
				{
					byte[] htmp = new byte[offset];
					System.arraycopy(tmp, 0, htmp, 0, offset);
					bos.write(htmp, 0, htmp.length, true);
				}
				else
				{
					os.write(tmp, 0, offset);
				}
				
				numBytesOut +=  offset;
			}
			
			// The extended timecode follows the header as 4 big-endian bytes.
			if (extendedTimecode)
			{
				tmp[0] = (byte)(0xFF & (deltaTime>>24));
				tmp[1] = (byte)(0xFF & (deltaTime>>16));
				tmp[2] = (byte)(0xFF & (deltaTime>>8));
				tmp[3] = (byte)(0xFF & (deltaTime));
				
				if (bos != null) 
				{
					byte[] htmp = new byte[4];
					System.arraycopy(tmp, 0, htmp, 0, 4);
					bos.write(htmp, 0, htmp.length, true);
				}
				else
				{
					os.write(tmp, 0, 4);
				}
				
				numBytesOut += 4;
			}
			
			// A zero-length message writes only the header.
			if (chunkLen > 0) 
			{
				int max = dlen + dlen2;
				int plen = 0;
				int numBytesToWrite = 0;
				int numBytesWritten = 0;
				int numBytesWritten2 = 0;
				do
				{
					// Each piece after the first gets a 0xC0-format continuation header and, when
					// extended, repeats the 4-byte timecode.
					if (numBytesWritten + numBytesWritten2 > 0)
					{
						if (chunkId >= 64)
						{
							int chunkIdOffset = chunkId - 64;
							int chunkLenSize = 2;
							if (chunkIdOffset > 255)
								chunkLenSize++;
							
							tmp[0] = (byte)(0xC0 + (chunkLenSize-2));
							tmp[1] = (byte)(0xFF & chunkIdOffset);
							if(chunkLenSize == 3)
								tmp[2] = (byte)(0xFF & (chunkIdOffset>>8));
							
							if (bos != null) 
							{
								byte[] htmp = new byte[chunkLenSize];
								System.arraycopy(tmp, 0, htmp, 0, chunkLenSize);
								bos.write(htmp, 0, htmp.length, true);
							}
							else
							{
								os.write(tmp, 0, chunkLenSize);
							}
							
							numBytesOut += chunkLenSize;
						}
						else
						{
							tmp[0] = (byte)(0xFF & chunkId | 0xC0);

							if (bos != null) 
							{
								byte[] htmp = new byte[1];
								System.arraycopy(tmp, 0, htmp, 0, 1);
								bos.write(htmp, 0, htmp.length, true);
							}
							else
							{
								os.write(tmp, 0, 1);
							}
								
							numBytesOut++;
						}
						
						if (extendedTimecode)
						{
							tmp[0] = (byte)(0xFF & (deltaTime>>24));
							tmp[1] = (byte)(0xFF & (deltaTime>>16));
							tmp[2] = (byte)(0xFF & (deltaTime>>8));
							tmp[3] = (byte)(0xFF & (deltaTime));
							
							if (bos != null) 
							{
								byte[] htmp = new byte[4];
								System.arraycopy(tmp, 0, htmp, 0, 4);
								bos.write(htmp, 0, htmp.length, true);
							}
							else
							{
								os.write(tmp, 0, 4);
							}
							
							numBytesOut += 4;
						}
					}
					
					// Each piece takes up to sendChunkSize bytes, from data first and then from
					// data2; for example, with dlen 100, dlen2 50 and a chunk size of 128, the
					// pieces are 100+28 and then 22.
					plen = sendChunkSize;
					if (plen > max - (numBytesWritten + numBytesWritten2))
						plen = max - (numBytesWritten + numBytesWritten2);

					if (plen > 0 && numBytesWritten < dlen)
					{						
						numBytesToWrite=plen;
						if (numBytesToWrite > dlen-numBytesWritten)
							numBytesToWrite = dlen - numBytesWritten;
						
						if (bos != null) 
						{
							bos.write(data, doffset+numBytesWritten, numBytesToWrite, true);
						}
						else
						{
							os.write(data, doffset+numBytesWritten, numBytesToWrite);
						}
						
						numBytesWritten += numBytesToWrite;
						numBytesOut += numBytesToWrite;
						plen-=numBytesToWrite;
					}
					if (plen > 0 && numBytesWritten2 < dlen2)
					{
						numBytesToWrite=plen;
						if (numBytesToWrite > dlen2-numBytesWritten2)
							numBytesToWrite = dlen2 - numBytesWritten2;

						if (bos != null) 
						{
							bos.write(data2, doffset2+numBytesWritten2, numBytesToWrite, true);
						}
						else
						{
							os.write(data2, doffset2+numBytesWritten2, numBytesToWrite);
						}

						numBytesWritten2 += numBytesToWrite;
						numBytesOut += numBytesToWrite;
						plen-=numBytesToWrite;
					}
					
				}
				while (numBytesWritten + numBytesWritten2 < max);
			}	
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(17 + 27, "") + e.toString());
			e.printStackTrace();
		}		

		return numBytesOut;
	}
	
	/**
	 * Builds an application, instance and stream label for log messages. It falls back to a fixed
	 * string when appInstance is null and leaves out the stream name when mediaStream is null.
	 */
	public String getContextStr()
	{
		String ctxStr;
		if (appInstance != null)
			ctxStr = appInstance.getApplication().getName()+""+appInstance.getName()+"";
		else
			ctxStr =  Base64.insert("", 315 / 79);
		if (mediaStream != null)
			ctxStr += mediaStream.getName();
		return ctxStr;
	}
}
