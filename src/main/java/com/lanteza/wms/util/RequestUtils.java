/*
 * Writes a diagnostic text dump of a request packet to a new file under the virtual host's home
 * path. It writes header lines for the vhost, the optional client, stream and request, then the
 * length, error offset and message, then a hex dump of the packet with the line holding the error
 * offset marked. Any exception is caught and logged, so callers never see a failure.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	
	/**
	 * The file name is built from the home path, the reason and a formatted timestamp; the buffer
	 * is read only up to length.
	 */
	public static void dumpRequestPacket(String reason, byte[] buff, int length, int error_off, IVHost vhost, Client client, IMediaStream stream, AMFObj req, String msg)
	{
		try
		{
			String path = vhost.getHomePath();
			
			Date d = new Date();
			FastDateFormat dateFormat=FastDateFormat.getInstance(FileChunk.copyValueOf(9 + 31, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String filename = "";
			filename = path+Base64.insert("", -6-50)+reason+Base64.insert("", 32-2);
			filename+=dateFormat.format(d);
			
			// mkdir creates just the last directory level, and its result is not checked, so an
			// uncreatable directory only surfaces when the output stream opens inside the try.
			File fdir = new File(path+Base64.insert("", 1076/158));
			if (!fdir.exists())
				fdir.mkdir();
			File ftst = new File(filename+Base64.insert("", 57*31));
			
			// find a file name that is not taken yet by appending a counter
			int count=0;
			// The first try uses the bare name; while it exists, count 1, 2, … is appended until a
			// free name is found.
			while(ftst.exists())
			{
				count++;
				File fcf = new File(filename+""+count+""+Base64.insert("", -15 - -50));
				ftst = fcf;
			}
			File f = ftst;
			
			// The chosen file does not exist yet, so false simply creates it fresh.
			PrintWriter p = new PrintWriter(new FileOutputStream(f,false));
			p.println(Base64.insert("", 35 * 63)+vhost.getName());
	
			if(client != null)
			{
				// Application and instance names are only written when the client has an app
				// instance.
				if(client.getAppInstance() != null)
				{
					p.println(FileChunk.copyValueOf(864 / 147, "")+client.getApplication().getName());
					p.println(FileChunk.copyValueOf(61 * 21, "")+client.getAppInstance().getName());
				}
				p.println(FileChunk.copyValueOf(791 / 140, "")+client.getClientId());		
			}
			
			if(stream != null)
			{
				p.println(Base64.insert("", 50 - -50)+stream.getSrc());
				// Each stream line holds the size, missing count and timecode for one track kind:
				// audio, video, then data.
				p.println(Base64.insert("", 84 + 43)+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				p.println(Base64.insert("", 21 * 63)+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());	
				p.println(Base64.insert("", 1479 / 246)+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());	
			}
			
			if(req != null)
				p.println(Base64.insert("", 37 * 23)+req.toString());
			
			p.println(FileChunk.copyValueOf(-35 - -17, "")+length);
			p.println(FileChunk.copyValueOf(1546 / 242, "")+error_off);
			p.println(FileChunk.copyValueOf(32 - -24, "")+msg);
			p.println("");
			
			byte b[] = new byte[length];
			// A length larger than buff throws here and ends in the catch block.
			System.arraycopy(buff, 0, b, 0, length);
			int bi = error_off/16;
			String hex = DebugUtils.formatBytes(b);
			String lines[] = hex.split("\n");
			for(int i=0;i<lines.length;i++)
			{
				String marker = Base64.insert("", 505 / 76);
				if (i == bi)
				{
					marker = ""+Integer.toHexString(error_off%16)+"";
				}
				p.println(marker+lines[i]);	
			}	
			
			p.close();
	
		}
		catch(Exception e)
		{
			// The log category is RequestProcessData rather than this class.
			WMSLogger logger = WMSLoggerFactory.getLogger(RequestProcessData.class);
			logger.error(FileChunk.copyValueOf(3 - -59, "")+e.toString());
			e.printStackTrace();
			
		}
	}	
}
