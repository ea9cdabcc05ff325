package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.file.FilePlaybackTest;
import com.lanteza.wms.stream.file.FilePlaybackTest.Env;
import com.lanteza.wms.stream.file.FilePlaybackTest.Msg;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.stream.publish.PublishingProviderMediaReader;

/**
 * Publishing through the Publisher API (part 015), live play (LiveReceiver / LivePlayer, part 013) and
 * recording to FLV (RecordReceiver's writer, part 010) read back through the FLV reader of FLVUtils.
 */
public class LivePublishTest
{
	static byte[] video(boolean key, boolean config, int n)
	{
		byte[] b = new byte[5 + n];
		b[0] = (byte)(key ? 0x17 : 0x27);
		b[1] = (byte)(config ? 0 : 1);
		for (int i = 5; i < b.length; i++)
			b[i] = (byte)n;
		return b;
	}

	static byte[] audio(int n)
	{
		byte[] b = new byte[1 + n];
		b[0] = 0x2e;
		for (int i = 1; i < b.length; i++)
			b[i] = (byte)n;
		return b;
	}

	/** The lists as RecordReceiver hands them on: the first timecode absolute, then deltas. */
	static void add(List<ByteBuffer> bufs, List<Long> times, byte[] data, long tc, long[] last)
	{
		bufs.add(ByteBuffer.wrap(data));
		times.add(last[0] < 0 ? tc : tc - last[0]);
		last[0] = tc;
	}

