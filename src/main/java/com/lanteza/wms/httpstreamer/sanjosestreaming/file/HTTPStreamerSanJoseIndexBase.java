/*
 * Holds the shared state for an index over one requested stream: the application context and
 * instance, the HTTP streamer session, the stream name and extension, the play window, the chunk
 * duration target and a maximum SMIL size. The argument-taking init stores the session inputs and
 * takes the application instance from the context. The no-argument init() then reads the chunk
 * duration target from properties, and it does so only once. adjustStreamName gives subclasses a
 * way to turn a raw rendition name into a resolved play name. Subclasses are expected to fill in
 * the stream field.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Stays true until init() has read the properties, so later calls do not read them again.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext=null;
	protected IApplicationInstance appInstance=null;
	protected String streamExt=null;
	protected String streamName=null;
	protected IMediaStream stream = null;
    protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Defaults to 10000 and is replaced in init() only when one of its property keys is present.
	 */
	protected int chunkDurationTarget=10000;
	/**
	 * 1024*65 = 66560.
	 */
	protected long maxFileSize = 1024*65;
	protected long playStart = 0;
	protected long playDuration = -1;
	
	/**
	 * Pairs an index with a label; data starts out equal to the label.
	 */
	class ABSTCacheItem
	{
		int index=0;
		String label=null;
		String data=null;
		public ABSTCacheItem(int index, String label)
		{
			super();
			this.index=index;
			this.label=label;
			this.data=label;
		}
	}

	/**
	 * streamKey is accepted but not stored. appContext must be non-null because the application
	 * instance is read from it here.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, 
						IHTTPStreamerSession httpStreamerSession, String streamKey, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext=appContext;
		appInstance = appContext.getAppInstance();
		this.streamExt=streamExt;
		this.streamName=streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}
	
    /**
     * Resolves the play alias through the concrete ApplicationInstance, so appInstance must be
     * that class. A null alias result is returned as null. Otherwise the name part is taken from
     * the decoded extension, and it may be cut at a separator index.
     */
    protected String adjustStreamName(String playName)
    {
        String errorStr = "";
        String resolvedPlayName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName, httpStreamerSession);
        if (resolvedPlayName != null)
        {
			// nameInfo[0] is the name without its extension prefix; nameInfo[1] holds the
			// extension info.
			String[] nameInfo = ModuleUtils.decodeStreamExtension(resolvedPlayName, FileChunk.copyValueOf(99+56,errorStr));
			resolvedPlayName = nameInfo[0];
			String extInfo = nameInfo[1];
			
            boolean excludeAppInstance = resolvedPlayName.indexOf(FileChunk.copyValueOf(5*47,errorStr)) >= 0;
            String appInstanceName = "";
			
			int appInstancIdx = resolvedPlayName.indexOf(errorStr);
            // The cut is made only when the exclusion marker is absent and the separator is found.
            // The text after the separator is not part of the returned name.
            if (!excludeAppInstance && appInstancIdx >= 0)
            {
            	appInstanceName = resolvedPlayName.substring(appInstancIdx+1);
            	resolvedPlayName = resolvedPlayName.substring(0, appInstancIdx);
            }
        }
        
        return resolvedPlayName;
    }

	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties extProps = appContext.getAppInstance().getHTTPStreamerProperties();

			// There are four lookups, and each one uses the previous result as its default, so the
			// last key present wins. The order is application properties, then the instance's HTTP
			// streamer properties, then both again with a second key. If no key is found, the
			// value stays 10000.
			chunkDurationTarget = 
				props.getPropertyInt(FileChunk.copyValueOf(-47-(-57),""), chunkDurationTarget);
			chunkDurationTarget =
				extProps.getPropertyInt(FileChunk.copyValueOf(39-(-8),""), chunkDurationTarget);

			chunkDurationTarget = 
				props.getPropertyInt(Base64.insert("",59*17), chunkDurationTarget);
			chunkDurationTarget =
				extProps.getPropertyInt(FileChunk.copyValueOf(53*59,""), chunkDurationTarget);

			init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long size)
	{
		maxFileSize = size;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Returns the input unchanged.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

}
