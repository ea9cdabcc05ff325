package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.module.ModuleRTPManager;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4LATM;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.IoSession;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RTP ingest of H.264 (RFC 3984) into an application's stream, over an RTSP connection of a bound
 * host port (interleaved $-frames) and straight into a track's RTP handler; RTP playback of H.264 packets
 * through the packetizer onto an interleaved track.
 *
 * Where this starts: RTSP requests over the socket reach RTSPRequestAdapter, but RTSPRequestMessage can't
 * read their headers (its charset and header names are hidden strings), and DESCRIBE/SETUP/ANNOUNCE would
 * then meet the licence check of RTSPRequestAdapter.getSession; so the test builds the RTP session, stream
 * and track the way RTPUtils/RTSPCore do and hangs the track on the connection as RTPTrack.attachToWMSSession
 * does after an interleaved SETUP. The application's live stream (LiveReceiver) drops packets without a
 * licence, so the stream type the app instance asks for is declared with a recording stream class.
 */
public class RTSPRTPTest
{
	/** a stream type class that keeps the video packets written to it (header + payload, timecode) */
	public static class RecordingStream extends MediaStream
	{
		public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
		public final List<Long> timecodes = Collections.synchronizedList(new ArrayList<Long>());
		private ByteArrayOutputStream current = null;

		public void publish()
		{
		}

		public void trim()
		{
		}

		public void startVideoPacket()
		{
			this.current = new ByteArrayOutputStream();
		}

		public void addVideoData(byte[] data, int offset, int length)
		{
			this.current.write(data, offset, length);
			if (this.current.size() == this.videoSize)
			{
				this.frames.add(this.current.toByteArray());
				this.timecodes.add(this.videoTC);
			}
		}
	}

