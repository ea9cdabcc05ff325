/*
 * Holds the per-connection state of one streaming client and drives its lifecycle on the server.
 * Incoming byte chunks are queued by addRequestData and drained in FIFO order by one ClientWorker
 * submitted to the vhost thread pool, while outgoing calls, pings and notices are queued as
 * ResponseFunction objects on respFunctions. Each play stream gets three consecutive response
 * AMFObj slots from index 5 upward, tracked in respAMFIndexByStream. Shutdown stops the worker
 * first, then releases media caster subscriptions, the RTP stream, registered streams and shared
 * objects before telling the application instance. Limits such as the ping timeout are looked up
 * from the application instance, then the vhost, then class constants.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Only state that other threads touch is guarded, each part by its own monitor: clientWorker for
 * the request queue, plus playStreams, registeredStreams, sharedObjects, doneSendLock, touchLock,
 * immediateIdleLock and fcSubscribeLock; the remaining fields are plain unsynchronized values.
 */
public class Client implements IClient
{
	/**
	 * Step between successive thresholds in nextConfirmBytesReceived, which starts at this value
	 * and grows by it on each increment: 625500, 1251000, 1876500 and so on.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625500;

	/**
	 * Fallback for getValidationFrequency (8000) when neither an application instance nor a vhost
	 * is set; the next three constants are the matching fallbacks for their getters.
	 */
	public final static int VALIDATIONFREQUENCY = 1000 * 8;

	public final static int MAXIMUMPENDINGWRITEBYTES = 0;

	public final static int MAXIMUMPENDINGREADBYTES = 512 * 1024;

	public final static int MAXIMUMSETBUFFERTIME = 0;
	
	public final static int SMALLCHUNKSIZE = 512;
	
	public final static int LARGECHUNKSIZE = 4 * 1024;
	
	private String flashVer = FileChunk.copyValueOf(1262 / 225, "");
	
	private int handshake;
	
	private ResponseFunctions respFunctions;
	private ResponseStreams respStreams;

	/**
	 * Response slots indexed by number: slots 0 to 4 are fixed (3 and 4 are created in the
	 * constructor), and from 5 on each play stream owns a triple; freed triples are set to null
	 * and reused, and the list never shrinks.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Maps a play stream to the first index of its triple in respAMFObjs; entries are added by
	 * allocateRespAMFObjs and removed by releaseRespAMFObjs, and a missing entry makes the lookups
	 * return -1 or null.
	 */
	private HashMap<IMediaStream, Integer> respAMFIndexByStream = new HashMap<IMediaStream, Integer>();
	
	/**
	 * Guards sendInProgress, which canSendData and doneSendData use as a test-and-set flag so that
	 * only one sender proceeds at a time.
	 */
	private Object doneSendLock = new Object();
	private boolean sendInProgress = false;
	
	private IVHost vhost = null;
	
	private int debugDumpData = 0;

	/**
	 * Bytes kept from an earlier read that could not be consumed yet; null means none, and
	 * leftOverMissing is reset to 0 whenever the data is cleared.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;

	/**
	 * Request-side slots, seeded with five nulls in the constructor and otherwise only handed out
	 * by getReqAMFObjs.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Initial chunk sizes of 128 and 512 bytes; both change only through their setters.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 512;
	/**
	 * Keyed by transaction id as passed to addPartialFunction; setPartialFunctions merges into
	 * this map rather than replacing it.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	/**
	 * Starts accepted; rejectConnection and redirectConnection clear it, and acceptConnection sets
	 * it again.
	 */
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private String acceptConnectionDescription = null;
	private boolean acceptConnectionExIsRedirect = false;
	private Map<String,AMFData> acceptConnectionAttributes = new HashMap<String,AMFData>();

	private String streamType = FileChunk.copyValueOf(-50 - 40, "");
	private String ip = FileChunk.copyValueOf(23 + 46, "");
	
	/**
	 * Its object encoding follows setObjectEncoding together with the response slots.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);
	
	private byte lastHandshakeByte = 0;
	
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	
	private IApplicationInstance appInstance = null;
	
	/**
	 * Last touch time in milliseconds; read and written only under touchLock so that every thread
	 * sees the whole 64-bit value.
	 */
	private long touchTime = 0;
	
	private Object touchLock = new Object();
	
	private boolean isConnected = false;
	
	/**
	 * FIFO of incoming data chunks, guarded by the clientWorker monitor, which also covers the
	 * worker's running flag.
	 */
	private List<RequestData> requestDataList = null;
	
	/**
	 * One worker per client; addRequestData submits it to the thread pool only when it is not
	 * already marked running.
	 */
	private ClientWorker clientWorker = new ClientWorker(this);
	
	private int clientId = -1;
	
	private WMSProperties properties = new WMSProperties();

	private int lastStreamId = 0;
	/**
	 * Pending call callbacks keyed by the call id placed in outgoing calls; pingResults does the
	 * same for ping ids.
	 */
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	
	/**
	 * Shared objects this client is attached to; registerSharedObject keeps the list free of
	 * duplicates.
	 */
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	/**
	 * Streams opened by this client; removeOpenStreams closes each of them at shutdown.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	
	private FastPlaySettings fastPlaySettings = null;
	
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	/**
	 * Epoch milliseconds at construction; ping ids and ping timeouts are measured relative to it.
	 */
	private long connectTime = 0L;
	private long pingRoundTripTime = 0L;
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	private int bufferTime = 0;

	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	/**
	 * Protocol code; updateLoggingValues treats 3 differently from all other values.
	 */
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	/**
	 * Set by setImmediateIdle and consumed by clearImmediateIdle, both under immediateIdleLock.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	/**
	 * Idle interval taken from the vhost in the constructor and again in reparentClient.
	 */
	private int idleFrequency = 500;
	/**
	 * Transport session; shutdownClientInternal sets it to null, so doIdle copies it to a local
	 * before use.
	 */
	private IoSession ioSession = null;
	
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;

	/**
	 * Counter of outstanding IO waits; isWaitingForIO reports any non-zero value.
	 */
	private int waitingForIOCount = 0;
	
	// streaming repeater
	private String repeaterOriginUrl = null;
	/**
	 * 0 means AMF0 and any other value AMF3, per the isObjectEncoding methods; newly allocated
	 * response slots take the value current at allocation.
	 */
	private int objectEncoding = 0;
	
