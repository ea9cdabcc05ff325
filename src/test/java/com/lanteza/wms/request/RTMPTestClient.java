package com.lanteza.wms.request;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Test side of an RTMP connection to a vhost host port on 127.0.0.1 (plain handshake, chunked messages).
 */
public class RTMPTestClient
{
	/** a vhost created and started as Server.startVHost does, with one host port bound on 127.0.0.1 */
	public static class TestVHost
	{
		public IVHost vhost;
		public File home;
		public int port;
	}

	public static TestVHost startVHost(String name, String... appNames) throws Exception
	{
		TestVHost t = new TestVHost();
		// One folder per application name is created under the temporary home directory.
		t.home = Files.createTempDirectory(name).toFile();
		for (String appName : appNames)
			new File(t.home, appName).mkdirs();
		Server server = Server.getInstance();
		// The server is initialised before the vhost singleton is fetched and configured.
		server.initServer();
		t.vhost = VHostSingleton.getInstance(name, true);
		// the home path is joined to application names without a separator (hidden string)
		VHostSingleton.init(name, t.home.getAbsolutePath() + File.separator);
		// VHost.xml would name the response buffer class (hidden): set it as VHostUtils does
		((VHost)t.vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		// The OS picks a free ephemeral port, and the socket is closed so the port is released
		// before bindHostPort takes it.
		try (ServerSocket ss = new ServerSocket(0))
		{
			t.port = ss.getLocalPort();
		}
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(t.port);
		server.bindHostPort(t.vhost, hostPort);
		return t;
	}

	public static void stopVHost(TestVHost t)
	{
		// A null holder or vhost is ignored, so cleanup can run after a failed start.
		if (t != null && t.vhost != null)
			Server.getInstance().stopVHost(t.vhost.getName());
	}

	/** an AMF0 connect command as a Flash client sends it */
	public static byte[] connectCommand(String app)
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", new AMFDataItem(app));
		obj.put("flashVer", new AMFDataItem("LNX 11,2,202,235"));
		obj.put("tcUrl", new AMFDataItem("rtmp://127.0.0.1/" + app));
		obj.put("fpad", new AMFDataItem(false));
		obj.put("audioCodecs", new AMFDataItem(3575.0));
		obj.put("objectEncoding", new AMFDataItem(0.0));
		// The command list holds the command name, transaction id 1.0 and the command object, in
		// that order.
		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		list.add(obj);
		return list.serialize();
	}

	public static class Message
	{
		public int type;
		public int streamId;
		public byte[] body;
	}

	private Socket socket;
	private OutputStream out;
	private DataInputStream in;
	/**
	 * Starts at RTMP's default of 128 bytes; read replaces it when a type 1 message arrives.
	 */
	private int inChunkSize = 128;
	/**
	 * Keyed by chunk stream id, each entry holds timestamp, length, type and stream id, so later
	 * chunks with shorter headers reuse the fields they leave out.
	 */
	private Map<Integer, int[]> headers = new HashMap<Integer, int[]>();
	/**
	 * Bodies still being gathered, per chunk stream id, so messages interleaved across chunk
	 * streams don't mix.
	 */
	private Map<Integer, ByteArrayOutputStream> partial = new HashMap<Integer, ByteArrayOutputStream>();
	public byte[] c1;
	public byte[] s0s1s2;

	public RTMPTestClient(int port) throws IOException
	{
		this.socket = new Socket("127.0.0.1", port);
		// With a 5000 ms read timeout a missing reply throws SocketTimeoutException instead of
		// blocking the test forever.
		this.socket.setSoTimeout(5000);
		this.out = this.socket.getOutputStream();
		this.in = new DataInputStream(this.socket.getInputStream());
	}