	private static IVHost vhost = null;
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void setUpServer() throws Exception
	{
		File home = Files.createTempDirectory("rtspingest").toFile();
		// VHost.applicationExists looks for the folder [home path][separator][app name]; the separator is hidden (empty)
		new File(home.getAbsolutePath() + "live").mkdirs();
		Bootstrap.setServerHome(home.getAbsolutePath());
		Server.getInstance().initServer();
		vhost = VHostSingleton.getInstance("rtspingest", true);
		VHostSingleton.init("rtspingest", home.getAbsolutePath());
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		StreamItem item = new StreamItem(appInstance.getStreamType());
		item.setBaseClass(RecordingStream.class.getName());
		vhost.getStreamTypes().addStreamDef(item);
		vhost.getRTPContext().getDePacketizerList().put("h264", new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));
	}

	/** an RTP session and publishing stream with one H.264 video track, as RTPUtils sets up a pulled stream */
	private static RTPTrack newPublishTrack(String name)
	{
		return newPublishTrack(name, -1, null);
	}

	private static RTPTrack newPublishTrack(String name, int udpPort, String host)
	{
		RTPContext context = vhost.getRTPContext();
		RTPSession session = new RTPSession(context.getSessions().getNextSessionId());
		context.getSessions().addSession(session);
		session.setAppInstance(appInstance);
		RTPStream rtpStream = new RTPStream(context, name);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpStream.setAppName(appInstance.getApplication().getName());
		rtpStream.setAppInstanceName(appInstance.getName());
		rtpStream.setStreamName(name);
		session.addRTSPStream(rtpStream);
		RTPRequestStatus status = new RTPRequestStatus();
		assertTrue(rtpStream.createStream(status));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE); // timecodes from the RTP timestamps, no RTCP sender report needed
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setRTPDePacketizerName("h264");
		if (udpPort > 0)
		{
			rtpStream.setHost(host);
			track.setRTPInPortNum(udpPort);
			track.setRTCPInPortNum(udpPort + 1);
		}
		track.setup(status, null);
		assertNotNull(track.getRTPDePacketizer());
		return track;
	}

	static byte[] rtp(int seq, long ts, boolean marker, int... payload)
	{
		byte[] b = new byte[12 + payload.length];
		b[0] = (byte)0x80;
		b[1] = (byte)((marker ? 0x80 : 0) | 96);
		b[2] = (byte)(seq >> 8);
		b[3] = (byte)seq;
		b[4] = (byte)(ts >> 24);
		b[5] = (byte)(ts >> 16);
		b[6] = (byte)(ts >> 8);
		b[7] = (byte)ts;
		b[8] = 0x11;
		b[11] = 0x22;
		for (int i = 0; i < payload.length; i++)
			b[12 + i] = (byte)payload[i];
		return b;
	}

	static final int[] SPS = {0x67, 0x42, 0x00, 0x1e, 0x95};
	static final int[] PPS = {0x68, 0xce, 0x38, 0x80};
	static final int[] PFRAME = {0x41, 0x9a, 0x01, 0x02};

	/**
	 * RTP packets of 5 frames, 9000 ticks (100 ms) apart, from sequence number seq on: a P frame that ends the
	 * initial resync; SPS, PPS and an IDR split in three FU-A fragments; three P frames.
	 */
	static List<byte[]> fivePackets(int seq)
	{
		List<byte[]> ret = new ArrayList<byte[]>();
		ret.add(rtp(seq++, 0, true, PFRAME));
		ret.add(rtp(seq++, 9000, false, SPS));
		ret.add(rtp(seq++, 9000, false, PPS));
		ret.add(rtp(seq++, 9000, false, 0x7c, 0x85, 0x88, 0x84));
		ret.add(rtp(seq++, 9000, false, 0x7c, 0x05, 0x21, 0xa0));
		ret.add(rtp(seq++, 9000, true, 0x7c, 0x45, 0x33));
		for (int i = 2; i <= 4; i++)
			ret.add(rtp(seq++, 9000 * i, true, PFRAME));
		return ret;
	}

	/** the key frame of fivePackets as written to the stream: FLV video header, 4 byte length prefixed NAL units */
	static final byte[] KEYFRAME = bytes(0x17, 0x01, 0, 0, 0, 0, 0, 0, 5, 0x67, 0x42, 0x00, 0x1e, 0x95, 0, 0, 0, 4, 0x68, 0xce, 0x38, 0x80,
			0, 0, 0, 6, 0x65, 0x88, 0x84, 0x21, 0xa0, 0x33);
	static final byte[] INTERFRAME = bytes(0x27, 0x01, 0, 0, 0, 0, 0, 0, 4, 0x41, 0x9a, 0x01, 0x02);

	static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte)v[i];
		return b;
	}

	/** codec config, the key frame at 100 ms and the first P frame at 200 ms (later frames wait for their successors) */
	private static void assertFrames(RecordingStream stream)
	{
		assertEquals(3, stream.frames.size());
		assertEquals(0x17, stream.frames.get(0)[0]);
		assertEquals(0x00, stream.frames.get(0)[1]);
		assertArrayEquals(KEYFRAME, stream.frames.get(1));
		assertArrayEquals(INTERFRAME, stream.frames.get(2));
		assertEquals(100L, (long)stream.timecodes.get(1));
		assertEquals(200L, (long)stream.timecodes.get(2));
	}

	@Test
	public void interleavedRTPOverRTSPConnectionIsPublished() throws Exception
	{
		RTPTrack track = newPublishTrack("cam1");
		RecordingStream stream = (RecordingStream)track.getRTPStream().getStream();

		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		ServerSocket probe = new ServerSocket(0);
		hostPort.setPort(probe.getLocalPort());
		probe.close();
		Server.getInstance().bindHostPort(vhost, hostPort);

		Socket socket = new Socket("127.0.0.1", hostPort.getPort());
		try
		{
			OutputStream out = socket.getOutputStream();
			out.write(("OPTIONS rtsp://127.0.0.1:" + hostPort.getPort() + "/live/cam1 RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();

			// the connection's session info, once the decoder has taken it for RTSP
			RtmpSessionInfo sessionInfo = null;
			for (int i = 0; i < 100 && sessionInfo == null; i++)
			{
				for (Object obj : new ArrayList<Object>(((VHost)vhost).getSessions()))
				{
					RtmpSessionInfo info = ServerHandler.getSessionInfo((IoSession)obj);
					if (info != null && info.getProtocol() == 34 && info.getHostPort() == hostPort)
						sessionInfo = info;
				}
				if (sessionInfo == null)
					Thread.sleep(20);
			}
			assertNotNull(sessionInfo);
			track.setInterleaved(true);
			track.setRTPOutPortNum(0);
			track.setRTCPOutPortNum(1);
			track.attachToWMSSession(sessionInfo);

			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			for (byte[] packet : fivePackets(100))
			{
				frames.write(new byte[]{'$', 0, (byte)(packet.length >> 8), (byte)packet.length});
				frames.write(packet);
			}
			byte[] all = frames.toByteArray();
			// three reads: split inside a $ header and inside an RTP packet
			int[] cuts = {0, 2, 47, all.length};
			for (int i = 0; i + 1 < cuts.length; i++)
			{
				out.write(all, cuts[i], cuts[i + 1] - cuts[i]);
				out.flush();
				Thread.sleep(100);
			}
			for (int i = 0; i < 100 && stream.frames.size() < 3; i++)
				Thread.sleep(20);
		}
		finally
		{
			socket.close();
		}
		assertFrames(stream);
	}

	@Test
	public void sequenceNumberWrapKeepsFramesAndGapDropsUntilNextMarker() throws Exception
	{
		// 65533, 65534, 65535, 0, 1, ...: the wrap is no gap
		RTPTrack track = newPublishTrack("cam2");
		RecordingStream stream = (RecordingStream)track.getRTPStream().getStream();
		for (byte[] packet : fivePackets(65533))
			track.getRTPMessageHandler().handleMessage(null, packet, 0, packet.length);
		assertFrames(stream);

		// a lost packet: the frame it breaks and the frame up to the next marker are dropped, then frames flow again
		RTPTrack gapTrack = newPublishTrack("cam3");
		RecordingStream gapStream = (RecordingStream)gapTrack.getRTPStream().getStream();
		List<byte[]> packets = fivePackets(10);
		packets.remove(7); // the P frame at 300 ms is lost
		for (int i = 5; i <= 8; i++)
			packets.add(rtp(9 + i, 9000 * i, true, PFRAME));
		for (byte[] packet : packets)
			gapTrack.getRTPMessageHandler().handleMessage(null, packet, 0, packet.length);
		// codec config and key frame at 100, 200; 400 (shows the gap) and 500 (ends the resync) dropped; 600
		assertEquals(java.util.Arrays.asList(100L, 100L, 200L, 600L), new ArrayList<Long>(gapStream.timecodes));
	}

	@Test
	public void sdpAndPacketizedFramesComeBackWhole() throws Exception
	{
		// playback: an interleaved track on channels 2/3 of a playing RTP stream, as RTSPCore sets one up
		RTPContext context = vhost.getRTPContext();
		RTPSession session = new RTPSession(context.getSessions().getNextSessionId());
		context.getSessions().addSession(session);
		session.setAppInstance(appInstance);
		RTPStream playStream = new RTPStream(context, "play");
		session.addRTSPStream(playStream);
		RTPTrack playTrack = new RTPTrack("trackID=2");
		playStream.addTrack(playTrack);
		playTrack.setTrackType(9);
		playTrack.setTimescale(90000);
		playTrack.setInterleaved(true);
		playTrack.setRTPOutPortNum(2);
		playTrack.setRTCPOutPortNum(3);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(appInstance, session);
		AMFPacket avcc = new AMFPacket(9, 1, bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0x00, 0x1e, 0xff, 0xe1, 0, 5, 0x67, 0x42, 0x00, 0x1e, 0x95, 1, 0, 4, 0x68, 0xce, 0x38, 0x80));
		// DESCRIBE's SDP of the stream's codec config (its field names are hidden strings; the values are there)
		String sdp = packetizer.getDescribeInfo(playTrack, null, null, avcc, 0, 0).getSDPStr();
		assertTrue(sdp, sdp.contains("97 42001E") && sdp.contains("Z0IAHpU=,aM44gA==") && sdp.contains("90000"));

		// a key frame with SPS, PPS and a 3000 byte IDR (FU-A), then P frames
		byte[] idr = new byte[3000];
		idr[0] = 0x65;
		for (int i = 1; i < idr.length; i++)
			idr[i] = (byte)(i * 7);
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		key.write(bytes(0x17, 0x01, 0, 0, 0, 0, 0, 0, 5, 0x67, 0x42, 0x00, 0x1e, 0x95, 0, 0, 0, 4, 0x68, 0xce, 0x38, 0x80, 0, 0, 0x0b, 0xb8));
		key.write(idr);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(wire, null, playTrack, new AMFPacket(9, 1, key.toByteArray()), 1000);
		for (int i = 1; i <= 3; i++)
			packetizer.handleAMFPacket(wire, null, playTrack, new AMFPacket(9, 1, INTERFRAME), 1000 + 100 * i);

		// the RTP packets on channel 2: sequence numbers 1.., 90 kHz timestamps, FU-A start/end bits, marker on frame ends
		byte[] all = wire.toByteArray();
		List<byte[]> rtpPackets = new ArrayList<byte[]>();
		int pos = 0;
		while (pos < all.length)
		{
			assertEquals('$', all[pos]);
			int len = ((all[pos + 2] & 0xff) << 8) | (all[pos + 3] & 0xff);
			byte[] packet = new byte[len];
			System.arraycopy(all, pos + 4, packet, 0, len);
			if (all[pos + 1] == 2)
				rtpPackets.add(packet);
			else
				assertEquals(3, all[pos + 1]);
			pos += 4 + len;
		}
		assertEquals(5 + 3, rtpPackets.size());
		for (int i = 0; i < rtpPackets.size(); i++)
		{
			byte[] packet = rtpPackets.get(i);
			assertEquals(i + 1, ((packet[2] & 0xff) << 8) | (packet[3] & 0xff));
			long ts = ((long)(packet[4] & 0xff) << 24) | ((packet[5] & 0xff) << 16) | ((packet[6] & 0xff) << 8) | (packet[7] & 0xff);
			assertEquals(i < 5 ? 90000L : 90000L + 9000L * (i - 4), ts);
			assertEquals(i >= 4, (packet[1] & 0x80) != 0);
			assertEquals(97, packet[1] & 0x7f);
		}
		assertEquals(0x7c, rtpPackets.get(2)[12] & 0xff);
		assertEquals(0x85, rtpPackets.get(2)[13] & 0xff);
		assertEquals(0x05, rtpPackets.get(3)[13] & 0xff);
		assertEquals(0x45, rtpPackets.get(4)[13] & 0xff);

		// ingest of the same packets gives back the frames
		RTPTrack track = newPublishTrack("cam4");
		RecordingStream stream = (RecordingStream)track.getRTPStream().getStream();
		byte[] primer = rtp(0, 0, true, PFRAME);
		System.arraycopy(rtpPackets.get(0), 8, primer, 8, 4); // same source (SSRC)
		track.getRTPMessageHandler().handleMessage(null, primer, 0, primer.length);
		for (byte[] packet : rtpPackets)
			track.getRTPMessageHandler().handleMessage(null, packet, 0, packet.length);
		assertEquals(3, stream.frames.size());
		assertArrayEquals(key.toByteArray(), stream.frames.get(1));
		assertArrayEquals(INTERFRAME, stream.frames.get(2));
		assertEquals(1100L - 1000L, stream.timecodes.get(2) - stream.timecodes.get(1));
	}

	/** a track bound (as RECORD binds it) to a free port on host, fed five frames over UDP from 127.0.0.1 */
	private static void assertPublishedOverUdp(String name, String host, int firstSeq) throws Exception
	{
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		assertPublishedOverUdp(name, host, firstSeq, port);
	}

	private static void assertPublishedOverUdp(String name, String host, int firstSeq, int port) throws Exception
	{
		RTPTrack track = newPublishTrack(name, port, host);
		RecordingStream stream = (RecordingStream)track.getRTPStream().getStream();
		track.record(new RTPRequestStatus(), false);
		java.net.MulticastSocket sender = new java.net.MulticastSocket(0);
		try
		{
			sender.setInterface(InetAddress.getByName("127.0.0.1"));
			for (byte[] packet : fivePackets(firstSeq))
			{
				sender.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(host), port));
				Thread.sleep(5);
			}
			for (int i = 0; i < 100 && stream.frames.size() < 3; i++)
				Thread.sleep(20);
		}
		finally
		{
			sender.close();
			track.shutdown(new RTPRequestStatus());
		}
		assertFrames(stream);
	}

	@Test
	public void rtpDatagramsOnBoundUdpPortArePublished() throws Exception
	{
		assertPublishedOverUdp("cam5", "127.0.0.1", 500);
	}

	static byte[] tsPacket(int pid, boolean start, int cc, byte[] payload)
	{
		byte[] b = new byte[TransportStreamUtils.TS_PACKETLEN];
		java.util.Arrays.fill(b, (byte)0xff);
		b[0] = TransportStreamUtils.TS_SYNCBYTE;
		b[1] = (byte)((start ? 0x40 : 0) | (pid >> 8));
		b[2] = (byte)pid;
		b[3] = (byte)(0x30 | (cc & 0x0f));
		b[4] = (byte)(183 - payload.length);
		b[5] = 0;
		System.arraycopy(payload, 0, b, TransportStreamUtils.TS_PACKETLEN - payload.length, payload.length);
		return b;
	}

	static byte[] pes(int streamId, long pts, int... es)
	{
		int len = 3 + 5 + es.length;
		int[] h = {0, 0, 1, streamId, len >> 8, len & 0xff, 0x80, 0x80, 5,
			0x21 | (int)((pts >> 29) & 0x0e), (int)(pts >> 22) & 0xff, 0x01 | (int)((pts >> 14) & 0xfe), (int)(pts >> 7) & 0xff, 0x01 | (int)((pts << 1) & 0xfe)};
		byte[] b = new byte[h.length + es.length];
		for (int i = 0; i < h.length; i++)
			b[i] = (byte)h[i];
		for (int i = 0; i < es.length; i++)
			b[h.length + i] = (byte)es[i];
		return b;
	}

	@Test
	public void udpPortThatFailedToBindIsBoundAgainForTheNextTrack() throws Exception
	{
		// a track's fixed port is taken by another socket, so its bind fails; the port is then freed
		DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = other.getLocalPort();
		RTPTrack failed = newPublishTrack("cam8", port, "127.0.0.1");
		failed.record(new RTPRequestStatus(), false);
		assertNull(failed.getRTPStream().getUDPTransport(false).bind(null, failed.getRTPPort(), "127.0.0.1", port, null, -1, 1));
		other.close();
		try
		{
			// the next track on that port binds it and gets its packets
			assertPublishedOverUdp("cam9", "127.0.0.1", 600, port);
		}
		finally
		{
			failed.shutdown(new RTPRequestStatus());
		}
	}

	@Test
	public void mpegtsWithH264AndAACIsPublished() throws Exception
	{
		RTPTrack track = newPublishTrack("ts1");
		RecordingStream stream = (RecordingStream)track.getRTPStream().getStream();
		IRTPDePacketizer ts = RTPDePacketizerFactory.createInstance(vhost.getRTPContext(), new RTPDePacketizerItem("mpegts", RTPDePacketizerMPEGTS.class.getName()), appInstance);
		ts.startup(track);

		List<byte[]> packets = new ArrayList<byte[]>();
		// PAT: program 1 on PID 0x1000; PMT: H.264 (0x1B) on PID 0x100, AAC (0x0F) on PID 0x101
		packets.add(tsPacket(0, true, 0, bytes(0, 0x00, 0xb0, 13, 0, 1, 0xc1, 0, 0, 0, 1, 0xf0, 0x00, 0, 0, 0, 0)));
		packets.add(tsPacket(0x1000, true, 0, bytes(0, 0x02, 0xb0, 23, 0, 1, 0xc1, 0, 0, 0xe1, 0x00, 0xf0, 0x00,
			0x1b, 0xe1, 0x00, 0xf0, 0x00, 0x0f, 0xe1, 0x01, 0xf0, 0x00, 0, 0, 0, 0)));
		// 40 ms video frames (the first with SPS, PPS and an IDR), two ADTS AAC frames (48 kHz, stereo) per frame
		for (int n = 0; n < 8; n++)
		{
			long pts = 90000 + 3600L * n;
			packets.add(tsPacket(0x100, true, n, n == 0
				? pes(0xe0, pts, 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, 0x95, 0, 0, 0, 1, 0x68, 0xce, 0x38, 0x80, 0, 0, 0, 1, 0x65, 0x88, 0x84, 0x21)
				: pes(0xe0, pts, 0, 0, 0, 1, 0x41, 0x9a, 0x01, n)));
			for (int a = 0; a < 2; a++)
				packets.add(tsPacket(0x101, true, 2 * n + a, pes(0xc0, pts + 1800 * a, 0xff, 0xf1, 0x4c, 0x80, 0x01, 0x7f, 0xfc, 0x21, 0x10, n, a)));
		}
		// the stream class keeps video frames only: each audio packet written shows as a new audio timecode
		List<Long> audioTCs = new ArrayList<Long>();
		for (byte[] packet : packets)
		{
			ts.handleRTPPacket(null, track, packet, 0, packet.length);
			if (stream.getAudioTC() != (audioTCs.isEmpty() ? 0 : audioTCs.get(audioTCs.size() - 1)))
				audioTCs.add(stream.getAudioTC());
		}
		assertEquals(8, stream.frames.size());
		assertEquals(0x00, stream.frames.get(0)[1]);
		for (int n = 1; n < 8; n++)
			assertEquals(1000L + 40 * (n - 1), (long)stream.timecodes.get(n));
		assertEquals(16, audioTCs.size());
		for (int k = 0; k < 16; k++)
			assertEquals(1000L + 20 * k, (long)audioTCs.get(k));
	}

	/** whether this machine delivers multicast sent on loopback to a loopback group member */
	private static boolean multicastOnLoopback()
	{
		try
		{
			InetAddress group = InetAddress.getByName("239.255.42.18");
			java.net.MulticastSocket receiver = new java.net.MulticastSocket(0);
			java.net.MulticastSocket sender = new java.net.MulticastSocket(0);
			try
			{
				receiver.setInterface(InetAddress.getByName("127.0.0.1"));
				receiver.joinGroup(group);
				receiver.setSoTimeout(500);
				sender.setInterface(InetAddress.getByName("127.0.0.1"));
				sender.send(new DatagramPacket(new byte[]{1}, 1, group, receiver.getLocalPort()));
				receiver.receive(new DatagramPacket(new byte[4], 4));
				return true;
			}
			finally
			{
				receiver.close();
				sender.close();
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Test
	public void multicastRTPIsPublished() throws Exception
	{
		org.junit.Assume.assumeTrue(multicastOnLoopback());
		// the vhost's incoming datagram setting (config: multicast interface) puts the group membership on loopback
		vhost.getRTPDatagramConfigIncoming().setMulticastInterfaceAddress("127.0.0.1");
		assertPublishedOverUdp("cam6", "239.255.42.17", 700);
	}

	@Test
	public void mp3FileIsPlayedAsRTPOverUdp() throws Exception
	{
		// an application whose RTP play stream type (its name is hidden, so empty) plays through MediaStreamRTPPlay
		com.lanteza.wms.stream.file.FilePlaybackTest.Env env = new com.lanteza.wms.stream.file.FilePlaybackTest.Env();
		env.addStreamType("", "com.lanteza.wms.stream.live.MediaStreamLive", com.lanteza.wms.stream.rtp.MediaStreamRTPPlay.class.getName());
		// MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, mono: 417 bytes, 1152 samples, each with its own body
		List<byte[]> mp3Frames = new ArrayList<byte[]>();
		OutputStream file = new java.io.FileOutputStream(new File(env.storage, "song.mp3"));
		for (int i = 0; i < 12; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			frame[3] = (byte)0xc4;
			for (int j = 40; j < frame.length; j++)
				frame[j] = (byte)(i * 31 + j);
			mp3Frames.add(frame);
			file.write(frame);
		}
		file.close();

		// DESCRIBE, SETUP (client_port, which RTPTrack.setup would read from the Transport header) and PLAY
		DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		client.setSoTimeout(3000);
		RTPContext context = env.vhost.getRTPContext();
		RTPSession session = new RTPSession(context.getSessions().getNextSessionId());
		context.getSessions().addSession(session);
		session.setAppInstance(env.appInstance);
		RTPStream rtpStream = new RTPStream(context, "song");
		rtpStream.setMode(RTPStream.MODE_PLAY);
		rtpStream.setAppName(env.appInstance.getApplication().getName());
		rtpStream.setAppInstanceName(env.appInstance.getName());
		rtpStream.setStreamName("song");
		rtpStream.setStreamExt("mp3");
		rtpStream.setOutHost("127.0.0.1");
		session.addRTSPStream(rtpStream);
		RTPRequestStatus status = new RTPRequestStatus();
		assertTrue(rtpStream.createStream(status));
		rtpStream.describe(session, status);
		RTPTrack track = rtpStream.getAudioTrack();
		assertNotNull(track);
		track.setRTPOutPortNum(client.getLocalPort());
		track.setRTCPOutPortNum(client.getLocalPort() + 1);
		track.play(status, false);
		rtpStream.play(status);
		// the vhost's idle workers drive the session, as for an RTP session that RTPUtils.startRTPPull starts
		com.lanteza.wms.rtp.model.RTPIdleHandler idleHandler = new com.lanteza.wms.rtp.model.RTPIdleHandler(session);
		env.vhost.getIdleWorkers().registerIdleClient(idleHandler);
		List<byte[]> rtpPackets = new ArrayList<byte[]>();
		long start = System.currentTimeMillis();
		try
		{
			while (rtpPackets.size() < mp3Frames.size())
			{
				DatagramPacket datagram = new DatagramPacket(new byte[2048], 2048);
				client.receive(datagram);
				rtpPackets.add(java.util.Arrays.copyOf(datagram.getData(), datagram.getLength()));
			}
		}
		finally
		{
			env.vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
			rtpStream.shutdown(new RTPRequestStatus());
			client.close();
		}

		// RFC 2250: payload type 14, sequence numbers from 1, 44.1 kHz timestamps of the frames, 4 bytes of header then the frame
		for (int i = 0; i < rtpPackets.size(); i++)
		{
			byte[] packet = rtpPackets.get(i);
			assertEquals(14, packet[1] & 0x7f);
			assertEquals(i + 1, ((packet[2] & 0xff) << 8) | (packet[3] & 0xff));
			long ts = ((long)(packet[4] & 0xff) << 24) | ((packet[5] & 0xff) << 16) | ((packet[6] & 0xff) << 8) | (packet[7] & 0xff);
			assertEquals((i * 1152L * 1000L / 44100L) * 44100L / 1000L, ts);
			assertArrayEquals(mp3Frames.get(i), java.util.Arrays.copyOfRange(packet, 16, packet.length));
		}
		// paced in real time: the last frame, 11 frames of 26 ms in, does not come at once
		assertTrue(System.currentTimeMillis() - start >= 200);
	}

	/** a live stream whose play packets the test sets */
	public static class LiveSource extends RecordingStream
	{
		public List<AMFPacket> packets = new ArrayList<AMFPacket>();

		public List<AMFPacket> getPlayPackets()
		{
			return this.packets;
		}
	}

	/** an MP3 frame header as FLV audio, its live sequence number and a byte to tell it by */
	static AMFPacket livePacket(long seq, int mark)
	{
		AMFPacket packet = new AMFPacket(8, 1, bytes(0x22, 0xff, 0xfb, 0x90, 0xc4, mark));
		packet.setSeq(seq);
		return packet;
	}

	@Test
	public void liveRTPPlayGoesOnWhenTheSourceStartsOver() throws Exception
	{
		com.lanteza.wms.stream.file.FilePlaybackTest.Env env = new com.lanteza.wms.stream.file.FilePlaybackTest.Env();
		env.addStreamType("", "com.lanteza.wms.stream.live.MediaStreamLive", com.lanteza.wms.stream.rtp.MediaStreamRTPPlay.class.getName());
		env.addStreamType("rtplivesource", LiveSource.class.getName(), null);
		com.lanteza.wms.stream.publish.Publisher publisher = com.lanteza.wms.stream.publish.Publisher.createInstance(env.appInstance);
		publisher.setStreamType("rtplivesource");
		publisher.publish("cam");
		LiveSource source = (LiveSource)publisher.getStream();
		source.packets.addAll(java.util.Arrays.asList(livePacket(0, 0), livePacket(1, 1)));

		// DESCRIBE, interleaved SETUP and PLAY of the live stream at its packet 1, as in mp3FileIsPlayedAsRTPOverUdp
		RTPContext context = env.vhost.getRTPContext();
		RTPSession session = new RTPSession(context.getSessions().getNextSessionId());
		context.getSessions().addSession(session);
		session.setAppInstance(env.appInstance);
		RTPStream rtpStream = new RTPStream(context, "cam");
		rtpStream.setMode(RTPStream.MODE_PLAY);
		rtpStream.setLive(true);
		rtpStream.setAppName(env.appInstance.getApplication().getName());
		rtpStream.setAppInstanceName(env.appInstance.getName());
		rtpStream.setStreamName("cam");
		session.addRTSPStream(rtpStream);
		RTPRequestStatus status = new RTPRequestStatus();
		assertTrue(rtpStream.createStream(status));
		rtpStream.describe(session, status);
		rtpStream.getAudioTrack().setInterleaved(true);
		rtpStream.play(status);

		// the RTSP connection's idle calls write the packets after the last one sent to the connection
		source.packets.add(livePacket(2, 2));
		rtpStream.idle(null, new RtmpResponseMessage(env.vhost.getName()));
		// the source starts over from sequence number 0: its packets go out, 25 bytes each ($ header, RTP, MPEG audio header, data)
		source.packets = new ArrayList<AMFPacket>(java.util.Arrays.asList(livePacket(0, 10), livePacket(1, 11)));
		RtmpResponseMessage response = new RtmpResponseMessage(env.vhost.getName());
		rtpStream.idle(null, response);
		byte[] sent = ((IFasterByteArrayOutputStream)response.getOutputStream()).toByteArray();
		assertEquals(2 * 25, sent.length);
		assertEquals(10, sent[24]);
		assertEquals(11, sent[49]);
		rtpStream.shutdown(status);
	}

	@Test
	public void mpegtsWithMPEG2VideoKeepsEachPictureWithItsSequenceHeader() throws Exception
	{
		RTPTrack track = newPublishTrack("ts2");
		RecordingStream stream = (RecordingStream)track.getRTPStream().getStream();
		IRTPDePacketizer ts = RTPDePacketizerFactory.createInstance(vhost.getRTPContext(), new RTPDePacketizerItem("mpegts", RTPDePacketizerMPEGTS.class.getName()), appInstance);
		ts.startup(track);
		// sequence header (352x288, 4:3, 25 fps) and group of pictures header; I and P pictures, each with a slice
		int[] headers = {0, 0, 1, 0xb3, 0x16, 0x01, 0x20, 0x23, 0xff, 0xff, 0xe0, 0x18, 0, 0, 1, 0xb8, 0x00, 0x08, 0x00, 0x00};
		int[] iPicture = {0, 0, 1, 0x00, 0x00, 0x08, 0xff, 0xf8, 0, 0, 1, 0x01, 0x11, 0x22};
		int[] pPicture = {0, 0, 1, 0x00, 0x00, 0x50, 0xff, 0xf8, 0, 0, 1, 0x01, 0x33, 0x44};
		// PAT: program 1 on PID 0x1000; PMT: MPEG-2 video (0x02) on PID 0x100
		ts.handleRTPPacket(null, track, tsPacket(0, true, 0, bytes(0, 0x00, 0xb0, 13, 0, 1, 0xc1, 0, 0, 0, 1, 0xf0, 0x00, 0, 0, 0, 0)), 0, TransportStreamUtils.TS_PACKETLEN);
		ts.handleRTPPacket(null, track, tsPacket(0x1000, true, 0, bytes(0, 0x02, 0xb0, 18, 0, 1, 0xc1, 0, 0, 0xe1, 0x00, 0xf0, 0x00,
			0x02, 0xe1, 0x00, 0xf0, 0x00, 0, 0, 0, 0)), 0, TransportStreamUtils.TS_PACKETLEN);
		// an I picture with its headers; then a P picture and, in the same PES packet, the next group's headers and I picture
		int[][][] pes = {{headers, iPicture}, {pPicture, headers, iPicture}, {pPicture}};
		for (int n = 0; n < pes.length; n++)
			ts.handleRTPPacket(null, track, tsPacket(0x100, true, n, pes(0xe0, 90000 + 3600L * n,
				java.util.Arrays.stream(pes[n]).flatMapToInt(java.util.Arrays::stream).toArray())), 0, TransportStreamUtils.TS_PACKETLEN);
		// codec config, the first I picture, then the second packet's P picture whole and its I picture with the headers
		assertEquals(4, stream.frames.size());
		assertArrayEquals(bytes(java.util.stream.IntStream.concat(java.util.stream.IntStream.of(0x2b), java.util.Arrays.stream(pPicture)).toArray()), stream.frames.get(2));
		assertArrayEquals(bytes(java.util.stream.IntStream.concat(java.util.stream.IntStream.of(0x1b), java.util.stream.IntStream.concat(java.util.Arrays.stream(headers), java.util.Arrays.stream(iPicture))).toArray()), stream.frames.get(3));
		assertEquals(1040L, (long)stream.timecodes.get(2));
		assertEquals(1080L, (long)stream.timecodes.get(3));
	}

	@Test
	public void udpConnectWithoutClientPortIsNotTakenForBound() throws Exception
	{
		// a play track's UDP port connects to the client's port; none is given, so the connect fails
		com.lanteza.wms.rtp.transport.RTPUDPTransportMina transport = new com.lanteza.wms.rtp.transport.RTPUDPTransportMina();
		transport.setRTPContext(vhost.getRTPContext());
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		org.junit.Assert.assertNull(transport.bind(null, null, "127.0.0.1", port, "127.0.0.1", 0, 2));
		// and its local address is given back
		java.net.InetSocketAddress local = new java.net.InetSocketAddress("127.0.0.1", port);
		assertTrue(vhost.getRTPContext().acquireSocketAddress(local));
		vhost.getRTPContext().releaseSocketAddress(local);
	}

	@Test
	public void dataAfterAReplayedPendingRequestIsHandledOnce() throws Exception
	{
		// an RTSP connection with a deferred request pending (as DESCRIBE defers until a published stream is ready)
		RTPTrack track = newPublishTrack("cam7");
		RecordingStream stream = (RecordingStream)track.getRTPStream().getStream();
		com.lanteza.wms.server.RtmpSessionInfo sessionInfo = new com.lanteza.wms.server.RtmpSessionInfo(false, vhost.getName());
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		track.attachToWMSSession(sessionInfo);
		com.lanteza.wms.server.RtmpRequestMessage request = new com.lanteza.wms.server.RtmpRequestMessage(sessionInfo, vhost.getName(), 34, false);
		request.setVHost(vhost);
		request.setType(com.lanteza.wms.server.RtmpRequestMessage.REQTYPE_SEND);
		byte[] options = "OPTIONS rtsp://127.0.0.1/live/cam7 RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes("ISO-8859-1");
		sessionInfo.setPendingRequest(request.clone(options, 0, options.length));

		// new data arrives: the pending request is replayed, then the interleaved RTP packets are handled
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (byte[] packet : fivePackets(900))
		{
			frames.write(new byte[]{'$', 0, (byte)(packet.length >> 8), (byte)packet.length});
			frames.write(packet);
		}
		request.setBody(org.apache.mina.common.ByteBuffer.wrap(frames.toByteArray()));
		RTSPRequestAdapter.service(null, request, new RtmpResponseMessage(vhost.getName()));
		assertFrames(stream);
	}

	@Test
	public void rtcpSenderReportIsAnsweredWithVersion2ReceiverReport() throws Exception
	{
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		RTPTrack track = newPublishTrack("rtcp1", port, "127.0.0.1");
		track.record(new RTPRequestStatus(), false);
		// what the track's RTCP port sends goes to this session in place of its UDP session
		final List<byte[]> sent = new ArrayList<byte[]>();
		track.getRTCPPort().sessionOpened(new com.lanteza.wms.rtp.transport.IUDPTransportSession()
		{
			public void write(byte[] buffer, int offset, int length, java.net.SocketAddress destination)
			{
				sent.add(java.util.Arrays.copyOfRange(buffer, offset, offset + length));
			}
		});
		try
		{
			// sender report: V=2, PT=200, 7 words, SSRC 0x11000022, NTP and RTP timestamps, counts
			byte[] sr = bytes(0x80, 200, 0, 6, 0x11, 0, 0, 0x22, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0x23, 0x28, 0, 0, 0, 5, 0, 0, 0x01, 0x00);
			track.getRTCPPort().handleMessage(new java.net.InetSocketAddress("127.0.0.1", 5001), sr);
			// receiver report: V=2, no padding, no report block; PT=201, one word after the header
			assertEquals(1, sent.size());
			assertArrayEquals(bytes(0x80, 201, 0, 1, 0x11, 0, 0, 0x22), sent.get(0));
		}
		finally
		{
			track.shutdown(new RTPRequestStatus());
		}
	}

	@Test
	public void rtcpSenderReportOverUdpIsAnsweredToItsSender() throws Exception
	{
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		RTPTrack track = newPublishTrack("rtcp2", port, "127.0.0.1");
		track.record(new RTPRequestStatus(), false);
		DatagramSocket encoder = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try
		{
			// a sender report to the track's RTCP port is answered with a receiver report from that port
			byte[] sr = bytes(0x80, 200, 0, 6, 0x11, 0, 0, 0x22, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0x23, 0x28, 0, 0, 0, 5, 0, 0, 0x01, 0x00);
			encoder.send(new DatagramPacket(sr, sr.length, InetAddress.getByName("127.0.0.1"), port + 1));
			encoder.setSoTimeout(2000);
			DatagramPacket rr = new DatagramPacket(new byte[64], 64);
			encoder.receive(rr);
			assertEquals(port + 1, rr.getPort());
			assertArrayEquals(bytes(0x80, 201, 0, 1, 0x11, 0, 0, 0x22), java.util.Arrays.copyOf(rr.getData(), rr.getLength()));
		}
		finally
		{
			encoder.close();
			track.shutdown(new RTPRequestStatus());
		}
	}

	@Test
	public void h263FrameIsWrittenWhenTheNextFrameStarts() throws Exception
	{
		RTPTrack track = newPublishTrack("h263cam");
		RecordingStream stream = (RecordingStream)track.getRTPStream().getStream();
		IRTPDePacketizer h263 = RTPDePacketizerFactory.createInstance(vhost.getRTPContext(), new RTPDePacketizerItem("h263", com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263.class.getName()), appInstance);
		h263.startup(track);
		// payload header P=1 (picture start, two zero bytes left out), then the rest of the picture
		List<byte[]> packets = new ArrayList<byte[]>();
		packets.add(rtp(1, 0, true, 0x04, 0x00, 0x80, 0x02, 0x01));
		packets.add(rtp(2, 9000, false, 0x04, 0x00, 0x80, 0x02, 0x11));
		packets.add(rtp(3, 9000, true, 0x00, 0x00, 0x22, 0x33));
		packets.add(rtp(4, 18000, true, 0x04, 0x00, 0x80, 0x02, 0x44));
		for (byte[] packet : packets)
			h263.handleRTPPacket(null, track, packet, 0, packet.length);
		// the frame at 100 ms, whole, once the frame at 200 ms starts (the first frame is skipped)
		assertEquals(1, stream.frames.size());
		assertArrayEquals(bytes(0x29, 0, 0, 0x80, 0x02, 0x11, 0x22, 0x33), stream.frames.get(0));
		assertEquals(100L, (long)stream.timecodes.get(0));
	}

	@Test
	public void screenCodecFrameAfterALostPacketStartsClean() throws Exception
	{
		RTPTrack track = newPublishTrack("screencam");
		RecordingStream stream = (RecordingStream)track.getRTPStream().getStream();
		IRTPDePacketizer screen = RTPDePacketizerFactory.createInstance(vhost.getRTPContext(), new RTPDePacketizerItem("screen", com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec.class.getName()), appInstance);
		screen.startup(track);
		// a key frame's first fragment; its last fragment (sequence number 2) is lost; a whole key frame follows
		byte[] first = rtp(1, 0, false, 0x48, 0x00, 0xa1, 0xa2);
		byte[] next = rtp(3, 9000, true, 0x68, 0x00, 0xb1, 0xb2);
		screen.handleRTPPacket(null, track, first, 0, first.length);
		screen.handleRTPPacket(null, track, next, 0, next.length);
		assertEquals(1, stream.frames.size());
		assertArrayEquals(bytes(0x13, 0xb1, 0xb2), stream.frames.get(0));
		assertEquals(100L, (long)stream.timecodes.get(0));
	}

	@Test
	public void vp8KeyFrameIsMarkedAndItsDescriptorLeftOut() throws Exception
	{
		RTPTrack track = newPublishTrack("vp8cam");
		RecordingStream stream = (RecordingStream)track.getRTPStream().getStream();
		IRTPDePacketizer vp8 = RTPDePacketizerFactory.createInstance(vhost.getRTPContext(), new RTPDePacketizerItem("vp8", com.lanteza.wms.rtp.depacketizer.RTPDePacketizerVP8.class.getName()), appInstance);
		vp8.startup(track);
		List<byte[]> packets = new ArrayList<byte[]>();
		// a frame that ends the initial resync
		packets.add(rtp(1, 0, true, 0x10, 0x31, 0x02, 0x00, 0xb0));
		// a key frame in two packets: descriptor with extension (15 bit picture id), S set, PID 0; payload header P bit clear
		packets.add(rtp(2, 9000, false, 0x90, 0x80, 0x81, 0x23, 0x10, 0x02, 0x00, 0x9d, 0x01, 0x2a));
		packets.add(rtp(3, 9000, true, 0x80, 0x80, 0x81, 0x23, 0xa1, 0xa2));
		// an inter frame: descriptor without extension, S set, PID 0; payload header P bit set
		packets.add(rtp(4, 18000, true, 0x10, 0x31, 0x02, 0x00, 0xb1));
		for (byte[] packet : packets)
			vp8.handleRTPPacket(null, track, packet, 0, packet.length);
		assertEquals(2, stream.frames.size());
		assertArrayEquals(bytes(0x18, 0x10, 0x02, 0x00, 0x9d, 0x01, 0x2a, 0xa1, 0xa2), stream.frames.get(0));
		assertArrayEquals(bytes(0x28, 0x31, 0x02, 0x00, 0xb1), stream.frames.get(1));
	}

	/** a stream type class that also keeps the audio packets written to it (header + payload) */
	public static class AudioRecordingStream extends RecordingStream
	{
		public final List<byte[]> audio = Collections.synchronizedList(new ArrayList<byte[]>());
		private ByteArrayOutputStream currentAudio = null;

		public void startAudioPacket()
		{
			this.currentAudio = new ByteArrayOutputStream();
		}

		public void addAudioData(byte[] data, int offset, int length)
		{
			this.currentAudio.write(data, offset, length);
			if (this.currentAudio.size() == this.audioSize)
				this.audio.add(this.currentAudio.toByteArray());
		}
	}

	@Test
	public void latmTrackWithoutMuxConfigWritesTheCodecConfigOfItsRateAndChannels() throws Exception
	{
		// the publishing stream of an MP4A-LATM/44100/2 track without a config attribute, set up as in newPublishTrack
		StreamItem item = new StreamItem("latmaudio");
		item.setBaseClass(AudioRecordingStream.class.getName());
		vhost.getStreamTypes().addStreamDef(item);
		RTPContext context = vhost.getRTPContext();
		RTPSession session = new RTPSession(context.getSessions().getNextSessionId());
		context.getSessions().addSession(session);
		session.setAppInstance(appInstance);
		RTPStream rtpStream = new RTPStream(context, "latm1");
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpStream.setStreamType("latmaudio");
		rtpStream.setAppName(appInstance.getApplication().getName());
		rtpStream.setAppInstanceName(appInstance.getName());
		rtpStream.setStreamName("latm1");
		session.addRTSPStream(rtpStream);
		assertTrue(rtpStream.createStream(new RTPRequestStatus()));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(44100);
		track.setChannelCount(2);
		IRTPDePacketizer latm = RTPDePacketizerFactory.createInstance(context, new RTPDePacketizerItem("latm", com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4LATM.class.getName()), appInstance);
		latm.startup(track);
		// one audio mux element: payload length 3, then the AAC frame
		byte[] packet = rtp(1, 0, true, 3, 0x21, 0x10, 0x05);
		latm.handleRTPPacket(null, track, packet, 0, packet.length);
		// the AAC codec config (LC, 44.1 kHz, stereo) before the frame
		AudioRecordingStream stream = (AudioRecordingStream)rtpStream.getStream();
		assertEquals(2, stream.audio.size());
		assertArrayEquals(bytes(0xaf, 0, 0x12, 0x10), stream.audio.get(0));
		assertArrayEquals(bytes(0xaf, 1, 0x21, 0x10, 0x05), stream.audio.get(1));
	}

	@Test
	public void rtpChannelThatFailsToSetUpLeavesNoSessionBehind() throws Exception
	{
		// an RTP channel asked for over RTMP (ModuleRTPManager.setupRTPChannel); its setup throws (the SDP is read
		// under a hidden key, where the session id stands)
		ModuleRTPManager manager = new ModuleRTPManager();
		manager.onAppStart(appInstance);
		Client client = new Client(vhost, 0);
		client.setAppInstance(appInstance);
		AMFDataList params = new AMFDataList();
		params.add("setupRTPChannel");
		params.add(0.0);
		params.add("");
		params.add("rtp1");
		params.add(new AMFDataObj());
		List<String> before = new ArrayList<String>();
		for (RTPSession session : vhost.getRTPContext().getSessions().getSessionList())
			before.add(session.getSessionId());
		manager.setupRTPChannel(client, null, params);
		for (RTPSession session : vhost.getRTPContext().getSessions().getSessionList())
			assertTrue(session.getSessionId(), before.contains(session.getSessionId()));
	}

	@Test
	public void largeAACFrameIsPacketizedAsLATMWithItsWholePayloadLength() throws Exception
	{
		// playback: an interleaved AAC track on channels 4/5 of a playing RTP stream, as in sdpAndPacketizedFramesComeBackWhole
		RTPContext context = vhost.getRTPContext();
		RTPSession session = new RTPSession(context.getSessions().getNextSessionId());
		context.getSessions().addSession(session);
		session.setAppInstance(appInstance);
		RTPStream playStream = new RTPStream(context, "latmplay");
		session.addRTSPStream(playStream);
		RTPTrack playTrack = new RTPTrack("trackID=1");
		playStream.addTrack(playTrack);
		playTrack.setTrackType(8);
		playTrack.setInterleaved(true);
		playTrack.setRTPOutPortNum(4);
		playTrack.setRTCPOutPortNum(5);
		RTPPacketizerMPEG4LATM packetizer = new RTPPacketizerMPEG4LATM();
		packetizer.init(appInstance, session);
		// DESCRIBE takes the rate from the AAC codec config (LC, 44.1 kHz, stereo)
		packetizer.getDescribeInfo(playTrack, null, null, new AMFPacket(8, 1, bytes(0xaf, 0, 0x12, 0x10)), 10, 0);

		// an AAC frame of 1530 bytes (high-bitrate multichannel audio)
		byte[] frame = new byte[2 + 1530];
		frame[0] = (byte)0xaf;
		frame[1] = 1;
		for (int i = 2; i < frame.length; i++)
			frame[i] = (byte)(i * 3);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(wire, null, playTrack, new AMFPacket(8, 1, frame), 1000);

		// one RTP packet on channel 4: the payload length as six 0xFF bytes and a 0, then the whole frame
		byte[] all = wire.toByteArray();
		byte[] packet = null;
		int pos = 0;
		while (pos < all.length)
		{
			int len = ((all[pos + 2] & 0xff) << 8) | (all[pos + 3] & 0xff);
			if (all[pos + 1] == 4)
			{
				packet = new byte[len];
				System.arraycopy(all, pos + 4, packet, 0, len);
			}
			pos += 4 + len;
		}
		assertNotNull(packet);
		assertEquals(12 + 7 + 1530, packet.length);
		byte[] payload = new byte[7 + 1530];
		System.arraycopy(packet, 12, payload, 0, payload.length);
		byte[] expected = new byte[7 + 1530];
		for (int i = 0; i < 6; i++)
			expected[i] = (byte)0xff;
		System.arraycopy(frame, 2, expected, 7, 1530);
		assertArrayEquals(expected, payload);
	}
}
