/*
 * Contract for loading archived recordings once bound to a stream manager.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrStreamManager);

	public void loadArchivedRecordings();
}
