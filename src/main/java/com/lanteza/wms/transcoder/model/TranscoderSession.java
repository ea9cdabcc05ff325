/*
 * Owns one live transcoding session. init builds the native instance, the shared audio, video and
 * data state, the decoder and scaler workers, and an encoder worker for each enabled destination
 * track, firing liveStreamTranscoder notifications as each piece is made. handlePacket checks the
 * stream, records the source codecs and bitrates, and routes each packet to the audio decoder, the
 * video decoder or the data encoders. resetStream, close and shutdown drain the packet sorter and
 * pass the call on to destinations; shutdown also stops workers, waits briefly for them and
 * destroys the native instance. Collections used across threads are guarded by lock and handed out
 * as copies.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderSession
{
	private Object lock = new Object();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcodingStream = null;

	private TranscoderSessionNative nativeSession = null;
	/**
	 * Handle returned by createInstance and passed back on every native call; it stays 0 when
	 * native creation fails.
	 */
	private long nativeObj = 0;
	private int workerMaxCycleCount = 10;

	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();

	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = new ArrayList<TranscoderWorkerVideoEncoder>();
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	private List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = new ArrayList<TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private TranscoderPacketSorterSession packetSorter = null;

	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private Map<String, String> logContextMap = new HashMap<String, String>();

	private IMediaStream stream = null;
	/**
	 * Stays -1 until the first audio or video packet with data sets it; later packets do not
	 * change it.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	/**
	 * Both flags become true together with the bitrate fields, under lock, on the packet that ends
	 * the calculator's measurement.
	 */
	private boolean sourceAudioBitrateAvailable = false;
	private boolean sourceVideoBitrateAvailable = false;
	private long sourceAudioBitrate = 0;
	private long sourceVideoBitrate = 0;
	/**
	 * Set once by shutdown; after that, checkStream rejects every packet and metadata call.
	 */
	private boolean shutdown = false;

	public TranscoderSession()
	{
	}

	/**
	 * Must run before any packet is handled. If the native instance cannot be created, the failure
	 * is logged and nativeSession is left null, and the Java side of the session still builds.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;

		try
		{
			TranscoderSessionNative sessionNative = new TranscoderSessionNative();
			this.nativeObj = sessionNative.createInstance();
			this.nativeSession = sessionNative;
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderSession.init[" + liveStreamTranscoder.getContextStr() + "]: native transcoder not available: " + e.toString());
			this.nativeSession = null;
			this.nativeObj = 0;
		}

		this.bitrateCalculator.init(liveStreamTranscoder, transcodingStream);

		// These counts set the decoder filter: a media type with no true or pass-through encodes
		// gets a filter telling its decoder to send nothing.
		int trueVideoEncodes = transcodingStream.getCountOfTrueVideoEncodes();
		int passThroughVideoEncodes = transcodingStream.getCountOfPassThroughVideoEncodes();
		int trueAudioEncodes = transcodingStream.getCountOfTrueAudioEncodes();
		int passThroughAudioEncodes = transcodingStream.getCountOfPassThroughAudioEncodes();

		this.sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
		this.sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
		this.sessionVideo.setEncoderCount(trueVideoEncodes);
		this.sessionVideo.setPassThroughCount(passThroughVideoEncodes);
		this.sessionVideo.setDecoderFilter(trueVideoEncodes + passThroughVideoEncodes > 0 ? TranscoderSessionVideo.VIDEO_SEND_ALL : TranscoderSessionVideo.VIDEO_SEND_NONE);

		this.sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
		this.sessionAudio.setEncoderCount(trueAudioEncodes);
		this.sessionAudio.setPassThroughCount(passThroughAudioEncodes);
		this.sessionAudio.setDecoderFilter(trueAudioEncodes + passThroughAudioEncodes > 0 ? TranscoderSessionAudio.AUDIO_SEND_ALL : TranscoderSessionAudio.AUDIO_SEND_NONE);

		// The sorter exists only when sorting is enabled, and every use of packetSorter checks it
		// for null.
		if (liveStreamTranscoder.isSortPackets())
			this.packetSorter = new TranscoderPacketSorterSession("TranscoderPacketSorter-" + liveStreamTranscoder.getContextStr(), liveStreamTranscoder.getSortBufferSize(), liveStreamTranscoder.getSortFlushInterval());

		TranscoderStreamSource source = transcodingStream.getSource();

		// The scaler and decoders are built even when no destination needs them; handlePacket
		// skips a decoder whose encoder list is empty.
		this.videoScalerWorker = new TranscoderWorkerVideoScaler();
		this.videoScalerWorker.init(liveStreamTranscoder, source.getVideo());
		this.videoDecoderWorker = new TranscoderWorkerVideoDecoder();
		this.videoDecoderWorker.init(liveStreamTranscoder, source.getVideo());
		this.audioDecoderWorker = new TranscoderWorkerAudioDecoder();
		this.audioDecoderWorker.init(liveStreamTranscoder, source.getAudio());

		for (TranscoderStreamDestination destination : transcodingStream.getDestinations())
		{
			// A disabled destination gets no session object and no workers.
			if (!destination.isEnable())
				continue;

			String name = destination.getName();
			// The destination is stored under lock before the create notification fires, so
			// getSessionDestination already finds it while listeners run.
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
			synchronized (lock)
			{
				this.sessionDestinations.put(name, sessionDestination);
			}
			liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
			// For each track the order is: add the encode state, notify create, init and register
			// the worker, then notify init. A track that is missing or disabled gets none of these
			// steps.
			if (destinationVideo != null && !destination.isVideoDisable())
			{
				TranscoderSessionVideoEncode videoEncode = this.sessionVideo.addEncodeSession(name);
				liveStreamTranscoder.notifySessionVideoEncodeCreate(videoEncode);
				TranscoderWorkerVideoEncoder worker = new TranscoderWorkerVideoEncoder();
				worker.init(liveStreamTranscoder, destinationVideo);
				synchronized (lock)
				{
					this.videoEncoderWorkers.add(worker);
				}
				liveStreamTranscoder.notifySessionVideoEncodeInit(videoEncode);
			}

			TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
			if (destinationAudio != null && !destination.isAudioDisable())
			{
				TranscoderSessionAudioEncode audioEncode = this.sessionAudio.addEncodeSession(name);
				liveStreamTranscoder.notifySessionAudioEncodeCreate(audioEncode);
				TranscoderWorkerAudioEncoder worker = new TranscoderWorkerAudioEncoder();
				worker.init(liveStreamTranscoder, destinationAudio);
				synchronized (lock)
				{
					this.audioEncoderWorkers.add(worker);
				}
				liveStreamTranscoder.notifySessionAudioEncodeInit(audioEncode);
			}

			// Data is handled only for destinations that pass data through. The worker is keyed by
			// destination name for getDataEncoderWorker.
			if (destination.getData() != null && destination.isDataPassThru())
			{
				TranscoderSessionDataEncode dataEncode = this.sessionData.addEncodeSession(name);
				liveStreamTranscoder.notifySessionDataEncodeCreate(dataEncode);
				TranscoderWorkerDataEncoder worker = new TranscoderWorkerDataEncoder();
				worker.init(liveStreamTranscoder, sessionDestination);
				synchronized (lock)
				{
					this.dataEncoderWorkers.put(name, worker);
				}
				liveStreamTranscoder.notifySessionDataEncodeInit(dataEncode);
			}
		}
	}

	/**
	 * Works on a snapshot from getSessionDestinations, without holding lock.
	 */
	private void initStream(IMediaStream stream)
	{
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.init(stream);
	}

	/**
	 * Returns false once the session is shut down. Streams are compared by identity: the first
	 * caller that sees a new stream object swaps it in and then calls initStream after releasing
	 * lock, so later callers with the same stream do not repeat the initialisation.
	 */
	private boolean checkStream(IMediaStream stream)
	{
		boolean doInitStream = false;
		synchronized (lock)
		{
			if (this.shutdown)
				return false;
			if (this.stream != stream)
			{
				this.stream = stream;
				doInitStream = true;
			}
		}
		if (doInitStream)
			initStream(stream);
		return true;
	}

	/**
	 * Drops null packets and anything after shutdown. The first byte of the first non-empty type 8
	 * or type 9 packet fixes the source audio or video codec through FLVUtils.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packet == null || !checkStream(stream))
			return;

		int type = packet.getType();
		byte[] data = packet.getData();
		if (packet.getSize() > 0 && data != null)
		{
			if (type == 8 && this.sourceAudioCodec < 0)
				this.sourceAudioCodec = FLVUtils.getAudioCodec(data[0]);
			else if (type == 9 && this.sourceVideoCodec < 0)
				this.sourceVideoCodec = FLVUtils.getVideoCodec(data[0]);
		}

		// Bitrate measurement sees every packet, including ones that the switch below routes
		// nowhere.
		calculateBitrates(stream, packet);

		// Types 8 and 9 reach a decoder only when at least one matching encoder worker exists.
		// Types 15 and 18 go to every data encoder worker, and other types are only counted for
		// bitrate.
		switch (type)
		{
			case 8:
				if (this.audioDecoderWorker != null && this.audioEncoderWorkers.size() > 0)
					this.audioDecoderWorker.handlePacket(stream, packet);
				break;
			case 9:
				if (this.videoDecoderWorker != null && this.videoEncoderWorkers.size() > 0)
					this.videoDecoderWorker.handlePacket(stream, packet);
				break;
			case 15:
			case 18:
				for (TranscoderWorkerDataEncoder worker : getDataEncoderWorkers())
					worker.handlePacket(packet);
				break;
		}
	}

	/**
	 * Feeds the calculator only while it is measuring. On the packet where measurement ends, the
	 * results are copied and marked available under lock, and the notifications fire afterwards
	 * outside it. Later calls return at the first check, so no further notifications follow unless
	 * the calculator starts again.
	 */
	private void calculateBitrates(IMediaStream stream, AMFPacket packet)
	{
		long videoBitrate = -1;
		long audioBitrate = -1;
		synchronized (lock)
		{
			if (!this.bitrateCalculator.isCalculating())
				return;
			this.bitrateCalculator.handlePacket(stream, packet);
			if (this.bitrateCalculator.isCalculating())
				return;

			this.sourceVideoBitrate = this.bitrateCalculator.getVideoBitrate();
			this.sourceAudioBitrate = this.bitrateCalculator.getAudioBitrate();
			this.sourceVideoBitrateAvailable = true;
			this.sourceAudioBitrateAvailable = true;
			videoBitrate = this.sourceVideoBitrate;
			audioBitrate = this.sourceAudioBitrate;
		}
		this.liveStreamTranscoder.notifyCalculateSourceVideoBitrate(videoBitrate);
		this.liveStreamTranscoder.notifyCalculateSourceAudioBitrate(audioBitrate);
	}

	/**
	 * Applies the metadata packet to each destination, and each destination sends its update right
	 * away.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean doInsert)
	{
		if (packet == null || !checkStream(stream))
			return;
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
		{
			sessionDestination.updateOnMetadata(packet, timecode, doInsert);
			sessionDestination.sendOnMetadataUpdate();
		}
	}

	/**
	 * Resetting the sorter sends every pending packet and clears its queues. The shared video
	 * state is then set to wait for a key frame before each destination resets.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (this.packetSorter != null)
			this.packetSorter.reset();
		this.sessionVideo.setWaitForKeyFrame(true);
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.reset();
	}

	/**
	 * Drains the sorter as resetStream does, but leaves the key-frame flag alone and closes each
	 * destination. Workers and the native instance are left running.
	 */
	public void close(IMediaStream stream)
	{
		if (this.packetSorter != null)
			this.packetSorter.reset();
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.close();
	}

	/**
	 * Runs at most once. The flag is set first, so packets arriving during teardown are rejected
	 * by checkStream.
	 */
	public void shutdown(IMediaStream stream)
	{
		synchronized (lock)
		{
			if (this.shutdown)
				return;
			this.shutdown = true;
		}

		// Workers are collected under lock and shut down outside it.
		List<TranscoderWorkerBase> workers = new ArrayList<TranscoderWorkerBase>();
		synchronized (lock)
		{
			if (this.videoDecoderWorker != null)
				workers.add(this.videoDecoderWorker);
			if (this.videoScalerWorker != null)
				workers.add(this.videoScalerWorker);
			if (this.audioDecoderWorker != null)
				workers.add(this.audioDecoderWorker);
			workers.addAll(this.videoEncoderWorkers);
			workers.addAll(this.audioEncoderWorkers);
			workers.addAll(this.dataEncoderWorkers.values());
		}
		for (TranscoderWorkerBase worker : workers)
			worker.shutdown();

		// Shutting down the sorter sends all pending packets before the destinations shut down;
		// any later packet goes straight to its sender.
		if (this.packetSorter != null)
			this.packetSorter.shutdown();

		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.shutdown();

		// wait for running workers to let go of the native instance before it is destroyed
		long waitUntil = System.currentTimeMillis() + 2000;
		// The 2000 ms deadline is shared by all workers rather than reset for each one, and is
		// polled every 5 ms. An interrupt ends the wait for the current worker only, and teardown
		// continues once the deadline passes.
		for (TranscoderWorkerBase worker : workers)
		{
			while (worker.isWorkerRunning() && System.currentTimeMillis() < waitUntil)
			{
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}

		if (this.nativeSession != null)
		{
			try
			{
				// Pending native log lines are drained before the instance that holds them is
				// destroyed.
				doNativeLogging();
				this.nativeSession.destroyInstance(this.nativeObj);
			}
			catch (Throwable e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderSession.shutdown: " + e.toString());
			}
		}
	}

	/**
	 * Pulls queued log lines from the native instance and writes them to this class's logger; a
	 * failure to fetch them is dropped silently. Each line is prefixed with the transcoder context
	 * and, when its key is in logContextMap, the mapped name: key k mapped to dest1 under context
	 * app gives "[app/dest1] text".
	 */
	public void doNativeLogging()
	{
		if (this.nativeSession == null)
			return;

		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		try
		{
			this.nativeSession.getLogStatements(this.nativeObj, statements);
		}
		catch (Throwable e)
		{
			return;
		}
		if (statements.size() <= 0)
			return;

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		for (TranscoderLogStatement statement : statements)
		{
			String context = null;
			synchronized (lock)
			{
				if (statement.context != null)
					context = this.logContextMap.get(statement.context);
			}
			String message = "[" + (this.liveStreamTranscoder == null ? "" : this.liveStreamTranscoder.getContextStr()) + (context == null ? "" : "/" + context) + "] " + statement.message;
			// Debug lines are written only when debug is enabled. Any level other than debug, warn
			// or error goes to info.
			switch (statement.level)
			{
				case TranscoderLogStatement.LEVEL_DEBUG:
					if (logger.isDebugEnabled())
						logger.debug(message);
					break;
				case TranscoderLogStatement.LEVEL_WARN:
					logger.warn(message);
					break;
				case TranscoderLogStatement.LEVEL_ERROR:
					logger.error(message);
					break;
				default:
					logger.info(message);
					break;
			}
		}
	}

	/**
	 * Sets the name printed for a native log context key; repeating a key replaces the earlier
	 * name.
	 */
	public void addLogContextMap(String key, String context)
	{
		synchronized (lock)
		{
			this.logContextMap.put(key, context);
		}
	}

	public TranscoderSessionNative getNativeSession()
	{
		return this.nativeSession;
	}

	public long getNativeObj()
	{
		return this.nativeObj;
	}

	public int getWorkerMaxCycleCount()
	{
		return this.workerMaxCycleCount;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return this.sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return this.sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return this.sessionData;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized (lock)
		{
			return this.sessionDestinations.get(name);
		}
	}

	/**
	 * Returns a copy taken under lock, as the other list getters do, so callers can iterate while
	 * init adds entries.
	 */
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderSessionDestination>(this.sessionDestinations.values());
		}
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return this.videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return this.videoScalerWorker;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderWorkerVideoEncoder>(this.videoEncoderWorkers);
		}
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return this.audioDecoderWorker;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderWorkerAudioEncoder>(this.audioEncoderWorkers);
		}
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		synchronized (lock)
		{
			return this.dataEncoderWorkers.get(name);
		}
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderWorkerDataEncoder>(this.dataEncoderWorkers.values());
		}
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return this.packetSorter;
	}

	public int getSourceAudioCodec()
	{
		return this.sourceAudioCodec;
	}

	public int getSourceVideoCodec()
	{
		return this.sourceVideoCodec;
	}

	/**
	 * Stays false until the calculator finishes; until then, getSourceAudioBitrate returns 0.
	 */
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized (lock)
		{
			return this.sourceAudioBitrateAvailable;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized (lock)
		{
			return this.sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized (lock)
		{
			return this.sourceVideoBitrateAvailable;
		}
	}

	public long getSourceVideoBitrate()
	{
		synchronized (lock)
		{
			return this.sourceVideoBitrate;
		}
	}
}
