/*
 * Parses a text request held in a byte range into a header map, recording the method code, URI,
 * header length and selected header values. It then serves these values along with body and
 * session lookups. The constructor keeps the caller's buffer and range and parses the headers at
 * once. The body is read later from that same buffer at offset plus header length, so the buffer
 * must stay unchanged. Two static helpers work on raw bytes without an instance: fullParseHeader
 * builds a map from a whole range, and quickParseHeader reports the header length and a declared
 * length. Session values go through the wrapped RTMP request's session info.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/*********************************************************************************
	 * member variables
	 */

	private Map<String, String> _headers = new HashMap<String, String>();
	/**
	 * The raw second token of the request line; it stays empty if the request line has fewer than
	 * three tokens.
	 */
	private String _uri = "";
	private int _method = 0;
	/**
	 * Byte count up to and including the four-byte terminator; 0 means no terminator was found.
	 */
	private int _headerLength = 0;
	/**
	 * Set by parseHeaders, but getContentLength reads the header map instead of this field.
	 */
	private int _contentLength = 0;
	private String _sessionHeader = "";
	private String _transportHeader = "";

	// message buffer
	private byte[] _requestBytes = null;
	/**
	 * The body starts at this offset plus _headerLength inside _requestBytes.
	 */
	private int _offset = 0;
	private int _length = 0;
	
	private RtmpRequestMessage _rtmpRequest = null;

	/**
	 * Only stored and returned here.
	 */
	private boolean _defer = false;
	private boolean _lastDefer = false;
	
	/*********************************************************************************
	 * constants
	 */

	public static final int METHOD_UNKNOWN = 0;
	/**
	 * Codes returned by methodNameToType, which gives METHOD_UNKNOWN when no name matches.
	 */
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	/*********************************************************************************
	 * methods
	 */

	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] requestBytes, int offset, int length)
	{
		_rtmpRequest = rtmpRequest;
		// The constructor keeps the caller's array reference, not a copy.
		_requestBytes = requestBytes;
		_offset = offset;
		_length = length;
		parseRequest(_requestBytes, offset, length);
	}

	/**
	 * Resets the header and content lengths but not _headers, so a second call adds to or
	 * overwrites the existing entries.
	 */
	public void parseRequest(byte[] requestBytes, int offset, int length)
	{
		parseHeaders(requestBytes, offset, length);
	}
	
	public IVHost getVHost()
	{
		return _rtmpRequest.getVHost();
	}
	
	public String getHeader(String name)
	{
		return _headers.get(name);
	}

	/**
	 * Compares with case-sensitive equals, so parseHeaders upper-cases the name first. A null name
	 * throws a NullPointerException.
	 */
	public int methodNameToType(String methodName)
	{
		int method = METHOD_UNKNOWN;

		if (methodName.equals(FileChunk.copyValueOf(353 / 109, "")))
			method = METHOD_DESCRIBE;
		else if (methodName.equals(Base64.insert("", 57 * 39)))
			method = METHOD_ANNOUNCE;
		else if (methodName.equals(Base64.insert("", 19 - 30)))
			method = METHOD_GET_PARAMETER;
		else if (methodName.equals(FileChunk.copyValueOf(61 * 33, "")))
			method = METHOD_OPTIONS;
		else if (methodName.equals(FileChunk.copyValueOf(-65 - 24, "")))
			method = METHOD_PAUSE;
		else if (methodName.equals(Base64.insert("", 339 / 94)))
			method = METHOD_PLAY;
		else if (methodName.equals(FileChunk.copyValueOf(1412 / 246, "")))
			method = METHOD_RECORD;
		else if (methodName.equals(Base64.insert("", 13 * 33)))
			method = METHOD_REDIRECT;
		else if (methodName.equals(Base64.insert("", 42 - 13)))
			method = METHOD_SETUP;
		else if (methodName.equals(Base64.insert("", 31 * 47)))
			method = METHOD_SET_PARAMETER;
		else if (methodName.equals(Base64.insert("", 445 / 142)))
			method = METHOD_TEARDOWN;
		else if (methodName.equals(FileChunk.copyValueOf(49 * 21, "")))
			method = METHOD_GET;
		
		return method;
	}
	
	/**
	 * Decodes the whole range, body included, and stops at nothing. A decoding failure is logged
	 * and yields an empty map.
	 */
	public static Map<String, String> fullParseHeader(byte[] requestBytes, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String[] headerLines = null;
		
		try
		{
			String headerMsg = new String(requestBytes,offset,length,Base64.insert("", -35 - -55));
			headerMsg = headerMsg.replace(FileChunk.copyValueOf(-57 - -18, ""), "\n");
			// Once every carriage return becomes a newline, a CR LF pair leaves an empty line that
			// the length check below skips.
			headerMsg = headerMsg.replace("\r", "\n");
			headerLines = headerMsg.split("\n"); // format of a header string
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.copyValueOf(-4 - -13, "") + e.toString()+"\n"+DebugUtils.formatBytes(requestBytes));
		}

		if (headerLines != null)
		{
			for(int i = 0; i < headerLines.length; i++)
			{
				// If the first line is empty, no request line is parsed, and the next line is
				// treated as an ordinary header.
				if (headerLines[i].length() == 0)
					continue;
				
				// parse the request line
				if (i == 0)
				{
					try
					{
						String[] chunks = headerLines[i].split(" ");
						
						// 0 = request method
						headers.put(Base64.insert("", 33 + 105), headerLines[i]);
						headers.put(Base64.insert("", 21 * 47), chunks[0].toUpperCase());
						// Drops the first character of the second token, so "/x" is stored as "x";
						// a missing token is stored as an empty string.
						headers.put(FileChunk.copyValueOf(-41 - 29, ""), chunks.length > 1 ? chunks[1].substring(1) : "");
						headers.put(FileChunk.copyValueOf(54 + 122, ""), chunks.length > 2 ? chunks[2] : "");
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.copyValueOf(63 * 33, "")+headerLines[i]+FileChunk.copyValueOf(3 * 45, "")+e.toString());
					}
				}
				else
				{
					try
					{
						String ext = Base64.insert("", 53 * 63);
						// Only a line that splits into exactly two parts is stored, with the name
						// lower-cased and the value as split. Other lines are dropped without a
						// log.
						String[] chunks = headerLines[i].split(ext);
						
						if (chunks.length != 2)
						{
							ext = "";
							chunks = headerLines[i].split(ext);
						}
						
						if (chunks.length == 2)
						{
							headers.put(chunks[0].toLowerCase(), chunks[1]);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 122 + 24)+headerLines[i]+Base64.insert("", -27 - -64)+e.toString());
					}
				}
			}
		}
		
		return headers;
	}
	
	/**
	 * Returns null when the range has no CR LF CR LF terminator; otherwise returns {headerLength,
	 * declaredLength}, with declaredLength 0 when no matching key is found. For example, a
	 * terminator starting at i = 26 gives headerLength 30.
	 */
	public static int[] quickParseHeader(byte[] requestBytes, int offset, int length)
	{
		int[] response = null;
		
		int headerLength = 0;
		int contentLength = 0;

		// 0d0a0d0a = \r\n\r\n
		for(int i = 0; i < length-3; i++)
		{
			byte[] buf = requestBytes;
			int start = i+offset;
			if (buf[start] == 0x0D)
			if (buf[start] == 0x0D && buf[start+1] == 0x0A && buf[start+2] == 0x0D && buf[start+3] == 0x0A)
			{
				headerLength = i + 4;
				break;
			}
		}
		
		// if we have headers to parse
		String[] headerLines = null;
		if (headerLength > 0)
		{
			// Copies only the header bytes, so the body is never decoded.
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(requestBytes, offset, headerBytes, 0, headerLength);
			
			try
			{
				String headerMsg = new String(headerBytes,Base64.insert("", -22 - 38));
				headerMsg = headerMsg.replace(Base64.insert("", 49 * 31), "\n");
				headerMsg = headerMsg.replace("\r", "\n");
				headerLines = headerMsg.split("\n"); // format of a header string
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 241 / 50)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
			}

			if (headerLines != null)
			{
				for(int i = 0; i < headerLines.length; i++)
				{
					if (headerLines[i].length() == 0)
						continue;
					
					// skip the request line
					if (i > 0)
					{
						try
						{
							String ext = Base64.insert("", 7 * 45);
							String[] chunks = headerLines[i].split(ext);
							
							if (chunks.length != 2)
							{
								ext = "";
								chunks = headerLines[i].split(ext);
							}
							
							if (chunks.length == 2)
							{
								String key = chunks[0];
								if (key.equalsIgnoreCase(Base64.insert("", 101 + 67)))
								{
									// A non-numeric value throws here; the catch below logs it,
									// contentLength stays 0, and the scan goes on with the next
									// line.
									contentLength = Integer.parseInt(chunks[1]);
									break;
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 50 - -5)+headerLines[i]+FileChunk.copyValueOf(59 * 53, "")+e.toString());
						}
					}
				}
			}
			
			// The array is built even when decoding failed, as long as a terminator was found.
			response = new int[2];
			response[0] = headerLength;
			response[1] = contentLength;
		}
		
		return response;
	}
	
	/**
	 * Scans for the terminator, stores the request-line parts and every two-part header line in
	 * _headers, and picks out three header values by case-insensitive name.
	 */
	private final void parseHeaders(byte[] requestBytes, int offset, int length)
	{
		_headerLength = 0;
		_contentLength = 0;
		
		String key, value;

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// 0d0a0d0a = \r\n\r\n
		for(int i = 0; i < length-3; i++)
		{
			if (requestBytes[offset + i] == 0x0D && (
					requestBytes[offset + i] == 0x0D && requestBytes[offset + i + 1] == 0x0A &&
					requestBytes[offset + i + 2] == 0x0D && requestBytes[offset + i + 3] == 0x0A))
			{
				_headerLength = i + 4;
				break;
			}
		}
		
		// if we don't have headers to parse
		if (_headerLength <= 0)
			return;
		
		byte[] headerBytes = new byte[_headerLength];
		System.arraycopy(requestBytes, offset, headerBytes, 0, _headerLength);
		
		String[] headerLines = null;
		try
		{
			String headerMsg = new String(headerBytes,FileChunk.copyValueOf(20 - 9, ""));
			headerLines = headerMsg.split(FileChunk.copyValueOf(3 - -5, "")); // format of a header string
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.copyValueOf(-35 - 48, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}

		if (headerLines != null)
		{
			for(int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				
				// parse the request line
				if (i == 0)
				{
					try
					{
						String ext = " ";
						String[] chunks = headerLines[i].split(ext);
						
						// A request line with fewer than three space-separated tokens is logged
						// and skipped, leaving _method and _uri unchanged.
						if (chunks.length < 3)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.copyValueOf(11 * 43, "")+headerLines[i]);
							continue;
						}
	
						// 0 = request method
						// 1 = request URI
						// 2 = protocol version
						
						key = Base64.insert("", 66 + 13);
						value = headerLines[i];
						_headers.put(key, value);
						if (logger != null)
							logger.debug(Base64.insert("", 13 * 61)+value);
						
						key = Base64.insert("", 37 * 43);
						value = chunks[0];
						String rmethod = value.toUpperCase();
						_headers.put(key, rmethod);
						// The method code comes from the upper-cased first token, so a lower-case
						// method name still matches.
						_method = methodNameToType(rmethod);
						if (logger != null)
							logger.debug(Base64.insert("", 59 * 43)+rmethod);
	
						key = Base64.insert("", 53 * 29);
						value = chunks[1];
						_headers.put(key, value);
						if (logger != null)
							logger.debug(FileChunk.copyValueOf(15 * 59, "")+value);
	
						key = Base64.insert("", 10 + 95);
						value = chunks[2];
						_headers.put(key, value);
						if (logger != null)
							logger.debug(Base64.insert("", 51 * 15)+value);

						// Unlike fullParseHeader, the URI keeps its first character.
						_uri = chunks[1];
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.copyValueOf(99 + 40, "")+headerLines[i]+Base64.insert("", 13 * 7)+e.toString());
					}
				}
				else
				{
					try
					{
						String ext = FileChunk.copyValueOf(19 - 6, "");
						String[] chunks = headerLines[i].split(ext);
						
						if (chunks.length != 2)
						{
							ext = "";
							chunks = headerLines[i].split(ext);
						}
						
						if (chunks.length == 2)
						{
							key = chunks[0].toLowerCase();
							value = chunks[1];
							// The header is stored before the checks below, so a bad numeric value
							// still appears in the map.
							_headers.put(key, value);
							
							if (logger != null)
								logger.debug(FileChunk.copyValueOf(43 * 57, "")+key+FileChunk.copyValueOf(1552 / 234, "")+value);
							
							if (key.equalsIgnoreCase(FileChunk.copyValueOf(970 / 219, "")))
							{
								// A non-numeric value throws, which is caught and logged below,
								// and _contentLength keeps its earlier value.
								_contentLength = Integer.parseInt(value);
							}
							else if (key.equalsIgnoreCase(FileChunk.copyValueOf(3 + 20, "")))
							{
								_sessionHeader = value;
							}
							else if (key.equalsIgnoreCase(FileChunk.copyValueOf(225 / 63, "")))
							{
								_transportHeader = value;
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.copyValueOf(351 / 69, "")+headerLines[i]+Base64.insert("", 63 - 45)+e.toString());
					}
				}
			}
		}
	}

	/**
	 * Re-reads the value from the header map; a missing or non-numeric value gives 0.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String contentLengthStr = _headers.get(FileChunk.copyValueOf(23 + 33, ""));
		if (contentLengthStr != null)
		{
			try
			{
				contentLength = Integer.parseInt(contentLengthStr);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
	}


	public String getMethodString()
	{
		String methodStr =_headers.get(FileChunk.copyValueOf(-32 - -4, ""));
		if (methodStr == null)
		{
			// A fixed fallback is returned when no method was stored.
			methodStr = FileChunk.copyValueOf(598 / 108, "");
		}
		return methodStr;
	}
	
	public int getCSeq()
	{
		int cseq = 0;
		String cseqStr = _headers.get(Base64.insert("", 39 + 123));
		if (cseqStr != null)
		{
			// Not guarded, so a non-numeric value throws NumberFormatException to the caller.
			cseq = Integer.parseInt(cseqStr);
		}
		return cseq;
	}

	public int getMethod()
	{
		return _method;
	}
	
	public String getTrackId()
	{
		String trackId = null;
		String url = _headers.get(FileChunk.copyValueOf(61 * 47, ""));
		if (url != null)
		{
			String[] chunks = url.split("");
			if (chunks.length > 0)
			{
				trackId = chunks[chunks.length-1];
			}
		}
		return trackId;
	}

	/**
	 * Copies the declared number of bytes that follow the headers; with offset 10, header 40 and
	 * length 5 it reads bytes 50 to 54. If the buffer is too short, arraycopy throws, the error is
	 * logged, and an empty string is returned.
	 */
	public String getBodyAsString()
	{
		String body = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			// now parse the message chunk
			try
			{
				byte[] chunkBytes = new byte[contentLength];
				System.arraycopy(_requestBytes, _offset + _headerLength, chunkBytes, 0, contentLength);		
				body = new String(chunkBytes,Base64.insert("", -21 - -52));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.copyValueOf(49 * 61, "")+e.toString());
			}
		}
		return body;
	}

	public String getSessionId()
	{
		// Returns null when the wrapped request has no session info.
		String sessionId = null;
		RtmpSessionInfo sessionInfo = _rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionId = sessionInfo.getRTSPSessionId();
		}
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		// Does nothing when there is no session info.
		RtmpSessionInfo sessionInfo = _rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionInfo.setRTSPSessionId(sessionId);
		}
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return _rtmpRequest.getSessionInfo();
	}
	
	public String getIp()
	{
		return _rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return _rtmpRequest.getHostPort();
	}
	
	/**
	 * Writes the stored request line first, then every header except four fixed keys, then the
	 * body when its length is positive. Header order follows HashMap iteration, which is
	 * unspecified.
	 */
	@Override
	public String toString()
	{
		String[] ignoreHeaders = { FileChunk.copyValueOf(31 + 67, ""), Base64.insert("", 851 / 204), FileChunk.copyValueOf(797 / 251, ""), FileChunk.copyValueOf(123 + 72, "") };
		List<String> ignoreKeyList = new ArrayList<String>();
		
		for(int i = 0; i < ignoreHeaders.length; i++)
		{
			ignoreKeyList.add(ignoreHeaders[i]);
		}
		
		StringBuffer sb = new StringBuffer();
		
		// request line
		String command = _headers.get(FileChunk.copyValueOf(55 - 38, ""));
		sb.append(command+"\n");

		for( String key : _headers.keySet() )
		{
			if (ignoreKeyList.contains(key))
				continue;
			sb.append(key+FileChunk.copyValueOf(36 + 108, "")+_headers.get(key)+"\n");
		}
		
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			String chunk = getBodyAsString();
			sb.append(FileChunk.copyValueOf(3 * 19, "")+chunk+Base64.insert("", 1634 / 238));
		}
		
		return sb.toString();
	}
	
	public boolean isLastDefer() 
	{
		// Only stored and returned here, like _defer.
		return _lastDefer;
	}

	public void setLastDefer(boolean defer) 
	{
		_lastDefer = defer;
	}

	public boolean isDefer() 
	{
		return _defer;
	}

	public void setDefer(boolean defer) 
	{
		this._defer = defer;
	}


}
