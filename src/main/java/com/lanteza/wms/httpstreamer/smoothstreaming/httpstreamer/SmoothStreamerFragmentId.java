/*
 * Turns a fragment request URL into a value object holding a session id, bitrate, start timecode,
 * chunk id, fragment type, and info and header flags. parseURL searches the lowercased URL for
 * each of the six SECTIONSTARTS markers and routes the parsed number by the marker's array index.
 * parseURL2 is a separate parser that reads prefixed tokens from a trailing segment.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * The array order is significant: parseURL's switch maps index 0 to bitrate, 1, 2 and 5 to
	 * start timecode, 3 to session id and 4 to chunk id. SmoothStreamingURL also uses these
	 * markers to spot fragment path items.
	 */
	public static final String[] SECTIONSTARTS = new String[] { Base64.insert("", 35 * 55), FileChunk.copyValueOf(51 + 57, ""), FileChunk.copyValueOf(-58 - -34, ""), FileChunk.copyValueOf(
			29 + 101, ""), Base64.insert("", 61 * 63), Base64.insert("", 100 - 43) };

	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0l;
	private long chunkId = 0l;
	/**
	 * Defaults to 9, one of the two values the parsers assign.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean header = false;
	
	/**
	 * Never returns null. Sections that are absent or not numeric leave their fields at the
	 * defaults.
	 */
	public static SmoothStreamerFragmentId parseURL(String urlString)
	{
		SmoothStreamerFragmentId ssfi = new SmoothStreamerFragmentId();
		
		for (int i = 0; i < SECTIONSTARTS.length; i++)
		{
			String patternString = SECTIONSTARTS[i];
			int start = urlString.toLowerCase().indexOf(patternString);
			if (start >= 0)
			{
				int pos = urlString.indexOf("", start);
				int readPos = urlString.indexOf("", start);

				if (pos >= 0 && readPos >= 0)
				{
					String subType = null;
					// When a separator appears after position 0, the text before it becomes the
					// subtype and the rest is parsed as the number.
					String valueStr = urlString.substring(pos + 1, readPos);
					int subTypePos = valueStr.indexOf("");
					if (subTypePos > 0)
					{
						subType = valueStr.substring(0, subTypePos);
						valueStr = valueStr.substring(subTypePos + 1);
					}

					long value = 0l;
					boolean parsedOk = true;
					try
					{
						// Non-numeric or out-of-range text makes parseLong throw, and that section
						// is skipped.
						value = Long.parseLong(valueStr);
					}
					catch (Exception ex)
					{
						parsedOk = false;
					}
					
					if(parsedOk)
					{
						switch(i)
						{
							case 0:
								// The cast keeps only the low 32 bits of values beyond int range.
								ssfi.bitrate = (int) value;
								break;
							case 1:
							case 2:
							case 5:
								ssfi.startTimecode = value;
								// Sections 1, 2 and 5 are processed in that order, and the last
								// one found sets both flags. If sections 2 and 5 are both present,
								// header ends true and info ends false.
								ssfi.info = (i==2);
								ssfi.header = (i==5);
								if (subType != null)
								{
									// A subtype matching this string gives 9 and any other gives
									// 8. Without a subtype, fragmentType keeps its earlier value.
									if (subType.equalsIgnoreCase(Base64.insert("", -5 - -31)))
										ssfi.fragmentType = 9;
									else
										ssfi.fragmentType = 8;
								}
								break;
							case 3:
								// The id is stored as the decimal text of the parsed number, so
								// "007" becomes "7".
								ssfi.sessionId = value + "";
								break;
							case 4:
								ssfi.chunkId = value;
								if (subType != null)
								{
									if (subType.equalsIgnoreCase(Base64.insert("", 45 + 94)))
										ssfi.fragmentType = 9;
									else
										ssfi.fragmentType = 8;
								}
								break;
						}
					}
				}
			}
		}
		return ssfi;
	}


	/**
	 * Returns null unless both boundary markers are found. Tokens that fail to parse are skipped
	 * silently, keeping the defaults.
	 */
	public static SmoothStreamerFragmentId parseURL2(String urlString)
	{
		SmoothStreamerFragmentId ssfi = null;
			
		int startPos = urlString.lastIndexOf("");
		if (startPos >= 0)
		{
			urlString = urlString.substring(startPos + 1);
			
			int endPos = urlString.lastIndexOf("");
			if (endPos >= 0)
			{
				urlString = urlString.substring(0, endPos);
				ssfi = new SmoothStreamerFragmentId();
				String[] parts = urlString.split("");
				for (int i = 0; i < parts.length; i++)
				{
					// Empty tokens are skipped. For the rest, the first character selects the
					// field and substring(1) is the value.
					String itemStr = parts[i].trim();
					if (itemStr.length() > 0)
					{
						try
						{
							if (itemStr.startsWith(""))
								ssfi.fragmentType = 8;
							else if (itemStr.startsWith(""))
								ssfi.fragmentType = 9;
							else if (itemStr.startsWith(""))
								ssfi.sessionId = itemStr.substring(1);
							else if (itemStr.startsWith(""))
								ssfi.chunkId = Long.parseLong(itemStr.substring(1));
							else if (itemStr.startsWith(""))
								ssfi.bitrate = Integer.parseInt(itemStr.substring(1));
							else if (itemStr.startsWith(""))
								ssfi.startTimecode = Long.parseLong(itemStr.substring(1));
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
		}
		return ssfi;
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
	
	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 63*39));
		sb.append(Base64.insert("", 51*55) + this.sessionId + "");
		sb.append(Base64.insert("", 37-24) + this.bitrate + "");
		sb.append(Base64.insert("", 104+86) + this.startTimecode + "");
		sb.append(FileChunk.copyValueOf(8-(-18), "") + this.chunkId + "");
		sb.append(Base64.insert("", 31+119) + this.fragmentType + "");
		sb.append(FileChunk.copyValueOf(19+77, "") + this.info + "");
		sb.append(FileChunk.copyValueOf(23*55, "") + this.header + "");
		sb.append("");
		return sb.toString();
	}

	/**
	 * Reports the flag set by parseURL for section 2, or by setInfo.
	 */
	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
