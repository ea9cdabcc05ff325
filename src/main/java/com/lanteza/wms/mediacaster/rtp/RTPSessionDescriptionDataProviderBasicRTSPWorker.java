/*
 * Acts as a client for one media server session. doConnect parses the URL and opens the
 * connection, onOpen sends the first request, and each reply is matched by its CSeq to a pending
 * request and moves the handshake forward: the reply body is parsed into tracks, one setup request
 * is sent per track in turn, and finishSetup then builds the session description returned by
 * getSDPData. sessionStart sends the start request and, in interleaved mode, maps channel numbers
 * to track handlers so that '$'-framed packets arriving on the control connection reach those
 * handlers. onMessage feeds incoming buffers one at a time through a queue; protocol state is
 * guarded by the object's monitor, while packet delivery runs outside it. doIdle sends keep-alive
 * requests, close releases UDP port pairs and sends a last request, and 401 replies are retried
 * with digest or basic credentials taken from the URL's user info.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{

	private RTPSessionDescriptionDataProviderBasic provider = null;
	private IApplicationInstance applicationInstance = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	/**
	 * Passed to the connect call in doConnect; it is built around this worker, so connection
	 * events come back to onOpen, onMessage and onClose.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;

	/**
	 * Number of valid bytes in pendingBytes; bytes before pendingOffset have already been parsed,
	 * so 0 <= pendingOffset <= pendingCount <= pendingBytes.length whenever the array exists.
	 */
	private int pendingCount = 0;
	private int pendingOffset = 0;

	/**
	 * Starting capacity of pendingBytes; a first buffer larger than this sizes the array to its
	 * own length instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	/**
	 * Holds the non-interleaved text stream until whole replies are present; it is null when
	 * nothing is buffered, and decodeMessage rebuilds it on the next buffer.
	 */
	private byte pendingBytes[] = null;

	/**
	 * Looks up the logger on every call and logs at info level when debug is off, so messages
	 * already gated by debugLogging still appear.
	 */
	public void logDebug(String line)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(line);
		else
			logger.info(line);
	}

	public void logDebug(WMSLogger logger, String line)
	{
		if (logger.isDebugEnabled())
			logger.debug(line);
		else
			logger.info(line);
	}

	/**
	 * Set by doConnect and cleared by onClose; doIdle, close and sessionStart check it for null
	 * before writing.
	 */
	private IoSession session = null;

	/**
	 * Values for RTSPTrack.transportType, set in parseTransport; UNKNOWN matches that field's
	 * default of 0.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_TCP = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;

	/**
	 * Final description built by finishSetup; it stays null until every track's setup reply has
	 * been handled, and sessionStart will not start before then.
	 */
	private String sdpData = null;
	/**
	 * Raw body of the description reply, kept after its line endings are normalized.
	 */
	private String sdpBody = null;

	/**
	 * The URL exactly as passed to doConnect, before any user info is removed from rtspUrl.
	 */
	private String sourceUrl = null;
	private String rtspUrl = null;
	/**
	 * Each request sent to the server takes this value as its CSeq and increments it while holding
	 * the monitor, so numbers stay unique and ascending on one connection.
	 */
	private int nextCSeq = 1;

	/**
	 * Keyed by CSeq so replies find their request; handleResponse also removes the consecutive
	 * lower keys below a matched one, so unanswered older requests do not pile up.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	/**
	 * Ids of the tracks chosen for setup, in description order; nextTrackIndex walks this list.
	 */
	private List<String> trackIds = new ArrayList<String>();
	/**
	 * Includes a session-level pseudo-track under a fixed id that holds the lines before the first
	 * media section, alongside every track listed in trackIds.
	 */
	private Map<String, RTSPTrack> tracksById = new HashMap<String, RTSPTrack>();

	/**
	 * Index in trackIds of the next track to set up; it is advanced once for each setup request
	 * sent.
	 */
	private int nextTrackIndex = 0;
	private String sessionId = null;
	private int sessionTimeout = 0;
	/**
	 * Milliseconds used as the keep-alive interval when the server gives no session timeout; a
	 * property can override it in the constructor.
	 */
	private int defaultTimeout = 15000;

	/**
	 * When true, a media section becomes a track only if its media type contains one of two fixed
	 * substrings.
	 */
	private boolean filterByMediaType = false;
	/**
	 * When true, doConnect removes the user info from rtspUrl so credentials are not sent inside
	 * request targets.
	 */
	private boolean stripUserInfo = true;

	/**
	 * Passed to the connect call and also written into the description by finishSetup.
	 */
	private String castOptions = null;

	/**
	 * When positive, added as a header to every setup request.
	 */
	private int bandwidth = 0;

	/**
	 * Base port of each UDP pair acquired for unicast setups; close releases each one back to the
	 * RTPContext.
	 */
	private List<Integer> allocatedUdpPorts = new ArrayList<Integer>();

	/**
	 * The constructor copies these names in lower case into rtspCommandNames.
	 */
	public static final String[] RTSP_COMMANDS = {
			FileChunk.copyValueOf(499 / 86, ""),
			Base64.insert("", 832 / 241),
			FileChunk.copyValueOf(352 / 52, ""),
			Base64.insert("", -28 - 16),
			Base64.insert("", 69 + 73),
			Base64.insert("", 9 * 19),
			Base64.insert("", -62 - -19),
			Base64.insert("", 938 / 135),
			FileChunk.copyValueOf(1620 / 251, ""),
			FileChunk.copyValueOf(26 - 24, ""),
			Base64.insert("", 429 / 129) };

	private Set<String> rtspCommandNames = new HashSet<String>();

	/**
	 * Each property lookup passes the current field value as its default, so a missing property
	 * keeps the value from the field's initializer; when the application has no media caster
	 * properties, all defaults stay.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance applicationInstance)
	{
		this.provider = provider;
		this.applicationInstance = applicationInstance;

		this.connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		this.handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		WMSProperties props = applicationInstance.getMediaCasterProperties();
		if (props != null)
		{
			defaultTimeout = props.getPropertyInt(Base64.insert("", 266 / 41), defaultTimeout);
			castOptions = props.getPropertyStr(FileChunk.copyValueOf(797 / 119, ""), castOptions);
			bandwidth = props.getPropertyInt(FileChunk.copyValueOf(77 - 74, ""), bandwidth);
			interleaved = props.getPropertyBoolean(Base64.insert("", -18 - 46), interleaved);
			useContentBase = props.getPropertyBoolean(FileChunk.copyValueOf(89 - 31, ""), useContentBase);
			filterByMediaType = props.getPropertyBoolean(Base64.insert("", 33 - -3), filterByMediaType);
			debugLogging = props.getPropertyBoolean(FileChunk.copyValueOf(11 * 43, ""), debugLogging);
			decodeCredentials = props.getPropertyBoolean(Base64.insert("", 118 + 30), decodeCredentials);
			stripUserInfo = props.getPropertyBoolean(FileChunk.copyValueOf(14 - 2, ""), stripUserInfo);
			useFullUri = props.getPropertyBoolean(FileChunk.copyValueOf(-23 - -32, ""), useFullUri);
			keepAuthInfo = props.getPropertyBoolean(FileChunk.copyValueOf(70 + 15, ""), keepAuthInfo);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		// An enabled debug level on this class's logger turns on debugLogging even if the property
		// turned it off.
		if (logger.isDebugEnabled())
			debugLogging = true;

		for (int i = 0; i < RTSP_COMMANDS.length; i++)
			rtspCommandNames.add(RTSP_COMMANDS[i].toLowerCase());
	}

	/**
	 * -1 disables keep-alives; finishSetup sets it to the current time once setup completes, and
	 * doIdle moves it forward on each ping.
	 */
	private long lastActivityMillis = -1;
	/**
	 * Set by finishSetup to half the server's session timeout or to defaultTimeout; for example, a
	 * timeout of 60000 gives 30000.
	 */
	private int pingIntervalMs = 30000;

	/**
	 * User info taken from the URL; handleRequestResponse splits it into a name and a password
	 * when the server asks for credentials.
	 */
	private String userInfo = null;

	/**
	 * Sends the keep-alive request, registered in pendingRequests so its reply is matched and
	 * consumed like any other. When credentials are kept, getResponse is called, which advances
	 * the shared nonce count. Errors are logged and not thrown, so a failed ping does not escape
	 * doIdle.
	 */
	synchronized public void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(FileChunk.copyValueOf(46 - 19, ""));
			req.setTarget(rtspUrl);
			req.setCSeq(nextCSeq);

			if (authInfo != null)
				req.addHeader(FileChunk.copyValueOf(1371 / 197, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));

			if (sessionId != null)
				req.addHeader(FileChunk.copyValueOf(571 / 110, ""), sessionId);

			pendingRequests.put(new Integer(nextCSeq), req);
			nextCSeq++;

			provider.rtspMessageHook(req);

			byte reqBuf[] = req.getMessage();
			if (debugLogging)
				logDebug(FileChunk.copyValueOf(45 - -49, "") + req.getCommand());
			session.write(ByteBuffer.wrap(reqBuf));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 13 * 19) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the first request with CSeq nextCSeq and an empty-valued extra header; its reply
	 * drives the rest of the handshake in handleRequestResponse. authInfo is cleared first so
	 * credentials kept from an earlier connection are not reused. The session is registered with
	 * the singleton outside the lock, even if sending failed.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized (this)
			{
				authInfo = null;

				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(Base64.insert("", 605 / 118));
				req.setTarget(rtspUrl);
				req.setCSeq(nextCSeq);
				req.addHeader(Base64.insert("", 35 * 33), "");
				pendingRequests.put(new Integer(nextCSeq), req);
				nextCSeq++;

				provider.rtspMessageHook(req);

				byte reqBuf[] = req.getMessage();
				if (debugLogging)
					logDebug(FileChunk.copyValueOf(26 - -31, "") + req.getCommand() + "" + rtspUrl + "\n" + req.toString());
				session.write(ByteBuffer.wrap(reqBuf));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.copyValueOf(651 / 106, "") + ex.toString());
			ex.printStackTrace();
		}

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(rtspUrl, session);
	}

	/**
	 * Clearing the field under the monitor makes doIdle, close and sessionStart treat the
	 * connection as gone; the singleton removal uses the session passed in.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			this.session = null;
		}

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 61 * 57));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(rtspUrl, session);
	}

	/**
	 * bufferLock guards queuedBuffers and processing; processing is true while one thread is
	 * draining the queue.
	 */
	private Object bufferLock = new Object();
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();
	private boolean processing = false;

	/**
	 * Only one thread decodes at a time. A caller that finds processing set only enqueues its
	 * buffer and returns, and the draining thread picks it up, so buffers are decoded in arrival
	 * order. For example, if thread A is decoding buf1 when thread B delivers buf2, B returns at
	 * once and A decodes buf2 after buf1.
	 */
	public void onMessage(IoSession session, ByteBuffer bufIn)
	{
		ByteBuffer buf = null;
		boolean bProcess = false;

		synchronized (bufferLock)
		{
			queuedBuffers.add(bufIn);
			if (!processing)
			{
				buf = queuedBuffers.remove(0);
				bProcess = processing = true;
			}
		}

		try
		{
			while (bProcess)
			{
				if (interleaved)
				{
					// queue packets while parsing incoming bytes
					synchronized (this)
					{
						decodeMessageInterleaved(session, buf);
					}

					// deliver queued packets outside the lock
					for (PenndingInterleaveMessage rtpPacket : pendingInterleaved)
						rtpPacket.handler.handleMessage(null, rtpPacket.data, rtpPacket.offset, rtpPacket.length);
					// The list also holds sender reports queued while a start reply was parsed
					// during decoding, so those are delivered in this same loop.
					pendingInterleaved.clear();
				}
				else
				{
					synchronized (this)
					{
						decodeMessage(session, buf);
					}
				}

				// The empty check and the reset of processing happen under one lock, so a buffer
				// enqueued at that moment is either taken here or its enqueuing thread sees
				// processing false and drains it itself.
				synchronized (bufferLock)
				{
					if (queuedBuffers.size() > 0)
						buf = queuedBuffers.remove(0);
					else
						bProcess = processing = false;
				}
			}
		}
		finally
		{
			// left by an exception: drop the undelivered packets and let later buffers be processed
			if (bProcess)
			{
				pendingInterleaved.clear();
				synchronized (bufferLock)
				{
					processing = false;
				}
			}
		}
	}

	/**
	 * Bytes at the end of the previous buffer that did not form a complete frame or message; they
	 * are prepended to the next buffer.
	 */
	private RtmpLeftover leftover = null;

	/**
	 * Each interleaved setup claims channels 2n and 2n+1 for n equal to this counter; the third
	 * track, for example, gets channels 4 and 5.
	 */
	private int interleavedChannelIndex = 0;
	private RTPSession rtpSession = null;

	/**
	 * Channel number to handler, filled by sessionStart from each track's in-port numbers; frames
	 * on channels not in the map are consumed and dropped.
	 */
	private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Packets found while holding the monitor, delivered later by onMessage without it; entries
	 * point into the decode buffers and are not copies.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();

	/**
	 * Splits a stream that mixes '$'-framed binary packets with text replies. A frame has a 4-byte
	 * header: '$', a channel byte and a big-endian 16-bit payload length. Anything else is
	 * measured with quickParseHeader and handed whole to parseMessages. The loop stops at the
	 * first incomplete frame or message and keeps the rest as leftover. It reads recvBuf through
	 * array() from index 0 to limit(), so the buffer's data must start at index 0 of its backing
	 * array.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer recvBuf)
	{
		final byte[] bbuf;
		final int blen;
		int index = 0;

		// combine leftover bytes of the previous buffer with the new ones
		if (leftover == null)
		{
			bbuf = recvBuf.array();
			blen = recvBuf.limit();
		}
		else
		{
			RtmpLeftover bi = leftover;
			leftover = null;

			// The merged array has the leftover first and the new bytes after it; 3 leftover bytes
			// plus a 100-byte buffer give a 103-byte array.
			byte[] buf = new byte[recvBuf.limit() + bi.len];
			System.arraycopy(bi.buffer, bi.offset, buf, 0, bi.len);
			System.arraycopy(recvBuf.array(), 0, buf, bi.len, recvBuf.limit());

			bbuf = buf;
			blen = bbuf.length;
		}

		do
		{
			if (bbuf[index] == '$')
			{
				// expecting complete message
				if ((blen - index) < 4)
					break;

				// Masking with 255 treats the length bytes as unsigned; bytes 0x01 and 0x10 give
				// 256 + 16 = 272 payload bytes, so the whole frame is 276 bytes.
				int msgLen = (((int) bbuf[index + 2] & 255) << 8) + ((int) bbuf[index + 3] & 255);
				int msgTot = msgLen + 4;

				if ((blen - index) >= msgTot)
				{
					int msgChannel = (int) bbuf[index + 1] & 255;
					TrackHolder track = interleavedTracks.get(new Integer(msgChannel));
					if (track != null)
					{
						// queued and delivered after decoding so the lock is
						// not held while handling the packet
						PenndingInterleaveMessage mess = new PenndingInterleaveMessage();
						mess.data = bbuf;
						mess.offset = index + 4;
						mess.length = msgLen;
						mess.handler = track.handler;
						pendingInterleaved.add(mess);

						// Logs the first packet on each channel once.
						if (track.firstPacket)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.copyValueOf(4 + 49, "") + msgChannel);
							track.firstPacket = false;
						}
					}
					index += msgTot;
				}
				else
				{
					break;
				}

			}
			else
			{
				// A null result means the header itself is not complete yet, so the bytes are kept
				// as leftover until more arrive.
				int[] messHeaderSize = RTSPRequestMessage.quickParseHeader(bbuf, index, blen - index);
				if (messHeaderSize == null)
					break;

				// enough bytes for header and body?
				if ((blen - index) < (messHeaderSize[0] + messHeaderSize[1]))
					break;

				// Exactly one message span is passed; the index then moves past the whole span,
				// whatever parseMessages reports.
				parseMessages(session, bbuf, index, messHeaderSize[0] + messHeaderSize[1]);
				index += messHeaderSize[0] + messHeaderSize[1];
			}

		}
		while (index < blen);

		// The unparsed tail is copied into its own array starting at offset 0, which is the form
		// the merge step above expects.
		if (index < blen)
		{
			// Store the incomplete message
			byte[] remainder = new byte[blen - index];
			System.arraycopy(bbuf, index, remainder, 0, blen - index);

			RtmpLeftover bi = new RtmpLeftover();
			bi.buffer = remainder;
			bi.offset = 0;
			bi.len = remainder.length;

			leftover = bi;
		}

	}

	/**
	 * Used when not interleaved. It appends buf's remaining bytes after pendingCount, growing the
	 * array to exactly the needed size, then parses from pendingOffset. For example, with
	 * pendingCount 1500, 1000 new bytes and a 2048-byte array, the array grows to 2500 bytes.
	 * Parsed bytes are not compacted away; the array is dropped only once every byte has been
	 * consumed. Exceptions are logged, and state updated before the failure stays as it is.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer buf)
	{
		try
		{
			if (buf != null)
			{
				// Get the total number of bytes coming in
				int recvCount = buf.remaining();

				if (pendingBytes == null)
				{
					pendingOffset = 0;
					pendingCount = 0;

					pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, recvCount)];
				}

				if ((pendingCount + recvCount) > pendingBytes.length)
				{
					byte newBuf[] = new byte[pendingCount + recvCount];
					System.arraycopy(pendingBytes, 0, newBuf, 0, pendingCount);
					pendingBytes = newBuf;
				}

				// Add the new bytes to the end of the buffer
				buf.get(pendingBytes, pendingCount, recvCount);
				pendingCount += recvCount;

				// Parse pending messages
				int offsetInc = parseMessages(session, pendingBytes, pendingOffset, pendingCount - pendingOffset);
				pendingOffset += offsetInc;

				// No more messages, pending buffer fully processed
				if (pendingOffset == pendingCount)
				{
					pendingOffset = 0;
					pendingCount = 0;
					pendingBytes = null;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.copyValueOf(-57 - 36, "") + ex.toString());
		}
	}

	/**
	 * Content base header from the description reply; when useContentBase is set, setup and start
	 * targets are built from it.
	 */
	private String contentBase = null;
	/**
	 * When true, media arrives as '$' frames on this connection and setups request channel pairs
	 * instead of UDP ports.
	 */
	private boolean interleaved = false;
	private boolean useContentBase = true;
	private boolean debugLogging = false;
	/**
	 * When true, the name and password from the URL are URL-decoded before the digest is computed.
	 */
	private boolean decodeCredentials = true;
	/**
	 * Chooses whether the digest uri is the full URL without user info or only its path.
	 */
	private boolean useFullUri = false;

	/**
	 * First splits the span into complete replies using getResponseLength, stopping at a length of
	 * 0 or one longer than the bytes left, and only then handles each parsed reply in order. It
	 * returns the bytes consumed by complete replies so the caller keeps the rest. For example, a
	 * 300-byte span holding a 120-byte reply and the first 180 bytes of another returns 120. If
	 * parsing throws, the replies parsed before the failure are still handled.
	 */
	private final int parseMessages(IoSession session, byte[] buffer, int offset, int length)
	{
		int bytesParsed = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> pendingMessages = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		try
		{
			int respLen = 1;
			int curOffset = offset;
			int curLength = length;

			do
			{
				respLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buffer, curOffset, curLength);
				if (respLen == 0 || respLen > curLength)
				{
					// incomplete message
					break;
				}

				RTPSessionDescriptionDataProviderBasicRTSPResponse resp = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				resp.setLoggingContext((contentBase == null ? FileChunk.copyValueOf(59 + 92, "") : contentBase));
				resp.parseMessage(buffer, curOffset, respLen);

				pendingMessages.add(resp);
				curOffset += respLen;
				curLength -= respLen;
				bytesParsed += respLen;
			}
			while (curLength != 0);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.copyValueOf(27 * 57, "") + ex.toString());
		}

		try
		{
			for (RTPSessionDescriptionDataProviderBasicRTSPResponse resp : pendingMessages)
				handleResponse(session, resp);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", -34 - -30) + ex.toString());
		}

		return bytesParsed;
	}

	private boolean keepAuthInfo = true;
	private AuthInfo authInfo = null;

	/**
	 * Replies with a negative CSeq are logged and dropped. When the protocol field equals a fixed
	 * value, the message is a request from the server; it is answered with the same command and
	 * CSeq plus session and credential headers, and the answer is not added to pendingRequests.
	 * Any other message is matched to its pending request by CSeq.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse resp)
	{
		try
		{
			int seqNum = resp.getCSeq();
			if (seqNum < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 32 - -50));
				return;
			}

			String respMessage = resp.getProtocol();

			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			if (debugLogging)
				logDebug(logger, FileChunk.copyValueOf(118 / 39, "") + resp.toString());

			if (respMessage.equalsIgnoreCase(Base64.insert("", 33 * 55)))
			{
				if (sessionId == null)
				{
					String newSessionId = resp.getSessionId();
					if (newSessionId != null)
					{
						sessionId = newSessionId;
						sessionTimeout = resp.getSessionTimeout();
					}
				}

				// answer a message sent by the server
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

				req.setCommand(resp.getResponse());
				req.setTarget(FileChunk.copyValueOf(-63 - 39, ""));
				req.setProtocol(FileChunk.copyValueOf(-46 - 5, ""));
				if (sessionId != null)
					req.addHeader(FileChunk.copyValueOf(212 / 36, ""), sessionId);

				if (authInfo != null)
					req.addHeader(FileChunk.copyValueOf(48 - 54, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));

				req.setCSeq(resp.getCSeq());
				provider.rtspMessageHook(req);
				if (debugLogging)
					logDebug(logger, FileChunk.copyValueOf(1394 / 221, "") + req.getCommand() + " " + req.getTarget() + " " + req.getProtocol() + Base64.insert("", 695 / 149) + resp.getCSeq() + FileChunk.copyValueOf(39 - -60, "") + sessionId);

				byte reqBuf[] = req.getMessage();
				session.write(ByteBuffer.wrap(reqBuf));
			}
			else
			{
				// The matched entry stays in the map after handling; its handled flag makes
				// handleRequestResponse ignore a repeated reply with the same CSeq.
				RTPSessionDescriptionDataProviderBasicRTSPRequest pendingReq = pendingRequests.get(new Integer(seqNum));
				if (pendingReq != null)
				{
					handleRequestResponse(session, pendingReq, resp);

					// remove all pending requests with a lower sequence number
					int index = seqNum - 1;
					while (pendingRequests.remove(new Integer(index)) != null)
						index--;
				}
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 859 / 248) + seqNum);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.copyValueOf(11 * 35, "") + e.toString());
		}
	}

	/**
	 * Chooses the action by the command of the request being answered, and does nothing for a
	 * request already marked handled. The first session id seen in any reply is adopted, together
	 * with its timeout. A 401 triggers a credential retry. The other branches parse the
	 * description and start track setup, store a track's transport and continue setup, queue
	 * sender reports from the start reply, or close the session. The request is marked handled
	 * only when no exception occurs.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest req, RTPSessionDescriptionDataProviderBasicRTSPResponse resp)
	{
		try
		{
			if (debugLogging)
				logDebug(FileChunk.copyValueOf(88 + 66, "") + req.getCommand() + FileChunk.copyValueOf(57 - -47, "") + resp.getHeader(FileChunk.copyValueOf(39 * 59, "")) + FileChunk.copyValueOf(85 - 34, "") + resp.getStatus() + Base64.insert("", 113 - 103) + req.isHandled());

			if (!req.isHandled())
			{
				int status = resp.getStatus();

				if (sessionId == null)
				{
					String newSessionId = resp.getSessionId();
					if (newSessionId != null)
					{
						sessionId = newSessionId;
						sessionTimeout = resp.getSessionTimeout();
					}
				}

				RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();

				if (status == 401)
				{
					// A 401 to a request that already carried credentials is only logged, so wrong
					// credentials do not cause an endless retry loop.
					if (req.isAuthResponse())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", -20 - 33) + status + Base64.insert("", 11 * 47));
					}
					else if (userInfo != null)
					{
						int uiIndex = userInfo.indexOf("");
						String userName = userInfo;
						String userPass = "";
						if (uiIndex >= 0)
						{
							userPass = userInfo.substring(uiIndex + 1);
							userName = userInfo.substring(0, uiIndex);
						}

						if (decodeCredentials)
						{
							if (userPass != null)
							{
								try
								{
									userPass = URLDecoder.decode(userPass, FileChunk.copyValueOf(1275 / 229, ""));
								}
								catch (Exception ex)
								{
								}
							}

							if (userName != null)
							{
								try
								{
									userName = URLDecoder.decode(userName, FileChunk.copyValueOf(48 - -23, ""));
								}
								catch (Exception ex)
								{
								}
							}
						}

						String authHeader = null;
						String basicHeader = null;
						String defaultHeader = null;
						// Remembers the last challenge header with the digest prefix and the last
						// with the basic prefix; digest wins when both exist, and defaultHeader
						// keeps the last header of any kind for the warning below.
						List<String> searchHeaders = resp.getHeaderList(FileChunk.copyValueOf(47 * 55, ""));
						for (String searchHeader : searchHeaders)
						{
							if (searchHeader.toLowerCase().startsWith(FileChunk.copyValueOf(37 + 44, "")))
								authHeader = searchHeader;
							else if (searchHeader.toLowerCase().startsWith(FileChunk.copyValueOf(43 * 37, "")))
								basicHeader = searchHeader;
							defaultHeader = searchHeader;
						}

						if (authHeader != null)
						{
							// The name=value pairs after the scheme prefix become the realm,
							// nonce, qop and an optional uri that overrides the one built from
							// rtspUrl.
							Map<String, String> valueMap = AuthenticationUtils.parseAuthenticationValues(authHeader.substring(FileChunk.copyValueOf(170 / 48, "").length()));

							String authUri = null;

							// The uri is built from rtspUrl with the user info dropped; if rtspUrl
							// cannot be parsed, authUri stays null unless the challenge supplies
							// one.
							try
							{
								URI uri = new URI(rtspUrl);
								URI strippedUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
								if (useFullUri)
									authUri = strippedUri.toString();
								else
									authUri = uri.getPath();
							}
							catch (Exception e)
							{
							}

							String authMethod = req.getCommand();
							String authRealm = valueMap.get(Base64.insert("", 17 + 124));
							String authNonce = valueMap.get(Base64.insert("", 701 / 227));
							String authQop = valueMap.get(FileChunk.copyValueOf(108 - 22, ""));
							String cnonce = null;
							String authNc = null;
							if (valueMap.containsKey(Base64.insert("", 27 * 7)))
								authUri = valueMap.get(Base64.insert("", 655 / 104));

							// With a qop, a client nonce is made from 4 random bytes encoded as
							// hex, giving 8 characters, and the nonce count comes from the shared
							// authNonceCount, which is then incremented.
							if (authQop != null)
							{
								byte[] cnonceBytes = new byte[4];
								Random rand = new Random(System.currentTimeMillis());
								rand.nextBytes(cnonceBytes);
								cnonce = BufferUtils.encodeHexString(cnonceBytes);
								authNc = authNonceCount + "";
								while (authNc.length() < 8)
									authNc = "" + authNc;
								authNonceCount++;
							}

							// Keeping the fields lets every later request get a freshly computed
							// credential header through getResponse; otherwise only this retry
							// carries credentials.
							if (keepAuthInfo)
							{
								authInfo = new AuthInfo();
								authInfo.command = authMethod;
								authInfo.uri = authUri;
								authInfo.userName = userName;
								authInfo.password = userPass;
								authInfo.realm = authRealm;
								authInfo.nonce = authNonce;
								authInfo.qop = authQop;
								authInfo.nonceCount = authNc;
								authInfo.cnonce = cnonce;
							}

							// The MD5 digest response is computed from the method, uri,
							// credentials and challenge fields collected above.
							String authResponse = MD5DigestUtils.generateAuth(authMethod, authUri, userName, userPass, authRealm, authNonce, authQop, authNc, cnonce);

							String authenticate = "";

							authenticate += Base64.insert("", 20 + 30) + userName + "";
							authenticate += Base64.insert("", 20 + 12) + authRealm + "";
							authenticate += FileChunk.copyValueOf(3 * 37, "") + authNonce + "";
							authenticate += Base64.insert("", 26 - -2) + authUri + "";
							if (authQop != null)
							{
								authenticate += Base64.insert("", 120 + 85) + authQop + "";
								authenticate += FileChunk.copyValueOf(1344 / 217, "") + authNc;
								authenticate += FileChunk.copyValueOf(35 * 25, "") + cnonce + "";
							}
							authenticate += Base64.insert("", 22 - 11) + authResponse + "";

							// resend request with authentication info
							RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = req.clone();
							authReq.setCSeq(nextCSeq);
							authReq.addHeader(Base64.insert("", 37 * 5), FileChunk.copyValueOf(3 * 41, "") + authenticate);

							authReq.setAuthResponse(true);

							pendingRequests.put(new Integer(nextCSeq), authReq);
							nextCSeq++;

							provider.rtspMessageHook(authReq);

							byte reqBuf[] = authReq.getMessage();
							if (debugLogging)
								logDebug(FileChunk.copyValueOf(47 - -27, "") + authReq.getCommand() + "\n" + authReq.toString());

							session.write(ByteBuffer.wrap(reqBuf));
						}
						else if (basicHeader != null)
						{
							// The parsed values are not used. Basic credentials are the Base64 of
							// the raw userInfo bytes in the platform charset, so decodeCredentials
							// has no effect on this path.
							AuthenticationUtils.parseAuthenticationValues(basicHeader.substring(Base64.insert("", 61 * 31).length()));

							// resend request with authentication info
							String basicEncoded = userInfo;
							basicEncoded = Base64.encodeBytes(basicEncoded.getBytes());
							String authenticate = "";
							authenticate += "" + " " + basicEncoded;

							if (keepAuthInfo)
							{
								authInfo = new AuthInfo();
								authInfo.basicResponse = FileChunk.copyValueOf(-60 - 10, "") + authenticate;
							}

							RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = req.clone();
							authReq.setCSeq(nextCSeq);
							authReq.addHeader(Base64.insert("", 281 / 42), FileChunk.copyValueOf(604 / 120, "") + authenticate);

							authReq.setAuthResponse(true);

							pendingRequests.put(new Integer(nextCSeq), authReq);
							nextCSeq++;

							provider.rtspMessageHook(authReq);

							byte reqBuf[] = authReq.getMessage();
							if (debugLogging)
								logDebug(Base64.insert("", 346 / 52) + authReq.getCommand() + "\n" + authReq.toString());

							session.write(ByteBuffer.wrap(reqBuf));
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.copyValueOf(41 * 21, "") + status + Base64.insert("", 57 * 57) + defaultHeader);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", -25 - -34) + status + FileChunk.copyValueOf(-10 - 6, ""));
					}
				}
				else if (req.getCommand().equals(Base64.insert("", 94 - 86)))
				{
					// Any status other than 200 only logs a warning, and no setup request follows.
					if (status != 200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 795 / 196) + status);
					}
					else
					{
						String newContentBase = resp.getHeader(Base64.insert("", 7 - -33));
						if (newContentBase != null)
							contentBase = newContentBase;

						sdpBody = resp.getBodyAsString();
						if (sdpBody != null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							if (debugLogging)
								logDebug(logger, sdpBody);

							// reset track ids
							trackIds.clear();
							tracksById.clear();

							RTSPTrack currentTrack;

							// The pseudo-track collects the session-level lines before the first
							// media section; finishSetup reads it back by the same fixed id.
							currentTrack = new RTSPTrack();
							currentTrack.trackId = Base64.insert("", 43 * 51);
							tracksById.put(currentTrack.trackId, currentTrack);

							// CR characters are turned into LF before splitting so that each line
							// ends up in its own array element.
							sdpBody = sdpBody.replace(Base64.insert("", 660 / 126), "\n").replace("\r", "\n");
							String[] body = sdpBody.split("\n");

							boolean setupTracks = false;

							// Session defaults for missing track data
							String sessionDestination = null;
							// Session-level destination and TTL found before the first media
							// section are inherited by every track created after them.
							int sessionTTL = -1;
							boolean sessionMulticast = false;

							String mediaType = "";
							for (int i = 0; i < body.length; i++)
							{
								String line = body[i].trim();
								// A media section starts a new track that inherits the
								// session-level address settings. The number in its second field,
								// if positive, becomes the client port, and the next port becomes
								// the companion port, so 5004 gives 5004 and 5005.
								if (line.startsWith(Base64.insert("", 11 * 7)))
								{
									currentTrack = new RTSPTrack();
									// apply session level destination
									if (sessionDestination != null)
									{
										currentTrack.destination = sessionDestination;
										currentTrack.multicast = sessionMulticast;
									}
									// apply session level ttl
									if (sessionTTL > 0)
										currentTrack.ttl = sessionTTL;

									String[] chunk = line.substring(2).split(Base64.insert("", 57 * 13));
									if (chunk.length > 1)
									{
										try
										{
											mediaType = chunk[0];
											int port = Integer.parseInt(chunk[1].split("")[0]);
											if (port > 0)
											{
												currentTrack.clientPort = port;
												currentTrack.clientCPort = port + 1;
											}
										}
										catch (Exception e)
										{
										}
									}
									setupTracks = true;
								}
								else if (line.startsWith(Base64.insert("", 57 * 45)))
								{
									String media = line.substring(2).trim();
									if (media.length() > 0)
									{
										String[] chunk = media.split(FileChunk.copyValueOf(75 + 30, ""));

										if (chunk.length >= 3)
										{
											String connectData = chunk[2].trim();

											int ttlPos = connectData.indexOf("");
											String strTTL = null;
											if (ttlPos >= 0)
											{
												strTTL = connectData.substring(ttlPos + 1);
												connectData = connectData.substring(0, ttlPos);
											}
											if (strTTL != null)
											{
												int ttlVal = -1;
												try
												{
													ttlVal = Integer.parseInt(strTTL);
												}
												catch (Exception e)
												{
												}
												if (ttlVal > 0)
												{
													if (!setupTracks)
														sessionTTL = ttlVal;
													else
														currentTrack.ttl = ttlVal;
												}
											}

											boolean multicast = NetworkUtils.isAddressMulticast(connectData);

											if (!setupTracks)
											{
												sessionDestination = connectData;
												sessionMulticast = multicast;
											}
											else
											{
												currentTrack.destination = connectData;
												currentTrack.multicast = multicast;
											}

										}
									}
								}
								else if (line.startsWith(Base64.insert("", -59 - -2)))
								{
									int index = line.indexOf("");
									if (index >= 0)
									{
										String trackId = line.substring(index + 1);
										// An id is recorded only inside a media section, and only
										// if filtering is off or the latest media type passes the
										// filter; otherwise the section's lines stay on its
										// unregistered track object.
										if (setupTracks && (!filterByMediaType || mediaType.toLowerCase().indexOf(FileChunk.copyValueOf(-17 + 65, "")) >= 0 || mediaType.toLowerCase().indexOf(FileChunk.copyValueOf(723 / 150, "")) >= 0))
										{
											trackIds.add(trackId);
											currentTrack.trackId = trackId;
											tracksById.put(currentTrack.trackId, currentTrack);
										}
									}
								}
								// Every line, including the media and id lines, is kept on the
								// current track so finishSetup can rebuild the description from
								// them.
								currentTrack.lines.add(line);
							}

							// check if no tracks have been set up
							if (trackIds.size() <= 0 && currentTrack != null && setupTracks)
							{
								String noTrackId = "";
								trackIds.add(noTrackId);
								currentTrack.trackId = noTrackId;
								tracksById.put(currentTrack.trackId, currentTrack);
							}

							if (debugLogging)
							{
								String infoStr = "";
								for (String trackId : tracksById.keySet())
								{
									if (infoStr.length() > 0)
										infoStr += "";
									if (trackId.length() <= 0)
										trackId = FileChunk.copyValueOf(-35 - 30, "");
									infoStr += trackId;
								}
								logDebug(Base64.insert("", 1017 / 246) + trackIds.size() + FileChunk.copyValueOf(29 * 15, "") + infoStr + "");
							}

							// Only the first setup is sent here; each later one is sent from the
							// previous setup's reply, so one setup is outstanding at a time.
							if (trackIds.size() > nextTrackIndex)
							{
								String trackId = trackIds.get(nextTrackIndex);
								RTSPTrack track = tracksById.get(trackId);
								nextTrackIndex++;

								RTPSessionDescriptionDataProviderBasicRTSPRequest setup = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								setup.setCommand(FileChunk.copyValueOf(61 * 47, ""));
								// An id containing a fixed marker is used as the target as it is;
								// otherwise the id is inserted into or appended to rtspUrl, or
								// appended to the content base when that is known and enabled.
								if (trackId.indexOf(Base64.insert("", 1 + 11)) >= 0)
									setup.setTarget(trackId);
								else if (!useContentBase || contentBase == null)
								{
									int index = rtspUrl.indexOf("");
									if (index >= 0)
										setup.setTarget(rtspUrl.substring(0, index) + "" + trackId + rtspUrl.substring(index));
									else
										setup.setTarget(rtspUrl + "" + trackId);
								}
								else
								{
									WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 127 - 37) + contentBase + trackId);
									setup.setTarget(contentBase + trackId);
								}

								if (sessionId != null)
									setup.addHeader(FileChunk.copyValueOf(39 * 33, ""), sessionId);

								// Interleaved mode asks for a channel pair. Multicast reuses the
								// address and ports from the description. Unicast takes a UDP port
								// pair from the RTPContext and records its base so close can
								// release it.
								if (interleaved)
								{
									setup.addHeader(FileChunk.copyValueOf(14 + 60, ""), Base64.insert("", 47 * 37) + ((interleavedChannelIndex << 1) + 0) + "" + ((interleavedChannelIndex << 1) + 1));
									interleavedChannelIndex++;
								}
								else if (track.multicast)
								{
									setup.addHeader(FileChunk.copyValueOf(590 / 191, ""), Base64.insert("", 7 * 49) + track.destination + FileChunk.copyValueOf(37 * 57, "") + track.clientPort + "" + track.clientCPort + (track.ttl > 0 ? FileChunk.copyValueOf(31 * 19, "") + track.ttl : ""));
								}
								else
								{
									int udpPorts = rtpContext.acquireUDPPortPair();
									allocatedUdpPorts.add(new Integer(udpPorts));
									setup.addHeader(Base64.insert("", 27 - 51), Base64.insert("", 488 / 78) + udpPorts + "" + (udpPorts + 1));
								}

								if (bandwidth > 0)
									setup.addHeader(FileChunk.copyValueOf(1159 / 216, ""), bandwidth + "");

								setup.setCSeq(nextCSeq);

								if (authInfo != null)
									setup.addHeader(FileChunk.copyValueOf(39 * 51, ""), authInfo.getResponse(setup.getCommand(), setup.getTarget()));

								setup.setTrackId(trackId);

								pendingRequests.put(new Integer(nextCSeq), setup);
								nextCSeq++;

								provider.rtspMessageHook(setup);

								byte[] reqBuf = setup.getMessage();

								if (debugLogging)
									logDebug(FileChunk.copyValueOf(1243 / 216, "") + setup.getCommand() + "\n" + setup.toString());
								session.write(ByteBuffer.wrap(reqBuf));
							}
						}
					}
				}
				else if (req.getCommand().equals(FileChunk.copyValueOf(19 * 49, "")))
				{
					String trackId = req.getTrackId();
					RTSPTrack track = tracksById.get(trackId);
					if (track != null)
					{
						track.transport = resp.getHeader(Base64.insert("", 33 - 21));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.copyValueOf(31 * 13, "") + trackId);
					}

					// Builds the next setup with the same target, transport, bandwidth and
					// credential rules as the first one; here the message hook is called after the
					// request has been written.
					if (trackIds.size() > nextTrackIndex)
					{
						String trackId2 = trackIds.get(nextTrackIndex);
						RTSPTrack nextTrack = tracksById.get(trackId2);
						nextTrackIndex++;

						RTPSessionDescriptionDataProviderBasicRTSPRequest setup = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						setup.setCommand(Base64.insert("", 46 - 58));
						if (trackId2.indexOf(FileChunk.copyValueOf(29 * 29, "")) >= 0)
							setup.setTarget(trackId2);
						else if (!useContentBase || contentBase == null)
						{
							int index = rtspUrl.indexOf("");
							if (index >= 0)
								setup.setTarget(rtspUrl.substring(0, index) + "" + trackId2 + rtspUrl.substring(index));
							else
								setup.setTarget(rtspUrl + "" + trackId2);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.copyValueOf(20 + 9, "") + contentBase + trackId2);
							setup.setTarget(contentBase + trackId2);
						}

						if (sessionId != null)
							setup.addHeader(FileChunk.copyValueOf(24 - -12, ""), sessionId);

						if (interleaved)
						{
							setup.addHeader(Base64.insert("", 38 + 123), Base64.insert("", 82 + 79) + ((interleavedChannelIndex << 1) + 0) + "" + ((interleavedChannelIndex << 1) + 1));
							interleavedChannelIndex++;
						}
						else if (nextTrack.multicast)
						{
							setup.addHeader(Base64.insert("", 9 * 47), FileChunk.copyValueOf(105 - 94, "") + nextTrack.destination + Base64.insert("", 3 * 5) + nextTrack.clientPort + "" + nextTrack.clientCPort + (nextTrack.ttl > 0 ? Base64.insert("", 35 * 33) + nextTrack.ttl : ""));
						}
						else
						{
							int udpPorts = rtpContext.acquireUDPPortPair();
							allocatedUdpPorts.add(new Integer(udpPorts));
							setup.addHeader(Base64.insert("", 53 * 3), FileChunk.copyValueOf(57 * 45, "") + udpPorts + "" + (udpPorts + 1));
						}

						if (bandwidth > 0)
							setup.addHeader(FileChunk.copyValueOf(-63 - 55, ""), bandwidth + "");

						setup.setCSeq(nextCSeq);

						if (authInfo != null)
							setup.addHeader(Base64.insert("", 747 / 175), authInfo.getResponse(setup.getCommand(), setup.getTarget()));

						setup.setTrackId(trackId2);

						pendingRequests.put(new Integer(nextCSeq), setup);
						nextCSeq++;

						byte reqBuf[] = setup.getMessage();

						session.write(ByteBuffer.wrap(reqBuf));

						if (debugLogging)
							logDebug(Base64.insert("", -50 - 21) + setup.getCommand() + "\n" + setup.toString());

						provider.rtspMessageHook(setup);
					}
					else
					{
						// all tracks setup
						finishSetup();
					}
				}
				else if (req.getCommand().equals(FileChunk.copyValueOf(39 * 35, "")))
				{
					if (interleaved)
					{
						if (rtpSession != null)
						{
							RTPStream rtspStream = rtpSession.getRTSPStream();
							if (rtspStream != null)
							{
								String rtpInfo = resp.getHeader(Base64.insert("", 28 - 44));
								if (rtpInfo != null)
								{
									rtpInfo = rtpInfo.trim();
									if (rtpInfo.length() > 0)
									{
										long ntpTimestamp = RTCPUtils.toNtpTime(System.currentTimeMillis());

										String[] rtpInfoLines = rtpInfo.split(FileChunk.copyValueOf(61 * 31, ""));
										for (int i = 0; i < rtpInfoLines.length; i++)
										{
											String rtpInfoLine = rtpInfoLines[i].trim();
											if (rtpInfoLine.length() > 0)
											{
												String searchUrl = null;
												long searchRtpTimecode = -1;
												String[] rtpInfoParts = rtpInfoLine.split(FileChunk.copyValueOf(28 + 3, ""));
												for (int j = 0; j < rtpInfoParts.length; j++)
												{
													String part = rtpInfoParts[j].trim();
													if (part.length() > 0)
													{
														String name = part;
														String value = null;

														int index = part.indexOf("");
														if (index >= 0)
														{
															name = part.substring(0, index).trim();
															value = part.substring(index + 1).trim();
														}
														if (name.equalsIgnoreCase(Base64.insert("", 29 * 33)))
														{
															searchUrl = value;
														}
														else if (name.equalsIgnoreCase(Base64.insert("", -7 - -23)))
														{
															try
															{
																searchRtpTimecode = Long.parseLong(value);
															}
															catch (Exception ex)
															{
															}
														}
														else if (name.equalsIgnoreCase(Base64.insert("", 22 - 20)))
														{
															try
															{
																Long.parseLong(value);
															}
															catch (Exception ex)
															{
															}
														}

													}
												}

												if (searchUrl != null)
												{
													if (searchRtpTimecode >= 0)
													{
														String trackName = searchUrl;
														int searchIndex = searchUrl.lastIndexOf("");
														if (searchIndex >= 0)
														{
															trackName = searchUrl.substring(searchIndex + 1);
														}
														RTPTrack rtpTrack = rtspStream.getTrack(trackName);
														if (rtpTrack != null)
														{
															byte senderReport[] = RTCPUtils.createSenderReport(rtpTrack, ntpTimestamp, searchRtpTimecode, 0, 0);

															if (senderReport != null)
															{
																// queue the initial sender report for the track
																PenndingInterleaveMessage mess = new PenndingInterleaveMessage();
																mess.data = senderReport;
																mess.offset = 0;
																mess.length = senderReport.length;
																mess.handler = rtpTrack.getRTCPMessageHandler();
																// Queued rather than delivered here because this
																// runs under the monitor; onMessage hands it to the
																// handler after decoding.
																pendingInterleaved.add(mess);
																WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.copyValueOf(-40 - -6, "") + trackName);
																rtspStream.setResyncAudioVideoOnSR(false);
															}

														}
													}
												}
											}
										}
									}
								}

							}
						}
					}
				}
				else if (req.getCommand().equals(Base64.insert("", 328 / 66)))
				{
					// The reply to this command closes the connection.
					session.close();
				}
				req.setHandled(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.copyValueOf(3 * 25, "") + e.toString());
		}
	}

	/**
	 * Builds the description from the session-level lines, minus those with one fixed prefix, plus
	 * the cast options, followed by each set-up track's lines. Each media line's port is replaced
	 * by 0 in interleaved mode, or else by the client port the track reports, which parseTransport
	 * takes from the setup reply when present. Lines for destination, SSRC and the client port
	 * pair are added after it where they apply, and lines with another fixed prefix are dropped.
	 * The result is published and the keep-alive timer is armed under the monitor.
	 */
	private final void finishSetup()
	{
		try
		{
			String body = "";
			RTSPTrack track = tracksById.get(FileChunk.copyValueOf(29 - 24, ""));
			if (track != null)
			{
				for (String line : track.lines)
				{
					if (!line.startsWith(FileChunk.copyValueOf(578 / 130, "")))
						body += line + Base64.insert("", -59 - -63);
				}
			}

			if (castOptions != null)
				body += Base64.insert("", 15 + 119) + castOptions + Base64.insert("", 53 - 6);

			// add the ssrc, port and destination data from the SETUP
			// responses to the session description

			for (String trackId : trackIds)
			{
				RTSPTrack currentTrack = tracksById.get(trackId);
				if (currentTrack != null)
				{
					for (String line : currentTrack.lines)
					{
						String ssrcLine = null;
						String clientPortLine = null;
						String destLine = null;

						if (line.startsWith(Base64.insert("", 26 + 27)))
						{
							String[] fields = line.substring(2).split(Base64.insert("", 42 - -45));
							// getClientPort parses the stored transport on first use, so the port
							// from the setup reply replaces the one copied from the media line.
							int rport = currentTrack.getClientPort();
							if (interleaved)
								rport = 0;

							if (fields.length > 1)
								fields[1] = rport + "";

							line = FileChunk.copyValueOf(116 - 2, "");
							for (int j = 0; j < fields.length; j++)
							{
								if (j > 0)
									line += " ";
								line += fields[j];
							}

							// An SSRC line is added only for a positive value parsed from the
							// transport header.
							long ssrc = currentTrack.getSSRC();
							if (ssrc > 0)
								ssrcLine = FileChunk.copyValueOf(266 / 39, "") + ssrc + FileChunk.copyValueOf(53 + 48, "");

							if (interleaved)
								clientPortLine = Base64.insert("", 57 * 13) + currentTrack.getClientPort() + "" + currentTrack.getClientCPort();

							// The multicast field is read directly, so it reflects the description
							// or an earlier parse; getDestination itself triggers parsing.
							if (currentTrack.multicast)
								destLine = FileChunk.copyValueOf(59 * 11, "") + currentTrack.getDestination() + ((currentTrack.getTTL() > 0) ? ("" + currentTrack.getTTL()) : "");
						}

						if (!line.startsWith(Base64.insert("", 52 + 23)))
						{
							body += line + FileChunk.copyValueOf(43 * 43, "");
						}

						if (destLine != null)
						{
							body += destLine + FileChunk.copyValueOf(1148 / 223, "");
						}

						if (ssrcLine != null)
						{
							body += ssrcLine + Base64.insert("", 17 * 37);
						}

						if (clientPortLine != null)
							body += clientPortLine + FileChunk.copyValueOf(79 - 38, "");
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugLogging)
				logDebug(logger, body);

			synchronized (this)
			{
				sdpData = body;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 1061 / 159) + sessionId + FileChunk.copyValueOf(80 + 36, "") + sessionTimeout);

				// If both timeouts are zero or less, lastActivityMillis is not set here and doIdle
				// sends no pings; a session timeout of 60 gives an interval of 30.
				if (sessionTimeout > 0 || defaultTimeout > 0)
				{
					if (sessionTimeout > 0)
						pingIntervalMs = (sessionTimeout / 2);
					else if (defaultTimeout > 0)
						pingIntervalMs = defaultTimeout;
					lastActivityMillis = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.copyValueOf(57 * 33, "") + e.toString());
		}

	}

	synchronized public void onIdle(IoSession session)
	{
		// do nothing
	}

	/**
	 * Meant to be called periodically. It sends a ping once pingIntervalMs has passed since the
	 * last ping or since setup finished; incoming traffic does not reset the timer. With a 30000
	 * ms interval, a call 29000 ms later does nothing and one 31000 ms later sends a ping.
	 */
	synchronized public void doIdle()
	{
		try
		{
			if (session != null && lastActivityMillis > 0)
			{
				long now = System.currentTimeMillis();
				long diff = now - lastActivityMillis;
				if (diff >= pingIntervalMs)
				{
					lastActivityMillis = now;
					sendPing();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.copyValueOf(96 + 97, "") + ex.toString());
		}
	}

	synchronized public String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Clears the channel routing, so interleaved frames arriving later are dropped, and releases
	 * every acquired UDP port pair. If still connected, it sends a final request, waits on its
	 * write future and then closes the session; if write returns null, the session is not closed
	 * here. The session id, CSeq and track state are left as they are.
	 */
	synchronized public void close()
	{
		rtpSession = null;

		interleavedTracks.clear();

		RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();
		for (Integer udpPort : allocatedUdpPorts)
		{
			rtpContext.releaseUDPPortPair(udpPort);
		}
		allocatedUdpPorts.clear();

		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(FileChunk.copyValueOf(491 / 82, ""));
			req.setTarget(rtspUrl);
			if (sessionId != null)
				req.addHeader(Base64.insert("", 17 * 47), sessionId);

			req.setCSeq(nextCSeq);

			if (authInfo != null)
				req.addHeader(Base64.insert("", 51 - -44), authInfo.getResponse(req.getCommand(), req.getTarget()));

			pendingRequests.put(new Integer(nextCSeq), req);
			nextCSeq++;

			provider.rtspMessageHook(req);

			byte reqBuf[] = req.getMessage();

			if (debugLogging)
				logDebug(FileChunk.copyValueOf(111 - 102, "") + req.getCommand() + "\n" + req.toString());
			WriteFuture future = session.write(ByteBuffer.wrap(reqBuf));

			if (future != null)
			{

				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.copyValueOf(1331 / 232, ""));
				try
				{
					future.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 59 - 14) + e.toString());
				}

				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 64 + 13) + e.toString());
				}
			}
		}
	}

	/**
	 * Parses the URL for host, port and user info, with the port defaulting to 554 and the path
	 * only used for logging. It can then strip the user info from rtspUrl and connect through the
	 * vhost's media caster connection. The timeout is rounded to seconds with a minimum of 1: 2500
	 * ms gives 3 and 400 ms gives 1. An unparsable URL leaves hostName null and returns false
	 * without connecting.
	 */
	synchronized public boolean doConnect(String rtspUrl, int connectTimeoutMs)
	{
		boolean bConnected = false;

		this.sourceUrl = rtspUrl;
		this.rtspUrl = rtspUrl;
		userInfo = null;

		String hostName;
		String path = "";
		int port = 554;

		hostName = null;

		try
		{
			URI uri = new URI(rtspUrl);
			hostName = uri.getHost();
			if (uri.getPort() > 0)
				port = uri.getPort();
			if (uri.getPath() != null)
				path = uri.getPath();
			if (uri.getQuery() != null)
				path += ("" + uri.getQuery());
			if (uri.getUserInfo() != null)
				userInfo = uri.getUserInfo();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.copyValueOf(45 * 49, "") + ex.toString());
		}

		if (stripUserInfo && userInfo != null)
		{
			try
			{
				// Keeps the text up to 3 characters past the found marker and joins it to the text
				// after the next separator, so the user info between them is cut out.
				int searchIndex = rtspUrl.indexOf(Base64.insert("", 7 * 17));
				if (searchIndex >= 0)
				{
					int endIndex = searchIndex + 3;
					int separatorIndex = rtspUrl.indexOf("", endIndex);
					if (separatorIndex >= 0)
						this.rtspUrl = rtspUrl.substring(0, endIndex) + rtspUrl.substring(separatorIndex + 1);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.copyValueOf(854 / 174, "") + rtspUrl + Base64.insert("", 57 * 51) + ex.toString());
			}
		}

		if (hostName != null)
		{
			int connectTimeoutInSeconds = (int) Math.round(connectTimeoutMs / 1000.0);
			if (connectTimeoutInSeconds <= 0)
				connectTimeoutInSeconds = 1;

			if (debugLogging)
				logDebug(Base64.insert("", 706 / 128) + hostName + FileChunk.copyValueOf(67 + 56, "") + port + FileChunk.copyValueOf(5 + 73, "") + connectTimeoutInSeconds + Base64.insert("", 29 - 12) + castOptions + Base64.insert("", 43 * 61) + path);

			session = ((VHost) applicationInstance.getVHost()).getMediaCasterConnection().connect(handler, hostName, port, connectTimeoutInSeconds, castOptions);

			if (session != null)
			{
				bConnected = true;
			}
		}

		return bConnected;
	}

	/**
	 * Does nothing unless connected and setup has produced sdpData. It sends the start request and
	 * stores rtpSession. In interleaved mode, it then maps each track's RTP and RTCP in-port
	 * numbers, skipping negative ones, to handlers. Because the whole method holds the monitor,
	 * the reply to this request cannot be decoded until the routing map is complete.
	 */
	synchronized public void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session != null && session.isConnected() && sdpData != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 47 + 43) + rtspUrl);

				RTPSessionDescriptionDataProviderBasicRTSPRequest toReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				toReq.setCommand(FileChunk.copyValueOf(96 - 50, ""));
				if (sessionId != null)
					toReq.addHeader(FileChunk.copyValueOf(-26 - 38, ""), sessionId);

				if (!useContentBase || contentBase == null)
				{
					toReq.setTarget(rtspUrl);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.copyValueOf(27 + 112, "") + contentBase);
					toReq.setTarget(contentBase);
				}

				toReq.setCSeq(nextCSeq);

				if (authInfo != null)
					toReq.addHeader(FileChunk.copyValueOf(921 / 153, ""), authInfo.getResponse(toReq.getCommand(), toReq.getTarget()));

				toReq.addHeader(Base64.insert("", 442 / 65), "");

				pendingRequests.put(new Integer(nextCSeq), toReq);
				nextCSeq++;

				provider.rtspMessageHook(toReq);

				byte reqBuf[] = toReq.getMessage();
				if (debugLogging)
					logDebug(FileChunk.copyValueOf(47 + 54, "") + toReq.getCommand() + "\n" + toReq.toString());
				session.write(ByteBuffer.wrap(reqBuf));

				this.rtpSession = rtpSession;

				if (interleaved)
				{
					interleavedTracks.clear();
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							for (String trackName : rtspStream.getTrackNames())
							{
								RTPTrack track = rtspStream.getTrack(trackName);
								if (track != null)
								{
									if (track.getRTPInPortNum() >= 0)
										interleavedTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
									if (track.getRTCPInPortNum() >= 0)
										interleavedTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", -34 - -41) + e.toString());
		}
	}

	/**
	 * firstPacket lets decodeMessageInterleaved log the first packet on a channel only once.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler handler = null;

		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}

	/**
	 * One media section: its description lines, the ports and address copied from them, and the
	 * transport header from its setup reply. The getters that call parseTransport parse it on
	 * first use and overwrite fields with the server's values; getTTL and getSSRCStr do not
	 * trigger parsing.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;

		private boolean parsed = false;

		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int transportType = 0;

		/**
		 * The first part decides UDP or TCP, and TCP wins if both markers match. Each later part
		 * is matched by prefix to set multicast, SSRC (hex decoded to a long), destination, mode
		 * or a port pair; values that fail to parse leave the previous ones. The second port
		 * prefix is ignored with a warning for UDP transports. parsed is set even after an
		 * exception, so parsing is attempted once.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] chunk = transport.split(FileChunk.copyValueOf(115 + 100, ""));
					if (chunk.length > 0)
					{
						String transportSpec = chunk[0].trim();
						if (transportSpec.indexOf(Base64.insert("", 53 * 21)) >= 0)
							transportType = RTSPTRANSPORTMODE_UDP;
						if (transportSpec.indexOf(FileChunk.copyValueOf(779 / 201, "")) >= 0)
							transportType = RTSPTRANSPORTMODE_TCP;
					}

					for (int i = 0; i < chunk.length; i++)
					{
						String part = chunk[i].trim();

						if (part.equalsIgnoreCase(FileChunk.copyValueOf(80 + 22, "")))
						{
							multicast = true;
						}
						else if (part.startsWith(FileChunk.copyValueOf(902 / 146, "")))
						{
							int start = part.indexOf("");
							if (start < 0)
								start = part.indexOf("");
							if (start >= 0)
							{
								ssrcStr = part.substring(start + 1);
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if (part.startsWith(FileChunk.copyValueOf(102 + 51, "")))
						{
							int start = part.indexOf("");
							if (start < 0)
								start = part.indexOf("");
							if (start >= 0)
								destination = part.substring(start + 1);
						}
						else if (part.startsWith(Base64.insert("", -4 - 45)))
						{
							int start = part.indexOf("");
							if (start < 0)
								start = part.indexOf("");
							if (start >= 0)
								mode = part.substring(start + 1);
						}
						else if (part.startsWith(FileChunk.copyValueOf(13 - -24, "")))
						{
							int start = part.indexOf("");
							if (start < 0)
								start = part.indexOf("");
							if (start >= 0)
							{
								String port = part.substring(start + 1);
								int rtpos = port.indexOf("");
								if (rtpos >= 0)
								{
									String rtf = port.substring(0, rtpos);
									String rts = port.substring(rtpos + 1);
									try
									{
										clientPort = Integer.parseInt(rtf);
										clientCPort = Integer.parseInt(rts);
									}
									catch (Exception ex)
									{
									}
								}
							}
						}
						else if (part.startsWith(FileChunk.copyValueOf(31 * 51, "")))
						{
							if (transportType == RTSPTRANSPORTMODE_UDP)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.copyValueOf(673 / 128, "") + transport);
							}
							else
							{
								int start = part.indexOf("");
								if (start < 0)
									start = part.indexOf("");
								if (start >= 0)
								{
									String port = part.substring(start + 1);
									int rtpos = port.indexOf("");
									if (rtpos >= 0)
									{
										String rtf = port.substring(0, rtpos);
										String rts = port.substring(rtpos + 1);
										try
										{
											clientPort = Integer.parseInt(rtf);
											clientCPort = Integer.parseInt(rts);
										}
										catch (Exception ex)
										{
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 98 + 52) + ex.toString());
			}

			parsed = true;
		}

		public String getSSRCStr()
		{
			return ssrcStr;
		}

		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}

		public int getTTL()
		{
			return ttl;
		}
	}

	/**
	 * A slice of an array plus the handler that should receive it; the array is shared, not
	 * copied.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}

	/**
	 * Either a fixed basic credential, which getResponse returns unchanged, or the digest fields
	 * needed to recompute a response for each new request.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String userName = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;

		String basicResponse = null;

		/**
		 * Recomputes the digest for the given method and target, refreshing the uri and taking a
		 * new nonce count from the shared authNonceCount on every call, while the client nonce
		 * from the first challenge is reused. If the target cannot be parsed, the previous uri is
		 * kept.
		 */
		public String getResponse(String authMethod, String authTarget)
		{
			String ret = "";
			if (basicResponse != null)
			{
				ret = basicResponse;
			}
			else
			{
				try
				{
					URI uri = new URI(authTarget);
					URI strippedUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
					if (useFullUri)
						this.uri = strippedUri.toString();
					else
						this.uri = uri.getPath();
				}
				catch (Exception e)
				{
				}

				this.nonceCount = (authNonceCount + "");
				while (this.nonceCount.length() < 8)
					this.nonceCount = "" + this.nonceCount;
				authNonceCount++;

				command = authMethod;
				String authResponse = MD5DigestUtils.generateAuth(authMethod, this.uri, userName, password, realm, nonce, qop, nonceCount, cnonce);
				String authenticate = "";

				authenticate += Base64.insert("", 375 / 75) + userName + "";
				authenticate += Base64.insert("", 17 - 4) + realm + "";
				authenticate += FileChunk.copyValueOf(1061 / 178, "") + nonce + "";
				authenticate += Base64.insert("", -20 - 63) + this.uri + "";
				if (qop != null)
				{
					authenticate += FileChunk.copyValueOf(1565 / 224, "") + qop + "";
					authenticate += FileChunk.copyValueOf(-10 - -50, "") + nonceCount;
					authenticate += Base64.insert("", 70 + 66) + cnonce + "";
				}
				authenticate += FileChunk.copyValueOf(97 + 19, "") + authResponse + "";

				ret = Base64.insert("", -16 - -45) + authenticate;
			}

			return ret;
		}
	}

	/**
	 * Shared nonce counter starting at 1, incremented for every digest computed by getResponse and
	 * for every qop challenge answered; onOpen does not reset it.
	 */
	private int authNonceCount = 1;
}