	/**
	 * Held in an AtomicReference so that getRTPStream and setRTPStream see the latest value from
	 * any thread without a lock.
	 */
	private AtomicReference<RTPStream> rtpStreamRef = new AtomicReference<RTPStream>(null);
	
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	
	private long lastPingWriteId = -1L;
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	
	private int liveRepeaterCapabilities = 0;
	/**
	 * Guards fcSubscribeHolders, which is created on the first successful subscribe and maps a
	 * stream name, transcode-mapped when needed, to its holder.
	 */
	private Object fcSubscribeLock = new Object();
	private Map<String,FCSubscribeHolder> fcSubscribeHolders = null;
	
	private Map<Long,IMediaStream> streamCache = new HashMap<Long,IMediaStream>();

	/**
	 * Tri-state caches: 0 means not computed yet, a positive value means true and a negative value
	 * false.
	 */
	private int flashVersionH264Cache = 0;
	private int flashVersion90115Cache = 0; 
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;

	private boolean validateFMLEConnections = false;
	
	private long lastReqChunkCounter = 0;

	/**
	 * Monitor handed out by getRequestLock; this class never synchronizes on it itself.
	 */
	private Object requestLock = new Object();
	private Map<Long,RequestRTMPTHolder> requestPending = null;
	/**
	 * Sequence for RTMPT requests, starting at 1 and changed only through its setter.
	 */
	private long requestRTMPTSequence = 1;
	
	/**
	 * Per stream name bookkeeping for fcSubscribe: each successful subscribe appends one acquired
	 * media caster item, and fcUnSubscribe releases them oldest first.
	 */
	class FCSubscribeHolder
	{
		String key = null;
		String mediaCasterName = null;
		/**
		 * Incremented by fcSubscribe and decremented by fcUnSubscribe; the holder stays in the map
		 * when the count reaches zero.
		 */
		int subscribeCount = 0;
		
		List<MediaCasterStreamItem> mediaCasterItems = new ArrayList<MediaCasterStreamItem>();
	}

