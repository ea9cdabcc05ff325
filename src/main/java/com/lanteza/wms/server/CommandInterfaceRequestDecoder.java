/*
 * Splits the incoming byte stream into CommandInterfaceRequestMessage objects for MINA's demux
 * codec. decodable asks readHeaderSizes for the header block size and declared content length, and
 * reports OK only once header plus body bytes are buffered. decode then parses the request line,
 * header fields and body into a message. readHeaderSizes always restores the buffer position, so
 * only parseRequest consumes bytes.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{	
	/**
	 * Each limit is 2,097,152 bytes; decodable rejects a buffer whose limit exceeds their 4 MiB
	 * sum.
	 */
	public static final int HEADERLENGTH_MAX = 1024*1024*2;
	public static final int CONTENTLENTH_MAX = 1024*1024*2;
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) 
	{
		MessageDecoderResult retResult = MessageDecoderResult.NEED_DATA;

		if(in.limit() > (HEADERLENGTH_MAX+CONTENTLENTH_MAX))
		{
			retResult = MessageDecoderResult.NOT_OK;
		}
		else
		{
			if (isComplete(session, in))
				retResult = MessageDecoderResult.OK;
		}
		
		return retResult;
	}

	/**
	 * Scans from the current position for CR LF CR LF and returns {headerSize, contentSize}, or
	 * null when no terminator is buffered yet. The size includes the four terminator bytes:
	 * terminator at offset 40 from the start gives 44. A length value that fails to parse leaves
	 * contentSize at 0.
	 */
	private final int[] readHeaderSizes(IoSession session, ByteBuffer in)
	{
		int curIn = in.position();
		int headerSize = 0;
		int contentSize = 0;
		int inLen = in.limit();
		
		int pos = in.position();
		try
		{		
			while (curIn < inLen)
			{
				// look for \r\n\r\n
				if (in.get(curIn) == '\r' && curIn+3 < inLen && in.get(curIn) == '\r' && in.get(curIn+1) == '\n' && in.get(curIn+2) == '\r' && in.get(curIn+3) == '\n')
				{
					headerSize = curIn+4-pos;
					
					byte buffer[] = new byte[headerSize];
					
					// This read moves the position; the finally block moves it back so the scan
					// leaves the buffer untouched.
					in.get(buffer);
					
					String strHeaders = new String(buffer);
					
					// Leading CR and LF characters are dropped before the first line is read.
					while (strHeaders.length() > 0)
					{
						String msg = strHeaders.substring(0, 1);
						if (!msg.equals("\n") && !msg.equals("\r"))
							break;
						strHeaders = strHeaders.substring(1);
						if (strHeaders.length() == 0)
							break;
					}   
					
					//split into lines    
					String[] headerLines = strHeaders.replace(Base64.insert("", 27 - 13), "\n").replace("\r", "\n").split("\n");            
					// Every \r becomes \n, so CRLF pairs leave empty lines, which are skipped.
					for (int i = 0; i < headerLines.length; i++)
					{
						if (headerLines[i].length() == 0)
							continue;
						
						if (i == 0)
						{
							headerLines[i].split(" ");                                                           
						}
						else
						{
							String[] headerValue = headerLines[i].split(Base64.insert("", 593 / 150));
							// A field counts only when the split gives exactly two parts; a value
							// containing the separator again is ignored.
							if (headerValue.length == 2)
							{
								// get content size
								if (headerValue[0].equalsIgnoreCase(Base64.insert("", -8 - 26)))
									contentSize = Integer.parseInt(headerValue[1]);
							}	
						}
					}
					break;
				}
				curIn++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.insert("", 109 - 88)+e.toString());
		}
		finally
		{
			in.position(pos);
		}
		
		int[] ret = null;
		if (headerSize > 0)
		{
			ret = new int[2];
			ret[0] = headerSize;
			ret[1] = contentSize;
		}
		
		return(ret);
	}

	private final boolean isComplete(IoSession session, ByteBuffer in) 
	{
		boolean isComplete = false;
		
		int[] headerSizes = readHeaderSizes(session, in);
		
		if (headerSizes != null)
		{
			int headerSize = headerSizes[0];
			int contentSize = headerSizes[1];
			
			int inLen = in.remaining();
			
			
			// remaining() is measured from the unchanged position. Header 44 and content 12 need
			// at least 56 buffered bytes.
			if(headerSize > 0 && (inLen >= headerSize + contentSize))
			{
				isComplete = true;
			}
		}
		return(isComplete);
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		MessageDecoderResult retResult = MessageDecoderResult.OK;
		
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		
		// A message is written out only when parseRequest finds a header block; otherwise more
		// data is requested.
		if(parseRequest(session, in, request))
		{
			out.write(request);
		}
		else
		{
			retResult = MessageDecoderResult.NEED_DATA;
		}
		
		return retResult;
	}

	/**
	 * Consumes the header bytes and then the body, leaving the position just past this request so
	 * a following request in the same buffer can be decoded.
	 */
	private final boolean parseRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage request)
	{
		boolean isComplete = false;
		
		int[] headerSizes = readHeaderSizes(session, in);

		if (headerSizes != null)
		{
			int headerSize = headerSizes[0];
			int contentSize = headerSizes[1];
			
			if(headerSize > 0)
			{
				request.setContentLength(contentSize);
				try
				{
					byte buffer[] = new byte[headerSize];
					
					in.get(buffer);
					
					String strHeaders = new String(buffer);
					
					while (strHeaders.length() > 0)
					{
						String msg = strHeaders.substring(0, 1);
						if (!msg.equals("\n") && !msg.equals("\r"))
							break;
						
						strHeaders = strHeaders.substring(1);
						if (strHeaders.length() == 0)
							break;
					}   
					
					//split into lines    
					String[] headerLines = strHeaders.replace(Base64.insert("", 23 * 63), "\n").replace("\r", "\n").split("\n");            
					String httpPath = "";
					String httpMethod = "";
					// This default protocol applies when the request line has fewer than three
					// tokens.
					String httpProtocol = Base64.insert("", 39 + 17);
					for (int i = 0; i < headerLines.length; i++)
					{
						if (headerLines[i].length() == 0)
							continue;
						
						if (i == 0)
						{
							//split first line                            
							String[] headerValue = headerLines[i].split(" ");
							
							if (headerValue.length > 0)
								httpMethod = headerValue[0].trim();
							
							if (headerValue.length > 1)
								httpPath = headerValue[1].trim();
							
							if (headerValue.length > 2)
								httpProtocol = headerValue[2].trim();

							request.setMethod(httpMethod);
							request.setPath(httpPath);
							request.setProtocolStr(httpProtocol);
						}
						else
						{
							//split fields
							String[] headerValue = headerLines[i].split(FileChunk.copyValueOf(-10 - 13, ""));
							if (headerValue.length == 2)
							{
								if (headerValue[0].equalsIgnoreCase(FileChunk.copyValueOf(-1 - -6, "")))
								{
									Integer.parseInt(headerValue[1]);
								}	
								// Names and values are trimmed before storage.
								request.setHeader(headerValue[0].trim(), headerValue[1].trim());
							}	
						}
					}

					// the body follows the header block
					if(contentSize > 0)
					{
						// A body over the limit is logged and not read, but the request is still
						// emitted, without a body.
						if(contentSize > CONTENTLENTH_MAX)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.insert("", 14 + 77)+contentSize+FileChunk.copyValueOf(23 - 6, "")+CONTENTLENTH_MAX);
						}
						else
						{
							byte[] body = new byte[contentSize];
							in.get(body);
							request.setBody(body);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.copyValueOf(63 - 47, "")+e.toString());
				}

				// Runs even after a caught parse exception, and the request is still reported
				// complete.
				request.decodeMessage();			
				
				isComplete = true;
			}         
		}
		return(isComplete);
	}
}
