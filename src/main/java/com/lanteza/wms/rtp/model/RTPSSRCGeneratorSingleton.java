/*
 * Process-wide source of random 32-bit SSRC values that are nonzero and have not been issued since
 * the last reset.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> issued = new HashSet<Long>();

	private RTPSSRCGeneratorSingleton()
	{
	}

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		do
		{
			// Masks the signed int into an unsigned value from 0 to 4294967295.
			ssrc = this.random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || this.issued.contains(ssrc));
		// After more than 100000 recorded values the set is emptied, so uniqueness holds only
		// against values issued since that reset.
		if (this.issued.size() > 100000)
			this.issued.clear();
		this.issued.add(ssrc);
		return ssrc;
	}

}
