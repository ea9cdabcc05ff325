/*
 * Contract for one outgoing connection to a server application: its identifiers, the streams
 * registered on it, pending call results, remote calls, pings, idle handling and validation state.
 * Results arrive through the INetConnectionCallResult and INetConnectionPingResult callbacks
 * passed to call, callConnect and ping. Ping timeouts and keep-alive pings are driven by calling
 * checkPingTimeout and checkLastIdlePing.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public interface INetConnection
{
	public IApplicationInstance getAppInstance();

	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public String getStreamType();

	public MediaStreamMap getStreams();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public NetConnectionCallResults getCallResults();

	public void handleCallback(RequestFunction function);

	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj);

	public void call(String functionName, INetConnectionCallResult result, Object... params);

	public void call(String functionName, IMediaStream stream, INetConnectionCallResult result, Object... params);

	public void ping(INetConnectionPingResult result);

	public INetConnectionIdle getIdleHandler();

	public long getIdleFrequency();

	public void doIdle();

	public void checkPingTimeout();

	public void checkLastIdlePing();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);
}
