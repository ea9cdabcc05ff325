package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.httpstreamer.model.HTTPStreamingLiveFixture;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.media.ts.TransportStreamUtils;

/**
 * A live stream is packetized for the three HTTP streaming formats at once: M3U8 playlist + MPEG-TS
 * chunks (004), F4F bootstrap + fragments (005), fragmented MP4 (006). Also the rules of the MPEG-TS chunks.
 */
public class HTTPStreamingCupertinoTest
{
	static HTTPStreamingLiveFixture fixture;

	@BeforeClass
	public static void setUp() throws Exception
	{
		fixture = new HTTPStreamingLiveFixture(LiveStreamPacketizerCupertino.class, LiveStreamPacketizerSanJose.class, LiveStreamPacketizerSmoothStreaming.class);
		// live1 is 25 s with a key every 2 s and 300-byte frames, sent to all three formats. keys3
		// is 40 s with a key every 3 s, sent to HLS only.
		fixture.publish("live1", 25000, 2000, 300, LiveStreamPacketizerCupertino.class, LiveStreamPacketizerSanJose.class, LiveStreamPacketizerSmoothStreaming.class);
		fixture.publish("keys3", 40000, 3000, 200, LiveStreamPacketizerCupertino.class);
	}

	static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	static int pid(byte[] ts, int pos)
	{
		// The PID is 13 bits: the low 5 bits of byte 1, then byte 2.
		return ((ts[pos + 1] & 0x1F) << 8) | (ts[pos + 2] & 0xFF);
	}

	/** offset of the table in the TS packet at pos that starts a PSI section (after the adaptation field and the pointer field) */
	static int section(byte[] ts, int pos)
	{
		// The payload unit start indicator must be set for a packet that begins a section.
		assertTrue((ts[pos + 1] & 0x40) != 0);
		int off = pos + 4;
		// When the adaptation field flag is set, skip its length byte and the length it gives.
		if ((ts[pos + 3] & 0x20) != 0)
			off += 1 + (ts[pos + 4] & 0xFF);
		// Skip the pointer field byte and the bytes it counts.
		return off + 1 + (ts[off] & 0xFF);
	}

	@Test
	public void liveStreamIsPacketizedForAllThreeFormats() throws Exception
	{
		// 004: a playlist of the finished chunks and MPEG-TS chunks
		LiveStreamPacketizerCupertino cupertino = fixture.getPacketizer("live1", LiveStreamPacketizerCupertino.class);
		assertNotNull(cupertino);
		// Limit -1 keeps trailing empty strings.
		String[] lines = cupertino.getPlaylistStr().split("\n", -1);
		// target duration (s) and first media sequence, then a duration line and a URI line per chunk
		assertEquals("10", lines[1]);
		assertEquals("1", lines[2]);
		assertEquals("10", lines[3]);
		LiveStreamPacketizerCupertinoChunk chunk = cupertino.getChunkByFilename("media_1.ts");
		assertNotNull(chunk);
		assertEquals(10000, chunk.getDuration());
		byte[] ts = bytes(chunk);
		assertTrue(ts.length > TransportStreamUtils.TS_PACKETLEN * 100);
		assertEquals(0, ts.length % TransportStreamUtils.TS_PACKETLEN);
		for (int pos = 0; pos < ts.length; pos += TransportStreamUtils.TS_PACKETLEN)
			assertEquals("sync byte at " + pos, TransportStreamUtils.TS_SYNCBYTE, ts[pos] & 0xFF);

		// 005: the bootstrap box and F4F fragments of the same ten seconds
		LiveStreamPacketizerSanJose sanJose = fixture.getPacketizer("live1", LiveStreamPacketizerSanJose.class);
		byte[] abst = sanJose.getABSTFullData();
		assertNotNull(abst);
		// The first four bytes are the box size, big-endian. It equals the array length, so the
		// data is exactly one box.
		assertEquals(abst.length, readInt(abst, 0));
		LiveStreamPacketizerSanJoseChunk fragment = sanJose.getChunkByIndex(1);
		assertNotNull(fragment);
		assertEquals(10000, fragment.getDuration());
		// Only a lower bound: 10 s at 10 fps is 100 video frames of 300 bytes, well above 6000.
		assertTrue(fragment.getSize() > 20 * 300);

		// 006: fragmented MP4 of two seconds (one key frame interval): moof followed by mdat
		LiveStreamPacketizerSmoothStreaming smooth = fixture.getPacketizer("live1", LiveStreamPacketizerSmoothStreaming.class);
		// In 100 ns units, 20000000 is 2 s.
		byte[] frag = smooth.getVideoPacket(20000000L, false).toByteArray();
		int moofSize = readInt(frag, 0);
		// mdat right after moof, holding the 20 samples (4 byte NAL length + 300 bytes each); the two uuid boxes
		// of moof come out 16 bytes short each, as their GUIDs are hidden strings
		assertEquals(8 + 20 * (4 + 300), readInt(frag, moofSize));
		assertEquals(moofSize + 32 + 8 + 20 * (4 + 300), frag.length);
	}

