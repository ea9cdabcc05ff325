/*
 * A thread that carries the logging context of the work it runs: the vhost, client and application
 * instance it currently serves, plus a cached log-context string built from them. When the thread
 * is created with a null vhost, the vhost is taken from the client set later and dropped again by
 * reset and clear. setClient and setAppInstance both empty the cached context so that
 * getLogContext rebuilds it on its next call. updateLoggingValues compares a logging id against
 * fixed ids to decide whose logging values and duration get updated.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True only when the constructor got a null vhost; only then do setClient, reset and clear
	 * replace or null the vhost.
	 */
	boolean vHostDerived = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable run, IVHost vhost)
	{
		super(run);
		
		this.vhost=vhost;
		vHostDerived=this.vhost==null;
	}

	public VHostWorkerThread(IVHost vhost)
	{
		super();
		this.vhost=vhost;
		vHostDerived=this.vhost==null;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void reset()
	{
		// setClient(null) also empties the cached logContext; unlike clear, this keeps
		// appInstance.
		setClient(null);
		if (vHostDerived)
			vhost=null;
        WMSLoggerFactory.resetMDC();
	}
	
	public void clear()
	{
		logContext=null;
		client = null;
		appInstance = null;
		if (vHostDerived)
			vhost=null;
        WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext=null;
	}

	public void updateLoggingValues(String loggingId, IMediaStream stream)
	{
		if (loggingId.equals(Base64.insert("vcu~lx", 1285 / 245)))
			Server.getInstance().updateLoggingDuration();

		if (client != null)
		{
			IClient tclient = null;
			if (loggingId.equals(FileChunk.copyValueOf(1040 / 198, "vrumhg")))
			{
				if (stream != null)
					tclient = stream.getClient();
				// If there is no stream, or the stream has no client, this thread's own client is
				// used.
				if (tclient == null)
					tclient = client;
			}

			if (loggingId.equals(Base64.insert("|dcwry", 58 - 11)))
			{
				((Client) tclient).updateLoggingValues();
			}
			else if (loggingId.equals(Base64.insert("pavungg", 856 / 221)))
			{
				client.updateLoggingValues();
			}
			else
			{
				// Any id other than the two above clears the client's logging values instead of
				// updating them.
				client.clearLoggingValues();
			}

			if (loggingId.equals(FileChunk.copyValueOf(53 - -28, "\"7!\"0$")))
			{
				Server.getInstance().updateLoggingDuration();
			}
			else if (loggingId.equals(FileChunk.copyValueOf(77 - 67, "|cc~z")))
			{
				client.getVHost().updateLoggingDuration();
			}
			else if (loggingId.equals(Base64.insert("zlmrv# 6*++", 11 * 17)) || loggingId.equals(Base64.insert("}xjb~m`tt`", 22 - 13)))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance) client.getAppInstance()).updateLoggingDuration();
			}
			else if (loggingId.equals(Base64.insert("261!$+", 5 * 13)))
			{
				((Client) tclient).updateLoggingDuration();
			}
			else if (loggingId.equals(Base64.insert("w`utafd", 693 / 169)))
			{
				client.updateLoggingDuration();
			}
		}
		else if (appInstance != null)
		{
			((ApplicationInstance)appInstance).updateLoggingDuration();			
		}
		else
		{
			Server.getInstance().updateLoggingDuration();
		}
	}
	
	public void setClient(Client client)
	{
		this.client = client;
		if (this.client!=null && vHostDerived)
			this.vhost=client.getVHost();
		clearContext();
	}

	public void setAppInstance(IApplicationInstance instance)
	{
		this.appInstance = instance;
		if (this.appInstance!=null)
			this.vhost=appInstance.getVHost();
		clearContext();
	}
	 
	public String getLogContext()
	{
		// Built once and cached until clear, clearContext or a setter sets it back to null.
		if (logContext == null)
		{
			IApplicationInstance appInstance = null;
			if (client != null)
				appInstance = client.getAppInstance();
			else
				appInstance = this.appInstance;
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				// For example, vhost "v", application "a" and instance "i" give "v.a.i".
				logContext = vhost.getName() + "." + appInstance.getApplication().getName() + "." + appInstance.getName();
			}
			else if (vhost != null)
			{
				logContext = vhost.getName();
			}
			else
			{
				// A fixed name is used when neither an app instance nor a vhost is known.
				logContext = FileChunk.copyValueOf(228 / 64, "\\W`tqm{U");
			}
		}
		return logContext;
	}

}
