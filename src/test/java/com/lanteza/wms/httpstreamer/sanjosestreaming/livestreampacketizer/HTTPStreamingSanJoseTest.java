/*
 * Publishes one live stream through the fixture and checks the bytes that the San Jose packetizer
 * builds from it. The first test parses the fragment run table at the tail of the full and start
 * bootstraps. The second walks one fragment's FLV tags. The third checks that the H.264 sequence
 * header is repeated when no codec was announced. The last checks that the repeater player writes
 * a 32-bit extended timestamp for a large timecode. All fields are read as big-endian.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.httpstreamer.model.HTTPStreamingLiveFixture;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

/**
 * The F4F fragments of a live stream and the fragment run table of its bootstrap.
 */
public class HTTPStreamingSanJoseTest
{
	/**
	 * Set once in setUp and shared by every test; only the config test creates its own packetizer.
	 */
	static HTTPStreamingLiveFixture fixture;
	static LiveStreamPacketizerSanJose packetizer;

	@BeforeClass
	public static void setUp() throws Exception
	{
		fixture = new HTTPStreamingLiveFixture(LiveStreamPacketizerSanJose.class);
		fixture.publish("long", 80000, 2000, 100, LiveStreamPacketizerSanJose.class);
		packetizer = fixture.getPacketizer("long", LiveStreamPacketizerSanJose.class);
	}

	/**
	 * Masking each byte with 0xFF stops sign extension, e.g. bytes 00 00 01 02 give 258.
	 */
	static int readInt(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	static long readLong(byte[] b, int pos)
	{
		// The low word is masked to unsigned so that a negative int does not fill the upper 32
		// bits with ones.
		return ((long)readInt(b, pos) << 32) | (readInt(b, pos + 4) & 0xFFFFFFFFL);
	}

	@Test
	public void fragmentRunTableListsTheLastChunksBackToBack() throws Exception
	{
		long[] range = packetizer.getChunkRange();
		// At least five chunks must exist so the five-entry window of the full bootstrap can be
		// filled.
		assertTrue(range[1] - range[0] >= 5);
		// full bootstrap: the playlist window (4) plus one; the start bootstrap: the window
		for (int window : new int[] {5, 4})
		{
			byte[] abst = window == 5 ? packetizer.getABSTFullData() : packetizer.getABSTStartData();
			// The first four bytes hold the box's total length.
			assertEquals(abst.length, readInt(abst, 0));
			// Each entry is 16 bytes (4-byte fragment number, 8-byte start, 4-byte duration), and
			// the count sits just before them; for a window of 5 it is at length minus 84.
			int entries = readInt(abst, abst.length - 16 * window - 4);
			assertEquals(window, entries);
			// The window ends at the newest chunk, so with range[1] = 10 and a window of 5 the
			// first fragment is 6.
			long firstFragment = range[1] - window + 1;
			// the current media time of the bootstrap is the start of the first listed fragment
			assertEquals(packetizer.getChunkByIndex(firstFragment).getStartTimecode(), readLong(abst, 4 + 4 + 4 + 1 + 4));
			long expectedStart = -1;
			for (int i = 0; i < entries; i++)
			{
				int pos = abst.length - 16 * (window - i);
				long fragment = readInt(abst, pos);
				long start = readLong(abst, pos + 4);
				long duration = readInt(abst, pos + 12);
				LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(fragment);
				assertEquals(firstFragment + i, fragment);
				assertEquals(chunk.getStartTimecode(), start);
				assertEquals(chunk.getDuration(), duration);
				// The first entry has no predecessor; each later one must start exactly where the
				// previous one ended.
				if (expectedStart >= 0)
					assertEquals("fragment " + fragment, expectedStart, start);
				expectedStart = start + duration;
			}
		}
	}

	@Test
	public void fragmentIsOneBoxOfWholeFlvTags() throws Exception
	{
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] f4f = out.toByteArray();
		assertEquals(chunk.getSize(), f4f.length);
		assertEquals(f4f.length, readInt(f4f, 0));
		// Skips the box's 8-byte header.
		int pos = 8;
		int video = 0;
		int keys = 0;
		long firstVideoTime = -1;
		while (pos < f4f.length)
		{
			int type = f4f[pos] & 0xFF;
			int size = ((f4f[pos + 1] & 0xFF) << 16) | ((f4f[pos + 2] & 0xFF) << 8) | (f4f[pos + 3] & 0xFF);
			// FLV keeps the low 24 timestamp bits in bytes 4 to 6 and the upper 8 bits in byte 7.
			long time = (((f4f[pos + 7] & 0xFF) << 24) | ((f4f[pos + 4] & 0xFF) << 16) | ((f4f[pos + 5] & 0xFF) << 8) | (f4f[pos + 6] & 0xFF)) & 0xFFFFFFFFL;
			assertTrue("tag type " + type + " at " + pos, type == 8 || type == 9 || type == 18);
			// Video tags whose AVC packet type is 1 (a NAL unit); 0x17 in byte 11 marks an AVC key
			// frame.
			if (type == 9 && (f4f[pos + 12] & 0xFF) == 1)
			{
				if (firstVideoTime < 0)
				{
					firstVideoTime = time;
					assertEquals("first frame of the fragment is a key frame", 0x17, f4f[pos + 11] & 0xFF);
				}
				video++;
				if ((f4f[pos + 11] & 0xFF) == 0x17)
					keys++;
			}
			// each tag is followed by its size
			assertEquals(11 + size, readInt(f4f, pos + 11 + size));
			// Steps over the 11-byte tag header, the data and the 4-byte previous-tag-size field.
			pos += 11 + size + 4;
		}
		// Landing exactly on the end shows the fragment holds no partial tag.
		assertEquals(f4f.length, pos);
		assertEquals(chunk.getStartTimecode(), firstVideoTime);
		assertEquals(100, video);
		assertEquals(5, keys);
	}

