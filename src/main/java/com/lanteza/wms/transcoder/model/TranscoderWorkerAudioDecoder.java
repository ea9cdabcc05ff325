/*
 * Decodes one live stream's audio in a worker that drains packets queued in the shared audio
 * session and hands each decoded frame to the encoder workers. The native decoder is created
 * lazily from the first packet that yields codec info, either an AAC config packet or a header
 * parsed from MP3 or preset codec defaults. Encoder setup follows, and once the first frame
 * decodes, encoder and buffer initialisation use the decoder's reported channels and sample rate.
 * All session state is guarded by the session audio lock, which producers take in handlePacket,
 * markEncoderFrameDone and incDecoderCurrentFrame before calling runIfNeeded to wake the worker.
 * init must run first, since it sets the session and lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase {

	private TranscoderStreamSourceAudio streamSourceAudio = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Cleared after the first packet carrying codec info, whether or not a decoder was created.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Cleared once setupEncoder has been called on every encoder worker.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Overwritten from a parsed MP3 header and passed by createDecoder as the implementation for
	 * codec 2.
	 */
	private int mp3Layer = 3;

	public TranscoderWorkerAudioDecoder()
	{
		super();
	}

	
	/**
	 * The lock comes from the audio session, so this worker and every caller touching the same
	 * session synchronize on one object.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSourceAudio)
	{
		super.init(liveStreamTranscoder);

		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.lock = this.sessionAudio.getLock();
		this.streamSourceAudio = streamSourceAudio;
	}

	/**
	 * Runs after the first frame is decoded, once channels and sample rate are known. Failures are
	 * only logged, so decoding continues without an exception.
	 */
	private void initDecoderBuffers(int codecId, int channels, int sampleRate)
	{
		try
		{
			long ret = 0;

			ret = this.nativeSession.audioDecoderBuffersCreate(nativeObj, this.sessionAudio.getDecoderTotalFrames());
			doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(342 / 49, "") + ret);
			}
			else
			{
				long bufferSize = 1024;
				// Codec 2 gets 2048 and every other codec, AAC included, gets 1024.
				switch (codecId)
				{
					case 2:
						bufferSize = 2048;
						break;
					case 10:
						bufferSize = 1024;
						break;
				}
				ret = this.nativeSession.audioDecoderBuffersAllocate(nativeObj, bufferSize, channels, sampleRate);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 78 - 59) + ret);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.insert("", 5 - -57) + e.toString());
		}
	}
	
	private void createDecoder(int codecId)
	{
		try
		{
			long ret = 0;

			// The configured per-codec implementation is used except for codec 2, where the MP3
			// layer from the stream header takes its place.
			int workerDecoderImplementation = this.liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			if (codecId == 2)
				workerDecoderImplementation = this.mp3Layer;

			ret = this.nativeSession.audioDecoderCreate(nativeObj, codecId, workerDecoderImplementation);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 29 * 3) + ret);
			}
			else
			{
				ret = this.nativeSession.audioDecoderInitialize(nativeObj);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 83 - 11) + ret);
				}
				else
				{
					MediaCodecInfoAudio codecInfo = this.sessionAudio.getCodecInfo();
					StringBuffer sb = new StringBuffer();
					if (codecInfo != null)
					{
						sb.append(Base64.insert("", -66 - 15)
								+ FLVUtils.audioCodecToString(codecInfo.getCodecId())
								+ Base64.insert("", 33 * 19));
						// For codecs 10 and 2 the object type is shown as an AAC profile name, and
						// for others as a raw number.
						sb.append(FileChunk.copyValueOf(65 - 55, "")
								+ ((codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2) ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType() + "")
								+ FileChunk.copyValueOf(438 / 71, ""));
						sb.append(FileChunk.copyValueOf(19 * 59, "") + codecInfo.getAudioSampleFrequency() + Base64.insert("", 21 * 7));
						sb.append(Base64.insert("", 120 - 11) + codecInfo.getAudioChannels());
					}
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, FileChunk.copyValueOf(688 / 201, ""), "", 200, this.liveStreamTranscoder.getStreamName());
					// Only reached when both create and initialize return 0.
					streamSourceAudio.setLogStop(true);
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.copyValueOf(17 * 25, "") + e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		boolean result = false;
		
		synchronized(this.lock)
		{
			// An inactive worker reports no work even when packets are queued.
			if (this.active)
				result = this.sessionAudio.isDecoderWorkWaiting();
		}
		
		return result;
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized (this.lock)
		{
			this.sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			this.runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long decoderCurrentFrame)
	{
		synchronized (this.lock)
		{
			// Runs under the lock and then wakes the worker, since finishing a frame can let the
			// decoder move on.
			this.sessionAudio.markEncoderFrameDone(decoderCurrentFrame);
			this.runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (this.lock)
		{
			this.sessionAudio.incDecoderCurrentFrame();
			this.runIfNeeded();
		}
	}


	/**
	 * Each pass picks its next packet under the lock but decodes outside it, so producers are not
	 * blocked while native decoding runs.
	 */
	public void run()
	{
		AMFPacket amfpacket = null;
		int priorCycleCount = 0;
		long priorProcessedFrame = -1;
		
		while (true)
		{
			try
			{
				amfpacket = null;
				
				long decoderNextFrame = -1;
				boolean passThroughPacket = false;
				boolean stopped = false;

				synchronized (this.lock)
				{
					// The worker stops when it is inactive, has decoded more than maxCycleCount
					// packets this run, has no free frame slot (negative next frame) or has an
					// empty queue.
					if (!this.active || (priorCycleCount > this.maxCycleCount))
					{
						stopped = true;
					}
					else
					{
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							stopped = true;
						}
						else
						{
							TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
							if (packetHolder != null)
							{
								amfpacket = packetHolder.packet;
								// With decoder filter 255, non-config packets are popped but never
								// reach decodePacket, and they do not count toward the cycle
								// limit.
								if ((amfpacket != null) && (!FLVUtils.isAudioCodecConfig(amfpacket) && (sessionAudio.getDecoderFilter() == 255)))
								{
									passThroughPacket = true;
								}
								if(!passThroughPacket)
									++priorCycleCount;
							}
							else
								stopped = true;
						}
					}

					if (stopped)
					{
						// isRunning is cleared before runIfNeeded, so that call can reschedule the
						// worker if work became waiting.
						this.isRunning = false;
						this.runIfNeeded();
						break;
					}
				}

				if (!passThroughPacket)
				{
					decodePacket(amfpacket, decoderNextFrame);
					amfpacket = null;
				}
			}
			catch (Exception e)
			{
				// Exceptions are logged and the loop carries on, so only the stopped branch ends
				// it.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.copyValueOf(18 - -6, "") + e.toString());
			}			
		}
	}

	private final void decodePacket(AMFPacket amfpacket, long decoderNextFrame)
	{
		try
		{
			long ret = 0;
			long decoderTotalFrames = this.sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = this.transcodingSession.getAudioEncoderWorkers();
			boolean passThroughPacket = false;
			
			if (amfpacket != null)
			{
				// Only FLV tag type 8 (audio) is handled, and any other packet is ignored.
				if (amfpacket.getType() == 8)
				{
					boolean isCodecConfig = false;

					// send the packet to pass-through encoders 
					if (sessionAudio.getPassThroughCount() > 0)
					{
						int encoderCount = 0;
						Iterator<TranscoderWorkerAudioEncoder> iter = audioEncoderWorkers.iterator();
						while (iter.hasNext())
						{
							TranscoderWorkerAudioEncoder encoderWorker = iter.next();
							if (encoderWorker.isPassThrough())
								encoderWorker.addPassThroughPacket(amfpacket);
							else
								encoderCount++;
						}

						// all encoders are pass-through, so nothing gets decoded
						if (encoderCount == 0)
						{
							synchronized (this.lock)
							{
								this.sessionAudio.incDecoderSentFrames();
								this.sessionAudio.markEncoderAllFramesDone();
								passThroughPacket = true;
							}
						}
					}

					isCodecConfig = FLVUtils.isAudioCodecConfig(amfpacket);

					byte data[] = amfpacket.getData();
					int lengthSize = amfpacket.getSize();

					// The size needs to exceed 2, covering the header byte plus payload. AAC
					// packets carry an extra byte after the FLV audio header, so the payload
					// starts at 2 instead of 1.
					if (lengthSize > 2)
					{
						long timecode = amfpacket.getAbsTimecode();
						int codecId = FLVUtils.getAudioCodec(data[0]);
						int offset = 1;
						if (codecId == 10)
							offset = 2;

						AACFrame aacFrame = null;
						MediaCodecInfoAudio codecInfo = null;
						boolean found_codec_info = false;

						if (isCodecConfig)
						{
							ret = 0;

							if (codecId == 10)
							{
								aacFrame = AACUtils.decodeAACCodecConfig(data, offset);
								if (aacFrame != null)
								{
									// The codec setup is everything after the offset: a 7-byte
									// packet with offset 2 stores 5 bytes.
									byte codecSetup[] = new byte[amfpacket.getSize() - offset];
									System.arraycopy(data, offset, codecSetup, 0, codecSetup.length);
									codecInfo = new MediaCodecInfoAudio();
									codecInfo.setCodecId(10);
									codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfo.setAudioChannels(aacFrame.getChannels());
									codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfo.setCodecConfig(codecSetup);
									this.sessionAudio.setCodecInfo(codecInfo);
									this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								}

							}

							// Set for every config packet, even a non-AAC one or one whose AAC
							// config failed to parse.
							found_codec_info = true;
						}
						// codecs without a config packet get their codec info from the first frame
						else if (decoderInitPending || encoderSetupPending)
						{
							switch (codecId)
							{
								case 7:
								case 8:
									{
										codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(codecId);
										codecInfo.setAudioObjectType(0);
										codecInfo.setAudioSamplesPerFrame(1024);
										codecInfo.setAudioChannels(1);
										codecInfo.setAudioSampleFrequency(16000);
										this.sessionAudio.setCodecInfo(codecInfo);
										this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										found_codec_info = true;
										break;
									}

								case 11:
									{
										codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(codecId);
										codecInfo.setAudioObjectType(1);
										codecInfo.setAudioSamplesPerFrame(320);
										codecInfo.setAudioChannels(1);
										codecInfo.setAudioSampleFrequency(16000);
										this.sessionAudio.setCodecInfo(codecInfo);
										this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										found_codec_info = true;
										break;
									}

								case 2:
									{
										// Needs the FLV header byte plus four MP3 header bytes. A
										// failed sync leaves found_codec_info false, so a later
										// packet is tried.
										if (amfpacket.getSize() >= 5)
										{
											byte headerData[] = new byte[4];
											MP3HeaderData mp3Header = new MP3HeaderData();
											System.arraycopy(amfpacket.getData(), 1, headerData, 0, 4);
											int hdr = MP3BufferedDecoder.syncHeader((byte) 0, headerData, mp3Header);
											if (hdr != 0)
												MP3BufferedDecoder.decodeHeader(hdr, 0, mp3Header);
											else
												break;

											int channels = 2;
											// Mode 3 is treated as mono, and modes 0 to 2 as
											// stereo.
											switch (mp3Header.h_mode)
											{
												case 0:
												case 1:
												case 2:
													channels = 2;
													break;
												case 3:
													channels = 1;
													break;

											}

											codecInfo = new MediaCodecInfoAudio();
											codecInfo.setCodecId(codecId);
											codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
											codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
											codecInfo.setAudioChannels(channels);
											codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
											this.mp3Layer = mp3Header.h_layer;
											this.sessionAudio.setCodecInfo(codecInfo);
											this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
											found_codec_info = true;
										}
										break;
									}
							}
						}

						// Codec info is recorded and notified before this check, so it happens
						// even when every encoder is pass-through.
						if (!passThroughPacket)
						{
							if (found_codec_info)
							{
								ret = 0;

								if (decoderInitPending)
								{
									// With no encoders yet, no decoder is created, yet the pending
									// flag below is still cleared, so creation is not retried.
									if (sessionAudio.getEncoderCount() > 0)
									{
										createDecoder(codecId);
										
										if (isCodecConfig)
										{
											ret = this.nativeSession.audioDecoderDecodeCodecConfig(this.nativeObj, data, offset, lengthSize - offset);
											doNativeLogging();
											if (ret != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(57 * 33, "") + ret);
												// Returning here leaves decoderInitPending true, so
												// the next config packet retries creation.
												return;
											}
										}
									}

									decoderInitPending = false;
								}
								if (encoderSetupPending)
								{
									Iterator<TranscoderWorkerAudioEncoder> iter = audioEncoderWorkers.iterator();
									while (iter.hasNext())
									{
										TranscoderWorkerAudioEncoder encoderWorker = iter.next();
										// setupEncoder is called on every worker, pass-through
										// ones included, once per decoder.
										encoderWorker.setupEncoder();
									}

									encoderSetupPending = false;
								}
							}

							if (!isCodecConfig && !decoderInitPending && !encoderSetupPending && sessionAudio.getEncoderCount() > 0)
							{

								long isFirstFrameDecoded = this.nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								doNativeLogging();

								if (isFirstFrameDecoded == 0)
								{
									ret = 0;

									if (codecId == 8 || codecId == 7)
									{
										// Codecs 7 and 8 prime the decoder with a 9-byte block:
										// the byte 1, then a 4-byte timescale and a 4-byte channel
										// count of 1. The timescale is the RTP audio track's if
										// one is found, else 8000.
										byte data2[] = new byte[9];
										int timescale = 8000;
										int channels = 1;
										String streamName = this.liveStreamTranscoder.getStreamName();
										if (streamName != null)
										{
											IMediaStream mediaStream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if (mediaStream != null)
											{
												RTPStream rtpStream = mediaStream.getRTPStream();
												if (rtpStream != null)
												{
													RTPTrack audioTrack = rtpStream.getAudioTrack();
													if (audioTrack != null)
														timescale = audioTrack.getTimescale();
												}
											}
										}

										int pos = 0;
										data2[pos++] = (byte) 1;
										BufferUtils.intToByteArray(timescale, data2, pos, 4);
										pos += 4;
										BufferUtils.intToByteArray(channels, data2, pos, 4);

										ret = this.nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data2, 0, data2.length);
									}
									else
									{
										ret = this.nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, offset, lengthSize - offset);
									}
									doNativeLogging();
									if (ret != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 755 / 180) + ret);
										return;
									}

									isFirstFrameDecoded = this.nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
									// The packet is consumed without output while the first frame
									// is still undecoded, and the next packet retries.
									if (isFirstFrameDecoded == 0)
										return;

									TranscoderLongByReference longRef = new TranscoderLongByReference();
									this.nativeSession.audioDecoderGetSampleRate(nativeObj, longRef);
									doNativeLogging();
									int sampleRate = (int) longRef.value;

									longRef = new TranscoderLongByReference();
									this.nativeSession.audioDecoderGetChannels(nativeObj, longRef);
									doNativeLogging();
									int channels = (int) longRef.value;

									// Encoders, pass-through included, are initialised with the
									// decoder's actual channels and rate before its buffers are
									// allocated and the session records them.
									for (TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
										encoderWorker.initializeEncoder(channels, sampleRate);

									initDecoderBuffers(codecId, channels, sampleRate);
									sessionAudio.setDecoderAudioInfo(channels, sampleRate);
								}

								// The re-read flag means a packet that just completed the first
								// frame is also decoded as a normal frame here.
								if (isFirstFrameDecoded != 0)
								{
									// The slot is decoderNextFrame modulo the total frame count,
									// so next frame 10 with 8 slots uses slot 2.
									ret = this.nativeSession.audioDecoderDecodeFrame(nativeObj, data, offset, lengthSize - offset, timecode, decoderNextFrame % decoderTotalFrames);
									doNativeLogging();
									if (ret != 0)
									{
										// A failed frame is only logged: it is not counted as sent
										// and no encoder receives it.
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(-37 - -61, "") + ret);
									}
									else
									{
										synchronized (this.lock)
										{
											this.sessionAudio.incDecoderSentFrames();
											int encoderCounter = 0;
											Iterator<TranscoderWorkerAudioEncoder> iter = audioEncoderWorkers.iterator();
											while (iter.hasNext())
											{
												TranscoderWorkerAudioEncoder encoderWorker = iter.next();
												if (encoderWorker.isPassThrough())
													continue;
												encoderCounter++;
												TranscoderDecodedFrame frameHolder = new TranscoderDecodedFrame();
												frameHolder.decoderNextFrame = decoderNextFrame;
												encoderWorker.addEncoderFrame(frameHolder);
											}

											if (encoderCounter > 0)
												this.sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCounter);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is swallowed after logging, so run keeps looping.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 43 * 15) + e.toString());
			e.printStackTrace();
		}
	}
}
