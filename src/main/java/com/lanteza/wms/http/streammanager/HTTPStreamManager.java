/*
 * Serves a stream-control web page and carries out the actions posted from it. After HTTP
 * authentication, a request either names an operation (start streams through a media caster, stop
 * a stream, reset a media caster, or remove a name group), or asks for a file bundled with the
 * class. Each operation collects its outcome in a NextLoadMessages object. That object is stored
 * in pendingMessages under a counter key, and the client is then redirected with that key in the
 * URL. When the HTML page loads with the key, the messages are removed and rendered once into a
 * cached template. The template also gets a listing of every application instance's media caster
 * streams and name groups.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One provider object is shared by all requests, so the template cache and the pending message map
 * are shared state.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Parallel to escapeReplacements: HTMLEncode replaces the character at index j with the
	 * replacement at the same index, so both arrays must stay aligned.
	 */
	private static final char[] escapeChars = new char[] {
	};
	private static final String[] escapeReplacements =new String[] {
		Base64.insert("", 65 + 96),
		FileChunk.copyValueOf(260 / 38, ""),
		FileChunk.copyValueOf(47 * 43, ""),
		FileChunk.copyValueOf(49 * 31, "")
	};
	
	/**
	 * The HTML page template is read from the resource on the first HTML request and reused for
	 * the life of the provider, so later changes to the resource are not seen.
	 */
	private String template = null;
	
	/**
	 * Source of the keys for pendingMessages. It is changed only inside the lock on
	 * pendingMessages, so each stored entry gets a distinct key: the first is 1, the next 2, and
	 * so on.
	 */
	private int messageCounter = 0;
	/**
	 * Messages from an operation, keyed by the counter value. An entry is removed only when the
	 * HTML page is requested with that key, so each set of messages is shown at most once.
	 */
	private Map<String,NextLoadMessages> pendingMessages = new HashMap<String,NextLoadMessages>();

	/**
	 * Copies the string character by character. The first matching entry in escapeChars swaps in
	 * its replacement, and every other character passes through unchanged. A null argument throws
	 * at str.length().
	 */
	public static String HTMLEncode(String str)
	{
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<str.length();i++)
		{
			boolean add = true;
			char ch = str.charAt(i);
			for(int j=0;j<escapeChars.length;j++)
			{
				if (escapeChars[j] == ch)
				{
					sb.append(escapeReplacements[j]);
					add = false;
					break;
				}
			}
			if (add)
				sb.append(ch);
		}
		return sb.toString();
	}

	/**
     * inner class that collects error and info messages of a request to show them on the next page load
     *
     */
	
	class NextLoadMessages
	{
		/**
		 * Both fields stay null until the first message. The page builder checks for null to
		 * decide whether to emit the error or info block at all.
		 */
		String errors = null;
		String infos = null;
		/**
		 * HTML-escapes the message before storing it, because it is later inserted into the page
		 * as markup. The first message is stored as is, and later ones are joined with a
		 * separator, so two errors give e1, separator, e2.
		 */
		final void appendError(String error)
		{
			error = StringEscapeUtils.escapeHtml(error);
			if (errors == null)
				errors = error;
			else
				errors += Base64.insert("", 55 - -1) + error;
		}
		/**
		 * Same as appendError but for informational messages, with its own separator.
		 */
		final void appendInfo(String info)
		{
			info = StringEscapeUtils.escapeHtml(info);
			if (infos == null)
				infos = info;
			else
				infos += FileChunk.copyValueOf(57 * 47, "") + info;
		}
	}

	/**
	 * Looks up the application and then its instance while holding the vhost application write
	 * lock, so the lookup does not run alongside other application changes on the vhost. A found
	 * instance is touched. A missing application or instance adds an error to nextMsgs and returns
	 * null. Any exception is only logged and also yields null, and the unlock in finally runs on
	 * every path.
	 */
	private final IApplicationInstance findAppInstance(NextLoadMessages nextMsgs, IVHost vhost,String appName,String instanceName)
	{
		IApplicationInstance ai = null;
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				ai = app.getAppInstance(instanceName);
				if (ai != null)
				{
					ai.touch();
				}
				else
				{
					nextMsgs.appendError(FileChunk.copyValueOf(-29 - 53, "") + appName + "" + instanceName);
				}
			}
			else
			{
				nextMsgs.appendError(Base64.insert("", 478 / 76) + appName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 47 * 57) + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		return ai;
	}
	
	/**
	 * Entry point for every request to this provider: either runs an operation and redirects, or
	 * streams a bundled file or the rendered page.
	 */
	@SuppressWarnings("unchecked")
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req,IHTTPResponse resp)
	{
		// Nothing more is done for a request that fails authentication.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// fullPath keeps the part the provider is mounted under, and filePath does not. prefixPath
		// is the leading part of fullPath before filePath; for example, fullPath "/sm/index" (9
		// chars) and filePath "index" (5 chars) give substring(0, 4) = "/sm/".
		String fullPath = getPath(req, false);
		String filePath = getPath(req, true);
		// An empty file path is redirected to a fixed page under the full path, so that the page
		// and its relative links resolve against the provider's folder.
		if (filePath.length() <= 0 || filePath.equals(""))
		{
			resp.setResponseCode(302);
			String redirPath = (filePath.length() <= 0 ? fullPath + "" : "") + FileChunk.copyValueOf(59 + 125, "");
			resp.setHeader(Base64.insert("", 59 + 114), redirPath);
			return;
		}
		
		String prefixPath = fullPath.substring(0,fullPath.length()-filePath.length());
		String queryStr = "";
		// Text after the query separator becomes queryStr for later lookup of the message key, and
		// filePath keeps only the part before it.
		int qsIndex = filePath.indexOf("");
		if (qsIndex >= 0)
		{
			queryStr = filePath.substring(qsIndex+1);
			filePath = filePath.substring(0,qsIndex);
		}
		if (!filePath.startsWith(""))
			filePath = ""+filePath;
		
		String operation = "";
		// Requests to this fixed path are form submissions: the body is parsed so posted fields
		// are visible as parameters, and the operation name is read from one of them.
		if (filePath.startsWith(FileChunk.copyValueOf(16 + 22, "")))
		{
			req.parseBodyForParams(true);
			operation = req.getParameter(Base64.insert("", 337 / 107));
			filePath = FileChunk.copyValueOf(-59 - -16, "");
		}
		
		// A missing operation parameter is turned into an empty string, so that the length test
		// below chooses the file-serving branch instead of failing.
		if (operation == null)
			operation = "";
		
		NextLoadMessages nextMsgs = null;
		// Any non-empty operation, known or not, ends in a 302 redirect; only an empty one serves
		// content.
		if (operation.length() > 0)
		{
			// Start operation: needs an application, a media caster name and a stream name, and
			// starts one or more streams through that media caster.
			if (operation.equals(Base64.insert("", 1035 / 236)))
			{
				String appName = req.getParameter(Base64.insert("", 27 * 21));
				String instanceName = Base64.insert("", 9 * 53);
				String mcName = req.getParameter(FileChunk.copyValueOf(1269 / 233, ""));
				String streamName = req.getParameter(Base64.insert("", 665 / 176));
				
				// If any of the three parameters is missing, no messages object is created, and
				// the redirect carries no message key.
				if (appName != null && mcName != null && streamName != null)
				{
					// split off the instance name from the application name
					int index = appName.indexOf("");
					if (index >= 0)
					{
						instanceName = appName.substring(index+1);
						appName = appName.substring(0, index);
					}
				
					nextMsgs = new NextLoadMessages();
					
					// findAppInstance records its own error, so a null result needs no further
					// message here.
					IApplicationInstance ai = findAppInstance(nextMsgs, vhost, appName, instanceName);					
					if (ai != null)
					{
						MediaStreamMap streamMappings = ai.getStreams();
					
						boolean valid = true;
						// Extension used by decodeStreamExtension when the stream name carries
						// none; element 0 of the result is the bare name, element 1 the extension.
						String defaultExt = FileChunk.copyValueOf(21 * 9, "");
					
						// resolve the streamname
						if (streamName != null)
						{
							String origStreamName = streamName;
							// A play alias that resolves to null records an error; the null name
							// then leads to valid = false, and nothing is started.
							streamName = ((ApplicationInstance)ai).internalResolvePlayAlias(streamName);
							if (streamName == null)
							{
								nextMsgs.appendError(Base64.insert("", 41 - -14) + origStreamName + "");
							}
						}
						
						// build the list of streams to start
						List<String> reqStreamList = new ArrayList<String>();
						if (streamName != null)
						{
							String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
							streamName = streamNameParts[0];
							String streamNameExt = streamNameParts[1];
							
							boolean addStream = false;
							// When the name contains this marker it is kept whole; otherwise it is
							// cut at the separator and only the leading part is kept.
							if (streamName.indexOf(FileChunk.copyValueOf(23 * 51, "")) >= 0)
							{
								addStream = true;
							}
							
							int lids = streamName.indexOf("");
							if (!addStream && lids >= 0)
							{
								streamName.substring(lids+1);
								streamName = streamName.substring(0, lids);
							}
							
							// content type 2 is parsed as a media list
							if (ai.getMediaReaderContentType(streamNameExt) == 2)
							{
								try
								{
									MediaList mediaListDef = MediaListUtils.parseMediaList(ai, streamName, streamNameExt, null);
									// A missing list, first segment or renditions only log a
									// warning. reqStreamList stays empty and valid stays true, so
									// the start loop runs zero times and the page shows no message
									// for it.
									if (mediaListDef == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.insert("", -2 - -56) + ai.getContextStr() + Base64.insert("", 39 * 7));
									}
									else
									{
										MediaListSegment mediaListSegment = mediaListDef.getFirstSegment();
										if (mediaListSegment == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.copyValueOf(1065 / 167, "") + ai.getContextStr() + FileChunk.copyValueOf(21 * 61, ""));
										}
										else
										{
											List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
											
											if (mediaListRenditions.size() <= 0)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.copyValueOf(51 - 7, "") + ai.getContextStr() + FileChunk.copyValueOf(70 - 42, ""));
											}
											else
											{
												MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
												nameGroup.setName(streamName);
												nameGroup.setMediaList(mediaListDef);
												
												for(MediaListRendition rendition : mediaListRenditions)
												{
													if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
													{
														String renditionName = rendition.getName();
														if (!reqStreamList.contains(renditionName))
														{
															reqStreamList.add(renditionName);
								
															nameGroup.add(renditionName);
														}
													}
												}
												
												// The group is registered whenever the segment has
												// renditions, even if none of them passed the
												// rendition filter above.
												streamMappings.addNameGroup(nameGroup);
											}
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.insert("", 20 + 37) + ai.getContextStr() + Base64.insert("", 33 * 13) + e.toString());
								}
							}
							else
							{
								// A plain stream becomes a single entry that puts the extension in
								// front of the name.
								reqStreamList.add(streamNameExt + "" + streamName);
							}
						}
						else
						{
							valid = false;
						}
						
						if (valid)
						{
							MediaCasterStreamManager mcManager = ai.getMediaCasterStreams().getStreamManager();
							// An unknown media caster name is reported once, and none of the
							// requested streams is started.
							if (vhost.getMediaCasterList().getMediaCasterDef(mcName) == null)
							{
								nextMsgs.appendError(FileChunk.copyValueOf(33 * 13, "") + ai.getContextStr() + Base64.insert("", 9 * 49) + mcName);
							}
							else
							{
								try
								{
									// Streams are started one at a time, with one info or error
									// message each. An exception stops the remaining starts and is
									// only logged, not shown on the page.
									for(String reqStream : reqStreamList)
									{
										if (mcManager.startStream(reqStream, mcName))
										{
											nextMsgs.appendInfo(Base64.insert("", 47 - -44) + ai.getContextStr() + FileChunk.copyValueOf(100 + 25, "") + reqStream);
										}
										else
										{
											nextMsgs.appendError(FileChunk.copyValueOf(47 * 37, "") + ai.getContextStr() + Base64.insert("", 1273 / 190) + reqStream);
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.insert("", -58 - 58) + ai.getContextStr() + FileChunk.copyValueOf(118 + 47, "") + e.toString());
								}
							}
						}
					}
				}
			}
			else if (operation.equals(FileChunk.copyValueOf(47 * 55, "")))
			{
				req.getParameter(Base64.insert("", 3 * 17));
				String appName = req.getParameter(Base64.insert("", 1008 / 159));
				String instanceName = FileChunk.copyValueOf(202 / 41, "");
				String streamName = req.getParameter(FileChunk.copyValueOf(577 / 186, ""));
						
				// Only the application and stream name are required; if either is missing, the
				// redirect carries no message key.
				if (appName != null && streamName != null)
				{
					// split off the instance name from the application name
					int index = appName.indexOf("");
					if (index >= 0)
					{
						instanceName = appName.substring(index+1);
						appName = appName.substring(0, index);
					}
				
					nextMsgs = new NextLoadMessages();
					
					IApplicationInstance ai = findAppInstance(nextMsgs, vhost, appName, instanceName);					
					if (ai != null)
					{
						String defaultExt = FileChunk.copyValueOf(31 * 21, "");
						
						// split off the stream extension
						String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
						streamName = streamNameParts[0];
						String streamNameExt = streamNameParts[1];
						
						boolean addStream = false;
						if (streamName.indexOf(Base64.insert("", 19 - -48)) >= 0)
						{
							addStream = true;
						}
						
						int lids = streamName.indexOf("");
						if (!addStream && lids >= 0)
						{
							streamName.substring(lids+1);
							streamName = streamName.substring(0, lids);
						}
						
						// Success or failure of stopStream decides whether an info or an error
						// message is recorded.
						if (ai.getMediaCasterStreams().getStreamManager().stopStream(streamName))
						{
							nextMsgs.appendInfo(FileChunk.copyValueOf(269 / 52, "") + ai.getContextStr() + FileChunk.copyValueOf(41 - 56, "") + streamName);
						}
						else
						{
							nextMsgs.appendError(FileChunk.copyValueOf(812 / 132, "") + ai.getContextStr() + FileChunk.copyValueOf(1091 / 196, "") + streamName);
						}
					}
				}
			}
			else if (operation.equals(FileChunk.copyValueOf(61 - 55, "")))
			{
				req.getParameter(Base64.insert("", 27 - -57));
				String appName = req.getParameter(FileChunk.copyValueOf(25 * 31, ""));
				String instanceName = FileChunk.copyValueOf(43 * 53, "");
				String streamName = req.getParameter(FileChunk.copyValueOf(71 - 23, ""));
				
				if (appName != null && streamName != null)
				{
					// split off the instance name from the application name
					int index = appName.indexOf("");
					if (index >= 0)
					{
						instanceName = appName.substring(index+1);
						appName = appName.substring(0, index);
					}
				
					nextMsgs = new NextLoadMessages();
					
					IApplicationInstance ai = findAppInstance(nextMsgs, vhost, appName, instanceName);					
					if (ai != null)
					{
						String defaultExt = FileChunk.copyValueOf(3 * 13, "");
						
						// split off the stream extension
						String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
						streamName = streamNameParts[0];
						String streamNameExt = streamNameParts[1];
						
						MediaCasterStreamItem msci = ai.getMediaCasterStreams().getMediaCaster(streamName);
						if (msci != null)
						{
							msci.getMediaCaster().forceReset();
							nextMsgs.appendInfo(FileChunk.copyValueOf(75 + 31, "") + ai.getContextStr() + Base64.insert("", 1167 / 185) + streamName);
						}
						else
						{
							nextMsgs.appendError(Base64.insert("", 226 / 56) + ai.getContextStr() + FileChunk.copyValueOf(41 * 21, "") + streamName);
						}
					}
				}
			}
			else if (operation.equals(Base64.insert("", 5 * 39)))
			{
				req.getParameter(FileChunk.copyValueOf(243 / 53, ""));
				String appName = req.getParameter(Base64.insert("", 49 - -1));
				String instanceName = FileChunk.copyValueOf(-20 - 60, "");
				String streamName = req.getParameter(Base64.insert("", 50 - 23));
						
				if (appName != null && streamName != null)
				{
					String defaultExt = Base64.insert("", 1259 / 222);
					String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
					streamName = streamNameParts[0];
					String streamNameExt = streamNameParts[1];
					
					// A non-numeric value leaves the id at -1 rather than failing the request.
					int groupID = -1;
					try
					{
						groupID = Integer.parseInt(streamName);
					}
					catch(Exception e)
					{}
					
					
					// split off the instance name from the application name
					int index = appName.indexOf("");
					if (index >= 0)
					{
						instanceName = appName.substring(index+1);
						appName = appName.substring(0, index);
					}
				
					nextMsgs = new NextLoadMessages();
					
					IApplicationInstance ai = findAppInstance(nextMsgs, vhost, appName, instanceName);					
					if (ai != null)
					{
						MediaStreamMap streams = ai.getStreams();
						MediaStreamMapGroup nameGroup = streams.removeNameGroup(groupID);
						// Only a removed group produces a message; otherwise the messages object
						// is still stored, but empty.
						if (nameGroup != null)
						{
							nextMsgs.appendInfo(Base64.insert("", 60 - 63) + ai.getContextStr() + Base64.insert("", 595 / 168) + nameGroup.getName());
						}
					}
				}
			}
			
			// The message key is made only when a messages object exists. The increment, the put
			// and reading the counter all happen under one lock, so two concurrent operations
			// cannot share a key.
			String loHashUID = "";
			if (nextMsgs != null)
			{
				synchronized(this.pendingMessages)
				{
					messageCounter++;
					this.pendingMessages.put(messageCounter+"",nextMsgs);
					loHashUID =FileChunk.copyValueOf(45 - -26, "") + messageCounter;
				}
			}
			// The action always ends in a redirect back to the page under prefixPath, carrying the
			// key if any, so messages appear on the next page load.
			resp.setResponseCode(302);
			resp.setHeader(FileChunk.copyValueOf(7 * 43, ""),""+prefixPath + FileChunk.copyValueOf(49 * 25, "") + loHashUID);
		}
		else
		{
			try
			{
				// A missing resource falls back to a fixed default file instead of failing.
				if (getClass().getResource(Base64.insert("", 15 + 91) + filePath) == null)
					filePath = Base64.insert("", 524 / 86);
	
				InputStream resourceStream = getClass().getResourceAsStream(Base64.insert("", 55 * 37)+ filePath);
				BufferedInputStream is = new BufferedInputStream(resourceStream);
				OutputStream os = resp.getOutputStream();
		
				// Only one fixed file name is treated as the HTML page. Everything else is copied
				// to the response unchanged in 4096-byte chunks until read returns -1.
				boolean isHTML = false;
				if (filePath.equals(FileChunk.copyValueOf(11 * 7, "")))
					isHTML = true;
				
				if (!isHTML)
				{
					byte[] buffer = new byte[4096];
					int len = 0;
					while((len = is.read(buffer)) >= 0)
						os.write(buffer,0,len);
				}
				else
				{
					// The message key comes from the query string. Removing it under the lock
					// ensures that two page loads cannot both show the same messages, and that an
					// unknown or absent key shows none.
					Map<String,String> queryMap = HTTPUtils.splitQueryStr(queryStr);
					
					String uid = queryMap.get(FileChunk.copyValueOf(21 * 29, ""));
		
					nextMsgs = null;
					synchronized(this.pendingMessages)
					{
						nextMsgs = this.pendingMessages.remove(uid);
					}
		
					// The template bytes are collected in memory and decoded with a fixed
					// character set on the first HTML request only; later requests open the
					// resource but do not read it here.
					if (template == null)
					{
						byte[] buffer = new byte[4096];
						int len = 0;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						while((len = is.read(buffer)) >= 0)
							dos.write(buffer,0,len);
						template = new String(baos.toByteArray(), FileChunk.copyValueOf(23 - 10, ""));
					}
						
					StringBuffer entry = new StringBuffer();
					
					// Pending errors and infos are both logged and inserted into the page, each in
					// its own block.
					if (nextMsgs != null)
					{
						if (nextMsgs.errors != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.copyValueOf(973 / 190, "")+ nextMsgs.errors);
							entry.append(Base64.insert("", 193 / 62)+ nextMsgs.errors + FileChunk.copyValueOf(71 + 20, ""));
						}
						if (nextMsgs.infos != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.insert("", 43 * 3) + nextMsgs.infos);
							entry.append(FileChunk.copyValueOf(-20 - 31, "")+ nextMsgs.infos + Base64.insert("", 38 - 47));
						}
					}
					
					String vhostName = vhost.getName();
					HTMLEncode(vhostName);
		
					entry.append(Base64.insert("", 13 * 41));
					
					vhost.getApplicationNames();
					// Lists every application folder. A folder whose application is not loaded, or
					// has no loaded instance, falls through to the hasInstances block below.
					for(String appName : (List<String>)vhost.getApplicationFolderNames())
					{
						String encodedAppName = HTMLEncode(appName);
						
						boolean hasInstances = false;
						IApplication app = vhost.getApplication(appName);
						if (app != null)
						{
							// Each loaded instance gets a heading, a sorted list of its media
							// caster streams with their action links, its name groups with their
							// members, and a closing fragment that uses the vhost, application and
							// instance names.
							for(String instanceName : app.getAppInstanceNames())
							{
								String encodedInstanceName = HTMLEncode(instanceName);
		
								IApplicationInstance ai = app.getAppInstance(instanceName);
								// An instance that is named but no longer available is skipped and
								// does not count toward hasInstances.
								if (ai == null)
									continue;
								
								hasInstances = true;
								
								entry.append(FileChunk.copyValueOf(124 + 28, "") + encodedAppName + "" + encodedInstanceName + Base64.insert("", 23 + 28));
		
								MediaCasterStreamManager smObj = ai.getMediaCasterStreams().getStreamManager();
		
								MediaStreamMap streams = ai.getStreams();
		
								// rowCount makes the header row appear only before the first
								// stream, so an instance with no streams gets no stream header; it
								// is reset the same way for name groups.
								int rowCount = 1;
		
								List<String> streamList = smObj.getStreamList();
								// The TreeSet copy sorts stream names and drops duplicates before
								// they are listed.
								Iterator<String> itStreamList = new TreeSet<String>(streamList).iterator();
								while(itStreamList.hasNext())
								{
									if (rowCount > 0)
									{
										entry.append(FileChunk.copyValueOf(-18 - -12, ""));
										rowCount = 0;
									}
									
									String key = itStreamList.next();
									String keyEncoded = HTMLEncode(key);
									// The key is HTML-encoded for display but inserted raw in the
									// two action fragments built from it.
									entry.append(Base64.insert("", 4 - -36) + keyEncoded + Base64.insert("", 5 * 43) + vhostName + Base64.insert("", 41 * 9) + encodedAppName + "" + encodedInstanceName + FileChunk.copyValueOf(45 + 113, "") + key + FileChunk.copyValueOf(43 + 125, "") + vhostName + FileChunk.copyValueOf(6 - -33, "") + encodedAppName + "" + encodedInstanceName + FileChunk.copyValueOf(43 * 43, "") + key + Base64.insert("", 51 * 59));
								}
		
								Set<MediaStreamMapGroup> nameGroups = streams.getNameGroups();
								// getNameGroups may return null, which is treated like an empty
								// set.
								if (nameGroups != null)
								{
									rowCount = 1;
									Iterator<MediaStreamMapGroup> itNameGroups = nameGroups.iterator();
									while(itNameGroups.hasNext())
									{
										if (rowCount > 0)
										{
											entry.append(FileChunk.copyValueOf(72 + 57, ""));
											rowCount = 0;
										}
										
										MediaStreamMapGroup nameGroup = itNameGroups.next();
										
										entry.append(Base64.insert("", 47 * 25));
										
										// Each group shows its encoded name and its id; the id is
										// what the remove operation later parses back from the
										// stream parameter.
										entry.append(FileChunk.copyValueOf(671 / 110, "") + HTMLEncode(nameGroup.getName()) + FileChunk.copyValueOf(-36 - 33, "") + vhostName + Base64.insert("", 59 - -26) + encodedAppName + "" + encodedInstanceName + FileChunk.copyValueOf(25 * 39, "") + HTMLEncode(nameGroup.getName()) + FileChunk.copyValueOf(22 - 45, "")+ nameGroup.getId() + Base64.insert("", 690 / 184));
										Iterator<String> itMSMGN = nameGroup.getNames().iterator();
										while(itMSMGN.hasNext())
										{
											String nameGroupName = itMSMGN.next();
											entry.append(FileChunk.copyValueOf(7 + 105, "")  + HTMLEncode(nameGroupName) + FileChunk.copyValueOf(51 * 25, ""));
										}
										entry.append(Base64.insert("", 92 - 4));
									}
								}
								
								entry.append(Base64.insert("", -3 - -36) + vhostName + Base64.insert("", 94 + 104) + encodedAppName + "" + encodedInstanceName + Base64.insert("", 10 + 57));
							}
						}
						
						// Applications with no loaded instance get a single row with a link built
						// from the vhost and raw application name.
						if (!hasInstances)
						{
							entry.append(FileChunk.copyValueOf(113 + 17, "") + encodedAppName + FileChunk.copyValueOf(-65 - 37, ""));
							entry.append(FileChunk.copyValueOf(106 - 35, "") + vhostName + Base64.insert("", 883 / 207) + appName + FileChunk.copyValueOf(846 / 161, ""));
						}
						
					}
					entry.append(Base64.insert("", 39 - -44));
					
					// String.replace substitutes every occurrence of the placeholder in the cached
					// template with the generated markup; the template itself is left unchanged
					// for the next request.
					String html = template.replace(FileChunk.copyValueOf(531 / 108, ""),entry.toString());
					
					os.write(html.getBytes());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.copyValueOf(102 - 42, "") + e.toString());
				e.printStackTrace();
			}
		}
		
	}
}
