/*
 * Hands out distinct positive int ids under one lock; a set records the ids in use until they are
 * released.
 */
package com.lanteza.util;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	private Random random = new Random();
	private Set<Integer> usedIds = new HashSet<Integer>();

	public synchronized int getNextId()
	{
		while (true)
		{
			// nextInt yields 0 to MAX_VALUE-1; zero and ids already taken are drawn again.
			int id = this.random.nextInt(Integer.MAX_VALUE);
			if (id > 0 && this.usedIds.add(Integer.valueOf(id)))
				return id;
		}
	}

	public synchronized int tryToGetId(int id)
	{
		if (id > 0 && this.usedIds.add(Integer.valueOf(id)))
			return id;
		return -1;
	}

	public synchronized void releaseId(int id)
	{
		this.usedIds.remove(Integer.valueOf(id));
	}
}
