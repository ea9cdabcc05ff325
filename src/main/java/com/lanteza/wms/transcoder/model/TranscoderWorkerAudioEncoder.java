/*
 * Encodes the audio for one transcoder destination and delivers the result to that destination's
 * publisher. Decoded frames, pass-through AMF packets and packet-sorter holders are each wrapped
 * in a TranscoderEncodeFrameHolder and appended to one queue under the session audio lock, and run
 * drains that queue one holder at a time. Decoded frames pass through the native encoder, and each
 * encoded Vorbis or AAC packet becomes an FLV audio payload, preceded by codec config whenever the
 * destination flags that config is due. Each payload goes to the session packet sorter when one
 * exists, otherwise straight to the publisher under the destination lock. setupEncoder must run
 * before initializeEncoder, because only setupEncoder sets the native encoder handle.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the sender for sorter holders it creates: those holders carry this worker, and held
 * audio comes back out through sendSorterHolder.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	/**
	 * Native encoder handle, -1 until setupEncoder adds an encoder; it stays -1 for pass-through
	 * destinations, which never touch the native encoder.
	 */
	private long encoderHandle = -1;
	/**
	 * Guarded by lock; filled by the add methods and emptied from the front by run, so holders
	 * leave in arrival order.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false;

	private int codec = -1;
	/**
	 * Built by initializeEncoder from the encoder headers and reused by sendVorbisCodecConfig;
	 * stays null when the encoder reports no header bytes.
	 */
	private byte[] codecPrivateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check runs once per
	 * worker.
	 */
	private boolean mp3LayerCheckPending = true;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);

		this.destinationName = streamDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(this.destinationName);
		// The queue lock is the session audio lock, so queue access here is serialized with
		// everything else that holds that lock.
		this.lock = this.sessionAudio.getLock();
		this.passThrough = streamDestination.isPassTrough();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codec = streamDestination.getCodec();
	
		this.sessionAudioEncode = sessionAudio.getEncode(this.destinationName);
	}
	
	/**
	 * Each native step must return 0 before the next runs; the first nonzero code is logged with
	 * the destination name and the method returns, leaving the encoder partly configured. Channels
	 * and sample rate are stored first, so timecode conversion can use them even for pass-through.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long code = 0;
		try
		{			
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			// Pass-through destinations only record channels and sample rate and skip the native
			// encoder entirely.
			if(!streamDestination.isPassTrough())
			{
				code = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
				doNativeLogging();
				if(code != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(22 - -4, "") + destinationName + FileChunk.copyValueOf(377 / 69, "") + code);
					return;	
				}
				
				code = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);			
				doNativeLogging();
				if(code != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(36 + 71, "") + destinationName + FileChunk.copyValueOf(27 + 37, "") + code);
					return;
				}
				
				// Quality is fixed at 1.0 here, while the bitrate on the next step comes from the
				// destination settings.
				code = nativeSession.audioEncoderSetQuality(nativeObj,encoderHandle, 1.0);				
				doNativeLogging();
				if(code != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(47 * 61, "") + destinationName + Base64.insert("", 61 - -19) + code);
					return;
				}
				
				code = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());			
				doNativeLogging();
				if(code != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(1142 / 195, "") + destinationName + FileChunk.copyValueOf(-34 - 51, "") + code);
					return;
				}
							
				code = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);			
				doNativeLogging();
				if(code != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(7 * 59, "") + destinationName + FileChunk.copyValueOf(640 / 109, "") + code);
					return;
				}
				// The native call fills this list with the encoder's header packets, which become
				// the codec private data.
				List<TranscoderPacket> config = new ArrayList<TranscoderPacket>();
				nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, config);			
				doNativeLogging();
				int totalSize = 0;
				int packetCount = 0;
				for (TranscoderPacket p : config)
				{
					totalSize += p.len;
					packetCount++;
				}
				// With no header bytes nothing is stored, so codecPrivateData keeps its previous
				// value.
				if (totalSize > 0)
				{
					// layout: header count, sizes of the first two headers, then all header data
					int configDataOffset = 3;
					// Example: headers of 30, 80 and 2000 bytes give a 2113-byte array, with the
					// data starting at index 3 and bytes 1 and 2 holding 30 and 80.
					codecPrivateData = new byte[configDataOffset + totalSize];

					for (TranscoderPacket p : config)
					{
						System.arraycopy(p.buffer, 0,
								codecPrivateData, configDataOffset, (int) p.len);
						configDataOffset += (int) p.len;
					}

					// Only the low 8 bits of the first two header lengths are stored, and reading
					// index 1 expects the encoder to return at least two headers.
					codecPrivateData[0] = 2;
					codecPrivateData[1] = (byte) (config.get(0).len & 0xFF);
					codecPrivateData[2] = (byte) (config.get(1).len & 0xFF);
					
					// Publishes the private data and audio format to the shared encode record
					// under the session audio lock.
					synchronized(lock)
					{
						TranscoderSessionAudioEncode audioEncode =  sessionAudio.getEncode(destinationName);
						if (audioEncode != null)
						{
							audioEncode.setAudioPrivateData(codecPrivateData);
							audioEncode.setEncoderAudioInfo(channels, sampleRate);
						}
					}
				}	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(98 + 99, "") + destinationName + Base64.insert("", 61 * 33) + code);
		}
	}
	
	/**
	 * Marks the encode as set up and notifies the transcoder even when adding the encoder failed
	 * or the destination is pass-through, because those steps sit after the try block.
	 */
	public void setupEncoder()
	{
		long code = 0;
		try
		{
			if(!streamDestination.isPassTrough())
			{
				TranscoderLongByReference encoderHandleReference = new TranscoderLongByReference();
				code = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, encoderHandleReference);
				if(code != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(45 * 11, "") + code);
					return;
				}
				// The handle is also registered in the session log context with the destination
				// name, so native log output can be tied to this destination.
				this.encoderHandle = encoderHandleReference.value;
				transcodingSession.addLogContextMap(Base64.insert("", -29 - 45) + encoderHandle, destinationName);
				doNativeLogging();
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(230 / 40, "") + destinationName + Base64.insert("", 26 + 117) + code);
		}
		
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);

	}
	
	/**
	 * Builds one line listing destination, bitrate and, when codec info is present, codec,
	 * profile, sample rate and channels.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfo = sessionAudioEncode.getCodecInfo();
		
		StringBuffer sbCodecInfo = new StringBuffer();
		sbCodecInfo.append(Base64.insert("", 155 / 48) + destinationName + Base64.insert("", 17 * 3));
		sbCodecInfo.append(Base64.insert("", 318 / 103) + streamDestination.getBitrate() + FileChunk.copyValueOf(53 * 17, ""));
		
		if (codecInfo != null)
		{

			sbCodecInfo.append(Base64.insert("", 32 + 49) + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + FileChunk.copyValueOf(104 + 80, ""));
			// For codec ids 10 and 2 the object type is shown as an AAC profile name; any other
			// codec prints the raw number.
			sbCodecInfo.append(Base64.insert("", 57 * 19) + ((codecInfo.getCodecId() != 10) && (codecInfo.getCodecId() != 2)?(codecInfo.getAudioObjectType()+""):AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType())) + Base64.insert("", 30 - -52));
			sbCodecInfo.append(Base64.insert("", 342 / 68) + codecInfo.getAudioSampleFrequency() + FileChunk.copyValueOf(1035 / 240, ""));
			sbCodecInfo.append(FileChunk.copyValueOf(-43 - -10, "") + codecInfo.getAudioChannels());
		}
		// Logs only while getAndSetLogStop returns false, so the flag on the destination decides
		// whether a later call is silent.
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sbCodecInfo.toString(), null, FileChunk.copyValueOf(419 / 73, ""), "", 200, liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * The three add methods share one pattern: wrap the item, append it under lock, then call
	 * runIfNeeded so a worker pass can pick it up.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packet)
	{
		synchronized(lock)
		{
			TranscoderEncodeFrameHolder holder = new TranscoderEncodeFrameHolder(packet);
			frameQueue.add(holder);
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket packet) 
	{
		synchronized(lock)
		{
			TranscoderEncodeFrameHolder holder = new TranscoderEncodeFrameHolder(packet);
			frameQueue.add(holder);
			runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{			
			TranscoderEncodeFrameHolder holder = new TranscoderEncodeFrameHolder(decodedFrame);
			frameQueue.add(holder);
			
			runIfNeeded();
		}
	}	
	
	/**
	 * An inactive worker reports no work even when holders are still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (active == false)
				return false;
			return frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Returns true once the packet has been handed to the sorter or to the publisher lookup; a
	 * missing publisher still counts as success.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
		{
			// With a sorter, the packet is copied into a single fragment keyed by its absolute
			// timecode and ordered by the sorter instead of going out directly.
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 8, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addAudioPacket(destinationName, sorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			
			result = true;
			// Config packets are skipped so the check looks at the first real audio packet.
			if (mp3LayerCheckPending && !FLVUtils.isAudioCodecConfig(packet))
			{
				// codec id 2 is MP3
				if (FLVUtils.getAudioCodec(packet) == 2)
				{
					int layer = FLVUtils.getAudioMP3Layer(packet);
					if (layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(41 * 41, "") + destinationName + Base64.insert("", 41 + 45) + layer + Base64.insert("", 107 + 4));
					}
				}
				// Cleared for any non-config packet, so a non-MP3 stream is never checked again.
				mp3LayerCheckPending = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 27 * 45) + destinationName + FileChunk.copyValueOf(26 - -55, "") + e.toString());			
		}
		
		return result;
	}
	
	/**
	 * Writes a held packet to the publisher as one audio message: startAudioData takes the
	 * fragment count, then each fragment is appended in order.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;
		try
		{	
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();				
				if (publisher != null)
				{
					// With no publisher, nothing is written but the method still returns true.
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode);
					for(RTPPacketFragment fragment : (List<RTPPacketFragment>) (List) holder.fragmentList.getFragmentsInternal())
					{
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
				
				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(55 - -54, "") + destinationName + Base64.insert("", 53 - 38) + e.toString());			
		}
		
		return result;
	}
	
	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet,null);
	}
	
	/**
	 * With tag null the packet is a raw encoder frame; with a tag, the tag bytes are sent instead
	 * as the whole payload, using the packet only for its timecode and the length check.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] tag)
	{
		boolean result = false;
		try
		{
			// Packets of 7 bytes or fewer are dropped and the method returns false, including when
			// a tag is supplied.
			if (packet.buffer != null && packet.len > 0 && packet.len > 7)
			{
				byte[] buffer = null;
				int offset = 0;
				int in_len = 0;
				byte[] aacTag = null;
				
				if (tag == null)
				{
					// skip the 7 byte ADTS header and prepend the FLV AAC raw-frame tag
					buffer = packet.buffer;
					offset = 7;
					in_len = (int)packet.len - offset;
					aacTag = new byte[2];
					aacTag[0] = (byte)0xAF;
					aacTag[1] = (byte)0x01;
				}
				else
				{
					// Offset stays 0 and aacTag stays null, so the tag is sent as a single
					// fragment.
					buffer = tag;
					in_len = tag.length;
				}
				// sample timecode to milliseconds
				long timecode = (packet.timecode * 10000L + 5L) / (sampleRate * 10);
				try
				{
				   TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 8, timecode);

						if (aacTag != null)
							sorterHolder.addFragment(aacTag, 0, aacTag.length);
						sorterHolder.addFragment(buffer, offset, in_len);
						packetSorter.addAudioPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The announced length covers the two-byte FLV prefix plus the
								// payload; example: a 400-byte frame gives 393 payload bytes plus
								// 2, so 395.
								publisher.startAudioData(in_len + (aacTag == null ? 0 : aacTag.length), timecode);

								if (aacTag != null)
									publisher.addAudioDataInc(aacTag, 0, aacTag.length);
								publisher.addAudioDataInc(buffer, offset, in_len);
							}
						}
				   }
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(39 + 112, "") + destinationName + FileChunk.copyValueOf(25 * 29, "") + e.toString());			
				}     

				// Reached even when the inner send threw, because that exception is caught and
				// logged above; false comes only from the length check or an outer exception.
				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(75 - 34, "") + destinationName + FileChunk.copyValueOf(28 - 24, "") + e.toString());			
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Vorbis frames carry no header to strip, so the whole packet follows the one-byte FLV prefix.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				// FLV audio tag header for Vorbis
				byte[] buffer = new byte[1];
				buffer[0] = (byte)0x90;
				int offset = 0;
				
				// sample timecode to milliseconds
				long timecode = (packet.timecode * 10000L + 5L) / (sampleRate * 10);

				try
				{					
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 8, timecode);
						sorterHolder.addFragment(buffer, 0, buffer.length);
						sorterHolder.addFragment(packet.buffer, offset, (int) packet.len);
						packetSorter.addAudioPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((int) (buffer.length + packet.len), timecode);
								publisher.addAudioDataInc(buffer, 0, buffer.length);
								publisher.addAudioDataInc(packet.buffer, offset, (int) packet.len);
							}
						}
				   }
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 106 + 32) + destinationName + Base64.insert("", 55 * 55) + e.toString());			
				}     
				
				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 17 * 21) + destinationName + FileChunk.copyValueOf(29 * 43, "") + e.toString());			
		}
		
		return result;
	}
	
	/**
	 * Sends no audio data; it only records and announces the codec info, carrying the encoder
	 * headers from initializeEncoder as codec config when present.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(9);
			codecInfo.setAudioChannels(channels);
			codecInfo.setAudioSampleFrequency(sampleRate);
			
			if (codecPrivateData != null)
				codecInfo.setCodecConfig(codecPrivateData);
			
			// Converts the sample-count timecode to milliseconds; example: 1024 at 44100 Hz gives
			// (10240000 + 5) / 441000 = 23.
			long timecode = (packet.timecode * 10000L + 5L) / (sampleRate * 10);
			
			sessionAudioEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode,codecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
			
			logCodecInfo();

			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(75 + 95, "") + destinationName + Base64.insert("", 76 - 24) + e.toString());			
		}
		
		return result;
	}
	
	/**
	 * Reads the frame header of the encoded packet to learn the AAC parameters, announces them,
	 * then sends an FLV sequence header for the publisher. Returns false when the buffer is null
	 * or the header does not decode.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			if(packet.buffer != null)
			{
				AACFrame frame = AACUtils.decodeFrame(packet.buffer, 0);
				if (frame != null)
				{
					byte [] codecConfig = new byte[2];
					// Writes the two-byte AAC codec config derived from the decoded frame into
					// codecConfig.
					AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
					
					MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(10);
					codecInfo.setAudioChannels(channels);
					codecInfo.setAudioSampleFrequency(sampleRate);
					codecInfo.setCodecConfig(codecConfig);
										
					long timecode = (packet.timecode * 10000L + 5L) / (sampleRate * 10);
					sessionAudioEncode.setCodecInfo(codecInfo);
					sessionDestination.updateEncodeCodecInfoAudio(timecode,codecInfo);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
					
					logCodecInfo();

					// FLV AAC sequence header tag followed by the codec config
					byte[] buffer = new byte[2+codecConfig.length];
					buffer[0] = (byte)0xAF;
					buffer[1] = (byte)0x00;
					System.arraycopy(codecConfig, 0, buffer, 2, codecConfig.length);
					// Sends the sequence header through sendAACFrame so it takes the same
					// sorter-or-publisher path and the same timecode as the frame it came from.
					sendAACFrame(packet,buffer);
					
					result = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 45 - 56) + destinationName + Base64.insert("", 54 - 29) + e.toString());			
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Sets the publish audio codec id on the publisher's stream, under the destination lock; does
	 * nothing when there is no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{			
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codecId);
		}
	}
	
	/**
	 * Processes at most maxCycleCount + 1 holders per pass, then clears isRunning and calls
	 * runIfNeeded before returning, so work that arrived meanwhile can start another pass.
	 */
	public void run()
	{
		int cycleCount = 0;

		// Read once per pass and used as the modulus for the decoder frame index below, so it must
		// be nonzero.
		long totalFrames = sessionAudio.getDecoderTotalFrames();
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;
				synchronized(lock)
				{
					boolean stop = false;
					// Stop is decided under the lock together with the queue pop, so a holder
					// cannot be added between the empty check and clearing isRunning.
					if (!active || cycleCount > maxCycleCount)
					{
						stop = true;
					}
					else
					{
						if (frameQueue.size() > 0)
						{
							// Removes from the front, keeping holders in the order the add methods
							// queued them.
							frameHolder = frameQueue.remove(0);
							cycleCount++;
						}
						else
							stop = true;
					}
					
					if (stop)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				// Encoding happens outside the lock, so the add methods can keep queuing while the
				// native encoder runs.
				if (frameHolder.decodedFrame != null)
				{
					try
					{
						List<TranscoderPacket> audioEncoderFrameList = new ArrayList<TranscoderPacket>();
						// The decoder's running frame counter is wrapped into its frame range;
						// example: with 8 frames, frame 19 maps to 3. The native call may return
						// zero or more encoded packets.
						nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, frameHolder.decodedFrame.decoderNextFrame % totalFrames, audioEncoderFrameList);						
						doNativeLogging();

						for (TranscoderPacket audioEncoderFrame : audioEncoderFrameList)
						{
							// The destination flag means config is still due; after a successful
							// send it is stored as false and the frame follows, while a failed
							// send keeps it set and drops this frame.
							boolean codecIsSent = sessionDestination.isSendPublisherCodecConfigAudio();
							if (codecIsSent)
							{
								setPublishCodec(codec);
								switch (codec)
								{
									case 9: // Vorbis
										// Codecs other than 9 and 10 clear the flag and, in the
										// switch below, send nothing.
										codecIsSent = !sendVorbisCodecConfig(audioEncoderFrame);
										break;
									case 10: // AAC
										codecIsSent = !sendAACCodecConfig(audioEncoderFrame);
										break;																										
									default:
										codecIsSent = false;
										break;										
								}								
								sessionDestination.setSendPublisherCodecConfigAudio(codecIsSent);
							}
							if (!codecIsSent)
							{
								switch (codec)
								{
									case 9:
										sendVorbisFrame(audioEncoderFrame);
										break;
									case 10:
										sendAACFrame(audioEncoderFrame);
										break;																										
								}
							}																				
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 37 * 63) + destinationName + FileChunk.copyValueOf(325 / 85, "") + e.toString());			
					}
					
					// Runs even when encoding threw, because the inner catch ends first, so the
					// decoder always learns this frame is finished.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.decodedFrame.decoderNextFrame);
				}
				
				if (frameHolder.packet != null)
				{
					sendPassThroughPacket(frameHolder.packet);
				}
				if (frameHolder.sorterHolder != null)
				{
					sendSorterHolder(frameHolder.sorterHolder);
				}
				// Called after every holder, whatever its kind, letting the destination send any
				// pending metadata update.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", -13 - 38) + e.toString());			
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Set once in init from the destination; setupEncoder and initializeEncoder ask the
	 * destination again instead of reading this field.
	 */
	public boolean isPassThrough() 
	{
		return passThrough;
	}
}
