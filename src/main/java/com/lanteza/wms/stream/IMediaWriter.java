/*
 * Writer contract; MediaWriterFactory calls setMediaWriterItem and then setParent before it
 * returns a writer.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;
import java.util.Map;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
	/**
	 * Takes raw Lists of audio, video and data packets, their timecodes and data types, plus
	 * isFirst and isLast flags.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, boolean isFirst, boolean isLast);
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String name, AMFData value);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
