/*
 * Pulls repeater items from a named Smooth Streaming live packetizer on each call of the
 * five-argument play and writes them to the client's output stream as chunked packets. The first
 * play call locks the repeater streams if a packetizer existed under the repeater name at init,
 * and close unlocks them. Each call fetches the audio and video items newer than the sequences it
 * last saw. It puts any header items first: a repeater message when the packetizer id changes, and
 * key info once. sendItems then merges audio and video by timecode, and packetOutput frames each
 * item into chunks.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SmoothStreamerLiveRepeaterPlayer> logClass = SmoothStreamerLiveRepeaterPlayer.class;

	private IMediaStream stream = null;
	private String packetizerName = null;

	private String repeaterName = null;
	
	/**
	 * Stays -1 until items arrive and is reset to -1 whenever the packetizer id changes; otherwise
	 * holds one past the last audio sequence received.
	 */
	private long audioSequence = -1;
	private long videoSequence = -1;

	/**
	 * Scratch space for the chunk header bytes in packetOutput, which writes up to index 11. It is
	 * grown to the client's send chunk size and never shrunk.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	
	/**
	 * Id of the packetizer read on the previous call; a different id means the source packetizer
	 * was replaced.
	 */
	private int packetizerId = -1;
	
	/**
	 * Limits the missing-packetizer warning to one per outage; it is set again as soon as a
	 * packetizer is found.
	 */
	private boolean warnOnMissing = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	
	/**
	 * Captured in init from the repeater name; decides whether the first play call locks the
	 * repeater streams.
	 */
	private boolean packetizerExists = false;
    private IApplicationInstance appInstance = null;
    
    private boolean firstPlay = true;

    private boolean sendPlayReadyKey = true;
    
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.stream = stream;
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();
		this.appInstance = streams.getAppInstance();

		packetizerExists = appInstance.containsLiveStreamPacketizer(this.repeaterName);
	}

	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Reallocates only when the buffer is absent or too small, so a larger earlier buffer is kept.
	 * A reallocation discards the old contents.
	 */
	protected void checkWorkBuffer(int workBufferSize)
	{
		boolean resetWorkBuffer = false;

		if(workBuffer == null)
			resetWorkBuffer = true;
		else if(workBuffer.length < workBufferSize)
			resetWorkBuffer = true;

		if(resetWorkBuffer)
			workBuffer = new byte[workBufferSize];
	}

	/**
	 * Returns true without doing anything; the output work happens in the five-argument play
	 * overload.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	public int play(IMediaStream stream, OutputStream os, AMFObj amfObj, AMFObj amfReq, AMFObj amfDataObj, long[] lastTimecode)
	{
		return 0;
	}

	public int play(OutputStream os, AMFObj amfObj, AMFObj amfDataObj, AMFObj amfReq, long[] lastTimecode)
	{
		int writedDataLen = 0;
		
		// Runs once per player. The lock is taken here rather than in init, and firstPlay is
		// cleared even when no lock is taken.
		if (firstPlay)
		{
			if (packetizerExists)
			{
				String streamName = stream.getName();
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String uniqueId = Base64.insert("", 61*3);
				streamLock.lockRepeaterStreams(mediaCasterName, appInstance, this.packetizerName, repeaterName, uniqueId);
			}
			
			firstPlay = false;
		}
		
		// Read on every call, so a change in the client's chunk size applies to the items sent in
		// this call, and the work buffer grows to match.
		sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = stream.getName();
			ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(streamName, this.packetizerName, false);
			if (packetizer == null)
			{
				if (warnOnMissing)
				{
					IApplicationInstance appInstance = stream.getStreams().getAppInstance();
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 30 -11)
							+ appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.insert("", 123 -71) + packetizerName);
					warnOnMissing = false;
				}
			}
			else if (packetizer instanceof LiveStreamPacketizerSmoothStreaming)
			{
				warnOnMissing = true;

				List<SmoothStreamingRepeaterHolder> headerItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				int id = packetizer.getLiveStreamPacketizerId();
				// Sequences from an old packetizer do not carry over, so both are reset and a
				// repeater message is queued ahead of the media. The message depends on whether a
				// positive id was seen before, so the first packetizer after start (packetizerId
				// still -1) gets the other message.
				if (this.packetizerId != id)
				{
					audioSequence = -1;
					videoSequence = -1;
					headerItems.add(SmoothStreamingRepeaterHolder.createRepeaterMessage((packetizerId > 0) ? Base64.insert("", 41 *57) : Base64.insert("", 47 *29)));
					
				}
				packetizerId = id;
				
				LiveStreamPacketizerSmoothStreaming streaming = (LiveStreamPacketizerSmoothStreaming)packetizer;
				
				// Offered only on the first call that finds a matching packetizer. If the key info
				// is null then, this player never sends it, even after the packetizer id changes.
				if(sendPlayReadyKey)
				{
					PlayReadyKeyInfo keyInfo = streaming.getPlayReadKeyInfo();
					if (keyInfo != null)
					{
						SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
						holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEY);
						holder.setPlayReadyKeyInfo(keyInfo);
						headerItems.add(holder);
					}
					sendPlayReadyKey = false;
				}
				
				List<SmoothStreamingRepeaterHolder> audioItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				List<SmoothStreamingRepeaterHolder> videoItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				
				streaming.getRepeaterAudioItems(audioItems, audioSequence);
				streaming.getRepeaterVideoItems(videoItems, videoSequence);
				
				// Example: if the last audio item returned has sequence 41, the next call passes
				// 42 to getRepeaterAudioItems.
				if (audioItems.size() > 0)
					audioSequence = audioItems.get(audioItems.size()-1).getSequence()+1;
				if (videoItems.size() > 0)
					videoSequence = videoItems.get(videoItems.size()-1).getSequence()+1;
				
				if (headerItems.size()+audioItems.size()+videoItems.size() > 0)
					writedDataLen += sendItems(headerItems,audioItems, videoItems,os, amfObj, amfDataObj, amfReq, lastTimecode);
			}
		}
		catch (Exception e)
		{
			// Any exception is logged here, and the byte count reached so far is returned.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(1444/241, "") + e.toString());
		}

		return writedDataLen;
	}
	
	/**
	 * Writes the header items in list order, then interleaves audio and video by ascending
	 * timecode. It removes items from the front of both lists until they are empty and returns the
	 * total bytes that packetOutput reports.
	 */
	private final int sendItems(List<SmoothStreamingRepeaterHolder> headerItems,  List<SmoothStreamingRepeaterHolder> audioItems, List<SmoothStreamingRepeaterHolder> videoItems, OutputStream os, AMFObj amfObj, AMFObj amfDataObj, AMFObj amfReq, long[] lastTimecode)
	{
		int writedLen = 0;
		try
		{
			for(SmoothStreamingRepeaterHolder holder:headerItems)
			{
				SmoothStreamingRepeaterHolderSerialized out = holder.serialize();
				writedLen += packetOutput(os, out.getHeader(), out.getHoffset(), out.getHlen(), out.getData(), out.getDoffset(), out.getDlen(), out.getTimecode(), out.getType(), amfDataObj, workBuffer, sendChunkSize);				
			}
			
			int a = audioItems.size();
			int v = videoItems.size();

			SmoothStreamingRepeaterHolder holder = null;
			do
			{
				holder = null;
				
				long at = Long.MAX_VALUE;
				long vt = Long.MAX_VALUE;
				
				if (a > 0)
					at = audioItems.get(0).getTimecode(); 
				if (v > 0)
					vt = videoItems.get(0).getTimecode();		
						
				// The strict comparison sends video first on equal timecodes: audio at 100 and
				// video at 100 send video, then audio. Once audio runs out, at stays
				// Long.MAX_VALUE, so the else branch drains the video.
				if (at < vt)
				{
					holder = audioItems.remove(0);
					a--;
				}
				else if (v > 0)
				{
					holder = videoItems.remove(0);
					v--;
				}

				// holder is null only when both lists were empty on entry, because the while
				// condition ends the loop after the last item.
				if (holder != null)
				{
					SmoothStreamingRepeaterHolderSerialized out = holder.serialize();
					writedLen += packetOutput(os, out.getHeader(), out.getHoffset(), out.getHlen(), out.getData(), out.getDoffset(), out.getDlen(), out.getTimecode(), out.getType(), amfDataObj, workBuffer, sendChunkSize);
				}
				else
					break;
			} while (a > 0 || v > 0);
		}
		catch(Exception e)
		{
			// An exception stops the remaining items from being sent; the bytes written before it
			// are still returned.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(-24-50, "")+e.toString());
		}
		return writedLen;
	}

	/**
	 * Frames one item as a chunked message. First comes a basic header with the chunk stream id
	 * and a format code. Next comes a message header that shrinks to 12, 8, 4 or 1 bytes (counting
	 * the first byte) when its fields match those last stored on amfDataObj. An optional 4-byte
	 * extended timestamp follows, then headBuf and data split into pieces of at most
	 * sendChunkSize. The method returns the number of bytes written.
	 */
	public int packetOutput(OutputStream os, byte headBuf[], int hoffset, int hlen, byte data[], int doffset, int dlen, long timecode, int type, AMFObj amfDataObj, byte[] b, int sendChunkSize)
	{
		int packetLen = 0;

		try
		{
			int id = amfDataObj.getId();// chunk stream
			int src = 1;
			int size = hlen + dlen;
			// A fresh amfDataObj, or a timecode earlier than the last absolute one, forces a full
			// header that carries an absolute timestamp instead of a delta.
			boolean head = amfDataObj.isNew();

			IFasterByteArrayWriteReference fos = null;
			boolean isFWOS = os instanceof IFasterByteArrayWriteReference;
			if(isFWOS)
				fos = (IFasterByteArrayWriteReference)os;

			if (!head)
				head = (timecode < amfDataObj.getAbsTimecode());

			// Example: if the previous absolute timecode is 1000, a timecode of 1040 sends a delta
			// of 40, while 900 forces a full header and sends 900.
			long mts = 0;
			if(head)
				mts = timecode;
			else
				mts = timecode - amfDataObj.getAbsTimecode();

			amfDataObj.setAbsTimecodeLong(timecode);
			boolean fullHead = head;

			amfDataObj.setNew(false);
			int hl = 1;
			// Layout of b: byte 0 is the basic header, bytes 1 to 3 the timestamp, bytes 4 to 6
			// the big-endian size, byte 7 the type, and bytes 8 to 11 the source as little-endian.
			b[0] = (byte) (0xff & id);

			// Setting any field forces every field after it through fullHead, so only the lengths
			// 12 (all fields), 8 (size and time), 4 (time only) and 1 (none) can occur.
			boolean setSrc = (fullHead || amfDataObj.getSrc() != src);
			if (setSrc)
			{
				fullHead = true;
				b[8] = (byte) (0xff & (src));
				b[9] = (byte) (0xff & (src >> 8));
				b[10] = (byte) (0xff & (src >> 16));
				b[11] = (byte) (0xff & (src >> 24));
				amfDataObj.setSrc(src);
				hl += 4;
			}

			boolean setSize = (fullHead || amfDataObj.getSize() != size);
			if (setSize)
			{
				fullHead = true;
				b[4] = (byte) (0xff & (size >> 16));
				b[5] = (byte) (0xff & (size >> 8));
				b[6] = (byte) (0xff & (size));
				b[7] = (byte) (type);
				amfDataObj.setSize(size);
				amfDataObj.setType(type);
				hl += 4;
			}

			boolean extendedTimestamp = false;

			// Also resent after a packet with an absolute timestamp, because the stored delta is
			// then 0 rather than the value that was sent.
			boolean setTimecode = (fullHead || (amfDataObj.getTimecode() != mts) || amfDataObj.isLastSentAbsTimecode());
			if (setTimecode)
			{
				fullHead = true;
				long ts = (mts & 0xffffff);
				// A value of 0xffffff or more writes 0xffffff into the 3-byte field and the full
				// 32-bit value after the header.
				extendedTimestamp = mts >= 0xffffff;
				if (extendedTimestamp)
					ts = 0xffffff;

				b[1] = (byte) ((0xff) & (ts >> 16));
				b[2] = (byte) ((0xff) & (ts >> 8));
				b[3] = (byte) ((0xff) & (ts));
				amfDataObj.setTimecode(head ? 0 : mts);				
				hl += 3;
			}
			amfDataObj.setLastSentAbsTimecode(head);

			// Ids 64 to 319 use a 2-byte basic header and larger ids a 3-byte one. Both carry id
			// minus 64 with the low byte first, and the format code sits in the top two bits of
			// the first byte.
			if (id >= 64)
			{
				id -= 64;
				int il = id > 255 ? 3 : 2;				
				byte head2[] = new byte[il];

				switch (hl)
				{
					case 12:
						head2[0] = (byte) (('\0') + (il - 2));
						break;
					case 8:
						head2[0] = (byte) (('\100') + (il - 2));
						break;
					case 4:
						head2[0] = (byte) (('\200') + (il - 2));
						break;
					case 1:
						head2[0] = (byte) (('\300') + (il - 2));
						break;
				}

				head2[1] = (byte) (0xff & id);
				if (il == 3)
					head2[2] = (byte) (0xff & (id >> 8));

				if(isFWOS){
					fos.write(head2, 0, head2.length, true);
					// b[0] is replaced by head2, so only bytes 1 to hl-1 of b follow.
					byte head3[] = new byte[hl - 1];
					System.arraycopy(b, 1, head3, 0, hl - 1);
					fos.write(head3, 0, head3.length, true);
				}
				else{
					os.write(head2, 0, head2.length);
					os.write(b, 1, hl - 1);					
				}
								
				packetLen += hl + il - 1;
				// id is restored so the continuation headers below can repeat the same encoding.
				id += 64;
			}
			else
			{
				// Ids below 64 fit in b[0] itself, so the format bits are ORed into it.
				switch (hl)
				{
					case 12:
						b[0] |= '\0';
						break;
					case 8:
						b[0] |= '\100';
						break;
					case 4:
						b[0] |= '\200';
						break;
					case 1:
						b[0] |= '\300';
						break;
				}
				
				if(isFWOS){
					byte head2[] = new byte[hl];
					System.arraycopy(b, 0, head2, 0, hl);
					fos.write(head2, 0, head2.length, true);					
				}
				else
					os.write(b, 0, hl);
				
				packetLen += hl;
			}

			if (extendedTimestamp)
			{
				b[0] = (byte) ((0xff) & (mts >> 24));	
				b[1] = (byte) ((0xff) & (mts >> 16));	
				b[2] = (byte) ((0xff) & (mts >> 8));
				b[3] = (byte) ((0xff) & (mts));			
				
				if(isFWOS){
					byte b2[] = new byte[4];
					System.arraycopy(b, 0, b2, 0, 4);
					fos.write(b2, 0, b2.length, true);					
				}
				else
					os.write(b, 0, 4);
				
				packetLen += 4;
			}

			// Each piece after the first starts with a format-3 header, and with the extended
			// timestamp again if one is used. Each piece takes up to sendChunkSize bytes,
			// finishing headBuf before data. Example: hlen 100, dlen 300 and chunk size 128 give
			// pieces of 128 (100 head plus 28 data), 128, 128 and 16.
			if (size > 0)
			{
				int totalLen = hlen + dlen;
				int maxDataLen;
				int headOffset = 0;
				int dataOffset = 0;
				
				do
				{
					if(headOffset + dataOffset > 0)
					{
						int headerSize = 1;
						if (id >= 64)				
						{
							id -= 64;
							headerSize = id > 255 ? 3 : 2;
							b[0] = (byte) (((byte) ('\300')) + (headerSize - 2));
							b[1] = (byte) (0xff & (id));
							if (headerSize == 3)
								b[2] = (byte) (0xff & (id >> 8));

							if(isFWOS){
								byte b2[] = new byte[headerSize];
								System.arraycopy(b, 0, b2, 0, headerSize);
								fos.write(b2, 0, b2.length, true);					
							}
							else
								os.write(b, 0, headerSize);
														
							packetLen += headerSize;
							id += 64;
						}
						else
						{
							b[0] = (byte) ((0xff) & (id) | '\300');
							if(isFWOS){
								byte b2[] = new byte[headerSize];
								System.arraycopy(b, 0, b2, 0, headerSize);
								fos.write(b2, 0, b2.length, true);					
							}
							else
								os.write(b, 0, headerSize);
							
							
							packetLen += headerSize;
						}
						
						if (extendedTimestamp)
						{
							b[0] = (byte) ((0xff) & (mts >> 24));
							b[1] = (byte) ((0xff) & (mts >> 16));	
							b[2] = (byte) ((0xff) & (mts >> 8));
							b[3] = (byte) ((0xff) & (mts));			
														
							if(isFWOS){
								byte b2[] = new byte[4];
								System.arraycopy(b, 0, b2, 0, 4);
								fos.write(b2, 0, b2.length, true);					
							}
							else
								os.write(b, 0, 4);
														
							packetLen += 4;
						}
					}

					maxDataLen = sendChunkSize;
					if (maxDataLen > totalLen - (headOffset + dataOffset))
						maxDataLen = totalLen - (headOffset + dataOffset);

					if(maxDataLen > 0 && headOffset < hlen)
					{
						int maxHeadDataLen = maxDataLen;
						if (maxHeadDataLen > hlen - headOffset)
							maxHeadDataLen = hlen - headOffset;
						
						if(isFWOS)
							fos.write(headBuf, hoffset + headOffset, maxHeadDataLen, true);
						else
							os.write(headBuf, hoffset + headOffset, maxHeadDataLen);
						
						headOffset += maxHeadDataLen;
						packetLen += maxHeadDataLen;
						maxDataLen -= maxHeadDataLen;
					}

					if (maxDataLen > 0 && dataOffset < dlen)
					{
						int maxFinalDataLen = maxDataLen;
						if (maxFinalDataLen > dlen - dataOffset)
							maxFinalDataLen = dlen - dataOffset;
						
						if(isFWOS)
							fos.write(data, doffset + dataOffset, maxFinalDataLen, true);
						else							
							os.write(data, doffset + dataOffset, maxFinalDataLen);
						dataOffset += maxFinalDataLen;
						packetLen += maxFinalDataLen;
						maxDataLen -= maxFinalDataLen;
					}
				}while (headOffset + dataOffset < totalLen);
			}
		}		
		catch (Exception ex)
		{
			// Bytes already written before the failure are returned, so a partial message may
			// already be on the stream.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(28 +47, "") + ex.toString());
			ex.printStackTrace();
		}		

		return packetLen;
	}
}
