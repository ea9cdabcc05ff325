/*
 * One hook that asks an implementer to reset its timecodes.
 */
package com.lanteza.wms.stream;


public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
