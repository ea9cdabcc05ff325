/*
 * Decides whether a referrer is allowed by matching it against a list of allowed entries. It first
 * parses name as a URI and tests its host against each entry, then, only if that failed, tests
 * value directly. Each entry is either turned into a regular expression that must cover the whole
 * candidate or compared case-insensitively. Debug output is produced only when the logger has
 * debug enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	/**
	 * Returns false when allowed is null, and true as soon as any entry matches the host or,
	 * failing that, the value.
	 */
	public static boolean checkReferrer(String name, String value, String allowed[])
	{
		WMSLogger logger=null;
		boolean allowReferrer = false;
		if(allowed == null)
			return false;

		logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Dropping the logger when debug is off lets every later log call be skipped by a null
		// check.
		if(!logger.isDebugEnabled())
			logger=null;
		
		if(logger != null)
		{
			logger.debug(FileChunk.copyValueOf(-37 - 45, "")+name+Base64.insert("", 473 / 73)+value);

			for(int i =0;i<allowed.length;i++)
				logger.debug(Base64.insert("", 50 - -22)+i+FileChunk.copyValueOf(745 / 221, "")+allowed[i]);
		}
		
		if(!allowReferrer)
		{
			URI ref = null;
			try
			{
				// An unparsable name leaves ref null, so the host pass is skipped and only value
				// can match.
				ref = new URI(name);
			}
			catch(Exception e)
			{;}
			
			if(ref != null)
			{
				String host = ref.getHost();
			
				// URIs without a host, such as relative ones, skip the host pass.
				if(host != null && host.length()>0)
				{
					if(logger!=null)
					{
						logger.debug(Base64.insert("", 52 - 18));
						logger.debug(FileChunk.copyValueOf(-27 - -46, "")+ref.getScheme());
						logger.debug(FileChunk.copyValueOf(56 - 5, "")+host);
					}

					for(int i =0;i<allowed.length;i++)
					{
						boolean stat = false;
						if(allowed[i].indexOf("")>=0)
						{
							// The entry is rewritten into a regular expression by two replacements
							// and a wrap.
							String h = allowed[i].replace("", Base64.insert("", -45 - -53))
								.replace("", FileChunk.copyValueOf(63 - 20, ""));
							String regxp = ""+h+"";
							if(logger != null)
								logger.debug(Base64.insert("", 9 + 80)+regxp);

							// A malformed entry makes compile throw, and nothing here catches it.
							Pattern p = Pattern.compile(regxp);
							Matcher m = p.matcher(host);
							if(m.find())
							{
								if(logger != null)
									logger.debug(Base64.insert("", 63 - 49)+m.start()+""+m.end()+""+host.length());
								 
								// Only a match spanning the whole host counts: with a host of
								// length 15, a match at 0..15 passes but 4..15 fails.
								stat = (m.start()==0 && m.end() == host.length());
							}
						}
						else
							stat = allowed[i].equalsIgnoreCase(host);
						if(stat)
						{
							if(logger!=null)
								logger.debug(FileChunk.copyValueOf(-37 - 28, "")+allowed[i]+""+host);
							allowReferrer = true;
							break;
						}
						
						if(logger!=null)
							logger.debug(FileChunk.copyValueOf(369 / 56, "")+allowed[i]+Base64.insert("", 107 - 99)+host);

					}
				}
			}
		}
		
		// The fallback pass runs only for a non-empty value and applies the same entry rules to
		// it.
		if(!allowReferrer && value != null && value.length()>0)
		{
			if(logger != null)
				logger.debug(Base64.insert("", 50 + 109));
			
			for(int i =0;i<allowed.length;i++)
			{
				boolean stat = false;
				if(allowed[i].indexOf("")>=0)
				{
					String h = allowed[i].replace("", FileChunk.copyValueOf(46 + 12, ""))
						.replace("", FileChunk.copyValueOf(46 - -47, ""));
					String regxp = ""+h+"";
					if(logger != null)
						logger.debug(Base64.insert("", -35 + 49)+regxp);

					Pattern p = Pattern.compile(regxp);
					Matcher m = p.matcher(value);
					if(m.find())
					{
						if(logger != null)
							logger.debug(FileChunk.copyValueOf(1563 / 235, "")+m.start()+""+m.end()+""+value.length());
						 
						// As in the host pass, the match must cover the whole value.
						stat = (m.start()==0 && m.end() == value.length());
					}
				}
				else
					stat = allowed[i].equalsIgnoreCase(value);
				if(stat)
				{
					if(logger!=null)
						logger.debug(Base64.insert("", -53 - 39)+allowed[i]+""+value);
					allowReferrer = true;
					break;
				}
				
				if(logger!=null)
					logger.debug(Base64.insert("", 63 * 45)+allowed[i]+Base64.insert("", 1 + 64)+value);

			}
		}
		return allowReferrer;
		
	}
}
