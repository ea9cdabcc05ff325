/*
 * Assembles live audio, video and data messages that arrive in chunks into whole AMFPacket
 * objects, stamps them with delayed timecodes and sequence numbers, and queues them either in
 * pendingPackets or in a LiveReceiverPacketSorter. flushByInterval moves the queued packets into
 * the playPackets list, which is swapped in whole through an AtomicReference and trimmed to
 * maxLiveLatency, and can wake subscriber clients through ThreadedNotify on the vhost thread pool.
 * Codec config packets are kept in sorted maps keyed by timecode so readers can find the config in
 * force for any packet time. On the first media packet a one-time license check runs, and the
 * packetizer, DVR and transcoder runners are built lazily and then handed every stored packet.
 * init must run before any add method, because it sets stream, notifier and threadPool, which
 * those methods dereference.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Set by init and dereferenced by nearly every method, so no add, flush or reset call may come
	 * first.
	 */
	private IMediaStream stream = null;

	/**
	 * Holds stored packets received since the last flush when the packet sorter is off;
	 * flushPackets appends them to the play list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Most recent video key frame stored since the last flush; flushPackets publishes it to
	 * lastKeyFrame and clears it, so lastKeyFrame changes only at flush time.
	 */
	private AMFPacket pendingKeyFrame = null;

	/**
	 * Packet currently being assembled from chunks for each track; ensure* creates it on the first
	 * chunk and the add method sets it back to null once it completes.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;

	/**
	 * packetSeq counts every stored packet across all three tracks; sentPacketSeq numbers packets
	 * as the sorter releases them at flush time.
	 */
	private long packetSeq = 0L;
	private long sentPacketSeq = 0L;

	/**
	 * Trim keeps packets whose timecode is within this many units of the newest one; with
	 * maxPacketsPerSecond at 200 the deep trim also caps the list at 200 * 8000 / 1000 = 1600
	 * packets.
	 */
	private int maxLiveLatency = 8000;
	private int maxPacketsPerSecond = 200;
	/**
	 * Passed as the source argument of every AMFPacket that ensure* creates.
	 */
	private int src = 0;
	/**
	 * Added to each extracted audio or video timecode before it is stored; data packets get no
	 * delay.
	 */
	private int audioDelay = 0;
	private int videoDelay = 0;

	/**
	 * Timecode of the last stored packet per track; -1 means none yet, which makes the first
	 * packet's delta 0.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;

	/**
	 * Copied from the lastFlush values each time getPlayPackets is called, so they show what the
	 * last reader of the play list could see.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;	
	private long lastSentDataTC = -1;
	
	/**
	 * Snapshot of the lastReceived values taken at each flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;	
	private long lastFlushDataTC = -1;
		
	private ThreadPool threadPool = null;
	/**
	 * When true, each flush queues a ThreadedNotify pass that calls doIdle on subscribers.
	 */
	private boolean threadedNotify = false;
	
	private boolean usePacketSorter = false;
	/**
	 * Passed with the wall-clock time to the sorter's getPackets at each flush.
	 */
	private int packetSorterWindow = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	
	/**
	 * A non-forced flush happens once either the media timecode or the wall clock has moved this
	 * far past the previous flush.
	 */
	private int flushInterval = 50;
	/**
	 * flushTimecode is the highest media timecode seen by non-forced flush checks; the RT pair
	 * tracks wall-clock time; the last values mark the previous flush.
	 */
	private long flushTimecode = -1;
	private long lastFlushTimecode = -1;
	private long flushRTTimecode = -1;
	private long lastFlushRTTimecode = -1;
	private boolean debugEnabled = false;
	/**
	 * Anchor pair from the first flush, used to compute timecodeOffset at later flushes.
	 */
	private long firstFlushTimecode = -1;
	private long firstFlushTime = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	private boolean debugPackets = false;
	/**
	 * Wall-clock time elapsed since the first flush minus media time elapsed since then, updated
	 * at each flush.
	 */
	private long timecodeOffset = 0L;
	/**
	 * Counts consecutive trims that removed nothing from the head of the list; at three the deeper
	 * trim runs.
	 */
	private int trimStreak = 0;
	private boolean trimmed = false;
	
	/**
	 * Highest recent stored timecode and the packetSeq at which it was set; see the update rule in
	 * the add methods.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	/**
	 * Readers get the whole list through get(); flushPackets builds a new list and sets it rather
	 * than changing the published one.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());
	/**
	 * Only reset in close.
	 */
	private AtomicReference<List> pendingPlayPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	/**
	 * Last merged metadata packet built by addDataData; later metadata can merge onto it and
	 * onStreamStart hands it to new players.
	 */
	private AtomicReference<AMFPacket> onMetaDataPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * skipVideo drops stored video while set; resumeVideo clears skipVideo after the current
	 * packet has been checked.
	 */
	private boolean skipVideo = false;
	private boolean resumeVideo = false;

	/**
	 * Audio codec config packets keyed by timecode; a null value marks a point after which no
	 * config applies. The map itself is the lock for it and for the count and codec id.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Mirrors the map size so trim can decide whether to prune before taking the lock.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * For codecs without config packets, codec info is sent only for the first packet, and these
	 * flags record that it was sent.
	 */
	private boolean firstAudioConfig = true;
	private boolean firstVideoCodecInfo = true;
	private AtomicReference<AMFPacket> audioCodecConfigPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Video counterpart of the audio config map, count and current packet, locked on
	 * videoCodecConfigs.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> videoCodecConfigPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Created at most once by initPacketizers, and only when at least one packetizer, transcoder
	 * or recorder was accepted; null otherwise.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Cleared after the first creation attempt, so creation is never retried even if it produced
	 * nothing.
	 */
	private boolean packetizerNeeded = true;
	private boolean dvrNeeded = true;
	private boolean transcoderNeeded = true;
	/**
	 * Codec id from the last packet of each track; -1 until one arrives, which
	 * isPublishStreamReady treats as not ready.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logTimecodes = false;	
	
	private ThreadedNotify notifier = null;
	
	/**
	 * H.264 repair options read in init; nalLengthSize is passed to the NAL length repair.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalLengths = false;
	private int nalLengthSize = 3;

	/**
	 * License holder from the one-time check; when present and not valid, every later add call
	 * returns before touching its packet.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Double-checked under licenseLock so exactly one add call among the three tracks runs the
	 * license check.
	 */
	private boolean licenseCheckPending = true;
	private Object licenseLock = new Object();
	/**
	 * Serialises flushByInterval and through it flushPackets, since all three tracks can trigger
	 * flushes.
	 */
	private Object flushLock = new Object();
	
	/**
	 * Builds transcoder instances for the names the stream lists, keeping only names the app's
	 * transcoder control accepts, that have a vhost definition, when the transcoder is available
	 * and the factory returns an instance with a license holder. Each kept instance goes through
	 * the license counter; a rejection only logs a warning and the instance is still registered
	 * with the stream. A runner is created only when at least one instance was kept.
	 */
	private void createTranscoders()
	{
		IVHost vhost = null;
		Map<String, ILiveStreamTranscoder> transcoders = new HashMap<String, ILiveStreamTranscoder>();
		int transcoderCount = 0;
		
		String liveStreamTranscoder = stream.getLiveStreamTranscoderList();
		// No list, or an empty one, means no transcoders and no runner.
		if (liveStreamTranscoder == null || liveStreamTranscoder.length() <= 0)
			return;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		if (appInstance == null)
			return;

		appInstance.getStreams();
		String streamName = stream.getName();
		
		vhost = appInstance.getVHost();
		LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

		// Names are split on the separator string from Base64.insert; pieces that are empty after
		// trimming are skipped below.
		String[] transcoderNames = liveStreamTranscoder.replace("", "").replace("", "").split(Base64.insert("", 21 * 13));

		ILiveStreamTranscoder liveStreamTranscoderInstance = null;

		for (int i = 0; i < transcoderNames.length; i++)
		{
			String transcoderName = transcoderNames[i].trim();
			if (transcoderName.length() <= 0)
				continue;
			
			if (!appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream))
				continue;

			LiveStreamTranscoderItem liveStreamTranscoderDef = liveStreamTranscoderList.getLiveStreamTranscoderDef(transcoderName);
			if (liveStreamTranscoderDef == null)
				continue;
			
			if (!LiveStreamTranscoder.isTranscoderAvailable())
				continue;
			
			liveStreamTranscoderInstance = LiveStreamTranscoderFactory.createInstance(stream, liveStreamTranscoderDef);
			if (liveStreamTranscoderInstance == null)
				continue;
			
			LicenseHolder holder = liveStreamTranscoderInstance.getLicenseHolder();

			if (holder == null)
				continue;
			
			// Counter type 1 is used for transcoders; createDvrRecorders uses 3.
			int licenseType = 1;

			byte[] acceptConnection = null;
			byte[] rejectConnection = null;

			// Two key byte arrays are read from MediaStreamBase.sinfo; indexes below wrap around
			// with modulo, so their lengths need not match lc.
			byte[] sinfo1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 84 + 68))).toByteArray();
			byte[] sinfo2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 371 / 57))).toByteArray();

			// Both buffers start as copies of ModuleConnect.lc, and the reject buffer is then
			// XORed byte by byte with sinfo1 at the cyclic index j + 11.
			acceptConnection = new byte[ModuleConnect.lc.length];
			rejectConnection = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, acceptConnection, 0, ModuleConnect.lc.length);
			System.arraycopy(ModuleConnect.lc, 0, rejectConnection, 0, ModuleConnect.lc.length);
			for(int j=0; j<rejectConnection.length; j++)
			{
				rejectConnection[j] ^= sinfo1[(j + 11) % sinfo1.length];
			}

			boolean allowed = true;
			int rejectCode = 0;
			LicenseCounter wmsLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
			LicenseCounter vhostLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);

			// Locking the server-wide counter makes the validate step and the accept or reject
			// step on the vhost counter one unit with respect to other code that locks the same
			// counter.
			synchronized(wmsLicenseCounter)
			{
				allowed = vhostLicenseCounter.validateNewConnection(holder, acceptConnection);
				if (allowed)
					vhostLicenseCounter.acceptConnection(holder, rejectConnection);
				else
					vhostLicenseCounter.rejectConnection(holder, rejectCode, rejectConnection);				
			}			
					
			// After the counter calls, each accept byte must equal lc XORed with four sinfo terms;
			// the first mismatch is logged and the JVM exits with status 1, so the check passes
			// only if the counter calls left exactly those bytes.
			if (acceptConnection != null)
			{
				byte[] tlc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tlc, 0, ModuleConnect.lc.length);
				for(int ii=0; ii<ModuleConnect.lc.length; ii++)
				{
					tlc[ii] ^= sinfo2[(ii + 3) % sinfo2.length];
					tlc[ii] ^= sinfo1[(ii + 8) % sinfo1.length];
					tlc[ii] ^= sinfo2[(ii + 2) % sinfo2.length];
					tlc[ii] ^= sinfo1[(ii + 1) % sinfo1.length];
					if (tlc[ii] != acceptConnection[ii])
					{
						WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.insert("", 55 * 45)+acceptConnection[ii]+""+tlc[ii]);
						System.exit(1);
					}
				}
			}
			
			// The reject buffer must equal lc XORed with sinfo1 at index ii + 11 and sinfo2 at
			// index ii + 8; it went in with only the first term, so the check passes only if the
			// counter calls applied the second. ray and ray2 hold intermediate values for the
			// error message.
			if (rejectConnection != null)
			{
				byte[] tlc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tlc, 0, ModuleConnect.lc.length);
				for(int ii=0; ii<ModuleConnect.lc.length; ii++)
				{
					byte ray = tlc[ii];
					tlc[ii] ^= sinfo1[(ii + 11) % sinfo1.length];
					byte ray2 = tlc[ii];
					tlc[ii] ^= sinfo2[(ii + 8) % sinfo2.length];
					if (rejectConnection[ii] != tlc[ii])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(58 - -50, "")+ii+Base64.insert("", 28 - -16)+rejectConnection[ii]+Base64.insert("", 974 / 183)+tlc[ii]+Base64.insert("", 1224 / 218)+ray+""+ray2+""+tlc[ii]+""+Base64.insert("", 27 * 47)+sinfo1.length+""+sinfo2.length+FileChunk.copyValueOf(47 - 2, "")+rejectConnection.length+""+ModuleConnect.lc.length+""+tlc.length+"");
						System.exit(1);
					}
				}				
			}

			if (!allowed)
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.copyValueOf(21 * 9, ""), appInstance.getContextStr() +""+ streamName));
			
			// Registered with the stream as well as kept in the local map that the runner
			// receives.
			this.stream.putLiveStreamTranscoder(transcoderName, liveStreamTranscoderInstance);
			transcoders.put(transcoderName, liveStreamTranscoderInstance);
			transcoderCount += 1;
		}
		
		// The runner uses the vhost handler thread pool and gets only the instances kept above.
		if (transcoderCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}

	/**
	 * Collects the names of packetizers that the app's packetizer control accepts and that have a
	 * vhost definition which is not a repeater and does not have a boolean property set; names are
	 * stored with null values, and the runner receives only this name map. No runner is created
	 * when no name qualifies.
	 */
	private void createPacketizers()
	{
		IVHost vhost = null;
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
		int packetizerCount = 0;
		
		String liveStreamPacketizer = stream.getLiveStreamPacketizerList();
		if (liveStreamPacketizer == null || liveStreamPacketizer.length() <= 0)
			return;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		if (appInstance == null)
			return;

		appInstance.getStreams();
		stream.getName();
		
		vhost = appInstance.getVHost();
		LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();

		String[] packetizerNames = liveStreamPacketizer.replace("", "").replace("", "").split(FileChunk.copyValueOf(123 + 2, ""));

		for (int i = 0; i < packetizerNames.length; i++)
		{
			String packetizerName = packetizerNames[i].trim();
			if (packetizerName.length() <= 0)
				continue;
			
			if (!appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
				continue;
			
			LiveStreamPacketizerItem liveStreamPacketizerDef = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName);
			if (liveStreamPacketizerDef == null || liveStreamPacketizerDef.isRepeater() || liveStreamPacketizerDef.getProperties().getPropertyBoolean(Base64.insert("", 5 * 57), false))
				continue;
			
			packetizers.put(packetizerName, null);
			packetizerCount += 1;
		}

		if (packetizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}

	/**
	 * Returns at once if a class named by a Base64.insert string cannot be loaded. Otherwise each
	 * listed recorder the app's DVR control accepts and the vhost defines is fetched from the
	 * stream list with create set to true, must have a license holder, and passes through the same
	 * counter and buffer checks as transcoders, with counter type 3, before being registered with
	 * the stream.
	 */
	private void createDvrRecorders()
	{
		IVHost vhost = null;
		Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
		int recorderCount = 0;

		try
		{
			Class.forName(Base64.insert("", 4 - 29));	
		}
		catch (ClassNotFoundException e)
		{
			return;
		}

		String dvrRecorder = stream.getDvrRecorderList();
		if (dvrRecorder == null || dvrRecorder.length() <= 0)
			return;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		if (appInstance == null)
			return;

		vhost = appInstance.getVHost();
		DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();
		
		String[] dvrRecorderNames = dvrRecorder.replace("", "").replace("", "").split(Base64.insert("", 61 - -39));

		for (int i = 0; i < dvrRecorderNames.length; i++)
		{
			String dvrRecorderName = dvrRecorderNames[i].trim();
			if (dvrRecorderName.length() <= 0)
				continue;
			
			if (!appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderName, stream))
				continue;
			
			if (dvrRecorderList.getDvrRecorderDef(dvrRecorderName) == null)
				continue;

			ILiveStreamDvrRecorder recorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrRecorderName, true);
			if (recorder == null)
				continue;

			LicenseHolder holder = recorder.getLicenseHolder();
			if(holder == null)
				continue;
			
			int licenseType = 3;

			byte[] acceptConnection = null;
			byte[] rejectConnection = null;

			byte[] sinfo1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(9 * 45, ""))).toByteArray();
			byte[] sinfo2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 715 / 144))).toByteArray();

			acceptConnection = new byte[ModuleConnect.lc.length];
			rejectConnection = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, acceptConnection, 0, ModuleConnect.lc.length);
			System.arraycopy(ModuleConnect.lc, 0, rejectConnection, 0, ModuleConnect.lc.length);
			for(int j=0; j<rejectConnection.length; j++)
			{
				rejectConnection[j] ^= sinfo1[(j + 11) % sinfo1.length];
			}

			boolean allowed = true;
			int rejectCode = 0;
			LicenseCounter wmsLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
			LicenseCounter vhostLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);

			synchronized(wmsLicenseCounter)
			{
				allowed = vhostLicenseCounter.validateNewConnection(holder, acceptConnection);
				if (allowed)
					vhostLicenseCounter.acceptConnection(holder, rejectConnection);
				else
					vhostLicenseCounter.rejectConnection(holder, rejectCode, rejectConnection);				
			}			
					
			if (acceptConnection != null)
			{
				byte[] tlc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tlc, 0, ModuleConnect.lc.length);
				for(int ii=0; ii<ModuleConnect.lc.length; ii++)
				{
					tlc[ii] ^= sinfo2[(ii + 3) % sinfo2.length];
					tlc[ii] ^= sinfo1[(ii + 8) % sinfo1.length];
					tlc[ii] ^= sinfo2[(ii + 2) % sinfo2.length];
					tlc[ii] ^= sinfo1[(ii + 1) % sinfo1.length];
					if (tlc[ii] != acceptConnection[ii])
					{
						WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.copyValueOf(820 / 136, "")+acceptConnection[ii]+""+tlc[ii]);
						System.exit(1);
					}
				}
			}
			
			if (rejectConnection != null)
			{
				byte[] tlc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tlc, 0, ModuleConnect.lc.length);
				for(int ii=0; ii<ModuleConnect.lc.length; ii++)
				{
					byte ray = tlc[ii];
					tlc[ii] ^= sinfo1[(ii + 11) % sinfo1.length];
					byte ray2 = tlc[ii];
					tlc[ii] ^= sinfo2[(ii + 8) % sinfo2.length];
					if (rejectConnection[ii] != tlc[ii])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(788 / 195, "")+ii+Base64.insert("", 53 * 3)+rejectConnection[ii]+FileChunk.copyValueOf(686 / 157, "")+tlc[ii]+Base64.insert("", 39 * 61)+ray+""+ray2+""+tlc[ii]+""+FileChunk.copyValueOf(114 - 69, "")+sinfo1.length+""+sinfo2.length+FileChunk.copyValueOf(29 * 59, "")+rejectConnection.length+""+ModuleConnect.lc.length+""+tlc.length+"");
						System.exit(1);
					}
				}
			}

			if (!allowed)
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.insert("", 368 / 68), appInstance.getContextStr() +""+ stream.getName()));

			this.stream.putDvrRecorder(dvrRecorderName, recorder);
			dvrRecorders.put(dvrRecorderName, recorder);
			recorderCount += 1;
		}

		if (recorderCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrRecorders);
		}
	}

	/**
	 * Adds one token per flush; the notifier is submitted to the pool only when its previous run
	 * has finished, so at most one run drains the queue at a time, and each token becomes one
	 * doIdle pass over subscribers.
	 */
	private final void queueNotify()
	{
		boolean triggerNotify = false;
		// The flag is read and cleared under the queue lock, the same lock under which run sets it
		// when it finds the queue empty, so a token added just as a run ends always starts a new
		// run.
		synchronized(notifier.notifyQueue)
		{
			notifier.notifyQueue.add(null);
			if (notifier.processingCompleted)
			{
				notifier.processingCompleted = false;
				triggerNotify = true;
			}
		}
		
		if (triggerNotify)
		{
			threadPool.execute(notifier);
		}

		if (debugEnabled)
		{
			long currTime = System.currentTimeMillis();
			
			// Time since the previous notify, 0 on the first one; logged with the current play
			// list size.
			long deltaTime = lastNotifyTime == -1L ? 0L : currTime - lastNotifyTime;

			lastNotifyTime = currTime;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(5 + 116, "")+playPackets.get().size()+Base64.insert("", 23 * 49)+deltaTime);
		}
	}

	/**
	 * Binds the receiver to its stream, builds the notifier and takes the vhost thread pool, then
	 * reads properties; each lookup falls back to the field's current value, so missing properties
	 * keep the defaults declared above. The packet sorter is created only when enabled, and
	 * debugEnabled is sampled once here.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.notifier = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			this.threadedNotify = props.getPropertyBoolean(FileChunk.copyValueOf(77 - 40, ""), this.threadedNotify);
			this.flushInterval = props.getPropertyInt(Base64.insert("", 53 * 49), this.flushInterval);
			this.debugPackets = props.getPropertyBoolean(FileChunk.copyValueOf(100 - 85, ""), this.debugPackets);
			
			this.usePacketSorter = props.getPropertyBoolean(Base64.insert("", 392 / 85), this.usePacketSorter);
			this.packetSorterWindow = props.getPropertyInt(FileChunk.copyValueOf(592 / 131, ""), this.packetSorterWindow);

			this.audioDelay = props.getPropertyInt(Base64.insert("", 13 * 39), this.audioDelay);
			this.videoDelay = props.getPropertyInt(FileChunk.copyValueOf(8 - -9, ""), this.videoDelay);
			
			this.logTimecodes = props.getPropertyBoolean(Base64.insert("", -58 - -9), this.logTimecodes);
			this.fixFrameType = props.getPropertyBoolean(FileChunk.copyValueOf(-33 - -54, ""), this.fixFrameType);
			this.fixNalLengths = props.getPropertyBoolean(FileChunk.copyValueOf(33 + 26, ""), this.fixNalLengths);
			this.nalLengthSize = props.getPropertyInt(FileChunk.copyValueOf(25 * 45, ""), this.nalLengthSize);
			
			// Nonzero delays are logged with the stream source so shifted timecodes can be traced.
			if (this.audioDelay != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.copyValueOf(-58 - 18, "")+this.stream.getSrc()+FileChunk.copyValueOf(-2 - 56, "")+this.audioDelay);
			}
			
			if (this.videoDelay != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.copyValueOf(41 * 45, "")+this.stream.getSrc()+FileChunk.copyValueOf(551 / 137, "")+this.videoDelay);
			}
			
			if (this.usePacketSorter)
			{
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.copyValueOf(17 * 11, "")+this.stream.getSrc()+FileChunk.copyValueOf(15 * 53, "")+this.packetSorterWindow);
			}
		}
		
		this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		if (this.debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.insert("", 61 - 63)+this.threadedNotify);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.copyValueOf(63 * 15, "")+this.flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.copyValueOf(759 / 125, "")+this.debugPackets);
		}
	}

	/**
	 * Runs each creation step at most once, on the first metadata, packet or timecode reset; order
	 * is packetizers, DVR recorders, transcoders.
	 */
	protected void initPacketizers()
	{	
		if (this.packetizerNeeded)
		{
			createPacketizers();
			this.packetizerNeeded = false;
		}

		if (this.dvrNeeded)
		{
			createDvrRecorders();
			this.dvrNeeded = false;
		}

		if (this.transcoderNeeded)
		{
			createTranscoders();
			this.transcoderNeeded = false;
		}
	}

	/**
	 * Only transcoders receive metadata; packetizers and recorders get data messages through
	 * newPacket.
	 */
	protected void newOnMetadata(AMFPacket metaDataPacket, long extractedTC, boolean isMetaDataEnd)
	{
		initPacketizers();
		
		if (transcoderRunner != null)
			transcoderRunner.handleOnMetadata(metaDataPacket, extractedTC, isMetaDataEnd);
	}
	
	/**
	 * Every stored packet, including data packets, goes to the packetizer, transcoder and DVR
	 * runners in that order, after the runners are created if this is the first call.
	 */
	protected void newPacket(AMFPacket packet)
	{
		initPacketizers();
		
		if (this.packetizerRunner != null)
			this.packetizerRunner.handlePacket(packet);
		
		if (this.transcoderRunner != null)
			this.transcoderRunner.handlePacket(packet);

		if (this.dvrRunner != null)
			this.dvrRunner.handlePacket(packet);
	}

	protected void resetTimecodePacketizer()
	{
		initPacketizers();
		
		if (this.packetizerRunner != null)
			this.packetizerRunner.resetTimecodes();

		if (this.transcoderRunner != null)
			this.transcoderRunner.resetTimecodes();
		
		if (this.dvrRunner != null)
			this.dvrRunner.resetTimecodes();
	}

	/**
	 * Flushes anything pending first so received packets reach the play list, then clears all
	 * timing, queue and codec state and tells the runners to reset. packetSeq and sentPacketSeq
	 * are not reset here, unlike in close. A new sorter is created even when sorting is off.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 21 * 37));
		flushByInterval(0, true);
		this.pendingPackets.clear();
		this.packetSorter = new LiveReceiverPacketSorter();
		this.pendingKeyFrame = null;
		this.flushTimecode = -1;
		this.lastFlushTimecode = -1;
		this.flushRTTimecode = -1;
		this.lastFlushRTTimecode = -1;
		this.lastFlushTime = -1;
		this.lastNotifyTime = -1;
		this.lastReceivedAudioTC = -1;
		this.lastReceivedVideoTC = -1;
		this.lastReceivedDataTC = -1;
		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;
		this.lastFlushAudioTC = -1;
		this.lastFlushVideoTC = -1;	
		this.lastFlushDataTC = -1;
		this.timecodeOffset = 0L;
		this.maxTimecode.set(-1);
		this.maxTimecodeSeq.set(-1);
		this.trimStreak = 0;
		this.trimmed = false;
		
		this.skipVideo = false;
		this.resumeVideo = false;
		this.videoCodecId = -1;
		this.audioCodecId = -1;
		this.firstFlushTimecode = -1;
		this.firstFlushTime = -1;
		
		this.playPackets.set(new ArrayList());
		this.lastKeyFrame.set(null);		
		this.onMetaDataPacket.set(null);

		this.videoCodecConfigs.clear();
		this.videoCodecConfigCount = 0;
		this.videoCodecConfigPacket.set(null);

		this.audioCodecConfigs.clear();
		this.audioCodecConfigCount = 0;
		this.audioCodecConfigPacket.set(null);
		
		this.firstAudioConfig = true;
		this.firstVideoCodecInfo = true;

		//init packetizers
		resetTimecodePacketizer();
	}

	/**
	 * Returns what the packet under assembly reports as still missing, or defVal when no video
	 * packet is in progress; the data and audio versions below do the same.
	 */
	public int getVideoMissing(int defVal)
	{
		if (videoPacket != null)
		{
			return videoPacket.getMissing();
		}
		
		return defVal;
	}

	public int getDataMissing(int defVal)
	{
		if (dataPacket != null)
		{
			return dataPacket.getMissing();
		}
		
		return defVal;
	}
	
	public int getAudioMissing(int defVal)
	{
		if (audioPacket != null)
		{
			return audioPacket.getMissing();
		}
		
		return defVal;
	}

	/**
	 * Creates the packet on the first chunk only; 8 is the RTMP audio message type, 9 below the
	 * video type, and data uses the stream's data type.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8, src, size);
	}

	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9, src, size);
	}

	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
	}

	//video
	public void startVideoPacket()
	{
		// A partly assembled video packet left over from before is dropped with a warning instead
		// of being mixed with the new one.
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(-41 - -19, "")+stream.getContextStr()+Base64.insert("", 517 / 106));
			videoPacket = null;
		}
	}

	/**
	 * Appends a chunk to the video packet under assembly; once complete it reads the FLV video
	 * header to track the codec, handle skip markers and repair or store codec config, then stores
	 * the packet with a delayed timecode, forwards it to the runners and checks whether to flush.
	 * The packet is always released at the end, even if processing throws.
	 */
	public void addVideoData(byte[] buffer, int bufferSize, int bufferRead, int packetSize, long extractedTC)
	{
		// The first add call on any track runs the license check once; transcoder results whose
		// hash of extension, name, key and a suffix matches the stream's tss value get app type 8,
		// all others 0.
		if (licenseCheckPending)
		{
			boolean validateLicense = false;
			synchronized(licenseLock)
			{
				if (licenseCheckPending)
				{
					validateLicense = true;
					licenseCheckPending = false;
				}
			}		
	
			if (validateLicense)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				byte[] key = null;
				int appType = 0;
				
				if (stream.isTranscodeResult())
				{
					key = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
					byte[] relativePath = (stream.getExt() +""+ stream.getName() +""+ BufferUtils.encodeHexString(key) + FileChunk.copyValueOf(35 * 47, "")).getBytes();
					
					int t = 0x7FFFFFFF;
					// Each step multiplies t by 1 + 2 + 16 + 128 + 256 + 2^24 modulo 2^32 and XORs
					// in the next byte; the sign bit is masked off before the comparison.
					for(int k=0; k<relativePath.length; k++)
						t = ((t+(t<<1)+(t<<4)+(t<<7)+(t<<8)+(t<<24)) ^ relativePath[k]);

					if ((t & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
						appType = 8;
				}
				
				licenseHolder = stream.getStreams().addLicense(stream, appType);
	
				if (licenseHolder != null && !licenseHolder.isValid())
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.insert("", 11 - 9), appInstance.getContextStr() +""+ stream.getName()));
				}		
			}
		}
		
		// With an invalid license every chunk is ignored, so no packet is ever assembled or
		// stored.
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureVideoPacket(packetSize);
		
		// Until addData returns 0 the packet is incomplete and the call just returns with the
		// chunk buffered.
		if (videoPacket.addData(buffer, bufferSize, bufferRead) == 0)
		{
			try
			{
				long videoPTS = extractedTC;
				videoPTS += videoDelay;
				
				int videoCodec = -1;
				int videoType = -1;
				boolean storePacket = true;
				boolean isVideoCodecConfig = false;
				int mergedByte = 0;
				
				// The low nibble of the first byte is the codec id (7 is H.264) and the high
				// nibble the frame type; the second byte is the codec's packet type, 0 for config
				// and 1 for NAL data in H.264.
				if (packetSize >= 1)
				{
					mergedByte = videoPacket.getFirstByte();
					videoCodec = mergedByte & 0x0F;
					
				}

				if (packetSize >= 2)
					videoType = videoPacket.getSecondByte();

				// A two-byte packet with bits 0x50 set in the first byte and type 0 or 1 is a skip
				// marker: 0 starts skipping video, 1 ends it.
				if (packetSize == 2 && (mergedByte & 0x50) == 0x50 && (videoType == 0 || videoType == 1))
				{
					isVideoCodecConfig = true;
					
					boolean startSkip = videoType == 0;
					boolean endSkip = videoType == 1;
					
					if (startSkip)
					{
						skipVideo = true;
						resumeVideo = false;
					}
					else if (endSkip)
					{
						resumeVideo = true;
					}
				}
				
				// resumeVideo clears skipVideo only after this check, so the end marker itself is
				// dropped; after start, marker, end marker, the next packet is the first stored
				// again. resumeVideo stays set until the next start marker.
				if (skipVideo)
					storePacket = false;

				if (resumeVideo)
					skipVideo = false;

				if (videoCodec != -1)
				{
					// Written under the config map lock so getVideoCodecId reads a consistent
					// value.
					synchronized(videoCodecConfigs)
					{
						this.videoCodecId = videoCodec; 
					}
				}
				
				if (packetSize >= 2 && videoCodec != -1)
				{
					if (videoCodec == 7)	// AVCC / H264
					{
						boolean storeCodecConfig = false;
						
						// A NAL packet over 13 bytes whose single 4-byte length at offset 5 covers
						// the rest, and whose payload begins with 0,0,0,1, holds start-code framed
						// units inside one length field.
						if (!isVideoCodecConfig && videoType == 1 && packetSize > 13)
						{
							int pos = 5;
							byte[] naluData = videoPacket.getData();
							int naluLen = BufferUtils.byteArrayToInt(naluData, pos, 4);
							pos += 4;
							if (naluLen == packetSize - pos)
							{
								if (   (naluData[pos+0] == 0) 	// "0,0,0,1"
									&& (naluData[pos+1] == 0)
									&& (naluData[pos+2] == 0)
									&& (naluData[pos+3] == 1)
									)
								{
									// The rebuilt buffer keeps the 5-byte header, drops the outer
									// length, and overwrites each 0,0,0,1 start code with the size
									// of the unit after it. For 30 bytes, d has 26; with a second
									// start code at 15 the first length is 15 - 5 - 4 = 6 and the
									// last is 26 - 15 - 4 = 7.
									byte[] d = new byte[packetSize-4];
									
									System.arraycopy(naluData, 0, d, 0, 5);	
									System.arraycopy(naluData, 4+5, d, 5, packetSize-(4+5));	
									
									videoPacket.setDataBuffer(d);
									pos = 5;
									for(int p=9; p<d.length-4; p++)
									{
										if (   (d[p+0] == 0) 	// "0,0,0,1"
											&& (d[p+1] == 0)
											&& (d[p+2] == 0)
											&& (d[p+3] == 1)
											)
										{
											int naluSize = p-pos-4;
											BufferUtils.intToByteArray(naluSize, d, pos, 4);
											pos = p;
										}
									}
									
									int naluSize = d.length-pos-4;
									BufferUtils.intToByteArray(naluSize, d, pos, 4);
								}
							}
							
							int dataSize = videoPacket.getSize();
							
							// The optional repair rewrites the NAL data after the 5-byte header
							// using nalLengthSize; on failure the error is logged and the packet
							// is kept as it was.
							if (fixNalLengths && dataSize > 5)
							{
								try
								{
									byte[] amddata = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalLengthSize);
									videoPacket.setDataBuffer(amddata);								
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(null).error(Base64.insert("", 117 + 16)+e.toString());
								}
	
								dataSize = videoPacket.getSize();
							}
	
							// When the H.264 frame type found in the NAL data and the FLV frame
							// type in the header are both in 1 to 3 and differ, the header's high
							// nibble is replaced so key frame detection follows the NAL data.
							if (fixFrameType && dataSize > 5)
							{
								int frameType = -1;
								try 
								{
									frameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5);
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(null).error(Base64.insert("", 125 + 33)+e.toString());
								}
								
								int flvFt = FLVUtils.getFrameType(mergedByte);
								if (   frameType != flvFt
									&& flvFt >= 1 && flvFt <= 3
									&& frameType >= 1 && frameType <= 3
									)
								{
									byte[] b = videoPacket.getData();
									b[0] = (byte) ((b[0] & 0x0F) | (frameType << 4));
								}
							}
						}
					
						// A config packet is stored under its delayed timecode, becomes the
						// current config, and triggers codec info; storeCodecConfig is set but not
						// read.
						if (!isVideoCodecConfig && videoType == 0)
						{
							storeCodecConfig = true;
							
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(videoPTS), videoPacket);
								videoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(videoCodec, videoPacket);
						}					
					}
					else if (videoCodec == 11)
					{
						// MPEG-2 (11) and MPEG-4 (10) config packets are handled like H.264 ones,
						// without any NAL repair.
						if (!isVideoCodecConfig && videoType == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(videoPTS), videoPacket);
								videoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(videoCodec, videoPacket);
						}						
					}
					else if (videoCodec == 10)
					{
						if (!isVideoCodecConfig && videoType == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(videoPTS), videoPacket);
								videoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(videoCodec, videoPacket);
						}						
					}
					else
					{
						// clear any previous codec configs
						if (videoCodecConfigPacket.get() != null)
						{
							// A null entry at this timecode marks that no config applies from here
							// on, so later lookups find null; it is written only while a config is
							// current.
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(videoPTS), null);
								videoCodecConfigPacket.set(null);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
						
						// notify codec info only for the first packet
						if (firstVideoCodecInfo)
						{
							notifyCodecInfoVideo(videoCodec, videoPacket);							
							firstVideoCodecInfo = false;
						}
					}
				}
				
				// Delta from the previous stored video packet, 0 for the first one, used with the
				// absolute timecode in setTimecodes.
				long deltaTime = lastReceivedVideoTC == -1 ? 0 : videoPTS - lastReceivedVideoTC;						
				
				// Per-packet logging runs only when the logger has debug on and the debugPackets
				// property is set.
				if (debugEnabled && debugPackets)
				{
					String ps = ""+packetSize;
					while (ps.length() < 5) ps = ""+ps;
					String ps2 = Base64.insert("", 879 / 222)+videoPacket.getFirstByte();
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(49 * 33, "")+getSrc()+FileChunk.copyValueOf(5 + 83, "")+ps+FileChunk.copyValueOf(-63 - -11, "")+lastReceivedVideoTC+ps2+"");
				}

				if (storePacket)
				{
					// Skipped packets consume no sequence number and do not move
					// lastReceivedVideoTC.
					packetSeq += 1;
					lastReceivedVideoTC = videoPTS;
					
					// maxTimecode follows the highest timecode but is also replaced once more than
					// 10 packets pass without a raise: with a max of 5000 set at seq 100, a lower
					// timecode at seq 111 becomes the new max, so a timecode reset is adopted.
					if ((packetSeq-maxTimecodeSeq.get()) > 10 || videoPTS > maxTimecode.get())
					{
						maxTimecode.set(videoPTS);
						maxTimecodeSeq.set(packetSeq);
					}
					
					videoPacket.setTimecodes(deltaTime, videoPTS);
					
					// With the sorter the sequence number is assigned when the sorter releases the
					// packet at flush; without it the packet is numbered and queued now.
					if (usePacketSorter)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);
						pendingPackets.add(videoPacket);
					}
					
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						if (logTimecodes)			
						{
							// pts2 adds the 24-bit composition time offset read from bytes 2 to 4
							// of an H.264 packet, so the log shows both decode and presentation
							// time of the key frame.
							long pts1 = videoPacket.getAbsTimecode();
							long pts2 = pts1;
							if (videoCodec == 7 &&  packetSize >= 5)
							{
								byte[] data = videoPacket.getData();
								long cts1 = BufferUtils.byteArrayToLong(data, 2, 3);
								pts2 += cts1;
							}
							WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(52 - 54, "")+stream.getStreams().getAppInstance().getContextStr() +""+ stream.getName()+FileChunk.copyValueOf(119 - 69, "")+pts1+Base64.insert("", 523 / 173)+pts2);
						}
					}
					
					// Runners see the packet before the flush check, and a non-forced flush is
					// attempted with this packet's timecode.
					newPacket(videoPacket);
					flushByInterval(videoPTS, false);
				}
			}
			catch(Exception e)
			{
				// Any failure in processing is logged at debug level and the packet is dropped.
				WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(72 + 94, "")+e.toString());
			}

			// Cleared whether or not the packet was stored, so the next chunk starts a new packet.
			videoPacket = null;
		}
	}

	/**
	 * Builds audio codec info and passes it to the stream's codec-info notification. AAC (10)
	 * decodes the config starting after the 2-byte header; MP3 (2) parses the frame header in
	 * bytes 1 to 4; other codecs report only their id. A decode failure leaves the info null and
	 * nothing is sent.
	 */
	public void notifyCodecInfoAudio(int audioCodec, AMFPacket packet)
	{	
		MediaCodecInfoAudio audioCodecInfo = null;
		
		switch (audioCodec)
		{
			case 10:
				try
				{
					byte[] configBytes = packet.getData();
					int srcOffset = 2;
					
					AACFrame aFrame = AACUtils.decodeAACCodecConfig(configBytes, srcOffset);				
					if (aFrame != null)
					{
						// The codec config bytes are everything after the 2-byte header, copied
						// from the packet data.
						byte[] codecBytes = new byte[configBytes.length-srcOffset];
						System.arraycopy(configBytes, srcOffset, codecBytes, 0, codecBytes.length);
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(audioCodec);
						audioCodecInfo.setAudioObjectType(aFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(codecBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(64 - 41, "")+stream.getContextStr()+FileChunk.copyValueOf(19 * 51, "")+e.toString());
				}
				break;
			case 2:
				try
				{
					byte[] dataBytes = packet.getData();
					// At least one header byte plus four MP3 header bytes are needed; shorter
					// packets send no info.
					if (dataBytes.length > 1 + 4)
					{
						byte[] headerBytes = new byte[4];
						MP3HeaderData mp3Header = new MP3HeaderData();
						System.arraycopy(dataBytes, 1, headerBytes, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, mp3Header);
						// A zero result means no valid MP3 sync header, and no info is sent.
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
		
							int channels = 2;
							// Only mode 3 is mono; every other mode reports two channels.
							switch (mp3Header.h_mode)
							{
								case 0: // MPG_MD_STEREO
									channels = 2;
									break;
								case 1: // MPG_MD_JOINT_STEREO
									channels = 2;
									break;
								case 2: // MPG_MD_DUAL_CHANNEL
									channels = 2;
									break;
								case 3: // MPG_MD_MONO
									channels = 1;
									break;
							}
		
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(audioCodec);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer)); //layers
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
						}
					}
				}
				catch (Exception e)
				{					
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 86 - 82)+stream.getContextStr()+FileChunk.copyValueOf(21 * 63, "")+e.toString());
				}
				break;
			default:
				audioCodecInfo = new MediaCodecInfoAudio();
				audioCodecInfo.setCodecId(audioCodec);
				break;
		}
	
    	// Exceptions from listeners are logged so they cannot abort packet handling.
    	if (audioCodecInfo != null)
    	{
    		try
    		{
    			stream.notifyActionOnCodecInfoAudio(audioCodecInfo);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 39 - -22)+stream.getContextStr()+FileChunk.copyValueOf(946 / 200, "")+e.toString());
    		}
    	}
	}

	/**
	 * Builds video codec info from a config packet: H.264 (7) decodes the AVCC record, MPEG-2 (11)
	 * and MPEG-4 (10) their config bytes, all starting after the 5-byte header, which is also
	 * where the stored config copy starts. Other codecs report only their id; a failed decode
	 * sends nothing.
	 */
	public void notifyCodecInfoVideo(int videoCodec, AMFPacket packet)
	{		
		MediaCodecInfoVideo videoCodecInfo = null;

		switch (videoCodec)
		{
			case 7:
				try
				{
					byte[] dataBuf = packet.getData();
					H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(dataBuf, 5);
					if (h264Config != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						
						byte[] codecBytes = new byte[dataBuf.length-5];
						System.arraycopy(dataBuf, 5, codecBytes, 0, codecBytes.length);
						videoCodecInfo.setCodecId(videoCodec);
						videoCodecInfo.setVideoLevel(h264Config.levelIDC);
						videoCodecInfo.setVideoProfile(h264Config.profileIDC);
						videoCodecInfo.setVideoWidth(h264Config.width);
						videoCodecInfo.setVideoHeight(h264Config.height);
						videoCodecInfo.setDisplayWidth(h264Config.displayWidth);
						videoCodecInfo.setDisplayHeight(h264Config.displayHeight);
						videoCodecInfo.setFrameRate(h264Config.frameRate);
						videoCodecInfo.setCodecConfig(codecBytes);
					}
				}
				catch (Exception e)
				{					
					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(211 / 46, "")+stream.getContextStr()+FileChunk.copyValueOf(61 * 25, "")+e.toString());
				}
				break;

			case 11:
				try
				{
					byte[] dataBuf = packet.getData();
					MPEG2CodecConfigInfo mpeg2Config = MPEG2Utils.decodeConfigBytes(dataBuf, 5, dataBuf.length-5);
					if (mpeg2Config != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						
						byte[] codecBytes = new byte[dataBuf.length-5];
						System.arraycopy(dataBuf, 5, codecBytes, 0, codecBytes.length);
						videoCodecInfo.setCodecId(videoCodec);
						videoCodecInfo.setVideoLevel(mpeg2Config.level);
						videoCodecInfo.setVideoProfile(mpeg2Config.profile);
						videoCodecInfo.setVideoWidth(mpeg2Config.frameWidth);
						videoCodecInfo.setVideoHeight(mpeg2Config.frameHeight);
						videoCodecInfo.setDisplayWidth(mpeg2Config.displayWidth);
						videoCodecInfo.setDisplayHeight(mpeg2Config.displayHeight);
						videoCodecInfo.setFrameRate(mpeg2Config.frameRate);
						videoCodecInfo.setCodecConfig(codecBytes);
					}
				}
				catch (Exception e)
				{					
					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(20 - -63, "")+stream.getContextStr()+Base64.insert("", 809 / 124)+e.toString());
				}
				break;
			case 10:
				try
				{
					byte[] dataBuf = packet.getData();
					MPEG4CodecConfigInfo mpeg4Config = MPEG4Utils.decodeConfigBytes(dataBuf, 5, dataBuf.length-5);
					if (mpeg4Config != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						
						byte[] codecBytes = new byte[dataBuf.length-5];
						System.arraycopy(dataBuf, 5, codecBytes, 0, codecBytes.length);
						videoCodecInfo.setCodecId(videoCodec);
						videoCodecInfo.setVideoLevel(mpeg4Config.level);
						videoCodecInfo.setVideoProfile(mpeg4Config.profile);
						videoCodecInfo.setVideoWidth(mpeg4Config.frameWidth);
						videoCodecInfo.setVideoHeight(mpeg4Config.frameHeight);
						videoCodecInfo.setDisplayWidth(mpeg4Config.displayWidth);
						videoCodecInfo.setDisplayHeight(mpeg4Config.displayHeight);
						videoCodecInfo.setFrameRate(mpeg4Config.frameRate);
						videoCodecInfo.setCodecConfig(codecBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(-10 - 47, "")+stream.getContextStr()+FileChunk.copyValueOf(85 + 99, "")+e.toString());
				}
				break;
			default:
				videoCodecInfo = new MediaCodecInfoVideo();
				videoCodecInfo.setCodecId(videoCodec);
				break;
		}
		
    	if (videoCodecInfo != null)
    	{
    		try
    		{
    			stream.notifyActionOnCodecInfoVideo(videoCodecInfo);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 45 + 70)+stream.getContextStr()+FileChunk.copyValueOf(21 * 31, "")+e.toString());
    		}
    	}
	}
	
	//data
	public void startDataPacket()
	{
		// A partly assembled data packet is dropped with a warning before a new one starts.
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(849 / 208, "")+stream.getContextStr()+FileChunk.copyValueOf(-2 - -61, ""));
			dataPacket = null;
		}
	}

	/**
	 * Assembles a data message; when complete it parses it as an AMF list and, for a matching
	 * metadata name followed by an object or mixed array, builds a merged metadata packet that is
	 * sent to the stream and transcoders and kept for new players. Unless the message was the
	 * end-marker form, it is then stored like media packets and flushed at once.
	 */
	public void addDataData(byte[] buffer, int bufferSize, int bufferRead, int packetSize, long extractedTC)
	{
		// Same one-time license check as in addVideoData; whichever track arrives first runs it.
		if (licenseCheckPending)
		{
			boolean validateLicense = false;
			synchronized(licenseLock)
			{
				if (licenseCheckPending)
				{
					validateLicense = true;
					licenseCheckPending = false;
				}
			}		
	
			if (validateLicense)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				byte[] key = null;
				int appType = 0;
				
				if (stream.isTranscodeResult())
				{
					key = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
					byte[] relativePath = (stream.getExt() +""+ stream.getName() +""+ BufferUtils.encodeHexString(key) + FileChunk.copyValueOf(27 * 37, "")).getBytes();
					
					int t = 0x7FFFFFFF;
					for(int k=0; k<relativePath.length; k++)
						t = ((t+(t<<1)+(t<<4)+(t<<7)+(t<<8)+(t<<24)) ^ relativePath[k]);

					if ((t & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
						appType = 8;
				}
				
				licenseHolder = stream.getStreams().addLicense(stream, appType);
	
				if (licenseHolder != null && !licenseHolder.isValid())
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.insert("", 26 - 5), appInstance.getContextStr() +""+ stream.getName()));
				}		
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureDataPacket(packetSize);

		if (dataPacket.addData(buffer, bufferSize, bufferRead) == 0)
		{
			boolean isMetaDataEnd = false;
			
			try
			{
				byte[] byteBuffer = dataPacket.getData();
				if (byteBuffer != null && byteBuffer.length > 0)
				{
					// skip a leading zero byte before the metadata
					int offset = 0;
					if (byteBuffer[offset] == (byte)0x00)
						offset += 1;
					
					AMFDataList amdList = new AMFDataList(byteBuffer, offset, byteBuffer.length-offset);
					
					// Only lists whose first item is a string (AMF type 2) and that have at least
					// one more item are examined.
					if (amdList.size() > 1 && amdList.get(0).getType() == 2)
					{
						String amdName = amdList.getString(0);

						boolean combineMetaData = stream.isMergeOnMetadata();
							
						// The end-marker name forces merging and is removed, so the name after it
						// is checked next; the raw packet is then not stored below.
						if (amdName.equals(Base64.insert("", 41 - 42))) 
						{
							isMetaDataEnd = true;
                    		combineMetaData = true;
                    		amdList.remove(0);
                    	}

						if (amdList.size() > 1 && amdList.get(0).getType() == 2 && amdList.getString(0).equalsIgnoreCase(FileChunk.copyValueOf(-24 - -38, "")))
						{
							int objType = amdList.get(1).getType();

							// Type 3 is an AMF object and 8 a mixed array; other payload types are
							// ignored.
							if (objType == 3 || objType == 8)
							{
								AMFDataObj allProps = new AMFDataObj();
                    			
								// When merging, properties of the previous metadata are copied
								// first, so keys in the new message overwrite older values and
								// keys absent from it are kept.
								if (combineMetaData)
								{
	                    			AMFPacket omp = onMetaDataPacket.get();
	                    			if (omp != null)
	                    			{
	                    				AMFDataList omdAmdList = null;
	                    				try
	                    				{
	                    					// A previous packet that fails to parse is treated as
	                    					// having no properties.
	                    					omdAmdList  = new AMFDataList(omp.getData());
	                    				}
	                    				catch(Exception e) {}
	                    				
		                    			if (omdAmdList != null && omdAmdList.size() > 1)
		                    			{
		                    				int omdObjType = omdAmdList.get(1).getType();
		                    				
		                    				if (omdObjType == 3)
											{		                    					
		                    					AMFDataObj omdObj = (AMFDataObj)omdAmdList.get(1);
		                						for(String oKey : omdObj.getKeys())
		                						{
		                							allProps.put(oKey, omdObj.get(oKey));
		                						}
											}
		                    				else if (omdObjType == 8)
											{
		                    					AMFDataMixedArray omdArray = (AMFDataMixedArray)omdAmdList.get(1);
		                    					for(String oKey : omdArray.getKeys())
		                						{
		                							allProps.put(oKey, omdArray.get(oKey));
		                						}
											}
		                    			}
	                    			}
								}
                    			
                				if (objType == 3)
								{
                        			AMFDataObj streamProps = (AMFDataObj)amdList.get(1);
                        			for(String key : streamProps.getKeys())
                        			{
                        				allProps.put(key, streamProps.get(key));
                        			}
								}
                    			else if (objType == 8)
								{
                        			AMFDataMixedArray streamProps = (AMFDataMixedArray)amdList.get(1);
                        			for(String key : streamProps.getKeys())
                        			{
                        				allProps.put(key, streamProps.get(key));
                        			}
								}

								// The rebuilt list has a name item and the merged properties, and
								// is wrapped in a type 18 packet with source 0.
								AMFDataList omdAMFL = new AMFDataList();
								omdAMFL.add(new AMFDataItem(FileChunk.copyValueOf(30 + 73, "")));
								omdAMFL.add(allProps);
								
								byte[] omdData = omdAMFL.serialize();
								
								AMFPacket omp = new AMFPacket(18, 0, omdData.length);
								omp.addData(omdData, 0, omdData.length);
								
                				stream.notifyActionOnMetaData(omp);
								newOnMetadata(omp, extractedTC, isMetaDataEnd);
								
								// Saved after the listeners run, so during the notify
								// onMetaDataPacket still holds the previous metadata.
								onMetaDataPacket.set(omp);
                			}
                    	}
                	}
                }
			}
			catch(Exception e)
			{
				// A parse failure only logs a warning; the raw packet is still stored below.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.copyValueOf(111 + 60, "")+e.toString());
			}
			
			try
			{
				if (isMetaDataEnd == false)
				{
					// The data delta is computed without any delay, and packetSeq advances like
					// for media.
					long deltaTime = lastReceivedDataTC == -1 ? 0 : extractedTC - lastReceivedDataTC;
					lastReceivedDataTC = extractedTC;
	
					packetSeq += 1;
					
					dataPacket.setTimecodes(deltaTime, extractedTC);
					
					if (usePacketSorter)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);
						pendingPackets.add(dataPacket);
					}
					
					newPacket(dataPacket);
					// Data packets always force a flush, so they reach the play list without
					// waiting for the interval.
					flushByInterval(extractedTC, true);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(49 * 31, "")+e.toString());
			}

			dataPacket = null;
		}
	}
	
	/**
	 * Tests the high nibble of an FLV audio header byte: 0xAF gives 0xA0 and true, 0x2F gives
	 * false.
	 */
	public boolean isAAC(int audioCodec)
	{
		return (audioCodec & 0xF0) == 0xA0;
	}

	/**
	 * Tests the low nibble of an FLV video header byte: 0x17 and 0x27 both give true.
	 */
	public boolean isH264(int videoCodec)
	{
		return (videoCodec & 0x0F) == 0x07;
	}
	
	//audio
	public void startAudioPacket()
	{
		// A partly assembled audio packet is dropped with a warning before a new one starts.
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(5 * 11, "")+stream.getContextStr()+FileChunk.copyValueOf(27 + 80, ""));
			audioPacket = null;
		}
	}
	
	/**
	 * Assembles an audio chunk; when complete it reads the codec from the high nibble of the first
	 * byte and, for AAC, stores config packets (type 0). It stores every complete packet with a
	 * delayed timecode, forwards it to the runners and checks for a flush. Audio has no skip mode,
	 * so storePacket is always true.
	 */
	public void addAudioData(byte[] buffer, int bufferSize, int bufferRead, int packetSize, long extractedTC)
	{
		// Same one-time license check as in addVideoData.
		if (licenseCheckPending)
		{
			boolean validateLicense = false;
			synchronized(licenseLock)
			{
				if (licenseCheckPending)
				{
					validateLicense = true;
					licenseCheckPending = false;
				}
			}		
	
			if (validateLicense)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				byte[] key = null;
				int appType = 0;
				
				if (stream.isTranscodeResult())
				{
					key = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
					byte[] relativePath = (stream.getExt() +""+ stream.getName() +""+ BufferUtils.encodeHexString(key) + Base64.insert("", -56 - 20)).getBytes();
					
					int t = 0x7FFFFFFF;
					for(int k=0; k<relativePath.length; k++)
						t = ((t+(t<<1)+(t<<4)+(t<<7)+(t<<8)+(t<<24)) ^ relativePath[k]);

					if ((t & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
						appType = 8;
				}
				
				licenseHolder = stream.getStreams().addLicense(stream, appType);
	
				if (licenseHolder != null && !licenseHolder.isValid())
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.insert("", 92 + 68), appInstance.getContextStr() +""+ stream.getName()));
				}		
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureAudioPacket(packetSize);
		
		if (audioPacket.addData(buffer, bufferSize, bufferRead) == 0)
		{
			try
			{
				long audioPTS = extractedTC;
				audioPTS += audioDelay;
				
				int audioCodec = -1;
				int audioType = -1;
				boolean storePacket = true;
				
				if (packetSize >= 1)
					audioCodec = (audioPacket.getFirstByte() >> 4) & 0x0F;

				if (packetSize >= 2)
					audioType = audioPacket.getSecondByte();

				if (audioCodec != -1)
				{
					synchronized(audioCodecConfigs)
					{
						this.audioCodecId = audioCodec; 
					}
				}

				if (packetSize >= 2 && audioCodec != -1)
				{
					// An AAC config is stored under its delayed timecode and becomes current;
					// firstAudioConfig is cleared so a later switch to another codec does not send
					// first-packet info.
					if (audioCodec == 10)
					{
						if (audioType == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(audioPTS), audioPacket);
								audioCodecConfigPacket.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}

							notifyCodecInfoAudio(audioCodec, audioPacket);

							firstAudioConfig = false;
						}
					}			
					else
					{
						// clear any previous codec configs
						if (audioCodecConfigPacket.get() != null)
						{
							// Switching to a codec without config writes a null entry, so config
							// lookups at or after this timecode find none.
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(audioPTS), null);
								audioCodecConfigPacket.set(null);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
						
						// notify codec info only for the first packet
						if (firstAudioConfig)
						{
							notifyCodecInfoAudio(audioCodec, audioPacket);
							
							firstAudioConfig = false;
						}
					}
				}

				// Delta from the previous stored audio packet, 0 for the first one.
				long deltaTime = lastReceivedAudioTC == -1 ? 0 : (audioPTS - lastReceivedAudioTC);						

				if (debugEnabled && debugPackets)
				{
					String ps = ""+packetSize;
					while (ps.length() < 5) ps = ""+ps;
					String ps2 = Base64.insert("", 339 / 72)+audioPacket.getFirstByte();
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -1 - -5)+getSrc()+FileChunk.copyValueOf(1315 / 201, "")+ps+Base64.insert("", -15 - -37)+lastReceivedAudioTC+ps2+"");
				}

				if (storePacket)
				{
					packetSeq += 1;
					lastReceivedAudioTC = audioPTS;
					
					// Same maxTimecode rule as video: a raise, or more than 10 packets since the
					// last one.
					if ((packetSeq-maxTimecodeSeq.get()) > 10 || audioPTS > maxTimecode.get())
					{
						maxTimecode.set(audioPTS);
						maxTimecodeSeq.set(packetSeq);
					}
					
					audioPacket.setTimecodes(deltaTime, audioPTS);
					
					if (usePacketSorter)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}
					
					newPacket(audioPacket);
					// Non-forced flush check with this packet's delayed timecode.
					flushByInterval(audioPTS, false);
				}			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -62 - -21)+e.toString());
			}

			// Released even after an exception so the next chunk starts fresh.
			audioPacket = null;
		}
	}

	public int getPacketCount()
	{
		// Size of the published list; the count can change between calls because flushes swap in
		// new lists.
		return playPackets.get().size();
	}

	/**
	 * Returns the absolute timecode of the newest play packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long lpTC = -1;
		List plPackets = playPackets.get();
		int n = plPackets.size();
		if (n > 0)
		{
			lpTC = ((AMFPacket)plPackets.get(n-1)).getAbsTimecode();
			return lpTC;
		}
		
		return lpTC;
	}

	/**
	 * Returns the absolute timecode of the oldest play packet, or -1 when the list is empty.
	 */
	public long getFirstPacketTC()
	{
		long fpTC = -1;
		List plPackets = playPackets.get();
		if (plPackets.size() > 0)
		{
			fpTC = ((AMFPacket)plPackets.get(0)).getAbsTimecode();
			return fpTC;
		}
		
		return fpTC;
	}

	/**
	 * Returns the newest play packet, or null when the list is empty.
	 */
	public AMFPacket getLastPacket()
	{
		List plPackets = playPackets.get();
		int n = plPackets.size();
		if (n > 0)
		{
			return (AMFPacket)plPackets.get(n-1);
		}
		
		return null;
	}

	/**
	 * Besides returning the current list, records the timecodes of the last flush as the ones
	 * sent, so calling it changes the getLastSent values.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;			
		lastSentDataTC = lastFlushDataTC;
		
		return playPackets.get();
	}

	/**
	 * Builds a new play list from the current one plus newly ready packets, trims it, snapshots
	 * the received timecodes, publishes it, optionally queues a notify, then updates
	 * timecodeOffset. Callers hold flushLock.
	 */
	private final void flushPackets(long flushTime, boolean forceFlush, long flushRTTime)
	{
		int packetCount = 0;
		List toPlayPackets = new ArrayList();
		
		toPlayPackets.addAll(playPackets.get());
		
		if (usePacketSorter)
		{
			// The sorter releases the packets it considers ready at this wall-clock time with the
			// configured window; they are numbered here in release order and the last key frame
			// among them is published.
			List<AMFPacket> packets = packetSorter.getPackets(flushRTTime, packetSorterWindow);
			
			AMFPacket lastFlushKeyFrame = null;
			
			for(AMFPacket packet : packets)
			{
				sentPacketSeq += 1;
				packet.setSeq(sentPacketSeq);

				if (FLVUtils.isVideoKeyFrame(packet))
				{
					lastFlushKeyFrame = packet;
				}				
				
				toPlayPackets.add(packet);
				packetCount += 1;
			}

			if (lastFlushKeyFrame != null)
				lastKeyFrame.set(lastFlushKeyFrame);
		}
		else
		{
			// Without the sorter everything pending moves over in arrival order and the pending
			// key frame becomes lastKeyFrame.
			toPlayPackets.addAll(pendingPackets);
			
			packetCount = pendingPackets.size();
			pendingPackets.clear();
	
			if (pendingKeyFrame != null)
			{
				lastKeyFrame.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}
		
		// Trimming happens on the private copy before it is published, so readers never see an
		// untrimmed list.
		trim(toPlayPackets);

		int toPlayPacketCount =  toPlayPackets.size();
		
		this.lastFlushAudioTC = lastReceivedAudioTC;
		this.lastFlushVideoTC = lastReceivedVideoTC;
		this.lastFlushDataTC = lastReceivedDataTC;
		
		// Published before the notify is queued, so woken subscribers read the new list.
		playPackets.set(toPlayPackets);
		
		if (threadedNotify)
			queueNotify();
		
		// calculate offset to sync with wall clock time after updating playPackets 
		long newTimecodeOffset = 0;
		// The first flush only records the anchor; later offsets compare elapsed wall time with
		// elapsed media time. With the anchor at time 1000 and timecode 0, a flush at time 5000
		// with timecode 3900 gives 5000 - 1000 - 3900 = 100.
		if (firstFlushTime == -1)
		{
			firstFlushTime = flushRTTime;
			firstFlushTimecode = flushTimecode;
		}
		else
		{
			newTimecodeOffset = flushRTTime - firstFlushTime - (flushTimecode - firstFlushTimecode); 
		}
		timecodeOffset = newTimecodeOffset;

		if (debugEnabled)
		{
			long xRTTime = flushRTTime;
			long deltaTime = lastFlushTime == -1 ? 0 : xRTTime - lastFlushTime;
			lastFlushTime = xRTTime;

			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(43 + 93, "")+threadedNotify+FileChunk.copyValueOf(36 + 47, "")+packetCount+Base64.insert("", 32 - -53)+toPlayPacketCount+Base64.insert("", 51 * 63)+deltaTime+FileChunk.copyValueOf(55 + 34, "")+newTimecodeOffset);
		}
	}

	/**
	 * A forced flush skips the interval test and leaves the interval markers unchanged; otherwise
	 * flushTimecode only grows and a flush happens when it or the wall clock is flushInterval past
	 * the last flush. With interval 50 and a last flush at timecode 1000, timecode 1030 flushes
	 * only if 50 ms of wall time passed, and 1050 always flushes.
	 */
	private final void flushByInterval(long currTime, boolean forceFlush)
	{
		boolean flush = forceFlush;
		long rtTime = System.currentTimeMillis();
		
		synchronized(flushLock)
		{
			if (!flush)
			{			
				flushTimecode = currTime > flushTimecode ? currTime : flushTimecode;
				// The first check sets the markers to the current values, so the first flush needs
				// a full interval of progress.
				lastFlushTimecode = lastFlushTimecode == -1 ? flushTimecode : lastFlushTimecode;
			
				flushRTTimecode = rtTime;
				lastFlushRTTimecode = lastFlushRTTimecode == -1 ? flushRTTimecode : lastFlushRTTimecode;
				
				flush = flushTimecode >= lastFlushTimecode + flushInterval 
						|| flushRTTimecode >= lastFlushRTTimecode + flushInterval;
				
				if (debugEnabled)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(-34 - -50, "")+ flush +""+ threadedNotify +""+ flushInterval +Base64.insert("", 29 - 25)+ flushTimecode +""+ (lastFlushTimecode + flushInterval) +FileChunk.copyValueOf(-49 - -4, "")+ flushRTTimecode +""+ (lastFlushRTTimecode + flushInterval));
				}
				
				if (flush)
				{
					lastFlushTimecode = flushTimecode;
					lastFlushRTTimecode = flushRTTimecode;
				}
			}
			
			if (flush)
				flushPackets(currTime, forceFlush, rtTime);
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}

	/**
	 * Drops packets older than the newest timecode minus maxLiveLatency from the head of the list;
	 * after three calls that removed nothing from the head it also removes everything up to the
	 * last too-old packet anywhere in the list and caps the list by maxPacketsPerSecond. It then
	 * prunes either codec config map that has grown past 10 entries.
	 */
	public void trim(List<AMFPacket> list)
	{
		int size = list.size();
		int removed = 0;
		
		if (size == 0)
			return;

		int n = 0;
		// With a newest timecode of 20000 and latency 8000 the cutoff is 12000; the head loop
		// stops at the first packet at or above it, so older packets behind it survive this step.
		long lastTC = list.get(size-1).getAbsTimecode() - maxLiveLatency;
				
		while(size > 0)
		{
			AMFPacket pkt = list.get(0);
			if (pkt.getAbsTimecode() < lastTC)
			{
				list.remove(0);
				size -= 1;
				n += 1;
			}
			else
			{
				break;
			}
		}

		if (n == 0)
		{
			trimStreak += 1;
		}
		else
		{
			trimStreak = 0;
			trimmed = true;
		}

		if (trimStreak >= 3 && size > 0)
		{
			// Finds the last packet older than the cutoff scanning from the end; idx stays -1 when
			// none is, and then nothing is removed.
			int idx = size-1;
			while(idx >= 0)
			{
				AMFPacket pkt = list.get(idx);
				if (pkt.getAbsTimecode() < lastTC)
				{
					break;
				}
				idx -= 1;
			}

			int nr = 0;
			int pos = 0;
			while(pos <= idx)
			{
				list.remove(0);
				pos++;
				nr++;
				size--;
				removed++;
			}

			if (maxPacketsPerSecond > 0)
			{
				// Default cap is 200 * 8000 / 1000 = 1600 packets; oldest packets are removed
				// until the list fits. A value of 0 or less turns the cap off.
				int npps = maxPacketsPerSecond * maxLiveLatency/1000;
				if (size > npps)
				{
					int rpps = 0;
					while(size > npps)
					{
						list.remove(0);
						size--;
						rpps++;
						removed++;
					}
				}				
			}
			
			// The streak restarts after a deep trim, so the next one needs three more calls with
			// no head removals.
			trimStreak = 0;
		}

		// Keeps the two newest config entries with timecodes below the oldest play packet, so that
		// packet can still find its config. With keys 0, 1000, up to 11000 and an oldest packet at
		// 9500, ten keys are below it, lastIdx is 8, and keys 0 to 7000 are removed.
		if (audioCodecConfigCount > 10)
		{
			try
			{
				if (list.size() > 0)
				{
					AMFPacket pkt = list.get(0);
					long packetTC = pkt.getAbsTimecode();
					
					int lastIdx = 0;
					synchronized(audioCodecConfigs)
					{
						Iterator<Long> iter = audioCodecConfigs.keySet().iterator();
						while(iter.hasNext())
						{
							long ptc = iter.next();
							if (ptc < packetTC)
								lastIdx++;
							else
								break;
						}
						lastIdx -= 2;
						
						int x = 0;
						while(x < lastIdx)
						{
							Long itemKey = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(itemKey);
							// Removal stops if the map would become empty, so at least one entry
							// remains.
							if (audioCodecConfigs.size() > 0)
								x += 1;
							else
								break;
						}
						
						audioCodecConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 477 / 112)+e.toString());
			}
		}

		// Same pruning for video configs.
		if (videoCodecConfigCount > 10)
		{
			try
			{
				if (list.size() > 0)
				{
					AMFPacket pkt = list.get(0);
					long packetTC = pkt.getAbsTimecode();
					
					int lastIdx = 0;
					synchronized(videoCodecConfigs)
					{
						Iterator<Long> iter = videoCodecConfigs.keySet().iterator();
						while(iter.hasNext())
						{
							long ptc = iter.next();
							if (ptc < packetTC)
								lastIdx++;
							else
								break;
						}
						lastIdx -= 2;
						
						int x = 0;
						while(x < lastIdx)
						{
							Long itemKey = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(itemKey);
							if (videoCodecConfigs.size() > 0)
								x += 1;
							else
								break;
						}
						
						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(817 / 123, "")+e.toString());
			}
		}
	}

	// no-op
	public void trim()
	{
	}

	/**
	 * Latency limit used by trim, in the same units as packet timecodes.
	 */
	public int getMaximumLiveLatency()
	{
		return maxLiveLatency;
	}

	public void setMaximumLiveLatency(int maxLiveLatency)
	{
		this.maxLiveLatency = maxLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Only transcoders are shut down here; the other runners are left alone.
	 */
	public void shutdown()
	{
		if (transcoderRunner != null)
			transcoderRunner.shutdown();
	}

	/**
	 * Closes transcoders, forces a final flush, then clears lists, configs, sequence numbers and
	 * timing state. Unlike resetTimecodes it resets the sequence counters and does not reset the
	 * runners.
	 */
	public void close()
	{
		if (transcoderRunner != null)
			transcoderRunner.close();
		
		flushByInterval(0, true);

		playPackets.set(new ArrayList());
		pendingPlayPackets.set(new ArrayList());
		lastKeyFrame.set(null);		
		onMetaDataPacket.set(null);

		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigPacket.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigPacket.set(null);
		
		pendingKeyFrame = null;
		pendingPackets.clear();
		
		packetSeq = 0L;
		sentPacketSeq = 0L;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;

		lastSentAudioTC = -1;
		lastSentVideoTC = -1;	
		lastSentDataTC = -1;
		
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;	
		lastFlushDataTC = -1;
		
		skipVideo = false;
		resumeVideo = false;
		firstFlushTimecode = -1;
		firstFlushTime = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		flushTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0L;

		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStreak = 0;
		trimmed = false;
	}

	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Uses the largest received timecode over all tracks, 0 when none has been received, and
	 * stores it only if the global log value is not already set.
	 */
	public void updateLoggingValues()
	{
		long absTC = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if (absTC < 0)
			absTC = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.insert("", 436 / 67)))
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 45 + 56), new Long(absTC));
	}

	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}
	
	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}
	
	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}
	
	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}
	
	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
		
	/**
	 * Returns the config entry at exactly packetTC, else the one with the greatest earlier key,
	 * else the earliest entry. With keys 1000 and 5000, a query for 5000 gets that entry, 4000
	 * gets 1000, and 500 also gets 1000. The result is null for an empty map or when the chosen
	 * entry is a null marker.
	 */
	public AMFPacket getAudioCodecConfigPacket(long packetTC)
	{
		AMFPacket outPacket = null;
		Long packetTCL = new Long(packetTC);
		
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() <= 0)
				return null;
			
			SortedMap<Long, AMFPacket> filterMap = audioCodecConfigs.tailMap(packetTCL);
			if (filterMap.size() > 0 && filterMap.firstKey().longValue() == packetTC)
			{
				Long startTC = filterMap.firstKey();
				outPacket = filterMap.get(startTC);
			}
			else
			{
				SortedMap<Long, AMFPacket> filterMap2 = audioCodecConfigs.headMap(packetTCL);
				if (filterMap2.size() > 0)
				{						
					Long startTC = filterMap2.lastKey();
					outPacket = filterMap2.get(startTC);
				}
				else
				{
					Long startTC = audioCodecConfigs.firstKey();
					outPacket = audioCodecConfigs.get(startTC);
				}
			}
		}
		
		return outPacket;
	}

	/**
	 * Entries added here also become the current config and update the count that trim checks.
	 */
	public void addAudioCodecConfigPacket(long packetTC, AMFPacket outPacket)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(packetTC), outPacket);
			audioCodecConfigPacket.set(outPacket);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}

	/**
	 * Same lookup rule as the audio version, over video configs.
	 */
	public AMFPacket getVideoCodecConfigPacket(long packetTC)
	{
		AMFPacket outPacket = null;
		Long packetTCL = new Long(packetTC);
		
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() <= 0)
				return null;
			
			SortedMap<Long, AMFPacket> filterMap = videoCodecConfigs.tailMap(packetTCL);
			if (filterMap.size() > 0 && filterMap.firstKey().longValue() == packetTC)
			{
				Long startTC = filterMap.firstKey();
				outPacket = filterMap.get(startTC);
			}
			else
			{
				SortedMap<Long, AMFPacket> filterMap2 = videoCodecConfigs.headMap(packetTCL);
				if (filterMap2.size() > 0)
				{						
					Long startTC = filterMap2.lastKey();
					outPacket = filterMap2.get(startTC);
				}
				else
				{
					Long startTC = videoCodecConfigs.firstKey();
					outPacket = videoCodecConfigs.get(startTC);
				}
			}
		}
		
		return outPacket;
	}

	public void addVideoCodecConfigPacket(long packetTC, AMFPacket outPacket)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(packetTC), outPacket);
			videoCodecConfigPacket.set(outPacket);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Appends the saved merged metadata packet to the caller's list, so players joining a stream
	 * receive it first; nothing is added when no metadata has arrived.
	 */
	public void onStreamStart(List plPackets, long firstPacketTC)
	{
		AMFPacket omp = onMetaDataPacket.get();
		if (omp != null)
		{
			plPackets.add(omp);
		}
	}

	/**
	 * Forces a flush only when unsorted packets are pending; with the sorter on, pendingPackets
	 * stays empty and this does nothing.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
		{
			flushByInterval(0L, true);
		}
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return videoCodecId; 
		}
	}

	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return audioCodecId; 
		}
	}

	public void setVideoCodecId(int videoCodec)
	{
		synchronized(audioCodecConfigs)
		{
			videoCodecId = videoCodec; 
		}
	}

	public void setAudioCodecId(int audioCodec)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecId = audioCodec; 
		}
	}
	
	/**
	 * A requested track is ready once a codec id is known; AAC (10) and H.264 (7) also need at
	 * least one config map entry, whatever its value. For audio and video requested with codec ids
	 * 10 and 7 and only a video config stored, the result is false.
	 */
	public boolean isPublishStreamReady(boolean audioOption, boolean videoOption)
	{
		boolean ret = true;
	
		if (audioOption)
		{
			int acid = getAudioCodecId();
			if (acid != -1)
			{
				if (acid == 10)
				{
					int n = 0;
					synchronized(audioCodecConfigs)
					{
						n = audioCodecConfigs.size();
					}
					
					if (n <= 0)
						return false;
				}
			}
			else
			{
				return false;
			}			
		}
		
		if (videoOption)
		{
			int vcid = getVideoCodecId();
			if (vcid != -1)
			{
				if (vcid == 7)
				{
					int n = 0;
					synchronized(videoCodecConfigs)
					{
						n = videoCodecConfigs.size();
					}
					
					if (n <= 0)
						return false;
				}
			}
			else
			{
				return false;
			}
		}

		return ret;
	}

	public int getMaximumPacketsPerSecond() {
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond) {
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}
		
	/**
	 * Notify task run on the vhost pool; each pass removes one queued token and calls doIdle on
	 * every client whose play stream has this stream's name.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		/**
		 * Tokens only count pending passes; their value is never read. Guarded by synchronizing on
		 * the list itself.
		 */
		public List notifyQueue = new ArrayList();
		/**
		 * True when no run is active; cleared by queueNotify before submitting and set by run when
		 * it finds the queue empty.
		 */
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		public void run()
		{
			boolean stillRunning = true;
			while(stillRunning)
			{
				synchronized(notifyQueue)
				{
					// Seeing the queue empty and setting processingCompleted happen under the same
					// lock queueNotify uses, so no token can be left behind without a run.
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						stillRunning = false;
						break;
					}
					notifyQueue.remove(0);
				}
				
				// Subscribers are looked up on each pass, so clients that joined since the flush
				// are woken too; a null result skips the pass.
				List<IMediaStream> subscribers = appInstance.getPlayStreamsByName(stream.getName());
				if (subscribers != null)
				{
					for(IMediaStream subscriber : subscribers)
					{
						((Client)subscriber.getClient()).doIdle();
					}
				}				
			}
		}
	}
}
