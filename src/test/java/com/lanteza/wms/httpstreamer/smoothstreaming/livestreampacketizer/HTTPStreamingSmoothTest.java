package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamingLiveFixture;
import com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterPlayer;
import com.lanteza.wms.stream.IMediaStream;

/**
 * The fragmented MP4 of a live stream: one fragment per key frame interval whose moof
 * describes the samples of its mdat.
 */
public class HTTPStreamingSmoothTest
{
	static HTTPStreamingLiveFixture fixture;
	static LiveStreamPacketizerSmoothStreaming packetizer;

	@BeforeClass
	public static void setUp() throws Exception
	{
		fixture = new HTTPStreamingLiveFixture(LiveStreamPacketizerSmoothStreaming.class);
		fixture.publish("smooth", 12000, 2000, 250, LiveStreamPacketizerSmoothStreaming.class);
		packetizer = fixture.getPacketizer("smooth", LiveStreamPacketizerSmoothStreaming.class);
	}

	static int readInt(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	@Test
	public void fragmentHeaderDescribesItsKeyFrameInterval() throws Exception
	{
		for (long start = 0; start <= 40000000L; start += 20000000L)
		{
			byte[] frag = packetizer.getVideoPacket(start, false, 7).toByteArray();
			int moofSize = readInt(frag, 0);
			// moof: mfhd (the sequence number asked for), traf: tfhd, trun, sdtp
			assertEquals(16, readInt(frag, 8));
			assertEquals(7, readInt(frag, 20));
			int traf = 24;
			int tfhd = traf + 8;
			int trun = tfhd + readInt(frag, tfhd);
			int flags = readInt(frag, trun + 8) & 0xFFFFFF;
			int samples = readInt(frag, trun + 12);
			assertEquals("fragment at " + start, 20, samples);
			assertEquals(0x100 | 0x200, flags & 0x300);
			int entry = 4 + 4 + ((flags & 0x800) != 0 ? 4 : 0);
			long duration = 0;
			long size = 0;
			for (int i = 0; i < samples; i++)
			{
				duration += readInt(frag, trun + 16 + i * entry) & 0xFFFFFFFFL;
				size += readInt(frag, trun + 16 + i * entry + 4);
			}
			// 100 ns units: the samples cover the two seconds up to the next key frame
			assertEquals(20000000L, duration);
			assertEquals(readInt(frag, moofSize) - 8, size);
			// sdtp: the first sample (the key frame) depends on no other, the rest do
			int sdtp = trun + readInt(frag, trun);
			assertEquals(8 + 4 + samples, readInt(frag, sdtp));
			assertEquals(2, (frag[sdtp + 12] >> 4) & 3);
			for (int i = 1; i < samples; i++)
				assertEquals(1, (frag[sdtp + 12 + i] >> 4) & 3);
		}
	}

	@Test
	public void repeaterPlayerSendsItsStartMessageBeforeAnyMediaItem() throws Exception
	{
		// a packetizer that has no audio or video items yet
		String packetizerName = LiveStreamPacketizerSmoothStreaming.class.getSimpleName();
		assertNotNull(fixture.appInstance.getStreams().getLiveStreamPacketizer("repeated", packetizerName, true));
		Client client = new Client(fixture.vhost, 7001);
		client.init(fixture.appInstance);
		IMediaStream stream = fixture.appInstance.getStreams().getStream(client, 1, true);
		stream.setName("repeated");
		stream.setLiveStreamPacketizer(packetizerName);
		client.addPlayStreams(stream);
		SmoothStreamerLiveRepeaterPlayer player = new SmoothStreamerLiveRepeaterPlayer();
		player.init(stream, fixture.appInstance.getStreams());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[6]);
		assertTrue(out.size() > 0);
		assertEquals(out.size(), written);
	}

	@Test
	public void repeaterPlayerWritesTimecodePastTwentyFourBitsAsExtendedTimestamp() throws Exception
	{
		// five hours into the stream: the header's timestamp field holds the 0xFFFFFF marker and the four bytes after it the timecode
		long timecode = 5 * 3600 * 1000L;
		byte[] item = new byte[] { 1, 2, 3 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = new SmoothStreamerLiveRepeaterPlayer().packetOutput(out, item, 0, item.length, new byte[0], 0, 0, timecode, 9, new AMFObj(5, 0), new byte[128], 128);
		byte[] bytes = out.toByteArray();
		assertEquals(12 + 4 + item.length, bytes.length);
		assertEquals(bytes.length, written);
		assertEquals(0xFFFFFF, readInt(bytes, 0) & 0xFFFFFF);
		assertEquals(timecode, readInt(bytes, 12));
		assertArrayEquals(item, java.util.Arrays.copyOfRange(bytes, 16, bytes.length));
	}
}
