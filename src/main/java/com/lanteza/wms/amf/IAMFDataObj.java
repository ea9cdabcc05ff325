/*
 * Minimal key-based access to an AMF object's members, as implemented by AMFDataObj.
 */
package com.lanteza.wms.amf;

import java.util.Date;
import java.util.List;

public interface IAMFDataObj
{

	public AMFData get(String key);

	public AMFData remove(String key);

	public void put(String key, AMFData data);

	public void put(String key, String value);

}
