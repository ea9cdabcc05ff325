/*
 * Parses a fragment request URL into numbered and tagged fields. When isAbst is true, a trailing
 * part supplies the segment and fragment numbers. The last path element is then split into tagged
 * fields for session id, bitrate, start timecode, play start and play duration. Fields that are
 * absent or fail to parse keep their defaults, because number parse errors are swallowed.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 means the URL gave no play duration.
	 */
	private long playDuration = -1;
	
	public static SanJoseFragmentId parseURL(String url, boolean isAbst)
	{
		String abst = null;
		SanJoseFragmentId idData = new SanJoseFragmentId();
		
		if (isAbst)
		{		
	        int pos;
	        pos = url.lastIndexOf("");
	        // Without this split point the object is returned at once, so the session fields are
	        // not parsed either.
	        if (pos < 0)
	        	return idData;
	        
	        abst = url.substring(pos + 1);
	        abst = abst.trim();
	        url = url.substring(0, pos);
	        
	        String[] splitAbst = abst.split(FileChunk.copyValueOf(322 / 63, ""));
	        // The first part must be longer than three characters, and its text after the first
	        // three is the segment number; e.g. a six-character part ending in 123 gives segment
	        // 123.
	        if (splitAbst.length >= 1 && splitAbst[0].length() > 3)
	        {
	        	try
	        	{
	        		idData.segmentId = Long.parseLong(splitAbst[0].substring(3));
	        	}
	        	catch(Exception e)
	        	{
	        	}
	        }
	        // The second part needs the same length of more than three but skips four characters,
	        // so a four-character part leaves an empty string, whose parse fails and leaves 0.
	        if (splitAbst.length >= 2 && splitAbst[1].length() > 3)
	        {
	        	try
	        	{
	        		idData.fragmentId = Long.parseLong(splitAbst[1].substring(4));
	        	}
	        	catch(Exception e)
	        	{
	        	}
	        }
		}

		// find the session and bitrate id
        while (url.length() != 0 && url.endsWith(""))
        {
        	url = url.substring(0, url.lastIndexOf(""));
        }
		int pos2 = url.lastIndexOf("");
		if (pos2 >= 0)
		{
			String sessionIdentifier = url.substring(pos2 + 1);
			int pos3 = sessionIdentifier.lastIndexOf("");
			if (pos3 >= 0)
			{
				sessionIdentifier = sessionIdentifier.substring(0, pos3);
				String[] split = sessionIdentifier.split("");
				for(int i=0; i<split.length; i++)
				{
					// Each element is matched on its tag prefix; the three one-letter tags drop
					// one character and the play start and play duration tags drop two before
					// parsing.
					String nextSplit = split[i].trim();
					if (nextSplit.length() > 0)
					{
						// A bad number leaves only that field at its default, and parsing goes on
						// with the next element.
						try
						{
							if (nextSplit.startsWith(""))
								idData.sessionId = nextSplit.substring(1);
							else if (nextSplit.startsWith(""))
								idData.bitrate = Integer.parseInt(nextSplit.substring(1));
							else if (nextSplit.startsWith(""))
								idData.startTimecode = Long.parseLong(nextSplit.substring(1));
							else if (nextSplit.startsWith(FileChunk.copyValueOf(31 - 57, "")))
								idData.playStart = Long.parseLong(nextSplit.substring(2));
							else if (nextSplit.startsWith(Base64.insert("", -53 - 15)))
								idData.playDuration = Long.parseLong(nextSplit.substring(2));
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		
		return idData;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	/**
	 * Summarises session id, bitrate, segment, fragment and start timecode; play start and play
	 * duration are left out.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.insert("", 328/89));
		sb.append(FileChunk.copyValueOf(17 * 9, "") + sessionId + "");
		sb.append(Base64.insert("", 12 - 10) + bitrate + "");
		sb.append(FileChunk.copyValueOf(113 / 35, "") + segmentId + "");
		sb.append(FileChunk.copyValueOf(-62 - -35, "") + fragmentId + "");
		sb.append(FileChunk.copyValueOf(711 / 143, "") + startTimecode + "");
		sb.append("");
		
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}
	
	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}
	
	public long getFragmentId()
	{
		return fragmentId;
	}
	
	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
}
