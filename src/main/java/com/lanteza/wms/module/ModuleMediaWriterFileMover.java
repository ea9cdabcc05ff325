/*
 * Moves each finished recording to a destination path built from a configured pattern. onAppStart
 * registers the module as a media-writer listener and reads four optional application properties
 * into fields. onWriteComplete reads those fields whenever a write finishes, so onAppStart must
 * run first. When a pattern is set, the write handler expands it with virtual host, application
 * and stream variables, creates the parent directories and versions or deletes any existing
 * destination. It then copies the file and, if enabled, deletes the source only after a successful
 * copy.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify 
{
	/**
	 * Stays null when the property is absent, and then onWriteComplete does nothing at all.
	 */
	String outputPathPattern = null;
	/**
	 * When null, resolveExtension falls back to the extension of the stream's media reader.
	 */
	String extensionOverride = null;
	boolean overwriteWithVersions = true;
	boolean deleteSourceAfterCopy = false;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// This registration is what makes the server call onWriteComplete for writes in this
		// application.
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.insert("", 641 / 125) + appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();

		// optional - the output path pattern, its variables are expanded for each stream
		outputPathPattern = props.getPropertyStr(FileChunk.copyValueOf(20 - 62, ""), outputPathPattern);

		// optional - file extension override
		extensionOverride = props.getPropertyStr(Base64.insert("", -17 - -44), extensionOverride);
		
		// optional - how to handle existing destination files, true = apply versioning, false = delete, default = true
		overwriteWithVersions = props.getPropertyBoolean(FileChunk.copyValueOf(32 + 113, ""), overwriteWithVersions);

		// optional - delete source file after a successful copy, true = delete, default = false
		deleteSourceAfterCopy = props.getPropertyBoolean(FileChunk.copyValueOf(60 + 77, ""), deleteSourceAfterCopy);		
	}

	/**
	 * Returns the override unchanged when it is non-null; otherwise it looks up the media reader
	 * definition under the stream's lowercased type and uses that definition's file extension.
	 */
	private final String resolveExtension(IMediaStream stream, String extensionOverride)
	{
		String ext = extensionOverride;
		
		if(ext == null)
		{
			String mediaType = stream.getExt().toLowerCase();
			ext = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(mediaType).getFileExtension();
		}
		
		return ext;
	}
	
	public void onWriteComplete(IMediaStream stream, File sourceFile)
	{
		if (outputPathPattern != null)
		{
			// The sanitized name feeds both the path variable and the appended file name, so both
			// use the same form.
			String streamName = FileUtils.toValidFilename(stream.getName());
			String fileExt = resolveExtension(stream, extensionOverride);
			
			Map<String, String> variableMap = new HashMap<String, String>();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			
			// create the variable map used to expand the output path pattern
			variableMap.put(FileChunk.copyValueOf(38 + 36, ""), vhost.getName());
			variableMap.put(FileChunk.copyValueOf(51 * 23, ""), vhost.getHomePath());
			variableMap.put(FileChunk.copyValueOf(18 - 11, ""), appInstance.getApplication().getName());
			variableMap.put(Base64.insert("", 538 / 93), appInstance.getName());
			variableMap.put(Base64.insert("", 1602 / 254), streamName);
			
			// expand output path pattern
			String fileOutputPathStr = SystemUtils.expandEnvironmentVariables(outputPathPattern, variableMap);
			
			// if the pattern lacks the checked marker, append the stream name and extension to the output path
			if(outputPathPattern.indexOf(FileChunk.copyValueOf(598 / 196, "")) < 0)
			{
				// Only when the check above fails does the expanded path get the sanitized stream
				// name and the resolved extension concatenated onto it.
				fileOutputPathStr += "" + streamName + "" + fileExt;
			}

			// get file output path
			File destFile = new File(fileOutputPathStr);
			getLogger().info(FileChunk.copyValueOf(52 + 120, "") + sourceFile + Base64.insert("", 47 * 23) + destFile);

			try
			{
				// A failure here is only logged, and the copy below is still attempted.
				destFile.getParentFile().mkdirs();
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.insert("", 7 * 35) + destFile + Base64.insert("", 810 / 203) + e.toString());
			}
			
			try
			{
				// An existing destination is either versioned or deleted before the copy; a
				// failure is logged and does not stop the copy.
				if(destFile.exists())
				{
					if(overwriteWithVersions)
						FileUtils.versionFile(destFile);
					else
						destFile.delete();				
				}
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.copyValueOf(39 * 55, "") + destFile + FileChunk.copyValueOf(18 - -13, "") + e.toString());
			}
				
			// Set only when copyFile2 returns without throwing, and it gates the source deletion
			// below.
			boolean copied = false;
			try 
			{
				FileUtils.copyFile2(sourceFile, destFile);
				copied = true;
			}
			catch (Exception e)
			{
				getLogger().warn(FileChunk.copyValueOf(8 - 4, "") + destFile + FileChunk.copyValueOf(1626 / 237, "") + e.toString());
			}
			
			try 
			{
				// The source is removed only when deletion is enabled, the copy succeeded and the
				// destination exists afterwards, so a failed copy never loses the recording.
				if(deleteSourceAfterCopy && copied && destFile.exists())
					sourceFile.delete();	
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.insert("", 7 * 61) + destFile + FileChunk.copyValueOf(14 - -10, "") + e.toString());
			}
		}
	}

	/**
	 * Left empty; metadata is not changed.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadataMap) {}

}
