/*
 * Keeps a process-wide registry, reached through the static instance, that maps a source id to the
 * IoSession objects registered under it. addSession and removeSession both lock the map itself
 * while reading or changing a list, so concurrent callers see consistent counts, and each logs the
 * resulting list size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	/**
	 * Guarded by its own monitor; both methods synchronize on it before touching any list.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	/**
	 * A session added twice under the same id appears twice in its list.
	 */
	public static void addSession(String srcId, IoSession session)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> sessionList = sessions.get(srcId);
			if(sessionList==null)
			{
				sessionList = new ArrayList<IoSession>();
				sessions.put(srcId, sessionList);
			}
			sessionList.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.copyValueOf(928 / 147, "")+srcId+Base64.insert("", 116 - 75)+sessionList.size());
		}
	}

	/**
	 * Removes one occurrence of the session; an unknown id gets an empty list registered, and the
	 * logged flag shows whether anything was removed.
	 */
	public static void removeSession(String srcId, IoSession session)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> sessionList = sessions.get(srcId);
			if(sessionList==null)
			{
				sessionList = new ArrayList<IoSession>();
				sessions.put(srcId, sessionList);
			}
			boolean wasRemoved = sessionList.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.copyValueOf(-49 - 28, "")+srcId+FileChunk.copyValueOf(529 / 123, "")+sessionList.size()+""+wasRemoved);
		}
	}

}
