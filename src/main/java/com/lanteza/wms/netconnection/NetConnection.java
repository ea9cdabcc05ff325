/*
 * Drives the client side of a chunked messaging protocol over a MINA IoSession. startHandshake
 * sends the opening block; receive completes the handshake, reassembles incoming chunks into
 * messages and answers control messages. Outgoing commands, pings and acknowledgements are framed
 * into the pending buffer, which reaches the session only when flush runs. Parsing state, the
 * input buffer and pending output are guarded by the object's lock; pings, streams and counters
 * use their own. Ping results, the handshake result and function processing run after receive
 * releases the lock.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class NetConnection implements INetConnection
{
	/**
	 * Size of each random handshake block; chunk stream ids carry control messages, commands and
	 * stream commands.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int CHUNKSTREAM_CONTROL = 2;
	public static final int CHUNKSTREAM_COMMAND = 3;
	public static final int CHUNKSTREAM_STREAM = 8;
	/**
	 * Milliseconds before an unanswered ping is reported, and between keep-alive pings.
	 */
	public static final long PING_TIMEOUT = 10000;
	public static final long IDLE_PING_INTERVAL = 30000;
	public static final String FUNCTION_CONNECT = "connect";
	public static final String FUNCTION_RESULT = "_result";

	private static final SecureRandom random = new SecureRandom();

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private int clientId = -1;
	private String streamType = null;
	private IoSession session = null;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;
	private long idleFrequency = 1000;

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	private long lastIdlePingTime = 0;

	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	/**
	 * Ping id to an array of the result callback and the send time in milliseconds.
	 */
	private Map<Integer, Object[]> pings = new HashMap<Integer, Object[]>();
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private List<IOPerformanceCounter> ioPerformanceCounters = new ArrayList<IOPerformanceCounter>();

	/**
	 * 0 before the handshake, 1 after the opening block is sent, 2 once the reply arrived and
	 * chunks are parsed.
	 */
	private int handshakeState = 0;
	/**
	 * Received bytes not yet consumed; an incomplete chunk stays here until more data arrives.
	 */
	private byte[] inBuffer = new byte[0];
	/**
	 * Last header per chunk stream id, supplying the fields that shorter headers (fmt 1 to 3)
	 * leave out.
	 */
	private Map<Integer, AMFObj> inChunkStreams = new HashMap<Integer, AMFObj>();
	/**
	 * Partial message bodies per chunk stream id, filled across chunks.
	 */
	private Map<Integer, ByteArrayOutputStream> inBodies = new HashMap<Integer, ByteArrayOutputStream>();
	private int receiveChunkSize = 128;
	private long bytesReceived = 0;
	/**
	 * Total received at the last acknowledgement, and the window size the peer set; 0 means no
	 * acknowledgements are sent.
	 */
	private long lastAckBytes = 0;
	private long windowAckSize = 0;
	/**
	 * Ping reply ids collected during parsing and handled after the lock is released.
	 */
	private List<Integer> pingResponses = new ArrayList<Integer>();

	private int sendChunkSize = 128;
	/**
	 * Outgoing bytes waiting for flush.
	 */
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public int getNetConnectionId()
	{
		return this.netConnectionId;
	}

	public int getClientId()
	{
		return this.clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getStreamType()
	{
		return this.streamType;
	}

	public IoSession getSession()
	{
		return this.session;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void addIOPerformance(IOPerformanceCounter counter)
	{
		synchronized(this.ioPerformanceCounters)
		{
			this.ioPerformanceCounters.add(counter);
		}
	}

	public MediaStreamMap getStreams()
	{
		return this.appInstance.getStreams();
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(this.streams)
		{
			if (!this.streams.contains(stream))
				this.streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(this.streams)
		{
			this.streams.remove(stream);
		}
	}

	public NetConnectionCallResults getCallResults()
	{
		return this.callResults;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return this.idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public long getIdleFrequency()
	{
		return this.idleFrequency;
	}

	public long getLastValidateTime()
	{
		return this.lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return this.validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return this.lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getLastIdlePingTime()
	{
		return this.lastIdlePingTime;
	}

	public void connect(String host, int port, int timeout, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		NetConnectionConnection connection = ((VHost)this.appInstance.getVHost()).getNetConnectionConnection();
		IoSession newSession = connection.connect(new NetConnectionSessionHandler(this), host, port, timeout);
		synchronized(this)
		{
			this.session = newSession;
		}
		// flush returns while the session is null, so anything queued earlier is sent here.
		flush();
	}

	private synchronized void queue(byte[] bytes)
	{
		this.pending.write(bytes, 0, bytes.length);
	}

	private void writeMessage(int chunkStreamId, int type, int src, long timecode, byte[] body)
	{
		try
		{
			synchronized(this)
			{
				// Framing and splitting into chunks of sendChunkSize is done by ResponseFunction;
				// a failure is logged and the message dropped.
				ResponseFunction.writeMessage(this.pending, chunkStreamId, timecode, type, src, body, this.sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error("NetConnection.writeMessage: " + e.toString());
		}
	}

	public synchronized void flush()
	{
		// Drains everything pending in one session write, then counts those bytes on each counter.
		if (this.session == null || this.pending.size() == 0)
			return;
		byte[] bytes = this.pending.toByteArray();
		this.pending.reset();
		this.session.write(ByteBuffer.wrap(bytes));
		synchronized(this.ioPerformanceCounters)
		{
			for (IOPerformanceCounter counter : this.ioPerformanceCounters)
				counter.incrementBytesOut(bytes.length);
		}
	}

	private static AMFData toAMFData(Object param)
	{
		// null becomes an empty item, numbers become doubles (Integer 5 becomes 5.0), and unknown
		// types their toString text.
		if (param == null)
			return new AMFDataItem();
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		return new AMFDataItem(param.toString());
	}

	private void sendCommand(int chunkStreamId, int src, AMFDataList list)
	{
		// Commands are message type 20 with timecode 0.
		writeMessage(chunkStreamId, 20, src, 0, list.serialize());
	}

	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(FUNCTION_CONNECT));
		// The id registered with callResults is the transaction id the reply will carry.
		list.add(new AMFDataItem(this.callResults.add(result)));
		list.add(connectObj == null ? new AMFDataObj() : connectObj);
		sendCommand(CHUNKSTREAM_COMMAND, 0, list);
	}

	public void call(String functionName, INetConnectionCallResult result, Object... params)
	{
		call(functionName, null, result, params);
	}

	public void call(String functionName, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(functionName));
		// Transaction id 0 when no result is wanted, then an empty item before the parameters.
		list.add(new AMFDataItem(result == null ? 0 : this.callResults.add(result)));
		list.add(new AMFDataItem());
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				list.add(toAMFData(params[i]));
		}
		int src = stream == null ? 0 : stream.getSrc();
		// A stream call goes on chunk stream 8 with the stream's src; other calls use chunk stream
		// 3 and src 0. Nothing is flushed here.
		sendCommand(stream == null ? CHUNKSTREAM_COMMAND : CHUNKSTREAM_STREAM, src, list);
	}

	private void sendUserControl(int event, int value)
	{
		// Type 4 body: 2-byte event then 4-byte value, big-endian; event 6 with value 0x01020304
		// gives 00 06 01 02 03 04.
		byte[] body = new byte[6];
		body[0] = (byte)((event >> 8) & 0xFF);
		body[1] = (byte)(event & 0xFF);
		body[2] = (byte)((value >> 24) & 0xFF);
		body[3] = (byte)((value >> 16) & 0xFF);
		body[4] = (byte)((value >> 8) & 0xFF);
		body[5] = (byte)(value & 0xFF);
		writeMessage(CHUNKSTREAM_CONTROL, 4, 0, 0, body);
	}

	private void sendInt(int type, long value)
	{
		// Low 32 bits of value, big-endian, on the control chunk stream.
		byte[] body = new byte[4];
		body[0] = (byte)((value >> 24) & 0xFF);
		body[1] = (byte)((value >> 16) & 0xFF);
		body[2] = (byte)((value >> 8) & 0xFF);
		body[3] = (byte)(value & 0xFF);
		writeMessage(CHUNKSTREAM_CONTROL, type, 0, 0, body);
	}

	public void ping(INetConnectionPingResult result)
	{
		long now = System.currentTimeMillis();
		// Id is the current time masked to 31 bits, stepped up while taken, so pings sent in the
		// same millisecond stay distinct.
		int id = (int)(now & 0x7FFFFFFF);
		synchronized(this.pings)
		{
			while (this.pings.containsKey(Integer.valueOf(id)))
				id++;
			this.pings.put(Integer.valueOf(id), new Object[]{result, Long.valueOf(now)});
		}
		sendUserControl(6, id);
		flush();
	}

	private void handlePingResponse(int id)
	{
		Object[] holder = null;
		synchronized(this.pings)
		{
			holder = this.pings.remove(Integer.valueOf(id));
		}
		// Unknown ids, such as those from checkLastIdlePing which are never stored, are ignored.
		if (holder == null || holder[0] == null)
			return;
		// Reports a reply with elapsed milliseconds and the flag true.
		long elapsed = System.currentTimeMillis() - ((Long)holder[1]).longValue();
		((INetConnectionPingResult)holder[0]).onResult(this, elapsed, id, true);
	}

	public void checkPingTimeout()
	{
		long now = System.currentTimeMillis();
		List<Object[]> timedOut = new ArrayList<Object[]>();
		synchronized(this.pings)
		{
			for (Iterator<Map.Entry<Integer, Object[]>> i = this.pings.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry<Integer, Object[]> entry = i.next();
				Object[] holder = entry.getValue();
				// Entries older than PING_TIMEOUT are removed now; callbacks run after the loop,
				// with flag false, so one that starts a new ping cannot change the map
				// mid-iteration.
				if (now - ((Long)holder[1]).longValue() > PING_TIMEOUT)
				{
					i.remove();
					timedOut.add(new Object[]{holder[0], holder[1], entry.getKey()});
				}
			}
		}
		for (Object[] holder : timedOut)
		{
			if (holder[0] != null)
				((INetConnectionPingResult)holder[0]).onResult(this, now - ((Long)holder[1]).longValue(), ((Integer)holder[2]).intValue(), false);
		}
	}

	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		// Only once the handshake is done; every IDLE_PING_INTERVAL a ping goes out that is not
		// stored in pings.
		if (this.handshakeState < 2)
			return;
		if (now - this.lastIdlePingTime >= IDLE_PING_INTERVAL)
		{
			this.lastIdlePingTime = now;
			sendUserControl(6, (int)(now & 0x7FFFFFFF));
			flush();
		}
	}

	public void doIdle()
	{
		// Fields are read once into locals so both checks and the call use the same values.
		INetConnectionIdle handler = this.idleHandler;
		IoSession session = this.session;
		if (handler != null && session != null)
			handler.onIdle(this, session);
		flush();
	}

	public void startHandshake()
	{
		// Version byte 3, then a 1536-byte block of random bytes whose first 8 bytes are zeroed.
		byte[] c0c1 = new byte[1 + HANDSHAKE_SIZE];
		random.nextBytes(c0c1);
		c0c1[0] = 3;
		for (int i = 1; i < 9; i++)
			c0c1[i] = 0;
		queue(c0c1);
		this.handshakeState = 1;
		flush();
	}

	public void receive(byte[] bytes)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		List<Integer> pingIds = null;
		boolean handshakeDone = false;
		synchronized(this)
		{
			this.bytesReceived += bytes.length;
			byte[] buf = new byte[this.inBuffer.length + bytes.length];
			System.arraycopy(this.inBuffer, 0, buf, 0, this.inBuffer.length);
			System.arraycopy(bytes, 0, buf, this.inBuffer.length, bytes.length);
			this.inBuffer = buf;

			if (this.handshakeState == 1)
			{
				// Waits for the version byte and two blocks, 1 + 2 * 1536 = 3073 bytes; the peer's
				// first block (bytes 1 to 1536) is echoed back and any bytes after them are kept.
				if (this.inBuffer.length < 1 + 2 * HANDSHAKE_SIZE)
					return;
				byte[] c2 = new byte[HANDSHAKE_SIZE];
				System.arraycopy(this.inBuffer, 1, c2, 0, HANDSHAKE_SIZE);
				queue(c2);
				byte[] rest = new byte[this.inBuffer.length - (1 + 2 * HANDSHAKE_SIZE)];
				System.arraycopy(this.inBuffer, 1 + 2 * HANDSHAKE_SIZE, rest, 0, rest.length);
				this.inBuffer = rest;
				this.handshakeState = 2;
				handshakeDone = true;
			}

			if (this.handshakeState >= 2)
				parseChunks(functions);

			// Acknowledges once half the window has arrived since the last one: window 2500000
			// sends a type 3 message after 1250000 more bytes, holding the total's low 32 bits.
			if (this.windowAckSize > 0 && this.bytesReceived - this.lastAckBytes >= this.windowAckSize / 2)
			{
				this.lastAckBytes = this.bytesReceived;
				sendInt(3, this.bytesReceived & 0xFFFFFFFFL);
			}

			// The list is swapped for a new one so the ids can be handled outside the lock.
			if (this.pingResponses.size() > 0)
			{
				pingIds = this.pingResponses;
				this.pingResponses = new ArrayList<Integer>();
			}
		}

		if (pingIds != null)
		{
			for (Integer pingId : pingIds)
				handlePingResponse(pingId.intValue());
		}

		synchronized(this.ioPerformanceCounters)
		{
			for (IOPerformanceCounter counter : this.ioPerformanceCounters)
				counter.incrementBytesIn(bytes.length);
		}

		if (handshakeDone && this.handshakeResult != null)
		{
			// The echoed block is only queued, so it is flushed before the handshake callback
			// runs.
			flush();
			this.handshakeResult.onResult(this, null, null);
		}

		if (functions.size() > 0)
			NetConnectionProcessFunctions.processFunctions(this, functions);
	}

	private static int readInt(byte[] buf, int pos, int len)
	{
		int ret = 0;
		// Big-endian unsigned read of up to four bytes: 01 02 03 with len 3 gives 0x010203 =
		// 66051.
		for (int i = 0; i < len; i++)
			ret = (ret << 8) | (buf[pos + i] & 0xFF);
		return ret;
	}

	private void parseChunks(List<RequestFunction> functions)
	{
		byte[] buf = this.inBuffer;
		int pos = 0;
		while (pos < buf.length)
		{
			int avail = buf.length - pos;
			// Top two bits are the header format and low six the chunk stream id: 0x43 gives fmt
			// 1, id 3. Ids 0 and 1 mean the real id follows in one or two extra bytes, offset by
			// 64.
			int fmt = (buf[pos] >> 6) & 0x03;
			int csid = buf[pos] & 0x3F;
			int headerLen = 1;
			if (csid == 0)
			{
				if (avail < 2)
					break;
				csid = 64 + (buf[pos + 1] & 0xFF);
				headerLen = 2;
			}
			else if (csid == 1)
			{
				if (avail < 3)
					break;
				csid = 64 + (buf[pos + 1] & 0xFF) + ((buf[pos + 2] & 0xFF) << 8);
				headerLen = 3;
			}
			// Message header length by format: 11, 7, 3 or 0 bytes; fields not present keep the
			// stored values.
			int msgHeaderLen = fmt == 0 ? 11 : (fmt == 1 ? 7 : (fmt == 2 ? 3 : 0));
			if (avail < headerLen + msgHeaderLen)
				break;

			AMFObj obj = this.inChunkStreams.get(Integer.valueOf(csid));
			if (obj == null)
				obj = new AMFObj(csid, 0);

			int p = pos + headerLen;
			long ts = 0;
			int size = obj.getSize();
			int type = obj.getType();
			int src = obj.getSrc();
			if (fmt <= 2)
				ts = readInt(buf, p, 3);
			if (fmt <= 1)
			{
				size = readInt(buf, p + 3, 3);
				type = buf[p + 6] & 0xFF;
			}
			// The message stream id is little-endian, unlike the other header fields.
			if (fmt == 0)
				src = (buf[p + 7] & 0xFF) | ((buf[p + 8] & 0xFF) << 8) | ((buf[p + 9] & 0xFF) << 16) | ((buf[p + 10] & 0xFF) << 24);
			p += msgHeaderLen;

			// A 3-byte timestamp of 0xFFFFFF means 4 more bytes follow; for fmt 3 the stored flag
			// decides, and the extra bytes are skipped without changing the timestamp.
			boolean extended = fmt <= 2 ? ts == 0xFFFFFF : obj.isLongTimecode();
			if (extended)
			{
				if (buf.length - p < 4)
					break;
				long ext = readInt(buf, p, 4) & 0xFFFFFFFFL;
				if (fmt <= 2)
					ts = ext;
				p += 4;
			}

			ByteArrayOutputStream body = this.inBodies.get(Integer.valueOf(csid));
			int have = body == null ? 0 : body.size();
			// One chunk carries at most receiveChunkSize body bytes: a 300-byte message at 128
			// arrives as 128, 128 and 44.
			int dataLen = Math.min(this.receiveChunkSize, size - have);
			if (dataLen < 0)
				dataLen = 0;
			// Each break leaves pos at the chunk's start, so the whole chunk is parsed again when
			// more data arrives.
			if (buf.length - p < dataLen)
				break;

			// the whole chunk is here: take its header
			this.inChunkStreams.put(Integer.valueOf(csid), obj);
			if (fmt <= 2)
				obj.setLongTimecode(extended);
			obj.setSize(size);
			obj.setType(type);
			obj.setSrc(src);
			// Timestamps apply only at a message's first chunk: fmt 0 sets the absolute time, fmt
			// 1 and 2 add their delta, and fmt 3 repeats the previous delta.
			if (have == 0)
			{
				if (fmt == 0)
				{
					obj.setAbsTimecodeLong(ts);
					obj.setTimecode(ts);
				}
				else if (fmt <= 2)
				{
					obj.setTimecode(ts);
					obj.incAbsTimecode(ts);
				}
				else
					obj.incAbsTimecode(obj.getTimecode());
			}

			if (body == null)
			{
				body = new ByteArrayOutputStream();
				this.inBodies.put(Integer.valueOf(csid), body);
			}
			body.write(buf, p, dataLen);
			p += dataLen;
			pos = p;

			// A complete message is copied out and the body reset for the next message on this
			// chunk stream.
			if (body.size() >= size)
			{
				byte[] message = body.toByteArray();
				body.reset();
				handleMessage(csid, obj, message, functions);
			}
		}

		byte[] rest = new byte[buf.length - pos];
		System.arraycopy(buf, pos, rest, 0, rest.length);
		this.inBuffer = rest;
	}

	private void handleMessage(int csid, AMFObj obj, byte[] message, List<RequestFunction> functions)
	{
		int type = obj.getType();
		int src = obj.getSrc();
		long timecode = obj.getAbsTimecode();
		switch (type)
		{
			case 1:
				if (message.length >= 4)
				{
					// Type 1 sets the incoming chunk size, with the top bit masked off and zero
					// ignored.
					int chunkSize = readInt(message, 0, 4) & 0x7FFFFFFF;
					if (chunkSize > 0)
						this.receiveChunkSize = chunkSize;
				}
				break;
			case 4:
				if (message.length >= 6)
				{
					int event = readInt(message, 0, 2);
					int value = readInt(message, 2, 4);
					// A user-control event 6 is answered at once with event 7 and the same value;
					// an event 7 is collected as a ping reply.
					if (event == 6)
						sendUserControl(7, value);
					else if (event == 7)
						this.pingResponses.add(Integer.valueOf(value));
				}
				break;
			case 5:
				if (message.length >= 4)
					this.windowAckSize = readInt(message, 0, 4) & 0xFFFFFFFFL;
				break;
			case 6:
				if (message.length >= 4)
					sendInt(5, readInt(message, 0, 4) & 0xFFFFFFFFL);
				break;
			case 8:
			case 9:
			case 15:
			case 18:
			{
				// Types 8, 9, 15 and 18 on a stream go to addMediaData; 15 and 18 are also queued
				// as functions, and types 17 and 20 only as functions.
				if (src > 0)
					addMediaData(type, src, timecode, message);
				if (type == 15 || type == 18)
					functions.add(createFunction(csid, obj, message));
				break;
			}
			case 17:
			case 20:
				functions.add(createFunction(csid, obj, message));
				break;
			default:
				break;
		}
	}

	private RequestFunction createFunction(int csid, AMFObj obj, byte[] message)
	{
		RequestFunction function = new RequestFunction();
		function.setSize(message.length);
		function.setSrc(obj.getSrc());
		function.setType(obj.getType());
		function.setTimecode(obj.getAbsTimecode());
		// The chunk stream id is stored as the function's WMS number.
		function.setWmsNumber(csid);
		function.addData(message, 0, message.length);
		return function;
	}

	private void addMediaData(int type, int src, long timecode, byte[] message)
	{
		try
		{
			IMediaStream stream = getStreams().getStream(this, src);
			if (stream == null)
				return;
			// media of the played stream goes into the stream that the receiver publishes
			if (this.targetStream != null)
				stream = this.targetStream;
			// Type 8 fills the stream's audio packet, 9 its video packet, and any other type a
			// data packet that keeps the type.
			if (type == 8)
			{
				stream.setAudioSize(message.length);
				stream.setAudioTC(timecode);
				stream.startAudioPacket();
				stream.addAudioData(message, 0, message.length);
			}
			else if (type == 9)
			{
				stream.setVideoSize(message.length);
				stream.setVideoTC(timecode);
				stream.startVideoPacket();
				stream.addVideoData(message, 0, message.length);
			}
			else
			{
				stream.setDataType(type);
				stream.setDataSize(message.length);
				stream.setDataTC(timecode);
				stream.startDataPacket();
				stream.addDataData(message, 0, message.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error("NetConnection.addMediaData: " + e.toString());
		}
	}

	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// Only a request whose second element is a non-zero number gets a reply.
		if (params == null || params.size() < 2)
			return;
		AMFData idData = params.get(1);
		if (idData == null || idData.getType() != AMFData.DATA_TYPE_NUMBER)
			return;
		double id = params.getDouble(1);
		if (id == 0)
			return;
		// The reply is the name _result, the same transaction id and an empty item, flushed at
		// once.
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(FUNCTION_RESULT));
		list.add(new AMFDataItem(id));
		list.add(new AMFDataItem());
		sendCommand(CHUNKSTREAM_COMMAND, 0, list);
		flush();
	}
}
