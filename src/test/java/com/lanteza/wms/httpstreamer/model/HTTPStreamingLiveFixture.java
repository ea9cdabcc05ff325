package com.lanteza.wms.httpstreamer.model;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Test fixture for the HTTP streaming tests: a vhost with an application instance whose live stream is
 * published through the publisher API and whose packets reach the live stream packetizers through the
 * LiveStreamPacketizerRunner, as LiveReceiver.newPacket hands them on. (LiveReceiver itself stops a
 * clientless publish at the licence count, so the test starts behind it.)
 */
public class HTTPStreamingLiveFixture
{
	public IVHost vhost;
	public IApplicationInstance appInstance;

	/** Creates the vhost and application instance; packetizerClasses: packetizer name -> packetizer class (the vhost config's definitions). */
	public HTTPStreamingLiveFixture(Class<?>... packetizerClasses) throws Exception
	{
		File home = Files.createTempDirectory("httpstreaming").toFile();
		Server.getInstance().initServer();
		String vhostName = "httpstreaming" + System.nanoTime();
		this.vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, home.getAbsolutePath());
		new File(this.vhost.getHomePath() + "live").mkdirs();
		// the stream type of the publisher (its hidden name is the empty string at run time)
		StreamItem streamType = new StreamItem("");
		streamType.setBaseClass(MediaStreamLive.class.getName());
		this.vhost.getStreamTypes().addStreamDef(streamType);
		for (Class<?> packetizerClass : packetizerClasses)
			this.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizerClass.getSimpleName(), new LiveStreamPacketizerItem(packetizerClass.getSimpleName(), packetizerClass.getName()));
		this.appInstance = this.vhost.getApplication("live").getAppInstance("_definst_");
	}

	/**
	 * Publishes streamName and sends durationMillis of H.264 video (10 fps, a key frame every keyInterval ms,
	 * frames of frameSize bytes) and AAC audio (44.1 kHz) to the named packetizers; waits until they are done.
	 */
	public void publish(String streamName, int durationMillis, int keyInterval, int frameSize, Class<?>... packetizerClasses) throws Exception
	{
		Publisher publisher = Publisher.createInstance(this.appInstance);
		publisher.publish(streamName);
		IMediaStream stream = publisher.getStream();
		// FLV codec ids: 7 is AVC and 10 is AAC.
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);

		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, this.vhost.getHandlerThreadPool());
		Map<String, ILiveStreamPacketizer> names = new HashMap<String, ILiveStreamPacketizer>();
		for (Class<?> packetizerClass : packetizerClasses)
			names.put(packetizerClass.getSimpleName(), null);
		runner.setLiveStreamPacketizers(names);

		// The AVC and AAC sequence headers go first, at timecode 0, ahead of every frame.
		runner.handlePacket(packet(9, avcDecoderConfig(), 0));
		// Bytes 0xAF 0 mark an AAC sequence header. 0x12 0x10 is object type 2 (LC), frequency
		// index 4 (44100), 2 channels.
		runner.handlePacket(packet(8, new byte[] {(byte)0xAF, 0, 0x12, 0x10}, 0));
		int audioFrame = 0;
		for (int t = 0; t <= durationMillis; t += 100)
		{
			// Each AAC frame is 1024 samples. Frame 44 falls at 44 * 1024000 / 44100 = 1021 ms.
			// All audio up to t goes out before the video frame at t.
			for (long at; (at = audioFrame * 1024L * 1000 / 44100) <= t; audioFrame++)
			{
				byte[] aac = new byte[40];
				aac[0] = (byte)0xAF;
				aac[1] = 1;
				runner.handlePacket(packet(8, aac, at));
			}
			// t steps by 100, so keyInterval must be a multiple of 100. For 25000 ms the inclusive
			// loop sends 251 video frames.
			runner.handlePacket(packet(9, videoFrame(t % keyInterval == 0, frameSize), t));
		}

		// the runner and the packetizers work their queues off on the handler pool: wait until it is idle
		long end = System.currentTimeMillis() + 8000;
		int idle = 0;
		while (idle < 5 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			ThreadPool.PoolExecutor pool = this.vhost.getHandlerThreadPool().getExecutor();
			boolean isIdle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			idle = isIdle ? idle + 1 : 0;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getPacketizer(String streamName, Class<T> packetizerClass)
	{
		// false only looks the packetizer up, so this is null if none was made for the stream.
		return (T)this.appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerClass.getSimpleName(), false);
	}

	public static AMFPacket packet(int type, byte[] data, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, data);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	/** FLV AVC sequence header: baseline profile level 3.0, 64x64 */
	public static byte[] avcDecoderConfig()
	{
		byte[] sps = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x10, (byte)0x99};
		byte[] pps = {0x68, (byte)0xCE, 0x38, (byte)0x80};
		// 5 bytes of FLV video header, then 11 fixed avcC bytes, then the SPS and PPS: 5 + 11 + 7
		// + 4 = 27.
		byte[] b = new byte[5 + 11 + sps.length + pps.length];
		int i = 0;
		b[i++] = 0x17; b[i++] = 0; b[i++] = 0; b[i++] = 0; b[i++] = 0;
		// avcC: version 1, profile 0x42, compatibility, level 0x1E. 0xFF gives 4-byte NAL lengths
		// and 0xE1 one SPS.
		b[i++] = 1; b[i++] = 0x42; b[i++] = (byte)0xC0; b[i++] = 0x1E; b[i++] = (byte)0xFF; b[i++] = (byte)0xE1;
		b[i++] = 0; b[i++] = (byte)sps.length;
		System.arraycopy(sps, 0, b, i, sps.length);
		i += sps.length;
		b[i++] = 1; b[i++] = 0; b[i++] = (byte)pps.length;
		System.arraycopy(pps, 0, b, i, pps.length);
		return b;
	}

	/** FLV AVC NALU packet holding one slice NAL unit (IDR for key frames) of size bytes */
	public static byte[] videoFrame(boolean key, int size)
	{
		byte[] b = new byte[5 + 4 + size];
		// 0x17 is a key frame and 0x27 an inter frame, both codec 7. Packet type 1 marks NAL
		// units, with composition time 0.
		b[0] = (byte)(key ? 0x17 : 0x27);
		b[1] = 1;
		// The 4-byte length prefix matches the 4-byte NAL length set in the decoder config.
		b[5] = (byte)(size >> 24); b[6] = (byte)(size >> 16); b[7] = (byte)(size >> 8); b[8] = (byte)size;
		b[9] = (byte)(key ? 0x65 : 0x41);
		for (int i = 10; i < b.length; i++)
			b[i] = (byte)(i * 7 + 1);
		return b;
	}
}
