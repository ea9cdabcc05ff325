/*
 * Extends RandomAccessFile but passes the mode through checkMode first. Anything other than r, rw,
 * rws or rwd, including null, becomes read-only r instead of causing the constructor to throw.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, checkMode(mode));
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, checkMode(mode));
	}

	private static String checkMode(String mode)
	{
		if ("r".equals(mode) || "rw".equals(mode) || "rws".equals(mode) || "rwd".equals(mode))
			return mode;
		return "r";
	}
}
