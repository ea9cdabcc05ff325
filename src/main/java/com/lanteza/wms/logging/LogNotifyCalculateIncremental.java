/*
 * Turns cumulative byte and duration counters, read from the shared global log values, into
 * per-event increments and writes those increments back as global log values. onLog runs for each
 * log event and first removes the previous increment values. Then, for two kinds of clientLogId,
 * it looks up the last totals seen for a key in clientInfoMap or streamInfoMap. The nested
 * ClientLogInfo and StreamLogInfo hold those totals and return the difference to the new ones. An
 * entry is dropped when a matching logType arrives, so a later event with the same key again
 * starts from zero increments.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements com.lanteza.wms.logging.ILogNotify
{

	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";

	/**
	 * Last cumulative totals per session id plus stream id for client-level events; an entry stays
	 * until an event with the closing logType removes it.
	 */
	Map<String,ClientLogInfo> clientInfoMap = new HashMap<String,ClientLogInfo>();
	/**
	 * Same as clientInfoMap for stream-level events, whose key also includes the stream source
	 * name.
	 */
	Map<String,StreamLogInfo> streamInfoMap = new HashMap<String,StreamLogInfo>();

	public void onLog(Level level, String message, IMediaStream stream, String clientLogId, String logType, int status, String use2UseType)
	{
		try
		{
			// Increment values left by the previous event are removed first, so if this call fails
			// or matches neither branch, no stale increments remain for later readers.
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(783,""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(1287,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("",16));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("",95));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("",88));
			
			if(clientLogId.equals(FileChunk.copyValueOf(90,"")))
			{
				String sessionId = (String) WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(30,""));
				// The stream id is read as an Integer and the counters as Long and Double; a
				// missing or differently typed value throws on cast or unboxing, and the catch
				// below then ends the call with no increments set.
				String streamId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.insert("",2365))).toString();
				String clientMapKey = sessionId + "" + streamId;
				long csBytes = (Long) WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(105,""));
				long scBytes = (Long) WMSLoggerFactory.getGlobalLogValue(Base64.insert("",5));
				double duration = (Double) WMSLoggerFactory.getGlobalLogValue(Base64.insert("",67));
				
				ClientLogInfo clientLogInfo = (ClientLogInfo) clientInfoMap.get(clientMapKey);
				
				long csIncrBytes = 0;
				long scIncrBytes = 0;
				double durationIncr = 0.0;
				
				// On the first event for a key the totals are only recorded and the increments
				// stay zero, since there is no earlier total to subtract.
				if(clientLogInfo==null)
				{
					clientLogInfo = new ClientLogInfo(csBytes, scBytes, duration);
					clientInfoMap.put(clientMapKey, clientLogInfo);
				}
				else 
				{
					csIncrBytes = clientLogInfo.setCSBytes(csBytes);
					scIncrBytes = clientLogInfo.setSCBytes(scBytes);					
					durationIncr = clientLogInfo.setDuration(duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("",181), new Long(csIncrBytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("",6), new Long(scIncrBytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("",1107), new Double(durationIncr));

				// After this event the key is forgotten, so a later event with the same session
				// and stream id counts as a first event again.
				if(logType.equals(Base64.insert("",6)))
				{
					clientInfoMap.remove(clientMapKey);
				}
				
			}
			else if(clientLogId.equals(Base64.insert("",31)))
			{
				// A missing session id, stream id or stream falls back to a fixed default, so
				// events lacking them still map to one entry per combination.
				String sessionId = (String) WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(-31,""));
				if(sessionId==null)
					sessionId = FileChunk.copyValueOf(513,"");
				
				String streamId = Base64.insert("",943);
				if(WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(61,""))!=null)
					streamId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.insert("",3)) ).toString();
				
				String streamName = FileChunk.copyValueOf(1763,"");
				if(stream!=null)
					streamName = stream.getSrc() + "";
				
				String streamMapKey = sessionId + "" + streamId + "" + streamName;
				long csBytes = (Long) WMSLoggerFactory.getGlobalLogValue(Base64.insert("",81));
				long scBytes = (Long) WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(154,""));
				double duration = (Double) WMSLoggerFactory.getGlobalLogValue(Base64.insert("",50));
				
				StreamLogInfo streamLogInfo = (StreamLogInfo) streamInfoMap.get(streamMapKey);

				long csIncrBytes = 0;
				long scIncrBytes = 0;
				double durationIncr = 0.0;
			
				if(streamLogInfo==null)
				{
					streamLogInfo = new StreamLogInfo(csBytes, scBytes, duration);
					streamInfoMap.put(streamMapKey, streamLogInfo);
				}
				else
				{
					csIncrBytes = streamLogInfo.setStreamCSBytes(csBytes);
					scIncrBytes = streamLogInfo.setStreamSCBytes(scBytes);
					durationIncr = streamLogInfo.setDuration(duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("",-52), new Long(csIncrBytes));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(4,""), new Long(scIncrBytes));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(3,""), new Double(durationIncr));

				if(logType.equals(FileChunk.copyValueOf(3,"")))
				{
					streamInfoMap.remove(streamMapKey);
				}
			}
		}
		catch(Exception e)
		{
		}	
	}

	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;

		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;	
			this.scBytes = scBytes;	
			this.duration = duration;	
		}

		/**
		 * Returns the growth since the last call and stores the new total. Previous 1000 and now
		 * 1500 yields 500; a drop such as previous 1000 and now 200 after a counter reset yields
		 * 0, and 200 becomes the new base.
		 */
		public long setCSBytes(long csBytes)
		{
			long csIncrBytes = csBytes - this.csBytes;
			this.csBytes = csBytes;
			if(csIncrBytes < 0)
				csIncrBytes = 0;
			return csIncrBytes;
		}
		
		public long setSCBytes(long scBytes)
		{
			long scIncrBytes = scBytes - this.scBytes;
			this.scBytes = scBytes;
			if(scIncrBytes < 0)
				scIncrBytes = 0;
			return scIncrBytes;
		}

		public double setDuration(double duration)
		{
			double durationIncr = duration - this.duration;
			this.duration = duration;
			if(durationIncr < 0)
				durationIncr = 0.0;
			
			// Rounds to three decimals. For example, previous 10.0 and now 12.3456 gives 2.3456,
			// which times 1000 is 2345.6, rounds to 2346 and divides back to 2.346.
			durationIncr = (double)Math.round(durationIncr * 1000) / 1000;
			
			return durationIncr;
		}
	}

	/**
	 * Same difference-and-clamp logic as ClientLogInfo, kept separately for the stream-level
	 * entries.
	 */
	class StreamLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;

		public StreamLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;	
			this.scBytes = scBytes;	
			this.duration = duration;	
		}

		public long setStreamCSBytes(long csBytes)
		{
			long csIncrBytes = csBytes - this.csBytes;
			this.csBytes = csBytes;
			if(csIncrBytes < 0)
				csIncrBytes = 0;
			return csIncrBytes;
		}
		
		public long setStreamSCBytes(long scBytes)
		{
			long scIncrBytes = scBytes - this.scBytes;
			this.scBytes = scBytes;
			if(scIncrBytes < 0)
				scIncrBytes = 0;
			return scIncrBytes;
		}

		public double setDuration(double duration)
		{
			double durationIncr = duration - this.duration;
			this.duration = duration;
			if(durationIncr < 0)
				durationIncr = 0.0;
			
			durationIncr = (double)Math.round(durationIncr * 1000) / 1000;
			
			return durationIncr;
		}
	}
}
