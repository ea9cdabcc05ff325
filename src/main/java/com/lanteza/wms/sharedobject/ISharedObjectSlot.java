/*
 * One value held in a shared object, set as AMF data or decoded from packet bytes, with version
 * counters and the last operation and the client that made it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{

	public AMFData getData();

	public void setData(AMFData data);

	public void setData(byte[] packet);

	public void setData(byte[] packet, AMFDataContextDeserialize ctx);

	public int getSoVersion();

	public void setSoVersion(int soVersion);

	public void incSlotVersion();

	public int getLastOperation();

	public void setLastOperation(int lastOperation);

	public int getLastClientId();

	public void setLastClientId(int lastClientId);
}
