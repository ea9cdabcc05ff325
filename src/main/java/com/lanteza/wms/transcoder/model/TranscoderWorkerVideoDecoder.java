/*
 * Runs a transcoding session's incoming video packets through a native decoder and passes decoded
 * frames to the session's scaler worker. handlePacket queues packets on the shared session video
 * state under its lock and wakes the worker. run then loops: under the lock it takes the next
 * decoder frame slot and a packet and applies keyframe filtering. It then calls decodePacket
 * outside the lock. The first codec config packet triggers initDecoder and allocateEncoderBuffers
 * when the session has encoders, and sets up the encoder workers with the source size and frame
 * rate. Ordinary packets go to the native decoder, which is polled until the input is consumed or
 * a frame is ready.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * nativeSession, nativeObj, lock, active, isRunning and maxCycleCount are not declared here and
 * come from TranscoderWorkerBase.
 */
public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase {

	private TranscoderStreamSourceVideo sourceVideo = null;	
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	/**
	 * Cleared once the first codec config is handled while encoders exist; until then decodePacket
	 * drops every non-config packet.
	 */
	private boolean needsDecoderInit = true;
	/**
	 * Cleared after the first codec config packet whatever the encoder count; until then
	 * non-config packets are dropped.
	 */
	private boolean needsEncoderSetup = true;
	
	/**
	 * FIFO of the timecode and frame type of each packet handed to the native decoder; the head is
	 * paired with each frame the decoder reports ready, so output is matched to input in order.
	 * Used only inside decodePacket.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();
	
	/**
	 * Must run before any other method: the lock is the session video's own, so packet queueing
	 * here and the session video state share one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo) {
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}

	/**
	 * Creates as many native encoder buffer sets as the session's encoder total frames, then
	 * registers one buffer per frame size holder, sized from the source dimensions passed in. If
	 * set creation fails, no holder is touched. A failed add leaves that holder's index unset, and
	 * the loop goes on to the next holder.
	 */
	public void allocateEncoderBuffers(long returnWidth, long returnHeight) {
		long errorCode = 0L;

		try
		{
			// If this throws, errorCode stays 0, so the per-holder loop still runs.
			errorCode = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(1029 / 226, "") + e.toString());
		}

		if(errorCode != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 818 / 118) + sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			List<TranscoderVideoFrameSizeHolder> holders = sessionVideo.getEncoderFrameSizes();
			
			for(TranscoderVideoFrameSizeHolder holder : holders)
			{
				holder.calculateActualSize(returnWidth, returnHeight);

				TranscoderLongByReference bufferIndex = new TranscoderLongByReference();
				// -1 marks the index as not written, so a native call that returns 0 but never
				// fills the index still fails the check below.
				bufferIndex.value = -1L;
														
				TranscoderVideoFrameSize fs = holder.getVideoFrameSize();
				
				try
				{
					errorCode = nativeSession.videoEncoderBufferAdd(nativeObj, holder.getActualWidth(), holder.getActualHeight(), fs.getFitMode(), fs.getFourcc(), bufferIndex);
					doNativeLogging();
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(3 * 29, "") + holder.toString() + FileChunk.copyValueOf(1466 / 221, "") + e.toString());
				}

				// After an exception in the add, errorCode keeps its earlier value, so the
				// negative index is what flags that holder as failed.
				if(errorCode != 0 || bufferIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 53 * 31) + holder.toString() + Base64.insert("", 101 + 77));
				}
				else
				{
					holder.setFrameIndex(bufferIndex.value);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -3 - -26) + e.toString());
		}
	}

	
	/**
	 * Native steps run in a fixed sequence: create for the codec, set the GPU, apply optional
	 * parameters, optionally read them back for logging, initialize, then create decoder buffers.
	 * A nonzero code is only logged and the next step still runs. An exception skips everything
	 * after it, including setLogStop.
	 */
	private final void initDecoder(int videoCodec)
	{
		try
		{
			long errorCode = 0L;
			
			errorCode = nativeSession.videoDecoderCreate(nativeObj, videoCodec, liveStreamTranscoder.getDecoderVideoImplementation(videoCodec), sourceVideo.getFourcc());
			doNativeLogging();
			if(errorCode != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 64 + 89) + errorCode);
			
			errorCode = nativeSession.videoDecoderSetGPUID(nativeObj, sourceVideo.getGPUID());
			doNativeLogging();
			if(errorCode != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(709 / 124, "") + errorCode);
			
			Map<String, String> encodingParameters = sourceVideo.getEncodingParameters();
			// Parameters are resolved and sent only when the source supplies a non-empty map; the
			// resolver is called with implementation index 0.
			if(encodingParameters != null && encodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> parameters = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);

				if(parameters != null && parameters.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeParameters = parameters.toArray(new TranscoderNativeParameterValue[parameters.size()]);
					
					errorCode = nativeSession.videoDecoderSetParameterValues(nativeObj, nativeParameters);
					doNativeLogging();
					if(errorCode != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(27 - -38, "") + errorCode);
				}
			}
			
			if(sourceVideo.isLogDecodingParameters())
			{
				List<? extends TranscoderNativeParameterValue> parameters = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);

				if(parameters != null && parameters.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeParameters = parameters.toArray(new TranscoderNativeParameterValue[parameters.size()]);
					
					errorCode = nativeSession.videoDecoderGetParameterValues(nativeObj, nativeParameters);
					doNativeLogging();
					
					if(errorCode != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -75 + 80) + errorCode);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						
						logger.info(FileChunk.copyValueOf(105 + 30, ""));
						
						for(int i = 0; i < nativeParameters.length; i++)
						{
							// Each returned value is cast to the holder type; any other element
							// type throws, and the outer catch ends initialization.
							TranscoderNativeParameterHolder val = (TranscoderNativeParameterHolder)nativeParameters[i];
							
							logger.info(FileChunk.copyValueOf(37 * 23, "") + val.dataTypeToString() + Base64.insert("", 37 + 10) + val.getDescription());
							logger.info(val.getGroupName() + "" + val.getVariableName() + Base64.insert("", 19 * 19) + val.valueToString());
						}
					}
				}
			}
			
			errorCode = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if(errorCode != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 489 / 119) + errorCode);
			
			// The buffer count is the session's decoder total frames, the same modulus
			// decodePacket applies to frame numbers.
			errorCode = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if(errorCode != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(9 + 81, "") + errorCode);	
			
			// decodePacket stores this before calling initDecoder. It is null when the config
			// could not be parsed, and then the logged summary is empty.
			MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
			StringBuffer sb = new StringBuffer();
			if(codecInfo != null)
			{
				// codec id 7 is H.264
				sb.append(FileChunk.copyValueOf(-8 - 23, "") + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + FileChunk.copyValueOf(1006 / 152, ""));
				// Profile and level get H.264 names only for codec 7; other codecs log the raw
				// numbers.
				sb.append(Base64.insert("", 9 * 25) + ((codecInfo.getCodecId() == 7)?H264Utils.profileIDCToString(codecInfo.getVideoProfile()):(codecInfo.getVideoProfile()+"")) + Base64.insert("", 21 * 63));
				sb.append(Base64.insert("", 102 - 13) + ((codecInfo.getCodecId() == 7)?H264Utils.levelIDCToString(codecInfo.getVideoLevel()):(codecInfo.getVideoLevel()+"")) + Base64.insert("", 4 - 53));
				sb.append(FileChunk.copyValueOf(39 * 27, "") + codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight() + Base64.insert("", 9 * 27));
				sb.append(FileChunk.copyValueOf(187 / 42, "") + codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight() + FileChunk.copyValueOf(41 * 9, ""));
				sb.append(Base64.insert("", 3 * 51) + codecInfo.getFrameRate());
			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", 
	    			null, FileChunk.copyValueOf(202 / 36, ""), "", 200, liveStreamTranscoder.getStreamName());

			sourceVideo.setLogStop(true);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.copyValueOf(-14 - -39, "") + e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting() {
		synchronized(lock) {
			if(!active)
				return false;
			if(sessionVideo.isDecoderWorkWaiting())
				return true;
		}
		return false;
	}
	
	/**
	 * Every packet is queued, whatever its type; decodePacket later discards non-video ones.
	 * runIfNeeded is called while the lock is held.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		synchronized(lock) {
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * run stops when getDecoderNextFrame is negative, so a change to this counter is followed by
	 * runIfNeeded to let a stopped worker resume.
	 */
	public void incDecoderCurrentFrame() {
		synchronized(lock) {
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Each pass decides what to do under the lock and decodes outside it. cycle counts only
	 * decoding passes, and the loop ends after more than maxCycleCount of them, which bounds one
	 * run. An exception is logged and the loop continues.
	 */
	public void run() {
		int cycle = 0;
		long decoderNextFrame = -1L;

		while(true) {
			try {
				boolean shouldDecode = false;
				boolean shouldBreak = false;
				AMFPacket packet = null;
				
				synchronized(lock) {
					shouldDecode = false;
					shouldBreak = false;
					decoderNextFrame = -1L;
					packet = null;

					// A do/while(false) block, so each stop condition can break out to the shared
					// handling below.
					do {
						if(!active || cycle > maxCycleCount) {
							shouldBreak = true;
							break;
						}

						decoderNextFrame = sessionVideo.getDecoderNextFrame();
						if(decoderNextFrame < 0) {
							shouldBreak = true;
							break;
						}
	
						shouldDecode = true;
						// While a packet is still in process, packet stays null and decodePacket
						// is called with null, which only polls the native decoder for pending
						// output.
						if(!sessionVideo.isPacketInProcess()) {
							TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
							if(packetHolder == null) {
								shouldBreak = true;
								break;
							}
							packet = packetHolder.packet;
						
							// Codec config packets bypass both the decoder filter and the key
							// frame wait.
							if(packet != null && !FLVUtils.isVideoCodecConfig(packet)) {
								boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
								boolean lastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
								int decoderFilter = sessionVideo.getDecoderFilter();
								// Filter 0xFF drops every non-config packet; 0x01 drops a non-key
								// frame unless the last decoded one was a key frame. For K, P1,
								// P2, P3 under 0x01: K decodes and sets the flag, P1 decodes and
								// clears it, and P2 and P3 are dropped, since dropped packets
								// never reset it.
								if(decoderFilter == 0xFF || (decoderFilter == 0x01 && !isKeyFrame && !lastDecodeKeyFrame)) {
									shouldDecode = false;
								} else {
									// While waiting, non-key frames are dropped; the first key
									// frame clears the wait and is decoded.
									if(sessionVideo.isWaitForKeyFrame()) {
										if(isKeyFrame)
											sessionVideo.setWaitForKeyFrame(false);
										else
											shouldDecode = false;
									}
								}
							}
						}
					} while(false);

					if(shouldDecode) {
						cycle++;
					}
	
					// isRunning is cleared before runIfNeeded, so work queued meanwhile can start
					// a fresh run instead of being lost.
					if(shouldBreak)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// The native decode runs outside the lock, so handlePacket callers are not blocked
				// during decoding.
				if(shouldDecode) {
					decodePacket(packet, decoderNextFrame);
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", -11 - 11) + e.toString());
			}
		}
	}

	/**
	 * A null packet skips input handling and goes straight to polling the native decoder at slot
	 * decoderNextFrame.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame) {
		try{
			long errorCode = 0L;
			long totalFrames = sessionVideo.getDecoderTotalFrames(); 

			if(packet != null)
			{
				// 9 is the video packet type
				if(packet.getType() != 9)
					return;
				
				boolean decode = true;
	
				// Each pass-through encoder gets a copy of the packet. If no encoder transcodes,
				// nothing is decoded and the frame is counted as sent, with all encoder frames
				// marked done.
				if(sessionVideo.getPassThroughCount() > 0)
				{
					int encoderCount = 0;
					for(TranscoderWorkerVideoEncoder encoderWorker : transcodingSession.getVideoEncoderWorkers())
					{
						if(encoderWorker.isPassThrough())
							encoderWorker.addPassThroughPacket(packet);
						else
							encoderCount ++;
					}
					
					if(encoderCount == 0)
					{
						decode = false;

						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
					}
				}

				boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);

				// Updated before the length check, so even a packet too short to decode counts for
				// the 0x01 filter.
				if(!isVideoCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isVideoKeyFrame);
				
				int actualLength = packet.getSize();
				byte[] data = packet.getData();
				
				// The first 5 bytes are the FLV video tag header (frame type and codec byte, AVC
				// packet type, composition time), so a packet of 5 bytes or fewer has no payload.
				if(actualLength <= 5)
					return;
				
				long timecode = packet.getAbsTimecode();
				long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(data[0]);
				int videoCodec = FLVUtils.getVideoCodec(data[0]);
				
				// Presentation time is the absolute timecode plus the composition offset: 1000
				// plus 66 gives 1066.
				timecode += videoTimecodeOffset;

				if(isVideoCodecConfig)
				{
					int sourceReturnWidth = 0;
					int sourceReturnHeight = 0;
					double sourceFrameRate = 0;

					H264CodecConfigInfo configInfo = null;
					
					// codec ids: 7 = H.264, 10 = MPEG-4, 11 = MPEG-2
					switch(videoCodec)
					{
						case 7:
				    		configInfo = H264Utils.decodeAVCC(data, 5);
				    		if(configInfo != null)
				    		{
				    			sessionVideo.setDecoderConfigInfo(configInfo);

				    			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								// The stored config is every byte from offset 5 to the end of the
								// data array.
								byte[] codecConfig = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
				    			
				    			codecInfo.setCodecId(videoCodec);
				    			codecInfo.setVideoLevel(configInfo.levelIDC);
				    			codecInfo.setVideoProfile(configInfo.profileIDC);
				    			codecInfo.setVideoWidth(configInfo.width);
				    			codecInfo.setVideoHeight(configInfo.height);
				    			codecInfo.setDisplayWidth(configInfo.displayWidth);
				    			codecInfo.setDisplayHeight(configInfo.displayHeight);
				    			codecInfo.setFrameRate(configInfo.frameRate);
				    			codecInfo.setCodecConfig(codecConfig);

				    			// Encoders get the display size, not the coded frame size.
				    			sourceReturnWidth = configInfo.displayWidth;
				    			sourceReturnHeight = configInfo.displayHeight;
				    			sourceFrameRate = configInfo.frameRate;
				    			
				    			sessionVideo.setCodecInfo(codecInfo);
				    			liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
				    		}
				    		break;
						case 10:
				    		MPEG4CodecConfigInfo mpeg4ConfigInfo = MPEG4Utils.decodeConfigBytes(data, 5, data.length - 5);
				    		if(mpeg4ConfigInfo != null)
				    		{
				    			System.out.println(Base64.insert("", 14 - 26) + mpeg4ConfigInfo.toString());
				    			
				    			sessionVideo.setDecoderConfigInfo(mpeg4ConfigInfo);

				    			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
				    			
				    			codecInfo.setCodecId(videoCodec);
				    			codecInfo.setVideoLevel(mpeg4ConfigInfo.level);
				    			codecInfo.setVideoProfile(mpeg4ConfigInfo.profile);
				    			codecInfo.setVideoWidth(mpeg4ConfigInfo.frameWidth);
				    			codecInfo.setVideoHeight(mpeg4ConfigInfo.frameHeight);
				    			codecInfo.setDisplayWidth(mpeg4ConfigInfo.displayWidth);
				    			codecInfo.setDisplayHeight(mpeg4ConfigInfo.displayHeight);
				    			codecInfo.setFrameRate(mpeg4ConfigInfo.frameRate);
				    			codecInfo.setCodecConfig(codecConfig);

				    			sourceReturnWidth = mpeg4ConfigInfo.displayWidth;
				    			sourceReturnHeight = mpeg4ConfigInfo.displayHeight;
				    			sourceFrameRate = mpeg4ConfigInfo.frameRate;
				    			
				    			sessionVideo.setCodecInfo(codecInfo);
				    			liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
				    		}
							break;
						case 11:
				    		MPEG2CodecConfigInfo mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(data, 5, data.length - 5);
				    		if(mpeg2ConfigInfo != null)
				    		{
				    			sessionVideo.setDecoderConfigInfo(mpeg2ConfigInfo);

				    			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
				    			
				    			codecInfo.setCodecId(videoCodec);
				    			codecInfo.setVideoLevel(mpeg2ConfigInfo.level);
				    			codecInfo.setVideoProfile(mpeg2ConfigInfo.profile);
				    			codecInfo.setVideoWidth(mpeg2ConfigInfo.frameWidth);
				    			codecInfo.setVideoHeight(mpeg2ConfigInfo.frameHeight);
				    			codecInfo.setDisplayWidth(mpeg2ConfigInfo.displayWidth);
				    			codecInfo.setDisplayHeight(mpeg2ConfigInfo.displayHeight);
				    			codecInfo.setFrameRate(mpeg2ConfigInfo.frameRate);
				    			codecInfo.setCodecConfig(codecConfig);

				    			sourceReturnWidth = mpeg2ConfigInfo.displayWidth;
				    			sourceReturnHeight = mpeg2ConfigInfo.displayHeight;
				    			sourceFrameRate = mpeg2ConfigInfo.frameRate;
				    			
				    			sessionVideo.setCodecInfo(codecInfo);
				    			liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
				    		}
							break;
					}

					// Falls back to the stream's frame rate when the config gave none. A rate
					// above a positive maximum is also replaced: 120 against a 60 maximum becomes
					// the stream rate.
					if(sourceFrameRate <= 0.0)
					{
						sourceFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 578 / 133) + liveStreamTranscoder.getContextStr() + Base64.insert("", -52 - -36) + sourceFrameRate);						
					}
					
					double maxSourceFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();

					if(maxSourceFrameRate > 0. && sourceFrameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						sourceFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();

						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 90 + 112) + liveStreamTranscoder.getContextStr() + FileChunk.copyValueOf(51 * 59, "") + maxSourceFrameRate + Base64.insert("", 13 * 47) + sourceFrameRate);
					}

					
					// A native decoder exists only when the session has encoders. Every config
					// packet is fed to it, but initialization and buffer allocation happen only
					// for the first; buffers are skipped when the size is unknown.
					if(sessionVideo.getEncoderCount() > 0)
					{
						if(needsDecoderInit) {
			    			initDecoder(videoCodec);

					    	if(sourceReturnWidth > 0 && sourceReturnHeight > 0) {
					    		allocateEncoderBuffers(sourceReturnWidth, sourceReturnHeight);
					    	}

					    	needsDecoderInit = false;
						}

						errorCode = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, 5, actualLength - 5);
						doNativeLogging();
				    	if(errorCode != 0)
				    	{
				    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(60 - -52, "") + errorCode);
				    		// Returning here skips encoder setup, so needsEncoderSetup stays true
				    		// and the next config packet retries it.
				    		return;
				    	}
					}

					// Encoders are set up once, with the first config's values, which may be zero
					// if parsing failed.
					if(needsEncoderSetup) {
				    	for(TranscoderWorkerVideoEncoder encoderWorker : transcodingSession.getVideoEncoderWorkers()) {
				    		encoderWorker.setSourceVideoParams(sourceReturnWidth, sourceReturnHeight, sourceFrameRate);
				    		encoderWorker.setupEncoder();
				    	}

				    	needsEncoderSetup = false;
					}
				}

				// Config packets are never added as frames, and no frame is added until both
				// decoder init and encoder setup are done.
				if(!decode || isVideoCodecConfig || needsDecoderInit || needsEncoderSetup) {
					return;
				}

				TranscoderDecodedFrame newFrame = new TranscoderDecodedFrame();
				newFrame.timecode = timecode;
				newFrame.frameType = frameType;
				// Queued before the native add so that the FIFO order matches the order the
				// decoder receives input.
				pendingFrames.add(newFrame);

				errorCode = nativeSession.videoDecoderAddFrame(nativeObj, data, 5, actualLength - 5, timecode, frameType);
				doNativeLogging();
			    
				// run pops no new packet until the decoder reports this input consumed.
				sessionVideo.setPacketInProcess(true);
			}

			TranscoderLongByReference decodeStatus = new TranscoderLongByReference();
			
			boolean decodeFinished = false;
			do
			{
				decodeStatus.value = 0L;
				
				// The ever-increasing frame number maps onto a ring of slots: frame 10 with 8
				// total frames uses slot 2.
				errorCode = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % totalFrames, decodeStatus);
				doNativeLogging();
				if(errorCode != 0)
				{
					// Clearing the flag on error lets run pop the next packet instead of polling
					// this one forever.
					sessionVideo.setPacketInProcess(false);
					break;
				}
				
				TranscoderDecodedFrame info = null;
				
				// status bit 1: the pending input has been consumed
				if((decodeStatus.value & 1L) == 1L)
				{
					sessionVideo.setPacketInProcess(false);
					decodeFinished = true;
				}
				
				// status bits 2 and 4: a decoded frame with its timecode is ready
				if((decodeStatus.value & 2L) == 2L &&
				   (decodeStatus.value & 4L) == 4L)
				{
					// With an empty FIFO nothing is counted or forwarded, but the poll still ends.
					if(pendingFrames.size() > 0)
						info = pendingFrames.remove(0);

					boolean interlaced = (decodeStatus.value & 8L) == 8L;
					
					// The sent-frame counter and the scaler hand-off are shared with other
					// threads, so they run under the session lock.
					synchronized(lock) {
						if(info != null) {
							sessionVideo.incDecoderSentFrames();

							if(videoScalerWorker != null)
							{
								info.decoderNextFrame = decoderNextFrame;
								videoScalerWorker.addDecodedFrame(info);
							}
						}
						decodeFinished = true;
					}
				}
				
			} while(!decodeFinished);
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 27 * 7) + e.toString());
			e.printStackTrace();
		}
	}
}
