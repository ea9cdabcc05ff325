/*
 * Sends the items of a San Jose live packetizer to a repeater client by wrapping each serialized
 * holder in RTMP chunks written to an output stream. init records the packetizer and repeater
 * names and whether the repeater packetizer exists. The first play call locks the repeater
 * streams, and close unlocks them. Each later play call fetches the packetizer, collects the
 * holders after lastSequence, passes them through sendHolders to packetOutput, and moves
 * lastSequence past the last holder. workBuffer is sized to the client's send chunk size and is
 * reused as scratch space for chunk headers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer 
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> logClass = SanJoseStreamerLiveRepeaterPlayer.class;
	private IMediaStream mediaStream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * Sequence number handed to the packetizer when asking for holders; it is reset to -1 whenever
	 * the packetizer id changes.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch space for chunk headers and extended timestamps; it only ever grows, see
	 * checkWorkBuffer.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	
	/**
	 * Id of the packetizer read on the previous call, or -1 before the first read.
	 */
	private int lastPacketizerId = -1;
	/**
	 * Keeps the missing-packetizer warning to once per stretch in which the packetizer is absent.
	 */
	private boolean warnOnMissingPacketizer = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init; only when it is true does the first play call lock the repeater streams.
	 */
	private boolean hasRepeaterPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;

	/**
	 * Must run before play, because play reads mediaStream, appInstance and both names stored
	 * here.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream,streams);
		this.mediaStream = stream;
		
		liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();
		liveStreamRepeaterName = mediaStream.getLiveStreamRepeater();
		
		appInstance = streams.getAppInstance();
    	hasRepeaterPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
	}
	
	public void close()
	{
		// Releases the lock taken on the first play before the base class closes.
		streamLock.unlockRepeaterStreams(appInstance);
		
		super.close();
	}

	/**
	 * Allocates only when there is no buffer or it is smaller than requested, so sizes 4096 then
	 * 128 keep the 4096-byte buffer.
	 */
	protected void checkWorkBuffer(int readDataLen)
	{
		boolean resetBuffer = false;
		
		if (workBuffer == null)
			resetBuffer = true;
		else if (workBuffer.length < readDataLen)
			resetBuffer = true;
		
		if (resetBuffer)
			workBuffer = new byte[readDataLen];
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj player, AMFObj flashHeader, AMFObj httpHeader, long[] currentPacketTimecode)
	{
		// This overload sends nothing and reports 0 bytes.
		return 0;
	}

	public int play(OutputStream out, AMFObj player, AMFObj flashHeader, AMFObj httpHeader, long[] currentPacketTimecode)
	{
		int sendSize = 0;
		
		// The lock is taken once, on the first call, and only if init found the repeater
		// packetizer.
		if (firstPlay)
		{
    		if (hasRepeaterPacketizer)
    		{
    			String streamName = mediaStream.getName();
    	        String applicationInstance = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
    	        
    			String playerId = FileChunk.copyValueOf(954 / 162, "");
    			streamLock.lockRepeaterStreams(applicationInstance,appInstance, liveStreamPacketizerName, liveStreamRepeaterName, playerId);
    		}
    		
    		firstPlay = false;
		}
		
		Client client = (Client)mediaStream.getClient();
		// Read on every call, so chunking follows the client's current chunk size.
		sendChunkSize = client.getSendChunkSize();

		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = mediaStream.getName();
			MediaStreamMap streams = mediaStream.getStreams();
			
			// The packetizer is looked up on every call, so a replaced packetizer is picked up on
			// the next call.
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, liveStreamPacketizerName, false);
			// With no packetizer nothing is sent and 0 is returned; a packetizer of another type
			// is also skipped without a warning.
			if (packetizer == null)
			{
				if (warnOnMissingPacketizer)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("",930 / 140)+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+FileChunk.copyValueOf(31 * 37, "")+liveStreamPacketizerName);
					warnOnMissingPacketizer = false;
				}
			}
			else if (packetizer instanceof LiveStreamPacketizerSanJose)
			{
				// The packetizer is present again, so a later disappearance warns once more.
				warnOnMissingPacketizer = true;
				List<SanJoseRepeaterHolder> sjmsg = new ArrayList<SanJoseRepeaterHolder>();
				
				int curLiveStreamPacketizerId = packetizer.getLiveStreamPacketizerId();
				
				// A different packetizer id means its sequences start over. A repeater message
				// goes first, and its text depends on whether a positive earlier id was seen.
				if (lastPacketizerId != curLiveStreamPacketizerId)
				{
	        		lastSequence = -1;
					sjmsg.add(SanJoseRepeaterHolder.createRepeaterMessage((lastPacketizerId > 0 ) ? FileChunk.copyValueOf(38 - -12, ""):FileChunk.copyValueOf(-4 - 46, "")));
				}
				lastPacketizerId = curLiveStreamPacketizerId;
					
				LiveStreamPacketizerSanJose spacketizer = (LiveStreamPacketizerSanJose)packetizer;
				
				// Appends the holders after lastSequence to sjmsg, behind any queued repeater
				// message.
				spacketizer.getRepeaterItemsSanJose(sjmsg, lastSequence);

				int msgSize = sjmsg.size();
				
				if (msgSize > 0)
				{
					int pmsgSize = sendHolders(sjmsg, out, player, flashHeader, httpHeader, currentPacketTimecode);
			
					sendSize = sendSize + pmsgSize;
					// The next request starts one past the last holder sent; for example, a last
					// sequence of 41 gives 42.
					lastSequence = sjmsg.get(msgSize-1).getSequence()+1;
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged, and the bytes counted so far are returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",25 + 37)+e.toString());
		}
		
		return sendSize;
	}
	
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}
	
    /**
     * Serializes each holder in order and writes it with packetOutput, sharing workBuffer and
     * sendChunkSize. Holders that serialize to null are skipped.
     */
    private final int sendHolders(List<SanJoseRepeaterHolder> sjh, OutputStream out, AMFObj player, AMFObj flashHeader, AMFObj httpHeader, long[] currentPacketTimecode)
	{
		int sendSize = 0;

		try
		{
	        for (SanJoseRepeaterHolder holderSanJoseRepeater:sjh)
	        {
	        	SanJoseRepeaterHolderSerialized serializedHolder = holderSanJoseRepeater.serialize();
	        	
	        	if (serializedHolder == null)
	        		continue;
	        	
	        	byte[] header = serializedHolder.getHeader();
	        	byte[] data = serializedHolder.getData();

	        	packetOutput(out, header, serializedHolder.getHoffset(), serializedHolder.getHlen(),data,serializedHolder.getDoffset(), serializedHolder.getDlen(),serializedHolder.getTimecode(), serializedHolder.getType(), flashHeader, workBuffer,sendChunkSize);
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",-27 + 37)+e.toString());
		}

		return sendSize;
	}
    
    /**
     * Writes one message as RTMP chunks. The message header is compressed against the chunk-stream
     * state kept in player: last stream id, length, type and timecode. Then comes an optional
     * extended timestamp, then the header bytes and data bytes split into sendChunkSize pieces.
     * Returns the total number of bytes written.
     */
    public int packetOutput(OutputStream out, byte[] headerPacket, int hOffset, int hLen,byte[] dataPacket, int dOffset, int dLen,long timecode, int type, AMFObj player, byte[] workBufferByte,int sendChunkSize)
	{
		int sendSize = 0;
		
		try
		{
	    	int headerIdx =0;
	    	// Header length built up in workBuffer, starting with the one basic-header byte.
	    	int size = 1;
	    	int id = player.getId();
	    	int src = 1;
	    	int dataLength = hLen+dLen;
	    	long timeCandidate = timecode;
			// A new chunk stream gets an absolute timestamp instead of a delta.
			boolean bExtendedTimestamp = player.isNew();
			int absNumBytes = 0;
			
			IFasterByteArrayWriteReference fbwout = null;
			
			if (out instanceof IFasterByteArrayWriteReference) {
				fbwout = (IFasterByteArrayWriteReference)out;
			}
			
			// A timecode that goes backwards cannot be sent as a delta, so it is sent as an
			// absolute value.
			if (!bExtendedTimestamp)
				bExtendedTimestamp = timeCandidate < player.getAbsTimecode();

			// Delta example: a stored absolute 1000 and a timecode of 1040 give time 40.
			long time = bExtendedTimestamp ? timeCandidate : timeCandidate - player.getAbsTimecode();
			player.setAbsTimecodeLong(timeCandidate);

			// Cascades downward: once a field is written, every field after it must be written
			// too, because shorter formats only drop trailing fields. Only 1, 4, 8 or 12 header
			// bytes can result.
			boolean bExtendedTimestamp2 = bExtendedTimestamp;
			player.setNew(false);

			boolean writeExtendedTimestamp = false;
			
			// chunk header
			workBufferByte[headerIdx] = (byte)(0xff&id);
			
			// Message stream id, little-endian in bytes 8 to 11, written on a change or with an
			// absolute timestamp.
			if(bExtendedTimestamp2 || player.getSrc() != src)
			{
				workBufferByte[8] = (byte)(0xff&src);
				workBufferByte[9] = (byte)(0xff&(src>>8));
				workBufferByte[10] = (byte)(0xff&(src>>16));
				workBufferByte[11] = (byte)(0xff&(src>>24));

				player.setSrc(src);
				size+=4;
				bExtendedTimestamp2 = true;
			}
				

			// Message length as 3 big-endian bytes in 4 to 6, and type in byte 7.
			if(bExtendedTimestamp2 || player.getSize() != dataLength)
			{
				workBufferByte[4] = (byte)(0xff&(dataLength>>16)); // Size
				workBufferByte[5] = (byte)(0xff&(dataLength>>8)); // Size
				workBufferByte[6] = (byte)(0xff&dataLength); // Size
				workBufferByte[7] = (byte)(type); // Type

				player.setSize(dataLength);
				player.setType(type);
				size+=4;
				bExtendedTimestamp2 = true;
			}
				
			// The timecode is also rewritten after an absolute send, so the following delta is
			// explicit.
			if (bExtendedTimestamp2 || player.getTimecode() != time || player.isLastSentAbsTimecode())
			{
				long mask = 0xFFFFFF;
				long maskedTime = time & mask;
				// Times of 0xFFFFFF or more put 0xFFFFFF in the field, and the full 4 bytes
				// follow; for example, 20000000 exceeds 16777215.
				writeExtendedTimestamp = time >= mask;
				if (writeExtendedTimestamp)
					maskedTime = mask;

				workBufferByte[1] = (byte)(0xFF&(maskedTime>>16)); // timecode
				workBufferByte[2] = (byte)(0xFF&(maskedTime>>8)); // timecode
				workBufferByte[3] = (byte)(0xFF&maskedTime); // timecode

				// Stores the delta just sent, or 0 after an absolute timestamp.
				player.setTimecode(bExtendedTimestamp ? 0 : time);
				size+=3;
				bExtendedTimestamp2 = true;
			}
				
			player.setLastSentAbsTimecode(bExtendedTimestamp);

			// Ids of 64 and up need a 2-byte or 3-byte basic header holding id-64. For example, id
			// 400 gives q 336 (0x150), which needs 3 bytes: 0x50, then 0x01.
			if(id >= 64)
			{
				int q = id -64;

				int len = q > 255 ? 3 : 2;

				byte[] data = new byte[len];
				// Header sizes 1, 4, 8 and 12 map to formats 3, 2, 1 and 0 in the top two bits.
				// The low bit picks the 2-byte or 3-byte form.
				switch(size)
				{
					case 1:
						data[0] = (byte)(0xc0 + (len-2));
						break;
					case 4:
						data[0] = (byte)(0x80 + (len-2));
						break;
					case 8:
						data[0] = (byte)(0x40 + (len-2));
						break;
					case 12:
						data[0] = (byte)(0x0 + (len-2));
						break;
				}

				data[1] = (byte)(q & 0xFF);
				if(len ==3)
					data[2] = (byte)((q & 0xFF00)>>8);

                if (fbwout != null)
                {
    				fbwout.write(data, 0, len, true);
    		        byte[] copyData = new byte[size-1];
    		        // Skips byte 0 of workBuffer, because the multi-byte basic header in data
    		        // replaces it.
    		        System.arraycopy(workBufferByte, 1, copyData, 0, size-1);
    				fbwout.write(copyData, 0, copyData.length, true);
                }
                else
                {
    				out.write(data, 0, len);
    				out.write(workBufferByte, 1, size-1);
                }

				// len basic-header bytes plus size-1 message-header bytes.
				sendSize = sendSize + size + len -1;
			}
			else
			{
				// Ids below 64 carry the format in the top bits of byte 0; size 12 leaves them 0.
				switch (size) {
					case 1: workBufferByte[0] |= 0xc0;break;
					case 4: workBufferByte[0] |= 0x80;break;
					case 8: workBufferByte[0] |= 0x40;break;
				}
                if (fbwout != null)
                {
                    byte[] copyData = new byte[size];
                    System.arraycopy(workBufferByte, 0, copyData, 0, size);
    				fbwout.write(copyData, 0, copyData.length, true);
                }
                else
                {
    				out.write(workBufferByte, 0, size);
                }
				sendSize = sendSize + size;
			}
				
			// Extended timestamp for first chunk
			if(writeExtendedTimestamp)
			{
				// The 4 big-endian extended-timestamp bytes follow the message header of the first
				// chunk.
				size = 0;
				workBufferByte[size++] = (byte)(0xFF&(time>>24)); // extended timestamp
				workBufferByte[size++] = (byte)(0xFF&(time>>16)); // extended timestamp
				workBufferByte[size++] = (byte)(0xFF&(time>>8)); // extended timestamp
				workBufferByte[size++] = (byte)(0xFF&time); // extended timestamp

                if (fbwout != null)
                {
                    byte[] copyData = new byte[size];
                    System.arraycopy(workBufferByte, 0, copyData, 0, size);
    				fbwout.write(copyData, 0, copyData.length, true);
                }
                else
                {
    				out.write(workBufferByte, 0, size);
                }
                sendSize = sendSize + size;
			}

			// pos counts header bytes sent and pos2 data bytes sent; each chunk takes header bytes
			// first. For example, hLen 100, dLen 300 and a chunk size of 128 give chunks of 128
			// (100 header plus 28 data), 128, 128 and 16.
			if (dataLength > 0)
			{
				long recSize = dataLength;
				int numBytes = 0;
				int recNumBytes =0;
				int pos = 0;
				int pos2 = 0;
				while (recSize > 0)
				{
					// Every chunk after the first starts with a format-3 basic header and repeats
					// the extended timestamp if the first chunk had one.
					if (pos + pos2 > 0)
					{
						if(id >= 64)
						{
							int q = id -64;

							int len = q > 255 ? 3 : 2;

							byte[] data = new byte[len];

							data[0] = (byte)(0xc0 + (len-2));
							data[1] = (byte)(0xFF&q);
							if(len ==3)
								data[2] = (byte)(0xFF&(q>>8));
							
			                if (fbwout != null)
			                {
			                    byte[] copyData = new byte[len];
			                    System.arraycopy(data, 0, copyData, 0, len);
			    				fbwout.write(copyData, 0, copyData.length, true);
			                }
			                else
			                {
			                    out.write(data, 0, len);
			                }
							sendSize = sendSize + len;
						}
						else {
							// Byte 0 is rebuilt, because the extended timestamp bytes may have
							// overwritten workBuffer.
							workBufferByte[0] = (byte)((0xff&id) | 0xc0);
			                byte[] copyData = new byte[1];
			                System.arraycopy(workBufferByte, 0, copyData, 0, 1);
                            if (fbwout != null)
                            {
                                fbwout.write(copyData, 0, copyData.length, true);
                            }
                            else
                            {
                                out.write(workBufferByte, 0, 1);
                            }
							sendSize = sendSize+1;
						}
						
						if (writeExtendedTimestamp)
						{
							absNumBytes = 4;

							workBufferByte[0] = (byte)(0xFF&(time>>24)); // extended timestamp
							workBufferByte[1] = (byte)(0xFF&(time>>16)); // extended timestamp
							workBufferByte[2] = (byte)(0xFF&(time>>8)); // extended timestamp
							workBufferByte[3] = (byte)(0xFF&time); // extended timestamp
							
			                if (fbwout != null)
			                {
			                    byte[] copyData = new byte[absNumBytes];
			                    System.arraycopy(workBufferByte, 0, copyData, 0, absNumBytes);
			    				fbwout.write(copyData, 0, copyData.length, true);
			                }
			                else
			                {
			                    out.write(workBufferByte, 0, absNumBytes);
			                }
							sendSize = sendSize + absNumBytes;
						}
					}
					numBytes = sendChunkSize;

					// The last chunk carries only what remains of the message.
					if(numBytes > dataLength - (pos + pos2)) {
						numBytes = dataLength - (pos + pos2);
					}
	
					recNumBytes = numBytes;
					// header bytes
					if (numBytes > 0 && pos < hLen)
					{
						int eNumBytes = numBytes;
						if (eNumBytes > hLen - pos)
							eNumBytes = hLen - pos;

						if (fbwout != null)
						{
							fbwout.write(headerPacket, hOffset+pos, eNumBytes, true);
						}
						else
						{
							out.write(headerPacket, hOffset+pos, eNumBytes);
						}
						pos = pos + eNumBytes;
						sendSize = sendSize + eNumBytes;
						recNumBytes = numBytes - eNumBytes;
					}
					
					// data bytes
					if (recNumBytes > 0 && pos2 < dLen)
					{
						int eNumBytes = recNumBytes;
						if (eNumBytes > dLen - pos2)
							eNumBytes = dLen-pos2;

						if (fbwout != null)
						{
							fbwout.write(dataPacket, dOffset+pos2, eNumBytes, true);
						}
						else
						{
							out.write(dataPacket, dOffset+pos2, eNumBytes);
						}
						pos2 = pos2 + eNumBytes;
						sendSize = sendSize + eNumBytes;
						recNumBytes = recNumBytes - eNumBytes;
					}
					 
					// Bytes still to send across header and data together.
					recSize = dataLength - (pos + pos2);
				}
			}
		}
		catch(Exception e)
		{
			// The error is logged, and the bytes written before the failure are still returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",763 / 140)+e.toString());
			
			e.printStackTrace();
		}
		
		return sendSize;	
	}
}
