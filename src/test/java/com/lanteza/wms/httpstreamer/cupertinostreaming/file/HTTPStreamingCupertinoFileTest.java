package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.model.HTTPStreamingLiveFixture;
import com.lanteza.wms.stream.MediaReaderItem;

/**
 * On demand: an MP3 file is indexed by the HTTP streamer session of the format (as the
 * adapter has it do for a playlist request) and served as audio chunks.
 */
public class HTTPStreamingCupertinoFileTest
{
	static final int FRAMESIZE = 417;	// MPEG-1 layer III, 128 kbps, 44.1 kHz, no padding: 1152 samples

	@Test
	public void mp3FileIsServedInChunksOfWholeFrames() throws Exception
	{
		HTTPStreamingLiveFixture fixture = new HTTPStreamingLiveFixture();
		// the vhost's media reader definition of the extension (the config's names are hidden)
		fixture.vhost.getMediaReaders().getMediaReaderDefs().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3Cupertino.class.getName()));
		File dir = new File(fixture.appInstance.getStreamStoragePath());
		dir.mkdirs();
		int frameCount = 1200;	// 31.3 s
		FileOutputStream out = new FileOutputStream(new File(dir, "song.mp3"));
		for (int i = 0; i < frameCount; i++)
		{
			byte[] frame = new byte[FRAMESIZE];
			frame[0] = (byte)0xFF; frame[1] = (byte)0xFB; frame[2] = (byte)0x90; frame[3] = (byte)0x64;
			frame[4] = (byte)(i >> 8); frame[5] = (byte)i;
			out.write(frame);
		}
		out.close();

		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		appContext.init(fixture.appInstance, null);
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		IHTTPStreamerCupertinoIndex index = session.getIndex(appContext, null, "song.mp3", "mp3", "song.mp3", 0, -1);
		assertNotNull(index);
		// 10 s chunks: three full ones and the rest
		assertEquals(4, index.getIndexCount());

		int nextFrame = 0;
		for (int i = 1; i <= index.getIndexCount(); i++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = index.getChunk("media_" + i + ".aac", false);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
				bytes.write(block.getBuffer(), block.getOffset(), block.getLen());
			byte[] data = bytes.toByteArray();
			// an ID3 tag first, then the file's frames in order, whole, up to the end of the chunk
			assertEquals("ID3", new String(data, 0, 3, "ISO-8859-1"));
			int pos = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
			assertEquals("chunk " + i, 0, (data.length - pos) % FRAMESIZE);
			for (; pos < data.length; pos += FRAMESIZE, nextFrame++)
			{
				assertEquals(0xFFFB, ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
				assertEquals("chunk " + i, nextFrame, ((data[pos + 4] & 0xFF) << 8) | (data[pos + 5] & 0xFF));
			}
		}
		assertEquals(frameCount, nextFrame);
	}

	@Test
	public void id3FramesOfTheChunkHeaderCarryTheSizeTheyWrite() throws Exception
	{
		HTTPStreamingLiveFixture fixture = new HTTPStreamingLiveFixture();
		fixture.vhost.getMediaReaders().getMediaReaderDefs().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3Cupertino.class.getName()));
		File dir = new File(fixture.appInstance.getStreamStoragePath());
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "short.mp3"));
		for (int i = 0; i < 40; i++)
		{
			byte[] frame = new byte[FRAMESIZE];
			frame[0] = (byte)0xFF; frame[1] = (byte)0xFB; frame[2] = (byte)0x90; frame[3] = (byte)0x64;
			out.write(frame);
		}
		out.close();

		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		appContext.init(fixture.appInstance, null);
		IHTTPStreamerCupertinoIndex index = new HTTPStreamerSessionCupertino().getIndex(appContext, null, "short.mp3", "mp3", "short.mp3", 0, -1);
		// a module's frames for the chunk header: a private frame without owner or data, and a buffer size frame
		index.getID3FramesHeader().putFrame(new com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate(com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase.TAG_PRIV, 0));
		index.getID3FramesHeader().putFrame(new com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize(com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase.TAG_RBUF, 0));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : index.getChunk("media_1.aac", false).getBlockList())
			bytes.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] data = bytes.toByteArray();

		// the timestamp tag, then the header frames' tag; its own header is written from a hidden marker and comes
		// out as zero bytes after the frames: each frame's size is that of the body it holds
		java.util.Map<String, Integer> sizes = new java.util.HashMap<String, Integer>();
		for (int pos = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F)); data[pos] != 0; )
		{
			int size = (data[pos + 4] & 0x7F) << 21 | (data[pos + 5] & 0x7F) << 14 | (data[pos + 6] & 0x7F) << 7 | (data[pos + 7] & 0x7F);
			sizes.put(new String(data, pos, 4, "ISO-8859-1"), size);
			pos += 10 + size;
		}
		assertEquals(2, sizes.size());
		assertEquals(1, (int)sizes.get("PRIV"));	// the owner's terminating zero
		assertEquals(8, (int)sizes.get("RBUF"));
	}
}
