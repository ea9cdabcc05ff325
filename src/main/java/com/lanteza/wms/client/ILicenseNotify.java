/*
 * Listener that LicenseCounter calls after each license accept, reject or disconnect. It receives
 * the event time and, for a disconnect, the milliseconds elapsed since the license was accepted.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long duration);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejectedReason, Date date, long duration);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean isTimeout, Date date, long duration);
}