	@Test
	public void videoConfigIsTakenFromThePacketsWhenThePublisherNamesNoCodec() throws Exception
	{
		// a publisher that announces no codecs: the packetizer takes the H.264 config from the config packet
		Publisher publisher = Publisher.createInstance(fixture.appInstance);
		publisher.publish("unannounced");
		IMediaStream stream = publisher.getStream();
		LiveStreamPacketizerSanJose sanJose = (LiveStreamPacketizerSanJose)fixture.appInstance.getStreams().getLiveStreamPacketizer("unannounced", LiveStreamPacketizerSanJose.class.getSimpleName(), true);
		sanJose.internalStartStream(stream);
		// The sequence header comes first, then frames every 100 ms, with a key frame every 2000
		// ms.
		sanJose.internalHandlePacket(stream, HTTPStreamingLiveFixture.packet(9, HTTPStreamingLiveFixture.avcDecoderConfig(), 0));
		for (int t = 0; t <= 40000; t += 100)
			sanJose.internalHandlePacket(stream, HTTPStreamingLiveFixture.packet(9, HTTPStreamingLiveFixture.videoFrame(t % 2000 == 0, 100), t));

		// a later fragment's video starts with the AVC sequence header again
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : sanJose.getChunkByIndex(3).getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] f4f = out.toByteArray();
		int pos = 8;
		// Skips non-video tags by their size fields until the first video tag.
		while (pos < f4f.length && (f4f[pos] & 0xFF) != 9)
			pos += 11 + (((f4f[pos + 1] & 0xFF) << 16) | ((f4f[pos + 2] & 0xFF) << 8) | (f4f[pos + 3] & 0xFF)) + 4;
		assertTrue(pos < f4f.length);
		assertEquals(0x17, f4f[pos + 11] & 0xFF);
		// AVC packet type 0 marks the sequence header.
		assertEquals(0, f4f[pos + 12]);
	}

	@Test
	public void repeaterPlayerWritesTimecodePastTwentyFourBitsAsExtendedTimestamp() throws Exception
	{
		// five hours into the stream: the header's timestamp field holds the 0xFFFFFF marker and the four bytes after it the timecode
		long timecode = 5 * 3600 * 1000L;
		byte[] item = new byte[] { 1, 2, 3 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = new SanJoseStreamerLiveRepeaterPlayer().packetOutput(out, item, 0, item.length, new byte[0], 0, 0, timecode, 9, new AMFObj(5, 0), new byte[128], 128);
		byte[] bytes = out.toByteArray();
		// The 12-byte header, the 4-byte extended timestamp and the three payload bytes.
		assertEquals(12 + 4 + item.length, bytes.length);
		assertEquals(bytes.length, written);
		assertEquals(0xFFFFFF, readInt(bytes, 0) & 0xFFFFFF);
		assertEquals(timecode, readInt(bytes, 12));
		assertArrayEquals(item, java.util.Arrays.copyOfRange(bytes, 16, bytes.length));
	}
}
