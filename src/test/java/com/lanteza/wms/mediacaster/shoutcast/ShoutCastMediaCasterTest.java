package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A ShoutCast/Icecast source served from the test on 127.0.0.1 is pulled by the ShoutCast media
 * caster, started and stopped the way startup streams and the stream manager do it
 * (MediaCasterStreamManager.startStream/stopStream); its MP3 frames reach the application's stream.
 *
 * The media caster and stream type definitions come from config files whose names are hidden, so they are
 * declared here on the vhost; the stream type is a recording stream class (the live stream class drops
 * packets without a licence). The request line the caster sends and the response header names it reads are
 * hidden strings: the source ignores the request, and the response headers (icy-metaint, icy-br) go unread.
 */
public class ShoutCastMediaCasterTest
{
	public static class RecordingStream extends MediaStream
	{
		public final List<byte[]> packets = Collections.synchronizedList(new ArrayList<byte[]>());
		public final List<Long> timecodes = Collections.synchronizedList(new ArrayList<Long>());
		private ByteArrayOutputStream current = null;

		public void publish()
		{
		}

		public void trim()
		{
		}

		public void startAudioPacket()
		{
			this.current = new ByteArrayOutputStream();
		}

		public void addAudioData(byte[] data, int offset, int length)
		{
			this.current.write(data, offset, length);
			if (this.current.size() == this.audioSize)
			{
				this.timecodes.add(this.audioTC);
				this.packets.add(this.current.toByteArray());
			}
		}
	}

	private static IVHost vhost = null;
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void setUpServer() throws Exception
	{
		File home = Files.createTempDirectory("shoutcast").toFile();
		// VHost.applicationExists looks for [home path][separator][app name]; the separator is hidden (empty)
		new File(home.getAbsolutePath() + "radio").mkdirs();
		Bootstrap.setServerHome(home.getAbsolutePath());
		Server.getInstance().initServer();
		vhost = VHostSingleton.getInstance("shoutcast", true);
		VHostSingleton.init("shoutcast", home.getAbsolutePath());
		appInstance = vhost.getApplication("radio").getAppInstance("_definst_");
		StreamItem streamItem = new StreamItem("shoutcastrec");
		streamItem.setBaseClass(RecordingStream.class.getName());
		vhost.getStreamTypes().addStreamDef(streamItem);
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", "shoutcastrec", ShoutCastReceiver.class.getName()));
	}

	/** MPEG-1 layer III, 128 kbps, 44.1 kHz, stereo: 417 byte frames; byte 4 holds the frame number */
	static byte[] mp3Frame(int n)
	{
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0x00;
		frame[4] = (byte)n;
		return frame;
	}

	/** one source connection: the response header (in the given pieces), then the body; closed tells when the caster hung up */
	static class Source extends Thread
	{
		final ServerSocket server;
		final byte[][] pieces;
		volatile boolean closedByCaster = false;

		Source(byte[][] pieces) throws Exception
		{
			this.server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			this.pieces = pieces;
			setDaemon(true);
			start();
		}

