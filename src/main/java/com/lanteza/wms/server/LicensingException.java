/*
 * Checked exception carrying only a message; Server.checkLicense throws it, which aborts
 * startServer before anything is bound.
 */
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
