/*
 * Tracks a vhost's HTTP streaming sessions in a map keyed by session id, locked on the map itself,
 * along with a list of create/destroy listeners. Session ids are decimal strings taken from the
 * server's client id generator and given back to it when a session is removed. checkTimeout is the
 * sweep: it shuts down expired sessions under each session's lock, then runs listener and
 * application callbacks, and finally removes each expired session and releases its id. addSession
 * does not notify listeners; callers invoke notifySessionCreate themselves.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
    private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
    private IVHost vhost = null;
    private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();
    
    public HTTPStreamerSessions(IVHost vhost)
    {
    	this.vhost = vhost;
    }
    
    public void checkTimeout(long timeout)
    {
    	// Works on a snapshot of the ids so sessions can be added or removed during the sweep. A
    	// session removed after the snapshot comes back null and is skipped.
    	List<String> sessionIds = getSessionIds();
    	for(String sessionId : sessionIds)
    	{
    		IHTTPStreamerSession session = getSession(sessionId);
    		if (session == null)
    			continue;
    		boolean timedOut=false;
	   		// The expiry test and shutdown happen together under the session's own lock. Callbacks
	   		// run after the lock is released.
	   		synchronized(session.getLock())
	   		{
	   			if (session.isTimeout(timeout))
	   			{
	   				session.shutdown();
	        		timedOut=true;
	        	}
	   		}
	   		
    		if (timedOut)
    		{
	    		// Notify listeners
	    		try
	    		{
	    			notifySessionDestroy(session);
	    		}
	    		catch(Exception e)
	    		{
	    	        WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.insert("", 37 * 51) + e.toString());
	    		}
				
	    		IApplicationInstance appInstance = session.getAppInstance();
	    		if (appInstance != null)
	    		{
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(session);
					}
					catch (Exception e)
					{
		    	        WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.copyValueOf(48 - 14,"")+e.toString());
					}
			    				
					// Cupertino application callback
					if(session instanceof HTTPStreamerSessionCupertino)
					{
						try
						{
							appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)session);
						}
						catch (Exception e)
						{
		    	        	WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.copyValueOf(-22 - 34, "")+e.toString());
						}
					}
			
					if(session instanceof HTTPStreamerSessionSmoothStreamer)
					{
						try
						{
							appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)session);
						}
						catch (Exception e)
						{
		    	        	WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.copyValueOf(1300 / 219,"")+e.toString());
						}
					}
					
					// San Jose application callback
					if(session.getSessionProtocol() == IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING)
					{
			        	try
			        	{
							appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)session);
			        	}
			        	catch (Exception e)
			        	{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.copyValueOf(16 + 105,"")+e.toString());
			        	}
					}
	    		}
	    
	    		// Runs after every callback, so callbacks can still find the session with
	    		// getSession. It also runs when there is no application instance.
	    		removeSession(sessionId);
    		}
    	}
    }
    
    public List<String> getSessionIds() 
    {
        List<String> sessionIds = new ArrayList<String>(); 
        synchronized(sessions)
        {
            sessionIds.addAll(sessions.keySet());
        }
        return sessionIds;
    }
    
    public String getNextSessionId()
    {
    	return getNextSessionId(null);
    }

    /**
     * For example, "42" first asks tryToGetId(42). If the result is 0 or less, or the previous id
     * is null, non-numeric or not positive, a fresh id comes from getNextId.
     */
    public String getNextSessionId(String previousSessionId)
    {
    	int preId = -1;
    	if (previousSessionId != null)
    	{
    		try
    		{
    			preId = Integer.parseInt(previousSessionId);
    		}
    		catch(Exception e)
    		{}
    	}
    	
        RandomIdGenerator idGenerator = Server.getInstance().getClientIdGenerator();
        
        int intId = -1;
        
        if (preId > 0)
        	intId = idGenerator.tryToGetId(preId);

        if (intId <= 0)
        	intId = idGenerator.getNextId();
        
        return intId+"";
    }
    
    public void releaseSessionId(String sessionId)
    {
        int intId = -1;
        try
        {
        	intId = Integer.parseInt(sessionId);
        }
        catch(Exception e)
        {
        }
        
        // Ids that cannot be parsed are ignored; 0 and above are released.
        if (intId >= 0)
        {
	        RandomIdGenerator idGenerator = Server.getInstance().getClientIdGenerator();
	        idGenerator.releaseId(intId);
        }
    }
    
    public IHTTPStreamerSession getSession(String id)
    {
    	IHTTPStreamerSession session = null;
    	synchronized(sessions)
    	{
    		session = sessions.get(id);
    	}
    	return session;
    }

    public IHTTPStreamerSession removeSession(String id)
    {
    	IHTTPStreamerSession session = null;
    	synchronized(sessions)
    	{
    		session = sessions.remove(id);
    	}
    	// Releases the id even if no session was mapped to it.
    	releaseSessionId(id);
    	return session;
    }
    
    public IHTTPStreamerSession removeSession(IHTTPStreamerSession session)
    {
    	IHTTPStreamerSession lsession = null;
    	synchronized(sessions)
    	{
    		lsession = sessions.remove(session.getSessionId());
    	}
    	releaseSessionId(session.getSessionId());
    	return lsession;
    }
    
    public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
    {
    	synchronized(sessions)
    	{
    		// A session with an id already in the map replaces the earlier one, and the earlier
    		// one's id is not released.
    		session.setVHost(vhost);
    		sessions.put(session.getSessionId(), session);
    	}
    	return session;
    }
    
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify sessionNotify)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(sessionNotify);
		}
	}
	
	public void removeSessionListener(IHTTPStreamerSessionNotify sessionNotify)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(sessionNotify);
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
		
		synchronized(sessionListeners)
		{
			// Copies the listeners under the lock so callbacks run unlocked and may add or remove
			// listeners. An exception from a listener stops the rest from being notified.
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		
		for(IHTTPStreamerSessionNotify listener : listeners)
			listener.onHTTPStreamerSessionCreate(httpSession);
	}
	
	public void notifySessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
		
		synchronized(sessionListeners)
		{
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		
		for(IHTTPStreamerSessionNotify listener : listeners)
			listener.onHTTPStreamerSessionDestroy(httpSession);
	}
}