		public void run()
		{
			try
			{
				Socket socket = this.server.accept();
				socket.getInputStream().read(new byte[4096]);
				OutputStream out = socket.getOutputStream();
				for (byte[] piece : this.pieces)
				{
					out.write(piece);
					out.flush();
					Thread.sleep(50);
				}
				socket.setSoTimeout(5000);
				this.closedByCaster = socket.getInputStream().read() < 0;
				socket.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/** starts the stream as the stream manager does, waits for packets, stops it: the caster must hang up and be gone */
	private static RecordingStream pull(Source source, int packetCount, IShoutCastMetaDataNotify listener) throws Exception
	{
		String name = "http://127.0.0.1:" + source.server.getLocalPort() + "/stream";
		assertTrue(appInstance.getMediaCasterStreams().getStreamManager().startStream(name, "shoutcast"));
		ShoutCastReceiver receiver = (ShoutCastReceiver)appInstance.getMediaCasterStreams().getMediaCaster(name).getMediaCaster();
		if (listener != null)
			receiver.addMetaDataListener(listener);
		RecordingStream recording = (RecordingStream)receiver.getStream();
		for (int i = 0; i < 150 && recording.packets.size() < packetCount; i++)
			Thread.sleep(20);
		assertTrue(appInstance.getMediaCasterStreams().getStreamManager().stopStream(name));
		source.join(5000);
		source.server.close();
		assertTrue(source.closedByCaster);
		assertTrue(appInstance.getMediaCasterStreams().getMediaCaster(name) == null);
		return recording;
	}

	private static void assertFrames(byte[] packet, int firstFrame)
	{
		// FLV audio header: MP3, 44 kHz, 16 bit, stereo; then 4 whole frames
		assertEquals(1 + 4 * 417, packet.length);
		assertEquals(0x2f, packet[0] & 0xff);
		for (int i = 0; i < 4; i++)
		{
			byte[] frame = new byte[417];
			System.arraycopy(packet, 1 + i * 417, frame, 0, 417);
			assertArrayEquals(mp3Frame(firstFrame + i), frame);
		}
	}

	@Test
	public void shoutCastSourceIsPulledIntoStream() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < 40; i++)
			body.write(mp3Frame(i));
		byte[] header = "ICY 200 OK\r\nicy-name: test\r\ncontent-type: audio/mpeg\r\n\r\n".getBytes("ISO-8859-1");
		RecordingStream stream = pull(new Source(new byte[][]{header, body.toByteArray()}), 3, null);

		assertTrue(stream.packets.size() >= 3);
		for (int p = 0; p < 3; p++)
			assertFrames(stream.packets.get(p), 4 * p);
		// 4 frames of 1152 samples at 44100 Hz a packet: 104.5 ms
		assertEquals(0L, (long)stream.timecodes.get(0));
		assertEquals(104L, (long)stream.timecodes.get(1));
		assertEquals(208L, (long)stream.timecodes.get(2));
	}

	@Test
	public void headerSplitAcrossReadsAndJunkBeforeFirstFrame() throws Exception
	{
		byte[] header = "ICY 200 OK\r\ncontent-type: audio/mpeg\r\n\r\n".getBytes("ISO-8859-1");
		byte[] head1 = new byte[header.length - 3];
		byte[] head2 = new byte[3];
		System.arraycopy(header, 0, head1, 0, head1.length);
		System.arraycopy(header, head1.length, head2, 0, 3);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(new byte[123]); // the tail of a frame cut off by the start of the connection
		for (int i = 0; i < 40; i++)
			body.write(mp3Frame(i));
		RecordingStream stream = pull(new Source(new byte[][]{head1, head2, body.toByteArray()}), 2, null);

		assertTrue(stream.packets.size() >= 2);
		assertFrames(stream.packets.get(0), 0);
		assertFrames(stream.packets.get(1), 4);
	}

	@Test
	public void mp3FormatChangeIsReportedToMetaDataListeners() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < 40; i++)
			body.write(mp3Frame(i));
		ByteArrayOutputStream mono = new ByteArrayOutputStream();
		for (int i = 0; i < 40; i++)
		{
			byte[] frame = mp3Frame(i);
			frame[3] = (byte)0xc0; // single channel
			mono.write(frame);
		}
		final List<int[]> encodeInfo = Collections.synchronizedList(new ArrayList<int[]>());
		IShoutCastMetaDataNotify listener = new IShoutCastMetaDataNotify()
		{
			public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData)
			{
			}

