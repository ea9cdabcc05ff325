package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Live transcoder (part 017) on the native-library stand-in (stubs/native). The transcoder's licence check
 * (LiveStreamTranscoder's constructor) always refuses, so the tests start behind it.
 */
public class LiveTranscoderTest
{
	@BeforeClass
	public static void loadStandIn() throws Exception
	{
		// the code's own loader reads a list file whose name is hidden: load the stand-in here
		System.load(new File(System.getProperty("transcoder.stub.lib")).getAbsolutePath());
	}

	@Test
	public void transcoderOfLiveStreamRefusedAndSessionDestinationPublished() throws Exception
	{
		File home = Files.createTempDirectory("transcoderHome").toFile();
		new File(home, "live").mkdirs();
		IVHost vhost = VHostSingleton.getInstance("transcoderVHost", true);
		VHostSingleton.init("transcoderVHost", home.getPath() + File.separator);
		StreamItem streamType = new StreamItem("transcoderLive");
		streamType.setBaseClass(MediaStreamLive.class.getName());
		vhost.getStreamTypes().addStreamDef(streamType);
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamType("transcoderLive");
		Publisher source = Publisher.createInstance(appInstance);
		source.setStreamType("transcoderLive");
		source.publish("src");
		IMediaStream sourceStream = source.getStream();

		// the server creates a stream's transcoder through the factory: its licence check refuses it
		assertNull(LiveStreamTranscoderFactory.createInstance(sourceStream, new LiveStreamTranscoderItem("t", LiveStreamTranscoder.class.getName())));
		assertNull(appInstance.getStreams().getStream("src_out"));

		// behind the check: the session destination step of TranscoderSession.init publishes the output stream
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName("out");
		destination.setStreamName("src_out");
		TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(new TranscoderSession(), destination);
		sessionDestination.init(sourceStream);
		IMediaStream outStream = appInstance.getStreams().getStream("src_out");
		assertNotNull(outStream);
		assertSame(outStream, sessionDestination.getPublisher().getStream());
		assertTrue(outStream.isTranscodeResult());
		assertEquals("src", sessionDestination.getSrcStreamName());
		sessionDestination.shutdown();
		assertNull(sessionDestination.getPublisher());
		assertNull(appInstance.getStreams().getStream("src_out"));
	}

	@Test(timeout = 10000)
	public void sessionShutdownLogsTheNativeInstanceBeforeDestroyingIt() throws Exception
	{
		// init creates the native instance but takes a LiveStreamTranscoder, whose licence check refuses: set it as init does
		TranscoderSession session = new TranscoderSession();
		TranscoderSessionNative nativeSession = new TranscoderSessionNative();
		setField(session, "nativeSession", nativeSession);
		setField(session, "nativeObj", nativeSession.createInstance());

		final List<String> logged = new ArrayList<String>();
		Server.logNotifier = (level, message, stream, clientLogId, logType, status, use2UseType) -> logged.add(message);
		try
		{
			session.shutdown(null);
		}
		finally
		{
			Server.logNotifier = null;
		}
		assertTrue(logged.toString(), logged.contains("[] transcoder stand-in instance created (pass through only)"));
	}

	static void setField(Object obj, String name, Object value) throws Exception
	{
		Field field = obj.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(obj, value);
	}

	static class SentPackets implements ITranscoderWorkerSorterSender
	{
		List<String> sent = new ArrayList<String>();
		String name = "sender";

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void addSorterPacket(TranscoderPacketSorterHolder holder)
		{
		}

		public synchronized boolean sendSorterHolder(TranscoderPacketSorterHolder holder)
		{
			sent.add((holder.type == 8 ? "a" : "v") + holder.packetTimecode);
			return true;
		}

		synchronized String sent()
		{
			return String.join(",", sent);
		}
	}

	@Test
	public void packetSorterSendsInTimecodeOrderOnceBothTracksCaughtUp() throws Exception
	{
		SentPackets a = new SentPackets();
		SentPackets b = new SentPackets();
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession("transcoderSorter", 60000, 50);
		try
		{
			sorter.addVideoPacket("a", new TranscoderPacketSorterHolder(a, 9, 40));
			sorter.addVideoPacket("a", new TranscoderPacketSorterHolder(a, 9, 0));
			assertEquals("", a.sent());
			sorter.addAudioPacket("a", new TranscoderPacketSorterHolder(a, 8, 20));
			assertEquals("v0,a20", a.sent());
			sorter.addAudioPacket("a", new TranscoderPacketSorterHolder(a, 8, 60));
			assertEquals("v0,a20,v40", a.sent());

			// another destination has its own queue: it neither holds nor releases the first one
			sorter.addAudioPacket("b", new TranscoderPacketSorterHolder(b, 8, 100));
			sorter.addVideoPacket("b", new TranscoderPacketSorterHolder(b, 9, 100));
			assertEquals("a100,v100", b.sent());
			assertEquals("v0,a20,v40", a.sent());

			sorter.reset();
			assertEquals("v0,a20,v40,a60", a.sent());
			sorter.addVideoPacket("a", new TranscoderPacketSorterHolder(a, 9, 80));
			assertEquals("v0,a20,v40,a60", a.sent());
		}
		finally
		{
			sorter.shutdown();
		}
		// shutdown flushes what waits; later packets pass straight through
		assertEquals("v0,a20,v40,a60,v80", a.sent());
		sorter.addAudioPacket("a", new TranscoderPacketSorterHolder(a, 8, 5));
		assertEquals("v0,a20,v40,a60,v80,a5", a.sent());
	}

	@Test
	public void packetSorterReleasesAWaitingPacketAfterTheBufferTime() throws Exception
	{
		SentPackets a = new SentPackets();
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession("transcoderSorter", 400, 20);
		try
		{
			sorter.addVideoPacket("a", new TranscoderPacketSorterHolder(a, 9, 0));
			sorter.addVideoPacket("a", new TranscoderPacketSorterHolder(a, 9, 40));
			Thread.sleep(50);
			assertEquals("", a.sent());
			long until = System.currentTimeMillis() + 3000;
			while (a.sent().length() < "v0,v40".length() && System.currentTimeMillis() < until)
				Thread.sleep(10);
			assertEquals("v0,v40", a.sent());
		}
		finally
		{
			sorter.shutdown();
		}
	}

	@Test
	public void encoderFrameSizeFollowsFitModeCropAndEvenRounding()
	{
		// fit width (2): height from the source aspect, rounded up to even
		TranscoderVideoFrameSizeHolder fitWidth = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(426, 240, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, null, null, 0));
		fitWidth.calculateActualSize(1280, 720);
		assertEquals(426, fitWidth.getActualWidth());
		assertEquals(240, fitWidth.getActualHeight());

		// fit height (3) of a cropped source (left, right, top, bottom)
		TranscoderVideoFrameSizeHolder fitHeight = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(0, 480, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, new int[] {0, 0, 60, 60}, null, 0));
		fitHeight.calculateActualSize(1920, 1080);
		assertEquals(960, fitHeight.getActualWidth());
		assertEquals(480, fitHeight.getActualHeight());

		// match source (6) takes the source rectangle's size; odd sizes round up
		TranscoderVideoFrameSizeHolder match = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(640, 360, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, null, new int[] {10, 10, 321, 181}, 0));
		match.calculateActualSize(1280, 720);
		assertEquals(322, match.getActualWidth());
		assertEquals(182, match.getActualHeight());
	}

	@Test
	public void booleanEncoderSettingGivenAsTrueOrFalseComesThroughAsOneOrZero()
	{
		// a boolean setting of the encoder parameter table, as TranscoderNativeParameterInfo builds it
		TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
		holder.settingIndex = 10007;
		holder.dataType = TranscoderNativeParameterValue.DATATYPE_BOOLEAN;
		TranscoderNativeParameterValue value = holder.toParamValue("true");
		assertNotNull(value);
		assertEquals(10007, value.settingIndex);
		assertArrayEquals(new long[] {1}, value.longValues);
		assertEquals("true", value.valueToString());
		holder.dataArrLength = 2;
		assertArrayEquals(new long[] {0, 1}, holder.toParamValue("false, true").longValues);
	}
}
