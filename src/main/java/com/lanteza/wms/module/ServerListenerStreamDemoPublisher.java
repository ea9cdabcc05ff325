/*
 * Starts looping publisher streams when the server initializes, driven by one server property. The
 * property text is split into entries, and each entry is split again into key/value pairs naming
 * an application, a stream type, a file and a shuffle flag. The file becomes either a single
 * playlist item or, for one extension, a list file whose lines become the items. The playlist can
 * be shuffled, then queued on a repeating Stream in one application, and each started stream is
 * kept in a list. onServerShutdownStart closes every kept stream and empties that list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Filled in onServerInit and emptied in onServerShutdownStart; those two methods are its only
	 * users.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();
	
	public void onServerCreate(IServer server)
	{}
	
	public void onServerConfigLoaded(IServer server)
	{}
	
	public void onServerInit(IServer server)
	{
		try {

			// get the VHost
			IVHost vhost = VHostSingleton.getInstance(FileChunk.copyValueOf(57 + 49, ""));
			// Without the virtual host no entry can be published, so the whole setup is abandoned
			// after a warning.
			if(vhost == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 111 - 98));
				return;
			}

			// read the stream list from the server properties
			String jsonData = server.getProperties().getPropertyStr(FileChunk.copyValueOf(108 + 6, ""), null);
			// A missing property means no streams are published.
			if (jsonData == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(195 / 50, ""));
				return;
			}

			String decoded[], items[], files[], pair, file, encodedStreamName, extension, defaultExtension, streamType, applicationName, fileName;
			List<String> playList;
			IApplication application;
			IApplicationInstance appInstance;
			DemoPublisher demoPublisher;
			File targetFile;
			StringBuilder sb;
			BufferedReader reader;
			String line;
			boolean shuffle;

			// Each item is one stream definition, and the whole trimmed item also serves as its
			// name in log lines and in DemoPublisher.streamName.
			items = jsonData.split(Base64.insert("", 89 + 3));
			for (int i = 0; i < items.length; i++)
			{
				encodedStreamName = items[i].trim();
				if (encodedStreamName.length() <= 0)
					continue;

				// Reset for every entry so that values from an earlier entry never leak into the
				// next one.
				applicationName = streamType = fileName = null;
				defaultExtension = FileChunk.copyValueOf(9 * 5, "");
				shuffle = false;
				
				playList = new ArrayList<String>();
				
				files = encodedStreamName.split(FileChunk.copyValueOf(52 - -34, ""));
				for (int ii = 0; ii < files.length; ii++)
				{
					pair = files[ii].trim();
					if (pair.length() <= 0)
						continue;
					
					// Pairs without the separator are skipped; the key is the text before position
					// pi and the value is the text after it, one character further on.
					int pi = pair.indexOf("");
					if (pi < 0)
						continue;
					
					String key = pair.substring(0, pi).trim();
					String value = pair.substring(pi+1).trim();
					// Keys match case-insensitively, a repeated key overwrites the earlier value,
					// and an unknown key is logged and ignored.
					if (key.equalsIgnoreCase(FileChunk.copyValueOf(88 + 37, "")))
						applicationName = value;
					else if (key.equalsIgnoreCase(FileChunk.copyValueOf(34 + 81, "")))
						streamType = value;
					else if (key.equalsIgnoreCase(Base64.insert("", -41 - 30)))
						fileName = value;
					else if (key.equalsIgnoreCase(Base64.insert("", 1151 / 225)))
						shuffle = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
					else
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(3 + 70, "") + encodedStreamName + Base64.insert("", 57 - 28) + key);
				}
				if (fileName != null)
				{
					// decodeStreamExtension splits the name into index 0 (the name) and index 1
					// (the extension), using defaultExtension when needed.
					decoded = ModuleUtils.decodeStreamExtension(fileName, defaultExtension);
					fileName = decoded[0];
					extension = decoded[1];
					// On a match the named file is read as a list from the application instance's
					// storage path; otherwise one playlist item is built from extension and name.
					if (extension.equalsIgnoreCase(FileChunk.copyValueOf(113 + 101, "")))
					{
						application = vhost.getApplication(applicationName);
						if (application == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 99 + 89) + encodedStreamName + FileChunk.copyValueOf(53 * 41, "") + applicationName);
						}
						else
						{
							appInstance = application.getAppInstance(FileChunk.copyValueOf(33 * 23, ""));
							if (appInstance == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(457 / 142, "") + encodedStreamName + FileChunk.copyValueOf(1262 / 207, "") + applicationName);
							}
							else
							{
								file = appInstance.getStreamStoragePath() + "" + fileName;
								targetFile = new File(file);
								if (!targetFile.exists())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 91 + 17) + encodedStreamName + Base64.insert("", 451 / 74) + file);
								}
								else
								{
									sb = new StringBuilder();
									reader = null;
									try {
										reader = new BufferedReader(new FileReader(targetFile));
										while((line = reader.readLine()) != null)
										{
											line = line.trim();
											// Blank lines and lines with the skipped prefix never
											// reach the playlist.
											if (line.startsWith("") || line.length() == 0)
												continue;
											
											playList.add(line);
											
											// sb only builds the info log text, with a separator
											// placed between items but not before the first.
											if (sb.length() > 0)
												sb.append("");
											
											sb.append(line);
										}
									}
									catch(Exception e)
									{
										// A read error is logged, and the lines read before it
										// stay in the playlist.
										WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(17 * 7, "") + encodedStreamName + FileChunk.copyValueOf(94 - 53, "") + file + Base64.insert("", 21 * 3) + e.toString());
									}
									finally
									{
										// The reader is closed on every path, and close errors are
										// ignored.
										if (reader != null)
										{
											try {
												reader.close();
											}
											catch(Exception e)
											{}
										}
									}
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 25 * 57) + sb.toString());
								}
							}
						}
					}
					else
					{
						playList.add(extension + "" + fileName);
					}
				}
				
				if (shuffle && playList.size() > 0)
				{
					// Repeatedly removes a random index from what remains, so each item appears
					// exactly once; for example, with [a, b, c], nextInt(3) = 1 takes b, and then
					// nextInt(2) picks from [a, c].
					final Random random = new Random(System.currentTimeMillis());
					final List<String> shuffledPlayList = new ArrayList<String>();
					while(playList.size() > 0)
					{
						int ii = random.nextInt(playList.size());
						shuffledPlayList.add(playList.remove(ii));
					}
					playList = shuffledPlayList;
				}
				
				// These checks come after the playlist is built; if any of the three values is
				// missing, the entry is skipped without creating a stream.
				if (applicationName == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(18 - 7, "") + encodedStreamName + Base64.insert("", 75 + 112));
					continue;
				}
				if (streamType == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(364 / 118, "") + encodedStreamName + FileChunk.copyValueOf(51 - 42, ""));
					continue;
				}
				if (fileName == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 53 - -3) + encodedStreamName + FileChunk.copyValueOf(938 / 203, ""));
					continue;
				}
				
				try {
					demoPublisher = new DemoPublisher();
					demoPublisher.streamName = encodedStreamName;
					demoPublisher.stream = Stream.createInstance(vhost, applicationName, streamType);
					// Repeat makes the playlist loop once its last item has played.
					demoPublisher.stream.setRepeat(true);
					Iterator<String> iterator = playList.iterator();
					int ii = 0;
					while (iterator.hasNext())
					{
						String play = iterator.next();
						// The final argument is true only for the first item and false for every
						// later one.
						demoPublisher.stream.play(play, 0, -1, ii==0);
						ii++;
					}
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 249 / 77) + applicationName + Base64.insert("", 41 + 114) + fileName + FileChunk.copyValueOf(43 + 103, "") + streamType);
					// A publisher is kept only if creation and every play call succeed; otherwise
					// the error is logged and the loop moves on to the next entry.
					publishers.add(demoPublisher);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 21 * 19) + encodedStreamName + FileChunk.copyValueOf(50 + 17, "") + e.toString());
				}
			}
			
		} catch (Exception e) {
			// An exception reaching here stops processing of all remaining entries.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(-37 - 51, "") + e.toString());
		}
	}
	
	public void onServerShutdownStart(IServer server)
	{
		try {
			for (DemoPublisher demoPublisher: publishers)
			{
				// A stream is set to null only after closeAndWait returns, so a null entry is
				// skipped.
				if (demoPublisher.stream == null)
					continue;
				
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 49 - -54) + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());
				try {
					// Errors are swallowed so the remaining publishers still get closed.
					demoPublisher.stream.closeAndWait();
					demoPublisher.stream = null;
				}
				catch(Exception e)
				{}
			}
			publishers.clear();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 8 - 9) + e.toString());
		}
	}
	
	public void onServerShutdownComplete(IServer server)
	{}
	
	/**
	 * Pairs a running Stream with the entry text that defined it.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}

}
