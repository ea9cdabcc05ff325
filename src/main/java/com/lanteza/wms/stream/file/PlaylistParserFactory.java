/*
 * Creates a PlaylistParser from a class name by loading the class and calling its no-argument
 * constructor. Any failure yields null after being logged with its stack trace, so callers must
 * check the result. Failures include an unknown class, a failed constructor, or a class that is
 * not a PlaylistParser.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String class_name)
	{
		PlaylistParser ps = null;
		try 
		{
			Class<?> theClass = Class.forName(class_name);
			if (theClass == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.insert("",65-5)+class_name);
			}
			else
			{
				ps = (PlaylistParser)theClass.newInstance();
				if (ps == null) 
				{
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.copyValueOf(45*5,"")+class_name);
				}			
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.insert("",7*19)+class_name+FileChunk.copyValueOf(-2-(-37),"")+e.toString());
			e.printStackTrace();
		}
		return ps;
	}
}
