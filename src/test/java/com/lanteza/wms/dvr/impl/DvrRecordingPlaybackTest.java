/*
 * Drives DVR recording and repeating end to end on a temporary vhost. setUp registers two
 * packetizer definitions backed by the nested manager subclasses, a store definition, and an
 * application instance with storage. Each recording test starts a LiveStreamDvrRecorder through
 * startRecorder, pushes synthetic chunks through feedChunk, and checks the store's manifest
 * entries, chunk bytes, playlists or purges. Edge tests take repeater items from the origin
 * manager, serialize them into a DvrLiveRepeaterReceiver of a second application, and compare
 * manifests. All tests share the static state set once by setUp, so each test that records uses
 * its own stream name to keep its store apart.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.*;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DvrRecordingPlaybackTest
{
	/**
	 * Set once in setUp and shared by every test; its DVR context names the "dvrstore" store and
	 * storageDir, and its recorder list is "dvrrec".
	 */
	static IApplicationInstance appInstance;
	/**
	 * The "content" folder under the temporary home; appInstance and the windowed instance both
	 * point here, so every test's stream folders sit side by side.
	 */
	static File storageDir;

	/** The implementation classes a DVR config names (its names are hidden): filled in behind initProperties. */
	public static class ConfiguredDvrManager extends DvrLiveStreamManager
	{
		/**
		 * super runs first, so the file system class set here replaces whatever value the base
		 * leaves.
		 */
		@Override
		protected void initProperties()
		{
			super.initProperties();
			this.dvrFileSystemClass = DvrDefaultFileSystem.class.getName();
		}

		/** The versioned store name comes from a hidden format (determineNextStreamName gives ""): name it base_version. */
		@Override
		protected IDvrStreamStore createStreamStore(String name)
		{
			// A non-empty name passes through unchanged; an empty one becomes stream name,
			// underscore, highest version plus one, e.g. "cam1" with highest version 0 gives
			// "cam1_1".
			return super.createStreamStore(name.isEmpty() ? this.streamName + "_" + (getHighestVersion() + 1) : name);
		}

		@Override
		protected IDvrStreamStore constructStreamStore(String name)
		{
			// Without storage the base store is built unchanged; only stores with storage get the
			// subclass below.
			if (!hasStorage)
				return super.constructStreamStore(name);
			return new DvrRecordableStreamStore(this, name)
			{
				@Override
				protected void initProperties()
				{
					// super first, then the memory cache, manifest persister and purge controller
					// classes are set over its values, as in the outer initProperties.
					super.initProperties();
					this.chunkMemoryCacheClass = DvrDefaultChunkMemoryCache.class.getName();
					this.manifestPersisterClass = DvrManifestPersister.class.getName();
					this.purgeControlClass = DvrPurgeController.class.getName();
				}
			};
		}
	}

	/** An edge whose DVR settings carry a repeater shared secret. */
	public static class SecretEdgeDvrManager extends ConfiguredDvrManager
	{
		@Override
		protected void initProperties()
		{
			// Everything from ConfiguredDvrManager is kept; only the shared secret is added, and
			// setUp registers this class under the packetizer name "dvrsecret".
			super.initProperties();
			this.dvrEncryptionRepeaterSharedSecret = "edgesecret";
		}
	}

	/**
	 * The server is initialised before the vhost is looked up. The vhost is then initialised with
	 * the temporary home, and the application folders are made under its home path before
	 * getApplication loads "dvrapp".
	 */
	@BeforeClass
	public static void setUp() throws Exception
	{
		File home = Files.createTempDirectory("dvrhome").toFile();
		storageDir = new File(home, "content");
		storageDir.mkdirs();
		Server.getInstance().initServer();
		// The nanoTime suffix keeps this vhost name apart from any other vhost made in the same
		// JVM.
		String vhostName = "dvrvhost" + System.nanoTime();
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, home.getAbsolutePath());
		new File(vhost.getHomePath() + "dvrapp").mkdirs();
		new File(vhost.getHomePath() + "dvredge").mkdirs();
		// The packetizer names "dvrtest" and "dvrsecret" map to the nested managers; streams and
		// getStreamManager calls refer to these names.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("dvrtest", new LiveStreamPacketizerItem("dvrtest", ConfiguredDvrManager.class.getName()));
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("dvrsecret", new LiveStreamPacketizerItem("dvrsecret", SecretEdgeDvrManager.class.getName()));
		vhost.getDvrStoreList().getDvrStoreDefs().put("dvrstore", new DvrStoreItem("dvrstore"));
		appInstance = vhost.getApplication("dvrapp").getAppInstance("_definst_");
		appInstance.getDvrApplicationContext().setStoreName("dvrstore");
		appInstance.getDvrApplicationContext().setStorageDir(storageDir.getAbsolutePath());
		// "dvrrec" is the same recorder list name that startRecorder passes to recorder.init.
		appInstance.setDvrRecorderList("dvrrec");
	}

	static AMFPacket videoPacket(boolean key, int n, long relTimecode)
	{
		// The first five bytes are the header that videoPayload strips. Bytes 0 and 9 differ
		// between key and non-key packets, and the last two are n's low and high bytes, so each
		// packet's payload is unique. For example, n = 10040 ends in 56, 39.
		byte[] data = new byte[] { (byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 3, (byte)(key ? 0x65 : 0x41), (byte)n, (byte)(n >> 8) };
		AMFPacket packet = new AMFPacket(9, 1, data);
		packet.setTimecode(relTimecode);
		return packet;
	}

	static AMFPacket audioPacket(int n, long relTimecode)
	{
		// A five byte payload whose last two bytes are n's low and high bytes, giving each audio
		// packet distinct data.
		AMFPacket packet = new AMFPacket(8, 1, new byte[] { (byte)0xAF, 1, 0x21, (byte)n, (byte)(n >> 8) });
		packet.setTimecode(relTimecode);
		return packet;
	}

	static MediaCodecInfoVideo videoCodecInfo()
	{
		// A fresh object on each call. The 320 width and profile 66 are read back after the raw
		// chunk round trip in edgeRepeatsOriginManifest.
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(7);
		info.setVideoProfile(66);
		info.setVideoLevel(30);
		info.setVideoWidth(320);
		info.setVideoHeight(240);
		return info;
	}

	static MediaCodecInfoAudio audioCodecInfo()
	{
		// The 48000 frequency and the two byte codec config are asserted after the raw chunk round
		// trip.
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(10);
		info.setAudioObjectType(2);
		info.setAudioChannels(2);
		info.setAudioSampleFrequency(48000);
		info.setCodecConfig(new byte[] { 0x11, (byte)0x90 });
		return info;
	}

	/** One chunk the way DvrPacketHandler hands it to the recorder: start, holders, end at the next chunk's timecodes. */
	static void feedChunk(LiveStreamDvrRecorder recorder, int chunkIndex, long start, int durationMs)
	{
		// The 7 and 10 passed here are the same values the video and audio holders below carry.
		recorder.startChunk(chunkIndex, 7, 10, start);
		recorder.setCodecInfoVideo(videoCodecInfo());
		recorder.setCodecInfoAudio(audioCodecInfo());
		// Video every 40 ms: a 2000 ms chunk gets 50 packets, and only the first, at t == start,
		// is a key. All video holders go in before any audio holder, so packets within a chunk are
		// not interleaved by time.
		for (long t = start; t < start + durationMs; t += 40)
		{
			// The last argument is t scaled by 90, the same scale getPacketStart90 is checked
			// against (2000 ms gives 180000).
			DvrPacketHolder holder = new DvrPacketHolder(videoPacket(t == start, (int)t, 40), DvrManifestBase.TYPE_VIDEO, 7, false, t, t * 90);
			holder.setKey(t == start);
			holder.setCodecInfo(videoCodecInfo());
			recorder.addToChunk(holder);
		}
		// Audio every 20 ms: 100 holders for a 2000 ms chunk, each carrying the audio codec info.
		for (long t = start; t < start + durationMs; t += 20)
		{
			DvrPacketHolder holder = new DvrPacketHolder(audioPacket((int)t, 20), DvrManifestBase.TYPE_AUDIO, 10, false, t, t * 90);
			holder.setCodecInfo(audioCodecInfo());
			recorder.addToChunk(holder);
		}
		// Both end values are the next chunk's start, e.g. start 10000 and 2000 ms gives 12000, so
		// consecutive chunks meet without a gap.
		recorder.endChunk(start + durationMs, start + durationMs);
	}

	/**
	 * The order matters. The stream is named and given the "dvrtest" packetizer list before
	 * getStreamManager creates the manager (true), and the recorder is initialised, bound to the
	 * stream and started before the recording store's base path can be read.
	 */
	static LiveStreamDvrRecorder startRecorder(IApplicationInstance appInstance, String streamName) throws Exception
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName(streamName);
		stream.setLiveStreamPacketizerList("dvrtest");
		DvrStreamManagerUtils.getStreamManager(appInstance, "dvrtest", streamName, true);
		LiveStreamDvrRecorder recorder = new LiveStreamDvrRecorder();
		recorder.init(streamName, "dvrrec", appInstance, null);
		recorder.startStream(stream);
		recorder.startRecording();
		// the manifest, chunk folder and chunk file names are hidden (each such path is the stream folder itself, which
		// is deleted when empty): a file kept in the folder keeps it, so that the purge finds its container
		File streamFolder = new File(recorder.getDvrManager().getRecordingStreamStore().getFileSystem().getBasePath());
		streamFolder.mkdirs();
		new File(streamFolder, "keep").createNewFile();
		return recorder;
	}

	/** the NAL units of a chunk's video packets (the packets without their 5 byte FLV video header) */
	static byte[] videoPayload(long start, int durationMs)
	{
		// Rebuilds exactly the packets feedChunk made, with the same key choice and n, so the
		// bytes match. A 2000 ms chunk gives 50 packets of 7 bytes each, 350 bytes in all.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (long t = start; t < start + durationMs; t += 40)
		{
			AMFPacket packet = videoPacket(t == start, (int)t, 40);
			out.write(packet.getData(), 5, packet.getSize() - 5);
		}
		return out.toByteArray();
	}

	/** a stored chunk is a fragment whose media data (at its end) holds the NAL units fed */
	static void assertChunkMedia(byte[] expected, DvrChunk chunk)
	{
		// The strict greater-than requires the chunk to hold more than the media, and only its
		// tail is compared.
		byte[] bytes = chunk.getBytes();
		assertTrue(bytes.length > expected.length);
		assertArrayEquals(expected, java.util.Arrays.copyOfRange(bytes, bytes.length - expected.length, bytes.length));
	}

	@Test
	public void recordAndPlayBack() throws Exception
	{
		LiveStreamDvrRecorder recorder = startRecorder(appInstance, "cam1");
		IDvrStreamManager manager = recorder.getDvrManager();
		assertNotNull(manager);
		assertTrue(recorder.isRecording());
		// The four chunks start at packet times 10000, 12000, 14000 and 16000.
		for (int i = 0; i < 4; i++)
			feedChunk(recorder, i, 10000 + i * 2000, 2000);

		// packet time 10000 is DVR time 0; each chunk 2 s
		IDvrStreamStore store = manager.getRecordingStreamStore();
		// A limit of 10 is above the four chunks fed, so every entry comes back.
		List<DvrManifestEntry> video = store.getRecordedEntriesWithLimit(DvrManifestBase.TYPE_VIDEO, 0, 10);
		assertEquals(4, video.size());
		assertEquals(4, store.getRecordedEntriesWithLimit(DvrManifestBase.TYPE_AUDIO, 0, 10).size());
		for (int i = 0; i < 4; i++)
		{
			// DVR times are rebased to the first packet, so chunk i spans i*2000 to i*2000+2000;
			// chunk 2 spans 4000 to 6000.
			assertEquals(i * 2000, video.get(i).getStartTimecode());
			assertEquals(i * 2000 + 2000, video.get(i).getStopTimecode());
		}

		// a recorded range from 2.5 s (inside the second chunk) to 6 s as an HLS DVR playlist: target duration 3, two 2 s segments from the second chunk on
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		// 2500 falls in chunk 1 (2000 to 4000), and 6000 is the end of chunk 2, so chunks 1 and 2
		// cover the range.
		request.setPlaylistStart(2500);
		request.setPlaylistEnd(6000);
		String playlist = new String(new com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino().getAbsolutePlaylist(null, store, request));
		assertEquals("3\n" + video.get(1).getIndex() + "\n2\n\n2\n\n", playlist);

		// the chunks of the range read back hold the packets fed
		for (int i = 1; i < 3; i++)
		{
			// These are the two chunks the playlist names.
			DvrChunk chunk = store.getDvrChunkByIndex(DvrManifestBase.TYPE_VIDEO, video.get(i).getIndex());
			assertEquals(i * 2000, chunk.getDvrStart());
			// The packet start keeps the original timecode while the DVR start is rebased: chunk 1
			// has 12000 against 2000.
			assertEquals(10000 + i * 2000, chunk.getPacketStart());
			assertChunkMedia(videoPayload(10000 + i * 2000, 2000), chunk);
		}
	}

	@Test
	public void timedDataIsRecordedWithItsChunk() throws Exception
	{
		LiveStreamDvrRecorder recorder = startRecorder(appInstance, "cam8");
		for (int i = 0; i < 2; i++)
		{
			// a chunk whose stream also carries a timed data packet (type 18) half way through
			long start = i * 2000;
			// feedChunk below calls startChunk again with the same index and start. The manifest
			// check expects the data holder added here to stay with the chunk through that second
			// call.
			recorder.startChunk(i, 7, 10, start);
			AMFPacket data = new AMFPacket(18, 1, new byte[] { 2, 0, 3, 'c', 'u', (byte)('0' + i) });
			// The -1 codec suits a data packet. Its time, start + 1000, is the middle of the 2000
			// ms chunk.
			recorder.addToChunk(new DvrPacketHolder(data, DvrManifestBase.TYPE_DATA, -1, false, start + 1000, (start + 1000) * 90));
			feedChunk(recorder, i, start, 2000);
		}

		// each chunk's data is stored beside its video and audio, over the same time (the memory cache keeps media only)
		IDvrStreamStore store = recorder.getDvrManager().getRecordingStreamStore();
		// Each data entry spans its chunk's times, the same as the video entries.
		assertEquals("0:0-2000 1:2000-4000", times(store.getManifest().getRecordedEntries(DvrManifestBase.TYPE_DATA)));
	}

	static String times(List<DvrManifestEntry> entries)
	{
		// Each entry becomes index:start-stop, separated by spaces. trim drops the trailing space,
		// and an empty list gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (DvrManifestEntry entry : entries)
			sb.append(entry.getIndex()).append(':').append(entry.getStartTimecode()).append('-').append(entry.getStopTimecode()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void timeMappingContinuesAcrossTimecodeReset() throws Exception
	{
		LiveStreamDvrRecorder recorder = startRecorder(appInstance, "cam2");
		final List<long[]> resets = new java.util.ArrayList<long[]>();
		// The listener only records timeReset calls, storing the new offset first and the previous
		// offset second.
		recorder.getDvrManager().addDvrRecordingListener(new IDvrRecordingListener()
		{
			public void recordingStarted(IDvrStreamManager m, IDvrStreamStore s) {}
			public void recordingPaused(IDvrStreamManager m, IDvrStreamStore s) {}
			public void recordingResumed(IDvrStreamManager m, IDvrStreamStore s) {}
			public void recordingReset(IDvrStreamManager m, IDvrStreamStore s) {}
			public void recordingStopped(IDvrStreamManager m, IDvrStreamStore s) {}
			public void timeReset(IDvrStreamManager m, IDvrStreamStore s, long prevTime, long newTime, long prevOffset, long newOffset)
			{
				resets.add(new long[] { newOffset, prevOffset });
			}
		});
		feedChunk(recorder, 0, 50000, 2000);
		feedChunk(recorder, 1, 52000, 2000);
		// the encoder restarts: packet timecodes begin again at 0; a 100 ms jitter stays on the old mapping
		feedChunk(recorder, 2, 0, 2000);
		feedChunk(recorder, 3, 2100, 2000);

		IDvrStreamStore store = recorder.getDvrManager().getRecordingStreamStore();
		// Chunks 0 and 1 map packet 50000 to DVR 0, giving 0 and 2000. Packet 0 in chunk 2 starts
		// a new mapping at DVR 4000. Chunk 3 at packet 2100 stays on that mapping: 2100 + 4000 =
		// 6100, ending at 8100.
		assertEquals("0:0-2000 1:2000-4000 2:4000-6000 3:6100-8100", times(store.getManifest().getRecordedEntries(DvrManifestBase.TYPE_VIDEO)));
		// two mappings: packet 50000 -> DVR 0 and packet 0 -> DVR 4000, each a time map entry and a notification
		List<DvrManifestEntry> timeMaps = store.getManifest().getRecordedEntries(DvrManifestBase.TYPE_TIMEMAP);
		assertEquals(2, timeMaps.size());
		TimeMapRecord second = ((DvrManifestTimeMapEntry)timeMaps.get(1)).getTimeMapping();
		assertEquals(4000, second.dvrTime);
		assertEquals(0, second.packetTimecode);
		// The first mapping also notifies, so the two mappings give two calls; the second call's
		// new offset is 4000.
		assertEquals(2, resets.size());
		assertEquals(4000, resets.get(1)[0]);
	}

	@Test
	public void dvrWindowPurgesOldChunks() throws Exception
	{
		// windowedApp sets a 6 s window on a separate instance; the eight chunks span 0 to 16000.
		LiveStreamDvrRecorder recorder = startRecorder(windowedApp(), "cam3");
		for (int i = 0; i < 8; i++)
			feedChunk(recorder, i, i * 2000, 2000);

		// the last chunk starts at 14 s: what ended by 8 s is purged, the rest stays readable
		IDvrStreamStore store = recorder.getDvrManager().getRecordingStreamStore();
		// The window starts at 14000 − 6000 = 8000. Chunks 0 to 3 ended by then and are dropped
		// from the manifest.
		assertEquals("4:8000-10000 5:10000-12000 6:12000-14000 7:14000-16000", times(store.getManifest().getRecordedEntries(DvrManifestBase.TYPE_VIDEO)));
		assertEquals(4, store.getManifest().getRecordedEntries(DvrManifestBase.TYPE_AUDIO).size());
		// A purged chunk reads back as null, while chunk 4 still holds its media.
		assertNull(store.getDvrChunkByIndex(DvrManifestBase.TYPE_VIDEO, 3));
		assertChunkMedia(videoPayload(8000, 2000), store.getDvrChunkByIndex(DvrManifestBase.TYPE_VIDEO, 4));
		// the codec and time map entries in effect stay
		assertEquals(1, store.getManifest().getRecordedEntries(DvrManifestBase.TYPE_TIMEMAP).size());
		assertEquals(1, store.getManifest().getRecordedEntries(DvrManifestBase.TYPE_CODEC).size());
	}

	static IApplicationInstance edgeApp()
	{
		// The edge application on the same vhost. getStreamManager(edgeApp(), ..., false) later
		// finds the manager its receiver made, without creating one.
		return appInstance.getVHost().getApplication("dvredge").getAppInstance("_definst_");
	}

	/** the edge: a stream of another application whose receiver takes the origin's serialized repeater items */
	static com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterReceiver edgeReceiver(String streamName, String packetizer)
	{
		// The packetizer name picks the edge's manager class through setUp's definitions:
		// "dvrtest" gives ConfiguredDvrManager and "dvrsecret" gives SecretEdgeDvrManager.
		MediaStreamLive edgeStream = new MediaStreamLive();
		edgeStream.init(edgeApp().getStreams(), 1, new WMSProperties());
		edgeStream.setName(streamName);
		edgeStream.initLiveStreamRepeating(packetizer, null);
		com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterReceiver receiver = new com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterReceiver();
		receiver.init(edgeStream);
		return receiver;
	}

	static void sendToEdge(com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterReceiver receiver, List<com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder> items)
	{
		for (com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder item : items)
		{
			// Each item is serialized on its own and handed to the receiver as one message, in
			// list order, with its header length passed for both length arguments.
			com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized data = item.serialize(null);
			receiver.addVideoData(data.getHeader(), data.getHoffset(), data.getHlen(), data.getHlen(), 0);
		}
	}

	static IApplicationInstance windowedApp()
	{
		// A second instance of the same application, set up like appInstance plus a 6 s window.
		// The setters run on each call, so later calls reapply the same values.
		IApplicationInstance windowed = appInstance.getApplication().getAppInstance("windowed");
		windowed.getDvrApplicationContext().setStoreName("dvrstore");
		windowed.getDvrApplicationContext().setStorageDir(storageDir.getAbsolutePath());
		windowed.getDvrApplicationContext().setWindowDuration(6);
		windowed.setDvrRecorderList("dvrrec");
		return windowed;
	}

	@Test
	public void edgeFollowsOriginPurge() throws Exception
	{
		LiveStreamDvrRecorder recorder = startRecorder(windowedApp(), "cam5");
		// The cast reaches the repeater methods of DvrStreamManagerBase.
		DvrStreamManagerBase origin = (DvrStreamManagerBase)recorder.getDvrManager();
		for (int i = 0; i < 3; i++)
			feedChunk(recorder, i, i * 2000, 2000);
		List<com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder> items = new java.util.ArrayList<com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder>();
		origin.getInitialRepeaterItems(items);
		// The last sequence at the moment of the snapshot; the second batch asks for items after
		// it.
		long seq = origin.getRepeaterLastSeqence();
		com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterReceiver receiver = edgeReceiver("cam5", "dvrtest");
		sendToEdge(receiver, items);

		// the origin goes on past its 6 s window; the edge gets what happened since (new entries and purges)
		for (int i = 3; i < 8; i++)
			feedChunk(recorder, i, i * 2000, 2000);
		items.clear();
		// Starting at seq + 1 hands over only what changed after the initial items, so the edge
		// gets the new entries and purges without repeats.
		origin.getRepeaterItemsDvr(items, seq + 1);
		sendToEdge(receiver, items);

		IDvrStreamStore edgeStore = DvrStreamManagerUtils.getStreamManager(edgeApp(), "dvrtest", "cam5", false).getDefaultStreamingStore();
		// After the purges the edge holds the same four chunks as the origin, 8000 to 16000.
		assertEquals("4:8000-10000 5:10000-12000 6:12000-14000 7:14000-16000", times(edgeStore.getManifest().getRecordedEntries(DvrManifestBase.TYPE_VIDEO)));
		for (int type : new int[] { DvrManifestBase.TYPE_AUDIO, DvrManifestBase.TYPE_TIMEMAP, DvrManifestBase.TYPE_CODEC })
			assertEquals(times(origin.getRecordingStreamStore().getManifest().getRecordedEntries(type)), times(edgeStore.getManifest().getRecordedEntries(type)));
	}

	@Test
	public void edgeRepeatsOriginManifest() throws Exception
	{
		LiveStreamDvrRecorder recorder = startRecorder(appInstance, "cam4");
		for (int i = 0; i < 3; i++)
			feedChunk(recorder, i, i * 2000, 2000);
		DvrStreamManagerBase origin = (DvrStreamManagerBase)recorder.getDvrManager();
		// what the recorder's sendOnMetadata hands on (that method itself is gated by the recorder's licence holder)
		byte[] metaData = new byte[] { 2, 0, 3, 'a', 'b', 'c', 0, 0x3f, (byte)0xf0, 0, 0, 0, 0, 0, 0 };
		// The fixed payload is stored at DVR time 6000, the end of the third chunk, and is
		// compared byte for byte once the edge has it.
		assertTrue(origin.storeOnMetadata(6000, new AMFPacket(18, 1, metaData)));
		List<com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder> items = new java.util.ArrayList<com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder>();
		origin.getInitialRepeaterItems(items);

		com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterReceiver receiver = edgeReceiver("cam4", "dvrtest");
		sendToEdge(receiver, items);

		IDvrStreamManager edge = DvrStreamManagerUtils.getStreamManager(edgeApp(), "dvrtest", "cam4", false);
		// The edge built its own manager rather than sharing the origin's.
		assertNotSame(origin, edge);
		IDvrStreamStore edgeStore = edge.getDefaultStreamingStore();
		IDvrStreamStore originStore = origin.getRecordingStreamStore();
		// Both stores carry the same versioned name, such as the one createStreamStore forms.
		assertEquals(originStore.getStreamName(), edgeStore.getStreamName());
		for (int type : new int[] { DvrManifestBase.TYPE_ONMETADATA, DvrManifestBase.TYPE_AUDIO, DvrManifestBase.TYPE_VIDEO, DvrManifestBase.TYPE_TIMEMAP, DvrManifestBase.TYPE_CODEC })
			assertEquals(times(originStore.getManifest().getRecordedEntries(type)), times(edgeStore.getManifest().getRecordedEntries(type)));
		List<DvrManifestEntry> meta = edgeStore.getManifest().getRecordedEntries(DvrManifestBase.TYPE_ONMETADATA);
		assertEquals(1, meta.size());
		assertEquals(6000, meta.get(0).getStartTimecode());
		assertArrayEquals(metaData, ((DvrManifestOnMetadataEntry)meta.get(0)).getData());
		assertEquals("0:0-2000 1:2000-4000 2:4000-6000", times(edgeStore.getManifest().getRecordedEntries(DvrManifestBase.TYPE_VIDEO)));

		// the edge reads chunks from the origin as raw chunk blocks (what the origin's chunk streamer collects and sends)
		com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder sent = new com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder();
		// Chunk 1 of the video and the audio is packed into blocks, serialized and deserialized,
		// as it would cross between origin and edge.
		sent.addChunk(new com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock(DvrManifestBase.TYPE_VIDEO, 1, originStore.getDvrChunkByIndex(DvrManifestBase.TYPE_VIDEO, 1)));
		sent.addChunk(new com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock(DvrManifestBase.TYPE_VIDEO, 1, originStore.getDvrChunkByIndex(DvrManifestBase.TYPE_AUDIO, 1)));
		com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder received = new com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder();
		received.deserialize(sent.serialize());
		assertEquals(2, received.getNumberChunks());
		DvrChunk video = received.getBlockList().get(0).getChunk();
		DvrChunk audio = received.getBlockList().get(1).getChunk();
		assertArrayEquals(originStore.getDvrChunkByIndex(DvrManifestBase.TYPE_VIDEO, 1).getBytes(), video.getBytes());
		assertChunkMedia(videoPayload(2000, 2000), video);
		// This recorder started at packet time 0, so chunk 1's DVR start and packet start are both
		// 2000, and its 90-based start is 180000.
		assertEquals(2000, video.getDvrStart());
		assertEquals(2000, video.getDuration());
		assertEquals(2000, video.getPacketStart());
		assertEquals(2000 * 90, video.getPacketStart90());
		assertEquals(320, video.getMediaInfoVideo().getVideoWidth());
		assertEquals(66, video.getMediaInfoVideo().getVideoProfile());
		assertEquals(48000, audio.getMediaInfoAudio().getAudioSampleFrequency());
		// The audio codec config survives the round trip byte for byte.
		assertArrayEquals(audioCodecInfo().getCodecConfig(), audio.getMediaInfoAudio().getCodecConfig());
	}

	@Test
	public void edgeWithSecretTakesPlainOriginMessages() throws Exception
	{
		LiveStreamDvrRecorder recorder = startRecorder(appInstance, "cam11");
		// Two chunks, so the edge should list 0 to 2000 and 2000 to 4000.
		for (int i = 0; i < 2; i++)
			feedChunk(recorder, i, i * 2000, 2000);
		List<com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder> items = new java.util.ArrayList<com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder>();
		((DvrStreamManagerBase)recorder.getDvrManager()).getInitialRepeaterItems(items);

		// the origin has no shared secret, so its messages go out with the encryption flag clear; the edge has one
		sendToEdge(edgeReceiver("cam11", "dvrsecret"), items);

		// The lookup uses "dvrsecret" because that is the packetizer the edge stream was given.
		IDvrStreamStore edgeStore = DvrStreamManagerUtils.getStreamManager(edgeApp(), "dvrsecret", "cam11", false).getDefaultStreamingStore();
		assertEquals("0:0-2000 1:2000-4000", times(edgeStore.getManifest().getRecordedEntries(DvrManifestBase.TYPE_VIDEO)));
	}

	@Test
	public void playlistRequestForStoreListSpansTheirRecording() throws Exception
	{
		LiveStreamDvrRecorder recorder = startRecorder(appInstance, "cam10");
		for (int i = 0; i < 3; i++)
			feedChunk(recorder, i, i * 2000, 2000);
		// stopRecording returns the store that was recording, and the playlist request is made for
		// it alone.
		IDvrStreamStore store = ((DvrStreamManagerBase)recorder.getDvrManager()).stopRecording();

		// no playlist request delegate is set: the default one takes the range the stores recorded
		DvrPlaylistRequest request = new com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose().getDvrPlaylistRequest(null, java.util.Collections.singletonList(store), new java.util.HashMap<String, String>());
		// Three 2 s chunks from packet 0 give the range 0 to 6000.
		assertEquals(0, request.getPlaylistStart());
		assertEquals(6000, request.getPlaylistEnd());
	}

	@Test
	public void chunkNotWrittenToStorageHasNoArtifact() throws Exception
	{
		LiveStreamDvrRecorder recorder = startRecorder(appInstance, "cam12");
		feedChunk(recorder, 0, 0, 2000);

		// the store's chunk writer is named by a hidden setting, so none is made and the chunk is not written to
		// storage: its entry names no file, and the chunk is read back from the memory cache
		IDvrStreamStore store = recorder.getDvrManager().getRecordingStreamStore();
		DvrManifestChunkEntry entry = (DvrManifestChunkEntry)store.getManifest().getRecordedEntries(DvrManifestBase.TYPE_VIDEO).get(0);
		// A null artifact means the entry names no stored file.
		assertNull(entry.getDvrArtifact());
		assertChunkMedia(videoPayload(0, 2000), store.getDvrChunkByIndex(DvrManifestBase.TYPE_VIDEO, entry.getIndex()));
	}

	@Test
	public void onMetadataEntryWithoutDataReadsBack() throws Exception
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// The entry has index 3, time 6000 and no data. It is written through a DataOutputStream
		// and read back through the factory, which must pick the subclass from the bytes alone.
		new DvrManifestOnMetadataEntry(3, 6000, null, null).serialize(new java.io.DataOutputStream(bytes));
		DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(bytes.toByteArray());
		assertTrue(entry instanceof DvrManifestOnMetadataEntry);
		assertEquals(3, entry.getIndex());
		assertEquals(6000, entry.getStartTimecode());
	}

	@Test
	public void startTimeKeptInsideStorageWindow() throws Exception
	{
		LiveStreamDvrRecorder recorder = startRecorder(windowedApp(), "cam6");
		for (int i = 0; i < 8; i++)
			feedChunk(recorder, i, i * 1000, 1000);

		// the last chunk starts at 7 s, so the 6 s window starts at 1 s; the purge (every 1.5 s) has not yet dropped the first chunk
		IDvrStreamStore store = recorder.getDvrManager().getRecordingStreamStore();
		// Chunk 0 is still in the manifest, so the closest start to 0 is 0 itself.
		assertEquals(0, store.getClosestStartTime(DvrManifestBase.TYPE_VIDEO, 0));
		// The anonymous subclass exposes determineDvrStartTime to the test through startOf.
		long start = new com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino()
		{
			long startOf(IDvrStreamStore s)
			{
				return determineDvrStartTime(0, s);
			}
		}.startOf(store);
		// 7000 − 6000 = 1000: the start is kept inside the window even though earlier data
		// remains.
		assertEquals(1000, start);
	}

	@Test
	public void chunkStreamerKeepsEachChunksType() throws Exception
	{
		LiveStreamDvrRecorder recorder = startRecorder(appInstance, "cam7");
		feedChunk(recorder, 0, 0, 2000);
		IDvrStreamManager manager = recorder.getDvrManager();

		// what the origin's chunk streamer collects for an edge's request of a chunk's video and audio (the request
		// itself reaches it only through hidden header names)
		java.lang.reflect.Method collect = com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("collectChunks", IDvrStreamManager.class, String.class, java.util.ArrayList.class, int.class, int.class);
		collect.setAccessible(true);
		java.util.ArrayList<Integer> types = new java.util.ArrayList<Integer>(java.util.Arrays.asList(DvrManifestBase.TYPE_VIDEO, DvrManifestBase.TYPE_AUDIO));
		com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder sent = (com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder)collect.invoke(new com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer(), manager, manager.getRecordingStreamStore().getStreamName(), types, 0, 0);
		com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder received = new com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder();
		received.deserialize(sent.serialize());
		assertEquals(2, received.getNumberChunks());
		// The blocks come back in the order of the requested types, each keeping its own type.
		assertEquals(DvrManifestBase.TYPE_VIDEO, received.getBlockList().get(0).getType());
		assertEquals(DvrManifestBase.TYPE_AUDIO, received.getBlockList().get(1).getType());
	}

	@Test
	public void repeaterPlayerCountsTheBytesItSends() throws Exception
	{
		LiveStreamDvrRecorder recorder = startRecorder(appInstance, "cam13");
		feedChunk(recorder, 0, 0, 2000);

		// the origin's player of the stream an edge pulls: its start message and initial manifest items go out
		com.lanteza.wms.client.Client client = new com.lanteza.wms.client.Client(appInstance.getVHost(), 7013);
		client.init(appInstance);
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("cam13");
		stream.setClient(client);
		stream.setLiveStreamPacketizer("dvrtest");
		com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterPlayer player = new com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterPlayer();
		player.init(stream, appInstance.getStreams());
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// play writes into out and returns a count. The assertions require that something is
		// written and that the count equals the bytes in out.
		int written = player.play(out, new com.lanteza.wms.amf.AMFObj(4, 0), new com.lanteza.wms.amf.AMFObj(5, 0), new com.lanteza.wms.amf.AMFObj(6, 0), new long[6]);
		assertTrue(out.size() > 0);
		assertEquals(out.size(), written);
	}
}
