package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{

	/**
	 * key under which the frame is held in a tag: frames that may occur more than once add their own distinction
	 */
	public String getMapIdStr();

	/**
	 * header plus body size in bytes
	 */
	public int getSize();

	public int serialize(byte[] data, int off);
}
