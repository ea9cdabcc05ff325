/*
 * Checks that MPEG-TS chunks written on an origin packetizer reach an edge packetizer unchanged
 * through the live repeater. The origin builds three chunks by calling startChunkTS, then
 * addToChunkTS for four holders, then endChunkTS, and collects its repeater items only after all
 * three are closed. Each item is serialized and fed to a receiver bound to an edge stream set up
 * for repeating under the same packetizer name. The edge packetizer must then exist and hold
 * chunks with the same bytes, start, duration and frame counts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Origin and edge of the HLS live repeater: the origin's packetizer writes MPEG-TS chunks through its chunk writer
 * methods and keeps them as repeater items; the edge's receiver takes the serialized items and its packetizer
 * rebuilds the same chunks.
 */
public class CupertinoLiveRepeaterTest
{
	/**
	 * Builds count TS packets whose first byte is the sync byte; every other byte is seed plus its
	 * index, so each holder's payload differs and a mix-up between holders or chunks shows in the
	 * byte comparisons.
	 */
	static byte[] tsPackets(int count, int seed)
	{
		byte[] ts = new byte[TransportStreamUtils.TS_PACKETLEN * count];
		for (int i = 0; i < ts.length; i++)
			ts[i] = (byte)(i % TransportStreamUtils.TS_PACKETLEN == 0 ? TransportStreamUtils.TS_SYNCBYTE : seed + i);
		return ts;
	}

	/**
	 * Joins a chunk's blocks in list order into the bytes a client would read.
	 */
	static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void edgeRebuildsOriginChunks() throws Exception
	{
		File home = Files.createTempDirectory("hlsrepeater").toFile();
		Server.getInstance().initServer();
		String vhostName = "hlsrepeater" + System.nanoTime();
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, home.getAbsolutePath());
		new File(vhost.getHomePath() + "origin").mkdirs();
		new File(vhost.getHomePath() + "edge").mkdirs();
		// Registers the packetizer class under one name, which both the origin lookup and the
		// edge's repeating setup use.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("hlstest", new LiveStreamPacketizerItem("hlstest", LiveStreamPacketizerCupertino.class.getName()));
		IApplicationInstance originApp = vhost.getApplication("origin").getAppInstance("_definst_");
		IApplicationInstance edgeApp = vhost.getApplication("edge").getAppInstance("_definst_");

		LiveStreamPacketizerCupertino origin = (LiveStreamPacketizerCupertino)originApp.getStreams().getLiveStreamPacketizer("live1", "hlstest", true);
		byte[][] chunkData = new byte[3][];
		for (int c = 0; c < 3; c++)
		{
			origin.startChunkTS(c, c == 0, 1, 7, 10, c * 2000, null, null);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int h = 0; h < 4; h++)
			{
				byte[] ts = tsPackets(3, c * 16 + h);
				// Even holders (h 0 and 2) are counted as video and odd ones as audio, matching
				// the counts asserted at the end; timecodes step by 500 ms with a 90 kHz value
				// beside them, e.g. chunk 1, holder 3 gives 3500 ms and 315000.
				CupertinoTSHolder holder = new CupertinoTSHolder(h % 2 == 0 ? 9 : 8, h % 2 == 0 ? 7 : 10, ts, 0, ts.length, c * 2000 + h * 500, (c * 2000 + h * 500) * 90);
				holder.setKey(h == 0);
				origin.addToChunkTS(holder);
				data.write(ts, 0, ts.length);
			}
			// Ends each chunk 2000 ms after its start, the duration the edge must reproduce.
			origin.endChunkTS(c * 2000 + 2000);
			chunkData[c] = data.toByteArray();
		}
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		origin.getRepeaterItems(items, -1);

		MediaStreamLive edgeStream = new MediaStreamLive();
		edgeStream.init(edgeApp.getStreams(), 1, new WMSProperties());
		edgeStream.setName("live1");
		edgeStream.initLiveStreamRepeating("hlstest", null);
		CupertinoStreamerLiveRepeaterReceiver receiver = new CupertinoStreamerLiveRepeaterReceiver();
		receiver.init(edgeStream);
		for (CupertinoRepeaterHolder item : items)
		{
			byte[] data = item.serialize();
			receiver.addVideoData(data, 0, data.length, data.length, 0);
		}

		// Looked up without creating, so this passes only if the repeating setup or the received
		// items made the edge packetizer.
		LiveStreamPacketizerCupertino edge = (LiveStreamPacketizerCupertino)edgeApp.getStreams().getLiveStreamPacketizer("live1", "hlstest", false);
		assertNotNull(edge);
		assertNotSame(origin, edge);
		for (int c = 0; c < 3; c++)
		{
			LiveStreamPacketizerCupertinoChunk originChunk = origin.getChunkByFilename("media_" + c + ".ts");
			LiveStreamPacketizerCupertinoChunk edgeChunk = edge.getChunkByFilename("media_" + c + ".ts");
			assertArrayEquals(chunkData[c], chunkBytes(originChunk));
			assertArrayEquals(chunkData[c], chunkBytes(edgeChunk));
			assertEquals(c * 2000, edgeChunk.getStartTimecode());
			assertEquals(2000, edgeChunk.getDuration());
			assertEquals(2, edgeChunk.getVideoCount());
			assertEquals(1, edgeChunk.getVideoKeyCount());
			assertEquals(2, edgeChunk.getAudioCount());
		}
	}
}
