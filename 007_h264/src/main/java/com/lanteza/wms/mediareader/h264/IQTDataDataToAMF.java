package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * converts the payload of a data (text/metadata) track sample to an AMF data packet body
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak atomtrakData, byte[] dataBuff, int dataOffset, int dataSize);
}
