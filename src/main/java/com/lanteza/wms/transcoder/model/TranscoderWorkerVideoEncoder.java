/*
 * Encodes decoded video frames for one transcoder destination with a native encoder, and forwards
 * the encoded packets, pass-through AMF packets and pre-sorted packets to the destination's
 * publisher or to the session's packet sorter. init reads the destination settings and registers
 * its output frame size with the video session, and setupEncoder then creates and configures the
 * native encoder. Producers queue work through addEncoderFrame, addPassThroughPacket or
 * addSorterPacket under the session video lock, which is shared with the session, and run drains
 * that queue in batches. For H.264 and VP8, encoded frames are held back until a codec-config send
 * succeeds while the destination's send-codec-config flag is set.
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
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{

	private String destinationName = null;
	private TranscoderStreamDestinationVideo destinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler scalerWorker = null;

	/**
	 * Index of this destination's scaled buffer within each encoder frame slot, taken from the
	 * session's frame size holder in setupEncoder. It stays -1 for pass-through destinations or
	 * when the lookup fails.
	 */
	private long encoderFrameIndex = -1;
	/**
	 * Native encoder handle, set only after videoEncoderAdd succeeds. It stays -1 if setup stops
	 * before that step.
	 */
	private long encoderHandle = -1;
	/**
	 * Passed to videoEncoderSetDefaults. Nothing in this class changes it from 0.
	 */
	private long startTimecode = 0;
	private long profileId = 0;
	/**
	 * FIFO of pending work, guarded by this.lock. Each holder wraps a decoded frame, a
	 * pass-through packet or a sorter holder, so all three kinds keep their arrival order.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough = false;
	/**
	 * Codec id of the destination. run treats 7 as H.264 and 8 as VP8, and any other value sends
	 * no encoded frames.
	 */
	private int codec = -1;
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode encodeState = null;
	
	private long lastTimecode = -1;

	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Used only when keyFrameIntervalFollowSource is false. init replaces this default with the
	 * destination's setting.
	 */
	private int keyFrameInterval = 60;
	/**
	 * Counts frames actually handed to the encoder, not skipped ones, and drives the key-frame
	 * hint in run.
	 */
	private long frameCounter = 0;

	/**
	 * Copies the destination settings into fields and resolves the session objects by destination
	 * name. It must run before setupEncoder and before any frames are queued, because both rely on
	 * lock, frameSize and encodeState being set.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
	{
		super.init(liveStreamTranscoder);
		
		destinationName = destinationVideo.getDestination().getName();

		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.sessionDestination = this.transcodingSession.getSessionDestination(destinationName);
		// The worker shares the session video lock rather than owning one, so its queue, the
		// session's decoder parameters and the skip state are all guarded by one monitor.
		this.lock = this.sessionVideo.getLock();
		
		this.passThrough = destinationVideo.isPassTrough();
		// Only encoding destinations register a frame size with the session. setupEncoder and
		// sendVP8CodecConfig later look up the scaled size with this same frameSize object.
		if (!this.passThrough)
		{
			this.frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(), destinationVideo.getFrameSizeHeight(), destinationVideo.getFrameSizeFitMode(), destinationVideo.getCrop(), destinationVideo.getSrcRect(), destinationVideo.getFourcc());
			this.sessionVideo.addEncoderFrameSize(this.frameSize);
		}

		this.destinationVideo = destinationVideo;		
		this.scalerWorker = this.transcodingSession.getVideoScalerWorker();

		this.profileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
		this.codec = destinationVideo.getCodec();
		this.skipFrameCount = destinationVideo.getSkipFrameCount();
		this.encodeState = this.sessionVideo.getEncode(destinationName);
		
		this.keyFrameIntervalFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return this.passThrough;
	}
	
	/**
	 * Records the source picture size and rate on the session. setupEncoder passes the frame rate
	 * stored here to the encoder and into the encode state, so this must be called first for those
	 * to hold the source rate.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized (this.lock)
		{
			this.sessionVideo.setDecoderWidth(width);
			this.sessionVideo.setDecoderHeight(height);
			this.sessionVideo.setDecoderFrameRate(frameRate);
		}		
	}

	/**
	 * Creates and configures the native encoder in a fixed order. The steps are: frame size
	 * lookup, crop or source rect, add, defaults, frame rate, bitrate, frame size, key-frame
	 * follow, GPU id, optional parameters, initialize, then recording the actual size in the
	 * encode state. A failing required step logs a warning and skips the rest. Whatever happens,
	 * including an exception, encodeState is marked set up and the transcoder is notified, so that
	 * flag means setup was attempted, not that it succeeded.
	 */
	public void setupEncoder()
	{
		long ret = 0;
		try
		{
			// Each failed step uses "break setup" to leave this block and fall through to the
			// setup notification at the end of the method.
			setup:
			if (!this.destinationVideo.isPassTrough())
			{
				// A null holder means the session never accepted this frame size. Without it there
				// is no buffer index, so setup stops here.
				TranscoderVideoFrameSizeHolder frameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize);
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 1299 / 197) + this.destinationName + FileChunk.copyValueOf(123 + 44, "") + this.frameSize.toString());
					break setup;					
				}

				this.encoderFrameIndex = frameSizeHolder.getFrameIndex();
				
				// crop
				int[] crop = this.destinationVideo.getCrop();
				int[] srcRect = this.destinationVideo.getSrcRect();
				// Crop takes precedence: the source rect is applied only when no crop is set. Both
				// arrays are read as exactly four values. A shorter array throws, and the outer
				// catch then skips the rest of setup.
				if (crop != null)
				{
					long[] longCrop = new long[4];
					for (int i = 0; i < 4; i++)
						longCrop[i] = crop[i];
					this.nativeSession.videoEncoderBufferSetCrop(this.nativeObj, this.encoderFrameIndex, longCrop);
				}
				else if (srcRect != null)
				{
					long[] longSrcRect = new long[4];
					for (int i = 0; i < 4; i++)
						longSrcRect[i] = srcRect[i];
					this.nativeSession.videoEncoderBufferSetSourceRect(this.nativeObj, this.encoderFrameIndex, longSrcRect);
				}
				
				// Out-parameter that receives the native handle. Its value is used only when the
				// call returns 0.
				TranscoderLongByReference handle = new TranscoderLongByReference();
				ret = this.nativeSession.videoEncoderAdd(this.nativeObj, this.destinationVideo.getCodec(), this.destinationVideo.getImplementation(), handle);
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 308 / 47) + this.destinationName + FileChunk.copyValueOf(3 * 37, "") + FLVUtils.videoCodecToString(this.destinationVideo.getCodec()));
					break setup;
				}
				this.encoderHandle = handle.value;

				// Ties the new encoder handle to the destination name in the session's log context
				// map. This happens before the configuration calls that follow.
				this.transcodingSession.addLogContextMap(Base64.insert("", 39 * 9) + this.encoderHandle, this.destinationName);
				this.doNativeLogging();

				// Applies the profile id from init and the start timecode before the individual
				// frame rate, bitrate and size settings.
				ret = this.nativeSession.videoEncoderSetDefaults(this.nativeObj, this.encoderHandle, this.profileId, this.startTimecode);
				this.doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(63 * 47, "") + this.destinationName + Base64.insert("", 99 - 95) + FLVUtils.videoCodecToString(this.destinationVideo.getCodec()) + FileChunk.copyValueOf(25 * 45, "") + ret);
					break setup;
				}
	
				ret = this.nativeSession.videoEncoderSetFrameRate(this.nativeObj, this.encoderHandle, this.sessionVideo.getDecoderFrameRate());
				this.doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(59 - 57, "") + this.destinationName + Base64.insert("", -57 - 27) + FLVUtils.videoCodecToString(this.destinationVideo.getCodec()) + FileChunk.copyValueOf(53 - 1, "") + ret);
					break setup;
				}
				
				ret = this.nativeSession.videoEncoderSetBitrate(this.nativeObj, this.encoderHandle, this.destinationVideo.getBitrate());
				this.doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(124 - 57, "") + this.destinationName + Base64.insert("", 31 * 25) + FLVUtils.videoCodecToString(this.destinationVideo.getCodec()) + FileChunk.copyValueOf(261 / 44, "") + ret);
					break setup;
				}
	
				// Uses the holder's actual width and height, which the session resolved from the
				// requested size and fit mode, not the raw destination values.
				ret = this.nativeSession.videoEncoderSetFrameSize(this.nativeObj, this.encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
				this.doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(-54 - 28, "") + this.destinationName + FileChunk.copyValueOf(44 + 114, "") + FLVUtils.videoCodecToString(this.destinationVideo.getCodec()) + Base64.insert("", 31 + 12) + ret);
					break setup;
				}

				// Passes 1 when key frames follow the source and 0 otherwise.
				ret = this.nativeSession.videoEncoderSetKeyFrameFollow(this.nativeObj, this.encoderHandle, this.destinationVideo.isKeyFrameIntervalFollowSource() ? 1L : 0L);
				this.doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 17 + 60) + this.destinationName + FileChunk.copyValueOf(6 - 4, "") + FLVUtils.videoCodecToString(this.destinationVideo.getCodec()) + FileChunk.copyValueOf(276 / 71, "") + ret);
					break setup;
				}
	
				ret = this.nativeSession.videoEncoderSetGPUID(this.nativeObj, this.encoderHandle, this.destinationVideo.getGPUID());
				this.doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(1204 / 203, "") + this.destinationName + FileChunk.copyValueOf(-15 - 19, "") + FLVUtils.videoCodecToString(this.destinationVideo.getCodec()) + Base64.insert("", 37 * 19) + ret);
					break setup;
				}

				Map encodingParameters = this.destinationVideo.getEncodingParameters();
				// Custom parameters are resolved against the encoder implementation. Unlike the
				// steps above, a failure here is only logged and setup continues to initialize.
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					List nativeList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, this.destinationVideo.getImplementation());
					if (nativeList != null && nativeList.size() > 0)
					{
						TranscoderNativeParameterValue[] nativeParamValues = (TranscoderNativeParameterValue[]) nativeList.toArray(new TranscoderNativeParameterValue[nativeList.size()]);
						ret = this.nativeSession.videoEncoderSetParameterValues(this.nativeObj, this.encoderHandle, nativeParamValues);
						this.doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -35 - 4) + this.destinationName + Base64.insert("", 218 / 33) + FLVUtils.videoCodecToString(this.destinationVideo.getCodec()) + Base64.insert("", 17 + 54) + ret);
						}
					}
				}
				// Reads current parameter values back from the encoder into the holders. It logs
				// each one with its type, description, group and variable name, and value. The
				// cast assumes that each resolved value is a TranscoderNativeParameterHolder.
				if (this.destinationVideo.isLogEncodingParameters())
				{
					List nativeList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(this.destinationVideo.getImplementation(), true);
					if (nativeList != null && nativeList.size() > 0)
					{
						TranscoderNativeParameterValue[] nativeParamValues = (TranscoderNativeParameterValue[]) nativeList.toArray(new TranscoderNativeParameterValue[nativeList.size()]);
						ret = this.nativeSession.videoEncoderGetParameterValues(this.nativeObj, this.encoderHandle, nativeParamValues);
						this.doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 51 * 21) + this.destinationName + Base64.insert("", 72 - 21) + FLVUtils.videoCodecToString(this.destinationVideo.getCodec()) + FileChunk.copyValueOf(9 * 33, "") + ret);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(FileChunk.copyValueOf(533 / 108, "") + this.destinationName + Base64.insert("", 41 * 21));
							for (int index = 0; index < nativeParamValues.length; index++)
							{
								TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder) nativeParamValues[index];
								logger.info(Base64.insert("", 376 / 60) + holder.dataTypeToString() + Base64.insert("", 29 - 24) + holder.getDescription());
								logger.info(holder.getGroupName() + "" + holder.getVariableName() + Base64.insert("", 223 / 37) + holder.valueToString());
							}
						}
					}
				}

				ret = this.nativeSession.videoEncoderInitialize(this.nativeObj, this.encoderHandle);
				this.doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 7 * 51) + this.destinationName + Base64.insert("", 1124 / 250) + FLVUtils.videoCodecToString(this.destinationVideo.getCodec()) + Base64.insert("", 302 / 45) + ret);
					break setup;
				}

				// Takes the session lock before the encode state's lock. Other code that nests
				// these locks must use the same order.
				synchronized (this.lock)
				{
					TranscoderSessionVideoEncode encode = this.sessionVideo.getEncode(this.destinationName);
					if (encode != null)
					{
						synchronized (encode.getLock())
						{
							encode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
							encode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
							encode.setEncoderFrameRate(this.sessionVideo.getDecoderFrameRate());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception at any step lands here and still falls through to setSetup, so
			// listeners are notified on this path too.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(59 * 47, "") + this.destinationName + FileChunk.copyValueOf(17 * 15, "") + ret);
		}
		
		this.encodeState.setSetup(true);
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(this.encodeState);
	}

	/**
	 * Builds one info line with the bitrate and, once codec info is known, the codec name,
	 * profile, level, coded and display size, and frame rate. For H.264 (id 7), profile and level
	 * are turned into names through H264Utils. For other codecs they are printed as numbers.
	 */
	private final void logEncodeInfo()
	{
		MediaCodecInfoVideo videoCodecInfo = this.encodeState.getCodecInfo();

		StringBuffer str = new StringBuffer();
		str.append(FileChunk.copyValueOf(1135 / 201, "") + this.destinationName + Base64.insert("", -40 - -20));
		str.append(Base64.insert("", 918 / 216) + this.destinationVideo.getBitrate() + FileChunk.copyValueOf(46 - 37, ""));		
		if(videoCodecInfo != null)
		{
			str.append(FileChunk.copyValueOf(966 / 195, "") + FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()) + FileChunk.copyValueOf(27 + 87, ""));
			str.append(FileChunk.copyValueOf(31 * 35, "") + 
				(videoCodecInfo.getCodecId() == 7 ? 
					H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) :
					videoCodecInfo.getVideoProfile()+"")+Base64.insert("", 27 + 47));
			str.append(Base64.insert("", 36 - 5) + 
					(videoCodecInfo.getCodecId() == 7 ? 
						H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) :
						videoCodecInfo.getVideoLevel()+"")+FileChunk.copyValueOf(1035 / 239, ""));
			str.append(FileChunk.copyValueOf(417 / 82, "") + videoCodecInfo.getVideoWidth()+ ""+videoCodecInfo.getVideoHeight() +FileChunk.copyValueOf(-10 - 19, ""));
			str.append(Base64.insert("", 5 * 43) + videoCodecInfo.getDisplayWidth()+ ""+videoCodecInfo.getDisplayHeight() +Base64.insert("", 61 * 19));
			str.append(Base64.insert("", 33 * 25) + videoCodecInfo.getFrameRate());
		}
		// The line is logged only when getAndSetLogStop() returns false.
		if (!this.destinationVideo.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(str.toString(), null, FileChunk.copyValueOf(-38 - 35, ""), "", 200, this.liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 * Each add method wraps its input, appends it under the lock and calls runIfNeeded. All three
	 * share the one queue, so mixed inputs are handled in arrival order.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packetSorterHolder)
	{
		synchronized (this.lock)
		{
			TranscoderEncodeFrameHolder holder = new TranscoderEncodeFrameHolder(packetSorterHolder);
			this.frameQueue.add(holder);
			this.runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (this.lock)
		{
			TranscoderEncodeFrameHolder holder = new TranscoderEncodeFrameHolder(packet);
			this.frameQueue.add(holder);
			this.runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame frame)
	{
		synchronized (this.lock)
		{
			TranscoderEncodeFrameHolder holder = new TranscoderEncodeFrameHolder(frame);
			this.frameQueue.add(holder);
			this.runIfNeeded();
		}
	}
	
	/**
	 * Returns false for an inactive worker even if items remain queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (this.lock)
		{
			if (!this.active)
				return false;
			return (this.frameQueue.size() > 0);
		}
	}

	@Override
	public String getName()
	{
		return destinationName;
	}

	@Override
	public void setName(String name)
	{
		this.destinationName = name;
	}


	/**
	 * Sends one encoded H.264 packet behind a 5-byte header. The first byte holds the codec id in
	 * its low nibble and the frame type in its high nibble; for example, codec 7 with frame type 1
	 * gives 7 + 16 = 0x17. Byte 1 is 1, where sendH264CodecConfig uses 0. Bytes 2 to 4 are a
	 * 24-bit big-endian composition time, always 0 here. It returns false only for an empty buffer
	 * or an outer exception: delivery errors are caught and logged inside, and true is still
	 * returned.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				int compositionTime = 0;
				long delta = 0;

				if (lastTimecode >= 0)
					delta = packet.timecode - lastTimecode;
				lastTimecode = packet.timecode;

				byte[] header = new byte[5];
				header[0] = (byte)(codec + (packet.frameType << 4));
				header[1] = 1;
				header[2] = (byte)((compositionTime >> 16)&0xff);
				header[3] = (byte)((compositionTime >> 8)&0xff);
				header[4] = (byte)((compositionTime)&0xff); 

			    try
				{
			    	// With a packet sorter, the header and payload become two fragments of a
			    	// holder that names this worker as its sender. The holder goes to the sorter
			    	// for this destination instead of straight to the publisher.
			    	TranscoderPacketSorterSession  packetSorterSession = this.transcodingSession.getPacketSorter();
			    	if (packetSorterSession != null)
			    	{
				    	TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
				    	holder.addFragment(header, 0, header.length);
				    	holder.addFragment(packet.buffer, 0, (int)packet.len);
		
			    		packetSorterSession.addVideoPacket(this.destinationName, holder);
			    	}
			    	else
		    		{
				    	// Without a sorter, it writes directly while holding the destination lock.
				    	// startVideoData is given the combined length, and then the header and
				    	// payload are appended in that order.
				    	synchronized(sessionDestination.getLock())
			    		{
				    		Publisher pub = sessionDestination.getPublisher();
				    		if (pub != null)
				    		{
				    			pub.startVideoData(header.length + (int)packet.len, packet.timecode);
					    		pub.addVideoDataInc(header, 0, header.length);
					    		pub.addVideoDataInc(packet.buffer, 0, (int)packet.len);
				    		}
			    		}
		    		}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(753 / 238, "") + this.destinationName + Base64.insert("", 688 / 147) + e.toString());
				}
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -3 - 29) + this.destinationName + Base64.insert("", 33 * 17) + e.toString());
		}
		return ret;
	}
	
	/**
	 * Like sendH264Frame, but with a one-byte header: 8 in the low nibble and the frame type in
	 * the high nibble. For example, frame type 2 gives 0x28. There is no composition time.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] header = new byte[1];
				header[0] = (byte)(8 | (packet.frameType << 4));

			    try
				{
			    	TranscoderPacketSorterSession  packetSorterSession = this.transcodingSession.getPacketSorter();
			    	if (packetSorterSession != null)
			    	{
				    	TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
				    	holder.addFragment(header, 0, header.length);
				    	holder.addFragment(packet.buffer, 0, (int)packet.len);
		
			    		packetSorterSession.addVideoPacket(this.destinationName, holder);
			    	}
			    	else
		    		{
				    	synchronized(sessionDestination.getLock())
			    		{
				    		Publisher pub = sessionDestination.getPublisher();
				    		if (pub != null)
				    		{
				    			pub.startVideoData(header.length + (int)packet.len, packet.timecode);
					    		pub.addVideoDataInc(header, 0, header.length);
					    		pub.addVideoDataInc(packet.buffer, 0, (int)packet.len);
				    		}
			    		}
		    		}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 54 + 93) + this.destinationName + FileChunk.copyValueOf(115 + 126, "") + e.toString());
				}
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 1353 / 240) + this.destinationName + Base64.insert("", 556 / 89) + e.toString());
		}
		return ret;
	}
	

	/**
	 * Forwards a pass-through packet's bytes unchanged with its absolute timecode. The sorter path
	 * wraps them as one fragment, while the direct path hands them to the publisher in a single
	 * addVideoData call. It returns true even when there is no publisher.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		try
		{
	    	TranscoderPacketSorterSession  packetSorterSession = this.transcodingSession.getPacketSorter();
	    	if (packetSorterSession != null)
	    	{
		    	TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9, packet.getAbsTimecode());
		    	holder.addFragment(packet.getData(), 0, packet.getSize());
		    	packetSorterSession.addVideoPacket(this.destinationName, holder);		    	
	    	}
	    	else
    		{
		    	synchronized(sessionDestination.getLock())
	    		{
		    		Publisher pub = sessionDestination.getPublisher();
		    		if (pub != null)
		    			pub.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
	    		}
    		} 
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 27 * 3) + this.destinationName + Base64.insert("", 77 + 89) + e.toString());
		}
		return ret;
	}

	/**
	 * Sends no bytes. It builds VP8 codec info from the encoder's actual frame size, stores it in
	 * the encode state, updates the destination, notifies the transcoder and logs it. Because it
	 * normally returns true, run clears the config flag on the first VP8 packet and sends that
	 * same packet as a frame. Without a registered frame size, the lookup throws and false is
	 * returned.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
			MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize);

			videoCodecInfo.setCodecId(8);
			videoCodecInfo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			videoCodecInfo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			videoCodecInfo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			videoCodecInfo.setDisplayHeight((int)frameSizeHolder.getActualHeight());

			this.encodeState.setCodecInfo(videoCodecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
			this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.encodeState, videoCodecInfo);
			
			this.logEncodeInfo();
			
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(573 / 156, "") + this.destinationName + Base64.insert("", 497 / 143) + e.toString());
		}
		return ret;
	}
	

	/**
	 * Pulls the parameter sets out of an encoded frame, turns them into an AVCC record and decodes
	 * that record for profile, level, sizes and frame rate. It then publishes the record as a
	 * sequence header. If any step yields null, it returns false, so run keeps the config flag set
	 * and withholds frames until a packet with extractable config arrives.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo rtpCodecConfig = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (rtpCodecConfig != null)
				{
					byte[] avccBuffer = H264Utils.codecConfigInfoToAVCC(rtpCodecConfig);
					if(avccBuffer != null)
					{
						H264CodecConfigInfo videoCodecConfig = H264Utils.decodeAVCC(avccBuffer, 0);
						if (videoCodecConfig != null)
						{
							MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(7);
							videoCodecInfo.setVideoLevel(videoCodecConfig.levelIDC);
							videoCodecInfo.setVideoProfile(videoCodecConfig.profileIDC);
							videoCodecInfo.setVideoWidth(videoCodecConfig.width);
							videoCodecInfo.setVideoHeight(videoCodecConfig.height);
							videoCodecInfo.setDisplayWidth(videoCodecConfig.displayWidth);
							videoCodecInfo.setDisplayHeight(videoCodecConfig.displayHeight);
							videoCodecInfo.setFrameRate(videoCodecConfig.frameRate);
							videoCodecInfo.setCodecConfig(avccBuffer);

							this.encodeState.setCodecInfo(videoCodecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
							this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.encodeState, videoCodecInfo);
							
							this.logEncodeInfo();

							int compositionTime = 0;

							byte[] header = new byte[5];
							// key frame type in the high nibble
							header[0] = (byte)(codec + (1 << 4));
							// 0 marks this packet as the codec configuration, where sendH264Frame
							// sets 1 for coded frames.
							header[1] = 0;
							header[2] = (byte)((compositionTime >> 16)&0xff);
							header[3] = (byte)((compositionTime >> 8)&0xff);
							header[4] = (byte)((compositionTime)&0xff); 

						    try
							{
						    	TranscoderPacketSorterSession  packetSorterSession = this.transcodingSession.getPacketSorter();
						    	if (packetSorterSession != null)
						    	{
							    	TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
							    	holder.addFragment(header, 0, header.length);
							    	holder.addFragment(avccBuffer, 0, avccBuffer.length);
	
						    		packetSorterSession.addVideoPacket(this.destinationName, holder);
						    	}
						    	else
					    		{
							    	synchronized(sessionDestination.getLock())
						    		{
							    		Publisher pub = sessionDestination.getPublisher();
							    		if (pub != null)
							    		{
							    			pub.startVideoData(header.length + avccBuffer.length, packet.timecode);
								    		pub.addVideoDataInc(header, 0, header.length);
								    		pub.addVideoDataInc(avccBuffer, 0, avccBuffer.length);
							    		}
						    		}
					    		}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 39 - -25) + this.destinationName + Base64.insert("", 53 * 63) + e.toString());
							}

							ret = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(35 * 49, "") + this.destinationName + Base64.insert("", 37 + 39) + e.toString());
		}
		return ret;
	}

	/**
	 * Sets the video codec id on the publisher's stream under the destination lock. It does
	 * nothing when no publisher is attached.
	 */
	public void setPublishCodec(int codec)
	{
    	synchronized(this.sessionDestination.getLock())
		{
    		Publisher pub = this.sessionDestination.getPublisher();
    		if (pub != null)
    			pub.getStream().setPublishVideoCodecId(codec);
		}		
	}

	/**
	 * Writes a sorted holder's fragments to the publisher in list order under the destination
	 * lock, passing the fragment list's size to startVideoData. It returns true when no publisher
	 * is attached and false only on an exception.
	 */
	@Override
	public boolean sendSorterHolder(TranscoderPacketSorterHolder holder)
	{
		boolean ret = false;
		
		try
		{
	    	synchronized(this.sessionDestination.getLock())
			{
	    		Publisher pub = this.sessionDestination.getPublisher();
	    		if (pub != null)
	    		{
	    			pub.startVideoData(holder.fragmentList.size(), holder.packetTimecode);
	    			
	    			for(RTPPacketFragment fragment: (List<RTPPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
	    				pub.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());		    			
	    		}
	    		ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(1621 / 254, "") + this.destinationName + FileChunk.copyValueOf(35 * 31, "") + e.toString());
		}
		return ret;
	}
	
	/**
	 * Handles queued holders until the worker goes inactive, the queue empties or the cycle limit
	 * is passed. Because the check is "greater than", a limit of 10 lets cycles 0 through 10 each
	 * take one holder, so 11 are handled. On stopping, it clears isRunning and calls runIfNeeded
	 * under the lock, so holders still queued, or added meanwhile, can be scheduled again.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder holder = null;
				
				synchronized(this.lock)
				{
					boolean done = false;
					if (!this.active || cycleCount > this.maxCycleCount)
						done = true;
					else
					{
						if (this.frameQueue.size() > 0)
						{
							holder = this.frameQueue.remove(0);
							cycleCount ++;
						}
						else
							done = true;												
					}
					if (done)
					{
						this.isRunning = false;
						this.runIfNeeded();
						break;
					}					
				}

				// Encoding happens outside the lock, so producers can keep queuing while the
				// native calls run. A holder is never null here, because an empty queue breaks out
				// first.
				if (holder.decodedFrame != null)
				{
					boolean sendFrame = true;
					
					synchronized(this.lock)
					{
						// Skip budget is the destination's configured count plus the encode
						// state's count. In key-frames-only mode, every frame whose type is not 1
						// is dropped. Otherwise, up to skipFrames consecutive other frames are
						// dropped, and then one is sent and the counter resets. With a budget of
						// 2, the first two non-key frames are dropped, the third is sent, and the
						// pattern repeats; a type-1 frame is always sent and resets the count. The
						// counter lives in the encode state between frames.
						int skipFrames = this.skipFrameCount + this.encodeState.getSkipFrameCount();
						boolean onFrameOnly = this.encodeState.isKeyFramesOnly();
						int skippedFrameCount = this.encodeState.getFramesSkipped();
						if (onFrameOnly)
						{
							skippedFrameCount = 0;
							if (holder.decodedFrame.frameType != 1)
								sendFrame = false;
						}
						else if (skipFrames > 0)
						{
							if (holder.decodedFrame.frameType != 1 && skippedFrameCount < skipFrames)
							{
								skippedFrameCount ++;
								sendFrame = false;
							}
							else
								skippedFrameCount = 0;
						}
						else
							skippedFrameCount = 0;
						this.encodeState.setFramesSkipped(skippedFrameCount);
					}
					
					if (sendFrame)
					{
						try
						{
							// Hint 0 leaves key frames to the encoder's source-following mode.
							// Otherwise the hint is 1 on sent frames 0, 60, 120 and so on for an
							// interval of 60, and 2 on the rest. An interval of 0 throws in the
							// modulo, and the catch below skips this frame.
							long keyFrameHint = 0;
							List<TranscoderPacket> encodedPackets = new ArrayList<TranscoderPacket>();
							if (!this.keyFrameIntervalFollowSource)
							{
								if ((this.frameCounter % this.keyFrameInterval) == 0)
									keyFrameHint = 1;
								else
									keyFrameHint = 2;
							}
							this.frameCounter ++;
							
							// Applies pending overlay changes by index: a null entry clears that
							// overlay slot and disabled entries are ignored. Enabled ones are
							// loaded through the application instance and set only once their
							// image is complete.
							if(this.destinationVideo.isOverlayAvailable())
							{ 
								TranscoderNativeVideoFrame overlayFrame;
								Map<Integer, TranscoderVideoOverlayFrame> overlays = this.destinationVideo.getAndClearPendingOverlays();
								for(int index : overlays.keySet())
								{
									TranscoderVideoOverlayFrame ovf = overlays.get(index);
									if (ovf == null)
										this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, this.encoderFrameIndex, index, null);
									else if (ovf.isEnabled())
									{
										ovf.loadImage(this.liveStreamTranscoder.getAppInstance());
										overlayFrame = ovf.getVideoFrame();
										if (!overlayFrame.hasFullImage())
											continue;
										this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, this.encoderFrameIndex, index, overlayFrame);
									}
								}
							}
							
							// The buffer slot is the frame's sequence number modulo the session's
							// total encoder frames. For example, frame 9 with 4 slots uses slot 1.
							// A failed add is logged, and the encoded-frame fetch still runs.
							long ret = this.nativeSession.videoEncoderAddFrame(this.nativeObj, this.encoderHandle, holder.decodedFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.encoderFrameIndex, keyFrameHint);
							this.doNativeLogging();
							if (ret != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.copyValueOf(102 - 6, "") + this.destinationName + Base64.insert("", 57 * 15) + ret);											    	
							}
	
							ret = this.nativeSession.videoEncoderGetEncodedFrames(this.nativeObj, this.encoderHandle, encodedPackets);
							this.doNativeLogging();
							if (ret != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.insert("", -60 - -42) + this.destinationName + Base64.insert("", 258 / 42) + ret);											    	
							}
							
							// Frame grabs copy the same input slot at each requested size. Each
							// copy that comes back with bytes is handed to the virtual host's
							// handler thread pool, so writing the grab does not block encoding.
							if (this.destinationVideo.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> frameGrabs = this.destinationVideo.getAndClearPendingFrameGrabs();
								for (TranscoderFrameGrabHolder frameGrab : frameGrabs)
								{
									TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
									frame.setWidth(frameGrab.width);
									frame.setHeight(frameGrab.height);
	
									this.nativeSession.videoEncoderBufferGetVideoFrame(this.nativeObj, holder.decodedFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.encoderFrameIndex, frame);									
									if (frame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, frame);
										this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
							
							for (TranscoderPacket packet : encodedPackets)
							{
								// The flag is read again for each packet, so once config has been
								// sent, the later packets in the same batch go straight to the
								// frame path.
								boolean sendPublisherCodecConfigVideo = this.sessionDestination.isSendPublisherCodecConfigVideo();
								if (sendPublisherCodecConfigVideo)
								{
									this.setPublishCodec(this.codec);
									switch (this.codec)
									{
										case 7:
											if (sendH264CodecConfig(packet))
											{
												sendPublisherCodecConfigVideo = false;
											}
											break;

										case 8:
											if (sendVP8CodecConfig(packet))
											{
												sendPublisherCodecConfigVideo = false;
											}
											break;

										// For an unrecognized codec, the flag is cleared without
										// sending config, and the frame switch below sends nothing
										// either.
										default:
											sendPublisherCodecConfigVideo = false;
											break;
									}
									this.sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfigVideo);
								}
								// When config has just succeeded, the same packet is also sent
								// here as a normal frame.
								if (!sendPublisherCodecConfigVideo)
								{
									switch (this.codec)
									{
										case 7:
											sendH264Frame(packet);
											break;
	
										case 8:
											sendVP8Frame(packet);
											break;
	
										default:
											break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.copyValueOf(-4 - 18, "") + this.destinationName + FileChunk.copyValueOf(32 - -38, "") + e.toString());
						}
					}
					
					// Called whether the frame was sent, skipped or failed to encode, so the
					// scaler hears back for every decoded frame queued here.
					this.scalerWorker.markEncoderFrameDone(holder.decodedFrame.encoderNextFrame);
				}
				if (holder.packet != null)
				{
					this.sendPassThroughPacket(holder.packet);
				}
				if (holder.sorterHolder != null)
				{
					this.sendSorterHolder(holder.sorterHolder);
				}
				
				// Called after every holder, whichever kind it carried.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// Logs the exception and keeps looping, so one bad holder does not stop the
				// worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 49 * 45) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
