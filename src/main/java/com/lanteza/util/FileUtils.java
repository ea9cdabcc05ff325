/*
 * Static file helpers: renaming a file aside under the first unused numbered name, deleting a
 * directory tree bottom-up, copying bytes along with the modification time, and replacing control
 * and reserved characters in file names.
 */
package com.lanteza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
	public static void versionFile(File file)
	{
		if (file == null || !file.exists())
			return;
		String name = file.getName();
		String base = name;
		String ext = "";
		// Only a dot after the first character splits off an extension, so "log.txt" probes
		// "log_0.txt", "log_1.txt" and onward, while ".cfg" probes ".cfg_0".
		int dot = name.lastIndexOf('.');
		if (dot > 0)
		{
			base = name.substring(0, dot);
			ext = name.substring(dot);
		}
		File dir = file.getAbsoluteFile().getParentFile();
		int version = 0;
		File target = null;
		do
		{
			target = new File(dir, base + "_" + version + ext);
			version++;
		}
		while (target.exists());
		file.renameTo(target);
	}

	public static boolean deleteDirectory(File dir)
	{
		if (dir == null || !dir.exists())
			return true;
		// Children go first because a directory must be empty before delete succeeds; the returned
		// flag reflects only the final delete of dir itself.
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
		}
		return dir.delete();
	}

	public static void copyFile2(File src, File dst) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[64 * 1024];
			int len;
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
			out.flush();
		}
		finally
		{
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
		dst.setLastModified(src.lastModified());
	}

	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuilder ret = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Characters below 0x20 and any of \ / : * ? " < > | become '_', so "a/b?.txt" turns
			// into "a_b_.txt".
			if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0)
				ret.append('_');
			else
				ret.append(c);
		}
		return ret.toString();
	}
}
