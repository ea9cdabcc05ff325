package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * RTMP play of on-demand files through MediaStreamFilePlay / PlaylistPlayer and the media readers
 * that the VHost's reader list names.
 */
public class FilePlaybackTest
{
	/** One RTMP message as it came out of a player. */
	public static class Msg
	{
		public int type;
		public long tc;
		public byte[] body;
		public String toString() { return "type=" + type + " tc=" + tc + " size=" + body.length; }
	}

	/**
	 * A VHost and application instance created the way the server creates them, with the stream types and
	 * reader/writer definitions put in directly (their config file names and XPaths are hidden strings).
	 */
	public static class Env
	{
		public File home;
		public IVHost vhost;
		public IApplicationInstance appInstance;
		public File storage;
		private static int count = 0;

		public Env() throws Exception
		{
			String name = "playbackVHost" + (count++);
			home = Files.createTempDirectory("playbackHome").toFile();
			new File(home, "app").mkdirs();
			vhost = VHostSingleton.getInstance(name, true);
			VHostSingleton.init(name, home.getPath() + File.separator);
			appInstance = vhost.getApplication("app").getAppInstance("_definst_");
			storage = new File(appInstance.getStreamStoragePath());

			addStreamType("playbackFile", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.file.MediaStreamFilePlay");
			addStreamType("playbackLive", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay");
			addStreamType("playbackRecord", "com.lanteza.wms.stream.record.MediaStreamRecord", null);
			addReader("mp3", "com.lanteza.wms.mediareader.mp3.MediaReaderMP3");
			addWriter("flv", "com.lanteza.wms.mediawriter.flv.MediaWriterFLV");
		}

		public void addStreamType(String name, String base, String play)
		{
			StreamItem item = new StreamItem(name);
			item.setBaseClass(base);
			item.setPlayClass(play);
			vhost.getStreamTypes().addStreamDef(item);
		}

		public void addReader(String ext, String cls)
		{
			MediaReaderItem item = new MediaReaderItem(ext, cls);
			item.setFileExtension(ext);
			vhost.getMediaReaders().getMediaReaderDefs().put(ext, item);
		}

		public void addWriter(String ext, String cls)
		{
			MediaWriterItem item = new MediaWriterItem(ext, cls);
			item.setFileExtension(ext);
			vhost.getMediaWriters().getMediaWriterDefs().put(ext, item);
		}

		private static int clientIds = 1000;

		/** A client of the application instance, as the RTMP connect sets it up. */
		public Client newClient(String streamType)
		{
			Client client = new Client(vhost, clientIds++);
			client.init(appInstance);
			client.setStreamType(streamType);
			client.setIsConnected(true);
			return client;
		}

		/** The stream of createStream: the client's stream type from the VHost stream definitions. */
		public IMediaStream newStream(Client client, int streamId)
		{
			return appInstance.getStreams().getStream(client, streamId, true);
		}

		/** What ModuleCore.startPlayStream does once the name and extension are decoded. */
		public void startPlay(Client client, IMediaStream stream, String name, String ext, double start, double len, int reset)
		{
			stream.setOpen(true);
			stream.setPlay(true);
			stream.setName(name, null, ext, "", start, len, reset);
			client.addPlayStreams(stream);
			IMediaStreamPlay play = stream.getPlayer();
			if (play != null)
				play.startPlay();
		}
	}

	/** Lets the player write until it has nothing more (as the client's response loop does) and parses the RTMP chunks. */
	public static List<Msg> drain(Client client, IMediaStream stream, int rounds) throws Exception
	{
		return drain(client, stream, rounds, new ByteArrayOutputStream());
	}

	/** The same, adding to what an earlier call wrote (the chunk streams go on from it). */
	public static List<Msg> drain(Client client, IMediaStream stream, int rounds, ByteArrayOutputStream out) throws Exception
	{
		for (int i = 0; i < rounds; i++)
		{
			IMediaStreamPlay play = stream.getPlayer();
			if (play.play())
				play.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[6]);
		}
		return parseChunks(out.toByteArray(), client.getSendChunkSize() > 0 ? client.getSendChunkSize() : 128);
	}