	static List<AMFPacket> readFLV(File file) throws Exception
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
		assertTrue(FLVUtils.readHeader(in));
		AMFPacket p;
		while ((p = FLVUtils.readChunk(in)) != null)
			ret.add(p);
		in.close();
		return ret;
	}

	static IMediaStream publishRecordStream(Env env, String name, String ext)
	{
		Publisher pub = Publisher.createInstance(env.vhost, "app", "_definst_");
		pub.setStreamType("playbackRecord");
		pub.setFileExtension(ext);
		pub.publish(name);
		return pub.getStream();
	}

	static final byte[][] PACKETS = { video(true, true, 10), video(true, false, 20), audio(30), video(false, false, 21), audio(31), video(false, false, 22) };
	static final int[] TYPES = { 9, 9, 8, 9, 8, 9 };
	static final long[] TIMES = { 0, 0, 10, 40, 36, 80 };

	/** Hands the packets to the stream's FLV writer the way RecordReceiver's record writer does (audio, video, data lists). */
	static IMediaWriter write(IMediaStream stream, byte[][] packets, int[] types, long[] times, boolean waitForKeyFrame)
	{
		List<ByteBuffer> ab = new ArrayList<ByteBuffer>(), vb = new ArrayList<ByteBuffer>(), db = new ArrayList<ByteBuffer>();
		List<Long> at = new ArrayList<Long>(), vt = new ArrayList<Long>(), dt = new ArrayList<Long>();
		long[] la = { -1 }, lv = { -1 };
		for (int i = 0; i < packets.length; i++)
		{
			if (types[i] == 8)
				add(ab, at, packets[i], times[i], la);
			else
				add(vb, vt, packets[i], times[i], lv);
		}
		IMediaWriter writer = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), stream.getExt(), stream);
		writer.setWaitForVideoKeyFrame(waitForKeyFrame);
		writer.writePackets(ab, vb, db, at, vt, dt, new ArrayList<Integer>(), true, true);
		return writer;
	}

	/** The media tags of a recorded FLV (its header tags, metadata and the empty start audio tag, left out). */
	static List<AMFPacket> media(File file) throws Exception
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		for (AMFPacket p : readFLV(file))
			if (p.getType() != 18 && p.getSize() > 0)
				ret.add(p);
		return ret;
	}

	/**
	 * A stream published through the Publisher API with a recording stream type is written to FLV by the
	 * media writer of the VHost's writer list; reading the file back gives the same packets, in time order.
	 */
	@Test
	public void publishedStreamRecordsToFlvAndReadsBack() throws Exception
	{
		Env env = new Env();
		IMediaStream stream = publishRecordStream(env, "rec", "flv");
		assertTrue(stream instanceof com.lanteza.wms.stream.record.MediaStreamRecord);
		assertEquals("rec", stream.getName());
		IMediaWriter writer = write(stream, PACKETS, TYPES, TIMES, false);
		assertEquals(80, writer.getDuration());

		List<AMFPacket> got = media(new File(env.storage, "rec.flv"));
		int[] order = { 0, 1, 2, 4, 3, 5 };				// by timecode; audio at 36 before video at 40
		assertEquals(order.length, got.size());
		for (int i = 0; i < order.length; i++)
		{
			AMFPacket p = got.get(i);
			assertEquals(TYPES[order[i]], p.getType());
			assertEquals(TIMES[order[i]], p.getTimecode());
			assertArrayEquals(PACKETS[order[i]], p.getData());
		}
	}

	/**
	 * Recording that waits for a video key frame drops what comes before it, holds the codec config for it and
	 * starts the file's timecodes at the key frame.
	 */
	@Test
	public void recordWaitsForVideoKeyFrame() throws Exception
	{
		Env env = new Env();
		IMediaStream stream = publishRecordStream(env, "wait", "flv");
		byte[][] packets = { audio(40), video(false, false, 41), video(true, true, 10), video(true, false, 42), audio(43), video(false, false, 44) };
		int[] types = { 8, 9, 9, 9, 8, 9 };
		long[] times = { 0, 5, 20, 100, 110, 140 };
		write(stream, packets, types, times, true);

		List<AMFPacket> got = media(new File(env.storage, "wait.flv"));
		assertEquals(4, got.size());
		int[] expect = { 2, 3, 4, 5 };
		for (int i = 0; i < expect.length; i++)
		{
			assertArrayEquals(packets[expect[i]], got.get(i).getData());
			assertEquals(Math.max(0, times[expect[i]] - 100), got.get(i).getTimecode());
		}
	}

	/**
	 * Live publishing without a licence: the live receiver refuses the packets, so the publish stream holds none
	 * and a player of it gets no media.
	 */
	@Test
	public void livePublishIsRefusedWithoutLicence() throws Exception
	{
		Env env = new Env();
		Publisher pub = Publisher.createInstance(env.vhost, "app", "_definst_");
		pub.setStreamType("playbackLive");
		pub.publish("cam");
		assertTrue(pub.getStream() instanceof MediaStreamLive);
		Client client = env.newClient("playbackLive");
		IMediaStream stream = env.newStream(client, 1);
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
		env.startPlay(client, stream, "cam", "", -2, -1, 1);
		try
		{
			pub.addVideoData(video(true, true, 10), 0);		// the licence check runs on the first packet
		}
		catch (RuntimeException e)
		{
			// the refusal's warning text is a hidden string that RTMPRequestAdapter.fN cannot turn back
		}
		pub.addVideoData(video(true, false, 20), 0);
		pub.addAudioData(audio(30), 10);
		assertEquals(0, pub.getStream().getPlayPackets().size());
		List<Msg> msgs = FilePlaybackTest.drain(client, stream, 5);
		assertEquals(0, FilePlaybackTest.ofType(msgs, 8).size() + FilePlaybackTest.ofType(msgs, 9).size());

		// behind the refusal: the packets as the receiver would hold them; same sizes, so headers of format 2 and 3 follow the first
		int[] types = { 9, 8, 9, 8, 9, 8, 8, 9 };
		long[] times = { 0, 40, 63, 80, 103, 120, 126, 143 };
		for (int i = 0; i < types.length; i++)
		{
			AMFPacket p = new AMFPacket(types[i], 1, types[i] == 9 ? video(i == 0, false, 20) : audio(20));
			p.setAbsTimecode(times[i]);
			p.setSeq(i);
			pub.getStream().getPlayPackets().add(p);
		}
		msgs = FilePlaybackTest.drain(client, stream, 5);
		List<Msg> media = new ArrayList<Msg>();
		for (Msg m : msgs)
			if ((m.type == 8 || m.type == 9) && m.body.length > 0)
				media.add(m);
		assertEquals(types.length, media.size());
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i] + "@" + times[i], times[i], media.get(i).tc);
	}

	/** A file item with no media reader for its extension ends at once, so Stream goes on to its next item. */
	@Test
	public void publisherFileItemWithoutReaderEnds() throws Exception
	{
		Env env = new Env();
		Publisher pub = Publisher.createInstance(env.vhost, "app", "_definst_");
		pub.setStreamType("playbackLive");
		pub.publish("out");
		PublishingProviderMediaReader provider = new PublishingProviderMediaReader(pub, 0, "song.mp3");
		assertFalse(provider.seek(1500));
		assertFalse(provider.play(pub));
		provider.close();
	}
}
