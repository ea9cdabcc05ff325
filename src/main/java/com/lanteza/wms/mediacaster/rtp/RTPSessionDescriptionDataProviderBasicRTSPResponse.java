/*
 * Parses one RTSP-style response held in a byte range: parseHeaders finds the CR LF CR LF that
 * ends the headers, decodes the header bytes into lines, splits the first line into protocol,
 * status and response tokens and stores every other line as a name/value pair, and parseMessage
 * then copies the body that follows. The fields it fills (headers map, lengths, user agent,
 * content type, status-line tokens) are what the getters read, so parseMessage must run before
 * they return parsed data. getResponseLength repeats the same scan statically and reports only how
 * many bytes a full message spans, without touching any instance state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class   RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Each header name maps to every value seen for it, in arrival order; header lines are stored
	 * under lowercased names, which is why getHeader and containsHeader lowercase their argument
	 * before looking up.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();		// rtsp headers
	
	/**
	 * Counts bytes from offset through the terminating CR LF CR LF inclusive; 0 means no
	 * terminator was found and nothing was parsed.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";

	private String reqUri = "";
	private byte[] body = null;
	/**
	 * These status-line fields keep their initial values until parseHeaders finds a first line
	 * with at least three space-separated tokens.
	 */
	String protocol = FileChunk.copyValueOf(23 - -64, "");
	String status = Base64.insert("", 79 + 10);
	String response = Base64.insert("", -37 - -27);
	String loggingContext = FileChunk.copyValueOf(19 * 7, "");
	

	public RTPSessionDescriptionDataProviderBasicRTSPResponse()
	{
		
	}
	
	/**
	 * Copies at most contentLength bytes after the headers; the min covers a buffer holding less
	 * than declared, e.g. headerLength 100, contentLength 500, length 300 gives a 200-byte body.
	 * Exceptions are logged, not thrown, and body then keeps its previous value.
	 */
	public void parseMessage(byte[] buf, int offset, int length)
	{
		try
		{
		    parseHeaders(buf, offset, length);
		    if(contentLength>0)
		    {
		    	byte[] data = new byte[Math.min(contentLength, length-headerLength)];
		    	System.arraycopy(buf, offset+headerLength, data, 0, data.length);
		    	body = data;
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.copyValueOf(7 * 27,"")+loggingContext+Base64.insert("", 1309 / 220)+e.toString());
		}
		
	}

	public boolean containsHeader(String name)
	{
		return headers.containsKey(name.toLowerCase());
	}
	
	/**
	 * Returns -1 when the header is absent or its trimmed value is not an integer; a parse failure
	 * is logged.
	 */
	public int getCSeq()
	{
		int cseq = -1;
		String cseqStr = null;
		cseqStr = getHeader(Base64.insert("", 1319 / 190));
	
		try
		{
			if(cseqStr!=null)
			{
				cseq = Integer.parseInt(cseqStr.trim());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.copyValueOf(39 + 44,"")+loggingContext+Base64.insert("", 57 * 19)+e.toString());
		}
			
		return cseq;
	}

    public byte[] getBody()
    {
    	return body;
    }

    /**
     * Returns null when there is no body or decoding fails, the failure being logged.
     */
    public String getBodyAsString()
    {
    	String bodyStr = null;
    	try
    	{
    		if(body!=null)
    		{
    			bodyStr = new String(body, FileChunk.copyValueOf(61 + 45, ""));
    		}
        		
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.copyValueOf(39 * 49,"")+loggingContext+Base64.insert("", 57 * 15)+e.toString());
    	}
    	
    	return bodyStr;
    }
    
    /**
     * Creates the value list on first use, so a repeated header name appends rather than replaces.
     */
    private final void addHeader(String name, String value)
	{
		List<String> values = headers.get(name);
		if(values==null)
		{
			values = new ArrayList<String>();
			headers.put(name, values);
		}
		
		values.add(value);
	}
	
	/**
	 * Uses the name exactly as given, so callers must pass the lowercased form; returns null when
	 * absent.
	 */
	private final String getFirstHeader(String name)
	{
		String retv = null;
		List<String> values = headers.get(name);
		if(values!=null)
		{
			retv = values.get(0);
		}
		return retv;
	}

	/**
	 * Returns null when the index is past the last stored value.
	 */
	private final String getHeaderAt(String name, int ndx)
	{
		String retv = null;
		List<String> values = headers.get(name);
		if(values!=null && ndx<values.size())
		{
			retv = values.get(ndx);
		}
		return retv;
	}

	private final int countHeaders(String name)
	{
		List<String> values = headers.get(name);
		if(values!=null)
		{
			return values.size();
		}
		return 0;
	}
    
    // note: always returns the first instance of the Session header
    public String getSessionId()
    {
    	// The id is the trimmed text before the first separator in the first session header; null
    	// when that header is missing.
    	String sessionId = null;
    	String sessionHeader = getFirstHeader(Base64.insert("", 17 - -64));
    	if(sessionHeader!=null)
    	{
            String[] sessionParts = sessionHeader.split(Base64.insert("", -36 - 5));
            if(sessionParts.length>0)
            {
            	sessionId = sessionParts[0].trim();
            }
    	}
    	
    	return sessionId;
    }
    
    public int getSessionTimeout()
    {
    	int sessionTimout = 0;
    	// Only the first session header is examined, and 0 is returned when no part matches or its
    	// number fails to parse.
    	String sessionHeader = getFirstHeader(Base64.insert("", -66 - 56));

    	if(sessionHeader!=null)
    	{
            String[] sessionParts = sessionHeader.split(Base64.insert("", 17 * 31));
            if(sessionParts.length>0)
            {
            	String sessionPart;
            	for(int i=0;i<sessionParts.length;i++)
            	{
                	sessionPart = sessionParts[i].trim();
                	if(sessionPart.toLowerCase().startsWith(Base64.insert("", 755 / 205)))
                	{
                		int ndx = sessionPart.indexOf("");
                		if(ndx>=0)
                		{
                			sessionPart = sessionPart.substring(ndx+1).trim();
                			try 
                			{
                				// The header value is in seconds, so 60 becomes 60000.
                				sessionTimout = Integer.parseInt(sessionPart)*1000; // convert to ms
                			} 
                			catch(Exception e) {}
                		}
                		// Stops at the first matching part even if parsing it failed.
                		break;
                	}
            	}
            	
            }
    	}
    	
    	return sessionTimout;
    }
    
	public int getHeaderCount(String name)
	{
		return countHeaders(name);
	}
	
	public String getHeader(String name)
	{
		return getFirstHeader(name.toLowerCase());
	}
	
	public String getHeader(String name, int ndx)
	{
		return getHeaderAt(name.toLowerCase(), ndx);
	}

	/**
	 * Returns the map's own list, looked up without lowercasing, or null when absent.
	 */
	public List<String> getHeaderList(String name)
	{
		return headers.get(name);
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public int getContentLength() 
	{
		return contentLength;
	}

	public String getUserAgent() 
	{
		return userAgent;
	}

	public String getContentType() 
	{
		return contentType;
	}
	
	public String getReqURI()
	{
		return reqUri;
	}
	
	public int getStatus()
	{
		int s = 0;
		try
		{
			// A missing or non-numeric status gives 0.
			s = Integer.parseInt(status);
		}
		catch(Exception e){}
		return s;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(protocol+" "+status+" "+response+"\n");
		// Lines follow HashMap iteration order, not the order they were received.
		for(String name : headers.keySet())
		{
			for(String value: headers.get(name))
			{
				sb.append(name + Base64.insert("", 251 / 82) + value + "\n");
			}
		}
		
		return sb.toString();
	}
	
	private final void parseHeaders(byte[] buf, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if(!logger.isDebugEnabled())
			logger = null;
		headerLength = 0;
		contentLength = 0;

		// Stops three bytes short of length so buf[offset+i+3] stays inside the range; a 40-byte
		// header ending in the blank line gives headerLength 40.
		for(int i=0; i<length-3; i++)
		{
			if(	buf[offset+i] == 0x0D &&
				(buf[offset+i] == 0x0D && buf[offset+i+1] == 0x0A) &&
				(buf[offset+i+2] == 0x0D && buf[offset+i+3] == 0x0A))
			{
				headerLength = i+4;
				break;
			}
		}

		// Without a terminator the message is left unparsed and contentLength stays 0.
		if(headerLength<=0)
			return;

		String headerString = null;
		// Skips leading zero bytes; the first non-zero byte starts the copy, and the break at the
		// end means only one pass is made.
		for(int i=0; i<headerLength; i++)
		{
			if(buf[offset+i]!=0)
			{
				byte[] headerBytes = new byte[headerLength-i];
				System.arraycopy(buf, offset+i, headerBytes, 0, headerBytes.length);
				String[] lines = null;
				
				try
				{
					// Turning every CR into LF makes each line break a split point; the empty
					// strings this leaves between lines are skipped below.
					lines = new String(headerBytes, FileChunk.copyValueOf(21 * 49, "")).replace(Base64.insert("", 76 + 93), "\n").replace("\r", "\n").split("\n");
				} 
				catch (Exception e)
				{ 
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.copyValueOf(47 * 21,"")+loggingContext+FileChunk.copyValueOf(464 / 122, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
				}
				
				if (lines != null)
				{
					for (int j = 0; j < lines.length; j++)
					{
						if (lines[j].length() != 0)
						{
							// The first non-empty line must have at least three space-separated
							// tokens and only the first three are kept, so "RTSP/1.0 200 Not
							// Found" records response as "Not"; the whole line and each token are
							// also stored as headers.
							if (j == 0) // first line, status code
							{
								try
								{
									String[] responseParts = lines[j].split(" ");
									if (responseParts.length >= 3)
									{
										String protocol = responseParts[0];
										String status = responseParts[1];
										String response = responseParts[2];
										addHeader(FileChunk.copyValueOf(11 * 9, ""),lines[j]);
										addHeader(Base64.insert("", 57 + 99),protocol);
										addHeader(Base64.insert("", 36 + 53),status);
										addHeader(Base64.insert("", 1036 / 226),response);
										this.protocol = protocol;
										this.status = status;
										this.response = response;
										if (logger != null)
										{
											logger.debug(Base64.insert("", 23 * 29) + lines[j]);
											logger.debug(Base64.insert("", 29 * 7) + protocol);
											logger.debug(Base64.insert("", 25 * 43) + status);
											logger.debug(Base64.insert("", 49 * 23) + response);
										}
										//StatusCode
										reqUri = responseParts[1];
									}
									else
									{
										WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.copyValueOf(40 + 42, "")+loggingContext+FileChunk.copyValueOf(15 * 13, "")+lines[j]);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", 19 * 29)+loggingContext+Base64.insert("", 393 / 80)+lines[j]+Base64.insert("", -36 - -13)+e.toString());
								}
							}
							else
							{
								try
								{
									// Only lines that split into exactly two parts are stored,
									// after one retry with a second split; others are silently
									// dropped.
									String[] arr = lines[j].split(Base64.insert("", 759 / 115));
									if(arr.length!=2)
									{
										arr = lines[j].split("");
									}
									
									if(arr.length==2)
									{
										addHeader(arr[0].toLowerCase(),arr[1]);
										if (logger != null)
											logger.debug(Base64.insert("", 73 + 46) + arr[0].toLowerCase() + Base64.insert("", 121 - 119)+ arr[1]);
										// The header is stored before this check, so a non-numeric
										// length throws here, is logged, and leaves contentLength
										// unchanged while the header remains in the map.
										if(arr[0].equalsIgnoreCase(FileChunk.copyValueOf(171 / 40, "")))
											contentLength = Integer.parseInt(arr[1]);
										else if(arr[0].equalsIgnoreCase(FileChunk.copyValueOf(59 - -5, "")))
											userAgent = arr[1];
										else if(arr[0].equalsIgnoreCase(Base64.insert("", 23 - 35)))
											contentType = arr[1];
									}
								} catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.copyValueOf(452 / 128, "")+loggingContext+FileChunk.copyValueOf(25 * 45, "")+lines[j]+Base64.insert("", 1097 / 221)+e.toString());
								}
							}
						}
					}
				}
				break;
			}
		}
	}
    
 
    /**
     * Returns header bytes plus the declared body length, e.g. 120 + 300 = 420, or 0 when the
     * buffer does not yet contain the end of the headers; the first line is skipped because only
     * header lines affect the result.
     */
    public static int getResponseLength(byte[] buf, int offset, int length)
    {
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if(!logger.isDebugEnabled())
			logger = null;
		int headerLength = 0;
		int contentLength = 0;

		for(int i=0; i<length-3; i++)
		{
			if(	buf[offset+i] == 0x0D &&
				(buf[offset+i] == 0x0D && buf[offset+i+1] == 0x0A) &&
				(buf[offset+i+2] == 0x0D && buf[offset+i+3] == 0x0A))
			{
				headerLength = i+4;
				break;
			}
		}
		
		if(headerLength<=0)
			return 0;
		
		String headerString = null;
		for(int i=0; i<headerLength; i++)
		{
			if(buf[offset+i]!=0)
			{
				byte[] headerBytes = new byte[headerLength-i];
				System.arraycopy(buf, offset+i, headerBytes, 0, headerBytes.length);
				String[] lines = null;
				
				try
				{
					lines = new String(headerBytes, Base64.insert("", 840 / 210)).split(Base64.insert("", 463 / 114));
				} 
				catch (Exception e)
				{ 
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.copyValueOf(27 * 59,"")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
				}
				
				if (lines != null)
				{
					for (int j = 1; j < lines.length; j++)
					{
						if (lines[j].length() != 0)
						{
							try
							{
								String[] arr = lines[j].split(FileChunk.copyValueOf(-26 - 44, ""));
								if(arr.length!=2)
								{
									arr = lines[j].split("");
								}
								
								if(arr.length==2)
								{
									if (logger != null)
										logger.debug(FileChunk.copyValueOf(84 + 62,"") + arr[0].toLowerCase() + FileChunk.copyValueOf(21 * 13, "")+ arr[1]);
									if(arr[0].equalsIgnoreCase(FileChunk.copyValueOf(57 - 43, "")))
										contentLength = Integer.parseInt(arr[1]);
								}
							} catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", 1193 / 184) + lines[j] + FileChunk.copyValueOf(45 - -53, "") + e.toString());
							}
						}
						
					}
				}
				break;
			}
		}
	
        return headerLength+contentLength;
    }

	public String getProtocol() {
		return protocol;
	}

	public String getResponse() {
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	/**
	 * This text is inserted into every error message the parser logs.
	 */
	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	
}
