package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Receives the _result/_error of a call made over a NetConnection (and the end of its handshake).
 */
public interface INetConnectionCallResult
{
	public void onResult(INetConnection connection, RequestFunction function, AMFDataList params);
}
