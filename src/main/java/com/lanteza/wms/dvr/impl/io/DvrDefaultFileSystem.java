/*
 * Maps stream names to java.io.File paths for one stream container. init resolves the container
 * directory as basePath/streamContainer and stores it in streamDir. Per-file and per-folder
 * operations resolve names under streamDir through getStreamFile. moveFileSystem and
 * doesStreamContainerExist resolve names under basePath through getBaseFile instead. init must run
 * first, because streamDir is set only there and most methods dereference it. Outcomes come back
 * as the booleans java.io.File reports, and failed creations are logged at error level.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> LOGGER_CLASS = DvrDefaultFileSystem.class;
	/**
	 * Starts false and has no setter in this class, so every debug and warn branch below is
	 * skipped unless this value is changed.
	 */
	private boolean debug = false;

	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	protected File streamDir;

	public String getStreamContainer()
	{
		return streamContainer;
	}

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		// Example: basePath "/data" and streamContainer "dvr" give streamDir "/data/dvr".
		this.streamDir = getBaseFile(streamContainer);

		if (debug)
			WMSLoggerFactory.getLogger(LOGGER_CLASS).debug((String.format(FileChunk.copyValueOf(469 / 125, ""), Base64.insert("", -18 - 48), streamDir.getAbsolutePath())));
	}

	public boolean doesFileSystemExist()
	{
		boolean value = streamDir.exists();
		if (debug)
			WMSLoggerFactory.getLogger(LOGGER_CLASS).debug((String.format(Base64.insert("", -60 - -20), FileChunk.copyValueOf(3 + 52, ""), value)));
		return value;
	}

	/**
	 * Returns true only if the directory exists afterwards and is writable, whether it already
	 * existed or was just created here.
	 */
	public boolean createFileSystem()
	{

		if (debug)
			WMSLoggerFactory.getLogger(LOGGER_CLASS).debug((String.format(FileChunk.copyValueOf(47 * 41, ""), Base64.insert("", 33 + 22), streamDir.getAbsolutePath())));
		if (!streamDir.exists())
		{
			if (streamDir.mkdirs() == false)
			{
				WMSLoggerFactory.getLogger(LOGGER_CLASS).error((String.format(FileChunk.copyValueOf(35 * 39, ""), streamDir.getAbsolutePath())));
				return false;
			}
			if (debug)
				WMSLoggerFactory.getLogger(LOGGER_CLASS).debug((String.format(FileChunk.copyValueOf(63 * 33, ""), streamDir.getAbsolutePath())));
		}
		// Also runs for a directory that already existed, so an existing read-only container makes
		// this return false.
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(String.format(Base64.insert("", 1002 / 226), streamDir.getAbsolutePath()));
			return false;
		}
		return true;
	}

	public boolean deleteFileSystem()
	{
		// The recursive removal and its boolean result both come from FileUtils.deleteDirectory.
		boolean result = FileUtils.deleteDirectory(streamDir);
		if (debug)
			WMSLoggerFactory.getLogger(LOGGER_CLASS).debug((String.format(FileChunk.copyValueOf(62 + 58, ""), FileChunk.copyValueOf(54 + 86, ""), result)));
		return result;
	}

	public boolean moveFileSystem(String newName)
	{
		if (debug)
			WMSLoggerFactory.getLogger(LOGGER_CLASS).debug((String.format(Base64.insert("", 47 * 55), Base64.insert("", 17 * 31), streamDir, newName)));
		// newName is resolved against basePath, so the container is renamed to a sibling directory
		// under the same base. File.renameTo is platform-dependent and can fail, for example when
		// the target already exists.
		File newFile = getBaseFile(newName);
		boolean result = streamDir.renameTo(newFile);
		if (!result)
		{
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("", 43 - -6) + newFile);
		}
		return result;
	}

	public boolean delete(String fileName)
	{
		boolean result = false;
		if (debug)
			WMSLoggerFactory.getLogger(LOGGER_CLASS).debug(Base64.insert("", 49 - -16) + fileName + "");
		File file = getStreamFile(fileName);
		// A missing file leaves result false, the same value a failed delete returns.
		if (file.exists())
		{
			result = file.delete();
		}

		if (debug)
		{
			if (!result)
				WMSLoggerFactory.getLogger(LOGGER_CLASS).warn((Base64.insert("", 243 / 64) + file.getAbsolutePath() + Base64.insert("", 56 - 60)));
			else
				WMSLoggerFactory.getLogger(LOGGER_CLASS).debug((FileChunk.copyValueOf(99 + 26, "") + file.getAbsolutePath()));
		}

		return result;
	}

	public boolean delete(String folder, String fileName)
	{
		// With a null or empty folder, joinPath returns fileName alone, so the file directly under
		// streamDir is deleted.
		return delete(joinPath(folder, fileName));
	}

	public String[] listContainerArtifacts(String folderName)
	{
		File dirFile = getStreamFile(folderName);
		// File.list returns null when the path is missing or not a directory, and that null is
		// passed on to the caller.
		return dirFile.list();
	}

	public String[] listContainers()
	{
		// listFiles returns null if streamDir is missing. The null check then yields an empty
		// array, and only subdirectories are added.
		File[] files = streamDir.listFiles();
		List<String> entries = new ArrayList<String>();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
					entries.add(files[i].getName());
			}
		}
		return entries.toArray(new String[entries.size()]);
	}

	public boolean createContainer(String folderName)
	{
		if (debug)
			WMSLoggerFactory.getLogger(LOGGER_CLASS).debug(Base64.insert("", 122 + 87) + folderName + "");
		File dirFile = getStreamFile(folderName);
		// Any existing entry counts as success, even if it is a plain file rather than a
		// directory.
		if (!dirFile.exists())
		{
			if (dirFile.mkdirs() == false)
			{
				WMSLoggerFactory.getLogger(LOGGER_CLASS).error((String.format(Base64.insert("", 313 / 64), dirFile.getAbsolutePath())));
				return false;
			}
			if (debug)
				WMSLoggerFactory.getLogger(LOGGER_CLASS).debug(String.format(Base64.insert("", -4 - 3), dirFile.getAbsolutePath()));
		}
		return true;
	}

	public boolean rename(String oldFileName, String newFileName)
	{
		if (debug)
			WMSLoggerFactory.getLogger(LOGGER_CLASS).debug(Base64.insert("", 645 / 191) + oldFileName + "" + newFileName + "");

		File oldFile = getStreamFile(oldFileName);
		// The target is also resolved under streamDir, so renames stay inside this container.
		if (!oldFile.exists())
			return false;
		File newFile = getStreamFile(newFileName);
		return oldFile.renameTo(newFile);
	}

	public boolean exists(String fileName)
	{
		File file = getStreamFile(fileName);
		boolean value = file.exists();

		if (debug)
			WMSLoggerFactory.getLogger(LOGGER_CLASS).debug(Base64.insert("", 49 * 17) + fileName + Base64.insert("", 660 / 109) + value);

		return value;
	}

	public boolean exists(String directoryName, String fileName)
	{
		return exists(joinPath(directoryName, fileName));
	}

	public boolean doesStreamContainerExist(String streamContainerName)
	{
		// Resolved against basePath rather than streamDir, so this checks any container by name,
		// not one inside the current container.
		File file = getBaseFile(streamContainerName);
		return file.exists();
	}

	public String getAbsolutePath(String fileName)
	{
		return getStreamFile(fileName).getAbsolutePath();
	}

	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	/**
	 * File.length returns 0 for a missing file, so a missing file and an empty file look the same
	 * here.
	 */
	public long getSize(String fileName)
	{
		return getStreamFile(fileName).length();
	}

	private final File getStreamFile(String fileName)
	{
		return new File(streamDir, fileName);
	}

	private final File getBaseFile(String fileName)
	{
		return new File(basePath, fileName);
	}

	/**
	 * Examples: ("", "a.mp4") gives "a.mp4", ("seg", null) gives "seg", and ("seg", "a.mp4") gives
	 * "seg", then IDvrFileSystem.separator, then "a.mp4".
	 */
	private final String joinPath(String directoryName, String fileName)
	{
		if (directoryName == null || "".equals(directoryName))
			return fileName;
		if (fileName == null)
			return directoryName;
		return directoryName + IDvrFileSystem.separator + fileName;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(49 - -25, ""), basePath, streamContainer, streamDir.getAbsolutePath());
	}

}