			public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData)
			{
			}

			public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int samplesPerFrame, int channels)
			{
				encodeInfo.add(new int[]{frequency, samplesPerFrame, channels});
			}

			public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int samplesPerFrame, int channels)
			{
			}
		};
		byte[] header = "ICY 200 OK\r\ncontent-type: audio/mpeg\r\n\r\n".getBytes("ISO-8859-1");
		RecordingStream stream = pull(new Source(new byte[][]{header, body.toByteArray(), mono.toByteArray()}), 15, listener);

		assertTrue(stream.packets.size() >= 15);
		// the change to one channel is reported with its frame size in samples
		assertArrayEquals(new int[]{44100, 1152, 1}, encodeInfo.get(encodeInfo.size() - 1));
	}

	@Test
	public void rtpPullWithoutSessionDescriptionKeepsRetrying() throws Exception
	{
		// the RTP pull provider's class name is hidden, so none loads and no session description comes back
		vhost.getMediaCasterList().getMediaCasterDefs().put("rtppull", new MediaCasterItem("rtppull", "shoutcastrec", RTPMediaCaster.class.getName()));
		String name = "rtp://127.0.0.1:5004/cam";
		assertTrue(appInstance.getMediaCasterStreams().getStreamManager().startStream(name, "rtppull"));
		MediaCaster caster = (MediaCaster)appInstance.getMediaCasterStreams().getMediaCaster(name).getMediaCaster();
		caster.setReconnectWaitTime(100);
		for (int i = 0; i < 100 && caster.getConnectLastAttempt() <= 0; i++)
			Thread.sleep(20);
		long firstAttempt = caster.getConnectLastAttempt();
		// the attempt fails and the caster tries again
		for (int i = 0; i < 100 && caster.getConnectLastAttempt() == firstAttempt; i++)
			Thread.sleep(20);
		long laterAttempt = caster.getConnectLastAttempt();
		assertTrue(appInstance.getMediaCasterStreams().getStreamManager().stopStream(name));
		assertTrue(firstAttempt > 0);
		assertTrue(laterAttempt > firstAttempt);
	}

	@Test
	public void resetRetriesAfterAFailedConnectAttempt() throws Exception
	{
		// a media caster listener fails on a caster's first connect attempt, which ends that attempt's loop
		final AtomicInteger starts = new AtomicInteger();
		IMediaCasterNotify2 listener = new IMediaCasterNotify2()
		{
			public void onConnectStart(IMediaCaster mediaCaster)
			{
				if (starts.incrementAndGet() == 1)
					throw new IllegalStateException("listener failed");
			}

			public void onConnectSuccess(IMediaCaster mediaCaster)
			{
			}

			public void onConnectFailure(IMediaCaster mediaCaster)
			{
			}

			public void onStreamStart(IMediaCaster mediaCaster)
			{
			}

			public void onStreamStop(IMediaCaster mediaCaster)
			{
			}

			public void onMediaCasterCreate(IMediaCaster mediaCaster)
			{
			}

			public void onMediaCasterDestroy(IMediaCaster mediaCaster)
			{
			}

			public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
			{
			}

			public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
			{
			}

			public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
			{
			}
		};
		((ApplicationInstance)appInstance).addMediaCasterListener(listener);
		vhost.getMediaCasterList().getMediaCasterDefs().put("rtppull", new MediaCasterItem("rtppull", "shoutcastrec", RTPMediaCaster.class.getName()));
		ServerSocket source = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try
		{
			assertResetRetries("rtp://127.0.0.1:5006/cam", "rtppull", starts);
			starts.set(0);
			assertResetRetries("http://127.0.0.1:" + source.getLocalPort() + "/stream", "shoutcast", starts);
		}
		finally
		{
			((ApplicationInstance)appInstance).removeMediaCasterListener(listener);
			source.close();
		}
	}

	private static void assertResetRetries(String name, String mediaCaster, AtomicInteger starts) throws Exception
	{
		assertTrue(appInstance.getMediaCasterStreams().getStreamManager().startStream(name, mediaCaster));
		for (int i = 0; i < 100 && starts.get() == 0; i++)
			Thread.sleep(20);
		Thread.sleep(300);
		assertEquals(1, starts.get());
		// the reset the stream manager does must start a new attempt
		((MediaCaster)appInstance.getMediaCasterStreams().getMediaCaster(name).getMediaCaster()).setReconnectWaitTime(100);
		appInstance.getMediaCasterStreams().getMediaCaster(name).reset();
		for (int i = 0; i < 100 && starts.get() < 2; i++)
			Thread.sleep(20);
		assertTrue(appInstance.getMediaCasterStreams().getStreamManager().stopStream(name));
		assertTrue(starts.get() >= 2);
	}
}
