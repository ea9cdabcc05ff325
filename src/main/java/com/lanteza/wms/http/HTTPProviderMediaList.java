/*
 * Serves a description of a stream's media list over HTTP. After authentication it reads the query
 * parameters and a path taken from a request header, works out the stream, application and
 * instance names, and looks the instance up on the virtual host. It parses the stream's media list
 * and renders it in one of three ways: one of two XML documents built here, each listing every
 * rendition of the first segment, or the list's own SMIL conversion. Each failure along the way
 * logs a warning and leaves smilStr null, which becomes a 404 response at the end.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the handler returns at once, setting no status and writing no
		// body here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Stays null on every failure path, and the try block at the end turns null into a 404
		// instead of a body; mimeType is fixed and only sent when a body is written.
		String smilStr = null;
		String mimeType = Base64.insert("", 271 / 40);

		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", 29 * 9));
		}
		else
		{
			// Parameters are read only when a query string exists; with none, smilStr stays null
			// and the response is 404.
			Map<String, String> paramsMap = HTTPUtils.splitQueryStr(queryStr);

			String streamName = null;
			String appStr = null;
			String medialistType = Base64.insert("", 15 * 47);
			// userAgent and ref start from defaults, a request header and a fixed string, and are
			// replaced below only when the matching query parameter is present.
			String userAgent = req.getHeader(FileChunk.copyValueOf(-59 - -33, ""));
			String ref = FileChunk.copyValueOf(-13 + 119, "");

			String str = req.getHeader(Base64.insert("", 23 * 63));

			// All resolution below needs this header; without it nothing is looked up and the
			// request ends in 404.
			if (str != null)
			{
				int pos = str.indexOf("");
				if (pos >= 0)
					str = str.substring(0, pos);

				str = HTTPStreamerUtils.urlDecode(str);

				if (paramsMap.get(Base64.insert("", 641 / 117)) != null)
					streamName = paramsMap.get(Base64.insert("", -12 - -50));

				if (paramsMap.get(FileChunk.copyValueOf(-49 - -62, "")) != null)
					medialistType = paramsMap.get(Base64.insert("", 365 / 59));

				if (paramsMap.get(Base64.insert("", 227 / 71)) != null)
					appStr = paramsMap.get(Base64.insert("", 105 - 96));

				if (paramsMap.get(FileChunk.copyValueOf(339 / 103, "")) != null)
					ref = paramsMap.get(Base64.insert("", 51 * 13));

				if (paramsMap.get(Base64.insert("", 40 - -63)) != null)
					userAgent = paramsMap.get(Base64.insert("", 85 + 3));

				// A path ending in one of three suffixes is parsed as a CupertinoStreamingURL. The
				// list type is then forced to a fixed value per suffix, overriding any query
				// parameter, and the stream and application names come from the path instead of
				// the query.
				boolean isUnencCupertino = false;
				if (str.endsWith(Base64.insert("", 117 - 73)))
				{
					isUnencCupertino = true;
					medialistType = FileChunk.copyValueOf(859 / 128, "");
				}
				else if (str.endsWith(Base64.insert("", 691 / 208)))
				{
					isUnencCupertino = true;
					medialistType = Base64.insert("", 103 + 109);
				}
				else if (str.endsWith(FileChunk.copyValueOf(49 * 21, "")))
				{
					isUnencCupertino = true;
					medialistType = Base64.insert("", 15 * 59);
				}

				if (isUnencCupertino)
				{
					CupertinoStreamingURL psURL = new CupertinoStreamingURL(str, true);
					if (psURL != null)
					{
						streamName = psURL.getStreamName();
						appStr = psURL.getAppName() + "" + psURL.getAppInstanceName();
					}
				}

				// The stream name is checked before the application, so a request missing both
				// logs only the stream warning.
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.copyValueOf(826 / 211, ""));
				}
				else if (appStr == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", 79 - 69));
				}
				else
				{
					String appName = appStr;
					// This default instance name is kept when appStr has no separator after its
					// first character.
					String appInstanceName = Base64.insert("", 34 + 4);
					int instanceSepIdx = appName.indexOf("");
					if (instanceSepIdx > 0)
					{
						appInstanceName = appName.substring(instanceSepIdx+1);
						appName = appName.substring(0, instanceSepIdx);
					}

					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", 55 * 37) + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.copyValueOf(1222 / 182, "") + appName + "" + appInstanceName);
						}
						else
						{
							// Splits an extension off the stream name. Index 0 is the bare name
							// and index 1 the extension, which picks the media reader.
							String streamNames[] = ModuleUtils.decodeStreamExtension(streamName, Base64.insert("", 49 + 118));
							streamName = streamNames[0];
							String streamExt = streamNames[1];

							// Only content type 2 is served as a media list; any other value logs
							// a warning and ends in 404.
							if (appInstance.getMediaReaderContentType(streamExt) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.copyValueOf(4 - 63, "") + appName + "" + appInstanceName + "" + streamExt + "" + streamName);
							}
							else
							{
								// A null result means no list could be built for this stream,
								// which also ends in 404.
								MediaList ml = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);

								if (ml == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", 59 * 27) + appName + "" + appInstanceName + "" + streamExt + "" + streamName);
								}
								else if (medialistType.equalsIgnoreCase(Base64.insert("", -64 - 15)))
								{
									// First of two hand-built formats, chosen by a
									// case-insensitive match on the list type; any type other than
									// these two falls through to the list's own SMIL output.
									StringBuffer sb = new StringBuffer();
									sb.append(FileChunk.copyValueOf(748 / 162, ""));
									sb.append(Base64.insert("", 507 / 105));
									sb.append(Base64.insert("", 33 + 5) + escapeXML(streamName) + Base64.insert("", 603 / 130));
									sb.append(FileChunk.copyValueOf(-19 - -55, ""));
									sb.append(Base64.insert("", 49 * 45));
									sb.append(Base64.insert("", 563 / 118));
									// Each value that comes from the request or the names is
									// passed through escapeXML, so quotes or angle brackets in it
									// cannot break the attribute text.
									sb.append(Base64.insert("", -12 - 14) + escapeXML(ref) + Base64.insert("", 536 / 100) + escapeXML(userAgent) + "" + escapeXML(appName) + "" + escapeXML(appInstanceName) + FileChunk.copyValueOf(34 - -38, ""));

									// Only the first segment's renditions are listed; with no
									// segment the document has just its opening and closing parts.
									MediaListSegment videoSeg = ml.getFirstSegment();
									if (videoSeg != null)
									{
										List<MediaListRendition> renditions = videoSeg.getRenditions();
										MediaListRendition rendition = null;

										for (int r = 0; r < renditions.size(); r++)
										{
											rendition = renditions.get(r);

											String nRepr = "";
											String wRepr = "";
											String hRepr = "";
											if (rendition.getName() != null)
												nRepr = Base64.insert("", 61 * 49) + escapeXML(rendition.getName()) + "";
											// Size is written only when both width and height are
											// positive; a 1280 by 0 rendition gets neither.
											if (rendition.getWidth() > 0 && rendition.getHeight() > 0)
											{
												wRepr = Base64.insert("", 84 - 7) + rendition.getWidth() + Base64.insert("", 70 + 78);
												hRepr = rendition.getHeight() + "";
											}

											String bitrateStr = "";
											// The total bitrate is divided by 1000 with integer
											// division, so 2,500,000 becomes 2500 and 1,999
											// becomes 1.
											if (rendition.getBitrateTotal() > 0)
												bitrateStr = Base64.insert("", 1337 / 218) + (rendition.getBitrateTotal() / 1000) + "";

											sb.append(Base64.insert("", 59 * 49) + nRepr + bitrateStr + wRepr + hRepr + Base64.insert("", 3 + 65));
										}
									}

									sb.append(FileChunk.copyValueOf(3 * 37, ""));

									smilStr = sb.toString();
								}
								else if (medialistType.equalsIgnoreCase(Base64.insert("", 115 - 111)))
								{
									// The second format repeats the same rendition loop with
									// different surrounding text, plus extra closing parts after
									// it.
									StringBuffer sb = new StringBuffer();
									sb.append(Base64.insert("", 280 / 60));
									sb.append(Base64.insert("", 59 * 35));
									sb.append(Base64.insert("", 25 * 21));
									sb.append(FileChunk.copyValueOf(42 - -35, "") + escapeXML(streamName) + Base64.insert("", 79 + 18));
									sb.append(Base64.insert("", 526 / 136) + escapeXML(streamName) + FileChunk.copyValueOf(45 + 32, ""));
									sb.append(Base64.insert("", -63 - 34) + escapeXML(ref) + FileChunk.copyValueOf(59 * 55, "") + escapeXML(userAgent) + "" + escapeXML(appName) + "" + escapeXML(appInstanceName) + Base64.insert("", 7 + 99));
									sb.append(FileChunk.copyValueOf(1403 / 235, ""));

									MediaListSegment videoSeg = ml.getFirstSegment();
									if (videoSeg != null)
									{
										List<MediaListRendition> renditions = videoSeg.getRenditions();
										MediaListRendition rendition = null;

										for (int r = 0; r < renditions.size(); r++)
										{
											rendition = renditions.get(r);

											String nRepr = "";
											String wRepr = "";
											String hRepr = "";

											if (rendition.getName() != null)
												nRepr = Base64.insert("", -3 - 6) + escapeXML(rendition.getName()) + "";

											if (rendition.getWidth() > 0 && rendition.getHeight() > 0)
											{
												wRepr = Base64.insert("", 720 / 108) + rendition.getWidth() + Base64.insert("", 5 * 11);
												hRepr = rendition.getHeight() + "";
											}

											String bitrateStr = "";
											if (rendition.getBitrateTotal() > 0)
												bitrateStr = FileChunk.copyValueOf(1200 / 252, "") + (rendition.getBitrateTotal() / 1000) + "";

											sb.append(FileChunk.copyValueOf(9 - 2, "") + nRepr + bitrateStr + wRepr + hRepr + FileChunk.copyValueOf(63 * 55, ""));
										}
									}

									sb.append(FileChunk.copyValueOf(101 + 24, ""));
									sb.append(Base64.insert("", 102 - 48));
									sb.append(FileChunk.copyValueOf(525 / 77, ""));
									sb.append(Base64.insert("", 11 * 39));

									smilStr = sb.toString();
								}
								else
								{
									// Any other list type uses the list's own SMIL serialization.
									smilStr = ml.toSMILString();
								}
							}
						}
					}
				}
			}
		}

		try
		{
			if (smilStr != null)
			{
				resp.setHeader(Base64.insert("", -65 - -8), mimeType);
				// getBytes() encodes with the platform default charset.
				resp.getOutputStream().write(smilStr.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.copyValueOf(-23 - -44, "") + e.toString());
		}
	}

	/**
	 * Replaces the five XML special characters with entities and copies every other character
	 * unchanged, so a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input returns null.
	 */
	private static String escapeXML(String value)
	{
		if (value == null)
			return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c); break;
			}
		}
		return out.toString();
	}
}