	/**
	 * Records the connect time that serves as the origin for ping ids, and reserves five slots in
	 * both AMFObj lists before any stream is added.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.respFunctions = new ResponseFunctions();
		this.respStreams = new ResponseStreams();
		this.clientId = clientId;
		
		requestDataList = new ArrayList<RequestData>();
		
		this.connectTime = System.currentTimeMillis();
		this.idleFrequency = vhost.getClientIdleFrequency();
		
		connectionHolder.setConnectionType(0);
		
		// Slots 0 to 4 must exist before allocateRespAMFObjs runs, because its search for a free
		// triple starts at index 5.
		for(int i=0;i<=4;i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}

		// objectEncoding is still 0 here; a later setObjectEncoding updates these two objects as
		// well.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}
	
	/**
	 * Moves the client to another vhost; the thread pool and media caster list are read from vhost
	 * at each use, so only the cached idle frequency needs refreshing.
	 */
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();
	}

	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		// The application instance is stored before initClient runs, so code reached from
		// initClient can already see it through getAppInstance; the cast requires the concrete
		// ApplicationInstance type.
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	@Override
	public int getClientId()
	{
		return clientId;
	}
	
	/**
	 * Waits for the worker to finish: it polls every 100 ms and after 101 polls (about ten
	 * seconds) logs the worker thread's stack and interrupts it once, then returns without waiting
	 * any longer.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;
		
		Thread workerThread = null;
		synchronized (clientWorker)
		{
			boolean isRunning = clientWorker.isRunning();
			workerThread = clientWorker.getThread();

			// Running with no thread yet means the worker was submitted to the pool but has not
			// started, so clearing the flag is enough and nothing is interrupted.
			if (isRunning && workerThread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.copyValueOf(1125 / 190, "") + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}
		
		int time = 0;

		while (clientWorker.isRunning())
		{
			try
			{
				// Thread.sleep is static, so this sleeps the calling thread, not the worker.
				Thread.currentThread().sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", -3 - 15) + e.toString());
			}

			// time counts 100 ms sleeps; this branch is taken on the 101st.
			if (++time > 100)
			{
				workerThread = clientWorker.getThread();
				if (workerThread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.copyValueOf(88 + 28, "") + getClientId());

					StackTraceElement[] ste = workerThread.getStackTrace();
					if (ste != null)
					{						
						for (int i = 0; i < ste.length; i++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug
							(
								FileChunk.copyValueOf(-34 - 1, "")+ ste[i].getClassName()+""+ste[i].getMethodName()+FileChunk.copyValueOf(3 * 9, "")+ste[i].getLineNumber()
							);
						}
					}
					
					try
					{
						// The interrupt is sent only once; the loop breaks right after, even if
						// the worker keeps running.
						workerThread.interrupt();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 48 - -42) + e.toString());
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.insert("", -61 - 26) + getClientId());
				}
					
				break;
			}
		}
	}
	
	@NoMBean
	public int getRequestDataSize()
	{
		int size = 0;
		// Uses the clientWorker monitor, the same one held by addRequestData and
		// getNextRequestData, so the size matches the queue at that moment.
		synchronized (clientWorker)
		{
			size = requestDataList.size();
		}
		
		return size;
	}
	
	@NoMBean
	public void addRequestData(ByteBuffer data, int offset, int bytesRead, List recvSizes)
	{
		// Appending and the running check happen under one lock, so a chunk added while the worker
		// is running is left to that worker, and this path never submits a second worker while the
		// flag is set.
		synchronized (clientWorker)
		{
			requestDataList.add(new RequestData(data, offset, bytesRead, recvSizes));
	
			if (!clientWorker.isRunning())	// not in progress
			{
				ThreadPool threadPool = vhost.getThreadPool();
				// The flag is set before execute so that stopClientWorker can recognise a worker
				// that is queued in the pool but has no thread yet.
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}
	
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData data = null;
		synchronized (clientWorker)
		{
			// Returns null when the queue is empty; otherwise removes and returns the oldest
			// chunk.
			if (requestDataList.size() > 0)
				data = (RequestData)requestDataList.remove(0);
		}
		
		return data;
	}
	
	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}
	
	@NoMBean
	public int getRespAMFIndex(IMediaStream stream)
	{
		// Returns -1 when the stream has no allocated triple.
		int pos = -1;
		
		try
		{
			Integer posTmp = respAMFIndexByStream.get(stream);
			if (posTmp != null)
				pos = posTmp;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 9 - 40) + e.toString());
		}
			
		return pos;
	}
	
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		// The audio object is one slot after the stream's first index: with first index 5 it is
		// slot 6.
		AMFObj amfobj = null;
		
		try
		{
			int pos = getRespAMFIndex(stream);
			if (pos >= 0)
				amfobj = (AMFObj)respAMFObjs.get(pos+1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf(23 * 63, "") + e.toString());
		}
		
		return amfobj;
	}
	
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		// The video object is two slots after the stream's first index: with first index 5 it is
		// slot 7.
		AMFObj amfobj = null;
		
		try
		{
			int pos = getRespAMFIndex(stream);
			if (pos >= 0)
				amfobj = (AMFObj)respAMFObjs.get(pos+2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf(847 / 162, "") + e.toString());
		}
		
		return amfobj;
	}
	
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		// The data object is the stream's first slot: with first index 5 it is slot 5.
		AMFObj amfobj = null;
		
		try
		{
			int pos = getRespAMFIndex(stream);
			if (pos >= 0)
				amfobj = (AMFObj)respAMFObjs.get(pos+0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 3 * 41) + e.toString());
		}
		
		return amfobj;
	}
	
	public String getFlashVer()
	{
		return flashVer;
	}
	
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}
	
	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}
	
	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}
	
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}
	
	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}
	
	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}
	
	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}
	
	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}
	
	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}
	
	/**
	 * Post-increment: returns the value before adding one, so starting from 0 successive calls
	 * return 0, 1, 2.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int index = responseIndex;
		responseIndex++;
		return index;
	}
	
	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}
	
	@NoMBean
	public void setResponseIndex(int respIndex)
	{
		this.responseIndex = respIndex;
	}
	
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}
	
	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}
	
	private int responseIndex = 0;
	private int lastRequestType = 0;

	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioCounter)
	{
		IOPerformanceCounter current = totalIOPerformance.clone();
		ioCounter.addDifference(current, totalIOPerformanceMark);
		totalIOPerformanceMark = current;
		
		return totalIOPerformance;
	}

	/**
	 * Baseline for addIOPerformance; null until the first call.
	 */
	private IOPerformanceCounter totalIOPerformanceMark = null;

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioCounter)
	{
		IOPerformanceCounter current = totalIOPerformance.clone();
		ioCounter.addDifference(current, totalIOPerformanceMark2);
		totalIOPerformanceMark2 = current;

		return totalIOPerformance;
	}

	private IOPerformanceCounter totalIOPerformanceMark2 = null;

	@Override
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}
	
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}
	
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesIn(bytes);
	}
	
	@NoMBean
	public long incrementTotalOutBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesOut(bytes);
	}
	
	/**
	 * Media and total counters are independent; incrementing one does not change the other.
	 */
	@NoMBean
	public long incrementMediaOutBytes(long bytes, long dropped)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, dropped);
	}

	@NoMBean
	public long incrementMediaLossBytes(long drop, long nackCount)
	{
		return mediaIOPerformance.incrementMessagesLoss(drop, nackCount);
	}

	@NoMBean
	public long incrementTotalLossBytes(long drop, long nackCount)
	{
		return totalIOPerformance.incrementMessagesLoss(drop, nackCount);
	}
	
	@NoMBean
	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}
	
	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}
	
	/**
	 * Example: from the initial 625500 the first call sets and returns 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived = this.nextConfirmBytesReceived + CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Requires appInstance to be set; before init or setAppInstance this throws
	 * NullPointerException.
	 */
	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}
	
	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	// Each stream uses three consecutive slots starting at index 5: data, audio, video
	private final void allocateRespAMFObjs(IMediaStream stream)
	{
		// A stream that already has a triple keeps it, so repeated calls change nothing.
		if (respAMFIndexByStream.containsKey(stream))
			return;

		boolean found = false;
		int pos = 5;
		// Searches existing triples for one whose first slot is free; the bound size-2 keeps pos+2
		// inside the list, and with only the five fixed slots (size 5) the body never runs.
		for (pos=5; pos<respAMFObjs.size()-2; pos+=3)
		{
			if (respAMFObjs.get(pos) == null)
			{
				found = true;
				break;
			}
		}
		
		// When nothing is free, pos has stepped to exactly the list size (always 5 plus a multiple
		// of 3), so the appended slots are pos to pos+2. Example: the first stream gets 5 to 7, a
		// second 8 to 10, and after the first is released the next stream reuses 5 to 7.
		if (!found)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		respAMFIndexByStream.put(stream, new Integer(pos));
		// New objects use the current objectEncoding so that they match earlier setObjectEncoding
		// calls.
		respAMFObjs.set(pos, new AMFObj(pos, objectEncoding));
		respAMFObjs.set(pos+1, new AMFObj(pos+1, objectEncoding));
		respAMFObjs.set(pos+2, new AMFObj(pos+2, objectEncoding));
	}
	
	/**
	 * Nulls the triple so allocateRespAMFObjs can reuse it, then drops the index mapping even when
	 * no triple was found.
	 */
	private final void releaseRespAMFObjs(IMediaStream stream)
	{
		try
		{
			int pos = getRespAMFIndex(stream);
			if (pos >= 0)
			{
				respAMFObjs.set(pos, null);
				respAMFObjs.set(pos+1, null);
				respAMFObjs.set(pos+2, null);
			}
			respAMFIndexByStream.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf(72 + 7, "") + e.toString());
		}
	}
	
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		// Adding the stream and allocating its slots under the playStreams lock keeps both
		// consistent with removePlayStreams, which undoes both under the same lock.
		synchronized(playStreams)
		{
			playStreams.add(stream);
			allocateRespAMFObjs(stream);			
		}
	}
	
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		// Every publish stream is cast to MediaStream, so the list must hold only that type.
		synchronized(publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator iter = publishStreams.iterator();
				while (iter.hasNext())
				{
					MediaStream stream = (MediaStream)iter.next();
					stream.processSendDirectMessages();
				}
			}
		}
	}
	
	@NoMBean
	public int getPlayResponse()
	{
		// Each play stream with a player gets one play() call, and those for which it returns true
		// are queued on respStreams; the result is 0 in every case.
		synchronized(playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator<IMediaStream> iter = playStreams.iterator();
				while (iter.hasNext())
				{
					IMediaStream stream = iter.next();
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null && player.play())
						respStreams.addStreamResponse(stream);
				}
			}
		}
		
		return 0;
	}
	
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized(playStreams)
			{
				int pos = playStreams.indexOf(stream);
				if (pos >= 0)
					playStreams.remove(pos);
				// Slots are released even when the stream was not in the list, since
				// releaseRespAMFObjs works from the index map alone.
				releaseRespAMFObjs(stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf(12 - -18, "") + e.toString());
		}
	}
	
	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}
	
	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		// Unlike addPlayStreams, this takes no lock and allocates no response slots.
		publishStreams.add(stream);
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			publishStreams.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", -21 - 47) + e.toString());
		}
	}
	
	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}
	
	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return this.respStreams;
	}
	
	@NoMBean
	public void setRespStreams(ResponseStreams streams)
	{
		this.respStreams = streams;
	}
	
	@NoMBean
	public Map getPartialFunctions()
	{
 		return partialFunctions;
	}
	
	@NoMBean
	public void setPartialFunctions(Map partFunctions)
	{
	 	// Merges into the existing map: entries with the same transaction id are overwritten and
	 	// the others stay.
	 	partialFunctions.putAll(partFunctions);
	}
	
	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}
	
	@NoMBean
	public void addPartialFunction(Integer transId, RequestFunction partFunction)
	{
		partialFunctions.put(transId, partFunction);
	}
	
	/**
	 * Shuts the RTP stream down while holding its stream lock, then drops the reference; when no
	 * RTP stream is attached nothing happens.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			synchronized(rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			this.setRTPStream(null);
		}

	}

	public void shutdownClientInternal()
	{
		// The worker is stopped first (waiting up to about ten seconds) so that queued request
		// data is not processed while subscriptions, the RTP stream, open streams and shared
		// objects are torn down in turn.
		stopClientWorker();
		fcUnSubscribeAll();
		
		shutdownRTPStream();
		removeOpenStreams();

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.copyValueOf(634 / 119, ""), "", 200, getClientId()+"");
		
		removeSharedObjects();
		
		// appInstance is null when init never ran, and then the application is not told.
		if (appInstance != null)
			appInstance.shutdownClient(this);
				
		// respFunctions is cleared after the steps above, which may have queued messages such as
		// the stop notices from closeOpenStream.
		isConnected = false;
		respFunctions.clear();
		
		// sessions of mina 1.0.10 hold no write listeners: nothing to clear
		
		ioSession = null;
	}
	
	/**
	 * Only enqueues a response function with an empty byte body; no state is torn down here and
	 * shutdownClientInternal is not called.
	 */
	public void shutdownClient()
	{
		byte[] bytes = {};
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.addBytes(bytes);
		this.getRespFunctions().add(respFunc);
	}
	
	@NoMBean
	public void touch()
	{
		synchronized(touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}
	
	@NoMBean
	public long getTouch()
	{
		long touch = 0;
		
		synchronized(touchLock)
		{
			touch = touchTime;
		}
		
		return touch;
	}
	
	@NoMBean
	public void setIsConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}
	
	@Override
	public boolean isConnected()
	{
		return isConnected;
	}

	public void doneSendData()
	{
		synchronized(doneSendLock)
		{
			sendInProgress = false;
		}
	}

	public boolean canSendData()
	{
		// Test-and-set under one lock: the first caller gets true and owns sending until
		// doneSendData, and every other caller gets false in the meantime.
		synchronized(doneSendLock)
		{
			if (sendInProgress == false)
			{
				sendInProgress = true;
				return true;
			}
		}
		
		return false;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}
	
	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] bytes, int offset, int length)
	{
		setLeftOverData(bytes, offset, length, 0);
	}
	
	@NoMBean
	public void setLeftOverData(byte[] bytes, int offset, int length, int missing)
	{
		// Copies length bytes from offset into a new array, so the caller's buffer can be reused
		// afterwards; missing is stored alongside and is 0 for the three-argument form.
		leftOverData = new byte[length];
		leftOverMissing = missing;
		System.arraycopy(bytes, offset, leftOverData, 0, length);
	}
	
	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
	}
	
	@NoMBean
	public boolean isLeftOverData()
	{
		if (leftOverData != null)
			return true;
		return false;
	}
	
	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	@Override
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}
	
	@NoMBean
	public void setReceiveChunkSize(int size)
	{
		this.receiveChunkSize = size;
	}
	
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}
	
	@NoMBean
	public void setSendChunkSize(int size)
	{
		this.sendChunkSize = size;
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	
	@NoMBean
	public void acceptConnection()
	{
		// Accepts with no payload, so acceptConnectionObj becomes null.
		acceptConnection((AMFData)null);
	}
	
	@NoMBean
	public void acceptConnection(String acceptConnectionMsg)
	{
		acceptConnection(new AMFDataItem(acceptConnectionMsg));
	}
	
	@NoMBean
	public void acceptConnection(AMFData acceptConnectionObj)
	{
		this.acceptConnection = true;
		this.acceptConnectionObj = acceptConnectionObj;
	}
	
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection((String)null, (AMFData)null);
	}
	
	@NoMBean
	public void rejectConnection(String rejectConnectionMsg)
	{
		rejectConnection((String)null, new AMFDataItem(rejectConnectionMsg));
	}
	
	@NoMBean
	public void rejectConnection(AMFData rejectConnectionObj)
	{
		rejectConnection((String)null, rejectConnectionObj);
	}
	
	@NoMBean
	public void rejectConnection(String rejectConnectionDescription, String rejectConnectionMsg)
	{
		rejectConnection(rejectConnectionDescription, new AMFDataItem(rejectConnectionMsg));
	}
	
	@NoMBean
	public void rejectConnection(String rejectConnectionDescription, AMFData rejectConnectionObj)
	{
		// Null arguments keep the earlier payload and description instead of clearing them, so a
		// rejection after redirectConnection keeps the redirect's description.
		this.acceptConnection = false;
		if (rejectConnectionObj != null)
			this.acceptConnectionObj = rejectConnectionObj;
		if (rejectConnectionDescription != null)
			this.acceptConnectionDescription = rejectConnectionDescription;
	}

	@NoMBean
	public void redirectConnection(String appName)
	{
		redirectConnection(appName, null, (AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String appName, String description)
	{
		redirectConnection(appName, description, (AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String appName, String description, String rejectConnectionMsg)
	{
		redirectConnection(appName, description, new AMFDataItem(rejectConnectionMsg));
	}
	
	@NoMBean
	public void redirectConnection(String appName, String description, AMFData userData)
	{
		// Acts as a rejection with acceptConnection false, and also puts two entries into
		// acceptConnectionExObj, one holding appName and one holding the number 302, before
		// marking the result as a redirect; the extra object is created once and reused, so
		// repeated redirects overwrite those two entries.
		this.acceptConnection = false;
		if (userData != null)
			this.acceptConnectionObj = userData;
		if (description != null)
			this.acceptConnectionDescription = description;

		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		
		acceptConnectionExObj.put(Base64.insert("", 43 * 33), new AMFDataItem(appName));
		acceptConnectionExObj.put(Base64.insert("", 57 - 53), new AMFDataItem(302));
		this.acceptConnectionExIsRedirect = true;
	}
	
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}

	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}
	
	@Override
	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	@NoMBean
	public void call(String functionName, IModuleCallResult callResult, Object...params)
	{
		// Converts the Java arguments with AMFUtils.convertParams, then sends them like
		// callInternal.
		AMFData[] amfData = AMFUtils.convertParams(params);
		callInternal(functionName, callResult, amfData);
	}

	@Override
	public void call(String functionName)
	{
		// Sends with no callback and no arguments, so the call id is 0.
		callInternal(functionName, null, (AMFData[])null);
	}

	@NoMBean
	public void callInternal(String functionName, IModuleCallResult callResult, AMFData[] amfData)
	{
		// Builds one outgoing call and queues it on respFunctions: without a callback the call id
		// is 0, with one the id comes from callResults.add so the reply can be matched later; each
		// AMFData is appended as a body in order.
		double callId = 0;
		if (callResult != null)
			callId = callResults.add(callResult);

		ResponseFunction respFunc = new ResponseFunction(this);

		respFunc.createDefaultMessage(functionName, callId);

		respFunc.setRetAMFNumber(4);
		respFunc.setSrc(0);
		respFunc.setTimecode(0);

		if (amfData != null)
		{
			for(int c=0; c<amfData.length; c++)
				respFunc.addBody(amfData[c]);
		}

		this.getRespFunctions().add(respFunc);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}
	
	@Override
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			// Duplicates are not filtered here, unlike registerSharedObject.
			registeredStreams.add(stream);
		}
	}
	
	@Override
	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
	
	/**
	 * Closes a stream at most once: the stream monitor plus the isOpen check make a later call
	 * return early. Publishing streams send stop messages, notify players and end publishing; play
	 * streams are removed from the application instance. Each log event is sent only while its
	 * flag is set, and the flag is cleared afterwards.
	 */
	@Override
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;
		
		MediaStreamMap streams = stream.getStreams();
		// A stream not attached to a stream map is left as it is, not even closed.
		if (streams == null)
			return;
		
		synchronized (stream)
		{
			if (!stream.isOpen())
				return;
			
			stream.close();
			
			if (!stream.isPlay())
			{
				RequestFunction reqFunc = null;
				double clientId = this.getClientId();				
				ResponseFunctions respFuncs = this.getRespFunctions();

				if (stream.isSendRecordStopLogEvent())
				{
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.insert("", 5 * 29), 0);
					respFunc.setSrc(stream.getSrc());
					AMFDataObj dataObj = new AMFDataObj();
					dataObj.put(FileChunk.copyValueOf(107 - 51, ""), new AMFDataItem(FileChunk.copyValueOf(3 + 105, "")));
					dataObj.put(Base64.insert("", -61 - 13), new AMFDataItem(FileChunk.copyValueOf(52 - 41, "")));
					dataObj.put(FileChunk.copyValueOf(56 + 66, ""), new AMFDataItem(Base64.insert("", 31 * 39) + stream.getName() + ""));
					dataObj.put(Base64.insert("", 53 + 59), new AMFDataItem(clientId));
					respFunc.addBody(dataObj);
					respFuncs.add(respFunc);
					// Clearing the flag keeps the record-stop message from being sent again by a
					// later close.
					stream.setSendRecordStopLogEvent(false);
				}                           
							
				if (stream.isSendPublishStopLogEvent())
				{
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(FileChunk.copyValueOf(-30 - 63, ""), 0);
					respFunc.setSrc(stream.getSrc());
					AMFDataObj dataObj = new AMFDataObj();
					dataObj.put(Base64.insert("", 124 + 126), new AMFDataItem(FileChunk.copyValueOf(24 + 24, "")));
					dataObj.put(Base64.insert("", -64 - 18), new AMFDataItem(Base64.insert("", 49 * 55)));
					dataObj.put(Base64.insert("", 7 * 47), new AMFDataItem(stream.getName()+FileChunk.copyValueOf(443 / 83, ""))); 
					dataObj.put(Base64.insert("", 5 * 25), new AMFDataItem(clientId));
					respFunc.addBody(dataObj);
					respFuncs.add(respFunc);
					// Players of this stream are told of the unpublish only inside this
					// once-per-stream branch.
					streams.notifyPlayUnpublish(stream);
					stream.setSendPublishStopLogEvent(false);
				}
				
				stream.publish();
				stream.stopPublishing();
			}
			else
			{
				// For play streams only the application instance's by-name entry is removed here;
				// appInstance may still be null before init.
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.removePlayStreamByName(stream);
			}
			
			if (stream.isPlay())
			{
				// Logging, the stop notification and the play-stop message happen together and
				// only while the flag is still set.
				if (stream.isSendPlayStopLogEvent())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 85 + 116), "", 200, stream.getName());                                                                        
					stream.setSendPlayStopLogEvent(false);
					
					stream.notifyActionStop();
					stream.sendPlayStop(0, stream.getName());
				}
			}
			else
			{
				// Frees the stream's name in the stream map before the unpublish log and
				// notification.
				streams.clearStreamName(stream.getName(), stream);
				
				if (stream.isRecord())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(57 + 78, ""), "", 200, stream.getName());

				// Unpublish is logged for every non-play stream, and a record event is logged
				// beforehand only when the stream was recording.
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 3 + 97), "", 200, stream.getName());                            
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
			}
		}
		
	}
	
	@Override
	@NoMBean
	public void removeOpenStreams()
	{
		// Iterates over a copy taken under the registeredStreams lock, so that lock is not held
		// while closeOpenStream takes each stream's monitor, and changes to the list during
		// closing do not disturb the loop.
		List openStreams = new ArrayList();
		synchronized(registeredStreams)
		{
			openStreams.addAll(registeredStreams);
		}

		Iterator<IMediaStream> iter = openStreams.iterator();
		while(iter.hasNext())
		{
			IMediaStream stream = iter.next();
			if (stream == null)
				continue;
						
			closeOpenStream(stream);

			// After closing, the stream is removed from the application's stream map by its source
			// id.
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}
	
	@NoMBean
	public void registerSharedObject(ISharedObject object)
	{
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(object))
				sharedObjects.add(object);
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject object)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(object))
				sharedObjects.remove(object);
		}
	}
	
	private final void removeSharedObjects()
	{
		// Same copy-then-act pattern as removeOpenStreams: each shared object removes this client
		// outside the sharedObjects lock.
		List removeObjects = new ArrayList();
		synchronized(sharedObjects)
		{
			removeObjects.addAll(sharedObjects);
		}

		Iterator<ISharedObject> iter = removeObjects.iterator();
		while(iter.hasNext())
		{
			ISharedObject sharedObject = iter.next();
			sharedObject.removeClient(this);
		}
	}
	
	@NoMBean
	public void getSharedObjectUpdates()
	{
		// Unlike removeSharedObjects, this holds the sharedObjects lock for the whole loop and
		// casts every entry to SharedObject, so only SharedObject instances may be registered
		// here.
		synchronized(sharedObjects)
		{
			Iterator<SharedObject> iter = ((List<SharedObject>)(List)sharedObjects).iterator();
			while(iter.hasNext())
			{
				SharedObject sharedObject = iter.next();
				sharedObject.getClientUpdates(this);
			}
		}
	}

	@Override
	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	@NoMBean
	public void updateLoggingDuration()
	{
		// The elapsed milliseconds are stored as seconds: 2500 ms becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(15 + 43, ""), new Double(((double)elapsedTime.getTime())/1000.0));
	}

	@NoMBean
	public void clearLoggingValues()
	{
		// Removes a fixed set of twelve global log values.
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-43 - -60, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(633 / 112, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(22 + 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(72 + 119, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 96 + 56));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 35 + 47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 117 - 81));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(25 * 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(11 + 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(4 - -9, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 21 + 14));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(7 * 25, ""));
	}

	@NoMBean
	public void updateLoggingValues()
	{
		// Application and instance names are published only when an application instance is
		// attached.
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(619 / 170, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-52 - 46, ""), appInstance.getName());
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(39 * 37, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(11 * 47, ""), getIp());
		
		// Both branches pick by ssl first and encrypted second; only the values written differ
		// between protocol 3 and the other protocols.
		if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(127 + 114, ""), (ssl ? FileChunk.copyValueOf(-3 - -24, "") : (encrypted ? Base64.insert("", 35 * 5) : Base64.insert("", 974 / 156))));
		else
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(499 / 105, ""), (ssl ? FileChunk.copyValueOf(37 * 23, "") : (encrypted ? FileChunk.copyValueOf(19 * 21, "") : FileChunk.copyValueOf(464 / 152, ""))));
			
		// The combined uri gets the query string appended only when that string is non-empty; the
		// plain uri and the query string are also written separately below.
		String uri = getUri();
		String queryStr = getQueryStr();
		if (queryStr.length()>0)
			uri += "" + queryStr;
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.insert("", 23 * 61));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 35 * 43), uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 51 * 63), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 51 * 23), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 34 + 58), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 27 * 51), getFlashVer());
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(41 - 13, ""), new Integer(getClientId()));
		
		// When no server host and port are known, null is stored for both values.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1256 / 212), getServerHostPort()==null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 26 + 123), getServerHostPort()==null ? null : new Integer(getServerHostPort().getPort()));
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(43 * 45, ""), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 15 * 11), new Long(totalIOPerformance.getMessagesInBytes()));
	}
	
	@NoMBean
	public void setThreadContext()
	{
		// Only vhost worker threads carry a client context; on any other thread the call does
		// nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setClient(this);
	}

	@Override
	@NoMBean
	public int ping(IModulePingResult result)
	{
		// Ping ids derive from milliseconds since connect, reduced modulo 2^32 (twice
		// Integer.MAX_VALUE plus 2) and cast to int, so they wrap into negatives. Example: 5000 ms
		// gives id 5000, while 2147483648 ms gives Integer.MIN_VALUE.
		long ts = System.currentTimeMillis() - connectTime;
		int id = (int)(ts % ((long)Integer.MAX_VALUE + (long)Integer.MAX_VALUE + 2L));

		// While the id is still awaiting a reply, ts advances one millisecond at a time until a
		// free id is found; the adjusted ts is what pingResults stores.
		while (pingResults.exists(id))
		{
			ts = ts + 1;
			id = (int)(ts % ((long)Integer.MAX_VALUE + (long)Integer.MAX_VALUE + 2L));
		}

		// An empty-body response function is queued before the result is registered under its id.
		ResponseFunction respFuncTimeout = new ResponseFunction(this);
		byte[] bytes = {};
		respFuncTimeout.addBytes(bytes);
		this.getRespFunctions().add(respFuncTimeout);
		
		pingResults.add(ts, id, result);
		
		return id;
	}
	
	@NoMBean
	public void handlePingResult(int pingReply, boolean unsubscribed)
	{
		pingResults.handleResult(this, pingReply, unsubscribed);
	}

	@NoMBean
	public void checkPingTimeout()
	{
		// Timeouts are checked only when nothing is scheduled for writing, or when there is no
		// session, so a write backlog does not count against the client's reply.
		long bytesWaitingForWrite = ioSession!=null ? ioSession.getScheduledWriteBytes() : 0L; 
		if (bytesWaitingForWrite == 0)
		{
			// Uses the same time origin as ping, so stored and current times are comparable.
			long ts = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, ts);
		}
	}
	
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
		
		// Setting true runs doIdle at once on the calling thread.
		if (shutdownClient)
			doIdle();
	}
	
	public long getConnectTime()
	{
		return connectTime;
	}
	
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}
	
	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int resultIndex)
	{
		callResults.setResultIndex(resultIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, Base64.insert("", -4 - 5), false);
	}

	public File getStreamFile(String streamName, String extension)
	{
		return getStreamFile(streamName, extension, false);
	}

	/**
	 * Resolves streamName plus extension under the application instance's storage path and returns
	 * null when the result would lie outside that folder. With createFolders set, each parent
	 * folder named by the separated parts except the last is created when missing, skipping any
	 * that resolve outside storage. Requires appInstance to be set.
	 */
	public File getStreamFile(String streamName, String extension, boolean createFolders)
	{
		String streamFileName = streamName.replace("", "");
		// streamFileParts is used only for folder creation; a name with no separator gives one
		// part and no folders.
		String[] streamFileParts = streamFileName.split(FileChunk.copyValueOf(1445 / 253, ""));
		
		File storageFolder = new File(getAppInstance().getStreamStoragePath()+File.separatorChar);
		String filePath = getAppInstance().getStreamStoragePath()+File.separatorChar+streamFileName+extension;
		
		File streamFile = new File(filePath);
		
		if (!isInsideFolder(storageFolder, streamFile))
			return null;
		
		if (createFolders && streamFileParts.length > 1)
		{
			String basePath = getAppInstance().getStreamStoragePath();
			for(int i=0;i<(streamFileParts.length-1);i++)
			{
				basePath=basePath+File.separatorChar+streamFileParts[i];
				
				File newfile = new File(basePath);
				if (!isInsideFolder(storageFolder, newfile))
					continue;
				if (!newfile.exists())
				{
					try
					{
						// mkdir creates one level only, which works because the parents were
						// created by earlier passes of this loop; its result and any exception are
						// ignored.
						newfile.mkdir();
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		
		return streamFile;
	}

	/**
	 * Compares canonical paths, which resolves parent-directory segments and links first. A
	 * trailing separator is added to the folder path before the prefix test, so a sibling such as
	 * /data/content2/a is not counted as inside /data/content. Returns true for the folder itself
	 * and false when canonicalisation fails.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (path.equals(folderPath))
				return true;
			if (!folderPath.endsWith(File.separator))
				folderPath = folderPath + File.separator;
			return path.startsWith(folderPath);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	public void setBufferTime(int time)
	{
		bufferTime = time;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	@NoMBean
	public AMFObj getResponseAMFObj(int index)
	{
		// An index past the end throws IndexOutOfBoundsException from the list; a freed or
		// never-filled slot returns null.
		AMFObj amfObj = respAMFObjs.get(index); 
		
		return amfObj;
	}

	@Override
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	@Override
	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
	
	@Override
	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public boolean isImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}
	
	@NoMBean
	public boolean clearImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			boolean ret = immediateIdle;
			immediateIdle = false;
			
			return ret;
		}
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	@NoMBean
	public void doIdle()
	{
		// Copied to a local because shutdownClientInternal may set the field to null while this
		// runs.
		IoSession ioSession = this.ioSession;
		if (ioSession != null)
		{
			this.touch();
			
			RtmpSessionInfo sessionInfo = ((RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 65 + 96)));
			boolean fireIdleEvent = false;
			if (sessionInfo != null)
			{
				// Under the session monitor: while a handler is running for this session
				// (in-handler count above zero), a null entry is queued for it instead; otherwise
				// the idle event is fired through the filter chain after the lock is released.
				synchronized (ioSession)
				{
					if (sessionInfo.getInHandler() > 0)
						sessionInfo.addMessageQueue(null);
					else
						fireIdleEvent = true;
				}
			}
			else
			{
				fireIdleEvent = true;
			}
					
			// Whether fired or queued, the session's idle count is increased by one on each call,
			// and the touch time is refreshed before and after.
			if (fireIdleEvent)
				ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
			
			((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			
			this.touch();
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	@Override
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamSampleAccess)
	{
		this.streamVideoSampleAccess = streamSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamSampleAccess)
	{
		this.streamAudioSampleAccess = streamSampleAccess;
	}

	@Override
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}
	
	@NoMBean
	public void addAcceptConnectionAttribute(String name, AMFDataObj attribute)
	{
		acceptConnectionAttributes.put(name, attribute);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, String attribute)
	{
		acceptConnectionAttributes.put(name, new AMFDataItem(attribute));
	}
	
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}
	
	public void incWaitingForIOCount()
	{
		// Plain increments without a lock; isWaitingForIO reports true for any non-zero value,
		// including a negative one.
		waitingForIOCount++;
	}

	public void decWaitingForIOCount()
	{
		waitingForIOCount--;
	}
	
	public boolean isWaitingForIO()
	{
		if (waitingForIOCount != 0)
			return true;
		
		return false;
	}

	public String getRepeaterOriginUrl()
	{
		// A client-specific origin takes precedence over the application instance's; the result is
		// null when neither is set.
		String originUrl = repeaterOriginUrl;

		if (originUrl == null)
		{
			if (appInstance != null)
				originUrl = appInstance.getRepeaterOriginUrl();
		}
		
		return originUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	/**
	 * Each limit comes from the application instance, then the vhost, then a built-in default; the
	 * first holder present wins even when its value is 0, and 12000 is used here when neither is
	 * set.
	 */
	public int getPingTimeout()
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		if (vhost != null)
			return vhost.getPingTimeout();
		return 12000;
	}
	
	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		if (vhost != null)
			return vhost.getValidationFrequency();
		return VALIDATIONFREQUENCY;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		if (vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		return MAXIMUMPENDINGWRITEBYTES;
	}
	
	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		if (vhost != null)
			return vhost.getMaximumPendingReadBytes();
		return MAXIMUMPENDINGREADBYTES;
	}
	
	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		if (vhost != null)
			return vhost.getMaximumSetBufferTime();
		return MAXIMUMSETBUFFERTIME;
	}
	
	/**
	 * Decided once from referrer and cached as 1 or -1; later changes to referrer do not affect
	 * the result.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterCache == 0)
			liveRepeaterCache = referrer.equals(Base64.insert("", 390 / 71))?1:-1;

		return liveRepeaterCache > 0;
	}

	/**
	 * testFlashVersion receives an empty array, so its loop compares nothing: it returns -1 when
	 * the version string lacks a second space-separated token and 0 otherwise, and 0 is stored as
	 * 1. The answer is cached after the first call.
	 */
	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264Cache == 0)
		{
			int[] version = {};
			flashVersionH264Cache = testFlashVersion(version);
			
			if (flashVersionH264Cache == 0)
				flashVersionH264Cache = 1;
		}

		return flashVersionH264Cache > 0;
	}

	/**
	 * Same empty-array test and caching as isFlashVersionH264Capable.
	 */
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			int[] version = {};
			flashVersion90115Cache = testFlashVersion(version);
			
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}

		return flashVersion90115Cache > 0;
	}

	/**
	 * Same empty-array test and caching as isFlashVersionH264Capable.
	 */
	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			int[] version = {};
			flashVersion10Cache = testFlashVersion(version);
			
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}

		return flashVersion10Cache > 0;
	}

	public boolean isFlashMediaLiveEncoder()
	{
		// Cached on the first call made while flashVer is non-null; while it is null the cache
		// stays 0, the method returns false and checks again next time.
		if (flashMediaLiveEncoderCache == 0)
		{
			String flashVer = this.getFlashVer();
			if (flashVer != null)
			{
				flashMediaLiveEncoderCache = (flashVer.startsWith(FileChunk.copyValueOf(358 / 99, "")) || flashVer.startsWith(Base64.insert("", 58 - 15))) ? 1 : -1;
			}
		}

		return flashMediaLiveEncoderCache > 0;
	}

	// Returns -1 if the client version is lower, 1 if higher, 0 if equal or not comparable
	public int testFlashVersion(int[] testVersion)
	{
		// Gives -1 when flashVer is null, blank or has fewer than two space-separated tokens.
		// Otherwise the second token is split into parts and compared element by element with
		// testVersion over the shorter length, and non-numeric parts are skipped. Example: parts
		// 10, 0, 2 against {9, 0, 115} give 1 at the first element; parts 9, 0, 28 give -1 at the
		// third.
		int result = -1;

		String flashVer = getFlashVer();
		if (flashVer != null)
		{
			flashVer = flashVer.trim();
			if (flashVer.length() > 0)
			{
				String[] flashVersionParts = flashVer.split(" ");
				if (flashVersionParts.length >= 2)
				{
					flashVer = flashVersionParts[1].trim();
					if (flashVer.length() > 0)
					{
						flashVersionParts = flashVer.split(FileChunk.copyValueOf(-59 - -50, ""));
						result = 0;
						for(int i=0; i<Math.min(testVersion.length, flashVersionParts.length); i++)
						{
							try
							{
								int flashVersion = Integer.parseInt(flashVersionParts[i]);
								if (flashVersion < testVersion[i])
								{
									result = -1;
									break;
								}
								if (flashVersion > testVersion[i])
								{
									result = 1;
									break;
								}
							}
							catch(Exception e)
							{
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Any non-zero encoding counts as AMF3.
	 */
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0; 
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0; 
	}

	/**
	 * Passes the new encoding to controlAMFObj and to every allocated response slot; freed slots
	 * are skipped and receive the current value when allocateRespAMFObjs fills them again.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(objectEncoding);
		Iterator<AMFObj> iter = respAMFObjs.iterator();
		while(iter.hasNext())
		{
			AMFObj amfObj = iter.next();
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStreamRef.get();
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStreamRef.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}
	
	public boolean isEncrypted()
	{
		return encrypted;
	}
	
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}
	
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}
	
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}
	
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}
	
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}
	
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}
	
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}
	
	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	/**
	 * Falls back to a default stream type when getStreamType returns null. Without a caster name,
	 * the stream type's property supplies one and the application instance's stream properties may
	 * override it, since the second lookup uses the first result as its default. With no matching
	 * stream definition, isTranscode stays false. Requires appInstance to be set.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamType = Base64.insert("", 109 + 72);
		String streamTypeStr = this.getStreamType();
		if (streamTypeStr != null)
			streamType = streamTypeStr;
		
		boolean isTranscode = false;
		
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			if (mediaCasterName == null)
			{
				mediaCasterName = streamItem.getProperties().getPropertyStr(FileChunk.copyValueOf(9 * 59, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.copyValueOf(21 * 55, ""), mediaCasterName);
			}
			
			isTranscode = streamItem.getProperties().getPropertyBoolean(FileChunk.copyValueOf(-26 - -58, ""), isTranscode);
		}
		
		fcSubscribe(streamName, mediaCasterName, isTranscode);
	}
	
	/**
	 * Acquires a media caster stream item under the media caster map's write lock and records it
	 * in the holder for the name, transcode-mapped when needed. Nothing is recorded when
	 * mediaCasterName is null, the caster is unknown or acquire fails; each recorded item is
	 * released later by fcUnSubscribe or fcUnSubscribeAll.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean isTranscode)
	{
		if (isTranscode)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterItem = null;
		
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mapLock = mediaCasterStreams.getLock();
			mapLock.writeLock().lock();
			
			try
			{
				MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCaster != null)
					mediaCasterItem = mediaCasterStreams.acquire(streamName, mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 63 * 9) + e.toString());
			}
			finally
			{
				// The map lock is released before fcSubscribeLock is taken; none of the subscribe
				// methods holds both at once.
				mapLock.writeLock().unlock();
			}
		}
			
		if (mediaCasterItem != null)
		{
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String,FCSubscribeHolder>();

				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				
				if (fcSubscribeHolder == null)
				{
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.key = streamName;
					// The caster name from the first subscribe is kept; later subscribes with
					// another name only add items.
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(fcSubscribeHolder.key, fcSubscribeHolder);
				}
				
				fcSubscribeHolder.subscribeCount++;
				fcSubscribeHolder.mediaCasterItems.add(mediaCasterItem);
			}
		}
	}

	/**
	 * Moves every held item out under fcSubscribeLock and empties the holder map, then releases
	 * the items under the map write lock, which is freed in the finally block whatever happens.
	 */
	public void fcUnSubscribeAll()
	{
		List mediaCasterItems = new ArrayList();
		
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				Iterator<FCSubscribeHolder> iter = fcSubscribeHolders.values().iterator();
				while(iter.hasNext())
				{
					FCSubscribeHolder fcSubscribeHolder = iter.next();
					mediaCasterItems.addAll(fcSubscribeHolder.mediaCasterItems);
					fcSubscribeHolder.mediaCasterItems.clear();
				}
				fcSubscribeHolders.clear();
			}
		}
		
		// appInstance is dereferenced only when there is something to release, so a client without
		// subscriptions can shut down before init.
		if (mediaCasterItems.size() > 0)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mapLock = mediaCasterStreams.getLock();
			mapLock.writeLock().lock();
			
			try
			{
				Iterator<MediaCasterStreamItem> iter = mediaCasterItems.iterator();
				while(iter.hasNext())
				{
					MediaCasterStreamItem mediaCasterItem = iter.next();
					mediaCasterItem.release();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf(-31 - -6, "") + e.toString());
				e.printStackTrace();
			}
			finally
			{
				mapLock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Takes isTranscode from the stream type as fcSubscribe does, so the same name mapping is
	 * applied and the matching holder is found. Requires appInstance to be set.
	 */
	public void fcUnSubscribe(String streamName)
	{
		String streamType = Base64.insert("", 181 / 39);
		String streamTypeStr = this.getStreamType();
		if (streamTypeStr != null)
			streamType = streamTypeStr;
		
		boolean isTranscode = false;
		
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			isTranscode = streamItem.getProperties().getPropertyBoolean(Base64.insert("", 125 - 71), isTranscode);
		}
		
		fcUnSubscribe(streamName, isTranscode);
	}
	
	/**
	 * Undoes one subscribe for the name: the count drops by one and the oldest held item is
	 * released under the map write lock. Unknown names do nothing, and the holder stays in the map
	 * even when its count reaches zero.
	 */
	public void fcUnSubscribe(String streamName, boolean isTranscode)
	{
		if (isTranscode)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem mediaCasterItem = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if (fcSubscribeHolder != null)
				{
					fcSubscribeHolder.subscribeCount--;
					if (fcSubscribeHolder.mediaCasterItems.size() > 0)
					{
						mediaCasterItem = fcSubscribeHolder.mediaCasterItems.remove(0);
					}
				}
			}
		}
		
		if (mediaCasterItem != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mapLock = mediaCasterStreams.getLock();
			mapLock.writeLock().lock();
			
			try
			{
				mediaCasterItem.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf(16 - 58, "") + e.toString());
			}
			finally
			{
				mapLock.writeLock().unlock();
			}
		}
	}
	
	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}	
	
	public long incAndGetLastReqChunkCounter()
	{	
		// Pre-increment: from 0 the first call returns 1.
		return ++lastReqChunkCounter;
	}	
	
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}
	
	public Map<Long,RequestRTMPTHolder> getRequestPending()
	{
		// Created on first access, so callers never receive null.
		if (requestPending == null)
			requestPending = new HashMap<Long,RequestRTMPTHolder>();
			
		return requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}
}
