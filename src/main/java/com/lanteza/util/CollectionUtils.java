/*
 * Null-tolerant emptiness and size checks for any Collection, treating null as empty.
 */
package com.lanteza.util;

import java.util.Collection;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}
}
