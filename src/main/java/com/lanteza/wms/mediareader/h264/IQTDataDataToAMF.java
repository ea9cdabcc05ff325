/*
 * Converts one data-track sample, given as a slice of a byte buffer, into an AMF byte array.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak atomtrakData, byte[] dataBuff, int dataOffset, int dataSize);
}
