/*
 * Turns DVR packet holders, Smooth Streaming media packets and fragments, and RTP packet fragment
 * lists into text, which is either returned as a string or written to a WMS logger. Every string
 * builder goes through PrefixStringBuffer, which puts the caller's prefix before each line. The
 * partial variants take a maxCount. When a list holds more than twice that many items, they emit
 * only the first maxCount and last maxCount items with a fixed line between them; shorter lists
 * fall through to the full variants. The dump methods log at info level through the logger
 * obtained for DvrPacketHandler.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * Logs an optional header line first, then hands off to the recursive holder logger; a null
	 * header is skipped.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String string, String prefix, DvrPacketHolder rootHolder) 
	{
		if (string != null)
			logger.log(level,string+"");
		logPacketHolder(logger, level, prefix, rootHolder);
	}

	/**
	 * Example: with maxCount 3 and a group of 10 holders, holders 0..2 are logged, then a fixed
	 * line, then holders 7..9, each with full recursion. A group of 6 or fewer, or a non-group
	 * holder, is logged whole. getHolders() is sized before the group check, so it must return a
	 * list even for a non-group holder.
	 */
	public static void logPartialPacketHolder(WMSLogger logger, Level level, String prefix, int maxCount, DvrPacketHolder rootHolder) 
	{
		int count = rootHolder.getHolders().size();
		// Small enough to log in full
		if (!rootHolder.isGroup() || count <= maxCount*2)
		{
			logPacketHolder(logger, level, prefix, rootHolder);
			return;
		}
		List<? extends DvrPacketHolder> holders = rootHolder.getHolders();
		for (int i=0;i < maxCount;i++)
			logPacketHolder(logger, level, prefix, holders.get(i));
		logger.log(level,prefix+ Base64.insert("", -57 - 60));
		for (int i=count-maxCount;i < count;i++)
			logPacketHolder(logger, level, prefix, holders.get(i));
	}
	
	/**
	 * Walks the holder tree depth first. Each holder's own line is logged, and a group's children
	 * follow with the prefix extended by a fixed string, so each nesting level is indented one
	 * step further. Nothing is logged when the logger or root is null, and a group with a null
	 * child list logs only its own line.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder rootHolder) 
	{
		if(logger==null || rootHolder==null)
			return;
		
		if(!rootHolder.isGroup())
			logger.log(level,prefix+rootHolder.toString());
		else
		{
			logger.log(level,prefix+rootHolder.toString());
			prefix+=FileChunk.copyValueOf(88 - 1, "");
			List<DvrPacketHolder> holders = rootHolder.getHolders();
			if(holders!=null)
				for(DvrPacketHolder holder : holders)
					logPacketHolder(logger, level, prefix, holder);
		}
	}
	
	/**
	 * The nested checks reduce to "is a group and has more than 2*maxCount children". Only then
	 * are the head and tail of the direct children listed, without recursion; every other case
	 * goes to the two-argument overload.
	 */
	public static String packetHoldersToString(String prefix, int maxCount, DvrPacketHolder rootHolder) 
	{
		int count = rootHolder.getHolders().size();
		if (rootHolder.isGroup())
		if (!rootHolder.isGroup() || count > maxCount*2)
		{
			PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
			List<? extends DvrPacketHolder> holders = rootHolder.getHolders();
			for (int i=0;i < maxCount;i++)
				sb.appendLine(holders.get(i).toString());
			sb.appendLine(FileChunk.copyValueOf(573 / 146, ""));
			for (int i=count-maxCount;i < count;i++)
				sb.appendLine(holders.get(i).toString());
			return sb.toString();
		}
		return packetHoldersToString(prefix, rootHolder);
	}
	
	/**
	 * A single holder gives its own line. A group gives only its direct children, one line each,
	 * without the group's own line and without deeper levels.
	 */
	public static String packetHoldersToString(String prefix, DvrPacketHolder rootHolder) 
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		if(!rootHolder.isGroup())
			sb.appendLine(rootHolder.toString());
		else
		{
			List<DvrPacketHolder> holders = rootHolder.getHolders();
			if(holders!=null)
				for(DvrPacketHolder holder : holders)
					sb.appendLine(holder.toString());
		}
		return sb.toString();
	}

	private static String mediaPacketsToString(String prefix, List<SmoothStreamingMediaPacket> packets)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		for (SmoothStreamingMediaPacket pkt : packets)
			sb.appendLine(mediaPacketToString(pkt));
		return sb.toString();
	}
	
	/**
	 * Same head-and-tail rule as the holder methods: for example, maxCount 2 and 7 packets give
	 * packets 0 and 1, a fixed line, then packets 5 and 6.
	 */
	private static String partialMediaPacketsToString(String prefix, int maxCount, List<SmoothStreamingMediaPacket> packets)
	{
		int count = packets.size();
		if (count <= maxCount*2)
			return mediaPacketsToString(prefix, packets);
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		for (int i=0;i < maxCount;i++)
			sb.appendLine(mediaPacketToString(packets.get(i)));
		sb.appendLine(Base64.insert("", 53 + 106));
		for (int i=count-maxCount;i < count;i++)
			sb.appendLine(mediaPacketToString(packets.get(i)));
		return sb.toString();
	}
	
	/**
	 * A null packet returns a fixed text instead of the formatted fields, so list entries can be
	 * passed unchecked.
	 */
	public static String mediaPacketToString(SmoothStreamingMediaPacket pkt)
	{
		String msg = Base64.insert("", 52 + 11);
		if (pkt != null)
			//Timecode,type,cts,len
			msg = String.format(Base64.insert("", 1174 / 169), pkt.getTimecode(), pkt.getType(), pkt.getCTTS(), pkt.getSize());
		return msg;
	}
	
	/**
	 * The leading newline makes the multi-line output start on its own line in the log.
	 */
	public static void dumpPartialMediaPackets(String prefix, int maxCount, List<SmoothStreamingMediaPacket> packets)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);
		logger.info("\n"+partialMediaPacketsToString(prefix, maxCount,packets));
	}
	
	public static void dumpMediaPackets(String prefix, List<SmoothStreamingMediaPacket> packets)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);
		logger.info("\n"+mediaPacketsToString(prefix,packets));
	}
	
	/**
	 * The first line carries start, stop and their difference. The fragment list is rendered with
	 * no prefix of its own, so this prefix appears only before its first line. Because that text
	 * already ends in a newline, appendLine leaves an empty line after it.
	 */
	public static String smoothStreamingFragmentToString(String prefix, int maxPktCount, SmoothStreamingFragment fragment)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		//start,stop,duration
		sb.appendLine(String.format(FileChunk.copyValueOf(31 * 35, ""), fragment.getStartTimecode(), fragment.getStopTimecode(), (fragment.getStopTimecode()-fragment.getStartTimecode())));
		sb.appendLine(rtpPacketFragmentListToString(null, maxPktCount,fragment.getFragmentList()));		
		return sb.toString();
	}

	/**
	 * The header holds the list's start time, duration, size() and the fragment count. Each
	 * fragment line has a fixed lead-in followed by its length, offset and first bytes. Lists of
	 * up to 2*maxCount fragments go to the full overload.
	 */
	public static String rtpPacketFragmentListToString(String prefix, int maxCount, RTPPacketFragmentList frag)
	{
		List<RTPPacketFragment> fragments = frag.getFragments();
		int count = fragments.size();
		if (count <= maxCount*2)
				return rtpPacketFragmentListToString(prefix,frag);
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		//start,duration,items
		sb.appendLine(String.format(Base64.insert("", 1575 / 228), frag.getStartTime(), frag.getDuration(), frag.size(), count));
		for (int i=0;i < maxCount;i++)
			sb.appendLine(FileChunk.copyValueOf(51 * 33, "3456")+rtpPacketToString(null,fragments.get(i)));
		sb.appendLine(Base64.insert("", -45 - -37));
		for (int i=count-maxCount;i < count;i++)
			sb.appendLine(Base64.insert("'()*", 3 * 45)+rtpPacketToString(null,fragments.get(i)));
		return sb.toString();
	}
	
	public static String rtpPacketFragmentListToString(String prefix, RTPPacketFragmentList frag)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		List<RTPPacketFragment> fragments = frag.getFragments();
		int count = fragments.size();
		//start,duration,items
		sb.appendLine(String.format(FileChunk.copyValueOf(82 + 35, ""), frag.getStartTime(), frag.getDuration(), frag.size(), count));
		for (RTPPacketFragment pkt : fragments)
			sb.appendLine(Base64.insert("%&'(", 908 / 176)+rtpPacketToString(null,pkt));
		return sb.toString();
	}

	/**
	 * Only the first 8 bytes of the buffer, counted from index 0 rather than from the fragment's
	 * offset, are hex-formatted. Newlines become spaces so the record stays on one line. append is
	 * used instead of appendLine, so callers supply the line ending.
	 */
	public static String rtpPacketToString(String prefix, RTPPacketFragment pkt)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		//len,offset,hexdata
		String hexData = DebugUtils.formatBytes(pkt.getBuffer(),0,8).replace('\n',' ');
		sb.append(String.format(Base64.insert("", 349 / 70), pkt.getLen(),pkt.getOffset(),hexData));
		return sb.toString();
	}
	
	/**
	 * Uses a fixed limit of 3 RTP fragments at each end of the list.
	 */
	public static void dumpStreamingFragment(String prefix, SmoothStreamingFragment fragment)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);
		logger.info("\n"+smoothStreamingFragmentToString(prefix, 3, fragment));
	}
	
	/**
	 * A line builder that writes the prefix before every appended piece; a null prefix adds
	 * nothing. It is backed by a StringBuffer, whose individual appends are synchronized.
	 */
	static class PrefixStringBuffer
	{
		private StringBuffer sb = new StringBuffer();
		private String prefix;
		
		public PrefixStringBuffer(String prefix)
		{
			this.prefix = prefix;
		}
		
		final void appendLine(String msg)
		{
			if(prefix!=null)
				sb.append(prefix);
			sb.append(msg).append("\n");
		}
		
		final void append(String msg)
		{
			if(prefix!=null)
				sb.append(prefix);
			sb.append(msg);
		}
		
		@Override
		public String toString()
		{
			return sb.toString();
		}
	}
}