	/** RTMP chunk stream parsing (fmt 0 absolute, fmt 1/2 timestamp deltas, fmt 3 continuation). */
	public static List<Msg> parseChunks(byte[] b, int chunkSize)
	{
		List<Msg> msgs = new ArrayList<Msg>();
		Map<Integer, long[]> state = new HashMap<Integer, long[]>(); // tc, len, type, lastDelta
		Map<Integer, ByteArrayOutputStream> partial = new HashMap<Integer, ByteArrayOutputStream>();
		int p = 0;
		while (p < b.length)
		{
			int fmt = (b[p] >> 6) & 3;
			int csid = b[p] & 0x3f;
			p++;
			if (csid == 0)
				csid = 64 + (b[p++] & 0xff);
			else if (csid == 1)
			{
				csid = 64 + (b[p] & 0xff) + ((b[p + 1] & 0xff) << 8);
				p += 2;
			}
			long[] st = state.get(csid);
			if (st == null)
				state.put(csid, st = new long[4]);
			ByteArrayOutputStream part = partial.get(csid);
			if (fmt < 3)
			{
				long t = ((b[p] & 0xffL) << 16) | ((b[p + 1] & 0xffL) << 8) | (b[p + 2] & 0xffL);
				p += 3;
				if (fmt < 2)
				{
					st[1] = ((b[p] & 0xff) << 16) | ((b[p + 1] & 0xff) << 8) | (b[p + 2] & 0xff);
					st[2] = b[p + 3] & 0xff;
					p += 4;
					if (fmt == 0)
						p += 4;
				}
				if (t == 0xffffff)
				{
					t = ((b[p] & 0xffL) << 24) | ((b[p + 1] & 0xffL) << 16) | ((b[p + 2] & 0xffL) << 8) | (b[p + 3] & 0xffL);
					p += 4;
				}
				st[0] = fmt == 0 ? t : st[0] + t;
				st[3] = t;		// a format 3 header after format 0 takes its timestamp as the delta
			}
			else if (part == null || part.size() == 0)
				st[0] += st[3];
			if (part == null)
				partial.put(csid, part = new ByteArrayOutputStream());
			int n = (int)Math.min(chunkSize, st[1] - part.size());
			part.write(b, p, n);
			p += n;
			if (part.size() >= st[1])
			{
				Msg m = new Msg();
				m.type = (int)st[2];
				m.tc = st[0];
				m.body = part.toByteArray();
				msgs.add(m);
				part.reset();
			}
		}
		return msgs;
	}

	public static List<Msg> ofType(List<Msg> msgs, int type)
	{
		List<Msg> ret = new ArrayList<Msg>();
		for (Msg m : msgs)
			if (m.type == type && m.body.length > 0)
				ret.add(m);
		return ret;
	}

	/** MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono, no padding: 417-byte frames of 1152 samples. */
	public static void writeMP3(File file, int frames) throws IOException
	{
		FileOutputStream fo = new FileOutputStream(file);
		for (int i = 0; i < frames; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			frame[3] = (byte)0xc4;
			fo.write(frame);
		}
		fo.close();
	}

	static long frameTC(int frame)
	{
		return frame * 1152L * 1000L / 44100L;
	}

	/** An MP3 file played over RTMP gives one audio message per frame, then the end of the stream. */
	@Test
	public void playsMP3FileOverRtmp() throws Exception
	{
		Env env = new Env();
		writeMP3(new File(env.storage, "mp3mix.mp3"), 20);
		writeMP3(new File(env.storage, "mix.mp3"), 7);			// a name holding the extension maps to its own file, not this one
		Client client = env.newClient("playbackFile");
		IMediaStream stream = env.newStream(client, 1);
		assertTrue(stream.getPlayer() instanceof MediaStreamFilePlay);
		env.startPlay(client, stream, "mp3mix", "mp3", 0, -1, 1);
		List<Msg> msgs = drain(client, stream, 20);

		List<Msg> audio = ofType(msgs, 8);
		assertEquals(20, audio.size());
		for (int i = 0; i < 20; i++)
		{
			Msg m = audio.get(i);
			assertEquals(418, m.body.length);				// flags byte + the 417-byte frame
			assertEquals(0x2e, m.body[0] & 0xff);			// MP3, 44 kHz, 16 bit, mono
			assertEquals(0xff, m.body[1] & 0xff);			// frame sync
			assertEquals((double)frameTC(i), (double)m.tc, 1.0);
		}
		Msg last = msgs.get(msgs.size() - 1);
		assertEquals(20, last.type);					// play stop status after the end of the file
		int endIndex = msgs.indexOf(audio.get(19)) + 1;
		assertEquals(8, msgs.get(endIndex).type);			// zero-length audio marks the end
		assertEquals(0, msgs.get(endIndex).body.length);
	}

