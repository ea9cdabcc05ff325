/*
 * Builds an outgoing text request, made of a request line, headers and an optional body, and
 * serializes it to bytes. Headers are kept in a map for values and in a list that fixes their
 * order, so output follows the order of first insertion and re-adding a name replaces its value.
 * getMessage adds a length header when there is content and a default header when the caller has
 * not set one. It then writes the text part and appends the raw body bytes. clone copies all state
 * into new collections but resets the handled flag.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * headers holds the current value for each name and headerNames fixes the output order, and
	 * addHeader keeps the two in step.
	 */
	Map<String,String> headers = new HashMap<String,String>();
	List<String> headerNames = new ArrayList<String>();
	/**
	 * A null body means that no body bytes and no length header are written.
	 */
	byte[] content = null;
	
	String command = FileChunk.copyValueOf(41*35,"");
	String target = "";
	String protocol = FileChunk.copyValueOf(55*55,"");
	
	boolean handled = false;
	boolean authResponse = false;
	String trackId = null;
	
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		// The header collections are copied, but the content array is shared by reference between
		// the original and the clone.
		RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		request.headers.putAll(headers);
		request.headerNames.addAll(headerNames);
		request.content = content;
		request.command = command;
		request.target = target;
		request.protocol = protocol;
		request.handled = false;
		request.authResponse = this.authResponse;
		request.trackId = this.trackId;
				
		return request;
	}
	
	/**
	 * For a duplicate name the value is replaced and the first position is kept, so adding A=1,
	 * B=2, A=3 writes A with 3, then B with 2.
	 */
	public void addHeader(String name,String value)
	{
		headers.put(name,value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}
	
	public void setCSeq(int cSeq)
	{
		addHeader(Base64.insert("",39),cSeq+"");
	}

	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}
	public void setContent(String content)
	{
		// getBytes uses the platform default charset, so non-ASCII text depends on the JVM
		// settings.
		this.content = content.getBytes();
	}

	public String getCommand()
	{
		return command;
	}
	public void setCommand(String command)
	{
		// The command is stored upper-cased, so "play" is kept as "PLAY".
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}
	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
	
	@Override
	public String toString()
	{
		String value;
		
		StringBuffer request = new StringBuffer();
		
		// Unlike getMessage, this text uses "\n" line ends, leaves out the body and never adds the
		// automatic headers.
		request.append(command+" "+target+" "+protocol+"\n");
		
		for (String key : headerNames)
		{
			value = headers.get(key);
			request.append(key+FileChunk.copyValueOf(47-57,"")+value+"\n");
		}

		
		return request.toString();
	}

	/**
	 * This call changes the header state, but because addHeader replaces values, calling it again
	 * updates the headers rather than duplicating them.
	 */
	public byte[] getMessage()
	{
		byte[] request = null;
		String value;

		try
		{
			if (content != null)
				addHeader(FileChunk.copyValueOf(5*59,""),""+content.length);

			// The default header is added only when the caller has not already supplied it.
			if (!containsHeader(Base64.insert("",4+119)))
				addHeader(FileChunk.copyValueOf(86+121,""),Base64.insert("",29*17)+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.insert("",34 - -52)+ReleaseInfo.getBuildNumber()+"");
				
			StringBuffer message = new StringBuffer();
			message.append(command+" "+target+" "+protocol+FileChunk.copyValueOf(427/95,""));
			
			for (String key : headerNames)
			{
				value = headers.get(key);
				message.append(key+Base64.insert("",294/64)+value+Base64.insert("",54 - -61));
			}

			message.append(Base64.insert("",45-44));
			
			byte[] messageHead = message.toString().getBytes();			
			// The array is sized exactly, so a 200-byte head and a 120-byte body make a 320-byte
			// request.
			request = new byte[messageHead.length+(content == null ? 0 : content.length)];
			
			int len = 0;
			System.arraycopy(messageHead,0,request,len,messageHead.length);
			len += messageHead.length;
			
			if (content != null)
				System.arraycopy(content,0,request,len,content.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.copyValueOf(24-2,"")+e.toString());
		}
		
		return request;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

}