	@Test
	public void chunkStartsWithPatAndPmtOfTheStreams() throws Exception
	{
		byte[] ts = bytes(fixture.getPacketizer("live1", LiveStreamPacketizerCupertino.class).getChunkByFilename("media_2.ts"));
		// first packet: the PAT (PID 0, table 0) naming the PMT PID
		assertEquals(0, pid(ts, 0));
		int pat = section(ts, 0);
		assertEquals(0x00, ts[pat] & 0xFF);
		// The first program entry follows the 8-byte section header: program number at +8, then
		// the 13-bit PMT PID at +10 and +11.
		int pmtPid = ((ts[pat + 10] & 0x1F) << 8) | (ts[pat + 11] & 0xFF);
		assertTrue(pmtPid > 0);
		// second packet: the PMT (table 2) with an H.264 (0x1B) and an AAC (0x0F) elementary stream
		assertEquals(pmtPid, pid(ts, TransportStreamUtils.TS_PACKETLEN));
		int pmt = section(ts, TransportStreamUtils.TS_PACKETLEN);
		assertEquals(0x02, ts[pmt] & 0xFF);
		// The 12-bit section length counts from byte 3. Taking 4 drops the CRC32.
		int sectionEnd = pmt + 3 + (((ts[pmt + 1] & 0x0F) << 8) | (ts[pmt + 2] & 0xFF)) - 4;
		// Elementary stream entries start after the 12-byte header and the program info
		// descriptors.
		int pos = pmt + 12 + (((ts[pmt + 10] & 0x0F) << 8) | (ts[pmt + 11] & 0xFF));
		StringBuilder types = new StringBuilder();
		while (pos < sectionEnd)
		{
			types.append(Integer.toHexString(ts[pos] & 0xFF)).append(' ');
			// An entry is a type byte, 2 bytes of PID, 2 bytes of ES info length, then that many
			// bytes of descriptors.
			pos += 5 + (((ts[pos + 3] & 0x0F) << 8) | (ts[pos + 4] & 0xFF));
		}
		assertTrue(types.toString(), types.toString().contains("1b "));
		// toHexString gives no leading zero, so 0x0F shows as "f".
		assertTrue(types.toString(), types.toString().contains("f "));
	}

	@Test
	public void chunksBreakOnKeyFramesOnly() throws Exception
	{
		// key frames every 3 s and a 10 s target: chunks start and end on key frames only (12 s, then 9 s)
		LiveStreamPacketizerCupertino cupertino = fixture.getPacketizer("keys3", LiveStreamPacketizerCupertino.class);
		int found = 0;
		for (int i = 0; i < 6; i++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = cupertino.getChunkByFilename("media_" + i + ".ts");
			if (chunk == null)
				continue;
			found++;
			assertEquals("chunk " + i, 0, chunk.getStartTimecode() % 3000);
			assertEquals("chunk " + i, 0, chunk.getDuration() % 3000);
			// A chunk stays within one key interval of the 10 s target.
			assertTrue("chunk " + i, Math.abs(chunk.getDuration() - 10000) <= 3000);
			// the first video access unit of the chunk is the key frame's IDR slice
			byte[] ts = bytes(chunk);
			assertTrue("chunk " + i + " starts without IDR", indexOfIdr(ts) >= 0 && indexOfIdr(ts) < indexOfNonIdr(ts));
		}
		assertTrue(found >= 3);
	}

	static int indexOfIdr(byte[] ts)
	{
		// 0x65 is the header of an IDR slice with nal_ref_idc 3 and type 5.
		return indexOfNal(ts, 0x65);
	}

	static int indexOfNonIdr(byte[] ts)
	{
		// 0x41 is the header of a non-IDR slice with nal_ref_idc 2 and type 1.
		int i = indexOfNal(ts, 0x41);
		// With no non-IDR slice at all, any IDR counts as coming first.
		return i < 0 ? Integer.MAX_VALUE : i;
	}

	static int indexOfNal(byte[] ts, int nalHeader)
	{
		for (int i = 0; i + 3 < ts.length; i++)
			if (ts[i] == 0 && ts[i + 1] == 0 && ts[i + 2] == 1 && (ts[i + 3] & 0xFF) == nalHeader)
				return i;
		return -1;
	}

	static int readInt(byte[] b, int pos)
	{
		// A big-endian 32-bit read.
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}
}
