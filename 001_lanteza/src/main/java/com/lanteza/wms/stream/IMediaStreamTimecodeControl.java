package com.lanteza.wms.stream;


/**
 * A stream whose timecodes can be reset.
 */
public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
