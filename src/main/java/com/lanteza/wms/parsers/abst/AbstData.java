/*
 * Holder with public fields for the values of an abst record, including its raw bytes and one
 * nested AsrtData and AfrtData. Fields default to zero, empty strings or null, and nothing here
 * checks them.
 */
package com.lanteza.wms.parsers.abst;

public class AbstData
{
	public byte[] bytes = null;
	public int version = 0;
	public int flags = 0;
	public int bootstrapVersion = 0;
	public int profile = 0;
	public int timescale = 0;
	public long mediaTime = 0;
	public long timeCodeOffset = 0;
	public String movieId = "";
	public int serverEntryCount = 0;
	public int serverBaseURL = 0;
	public int qualityEntryCount = 0;
	public String qualitySegmentURLModifier = "";
	public String drmData = "";
	public String metadata = "";
	public int segmentRunTableCount = 0;
	public AsrtData asrt = null;
	public AfrtData afrt = null;
}
