/*
 * Counts licensed connections of one license type. A request is checked through an optional
 * validator, then a LicenseHolder is accepted, rejected or disconnected, which updates the counts
 * and notifies listeners. The counter fields change under the object's lock. Listeners run
 * afterwards, outside that lock, on a copy of the list taken under the list's own lock.
 */
package com.lanteza.wms.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LicenseCounter
{
	private int licenseType = 0;
	private long current = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();

	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
	}

	public int getLicenseType()
	{
		return this.licenseType;
	}

	public void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}

	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized (this.licenseListeners)
		{
			this.licenseListeners.add(listener);
		}
	}

	private final List<ILicenseNotify> getListeners()
	{
		synchronized (this.licenseListeners)
		{
			return new ArrayList<ILicenseNotify>(this.licenseListeners);
		}
	}

	/**
	 * With no validator set, every request is refused.
	 */
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] keyBytes)
	{
		if (this.licenseValidator == null)
			return false;
		return this.licenseValidator.validateLicense(this, licenseHolder, keyBytes);
	}

	/**
	 * The start time is recorded so that disconnect can compute how long the license was held.
	 * Accepting always reports a duration of 0.
	 */
	public void acceptConnection(LicenseHolder licenseHolder, byte[] keyBytes)
	{
		long now = System.currentTimeMillis();
		licenseHolder.setStartTime(now);
		licenseHolder.setValid(true);
		incrementAccept(licenseHolder, new Date(now), 0, keyBytes);
	}

	/**
	 * A rejection raises only the totals; the current count is unchanged.
	 */
	public void rejectConnection(LicenseHolder licenseHolder, int rejectedReason, byte[] keyBytes)
	{
		licenseHolder.setValid(false);
		incrementReject(licenseHolder, rejectedReason, new Date(), 0, keyBytes);
	}

	public void disconnect(LicenseHolder licenseHolder, byte[] keyBytes)
	{
		// Only valid holders are counted down, and the flag is cleared before decrementing, so a
		// later call on the same holder returns early.
		if (!licenseHolder.isValid())
			return;
		licenseHolder.setValid(false);
		long now = System.currentTimeMillis();
		long start = licenseHolder.getStartTime();
		// For example, a start of 10000 and a now of 70000 give 60000 ms. A negative start gives
		// 0.
		decrement(licenseHolder, false, new Date(now), start < 0 ? 0 : now - start, keyBytes);
	}

	public void incrementAccept(LicenseHolder licenseHolder, Date date, long duration, byte[] keyBytes)
	{
		synchronized (this)
		{
			this.current++;
			this.total++;
			this.totalAccepted++;
		}
		for (ILicenseNotify listener : getListeners())
			listener.onAcceptLicense(this, licenseHolder, date, duration);
	}

	public void incrementReject(LicenseHolder licenseHolder, int rejectedReason, Date date, long duration, byte[] keyBytes)
	{
		synchronized (this)
		{
			this.total++;
			this.totalRejected++;
		}
		for (ILicenseNotify listener : getListeners())
			listener.onRejectLicense(this, licenseHolder, rejectedReason, date, duration);
	}

	public void decrement(LicenseHolder licenseHolder, boolean isTimeout, Date date, long duration, byte[] keyBytes)
	{
		synchronized (this)
		{
			// The current count stays at or above zero even if decrements outnumber accepts.
			if (this.current > 0)
				this.current--;
		}
		for (ILicenseNotify listener : getListeners())
			listener.onDisconnect(this, licenseHolder, isTimeout, date, duration);
	}

	public synchronized long getCurrent()
	{
		return this.current;
	}

}
