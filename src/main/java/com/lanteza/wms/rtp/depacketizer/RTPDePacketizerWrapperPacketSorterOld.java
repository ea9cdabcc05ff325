/*
 * Reorders incoming RTP packets and releases them to the wrapped depacketizer on a wall-clock
 * schedule. handleRTPPacket converts each packet's RTP timestamp to milliseconds and files it in a
 * map keyed by the value RTPSequence reports, so the map's first entry is always the lowest key.
 * The first call also fixes the clock base and starts a daemon PacketSender thread. That thread
 * polls every sleepMillis and hands on each head packet whose timecode plus bufferDelay has
 * passed; when drift grows too large it resets the clock and drops far-off packets.
 * setDePacketizer must come first, and setProperties must come before init for the tuning values
 * to take effect.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Target for every delegated call and for packets released by the sender thread; it is null
	 * until setDePacketizer, so any other call before that throws a NullPointerException.
	 */
	private IRTPDePacketizer packetizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender sender = null;
	/**
	 * Guarded by its own monitor, since handleRTPPacket adds entries and the sender thread removes
	 * them. A packet whose key is already present replaces the earlier one.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * Together with baseTimecode this maps wall-clock time onto stream milliseconds as expected =
	 * baseTimecode + (now - startTimeMillis); -1 means no packet has arrived yet.
	 */
	private long startTimeMillis = -1;
	private long baseTimecode = -1;
	/**
	 * Milliseconds a packet is held past its own timecode before release; it is also part of the
	 * drift limit bufferDelay + maxDrift.
	 */
	private int bufferDelay = 500;
	private int sleepMillis = 10;
	private int maxDrift = 2000;
	/**
	 * Added to every raw RTP timestamp before scaling; being static, it applies to all instances
	 * at once.
	 */
	public static long debugTSOffset = 0;
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();
	private String contextStr = "";
	private boolean needContext = true;

	public static void setDebugTSOffset(long offset)
	{
		System.out.println(FileChunk.copyValueOf(659 / 95, "") + offset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = offset;
	}

	public WMSProperties getProperties()
	{
		return this.packetizer.getProperties();
	}

	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;

	}

	/**
	 * Returns the millisecond gap between the timecodes of the lowest- and highest-keyed waiting
	 * packets, or -1 when none wait; keys follow sequence rather than time, so the result is
	 * negative if the last packet's timecode is lower.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1L;
		synchronized (packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem firstPacketItem = packetMap.get(packetMap.firstKey());
				PacketItem lastPacketItem = packetMap.get(packetMap.lastKey());
				duration = lastPacketItem.adjTimecode - firstPacketItem.adjTimecode;
			}
		}

		return duration;
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;

		/**
		 * Key of the last packet handed on, used only when checkSequence is on; -1 means none yet,
		 * so the first packet is never reported.
		 */
		private long lastSeq = -1;

		public synchronized void quit()
		{
			this.quitRequested = true;
		}

		public void run()
		{
			while (true)
			{
				try
				{
					long currentTimeNow = System.currentTimeMillis();
					// Computed once per pass, so every packet released in this pass is compared
					// with the same moment.
					long expectedTimecode = baseTimecode + (currentTimeNow - startTimeMillis);

					boolean resyncRequired = false;
					String trackId = null;
					while (true)
					{
						PacketItem nextPacketItem = null;
						synchronized (packetMap)
						{
							if (packetMap.size() == 0)
								break;
							Long firstMapKey = packetMap.firstKey();
							PacketItem firstPacketItem = packetMap.get(firstMapKey);

							// Worked numbers with bufferDelay 500 and maxDrift 2000: a head packet
							// at 10000 ms against an expected 13000 gives |10500 - 13000| = 2500,
							// not above 2500, so it is released; against 13001 the drift is 2501
							// and a resync starts.
							long drift = Math.abs((firstPacketItem.adjTimecode + bufferDelay) - expectedTimecode);
							if (drift > (bufferDelay + maxDrift))
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(51 + 103, "") + contextStr + "" + firstPacketItem.rtpTrack.getTrackId() + Base64.insert("", 97 + 40) + drift);

								// we requested resync and reset our time-code
								// base
								startTimeMillis = System.currentTimeMillis();
								// Rebasing on the head packet puts its release time at the new
								// clock origin; the drop pass below judges every other waiting
								// packet against this new base.
								baseTimecode = firstPacketItem.adjTimecode + bufferDelay;
								resyncRequired = true;
								trackId = firstPacketItem.rtpTrack.getTrackId();
								break; // skip processing of this packet, it'll
										// be dropped later
							}

							// Only a packet whose hold time has passed is taken; a head packet
							// still in the future ends the pass, and later keys are not examined
							// even if their timecodes are earlier.
							if ((firstPacketItem.adjTimecode + bufferDelay) < expectedTimecode)
							{
								nextPacketItem = firstPacketItem;
								packetMap.remove(firstMapKey);
							}
						}

						if (nextPacketItem == null)
							break;

						nextPacketItem.rtpTrack.getRTPStream().touch();
						// Delivery runs under the stream's lock but outside packetMap's lock, so
						// handleRTPPacket can keep filing packets meanwhile.
						synchronized (nextPacketItem.rtpTrack.getRTPStream().getStreamLock())
						{
							packetizer.handleRTPPacket(nextPacketItem.socketAddr, nextPacketItem.rtpTrack, nextPacketItem.bytes, nextPacketItem.offset, nextPacketItem.len);
							if (checkSequence)
							{
								// Compares keys across every track feeding this wrapper, so any
								// gap or reorder between consecutive released packets is logged.
								if (lastSeq != -1 && nextPacketItem.seq != lastSeq + 1)
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(14 - 50, "") + contextStr + "" + nextPacketItem.rtpTrack.getTrackId() + Base64.insert("", 987 / 142) + lastSeq + FileChunk.copyValueOf(37 - 8, "") + nextPacketItem.seq);
								lastSeq = nextPacketItem.seq;
							}
						}

						// Checking after each packet lets quit stop a long backlog without
						// draining it; this break only leaves the inner loop, and the check
						// further down ends the thread.
						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								break;
							}
						}
					}

					if (resyncRequired)
					{
						int dropCount = 0;
						// Keys are copied under the lock and then walked one by one, so packets
						// added meanwhile are not examined, and a key that no longer maps to a
						// packet is skipped.
						List<Long> packetMapKeys = new ArrayList<Long>();
						synchronized (packetMap)
						{
							packetMapKeys.addAll(packetMap.keySet());
						}

						// currentTimeNow was taken before startTimeMillis was reset, so this
						// equals the new base or slightly less.
						long resyncTimecode = baseTimecode + (currentTimeNow - startTimeMillis);
						for (Long mapKey : packetMapKeys)
						{
							PacketItem packetItem = packetMap.get(mapKey);
							if (packetItem == null)
								continue;

							long drift = Math.abs((packetItem.adjTimecode + bufferDelay) - resyncTimecode);
							// Uses >= where the trigger above uses >, so a packet exactly at the
							// limit is dropped here.
							if (drift >= (bufferDelay + maxDrift))
							{
								synchronized (packetMap)
								{
									packetMap.remove(mapKey);
									dropCount++;
								}
							}
						}

						if (dropCount > 0)
						{
							int remainingCount = 0;
							synchronized (packetMap)
							{
								remainingCount = packetMap.size();
							}

							WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(104 + 90, "") + contextStr + "" + trackId + FileChunk.copyValueOf(481 / 153, "") + dropCount + Base64.insert("", 7 + 29) + remainingCount);

						}

					}

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}

					// Release times can lag their due time by up to about sleepMillis plus the
					// time a pass takes.
					sleep(sleepMillis);

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					// Any exception, including an interrupt during sleep, is logged and the loop
					// continues, so only quit ends the thread.
					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(248 / 54, "") + contextStr + FileChunk.copyValueOf(27 * 3, "") + e.toString());
					e.printStackTrace();
				}
			}
		}

	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp; dividing by the track
		// timescale gives milliseconds, e.g. 180000 at a timescale of 90000 becomes 2000.
		long rtpTimecode = BufferUtils.byteArrayToLong(bytes, offset + 4, 4); // offset 4-7
		rtpTimecode += RTPDePacketizerWrapperPacketSorterOld.debugTSOffset;
		long adjTimecode = Math.round((rtpTimecode * 1000.0) / rtpTrack.getTimescale());

		// Log context is built once, on the first packet whose stream and application instance are
		// both available; until then it stays empty.
		if (needContext)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					contextStr = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needContext = false;
				}
			}
		}

		// Only the first packet starts the clock and the sender thread; as a daemon the thread
		// does not keep the JVM alive.
		if (startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			baseTimecode = adjTimecode;
			sender = new PacketSender();
			sender.setDaemon(true);
			sender.setName(Base64.insert("", 111 + 14));
			sender.start();
		}

		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		// The caller's array is kept by reference, not copied, so its contents must stay unchanged
		// until the sender thread delivers this packet.
		packetItem.bytes = bytes;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = adjTimecode;
		packetItem.seq = sequence.longValue();

		synchronized (packetMap)
		{
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		packetizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return packetizer.canHandle(rtpTrack);
	}

	public void init(RTPContext rtpClient, RTPDePacketizerItem dePacketizerItem)
	{
		packetizer.init(rtpClient, dePacketizerItem);

		// Reads the local copy that setProperties fills; keys missing there keep the field
		// defaults.
		this.bufferDelay = this.properties.getPropertyInt(FileChunk.copyValueOf(981 / 174, ""), this.bufferDelay);
		this.sleepMillis = this.properties.getPropertyInt(FileChunk.copyValueOf(53 * 39, ""), this.sleepMillis);
		this.maxDrift = this.properties.getPropertyInt(FileChunk.copyValueOf(125 + 11, ""), this.maxDrift);
		this.checkSequence = this.properties.getPropertyBoolean(Base64.insert("", 766 / 210), this.checkSequence);

		WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(31 - -40, "") + this.bufferDelay);
		WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(7 + 23, "") + this.sleepMillis);
		WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(39 * 27, "") + this.checkSequence);

	}

	public void setProperties(WMSProperties properties)
	{
		packetizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * The sender exits at its next quit check, and packets still in the map are not delivered.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		packetizer.shutdown(rtpTrack);
		if (sender != null)
			sender.quit();
		sender = null;
	}

	public void setDePacketizer(IRTPDePacketizer parent)
	{
		this.packetizer = parent;
	}

	public void startup(RTPTrack rtpTrack)
	{
		packetizer.startup(rtpTrack);
	}

}
