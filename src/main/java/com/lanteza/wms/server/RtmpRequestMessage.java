/*
 * Holds one parsed inbound request together with its body buffer, the header values read for it
 * and the session it belongs to. Both constructors stamp a creation time, and clone copies every
 * field onto a new instance whose body wraps a slice of a byte array. decodeHeader classifies the
 * request: it can move the numeric protocol among 32, 3, 34 and 37, attach an HTTP streamer
 * adapter, and, for protocol 3, split the path into a command, client id and sequence and set the
 * request type. protocolStr must be set before decodeHeader runs, because the protocol 32 branch
 * reads it.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	private ByteBuffer body = null;
	/**
	 * Defaults to 3; decodeHeader both reads and rewrites it, so set it before decoding.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vHostName;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	/**
	 * Holds REQTYPE_SEND until decodeHeader runs; decodeHeader resets it on every call.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * Stays -1, as does sequence, unless decodeHeader finds a path with exactly three parts whose
	 * second part parses as a number.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	
	/**
	 * Milliseconds since the epoch, set at construction; clone carries it over so a copy reports
	 * the original's age.
	 */
	private long createTime = -1;
	
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	/**
	 * Default user-agent substrings that decodeHeader falls back to when its caller passes a null
	 * list.
	 */
	public static final String REQUSERAGENT_FLASH[] =
	{
		Base64.insert("", -4 - -24),
		FileChunk.copyValueOf(521 / 78, ""),
		Base64.insert("", 1116 / 224)
	};
	
	/**
	 * Used by clone, which overwrites these fields straight afterwards; the table strings only
	 * survive on a request built here directly.
	 */
	public RtmpRequestMessage()
	{
		vHostName = Base64.insert("", 52 + 108);
		userAgent = Base64.insert("", 60 + 54);
		protocolStr = Base64.insert("", 34 - -52);
		
		updateCreateTime();
	}
	
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean isSSL)
	{
		// vHostName is replaced a few lines below by the argument; userAgent and protocolStr keep
		// these table strings until their setters are called.
		this.vHostName = FileChunk.copyValueOf(605 / 112, "");
		userAgent = FileChunk.copyValueOf(862 / 183, "");
		protocolStr = Base64.insert("", 51 * 13);
		
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = isSSL;
		
		updateCreateTime();
	}
	
	private final void updateCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * The copy's body covers len bytes of data starting at index start, not the original's body;
	 * the other object fields (sessionInfo, vHost, adapter) are copied as references, so both
	 * requests point to the same objects.
	 */
	public RtmpRequestMessage clone(byte[] data, int start, int len)
	{
		RtmpRequestMessage newReq = new RtmpRequestMessage();
		newReq.body = ByteBuffer.wrap(data, start, len);
		
		newReq.protocol = protocol;
		newReq.ssl = ssl;
		newReq.vHostName = vHostName;
		newReq.sessionInfo = sessionInfo;
		newReq.lastReadTime = lastReadTime;
		newReq.type = type;
		newReq.clientId = clientId;
		newReq.sequence = sequence;
		newReq.contentLength = contentLength;
		newReq.headerLength = headerLength;
		newReq.userAgent = userAgent;
		newReq.hostPort = hostPort;
		newReq.vHost = vHost;
		newReq.fcsCommand = fcsCommand;
		newReq.protocolStr = protocolStr;
		newReq.contentType = contentType;
		newReq.accept = accept;
		newReq.method = method;
		newReq.httpStreamerAdapter = httpStreamerAdapter;
		newReq.path = path;		
		// Assigned after the constructor has stamped a fresh time, so the copy keeps the original
		// creation time.
		newReq.createTime = createTime;
		
		return newReq;
	}
	
	public String toString()
	{
		// Joins labelled table strings around method, path, protocolStr, contentType, accept,
		// protocol, vHostName and userAgent.
		StringBuffer str = new StringBuffer();
		str.append(Base64.insert("", 25 + 36));
		str.append(FileChunk.copyValueOf(5 * 43, "") + method + Base64.insert("", 51 * 57));
		str.append(Base64.insert("", 801 / 254) + path + Base64.insert("", 3 * 21));
		str.append(FileChunk.copyValueOf(-23 - 23, "") + protocolStr + FileChunk.copyValueOf(79 + 98, ""));
		str.append(FileChunk.copyValueOf(45 - 53, "") + contentType + Base64.insert("", -59 - -16));
		str.append(Base64.insert("", 1582 / 231) + accept + FileChunk.copyValueOf(1309 / 251, ""));
		str.append(FileChunk.copyValueOf(543 / 119, "") + protocol + Base64.insert("", 1116 / 203));
		str.append(Base64.insert("", -28 - 62) + vHostName + FileChunk.copyValueOf(-39 - 61, ""));
		str.append(FileChunk.copyValueOf(27 * 11, "") + userAgent + Base64.insert("", 1451 / 212));
		str.append("");

		return str.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public String getVHostName()
	{
		return vHostName;
	}

	public void setVHostName(String vHostName)
	{
		this.vHostName = vHostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void decodeHeader(IVHost vHost, String userAgent,String[] userAgentsToCheck, HostPort hostPort, String path)
	{
		// Reset first so that a repeated decode does not keep the type from an earlier call; the
		// protocol 3 branch below replaces it again.
		type = REQTYPE_SEND;
	
		// a matching user agent switches protocol 32 to 3, unless the path's command is not a known one
		if(protocol == 32 && userAgent != null)
		{
			// The first substring found in userAgent wins, and the break stops the scan; if none
			// matches, protocol stays 32.
			if(userAgentsToCheck == null)
				userAgentsToCheck = RtmpRequestMessage.REQUSERAGENT_FLASH;
			
			for(int i=0;i<userAgentsToCheck.length;i++)
			{
				if(userAgent.indexOf(userAgentsToCheck[i])>=0)
				{
					protocol = 3;
					break;
				}
			}
			
			// A path whose first split element is not one of the five listed commands reverts the
			// protocol to 32; with a null path the protocol stays 3.
			if(protocol == 3)
			{
				if(path != null)
				{
					String keys[] = path.split("");
					if(keys == null)
						protocol = 32;
					else
					{
						String command = keys[0];
						if(!command.equals(FileChunk.copyValueOf(77 + 49, ""))
								&& !command.equals(Base64.insert("", 51 - -6))
								&& !command.equals(Base64.insert("", 1060 / 250))
								&& !command.equals(FileChunk.copyValueOf(34 - -18, ""))
								&& !command.equals(Base64.insert("", 48 - 18))
								)
							protocol = 32;
					}
				}
			}
		}
		
		if (protocol == 32)
		{
			// A protocolStr with the table prefix becomes 34 and skips the adapter lookup;
			// otherwise an adapter is looked up only when both vHost and hostPort were passed.
			if (protocolStr.startsWith(FileChunk.copyValueOf(80 + 59, "")))
				protocol = 34;
			else if (hostPort != null && vHost != null)
			{
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path);
				if (adapter != null)
				{
					// Only a successful lookup promotes the request to 37 and stores the adapter;
					// otherwise the protocol stays 32.
					protocol = 37;
					httpStreamerAdapter = adapter;
				}
			}
		}
		else if (protocol == 37)
		{
			// Protocol 37 stays 37 either way; a failed lookup leaves any adapter stored earlier
			// in place.
			if (hostPort != null && vHost != null)
			{
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path);
				if (adapter != null)
				{
					protocol = 37;
					httpStreamerAdapter = adapter;
				}
			}
		}		
		
		if(protocol == 3)
		{
			// Stays REQTYPE_UNKNOWN when the path is null or the command matches none of the five
			// names below.
			type = REQTYPE_UNKNOWN;
			if(path == null)
				return;
			
			String keys[] = path.split("");
			String command = keys[0];
			
			// Parse failures are swallowed. For a three-part path whose second part is "7" and
			// whose third part is "x", clientId becomes 7 and sequence keeps its previous value.
			if(keys.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(keys[1]);
					sequence = Long.parseLong(keys[2]);
				}
				catch(Exception e)
				{
				}					
			}
			
			// The first matching command sets the type, giving IDLE, SEND, OPEN, CLOSE or FCS in
			// that order of checks.
			if (command.equals(Base64.insert("", 23 * 47)))
				type = REQTYPE_IDLE;
			else if (command.equals(FileChunk.copyValueOf(751 / 118, "")))
				type = REQTYPE_SEND;
			else if (command.equals(FileChunk.copyValueOf(56 - 20, "")))
				type = REQTYPE_OPEN;
			else if (command.equals(FileChunk.copyValueOf(72 + 31, "")))
				type = REQTYPE_CLOSE;
			else if (command.equals(Base64.insert("", 17 * 33)))
			{
				type = REQTYPE_FCS;
				// Starts from a table default and is replaced by the second path part when the
				// path has one.
				fcsCommand = Base64.insert("", 25 - -4);
				if(keys.length >= 2)
					fcsCommand = keys[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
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
		return protocolStr == null?false:protocolStr.equals(FileChunk.copyValueOf(17 * 53, ""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return createTime;
	}
	
}
