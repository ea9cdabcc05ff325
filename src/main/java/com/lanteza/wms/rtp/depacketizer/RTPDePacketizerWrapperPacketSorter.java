/*
 * Wraps another depacketizer and feeds it RTP packets in sequence order after a fixed delay.
 * handleRTPPacket records each packet with its arrival time in two structures, one in arrival
 * order and one keyed by 16-bit sequence number, and starts a daemon PacketSender thread. Every
 * sendIntervalMs that thread releases due packets lowest-sequence-first, continuing from the
 * expected next sequence, and records skipped sequences as lost so that late arrivals of them are
 * dropped. Packets are delivered outside the lock, and all queues are shared between the two
 * threads under lock. RTCP packets and packets whose first byte is 0x47 pass straight through.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	/**
	 * Must be set before canHandle, setProperties, init, startup or shutdown, each of which
	 * dereferences it.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * How long a packet is held after arrival so that out-of-order packets can be placed before
	 * it.
	 */
	private int maxDelayMs = 500;
	private int sendIntervalMs = 10;
	/**
	 * Replaced in init; defaults to three times maxDelayMs.
	 */
	private int lostPacketTimeoutMs = -1;
	/**
	 * Caps how many missing sequences one gap records: the loop in run adds at most
	 * maxLostPerGap+1 entries.
	 */
	private int maxLostPerGap = 30;
	private boolean logLostPackets = false;
	private String streamDescription = "";
	
	private boolean needsStreamInfo = true;
	private PacketSender packetSender = null;
	private Object lock = new Object();
	/**
	 * Arrival order; its head decides when the next packet is due.
	 */
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	/**
	 * Holds the same packets keyed by sequence number, giving the send order.
	 */
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	/**
	 * Kept in the order entries were created, so expiry can stop at the first entry that is not
	 * yet old enough.
	 */
	private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketsBySequence = new TreeMap<Integer, LostPacket>();
	private boolean firstInterleaved = true;
	
	public RTPDePacketizerWrapperPacketSorter()
	{
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}
	
	/**
	 * init reads only this merged copy, so properties must be set before init.
	 */
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext context, RTPDePacketizerItem rdItem)
	{
		dePacketizer.init(context, rdItem);
		maxDelayMs = properties.getPropertyInt(FileChunk.copyValueOf(52 - -16, ""),maxDelayMs);
		sendIntervalMs = properties.getPropertyInt(Base64.insert("", -21 - -5),sendIntervalMs);
		logLostPackets = properties.getPropertyBoolean(FileChunk.copyValueOf(7 * 63, ""),logLostPackets);
		lostPacketTimeoutMs = maxDelayMs * 3;
		// The default is computed from maxDelayMs after that property is read, so 500 ms gives
		// 1500 ms unless overridden.
		lostPacketTimeoutMs = properties.getPropertyInt(FileChunk.copyValueOf(91 - 63, ""), lostPacketTimeoutMs);
		maxLostPerGap = properties.getPropertyInt(Base64.insert("", 33 * 25), maxLostPerGap);
		
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 31 - -58)+maxDelayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 15 * 45)+sendIntervalMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(75 + 56, "")+logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	/**
	 * quit only sets a flag; the thread finishes its current cycle and stops at its next check.
	 */
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress srcAddr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(srcAddr, track, buffer, offset, length);		
	}

	public void handleRTPPacket(SocketAddress srcAddr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		long arrivalTime = System.currentTimeMillis();
		// A first byte of 0x47 cannot begin an RTP version 2 header, whose top two bits are 10,
		// and it is the MPEG transport stream sync byte; such data skips sorting, and a warning is
		// logged once.
		if ((buffer[offset] & 255) == 0x47)
		{
			dePacketizer.handleRTPPacket(srcAddr, track, buffer, offset, length);
			if (firstInterleaved)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(-11 - -16, "")+streamDescription+""+track.getTrackId()+Base64.insert("", 57 - 14));
				firstInterleaved = false;
			}
			return;
		}
		// Keeps retrying until the stream's application instance is known; the sender thread is
		// started on the first packet handled here.
		if (needsStreamInfo)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appinstance = stream.getAppInstance();
				if (appinstance != null)
				{
					streamDescription = appinstance.getContextStr()+""+stream.getStreamName();
					needsStreamInfo = false;
				}
			}
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(FileChunk.copyValueOf(9 * 53, ""));
				packetSender.start();
			}
		}
		
		SortedRTPPacket pkt = new SortedRTPPacket();
		// The 16-bit sequence number comes from header bytes 2–3.
		int sequenceNumber = BufferUtils.byteArrayToInt(buffer, offset+2, 2);
		pkt.sequenceNumber = sequenceNumber;
		pkt.address = srcAddr;
		pkt.track = track;
		// The buffer reference is stored, not copied, so delivery later reads whatever the buffer
		// holds at that time.
		pkt.data = buffer;
		pkt.offset = offset;
		pkt.length = length;
		pkt.arrivalTime = arrivalTime;
		
		Integer key = new Integer(sequenceNumber);
		
		synchronized(lock)
		{
			// A sequence already declared lost is late: its lost entry is removed and the packet
			// is dropped.
			LostPacket lostPacket = lostPacketsBySequence.remove(key);
			if (lostPacket == null)
			{
				pendingPackets.add(pkt);
				packetsBySequence.put(key, pkt);
			}
		}
	}
	
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
	
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;
		
		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * -1 until the first send; afterwards it holds the sequence expected next, modulo 65536.
		 */
		private int nextSequence = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			List<String> messages = new ArrayList<String>();
			List<SortedRTPPacket> sendList = new ArrayList<SortedRTPPacket>();

			while(true)
			{
				try
				{
					long currTime = System.currentTimeMillis();
					// Packets that arrived at or before recentTime are due; lost entries created
					// at or before lostTime expire.
					long recentTime = currTime - maxDelayMs;
					long lostTime = currTime - lostPacketTimeoutMs;
					
					synchronized(lock)
					{
						SortedMap<Integer, SortedRTPPacket> recentPackets = null;
						if (nextSequence < 0)
							recentPackets = packetsBySequence;
						else
						{
							// The tail view resumes from the expected sequence; if nothing is at
							// or above it (for example after a wrap), the whole map is used so low
							// numbers are not stuck.
							recentPackets = packetsBySequence.tailMap(nextSequence);
							if (recentPackets.size() <= 0)
								recentPackets = packetsBySequence;
						}
						if (lostPackets.size() > 0)
						{
							while(lostPackets.size() > 0)
							{
								if (lostPackets.peek().lostTime > lostTime)
									break;
								LostPacket pkt = lostPackets.remove();
								lostPacketsBySequence.remove(new Integer(pkt.sequenceNumber));
							}
						}
						while(pendingPackets.size() > 0)
						{
							// Each due arrival releases one packet, the lowest sequence in
							// recentPackets, which need not be the packet that arrived first.
							if (pendingPackets.peek().arrivalTime > recentTime)
								break;
							
							if (recentPackets.size() > 0)
							{
								SortedRTPPacket pkt = recentPackets.remove(recentPackets.firstKey());
								pendingPackets.remove(pkt);
								sendList.add(pkt);
								
								if (nextSequence < 0)
									nextSequence = pkt.sequenceNumber;
								else if (nextSequence != pkt.sequenceNumber)
								{
									// log missing packets
									if (logLostPackets)
										messages.add(Base64.insert("", 63 * 17)+streamDescription+""+pkt.track.getTrackId()+FileChunk.copyValueOf(1122 / 194, "")+nextSequence+Base64.insert("", 1037 / 185)+pkt.sequenceNumber);
									
									// Records every sequence from nextSequence up to the received
									// one, wrapping at 65536: with nextSequence 10 and packet 14,
									// entries 10–13 are added.
									int missingSequence = nextSequence;
									int c = 0;
									while(true)
									{
										LostPacket lostPacket = new LostPacket(missingSequence, currTime);
										lostPacketsBySequence.put(new Integer(missingSequence), lostPacket);
										lostPackets.add(lostPacket);
										
										missingSequence = (missingSequence + 1) % 65536;
										
										c++;
										if (missingSequence == pkt.sequenceNumber || c > maxLostPerGap)
											break;
									}
								}
								nextSequence = (pkt.sequenceNumber + 1) % 65536;
								// After sending 65535 the view is widened to the whole map so that
								// sequences from 0 upward can be sent in the same cycle.
								if (nextSequence == 0)
									recentPackets = packetsBySequence.tailMap(nextSequence);
							}
							else
								break;
						}
					}
					
					// Delivery and logging happen after the lock is released, so a slow wrapped
					// depacketizer does not block handleRTPPacket.
					if (sendList.size() > 0)
					{
						for(SortedRTPPacket sortedPkt: sendList)
						{
							// deliver to the wrapped depacketizer; a packet it fails on is not delivered again
							try
							{
								dePacketizer.handleRTPPacket(sortedPkt.address, sortedPkt.track, sortedPkt.data, sortedPkt.offset, sortedPkt.length);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(31 - 60, "")+streamDescription+FileChunk.copyValueOf(16 - -28, "")+e.toString());
							}
						}
						sendList.clear();
					}
					
					if (messages.size() > 0)
					{
						for(String message: messages)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(message);
						}
						messages.clear();
					}
					
					// quit is checked both before and after sleeping, so a shutdown takes effect
					// within about one interval.
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					
					sleep(sendIntervalMs);
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(31 - 60, "")+streamDescription+FileChunk.copyValueOf(16 - -28, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
