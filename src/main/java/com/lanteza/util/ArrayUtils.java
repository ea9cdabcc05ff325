/*
 * Null-tolerant length and emptiness checks for byte arrays, treating null as empty.
 */
package com.lanteza.util;

public class ArrayUtils
{
	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}

	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}
}