	/**
	 * A playlist item with a start and a length plays from its start (at time 0 of the stream) for about its
	 * length; the next item follows at the first item's length.
	 */
	@Test
	public void playlistItemStartLengthAndNextItem() throws Exception
	{
		Env env = new Env();
		writeMP3(new File(env.storage, "song.mp3"), 40);
		writeMP3(new File(env.storage, "two.mp3"), 5);
		Client client = env.newClient("playbackFile");
		IMediaStream stream = env.newStream(client, 1);
		env.startPlay(client, stream, "song", "mp3", frameTC(10), frameTC(10), 1);
		stream.setName("two", null, "mp3", "", 0, -1, 0);
		assertEquals(2, ((MediaStreamFilePlay)stream.getPlayer()).getPlaylist().size());
		List<Msg> audio = ofType(drain(client, stream, 40), 8);

		int firstLen = audio.size() - 5;
		assertTrue("first item packets: " + firstLen, firstLen >= 10 && firstLen <= 12);
		for (int i = 0; i < firstLen; i++)
			assertEquals((double)frameTC(i), (double)audio.get(i).tc, 1.0);
		for (int i = 0; i < 5; i++)
			assertEquals((double)(frameTC(10) + frameTC(i)), (double)audio.get(firstLen + i).tc, 1.0);
	}

	/** A seek while playing moves the reader: after the seek status the audio goes on from the frame at the sought time. */
	@Test
	public void seekWhilePlayingResumesAtSoughtTime() throws Exception
	{
		Env env = new Env();
		writeMP3(new File(env.storage, "song.mp3"), 80);
		Client client = env.newClient("playbackFile");
		IMediaStream stream = env.newStream(client, 1);
		env.startPlay(client, stream, "song", "mp3", 0, -1, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int before = drain(client, stream, 1, out).size();
		stream.getPlayer().seek(1500);
		List<Msg> after = drain(client, stream, 2, out);
		after = after.subList(before, after.size());

		assertFalse("nothing played after the seek", after.isEmpty());
		assertEquals(20, after.get(0).type);				// seek status first
		List<Msg> audio = ofType(after, 8);
		assertTrue(audio.size() > 3);
		long first = audio.get(0).tc;
		assertTrue("first packet after seek at " + first, Math.abs(first - 1500) <= 27);
		for (int i = 1; i < audio.size(); i++)
			assertEquals((double)(first + frameTC(i)), (double)audio.get(i).tc, 1.0);
	}

	/** A name played without an extension gets the URL of the file of that name, with nothing appended. */
	@Test
	public void nameWithoutExtensionGetsTheURLOfItsFile() throws Exception
	{
		Env env = new Env();
		writeMP3(new File(env.storage, "song"), 5);
		Client client = env.newClient("playbackFile");
		IMediaStream stream = env.newStream(client, 1);
		stream.setName("song", null, null, "", 0, -1, 1);

		Playlist playlist = ((MediaStreamFilePlay)stream.getPlayer()).getPlaylist();
		assertEquals(1, playlist.size());
		assertEquals(new File(env.storage, "song").getCanonicalFile(), new File(playlist.get(0).getURL().toURI()).getCanonicalFile());
	}

	/**
	 * With the more accurate frame size on (its property name is hidden, the empty name, which turns on every
	 * boolean option of the reader, so the ID3-only mode sends no audio), a CBR-flagged file whose first frame is
	 * larger than the rest sends the duration of the measured frame size in its metadata.
	 */
	@Test
	public void accurateFrameSizeDurationIsTheOneInTheMetadata() throws Exception
	{
		Env env = new Env();
		env.vhost.getMediaReaders().getMediaReaderDefs().get("mp3").getProperties().setProperty("", Boolean.TRUE);
		File file = new File(env.storage, "mixed.mp3");
		writeMP3(file, 1);
		FileOutputStream fo = new FileOutputStream(file, true);
		for (int i = 0; i < 60; i++)
		{
			byte[] frame = new byte[208];			// 64 kbit/s, 44.1 kHz, mono, no padding
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x50;
			frame[3] = (byte)0xc4;
			fo.write(frame);
		}
		fo.close();
		Client client = env.newClient("playbackFile");
		IMediaStream stream = env.newStream(client, 1);
		env.startPlay(client, stream, "mixed", "mp3", 0, -1, 1);

		double duration = -1;
		for (Msg m : ofType(drain(client, stream, 3), 0x12))
		{
			AMFDataList list = new AMFDataList(m.body);
			AMFData item = list.size() > 1 && list.get(1) instanceof AMFDataObj ? ((AMFDataObj)list.get(1)).get("") : null;
			if (item != null && item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				duration = ((AMFDataItem)item).doubleValue();			// the first number: the reader's duration
				break;
			}
		}
		assertEquals(frameTC((417 + 60 * 208) / 208) / 1000.0, duration, 0.01);		// stream size over the measured frame size
	}
}
