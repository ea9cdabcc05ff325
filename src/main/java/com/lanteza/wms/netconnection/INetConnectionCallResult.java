/*
 * Callback for the reply to a call, given the connection, the reply function and its AMF
 * parameters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection connection, RequestFunction function, AMFDataList params);
}
