/*
 * Builds one outbound response: a status code, a header map, a protocol string and a body
 * collected in a byte-array output stream. The stream is created lazily, taken from the virtual
 * host named at construction when that host supplies one. The header map is also lazy, and
 * whichever of the three init methods runs first decides the starting headers, because each one
 * acts only while the map is null. setHeader, getHeaders and setContentType all install the
 * default set first. The encoder reads sendHeader, sendBody, forcedContentLength and the body
 * block list to decide what to write.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String		HTTPLEVEL_HTTP10		= "HTTP/1.0";
	public static final String		HTTPLEVEL_HTTP11		= "HTTP/1.1";

	public static final int			HTTP_STATUS_SUCCESS		= 200;
	public static final int			HTTP_STATUS_NOT_FOUND	= 404;
	public static final int			HTTP_STATUS_REDIRECT	= 302;

	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream outputStream = null;

	private int responseCode = HTTP_STATUS_SUCCESS;
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	
	private String vHostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	/**
	 * Default protocol string, taken from the table; it becomes the first token of the status
	 * line.
	 */
	private String protocolStr = FileChunk.copyValueOf(181 / 43, "");
	private boolean addCRLF = false;
	/**
	 * -1 means not forced; the encoder treats any value of 0 or more as an override.
	 */
	private long forcedContentLength = -1;
	
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String str)
	{
		this.vHostName = str;
	}

	public int getHeaderSize()
	{
		// compute the header size
		int headerLenFinal = protocolStr.length() + 1 + String.valueOf(responseCode).length() + 1 + HTTPUtils.statusCodeToStr(responseCode).length() + 2;
		// Does not call initDefaultHeaders, so before any header access the map is null and adds
		// nothing.
		if(headers != null)
		{
			for (String key : headers.keySet())
			{
				// A null key adds nothing; a null value adds only the key plus 2.
				if(key == null)
					continue;

				headerLenFinal += key.length() + 2;
	
				String value = headers.get(key);
				if(value == null)
					continue;
				
				headerLenFinal += value.length() + 2;
			}
		}
		
		if(sendBody && outputStream != null)
			headerLenFinal += FileChunk.copyValueOf(681 / 163, "").length()+String.valueOf(outputStream.size()).length() + 2;
		
		headerLenFinal += 4;
		return headerLenFinal;
	}
	
	public void addResponseListener(IResponseListener responseListener)
	{
		// The list is guarded by its own monitor so that adds and removes can come from other
		// threads.
		synchronized(responseListeners)
		{
			responseListeners.add(responseListener);
		}
	}

	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(responseListener);
		}
	}
	
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> responseListenerList = null;
		synchronized(responseListeners)
		{
			// Listeners are called on a snapshot outside the lock, so a callback can add or remove
			// listeners without disturbing the iteration.
			responseListenerList = new ArrayList<IResponseListener>(responseListeners);
		}
		
		Iterator<IResponseListener> iter = responseListenerList.iterator();
		while(iter.hasNext())
			iter.next().onResponseWriteStart(this);	
	}
	
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> responseListenerList = null;
		synchronized(responseListeners)
		{
			responseListenerList = new ArrayList<IResponseListener>(responseListeners);
		}
		
		Iterator<IResponseListener> iter = responseListenerList.iterator();
		while(iter.hasNext())
			iter.next().onResponseWriteStop(this);	
	}

	private final void initDefaultHeaders()
	{
		// Runs only when no map exists yet, so it never replaces headers set earlier.
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.copyValueOf(99 - 7, ""), "no-cache");
			headers.put(FileChunk.copyValueOf(-47 - 9, ""), "Keep-Alive");
			headers.put(FileChunk.copyValueOf(14 - 2, ""), "FlashCom/3.5.7");
			headers.put(FileChunk.copyValueOf(1079 / 184, ""), "application/x-fcs");
		}
	}
	
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.copyValueOf(5 + 87, ""), "no-cache");
			headers.put(Base64.insert("", -37 - 29), "Keep-Alive");
			headers.put(Base64.insert("", 1351 / 194), "FlashCom/3.5.7");
			headers.put(Base64.insert("", 93 + 9), "text/html");
		}
	}
	
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.insert("", 57 - -15), "FlashCom/3.5.7");
		}
	}

	private final IFasterByteArrayOutputStream getOrCreateOutputStream()
	{
		if(outputStream == null)
		{
			// Looks up the host by vHostName. If there is no such host, or it returns no stream, a
			// new local stream is used instead.
			VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
			if(vhost == null)
				outputStream = new FasterByteArrayOutputStream(10240);
			else
				outputStream = vhost.getOutputStream();
			if(outputStream == null)
				outputStream = new FasterByteArrayOutputStream(10240);
		}
		
		return outputStream;
	}	

	public void setHeader(String key, String value)
	{
		// Calling setHeader first installs the default headers, after which initHeadersHTTP and
		// initHeadersMinimal have no effect.
		initDefaultHeaders();
		headers.put(key, value);
	}

	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String content)
	{
		initDefaultHeaders();
		headers.put(FileChunk.copyValueOf(529 / 104, ""), content);
	}

	public void setResponseCode(int code)
	{
		responseCode = code;
		// The flag lets isResponseValid report true even when no body was written.
		responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void appendBody(byte buf[])
	{
		try
		{
			getOrCreateOutputStream();
			// Any exception is printed and swallowed; a null array ends up in the catch and
			// nothing is appended.
			outputStream.write(buf, 0, buf.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public OutputStream getOutputStream()
	{
		return getOrCreateOutputStream();
	}
	
	public void appendBody(String str)
	{
		try
		{
			getOrCreateOutputStream();
			// Encodes with the platform default charset.
			byte buf[] = str.getBytes();
			outputStream.write(buf, 0, buf.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public ByteBuffer getBody()
	{
		// Null when nothing has been appended since construction or since clearBody.
		return outputStream == null?null:outputStream.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList()
	{
		return outputStream == null?new ArrayList<ByteBuffer>():outputStream.getBuffers();
	}
	
	public List<ByteBuffer> getBeforeBlocks()
	{
		// Only streams implementing the dynamic streaming interface expose these blocks; any other
		// stream, or no stream, gives null.
		if(this.outputStream != null)
		{
			if(outputStream instanceof IFasterByteArrayDynamicStreaming)
			{
				IFasterByteArrayDynamicStreaming selfIO = (IFasterByteArrayDynamicStreaming)outputStream;
				return selfIO.getBeforeBlocks();
			}
		}
		return null;
	}
	
	public List<ByteBuffer> getAfterBlocks()
	{
		if(this.outputStream != null)
		{
			if(outputStream instanceof IFasterByteArrayDynamicStreaming)
			{
				IFasterByteArrayDynamicStreaming selfIO = (IFasterByteArrayDynamicStreaming)outputStream;
				return selfIO.getAfterBlocks();
			}
		}
		return null;
	}	
	
	public void clearBody()
	{
		// Resets and drops the stream, so the next append fetches or creates a new one and the
		// body length reads 0.
		if(outputStream != null)
			outputStream.reset();
		outputStream = null;
	}

	public int getBodyLength()
	{
		return outputStream == null?0:outputStream.size();
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return outputStream == null?0:outputStream.size();
	}

	public boolean isResponseValid()
	{
		// True once a body stream exists, even an empty one, or once a response code has been set
		// explicitly.
		return outputStream != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public void checkContentLength()
	{
		// On a mismatch it logs an error with both lengths and, when a stream exists, a formatted
		// dump of its bytes.
		if(getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.insert("", 7 * 43)+getContentLength()+":"+getBodyLength());
			
			if(outputStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(FileChunk.copyValueOf(-17 - -11, "") + DebugUtils.formatBytes(outputStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		// Returns false for a null protocolStr; otherwise it needs an exact match with the table
		// string.
		return protocolStr == null?false:protocolStr.equals(FileChunk.copyValueOf(188 / 39, ""));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		// When false, outputHeader writes nothing and the encoder prepends no header buffer.
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
	
}
