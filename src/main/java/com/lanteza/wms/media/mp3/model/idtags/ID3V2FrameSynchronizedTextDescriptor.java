/*
 * Plain holder pairing one text value with its timecode, used as a list entry by the synchronized
 * text frame; the no-argument form leaves timecode 0 and value null.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public class ID3V2FrameSynchronizedTextDescriptor
{
	private long timecode = 0;
	private String value = null;
	
	public ID3V2FrameSynchronizedTextDescriptor()
	{
	}

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}
	
	public long getTimecode() {
		return timecode;
	}
	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
}