	/** C0+C1 (given C1, 1536 bytes), reads S0+S1+S2; returns them */
	public byte[] handshakeStart(int version, byte[] c1) throws IOException
	{
		this.c1 = c1;
		this.out.write(version);
		this.out.write(c1);
		this.out.flush();
		// 3073 is 1 + 2 × 1536: S0 then S1 then S2.
		this.s0s1s2 = new byte[3073];
		this.in.readFully(this.s0s1s2);
		return this.s0s1s2;
	}

	/** a plain handshake (C1 with a zero version field) */
	public void handshake() throws IOException
	{
		// Bytes 0 to 7 stay zero, giving zero time and version fields; the rest is filler, i * 7
		// truncated to a byte.
		byte[] c1 = new byte[RequestConnectHandshake.HANDSHAKE_SIZE];
		for (int i = 8; i < c1.length; i++)
			c1[i] = (byte)(i * 7);
		handshakeStart(3, c1);
	}

	/** C2 (echo of S1) followed by the first message */
	public void finishHandshake(int csid, int type, int streamId, byte[] body) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Copies S1 from offset 1 (past S0) as C2. handshakeStart must have run first, or s0s1s2
		// is null.
		bos.write(this.s0s1s2, 1, RequestConnectHandshake.HANDSHAKE_SIZE);
		bos.write(chunk(csid, type, streamId, body));
		this.out.write(bos.toByteArray());
		this.out.flush();
	}

	public void send(int csid, int type, int streamId, byte[] body) throws IOException
	{
		this.out.write(chunk(csid, type, streamId, body));
		this.out.flush();
	}

	/** from now on the bytes from the server are decrypted with this cipher (RTMPE) */
	public void setInCipher(final com.lanteza.wms.request.IRTMPEncrypt cipher)
	{
		final java.io.InputStream raw = this.in;
		// Every read made after this call, including readFully in read, passes through the
		// wrapper.
		this.in = new DataInputStream(new java.io.FilterInputStream(raw)
		{
			public int read() throws IOException
			{
				byte[] one = new byte[1];
				// The single-byte read goes through the array read so it is transformed too; -1
				// marks end of stream.
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				int n = raw.read(b, off, len);
				// Only bytes actually received are transformed; a return of -1 or 0 passes through
				// untouched.
				if (n > 0)
					cipher.encrypt(b, off, n);
				return n;
			}
		});
	}

	/** the chunk size of the server's messages (announced in the connect reply) */
	public void setInChunkSize(int inChunkSize)
	{
		this.inChunkSize = inChunkSize;
	}

	public byte[] readRaw(int len) throws IOException
	{
		byte[] data = new byte[len];
		this.in.readFully(data);
		return data;
	}

	public void sendRaw(byte[] data) throws IOException
	{
		this.out.write(data);
		this.out.flush();
	}

	public static byte[] chunk(int csid, int type, int streamId, byte[] body)
	{
		return chunk(csid, type, streamId, body, 128);
	}

	/**
	 * Writes one type 0 header (timestamp 0, 24-bit big-endian length, type, little-endian stream
	 * id), then the body in chunkSize pieces. csid must be 2 to 63 to fit the one-byte basic
	 * header. Example: 300 bytes at 128 give 12 + 128, then 1 + 128, then 1 + 44, 314 bytes in
	 * all. An empty body yields the header alone.
	 */
	public static byte[] chunk(int csid, int type, int streamId, byte[] body, int chunkSize)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(csid);
		bos.write(new byte[]{0, 0, 0, (byte)(body.length >> 16), (byte)(body.length >> 8), (byte)body.length, (byte)type,
			(byte)streamId, (byte)(streamId >> 8), (byte)(streamId >> 16), (byte)(streamId >> 24)}, 0, 11);
		int pos = 0;
		while (pos < body.length)
		{
			int n = Math.min(chunkSize, body.length - pos);
			// Pieces after the first carry only a type 3 header, 0xC0 | csid.
			if (pos > 0)
				bos.write(0xC0 | csid);
			bos.write(body, pos, n);
			pos += n;
		}
		return bos.toByteArray();
	}

	/** the next whole message the server sends */
	public Message read() throws IOException
	{
		while (true)
		{
			int b0 = this.in.readUnsignedByte();
			int fmt = b0 >> 6;
			int csid = b0 & 0x3f;
			// Ids 0 and 1 select the two- and three-byte forms; the three-byte form stores its id
			// little-endian after the offset of 64.
			if (csid == 0)
				csid = 64 + this.in.readUnsignedByte();
			else if (csid == 1)
				csid = 64 + this.in.readUnsignedByte() + 256 * this.in.readUnsignedByte();
			int[] h = this.headers.get(csid);
			if (h == null)
				h = new int[4]; // timestamp, length, type, stream id
			// Format 3 reads no header fields and uses the stored ones unchanged.
			if (fmt <= 2)
			{
				int ts = read3();
				if (fmt <= 1)
				{
					h[1] = read3();
					h[2] = this.in.readUnsignedByte();
					if (fmt == 0)
					{
						byte[] sid = new byte[4];
						this.in.readFully(sid);
						h[3] = (sid[0] & 0xff) | (sid[1] & 0xff) << 8 | (sid[2] & 0xff) << 16 | (sid[3] & 0xff) << 24;
					}
				}
				// An extended timestamp is read only to consume it; h[0] keeps 0xffffff.
				if (ts == 0xffffff)
					this.in.readInt();
				h[0] = ts;
			}
			this.headers.put(csid, h);
			ByteArrayOutputStream buf = this.partial.get(csid);
			if (buf == null)
				this.partial.put(csid, buf = new ByteArrayOutputStream());
			// Reads at most one chunk, capped by what the message still lacks. Example: length 300
			// at 128 bytes takes three passes of 128, 128 and 44.
			int n = Math.min(this.inChunkSize, h[1] - buf.size());
			byte[] data = new byte[n];
			this.in.readFully(data);
			buf.write(data);
			if (buf.size() >= h[1])
			{
				// The header stays stored for later chunks, but the body buffer is dropped so the
				// next message starts empty.
				this.partial.remove(csid);
				Message m = new Message();
				m.type = h[2];
				m.streamId = h[3];
				m.body = buf.toByteArray();
				if (m.type == 1)
					this.inChunkSize = ((m.body[0] & 0x7f) << 24) | ((m.body[1] & 0xff) << 16) | ((m.body[2] & 0xff) << 8) | (m.body[3] & 0xff);
				return m;
			}
		}
	}

	/** reads messages until one of the given type arrives */
	public Message readType(int type) throws IOException
	{
		// Messages of other types are discarded; if none arrives, the socket timeout ends the wait
		// with an exception.
		while (true)
		{
			Message m = read();
			if (m.type == type)
				return m;
		}
	}

	private int read3() throws IOException
	{
		return (this.in.readUnsignedByte() << 16) | (this.in.readUnsignedByte() << 8) | this.in.readUnsignedByte();
	}

	/** the server side client of this connection */
	public Client serverClient(IVHost vhost) throws Exception
	{
		int localPort = this.socket.getLocalPort();
		// The server assigns a client id only after it has processed the connect, so this polls up
		// to 50 times, 20 ms apart (about 1 s), and returns null if no client appears.
		for (int tries = 0; tries < 50; tries++)
		{
			for (Object obj : ((VHost)vhost).getSessions())
			{
				IoSession session = (IoSession)obj;
				// The server session's remote port equals this socket's local port.
				if (((InetSocketAddress)session.getRemoteAddress()).getPort() != localPort)
					continue;
				RtmpSessionInfo info = ServerHandler.getSessionInfo(session);
				if (info != null && info.getClientId() >= 0)
					return (Client)vhost.getClient(info.getClientId());
			}
			Thread.sleep(20);
		}
		return null;
	}

	public void close()
	{
		try
		{
			// Close errors are ignored so cleanup never fails a test.
			this.socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
